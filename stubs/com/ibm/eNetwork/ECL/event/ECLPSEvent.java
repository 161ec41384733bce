// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.event.ECLPSEvent (a presentation space update).
package com.ibm.eNetwork.ECL.event;

import java.util.EventObject;

import com.ibm.eNetwork.ECL.ECLPS;

public class ECLPSEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ECLPSEvent(ECLPS source) {
        super(source);
    }
}
