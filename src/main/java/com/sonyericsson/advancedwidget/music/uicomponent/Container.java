package com.sonyericsson.advancedwidget.music.uicomponent;

import android.graphics.Canvas;

/**
 * 
 * A Component useful as an empty placeholder that can be used as a container
 * for other Components. The Container does not draw any contents.
 * 
 */
public class Container extends Component {

    public Container() {
        this(null, 0.0f, 0.0f);
    }

    public Container(String id) {
        this(id, 0.0f, 0.0f);
    }

    public Container(float width, float height) {
        this(null, width, height);
    }

    /**
     * All other constructors delegate here; a null id and zero size give an empty, invisible-sized
     * placeholder whose children still draw.
     */
    public Container(String id, float width, float height) {
        super(id);
        setSize(width, height);
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        // In this implementation, we have nothing to draw
    }

}
