package com.syvorio.mahjongcore;

import android.os.Build;

public class CoreConstants {

    /**
     * Makes the class non-instantiable.
     */
    private CoreConstants() {
    }

    /**
     * The SDK version of the device.
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;
}
