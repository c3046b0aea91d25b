/*
 * Stand-in for this variant of the draggable panel: the served library's panel, with the one
 * member that the app calls on top of it.
 */
package com.drag;

import android.content.Context;
import android.util.AttributeSet;

import com.github.pedrovgs.DraggableView;

public class DraggablePanel extends com.github.pedrovgs.DraggablePanel {

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the panel's drag gestures off and on.
     */
    public void setEnableSlideToMaximizeMinimizePanel(boolean enable) {
        ((DraggableView) findViewById(com.github.pedrovgs.R.id.draggable_view)).setTouchEnabled(enable);
    }
}
