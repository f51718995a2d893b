/*
 * Tests the two command-line readers, ArmorReader and ItemReader, which turn text listings into
 * one Squirrel-style script. Each reader's static main is passed as a Main value. convert runs a
 * reader twice, once writing to a captured System.out and once with -O into a temp file, and
 * requires the same text from both. logged runs a reader with log flags and collects what reaches
 * a handler on the root logger; listen adds that handler before each test, and restore removes it
 * and resets the root level. listing builds a small listing file around the given instructions.
 */
package org.valvavo.itemdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReaderTest {

	/**
	 * Lets both readers' static main methods be stored and called alike; run declares Exception so
	 * a main that throws checked exceptions still fits.
	 */
	interface Main {
		void run(String[] args) throws Exception;
	}

	/**
	 * Tests that loop over this require both readers to give the same script and the same logging
	 * for the same listing and flags.
	 */
	private static final Main[] READERS = { ArmorReader::main, ItemReader::main };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Logger root = Logger.getLogger("");
	/**
	 * Read once, when the test object is built, so restore can undo any level a reader sets on the
	 * root logger.
	 */
	private final Level rootLevel = root.getLevel();
	private final List<String> logged = new ArrayList<>();
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Only the raw message text is stored, before any parameters are filled in, so the
			// assertions match on unformatted strings.
			if (isLoggable(record))
				logged.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Before
	public void listen() {
		root.addHandler(handler);
	}

	@After
	public void restore() {
		// Without this cleanup the handler and a level set by a reader would carry into later
		// tests.
		root.removeHandler(handler);
		root.setLevel(rootLevel);
	}

	@Test
	public void armorReaderWritesBothListingsAsOneScript() throws Exception {
		String script = convert(ArmorReader::main, "armor-a.txt", "armor-b.txt");
		// Both listings must end up in one root table, with CR LF line ends throughout.
		assertTrue(script, script.startsWith("{\r\n") && script.endsWith("\r\n}\r\n"));
		// The expected layout is one tab per nesting level and one slot per line, with a comma
		// after every slot but the last. Arrays sit on one line, with a space inside each bracket.
		assertTrue(script, script.contains("\t[\"Armor-Knight\"] = {\r\n\t\tbodyType = \"muscular\",\r\n"
				+ "\t\tregions = {\r\n\t\t\tchest = \"Armor-Knight-Chest\",\r\n\t\t\tlegs = \"Armor-Knight-Legs\"\r\n\t\t},\r\n"
				+ "\t\tpalette = [ \"metal\", \"cloth\" ],\r\n\t\tcolors = [ \"ff8800\", \"c0c0c0\", \"202020\" ]\r\n\t}"));
		assertTrue(script, script.contains("\t[\"Armor-Rogue\"] = {\r\n\t\tbodyType = \"thin\",\r\n"
				+ "\t\tregions = {\r\n\t\t\tchest = \"Armor-Rogue-Chest\",\r\n\t\t\tboots = \"Armor-Rogue-Boots\"\r\n\t\t},\r\n"
				+ "\t\tpalette = [ \"leather\", \"fur\" ],\r\n\t\tcolors = [ \"331100\" ]\r\n\t}"));
	}

	@Test
	public void itemReaderWritesBothListingsAsOneScript() throws Exception {
		String script = convert(ItemReader::main, "items-a.txt", "items-b.txt");
		assertTrue(script, script.contains("\t[\"Item-Sword\"] = {\r\n\t\tattachable = \"Item.Sword\",\r\n"
				+ "\t\tpalette = [ \"metal\", \"gem\" ],\r\n\t\tcolors = [ \"aabbcc\", \"112233\" ],\r\n"
				+ "\t\tattachPoints = [ \"right_hand\", \"back\" ],\r\n\t\tilluminated = true\r\n\t}"));
		assertTrue(script, script.contains("\t[\"Particle-Fire\"] = {\r\n\t\tattachable = \"Particle.Fire\",\r\n"
				+ "\t\tparticles = [ \"flame\", \"smoke\" ],\r\n\t\tparticle = true,\r\n\t\tanimated = false,\r\n"
				+ "\t\tribbon = {\r\n\t\t\twidth = 2.5,\r\n\t\t\toffset = -0.25\r\n\t\t}\r\n\t}"));
	}

	@Test
	public void logFlagsSetWhatBothReadersLog() throws Exception {
		for (Main reader : READERS) {
			// -D must produce bracketed trace lines, such as the one for literal 0 of the header.
			assertTrue(logged(reader, "-D").contains("[   2] PARSING_OBJECTS  0 STRING Armor-A"));
			List<String> verbose = logged(reader, "-V");
			// -V logs the asset, and its first message must start with "Parsing ".
			assertTrue(verbose.toString(), verbose.contains("Asset Armor-A") && verbose.get(0).startsWith("Parsing "));
			// -V must still log no bracketed trace lines, so it lies between -D and the quieter
			// settings.
			assertFalse(verbose.toString(), verbose.stream().anyMatch(m -> m.startsWith("[")));
			assertEquals(List.of(), logged(reader, "-S"));
			assertEquals(List.of(), logged(reader, "-Q"));
			assertEquals(List.of(), logged(reader));
			// The last run, with no flag, must leave the root level at WARNING; restore resets it
			// after the test.
			assertEquals(Level.WARNING, root.getLevel());
		}
	}

	@Test
	public void loadOfAStoredNameMakesItCurrentAgain() throws Exception {
		// Armor-A is loaded again after Armor-B. The test expects its colors slot to join its
		// earlier palette, and Armor-B to keep only its own palette.
		File listing = listing("LOAD 1 Armor-A", "LOAD 2 palette", "APNDARRAY 3 Palette.metal", "NEWSLOT 1 2 3",
				"LOAD 1 Armor-B", "LOAD 2 palette", "APNDARRAY 3 Palette.fur", "NEWSLOT 1 2 3",
				"LOAD 1 Armor-A", "LOAD 2 colors", "APNDARRAY 3 111111", "NEWSLOT 1 2 3");
		for (Main reader : READERS) {
			String script = convert(reader, listing.getPath());
			assertTrue(script, script.contains("\t[\"Armor-A\"] = {\r\n\t\tpalette = [ \"metal\" ],\r\n"
					+ "\t\tcolors = [ \"111111\" ]\r\n\t}"));
			assertTrue(script, script.contains("\t[\"Armor-B\"] = {\r\n\t\tpalette = [ \"fur\" ]\r\n\t}"));
		}
	}

	@Test
	public void loadOfAnUnknownNameEndsTheParse() throws Exception {
		File listing = listing("LOAD 1 Armor-A", "LOAD 2 bogus");
		for (Main reader : READERS) {
			try {
				reader.run(new String[] { listing.getPath() });
				fail("no exception");
			} catch (IllegalStateException e) {
				// Only IllegalStateException is caught; any other exception leaves the test with
				// an error.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown array bogus / "));
			}
		}
	}

	/** Runs the reader to standard output and with -O; both must give the same text, which is returned. */
	private String convert(Main reader, String... listings) throws Exception {
		// Arguments containing "/", such as the temp files from listing(), are used as given; bare
		// names resolve under src/test/resources.
		String[] paths = Arrays.stream(listings).map(l -> l.contains("/") ? l : "src/test/resources/" + l)
				.toArray(String[]::new);
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The finally block restores the real stream even when the reader throws, so later output
		// is not swallowed.
		System.setOut(new PrintStream(captured, true));
		try {
			reader.run(paths);
		} finally {
			System.setOut(stdout);
		}
		File file = tmp.newFile();
		// -O and the file go ahead of the listing paths, in the same order the first run used for
		// its paths.
		List<String> args = new ArrayList<>(List.of("-O", file.getPath()));
		args.addAll(Arrays.asList(paths));
		reader.run(args.toArray(new String[0]));
		assertEquals(captured.toString(), Files.readString(file.toPath()));
		return captured.toString();
	}

	private List<String> logged(Main reader, String... flags) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(flags));
		// -O sends the script to a temp file, so only log messages are observed. The listing holds
		// one LOAD of Armor-A.
		args.addAll(List.of("-O", tmp.newFile().getPath(), listing("LOAD 1 Armor-A").getPath()));
		logged.clear();
		reader.run(args.toArray(new String[0]));
		// Copied so the next call's clear() does not empty a list already returned.
		return new ArrayList<>(logged);
	}

	/** A listing of the definitions Armor-A and Armor-B, whose disassembly holds the given instructions. */
	private File listing(String... instructions) throws IOException {
		// The header declares two string literals, 0 Armor-A and 1 Armor-B, and no arguments. The
		// "--- Disassembly" line comes before the instructions.
		List<String> lines = new ArrayList<>(List.of("Object Definition Header: 2 literals", "0 STRING Armor-A",
				"1 STRING Armor-B", "Argument Definition Header: 0 arguments", "--- Disassembly"));
		for (String instruction : instructions)
			lines.add(String.format("%-37s%s", "[0000] 0x00000000  line    1", instruction));
		File file = tmp.newFile();
		Files.write(file.toPath(), lines);
		return file;
	}
}
