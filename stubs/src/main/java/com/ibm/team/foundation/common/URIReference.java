/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.foundation.common;

import java.net.URI;
import java.util.Objects;

/**
 * A reference to an artifact: its URI and type, with a name and details to show. Two references
 * are equal when their URI and type are.
 */
public class URIReference {

	private final String fName;
	private final String fDetails;
	private final String fType;
	private final URI fURI;

	public URIReference(String name, String details, String type, URI uri) {
		fName = name;
		fDetails = details;
		fType = type;
		fURI = uri;
	}

	public String getName() {
		return fName;
	}

	public String getDetails() {
		return fDetails;
	}

	public String getType() {
		return fType;
	}

	public URI getURI() {
		return fURI;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URIReference))
			return false;
		URIReference other = (URIReference) obj;
		return Objects.equals(fURI, other.fURI) && Objects.equals(fType, other.fType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fURI, fType);
	}

	@Override
	public String toString() {
		return fURI + " (" + fType + ") " + fName; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
