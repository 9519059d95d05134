package com.drasaren.core.cleanup;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Moves files to the trash: a freedesktop.org trash folder (files/ plus info/*.trashinfo, so the
 * desktop can restore them), or on Windows and macOS the desktop's own move-to-trash.
 * Skip reasons are words that complete the text keys free.skip.&lt;reason&gt;.
 */
public final class TrashManager {

    /** A freedesktop.org trash folder, holding files/ and info/. */
    public record TrashLocation(Path folder) {
    }

    /** A file that was not moved, with the word that completes its free.skip. key. */
    public record SkippedFile(Path path, String reason) {
    }

    /** What one free-up run did; moved paths are absolute and normalized. */
    public record FreeResult(List<Path> moved, List<SkippedFile> skipped, long bytesFreed) {
    }

    private static final DateTimeFormatter deletionDateFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** The trash folder; null means the desktop's move-to-trash. */
    private final Path folder;

    public TrashManager(TrashLocation location) {
        this(location.folder());
    }

    private TrashManager(Path folder) {
        this.folder = folder;
    }

    /** The system's trash: the desktop's where it offers move-to-trash, else the freedesktop.org home trash. */
    public static TrashManager forSystem() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if ((os.startsWith("windows") || os.startsWith("mac")) && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            return new TrashManager((Path) null);
        }
        // The spec ignores a relative XDG_DATA_HOME.
        String dataHome = System.getenv("XDG_DATA_HOME");
        Path data = dataHome != null && Path.of(dataHome).isAbsolute()
                ? Path.of(dataHome) : Path.of(System.getProperty("user.home"), ".local", "share");
        return new TrashManager(new TrashLocation(data.resolve("Trash")));
    }

    public static boolean usesRecycleBin() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Why the file cannot be moved now ("missing", "readOnly"), or null. */
    public String skipReason(Path file) {
        if (!Files.isRegularFile(file)) {
            return "missing";
        }
        // Moving a file away changes its folder, so the folder must be writable.
        Path parent = file.toAbsolutePath().getParent();
        if (parent == null || !Files.isWritable(parent)) {
            return "readOnly";
        }
        return null;
    }

    /**
     * "inUse" when another program has the file open, or null. Checked on Linux only, through the
     * open-file links under /proc; processes this user may not look into are passed over.
     */
    public static String inUseReason(Path file) {
        Path proc = Path.of("/proc");
        if (!Files.isDirectory(proc.resolve("self/fd"))) {
            return null;
        }
        Path target;
        try {
            target = file.toRealPath();
        } catch (IOException gone) {
            return null;
        }
        String self = String.valueOf(ProcessHandle.current().pid());
        try (DirectoryStream<Path> processes = Files.newDirectoryStream(proc,
                entry -> entry.getFileName().toString().chars().allMatch(Character::isDigit))) {
            for (Path process : processes) {
                if (process.getFileName().toString().equals(self)) {
                    continue;
                }
                try (DirectoryStream<Path> links = Files.newDirectoryStream(process.resolve("fd"))) {
                    for (Path link : links) {
                        if (target.equals(Files.readSymbolicLink(link))) {
                            return "inUse";
                        }
                    }
                } catch (IOException | SecurityException notVisible) {
                    // Another user's process, or one that just ended.
                }
            }
        } catch (IOException unreadable) {
            return null;
        }
        return null;
    }

    /**
     * Moves the files to the trash, one by one, until stop says so. A file inside the library, gone,
     * changed in size since the build (a negative recorded size is not checked) or not movable is
     * skipped with its reason.
     */
    public FreeResult moveToTrash(List<SafeFile> files, Path library, Consumer<String> progress,
                                  BooleanSupplier stop) {
        List<Path> moved = new ArrayList<>();
        List<SkippedFile> skipped = new ArrayList<>();
        long bytesFreed = 0;
        Path libraryFolder = library == null ? null : realOrNormal(library);
        for (SafeFile file : files) {
            if (stop.getAsBoolean()) {
                break;
            }
            Path path = file.path().toAbsolutePath().normalize();
            progress.accept(path.getFileName() == null ? path.toString() : path.getFileName().toString());
            String reason = libraryFolder != null && realOrNormal(path).startsWith(libraryFolder)
                    ? "inLibrary" : skipReason(path);
            long size = 0;
            try {
                if (reason == null) {
                    size = Files.size(path);
                    if (file.size() >= 0 && size != file.size()) {
                        reason = "sizeChanged";
                    } else {
                        move(path);
                    }
                }
            } catch (IOException | RuntimeException failure) {
                reason = Files.exists(path) ? "failed" : "missing";
            }
            if (reason != null) {
                skipped.add(new SkippedFile(path, reason));
                continue;
            }
            moved.add(path);
            bytesFreed += size;
        }
        return new FreeResult(moved, skipped, bytesFreed);
    }

    private void move(Path path) throws IOException {
        if (folder == null) {
            if (!Desktop.getDesktop().moveToTrash(path.toFile())) {
                throw new IOException("The desktop did not move " + path + " to the trash");
            }
            return;
        }
        Path filesFolder = Files.createDirectories(folder.resolve("files"));
        Path infoFolder = Files.createDirectories(folder.resolve("info"));
        // Path= is the URI-escaped absolute path; DeletionDate= is local time without a zone.
        String info = "[Trash Info]\nPath=" + path.toUri().getRawPath() + "\nDeletionDate="
                + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(deletionDateFormat) + "\n";
        // The info file is created first and exclusively: it reserves the name in the trash.
        String name = path.getFileName().toString();
        Path infoFile = null;
        for (int number = 1; infoFile == null; number++) {
            String candidate = number == 1 ? name : numbered(name, number);
            if (Files.exists(filesFolder.resolve(candidate))) {
                continue;
            }
            try {
                infoFile = Files.writeString(infoFolder.resolve(candidate + ".trashinfo"), info,
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                name = candidate;
            } catch (FileAlreadyExistsException taken) {
                // Try the next number.
            }
        }
        try {
            // Without ATOMIC_MOVE, Files.move copies and then deletes when the trash lies on
            // another file system; if the delete fails, it removes the copy and throws.
            Files.move(path, filesFolder.resolve(name));
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(infoFile);
            throw failure;
        }
    }

    /** "notes.vcf" with number 2 gives "notes (2).vcf". */
    private static String numbered(String name, int number) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) + " (" + number + ")" + name.substring(dot)
                : name + " (" + number + ")";
    }

    /** The real path when it can be resolved, so a linked folder still counts as the library. */
    private static Path realOrNormal(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException unresolved) {
            return path.toAbsolutePath().normalize();
        }
    }
}
