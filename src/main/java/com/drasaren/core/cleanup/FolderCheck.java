package com.drasaren.core.cleanup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks a library folder for problems. The kind of a problem names the texts
 * error.folder.&lt;kind&gt; and error.folder.&lt;kind&gt;.explain; the detail is the path concerned.
 */
public final class FolderCheck {

    public record FolderProblem(String kind, String detail) {
    }

    private FolderCheck() {
    }

    /** A problem seen without writing anything, for the note under the folder field, or null. */
    public static FolderProblem problemFor(Path folder) {
        Path absolute = folder.toAbsolutePath().normalize();
        if (Files.isDirectory(absolute)) {
            Path library = absolute.resolve("contacts.vcf");
            if (Files.isDirectory(library)) {
                return new FolderProblem("libraryIsFolder", library.toString());
            }
            // contacts.vcf is replaced through a temp file beside it, so the folder must be writable.
            if (!Files.isWritable(absolute)) {
                return new FolderProblem("readOnly", absolute.toString());
            }
            if (Files.exists(library) && !Files.isWritable(library)) {
                return new FolderProblem("libraryReadOnly", library.toString());
            }
            return null;
        }
        if (Files.exists(absolute)) {
            return new FolderProblem("notFolder", absolute.toString());
        }
        // A new folder: the nearest existing ancestor must be a writable folder.
        Path parent = absolute.getParent();
        while (parent != null && !Files.exists(parent)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return new FolderProblem("noDrive", String.valueOf(absolute.getRoot()));
        }
        if (!Files.isDirectory(parent)) {
            return new FolderProblem("parentFile", parent.toString());
        }
        if (!Files.isWritable(parent)) {
            return new FolderProblem("parentReadOnly", parent.toString());
        }
        return null;
    }

    /**
     * A problem that stops a build, or null. Beyond problemFor, an existing folder gets a real
     * write test, because the writable flag is not reliable on every system.
     */
    public static FolderProblem blockingProblem(Path folder) {
        FolderProblem problem = problemFor(folder);
        Path absolute = folder.toAbsolutePath().normalize();
        if (problem != null || !Files.isDirectory(absolute)) {
            return problem;
        }
        try {
            Files.delete(Files.createTempFile(absolute, ".drasaren-", ".tmp"));
            return null;
        } catch (IOException | SecurityException notWritable) {
            return new FolderProblem("readOnly", absolute.toString());
        }
    }
}
