/*
 * Reads a text listing that holds object definition headers followed by instruction disassembly,
 * and rebuilds item definitions from it, then prints every collected definition as one Squirrel
 * script. parse runs a line-driven state machine: it waits for an object header, picks up asset
 * and template names, then scans disassembly lines where a LOAD names a property and the following
 * instructions supply its values. Definitions gather in one map keyed by asset across all parse
 * calls, so main parses each file argument in turn before output prints the whole map to a file or
 * to standard output.
 */
package org.valvavo.itemdefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.icelib.AttachableTemplateKey;
import org.icelib.Color;
import org.icelib.DOSWriter;
import org.icelib.ItemDefinition;
import org.icelib.Palette;
import org.icelib.PalettedColor;
import org.icesquirrel.interpreter.SquirrelInterpretedScript;
import org.icesquirrel.runtime.SquirrelPrinter;

public class ItemReader {
	

	final static Logger LOG = Logger.getLogger(ItemReader.class.getName());
	
	/**
	 * Only the first four states and the two name states are handled by the outer switch; every
	 * other state falls to its default branch, which reads fixed-column disassembly lines.
	 */
	public static enum State {
		SEARCHING_FOR_HEADER,
		PARSING_OBJECTS,
		EXPECTING_NAME,
		DONE, EXPECTING_TEMPLATE_NAME, EXPECTING_PALETTE, EXPECTING_COLOURS, READING_DISASSEMBLY, WAITING_FOR_DISASSEMBLY, EXPECTING_PARTICLES, EXPECTING_ILLUMINATED, EXPECTING_PARTICLE, EXPECTING_ANIMATED, EXPECTING_RIBBON, EXPECTING_WIDTH, EXPECTING_OFFSET, EXPECTING_ATTACH_POINTS; 
	}
	
	/**
	 * Reset to SEARCHING_FOR_HEADER at the start of each parse, so no state carries from one file
	 * to the next.
	 */
	private State state;
	/**
	 * Keyed by asset name, so a later definition with the same asset replaces an earlier one; it
	 * persists across parse calls and is what output prints.
	 */
	private Map<String, ItemDefinition> defs = new HashMap<String, ItemDefinition>();

	public void parse(File file) throws IOException, ParseException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		LOG.info("Parsing " + file);
		int lineNo = 0;
		// Position of the next existing colour entry to receive a colour, so colours pair with
		// palette entries in the order both arrays list them.
		int colIdx = 0;
		ItemDefinition def = null;
		state = State.SEARCHING_FOR_HEADER;
		try {
			String line;
			while( ( line = in.readLine() ) != null ) {
				lineNo++;
				line = line.trim();
				if(LOG.isLoggable(Level.FINE))
					LOG.fine(String.format("[%4d] %15s  %s", lineNo, state,line));
				// The last word is used throughout as the operand or name; a blank line splits to
				// one empty word, so words.length - 1 is never negative.
				String[] words = line.split("\\s+");
				// Re-dispatches the same line whenever a state change needs it handled again
				state_loop: while(true){
					switch(state) {
					case PARSING_OBJECTS:
						if(line.startsWith("Argument Definition Header: ")) {
							// Stores the definition being built and starts a new one, then ignores
							// lines until the disassembly marker appears.
							def = newDef(def, defs);
							state = State.WAITING_FOR_DISASSEMBLY;
							break state_loop;
						}
						else if(isName(words[words.length - 1])) {
							def = newDef(def, defs);
							state = State.EXPECTING_NAME;
							continue state_loop;
						}
						else if(isTemplateName(words[words.length - 1])) {
							state = State.EXPECTING_TEMPLATE_NAME;
							continue state_loop;
						}
						break state_loop;
					case SEARCHING_FOR_HEADER:
						if(line.startsWith("Object Definition Header")) 
							state = State.PARSING_OBJECTS;
						break state_loop;
					case WAITING_FOR_DISASSEMBLY:
						if(line.startsWith("--- Disassembly"))
							state = State.READING_DISASSEMBLY;
						break state_loop;
					case EXPECTING_NAME:
						def.setAsset(words[words.length - 1]);
						LOG.info("Asset " + def.getAsset());
						state = State.PARSING_OBJECTS;
						break state_loop;
					case EXPECTING_TEMPLATE_NAME:
						def.setAttachable(new AttachableTemplateKey(words[words.length - 1]));
						state = State.PARSING_OBJECTS;
						break state_loop;
					default:
						// Instruction text is read from column 37 onward; shorter lines are
						// ignored in these states.
						if(line.length() > 37) {
							String instruction = line.substring(37).trim();
							String key = words[words.length - 1];
							// A GETK on an AttachableTemplates.Item or
							// AttachableTemplates.Particles key ends any pending value collection.
							if(instruction.startsWith("GETK") && isDefKey(key)) {
								state = State.READING_DISASSEMBLY;
							}
							else if(instruction.startsWith("LOAD ")) {
								// A LOAD names the property whose values the following lines
								// supply; only the state changes here, and the values are read on
								// later lines.
								if(key.equals("palette")) {
									state = State.EXPECTING_PALETTE;
								}
								else if(key.equals("colors")) {
									colIdx = 0;
									state = State.EXPECTING_COLOURS;
								}
								else if(key.equals("particles")) {
									state = State.EXPECTING_PARTICLES;
								}
								else if(key.equals("particle")) {
									state = State.EXPECTING_PARTICLE;
								}
								else if(key.equalsIgnoreCase("illuminated")) {
									state = State.EXPECTING_ILLUMINATED;
								}
								else if(key.equals("animated")) {
									state = State.EXPECTING_ANIMATED;
								}
								else if(key.equals("ribbon")) {
									state = State.EXPECTING_RIBBON;
								}
								else if(key.equals("width")) {
									state = State.EXPECTING_WIDTH;
								}
								else if(key.equals("offset")) {
									state = State.EXPECTING_OFFSET;
								}
								else if(key.equals("attachPoints")) {
									state = State.EXPECTING_ATTACH_POINTS;
								}
								else if( defs.containsKey(key)) {
									def = defs.get(key);
								}
								else {
									throw new IllegalStateException("Unknown array " + key + " / " + def);
								}
							}
							else {
								// Any instruction that is not the kind the pending property
								// expects drops back to READING_DISASSEMBLY and re-runs the line,
								// so that line can itself start a new property.
								switch(state) {
								case EXPECTING_PALETTE:
									if(instruction.startsWith("APNDARRAY")) {
										PalettedColor itemColor = new PalettedColor();
										// Takes the text after the first dot, upper-cased, as a
										// Palette constant, e.g. a.metal gives METAL; with no dot,
										// indexOf returns -1 and the whole key is used, and an
										// unknown name makes valueOf throw.
										itemColor.setPalette(Palette.valueOf(key.substring(key.indexOf('.') + 1).toUpperCase()));
										def.getColors().add(itemColor);
									} 
									else if(instruction.startsWith("NEWARRAY")) {
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_PARTICLES:
									if(instruction.startsWith("APNDARRAY")) {
										// Keeps the text after the first dot as the particle name,
										// or the whole key if it has no dot.
										def.getParticles().add(key.substring(key.indexOf('.') + 1));
									} 
									else if(instruction.startsWith("NEWARRAY")) {
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_ATTACH_POINTS:
									if(instruction.startsWith("APNDARRAY")) {
										def.getAttachPoints().add(key.substring(key.indexOf('.') + 1));
									} 
									else if(instruction.startsWith("NEWARRAY")) {
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_COLOURS:
									if(instruction.startsWith("APNDARRAY")) {
										List<PalettedColor> cols = def.getColors();
										// Colours fill palette entries in order; extras become new
										// entries without a palette, e.g. two palette entries and
										// three colours set the first two and append a third.
										if(colIdx < cols.size()) {
											cols.get(colIdx++).setColor(new Color(key.substring(key.indexOf('.') + 1)));
										}
										else {
											PalettedColor itemColor = new PalettedColor();
											itemColor.setColor(new Color(key.substring(key.indexOf('.') + 1)));
											def.getColors().add(itemColor);
										}
									} 
									else if(instruction.startsWith("NEWARRAY")) {
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_ILLUMINATED:
									// Only the text true, in any case, gives true; any other
									// operand gives false.
									if(instruction.startsWith("LOADBOOL")) {
										def.setIlluminated(key.equalsIgnoreCase("true"));
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_PARTICLE:
									if(instruction.startsWith("LOADBOOL")) {
										def.setParticle(key.equalsIgnoreCase("true"));
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_ANIMATED:
									if(instruction.startsWith("LOADBOOL")) {
										def.setAnimated(key.equalsIgnoreCase("true"));
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_RIBBON:
									// Width and offset lines write into the ribbon created here.
									if(instruction.startsWith("NEWTABLE")) {
										def.setRibbon(new ItemDefinition.Ribbon());
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_WIDTH:
									if(instruction.startsWith("LOADFLOAT")) {
										// Float.parseFloat throws NumberFormatException if the
										// operand is not numeric.
										def.getRibbon().setWidth(Float.parseFloat(key));
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case EXPECTING_OFFSET:
									if(instruction.startsWith("LOADFLOAT")) {
										def.getRibbon().setOffset(Float.parseFloat(key));
									}
									else {
										state = State.READING_DISASSEMBLY;
										continue state_loop;
									}
									break;
								case PARSING_OBJECTS:
								case READING_DISASSEMBLY:
									break;
								case SEARCHING_FOR_HEADER:
									break;
								}
								
							}
						}
						break state_loop;
					}
				}
			}
		} finally {
			// Closes the reader whether parsing finished or threw.
			in.close();
		}		
	}

	/**
	 * Asset names are recognised only by these three prefixes.
	 */
	private boolean isName(String string) {
		if(string.startsWith("Armor-")) 
			return true;
		if(string.startsWith("Item-")) 
			return true;
		if(string.startsWith("Particle-")) 
			return true;
		return false;
	}
	
	private boolean isTemplateName(String string) {
		if(string.startsWith("Item.")) 
			return true;
		if(string.startsWith("Particle.")) 
			return true;
		return false;
	}

	/**
	 * Accepts either template prefix with or without a leading dot.
	 */
	private boolean isDefKey(String val) {
		if(isValOrDotVal("AttachableTemplates.Item.", val) || isValOrDotVal("AttachableTemplates.Particles.", val))
			return true;
		return false;
	}

	private boolean isValOrDotVal(String key, String val) {
		if(val.startsWith(key) || val.startsWith("." + key))
			return true;
		return false;
	}

	/**
	 * Each definition becomes one entry keyed by its asset, in HashMap iteration order, which is
	 * not sorted; the stream is flushed but left open for the caller to close.
	 */
	public void output(OutputStream out) {
		SquirrelInterpretedScript script = new SquirrelInterpretedScript();
		for(ItemDefinition d : defs.values()) {
			LOG.info("Output: " + d.getAsset());
			script.put(d.getAsset(), d.toSquirrel());
		}
		DOSWriter pw = new DOSWriter(out);
		SquirrelPrinter.format(pw, script, 0);
		pw.flush();
	}

	/**
	 * Stores the previous definition under its asset, which replaces any entry with the same
	 * asset, and returns a fresh definition whose asset is empty until a name line sets it.
	 */
	private ItemDefinition newDef(ItemDefinition def, Map<String, ItemDefinition> defs) {
		if(def != null) 
			defs.put(def.getAsset(), def);
		return new ItemDefinition("");
	}

    /**
     * Checks S, Q, V, D, T in that order, so the first one present wins; with none the level stays
     * at WARNING.
     */
    public static CommandLine parseCommandLine(Options opts, String args []) throws org.apache.commons.cli.ParseException {
        CommandLineParser parser = new GnuParser();
        CommandLine cmdLine = parser.parse(opts, args);
        Level level = Level.WARNING;
        if(cmdLine.hasOption('S')) {
            level = Level.OFF;
        }
        else if(cmdLine.hasOption('Q')) {
            level = Level.WARNING;
        }
        else if(cmdLine.hasOption('V')) {
            level = Level.INFO;
        }
        else if(cmdLine.hasOption('D')) {
            level = Level.FINE;
        }
        else if(cmdLine.hasOption('T')) {
            level = Level.FINEST;
        }
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            // The root level is set inside the loop, so it changes only when the root logger has
            // at least one handler.
            root.setLevel(level);
            h.setLevel(level);
        }
        return cmdLine;
    }

	/**
	 * Every file argument is parsed into one reader before anything is written, so output covers
	 * all files together.
	 */
	public static void main(String[] argv) throws Exception {

		Options opts = new Options();
	    opts.addOption("S", "silent", false, "Silent");
	    opts.addOption("Q", "quiet", false, "Quiet");
	    opts.addOption("T", "trace", false, "Debug logging");
	    opts.addOption("D", "debug", false, "Debug logging");
	    opts.addOption("V", "verbose", false, "Verbose logging");
	    opts.addOption("O", "output", true, "Output file");
	    CommandLine commandLine = parseCommandLine(opts, argv);
	    String[] args = commandLine.getArgs();
		
		ItemReader ir = new ItemReader();
		for(String name : args) {
			ir.parse(new File(name));
		}
		if(commandLine.hasOption('O')) {
			File file = new File(commandLine.getOptionValue('O'));
			// Closed in the finally block even if output throws.
			FileOutputStream fos = new FileOutputStream(file);
			LOG.info("Outputting to " + file);
			try {
				ir.output(fos);
			}
			finally {
				fos.close();
			}
		}
		else
			ir.output(System.out);
	}
}
