/*
 * Dispatches events by reflection to every registered object: post walks the subscriber list,
 * deliver scans each subscriber's public methods for a one-parameter onEvent or onEventMainThread
 * that the event is an instance of, and invoke makes the call. postSticky also keeps the latest
 * event of each exact class, and registerSticky replays these to a newcomer right after adding it.
 * All callers share the one instance from getDefault.
 */
package com.ralravel.zalo.zalosdk.core.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event to the public one-argument methods of the registered objects that
 * accept it: onEvent on the posting thread, onEventMainThread on the main thread. Subscriber
 * classes need not be public. A handler's exception is logged and does not reach the poster.
 */
public class EventBus {
	private static final EventBus defaultInstance = new EventBus();

	/**
	 * Copy-on-write, so a handler may register or unregister while post is iterating; the loop
	 * sees the list as it was when it began. addIfAbsent keeps one entry per object, compared by
	 * equals.
	 */
	private final CopyOnWriteArrayList<Object> subscribers = new CopyOnWriteArrayList<Object>();
	/**
	 * Keyed by the event's runtime class, so a second postSticky of the same class replaces the
	 * first.
	 */
	private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<Class<?>, Object>();

	public static EventBus getDefault() {
		return defaultInstance;
	}

	public void register(Object subscriber) {
		subscribers.addIfAbsent(subscriber);
	}

	/**
	 * Registers, then delivers the last sticky event of each type the subscriber accepts.
	 */
	public void registerSticky(Object subscriber) {
		register(subscriber);
		for (Object event : stickyEvents.values()) {
			deliver(subscriber, event);
		}
	}

	public void unregister(Object subscriber) {
		subscribers.remove(subscriber);
	}

	public void post(Object event) {
		for (Object subscriber : subscribers) {
			deliver(subscriber, event);
		}
	}

	/**
	 * Posts, and keeps the event for those who register sticky later.
	 */
	public void postSticky(Object event) {
		stickyEvents.put(event.getClass(), event);
		post(event);
	}

	private void deliver(final Object subscriber, final Object event) {
		for (final Method method : subscriber.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// isInstance lets a method taking a supertype receive its subtypes, so one event can
			// reach several methods of one subscriber; a null event matches none.
			if (types.length != 1 || !types[0].isInstance(event))
				continue;

			if ("onEvent".equals(method.getName())) {
				invoke(method, subscriber, event);
			} else if ("onEventMainThread".equals(method.getName())) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					invoke(method, subscriber, event);
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							invoke(method, subscriber, event);
						}
					});
				}
			}
		}
	}

	private static void invoke(Method method, Object subscriber, Object event) {
		try {
			method.setAccessible(true);
			method.invoke(subscriber, event);
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
