package com.norvania.tools.persistance;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Base persistance tool, in order to retrieve data from the persistance file
 * normally, call {@link #save(Context, String, List)} first.
 */
public abstract class BasePersistance {
	
	/**
	 * Save data to file which name is 'fileName'.
	 */
	public abstract boolean save(final Context context, final String fileName, List<Map<String, Object>> datas);
	
	/**
	 * Save data to file which name is 'fileName'.
	 */
	public abstract boolean save(final Context context, final String fileName, List<?> objects, final Object... datas);
	
	/**
	 * If the file which name is 'fileName' has not exist, you can't restore data properly,
	 * before this method, you may save data once.
	 */
	public abstract List<Map<String, Object>> restore(final Context context, final String fileName, final Object... datas);
	
	/**
	 * If the file which name is 'fileName' has not exist, you can't restore data properly,
	 * before this method, you may save data once.
	 */
	public abstract <T> List<T> restore(final Context context, final String fileName, Class<T> beanClass, final Object... datas);
	
	/**
	 * Check the cache file which named by 'fileName' whether is exist.
	 */
	public abstract boolean isFileExist(final Context context, final String fileName);
}
