package com.sonyericsson.advancedwidget.framework;

/**
 * Global class holding the constants of the framework
 */
public class Constants {

    /**
     * Manifest meta-data keys read from the widget's declaration. The DEFAULT values are used when
     * a key is absent.
     */
    public static final String META_DATA_MIN_RESIZE_WIDTH = "com.sonyericsson.advwidget.minresizewidth";
    public static final int DEFAULT_MIN_RESIZE_WIDTH_VALUE = 1;

    public static final String META_DATA_MIN_RESIZE_HEIGHT = "com.sonyericsson.advwidget.minresizeheight";
    public static final int DEFAULT_MIN_RESIZE_HEIGHT_VALUE = 1;

    public static final String META_DATA_RESIZE_MODE = "com.sonyericsson.advwidget.resizemode";
    public static final String META_DATA_RESIZE_MODE_VALUE_NONE = "none";
    public static final String META_DATA_RESIZE_MODE_VALUE_HORIZONTAL = "horizontal";
    public static final String META_DATA_RESIZE_MODE_VALUE_VERTICAL = "vertical";

    public static final String META_DATA_DEFAULTSPANX = "com.sonyericsson.advwidget.defaultspanx";
    public static final int DEFAULT_DEFAULTSPANX_VALUE = 1;

    public static final String META_DATA_DEFAULTSPANY = "com.sonyericsson.advwidget.defaultspany";
    public static final int DEFAULT_DEFAULTSPANY_VALUE = 1;

    public static final String META_DATA_FRAMEWORK_VERSION = "com.sonyericsson.advwidget.frameworkversion";

    /**
     * Function names used by both sides of call(); each must match exactly in the stub and proxy
     * dispatch, and renaming one breaks the channel.
     */
    public static final String ON_START = "onStart";
    public static final String ON_STOP = "onStop";
    public static final String ON_RESUME = "onResume";
    public static final String ON_PAUSE = "onPause";
    public static final String ON_FOCUS = "onFocus";
    public static final String ON_DEFOCUS = "onDefocus";
    public static final String ON_CREATE = "onCreate";
    public static final String ON_DESTROY = "onDestroy";
    public static final String ON_TRIM_MEMORY = "onTrimMemory";
    public static final String ON_CONFIGURED = "onConfigured";
    public static final String INIT = "init";
    public static final String REMOVE = "remove";
    public static final String GET_CONTENT_VIEW = "getContentView";
    public static final String CONFIGURE = "configure";
    public static final String CUSTOMIZE = "customize";
    public static final String ADD_FULL_SCREEN_EFFECT = "addFullScreenEffect";
    public static final String REMOVE_FULL_SCREEN_EFFECT = "removeFullScreenEffect";
    public static final String SET_ID = "setId";
    public static final String GET_SNAPSHOT = "getSnapshot";
    public static final String GET_TYPE = "getType";
    public static final String SET_ACTIVITY = "setActivity";
    public static final String GET_FRAMEWORK_VERSION = "getFrameworkVersion";

    /**
     * Used by the widget framework to find out the current supported API version.
     * The return value is calculated as five digits, the first digit is the major
     * version and the two following digits are the minor version and the remaining
     * two digits are the revision of the API.
     * The current version can be seen as: <major>.<minor>.<rev>
     */
    static final int VERSION = 1024;
}
