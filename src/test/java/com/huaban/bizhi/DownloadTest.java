/*
 * Downloads two pins from the home body through the app's DownloadSupport and checks the results:
 * a picture pin first, then a live pin. The test registers a listener before starting, checks its
 * events and progress, then checks the file paths, the bitmap agent's persisted file and the
 * download counter. Last, it clears and rebuilds the business objects and checks that the new
 * DownloadSupport reads the same pins, paths and progress back from the record file. Every
 * asynchronous step is polled through Host.await, which turns the main looper while it waits.
 */
package com.huaban.bizhi;

import static org.junit.Assert.*;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.util.FileUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.bitmap.CompositeBitmap;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DownloadSupport as RoseApplication registers it, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Runs once, before any test in the class, so the home body fetch and both downloads have a
	 * server to talk to.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ApiServer.start();
	}

	/**
	 * Linear search by pin id; throwing instead of returning null makes a missing fixture fail at
	 * once, with its id in the message.
	 */
	private static Pin pin(final Pin[] pins, final String id) {
		for (Pin p : pins) {
			if (id.equals(p.getPinid())) return p;
		}
		throw new AssertionError("no pin " + id);
	}

	@Test
	public void downloadsPictureAndLiveZipAndRestoresRecord() throws Exception {
		// The cast needs the Robolectric application to be a RoseApplication, and initBusinessObjs
		// must run before any getObj call below.
		final RoseApplication app = (RoseApplication) Host.app();
		app.initBusinessObjs();
		final Pin[] body = DataTest.homeBody();
		// Pin 36 is checked as a single picture file; pin 37 is checked as a live resource
		// directory holding preview.png and config.json.
		final Pin pic = pin(body, "36"), live = pin(body, "37");
		final DownloadSupport ds = app.getObj(DownloadSupport.class);
		final List<String> events = new ArrayList<String>();
		final List<Float> progress = new ArrayList<Float>();
		// Start and finish events are recorded as text so their order and count can be compared as
		// one string; progress values are kept apart.
		ds.registListener(new DownloadListener() {
			public void onStarted(Pin pin, float percent) { events.add("start " + pin.getPinid()); }
			public void onProgress(Pin pin, float percent) { progress.add(percent); }
			public void onFinish(Pin pin) { events.add("finish " + pin.getPinid()); }
		});

		ds.start(pic);
		// Checked before any looper turn, so start must mark the pin as downloading synchronously.
		assertTrue(ds.isDownloading(pic));
		assertTrue(Host.await(() -> events.contains("finish 36")));
		assertEquals("[start 36, finish 36]", events.toString());
		assertFalse(progress.isEmpty());
		// The last progress report must be exactly 1, with no tolerance.
		assertEquals(1f, progress.get(progress.size() - 1), 0f);
		final String file = ds.getFilePath(pic);
		// The picture in the "local_download" agent's memory must persist to the same file
		// DownloadSupport reports; the retained bitmap is released straight after so the test
		// keeps no reference.
		final CompositeBitmap kept = ((BitmapAgent) app.getObj("local_download"))
				.tryRetainFromMemorySync(new URI(pic.getPictureUrl()));
		assertEquals(BitmapAgent.Utils.getPersistFilenameOf(kept), file);
		kept.release();
		assertTrue(file.startsWith(FilePathHelper.genDownloadDir(app)));
		assertTrue(new File(file).length() > 0);
		assertEquals(1f, ds.getProgress(pic), 0f);
		assertFalse(ds.isDownloading(pic));
		final DownloadCounter counter = app.getObj(DownloadCounter.class);
		// The counter for "36" must reach the pin's own down count plus one; it is updated
		// asynchronously, hence the wait.
		assertTrue(Host.await(() -> Integer.valueOf(pic.getDownCount() + 1).equals(counter.get("36"))));

		ds.start(live);
		assertTrue(Host.await(() -> events.contains("finish 37")));
		final String dir = ds.getFilePath(live);
		// For a live pin getFilePath gives the resource directory, not a single file.
		assertEquals(FilePathHelper.getLiveResPath(app, "37"), dir);
		assertTrue(new File(dir, "preview.png").length() > 0);
		assertTrue(FileUtil.readFile(dir + "/config.json").contains("\"pinid\": \"37\""));

		// the record is written on the io loop after each finish; the next run reads it back
		final String rec = FilePathHelper.getDownRecFile(app);
		// Waiting until the record names the live directory makes sure both entries are on disk
		// before the objects are cleared.
		assertTrue(Host.await(() -> String.valueOf(FileUtil.readFile(rec)).contains(dir)));
		// Clearing and re-initialising behaves like a new run: a different DownloadSupport that
		// has only the record file to go on.
		app.clearObjs();
		app.initBusinessObjs();
		final DownloadSupport next = app.getObj(DownloadSupport.class);
		assertNotSame(ds, next);
		// The record is read back asynchronously, so the wait is for both pins to appear.
		assertTrue(Host.await(() -> next.getAllPins().size() == 2));
		assertEquals(ds.getAllPins(), next.getAllPins());
		// Index 1 holds the live pin, so the record keeps the order of the downloads: picture
		// first, live second.
		assertEquals(live.getLive().getResouce(), next.getAllPins().get(1).getLive().getResouce());
		for (Pin p : ds.getAllPins()) {
			assertEquals(ds.getFilePath(p), next.getFilePath(p));
			assertEquals(ds.getProgress(p), next.getProgress(p));
			assertTrue(next.isDownloaded(p));
		}
	}
}
