package com.drasaren.core.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import com.drasaren.core.cleanup.PartialFile;
import com.drasaren.core.cleanup.SafeFile;
import com.drasaren.core.i18n.Translator;
import com.drasaren.core.scan.TempSweeper;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Builds the library: reads the contacts of the sources' vCard and CSV files and archives, and
 * merges them into contacts.vcf in the library folder (see ContactLibrary for when two contacts
 * are one). Afterwards every source file read is listed as safe, kept or staying.
 *
 * <p>The trial cap counts added contacts only: the first new contact beyond the limit ends the
 * build, as a stop does. The file being read then and every file not reached stay, and count as
 * not processed. Either way the library is written with what was added.
 */
public final class Archiver {

    /** Asks for an archive's password; null means skip the archive. */
    @FunctionalInterface
    public interface PasswordPrompt {
        char[] ask(Path archive, boolean wrongBefore);
    }

    /**
     * scanned: source files read to the end; notProcessed: source files the cap or a stop left
     * unread or read in part.
     */
    public record ArchiveResult(int scanned, int added, int merged, boolean trialCapReached, int notProcessed) {
    }

    private static final String libraryName = "contacts.vcf";
    private static final Charset windows1252 = Charset.forName("windows-1252");

    /** Ends the reading of a source when the build stops or reaches the cap. */
    private static final class Halt extends IOException {
        Halt() {
            super("halted");
        }
    }

    /** What reading one source file found. problem is a staying reason key, detail its log text. */
    private static final class Tally {
        int found;
        int added;
        int merged;
        boolean otherFiles;
        boolean extraColumns;
        boolean complete;
        String problem;
        String detail;
    }

    private volatile boolean stopped;
    /** Set when a stop ended the reading; a stop asked after the last source was read comes too late. */
    private boolean halted;
    private Path stateDirectory;
    private Consumer<String> progress = detail -> {
    };
    private PasswordPrompt prompt = (archive, wrongBefore) -> null;
    private final List<SafeFile> safe = new ArrayList<>();
    private final List<PartialFile> partial = new ArrayList<>();

    private ContactLibrary library;
    private Consumer<String> log;
    private int limit;
    private int added;
    private int merged;
    private boolean capReached;
    private Path workDir;

    /** Where the build keeps its working files; by default TempSweeper's state directory. */
    public void setStateDirectory(Path directory) {
        stateDirectory = directory;
    }

    public void setProgressListener(Consumer<String> listener) {
        progress = listener;
    }

    public void setPasswordPrompt(PasswordPrompt prompt) {
        this.prompt = prompt;
    }

    /**
     * Reads the sources into libraryFolder/contacts.vcf, adding at most limit new contacts. Throws
     * UncheckedIOException when the existing library cannot be read or the new one not written.
     */
    public ArchiveResult run(List<Path> sources, Path libraryFolder, Consumer<String> log, int limit) {
        this.log = log;
        this.limit = limit;
        Path folder = libraryFolder.toAbsolutePath().normalize();
        Path libraryFile = folder.resolve(libraryName);
        stateDirectory = (stateDirectory != null ? stateDirectory : TempSweeper.stateDirectory())
                .toAbsolutePath().normalize();
        Path state = stateDirectory;
        library = new ContactLibrary();
        int scanned = 0;
        int notProcessed = 0;
        try {
            Files.createDirectories(folder);
            if (Files.exists(libraryFile)) {
                library.load(Ezvcard.parse(decode(Files.readAllBytes(libraryFile))).all());
                log.accept(Translator.translate("build.log.library", libraryFile, library.size()));
            }
            try {
                for (Path file : collect(sources, folder, state)) {
                    if (halting() || capReached) {
                        partial.add(new PartialFile(file, haltReason()));
                        notProcessed++;
                        continue;
                    }
                    progress.accept(file.toString());
                    Tally tally = read(file);
                    classify(file, tally);
                    if (tally.problem == null && tally.complete) {
                        scanned++;
                    } else if (tally.problem == null) {
                        notProcessed++;
                    }
                }
            } finally {
                if (workDir != null) {
                    TempSweeper.deleteTree(workDir);
                }
            }
            if (capReached) {
                log.accept(Translator.translate("build.log.cap", limit, notProcessed));
            } else if (halted) {
                log.accept(Translator.translate("build.log.stopped", notProcessed));
            }
            if (library.changed()) {
                library.save(libraryFile);
                log.accept(Translator.translate("build.log.saved", libraryFile, library.size()));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return new ArchiveResult(scanned, added, merged, capReached, notProcessed);
    }

    public void stop() {
        stopped = true;
    }

    /** True when a stop ended the reading, leaving sources unread or read in part. */
    public boolean wasStopped() {
        return halted;
    }

    /** Whether a stop was asked; one that was is noted as having ended the reading. */
    private boolean halting() {
        halted |= stopped;
        return halted;
    }

    /** Source files whose contacts the library now holds and that hold nothing else. */
    public List<SafeFile> safeFiles() {
        return List.copyOf(safe);
    }

    /** Source files that are kept (they hold more than contacts) or stay, each with its reason. */
    public List<PartialFile> partialFiles() {
        return List.copyOf(partial);
    }

    /**
     * Every contact and archive file under the sources, each once, folders in sorted order. The
     * library and state folders are left out; a folder that cannot be read is logged and passed.
     */
    private List<Path> collect(List<Path> sources, Path libraryFolder, Path state) {
        Set<Path> files = new LinkedHashSet<>();
        for (Path source : sources) {
            Path path = source.toAbsolutePath().normalize();
            if (path.startsWith(libraryFolder) || path.startsWith(state)) {
                log.accept(Translator.translate("build.log.skipped", path));
            } else if (Files.isDirectory(path)) {
                walk(path, files, libraryFolder, state);
            } else if (Files.isRegularFile(path)) {
                // A file the user chose is read whatever its name; one that is not a contact file
                // then simply has no contacts.
                files.add(path);
            } else {
                log.accept(Translator.translate("build.log.missing", path));
            }
        }
        return new ArrayList<>(files);
    }

    private void walk(Path folder, Set<Path> files, Path libraryFolder, Path state) {
        if (halting()) {
            return;
        }
        if (folder.equals(libraryFolder) || folder.equals(state)) {
            log.accept(Translator.translate("build.log.skipped", folder));
            return;
        }
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> listing = Files.newDirectoryStream(folder)) {
            listing.forEach(children::add);
        } catch (IOException | DirectoryIteratorException | SecurityException unreadable) {
            log.accept(Translator.translate("build.log.folderUnreadable", folder, describe(unreadable)));
            return;
        }
        Collections.sort(children);
        for (Path child : children) {
            // Linked folders are not followed, so a link back up cannot loop.
            if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                walk(child, files, libraryFolder, state);
            } else if (Files.isRegularFile(child) && (isContactFile(name(child)) || ArchiveReader.isArchive(name(child)))) {
                files.add(child);
            }
        }
    }

    /** Reads one source file; what cannot be read becomes the tally's problem, and is logged. */
    private Tally read(Path file) {
        Tally tally = new Tally();
        try {
            if (ArchiveReader.isArchive(name(file))) {
                readArchive(file, file, tally);
            } else {
                readContacts(name(file), Files.readAllBytes(file), tally);
            }
            tally.complete = true;
        } catch (IOException | RuntimeException failure) {
            // A halt, however the archive reader passed it on, is no fault of the file.
            if (!halting() && !capReached) {
                tally.problem = stayReason(failure);
                tally.detail = describe(failure);
            }
        }
        if ("free.stay.password".equals(tally.problem)) {
            log.accept(Translator.translate("build.log.password", file));
        } else if (tally.problem != null) {
            log.accept(Translator.translate("build.log.unreadable", file, tally.detail));
        } else if (tally.complete && tally.found == 0) {
            log.accept(Translator.translate("build.log.none", file));
        } else if (tally.complete) {
            log.accept(Translator.translate("build.log.read", file, tally.found, tally.added, tally.merged));
        }
        return tally;
    }

    /** Reads an archive; shown is the place the user knows it by, which a password prompt names. */
    private void readArchive(Path archive, Path shown, Tally tally) throws IOException {
        ArchiveReader.read(archive, (locked, wrongBefore) -> prompt.ask(shown, wrongBefore),
                (entry, content) -> readEntry(shown, entry, content, tally));
    }

    /**
     * A contact entry is read like a file, an archive inside is copied out and read the same way,
     * and any other entry means the archive holds more than contacts.
     */
    private void readEntry(Path archive, String entry, InputStream content, Tally tally) throws IOException {
        if (halting()) {
            throw new Halt();
        }
        String name = entry.substring(entry.replace('\\', '/').lastIndexOf('/') + 1);
        if (isContactFile(name)) {
            readContacts(name, content.readAllBytes(), tally);
        } else if (ArchiveReader.isArchive(name)) {
            // Copied under its own name, so its ending tells how to read it; a password prompt names
            // it inside the outer archive's path.
            Path copy = Files.createTempDirectory(workDir(), "nested-").resolve(name);
            Files.copy(content, copy);
            try {
                readArchive(copy, Path.of(archive.toString(), entry.replace('\\', '/')), tally);
            } catch (IOException failure) {
                if (halting() || capReached) {
                    throw failure;
                }
                // The outer archive goes on; it stays because this part of it is not in the library.
                tally.problem = stayReason(failure);
                tally.detail = entry + ": " + describe(failure);
            } finally {
                TempSweeper.deleteTree(copy.getParent());
            }
        } else if (!name.isEmpty()) {
            tally.otherFiles = true;
        }
    }

    private void readContacts(String name, byte[] content, Tally tally) throws IOException {
        String text = decode(content);
        List<VCard> cards;
        if (name.toLowerCase(Locale.ROOT).endsWith(".csv")) {
            ContactCsv.Contents contents = ContactCsv.read(text);
            cards = contents.cards();
            tally.extraColumns |= contents.extraColumns();
        } else {
            cards = Ezvcard.parse(text).all();
        }
        for (VCard card : cards) {
            if (ContactLibrary.isContact(card)) {
                tally.found++;
                place(card, tally);
            }
        }
    }

    /** Merges the card into the library or adds it; a new card beyond the limit reaches the cap. */
    private void place(VCard card, Tally tally) throws Halt {
        if (halting()) {
            throw new Halt();
        }
        VCard held = library.match(card);
        if (held != null) {
            library.merge(held, card);
            merged++;
            tally.merged++;
            return;
        }
        if (added >= limit) {
            capReached = true;
            throw new Halt();
        }
        library.add(card);
        added++;
        tally.added++;
    }

    private void classify(Path file, Tally tally) {
        if (tally.problem != null) {
            partial.add(new PartialFile(file, tally.problem));
        } else if (!tally.complete) {
            partial.add(new PartialFile(file, haltReason()));
        } else if (tally.found == 0) {
            partial.add(new PartialFile(file, "free.stay.noContacts"));
        } else if (tally.otherFiles) {
            partial.add(new PartialFile(file, "free.kept.otherFiles"));
        } else if (tally.extraColumns) {
            partial.add(new PartialFile(file, "free.kept.columns"));
        } else {
            safe.add(new SafeFile(file, sizeOf(file)));
        }
    }

    /** Why a file that could not be read stays: a skipped password, or unreadable. */
    private static String stayReason(Exception failure) {
        return failure instanceof ArchiveReader.Skipped ? "free.stay.password" : "free.stay.unreadable";
    }

    private String haltReason() {
        return capReached ? "free.stay.cap" : "free.stay.stopped";
    }

    /** This build's working folder in the state directory, made when the first archive needs it. */
    private Path workDir() throws IOException {
        if (workDir == null) {
            Files.createDirectories(stateDirectory);
            workDir = Files.createTempDirectory(stateDirectory, TempSweeper.workPrefix);
        }
        return workDir;
    }

    private static boolean isContactFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".vcf") || lower.endsWith(".vcard") || lower.endsWith(".csv");
    }

    private static String name(Path file) {
        return file.getFileName() == null ? "" : file.getFileName().toString();
    }

    /** UTF-16 by its byte order mark, else UTF-8, else the Windows code page old exports use. */
    private static String decode(byte[] content) {
        String text;
        if (content.length >= 2 && ((content[0] == (byte) 0xFF && content[1] == (byte) 0xFE)
                || (content[0] == (byte) 0xFE && content[1] == (byte) 0xFF))) {
            text = new String(content, StandardCharsets.UTF_16);
        } else {
            try {
                text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
            } catch (CharacterCodingException notUtf8) {
                text = new String(content, windows1252);
            }
        }
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static String describe(Exception failure) {
        String reason = failure instanceof FileSystemException fileFailure ? fileFailure.getReason() : failure.getMessage();
        return reason != null ? reason : failure.getClass().getSimpleName();
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException unknown) {
            return -1;
        }
    }
}
