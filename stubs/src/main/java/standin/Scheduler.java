/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.LogFactory;

/**
 * Runs the server's background tasks on daemon threads.
 */
public final class Scheduler {

	public static final Scheduler INSTANCE = new Scheduler();

	private final ScheduledExecutorService fExecutor = Executors.newScheduledThreadPool(1, runnable -> {
		Thread thread = new Thread(runnable, "standin-scheduler"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});
	private volatile long fRepeatSeconds = 60;
	private final Map<AbstractAutoScheduledTask, ScheduledFuture<?>> fAutoScheduled = new ConcurrentHashMap<AbstractAutoScheduledTask, ScheduledFuture<?>>();

	private Scheduler() {
	}

	/**
	 * @param seconds the delay of the repeated tasks (the backup server task)
	 */
	public void setRepeatSeconds(long seconds) {
		fRepeatSeconds = seconds;
	}

	/**
	 * Runs the work every few seconds, the first time after the same delay.
	 */
	public ScheduledFuture<?> repeat(Runnable work) {
		return fExecutor.scheduleWithFixedDelay(() -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				LogFactory.getLog(Scheduler.class).error(e.getMessage(), e);
			}
		}, fRepeatSeconds, fRepeatSeconds, TimeUnit.SECONDS);
	}

	/**
	 * Runs the task after its fixed delay, and again after each delay it then gives, until it
	 * gives -1 or is cancelled.
	 */
	public void schedule(AbstractAutoScheduledTask task) {
		schedule(task, task.getFixedDelay());
	}

	public void cancel(AbstractAutoScheduledTask task) {
		ScheduledFuture<?> next = fAutoScheduled.remove(task);
		if (next != null)
			next.cancel(false);
	}

	private synchronized void schedule(AbstractAutoScheduledTask task, long delay) {
		if (delay >= 0)
			fAutoScheduled.put(task, fExecutor.schedule(() -> schedule(task, task.runScheduled()), delay, TimeUnit.SECONDS));
		else
			fAutoScheduled.remove(task);
	}
}
