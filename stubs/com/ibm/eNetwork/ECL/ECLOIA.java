// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.ECLOIA (operator information area:
// whether the keyboard is inhibited). Reads the input-inhibited state the stand-in ECLPS keeps.
package com.ibm.eNetwork.ECL;

public class ECLOIA {

    private final ECLPS ps;

    ECLOIA(ECLPS ps) {
        this.ps = ps;
    }

    /** Waits up to timeout ms; true when input is no longer inhibited, false on timeout. */
    public boolean WaitForInput(int timeout) {
        return ps.waitForInput(timeout);
    }
}
