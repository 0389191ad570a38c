/*
 * Factory methods for executors, plus a helper that runs work under a JFace progress dialog on the
 * SWT UI thread. Most pools take the daemon factory, so their threads do not keep the JVM alive.
 * The fixed-size pools use the default factory instead, so callers must shut them down.
 */
package com.brametix.util.thread;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtil {
	private static final Logger logger = LoggerFactory.getLogger(ThreadUtil.class);
	/**
	 * Wraps the default factory and keeps its thread naming, adding only the daemon flag.
	 */
	private static final ThreadFactory DAEMON = runnable -> {
		Thread thread = Executors.defaultThreadFactory().newThread(runnable);
		thread.setDaemon(true);
		return thread;
	};
	private static final ExecutorService CACHE_EXECUTOR = Executors.newCachedThreadPool(DAEMON);

	public static ExecutorService createProcessorThreadExecutor() {
		return createThreadExecutor(Runtime.getRuntime().availableProcessors());
	}

	public static ExecutorService createThreadExecutor(int threads) {
		return Executors.newFixedThreadPool(threads);
	}

	public static ExecutorService createSingleThreadExecutor() {
		return Executors.newSingleThreadExecutor(DAEMON);
	}

	/** One pool shared by all callers; never shut down. */
	public static ExecutorService getCacheExecutor() {
		return CACHE_EXECUTOR;
	}

	public static ExecutorService createCachedThreadPool() {
		return Executors.newCachedThreadPool(DAEMON);
	}

	/** A new scheduler on each call: each caller shuts its own down. */
	public static ScheduledExecutorService getScheduledExecutorService() {
		return Executors.newSingleThreadScheduledExecutor(DAEMON);
	}

	/**
	 * Runs the work in a JFace progress dialog on the SWT display and returns when it has ended.
	 */
	public static void runProgressDialog(IRunnableWithProgress runnable, boolean cancelable) {
		Display display = Display.getDefault();
		Runnable open = () -> {
			try {
				// The first argument forks the work off the UI thread while the dialog keeps
				// events flowing. Failures and cancellation are only logged here and never reach
				// the caller.
				new ProgressMonitorDialog(null).run(true, cancelable, runnable);
			} catch (InvocationTargetException e) {
				logger.error("progress work failed", e.getTargetException());
			} catch (InterruptedException e) {
				logger.warn("progress work cancelled");
			}
		};
		// On the UI thread the dialog opens directly. From any other thread, syncExec hands it to
		// the UI thread and blocks the caller until it closes.
		if (display.getThread() == Thread.currentThread()) {
			open.run();
		} else {
			display.syncExec(open);
		}
	}
}
