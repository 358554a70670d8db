package com.syvorio.mahjongcore;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Utilities class for putting just the custom toast style.
 * Just wraps some of the GUI operations to reduce the boilerplate code
 *
 */
public abstract class MsgBox
{
    public static final int FONT_NORMAL = 0;
    public static final int FONT_JAPANESE = 1;

    public static final int COLOUR_WHITE = R.color.white;
    public static final int COLOUR_YELLOW = R.color.yellow;

    public static final int FONT_SIZE_NORMAL = R.dimen.msgNormalFontSize;
    public static final int FONT_SIZE_SMALL = R.dimen.msgSmallFontSize;
    public static final int FONT_SIZE_LARGE = R.dimen.msgLargeFontSize;

    /**
     * Generic display any message to user if an action is needed or not.
     *
     * @param context      Context to display the message
     * @param message      Message to display. If int, read value from resources
     * @param gravity      Gravity position of the Toast
     * @param duration     Duration: 1 for long, 0 for short
     * @param fontSize     How big the font should be (must be R.dimen value)
     * @param font         The font to use
     * @param fontColour   The colour for the font (must be from R.color)
     */
    public static void showInfoMessage(Activity context, CharSequence message,
                                        int gravity, int duration,
                                        int fontSize, int font, int fontColour)
    {
        Resources res = context.getResources();
        View layout = null;

        // In order to override the default android theme (black background) we call a custom layout
        LayoutInflater inflater = context.getLayoutInflater();

        // The inflated layout is never attached to the activity's view tree; the root only
        // supplies layout params, and the view lives solely inside the Toast.
        layout = inflater.inflate(R.layout.custom_toast,
                                  (ViewGroup) context.findViewById(R.id.customToast));

        TextView text = (TextView) layout.findViewById(R.id.toastText);

        text.setText(message);
        // The dimension resource is already in pixels, so the size is set in PX units to avoid a
        // second scaling by density.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(fontSize));
        // fontColour must be an R.color id, not an ARGB value; passing a raw colour would fail the
        // resource lookup.
        text.setTextColor(res.getColor(fontColour));

        // Any font value other than FONT_NORMAL or FONT_JAPANESE leaves the layout's own typeface
        // in place.
        switch (font) {
            case FONT_NORMAL:
                text.setTypeface(Typeface.SANS_SERIF);
                break;

            case FONT_JAPANESE:
                // The typeface is loaded from assets on every call, with no caching; a missing
                // asset makes this call fail.
                text.setTypeface(Typeface.createFromAsset(context.getAssets(), "DOMOAN__.TTF"));
                break;
        }

        // Generate, configure and launch the Toast
        Toast toast = new Toast(context);

        // Zero offsets pin the toast exactly to the edge or centre chosen by gravity.
        toast.setGravity(gravity, 0, 0);
        // Pass Toast.LENGTH_SHORT or Toast.LENGTH_LONG here.
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    // int message from R.string resources
    public static void showInfoMessage(Activity context, int msgResource,
                                        int gravity, int duration,
                                        int fontSize, int font, int fontColour)
    {
        // getText keeps any styled spans in the resource string, which a plain getString would
        // drop.
        CharSequence msg = context.getResources().getText(msgResource);
        showInfoMessage(context, msg, gravity, duration, fontSize, font, fontColour);
    }


    /* First, include all the "default" combinations */

    /** Message from string resource (CharSequence) **/

    public static void showInfoMessage(Activity context, int msgResource,
                                        int gravity, int duration)
    {
        // Defaults are normal size, sans serif and white text.
        showInfoMessage(context, msgResource, gravity, duration, FONT_SIZE_NORMAL, FONT_NORMAL, COLOUR_WHITE);
    }

    // Message from string string resource (CharSequence with default gravity)
    public static void showInfoMessage(Activity context, int msgResource,
                                        int duration)
    {
        // Gravity defaults to the bottom of the screen.
        showInfoMessage(context, msgResource, Gravity.BOTTOM, duration, FONT_SIZE_NORMAL, FONT_NORMAL, COLOUR_WHITE);
    }

    // Message from string string resource (CharSequence with default gravity and duration)
    public static void showInfoMessage(Activity context, int msgResource)
    {
        // Gravity defaults to the bottom and duration to Toast.LENGTH_LONG.
        showInfoMessage(context, msgResource, Gravity.BOTTOM, Toast.LENGTH_LONG, FONT_SIZE_NORMAL, FONT_NORMAL, COLOUR_WHITE);
    }

    /** Message from String hardcoded (CharSequence) **/

    public static void showInfoMessage(Activity context, String message,
                                        int gravity, int duration)
    {
        // A String argument picks this overload rather than the int resource version, so the text
        // is shown as given.
        showInfoMessage(context, message, gravity, duration, FONT_SIZE_NORMAL, FONT_NORMAL, COLOUR_WHITE);
    }

    // Message from string string hardcoded (CharSequence with default gravity and duration)
    public static void showInfoMessage(Activity context, String message)
    {
        // Same defaults as the resource version: bottom gravity, long duration, normal white sans
        // serif text.
        showInfoMessage(context, message, Gravity.BOTTOM, Toast.LENGTH_LONG, FONT_SIZE_NORMAL, FONT_NORMAL, COLOUR_WHITE);
    }
}
