package com.sonyericsson.advancedwidget.framework;

import java.util.Map;

/**
 * The sending end of the channel between a widget and its host: every call is a function name and
 * one parameter put into the other side's {@link Stub}, which answers with the result.
 */
public abstract class Proxy {

    /**
     * The other side's stub.
     */
    private final Map<String, Object> mComm;

    /**
     * @param comm The other side's stub, seen as a map.
     * @param isHost True for the host's proxy, false for the widget's; both sides send the same
     *        way.
     */
    protected Proxy(final Map<String, Object> comm, final boolean isHost) {
        mComm = comm;
    }

    /**
     * Sends a function call to the other side.
     *
     * @param func The function name, one of the names in {@link Constants}.
     * @param parameter The single parameter of the function, or null.
     * @return The other side's answer, null when the function has no result or is unknown there.
     */
    protected Object call(final String func, final Object parameter) {
        // A Stub's put returns the answer of its call instead of an earlier value, so the result
        // of this put is the reply.
        return mComm.put(func, parameter);
    }
}
