package context;

/**
 * A keyed set of values handed along an extraction; ContextUtilKt reads one with a default.
 */
public interface ExtractContext {
    Object get(Key key);

    interface Key {
    }
}
