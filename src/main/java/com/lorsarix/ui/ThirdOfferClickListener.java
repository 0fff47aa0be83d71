package com.lorsarix.ui;

/**
 * Requests the Tapjoy video placement.
 */
final class ThirdOfferClickListener extends FirstOfferClickListener {

    ThirdOfferClickListener(final AddCreditsActivity activity) {
        super(activity, "video");
    }
}
