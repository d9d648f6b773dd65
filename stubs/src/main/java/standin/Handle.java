/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.Objects;

/**
 * A handle on an item of a type, and optionally on one of its states. Configurations are items
 * too.
 */
public class Handle implements IItem, IConfigurationHandle {

	private final String fItemType;
	private final UUID fItemId;
	private final UUID fStateId;
	private final boolean fConfigurationAware;

	public Handle(String itemType, UUID itemId, UUID stateId, boolean configurationAware) {
		fItemType = itemType;
		fItemId = itemId;
		fStateId = stateId;
		fConfigurationAware = configurationAware;
	}

	public String getItemType() {
		return fItemType;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public boolean hasStateId() {
		return fStateId != null;
	}

	public boolean isConfigurationAware() {
		return fConfigurationAware;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Handle))
			return false;
		Handle other = (Handle) obj;
		return fItemId.equals(other.fItemId) && Objects.equals(fStateId, other.fStateId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fItemId, fStateId);
	}
}
