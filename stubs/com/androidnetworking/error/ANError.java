// Stand-in for Fast Android Networking's request error: a failed connection, an HTTP error code or an undecodable body.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
