/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * A body region that an armour piece covers, written back in lower case.
 */
public enum Region {
	HELMET, SHOULDERS, CHEST, ARMS, GLOVES, BELT, LEGS, BOOTS, COLLAR;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
