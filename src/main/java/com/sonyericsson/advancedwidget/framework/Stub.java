package com.sonyericsson.advancedwidget.framework;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The receiving end of the channel between a widget and its host. The two sides may come from
 * different class loaders, so only {@link java.util.Map} crosses between them: a {@link Proxy}
 * puts a function name with its one parameter, and the answer of {@link #call} comes back as the
 * result of the put. Nothing is stored.
 */
public abstract class Stub extends AbstractMap<String, Object> {

    /**
     * Handles one function call from the other side.
     *
     * @param func The function name, one of the names in {@link Constants}.
     * @param parameter The single parameter of the function, or null.
     * @return The result of the function, or null if it has none.
     */
    protected abstract Object call(String func, Object parameter);

    /**
     * Hands the function name and its parameter to {@link #call}.
     *
     * @return The result of the call.
     */
    @Override
    public Object put(final String func, final Object parameter) {
        // Nothing is kept: the answer goes back as the return value of put, which the Proxy reads
        // as the reply.
        return call(func, parameter);
    }

    /**
     * Always empty, so the lookups AbstractMap builds on the entry set (get, size, containsKey)
     * see no entries. Calls pass only through put.
     */
    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }
}
