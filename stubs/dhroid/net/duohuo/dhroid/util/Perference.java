// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): a settings object whose subclass's public fields (String, int, long,
// boolean, float) load() reads from and commit() writes to SharedPreferences named after the
// subclass and the account ("AndroidPerference_user").
package net.duohuo.dhroid.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.Dhroid;

public class Perference {
	/** Chooses the preferences file; set it before load() and commit(). */
	public String account;

	/** Sets each field that has a saved value; fields with none keep their current value. */
	public synchronized void load() {
		SharedPreferences sp = prefs();
		for (Field f : fields()) {
			String key = f.getName();
			if (!sp.contains(key)) {
				continue;
			}
			Class<?> t = f.getType();
			try {
				if (t == String.class) {
					f.set(this, sp.getString(key, null));
				} else if (t == int.class || t == Integer.class) {
					f.set(this, sp.getInt(key, 0));
				} else if (t == long.class || t == Long.class) {
					f.set(this, sp.getLong(key, 0L));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(this, sp.getBoolean(key, false));
				} else if (t == float.class || t == Float.class) {
					f.set(this, sp.getFloat(key, 0f));
				}
			} catch (ClassCastException | IllegalAccessException e) {
				// A value saved under another type: keep the field as it is.
			}
		}
	}

	/** Writes every field (a null one removes its saved value), synchronously. */
	public synchronized void commit() {
		SharedPreferences.Editor editor = prefs().edit();
		for (Field f : fields()) {
			String key = f.getName();
			Object v;
			try {
				v = f.get(this);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (v == null) {
				editor.remove(key);
			} else if (v instanceof String) {
				editor.putString(key, (String) v);
			} else if (v instanceof Integer) {
				editor.putInt(key, (Integer) v);
			} else if (v instanceof Long) {
				editor.putLong(key, (Long) v);
			} else if (v instanceof Boolean) {
				editor.putBoolean(key, (Boolean) v);
			} else if (v instanceof Float) {
				editor.putFloat(key, (Float) v);
			}
		}
		editor.commit();
	}

	private SharedPreferences prefs() {
		Context context = Dhroid.getContext();
		if (context == null) {
			throw new IllegalStateException("Perference: call Dhroid.init(Context) first");
		}
		String name = getClass().getSimpleName() + (account != null ? "_" + account : "");
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The public instance fields declared below Perference (account itself excluded). */
	private List<Field> fields() {
		List<Field> result = new ArrayList<>();
		for (Class<?> c = getClass(); c != null && c != Perference.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					result.add(f);
				}
			}
		}
		return result;
	}
}
