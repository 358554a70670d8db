/*
 * Holds the preference keys, SKU names and bit flags for entitlements, with tests that check
 * single bits in a combined int value. Any key other than the timestamp and offset preferences
 * counts as a SKU.
 */
package com.syvorio.mahjongcore;

/**
 * Defines the constants and bit values used by entitlements.
 */
public final class Entitlement {

    // Preferences
    public static final String PREFERENCES = "EntitlementPreferences";
    public static final String TIMESTAMP = "timestamp";
    public static final String AMAZON_OFFSET = "amazonOffset";
    public static final String PRICE_PREFERENCES = "PricePreferences";

    // SKUs
    public static final String NO_ADS = "no_ads";
    public static final String FULL_CONTENT = "full_content";
    
    // Entitlements (flags)
    public static final int EMBEDDED = 1;
    /**
     * Each flag is its own bit, so flags combine. A value of 3 means embedded and purchased, so
     * isEmbedded and isPurchased both return true for it and isFree returns false.
     */
    public static final int PURCHASED = 2;
    public static final int FREE = 4;
    public static final int PROMO = 8;

    // Error flags
    public static final int ERR_DISC_FULL = 0x10000;
    /**
     * Error flags start at bit 16, clear of the entitlement bits, so one int can carry both kinds.
     */
    public static final int ERR_NETWORK = 0x20000;

    public static boolean isASku(String key) {
        return (!TIMESTAMP.equals(key) && !AMAZON_OFFSET.equals(key));
    }

    public static boolean isAPuzzlePack(String key) {
        // Returns false for every key.
        return false;
    }
    
    public static boolean isEmbedded(int value){
        return (value & EMBEDDED) == EMBEDDED;
    }
    
    public static boolean isPurchased(int value) {
      return (value & PURCHASED) == PURCHASED;
  }
    
    public static boolean isPromo(int value) {
        return (value & PROMO) == PROMO;
    }

    public static boolean isFree(int value) {
        return (value & FREE) == FREE;
    }

    /**
     * Makes the class non-instantiable.
     */
    private Entitlement() {
    }
}
