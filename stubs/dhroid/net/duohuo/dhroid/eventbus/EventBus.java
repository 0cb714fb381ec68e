// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): named events delivered to registered methods. A method registered with
// ui = true runs on the main looper (posted when fired from another thread); otherwise it runs
// on the firing thread. The method's boolean result is ignored. Thread-safe; the shared instance
// comes from IocContainer.
package net.duohuo.dhroid.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventBus {
	private static final class Listener {
		final String name;
		final Object target;
		final Method method;
		final boolean ui;

		Listener(String name, Object target, Method method, boolean ui) {
			this.name = name;
			this.target = target;
			this.method = method;
			this.ui = ui;
		}
	}

	private final Map<String, List<Listener>> listeners = new HashMap<>();
	private Handler mainHandler;

	/** Registers target.method for the event; the same target and method twice count once. */
	public synchronized void register(String name, Object target, Method method, boolean ui) {
		List<Listener> list = listeners.get(name);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(name, list);
		}
		for (Listener l : list) {
			if (l.target == target && l.method.equals(method)) {
				return;
			}
		}
		method.setAccessible(true);
		list.add(new Listener(name, target, method, ui));
	}

	/** Removes every registration of target, for all events. */
	public synchronized void unregister(Object target) {
		for (Iterator<List<Listener>> it = listeners.values().iterator(); it.hasNext();) {
			List<Listener> list = it.next();
			for (Iterator<Listener> li = list.iterator(); li.hasNext();) {
				if (li.next().target == target) {
					li.remove();
				}
			}
			if (list.isEmpty()) {
				it.remove();
			}
		}
	}

	/** Removes every registration for the event. */
	public synchronized void clearEvents(String name) {
		listeners.remove(name);
	}

	/**
	 * Calls every method registered for the event with args; an argument for a String parameter
	 * is passed as its String value.
	 */
	public void fireEvent(String name, Object... args) {
		final Object[] params = args == null ? new Object[0] : args;
		List<Listener> snapshot;
		synchronized (this) {
			List<Listener> list = listeners.get(name);
			if (list == null) {
				return;
			}
			snapshot = new ArrayList<>(list);
		}
		boolean onMain = Looper.myLooper() == Looper.getMainLooper();
		for (final Listener l : snapshot) {
			if (l.ui && !onMain) {
				mainHandler().post(new Runnable() {
					@Override
					public void run() {
						deliver(l, params);
					}
				});
			} else {
				deliver(l, params);
			}
		}
	}

	private synchronized Handler mainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	private synchronized boolean isRegistered(Listener l) {
		List<Listener> list = listeners.get(l.name);
		if (list != null) {
			for (Listener r : list) {
				if (r.target == l.target && r.method.equals(l.method)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Calls the listener unless it was unregistered (or its event cleared) in the meantime. */
	private void deliver(Listener l, Object[] args) {
		if (!isRegistered(l)) {
			return;
		}
		Class<?>[] types = l.method.getParameterTypes();
		Object[] callArgs = new Object[types.length];
		for (int i = 0; i < types.length && i < args.length; i++) {
			Object a = args[i];
			callArgs[i] = (types[i] == String.class && a != null && !(a instanceof String))
					? String.valueOf(a) : a;
		}
		try {
			l.method.invoke(l.target, callArgs);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
