// Stand-in for IBM Host Access Class Library: com.ibm.eNetwork.ECL.ECLConnection (a host connection;
// ECLSession is one and passes itself to the ECLCommNotify callbacks).
package com.ibm.eNetwork.ECL;

public abstract class ECLConnection {
}
