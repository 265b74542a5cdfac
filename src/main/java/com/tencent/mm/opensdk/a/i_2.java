/*
 * Keeps a small map of pending payment entries keyed by prepay id, and runs every save, lookup and
 * removal on one background thread. The request methods switch to the application context and
 * queue a k_2, m_2 or l_2 task on the single-thread executor, so those tasks run one at a time in
 * submission order. The helpers load the pending_map JSON from SharedPreferences, drop stale
 * entries and cap the map at eight, using each entry's w value as its time.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class i_2 
{
	/**
	 * A single worker means queued store tasks never overlap; j_2 supplies the thread.
	 */
	private static final ExecutorService at = Executors.newSingleThreadExecutor(new j_2());
	/**
	 * Receives the looked-up info, which may be an empty b.
	 */
	public interface a_2 
	{
		void a(b payInfo);
	}
	public static final class b 
	{
		String J;
		long aq;
		String partnerId;
	}
	/**
	 * Public wrappers around the private load and prune helpers.
	 */
	public static JSONObject b(SharedPreferences sharedPreferences) 
	{
		JSONObject loadPending = a(sharedPreferences);
		return loadPending;
	}
	public static boolean b(JSONObject pending, long now)
	{
		return a(pending, now);
	}
	// Drops the entries with the oldest "w" value until at most 8 remain.
	public static void a(JSONObject pending) 
	{
		try 
		{
			// Each pass scans every entry and removes the one with the smallest w, with a missing
			// w counting as 0, so ten entries take two passes. If no key is found, the loop
			// returns instead of spinning.
			while (pending.length() > 8) 
			{
				Iterator keys = pending.keys();
				String oldestKey = null;
				long oldest = Long.MAX_VALUE;
				while (keys.hasNext()) 
				{
					String key = (String) keys.next();
					JSONObject optJSONObject = pending.optJSONObject(key);
					long optLong = optJSONObject != null ? optJSONObject.optLong("w", 0) : 0;
					if (optLong < oldest) 
					{
						oldest = optLong;
						oldestKey = key;
					}
				}
				if (oldestKey != null) 
				{
					pending.remove(oldestKey);
				}
				else 
				{
					return;
				}
			}
		} 
		catch (Throwable th) 
		{}
	}
	/**
	 * The save is skipped when any required value is missing. A rejected submission is only
	 * logged.
	 */
	public static void a(Context context, String prepayId, String transactionId, long startTime, String partnerId)
	{
		if (context == null || prepayId == null || prepayId.length() == 0 || transactionId == null) 
		{
			return;
		}
		Context appContext = c(context);
		try 
		{
			at.execute(new k_2(appContext, transactionId, startTime, partnerId, prepayId));
		}
		catch (Throwable th)
		{
			Log.w("MicroMsg.SDK.PayReport", "store save submit ex: " + th.getMessage());
		}
	}
	/**
	 * The lookup is queued even with a null context. If the executor rejects it, the callback is
	 * answered at once on this thread with an empty b.
	 */
	public static void a(Context context, String prepayId, a_2 callback) 
	{
		Context appContext = context != null ? c(context) : null;
		m_2 task = new m_2(appContext, prepayId, callback);
		try 
		{
			at.execute(task);
		} 
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "store resolve submit ex: " + th.getMessage());
			try
			{
				callback.a(new b());
			} 
			catch (Throwable th2) 
			{}
		}
	}
	public static void a(Context context, String prepayId, String transactionId) 
	{
		if (context == null || prepayId == null || prepayId.length() == 0 || transactionId == null) 
		{
			return;
		}
		Context appContext = c(context);
		try 
		{
			at.execute(new l_2(appContext, prepayId, transactionId));
		} 
		catch (Throwable th)
		{
			Log.w("MicroMsg.SDK.PayReport", "store remove submit ex: " + th.getMessage());
		}
	}
	/**
	 * Queued tasks hold the application context when there is one, and the passed context if that
	 * is null or the call throws.
	 */
	private static Context c(Context context) 
	{
		try 
		{
			Context applicationContext = context.getApplicationContext();
			if (applicationContext != null) 
			{
				return applicationContext;
			}
		} 
		catch (Throwable th) 
		{}
		return context;
	}
	/**
	 * A missing, empty or unparseable value gives an empty map, never null.
	 */
	private static JSONObject a(SharedPreferences sharedPreferences)
	{
		try 
		{
			String string = sharedPreferences.getString("pending_map", null);
			if (string == null || string.length() <= 0) 
			{
				return new JSONObject();
			}
			return new JSONObject(string);
		} 
		catch (Throwable th) 
		{
			return new JSONObject();
		}
	}
	// Removes entries without a "w" value or older than ten minutes; returns whether any were removed.
	private static boolean a(JSONObject pending, long now) 
	{
		boolean z = false;
		try 
		{
			// Keys are gathered first and removed after the loop, so the map is not changed while
			// its key iterator is in use.
			ArrayList arrayList = new ArrayList();
			Iterator keys = pending.keys();
			while (keys.hasNext()) 
			{
				String key = (String) keys.next();
				JSONObject entry = pending.optJSONObject(key);
				long savedAt = entry != null ? entry.optLong("w", 0) : 0L;
				boolean fresh = false;
				// With savedAt 1000, a now of 601000 keeps the entry and a now of 601001 drops it.
				if (savedAt > 0 && (now - savedAt) <= 600000L) 
				{
					fresh = true;
				}
				if (!fresh)
				{
					arrayList.add(key);
				}
			}
			for (int i = 0; i < arrayList.size(); i++) 
			{
				pending.remove((String) arrayList.get(i));
				z = true;
			}
			return z;
		} 
		catch (Throwable th) 
		{
			return z;
		}
	}
}
