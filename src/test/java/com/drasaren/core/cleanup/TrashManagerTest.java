/*
 * Checks moving safe source files into a trash folder with files and info subfolders, where each
 * moved file gets a .trashinfo record of its original path and deletion time. Each test builds
 * SafeFile entries, a path with the size recorded at build time or -1 when unknown, and calls
 * moveToTrash with the library folder, a progress consumer and a stop supplier. The FreeResult
 * lists moved paths, skipped paths with a reason, and the bytes freed; inUseReason is tested on
 * its own.
 */
package com.drasaren.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasaren.core.cleanup.TrashManager.FreeResult;
import com.drasaren.core.cleanup.TrashManager.SkippedFile;
import com.drasaren.core.cleanup.TrashManager.TrashLocation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrashManagerTest {

    @TempDir
    Path dir;

    private Path file(String name, String text) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    @Test
    void movesFilesIntoTheFreedesktopLayoutWithUniqueNames() throws Exception {
        Path first = file("one/a b.vcf", "12345");
        Path second = file("two/a b.vcf", "123");
        Path trash = dir.resolve("trash");
        List<String> progress = new ArrayList<>();
        // The second path is given with a ".." step; the result lists it normalized and in input
        // order.
        FreeResult result = new TrashManager(new TrashLocation(trash)).moveToTrash(
                List.of(new SafeFile(first, 5), new SafeFile(dir.resolve("two/../two/a b.vcf"), 3)),
                dir.resolve("library"), progress::add, () -> false);

        assertEquals(List.of(first, second), result.moved());
        assertEquals(List.of(), result.skipped());
        // Bytes freed add up the two files, 5 + 3, and progress gets one line per moved file.
        assertEquals(8, result.bytesFreed());
        assertEquals(2, progress.size());
        assertFalse(Files.exists(first) || Files.exists(second));
        // The second file clashes by name and gets a numbered one, its info file too.
        assertEquals("12345", Files.readString(trash.resolve("files/a b.vcf")));
        assertEquals("123", Files.readString(trash.resolve("files/a b (2).vcf")));
        String info = Files.readString(trash.resolve("info/a b (2).vcf.trashinfo"));
        // Path= holds the URI-encoded absolute path, so the space appears as %20; the folder's raw
        // URI path ends with a slash, hence the file name is appended directly.
        assertTrue(info.startsWith("[Trash Info]\nPath=" + dir.resolve("two").toUri().getRawPath() + "a%20b.vcf\n"),
                info);
        // The date has second precision and no zone, and the record ends with a newline; (?s) lets
        // .* cross the earlier lines.
        assertTrue(info.matches("(?s).*\nDeletionDate=\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\n"), info);
        assertTrue(Files.exists(trash.resolve("info/a b.vcf.trashinfo")));
    }

    @Test
    void skipsFilesThatAreGoneChangedOrInsideTheLibrary() throws Exception {
        Path library = dir.resolve("library");
        Path inLibrary = file("library/contacts.vcf", "library");
        Path changed = file("src/changed.vcf", "grown since the build");
        Path unknownSize = file("src/unknown.vcf", "abc");
        Path gone = dir.resolve("src/gone.vcf");
        Path trash = dir.resolve("trash");
        // The library file is reached through a ".." path with size -1 and is still skipped as
        // inLibrary; the changed file holds 21 bytes against 5 recorded; the unknown size of -1
        // skips the size check, so that file moves and frees its 3 bytes.
        FreeResult result = new TrashManager(new TrashLocation(trash)).moveToTrash(List.of(
                new SafeFile(dir.resolve("library/../library/contacts.vcf"), -1),
                new SafeFile(changed, 5),
                new SafeFile(gone, 3),
                new SafeFile(unknownSize, -1)), library, detail -> { }, () -> false);

        Map<Path, String> reasons = result.skipped().stream()
                .collect(Collectors.toMap(SkippedFile::path, SkippedFile::reason));
        assertEquals(Map.of(inLibrary, "inLibrary", changed, "sizeChanged", gone, "missing"), reasons);
        assertEquals(List.of(unknownSize), result.moved());
        assertEquals(3, result.bytesFreed());
        assertTrue(Files.exists(inLibrary) && Files.exists(changed));
        // Only the moved file has an info file; a skipped one leaves none behind.
        try (var infos = Files.list(trash.resolve("info"))) {
            assertEquals(1, infos.count());
        }
    }

    @Test
    void stopEndsTheRunBeforeTheNextFile() throws Exception {
        Path first = file("src/first.vcf", "1");
        Path second = file("src/second.vcf", "2");
        List<String> progress = new ArrayList<>();
        // The stop supplier turns true once progress holds one line, so the first file moves and
        // the second is never touched.
        FreeResult result = new TrashManager(new TrashLocation(dir.resolve("trash"))).moveToTrash(
                List.of(new SafeFile(first, 1), new SafeFile(second, 1)), dir.resolve("library"),
                progress::add, () -> !progress.isEmpty());

        assertEquals(List.of(first), result.moved());
        assertTrue(Files.exists(second));
    }

    @Test
    void aFileOpenInAnotherProgramIsInUse() throws Exception {
        // Relies on /proc/self/fd; where it is absent the test is skipped rather than failed.
        Assumptions.assumeTrue(Files.isDirectory(Path.of("/proc/self/fd")));
        Path open = file("src/open.vcf", "x");
        // null means no process holds the file open.
        assertEquals(null, TrashManager.inUseReason(open));
        // The child process holds the file open as its standard input.
        Process holder = new ProcessBuilder("sleep", "30").redirectInput(open.toFile()).start();
        try {
            assertEquals("inUse", TrashManager.inUseReason(open));
        } finally {
            // Destroyed in finally so the child process never outlives the test, whatever the
            // assertion does.
            holder.destroy();
        }
    }
}
