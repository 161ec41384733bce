// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.ECLCommNotify (connection state callbacks).
package com.ibm.eNetwork.ECL;

public interface ECLCommNotify {

    /** The connection went up (true) or down (false). */
    void NotifyEvent(ECLConnection connection, boolean connected);

    /** Events stop for this listener (unregistered or the connection ended). */
    void NotifyStop(ECLConnection connection, int reason);

    /** The connection reported an error. */
    void NotifyError(ECLConnection connection, ECLErr err);
}
