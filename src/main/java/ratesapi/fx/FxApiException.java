package ratesapi.fx;

/**
 * Represents Rates API exception.
 */
public class FxApiException extends Exception {

    /** The serialVersionUID */
    private static final long serialVersionUID = 1225541715700190704L;

    /**
     * Code of the exception message. Can be used in I18n scenarios.
     */
    private String code;

    /**
     * Parameters of exception message.
     */
    private String[] parameters;

    /**
     * Creates a new FxApiException with the specified message, code and parameters.
     * 
     * @param message the detail message. The detail message is saved for later retrieval by the {@link #getMessage()} method.
     * @param code the code is saved for later retrieval by the {@link #getCode()} method.
     * @param parameters is saved for later retrieval by the {@link #getParameters()} method.
     */
    public FxApiException(final String message, final String code, final String[] parameters) {
        super(message);
        // Checked after super, so a null code or parameters array fails construction with
        // NullPointerException. getCode and getParameters therefore never return null.
        if (code == null || parameters == null) {
            throw new NullPointerException();
        }
        this.code = code;
        this.parameters = parameters;
    }

    /**
     * Creates a new FxApiException with the specified message, cause, code and parameters.
     * 
     * @param message the detail message. The detail message is saved for later retrieval by the {@link #getMessage()} method.
     * @param code the code is saved for later retrieval by the {@link #getCode()} method.
     * @param parameters is saved for later retrieval by the {@link #getParameters()} method.
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt> value is
     * permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public FxApiException(final String message, final String code, final String[] parameters, final Throwable cause) {
        super(message, cause);
        // Same rule as the first constructor; only the cause may be null.
        if (code == null || parameters == null) {
            throw new NullPointerException();
        }
        this.code = code;
        this.parameters = parameters;
    }

    /**
     * Returns the exception code.
     * 
     * @return The exception code
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the exception parameters.
     * 
     * @return The exception parameters
     */
    public String[] getParameters() {
        // Returns the stored array itself, so changes by the caller are visible to later callers.
        return parameters;
    }

    @Override
    public String getMessage() {
        // A cause's class and message are appended. For example, "Subscribe failed" with an
        // IOException "timeout" reads "Subscribe failed [java.io.IOException: timeout]"; a cause
        // without a message shows "null" after the colon.
        Throwable th = this.getCause();
        if (th == null) {
            return super.getMessage();
        } else {
            return super.getMessage() + " [" + th.getClass().getName() + ": " + th.getMessage() + "]";
        }
    }

}
