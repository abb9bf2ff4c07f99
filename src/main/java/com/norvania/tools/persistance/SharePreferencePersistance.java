/*
 * Keeps a list of records as one JSON array string under a single key in a private
 * SharedPreferences file. Map records go in and out directly. Beans are flattened to maps of their
 * public, non-static, non-final String and primitive fields, and rebuilt from maps by reflection.
 * A save replaces the whole array. Unreadable data restores as an empty list, never a partial one.
 */
package com.norvania.tools.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a list of records in the SharedPreferences file named 'fileName'. Beans are stored by
 * their public String and primitive fields; a save replaces what was stored before.
 */
public class SharePreferencePersistance extends BasePersistance {

	/**
	 * Every record of a file lives under this one key.
	 */
	private static final String KEY_DATA = "data";

	@Override
	public boolean save(Context context, String fileName, List<Map<String, Object>> datas) {
		JSONArray array = new JSONArray();
		for (Map<String, Object> data : datas) {
			array.put(new JSONObject(data));
		}
		// `commit` writes synchronously and returns whether the write succeeded.
		return getPreferences(context, fileName).edit().putString(KEY_DATA, array.toString()).commit();
	}

	@Override
	public boolean save(Context context, String fileName, List<?> objects, Object... datas) {
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		try {
			for (Object object : objects) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (Field field : getStoredFields(object.getClass())) {
					// `field.get` boxes primitive values, so `JSONObject` stores them as numbers
					// or booleans.
					map.put(field.getName(), field.get(object));
				}
				maps.add(map);
			}
		} catch (IllegalAccessException e) {
			// When one field can't be read, nothing is written.
			return false;
		}
		return save(context, fileName, maps);
	}

	@Override
	public List<Map<String, Object>> restore(Context context, String fileName, Object... datas) {
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		try {
			// A file with no data yields `"[]"`, so the result is an empty list rather than an
			// error.
			JSONArray array = new JSONArray(getPreferences(context, fileName).getString(KEY_DATA, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					map.put(key, object.get(key));
				}
				maps.add(map);
			}
		} catch (JSONException e) {
			// A parse error partway through discards the records already read.
			maps.clear();
		}
		return maps;
	}

	@Override
	public <T> List<T> restore(Context context, String fileName, Class<T> beanClass, Object... datas) {
		List<T> beans = new ArrayList<T>();
		try {
			for (Map<String, Object> map : restore(context, fileName, datas)) {
				// The bean class needs an accessible no-argument constructor. Otherwise the list
				// comes back empty.
				T bean = beanClass.newInstance();
				for (Field field : getStoredFields(beanClass)) {
					Object value = map.get(field.getName());
					// Missing or JSON null values leave the field at its constructor default.
					if (value != null && value != JSONObject.NULL) {
						field.set(bean, toFieldType(field.getType(), value));
					}
				}
				beans.add(bean);
			}
		} catch (InstantiationException e) {
			beans.clear();
		} catch (IllegalAccessException e) {
			beans.clear();
		}
		return beans;
	}

	@Override
	public boolean isFileExist(Context context, String fileName) {
		return getPreferences(context, fileName).contains(KEY_DATA);
	}

	private SharedPreferences getPreferences(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * `getFields` returns only public fields, inherited ones included.
	 */
	private List<Field> getStoredFields(Class<?> beanClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : beanClass.getFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
					&& (field.getType().isPrimitive() || field.getType() == String.class)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Parsed JSON numbers may come back as a different `Number` type than the field's. Each is
	 * narrowed to the field's type: for example, a `Double` of 3.0 becomes an `int` of 3. Booleans
	 * go through their text form.
	 */
	private Object toFieldType(Class<?> type, Object value) {
		if (type == String.class) {
			return value.toString();
		} else if (type == boolean.class) {
			return Boolean.valueOf(value.toString());
		} else if (type == char.class) {
			return value.toString().charAt(0);
		}
		Number number = (Number) value;
		if (type == int.class) {
			return number.intValue();
		} else if (type == long.class) {
			return number.longValue();
		} else if (type == float.class) {
			return number.floatValue();
		} else if (type == double.class) {
			return number.doubleValue();
		} else if (type == short.class) {
			return number.shortValue();
		}
		// `byte` is the only primitive type left at this point.
		return number.byteValue();
	}
}
