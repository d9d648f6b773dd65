/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;

/**
 * A change event of the journal; the query service reads its fields by name.
 */
public class ChangeEvent extends Handle implements IChangeEvent {

	private UUID fContextId;
	private String fOwnerNamespace;
	private String fCategory;
	private String fTitle;
	private Timestamp fTime;
	private Timestamp fExpiration;

	public ChangeEvent() {
		super("ChangeEvent", UUID.generate(), null, false); //$NON-NLS-1$
	}

	public void setContextId(UUID contextId) {
		fContextId = contextId;
	}

	public void setOwnerNamespace(String ownerNamespace) {
		fOwnerNamespace = ownerNamespace;
	}

	public void setCategory(String category) {
		fCategory = category;
	}

	public void setTitle(String title) {
		fTitle = title;
	}

	public String getTitle() {
		return fTitle;
	}

	public void setTime(Timestamp time) {
		fTime = time;
	}

	public Timestamp getTime() {
		return fTime;
	}

	public void setExpiration(Timestamp expiration) {
		fExpiration = expiration;
	}

	/**
	 * @return the value of the field the query model names
	 */
	Object get(String field) {
		switch (field) {
		case "category": //$NON-NLS-1$
			return fCategory;
		case "ownerNamespace": //$NON-NLS-1$
			return fOwnerNamespace;
		case "time": //$NON-NLS-1$
			return fTime;
		default:
			return null;
		}
	}

	boolean isExpired(long now) {
		return fExpiration != null && fExpiration.getTime() <= now;
	}
}
