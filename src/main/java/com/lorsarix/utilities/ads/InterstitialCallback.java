/*
 * Notified when an interstitial ends; false only when show() found nothing to display.
 */
package com.lorsarix.utilities.ads;

public interface InterstitialCallback
{
    public void onClosed(boolean wasShown);
}
