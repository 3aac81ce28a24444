package com.evmero.agcampo;

/**
 * Progress of a start-up step posted by ChatHeadService: the message shown, a parameter, and the
 * status (0 when the step begins, 1 when it ends). Fields are mutable so a copy can be replayed
 * under another message.
 */
public class ResponseEvent {
    public String message;
    public String param;
    public int status;

    public ResponseEvent(String message, String param, int status) {
        this.message = message;
        this.param = param;
        this.status = status;
    }

    public ResponseEvent(ResponseEvent other) {
        this(other.message, other.param, other.status);
    }
}
