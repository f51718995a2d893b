/* Stand-in for the org.icesquirrel library, which no registry serves: written from what the readers call. */
package org.icesquirrel.runtime;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

/**
 * Writes a script's root table in Squirrel's literal syntax: a table slot a line, indented one tab
 * a level; arrays on one line; maps as tables, collections as arrays, numbers, booleans and null as
 * they are, anything else as a quoted string.
 */
public class SquirrelPrinter {

	public static void format(PrintWriter pw, SquirrelScript script, int indent) {
		tabs(pw, indent);
		value(pw, script, indent);
		pw.println();
	}

	private static void value(PrintWriter pw, Object value, int indent) {
		if (value instanceof Map) {
			pw.print("{");
			String separator = "";
			for (Map.Entry<?, ?> slot : ((Map<?, ?>) value).entrySet()) {
				pw.println(separator);
				separator = ",";
				tabs(pw, indent + 1);
				String key = String.valueOf(slot.getKey());
				pw.print(key.matches("[A-Za-z_]\\w*") ? key : "[" + quote(key) + "]");
				pw.print(" = ");
				value(pw, slot.getValue(), indent + 1);
			}
			pw.println();
			tabs(pw, indent);
			pw.print("}");
		} else if (value instanceof Collection) {
			pw.print("[");
			String separator = " ";
			for (Object element : (Collection<?>) value) {
				pw.print(separator);
				separator = ", ";
				value(pw, element, indent);
			}
			pw.print(" ]");
		} else if (value == null || value instanceof Number || value instanceof Boolean)
			pw.print(value);
		else
			pw.print(quote(value.toString()));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t") + "\"";
	}

	private static void tabs(PrintWriter pw, int indent) {
		for (int i = 0; i < indent; i++)
			pw.print('\t');
	}
}
