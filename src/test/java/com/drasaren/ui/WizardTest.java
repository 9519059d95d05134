/*
 * Drives the wizard through the real window to build a contact library from vCard and CSV sources.
 * It then checks the summaries, the cards written to contacts.vcf, the free-up step that moves
 * sources to a trash folder and the saved reports. build fills in sources and the output folder
 * and clicks Run, and waitUntilBuilt polls until the Free up space button is usable. Only the
 * trash test replaces attic.trashDir, and restoreTrash puts its saved value back.
 */
package com.drasaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import javafx.scene.control.Labeled;
import javafx.stage.Stage;

/** The wizard's build, free-up and report jobs, driven through the window. */
@ExtendWith(ApplicationExtension.class)
class WizardTest {

    @TempDir
    Path temp;
    /**
     * Stays null unless the trash test saved the real value.
     */
    private String realTrash;
    private MainApp app;

    @Start
    void start(Stage stage) {
        app = new MainApp();
        app.start(stage);
    }

    @AfterEach
    void restoreTrash() {
        if (realTrash != null) {
            System.setProperty("attic.trashDir", realTrash);
        }
    }

    @Test
    void buildsOneCardPerPersonAndMergesOnTheSecondRun(FxRobot robot) throws Exception {
        Path sources = Files.createDirectories(temp.resolve("sources"));
        // Ann appears in a.vcf and b.vcf, the second time with different case and spacing but the
        // same e-mail. c.csv repeats Bo with a phone number and adds Dee.
        Files.writeString(sources.resolve("a.vcf"), card("Ann Lee", "ann@x.example") + card("Bo Chan", "bo@x.example"));
        Files.writeString(sources.resolve("b.vcf"), card("ann  lee", "ann@x.example") + card("Cy Dunn", "cy@x.example"));
        Files.writeString(sources.resolve("c.csv"), "Name,E-mail,Phone\nBo Chan,bo@x.example,555 1234\nDee Ek,dee@x.example,\n");
        Path library = temp.resolve("library");

        // Six contacts are read. Ann, Bo, Cy and Dee are the 4 added, and Ann from b.vcf and Bo
        // from c.csv are the 2 merged.
        assertEquals("Done: 3 contact files read, 4 contacts added, 2 merged.", build(robot, library, sources));
        assertEquals(4, cards(library));
        // Bo's merged card keeps the phone number from the CSV row.
        assertTrue(Files.readString(library.resolve("contacts.vcf")).contains("555 1234"));
        robot.clickOn("#wizBack");
        robot.clickOn("#run");
        waitUntilBuilt(robot);
        // The second run reads the same six contacts into the existing library, and each one
        // merges with a card already there, so none are added and there are still 4 cards.
        assertEquals("Done: 3 contact files read, 0 contacts added, 6 merged.", text(robot, "#summary"));
        assertEquals(4, cards(library));
    }

    @Test
    void stopsAtTheTrialLimitWithItsNote(FxRobot robot) throws Exception {
        StringBuilder people = new StringBuilder();
        // 150 cards in one file, more than the trial's 100.
        for (int i = 0; i < 150; i++) {
            people.append(card("Person " + i, i + "@x.example"));
        }
        Path library = temp.resolve("library");
        String summary = build(robot, library, Files.writeString(temp.resolve("people.vcf"), people));
        // The single file counts as not read even though 100 of its cards were added.
        assertTrue(summary.endsWith("The trial adds at most 100 contacts; 1 file was not read. A licence key adds the rest."), summary);
        assertEquals(100, cards(library));
    }

    @Test
    void refusesAFileAsTheLibraryFolder(FxRobot robot) throws Exception {
        Path file = Files.writeString(temp.resolve("notes.txt"), "x");
        robot.interact(() -> robot.lookup("#sources").queryListView().getItems().add(temp.toString()));
        robot.clickOn("#wizNext");
        robot.interact(() -> robot.lookup("#output").queryTextInputControl().setText(file.toString()));
        robot.clickOn("#run");
        // An output path that is a regular file opens a blocking dialog, and the build never
        // starts, so the summary stays empty and the file keeps its content.
        assertTrue(robot.lookup("#blockedClose").tryQuery().isPresent());
        robot.clickOn("#blockedClose");
        assertEquals("", text(robot, "#summary"));
        assertEquals("x", Files.readString(file));
    }

    @Test
    void movesTheChosenSourcesToTheTrash(FxRobot robot) throws Exception {
        realTrash = System.getProperty("attic.trashDir");
        Path trash = temp.resolve("trash");
        // Moves go to a trash folder inside temp, not the user's real trash.
        System.setProperty("attic.trashDir", trash.toString());
        Path sources = Files.createDirectories(temp.resolve("sources"));
        Files.writeString(sources.resolve("a.vcf"), card("Ann Lee", "ann@x.example"));
        Files.writeString(sources.resolve("b.vcf"), card("Bo Chan", "bo@x.example"));
        Files.writeString(sources.resolve("c.csv"), "Name,Address\nCy Dunn,1 Main St\n");
        build(robot, temp.resolve("library"), sources);

        robot.clickOn("#freeUpSpace");
        // The two vCards are listed for freeing, and the CSV, which has no e-mail, appears in the
        // partial list.
        assertEquals(2, robot.lookup("#freeList").queryListView().getItems().size());
        assertEquals(1, robot.lookup("#freePartialList").queryListView().getItems().size());
        // Deleting b.vcf after the list is shown makes its move fail with "it is no longer there".
        Files.delete(sources.resolve("b.vcf"));
        // freePartialAll adds the partial CSV to the files to move.
        robot.clickOn("#freePartialAll").clickOn("#freeConfirm");
        // Kept files move only after the confirmation.
        robot.clickOn("#keptConfirm");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup("#doneFree").tryQuery().map(node -> node.isVisible()).orElse(false));
        String done = text(robot, "#doneFree");
        // a.vcf and c.csv are the 2 files moved, and b.vcf is the one skipped.
        assertTrue(done.startsWith("2 files (") && done.endsWith("1 file was skipped:\n• b.vcf — it is no longer there"), done);
        assertFalse(Files.exists(sources.resolve("c.csv")));
        // Each moved file gets a .trashinfo record in the info folder, as in the freedesktop trash
        // layout.
        try (Stream<Path> info = Files.list(trash.resolve("info"))) {
            assertEquals(2, info.filter(name -> name.toString().endsWith(".trashinfo")).count());
        }
    }

    @Test
    void savesTheReportAsXlsxAndCsv(FxRobot robot) throws Exception {
        Path sources = Files.createDirectories(temp.resolve("sources"));
        Path contacts = Files.writeString(sources.resolve("a.vcf"), card("Ann Lee", "ann@x.example"));
        build(robot, temp.resolve("library"), sources);

        // The format follows the extension. The missing folder does not exist, so that save must
        // fail and be logged.
        app.writeReport(temp.resolve("r.csv"));
        app.writeReport(temp.resolve("r.xlsx"));
        app.writeReport(temp.resolve("missing/r.csv"));
        // Lets pending FX events run before the files and the log are read.
        WaitForAsyncUtils.waitForFxEvents();
        String csv = Files.readString(temp.resolve("r.csv"));
        assertTrue(csv.contains(contacts.toString()) && csv.contains("a.vcf: 1 contacts, 1 added, 0 merged."), csv);
        try (ReadableWorkbook workbook = new ReadableWorkbook(temp.resolve("r.xlsx").toFile())) {
            // Reads every row of every sheet and looks for the source path in column index 1. The
            // IOException is wrapped because the stream lambda cannot throw a checked exception.
            assertTrue(workbook.getSheets().flatMap(sheet -> {
                try {
                    return sheet.read().stream();
                } catch (IOException unreadable) {
                    throw new UncheckedIOException(unreadable);
                }
            }).anyMatch(row -> row.getCellAsString(1).orElse("").equals(contacts.toString())));
        }
        // The window's log area, where the report outcomes are written.
        String log = robot.lookup(".text-area").queryTextInputControl().getText();
        assertTrue(log.contains("Report saved: " + temp.resolve("r.xlsx")), log);
        assertTrue(log.contains("The report could not be saved"), log);
    }

    /** Adds the sources, sets the library folder, runs the build and returns its summary. */
    private static String build(FxRobot robot, Path library, Path... sources) {
        // Items are added on the FX thread through interact, because the list belongs to the live
        // scene.
        robot.interact(() -> List.of(sources).forEach(source ->
                robot.lookup("#sources").queryListView().getItems().add(source.toString())));
        robot.clickOn("#wizNext");
        robot.interact(() -> robot.lookup("#output").queryTextInputControl().setText(library.toString()));
        robot.clickOn("#run");
        waitUntilBuilt(robot);
        return text(robot, "#summary");
    }

    private static void waitUntilBuilt(FxRobot robot) {
        try {
            // The build counts as finished once Free up space is visible and enabled. A timeout is
            // turned into a failure that shows the current summary.
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
                var next = robot.lookup("#freeUpSpace").queryButton();
                return next.isVisible() && !next.isDisabled();
            });
        } catch (TimeoutException slow) {
            throw new AssertionError("the build did not finish: " + text(robot, "#summary"));
        }
    }

    private static String text(FxRobot robot, String id) {
        return robot.lookup(id).queryAs(Labeled.class).getText();
    }

    private static long cards(Path library) throws Exception {
        // Counts only lines that are exactly BEGIN:VCARD, one per card.
        return Files.readAllLines(library.resolve("contacts.vcf")).stream().filter("BEGIN:VCARD"::equals).count();
    }

    private static String card(String name, String mail) {
        // Lines end in CRLF, as vCard lines do.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEMAIL:" + mail + "\r\nEND:VCARD\r\n";
    }
}
