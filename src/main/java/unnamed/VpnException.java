/*
 * Exception subclass whose three constructors hand a message, a cause, or both straight to
 * BaseException.
 */
package unnamed;

public final class VpnException extends BaseException {

    private static final long serialVersionUID = 1L;

    public VpnException(String detailMessage) {
        super(detailMessage);
    }

    public VpnException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VpnException(Throwable throwable) {
        super(throwable);
    }
}
