package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.syvorio.mahjongcore.Entitlement;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//-------------------------------------------------------------------------------------------------
// Class:       InAppBilling
// Description: Abstract interface which defines the common functions, classes and constants which
//              are required for any conforming InAppBilling class.
//-------------------------------------------------------------------------------------------------

public abstract class InAppBilling
{
    private static final String LOG_TAG = "InAppBilling";
    
    // APIs the subclass implements in order to be an InAppBilling object
    public abstract boolean isEnabled();
    public abstract boolean requestPurchase(String uid, String reference, String couponCode);
    public abstract boolean requestAudit(ArrayList<String> fullUidList);
    public abstract boolean getPrices(ArrayList<String> fullUidList);
    
    // Requests we can make to other activities
    protected final class RequestCodes
    {
        /**
         * Must not clash with other request codes the activity uses, because onActivityResult
         * dispatches on this value.
         */
        protected static final int PURCHASE = 30001;
        protected static final int ACCOUNT_VERIFY = 30002;
    }
    
    // Listener interface definition. These functions will be implemented by the client in order
    // to receive status messages from this in-app billing service.
    public interface IABConnectionListener
    {
        abstract void onIABConnected();
        abstract void onIABConnectionFailure();
        abstract void onIABDisconnected();
        /**
         * Called from onActivityResult after the entitlement has already been saved.
         */
        abstract void onIABPurchaseSuccessful(String uid, Transaction transaction);
    }
    
    // Class to contain the data we collect on the purchase once successful. It then provides
    // a method to extract a properly formatted ProductAction for GA logging.
    public static class Transaction
    {
        private final String transactionId;
        private final String market;
        private final String price;
        private String currencyCode = "";
        private double revenue = 0.0;
        private double tax = 0.0;

        // Regex expression to extract currency type from price string
        private static final Pattern priceMatcher = Pattern.compile("\\s*(\\D+)?(\\d+(?:[,.]\\d+)?)\\s*(\\D+)?\\s*");

        // Builds a transaction record from the market, transaction id and displayed price
        public Transaction(String market, String transactionId, String price)
        {
            // Nulls become "" so the matcher and the analytics setters never receive null.
            this.transactionId = notNull(transactionId);
            this.market = notNull(market);
            this.price = notNull(price);
            
            // Split out the sku's price into the appropriate currency code and revenue value for analytics.
            Matcher priceMatch = priceMatcher.matcher(this.price);
            
            // Example: "$1.99" gives symbol "$" and amount "1.99", while "1,99 €" gives amount
            // "1,99" and symbol "€". "1,234.56" does not match and leaves revenue 0.0 and currency
            // "".
            if (priceMatch.matches() && priceMatch.groupCount() == 3)
            {
                // The symbol may come before or after the number.
                String currencySymbol = (priceMatch.group(1) != null) ? priceMatch.group(1) : priceMatch.group(3);
                String priceStr = priceMatch.group(2);
                
                if (currencySymbol != null && priceStr != null)
                {
                    try
                    {
                        // The code comes from the default locale, not from the matched symbol.
                        // getInstance throws IllegalArgumentException for an unsupported locale,
                        // which the catch below handles.
                        Currency currency = Currency.getInstance(java.util.Locale.getDefault());
                        
                        // Hack to support price strings with a comma rather than a dot as the separator. Sigh.
                        revenue = Double.parseDouble(priceStr.replaceAll(",", "."));
                        
                        currencyCode = currency.getCurrencyCode();
                    }
                    catch (NullPointerException | IllegalArgumentException e)
                    {
                        // Unusable price or locale; keep the defaults
                        return;
                    }
                    finally
                    {
                        // Runs even after the early return in the catch, so currencyCode is never
                        // null.
                        if (currencyCode == null)
                        {
                            currencyCode = "";
                        }
                    }
                }
            }
        }
        
        // Return an empty string if input is null, or string itself otherwise
        private String notNull(String s)
        {
            return (s == null ? "" : s);
        }        
        
        // Populate the given ProductAction with this transaction's details
        public void populateAnalyticsProductAction(ProductAction productAction)
        {
            // tax is never changed in this class, so 0.0 is reported. Revenue is 0.0 whenever the
            // price did not parse.
            productAction.setTransactionId(transactionId)
                         .setTransactionAffiliation(market)
                         .setTransactionRevenue(revenue)
                         .setTransactionTax(tax);
        }
        
        // Getters
        public String getPrice()
        {
            return price;
        }
       
        public String getCurrencyCode()
        {
            return currencyCode;
        }
        
        public double getRevenue()
        {
            return revenue;
        }
    }
        
    // Exception raised when data returned by the billing service is missing or malformed.
    @SuppressWarnings("serial")
    protected class DataFormatException extends Exception
    {
        /**
         * This is an inner class, so it can only be created from an InAppBilling instance.
         */
        public DataFormatException()
        {
            super();
        }
        
        public DataFormatException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }
        
        public DataFormatException(String detailMessage)
        {
            super(detailMessage);
        }
        
        public DataFormatException(Throwable throwable)
        {
            super(throwable);
        }
    }
    
    // Member data
    protected final Activity context;
    protected IABConnectionListener connectionListener = null;
    private   final String skuPrefix;
    protected final SharedPreferences entitledPrefs;
    protected final SharedPreferences pricePrefs;
    private int errorCode = 0; // 0 indicates no error
    private String errorPayload = "";
    protected volatile boolean isResumed = false; // Is app visible
    protected boolean isAuditScheduled = false; // Has requestAudit received a request while not "isResumed"?
    
    // Transient purchase request data
    protected String purchaseReference = "";
    protected String couponCode = "";

    // Constructor
    public InAppBilling(Activity context, Map<String,String>features, IABConnectionListener connectionListener)
    {
        this.context = context;
        this.connectionListener = connectionListener;
        // uidToSku and skuToUid depend on this prefix.
        skuPrefix = features.get("skuPrefix");
        
        // Entitlements and prices live in separate private files. Every update to either also
        // writes a "timestamp" key.
        entitledPrefs = context.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);      
        pricePrefs = context.getSharedPreferences("PricePreferences", Context.MODE_PRIVATE);      
    }
    
    /**
     * Example: uidList "a.b" with mode m sets "a.b", "a" and "b" to m, plus the timestamp, in one
     * apply. A null or empty list writes nothing.
     */
    protected static void saveEntitlement(SharedPreferences entitlePrefs, String uidList, int mode)
    {
        if (uidList != null && uidList.length() > 0)
        {
            SharedPreferences.Editor edit = entitlePrefs.edit();
            edit.putInt(uidList, mode);
            
            if (uidList.indexOf('.') != -1) // Same as uidList.contains(".")
            {
                for (String str : uidList.split("\\."))
                {
                    edit.putInt(str, mode);
                }
            }

            edit.putLong("timestamp", System.currentTimeMillis()).apply();
        }
    }  
    
    /**
     * Mirrors saveEntitlement. It removes the bundle key and each dotted part, and writes nothing
     * for a null or empty list.
     */
    protected static void removeEntitlement(SharedPreferences entitlePrefs, String uidList)
    {
        if (uidList != null && uidList.length() > 0)
        {
            SharedPreferences.Editor edit = entitlePrefs.edit();
            edit.remove(uidList);
            
            if (uidList.indexOf('.') != -1) // Same as uidList.contains(".")
            {
                for (String str : uidList.split("\\."))
                {
                    edit.remove(str);
                }
            }

            edit.putLong("timestamp", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Returns a comma-joined list of puzzle-pack uids whose mode isPromo rejects, or "" if there
     * are none. The order follows map iteration and is not fixed.
     */
    public static String getEntitlementList(SharedPreferences entitlePrefs)
    {
        Map<String,?> entitlement = entitlePrefs.getAll();

        StringBuilder buffer = new StringBuilder(); 
        for (String uid : entitlement.keySet())
        {
            if (Entitlement.isAPuzzlePack(uid) && !Entitlement.isPromo((int)entitlement.get(uid)))
            {
                if (buffer.length() > 0)
                {
                    buffer.append(',');
                }
                buffer.append(uid);
            }
        }

        return buffer.toString();
    }

    // Default implementation which processes no results and just returns false.
    public boolean onActivityResult(int requestCode, int resultCode, Intent intentData)
    {
        return false;
    }
    
    public void onPause()
    {
        isResumed = false;
    }
    
    public void onResume()
    {
        isResumed = true;
    }
    
    public void onDestroy()
    {
    }
    
    // Convert from uid to a 'market' Sku - apply prefix applicable to this game
    public String uidToSku(String uid)
    {
        // Example: prefix "mj_" and uid "pack1" give "mj_pack1". A null uid gives "".
        return ((uid != null) ? skuPrefix + uid : "");
    }
    
    // Convert from 'market' Sku to uid by removing the above prefix
    public String skuToUid(String sku)
    {
        // Drops the first skuPrefix.length() characters without comparing them to the prefix. For
        // example, "mj_pack1" gives "pack1".
        return ((sku != null) ? sku.substring(skuPrefix.length()) : "");
    }

    // Remove any extras (from '|' onwards) from the uid if found
    public String stripExtras(String uid)
    {
        // Example: "pack1|x" gives "pack1", and a uid without '|' is returned unchanged. uid must
        // not be null.
        int index = uid.indexOf('|');
        
        if (index >= 0)
        {
            uid = uid.substring(0, index);
        }
        
        return uid;
    }
    
    // Retrieve transient purchase reference (if required)
    public String getPurchaseReference()
    {
        return ((purchaseReference != null) ? purchaseReference : "");
    }

    // Retrieve transient coupon code (if provided)
    public String getCouponCode()
    {
        return ((couponCode != null) ? couponCode : "");
    }
    
    // Record error info if we failed
    protected void setError(int responseCode, String payload)
    {
        errorCode = responseCode;
        errorPayload = payload;
    }
    
    public void clearError()
    {
        errorCode = 0;
        errorPayload = "";
    }
    
    public int getError()
    {
        return errorCode;
    }
    
    // Base implementation always returns false.
    public boolean isSamsungError()
    {
        return false;
    }

    public String getErrorPayload()
    {
        return errorPayload;
    }
}
