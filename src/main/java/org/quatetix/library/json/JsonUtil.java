/*
 * Converts JSON to objects and back through one shared Gson instance; the Type overload serves
 * generic targets such as a List of models.
 */
package org.quatetix.library.json;

import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * JSON to models and back, on gson.
 */
public class JsonUtil {

	private static final Gson GSON = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return GSON.fromJson(json, cls);
	}

	public static <T> T fromJson(String json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}
}
