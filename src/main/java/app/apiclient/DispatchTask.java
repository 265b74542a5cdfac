/*
 * Packs several unrelated small jobs into one Runnable. kind picks the job in run, and target and
 * payload are cast to the types that job expects, so the constructor arguments must match the
 * kind. Kinds 0 and 1 continue a client connection after a connection or sign-in result. Kind 2
 * runs a script in a WebView, 3 unregisters a network callback, 4 drains a dispatch queue in
 * batches and 5 delivers one event-bus post. Kind 7 reports an activity that was not created, 8
 * runs a task then signals a ConditionVariable, 9 removes a map entry under a lock, and any other
 * kind sends stored ids.
 */
package app.apiclient;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import commoninternal.AccountAccessor;
import commoninternal.AccountAccessorStub;
import commoninternal.GmsVersion;
import commoninternal.SignInCache;
import commoninternal.SignInResponse;


import platform.NetworkCallbackHolder;
import platform.WebJsCallback;

import dispatch.DispatchQueue;

import coroutinecontext.LogTag;

import eventbus.EventBus;
import eventbus.PendingPost;
import eventbus.DatabaseLock;

import sdkactivity.ActivityState;

import report.ReportSession;

import controller.ActivityController;
import controller.ResultCallback;

import signin.SignInResult;

import tasks.ClientKey;
import tasks.QueueItem;

import app.renbevio.sheet.AnalyticsLogger;
import app.renbevio.sheet.PrefsHelper;
import app.renbevio.sheet.SessionIds;
import app.renbevio.sheet.SheetFileUtil;

import logging.DebugLog;

import config.ConfigHolder;
import config.TaskRunnable;

import common.ConnectionResult;

import coroutines.Dispatchable;
import coroutines.Logger;

import api.GmsClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Runnable whose work is selected by {@code kind}. */
public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run; values with no case of their own, such as 6, take the default
     * branch.
     */
    public final int kind;
    public final Object target;
    public Object payload; // reassigned while draining the dispatch queue

    public DispatchTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            // <editor-fold defaultstate="collapsed" desc="switch-case-0">
            case 0: {
                // The request is looked up by the holder's key in manager.clients; if it is no
                // longer registered, the connection result is dropped.
                ConnectionResult connectionResult = (ConnectionResult) payload;
                SignInHolder holder = (SignInHolder) target;
                GmsClient client = (GmsClient) holder.client;
                ApiManager manager = (ApiManager) holder.manager;
                ApiClientRequest request = (ApiClientRequest) manager.clients.get((ApiKey) holder.key);
                if (request != null) {
                    // Code 0 is success. A client that needs sign-in fetches its service only once
                    // an account accessor is stored (see kind 1); other clients fetch it at once
                    // with their own scopes.
                    if (connectionResult.errorCode == 0) {
                        holder.ready = true;
                        if (client.requiresSignIn()) {
                            if (holder.ready) {
                                AccountAccessor account = (AccountAccessor) holder.account;
                                if (account != null) {
                                    client.getRemoteService(account, (Set) holder.scopes);
                                }
                            }
                        } else {
                            try {
                                client.getRemoteService(null, client.getScopes());
                            } catch (SecurityException exception) {
                                // A SecurityException from the broker disconnects the client and
                                // delivers a code-10 failure to the request.
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", exception);
                                client.disconnect("Failed to get service from broker.");
                                request.deliver(new ConnectionResult(null, null, 10), null);
                            }
                        }
                    } else {
                        // A non-zero code is passed to the request unchanged.
                        request.deliver(connectionResult, null);
                    }
                }
                return;
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-1">
            case 1: {
                // Both the sign-in result and the nested resolve-account result must have code 0;
                // otherwise the holder fails with the failing ConnectionResult. releaser.release()
                // runs after whichever branch completes.
                SignInCoordinator coordinator = (SignInCoordinator) target;
                SignInResult signInResult = (SignInResult) payload;
                ConnectionResult connectionResult = signInResult.connectionResult;
                int errorCode = connectionResult.errorCode;
                if (errorCode == 0) {
                    SignInResponse resolveAccountResponse = signInResult.response;
                    SignInCache.verify(resolveAccountResponse);
                    ConnectionResult resolveAccountResult = resolveAccountResponse.result;
                    int resolveAccountCode = resolveAccountResult.errorCode;
                    if (resolveAccountCode == 0) {
                        SignInHolder holder = coordinator.holder;
                        IBinder accountAccessorBinder = resolveAccountResponse.binder;
                        AccountAccessor accountAccessor;
                        if (accountAccessorBinder == null) {
                            accountAccessor = null;
                        } else {
                            int i = GmsVersion.value;
                            // queryLocalInterface returns the in-process implementation when the
                            // binder lives in this process; otherwise the binder is wrapped in a
                            // stub proxy.
                            IInterface queryLocalInterface = accountAccessorBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                            if (queryLocalInterface instanceof AccountAccessor) {
                                accountAccessor = (AccountAccessor) queryLocalInterface;
                            } else {
                                accountAccessor = new AccountAccessorStub(accountAccessorBinder);
                            }
                        }
                        Set grantedScopes = coordinator.scopes;
                        holder.getClass();
                        // A missing accessor or missing scopes fail the holder with code 4.
                        if (accountAccessor == null || grantedScopes == null) {
                            Exception fatalException = new Exception();
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", fatalException);
                            holder.fail(new ConnectionResult(null, null, 4));
                        } else {
                            // Either order works: if kind 0 already set ready, the service is
                            // fetched here; otherwise kind 0 fetches it with these stored values
                            // when the connection result arrives.
                            holder.account = accountAccessor;
                            holder.scopes = grantedScopes;
                            if (holder.ready) {
                                ((GmsClient) holder.client).getRemoteService(accountAccessor, grantedScopes);
                            }
                        }
                    } else {
                        String valueOf = String.valueOf(resolveAccountResult);
                        Exception fatalException = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(valueOf), fatalException);
                        coordinator.holder.fail(resolveAccountResult);
                    }
                } else {
                    coordinator.holder.fail(connectionResult);
                }
                coordinator.releaser.release();
                return;
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-2">
            case 2:
                ((WebView) this.payload).evaluateJavascript((String) this.target, new WebJsCallback());
                return;
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-3">
            case 3:
                // Kind 3 unregisters payload as a callback on target's connectivity manager. Kind
                // 2 above uses the roles the other way round: target holds the script and payload
                // the WebView.
                NetworkCallbackHolder finalNetworkHolder = (NetworkCallbackHolder) this.target;
                finalNetworkHolder.connectivityManager.unregisterNetworkCallback((NetworkCallbackHolder) this.payload);
                return;
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-4">
            case 4: {
                // Runs payload, then keeps taking tasks from the queue into payload and running
                // them in this same run call. A task that throws is reported and does not stop the
                // loop.
                DispatchQueue queue = (DispatchQueue) this.target;
                Dispatchable dispatcher = queue.dispatcher;
                int rounds = 0;
                for (; ; ) {
                    try {
                        ((Runnable) this.payload).run();
                    } catch (Throwable throwable) {
                        Logger.report(LogTag.DEFAULT, throwable);
                    }
                    Runnable nextTask = queue.nextTask();
                    if (nextTask == null) {
                        return;
                    }
                    this.payload = nextTask;
                    rounds++;
                    // after 16 tasks, hand the rest back to the dispatcher if it wants to reschedule
                    if (rounds >= 16 && dispatcher.isDispatchNeeded(queue)) {
                        // The next task is already in payload, so it runs first when this object
                        // runs again. rounds is local, so counting restarts there. With a
                        // dispatcher that always wants dispatch, one run executes 16 tasks and
                        // hands off with the 17th waiting.
                        dispatcher.dispatch(queue, this);
                        return;
                    }
                }
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-5">
            case 5: {
                // The payload session serves as the bus's post queue. Each run delivers one post,
                // so a post must be queued before the task is scheduled, or IllegalStateException
                // is thrown.
                ReportSession session = (ReportSession) this.payload;
                PendingPost pendingPost = session.poll();
                if (pendingPost != null) {
                    ((EventBus) this.target).deliver(pendingPost);
                } else {
                    throw new IllegalStateException("No pending post available");
                }
                return;
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-7">
            case 7: {
                // Acts only when the activity was never created. It records an ErrActNotCreated
                // event; if config is enabled, it also marks the error as reported and passes the
                // current session id to the payload callback.
                ActivityController activityController = (ActivityController) this.target;
                ActivityState activityState = activityController.state;
                if (!activityState.created) {
                    AnalyticsLogger.record(activityState, "biz", "ErrActNotCreated", "");
                    if (ConfigHolder.getInstance().enabled) {
                        activityState.errorReported = true;
                        String sessionId = SessionIds.current();
                        ((ResultCallback) this.payload).onResult(sessionId);
                    }
                }
                return;
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-8">
            case 8: {
                // The finally block opens the ConditionVariable even when the task throws, so a
                // thread blocked on it is released; the exception still propagates.
                ConditionVariable doneSignal = (ConditionVariable) this.target;
                try {
                    ((TaskRunnable) this.payload).run();
                } finally {
                    doneSignal.open();
                }
                return;
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="switch-case-9">
            case 9: {
                // Under the item's lock, removes the entry keyed by session.secondary from the map
                // held in the containing session's primary field.
                QueueItem queueItem = (QueueItem) this.target;
                synchronized (queueItem.lock) {
                    ReportSession session = queueItem.session;
                    ReportSession container = (ReportSession) session.primary;
                    ((Map) container.primary).remove((ClientKey) session.secondary);
                }
                return;
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="default">
            default:
                // An empty payload goes straight to the loop; otherwise the payload is sent first,
                // and the loop runs only if that send returns true. The loop tries up to 4 stored
                // ids and stops at the first empty id or failed send.
                if (TextUtils.isEmpty((String) this.payload) || PrefsHelper.send((Context) this.target, (String) this.payload)) {
                    for (int i = 0; i < 4; i++) {
                        Context context = (Context) this.target;
                        String firstId = null;
                        // Locking on SheetFileUtil.class serializes the peek with other code that
                        // locks the same class; PrefsHelper.send runs outside the lock.
                        synchronized (SheetFileUtil.class) {
                            DebugLog.debug("RecordPref", "stat peek");
                            if (context != null) {
                                DatabaseLock lock = SheetFileUtil.load(context);
                                if (!((LinkedHashMap) lock.entries).isEmpty()) {
                                    try {
                                        // LinkedHashMap iterates in insertion order, so this is
                                        // the earliest inserted entry, and its value is used as
                                        // the id. A read error is logged and leaves firstId null,
                                        // which ends the loop.
                                        Map.Entry<String, ?> first = (Map.Entry<String, ?>) ((LinkedHashMap) lock.entries).entrySet().iterator().next();
                                        firstId = (String) first.getValue();
                                    } catch (Throwable t) {
                                        DebugLog.error(t);
                                    }
                                }
                            }
                        }
                        if (TextUtils.isEmpty(firstId) || !PrefsHelper.send((Context) this.target, firstId)) {
                            break;
                        }
                    }
                }
                return;
            // </editor-fold>
        }
    }

    /** Same as the three-argument constructor, but takes the payload before the target. */
    public DispatchTask(int kind, Object payload, Object target, boolean payloadFirst) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Builds a kind-5 task for the bus, with a fresh ReportSession as its post queue.
     */
    public DispatchTask(EventBus eventBus) {
        this.kind = 5;
        this.target = eventBus;
        this.payload = new ReportSession(17, false);
    }
}
