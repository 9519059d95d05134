package com.drasaren.core.license;

/** Asks the update server for the latest version. */
public final class UpdateChecker {

    public record UpdateInfo(String version, String url) {
    }

    private final String url;

    public UpdateChecker(String url) {
        this.url = url;
    }

    public UpdateInfo check() throws Exception {
        throw new java.io.IOException("not checked: " + url);
    }

    public static boolean isNewer(String candidate, String current) {
        return false;
    }
}
