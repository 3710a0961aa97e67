/*
 * Records each framework call it receives as a string in a static log, so tests can compare the
 * order of calls. configure returns whatever result a test has set. The constructor publishes the
 * instance as sLast, so a test can reach the widget the framework made.
 */
package com.sonyericsson.advancedwidget.framework;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget for the framework's tests: it logs what reaches it and answers configure as told. Its
 * name lets {@link AdvWidgetProxy#createAdvWidgetProxy(Context, String)} load it for this package.
 */
public class SemcWidget extends AdvWidget {

    /**
     * Shared by every instance and never cleared here; the tests clear the log and reset
     * sConfigResult themselves.
     */
    static final List<String> sLog = new ArrayList<String>();
    static int sConfigResult = CONFIG_SUCCESS;
    static SemcWidget sLast;

    private View mView;

    public SemcWidget() {
        sLast = this;
    }

    @Override
    public void init(AdvWidgetHostProxy host) {
        sLog.add("init");
    }

    @Override
    public void remove() {
        sLog.add("remove");
    }

    @Override
    public int configure(Context hostContext) {
        sLog.add("configure");
        return sConfigResult;
    }

    @Override
    public void onConfigured(int configuration) {
        sLog.add("onConfigured " + configuration);
    }

    @Override
    public void onTrimMemory(int level) {
        sLog.add("onTrimMemory " + level);
    }

    @Override
    public void onCreate(Context context) {
        sLog.add("onCreate");
        // The content view exists only after onCreate, so getContentView returns null before it.
        mView = new View(context);
    }

    @Override
    public void onStart() {
        sLog.add("onStart");
    }

    @Override
    public void onStop() {
        sLog.add("onStop");
    }

    @Override
    public void onResume() {
        sLog.add("onResume");
    }

    @Override
    public void onPause() {
        sLog.add("onPause");
    }

    @Override
    public void onFocus() {
        sLog.add("onFocus");
    }

    @Override
    public void onDefocus() {
        sLog.add("onDefocus");
    }

    @Override
    public void onDestroy() {
        sLog.add("onDestroy");
    }

    @Override
    public View getContentView() {
        return mView;
    }
}
