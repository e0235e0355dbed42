// Stand-in for the Easemob 2.x SDK's com.easemob.exceptions.EMServiceNotReadyException:
// thrown when a call is placed while not logged in.
package com.easemob.exceptions;

public class EMServiceNotReadyException extends Exception {

    public EMServiceNotReadyException(String message) {
        super(message);
    }
}
