/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * The name of a clothing definition.
 */
public class ClothingKey {

	private final String type;

	public ClothingKey(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return type;
	}
}
