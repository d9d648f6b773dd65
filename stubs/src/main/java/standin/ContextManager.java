/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package standin;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Read permission, contexts and the admin group. The current user is the user id of the thread's
 * TeamServiceContext. A user is in the public context, in the contexts given to it, and, as an
 * admin, in every context.
 */
public class ContextManager implements IContextManagerService, IPermissionService {

	public static final String ADMIN_GROUP = "JazzAdmins"; //$NON-NLS-1$

	private volatile boolean fReadPermissionEnabled;
	private final Set<UUID> fPublicContexts = new CopyOnWriteArraySet<UUID>();
	private final Map<String, Set<UUID>> fUserContexts = new ConcurrentHashMap<String, Set<UUID>>();
	private static final String ADMIN = "ADMIN"; //$NON-NLS-1$
	private final Set<String> fAdmins = new CopyOnWriteArraySet<String>(Collections.singleton(ADMIN));

	public void setReadPermissionEnabled(boolean enabled) {
		fReadPermissionEnabled = enabled;
	}

	public void setPublicContexts(Set<UUID> contexts) {
		fPublicContexts.clear();
		fPublicContexts.addAll(contexts);
	}

	public void setUserContexts(String userid, Set<UUID> contexts) {
		fUserContexts.put(userid, new CopyOnWriteArraySet<UUID>(contexts));
	}

	/**
	 * @param admins the users in the admin group besides ADMIN
	 */
	public void setAdmins(Set<String> admins) {
		fAdmins.retainAll(Collections.singleton(ADMIN));
		fAdmins.addAll(admins);
	}

	public boolean isReadPermissionEnabled() {
		return fReadPermissionEnabled;
	}

	public boolean isUserInContext(UUID context) {
		return IContext.PUBLIC.equals(context) || isAdmin() || userContexts().contains(context);
	}

	public UUID[] getPublicContexts() {
		return fPublicContexts.toArray(new UUID[0]);
	}

	public UUID[] getAllUserContexts() {
		return userContexts().toArray(new UUID[0]);
	}

	public void assertPermission(String groupName) throws PermissionDeniedException {
		if (!ADMIN_GROUP.equals(groupName) || !isAdmin())
			throw new PermissionDeniedException(TeamServiceContext.getCurrent().getUserid() + " is not in the group " + groupName); //$NON-NLS-1$
	}

	private boolean isAdmin() {
		return fAdmins.contains(String.valueOf(TeamServiceContext.getCurrent().getUserid()));
	}

	private Set<UUID> userContexts() {
		Set<UUID> contexts = fUserContexts.get(String.valueOf(TeamServiceContext.getCurrent().getUserid()));
		return contexts != null ? contexts : Collections.<UUID> emptySet();
	}
}
