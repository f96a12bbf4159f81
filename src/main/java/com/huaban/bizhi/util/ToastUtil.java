package com.huaban.bizhi.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/** Short toasts from the application context; init() is called once from the application. */
public class ToastUtil {

	private static Context _context;

	public static void init(final Context ctx) {
		_context = ctx;
	}

	public static void show(final String text) {
		show(new ToastParams(text));
	}

	public static void show(final ToastParams params) {
		if (params._ansyc && Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					doShow(params);
				}
			});
		} else {
			doShow(params);
		}
	}

	private static void doShow(final ToastParams params) {
		final Toast toast = Toast.makeText(_context, params._text, Toast.LENGTH_SHORT);
		if (params._top) {
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, FormatUtil.pixOfDip(64));
		}
		toast.show();
	}

	public static class ToastParams {

		private final String _text;
		private boolean _top;
		private boolean _ansyc;

		public ToastParams(final String text) {
			_text = text;
		}

		public ToastParams setTop(final boolean top) {
			_top = top;
			return this;
		}

		/** Set when called off the UI thread: the toast is posted to the main looper. */
		public ToastParams setAnsyc(final boolean ansyc) {
			_ansyc = ansyc;
			return this;
		}
	}
}
