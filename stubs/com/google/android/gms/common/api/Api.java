// Stand-in for Google Play services' Api token (not to be had here: the served client needs the
// Google Play services app, which no machine here has). Names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    /**
     * Takes only a name, whereas the library's Api also takes a client builder and a client key.
     */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
