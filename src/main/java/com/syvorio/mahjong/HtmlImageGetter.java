package com.syvorio.mahjong;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Gives Html.fromHtml the drawable named by an img tag's src, for example src="ic_dialog_icon",
 * at its own size. An unknown name gives null, so Html shows its placeholder instead.
 */
public class HtmlImageGetter implements Html.ImageGetter {

	private final Context context;

	public HtmlImageGetter(Context context) {
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		Resources resources = context.getResources();
		// getIdentifier returns 0 for a name with no drawable.
		int resId = resources.getIdentifier(source, "drawable", context.getPackageName());
		if (resId == 0) {
			return null;
		}
		Drawable drawable = resources.getDrawable(resId);
		// A drawable from resources starts with empty bounds, and Html would draw it at zero size
		// without these.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
