/*
 * Runtime exception that keeps a code and a message apart; getMessage joins them as code:message,
 * and any cause is chained through the superclass.
 */
package kd.imc.irew.common.message.exception;

/**
 * 带错误码的消息异常
 */
public class MsgException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        super(errorCode + ":" + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(Throwable cause, String errorMsg) {
        // Falls back to the fixed code 9999, so this constructor never leaves the error code null.
        this(cause, "9999", errorMsg);
    }

    public MsgException(Throwable cause, String errorCode, String errorMsg) {
        super(errorCode + ":" + errorMsg, cause);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
