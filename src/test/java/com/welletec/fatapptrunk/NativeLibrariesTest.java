package com.welletec.fatapptrunk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {

	@Test
	public void relinkRewritesOnlyAStaleOrMissingLine() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		String version = info.versionCode + ":" + info.versionName;
		File cache = new File(ctx.getCacheDir(), "fatapp_relink_cache.txt");

		// A stale line is replaced where it stands; blank lines go, later lines stay
		Files.writeString(cache.toPath(), "other:1:x\n\nfatapp:1:old\nfatapp:2:older\n");
		NativeLibraries.PerformReLink(ctx, "fatapp", new String[] {"FatApp"});
		assertEquals("other:1:x\nfatapp:" + version + "\nfatapp:2:older\n", Files.readString(cache.toPath()));

		// A matching line leaves the cache untouched
		Files.writeString(cache.toPath(), "fatapp:" + version + "\n\n");
		NativeLibraries.PerformReLink(ctx, "fatapp", new String[] {"FatApp"});
		assertEquals("fatapp:" + version + "\n\n", Files.readString(cache.toPath()));

		// A library without a line (files listed in its asset) is appended
		NativeLibraries.PerformReLink(ctx, "fatapptrunk");
		assertEquals("fatapp:" + version + "\nfatapptrunk:" + version + "\n", Files.readString(cache.toPath()));
	}
}
