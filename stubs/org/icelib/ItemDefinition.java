/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One item or particle definition: its asset, template and the values set on it.
 */
public class ItemDefinition {

	private final String itemName;
	private String asset;
	private AttachableTemplateKey attachable;
	private final List<PalettedColor> colors = new ArrayList<>();
	private final List<String> particles = new ArrayList<>();
	private final List<String> attachPoints = new ArrayList<>();
	private Boolean illuminated;
	private Boolean particle;
	private Boolean animated;
	private Ribbon ribbon;

	public ItemDefinition(String itemName) {
		this.itemName = itemName;
	}

	public String getAsset() {
		return asset;
	}

	public void setAsset(String asset) {
		this.asset = asset;
	}

	public void setAttachable(AttachableTemplateKey attachable) {
		this.attachable = attachable;
	}

	public List<PalettedColor> getColors() {
		return colors;
	}

	public List<String> getParticles() {
		return particles;
	}

	public List<String> getAttachPoints() {
		return attachPoints;
	}

	public void setIlluminated(boolean illuminated) {
		this.illuminated = illuminated;
	}

	public void setParticle(boolean particle) {
		this.particle = particle;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public Ribbon getRibbon() {
		return ribbon;
	}

	public void setRibbon(Ribbon ribbon) {
		this.ribbon = ribbon;
	}

	public Map<String, Object> toSquirrel() {
		SquirrelTable table = new SquirrelTable().set("attachable", attachable).colors(colors)
				.set("particles", particles).set("attachPoints", attachPoints).set("illuminated", illuminated)
				.set("particle", particle).set("animated", animated);
		if (ribbon != null)
			table.set("ribbon", new SquirrelTable().set("width", ribbon.width).set("offset", ribbon.offset));
		return table;
	}

	public static class Ribbon {

		private Float width;
		private Float offset;

		public void setWidth(float width) {
			this.width = width;
		}

		public void setOffset(float offset) {
			this.offset = offset;
		}
	}
}
