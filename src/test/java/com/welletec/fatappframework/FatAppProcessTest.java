package com.welletec.fatappframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.welletec.android.library.AppRun;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatapptrunk.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FatAppProcessTest {

	private ActivityController<TemplateActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void setupStoresTheConfigOpensTheSavesAndRelinks() throws Exception {
		controller = AppRun.launch();
		Context ctx = Lifecycle.gApplicationContext;
		PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		// The engine's own start ran it once per process; this launch runs it as a new process would
		FatAppProcess.getInstance().asyncInit();

		// The engine asks for config strings by key
		Method g = FatAppProcess.class.getDeclaredMethod("g", int[].class);
		g.setAccessible(true);
		String[] config = (String[]) g.invoke(null, (Object) new int[] {4122, 16553, 20010, 1});
		String id = config[0];
		UUID.fromString(id);
		assertArrayEquals(new String[] {id, ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString(),
				info.versionName, null}, config);
		assertEquals(info.versionCode, FatAppProcess.getInstance().getBundleVersion());
		assertSame(ctx.getSharedPreferences(Lifecycle.gActivity.getLocalClassName() + "$gamesave", Context.MODE_PRIVATE),
				FatAppProcess.getInstance().getGameSaveContainer());

		// The libraries are loaded (the engine answers) and the relink is noted for this version
		assertArrayEquals(new String[1], FatAppProcess.getInstance().b(new int[] {4122}));
		String version = info.versionCode + ":" + info.versionName;
		List<String> cache = Files.readAllLines(new File(ctx.getCacheDir(), "fatapp_relink_cache.txt").toPath());
		assertTrue(cache.containsAll(List.of("fatapp:" + version, "fatapptrunk:" + version)));

		// The next launch keeps the user id
		FatAppProcess.getInstance().asyncInit();
		assertEquals(id, FatAppProcess.getInstance().getConfigString(4122));
	}
}
