/*
 * Tracks one payment request per thread and emits report records for its stages. Sending a pay or
 * joint-pay request creates per-thread state with a random transaction id and start times, then
 * emits a start report. Step calls add reports built from that state, and a launch success or
 * failure closes it by removing the thread-local. Before launch the request's ids are saved
 * through i_2, so a later response can be matched by prepay id and timed end to end. Records go to
 * a lazily built sink, and most entry points catch Throwable and only log.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class g_2 
{
	/**
	 * Per-request state: J is the transaction id, aq the wall-clock start, ar the elapsedRealtime
	 * start, and as whether the leading start record has been sent.
	 */
	public static final class a_2 
	{
		private a_2() 
		{}  
		
		String prepayId;
    	String J;
    	String partnerId;
    	String appId;
    	String Q;
    	long ar;
    	long aq;
    	boolean as;  
	}
	
	private static volatile com.tencent.mm.opensdk.a.a_2 ad;
	/**
	 * Switch checked by c and by the request and response entries, which return early when it is
	 * false.
	 */
	private static volatile boolean ac;
	private static volatile String af;
	
	private static volatile int ah;
	private static volatile String ai;
	private static volatile String ag;
	/**
	 * State is visible only to the thread that set it, so steps reported from another thread find
	 * none.
	 */
	private static final ThreadLocal<a_2> aj;
	private static final Object ae;
	
	static 
	{
		ac = true;
		aj = new ThreadLocal<>();
		ai = null;
		ah = 0;
		ag = null;
		af = null;
		ae = new Object();
	}
	private static String e()  
	{
		String result = af;
		if (result == null) 
		{
			result = "android 6.8.40";
			af = "android 6.8.40";
		}
		return result;
	}
	/**
	 * Copies the request's ids and type into a new record and stamps it with the current time and
	 * the cached version details. Callers then fill in the stage and status.
	 */
	private static f b(a_2 payState) 
	{
		f report = new f();
		report.H = "android";
		report.I = "opensdk";
		report.J = payState.J;
		report.appId = payState.appId;
		report.prepayId = payState.prepayId;
		report.partnerId = payState.partnerId;
		report.Q = payState.Q;
		report.P = System.currentTimeMillis();
    	report.K = e();
    	report.L = ai;
    	report.M = f();
    	report.N = g();
		return report;
	}
	/**
	 * Builds the same record from explicit values, for responses that have no thread-local state.
	 * partnerId is left to the caller.
	 */
	private static f a(String appId, String type, String prepayId, String transactionId) 
	{
		f report = new f();
		report.H = "android";
		report.I = "opensdk";
		report.J = transactionId;
		report.appId = appId;
		report.prepayId = prepayId;
		report.Q = type;
		report.P = System.currentTimeMillis();
    	report.K = e();
    	report.L = ai;
    	report.M = f();
    	report.N = g();
		return report;
	}
	/**
	 * Double-checked creation: the volatile read skips the lock once ad is set, and the second
	 * check under ae stops two threads from each building a sink.
	 */
	private static com.tencent.mm.opensdk.a.a_2 c() 
	{
		if (!ac) 
		{
			return null;
		}
		com.tencent.mm.opensdk.a.a_2 sink = ad;
		if (sink == null)
		{
			synchronized (ae) 
			{
				if (ad == null) 
				{
					ad = new b();
				}
				return ad;
			}
		}
		return sink;
	}
	/**
	 * Milliseconds since the request started, measured on the monotonic clock and clamped at zero.
	 */
	private static long a(a_2 payState) 
	{
		long elapsed = SystemClock.elapsedRealtime() - payState.ar;
		return elapsed >= 0L ? elapsed : 0L;
	}
	public static void clear() 
	{
		aj.remove();
	}
	private static void d() 
	{
		com.tencent.mm.opensdk.a.a_2 reportSink = c();
		if (reportSink == null) 
		{
			return;
		}
		try 
		{
			reportSink.flush();
		} 
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "flush ex: " + th.getMessage());
		}
	}
	private static String f() 
	{
		String result = ag;
		if (result == null) 
		{
			result = "";
			try 
			{
				result = Build.VERSION.RELEASE;
			} 
			catch (Throwable th) 
			{}
			ag = result;
		}
		return result;
	}
	/**
	 * A value of 0 means the level has not been read yet. A failed read stores -1, which is then
	 * cached as well.
	 */
	private static int g()  
	{
		int level = ah;
		if (level == 0)
		{
			level = -1;
			try 
			{
				level = Build.VERSION.SDK_INT;
			} 
			catch (Throwable th) 
			{}
			ah = level;
		}
		return level;
	}
	/**
	 * Reads a fixed package's version name once. A null context leaves ai null, so a later call
	 * retries. A missing package or any error caches an empty string, so the lookup is not
	 * repeated.
	 */
	private static void b(Context context) 
	{
		if (ai == null)
		{
			if (context == null) 
			{
				return;
			}
			String version = "";
			try 
			{
				PackageManager pm = context.getPackageManager();
				if (pm != null)
				{
					PackageInfo info = pm.getPackageInfo("com.tencent.mm", 0);
					if (info != null)
					{
						String versionName = info.versionName;
						if (versionName != null) 
						{
							version = versionName;
						}
					}
				}
			} 
			catch (Throwable th) 
			{}
			ai = version;
		}
	}
	private static void b(List<f> list, boolean isAppend) 
	{
		com.tencent.mm.opensdk.a.a_2 reportSink = c();
		if (reportSink == null) 
		{
			return;
		}
		if (list.isEmpty()) 
		{
			return;
		}
		try 
		{
			reportSink.a(list, isAppend);
		} 
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "emit ex: " + th.getMessage());
		}
	}
	/**
	 * A request's first record is preceded by a start record. as is set before building it, so the
	 * first step sends two records and later ones send one.
	 */
	private static void a(a_2 payState, f report) 
	{
		List<f> list = new ArrayList<>(2);
		if (!payState.as) 
		{
			payState.as = true;
			f start = b(payState);
			co.renbevio.android.R = "pay_launch";
			start.S = "start";
			start.T = "start";
			list.add(start);
		}
		list.add(report);
		b(list, false);
	}

	/**
	 * fail and degrade pass through unchanged. Anything else, including pass or null, becomes
	 * info.
	 */
	private static String e(String status) 
	{
		if ("fail".equals(status)) 
		{
			return "fail";
		}
		return "degrade".equals(status) ? "degrade" : "info";
	}
	/**
	 * Reports a failed launch and flushes, and when asked it has i_2 remove the saved entry for
	 * the prepay id. The finally block clears the thread-local even when there is no state or
	 * reporting throws.
	 */
	private static void a(Context context, String step, String detail, String reasonCode, String reason, boolean removeCache) 
	{
		try 
		{
			a_2 payState = aj.get();
			if (payState == null) 
			{
				return;
			}
			f report = b(payState);
			co.renbevio.android.R = "pay_launch";
			report.S = step;
			report.T = "fail";
			report.Y = detail;
			report.V = reasonCode;
			report.U = reason;
			report.W = a(payState);
			report.X = "launch";
			a(payState, report);
			d();
			if (removeCache && payState.prepayId != null && payState.prepayId.length() > 0) 
			{
				i_2.a(context, payState.prepayId, payState.J);
			}
		}
		catch (Throwable th)
		{
			Log.w("MicroMsg.SDK.PayReport", "onLaunchFail ex: " + th.getMessage());
		}
		finally 
		{
			aj.remove();
		}
	}
	/**
	 * Only types 5 (pay) and 27 (jointpay) are tracked. Any other type clears leftover state on
	 * this thread, so later steps report nothing. A disabled switch or a null request returns
	 * without touching the thread-local.
	 */
	public static void a(Context context, String appId, BaseReq req) 
	{
		try 
		{
			if (!ac || req == null) {
				return;
			}
			int type = req.getType();
			String payType = null;
			if (type == 5) 
			{
				payType = "pay";
			}
			else if (type == 27) 
			{
				payType = "jointpay";
			}
			if (payType == null) 
			{
				aj.remove();
				return;
			}
			b(context);
			a_2 payState = new a_2();
			payState.J = UUID.randomUUID().toString();
			payState.appId = appId;
			payState.Q = payType;
			payState.aq = System.currentTimeMillis();
			payState.ar = SystemClock.elapsedRealtime();
			// Only PayReq carries prepay and partner ids. Without a prepay id, the later save and
			// remove calls do nothing.
			if (req instanceof PayReq) 
			{
				payState.prepayId = ((PayReq) req).prepayId;
				payState.partnerId = ((PayReq) req).partnerId;
			}
			aj.set(payState);
			f report = b(payState);
			co.renbevio.android.R = "pay_start";
			report.S = "start";
			report.T = "start";
			List<f> list = new ArrayList<>(1);
			list.add(report);
			b(list, true);
		}
		catch (Throwable th)
		{
			Log.w("MicroMsg.SDK.PayReport", "onSendReqEnter ex: " + th.getMessage());
		}
	}
	/**
	 * Reports a successful launch with its elapsed time, then always clears the thread-local,
	 * which ends tracking on this thread.
	 */
	public static void a(String step, String detail)
	{
		try 
		{
			final a_2 payState = aj.get();
			if (payState == null) 
			{
				return;
			}
			f report = b(payState);
			co.renbevio.android.R = "pay_launch";
			report.S = step;
			report.T = "success";
			report.Y = detail;
			report.W = a(payState);
			report.X = "launch";
			a(payState, report);
			d();
		}
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "onLaunchSuccess ex: " + th.getMessage());
		}
		finally 
		{
			aj.remove();
		}
	}
	/**
	 * Saves the ids and wall start under the prepay id just before launch, without ending the
	 * request, so the response path can use them.
	 */
	public static void a(Context context)
	{
		try 
		{
			a_2 payState = aj.get();
			if (payState == null) 
			{
				return;
			}
			if (payState.prepayId != null && payState.prepayId.length() > 0) 
			{
				i_2.a(context, payState.prepayId, payState.J, payState.aq, payState.partnerId);
			}
			d();
		}
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "onBeforePayLaunch ex: " + th.getMessage());
		}
	}
	/**
	 * Queues a lookup for the prepay id in i_2, with an h_2 callback built from the response
	 * values.
	 */
	public static void a(Context context, String appId, String type, String prepayId, int errCode, String errStr) 
	{
		try 
		{
			if (!ac) 
			{
				return;
			}
			h_2 ref = new h_2(context, appId, type, prepayId, errCode, errStr);
			i_2.a(context, prepayId, ref);
		} 
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "onPayResp ex: " + th.getMessage());
		}
	}
	/**
	 * Emits a start record and a resp_received record. It uses the saved transaction id when there
	 * is one and a random id otherwise. errCode 0 means success, -2 cancel, and anything else
	 * fail. The end-to-end time is resp.P minus the saved start, kept only when the result is not
	 * negative; a start of 1000 and a stamp of 4500 give 3500.
	 */
	public static void a(Context context, String appId, String type, String prepayId, int errCode, String errStr, i_2.b payInfo) 
	{
		try 
		{
			b(context);
			long startTime = 0;
			String transactionId = null;
			if (payInfo != null) 
			{
				transactionId = payInfo.J;
				startTime = payInfo.aq;
			}
			String transactionId2 = transactionId;
			if (transactionId2 == null || transactionId2.length() <= 0) 
			{
				transactionId2 = UUID.randomUUID().toString();
			}
			f start = a(appId, type, prepayId, transactionId2);
			start.partnerId = payInfo != null ? payInfo.partnerId : null;
			co.renbevio.android.R = "pay_resp";
			start.S = "start";
			start.T = "start";
			f resp = a(appId, type, prepayId, transactionId2);
			resp.partnerId = payInfo != null ? payInfo.partnerId : null;
			co.renbevio.android.R = "pay_resp";
			resp.S = "resp_received";
			resp.Z = errCode;
			if (errCode == 0) 
			{
				resp.T = "success";
				resp.result = "success";
			}
			else if (errCode == -2) 
			{
				resp.T = "cancel";
				resp.result = "cancel";
				resp.V = "user_cancel";
			}
			else 
			{
				resp.T = "fail";
				resp.result = "fail";
				resp.V = "resp_fail";
				resp.U = "callback_rejected";
			}
			if (startTime > 0) 
			{
				long elapsed = resp.P - startTime;
				if (elapsed >= 0) 
				{
					resp.W = elapsed;
					resp.X = "e2e";
				}
			}
			if (errStr != null && errStr.length() > 0) 
			{
				JSONObject extras = new JSONObject();
				// A 200-character errStr is cut down to its first 128 characters.
				extras.putOpt("err_str", errStr.length() > 128 ? errStr.substring(0, 128) : errStr);
				resp.ab = extras;
			}
			List<f> list = new ArrayList<>(2);
			list.add(start);
			list.add(resp);
			b(list, false);
			d();
		}
		catch (Throwable th) 
		{
			Log.w("MicroMsg.SDK.PayReport", "buildAndEmitPayResp ex: " + th.getMessage());
		}
	}
	public static void a(Context context, String step, String detail, String reasonCode, String reason)
	{
		a(context, step, detail, reasonCode, reason, true);
	}
	public static void a(String step, String reasonCode, String reason) 
	{
		a(null, step, null, reasonCode, reason, false);
	}
	/**
	 * Adds a step record without flushing and without ending the request.
	 */
	public static void a(String step, String status, JSONObject extras) 
	{
		a_2 payState = aj.get();
		if (payState == null) 
		{
			return;
		}
		try 
		{
			f report = b(payState);
			co.renbevio.android.R = "pay_launch";
			report.S = step;
			report.T = e(status);
			if (extras != null) 
			{
				report.ab = extras;
			}
			a(payState, report);
		}
		catch (Throwable th)
		{
			Log.w("MicroMsg.SDK.PayReport", "onStep ex: " + th.getMessage());
		}
	}
	public static void d(String step)
	{
		a(step, "pass", (JSONObject) null);
	}
}
