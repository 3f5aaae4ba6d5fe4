/*
 * A SeekBar with no behaviour of its own, usable under its own class name in layouts.
 */
package com.cyrotro.bluerayvideoplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of the equalizer bands and the effects volume.
 */
public class MySeekBar extends SeekBar {
    /**
     * The three constructors match SeekBar's, so creation in code and inflation from XML, with or
     * without a style, all work.
     */
    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
