package com.cyrotro.bluerayvideoplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be written
public class ArcProgressBar extends View {
    public interface PercentChangeListener {
        void onPercentChanged(int percent);
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResource(int backgroundRes, int knobRes) {
    }

    public void setEnable(boolean enable) {
    }

    public void setValue(int value) {
    }

    public void setOnPercentChangeListener(PercentChangeListener listener) {
    }
}
