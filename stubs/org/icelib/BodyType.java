/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * The body type that clothing is made for, written back in lower case.
 */
public enum BodyType {
	NORMAL, MUSCULAR, HEAVY, THIN;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
