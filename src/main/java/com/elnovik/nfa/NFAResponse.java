/*
 * Holds a parsed ad config response: the network list, a cap limit and a geo string. toString
 * gives a summary only when geo is non-empty and networks is non-null, and an empty string
 * otherwise.
 */
package com.elnovik.nfa;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class NFAResponse {

    private List<Network> networks;
    private CapLimit capLimit;
    private String geo;

    public List<Network> getNetworks() {
        return networks;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getGeo() {
        return geo;
    }

    @Override
    public String toString() {
        return !TextUtils.isEmpty(geo) && null != networks ? "NFA response -Geo: " + geo + " Networks: " + Arrays.toString(networks.toArray()) : "";
    }
}
