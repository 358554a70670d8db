package com.syvorio.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * The menu model behind the game's own action bar: a MenuInflater fills it, and the activity
 * shows its items as action views and dropdown buttons. A menu made by addSubMenu is the sub-menu
 * of the item that owns it; the top-level menu has no item.
 */
public class AbMenu implements SubMenu {

	/**
	 * When true, items are kept from the highest order to the lowest; items of equal order keep
	 * the order they were added in either way. It applies to every menu built after it is set.
	 */
	private static boolean descendingSortOrder = false;

	/**
	 * The context is package-private so the items can load their titles, icons and action views
	 * from it.
	 */
	final Context context;
	private final AbMenuItem item;
	private final ArrayList<AbMenuItem> items = new ArrayList<AbMenuItem>();

	public AbMenu(Context context) {
		this(context, null);
	}

	AbMenu(Context context, AbMenuItem item) {
		this.context = context;
		this.item = item;
	}

	public static void setDescendingSortOrder(boolean descending) {
		descendingSortOrder = descending;
	}

	private AbMenuItem addItem(int groupId, int itemId, int order, CharSequence title) {
		AbMenuItem newItem = new AbMenuItem(this, groupId, itemId, order, title);
		// Insertion keeps the list sorted and stable. With orders 0, 1, 1, 2, a new 1 goes to
		// index 3, after both 1s. With descending orders 2, 1, 1, 0, it also goes to index 3.
		int index = 0;
		// Goes past every item that sorts before the new one or level with it.
		while (index < items.size()) {
			int itemOrder = items.get(index).getOrder();
			if (descendingSortOrder ? itemOrder < order : itemOrder > order) {
				break;
			}
			index++;
		}
		items.add(index, newItem);
		return newItem;
	}

	private SubMenu addSubMenuItem(int groupId, int itemId, int order, CharSequence title) {
		AbMenuItem newItem = addItem(groupId, itemId, order, title);
		// The sub-menu keeps its owning item, so setIcon on the sub-menu sets that item's icon.
		AbMenu subMenu = new AbMenu(context, newItem);
		newItem.setSubMenu(subMenu);
		return subMenu;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Without an order, the item sorts as order 0 (NONE).
		return addItem(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return addItem(NONE, NONE, NONE, context.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return addItem(groupId, itemId, order, title);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return addItem(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return addSubMenuItem(NONE, NONE, NONE, title);
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		return addSubMenuItem(NONE, NONE, NONE, context.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return addSubMenuItem(groupId, itemId, order, title);
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return addSubMenuItem(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		// This adds no items and reports none.
		return 0;
	}

	/**
	 * Removes the first item with this id from this menu only; an absent id is ignored.
	 */
	@Override
	public void removeItem(int id) {
		// Only this level is searched, unlike findItem.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getItemId() == id) {
				items.remove(i);
				return;
			}
		}
	}

	@Override
	public void removeGroup(int groupId) {
		// The loop runs backwards so a removal does not shift the next candidate past the loop.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getGroupId() == groupId) {
				items.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// exclusive is not kept; only checkable is set.
		for (AbMenuItem menuItem : items) {
			if (menuItem.getGroupId() == group) {
				menuItem.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (AbMenuItem menuItem : items) {
			if (menuItem.getGroupId() == group) {
				menuItem.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (AbMenuItem menuItem : items) {
			if (menuItem.getGroupId() == group) {
				menuItem.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		// Only this level counts; a visible item inside a sub-menu does not.
		for (AbMenuItem menuItem : items) {
			if (menuItem.isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks in this menu first, then in the sub-menus.
	 */
	@Override
	public MenuItem findItem(int id) {
		for (AbMenuItem menuItem : items) {
			if (menuItem.getItemId() == id) {
				return menuItem;
			}
		}
		// The search is depth first in item order, so the first sub-menu holding the id wins over
		// later ones.
		for (AbMenuItem menuItem : items) {
			if (menuItem.hasSubMenu()) {
				MenuItem found = menuItem.getSubMenu().findItem(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * The calls below are accepted and do nothing. The header ones return this so chained calls
	 * still work.
	 */
	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	@Override
	public SubMenu setHeaderTitle(int titleRes) {
		return this;
	}

	@Override
	public SubMenu setHeaderTitle(CharSequence title) {
		return this;
	}

	@Override
	public SubMenu setHeaderIcon(int iconRes) {
		return this;
	}

	@Override
	public SubMenu setHeaderIcon(Drawable icon) {
		return this;
	}

	@Override
	public SubMenu setHeaderView(View view) {
		return this;
	}

	@Override
	public void clearHeader() {
	}

	@Override
	public SubMenu setIcon(int iconRes) {
		// item is null on the top-level menu, so these two work on sub-menus only; on the top
		// level they throw NullPointerException.
		item.setIcon(iconRes);
		return this;
	}

	@Override
	public SubMenu setIcon(Drawable icon) {
		item.setIcon(icon);
		return this;
	}

	/**
	 * The item that owns this sub-menu in its parent menu; null for the top-level menu.
	 */
	@Override
	public MenuItem getItem() {
		return item;
	}
}
