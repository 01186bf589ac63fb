/*
 * Percent-encodes a string for a URL, also turning dots into %2E. It decodes a Uri as UTF-8 and
 * returns the raw text if UTF-8 is reported unsupported.
 */
package com.elnovik.utilities;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlEncoder {
    public static String encode(String uri) {
        return Uri.encode(uri)
                .replace("+", "%20")
                .replace(".", "%2E");
    }

    public static String decode(Uri uri) {
        String receivedUri = uri.toString();
        try {
            receivedUri = URLDecoder.decode(uri.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return receivedUri;
    }

}
