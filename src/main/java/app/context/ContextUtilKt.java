/*
 * Returns a context entry for a key, or the given default when the lookup yields null.
 */
package app.context;

import context.ExtractContext;

public abstract class ContextUtilKt {
    public static final Object getOrDefault(ExtractContext context, ExtractContext.Key key, Object defaultValue) {
        Object value = context.get(key);
        return value == null ? defaultValue : value;
    }
}
