/*
 * Checks helpers under Robolectric. FormatUtil must return null or a caller's default on bad
 * input, and FilePathHelper must create distinct directories. LauncherHolder must return null when
 * no launcher provider is registered.
 */
package com.huaban.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.launcher.LauncherHolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the launch and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void formatFallsBackOnInvalidInput() {
		// The space in the host and in the path makes the text unparseable, and parseUri returns
		// null instead of throwing.
		assertNull(FormatUtil.parseUri("http://bad host/a b"));
		assertNull(FormatUtil.parseUri(null));
		assertEquals("/img/a.png", FormatUtil.parseUri("http://127.0.0.1:8090/img/a.png").getPath());
		// Hex colours parse with or without a leading #; non-hex, empty and null text all return
		// the caller's default, here 7.
		assertEquals(Color.RED, FormatUtil.parseColor("ff0000", 7));
		assertEquals(Color.GREEN, FormatUtil.parseColor("#00ff00", 7));
		assertEquals(7, FormatUtil.parseColor("zz0000", 7));
		assertEquals(7, FormatUtil.parseColor("", 7));
		assertEquals(7, FormatUtil.parseColor(null, 7));
	}

	@Test
	public void storagePathsAreDistinctCreatedDirs() {
		final Context ctx = Host.app();
		final List<String> dirs = Arrays.asList(FilePathHelper.genCacheDir(ctx), FilePathHelper.genDownloadDir(ctx),
				FilePathHelper.genLivePreviewDir(ctx), FilePathHelper.genRepoTempDir(ctx), FilePathHelper.genShellDir(ctx));
		// Each generator must have created its directory, not just returned a path.
		for (String dir : dirs) {
			assertTrue(dir, new File(dir).isDirectory());
		}
		// A set drops duplicates, so equal sizes mean all five paths differ.
		assertEquals(dirs.size(), new HashSet<String>(dirs).size());
		// The download record file and the live resource folders sit in created directories apart
		// from the five above.
		final File record = new File(FilePathHelper.getDownRecFile(ctx));
		assertTrue(record.getParentFile().isDirectory());
		assertTrue(!dirs.contains(record.getParent()));
		final File live = new File(FilePathHelper.getLiveResPath(ctx, "42"));
		// The live resource path ends with the given id as its last segment.
		assertEquals("42", live.getName());
		assertTrue(live.getParentFile().isDirectory());
		assertTrue(!dirs.contains(live.getParent()));
	}

	@Test
	public void launcherSetIsNullWithoutLauncherProvider() {
		// Unlike AppHost, this test never calls Host.registerLauncher, so getSet finds no launcher
		// and returns null.
		assertNull(LauncherHolder.getSet(Host.app()));
	}
}
