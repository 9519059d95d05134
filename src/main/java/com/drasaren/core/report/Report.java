package com.drasaren.core.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import com.drasaren.core.i18n.Translator;

/**
 * The report of a run: the run's details, the free-up candidates, what the free-up step moved or
 * skipped, and the activity log. It is saved as an xlsx workbook with one sheet per section, or as
 * a UTF-8 csv file holding the same sections one after another.
 */
public final class Report {

    /** The moments in the report and in the log's free-up header. */
    public static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The moment in file names: no colons, which Windows refuses. */
    private static final DateTimeFormatter fileTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** One outcome of the free-up step: the file was moved to the trash, or skipped for reason. */
    public record ReportRow(ZonedDateTime at, boolean moved, Path path, long size, String reason) {
    }

    /** One part of the report: a sheet in xlsx, a block in csv. The first row is bold. */
    private record Section(String name, List<List<Object>> rows) {
    }

    private final String title;
    private final String trashLabel;
    private ZonedDateTime start;
    private ZonedDateTime end;
    private List<String> sources = List.of();
    private String output = "";
    private String summary = "";
    private final List<List<Object>> candidates = new ArrayList<>();
    private final List<ReportRow> outcomes = new ArrayList<>();
    private String log = "";

    public Report(String title, String trashLabel) {
        this.title = title;
        this.trashLabel = trashLabel;
    }

    /** The run's details; a null start or end shows empty. */
    public void setSession(ZonedDateTime start, ZonedDateTime end, List<String> sources, String output,
                           String summary) {
        this.start = start;
        this.end = end;
        this.sources = List.copyOf(sources);
        this.output = output;
        this.summary = summary;
    }

    /** One free-up candidate; a negative size is unknown and shows empty. */
    public void addRow(String group, Path path, long size, String reason) {
        candidates.add(Arrays.asList(group, path.toString(), sizeCell(size), reason));
    }

    public void addRows(List<ReportRow> rows) {
        outcomes.addAll(rows);
    }

    public void setLog(String log) {
        this.log = log;
    }

    /** Writes the report as xlsx or, for a name ending in .csv, as csv; the target's folder must exist. */
    public void save(Path target) throws IOException {
        List<Section> sections = sections();
        if (target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".csv")) {
            saveCsv(target, sections);
        } else {
            saveXlsx(target, sections);
        }
    }

    /** A file name without an ending, e.g. "DrasaRen-report-2026-12-17_14-05-09". */
    public static String fileName(String prefix, ZonedDateTime moment) {
        String name = prefix + "-report-" + moment.format(fileTimeFormat);
        // The characters Windows refuses; macOS and Linux refuse only the slash.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private List<Section> sections() {
        List<List<Object>> run = new ArrayList<>();
        run.add(row(title));
        run.add(row(text("report.start"), time(start)));
        run.add(row(text("report.end"), time(end)));
        // One source a row, the label on the first.
        for (int index = 0; index < sources.size(); index++) {
            run.add(row(index == 0 ? text("report.sources") : "", sources.get(index)));
        }
        run.add(row(text("report.library"), output));
        run.add(row(text("report.summary"), summary));
        run.add(row(text("report.trash"), trashLabel));

        List<List<Object>> files = new ArrayList<>();
        files.add(row(text("report.group"), text("report.path"), text("report.size"), text("report.reason")));
        files.addAll(candidates);

        List<List<Object>> free = new ArrayList<>();
        free.add(row(text("report.time"), text("report.result"), text("report.path"), text("report.size"),
                text("report.reason")));
        for (ReportRow outcome : outcomes) {
            free.add(row(time(outcome.at()), text(outcome.moved() ? "report.moved" : "report.skipped"),
                    outcome.path().toString(), sizeCell(outcome.size()), outcome.reason()));
        }

        List<List<Object>> lines = new ArrayList<>();
        lines.add(row(text("report.line")));
        if (log != null && !log.isEmpty()) {
            for (String line : log.split("\\R")) {
                lines.add(row(line));
            }
        }
        return List.of(new Section(text("report.section.run"), run),
                new Section(text("report.section.files"), files),
                new Section(text("report.section.free"), free),
                new Section(text("report.section.log"), lines));
    }

    private static void saveXlsx(Path target, List<Section> sections) throws IOException {
        try (OutputStream out = Files.newOutputStream(target)) {
            Workbook workbook = new Workbook(out, "DrasaRen", "1.0");
            for (Section section : sections) {
                // Sheet names may not hold []:*?/\ and have at most 31 characters.
                String name = section.name().replaceAll("[\\[\\]:*?/\\\\]", "_");
                Worksheet sheet = workbook.newWorksheet(name.substring(0, Math.min(31, name.length())));
                for (int r = 0; r < section.rows().size(); r++) {
                    List<Object> cells = section.rows().get(r);
                    for (int c = 0; c < cells.size(); c++) {
                        Object cell = cells.get(c);
                        if (cell instanceof Long number) {
                            sheet.value(r, c, number);
                        } else if (cell != null) {
                            sheet.value(r, c, cell.toString());
                        }
                    }
                }
                sheet.range(0, 0, 0, Math.max(0, section.rows().get(0).size() - 1)).style().bold().set();
            }
            workbook.finish();
        }
    }

    private static void saveCsv(Path target, List<Section> sections) throws IOException {
        try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8);
             CSVPrinter csv = new CSVPrinter(writer, CSVFormat.EXCEL)) {
            // The byte order mark tells spreadsheet apps that the file is UTF-8.
            writer.write('\uFEFF');
            for (int index = 0; index < sections.size(); index++) {
                if (index > 0) {
                    csv.println();
                }
                csv.printRecord(sections.get(index).name());
                for (List<Object> cells : sections.get(index).rows()) {
                    csv.printRecord(cells);
                }
            }
        }
    }

    private static List<Object> row(Object... cells) {
        return Arrays.asList(cells);
    }

    private static String text(String key) {
        return Translator.translate(key);
    }

    private static String time(ZonedDateTime moment) {
        return moment == null ? null : moment.format(timeFormat);
    }

    /** The size in bytes, or null (an empty cell) when unknown. */
    private static Long sizeCell(long size) {
        return size < 0 ? null : size;
    }
}
