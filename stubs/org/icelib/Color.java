/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * An RGB colour, read from and written back as hex text such as ff8800.
 */
public class Color {

	private final int rgb;

	public Color(String hex) {
		rgb = Integer.parseUnsignedInt(hex, 16);
	}

	@Override
	public String toString() {
		return String.format("%06x", rgb);
	}
}
