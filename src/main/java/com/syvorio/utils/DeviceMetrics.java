package com.syvorio.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DeviceMetrics {
    private static final String LOG_TAG = "DeviceMetrics";

    /**
     * Converts the numeric screen size into readable string
     *
     * @return Screen size as text
     */
    public static String getScreenSizeAsText(Resources resources)
    {
        Configuration deviceConfiguration = resources.getConfiguration();
        String screenSizeText;

        // The mask keeps only the size bits; the long-screen bits are tested separately below.
        switch (deviceConfiguration.screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) {

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeText = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeText = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeText = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeText = "XLARGE";
                break;
            default:
                screenSizeText = "UNKNOWN";
                break;
        }

        // Example result: "NORMAL LONG".
        if ((deviceConfiguration.screenLayout&Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES)
            screenSizeText += " LONG";

        return screenSizeText;
    }


    public static String getScreenSizeAbbreviation(Resources resources)
    {
        String screenSizeText = getScreenSizeAsText(resources);

        // Abbreviate: single word: Upper Case of first letter, multiple words, upper case of first letter of each word
        screenSizeText = screenSizeText.replaceAll("(\\w)\\w* *", "$1");

        return screenSizeText;
    }


    /**
     * This function returns 'true' if device should consider it's screen as small or normal
     *
     * @param resources Resources to read device configuration
     * @return True if measures for small or normal should be applied, false for bigger values
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isSmallOrNormal(Resources resources)
    {
        Configuration deviceConfiguration = resources.getConfiguration();

        // UNDEFINED, LARGE and XLARGE all return false.
        int screenSize = deviceConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return (Configuration.SCREENLAYOUT_SIZE_NORMAL == screenSize ||
                Configuration.SCREENLAYOUT_SIZE_SMALL == screenSize);

    }

}
