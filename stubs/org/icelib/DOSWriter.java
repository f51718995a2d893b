/* Stand-in for the org.icelib library, which no registry serves: written from what the readers call. */
package org.icelib;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A PrintWriter whose line ends are CR LF.
 */
public class DOSWriter extends PrintWriter {

	public DOSWriter(OutputStream out) {
		super(out);
	}

	@Override
	public void println() {
		write("\r\n");
	}
}
