/*
 * Draws a background dial and a knob placed by the current percent, and turns touches into a
 * percent through percentAt, calling the listener only when the value changes. setValue sets the
 * percent from outside without calling the listener.
 */
package com.cyrotro.bluerayvideoplayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob for the bass and 3D strengths. The knob turns on an arc of 270 degrees that starts
 * at the lower left (0%) and runs clockwise over the top to the lower right (100%); dragging it
 * round sets the percent.
 */
public class ArcProgressBar extends View {
    // Angles are in degrees, clockwise from the right-hand side, as Canvas and the screen have them.
    private static final float START_ANGLE = 135f;
    /**
     * The 90 degrees left over form the gap, centred straight below the middle, between 45 and 135
     * degrees.
     */
    private static final float SWEEP_ANGLE = 270f;

    public interface PercentChangeListener {
        void onPercentChanged(int percent);
    }

    private Drawable background;
    private Drawable knob;
    private int percent;
    private PercentChangeListener listener;

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResource(int backgroundRes, int knobRes) {
        background = getResources().getDrawable(backgroundRes);
        knob = getResources().getDrawable(knobRes);
        invalidate();
    }

    public void setEnable(boolean enable) {
        setEnabled(enable);
    }

    /** The stored strength, 0 to 1000: ten times the percent. */
    public void setValue(int value) {
        // Integer division drops the remainder, so 1000 gives 100 and 755 gives 75.
        percent = value / 10;
        invalidate();
    }

    public void setOnPercentChangeListener(PercentChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Drawing uses the largest centred square, so a wide view still shows a round dial.
        int size = Math.min(getWidth(), getHeight());
        if (background != null) {
            background.setBounds((int) cx - size / 2, (int) cy - size / 2, (int) cx + size / 2, (int) cy + size / 2);
            background.draw(canvas);
        }
        if (knob != null) {
            // The knob is a quarter of the view, its centre on the arc just inside the edge.
            int knobSize = size / 4;
            // Examples: 0% is 135 degrees (lower left), 50% is 270 (straight up), and 100% is 405,
            // which is the same as 45 (lower right).
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * percent / 100f);
            // For a 400-pixel view the knob is 100 wide and its centre sits 150 from the middle,
            // so the knob's outer edge meets the view's edge.
            int x = (int) (cx + (size - knobSize) / 2 * Math.cos(angle));
            int y = (int) (cy + (size - knobSize) / 2 * Math.sin(angle));
            knob.setBounds(x - knobSize / 2, y - knobSize / 2, x + knobSize / 2, y + knobSize / 2);
            knob.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled knob returns false, so the touch goes on to the views behind it.
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int newPercent = percentAt(event.getX(), event.getY());
            // Only a change repaints and notifies, so a move within the same percent does nothing.
            if (newPercent != percent) {
                percent = newPercent;
                invalidate();
                if (listener != null) {
                    listener.onPercentChanged(percent);
                }
            }
        }
        // Returns true for every action, UP included, so the view keeps getting the touch stream
        // after ACTION_DOWN.
        return true;
    }

    /**
     * The percent for a touch: its angle about the centre, measured along the arc from its start.
     * A touch in the gap below the centre goes to the nearer end of the arc.
     */
    private int percentAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Adding 720 keeps the value positive before the %, since atan2 gives -180 to 180.
        // Example: a touch straight above the centre has angle -90, and (-90 - 135 + 720) % 360 =
        // 135, which gives 50%.
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) {
            // Values over 270 lie in the gap, and those below 315 are nearer the 100% end. A touch
            // at 80 degrees gives 305 and so 100%; a touch straight below gives 315 and so 0%.
            along = along < SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        return (int) Math.round(along * 100 / SWEEP_ANGLE);
    }
}
