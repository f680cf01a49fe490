/*
 * Checks the static save store: values set through it are hidden until commit. After commit the
 * values appear in its getters and in the XML file on disk. Doubles are stored by their exact bit
 * pattern.
 */
package com.welletec.fatappframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.internal.util.XmlUtils;
import com.welletec.android.library.AppRun;
import com.welletec.android.template.TemplateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FatAppLocalSaveContainerTest {

	private ActivityController<TemplateActivity> controller;

	@Before
	public void setUp() {
		controller = AppRun.launch();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void valuesAreStoredRemovedAndKeptOnDisk() throws Exception {
		FatAppLocalSaveContainer.setBool("bool", true);
		FatAppLocalSaveContainer.setInteger("int", 42);
		FatAppLocalSaveContainer.setDouble("double", 2.5);
		FatAppLocalSaveContainer.setString("string", "text");
		FatAppLocalSaveContainer.setString("gone", "soon");
		FatAppLocalSaveContainer.commit();
		FatAppLocalSaveContainer.remove("gone");
		// A second commit is needed to make the removal take effect.
		FatAppLocalSaveContainer.commit();

		assertTrue(FatAppLocalSaveContainer.getBool("bool"));
		assertEquals(42, FatAppLocalSaveContainer.getInteger("int"));
		assertEquals(2.5, FatAppLocalSaveContainer.getDouble("double"), 0);
		assertEquals("text", FatAppLocalSaveContainer.getString("string"));
		assertFalse(FatAppLocalSaveContainer.contains("gone"));

		// A new process reads the saves from their file
		Field container = FatAppLocalSaveContainer.class.getDeclaredField("gContainer");
		container.setAccessible(true);
		Object prefs = container.get(null);
		Field file = prefs.getClass().getDeclaredField("mFile");
		file.setAccessible(true);
		Map<String, ?> saved = XmlUtils.readMapXml(new FileInputStream((File) file.get(prefs)));
		// Doubles are kept as their raw long bits, so "double" reads back from the file as a long,
		// not as 2.5.
		assertEquals(List.of(true, 42, Double.doubleToRawLongBits(2.5), "text"),
				Arrays.asList(saved.get("bool"), saved.get("int"), saved.get("double"), saved.get("string")));
		assertFalse(saved.containsKey("gone"));
	}

	@Test
	public void gettersSeeChangesOnlyAfterCommitAndDoublesKeepTheirBits() {
		FatAppLocalSaveContainer.setString("late", "value");
		// A NaN with payload bits and a negative zero check an exact bit round trip, which a plain
		// numeric compare would not show.
		FatAppLocalSaveContainer.setDouble("nan", Double.longBitsToDouble(0x7ff8000000000123L));
		FatAppLocalSaveContainer.setDouble("zero", -0.0);
		// Before commit the key is absent: contains is false, getString gives null and getInteger
		// gives 0.
		assertFalse(FatAppLocalSaveContainer.contains("late"));
		assertNull(FatAppLocalSaveContainer.getString("late"));
		assertEquals(0, FatAppLocalSaveContainer.getInteger("late"));

		FatAppLocalSaveContainer.commit();
		assertEquals("value", FatAppLocalSaveContainer.getString("late"));
		assertEquals(0x7ff8000000000123L, Double.doubleToRawLongBits(FatAppLocalSaveContainer.getDouble("nan")));
		assertEquals(0x8000000000000000L, Double.doubleToRawLongBits(FatAppLocalSaveContainer.getDouble("zero")));

		FatAppLocalSaveContainer.remove("late");
		// Removing a key, like setting one, stays invisible until commit.
		assertEquals("value", FatAppLocalSaveContainer.getString("late"));
		FatAppLocalSaveContainer.commit();
		assertFalse(FatAppLocalSaveContainer.contains("late"));
	}
}
