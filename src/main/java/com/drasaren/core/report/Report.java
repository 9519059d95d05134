package com.drasaren.core.report;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** The report of a run. */
public final class Report {

    public static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public record ReportRow(ZonedDateTime at, boolean moved, Path path, long size, String reason) {
    }

    public Report(String title, String trashLabel) {
    }

    public void setSession(ZonedDateTime start, ZonedDateTime end, List<String> sources, String output,
                           String summary) {
    }

    public void addRow(String group, Path path, long size, String reason) {
    }

    public void addRows(List<ReportRow> rows) {
    }

    public void setLog(String log) {
    }

    public void save(Path target) throws IOException {
    }

    public static String fileName(String prefix, ZonedDateTime moment) {
        return prefix;
    }
}
