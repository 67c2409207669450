/**
 * A RuntimeException that carries the cause and a message with the context it was thrown in.
 */
final class WrappedException extends RuntimeException {
  private WrappedException(Throwable cause, String message) {
    super(message, cause);
  }

  static final WrappedException wrap(Throwable cause, String message) {
    // Unless flagged, an already wrapped exception is returned as it is, so nesting never builds
    // up and the first context is kept.
    if (cause instanceof WrappedException && !ByteStream.toggled) {
      return (WrappedException)cause;
    }
    return new WrappedException(cause, message);
  }
}
