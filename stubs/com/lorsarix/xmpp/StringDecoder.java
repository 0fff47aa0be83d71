// STAND-IN for the app's missing string decoder (com.lorsarix.xmpp.StringDecoder), which is not
// part of this tree. It does NOT decode: the hidden strings stay encoded, and decode returns the
// given text's own bytes unchanged, so that the requests that use it can still be built.
package com.lorsarix.xmpp;

public final class StringDecoder
{
    private StringDecoder() { }

    public static byte[] decode(String encoded)
    {
        return encoded.getBytes();
    }
}
