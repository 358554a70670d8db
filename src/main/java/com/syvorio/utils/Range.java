/*
 * Holds an inclusive integer interval, built either from two bounds or from text such as "3-7",
 * "-7", "5-" or "4". When the bounds are reversed or the text fails to parse, it logs the error,
 * widens to the full int range and marks itself invalid. Null or empty text also gives the full
 * range but stays valid. Callers then test membership or clamp values against low and high.
 */
package com.syvorio.utils;

import android.util.Log;

public class Range
{
    private static final String LOG_TAG = "Range";

    public int low;
    public int high;
    boolean valid;

    public Range(int low, int high)
    {
        this.low = low;
        this.high = high;
        this.valid = true;
        // Reversed bounds are thrown and caught right here, so construction never fails and the
        // object falls back to the invalid full range.
        if (low > high)
        {
            try {
                throw new NumberFormatException("Low must be <= high");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Range Number exception - " + e.getMessage());
                this.low = Integer.MIN_VALUE;
                this.high = Integer.MAX_VALUE;
                this.valid = false;
            }
        }

    }

    public Range(String range)
    {
        valid = true;

        if (range == null || range.isEmpty())
        {
            low = Integer.MIN_VALUE;
            high = Integer.MAX_VALUE;
            return;
        } else
        {
            try
            {
                // All whitespace is removed first, so " 3 - 7 " parses the same as "3-7".
                String trimedRange = range.replaceAll("\\s", "");
                int index = trimedRange.indexOf('-');
                if (index == -1)
                {
                    low = high = Integer.parseInt(trimedRange);
                } else
                {
                    // A leading dash leaves low open and a trailing dash leaves high open: "-7"
                    // gives MIN_VALUE..7, and "5-" gives 5..MAX_VALUE.
                    low = (index < 1) ? Integer.MIN_VALUE : Integer.parseInt(trimedRange.substring(0, index));
                    high = (index + 1 >= trimedRange.length())
                            ? Integer.MAX_VALUE:Integer.parseInt(trimedRange.substring(index + 1));
                }

                // Reversed text such as "9-2" goes to the same catch as a parse failure.
                if (low > high)
                    throw new NumberFormatException("Low must be <= high");

            } catch (Exception e)
            {
                Log.e(LOG_TAG, "Range Number exception - " + e.getMessage());
                low = Integer.MIN_VALUE;
                high = Integer.MAX_VALUE;
                valid = false;
            }
        }
    }

    public static int forceToRange(int val, int low, int high)
    {
        // With bounds 0..10, 12 returns 10 and -3 returns 0.
        return val < low ? low : val > high ? high : val;
    }

    public int forceToRange(int val)
    {
        return val < low ? low : val > high ? high : val;
    }

    public boolean isInRange(int val)
    {
        return low <= val && val <= high;
    }

    public boolean isValid()
    {
        return valid;
    }


    @Override
    public String toString()
    {
        // Uses a colon, so "3-7" prints as "3:7".
        return Integer.toString(low) + ":" + Integer.toString(high);
    }
}
