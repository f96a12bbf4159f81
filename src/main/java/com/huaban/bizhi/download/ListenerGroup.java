package com.huaban.bizhi.download;

import java.util.concurrent.CopyOnWriteArrayList;

/** A set of listeners; visit walks a snapshot, so add/remove during a visit is safe. */
public class ListenerGroup<T> {

	public interface VisitorCallback<T> {
		void visit(T obj);
	}

	private final CopyOnWriteArrayList<T> _listeners = new CopyOnWriteArrayList<T>();

	public void add(final T listener) {
		_listeners.addIfAbsent(listener);
	}

	public void remove(final T listener) {
		_listeners.remove(listener);
	}

	public void visit(final VisitorCallback<T> callback) {
		for (T listener : _listeners) {
			callback.visit(listener);
		}
	}
}
