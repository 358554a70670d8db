/*
 * Connects the game to the Play billing service and uses it to start purchases, record their
 * results, reconcile stored entitlements against what the service reports as owned, and refresh
 * cached prices. The constructor binds the service, and the connection callback later fills
 * mService and tells the listener. Each method that calls mService first checks isEnabled, so
 * nothing is sent before the connection arrives or after onDestroy clears it. Entitlements and
 * prices are kept in the two SharedPreferences the base class opens, keyed by uid, and skus are
 * converted to and from uids through the base class prefix helpers. A purchase is split across two
 * calls: requestPurchase launches the Play purchase screen, and onActivityResult receives its
 * outcome.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.syvorio.mahjongcore.Entitlement;
import com.syvorio.mahjongcore.MsgBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//-------------------------------------------------------------------------------------------------
// Class:       GoogleInAppBilling
// Description: Google Play implementation of Android Application Billing for In-App-Billing V3
//-------------------------------------------------------------------------------------------------

public class GoogleInAppBilling extends InAppBilling
{
    private static final String LOG_TAG = "GoogleInAppBilling";
    
    // Marketplace name for this IAB
    private final String currentMarketplace = "Google Play";

    // Private constants
    private static final String SERVICE = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Restricts the bind intent to this package, so only that app's service can answer it; recent
     * Android versions also reject implicit service intents.
     */
    private static final String SERVICE_PACKAGE = "com.android.vending";

    private class RESPONSE_CODES
    {
        /**
         * Zero is the success value the service puts in RESPONSE_CODE; requestPurchase also uses
         * it as the default when the key is missing.
         */
        public static final int RESULT_OK = 0;
    }
    
    /**
     * Billing API version passed as the first argument to every service call.
     */
    private static final int IAB_V3 = 3;

    // Member data
    IInAppBillingService mService = null;
    /**
     * Receives the binding outcome asynchronously after bindService returns, so mService stays
     * null and isEnabled stays false until onServiceConnected runs.
     */
    ServiceConnection serviceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the proxy makes isEnabled false, so no further calls go to the lost service
            // until it reconnects.
            mService = null;
            
            if (connectionListener != null)
            {
                connectionListener.onIABDisconnected();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the raw binder in the AIDL proxy; calls through it can throw RemoteException,
            // which each caller below catches.
            mService = IInAppBillingService.Stub.asInterface(service);

            if (connectionListener != null)
            {
                connectionListener.onIABConnected();
            }
        }
    };
    /**
     * Records whether an unbind is still owed, so onDestroy releases the binding at most once.
     */
    private boolean serviceIsBound = false;

    // Constructor
    public GoogleInAppBilling(Activity context, Map<String,String> features, IABConnectionListener connectionListener)
    {
        super(context, features, connectionListener);
        
        // Bind to the Play Billing service
        Intent serviceIntent = new Intent(SERVICE);
        serviceIntent.setPackage(SERVICE_PACKAGE);
        // Binding completes later; if no service matches, onServiceConnected never fires and the
        // object simply stays disabled.
        context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);

        // Marks the bind as made so onDestroy knows to release it; an IllegalArgumentException
        // from that release is caught there.
        serviceIsBound = true;
    }
    
    @Override
    public void onPause()
    {
        // Only records visibility in the base class; the service binding stays open while paused.
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Unbinds before the base class teardown; the flag stops a second onDestroy from unbinding
        // again.
        if (serviceIsBound)
        {
            try
            {
                context.unbindService(serviceConn);
            }
            catch (IllegalArgumentException e)
            {
                // Ignore problems when unbinding the Play service
                Log.e(LOG_TAG, "onDestroy: Error unbinding service, ignoring.");
            }
            finally
            {
                // Runs even when unbinding throws, so the object always ends up disabled and never
                // retries the unbind.
                serviceIsBound = false;
                mService = null;
            }
        }
        
        super.onDestroy();
    }

    // Implementation: InAppBilling
    public boolean isEnabled()
    {
        // True only between onServiceConnected and either onServiceDisconnected or onDestroy.
        return mService != null;
    }
    
    // Implementation: InAppBilling
    public boolean requestPurchase(String uid, String reference, String couponCode)
    {
        // Set transient data passed in
        purchaseReference = reference;
        // Kept on the instance so the caller can read them back through getPurchaseReference and
        // getCouponCode once the purchase flow returns; each new request overwrites them.
        this.couponCode = couponCode;

        // Convert given item uid to an sku for this game
        String mySku = uidToSku(stripExtras(uid));

        // Assume failure, unless it works
        boolean result = false;
        
        try
        {
            // When the service is not connected, nothing is attempted and false is returned.
            if (isEnabled())
            {
                // Asks for a one-time ("inapp") purchase intent for the prefixed sku; the fixed
                // final argument is the developer payload.
                Bundle buyIntentBundle = mService.getBuyIntent(IAB_V3, context.getPackageName(), mySku, "inapp", "bGoa+V7g/yqDLvKRqq+JTFn4uQZbPiQJ74pf9RzJ");
                
                // A missing RESPONSE_CODE defaults to 0 and is treated as success.
                int response = buyIntentBundle.getInt("RESPONSE_CODE", RESPONSE_CODES.RESULT_OK);
                
                if (response == RESPONSE_CODES.RESULT_OK)
                {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");                    
                    // Opens Play's purchase screen; its result comes back to the activity with
                    // request code PURCHASE, which the activity must pass to onActivityResult
                    // below. The three zeros add no extra intent flags.
                    context.startIntentSenderForResult(pendingIntent.getIntentSender(), RequestCodes.PURCHASE, new Intent(), 0, 0, 0);
                    // if here, purchase requested okay
                    result = true;
                }
                else
                {
                    // Any non-zero code leaves result false; nothing is launched.
                    Log.e(LOG_TAG, "requestPurchase: bad response from getBuyIntent: " + response);
                }
            }
        }
        catch (RemoteException e)
        {
            Log.e(LOG_TAG, "requestPurchase: Remote exception: " + e.getMessage());
        }
        catch (IntentSender.SendIntentException e)
        {
            Log.e(LOG_TAG, "requestPurchase: SendIntentException: " + e.getMessage());
        }
        
        // True means only that the purchase screen was launched, not that anything was bought.
        return result;
    }
    
    // Implementation: InAppBilling
    public boolean onActivityResult(int requestCode, int resultCode, Intent intentData)
    {
        // The return value says whether this object handled the result, not whether the purchase
        // succeeded.
        boolean itemPurchased = false;
        
        switch (requestCode)
        {
            case RequestCodes.PURCHASE:
                // Every PURCHASE result counts as handled, including cancellations and failures,
                // so the caller does not process it again.
                itemPurchased = true;

                if (resultCode == Activity.RESULT_OK)
                {
                    String purchaseData = intentData.getStringExtra("INAPP_PURCHASE_DATA");

                    try
                    {
                        JSONObject jObj = new JSONObject(purchaseData);
                        
                        // getString throws JSONException when productId is absent, which sends
                        // control to the parse-failure message below.
                        String sku = jObj.getString("productId");
                        
                        if (sku != null)
                        {
                            String uid = skuToUid(sku);
                            
                            // Writes mode 2 for the uid and, for a dot-separated bundle, for each
                            // part; requestAudit writes the same value for owned items.
                            saveEntitlement(entitledPrefs, uid, 2);
                            
                            // The order id falls back to the uid when absent, and the price is
                            // whatever getPrices last cached for that uid, or empty if none;
                            // Transaction parses that string for revenue.
                            Transaction transaction = new Transaction(currentMarketplace, jObj.optString("orderId", uid), pricePrefs.getString(uid, ""));
                            // The listener is told after the entitlement is saved, so it can read
                            // the new state.
                            connectionListener.onIABPurchaseSuccessful(uid, transaction);
                            
                            // Puzzle packs get a message variant that mentions a download.
                            int promptId = Entitlement.isAPuzzlePack(uid) 
                                ? R.string.purchase_successful_with_download 
                                : R.string.purchase_successful;
                            MsgBox.showInfoMessage(context, promptId, Gravity.CENTER, Toast.LENGTH_LONG);
                        }
                    }
                    catch (JSONException e)
                    {
                        MsgBox.showInfoMessage(context, "Failed to parse purchase data", Gravity.CENTER, Toast.LENGTH_LONG);
                    }
                }
                else
                {
                    // Any result other than RESULT_OK, including the user backing out, shows the
                    // failure message and stores nothing.
                    MsgBox.showInfoMessage(context, R.string.purchase_failed, Gravity.CENTER, Toast.LENGTH_LONG);
                }
                break;
            // Other request codes are left for the caller to handle, and false is returned.
            default:
                break;
        }
        
        return itemPurchased;
    }

    // Implementation: InAppBilling
    public boolean requestAudit(ArrayList<String> fullUidList)
    {
        // True only when stored entitlements were changed; false covers no differences, no
        // connection and any error.
        boolean result = false;
        
        if (isEnabled())
        {
            try
            {
                // A null continuation token asks for the first page of owned one-time items.
                Bundle response = mService.getPurchases(IAB_V3, context.getPackageName(), "inapp", null);
    
                if (response == null)
                {
                    // Thrown so that the null case reaches the single DataFormatException log
                    // below.
                    throw new DataFormatException("getPurchases returned null");
                }
    
                // Bundle.getInt returns 0 for a missing key, which is treated as success.
                int responseCode = response.getInt("RESPONSE_CODE");
                
                if (responseCode == RESPONSE_CODES.RESULT_OK)
                {
                    ArrayList<String> ownedSkus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (ownedSkus == null)
                    {
                        throw new DataFormatException("getPurchases INAPP_PURCHASE_ITEM_LIST returned null");
                    }
                    
                    // The extra capacity leaves room for the parts of bundle uids that are added
                    // below.
                    Set<String> ownedItems = new HashSet<>(ownedSkus.size() + 20); // Need extra capacity for uid exploded skus
                    
                    for (String sku : ownedSkus)
                    {
                        if (sku != null)
                        {
                            // Store uid as owned item. If uid represents a bundle (as indicated by
                            // embedded '.'), then store each item in the bundle as well as the bundle itself.
                            String uid = skuToUid(sku);
                            ownedItems.add(uid);
                            // Example: the uid "a.b" adds "a.b", "a" and "b", the same keys
                            // saveEntitlement writes for a bundle.
                            if (uid.indexOf('.') != -1) // Same as uid.contains(".")
                            {
                                for (String item : uid.split("\\."))
                                {
                                    ownedItems.add(item);
                                }
                            }
                        }
                    }
                    
                    // Make a note of differences from what we think we knew based on what we were told.
                    Map<String,?> entitled = entitledPrefs.getAll();
                    // TRUE queues a grant and FALSE a removal; collecting these first lets all
                    // edits go out in one commit.
                    Map<String,Boolean> changeList = new HashMap<>();
                    
                    // First, check for items we know which we are no longer entitled to and
                    // remove them from our list of entitlements.
                    for (String uid : entitled.keySet())
                    {
                        // Only check items which we think we have bought.
                        // Leaving Puzzle Selections and any previously expired promo items intact.
                        if (Entitlement.isASku(uid) && Entitlement.isPurchased((int)entitled.get(uid)))
                        {
                            // A purchased item that the service no longer reports is queued for
                            // removal.
                            if (!ownedItems.contains(uid))
                            {
                                changeList.put(uid, Boolean.FALSE);
                            }
                        }
                    }
                
                    // Then, scan what google told us to see if there are any new items which
                    // we own that we did not know about. Skip any which we already think we own.
                    for (String uid : ownedItems)
                    {
                        // Owned items that are missing from storage, or stored with a
                        // non-purchased value, are queued as grants; items already held as
                        // purchased are skipped.
                        if (!entitled.containsKey(uid) || !Entitlement.isPurchased((int)entitled.get(uid)))
                        {
                            changeList.put(uid, Boolean.TRUE);
                        }
                    }
                    
                    // Update SharedPreferences for any changed items in one transaction
                    if (!changeList.isEmpty())
                    {
                        SharedPreferences.Editor edit = entitledPrefs.edit();
                        
                        for (String uid : changeList.keySet())
                        {
                            if (changeList.get(uid))
                            {
                                // Uses the same value saveEntitlement writes after a purchase.
                                edit.putInt(uid, 2);
                            }
                            else
                            {
                                edit.remove(uid);
                            }
                        }
    
                        // The timestamp is refreshed only when the audit changed something.
                        edit.putLong("timestamp", System.currentTimeMillis());
                        // apply updates the in-memory values at once and writes to disk in the
                        // background.
                        edit.apply();
                    }
                
                    result = !changeList.isEmpty();
                }
            }
            catch (RemoteException e)
            {
                Log.e(LOG_TAG, "requestPurchase: Remote exception: " + e.getMessage());
            }
            catch (DataFormatException e)
            {
                Log.e(LOG_TAG, "requestAudit: DataFormatException - " + e.getLocalizedMessage());
            }
        }
        
        return result;
    }

    // Implementation: InAppBilling
    public boolean getPrices(ArrayList<String> fullUidList)
    {
        if (isEnabled())
        {
            // Splits the uid list so each getSkuDetails call carries at most 20 skus; for example,
            // 45 uids give calls of 20, 20 and 5.
            final int SKUS_PER_PLAY_API_REQUEST = 20; // Chunk up requests into blocks of 20 or less.

            ArrayList<String> skuList = new ArrayList<>();
            Bundle itemDetails = new Bundle();
            final Map<String,String> priceInfo = new HashMap<>();
            
            try
            {
                for (int i = 0;  i < fullUidList.size();  i += SKUS_PER_PLAY_API_REQUEST)
                {
                    // The same Bundle and list are reused in each round, so they are cleared
                    // first.
                    itemDetails.clear();
                    skuList.clear();
                    int pos = i;
                    // For 45 uids at i = 40 this gives min(5, 20) = 5.
                    int numSkus = (Math.min(fullUidList.size() - pos,  SKUS_PER_PLAY_API_REQUEST));
                    
                    while (numSkus-- > 0)
                    {
                        // Extras from '|' onwards are stripped and the game prefix is added, the
                        // same sku form requestPurchase uses.
                        skuList.add(uidToSku(stripExtras(fullUidList.get(pos++))));
                    }
                    
                    itemDetails.putStringArrayList("ITEM_ID_LIST", skuList);
        
                    Bundle response = mService.getSkuDetails(IAB_V3,  context.getPackageName(), "inapp", itemDetails);
    
                    if (response == null)
                    {
                        throw new DataFormatException("getSkuDetails returned null");
                    }
    
                    int responseCode = response.getInt("RESPONSE_CODE");
                    
                    // A chunk with a non-OK code is skipped without logging, and the loop moves on
                    // to the next chunk.
                    if (responseCode == RESPONSE_CODES.RESULT_OK)
                    {
                        ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");
                        if (responseList == null)
                        {
                            throw new DataFormatException("getSkuDetails DETAILS_LIST returned null");
                        }
    
                        if (!responseList.isEmpty())
                        {
                            for (String thisResponse : responseList)
                            {
                                // A malformed entry throws JSONException, which ends the whole run
                                // before the save below, so prices gathered from earlier chunks
                                // are dropped too.
                                JSONObject jo = new JSONObject(thisResponse);
                                String sku = jo.getString("productId");
                                
                                if (sku != null)
                                {
                                    String uid = skuToUid(sku);
                                    String price = jo.getString("price");
                                    
                                    // Check if price changed since last update
                                    if (price != null && !price.equals(pricePrefs.getString(uid, "")))
                                    {
                                        // Only changed prices are collected, keyed by uid and
                                        // stored exactly as returned, currency symbol included.
                                        priceInfo.put(uid, price);
                                    }
                                }
                            }
                        }
                    }
                } // for ()
    
                // If anything changed, update persistent shared prefs now.
                SharedPreferences.Editor edit = pricePrefs.edit();
                if (!priceInfo.isEmpty())
                {
                    for (Map.Entry<String,String> entry : priceInfo.entrySet())
                    {
                        edit.putString(entry.getKey(), entry.getValue());
                    }
                }
                // The timestamp is written even when no price changed, marking a completed check.
                edit.putLong("timestamp", System.currentTimeMillis());
                edit.apply();
            } // try
            catch (RemoteException e)
            {
                Log.e(LOG_TAG, "getPrices: Remote exception: " + e.getMessage());
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "getPrices: Malformed JSON reply string");
            }
            catch (DataFormatException e)
            {
                Log.e(LOG_TAG, "getPrices: DataFormatException - " + e.getLocalizedMessage());
            }
        } // if (enabled)
        
        // Always false; callers see the results only through pricePrefs.
        return false;
    }

}
