/* Stand-in for the org.icesquirrel library, which no registry serves: written from what the readers call.
 * It interprets nothing: it is only the script's root table. */
package org.icesquirrel.interpreter;

import org.icesquirrel.runtime.SquirrelScript;

public class SquirrelInterpretedScript extends SquirrelScript {
}
