/*
 * Starts the app, then walks each layout, menu and drawable folder under src/main/res, qualified
 * ones such as a "-land" variant included, resolves every file's id by name and opens it in the
 * activity's theme. Layouts inflate into a throwaway FrameLayout, menus into a PopupMenu's menu,
 * and drawables load and must report a size. Failures are collected rather than thrown, so one run
 * lists them all.
 */
package com.zenmevan.angiocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every layout, menu and drawable of src/main/res opens in the app's own theme, so no screen fails for want of one. */
public class ResourcesTest extends AppTest {

	@Test
	public void EveryLayoutMenuAndDrawableOpens() {
		MainActivity act = AppHost.Start();
		List<String> failed = new ArrayList<>();
		int n = 0;
		for (String type : new String[]{"layout", "menu", "drawable"})
			for (File dir : new File("src/main/res").listFiles((d, name) -> name.equals(type) || name.startsWith(type + "-")))
				for (File f : dir.listFiles()) {
					// Drops the extension, and the ".9" of a nine-patch, so "btn.9.png" becomes
					// "btn".
					String name = f.getName().replaceFirst("(\\.9)?\\.[a-z]+$", "");
					int id = act.getResources().getIdentifier(name, type, act.getPackageName());
					try {
						assertNotEquals("no id", 0, id);
						if (type.equals("layout"))
							LayoutInflater.from(act).inflate(id, new FrameLayout(act), false);
						else if (type.equals("menu"))
							act.getMenuInflater().inflate(id, new PopupMenu(act, null).getMenu());
						else {
							Drawable d = act.getDrawable(id);
							// A drawable with neither intrinsic width nor height fails; one
							// dimension alone is enough.
							if (d.getIntrinsicWidth() <= 0 && d.getIntrinsicHeight() <= 0)
								throw new AssertionError("no size");
						}
						n++;
					} catch (Throwable e) {
						failed.add(dir.getName() + "/" + f.getName() + ": " + e);
					}
				}
		// The message joins every failure on its own line, so the report names each broken file.
		assertEquals(String.join("\n", failed), 0, failed.size());
		System.out.println("ResourcesTest: " + n + " resources open");
	}
}
