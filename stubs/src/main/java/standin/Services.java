/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's services, looked up by the interface they were registered under.
 */
public final class Services {

	private static final Map<Class<?>, Object> fgServices = new ConcurrentHashMap<Class<?>, Object>();

	private Services() {
	}

	public static <T> T get(Class<T> type) {
		return type.cast(fgServices.get(type));
	}

	public static <T> void register(Class<T> type, T service) {
		fgServices.put(type, service);
	}

	public static void clear() {
		fgServices.clear();
	}
}
