// Stand-in for the Tapjoy SDK TJPlacement: no offer wall; content is never ready and nothing is rewarded.
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Tapjoy is never connected here, so the request fails. */
    public void requestContent() {
        if (listener != null) {
            listener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected"));
        }
    }

    public void showContent() {
    }
}
