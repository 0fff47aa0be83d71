/*
 * Passes the placement name "video" to FirstOfferClickListener, which supplies all behavior.
 */
package com.lorsarix.ui;

/**
 * Requests the Tapjoy video placement.
 */
final class VideoOfferClickListener extends FirstOfferClickListener {

    VideoOfferClickListener(final AddCreditsActivity activity) {
        super(activity, "video");
    }
}
