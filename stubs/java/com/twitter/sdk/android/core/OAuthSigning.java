// Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves: OAuthSigning.
package com.twitter.sdk.android.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests with OAuth 1.0a (HMAC-SHA1) for the app's consumer and a user's token.
 */
public class OAuthSigning {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    /**
     * This stub does not check its arguments, while Twitter Kit's constructor throws
     * IllegalArgumentException when authConfig or authToken is null. Here a null is accepted and
     * only fails later, with a NullPointerException, when the headers are built.
     */
    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    /**
     * OAuth Echo headers for a request: X-Auth-Service-Provider (the url), then
     * X-Verify-Credentials-Authorization (the OAuth header signing method, url and postParams).
     */
    public Map<String, String> getOAuthEchoHeaders(String method, String url, Map<String, String> postParams) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Auth-Service-Provider", url);
        headers.put("X-Verify-Credentials-Authorization", getAuthorizationHeader(method, url, postParams));
        return headers;
    }

    private String getAuthorizationHeader(String method, String url, Map<String, String> postParams) {
        Map<String, String> oauthParams = new TreeMap<>();
        oauthParams.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauthParams.put("oauth_nonce", String.valueOf(System.nanoTime()) + Math.abs(RANDOM.nextLong()));
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        oauthParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_token", authToken.token);
        oauthParams.put("oauth_version", "1.0");

        // Signed parameters: the OAuth ones, the url's query and the form parameters, encoded and
        // sorted by key.
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            signed.put(encode(e.getKey()), encode(e.getValue()));
        }
        String baseUrl = url;
        int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            baseUrl = url.substring(0, queryStart);
            for (String pair : url.substring(queryStart + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                signed.put(encode(decode(key)), encode(decode(value)));
            }
        }
        if (postParams != null) {
            for (Map.Entry<String, String> e : postParams.entrySet()) {
                signed.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder paramString = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (paramString.length() > 0) {
                paramString.append('&');
            }
            paramString.append(e.getKey()).append('=').append(e.getValue());
        }
        String baseString = method.toUpperCase(Locale.US) + "&" + encode(baseUrl) + "&" + encode(paramString.toString());
        String signingKey = encode(authConfig.getConsumerSecret()) + "&" + encode(authToken.secret);
        oauthParams.put("oauth_signature", sign(signingKey, baseString));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            if (header.length() > "OAuth ".length()) {
                header.append(", ");
            }
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static String sign(String key, String baseString) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding. */
    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
