/*
 * Chooses the billing implementation for the game; each call builds a new GoogleInAppBilling,
 * which starts binding to the Play billing service as it is constructed.
 */
package com.syvorio.mahjong;

import android.app.Activity;

import java.util.Map;

//-------------------------------------------------------------------------------------------------
// Class:       InAppBillingFactory
// Description: Constructs the InAppBilling instance to use; currently always the Google Play one.
//-------------------------------------------------------------------------------------------------

public class InAppBillingFactory
{
    //-------------------------------------------------------------------------------------------------
    // Static function
    //-------------------------------------------------------------------------------------------------
    public static InAppBilling newInstance(Activity context, Map<String,String> features, InAppBilling.IABConnectionListener connectionListener)
    {
        InAppBilling returnInstance = null;
        
        // Because construction binds the service, each instance needs its own onDestroy call to
        // release that binding.
        returnInstance = new GoogleInAppBilling(context, features, connectionListener);
        
        return returnInstance;
    }
}
