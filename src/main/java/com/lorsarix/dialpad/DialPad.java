package com.lorsarix.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsarix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lays out the twelve keys and reports each press to every registered listener, with a tone index
 * and a key code.
 */
public class DialPad extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {
    // Maps each key's view id to { DTMF tone, key code }.
    private static HashMap<Integer, int[]> keyTones;
    private List<DialPadListener> listeners = new ArrayList<DialPadListener>();

    public DialPad(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The table is static, so only the first instance fills it and later instances share it.
        if (keyTones == null) {
            keyTones = new HashMap<Integer, int[]>();
            keyTones.put(R.id.keyZero, new int[] { 0, 7 });
            keyTones.put(R.id.keyOne, new int[] { 1, 8 });
            keyTones.put(R.id.keyTwo, new int[] { 2, 9 });
            keyTones.put(R.id.keyThree, new int[] { 3, 10 });
            keyTones.put(R.id.keyFour, new int[] { 4, 11 });
            keyTones.put(R.id.keyFive, new int[] { 5, 12 });
            keyTones.put(R.id.keySix, new int[] { 6, 13 });
            keyTones.put(R.id.keySeven, new int[] { 7, 14 });
            keyTones.put(R.id.keyEight, new int[] { 8, 15 });
            keyTones.put(R.id.keyNine, new int[] { 9, 16 });
            keyTones.put(R.id.keyStar, new int[] { 10, 17 });
            keyTones.put(R.id.keyPound, new int[] { 11, 18 });
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dial_pad, this, true);
    }

    // Long press on the zero key sends the '+' key code.
    private int longPressTone[] = new int[] { 0, 81 };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after inflation because only then do the key views exist. Every id in the table
        // must be present in the layout.
        for (Integer keyId : DialPad.keyTones.keySet()) {
            findViewById(keyId).setOnClickListener(this);
        }
        findViewById(R.id.keyZero).setOnLongClickListener(this);
    }

    /**
     * Listeners are copied under the lock and called outside it, so a callback can add or remove
     * listeners without blocking or breaking the loop.
     */
    private void dispatchTones(int[] keyTone) {
        ArrayList<DialPadListener> listenersCopy = new ArrayList<DialPadListener>();
        synchronized (listeners) {
            if (!listeners.isEmpty())
                listenersCopy.addAll(listeners);
        }

        // The key code comes first and the tone index second, e.g. key five gives onKeyPressed(12,
        // 5).
        for (DialPadListener l : listenersCopy)
            l.onKeyPressed(keyTone[1], keyTone[0]);
    }

    public final void addListener(DialPadListener l) {
        synchronized (listeners) {
            // A duplicate is ignored, so each listener hears a press once.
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
        if (DialPad.keyTones.containsKey(id)) {
            dispatchTones(DialPad.keyTones.get(id));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.keyZero) {
            dispatchTones(longPressTone);
            // Returning true consumes the press, so no ordinary zero click follows it.
            return true;
        }
        return false;
    }
}
