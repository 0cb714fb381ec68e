// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): stores plain objects in SQLite, one table per class (its simple name), made
// on first use. Every non-static, non-transient field without @NoColumn whose type is a number,
// boolean, char, String, byte[], java.util.Date or an enum is a column; fields of other types are
// not stored. @Column(pk = true) marks the primary key, generated on save. Values always go in as
// SQL parameters. Thread-safe: the app calls it from UI and network threads.
package net.duohuo.dhroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.duohuo.dhroid.Dhroid;
import net.duohuo.dhroid.db.ann.Column;
import net.duohuo.dhroid.db.ann.NoColumn;

public class DhDB implements Closeable {
	private static final Pattern FIELD_REF = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	private SQLiteDatabase db;
	private final Map<Class<?>, Table> tables = new HashMap<>();

	/** Opens (or creates) the database {@code name} in the context given to Dhroid.init. */
	public synchronized void init(String name, int version) {
		Context context = Dhroid.getContext();
		if (context == null) {
			throw new IllegalStateException("DhDB.init: call Dhroid.init(Context) first");
		}
		if (db != null && db.isOpen()) {
			db.close();
		}
		tables.clear();
		db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		if (db.getVersion() != version) {
			db.setVersion(version);
		}
	}

	/** Closes the database (IocContainer does it when Dhroid.init drops the shared instances). */
	@Override
	public synchronized void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = null;
		tables.clear();
	}

	/** Every stored object of the class, in insertion order, in a new mutable list. */
	public synchronized <T> List<T> queryAll(Class<T> type) {
		return queryList(type, null);
	}

	/**
	 * The stored objects matching {@code where}, an SQL condition in which ":field" names the
	 * column of that field and each "?" takes the next of {@code args}, in insertion order.
	 */
	public synchronized <T> List<T> queryList(Class<T> type, String where, Object... args) {
		Table table = table(type);
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(table.name));
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(resolveFields(table, where));
		}
		sql.append(" ORDER BY rowid");
		final Object[] bindArgs = args == null ? new Object[0] : args;
		Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver,
					String editTable, SQLiteQuery query) {
				for (int i = 0; i < bindArgs.length; i++) {
					bind(query, i + 1, bindArgs[i]);
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql.toString(), null, null);
		List<T> result = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				result.add(read(table, type, cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Inserts the object. When its primary key is unset, the key the database generates is written
	 * back into it; when set, a row with that key is replaced.
	 */
	public synchronized void save(Object obj) {
		Table table = table(obj.getClass());
		Object key = table.pk == null ? null : get(table.pk.field, obj);
		boolean keySet = isSet(key);
		ContentValues values = values(table, obj, keySet);
		String nullColumnHack = table.pk != null ? quote(table.pk.name) : null;
		if (values.size() == 0 && nullColumnHack == null) {
			nullColumnHack = quote(table.columns.isEmpty() ? "_empty" : table.columns.get(0).name);
		}
		if (keySet) {
			db.insertWithOnConflict(quote(table.name), nullColumnHack, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			return;
		}
		long rowId = db.insert(quote(table.name), nullColumnHack, values);
		if (rowId != -1 && table.pk != null) {
			setKey(table.pk.field, obj, rowId);
		}
	}

	/** Rewrites the row with the object's primary key; does nothing when the key is unset. */
	public synchronized void update(Object obj) {
		Table table = table(obj.getClass());
		if (table.pk == null) {
			return;
		}
		Object key = get(table.pk.field, obj);
		if (!isSet(key)) {
			return;
		}
		ContentValues values = values(table, obj, false);
		if (values.size() == 0) {
			return;
		}
		db.update(quote(table.name), values, quote(table.pk.name) + " = ?",
				new String[] { String.valueOf(key) });
	}

	/** Deletes the row with the object's primary key; does nothing when the key is unset. */
	public synchronized void delete(Object obj) {
		Table table = table(obj.getClass());
		if (table.pk == null) {
			return;
		}
		Object key = get(table.pk.field, obj);
		if (!isSet(key)) {
			return;
		}
		db.delete(quote(table.name), quote(table.pk.name) + " = ?",
				new String[] { String.valueOf(key) });
	}

	/** Deletes every row of the class's table. */
	public synchronized void deleteAll(Class<?> type) {
		Table table = table(type);
		db.delete(quote(table.name), null, null);
	}

	// ---- tables and columns ----

	private enum Kind {
		INTEGER, BOOLEAN, REAL, TEXT, CHAR, BLOB, DATE, ENUM
	}

	private static final class Col {
		final Field field;
		final String name;
		final Kind kind;

		Col(Field field, String name, Kind kind) {
			this.field = field;
			this.name = name;
			this.kind = kind;
		}

		String sqlType() {
			switch (kind) {
			case INTEGER:
			case BOOLEAN:
			case DATE:
				return "INTEGER";
			case REAL:
				return "REAL";
			case BLOB:
				return "BLOB";
			default:
				return "TEXT";
			}
		}
	}

	private static final class Table {
		final String name;
		final List<Col> columns = new ArrayList<>(); // without the pk
		Col pk;

		Table(String name) {
			this.name = name;
		}

		Col find(String ref) {
			if (pk != null && (pk.field.getName().equals(ref) || pk.name.equals(ref))) {
				return pk;
			}
			for (Col c : columns) {
				if (c.field.getName().equals(ref)) {
					return c;
				}
			}
			for (Col c : columns) {
				if (c.name.equals(ref)) {
					return c;
				}
			}
			return null;
		}
	}

	private Table table(Class<?> type) {
		if (db == null) {
			throw new IllegalStateException("DhDB.init was not called");
		}
		Table table = tables.get(type);
		if (table != null) {
			return table;
		}
		table = describe(type);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(quote(table.name)).append(" (");
		boolean first = true;
		if (table.pk != null) {
			sql.append(quote(table.pk.name)).append(' ').append(table.pk.sqlType())
					.append(" PRIMARY KEY");
			if (table.pk.kind == Kind.INTEGER) {
				sql.append(" AUTOINCREMENT");
			}
			first = false;
		}
		for (Col c : table.columns) {
			if (!first) {
				sql.append(", ");
			}
			sql.append(quote(c.name)).append(' ').append(c.sqlType());
			first = false;
		}
		if (first) {
			// A class without any stored field still gets a table.
			sql.append("\"_empty\" INTEGER");
		}
		sql.append(')');
		db.execSQL(sql.toString());
		tables.put(type, table);
		return table;
	}

	private static Table describe(Class<?> type) {
		Table table = new Table(type.getSimpleName());
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		Set<String> names = new HashSet<>();
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| field.isAnnotationPresent(NoColumn.class)) {
					continue;
				}
				Kind kind = kindOf(field.getType());
				if (kind == null) {
					continue; // a type SQLite cannot hold: not stored
				}
				Column ann = field.getAnnotation(Column.class);
				String name = ann != null && ann.name().length() > 0 ? ann.name() : field.getName();
				if (!names.add(name)) {
					continue;
				}
				field.setAccessible(true);
				Col col = new Col(field, name, kind);
				if (ann != null && ann.pk() && table.pk == null) {
					table.pk = col;
				} else {
					table.columns.add(col);
				}
			}
		}
		return table;
	}

	private static Kind kindOf(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
			return Kind.INTEGER;
		}
		if (t == boolean.class || t == Boolean.class) {
			return Kind.BOOLEAN;
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return Kind.REAL;
		}
		if (t == String.class) {
			return Kind.TEXT;
		}
		if (t == char.class || t == Character.class) {
			return Kind.CHAR;
		}
		if (t == byte[].class) {
			return Kind.BLOB;
		}
		if (Date.class.isAssignableFrom(t)) {
			return Kind.DATE;
		}
		if (t.isEnum()) {
			return Kind.ENUM;
		}
		return null;
	}

	// ---- values ----

	private static boolean isSet(Object key) {
		if (key == null) {
			return false;
		}
		if (key instanceof Number) {
			return ((Number) key).longValue() != 0;
		}
		return true;
	}

	private static Object get(Field field, Object obj) {
		try {
			return field.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object obj, Object value) {
		try {
			field.set(obj, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setKey(Field field, Object obj, long id) {
		Class<?> t = field.getType();
		if (t == Long.class || t == long.class) {
			set(field, obj, id);
		} else if (t == Integer.class || t == int.class) {
			set(field, obj, (int) id);
		} else if (t == Short.class || t == short.class) {
			set(field, obj, (short) id);
		} else if (t == Byte.class || t == byte.class) {
			set(field, obj, (byte) id);
		}
	}

	private static ContentValues values(Table table, Object obj, boolean withKey) {
		ContentValues values = new ContentValues();
		if (withKey && table.pk != null) {
			put(values, table.pk, get(table.pk.field, obj));
		}
		for (Col c : table.columns) {
			put(values, c, get(c.field, obj));
		}
		return values;
	}

	/** Keys are quoted column names: ContentValues keys go into the SQL text as they are. */
	private static void put(ContentValues values, Col c, Object v) {
		String key = quote(c.name);
		if (v == null) {
			values.putNull(key);
			return;
		}
		switch (c.kind) {
		case INTEGER:
			values.put(key, ((Number) v).longValue());
			break;
		case BOOLEAN:
			values.put(key, ((Boolean) v) ? 1L : 0L);
			break;
		case REAL:
			values.put(key, ((Number) v).doubleValue());
			break;
		case BLOB:
			values.put(key, (byte[]) v);
			break;
		case DATE:
			values.put(key, ((Date) v).getTime());
			break;
		case ENUM:
			values.put(key, ((Enum<?>) v).name());
			break;
		default:
			values.put(key, String.valueOf(v));
			break;
		}
	}

	private <T> T read(Table table, Class<T> type, Cursor cursor) {
		T obj;
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			obj = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("DhDB: cannot create " + type.getName(), e);
		}
		if (table.pk != null) {
			readColumn(table.pk, obj, cursor);
		}
		for (Col c : table.columns) {
			readColumn(c, obj, cursor);
		}
		return obj;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void readColumn(Col c, Object obj, Cursor cursor) {
		int i = cursor.getColumnIndex(c.name);
		if (i < 0) {
			return;
		}
		Class<?> t = c.field.getType();
		if (cursor.isNull(i)) {
			if (!t.isPrimitive()) {
				set(c.field, obj, null);
			}
			return;
		}
		Object v;
		if (t == int.class || t == Integer.class) {
			v = cursor.getInt(i);
		} else if (t == long.class || t == Long.class) {
			v = cursor.getLong(i);
		} else if (t == short.class || t == Short.class) {
			v = cursor.getShort(i);
		} else if (t == byte.class || t == Byte.class) {
			v = (byte) cursor.getInt(i);
		} else if (t == boolean.class || t == Boolean.class) {
			v = cursor.getLong(i) != 0;
		} else if (t == double.class || t == Double.class) {
			v = cursor.getDouble(i);
		} else if (t == float.class || t == Float.class) {
			v = cursor.getFloat(i);
		} else if (t == String.class) {
			v = cursor.getString(i);
		} else if (t == char.class || t == Character.class) {
			String s = cursor.getString(i);
			if (s.isEmpty()) {
				return;
			}
			v = s.charAt(0);
		} else if (t == byte[].class) {
			v = cursor.getBlob(i);
		} else if (c.kind == Kind.DATE) {
			v = new Date(cursor.getLong(i));
		} else if (c.kind == Kind.ENUM) {
			try {
				v = Enum.valueOf((Class) t, cursor.getString(i));
			} catch (IllegalArgumentException e) {
				return;
			}
		} else {
			return;
		}
		set(c.field, obj, v);
	}

	// ---- SQL text ----

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/** Replaces each ":field" with the quoted name of that field's column. */
	private static String resolveFields(Table table, String where) {
		Matcher m = FIELD_REF.matcher(where);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Col c = table.find(m.group(1));
			String column = c != null ? c.name : m.group(1);
			m.appendReplacement(out, Matcher.quoteReplacement(quote(column)));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static void bind(SQLiteQuery query, int index, Object arg) {
		if (arg == null) {
			query.bindNull(index);
		} else if (arg instanceof Boolean) {
			query.bindLong(index, ((Boolean) arg) ? 1 : 0);
		} else if (arg instanceof Double || arg instanceof Float) {
			query.bindDouble(index, ((Number) arg).doubleValue());
		} else if (arg instanceof Number) {
			query.bindLong(index, ((Number) arg).longValue());
		} else if (arg instanceof byte[]) {
			query.bindBlob(index, (byte[]) arg);
		} else if (arg instanceof Date) {
			query.bindLong(index, ((Date) arg).getTime());
		} else if (arg instanceof Enum) {
			query.bindString(index, ((Enum<?>) arg).name());
		} else {
			query.bindString(index, String.valueOf(arg));
		}
	}
}
