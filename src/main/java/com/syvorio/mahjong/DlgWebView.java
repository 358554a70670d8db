/*
 * Shows HTML in a dialog WebView, either loading a file: URL or rendering an HTML string passed
 * through the arguments bundle. onCreateView sets up the view: a user-agent string built from
 * orientation, language, package, market, SDK version and a locale flag from isActiveForLocale,
 * JavaScript with an androidInterface bridge whose calls are posted to a Handler created in
 * onCreate, and a touch listener that swallows move events. URLs containing "www" go to an
 * external ACTION_VIEW activity, while other navigation stays in the view; the done button
 * dismisses the dialog.
 */
package com.syvorio.mahjong;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.syvorio.mahjongcore.MarketInterface;

import java.util.Locale;

public class DlgWebView extends DlgRoot implements View.OnClickListener {
    private static final String LOG_TAG = DlgWebView.class.getSimpleName();
    private Handler handler;
    private AppCatalogue appCatalogue;

    /**
     * An argument starting with "file:" is stored under "URL" and anything else under "data";
     * onCreateView reads these back to choose loadUrl or loadDataWithBaseURL. dataOrURL must not
     * be null, because startsWith is called on it.
     */
    static DlgWebView newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber, String dataOrURL) {
        DlgWebView f = new DlgWebView();
        Bundle args = new Bundle();
        args.putInt("styleNumber", styleNumber);
        args.putInt("themeNumber", themeNumber);
        if (dataOrURL.startsWith("file:")) {
            args.putString("URL", dataOrURL);
        } else {
            args.putString("data", dataOrURL);
        }
        f.setArguments(args);
        return f;
    }

    public DlgWebView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the thread running onCreate, so runnables posted from the JavaScript bridge run
        // there rather than on the WebView's bridge thread.
        handler = new Handler();
    }

    @SuppressLint("AddJavascriptInterface")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getStyle() == STYLE_NORMAL) {
            getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        final ViewGroup dialog = (ViewGroup) inflater.inflate(R.layout.dlg_web_view, container, false);
        final WebView webView = (WebView) dialog.findViewById(R.id.webViewBody);
        WebSettings webSettings = webView.getSettings();
        ImageButton finish = (ImageButton) dialog.findViewById(R.id.webViewDoneButton);
        finish.setOnClickListener(this);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        String languageCode = Locale.getDefault().getLanguage();
        String orientation;
        if (GameConstants.LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "portrait";
        }
        String packageName = getActivity().getPackageName();
        // Seven colon-separated fields in a fixed order, for example
        // "portrait:en:<package>:false:<market>:<sdk>:true", where the last is
        // isActiveForLocale(EU_LOCALES).
        webSettings.setUserAgentString(orientation + ":" + languageCode + ":" + packageName + ":false:" + GameConstants.fromMarket.name() + ":" + GameConstants.SDK_VERSION + ":" + Boolean.toString(isActiveForLocale(EU_LOCALES)));
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach AndroidJsInterface as window.androidInterface; this depends on
        // JavaScript being enabled on the line above.
        webView.addJavascriptInterface(new AndroidJsInterface(), "androidInterface");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setMinimumFontSize(6);
        webView.setScrollbarFadingEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true consumes only ACTION_MOVE, so drags never reach the WebView and touch
        // cannot scroll it, while down and up events still arrive for taps on links.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        String URL = getArguments().getString("URL");
        if (URL != null) {
            webView.loadUrl(URL);
        } else {
            String data = getArguments().getString("data");
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        return dialog;
    }

    private class AndroidJsInterface {
        private final static String LOG_TAG = "DlgWebView:JsInterfaceClass";

        AndroidJsInterface() {
        }

        /**
         * Display some information about some other app
         */
        @JavascriptInterface
        public void showThisApp(String packageName) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MarketInterface.showThisApp(context, GameConstants.fromMarket, packageName);
                }
            });
        }

        /**
         * Display list of our apps
         */
        @JavascriptInterface
        public void showOurApps() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MarketInterface.showOurApps(context, GameConstants.fromMarket);
                }
            });
        }

    }

    /**
     * Any URL containing "www" is opened in an external activity and true is returned so the
     * WebView does not load it; false lets the WebView load every other URL itself.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            if (url.contains("www")) {
                handled = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else {
                handled = false;
            }
            return handled;
        }
    }

    /**
     * Sends page console output to the debug log under the dialog's tag and returns true, marking
     * each message handled.
     */
    public static class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(@NonNull final ConsoleMessage consoleMessage) {
            Log.d(LOG_TAG, "onConsoleMessage: " + consoleMessage.message());
            return true;
        }
    }

    private final String EU_LOCALES = "!US,UK,GB,BE,BG,CZ,DK,DE,EE,IE,EL,GR,ES,FR,HR,IT,CY,LV,LT,LU,HU,MT,AT,PL,PT,RO,SI,SK,FI,SE";

    /**
     * Takes a comma-separated list of country codes, strips whitespace and compares each entry to
     * the default locale's country, ignoring case. An entry starting with ! returns false at once
     * on a match; after any plain entry the default turns false and only a listed country returns
     * true. With EU_LOCALES, a US device hits "!US" and gets false, FR matches "FR" and gets true,
     * and JP falls through to false. An empty list returns true.
     */
    public boolean isActiveForLocale(final String forLocale) {
        boolean isActive = true;
        if (!forLocale.isEmpty()) {
            final String thisLocale = Locale.getDefault().getCountry();
            final String[] locales = forLocale.replaceAll("\\s", "").split(",");
            for (String locale : locales) {
                if (locale.charAt(0) == '!') {
                    if (locale.substring(1).equalsIgnoreCase(thisLocale)) {
                        return false;
                    }
                } else {
                    isActive = false;
                    if (locale.equalsIgnoreCase(thisLocale)) {
                        return true;
                    }
                }
            }
        }
        return isActive;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.webViewDoneButton: {
                // dismiss is posted to the button's queue, so it runs after this click callback
                // has returned.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                break;
            }
        }
    }
}
