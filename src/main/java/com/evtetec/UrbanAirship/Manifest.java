package com.evtetec.UrbanAirship;

/**
 * Permission names for the Urban Airship library, redefined under this package so that the build
 * has a reference to those permissions.
 * Permissions will still function even though they'll likely show up as missing in at least one 
 * of the manifests.
 */
public final class Manifest {

    /**
     * Declares the permissions for the Urban Airship library.
     */
    public static final class permission {
        /**
         * Used to protect the Push and Registration broadcast intents.
         */
        public static final String C2D_MESSAGE = "com.norlazo.starts_goo.permission.C2D_MESSAGE";

        /**
         * Used to protect the Rich Content Provider.
         */
        public static final String UA_DATA = "com.norlazo.starts_goo.permission.UA_DATA";
    }
}
