/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;

/**
 * Who the current thread works for.
 */
public final class TeamServiceContext {

	private static final ThreadLocal<TeamServiceContext> fgCurrent = ThreadLocal.withInitial(TeamServiceContext::new);

	private String fUserid = "ADMIN"; //$NON-NLS-1$
	private UUID fContributorUUID;
	private UUID fContributorRecordUUID;
	private UUID[] fContributorIdentities;
	private String fRepositoryURL;
	private boolean fImpersonatingUser;

	public static TeamServiceContext getCurrent() {
		return fgCurrent.get();
	}

	/**
	 * @return the context that was current before
	 */
	public static TeamServiceContext setCurrent(TeamServiceContext context) {
		TeamServiceContext old = fgCurrent.get();
		fgCurrent.set(context);
		return old;
	}

	public static TeamServiceContext duplicateContext() {
		TeamServiceContext current = getCurrent();
		TeamServiceContext copy = new TeamServiceContext();
		copy.fUserid = current.fUserid;
		copy.fContributorUUID = current.fContributorUUID;
		copy.fContributorRecordUUID = current.fContributorRecordUUID;
		copy.fContributorIdentities = current.fContributorIdentities;
		copy.fRepositoryURL = current.fRepositoryURL;
		copy.fImpersonatingUser = current.fImpersonatingUser;
		return copy;
	}

	public void clear() {
		fUserid = null;
		fContributorUUID = null;
		fContributorRecordUUID = null;
		fContributorIdentities = null;
		fRepositoryURL = null;
		fImpersonatingUser = false;
	}

	public String getUserid() {
		return fUserid;
	}

	public void setUserid(String userid) {
		fUserid = userid;
	}

	public void setContributorUUID(UUID contributorUUID) {
		fContributorUUID = contributorUUID;
	}

	public void setContributorRecordUUID(UUID contributorRecordUUID) {
		fContributorRecordUUID = contributorRecordUUID;
	}

	public void setContributorIdentities(UUID[] contributorIdentities) {
		fContributorIdentities = contributorIdentities;
	}

	public void setRepositoryURL(String repositoryURL) {
		fRepositoryURL = repositoryURL;
	}

	public void setImpersonatingUser(boolean impersonatingUser) {
		fImpersonatingUser = impersonatingUser;
	}
}
