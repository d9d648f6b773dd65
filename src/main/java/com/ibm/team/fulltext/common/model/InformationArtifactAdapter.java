/*
 * Wraps values given at construction as an indexable artifact that also reports a modification
 * time. Id, meta, content, tags, container meta and container are fixed at construction, while
 * context, owner and modification time are set afterwards and stay null or zero until then.
 * Language and container context are always null.
 */
package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.repository.common.UUID;

import java.io.Reader;

/**
 * An artifact built from plain values. Its name is the reference's name, and the container's meta
 * is indexed with the artifact's meta.
 */
public class InformationArtifactAdapter implements IInformationArtifact, IModified {

	private final URIReference fId;
	private final String fMeta;
	private final Reader fContent;
	private final String fTags;
	private final String fContainerMeta;
	private final URIReference fContainer;
	private UUID fContext;
	private UUID fOwner;
	private long fModified;

	public InformationArtifactAdapter(URIReference id, String meta, Reader content, String tags, String containerMeta, URIReference container) {
		fId = id;
		fMeta = meta;
		fContent = content;
		fTags = tags;
		fContainerMeta = containerMeta;
		fContainer = container;
	}

	public URIReference getId() {
		return fId;
	}

	/**
	 * Needs a non-null id, since the name is read from it on each call.
	 */
	public String getName() {
		return fId.getName();
	}

	public Reader getContent() {
		return fContent;
	}

	public String getTags() {
		return fTags;
	}

	/**
	 * Joins both metas with a newline when both exist, so "bug" and "proj" give "bug\nproj"; if
	 * only one is non-null that one is returned, and null when both are.
	 */
	public String getMeta() {
		if (fContainerMeta == null)
			return fMeta;
		if (fMeta == null)
			return fContainerMeta;
		return fMeta + "\n" + fContainerMeta; //$NON-NLS-1$
	}

	public String getLanguage() {
		return null;
	}

	public UUID getContext() {
		return fContext;
	}

	public void setContext(UUID context) {
		fContext = context;
	}

	public UUID getContainerContext() {
		return null;
	}

	public URIReference getContainerId() {
		return fContainer;
	}

	public UUID getOwner() {
		return fOwner;
	}

	public void setOwner(UUID owner) {
		fOwner = owner;
	}

	public long modified() {
		return fModified;
	}

	public void setModified(long modified) {
		fModified = modified;
	}
}
