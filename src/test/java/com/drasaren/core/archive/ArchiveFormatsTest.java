package com.drasaren.core.archive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.drasaren.core.cleanup.PartialFile;

class ArchiveFormatsTest {

    private static final byte[] card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEMAIL:ann@example.org\r\nEND:VCARD\r\n"
            .getBytes(UTF_8);

    @TempDir
    Path temp;
    private String home;
    private String state;

    @BeforeEach
    void isolate() {
        home = System.setProperty("user.home", temp.resolve("home").toString());
        state = System.setProperty("attic.stateDir", temp.resolve("state").toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", home);
        if (state == null) {
            System.clearProperty("attic.stateDir");
        } else {
            System.setProperty("attic.stateDir", state);
        }
    }

    private interface Maker {
        void write(Path file) throws IOException;
    }

    private interface Sink {
        OutputStream wrap(OutputStream out) throws IOException;
    }

    static Stream<Arguments> formats() {
        return Stream.of(
                arguments("book.zip", bytes(zip("cards/ann.vcf", card))),
                arguments("book.tar.gz", bytes(pack("tar", Map.of("cards/ann.vcf", card), GzipCompressorOutputStream::new))),
                arguments("book.7z", (Maker) file -> {
                    try (SevenZOutputFile out = new SevenZOutputFile(file.toFile())) {
                        SevenZArchiveEntry entry = new SevenZArchiveEntry();
                        entry.setName("cards/ann.vcf");
                        out.putArchiveEntry(entry);
                        out.write(card);
                        out.closeArchiveEntry();
                    }
                }),
                arguments("outer.zip", bytes(zip("inner.zip", zip("ann.vcf", card)))),
                // A deb is an ar archive whose data.tar.xz is an archive in turn.
                arguments("book.deb", bytes(pack("ar", Map.of("debian-binary", "2.0\n".getBytes(UTF_8),
                        "data.tar.xz", pack("tar", Map.of("./ann.vcf", card), XZCompressorOutputStream::new)), out -> out))),
                // Upper case, a short ending, and cpio.
                arguments("BOOK.CPGZ", bytes(pack("cpio", Map.of("ann.vcf", card), GzipCompressorOutputStream::new))),
                // One compressed file: its entry is named without the ending.
                arguments("ann.vcf.zst", bytes(squeeze(card))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("formats")
    void addsTheContactsInside(String name, Maker maker) throws IOException {
        Path archive = temp.resolve(name);
        maker.write(archive);
        assertTrue(ArchiveReader.isArchive(name));
        Archiver archiver = new Archiver();
        Archiver.ArchiveResult result = archiver.run(List.of(archive), temp.resolve("library"), line -> { }, 100);
        assertEquals(1, result.added());
        // Kept (a deb holds other files too) is fine; staying would mean it was not read.
        assertTrue(archiver.partialFiles().stream().allMatch(PartialFile::isKept), archiver.partialFiles()::toString);
    }

    private static Maker bytes(byte[] content) {
        return file -> Files.write(file, content);
    }

    private static byte[] zip(String name, byte[] content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return bytes.toByteArray();
    }

    private static byte[] squeeze(byte[] content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new ZstdCompressorOutputStream(bytes)) {
            out.write(content);
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return bytes.toByteArray();
    }

    /** A tar, ar or cpio archive of the entries, written through sink. */
    private static byte[] pack(String kind, Map<String, byte[]> entries, Sink sink) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ArchiveOutputStream<ArchiveEntry> out = new ArchiveStreamFactory()
                .createArchiveOutputStream(kind, sink.wrap(bytes))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                String name = entry.getKey();
                int size = entry.getValue().length;
                out.putArchiveEntry(switch (kind) {
                    case "tar" -> {
                        TarArchiveEntry tar = new TarArchiveEntry(name);
                        tar.setSize(size);
                        yield tar;
                    }
                    case "ar" -> new ArArchiveEntry(name, size);
                    default -> new CpioArchiveEntry(name, size);
                });
                out.write(entry.getValue());
                out.closeArchiveEntry();
            }
            out.finish();
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return bytes.toByteArray();
    }
}
