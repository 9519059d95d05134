/*
 * Checks that each supported archive and compression format, built in memory around one contact
 * card, is recognised by its file name and yields exactly one added contact when the archiver runs
 * over it. formats() pairs a file name with bytes made by the zip, compress, sevenZ and pack
 * helpers, which all go through bytes() to turn a stream-writing lambda into an array; nesting
 * those helpers builds archives inside archives. Each case writes its bytes into the temp folder,
 * with the home and attic.stateDir properties pointed there too, and every system property is put
 * back afterwards.
 */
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
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.drasaren.core.cleanup.PartialFile;

class ArchiveFormatsTest {

    /**
     * One vCard 3.0 record in CRLF-terminated lines; every format case wraps this same card, which
     * is why each build must report exactly one added contact.
     */
    private static final byte[] card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n".getBytes(UTF_8);

    @TempDir
    Path temp;
    /**
     * Copied when the test instance is built, before isolate changes anything, so restore can put
     * back the whole property set, including keys a test added.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @BeforeEach
    void isolate() {
        // Home and state folder point into the per-test temp folder, so whatever the archiver
        // writes under them disappears with it.
        System.setProperty("user.home", temp.resolve("home").toString());
        System.setProperty("attic.stateDir", temp.resolve("state").toString());
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    /**
     * A stream-writing step that may throw IOException, which a plain Consumer cannot declare;
     * bytes() runs it.
     */
    private interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Cases: zip, tar compressed with gz, 7z, a zip inside a zip, an upper-case ar archive holding
     * an xz-compressed tar, and one zstd-compressed file; the nested cases still count one
     * contact, so inner archives are opened, not counted themselves.
     */
    static Stream<Arguments> formats() {
        return Stream.of(
                arguments("book.zip", zip("cards/ann.vcf", card)),
                arguments("book.tar.gz", compress("gz", pack("tar", Map.of("cards/ann.vcf", card)))),
                arguments("book.7z", sevenZ()),
                arguments("outer.zip", zip("inner.zip", zip("ann.vcf", card))),
                // An ar archive whose data.tar.xz is an archive in turn; upper case.
                arguments("BOOK.DEB", pack("ar", Map.of("debian-binary", "2.0\n".getBytes(UTF_8),
                        "data.tar.xz", compress("xz", pack("tar", Map.of("./ann.vcf", card)))))),
                // One compressed file: its entry is named without the ending.
                arguments("ann.vcf.zst", compress("zstd", card)));
    }

    /**
     * The name pattern labels each case with its file name. The test checks recognition by name
     * alone, then one added contact with a limit of 100.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("formats")
    void addsTheContactsInside(String name, byte[] content) throws IOException {
        Path archive = Files.write(temp.resolve(name), content);
        assertTrue(ArchiveReader.isArchive(name));
        Archiver archiver = new Archiver();
        // The log consumer drops every line; only the added count of the result is checked.
        assertEquals(1, archiver.run(List.of(archive), temp.resolve("library"), line -> { }, 100).added());
        // Kept (a deb holds other files too) is fine; staying is not.
        assertTrue(archiver.partialFiles().stream().allMatch(PartialFile::isKept), archiver.partialFiles()::toString);
    }

    /**
     * A ByteArrayOutputStream does not fail on write, so an IOException here comes from the
     * helper's own writer and is turned into an AssertionError to fail the test.
     */
    private static byte[] bytes(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.write(bytes);
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return bytes.toByteArray();
    }

    private static byte[] compress(String compressor, byte[] content) {
        return bytes(out -> {
            // The compressor is picked by its name ("gz", "xz", "zstd"); closing it in
            // try-with-resources writes the trailer before bytes() reads the array.
            try (OutputStream packed = new CompressorStreamFactory().createCompressorOutputStream(compressor, out)) {
                packed.write(content);
            }
        });
    }

    private static byte[] zip(String name, byte[] content) {
        return bytes(out -> {
            // Closing the zip stream writes its central directory, so the archive is complete by
            // the time bytes() copies it.
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content);
            }
        });
    }

    private static byte[] sevenZ() {
        // The 7z writer needs a seekable channel, so it writes into an in-memory channel first;
        // its backing array can be longer than the data, hence the copy is cut to channel.size().
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
        return bytes(result -> {
            try (SevenZOutputFile out = new SevenZOutputFile(channel)) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName("cards/ann.vcf");
                out.putArchiveEntry(entry);
                out.write(card);
                out.closeArchiveEntry();
                // finish writes the archive headers; the copy into the result must come after it
                // and inside the try, while the channel still holds everything.
                out.finish();
                result.write(channel.array(), 0, (int) channel.size());
            }
        });
    }

    /** A tar or ar archive of the entries. */
    private static byte[] pack(String kind, Map<String, byte[]> entries) {
        // Each map entry becomes one archive entry whose size is set before putArchiveEntry; a tar
        // entry is always built but an ArArchiveEntry of the same name and size replaces it when
        // kind is "ar". Map.of gives no fixed order, so entry order may vary between runs.
        return bytes(bytes -> {
            try (ArchiveOutputStream<ArchiveEntry> out = new ArchiveStreamFactory().createArchiveOutputStream(kind, bytes)) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    String name = entry.getKey();
                    int size = entry.getValue().length;
                    TarArchiveEntry tar = new TarArchiveEntry(name);
                    tar.setSize(size);
                    out.putArchiveEntry(kind.equals("ar") ? new ArArchiveEntry(name, size) : tar);
                    out.write(entry.getValue());
                    out.closeArchiveEntry();
                }
            }
        });
    }
}
