package com.ibm.team.fulltext.common.internal.result;

import java.util.Objects;

/**
 * A reference in a search result. Two references are equal when their URI and type are, so the
 * hits on one artifact fall together.
 */
public class URIReferenceDTO {

	private String fName;
	private String fDetails;
	private String fTypeVal;
	private String fUriVal;

	URIReferenceDTO() {
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getDetails() {
		return fDetails;
	}

	public void setDetails(String details) {
		fDetails = details;
	}

	public String getTypeVal() {
		return fTypeVal;
	}

	public void setTypeVal(String typeVal) {
		fTypeVal = typeVal;
	}

	public String getUriVal() {
		return fUriVal;
	}

	public void setUriVal(String uriVal) {
		fUriVal = uriVal;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URIReferenceDTO))
			return false;
		URIReferenceDTO other = (URIReferenceDTO) obj;
		return Objects.equals(fUriVal, other.fUriVal) && Objects.equals(fTypeVal, other.fTypeVal);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fUriVal, fTypeVal);
	}
}
