package com.syvorio.utils;

import android.app.Activity;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Generates a pseudo unique UUID for the device from the APK modification date and the Android ID
 */

public class DeviceUUID
{
    private static final String LOG_TAG = "DeviceUUID";

    private DeviceUUID()
    {
        // Prevent from instantiation
    }

    private static long seed = 0;	// set on the first getUUID call

    /** Return pseudo unique ID, seeded with the lastModified date of the APK, 64 bits
     *
     * Note the slow initialization, for performance should be done into into some asynchronic
     * activity
     *
     * @param context Context to be accessed
     * @return Unique ID for this device
     */
    @SuppressWarnings("deprecation")
    public static final UUID getUUID(Activity context)
    {
        // UUID cached in memory for performance
        if (uuid == null) {
            synchronized (DeviceUUID.class) {
                if (uuid == null) {
                    /* Use the APK modification date as seed to 64 bits randomize
                     *
                     * From this point we generate all other values using randomization function
                     */
                    File srcDir = new File(context.getApplicationInfo().sourceDir);
                    // Reinstalling or updating the APK changes this date, which changes the high
                    // half of the UUID.
                    seed = srcDir.lastModified();

                    // ANDROID_ID is a hex string. If it cannot be parsed, or is missing, data stays 0.
                    long data = 0;
                    try {
                        data = new BigInteger(Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID), 16).longValue();
                    } catch (NullPointerException | NumberFormatException ignored) {
                    }

                    //noinspection RedundantIfStatement
                    if (0 == data) {
                        // The fallback uses the generator, so the high half below comes from the
                        // second step of the sequence.
                        data = getNextRND();
                    }

                    // The high 64 bits come from xorshift of the APK date and the low 64 bits come
                    // from the device id. The result is not a version-4 UUID.
                    uuid = new UUID(
                            getNextRND(),
                            data);

                }
            }
        }

        return uuid;
    }

    private static volatile UUID uuid = null;

    /**
     * XORSHIFT_64 algorithm
     * As seed is initialized in another call we not check it's validity
     *
     * @return the updated seed;
     */
    private static long getNextRND()
    {
        // If seed is 0 the xorshift sequence stays 0 forever, for example when lastModified
        // returns 0 for an unreadable path.
        seed ^= (seed << 13);
        seed ^= (seed >>> 7);  // Unsigned shift
        seed ^= (seed << 17);

        return seed;
    }

    /**
     * Get UUID as string
     *
     * @param context Activity instance used to access the device data
     * @return UUID as String
     */
    public static final String getUUIDAsString(Activity context)
    {
        return getUUID(context).toString();
    }

}
