/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Range counters, by group, name and description.
 */
public class Counters implements ICounterService {

	private final Map<String, RangeCounter> fCounters = new TreeMap<String, RangeCounter>();

	private static final class RangeCounter implements IRangeCounter {
		private long fCount;
		private long fTotal;
		private long fMin = Long.MAX_VALUE;
		private long fMax = Long.MIN_VALUE;

		public synchronized long getCount() {
			return fCount;
		}

		public synchronized long getTotal() {
			return fTotal;
		}

		public synchronized long getMin() {
			return fMin;
		}

		public synchronized long getMax() {
			return fMax;
		}

		synchronized void add(long value) {
			fCount++;
			fTotal += value;
			fMin = Math.min(fMin, value);
			fMax = Math.max(fMax, value);
		}
	}

	public synchronized Object getCounter(String group, String name, String description) {
		return fCounters.get(key(group, name, description));
	}

	public synchronized IRangeCounter createRangeCounter(String group, String name, String description) {
		return fCounters.computeIfAbsent(key(group, name, description), key -> new RangeCounter());
	}

	public void updateCounter(IRangeCounter counter, long value) {
		((RangeCounter) counter).add(value);
	}

	/**
	 * @return every counter, keyed by "group/name/description"
	 */
	public synchronized Map<String, IRangeCounter> getCounters() {
		return new TreeMap<String, IRangeCounter>(fCounters);
	}

	private static String key(String group, String name, String description) {
		return group + "/" + name + "/" + description; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
