package com.syvorio.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvorio.mahjong.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The menu model as ActivityMahjong.createOptionsMenu builds it from each menu resource.
 */
@RunWith(RobolectricTestRunner.class)
public class AbMenuTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void ascending() {
		// The sort order is static, so it is reset to keep a descending test from reaching later
		// ones.
		AbMenu.setDescendingSortOrder(false);
	}

	private AbMenu inflate(int menuRes) {
		AbMenu menu = new AbMenu(context);
		new MenuInflater(context).inflate(menuRes, menu);
		return menu;
	}

	@Test
	public void wideScreenMenu() {
		AbMenu menu = inflate(R.menu.wide_screen_menu);
		assertEquals(2, menu.size());
		SubMenu shortcuts = menu.findItem(R.id.shortcutMenu).getSubMenu();
		// The same object: the submenu's item is the first top-level item.
		assertSame(menu.getItem(0), shortcuts.getItem());
		assertEquals(9, menu.findItem(R.id.overflow).getSubMenu().size());

		// The game's removals reach only the menu they are made on; an absent id is ignored.
		shortcuts.removeItem(R.id.menuSelectGenius);
		shortcuts.removeItem(R.id.menuSelectSports);
		shortcuts.removeItem(R.id.menuSelectShisen);
		// The second removal of the same id changes nothing.
		shortcuts.removeItem(R.id.menuSelectShisen);
		assertEquals(1, shortcuts.size());
		assertEquals(R.id.menuSelectBoard, shortcuts.getItem(0).getItemId());
		menu.removeItem(R.id.menuHelp);
		// Help lives in the overflow submenu, so removing it at the top level leaves it in place.
		assertNotNull(menu.findItem(R.id.menuHelp));

		// Each top-level item has an action view with its icon, free to go into the action bar.
		LinearLayout actionBar = new LinearLayout(context);
		for (int i = 0; i < menu.size(); i++) {
			View view = menu.getItem(i).getActionView();
			// addView throws for a view that already has a parent, so each item must own a
			// separate, unattached view.
			actionBar.addView(view);
			// Index 0 is the left drawable.
			assertNotNull(((TextView) view).getCompoundDrawables()[0]);
		}
		// Dropdown items are no actions, but give the title and icon their buttons show.
		MenuItem help = menu.findItem(R.id.menuHelp);
		assertNull(help.getActionView());
		assertEquals("Help / About", help.getTitle());
		assertNotNull(help.getIcon());
		// Before API 11 the game forces an item to show as an action.
		((AbMenuItem) help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Forcing show-as-action gives the item an action view.
		assertNotNull(help.getActionView());
	}

	@Test
	public void narrowScreenMenuInPortrait() {
		AbMenu.setDescendingSortOrder(true);
		AbMenu menu = inflate(R.menu.narrow_screen_menu);
		assertEquals(1, menu.size());
		assertNotNull(menu.getItem(0).getActionView());
		SubMenu overflow = menu.findItem(R.id.overflow).getSubMenu();
		assertEquals(11, overflow.size());
		// Items of equal order keep the resource's order either way.
		assertEquals(R.id.menuNewGame, overflow.getItem(0).getItemId());
		// 11 items of equal order stay in resource order even when sorting descends.
		assertEquals(R.id.menuHelp, overflow.getItem(10).getItemId());

		MenuItem pro = overflow.findItem(R.id.menuSelectPro);
		assertTrue(pro.hasSubMenu());
		assertEquals(3, pro.getSubMenu().size());
		// findItem also searches nested submenus.
		assertSame(pro.getSubMenu().getItem(0), menu.findItem(R.id.menuSelectGenius));
		overflow.removeItem(R.id.menuSelectPro);
		// Removing the parent removes its nested items from the search too.
		assertNull(menu.findItem(R.id.menuSelectGenius));
	}

	@Test
	public void itemsSortByOrder() {
		for (boolean descending : new boolean[] { false, true }) {
			AbMenu.setDescendingSortOrder(descending);
			AbMenu menu = new AbMenu(context);
			menu.add(0, 1, 2, "b");
			menu.add(0, 2, 1, "a");
			menu.add(0, 3, 2, "c");
			menu.addSubMenu(0, 4, 3, "d");
			// Orders are 2, 1, 2, 3 for ids 1 to 4. Ascending gives 2, 1, 3, 4; descending gives
			// 4, 1, 3, 2. Ids 1 and 3 share order 2 and keep insertion order both ways.
			int[] expected = descending ? new int[] { 4, 1, 3, 2 } : new int[] { 2, 1, 3, 4 };
			for (int i = 0; i < expected.length; i++) {
				assertEquals(expected[i], menu.getItem(i).getItemId());
			}
		}
	}
}
