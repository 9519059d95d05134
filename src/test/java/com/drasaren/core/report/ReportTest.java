/*
 * Checks that a report saves as both xlsx and csv holding the session header, the file rows, the
 * outcomes and the log, and that its file names avoid characters file systems refuse. The two
 * readers turn each saved row into cells joined by "|" with trailing empty cells dropped, so one
 * list of expected strings serves both formats. A fixed moment in UTC keeps every expected
 * timestamp stable.
 */
package com.drasaren.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drasaren.core.i18n.Language;
import com.drasaren.core.report.Report.ReportRow;

class ReportTest {

    private static final ZonedDateTime moment = ZonedDateTime.of(2026, 12, 17, 14, 5, 9, 0, ZoneId.of("UTC"));

    @TempDir
    Path temp;

    @Test
    void xlsxAndCsvHoldTheRunTheFilesTheOutcomesAndTheLog() throws Exception {
        String home = System.getProperty("user.home");
        // Languages load with the temp folder as home, so labels come out in English; the raw-key
        // check below proves every label was translated.
        System.setProperty("user.home", temp.toString());
        try {
            Language.load();
            Report report = new Report("DrasaRen 1.0", "Trash");
            // A null end time leaves the Ended row with no value; the second source gets its own
            // row with an empty first cell, read as "|/b".
            report.setSession(moment, null, List.of("/a/x.vcf", "/b"), "/lib", "Done, 3 added");
            report.addRow("Safe", Path.of("/a/x.vcf"), 1234, "");
            report.addRows(List.of(new ReportRow(moment, true, Path.of("/a/y.vcf"), 2048, ""),
                    new ReportRow(moment, false, Path.of("/a/z, \"q\".csv"), -1, "in use")));
            report.setLog("Build started\n  moved: /a/y.vcf\n");
            for (String name : List.of("r.xlsx", "r.csv")) {
                Path file = temp.resolve(name);
                report.save(file);
                List<String> rows = name.endsWith(".csv") ? csvRows(file) : xlsxRows(file);
                for (String expected : List.of("DrasaRen 1.0", "Started|2026-12-17 14:05:09", "Ended",
                        "Sources|/a/x.vcf", "|/b", "Library folder|/lib", "Trash|Trash",
                        "Safe|/a/x.vcf|1234", "2026-12-17 14:05:09|Moved|/a/y.vcf|2048",
                        "2026-12-17 14:05:09|Skipped|/a/z, \"q\".csv||in use", "  moved: /a/y.vcf")) {
                    assertTrue(rows.contains(expected), name + " lacks " + expected + " in " + rows);
                }
                // No cell may show a text containing "report.", the prefix of the untranslated
                // label keys.
                assertFalse(rows.stream().anyMatch(row -> row.contains("report.")), name + ": raw key");
            }
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void savingIntoAMissingFolderFails() {
        for (String name : List.of("r.xlsx", "r.csv")) {
            assertThrows(IOException.class,
                    () -> new Report("t", "Trash").save(temp.resolve("missing").resolve(name)));
        }
    }

    @Test
    void fileNameHasNoRefusedCharacters() {
        assertEquals("DrasaRen-report-2026-12-17_14-05-09", Report.fileName("DrasaRen", moment));
        // The refused characters from the name do not reach the result.
        assertFalse(Report.fileName("a:b/c", moment).matches(".*[\\\\/:*?\"<>|].*"));
    }

    /** Each row's cells joined with |, trailing empty cells dropped. */
    private static List<String> xlsxRows(Path file) throws IOException {
        List<String> rows = new ArrayList<>();
        try (ReadableWorkbook workbook = new ReadableWorkbook(file.toFile())) {
            for (Sheet sheet : workbook.getSheets().toList()) {
                for (Row row : sheet.read()) {
                    List<String> cells = new ArrayList<>();
                    // Each cell's text is read up to getCellCount, empty cells included.
                    for (int index = 0; index < row.getCellCount(); index++) {
                        cells.add(row.getCellText(index));
                    }
                    rows.add(joined(cells));
                }
            }
        }
        return rows;
    }

    private static List<String> csvRows(Path file) throws IOException {
        List<String> rows = new ArrayList<>();
        try (CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.EXCEL)) {
            for (CSVRecord record : parser) {
                rows.add(joined(record.toList()));
            }
        }
        return rows;
    }

    private static String joined(List<String> cells) {
        // Trailing pipes are stripped, so a row whose last cells are empty matches a shorter
        // expected string, such as "Ended".
        return String.join("|", cells).replaceAll("\\|+$", "");
    }
}
