package exception;

/**
 * A RAR archive that can't be read, with the kind of failure.
 */
public class PhotoException extends Exception {
    public enum ErrorType {
        badRarArchive, crcError, unkownError
    }

    private final ErrorType type;

    public PhotoException(ErrorType type, Throwable cause) {
        super(type + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }
}
