package de.quavitec.fmg.mucapp;

/**
 * Constant class only for reading compile time constants from AppManifest.
 */
public final class Manifest {

    /**
     * Constants for permissions (read from AppManifest).
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "de.quavitec.fmg.mucapp.permission.C2D_MESSAGE";
    }
}
