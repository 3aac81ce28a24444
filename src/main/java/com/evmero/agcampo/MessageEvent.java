package com.evmero.agcampo;

/**
 * A simple event carrying a message, a parameter and a payload
 */
public class MessageEvent {

    /**
     * Fields are final, so an event cannot change after it is created. Any field may be null.
     */
    public final String message;
    public final String param;
    public final Object payload;

    public MessageEvent(String message, String param, Object payload) {
        this.message = message;
        this.param = param;
        this.payload = payload;
    }

}
