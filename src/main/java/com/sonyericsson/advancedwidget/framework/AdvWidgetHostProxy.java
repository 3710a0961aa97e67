package com.sonyericsson.advancedwidget.framework;

import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * Proxy of {@link AdvWidgetHost}. This class will automatically send some method
 * calls to the remote party via a {@link Stub}.
 */
public final class AdvWidgetHostProxy extends Proxy {

    /**
     * Public constructor
     * @param comm Map from the AdvWidget
     */
    @SuppressWarnings("unchecked")
    public AdvWidgetHostProxy(final Map<String, Object> comm) {
        // The flag true marks this proxy as the host side of the channel; AdvWidgetProxy passes
        // false for the widget side.
        super(comm, true);
    }

    /**
     * This method should call getFrameworkVersion{@link AdvWidgetHost#getFrameworkVersion} on the
     * remote party.
     *
     * @return the highest API version the host supports. The return value is calculated as
     *         five digits, the first digit is the major version and the two following digits are the
     *         minor version and the remaining two digits are the revision of the API.
     *         The current version can be seen as: <major>.<minor>.<rev>
     */
    public final int getFrameworkVersion() {
        // Unboxing throws NullPointerException if the host answers null, for example when it does
        // not recognise the name.
        return (Integer) call(Constants.GET_FRAMEWORK_VERSION, null);
    }

    /**
     * This method should call {@link AdvWidgetHost#addFullScreenEffect} on the remote party.
     * @param view
     */
    public void addFullScreenEffect(final View view) {
        call(Constants.ADD_FULL_SCREEN_EFFECT, view);
    }

    /**
     * This method should call {@link AdvWidgetHost#removeFullScreenEffect} on the remote party.
     * @param view
     */
    public void removeFullScreenEffect(final View view) {
        call(Constants.REMOVE_FULL_SCREEN_EFFECT, view);
    }

    /**
     * This method should call {@link AdvWidgetHost#onConfigured} on the remote party.
     * @param config The return value from the configure method.
     */
    public void onConfigured(final int config) {
        // Autoboxed to Integer, which is the type the host's dispatch casts to.
        call(Constants.ON_CONFIGURED, config);
    }

    /**
     * This method should send setId to the remote party,
     * where you send the id of the AdvWidgetHost that this Proxy represents.
     * @param id
     */
    public void setId(final UUID id) {
        // Sent during INIT, before init runs, so the host has its id before any other call reaches
        // it.
        call(Constants.SET_ID, id);
    }

}
