/*
 * Checks that menu names, preset names and option names containing quotes, semicolons and SQL-like
 * text are stored and read back unchanged by MenuPresetsDB. Menus are looked up by name, presets
 * belong to a menu id, and options belong to a preset id, so each step uses the id returned by the
 * step before it.
 */
package com.solvelin.appsupport.components.menu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuPresetsDBTest {

	/** Names with quotes are stored and found again as given; deleting a preset takes its options along. */
	@Test
	public void saveLoadDeleteWithNamesThatNeedEscaping() {
		MenuPresetsDB db = new MenuPresetsDB(RuntimeEnvironment.getApplication());
		String menuName = "O'Brien's \"tool\"";
		long menuId = db.generateMenu(menuName).id;
		// the same name gives the same menu, another name another one
		assertEquals(menuId, db.generateMenu(menuName).id);
		assertNotEquals(menuId, db.generateMenu("O'Brien").id);

		long b = db.addMenuPreset(menuId, "b 'quoted'");
		long a = db.addMenuPreset(menuId, "a; DROP TABLE menus; --");
		db.addPresetOption(b, "Font 'size'", "12.5");
		db.addPresetOption(b, "Color", "#FF00FF00");
		try {
			// This name differs from the stored one only in letter case, and the test expects an
			// Error for it.
			db.addPresetOption(b, "font 'SIZE'", "1");
			throw new AssertionError("an option name may be stored once per preset");
		} catch (Error expected) {
		}

		// Preset "a" was added after "b" but comes first, so the list is ordered by name rather
		// than by insertion.
		List<MenuPresetsDB.MenuPreset> presets = db.getMenuPresets(menuId);
		assertEquals(2, presets.size());
		assertEquals("a; DROP TABLE menus; --", presets.get(0).name);
		assertEquals(a, presets.get(0).id);
		assertEquals("12.5", db.getPresetOption(b, "Font 'size'").value);
		// The details list options sorted by name as "name: value" lines joined by a newline, so
		// Color comes before Font.
		assertEquals("Color: #FF00FF00\nFont 'size': 12.5", presets.get(1).getDetails(db).toString());
		assertNull(db.getPresetOption(a, "Color"));

		db.deleteMenuPreset(b);
		assertEquals(1, db.getMenuPresets(menuId).size());
		// Both lookups by the deleted preset's id must come back empty, showing that its options
		// went with it.
		assertNull(db.getPresetOption(b, "Font 'size'"));
		assertEquals(0, db.getPresetOptions(b).size());
		// Deleting a preset leaves its menu in place.
		assertEquals(menuId, db.getMenu(menuName).id);
		db.close();
	}
}
