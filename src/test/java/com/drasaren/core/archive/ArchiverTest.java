/*
 * Runs the archiver end to end on contact sources written under temp/src and checks its counts,
 * the merged library file and how each source file is classified. build() runs a fresh Archiver
 * over one source path into temp/library, collecting log lines; cards() counts the cards in
 * library/contacts.vcf and reasons() maps each source file name to "safe" or its partial-file
 * reason. The library file persists between builds within one test, which is how second runs see
 * earlier contacts. isolate and restore swap the home and attic.stateDir properties for per-test
 * folders.
 */
package com.drasaren.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drasaren.core.cleanup.FolderCheck;
import com.drasaren.core.cleanup.PartialFile;
import com.drasaren.core.i18n.Translator;

class ArchiverTest {

    @TempDir
    Path temp;
    /**
     * Holds each property's earlier value, null when it was unset, so restore clears that key
     * instead of passing null to System.setProperty, which refuses null values.
     */
    private final Map<String, String> saved = new TreeMap<>();
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void isolate() throws IOException {
        for (String key : List.of("user.home", "attic.stateDir")) {
            saved.put(key, System.getProperty(key));
            // createDirectories returns the path, so the folder exists before any build looks at
            // it.
            System.setProperty(key, Files.createDirectories(temp.resolve(key)).toString());
        }
    }

    @AfterEach
    void restore() {
        saved.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    /**
     * Extra lines are each ended with CRLF and placed after FN; for example card("3.0", "X",
     * "EMAIL:e") gives BEGIN, VERSION:3.0, FN:X, EMAIL:e and END lines.
     */
    private static String card(String version, String name, String... lines) {
        return "BEGIN:VCARD\r\nVERSION:" + version + "\r\nFN:" + name + "\r\n"
                + String.join("", List.of(lines).stream().map(line -> line + "\r\n").toList()) + "END:VCARD\r\n";
    }

    private Path write(String name, String text) throws IOException {
        // Every source lives under temp/src, so a build of that folder reads every file the test
        // wrote.
        Path file = temp.resolve("src").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private record Build(Archiver archiver, Archiver.ArchiveResult result) {
    }

    /**
     * The limit is passed straight to run as the cap on added contacts.
     */
    private Build build(Path source, int limit) {
        Archiver archiver = new Archiver();
        return new Build(archiver, archiver.run(List.of(source), temp.resolve("library"), log::add, limit));
    }

    /**
     * readAllLines strips the CRLF endings, so an exact equals on BEGIN:VCARD counts one per card.
     */
    private long cards() throws IOException {
        return Files.readAllLines(temp.resolve("library/contacts.vcf")).stream()
                .filter(line -> line.equals("BEGIN:VCARD")).count();
    }

    private static Map<String, String> reasons(Build build) {
        Archiver archiver = build.archiver();
        Map<String, String> reasons = new TreeMap<>();
        // Keyed by file name only; partial files are put after safe ones, so a partial reason
        // would overwrite "safe" for the same name.
        archiver.safeFiles().forEach(file -> reasons.put(file.path().getFileName().toString(), "safe"));
        archiver.partialFiles().forEach(file -> reasons.put(file.path().getFileName().toString(), file.reason()));
        return reasons;
    }

    @Test
    void mergesOverlappingSourcesIntoOneCardPerPersonAndMergesAllOnTheSecondRun() throws IOException {
        write("a.vcf", card("3.0", "Anna Berg", "EMAIL:anna@example.org")
                + card("3.0", "Carl Dahl", "TEL:+46 8 123 45"));
        write("b.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Berg;Anna\r\nEMAIL;INTERNET:ANNA@example.org\r\nTEL;CELL:555-0100\r\nEND:VCARD\r\n"
                + card("4.0", "Eva Fors", "EMAIL:eva@example.org"));
        write("c.csv", "First Name,Last Name,E-mail Address,Mobile Phone\r\n"
                + "Carl,Dahl,carl@example.org,+46 (8) 12345\r\nGita,Holm,,555-0199\r\n");
        // Four people in all: the first card of b.vcf matches the first of a.vcf by an email
        // differing only in case, and the first row of c.csv matches the second card of a.vcf by
        // name, giving 3 files scanned, 4 added, 2 merged and 0 not processed.
        Build first = build(temp.resolve("src"), 100);
        assertEquals(List.of(3, 4, 2, 0), List.of(first.result().scanned(), first.result().added(), first.result().merged(),
                first.result().notProcessed()));
        assertEquals(4, cards());
        // The library card gained the values the other sources held.
        String library = Files.readString(temp.resolve("library/contacts.vcf"));
        // The email from the CSV row and the phone from the 2.1 card both landed on library cards.
        assertTrue(library.contains("carl@example.org") && library.contains("555-0100"), library);
        assertEquals(Map.of("a.vcf", "safe", "b.vcf", "safe", "c.csv", "safe"), reasons(first));

        // On the second run each of the six source records finds its card in the library, so
        // nothing is added, six merge and the card count stays at 4.
        Build second = build(temp.resolve("src"), 100);
        assertEquals(List.of(0, 6), List.of(second.result().added(), second.result().merged()));
        assertEquals(4, cards());
    }

    /**
     * Outcomes shown by the rows: names equal apart from case and spacing with the same email in
     * other case make one card; different emails make two; an email on one side and a note on the
     * other make one; phones with the same digits make one; different names with one phone make
     * two.
     */
    @Test
    void mergeRule() throws IOException {
        // Each row: two cards with one name and how many cards they make.
        Map<String, Integer> rows = Map.of(
                card("3.0", "Anna Berg", "EMAIL:a@x.org") + card("3.0", "anna  BERG", "EMAIL:A@X.org"), 1,
                card("3.0", "Anna Berg", "EMAIL:a@x.org") + card("3.0", "Anna Berg", "EMAIL:b@x.org"), 2,
                card("3.0", "Anna Berg", "EMAIL:a@x.org") + card("3.0", "Anna Berg", "NOTE:met in Oslo"), 1,
                card("3.0", "Anna Berg", "TEL:+1 555 0100") + card("3.0", "Anna Berg", "TEL:(1) 555-0100"), 1,
                card("3.0", "Anna Berg", "TEL:555 0100") + card("3.0", "Anne Berg", "TEL:555 0100"), 2);
        for (Map.Entry<String, Integer> row : rows.entrySet()) {
            // Each row starts from an empty library, and pair.vcf is overwritten by the next row.
            Files.deleteIfExists(temp.resolve("library/contacts.vcf"));
            build(write("pair.vcf", row.getKey()), 100);
            assertEquals((long) row.getValue(), cards(), row.getKey());
        }
    }

    @Test
    void readsCsvColumnsAndClassifiesSafeKeptAndStaying() throws IOException {
        // The byte-order mark and semicolons must not stop the columns being found; Company and
        // Notes end up as ORG and NOTE.
        write("semicolon.csv", "\uFEFFName;Email;Company;Notes\r\nIda Lund;ida@x.org;Acme;owes me\r\n");
        write("extra.csv", "Full Name,Phone,Birthday\r\nJon Moe,555-0111,1990-01-01\r\n");
        write("google.csv", "Given Name,Family Name,E-mail 1 - Type,E-mail 1 - Value\r\nKai,Nes,* Home,kai@x.org\r\n");
        write("nothing.csv", "Date,Amount\r\n2024-01-01,12\r\n");
        write("broken.csv", "Name,Email\r\n\"Lea\"x,lea@x.org\r\n");
        write("notes.txt", "not a contact file");
        // notes.txt is absent from the expected map, so it is neither safe nor partial; extra.csv
        // is kept for its unused Birthday column yet its contact is added, making 3 cards with the
        // semicolon and Google-style files.
        Build archiver = build(temp.resolve("src"), 100);
        assertEquals(Map.of("semicolon.csv", "safe", "google.csv", "safe",
                "extra.csv", Translator.translate("free.kept.columns"),
                "nothing.csv", Translator.translate("free.stay.noContacts"),
                "broken.csv", Translator.translate("free.stay.unreadable")), reasons(archiver));
        String library = Files.readString(temp.resolve("library/contacts.vcf"));
        for (String value : List.of("FN:Ida Lund", "ida@x.org", "ORG:Acme", "NOTE:owes me", "FN:Kai Nes",
                "N:Nes;Kai", "kai@x.org", "TEL:555-0111")) {
            assertTrue(library.contains(value), value + " in " + library);
        }
        assertEquals(3, cards());
        // One entry per file, and a staying reason wins over a kept one.
        List<PartialFile> one = PartialFile.normalize(List.of(new PartialFile(temp.resolve("src/extra.csv"),
                "free.kept.columns"), new PartialFile(temp.resolve("src/x/../extra.csv"), "free.skip.inUse")));
        assertEquals(List.of(temp.resolve("src/extra.csv")), one.stream().map(PartialFile::path).toList());
        assertFalse(one.get(0).isKept());
    }

    @Test
    void trialCapEndsTheBuildAtTheLimit() throws IOException {
        StringBuilder[] files = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        // 150 cards split 60, 60 and 30 over three files.
        for (int i = 0; i < 150; i++) {
            files[i < 60 ? 0 : i < 120 ? 1 : 2].append(card("3.0", "Person " + i, "EMAIL:p" + i + "@x.org"));
        }
        for (int i = 0; i < 3; i++) {
            write("part" + i + ".vcf", files[i].toString());
        }
        Build archiver = build(temp.resolve("src"), 100);
        // The cap of 100 is hit after 40 cards of part1, so 100 cards land in the library, yet
        // only part0 counts as scanned while part1 and part2 both stay with the cap reason.
        assertEquals(List.of(1, 100, 0, 2), List.of(archiver.result().scanned(), archiver.result().added(),
                archiver.result().merged(), archiver.result().notProcessed()));
        assertTrue(archiver.result().trialCapReached());
        assertEquals(100, cards());
        String cap = Translator.translate("free.stay.cap");
        assertEquals(Map.of("part0.vcf", "safe", "part1.vcf", cap, "part2.vcf", cap), reasons(archiver));
        // Contacts already in the library merge without counting against the cap.
        Build again = build(temp.resolve("src/part0.vcf"), 100);
        assertFalse(again.result().trialCapReached());
        assertEquals(60, again.result().merged());
    }

    @Test
    void stopEndsTheBuildOnlyWhileSourcesAreRead() throws IOException {
        write("a.vcf", card("3.0", "Anna Berg"));
        write("b.vcf", card("3.0", "Carl Dahl"));
        for (int read : List.of(1, 2)) {
            Files.deleteIfExists(temp.resolve("library/contacts.vcf"));
            Archiver archiver = new Archiver();
            // One-element array so the log lambda can count lines.
            int[] lines = {0};
            // The stop comes as the log tells of a source read; after the second, the last, nothing is left.
            archiver.run(List.of(temp.resolve("src")), temp.resolve("library"), line -> {
                if (++lines[0] == read) {
                    archiver.stop();
                }
            }, 100);
            // With read 1 the stop comes after the first source and ends the build with one safe
            // file and one card; with read 2 both are done, so the build counts as not stopped.
            assertEquals(read == 1, archiver.wasStopped());
            assertEquals(read, archiver.safeFiles().size());
            assertEquals(read, cards());
        }
    }

    @Test
    void folderProblems() throws IOException {
        Path file = write("plain.txt", "x");
        Files.createDirectories(temp.resolve("lib/contacts.vcf"));
        // Kinds shown: a plain file is not a folder, a path under a file has a file parent, a
        // contacts.vcf that is a folder blocks, and a folder not yet created gives null, so it is
        // allowed.
        assertEquals("notFolder", FolderCheck.blockingProblem(file).kind());
        assertEquals("parentFile", FolderCheck.blockingProblem(file.resolve("sub")).kind());
        assertEquals("libraryIsFolder", FolderCheck.blockingProblem(temp.resolve("lib")).kind());
        assertNull(FolderCheck.blockingProblem(temp.resolve("new/library")));
    }
}
