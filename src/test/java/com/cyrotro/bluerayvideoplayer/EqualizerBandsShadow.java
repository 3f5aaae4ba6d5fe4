/*
 * Supplies default answers for two Equalizer parameter queries and leaves every other parameter to
 * ShadowEqualizer's own default.
 */
package com.cyrotro.bluerayvideoplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The host's equalizer, as a device has one: levels from -15 dB to +15 dB, and a band that was not
 * set on this instance reads 0 (Robolectric's own throws ArrayIndexOutOfBoundsException there).
 */
@Implements(Equalizer.class)
public class EqualizerBandsShadow extends ShadowEqualizer {
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // The parameter id is the first int of the buffer, read in native byte order. order() also
        // changes the byte order of the buffer passed in.
        switch (parameter.order(ByteOrder.nativeOrder()).getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                // The range is two shorts in millibels, the minimum first and then the maximum.
                return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                        AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            case Equalizer.PARAM_BAND_LEVEL:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            default:
                return super.getDefaultParameter(parameter);
        }
    }
}
