/*
 * Test activity that returns its own class name as the widget class name.
 */
package com.sonyericsson.advancedwidget.music;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

public class MusicWidgetActivity extends WidgetTestActivity {
    @Override
    protected String getWidgetClassName() {
        return this.getClass().getName();
    }
}
