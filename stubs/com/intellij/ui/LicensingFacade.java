/* Stand-in for the IDE's LicensingFacade (see README): the stand-in holds no licence, so it never has a
 * confirmation stamp for any product. */
package com.intellij.ui;

public final class LicensingFacade {
    private static final LicensingFacade instance = new LicensingFacade();

    private LicensingFacade() {
    }

    public static LicensingFacade getInstance() {
        return instance;
    }

    /** Always null: no licence can be had here. */
    public String getConfirmationStamp(String productCode) {
        return null;
    }
}
