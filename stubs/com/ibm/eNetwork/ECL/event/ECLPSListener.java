// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.event.ECLPSListener (presentation space
// update listener registered with ECLPS.RegisterPSEvent).
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;

public interface ECLPSListener {

    /** The presentation space changed. Called on the library's reader thread. */
    void PSNotifyEvent(ECLPSEvent event);

    /** No more events for this listener (unregistered or the connection ended). */
    void PSNotifyStop(ECLPS ps, int reason);

    /** An error occurred in event generation. */
    void PSNotifyError(ECLPS ps, ECLErr err);
}
