/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

/**
 * An item or context id. The stand-in writes it in the form of java.util.UUID.
 */
public final class UUID {

	private final String fValue;

	private UUID(String value) {
		fValue = value;
	}

	public static UUID generate() {
		return new UUID(java.util.UUID.randomUUID().toString());
	}

	/**
	 * @throws IllegalArgumentException when the value is not a UUID
	 */
	public static UUID valueOf(String value) {
		java.util.UUID parsed = java.util.UUID.fromString(value);
		if (!parsed.toString().equalsIgnoreCase(value))
			throw new IllegalArgumentException(value);
		return new UUID(parsed.toString());
	}

	public String getUuidValue() {
		return fValue;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UUID && ((UUID) obj).fValue.equals(fValue);
	}

	@Override
	public int hashCode() {
		return fValue.hashCode();
	}

	@Override
	public String toString() {
		return fValue;
	}
}
