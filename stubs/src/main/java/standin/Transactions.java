/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EObject;

/**
 * Transactions of the current thread. Tasks asked for inside a transaction run when the outermost
 * one ends: as succeeded when it returned, as failed when it threw. With no transaction open they
 * run at once, as succeeded.
 */
public class Transactions implements ITransactionService {

	private final Map<String, AbstractPostOutermostTransactionTask> fTasks = new ConcurrentHashMap<String, AbstractPostOutermostTransactionTask>();
	private final ThreadLocal<List<Runnable[]>> fPending = new ThreadLocal<List<Runnable[]>>();

	public void register(String componentId, AbstractPostOutermostTransactionTask task) {
		fTasks.put(componentId + "/" + task.getTaskId(), task); //$NON-NLS-1$
	}

	public void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] data) {
		AbstractPostOutermostTransactionTask task = fTasks.get(componentId + "/" + taskId); //$NON-NLS-1$
		if (task == null)
			throw new IllegalArgumentException("No task " + componentId + "/" + taskId); //$NON-NLS-1$ //$NON-NLS-2$
		Runnable[] outcomes = { () -> task.transactionSucceeded(data, false), () -> task.transactionFailed(data) };
		List<Runnable[]> pending = fPending.get();
		if (pending == null)
			outcomes[0].run();
		else
			pending.add(outcomes);
	}

	/**
	 * Runs the work in a transaction, nested in the current one if there is one.
	 */
	public <T> T run(Callable<T> work) throws Exception {
		if (fPending.get() != null)
			return work.call();
		List<Runnable[]> pending = new ArrayList<Runnable[]>();
		fPending.set(pending);
		boolean succeeded = false;
		try {
			T result = work.call();
			succeeded = true;
			return result;
		} finally {
			fPending.remove();
			for (Runnable[] outcomes : pending) {
				outcomes[succeeded ? 0 : 1].run();
			}
		}
	}
}
