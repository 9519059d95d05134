package com.drasaren.core.cleanup;

import java.nio.file.Path;

/** Checks a library folder for problems. */
public final class FolderCheck {

    public record FolderProblem(String kind, String detail) {
    }

    private FolderCheck() {
    }

    public static FolderProblem problemFor(Path folder) {
        return null;
    }

    public static FolderProblem blockingProblem(Path folder) {
        return null;
    }
}
