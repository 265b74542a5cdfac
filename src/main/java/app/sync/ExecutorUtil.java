/*
 * Runs Runnables by name. A null name starts a fresh thread, and "main" posts to the main looper.
 * Any other name goes to a lazily made single-thread executor kept in executors, so tasks under
 * one name run one at a time in submission order. runAs tags the current thread in threadName, and
 * runOnSaveThread reads that tag to choose between running inline and waiting on the save
 * executor.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;

import androidx.browser.trusted.TrustedTaskRunnable;

import co.renbevio.android.wm_Application;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class ExecutorUtil {
    public static final HashMap<String, ExecutorService> executors = new HashMap<>();
    /**
     * Built when the class loads, so wm_Application.instance must be set by then.
     */
    public static final Handler mainHandler = new Handler(wm_Application.instance.getMainLooper());
    public static final ThreadLocal<String> threadName = new ThreadLocal<>();

    public static synchronized void execute(String name, Runnable runnable) {
        if (name == null) {
            new Thread(runnable).start();
        } else if ("main".equals(name)) {
            mainHandler.post(runnable);
        } else {
            executorFor(name).execute(new TrustedTaskRunnable(25, name, runnable));
        }
    }

    // The callers name the same dispatch in several ways; each goes through execute.
    public static void execute2(String name, Runnable runnable) {
        execute(name, runnable);
    }

    public static void runOn(String name, Runnable runnable) {
        execute(name, runnable);
    }

    public static void run(String name, Runnable runnable) {
        execute(name, runnable);
    }

    public static void runOnThread(String name, Runnable runnable) {
        execute(name, runnable);
    }

    // Without a name each task gets a new thread of its own.
    public static void runAsync(Runnable runnable) {
        execute(null, runnable);
    }

    public static void runInBackground(Runnable runnable) {
        execute(null, runnable);
    }

    public static void executeAsync(Runnable runnable) {
        execute(null, runnable);
    }

    public static void executeInBackground(Runnable runnable) {
        execute(null, runnable);
    }

    /**
     * A thread tagged as the save thread runs task inline instead of queueing behind itself. Any
     * other caller waits up to 3000 ms. A timeout returns false while the task may still run
     * later, and an interrupt restores the flag and throws. A RuntimeException from the task is
     * rethrown as is; other causes are wrapped.
     */
    public static boolean runOnSaveThread(ExportRunnable task) {
        if ("co.renbevio.android.sheet_save_thread".equals(threadName.get())) {
            task.run();
            return true;
        }
        Future<?> future = executorFor("co.renbevio.android.sheet_save_thread").submit(new androidx.constraintlayout.helper.widget.a_2(25, task));
        try {
            future.get(3000L, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw ((RuntimeException) cause);
            }
            throw new RuntimeException(cause);
        } catch (TimeoutException e) {
            return false;
        }
    }

    /**
     * Off the main thread the runnable is only queued and runs later.
     */
    public static synchronized void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Synchronized, so concurrent first calls for one name share one executor; this class only
     * ever adds to the map.
     */
    public static synchronized ExecutorService executorFor(String name) {
        HashMap<String, ExecutorService> hashMap = executors;
        ExecutorService executor = hashMap.get(name);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            hashMap.put(name, executor);
        }
        return executor;
    }

    /**
     * The previous tag is restored, or removed if there was none, on normal and exceptional exit,
     * so nested calls unwind correctly.
     */
    public static void runAs(String name, Runnable runnable) {
        ThreadLocal<String> threadLocal = threadName;
        String previous = threadLocal.get();
        threadLocal.set(name);
        try {
            runnable.run();
        } catch (Throwable th) {
            if (previous == null) {
                threadLocal.remove();
            } else {
                threadLocal.set(previous);
            }
            throw th;
        }
        if (previous == null) {
            threadLocal.remove();
        } else {
            threadLocal.set(previous);
        }
    }
}
