// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.ECLErr (the library's checked error).
package com.ibm.eNetwork.ECL;

public class ECLErr extends Exception {

    private static final long serialVersionUID = 1L;

    public ECLErr(String msgText) {
        super(msgText);
    }

    public ECLErr(String msgText, Throwable cause) {
        super(msgText, cause);
    }

    /** The error's message text. */
    public String GetMsgText() {
        return getMessage();
    }
}
