package and.dev.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Memory cache of SharedPreferences files, keyed by file name. Reads use only the cache. Writes
 * update the cache and are then saved on one background thread.
 */
public class Prefs {

	/**
	 * Concurrent map, because each file is loaded on its own thread.
	 */
	private static final Map<String, CachedPref> cachedPrefs = new ConcurrentHashMap<String, CachedPref>();
	private Context mContext;
	private static final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();
	private static final RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			try {
				GeneralInfo.log("execution rejected!!");
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	};	
	/**
	 * One core thread and one maximum thread with an unbounded queue: writes run one at a time, in
	 * the order they were submitted. With core equal to max, the keep-alive has no effect.
	 */
	private final static ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 20000L, TimeUnit.MICROSECONDS, mWorkQueue, rejectedExecutionHandler);
	private static boolean loaded = false;

	public Prefs(Context context){
		try {
			mContext = context;
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	void loadAll(){
		try {
			// Starts one loader thread per file and returns before any file is loaded.
			String []prefs = mContext.getResources().getStringArray(R.array.prefsLabels);
			for(String pref_name:prefs){
				loadPrefs(pref_name);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * Until this thread has finished, the getters return their defaults and put() for this file
	 * does nothing.
	 */
	Prefs loadPrefs(final String name) {
		try {
			new Thread(){
				public void run(){
					try {
						long time = System.currentTimeMillis();
						SharedPreferences sharedPreferences = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
						Map<String,?> map = sharedPreferences.getAll();
						cachedPrefs.put(name, new CachedPref(sharedPreferences, map));
						if(Policy.debugData >= 1){
							GeneralInfo.log("time to load sharedPreferences: " + name + " " + (System.currentTimeMillis() - time));
						}
						 // Each loader checks once it is done. The last one to finish sends
						 // ACTION_PREFS_LOADED.
						 checkIfPrefsAreLoaded(mContext);
					} catch (Exception e) {
						ExceptionTracker.log(e);
					}
				}
			}.start();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return this;
	}
	
	/**
	 * Synchronized, with loaded set once, so ACTION_PREFS_LOADED is sent at most once.
	 */
	static synchronized void checkIfPrefsAreLoaded(Context mContext){
		try {
			if(loaded){
				 return;
			}
			String []prefs = mContext.getResources().getStringArray(R.array.prefsLabels);
			for(String pref:prefs){
				if(!isLoaded(pref)){
					return;
				}
			}
			loaded = true;
			CellService.start(mContext, "and.dev.cell.ACTION_PREFS_LOADED");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	/**
	 * 
	 * @param Pref - name of shared preference
	 * @return true if this preference has been loaded already into memory. 
	 */
	public static boolean isLoaded(String Pref) {
		boolean result = false;
		try {
			result = cachedPrefs.containsKey(Pref);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return result;
	}
	
	/**
	 * Overloads without a file name use the "Preferencepx" file.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		try {
			return getBoolean("Preferencepx", key, defaultValue);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static boolean getBoolean(String Pref, String key, boolean defaultValue) {
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			if(cachedPref !=null){
				Object result = cachedPref.map.get(key);
				if(result!=null){
					// A value of another type throws inside the cast, before the assignment, so
					// the given default is returned.
					defaultValue = (Boolean)result;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		try {
			return getInt("Preferencepx", key, defaultValue);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static int getInt(String Pref, String key, int defaultValue) {
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			if(cachedPref !=null){
				Object result = cachedPref.map.get(key);
				if(result!=null){
					// A Long stored under this key also gives the default instead of being
					// converted.
					defaultValue = (Integer)result;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static String getString(String key, String defaultValue) {
		try {
			return getString("Preferencepx", key, defaultValue);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static String getString(String Pref, String key, String defaultValue) {
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			if(cachedPref !=null){
				Object result = cachedPref.map.get(key);
				if(result!=null){
					defaultValue = (String)result;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static long getLong(String key, long defaultValue) {
		try {
			return getLong("Preferencepx", key, defaultValue);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static long getLong(String Pref, String key, long defaultValue) {
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			if(cachedPref !=null){
				Object result = cachedPref.map.get(key);
				if(result!=null){
					defaultValue = (Long)result;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	public static float getFloat(String Pref, String key, float defaultValue) {
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			if(cachedPref !=null){
				Object result = cachedPref.map.get(key);
				if(result!=null){
					defaultValue = (Float)result;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return defaultValue;
	}

	/**
	 * Returns the cached map itself, or null if the file is not loaded.
	 */
	static Map<String, ?> getAll(String Pref) {
		Map<String,?>map = null;
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			if(cachedPref!=null){
				map = cachedPref.map;
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return map;
	}

	/**
	 * The cache is emptied at once; the file is emptied on the writer thread, after earlier
	 * writes. Does nothing if the file was not loaded.
	 */
	public static void clear(final String name) {
		try {
			final CachedPref cachedPref = cachedPrefs.get(name);
			if(cachedPref!=null){
				cachedPref.map.clear();
				mThreadPoolExecutor.execute(new Runnable(){
					@SuppressLint("ApplySharedPref")
					public void run(){
						try {
							SharedPreferences prefs = cachedPref.prefs;
							prefs.edit().clear().commit();
						} catch (Exception e) {
							ExceptionTracker.log(e);
						}
					}
				});
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public static void put(String key, Object value) {
		try {
			put("Preferencepx", key, value);
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	/**
	 * 
	 * @param Pref
	 * @param key
	 * @param value
	 * must be Boolean, Long, String, Float or Integer
	 */
	public static void put(String Pref, final String key, final Object value) {
		try {
			CachedPref cachedPref = cachedPrefs.get(Pref);
			// If the file is not loaded yet, the value is neither cached nor saved.
			if(cachedPref !=null){
				final CachedPref cachedPref2 = cachedPref;
				((Map) cachedPref.map).put(key, value);
				// Execute the runnable in a background thread
				// but there should only be one background thread put in. no concurrency
				// issues with background threads putting stuff!
				Runnable runnable = new Runnable() {
				    @SuppressLint("ApplySharedPref")
					public void run() {
				    	try {
							SharedPreferences prefs = cachedPref2.prefs;
			    			//cast to actual type if necessary
							if(value instanceof Boolean){
					    		// commit() writes synchronously, which is fine here because it
					    		// blocks only the single writer thread.
					    		prefs.edit().putBoolean(key, (Boolean)value)
					    		.commit();
					    		if(Policy.debugData >= 20)GeneralInfo.log("putting boolean in sharedPreferences!");
					    		return;
							}
							if(value instanceof String){
								prefs.edit().putString(key, (String)value).commit();
								if(Policy.debugData >= 20)GeneralInfo.log("putting String in sharedPreferences!");
								return;
							}
							if(value instanceof Integer){
								prefs.edit().putInt(key, (Integer)value).commit();
								if(Policy.debugData >= 20)GeneralInfo.log("putting Integer in sharedPreferences!");
								return;
							}
							if(value instanceof Long){
								prefs.edit().putLong(key, (Long)value).commit(); 
								if(Policy.debugData >= 20)GeneralInfo.log("putting Long in sharedPreferences");
								return;
							}
							if(value instanceof Float){
								prefs.edit().putFloat(key, (Float)value).commit();
								if(Policy.debugData >= 20)GeneralInfo.log("putting Float in sharedPreferences");
								return;
							}
				    	} catch (Exception e) {
							ExceptionTracker.log(e);
						}
				    }
				};

				// A value that is not one of the five listed types stays only in the cache and is
				// never saved.
				mThreadPoolExecutor.execute(runnable);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
	
	public static void printStats(){
		try {
			GeneralInfo.log("called printStats");
			// Wall-clock time, used only to time the log call.
			long uptime = System.currentTimeMillis();
			GeneralInfo.log("largest pool size:" + mThreadPoolExecutor.getLargestPoolSize() + " completed task count:" + mThreadPoolExecutor.getCompletedTaskCount() + " time to get stats:" + (System.currentTimeMillis()-uptime) + " ms");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

}
