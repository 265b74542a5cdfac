/*
 * Gives every thread it creates the same fixed name and wraps each target in a_2 before the thread
 * runs it.
 */
package app.export;

import java.util.concurrent.ThreadFactory;

import androidx.constraintlayout.helper.widget.a_2;

/** Creates threads that carry a fixed name. */
public final class NamedThreadFactory implements ThreadFactory {
	public final String threadName;


	public NamedThreadFactory(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public final Thread newThread(Runnable target) {
		return new Thread(new a_2(29, target), this.threadName);
	}
}
