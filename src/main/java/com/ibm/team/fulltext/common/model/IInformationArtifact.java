package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.repository.common.UUID;

import java.io.Reader;

/**
 * An artifact handed to the fulltext index.
 */
public interface IInformationArtifact {

	URIReference getId();

	String getName();

	Reader getContent();

	String getTags();

	String getMeta();

	/**
	 * @return the language of the text, or <code>null</code> for the server's language
	 */
	String getLanguage();

	UUID getContext();

	UUID getContainerContext();

	URIReference getContainerId();

	UUID getOwner();
}
