/*
 * Lists the products a licence can cover; License.versionFor looks up a product's code() among a
 * key's code:version entries.
 */
package com.drasaren.core.license;

/** The products a key can cover. */
public enum Product {
    CONTACT_ATTIC("contactattic", "ContactAttic");

    private final String code;
    private final String displayName;

    Product(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }
}
