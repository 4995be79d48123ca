/*
 * Adds no behaviour to ImageView; its three constructors pass their arguments straight through, so
 * it can be created in code or inflated from layout XML, with or without a default style
 * attribute.
 */
package org.bralalio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a contact.
 */
public class AvatarWithShadow extends ImageView {

    public AvatarWithShadow(Context context) {
        super(context);
    }

    public AvatarWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarWithShadow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
