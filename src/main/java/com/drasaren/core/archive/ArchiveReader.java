package com.drasaren.core.archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.input.CloseShieldInputStream;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/** Reads the entries of an archive file. */
final class ArchiveReader {

    /** Receives each regular entry of an archive, with its name inside the archive and content. */
    @FunctionalInterface
    interface EntryVisitor {
        void entry(String name, InputStream content) throws IOException;
    }

    /** Thrown when the user skipped a password-protected archive. */
    static final class Skipped extends IOException {
        Skipped(String archive) {
            super("skipped: " + archive);
        }
    }

    /** One try at a protected archive: false when it needs a password or the one given is wrong. */
    @FunctionalInterface
    private interface Attempt {
        boolean opens(char[] password) throws IOException;
    }

    /** Single-file compressors by ending, with commons-compress's name for each. */
    private static final Map<String, String> compressors = Map.of(
            "gz", CompressorStreamFactory.GZIP, "bz2", CompressorStreamFactory.BZIP2,
            "xz", CompressorStreamFactory.XZ, "zst", CompressorStreamFactory.ZSTANDARD,
            "lz4", CompressorStreamFactory.LZ4_FRAMED, "lzma", CompressorStreamFactory.LZMA,
            "z", CompressorStreamFactory.Z, "br", CompressorStreamFactory.BROTLI,
            "sz", CompressorStreamFactory.SNAPPY_FRAMED);

    /** Archives read as one stream, by ending; a deb is an ar archive. */
    private static final Map<String, String> streamArchivers = Map.of(
            "tar", ArchiveStreamFactory.TAR, "cpio", ArchiveStreamFactory.CPIO,
            "ar", ArchiveStreamFactory.AR, "deb", ArchiveStreamFactory.AR, "arj", ArchiveStreamFactory.ARJ);

    /** Short endings of compressed tar and cpio archives, with the endings they stand for. */
    private static final Map<String, String> shorthands = Map.of(
            "tgz", "tar.gz", "tbz2", "tar.bz2", "tbz", "tar.bz2", "txz", "tar.xz",
            "tzst", "tar.zst", "tlz", "tar.lzma", "cpgz", "cpio.gz");

    /**
     * The memory a compressed file may ask for, in KiB: an .lzma file has no magic number, so a
     * damaged one could declare a dictionary larger than the heap. xz's and lzma's presets use 64 MiB.
     */
    private static final int memoryLimitKiB = 256 * 1024;

    private ArchiveReader() {
    }

    /** True when the file name has one of the archive endings MainApp.archivePatterns offers. */
    static boolean isArchive(String fileName) {
        String ending = ending(fileName);
        return ending.equals("zip") || ending.equals("7z") || ending.equals("rar")
                || compressors.containsKey(ending) || streamArchivers.containsKey(ending)
                || shorthands.containsKey(ending);
    }

    /**
     * Hands every regular entry of the archive to the visitor, in the archive's order. A
     * protected archive asks prompt (again with wrongBefore true after a wrong password); a null
     * answer throws Skipped. An unreadable archive throws IOException.
     */
    static void read(Path archive, Archiver.PasswordPrompt prompt, EntryVisitor visitor)
            throws IOException {
        String name = archive.getFileName().toString();
        String ending = ending(name);
        if (shorthands.containsKey(ending)) {
            name = name.substring(0, name.length() - ending.length()) + shorthands.get(ending);
        }
        switch (ending) {
            case "zip" -> readZip(archive, prompt, visitor);
            case "7z" -> readSevenZ(archive, prompt, visitor);
            case "rar" -> readRar(archive, visitor);
            default -> {
                try (InputStream in = new BufferedInputStream(Files.newInputStream(archive))) {
                    readStream(name, in, visitor);
                }
            }
        }
    }

    /**
     * Reads a compressed file or a stream archive named name. A compressed tar or cpio gives the
     * inner archive's entries; any other compressed file gives one entry, named without the ending.
     */
    private static void readStream(String name, InputStream in, EntryVisitor visitor) throws IOException {
        String ending = ending(name);
        String compressor = compressors.get(ending);
        if (compressor != null) {
            String inner = name.substring(0, name.length() - ending.length() - 1);
            InputStream plain = new CompressorStreamFactory(true, memoryLimitKiB).createCompressorInputStream(compressor, in);
            String innerEnding = ending(inner);
            if (innerEnding.equals("tar") || innerEnding.equals("cpio")) {
                readStream(inner, plain, visitor);
            } else {
                visitor.entry(inner, CloseShieldInputStream.wrap(plain));
            }
            return;
        }
        String archiver = streamArchivers.get(ending);
        if (archiver == null) {
            throw new IOException("not an archive: " + name);
        }
        ArchiveInputStream<?> entries = new ArchiveStreamFactory().createArchiveInputStream(archiver, in);
        for (ArchiveEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
            if (!isRegular(entry)) {
                continue;
            }
            // An entry left out would let the archive count as fully read, so it fails instead.
            if (!entries.canReadEntryData(entry)) {
                throw new IOException("unsupported entry " + entry.getName() + " in " + name);
            }
            // The shield keeps a visitor that closes its stream from closing the whole archive.
            visitor.entry(entry.getName(), CloseShieldInputStream.wrap(entries));
        }
    }

    private static boolean isRegular(ArchiveEntry entry) {
        if (entry instanceof TarArchiveEntry tar) {
            return tar.isFile();
        }
        if (entry instanceof CpioArchiveEntry cpio) {
            return cpio.isRegularFile();
        }
        return !entry.isDirectory();
    }

    private static void readZip(Path archive, Archiver.PasswordPrompt prompt, EntryVisitor visitor)
            throws IOException {
        char[] password = unlock(archive, prompt, given -> {
            try (ZipFile zip = new ZipFile(archive.toFile(), given)) {
                FileHeader locked = zip.getFileHeaders().stream()
                        .filter(header -> header.isEncrypted() && !header.isDirectory())
                        .findFirst().orElse(null);
                if (locked == null || given == null) {
                    return locked == null;
                }
                // Read to the end, so the checksum is verified too: a wrong password can pass the
                // quick header check, but never the checksum.
                try (InputStream content = zip.getInputStream(locked)) {
                    content.transferTo(OutputStream.nullOutputStream());
                    return true;
                } catch (IOException wrong) {
                    return false;
                }
            }
        });
        try (ZipFile zip = new ZipFile(archive.toFile(), password)) {
            for (FileHeader header : zip.getFileHeaders()) {
                if (!header.isDirectory()) {
                    try (InputStream content = zip.getInputStream(header)) {
                        visitor.entry(header.getFileName(), content);
                    }
                }
            }
        }
    }

    private static void readSevenZ(Path archive, Archiver.PasswordPrompt prompt, EntryVisitor visitor)
            throws IOException {
        char[] password = unlock(archive, prompt, given -> {
            try (SevenZFile file = openSevenZ(archive, given)) {
                // The first entry with content, read to its end: without a password an encrypted
                // one says so, and with a wrong one decoding or the checksum fails.
                for (SevenZArchiveEntry entry : file.getEntries()) {
                    if (entry.hasStream()) {
                        try (InputStream content = file.getInputStream(entry)) {
                            content.transferTo(OutputStream.nullOutputStream());
                        }
                        break;
                    }
                }
                return true;
            } catch (PasswordRequiredException needed) {
                return false;
            } catch (IOException unreadable) {
                // With a password, failing to read means a wrong one.
                if (given == null) {
                    throw unreadable;
                }
                return false;
            }
        });
        try (SevenZFile file = openSevenZ(archive, password)) {
            for (SevenZArchiveEntry entry : file.getEntries()) {
                if (!entry.isDirectory() && !entry.isAntiItem()) {
                    visitor.entry(entry.getName(), CloseShieldInputStream.wrap(file.getInputStream(entry)));
                }
            }
        }
    }

    private static SevenZFile openSevenZ(Path archive, char[] password) throws IOException {
        SevenZFile.Builder builder = SevenZFile.builder().setPath(archive);
        return (password == null ? builder : builder.setPassword(password)).get();
    }

    /** Password-protected rar archives are not read: junrar's support for them is partial. */
    private static void readRar(Path archive, EntryVisitor visitor) throws IOException {
        try (Archive rar = new Archive(archive.toFile())) {
            if (rar.isPasswordProtected()) {
                throw new IOException("password-protected rar archives are not supported: " + archive);
            }
            for (com.github.junrar.rarfile.FileHeader header : rar.getFileHeaders()) {
                if (!header.isDirectory()) {
                    try (InputStream content = rar.getInputStream(header)) {
                        visitor.entry(header.getFileName(), content);
                    }
                }
            }
        } catch (RarException unreadable) {
            throw new IOException(unreadable);
        }
    }

    /**
     * Asks for passwords until attempt opens the archive with one (or with none), and returns it.
     * Every answer after the first try follows a wrong password.
     */
    private static char[] unlock(Path archive, Archiver.PasswordPrompt prompt, Attempt attempt)
            throws IOException {
        char[] password = null;
        while (!attempt.opens(password)) {
            password = prompt.ask(archive, password != null);
            if (password == null) {
                throw new Skipped(archive.toString());
            }
        }
        return password;
    }

    /** The lower-case text after the last dot of the name's last part, or "" without one. */
    private static String ending(String name) {
        int dot = name.lastIndexOf('.');
        return dot < name.lastIndexOf('/') + 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
