/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.jfs.indexing.common;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;

import org.eclipse.core.runtime.IProgressMonitor;

import standin.Scheduler;

/**
 * A task that brings an index up to date: on a schedule, or at once when asked.
 */
public abstract class AbstractBackupServerTask {

	private static final Set<AbstractBackupServerTask> fgScheduled = new CopyOnWriteArraySet<AbstractBackupServerTask>();

	private final ThreadLocal<Boolean> fScheduledExecution = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private volatile boolean fHasRunOnce;
	private volatile boolean fRunning;
	private ScheduledFuture<?> fSchedule;

	/**
	 * @param primaryAndBackupServersManager the stand-in keeps no state of its own here
	 */
	public AbstractBackupServerTask(IPrimaryAndBackupServersManager primaryAndBackupServersManager) {
	}

	/**
	 * @return whether the run succeeded
	 */
	public abstract boolean execute(IProgressMonitor monitor);

	public synchronized void schedule() {
		if (fSchedule == null)
			fSchedule = Scheduler.INSTANCE.repeat(() -> run(true));
		fgScheduled.add(this);
	}

	public synchronized void stopAndUnschedule() {
		if (fSchedule != null)
			fSchedule.cancel(false);
		fSchedule = null;
		fgScheduled.remove(this);
	}

	/**
	 * @return the tasks on the schedule, for the stand-in's host
	 */
	public static Set<AbstractBackupServerTask> getScheduledTasks() {
		return fgScheduled;
	}

	/**
	 * Runs the task in the caller's thread, then schedules it again.
	 */
	public void executeNowAndReschedule() {
		stopAndUnschedule();
		run(false);
		schedule();
	}

	public boolean hasRunOnce() {
		return fHasRunOnce;
	}

	public boolean isRunning() {
		return fRunning;
	}

	/**
	 * @return whether the current run was started by the schedule
	 */
	protected boolean isScheduledExecution() {
		return fScheduledExecution.get().booleanValue();
	}

	private synchronized void run(boolean scheduled) {
		fRunning = true;
		fScheduledExecution.set(Boolean.valueOf(scheduled));
		try {
			if (execute(null))
				fHasRunOnce = true;
		} finally {
			fScheduledExecution.set(Boolean.FALSE);
			fRunning = false;
		}
	}
}
