/*
 * Holds the app's custom messaging permission name as a string constant.
 */
package com.cyvafen.coloring.artist;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyvafen.coloring.artist.permission.C2D_MESSAGE";
    }
}
