/*
 * Pairs a key with a value for both headers and form params; toString joins them with one space,
 * as in Accept text/plain.
 */
package com.lorsarix.api;

import android.util.Pair;

public final class HttpHeader extends Pair<String, String> {

    public HttpHeader( String key, String val ) {
        super( key, val );
    }

    @Override
    public String toString() {
        return first + " " + second;
    }
}
