// Stand-in for the AdMarvel (Opera Mediaworks) SDK AdMarvelAd.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
