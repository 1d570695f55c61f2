package com.daldato.library.securestorage;

/**
 * Build-time switches of the secure storage library.
 */
public final class LibraryConfig {

    /**
     * Writes the library's diagnostics to the Android log through SystemAPI.log.
     */
    public static final boolean SHOULD_LOG = false;

    private LibraryConfig() {
    }
}
