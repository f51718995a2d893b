/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * A colour palette, written back in lower case.
 */
public enum Palette {
	CLOTH, LEATHER, METAL, SKIN, HAIR, EYES, WOOD, STONE, GEM, FUR;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
