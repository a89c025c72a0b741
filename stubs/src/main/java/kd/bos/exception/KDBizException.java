/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
