package com.drasaren.core.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the update server for the latest version.
 *
 * <p>The update file is UTF-8 text, one {@code name=value} a line; blank lines and lines starting
 * with '#' are skipped, as are unknown names:
 * <pre>
 * version=0.0.2
 * url=https://downloads.example/contactattic-0.0.2.zip
 * cancelled=id1,id2
 * </pre>
 * {@code version} and {@code url} are required. {@code cancelled} lists cancelled key ids, comma
 * separated, and may appear on several lines. The file holds the whole list, so each check
 * replaces the ids recorded in the data folder.
 */
public final class UpdateChecker {

    public record UpdateInfo(String version, String url) {
    }

    private static final Duration timeout = Duration.ofSeconds(10);

    private final String url;

    public UpdateChecker(String url) {
        this.url = url;
    }

    /**
     * Fetches the update file, records its cancelled key ids and returns the version on offer.
     * Throws when the server cannot be reached, does not answer 200 or the file lacks a version
     * or url.
     */
    public UpdateInfo check() throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
        HttpResponse<String> response = client.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("update server answered " + response.statusCode() + ": " + url);
        }
        String version = null;
        String download = null;
        List<String> cancelled = new ArrayList<>();
        for (String line : response.body().split("\\R")) {
            String trimmed = line.strip();
            int equals = trimmed.indexOf('=');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || equals < 0) {
                continue;
            }
            String value = trimmed.substring(equals + 1).strip();
            switch (trimmed.substring(0, equals).strip()) {
                case "version" -> version = value;
                case "url" -> download = value;
                case "cancelled" -> {
                    for (String id : value.split(",")) {
                        if (!id.isBlank()) {
                            cancelled.add(id.strip());
                        }
                    }
                }
                default -> {
                    // Unknown names are left for later versions of the file.
                }
            }
        }
        // A version isNewer can read: dotted numbers with an optional suffix such as -beta.
        if (version == null || !version.matches("\\d{1,18}(\\.\\d{1,18})*(-.*)?") || download == null
                || download.isEmpty()) {
            throw new IOException("unreadable update file: " + url);
        }
        Files.createDirectories(LicenseManager.cancelledPath().getParent());
        Files.write(LicenseManager.cancelledPath(), cancelled, StandardCharsets.UTF_8);
        return new UpdateInfo(version, download);
    }

    /**
     * True when candidate is a later version than current. Dotted numbers are compared part by
     * part as numbers, so 1.10 is newer than 1.9; missing parts count as 0 and a suffix after '-'
     * (such as -SNAPSHOT) is ignored.
     */
    public static boolean isNewer(String candidate, String current) {
        long[] newer = parts(candidate);
        long[] older = parts(current);
        for (int i = 0; i < Math.max(newer.length, older.length); i++) {
            long a = i < newer.length ? newer[i] : 0;
            long b = i < older.length ? older[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    /** The numbers of a dotted version; a part that is not a number counts as 0. */
    private static long[] parts(String version) {
        int dash = version.indexOf('-');
        String[] pieces = (dash < 0 ? version : version.substring(0, dash)).strip().split("\\.");
        long[] numbers = new long[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            numbers[i] = pieces[i].matches("\\d{1,18}") ? Long.parseLong(pieces[i]) : 0;
        }
        return numbers;
    }
}
