package app.core;

public final class DecodeException extends Exception {
    public final String code;

    /**
     * Carries a code string alongside the message, and code cannot change after construction.
     */
    public DecodeException(String code, String message) {
        super(message);
        this.code = code;
    }
}
