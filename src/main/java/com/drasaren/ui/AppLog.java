/*
 * Appends one line per call to drasaren.log in the data folder: the local time, a level and the
 * message. Each call opens, appends and closes the file, and the synchronized write keeps calls in
 * this process from mixing their text.
 */
package com.drasaren.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import com.drasaren.core.DataFolder;

/** The program's own log file, drasaren.log in the data folder. */
final class AppLog {

    private AppLog() {
    }

    static void info(String message) {
        write("INFO", message);
    }

    static void warn(String message) {
        write("WARN", message);
    }

    /**
     * The stack trace spans several lines; stripping only trailing whitespace keeps the entry
     * ending with exactly one separator.
     */
    static void error(Throwable problem) {
        StringWriter trace = new StringWriter();
        problem.printStackTrace(new PrintWriter(trace));
        write("ERROR", trace.toString().stripTrailing());
    }

    private static synchronized void write(String level, String message) {
        try {
            // Created on every call, so logging works before anything else has made the data
            // folder.
            Files.createDirectories(DataFolder.get());
            Files.writeString(DataFolder.get().resolve("drasaren.log"),
                    LocalDateTime.now() + " " + level + " " + message + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException unwritable) {
            // An unwritable log file still leaves a record on standard error, without the
            // timestamp.
            System.err.println(level + " " + message);
        }
    }
}
