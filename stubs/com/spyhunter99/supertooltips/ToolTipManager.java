// Stand-in for supertooltips' ToolTipManager (not to be had here: no served version). Shows one
// tooltip at a time in a PopupWindow above the view (below it when there is no room above). The
// popup takes no touches, so a gesture on the view goes on undisturbed.
package com.spyhunter99.supertooltips;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ToolTipManager {
    private final Activity activity;
    private PopupWindow popup;

    public ToolTipManager(Activity activity) {
        this.activity = activity;
    }

    /** Replaces any tooltip showing. Does nothing if the view is not in a window. */
    public void showToolTip(ToolTip toolTip, View view) {
        closeTooltipImmediately();
        if (activity.isFinishing() || view.getWindowToken() == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;

        TextView text = new TextView(activity);
        text.setText(toolTip.getText());
        text.setTextColor(toolTip.getTextColor());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) (8 * density);
        text.setPadding(2 * pad, pad, 2 * pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.getColor());
        background.setCornerRadius(6 * density);
        text.setBackground(background);

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        text.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = text.getMeasuredWidth();
        int height = text.getMeasuredHeight();

        PopupWindow window = new PopupWindow(text,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setTouchable(false);
        window.setClippingEnabled(true);
        if (toolTip.hasShadow() && Build.VERSION.SDK_INT >= 21) {
            window.setElevation(4 * density);
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int gap = (int) (4 * density);
        int x = location[0] + (view.getWidth() - width) / 2;
        x = Math.max(0, Math.min(x, screenWidth - width));
        int y = location[1] - height - gap;
        boolean above = y >= 0;
        if (!above) {
            y = location[1] + view.getHeight() + gap;
        }
        window.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        popup = window;

        if (toolTip.getAnimationType() == ToolTip.AnimationType.FROM_MASTER_VIEW) {
            text.setPivotX(location[0] + view.getWidth() / 2f - x);
            text.setPivotY(above ? height : 0);
            text.setScaleX(0f);
            text.setScaleY(0f);
            text.setAlpha(0f);
            text.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
        }
    }

    /** Removes the tooltip showing, if any, without animation. */
    public void closeTooltipImmediately() {
        if (popup != null) {
            popup.getContentView().animate().cancel();
            if (popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }

    /** Call when the owning screen goes away. */
    public void onDestroy() {
        closeTooltipImmediately();
    }
}
