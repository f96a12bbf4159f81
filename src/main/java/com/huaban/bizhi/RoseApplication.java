/*
 * Keeps one registry of app-wide objects, looked up by Class or by string name. onCreate only
 * initialises the preference, toast and format helpers, so initBusinessObjs must run before getObj
 * returns anything. initBusinessObjs creates the UI loop and a started "io_loop" thread with its
 * own loop, plus the server agent, two bitmap agents, the counters and DownloadSupport, which
 * receives both loops. The cache-directory agent goes under BitmapAgent.class and the
 * download-directory agent under "local_download". clearObjs empties the registry and stops the IO
 * thread.
 */
package com.huaban.bizhi;

import android.app.Application;
import android.os.HandlerThread;

import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.ShellHelper;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.bitmap.CompositeBitmapCache;
import org.jocean.idiom.ExectionLoop;
import org.jocean.rosa.api.BlobAgent;
import org.jocean.rosa.api.BusinessServerAgent;

/** Holds the shared business objects, keyed by class or by name. */
public class RoseApplication extends Application {

	/**
	 * Keys are either Class objects or strings such as "ui_loop"; getObj(Class) and getObj(String)
	 * read this same map.
	 */
	private final Map<Object, Object> _objs = new HashMap<Object, Object>();
	private HandlerThread _ioThread;

	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceHelper.init(this);
		ToastUtil.init(this);
		FormatUtil.init(this);
	}

	public void initBusinessObjs() {
		final ExectionLoop uiLoop = new ExectionLoop(getMainLooper());
		_ioThread = new HandlerThread("io_loop");
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive instead of waiting for its loop.
		_ioThread.start();
		final ExectionLoop ioLoop = new ExectionLoop(_ioThread.getLooper());
		_objs.put(RoseInfo.class, new RoseInfo(this));
		_objs.put("ui_loop", uiLoop);
		_objs.put(BusinessServerAgent.class,
				new BusinessServerAgent(ShellHelper.getMetaData(this).getString("api_server")));
		final BlobAgent blobAgent = new BlobAgent();
		_objs.put(BitmapAgent.class, new BitmapAgent(this, FilePathHelper.genCacheDir(this)));
		// This download-directory agent is shared by the registry entry and DownloadSupport.
		final BitmapAgent localAgent = new BitmapAgent(this, FilePathHelper.genDownloadDir(this));
		_objs.put("local_download", localAgent);
		_objs.put(CompositeBitmapCache.class, new CompositeBitmapCache());
		_objs.put(LikeCounter.class, new LikeCounter(this));
		final DownloadCounter downCounter = new DownloadCounter(this);
		_objs.put(DownloadCounter.class, downCounter);
		_objs.put(DownloadSupport.class,
				new DownloadSupport(this, blobAgent, localAgent, downCounter, ioLoop, uiLoop));
	}

	public void clearObjs() {
		_objs.clear();
		if (_ioThread != null) {
			_ioThread.quit();
			_ioThread = null;
		}
	}

	public <T> T getObj(final Class<T> cls) {
		return cls.cast(_objs.get(cls));
	}

	public Object getObj(final String name) {
		return _objs.get(name);
	}
}
