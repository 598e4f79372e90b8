/*
 * Keeps settings in two JSON objects. Writes go only to the primary, and most typed reads try the
 * primary, then the fallback, then the caller's default. readJsonFile and saveToFile poll for a
 * whole-file lock every 500 ms for up to five seconds: shared for reading and exclusive for
 * writing. The nested builders wrap a JSONObject or JSONArray for assembling nested values.
 */
package jp.ralvovik.settings;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.util.JsonUtils;
import jp.ralvovik.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingStore {

	/**
	 * The only object the put methods change and saveToFile writes; getMap and getList read only
	 * this one.
	 */
	private final JSONObject primary;
	/**
	 * Consulted by getString, getBoolean, getInt and getJsonArray when the primary lacks the key
	 * or holds JSON null.
	 */
	private final JSONObject fallback;

	protected SettingStore(JSONObject primary, JSONObject fallback) {
		this.primary = primary;
		this.fallback = fallback;
	}

	/** Reads the file under a shared lock; returns null when the file does not exist. */
	protected static JSONObject readJsonFile(String tag, File file) throws IOException, JSONException {
		FileInputStream in = null;
		BufferedReader reader = null;
		FileLock lock = null;
		try {
			long start = System.currentTimeMillis();
			long spent;
			final long timeoutMax = 5 * 1000L;
			in = new FileInputStream(file);
			FileChannel channel = in.getChannel();
			// Readers share the lock with each other but wait for a writer's exclusive one. An
			// overlapping lock held in this JVM counts as a failed try. With 500 ms sleeps, about
			// eleven tries fit before the unchecked exception escapes to the caller.
			while (lock == null) {
				spent = System.currentTimeMillis() - start;
				if (spent > timeoutMax) {
					Logger.error(tag, String.format("failed to read in time [%dms].", timeoutMax));
					throw new OverlappingFileLockException();
				}
				try {
					lock = channel.tryLock(0, Long.MAX_VALUE, true);
				} catch (OverlappingFileLockException e) {
				}
				if (lock == null) {
					Logger.info(tag, "file locked at reading.");
					try {
						// noinspection BusyWait
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			}
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			try {
				String line;
				// Lines are joined without separators, which keeps JSON valid since line breaks
				// can only be whitespace between tokens.
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				String json = str.toString();
				// An empty file gives an empty string, which JSONObject rejects; that
				// JSONException is logged with the text read and rethrown.
				JSONObject result = new JSONObject(json);
				spent = System.currentTimeMillis() - start;
				Logger.info(tag, String.format("loaded [%dms]. json size -> %dbytes. file size -> %dbytes.", spent, json.length(), file.length()));
				return result;
			} catch (IOException e) {
				Logger.errorWithThrowable(tag, "read setting file failed. file:" + file, e);
				throw e;
			} catch (JSONException e) {
				Logger.errorWithThrowable(tag, "parse setting file failed. file:" + file + ", json:" + str.toString(), e);
				throw e;
			}
		} catch (FileNotFoundException e) {
			Logger.info(tag, "file not found. file:" + file);
			return null;
		} finally {
			// The reader is still null if locking timed out; closeQuietly absorbs the resulting
			// exception, and any release error is ignored too.
			closeQuietly(in, reader);
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception e) {
				}
			}
		}
	}

	protected static void saveToFile(final SettingStore store, final String tag, final String baseName, final Context context) {
		Log.i(tag, "start save");
		// The file sits in the parent of the app's files directory: the first "/files" is removed,
		// so /data/app/files becomes /data/app.
		String path = context.getFilesDir().getPath();
		path = path.replaceFirst("/files", "");
		File file = new File(path, baseName);
		FileOutputStream out = null;
		BufferedWriter writer = null;
		FileLock lock = null;
		try {
			long start = System.currentTimeMillis();
			long spent;
			final long timeoutMax = 5 * 1000L;
			// The stream is opened without truncating; the file is emptied only once the
			// exclusive lock is held.
			out = new FileOutputStream(file, true);
			FileChannel channel = out.getChannel();
			while (lock == null) {
				spent = System.currentTimeMillis() - start;
				if (spent > timeoutMax) {
					Logger.error(tag, String.format("failed to write in time [%dms].", timeoutMax));
					throw new OverlappingFileLockException();
				}
				try {
					lock = channel.tryLock(0, Long.MAX_VALUE, false);
				} catch (OverlappingFileLockException e) {
				}
				if (lock == null) {
					Logger.info(tag, "file locked at writing.");
					try {
						// noinspection BusyWait
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			}
			// Emptying only after the exclusive lock means a locking reader never sees a blank or
			// half-written file; since the stream appends, the write then starts at offset zero.
			channel.truncate(0);
			writer = new BufferedWriter(new OutputStreamWriter(out));
			String json = store.primary.toString();
			writer.write(json);
			writer.flush();
			spent = System.currentTimeMillis() - start;
			Logger.info(tag, String.format("saved [%dms]. json size -> %dbytes. file size -> %dbytes.", spent, json.length(), file.length()));
			Log.i(tag, "saved " + json);
		} catch (Exception e) {
			Logger.errorWithThrowable(tag, "save setting file failed.", e);
		} finally {
			closeQuietly(out, writer);
			if (lock != null) {
				try {
					lock.release();
				} catch (Exception e) {
				}
			}
		}
	}

	private static void closeQuietly(Closeable... targets) {
		for (Closeable res : targets) {
			try {
				res.close();
			} catch (Exception ignored) {
			}
		}
	}

	public final String getString(String key, String defVal) {
		// isNull is true for a missing key or JSON null, so primary {"a":null} with fallback
		// {"a":"x"} returns "x"; optString turns non-string values into text.
		if (!primary.isNull(key))
			return primary.optString(key, defVal);
		if (!fallback.isNull(key))
			return fallback.optString(key, defVal);
		return defVal;
	}

	public final void putInt(String key, int value) {
		try {
			primary.putOpt(key, value);
		} catch (JSONException ignored) {
		}
	}

	public final void putObject(String key, Object value) {
		// Removing the key lets later reads fall through to the fallback value.
		if (value == null) {
			primary.remove(key);
			return;
		}
		try {
			primary.putOpt(key, value);
		} catch (JSONException ignored) {
		}
	}

	public final void putList(String key, List<Object> value) {
		try {
			primary.putOpt(key, JsonUtils.toJsonArray(value));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final boolean getBoolean(String key, boolean defVal) {
		// Once the primary holds a non-null value, one that can't be converted returns defVal
		// without trying the fallback; getInt behaves the same way.
		if (!primary.isNull(key))
			return primary.optBoolean(key, defVal);
		if (!fallback.isNull(key))
			return fallback.optBoolean(key, defVal);
		return defVal;
	}

	public final int getInt(String key, int defVal) {
		if (!primary.isNull(key))
			return primary.optInt(key, defVal);
		if (!fallback.isNull(key))
			return fallback.optInt(key, defVal);
		return defVal;
	}

	public final void putMap(String key, Map<String, Object> value) {
		try {
			primary.putOpt(key, JsonUtils.toJsonObject(value));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final String getStringOrNull(String key) {
		return getString(key, null);
	}

	public final JSONArray getJsonArray(String key) {
		if (!primary.isNull(key))
			return primary.optJSONArray(key);
		if (!fallback.isNull(key))
			return fallback.optJSONArray(key);
		return null;
	}

	public final Map<String, Object> getMap(String key) {
		// Reads only the primary; the empty map returned for a missing key is not stored, so
		// changes must be saved back with putMap.
		if (primary.isNull(key))
			return new HashMap<String, Object>();
		return JsonUtils.toMap(primary.optJSONObject(key));
	}

	public final List<Object> getList(String key) {
		if (primary.isNull(key))
			return new ArrayList<Object>();
		return JsonUtils.toList(primary.optJSONArray(key));
	}

	/**
	 * putArray and putNested store the other builder's current object by reference, so later
	 * additions to it appear here unless that builder's reset swaps in a new object.
	 */
	public static final class JsonObjectBuilder {

		JSONObject json;

		public JsonObjectBuilder(JSONObject json) {
			this.json = json;
		}

		public final void reset() {
			json = new JSONObject();
		}

		public final void putInt(String key, int value) {
			try {
				json.putOpt(key, value);
			} catch (JSONException ignored) {
			}
		}

		public final void putObject(String key, Object value) {
			if (value == null) {
				json.remove(key);
				return;
			}
			try {
				json.putOpt(key, value);
			} catch (JSONException ignored) {
			}
		}

		public final void putArray(String key, JsonArrayBuilder value) {
			try {
				json.putOpt(key, value.array);
			} catch (JSONException ignored) {
			}
		}

		public final void putNested(String key, JsonObjectBuilder value) {
			try {
				json.putOpt(key, value.json);
			} catch (JSONException ignored) {
			}
		}

	}

	public static final class JsonArrayBuilder {

		JSONArray array;

		public JsonArrayBuilder(JSONArray array) {
			this.array = array;
		}

		public final void reset() {
			array = new JSONArray();
		}

		public final void addObject(JsonObjectBuilder value) {
			array.put(value.json);
		}

		public final void addInt(int value) {
			array.put(value);
		}

		public final boolean isEmpty() {
			return array.length() == 0;
		}

	}

}
