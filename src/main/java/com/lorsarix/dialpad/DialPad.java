/*
 * Custom LinearLayout that inflates the dial pad layout into itself and turns each key press into
 * a key code and DTMF tone for every registered DialPadListener. A static table, shared by all
 * instances, maps key view ids to tone and key code pairs. Each mapped key is wired to this view
 * as its click listener. A long press on zero sends the plus key code with the zero tone.
 * Listeners are kept without duplicates in a list locked on itself, and are notified from a
 * snapshot.
 */
package com.lorsarix.dialpad;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsarix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DialPad extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {
    // Maps each key's view id to { DTMF tone, key code }.
    private static HashMap<Integer, int[]> keyTones;
    /**
     * Guarded by its own monitor in addListener, removeListener and dispatchTones.
     */
    private List<DialPadListener> listeners = new ArrayList<DialPadListener>();

    public DialPad(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Filled only by the first instance; later constructors find it non-null and reuse it.
        if (keyTones == null) {
            keyTones = new HashMap<Integer, int[]>();
            keyTones.put(R.id.keyZero, new int[] { ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0 });
            keyTones.put(R.id.keyOne, new int[] { ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1 });
            keyTones.put(R.id.keyTwo, new int[] { ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2 });
            keyTones.put(R.id.keyThree, new int[] { ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3 });
            keyTones.put(R.id.keyFour, new int[] { ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4 });
            keyTones.put(R.id.keyFive, new int[] { ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5 });
            keyTones.put(R.id.keySix, new int[] { ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6 });
            keyTones.put(R.id.keySeven, new int[] { ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7 });
            keyTones.put(R.id.keyEight, new int[] { ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8 });
            keyTones.put(R.id.keyNine, new int[] { ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9 });
            keyTones.put(R.id.keyStar, new int[] { ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR });
            keyTones.put(R.id.keyPound, new int[] { ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND });
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Each id in keyTones must exist in this layout, since onFinishInflate calls a method on
        // every lookup result.
        inflater.inflate(R.layout.dial_pad, this, true);
    }

    // Long press on the zero key sends the '+' key code.
    private int longPressTone[] = new int[] { ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_PLUS };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every mapped key gets a click listener; only zero also gets a long-click listener.
        for (Integer keyId : DialPad.keyTones.keySet()) {
            findViewById(keyId).setOnClickListener(this);
        }
        findViewById(R.id.keyZero).setOnLongClickListener(this);
    }

    private void dispatchTones(int[] keyTone) {
        // Copies the list under the lock and calls listeners outside it, so a callback can add or
        // remove listeners without disturbing this loop or blocking others.
        ArrayList<DialPadListener> listenersCopy = new ArrayList<DialPadListener>();
        synchronized (listeners) {
            if (!listeners.isEmpty())
                listenersCopy.addAll(listeners);
        }

        // Arrays hold the tone at index 0 and the key code at 1, but the callback takes the key
        // code first; for example, keyTwo passes KEYCODE_2, then TONE_DTMF_2.
        for (DialPadListener l : listenersCopy)
            l.onKeyPressed(keyTone[1], keyTone[0]);
    }

    public final void addListener(DialPadListener l) {
        synchronized (listeners) {
            // Duplicates are ignored, so a listener hears each press only once.
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    public final void removeListener(DialPadListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from views without a mapped id are ignored.
        if (DialPad.keyTones.containsKey(id)) {
            dispatchTones(DialPad.keyTones.get(id));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.keyZero) {
            dispatchTones(longPressTone);
            // Returning true consumes the long press, so no click for zero follows it.
            return true;
        }
        return false;
    }
}
