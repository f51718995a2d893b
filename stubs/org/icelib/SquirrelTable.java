/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table that a definition's toSquirrel() gives: empty or unset values are left out.
 */
class SquirrelTable extends LinkedHashMap<String, Object> {

	SquirrelTable set(String name, Object value) {
		if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())
				&& !(value instanceof Map && ((Map<?, ?>) value).isEmpty()))
			put(name, value);
		return this;
	}

	/** Splits the entries into the palette and colors arrays, in entry order. */
	SquirrelTable colors(List<PalettedColor> colors) {
		List<Palette> palette = new ArrayList<>();
		List<Color> cols = new ArrayList<>();
		for (PalettedColor c : colors) {
			if (c.getPalette() != null)
				palette.add(c.getPalette());
			if (c.getColor() != null)
				cols.add(c.getColor());
		}
		return set("palette", palette).set("colors", cols);
	}
}
