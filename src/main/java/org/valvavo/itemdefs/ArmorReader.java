/*
 * Turns one or more text listings of clothing data into clothing definitions and prints them all
 * as one Squirrel script. main sets the log level from flags, calls parse on one shared reader for
 * each file in turn, then calls output once, so definitions from every file collect in the same
 * map. parse is a line-driven state machine: the object section gives names, body types and
 * regions, and the instruction section gives palettes and colours. Colours attach to whichever
 * definition is current, and a LOAD of a known definition's key type makes that definition
 * current.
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
import org.icelib.BodyType;
import org.icelib.ClothingDefinition;
import org.icelib.ClothingKey;
import org.icelib.Color;
import org.icelib.DOSWriter;
import org.icelib.Palette;
import org.icelib.PalettedColor;
import org.icelib.Region;
import org.icesquirrel.interpreter.SquirrelInterpretedScript;
import org.icesquirrel.runtime.SquirrelPrinter;

public class ArmorReader {

	static final Logger LOG = Logger.getLogger(ArmorReader.class.getName());

	public enum State {
		SEARCHING_FOR_HEADER, PARSING_OBJECTS, EXPECTING_NAME, DONE, EXPECTING_PALETTE, 
			EXPECTING_BODY_TYPE, EXPECTING_COLOURS, READING_DISASSEMBLY, WAITING_FOR_DISASSEMBLY,
			READ_REGION_KEY, READ_REGION_VALUE
	}
	/**
	 * Current parser state; parse resets it at the start of every file.
	 */
	private State state;
	/**
	 * Shared across parse calls and keyed by key type, so a later definition with the same type
	 * replaces an earlier one.
	 */
	private Map<String, ClothingDefinition> defs = new HashMap<>();
	
	public void parse(File file) throws IOException, ParseException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

		LOG.info("Parsing " + file);
		int lineNo = 0;
		// Position in the current definition's colour list for the next colour value; reset to 0
		// when a colors array starts.
		int colIdx = 0;
		ClothingDefinition def = null;
		state = State.SEARCHING_FOR_HEADER;
		// Region names read on a key line wait in regionKey for the value line, and pairs are
		// buffered in regions until a LOAD of "regions" copies them into the current definition.
		Region regionKey = null;
		Map<Region, String> regions = new HashMap<>();
		try {
			String line;
			while ( ( line = in.readLine() ) != null ) {
				lineNo++;
				// Trimming lets the startsWith checks match indented lines; an empty line still
				// splits to one empty word, so words[words.length-1] is always in range.
				line = line.trim();

				if ( LOG.isLoggable( Level.FINE ) )
					LOG.fine( String.format( "[%4d] %15s  %s", lineNo, state, line ) );

				String[] words = line.split( "\\s+" );

				/* Some state changes hand the same line on to the new state */
				boolean reprocess;
				// Runs again only when a state sets reprocess, so the new state sees the same
				// line.
				do {
					reprocess = false;
					switch ( state ) {
					case SEARCHING_FOR_HEADER:
						if ( line.startsWith( "Object Definition Header" ) )
							state = State.PARSING_OBJECTS;
						break;
					case PARSING_OBJECTS:
						if ( line.startsWith( "Argument Definition Header: " ) ) {
							def = newDef(def, defs);
							state = State.WAITING_FOR_DISASSEMBLY;
						} 
						else if ( words[words.length-1].equals("regions")) {
							state = State.READ_REGION_KEY;
						}
						else if ( words[words.length-1].equals("bodyType")) {
							state = State.EXPECTING_BODY_TYPE;
						}
						else if ( isName( words[words.length-1]) ) {
							// The previous definition is stored and the name line is reprocessed,
							// so EXPECTING_NAME takes its last word as the key.
							def = newDef(def, defs);
							state = State.EXPECTING_NAME;
							reprocess = true;
						}
						break;
					case EXPECTING_NAME:
						def.setKey( new ClothingKey( words[words.length - 1] ) );
						LOG.info( "Asset " + def.getKey() );
						state = State.PARSING_OBJECTS;
						break;
					case EXPECTING_BODY_TYPE:
						// The last word is upper-cased before lookup, and valueOf throws
						// IllegalArgumentException if it names no constant.
						def.setBodyType( BodyType.valueOf( words[words.length - 1].toUpperCase() ) );
						state = State.PARSING_OBJECTS;
						break;
						
					case WAITING_FOR_DISASSEMBLY:
						if ( line.startsWith( "--- Disassembly" ) )
							state = State.READING_DISASSEMBLY;
						break;
					// Key and value lines alternate until the next Argument Definition Header,
					// which goes back to PARSING_OBJECTS for handling.
					case READ_REGION_KEY:
						if ( line.startsWith( "Argument Definition Header" ) ) {
							state = State.PARSING_OBJECTS;
							reprocess = true;
						}
						else {
							regionKey = Region.valueOf(words[words.length-1].toUpperCase());
							state = State.READ_REGION_VALUE;
						}
						break;
					case READ_REGION_VALUE:
						// A region seen twice keeps only its last value.
						regions.put(regionKey, words[words.length-1]);
						state = State.READ_REGION_KEY;
						break;
					// Covers READING_DISASSEMBLY, EXPECTING_PALETTE, EXPECTING_COLOURS and DONE;
					// the opcode text starts at column 37, and shorter lines are skipped.
					default:
						if ( line.length() > 37 ) {
							String instruction = line.substring( 37 ).trim();
							String key = words[words.length-1];
							if ( instruction.startsWith( "GETK" ) && isDefKey( key ) ) {
								state = State.READING_DISASSEMBLY;
							} else if(instruction.startsWith("LOAD ")) {
								/* Demux arrays */
								if(key.equals("palette")) {
									state = State.EXPECTING_PALETTE;
								} else if(key.equals("colors")) {
									colIdx = 0;
									state = State.EXPECTING_COLOURS;
								} else if(key.equals("regions")) {	
									// Copies the buffered region pairs into the current definition
									// and clears the buffer for the next one.
									def.getRegions().putAll(regions);
									regions.clear();
								} else if(defs.containsKey(key)) {
									// Only definitions already stored by newDef can be found here;
									// any other unknown array name fails.
									def = defs.get(key);
								} else 
									throw new IllegalStateException("Unknown array " + key + " / " + def);
							} else {
								switch ( state ) {
								case EXPECTING_COLOURS:
									if(instruction.startsWith("APNDARRAY")) {
										List<PalettedColor> cols = def.getColors();
										// Colours fill, in order, the slots that the palette array
										// created; extra colours get new slots with no palette.
										if(colIdx < cols.size()) {
											PalettedColor itemColor = cols.get(colIdx++);
											// The colour text is what follows the first '.', so
											// "a.b" gives "b"; with no '.', indexOf gives -1 and
											// the whole key is used.
											itemColor.setColor(new Color( key.substring( key.indexOf( '.' ) + 1 ) ));	
										}
										else {
											/* TODO How does the game handle this? Might be something to do with
											 * which palette the color comes from
											 */
											PalettedColor itemColor = new PalettedColor();
											itemColor.setColor(new Color( key.substring( key.indexOf( '.' ) + 1 ) ));
											def.getColors().add(itemColor);
										}
									}
									else if(instruction.startsWith("NEWARRAY")) {
										/* Start of the array, nothing to record */
									}
									else {
										// Any other opcode ends the array. The line is handed back
										// so READING_DISASSEMBLY can act on it, for example a GETK
										// of the next definition.
										state = State.READING_DISASSEMBLY;
										// Any other opcode ends the array, and the line is handed
										// back.
										reprocess = true;
									}
									break;
								case EXPECTING_PALETTE:
									if(instruction.startsWith("APNDARRAY")) {
										PalettedColor itemColor = new PalettedColor();
										// The palette name after the first '.' is upper-cased to
										// match a Palette constant; each entry adds a colour slot.
										itemColor.setPalette( Palette.valueOf( key.substring( key.indexOf( '.' ) + 1 ).toUpperCase() ) );
										def.getColors().add(itemColor);									
									}
									else if(instruction.startsWith("NEWARRAY")) {
										/* Start of the array, nothing to record */
									}
									else {
										state = State.READING_DISASSEMBLY;
										reprocess = true;
									}
									break;
								default:
									break;
								}
							}
						}
						break;
					}
				} while ( reprocess );
			}
		} finally {
			// Closing in finally releases the file even when a parse step throws.
			in.close();
		}

	}

	private boolean isName( String name ) {
		return name.startsWith( "Armor-" );
	}
	
	private boolean isDefKey(String val) {
		return isValOrDotVal("ClothingDef", val);
	}
	
	private boolean isValOrDotVal(String key, String val) {
		// Accepts a value that begins with the key, with or without a leading dot, e.g.
		// ".ClothingDef" or "ClothingDef".
		if(!val.startsWith(key) && !val.startsWith("." + key))
			return false;
		return true;
	}

	public void output(OutputStream out) {
		// Each definition becomes one script entry named by its key type.
		SquirrelInterpretedScript script = new SquirrelInterpretedScript();
		for(ClothingDefinition d : defs.values())
			script.put(d.getKey().getType(), d.toSquirrel());
		DOSWriter pw = new DOSWriter(out);
		SquirrelPrinter.format(pw, script, 0);
		// Flushes buffered text to the stream but leaves closing it to the caller.
		pw.flush();
	}

	private ClothingDefinition newDef(ClothingDefinition def, Map<String, ClothingDefinition> defs) {
		if(def != null) {
			// Stores the finished definition under its key type, so it must have been given a key
			// by then.
			defs.put(def.getKey().getType(), def);
		}
		return new ClothingDefinition();
	}

	public static CommandLine parseCommandLine( Options opts, String[] args ) throws org.apache.commons.cli.ParseException {
		CommandLineParser parser = new GnuParser();
		CommandLine cmdLine = parser.parse( opts, args );
		// WARNING is the default; the first flag found in the order S, Q, V, D, T decides the
		// level.
		Level level = Level.WARNING;
        if ( cmdLine.hasOption( 'S' ) )
        	level = Level.OFF;
        else if ( cmdLine.hasOption( 'Q' ) )
        	level = Level.WARNING;
        else if ( cmdLine.hasOption( 'V' ) )
        	level = Level.INFO;
        else if ( cmdLine.hasOption( 'D' ) )
        	level = Level.FINE;
        else if ( cmdLine.hasOption( 'T' ) )
        	level = Level.FINEST;

        Logger root = Logger.getLogger("");
        // The root logger's level is set inside the loop, so it changes only when the root has at
        // least one handler.
        for( Handler h : root.getHandlers() ) {
            root.setLevel(level);
            h.setLevel(level);
        }
        return cmdLine;
	}
	
	public static void main( String[] args ) throws Exception {

		Options opts = new Options();
        opts.addOption( "S", "silent",        false, "Silent" );
        opts.addOption( "Q", "quiet",         false, "Quiet" );
        opts.addOption( "T", "trace",         false, "Debug logging" );
        opts.addOption( "D", "debug",         false, "Debug logging" );
        opts.addOption( "V", "verbose",       false, "Verbose logging" );
        opts.addOption( "O", "output",        true,  "Output file" );

		CommandLine commandLine = parseCommandLine( opts, args );

		// Leftover non-option arguments are input paths, parsed in order into one reader.
		String[] files = commandLine.getArgs();

		ArmorReader reader = new ArmorReader();
		for(String path : files)
			reader.parse(new File(path));
		
		// Writes to the -O file, closing it even if output throws; otherwise writes to standard
		// output.
		if(commandLine.hasOption('O')) {
			FileOutputStream fos = new FileOutputStream(new File(commandLine.getOptionValue('O')));
			try {
				reader.output(fos);
			}
			finally {
				fos.close();
			}
		}
		else
			reader.output(System.out);
	}
	
}
