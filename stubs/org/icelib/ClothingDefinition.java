/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One armour definition: body type, the asset of each region, and its palette and colours.
 */
public class ClothingDefinition {

	private ClothingKey key;
	private BodyType bodyType;
	private final Map<Region, String> regions = new EnumMap<>(Region.class);
	private final List<PalettedColor> colors = new ArrayList<>();

	public ClothingKey getKey() {
		return key;
	}

	public void setKey(ClothingKey key) {
		this.key = key;
	}

	public void setBodyType(BodyType bodyType) {
		this.bodyType = bodyType;
	}

	public Map<Region, String> getRegions() {
		return regions;
	}

	public List<PalettedColor> getColors() {
		return colors;
	}

	public Map<String, Object> toSquirrel() {
		return new SquirrelTable().set("bodyType", bodyType).set("regions", regions).colors(colors);
	}
}
