/*
 * Holds the state of one menu entry for the game's action bar in plain fields that setters
 * overwrite and getters return; most setters return the item, so calls chain. The owning AbMenu
 * supplies the Context used to resolve titles and icons and to inflate action views, and it
 * attaches the sub-menu after construction when the item heads one. Ids, group and order are fixed
 * at creation because the menu sorts and finds items by them. The icon and any generated action
 * view are built on first request and then kept.
 */
package com.syvorio.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One item of an AbMenu. An item shown as an action (showAsAction "always" or "ifRoom") gets a
 * clickable action view with its icon, and its title when it has no icon or asks for text.
 */
public class AbMenuItem implements MenuItem {

	/**
	 * The owner, whose context is used for every resource lookup here; the item keeps no Context
	 * of its own.
	 */
	private final AbMenu menu;
	private final int groupId;
	private final int itemId;
	private final int order;
	private CharSequence title;
	private CharSequence titleCondensed;
	/**
	 * Each icon setter clears the other field, so the later call wins; getIcon then caches the
	 * loaded drawable in icon.
	 */
	private int iconRes = 0;
	private Drawable icon;
	private Intent intent;
	private char numericShortcut;
	private char alphabeticShortcut;
	private boolean checkable = false;
	private boolean checked = false;
	private boolean visible = true;
	private boolean enabled = true;
	private AbMenu subMenu;
	/**
	 * Defaults to never, so getActionView returns null until ALWAYS or IF_ROOM is set or a view is
	 * given.
	 */
	private int showAsAction = SHOW_AS_ACTION_NEVER;
	/**
	 * Once built or set it is kept; later changes to the title, icon or enabled state do not
	 * rebuild it.
	 */
	private View actionView;
	private ActionProvider actionProvider;

	/**
	 * Package-private, because AbMenu creates items so that it can insert each one at the place
	 * its order gives.
	 */
	AbMenuItem(AbMenu menu, int groupId, int itemId, int order, CharSequence title) {
		this.menu = menu;
		this.groupId = groupId;
		this.itemId = itemId;
		this.order = order;
		this.title = title;
	}

	void setSubMenu(AbMenu subMenu) {
		this.subMenu = subMenu;
	}

	@Override
	public int getItemId() {
		return itemId;
	}

	@Override
	public int getGroupId() {
		return groupId;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int title) {
		this.title = menu.context.getString(title);
		return this;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		titleCondensed = title;
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() {
		// Falls back to the full title when no condensed title was set, so the result is null only
		// when both are null.
		return titleCondensed != null ? titleCondensed : title;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		this.icon = icon;
		iconRes = 0;
		return this;
	}

	/**
	 * The drawable is loaded when it is first asked for; 0 means no icon.
	 */
	@Override
	public MenuItem setIcon(int iconRes) {
		icon = null;
		this.iconRes = iconRes;
		return this;
	}

	@Override
	public Drawable getIcon() {
		// Loaded on the first call and then kept; setIcon(int) resets icon to null, so the next
		// call loads the new resource.
		if (icon == null && iconRes != 0) {
			icon = menu.context.getResources().getDrawable(iconRes);
		}
		return icon;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		this.intent = intent;
		return this;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		numericShortcut = numericChar;
		alphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		numericShortcut = numericChar;
		return this;
	}

	@Override
	public char getNumericShortcut() {
		return numericShortcut;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		alphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public char getAlphabeticShortcut() {
		return alphabeticShortcut;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	@Override
	public boolean isCheckable() {
		return checkable;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean hasSubMenu() {
		return subMenu != null;
	}

	@Override
	public SubMenu getSubMenu() {
		return subMenu;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		return this;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
		// Stores the whole flag set as given; getActionView tests bits of it, so values combine
		// with OR.
		showAsAction = actionEnum;
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		showAsAction = actionEnum;
		return this;
	}

	@Override
	public MenuItem setActionView(View view) {
		actionView = view;
		return this;
	}

	@Override
	public MenuItem setActionView(int resId) {
		Context context = menu.context;
		// The throwaway LinearLayout parent lets inflate build LinearLayout layout params from the
		// root's attributes without attaching the view.
		actionView = LayoutInflater.from(context).inflate(resId, new LinearLayout(context), false);
		return this;
	}

	/**
	 * The view set by setActionView; otherwise, for an item shown as an action, a view made here
	 * from its icon and title, once. Null means the item is not shown as an action.
	 */
	@Override
	public View getActionView() {
		// Only ALWAYS or IF_ROOM count here. For example, IF_ROOM|WITH_TEXT is 1|4 = 5, and 5 &
		// (2|1) = 1, so a view is built; WITH_TEXT alone gives 4 & 3 = 0, so the result stays
		// null.
		if (actionView == null && (showAsAction & (SHOW_AS_ACTION_ALWAYS | SHOW_AS_ACTION_IF_ROOM)) != 0) {
			actionView = newActionView();
		}
		return actionView;
	}

	private View newActionView() {
		Context context = menu.context;
		// 8 dp converted to pixels; at density 1.5 this gives 12 px.
		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		TextView view = new TextView(context);
		Drawable drawable = getIcon();

		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		// The title is shown as text when there is no icon or WITH_TEXT is set; an icon-only view
		// still gets the title as its content description below.
		if (drawable == null || (showAsAction & SHOW_AS_ACTION_WITH_TEXT) != 0) {
			view.setText(title);
		}
		view.setContentDescription(title);
		view.setGravity(Gravity.CENTER);
		view.setPadding(padding, 0, padding, 0);
		view.setClickable(true);
		view.setFocusable(true);
		view.setEnabled(enabled);
		// The height matches the parent so the view fills the bar, and the width wraps the icon
		// and text.
		view.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		this.actionProvider = actionProvider;
		return this;
	}

	@Override
	public ActionProvider getActionProvider() {
		return actionProvider;
	}

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
}
