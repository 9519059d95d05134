package com.drasaren.core.license;

/** The stored licence key. */
public final class LicenseManager {

    public interface License {
        String holder();

        boolean matchesProduct(String code);

        int versionFor(Product product);
    }

    public License current() {
        return null;
    }

    public boolean isCancelled() {
        return false;
    }

    public License check(String key) {
        throw new IllegalArgumentException("invalid key");
    }

    public void activate(String key) {
        check(key);
    }
}
