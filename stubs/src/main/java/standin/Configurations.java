/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The states of versioned items, in the order they were made (the first is the item's primordial
 * state), and the configurations that hold states.
 */
public class Configurations implements IInternalConfigurationManagementService {

	private final Map<UUID, List<State>> fStatesByItem = new ConcurrentHashMap<UUID, List<State>>();
	private final Map<UUID, Set<UUID>> fConfigurations = new ConcurrentHashMap<UUID, Set<UUID>>();

	private static final class State {
		final Handle fHandle;
		final long fModified;

		State(Handle handle, long modified) {
			fHandle = handle;
			fModified = modified;
		}
	}

	public void addState(String itemType, UUID itemId, UUID stateId, long modified) {
		fStatesByItem.computeIfAbsent(itemId, id -> new CopyOnWriteArrayList<State>()).add(new State(new Handle(itemType, itemId, stateId, true), modified));
	}

	/**
	 * Puts the state into the configuration, or takes it out.
	 */
	public void setInConfiguration(UUID configurationId, UUID stateId, boolean contained) {
		Set<UUID> states = fConfigurations.computeIfAbsent(configurationId, id -> ConcurrentHashMap.newKeySet());
		if (contained)
			states.add(stateId);
		else
			states.remove(stateId);
	}

	public boolean[] isInConfigurations(IItemHandle[] states, IConfigurationHandle[] configurations) {
		boolean[] result = new boolean[states.length];
		for (int i = 0; i < states.length; i++) {
			result[i] = states[i] != null && isInConfigurations(states[i].getStateId(), configurations);
		}
		return result;
	}

	public boolean[] isPrimordialStateInConfigurations(IItemHandle[] items, IConfigurationHandle[] configurations) {
		boolean[] result = new boolean[items.length];
		for (int i = 0; i < items.length; i++) {
			List<State> states = items[i] != null ? fStatesByItem.get(items[i].getItemId()) : null;
			result[i] = states != null && !states.isEmpty() && isInConfigurations(states.get(0).fHandle.getStateId(), configurations);
		}
		return result;
	}

	public List<IItemHandle> getUnreferencedHandlesByModifiedSince(long from, long until) {
		List<IItemHandle> result = new ArrayList<IItemHandle>();
		for (List<State> states : fStatesByItem.values()) {
			for (State state : states) {
				if (state.fModified >= from && state.fModified < until && !isReferenced(state.fHandle.getStateId()))
					result.add(state.fHandle);
			}
		}
		return result;
	}

	private boolean isInConfigurations(UUID stateId, IConfigurationHandle[] configurations) {
		for (IConfigurationHandle configuration : configurations) {
			Set<UUID> states = fConfigurations.get(configuration.getItemId());
			if (states != null && states.contains(stateId))
				return true;
		}
		return false;
	}

	private boolean isReferenced(UUID stateId) {
		for (Set<UUID> states : fConfigurations.values()) {
			if (states.contains(stateId))
				return true;
		}
		return false;
	}
}
