package com.drasaren.core;

import java.nio.file.Path;

/**
 * The one folder under user.home where the app keeps its own files: the chosen language,
 * installed language packs, the stored key, cancelled key ids, the log and the build state.
 */
public final class DataFolder {

    private DataFolder() {
    }

    /** The data folder, read from user.home each time so tests can point it elsewhere. */
    public static Path get() {
        return Path.of(System.getProperty("user.home"), ".drasaren");
    }
}
