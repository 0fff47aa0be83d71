/*
 * Plays short DTMF key tones through the inherited tone helper, but only while the "audibledtmf"
 * preference is on; the preference counts as on when it is unset.
 */
package com.lorsarix.dialpad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorsarix.utilities.ToneHelper;

public final class AudibleDtmfPad extends ToneHelper {
    private SharedPreferences preferences = null;

    public AudibleDtmfPad(Activity context, boolean useSystemVolume) {
        super(context, useSystemVolume);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public final void initialize() {
        // When the system volume is not used, the hardware volume keys are bound to the helper's
        // stream before the base setup runs.
        if (!useSystemVolume)
            ((Activity) this.context).setVolumeControlStream(this.streamType);

        super.initialize();
    }

    public final void playDtmfTone(int tone) {
        if (preferences.getBoolean("audibledtmf", true))
            super.playTone(tone, 150);
    }
}
