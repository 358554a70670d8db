/*
 * Shows a general message dialog whose title, body, footer and up to three button legends are
 * string resource ids passed as arguments. newInstance stores them. onCreateView fills in only the
 * parts with a positive id and hides buttons that lack one, and onActivityCreated sets the window
 * title for the normal style. A button tap sends a bundle naming the pressed button to a
 * DialogFragmentListener, then dismisses the dialog.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DlgPopup extends DlgRoot implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "DlgPopup";
    private ViewGroup dialog;

    /**
     * Create a new instance of the dialog, providing the request code, style, theme,
     * text resources and button legends as arguments.
     */
    static DlgPopup newInstance(Fragment target, int requestCode, int styleNumber, int themeNumber,
                                int title, int body, int footer, int yesButton, int noButton, int extraButton) {
        // An id of 0 leaves that part out.
        DlgPopup d = new DlgPopup();

        if (target != null) {
            d.setTargetFragment(target, requestCode);
        }

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("styleNumber", styleNumber);
        args.putInt("themeNumber", themeNumber);
        args.putInt("title", title);
        args.putInt("body", body);
        args.putInt("footer", footer);
        args.putInt("yesButton", yesButton);
        args.putInt("noButton", noButton);
        args.putInt("extraButton", extraButton);
        d.setArguments(args);
        // The dialog can be cancelled only if one of the three legends is R.string.cancel.
        d.setCancelable(R.string.cancel == yesButton
                || R.string.cancel == noButton
                || R.string.cancel == extraButton);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature has to be requested before content is set; the icon drawable follows in
        // onActivityCreated.
        int style = getStyle();
        if (style == DialogFragment.STYLE_NORMAL) {
            getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        dialog = (ViewGroup) inflater.inflate(R.layout.dlg_popup, container, false);

        Bundle args = getArguments();

        setString(args, "title",  R.id.PopupDialogHeader);
        setString(args, "body",   R.id.PopupDialogBody);
        setString(args, "footer", R.id.PopupDialogFooter);

        activateButton(R.id.PopupDialogYesButton, args.getInt("yesButton"));
        activateButton(R.id.PopupDialogNoButton, args.getInt("noButton"));
        activateButton(R.id.PopupDialogExtraButton, args.getInt("extraButton"));

        return dialog;
    }

    /**
     * A positive legend id shows the button and routes its clicks to onClick; otherwise the button
     * is GONE and takes no space.
     */
    private void activateButton(int buttonResId, int legendResId) {
        Button button = (Button) dialog.findViewById(buttonResId);

        if (legendResId > 0) {
            button.setText(legendResId);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive id touches the widget. A plain String that contains "src=" is parsed as
     * HTML, with images supplied by HtmlImageGetter; any other text, styled text included, is set
     * unchanged.
     */
    private void setString(Bundle args, String key, int widgetResId) {
        int messageResId = args.getInt(key, 0);

        if (messageResId > 0) {
            CharSequence text = getActivity().getResources().getText(messageResId);
            TextView textView = (TextView) dialog.findViewById(widgetResId);

            textView.setVisibility(View.VISIBLE);
            if (text instanceof  String && ((String) text).contains("src=")) {
                textView.setText(Html.fromHtml((String) text, new HtmlImageGetter(getActivity()), null));
            } else {
                textView.setText(text);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getStyle() == DialogFragment.STYLE_NORMAL) {
            Dialog dlg = getDialog();
            dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);
            // Without a title id the app name is used as the window title.
            int titleResId = getArguments().getInt("title");
            if (titleResId == 0) {
                titleResId = R.string.app_name;
            }
            dlg.setTitle(titleResId);
        }
    }

    public void onClick(View view) {
        // When a target fragment is set it gets the result with its target request code. Otherwise
        // the hosting activity has to implement DialogFragmentListener and gets the request code
        // from the arguments.
        DlgRoot.DialogFragmentListener listener = (DlgRoot.DialogFragmentListener) getTargetFragment();
        int requestCode;
        if (listener != null) {
            requestCode = getTargetRequestCode();
        } else {
            listener = (DlgRoot.DialogFragmentListener) getActivity();
            requestCode = getArguments().getInt("requestCode");
        }
        Bundle bundle = new Bundle();

        switch (view.getId()) {
            case R.id.PopupDialogYesButton: {
                // Each button sets its own key to true in the result bundle, and the listener is
                // called before the dialog is dismissed.
                bundle.putBoolean("yes", true);
                listener.onDialogComplete(requestCode, bundle);
                dismiss();
                break;
            }
            case R.id.PopupDialogNoButton: {
                bundle.putBoolean("no", true);
                listener.onDialogComplete(requestCode, bundle);
                dismiss();
                break;
            }
            case R.id.PopupDialogExtraButton: {
                bundle.putBoolean("extra", true);
                listener.onDialogComplete(requestCode, bundle);
                dismiss();
                break;
            }
        }
    }
}
