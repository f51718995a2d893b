/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * A palette entry, a colour, or both.
 */
public class PalettedColor {

	private Palette palette;
	private Color color;

	public void setPalette(Palette palette) {
		this.palette = palette;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	Palette getPalette() {
		return palette;
	}

	Color getColor() {
		return color;
	}
}
