package it.welbevex.andlib.net;

/**
 *
 * @name RestMethodException
 * @description An exception used to wrap every RestMethod Problem
 */

public class RestMethodException extends Exception {

    public RestMethodException() {
        super();
    }

    /**
     * This keeps the cause along with the message. The wrappers in RestMethod use only the
     * message-only form.
     */
    public RestMethodException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RestMethodException(String detailMessage) {
        super(detailMessage);
    }

    public RestMethodException(Throwable throwable) {
        super(throwable);
    }

}
