/* Stand-in for the org.icesquirrel library, which no registry serves: written from what the readers call. */
package org.icesquirrel.runtime;

import java.util.LinkedHashMap;

/**
 * A script's root table, slot name to value.
 */
public abstract class SquirrelScript extends LinkedHashMap<String, Object> {
}
