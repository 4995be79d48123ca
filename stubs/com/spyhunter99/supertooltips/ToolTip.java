// Stand-in for supertooltips' ToolTip (not to be had here: no served version). What a tooltip
// shows and how; ToolTipManager shows it in a PopupWindow beside the view.
package com.spyhunter99.supertooltips;

import android.graphics.Color;

public class ToolTip {

    public enum AnimationType {
        /** The tooltip grows out of the view it points at. */
        FROM_MASTER_VIEW
    }

    private CharSequence text;
    private int textColor = Color.BLACK;
    private int color = Color.WHITE;
    private AnimationType animationType;
    private boolean shadow;

    public ToolTip withText(CharSequence text) {
        this.text = text;
        return this;
    }

    public ToolTip withTextColor(int color) {
        textColor = color;
        return this;
    }

    /** The background colour. */
    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withAnimationType(AnimationType type) {
        animationType = type;
        return this;
    }

    public ToolTip withShadow() {
        shadow = true;
        return this;
    }

    CharSequence getText() {
        return text;
    }

    int getTextColor() {
        return textColor;
    }

    int getColor() {
        return color;
    }

    AnimationType getAnimationType() {
        return animationType;
    }

    boolean hasShadow() {
        return shadow;
    }
}
