// Stand-in for the com.wialon SDK (and its server), written for this project.
package com.wialon.remote.handlers;

/** Answer of one SDK request; the default bodies pass the answer on to the wrapped callback. */
public class ResponseHandler {
    private final ResponseHandler callback;

    public ResponseHandler() {
        this(null);
    }

    public ResponseHandler(ResponseHandler callback) {
        this.callback = callback;
    }

    public void onSuccess(String response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    public void onFailure(int errorCode, Throwable throwableError) {
        if (callback != null) {
            callback.onFailure(errorCode, throwableError);
        }
    }
}
