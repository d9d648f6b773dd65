/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

import java.net.URI;

import standin.Handle;

/**
 * Locations of items in the stand-in's own form, relative or under any root:
 * <code>itemOid/&lt;type&gt;/&lt;itemId&gt;</code> for an item that is not versioned, and
 * <code>versionable/&lt;type&gt;/&lt;itemId&gt;[/&lt;stateId&gt;]</code> for a configuration-aware
 * item or one of its states.
 */
public final class Location {

	public static final String ITEM_OID = "itemOid"; //$NON-NLS-1$
	public static final String VERSIONABLE = "versionable"; //$NON-NLS-1$

	private final String fKind;
	private final String fType;
	private final String fItemId;
	private final String fStateId;

	private Location(String kind, String type, String itemId, String stateId) {
		fKind = kind;
		fType = type;
		fItemId = itemId;
		fStateId = stateId;
	}

	public static Location location(URI uri) {
		String[] segments = String.valueOf(uri.getPath()).split("/"); //$NON-NLS-1$
		for (int i = 0; i + 2 < segments.length; i++) {
			String kind = segments[i];
			if (ITEM_OID.equals(kind) || VERSIONABLE.equals(kind)) {
				String state = VERSIONABLE.equals(kind) && i + 3 < segments.length ? segments[i + 3] : null;
				return new Location(kind, segments[i + 1], segments[i + 2], state);
			}
		}
		return new Location(null, null, null, null);
	}

	/**
	 * @param root the root to resolve against, or <code>null</code> for a relative location
	 */
	public static Location stateLocation(IItemHandle handle, URI root) {
		String type = handle instanceof Handle ? ((Handle) handle).getItemType() : "item"; //$NON-NLS-1$
		return new Location(VERSIONABLE, type, handle.getItemId().getUuidValue(), handle.getStateId().getUuidValue());
	}

	public boolean isItemOid() {
		return fKind != null;
	}

	/**
	 * @throws TeamRepositoryException when the location names no valid item
	 */
	public IItemHandle getItemHandle() throws TeamRepositoryException {
		if (!isItemOid())
			throw new TeamRepositoryException("Not an item location"); //$NON-NLS-1$
		try {
			UUID state = fStateId != null ? UUID.valueOf(fStateId) : null;
			return new Handle(fType, UUID.valueOf(fItemId), state, VERSIONABLE.equals(fKind));
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException("Not an item id: " + fItemId + " " + fStateId, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public URI toRelativeUri() {
		StringBuilder path = new StringBuilder(fKind).append('/').append(fType).append('/').append(fItemId);
		if (fStateId != null)
			path.append('/').append(fStateId);
		return URI.create(path.toString());
	}
}
