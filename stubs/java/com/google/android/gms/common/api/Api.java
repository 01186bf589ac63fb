// Stand-in for Google Play Services (common API): Api, an API that a GoogleApiClient can add.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can add, taking options of type O.
 */
public final class Api<O> {
}
