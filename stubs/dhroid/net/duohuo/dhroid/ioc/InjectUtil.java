// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): fills @Inject fields from IocContainer and @InjectView fields of an Activity.
package net.duohuo.dhroid.ioc;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class InjectUtil {
	private InjectUtil() {
	}

	/** Sets every @Inject field of obj (declared in its class or any superclass). */
	public static void inject(Object obj) {
		for (Class<?> c = obj.getClass(); isOwnClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!field.isAnnotationPresent(Inject.class)) {
					continue;
				}
				Object value = IocContainer.getShare().get(field.getType());
				try {
					field.setAccessible(true);
					field.set(obj, value);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("cannot inject " + field, e);
				}
			}
		}
	}

	/**
	 * Sets every @InjectView field of the activity to the view with that id, and when click is
	 * set, makes a click on it call the activity's method of that name with the View.
	 */
	public static void injectView(final Activity activity) {
		for (Class<?> c = activity.getClass(); isOwnClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView ann = field.getAnnotation(InjectView.class);
				if (ann == null) {
					continue;
				}
				View view = activity.findViewById(ann.id());
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("cannot inject " + field, e);
				}
				if (view != null && ann.click().length() > 0) {
					final Method method = findClickMethod(activity.getClass(), ann.click());
					if (method == null) {
						throw new IllegalStateException("no method " + ann.click() + " in "
								+ activity.getClass().getName());
					}
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							invoke(method, activity, v);
						}
					});
				}
			}
		}
	}

	private static Method findClickMethod(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0].isAssignableFrom(View.class)) {
					return m;
				}
			}
		}
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
					return m;
				}
			}
		}
		return null;
	}

	private static void invoke(Method method, Object target, View v) {
		try {
			method.setAccessible(true);
			if (method.getParameterTypes().length == 0) {
				method.invoke(target);
			} else {
				method.invoke(target, v);
			}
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

	/** Framework and JDK classes hold no annotated fields: the walk stops there. */
	static boolean isOwnClass(Class<?> c) {
		if (c == null || c == Object.class) {
			return false;
		}
		String name = c.getName();
		return !(name.startsWith("android.") || name.startsWith("java.")
				|| name.startsWith("javax."));
	}
}
