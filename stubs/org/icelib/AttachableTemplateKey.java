/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

/**
 * The name of the template an item or particle is attached with.
 */
public class AttachableTemplateKey {

	private final String name;

	public AttachableTemplateKey(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
