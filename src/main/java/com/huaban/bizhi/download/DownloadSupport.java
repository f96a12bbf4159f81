/*
 * Keeps a persistent collection of downloaded wallpapers and drives their downloads. start adds a
 * pin to _pins. Unless the pin already has a recorded file or a running task, start opens a bitmap
 * transaction, or a blob transaction for live pins whose zipped payload is unpacked into a per-pin
 * folder. The running transaction stays in _downloadTasks under the pin id until its completion or
 * failure callback removes it. Reactor callbacks update per-pin progress and file path in _status,
 * notify registered DownloadListeners, and on success schedule a rewrite of the JSON record file,
 * which the constructor reads back on the I/O loop and merges on the UI loop.
 */
package com.huaban.bizhi.download;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.ListenerGroup.VisitorCallback;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.util.ZipUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.bitmap.BitmapAgent.BitmapReactor;
import org.jocean.android.bitmap.BitmapAgent.BitmapTransaction;
import org.jocean.android.bitmap.CompositeBitmap;
import org.jocean.idiom.ArgsHandler;
import org.jocean.idiom.Detachable;
import org.jocean.idiom.ExectionLoop;
import org.jocean.idiom.InterfaceUtils;
import org.jocean.idiom.block.Blob;
import org.jocean.rosa.api.BlobAgent;
import org.jocean.rosa.api.BlobAgent.BlobReactor;
import org.jocean.rosa.api.BlobAgent.BlobTransaction;
import org.jocean.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks downloaded wallpapers: _pins is the ordered list, and _status and _downloadTasks are both
 * keyed by pin id. Reactor callbacks run on _uiloop, while the record file is read and written on
 * _ioLoop. Only _uiloop changes _pins and _status; the write on _ioLoop reads them under this
 * object's lock.
 */
public class DownloadSupport {
	
    private final static Logger LOG = LoggerFactory.getLogger(DownloadSupport.class);

	private final Context _context;
    private final BlobAgent _blobAgent;
    private final BitmapAgent _bitmapAgent;
	private final DownloadCounter _counter;
	
	/**
	 * Pins in the order they were first added; add keeps at most one equal entry, with equality
	 * decided by Pin's equals.
	 */
	private final List<Pin> _pins;
	/**
	 * Per-pin progress and file path, keyed by pin id; entries are created lazily by
	 * getOrCreateDownloadItem or restored from the record file.
	 */
	private Map<String, DownloadItem> _status;
	/**
	 * Running bitmap or blob transactions keyed by pin id; an entry's presence is what
	 * isDownloading reports, and toastError uses it to tell a live task from one already removed.
	 */
	private Map<String, Detachable> _downloadTasks;
	private ListenerGroup<DownloadListener> _downloadListeners;
	private final ExectionLoop _uiloop;
	private final ExectionLoop _ioLoop;
	
	public DownloadSupport(final Context ctx,
            final BlobAgent blobAgent,
            final BitmapAgent bitmapAgent,
			final DownloadCounter downloadCounter,
    		final ExectionLoop ioLoop,
    		final ExectionLoop uiloop) {
		_context = ctx;
		_blobAgent = blobAgent;
		_bitmapAgent = bitmapAgent;
		_counter = downloadCounter;
		_pins = new ArrayList<Pin>();
		_status = new HashMap<String, DownloadItem>();
		_downloadTasks = new HashMap<String, Detachable>();
		_downloadListeners = new ListenerGroup<DownloadListener>();
		
		_uiloop = uiloop;
		_ioLoop = ioLoop;
		
        // Loading is asynchronous, so for a short time after construction _pins and _status may
        // still be empty and every pin reads as not downloaded.
        _ioLoop.submit(new Runnable() {
            @Override
            public void run() {
                initListFromPersist();
            }});
	}
	
	public void registListener(final DownloadListener listener) {
		_downloadListeners.add(listener);
	}
	
	public void unregistListener(final DownloadListener listener) {
		_downloadListeners.remove(listener);
	}
	

	/**
	 * The pin is added to _pins before any other check because completeBitmap and completeBlob
	 * drop results for pins that are not in the list.
	 */
	public void start(final Pin pin) {
 		// A null download directory means no usable storage; nothing is added or started in that
 		// case.
 		if (FilePathHelper.genDownloadDir(_context) == null) {
			ToastUtil.show(_context.getString(R.string.download_error_no_disk));
		} else {
            this.add(pin);
			if (isDownloaded(pin)) {
				ToastUtil.show(_context.getString(R.string.collect_done));
			} else if (isDownloading(pin)) {
				ToastUtil.show(_context.getString(R.string.download_doing));
			} else {
				this.load(pin);
				ToastUtil.show(_context.getString(R.string.download_starting));
			}
		}
	}
	
	/**
	 * The task entry is removed before detaching, so if detaching leads to a failure callback,
	 * toastError no longer finds the transaction and shows no network error. Exceptions from
	 * detach are printed and swallowed, a pin with no task is a no-op, and any partial progress
	 * stays in _status.
	 */
	public void pause(final Pin pin) {
		Detachable trans = _downloadTasks.get(genTaskKey(pin));
		_downloadTasks.remove(genTaskKey(pin));
    	if (trans != null) {
    		try {
				trans.detach();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
    
    /**
     * Stops any running task, deletes the stored files, drops the status and list entry, then
     * rewrites the record file synchronously on the calling thread. Files are removed only when a
     * status entry exists; live pins delete the recorded file path, while other pins remove the
     * cached bitmap and the per-pin live resource path.
     */
    public synchronized void delete(final Pin pin) {
        pause(pin);
        final DownloadItem di = _status.get(genTaskKey(pin));
        if (null != di) {
        	if (PinHelper.isLive(pin)) {
        		com.huaban.bizhi.util.FileUtil.deleteFile(di.fileName);
        	}
        	else {
        		_bitmapAgent.removeBitmap(FormatUtil.parseUri(pin.getPictureUrl()), true);
        		com.huaban.bizhi.util.FileUtil.deleteFile(FilePathHelper.getLiveResPath(_context, pin.getPinid()));
        	}
        	_status.remove(genTaskKey(pin));
        }
		_pins.remove(pin);
		persistList();
    }

    
    private void load(final Pin pin) {
    	if (PinHelper.isLive(pin)) {
    		loadLiveResource(pin);
    	}
    	else {
    		loadPicture(pin);
    	}
    }
    
    /**
     * The pin id is the single key for _downloadTasks and _status, so two Pin objects with the
     * same id share one task and one status.
     */
    private String genTaskKey(final Pin pin) {
    	return pin.getPinid();
    }
	
	private void loadPicture(final Pin pin) {
        if (LOG.isTraceEnabled()) {
            LOG.info("loadPicture: pin({})", pin);
        }
        final String imageUrl = pin.getPictureUrl();
        final URI uri = FormatUtil.parseUri(imageUrl);
        // An unparsable URL returns without recording a task, so the pin stays in _pins with no
        // progress and isDownloading stays false.
        if (null == uri) {
            LOG.warn("invalid imageUrl:" + imageUrl);
            return;
        }
        
        final BitmapTransaction trans = _bitmapAgent.createBitmapTransaction();
		trans.loadAnyway(uri,
		        pin,
		        genBitmapReactor(pin, uri, trans),
		        null,    //loadingParams
                new TransactionPolicy().maxRetryCount(1).priority(1).enableGzip(true));
        // The transaction stays registered here until onTransactionComplete or pause removes it.
        this._downloadTasks.put(genTaskKey(pin), trans);
    }
	
    // wraps the reactor so its callbacks are delivered on the UI loop
    private BitmapReactor<Pin> genBitmapReactor(final Pin pin, final URI uri,
            final BitmapTransaction transaction) {
        return (BitmapReactor<Pin>)InterfaceUtils.genAsyncImpl(
                BitmapReactor.class,
                genFetchBitmapReactor(pin, uri, transaction),
                _uiloop,
                ArgsHandler.Consts._REFCOUNTED_ARGS_GUARD);
    }

    private BitmapReactor<Pin> genFetchBitmapReactor(
            final Pin pin, 
            final URI uri,
            final BitmapTransaction transaction) {
        return new BitmapReactor<Pin>() {
            @Override
            public void onProgress(final Pin pin, final long currentByteSize, final long totalByteSize) {
                // Progress is the byte fraction: 512 of 2048 bytes gives 0.25. If totalByteSize is
                // 0, the float division yields NaN or Infinity instead of throwing.
                DownloadSupport.this.onProgressChange(pin, (float) currentByteSize / totalByteSize);
            }

            @Override
            public void onTransportActived(final Pin pin) throws Exception {
                DownloadSupport.this.onRealStart(pin);
            }

            @Override
            public void onTransportInactived(final Pin pin) throws Exception {}

            @Override
            public void onContentTypeReceived(final Pin pin, final String contentType) throws Exception {}

            @Override
            public void onBitmapReceived(final Pin pin, CompositeBitmap bitmap)
                    throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.info("onBitmapReceived with pin({})/bitmap({})", pin.getPinid(), bitmap);
                }
                // onBitmapReceived and onBitmapCached both record the bitmap's persisted file name
                // and then end the task, so a bitmap already in the cache counts as a finished
                // download.
                DownloadSupport.this.completeBitmap(pin, bitmap);
                DownloadSupport.this.onTransactionComplete(pin);
            }

            @Override
            public void onTransactionFailure(final Pin pin, final int failureReason) throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.info("onTransactionFailure with pin({})/failureReason({})", pin.getPinid(), failureReason);
                }
                // toastError must run before onTransactionComplete, because it checks that the
                // transaction is still in _downloadTasks, and onTransactionComplete removes it.
                DownloadSupport.this.toastError(transaction);
                DownloadSupport.this.onTransactionComplete(pin);
            }

            @Override
            public void onStartLoadFromDisk(final Pin ctx) throws Exception {}

            @Override
            public void onStartDownload(final Pin ctx) throws Exception {}

            @Override
            public void onBitmapCached(final Pin pin, final CompositeBitmap bitmap,
                    final boolean inMemoryCache) throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.info("onBitmapCached with pin({})/bitmap({})", pin.getPinid(), bitmap);
                }
                DownloadSupport.this.completeBitmap(pin, bitmap);
                DownloadSupport.this.onTransactionComplete(pin);
            }};
    }
    
    /**
     * Ignores null bitmaps and pins no longer in _pins, such as one deleted while loading, so a
     * late callback cannot bring back its status or record entry.
     */
    private void completeBitmap(final Pin pin, CompositeBitmap bitmap) {
        if (bitmap != null && this._pins.contains(pin)) {
            onDownloadFinish(pin, BitmapAgent.Utils.getPersistFilenameOf(bitmap));
        }
    }


	/**
	 * The live pin's resource is fetched as a raw blob instead of a bitmap; completeBlob later
	 * unpacks it.
	 */
	private void loadLiveResource(final Pin pin) {
		
        final String fileUrl = pin.getLive().getResouce();
        final URI uri = FormatUtil.parseUri(fileUrl);
        if (null == uri) {
            LOG.warn("loadLiveResource invalid fileUrl:" + fileUrl);
            return;
        }
        
        final BlobTransaction trans = this._blobAgent.createBlobTransaction();
        trans.start(uri,
                pin,
                genBlobReactor(pin, uri, trans),
                new TransactionPolicy().maxRetryCount(1).priority(1).enableGzip(true));

        this._downloadTasks.put(genTaskKey(pin), trans);
	}
	
    // wraps the reactor so its callbacks are delivered on the UI loop
    private BlobReactor<Pin> genBlobReactor(final Pin pin, final URI uri,
            final BlobTransaction transaction) {
        return (BlobReactor<Pin>)
        InterfaceUtils.genAsyncImpl(
                BlobReactor.class,
                genFetchBlobReactor(pin, uri, transaction),
                _uiloop,
                ArgsHandler.Consts._REFCOUNTED_ARGS_GUARD);
    }

    private BlobReactor<Pin> genFetchBlobReactor(
            final Pin pin,
            final URI uri,
            final BlobTransaction transaction) {
        return new BlobReactor<Pin>() {

            @Override
            public void onTransportActived(final Pin ctx)
                    throws Exception {
                DownloadSupport.this.onRealStart(ctx);
            }

            @Override
            public void onTransportInactived(final Pin ctx)
                    throws Exception {
            }

            @Override
            public void onProgress(
                    final Pin ctx,
                    final long currentByteSize, 
                    final long totalByteSize)
                    throws Exception {
                DownloadSupport.this.onProgressChange(pin, (float) currentByteSize / totalByteSize);
            }

            @Override
            public void onBlobReceived(
                    final Pin ctx,
                    final Blob blob)
                    throws Exception {
                completeBlob(ctx, blob);
                onTransactionComplete(ctx);
            }

            @Override
            public void onTransactionFailure(
                    final Pin ctx, int failureReason)
                    throws Exception {
                LOG.warn("onTransactionFailure with pin({})/failureReason({})", 
                        pin.getPinid(), failureReason);
                DownloadSupport.this.toastError(transaction);
                onTransactionComplete(ctx);
            }

            @Override
            public void onContentTypeReceived(
                    final Pin ctx, String contentType)
                    throws Exception {
                //  ignore contentType now
            }};
    }
    
    private void completeBlob(final Pin pin, final Blob blob) {
        if (blob != null) {
            if (this._pins.contains(pin)) {
                // Each live pin unpacks into its own folder from getLiveResPath; a null folder
                // means no storage, and the result is dropped without finishing.
                final String resFolder = FilePathHelper.getLiveResPath(_context, pin.getPinid());
                if (null != resFolder) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("live res downloaded ,writing to disk...");
                    }
                    // Only a successful unzip records the folder as the file path; on failure the
                    // pin keeps no path, so isDownloaded stays false and start can try again.
                    if (unzipToDisk(resFolder, blob)) {
                        onDownloadFinish(pin, resFolder);
                    } else {
                        LOG.warn("error when un-zip to folder {}", resFolder);
                    }
                }
            }
        }
    }
    
    /**
     * Returns false if making the folder or unzipping throws. The stream is closed in every case,
     * and an error on close is printed without changing the result.
     */
    private static boolean unzipToDisk(final String resFolder, final Blob blob) {
        final InputStream is = blob.genInputStream();
        try {
            FileUtil.makeDir(resFolder);
            ZipUtil.UnZipFolder(is, resFolder);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }
	
	/**
	 * getOrCreateDownloadItem supplies the stored percent, so a pin started again after pause
	 * reports its last known progress, while a new pin gets a fresh item.
	 */
	private void onRealStart(final Pin pin) {
		_downloadListeners.visit(new VisitorCallback<DownloadListener>() {
			@Override
			public void visit(DownloadListener obj) {
				obj.onStarted(pin, getOrCreateDownloadItem(pin).percent);
			}
		});
	}

	/**
	 * Stored progress is updated only for pins still in _pins, but listeners are notified in every
	 * case.
	 */
	private void onProgressChange(final Pin pin, final float percent) {
		if (_pins.contains(pin)) {
			refreshProgress(pin, percent);
		}
		_downloadListeners.visit(new VisitorCallback<DownloadListener>() {
			@Override
			public void visit(DownloadListener obj) {
				obj.onProgress(pin, percent);
			}
		});
	}

	/**
	 * The path is set before progress reaches 1.0. The download counter and a record write follow,
	 * and the write runs on the I/O loop after a delay of 100.
	 */
	private void onDownloadFinish(final Pin pin, final String path) {
        refreshPath(pin, path);
        refreshProgress(pin, 1.0f);
		_counter.add(pin);
		asyncPersistList();
		ToastUtil.show(new ToastUtil.ToastParams(_context.getString(R.string.collect_done)));
	}
	
	/**
	 * Shows the network error only while the transaction is still registered; a task already
	 * removed by pause fails silently.
	 */
	private void toastError(final Detachable transaction) {
		if (_downloadTasks.containsValue(transaction)) {
			ToastUtil.show(new ToastUtil.ToastParams(_context.getString(R.string.download_error_net)));
		}
	}
	
	/**
	 * Runs on success and failure alike, so a listener's onFinish does not mean a file was saved;
	 * isDownloaded tells that.
	 */
	private void onTransactionComplete(final Pin pin) {
    	_downloadTasks.remove(genTaskKey(pin));
    	_downloadListeners.visit(new VisitorCallback<DownloadListener>() {
			@Override
			public void visit(DownloadListener obj) {
				obj.onFinish(pin);
			}
    	});
	}
	
    protected void refreshProgress(final Pin pin, float percent) {
    	getOrCreateDownloadItem(pin).percent = percent;
    }
    
    private void refreshPath(final Pin key, String path) {
        getOrCreateDownloadItem(key).fileName = path;
    }

    /**
     * Synchronized because persistList, running on the I/O loop, reads _status under the same
     * lock.
     */
    private synchronized DownloadItem getOrCreateDownloadItem(final Pin pin) {
        DownloadItem item = _status.get(pin.getPinid());
        if (item == null) {
            item = new DownloadItem();
            _status.put(pin.getPinid(), item);
        }
        
        return item;
    }

    /**
     * Returns null for unknown pins and for pins whose download has not finished; otherwise it
     * holds the bitmap's persisted file for ordinary pins and the unpacked folder for live ones.
     */
    public String getFilePath(final Pin pin) {
    	DownloadItem item = _status.get(pin.getPinid());
        return item != null ? item.fileName : null;
    }
    
    public Float getProgress(final Pin pin) {
        DownloadItem item = _status.get(pin.getPinid());
        return item != null ? item.percent : null;
    }
    
    /**
     * Returns the internal list itself, so callers see later changes, and any change they make
     * alters what is persisted.
     */
    public List<Pin> getAllPins() {
    	return _pins;
    }
    
    /**
     * Skips a pin already in the list, so starting it again or reloading the record never
     * duplicates it.
     */
    private synchronized void add(final Pin key) {
    	if (!_pins.contains(key)) {
    		_pins.add(key);
    	}
    }
    
	public boolean isDownloading(final Pin pin) {
		return _downloadTasks.get(genTaskKey(pin)) != null;
	}
	
	public boolean isDownloaded(final Pin pin) {
		return getFilePath(pin) != null;
	}
    
    /**
     * Detaches every running task, then writes the record synchronously so the file matches the
     * state at shutdown.
     */
    public void onDestroy() {
        this.cancelAll();
    	persistList();
    }
    
    private void cancelAll() {
    	Collection<Detachable> values = _downloadTasks.values();
    	
    	if (values != null) {
    		Iterator<Detachable> iter = values.iterator();
    		while (iter.hasNext()) {
    			Detachable trans = iter.next();
    			try {
					trans.detach();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    	// Clearing after the loop removes the entries of every detached task, so isDownloading
    	// turns false for all pins.
    	_downloadTasks.clear();
    }
    
    private void asyncPersistList() {
    	// Runs persistList on the I/O loop after a delay of 100, keeping the file write off the UI
    	// loop.
    	_ioLoop.schedule(new Runnable(){
			@Override
			public void run() {
				persistList();
			}}, 100);
    }
	
	private void initListFromPersist() {
		
		final String fileName = FilePathHelper.getDownRecFile(_context);
		if (fileName == null) {
			LOG.warn("initListFromPersist---cancel : storage unable");
			return;
		}
		
		// A missing or empty record leaves the list and status as they are.
		String record = com.huaban.bizhi.util.FileUtil.readFile(fileName);
        if (record != null && record.length() > 0) {
        	// Parsing happens here on the I/O loop; only the merge is posted to the UI loop.
        	final List<DownloadPersist> dPersists = JSON.parseArray(record, DownloadPersist.class);
        	// merged on the UI loop, like every other change of _pins and _status
        	_uiloop.submit(new Runnable() {
        		@Override
        		public void run() {
        			unBoxDownloadList(dPersists);
        		}});
        }
	}
	
	/**
	 * add skips pins already listed, but the persisted status always overwrites any entry with
	 * that id, including one created by a download started before loading finished.
	 */
	private synchronized void unBoxDownloadList(List<DownloadPersist> dPersists) {
		if (dPersists == null || dPersists.size() == 0) {
			return;
		}
		
		for (DownloadPersist dPersist: dPersists) {
			Pin pin = dPersist.pinInfo;
			this.add(pin);
			_status.put(pin.getPinid(), dPersist.status);
		}
	}
	
	private synchronized void persistList() {

		final String fileName = FilePathHelper.getDownRecFile(_context);
			
		if (fileName == null) {
			LOG.warn("persistList---cancel : storage unable");
			return;
		}
		// An empty _pins gives null, and the record file is then deleted instead of being written
		// as an empty array.
		List<DownloadPersist> dPersists = boxDownloadList();
		if (dPersists == null) {
			com.huaban.bizhi.util.FileUtil.deleteFile(fileName);
		}
		else {
			com.huaban.bizhi.util.FileUtil.writeFile(fileName, JSON.toJSONString(dPersists), false);
		}
	}
	
	private List<DownloadPersist> boxDownloadList() {
		List<DownloadPersist> dPersist;
		if (_pins.size() == 0) {
			dPersist = null;
		}
		else {
			dPersist = new ArrayList<DownloadPersist>(_pins.size());
			for (Pin pin: _pins) {
				// The status may be null for a pin that was added but never reported progress; it
				// is boxed as null.
				DownloadPersist persist = new DownloadPersist(pin, this._status.get(pin.getPinid()));
				dPersist.add(persist);
			}
		}
		return dPersist;
	}
}
