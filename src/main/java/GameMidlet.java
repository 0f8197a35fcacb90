/*
 * Runs a paragraph-based text game on a MIDP device. startApp loads the index file main.dat and
 * builds the canvas and script engine, and then a worker thread shows the splash pictures and
 * loops: it runs the current paragraph script, lets the player choose, and acts on the choice.
 * Pictures and paragraph scripts are packed into numbered resource files, which readSegmentTable
 * indexes and buildFileName plus lookupOffset locate again. saveKey names the paragraph to show,
 * and runScript reruns whenever it differs from lastSaveKey. Alerts block the worker thread on
 * this object's monitor until commandAction notifies it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameMidlet extends MIDlet implements Runnable,
		RecordComparator, RecordFilter, CommandListener {
	GameCanvas gameCanvas;
	ScriptBuffer engine;
	Display display;
	Image image;

	static final String empty = "";
	static final String stringsPath = "/strings.txt";
	static final String saveStoreName = "savegames";

	Thread thread;

	int glyphCount;
	byte[] glyphWidths;

	/**
	 * Sized by loadMainData to the largest picture entry, so any single picture fits.
	 */
	byte[] imageBuffer;
	short imageLength;
	/**
	 * -1 means no picture is cached in image.
	 */
	int loadedPicIndex = -1;

	/**
	 * Added to the picture index an opcode 3 carries.
	 */
	byte pictureBase;
	/**
	 * Index of the first picture stored in each pics file, in file order.
	 */
	short[] picSegments;
	/**
	 * End offset of each picture inside the file that holds it.
	 */
	short[] picEnds;

	byte splashCount;

	boolean started;
	/**
	 * Nesting depth of skipped conditional blocks; 0 means statements take effect, and setVariable
	 * drops writes while it is above 0.
	 */
	byte skipDepth;

	/**
	 * Holds the current paragraph's bytes; runCommand reads commands back from it at stored
	 * offsets.
	 */
	byte[] scriptData;
	short scriptLength;
	short[] scriptEnds;
	short[] scriptSegments;

	/**
	 * Game state restored from and written to the save record; its length comes from main.dat.
	 */
	byte[] variables;

	byte[] spareBytes;

	/**
	 * Maximum number of bytes packed into one resource file, used when rebuilding the file
	 * grouping.
	 */
	short segmentLimit;
	/**
	 * Paragraph to show next; lastSaveKey is the one last run, and -1 there forces a rerun.
	 */
	short saveKey;

	short lastSaveKey;
	/**
	 * Filled with three shorts per entry from each script header.
	 */
	final short[] registers = new short[50];
	int registerCount;

	int[] spareInts;
	final byte[] headerBuf = new byte[10];
	byte spareFlag;
	RecordStore recordStore;

	byte[] textBlob;
	byte[][] textTable;
	byte[][] labelTable;

	static final byte UPPER_BASE = 12;
	static final byte LOWER_BASE = 41;
	static final byte MID_BASE = 29;

	/**
	 * Masking lets ids 128 to 255, which are negative as bytes, still index the table.
	 */
	byte[] getText(byte id) {
		return textTable[id & 0xff];
	}

	/**
	 * Digits map to 0-9, 'A'-'Z' to 12-37 and 'a'-'z' to 41-66, so 'C' gives 2 + 12 = 14. The
	 * listed extra characters take the gap slots 10, 11, 38-40 and 67-73, and any other character
	 * gives -1.
	 */
	static byte charToIndex(char c) {
		if (c >= '0' && c <= '9')
			return (byte) (c - '0');
		else if (c >= 'A' && c <= 'Z')
			return (byte) (c - 'A' + UPPER_BASE);
		else if (c >= 'a' && c <= 'z')
			return (byte) (c - 'a' + LOWER_BASE);
		else {
			switch (c) {
			case '\u00c4':
				return 38;
			case '\u00d6':
				return 39;
			case '\u00dc':
				return 40;
			case 'ß':
				return 70;
			case '\u00e4':
				return 67;
			case '\u00f6':
				return 68;
			case '\u00fc':
				return 69;
			case ',':
				return 72;
			case '.':
				return 73;
			case ':':
				return 71;
			case '+':
				return 10;
			case '-':
				return 11;
			default:
				return -1;
			}
		}
	}

	/**
	 * Returns the cached image when index is already loaded. Otherwise it drops the old image and
	 * collects garbage before reading, so two pictures are never held at once. On an empty entry,
	 * a missing file or any exception it returns null, because image was cleared first.
	 */
	Image loadPicture(int index) {
		try {
			if (index != loadedPicIndex) {
				image = null;
				loadedPicIndex = -1;
				System.gc();
				// The entry's bytes run from its start offset up to picEnds[index], inside the
				// file that holds it.
				short offset = lookupOffset(picSegments, picEnds, (short) index);
				// Zero means an empty entry, and image stays null.
				imageLength = (short) (picEnds[index] - offset);
				if (imageLength > 0) {
					String filename = buildFileName("pics", picSegments,
							(short) index);
					DataInputStream stream = openResource(filename);
					if (stream == null)
						return null;
					stream.skipBytes(offset);
					stream.readFully(imageBuffer, 0, imageLength);
					stream.close();
					stream = null;
					System.gc();
					image = Image.createImage(imageBuffer, 0, imageLength);
					loadedPicIndex = index;
				}
			}
		} catch (Exception ignored) {
		}
		return image;
	}

	/**
	 * The null check makes setup run once; a resume after pauseApp does nothing. A failed initGame
	 * refuses the start.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (display == null) {
			display = Display.getDisplay(this);
			started = true;
			if (!initGame())
				throw new MIDletStateChangeException();
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void pauseApp() {
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) {
		try {
			thread = null;
			if (display != null) {
				display.setCurrent(null);
				display = null;
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
				recordStore = null;
			}
			gameCanvas = null;
			engine = null;
			System.err.println("destroyApp(): "
					+ Runtime.getRuntime().freeMemory());
			System.gc();
			System.err.println("destroyApp(): "
					+ Runtime.getRuntime().freeMemory());
			notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public synchronized void waitForCommand() {
		try {
			wait();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The splash phase runs only on first start. The loop then ends when destroyApp clears thread.
	 */
	public void run() {
		try {
			byte[] selectionState = new byte[2];
			if (started) {
				// Shows splashCount pictures starting at the canvas's firstSplash, with two seconds
				// between them.
				for (int i = 0; i < splashCount; i++) {
					if (i > 0)
						pauseLong();
					gameCanvas.splashImage = null;
					System.gc();
					gameCanvas.splashImage = loadPicture(gameCanvas.firstSplash + i);
					gameCanvas.repaint();
					gameCanvas.serviceRepaints();
				}
				gameCanvas.awaitKey();
				started = false;
				image = null;
				gameCanvas.splashImage = null;
			}
			while (thread != null) {
				System.gc();
				// If runScript fails, lastSaveKey stays unchanged, so the same paragraph is
				// retried next pass. A new paragraph resets the selection state.
				if (lastSaveKey != saveKey && runScript(saveKey)) {
					lastSaveKey = saveKey;
					selectionState[0] = 0;
					selectionState[1] = 0;
				}
				gameCanvas.addCommand(gameCanvas.nextCommand);
				// runSelection yields either a non-negative offset into scriptData or a negative
				// built-in command, and runCommand dispatches it.
				runCommand(engine.runSelection(ScriptBuffer.MODE_NONE, selectionState, (byte) 0));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Fields are read in the fixed order of main.dat: an ignored byte, splash count, variable
	 * count, length-prefixed text and label entries, glyph widths, segment limit, picture base,
	 * picture table, script table and text blob. An exception stops reading, and later fields stay
	 * null.
	 */
	void loadMainData() {
		try {
			DataInputStream main = openResource("main.dat");
			try {
				System.gc();
				main.readByte();
				splashCount = main.readByte();
				variables = new byte[main.readUnsignedByte()];
				textTable = new byte[main.readUnsignedByte()][];
				for (int i = 0; i < textTable.length; i++) {
					textTable[i] = new byte[main.readUnsignedByte()];
					main.readFully(textTable[i]);
				}
				labelTable = new byte[main.readUnsignedByte()][];
				for (int i = 0; i < labelTable.length; i++) {
					labelTable[i] = new byte[main.readUnsignedByte()];
					main.readFully(labelTable[i]);
				}
				glyphCount = main.readByte();
				glyphWidths = new byte[glyphCount];
				main.readFully(glyphWidths);
				segmentLimit = main.readShort();
				pictureBase = main.readByte();
				picSegments = new short[main.readUnsignedByte()];
				// The picture entry count is one byte here, while the script entry count below is
				// an unsigned short.
				picEnds = new short[main.readUnsignedByte()];
				imageBuffer = new byte[readSegmentTable(picSegments, picEnds,
						main, segmentLimit)];
				scriptSegments = new short[main.readUnsignedByte()];
				scriptEnds = new short[main.readUnsignedShort()];
				scriptData = new byte[readSegmentTable(scriptSegments,
						scriptEnds, main, segmentLimit)];
				textBlob = new byte[main.readUnsignedByte()];
				main.readFully(textBlob);
			} finally {
				if (main != null)
					main.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads the entry sizes and groups the entries into files of at most
	 * limit bytes. Records the first entry of each file in segments and the
	 * end offset of each entry within its file in offsets. Returns the
	 * largest entry size.
	 */
	public int readSegmentTable(short[] segments, short[] offsets,
			DataInputStream stream, short limit) throws IOException {
		// For limit 100 and sizes 60, 30, 50, the ends are 60 and 90 in file 0. The third entry
		// would bring the total to 140, so it starts file 1 at entry 2 with end 50. An entry
		// bigger than limit still gets a file of its own.
		int segIdx = 0;
		int cumulative = 0;
		int maxSize = 0;
		for (int j = 0; j < offsets.length; j++) {
			int size = stream.readUnsignedShort();
			if (size > maxSize)
				maxSize = size;
			cumulative += size;
			if (j == 0 || cumulative > limit) {
				cumulative = size;
				segments[segIdx++] = (short) j;
			}
			offsets[j] = (short) cumulative;
		}
		return maxSize;
	}

	/**
	 * loadSave must follow loadMainData, because restoreState fills the variables array allocated
	 * there. Setting lastSaveKey to -1 makes the first loop pass run saveKey's paragraph, even
	 * when it is 0.
	 */
	public boolean initGame() {
		System.gc();
		try {
			loadMainData();
			gameCanvas = new GameCanvas(this);
			System.gc();
			engine = new ScriptBuffer(this, gameCanvas, 1000);
			System.gc();
			if (!loadSave())
				saveKey = 0;
			lastSaveKey = -1;
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void setVariable(byte idx, byte value) {
		if (skipDepth == 0)
			variables[idx] = value;
	}

	/**
	 * The index byte is always consumed; types other than 0 yield 0.
	 */
	byte readVariable(DataInputStream stream, int type) throws IOException {
		byte idx = stream.readByte();
		switch (type) {
		case 0:
			return variables[idx];
		default:
			return 0;
		}
	}

	/**
	 * Only type 2 reads from the stream; other types consume nothing and return 0.
	 */
	byte readOperand(DataInputStream stream, byte type) throws IOException {
		switch (type) {
		case 2:
			return textBlob[readValue(stream)];
		default:
			return 0;
		}
	}

	// Even codes hold an immediate value; odd codes with 15 in bits 1-4
	// refer to a variable of the type given in the upper bits.
	byte readValue(DataInputStream stream) throws IOException {
		// Code 0x0A is even and gives 5, so immediates range from 0 to 127. Code 0x1F has 15 in
		// bits 1-4 and type 0x1F >>> 5 = 0, so a variable is read. Other odd codes give 0 after
		// consuming only the code byte.
		byte result = 0;
		int code = stream.readUnsignedByte();
		if ((code & 1) == 0)
			result = (byte) (code >> 1);
		else if ((code >> 1 & 0xf) == 15)
			result = readVariable(stream, code >>> 5);
		return result;
	}

	long readTimestamp(byte[] data) {
		// Bytes 2-9 are read big-endian, which is where serializeState writes the timestamp after
		// the two-byte key.
		long ts = 0L;
		for (int i = 2; i < 10; i++)
			ts = ts << 8 | data[i] & 0xff;
		return ts;
	}

	// Orders saves newest first.
	public int compare(byte[] first, byte[] second) {
		long ts1 = readTimestamp(first);
		long ts2 = readTimestamp(second);
		if (ts1 > ts2)
			return -1;
		return ts1 < ts2 ? 1 : 0;
	}

	/**
	 * Record layout: two-byte key, eight-byte timestamp (skipped), then the variables. A short
	 * record throws, and that exception is swallowed, leaving the state partly restored.
	 */
	void restoreState(byte[] data, boolean reset) {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
				data));
		try {
			saveKey = stream.readShort();
			// The restored paragraph runs again, even where it is the one shown.
			lastSaveKey = -1;
			stream.readLong();
			stream.readFully(variables);
			stream.close();
		} catch (IOException ignored) {
		}
	}

	void deleteSave() {
		try {
			saveKey = 0;
			RecordStore.deleteRecordStore(saveStoreName);
		} catch (Exception ignored) {
		}
	}

	void quit() {
		destroyApp(false);
	}

	/**
	 * Record 1 holds the automatic save. getRecord throws when it is absent, and found then stays
	 * false. The store is closed again either way.
	 */
	boolean loadSave() {
		boolean found = false;
		try {
			recordStore = RecordStore.openRecordStore(saveStoreName, true);
			try {
				byte[] data = recordStore.getRecord(1);
				found = true;
				restoreState(data, true);
			} catch (RecordStoreException ignored) {
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ignored) {
		}
		return found;
	}

	public boolean matches(byte[] data) {
		// The key is rebuilt big-endian as writeShort stored it, so bytes 0x01, 0x2C give 300.
		int key = (data[0] << 8) + (data[1] & 0xff);
		return key == saveKey;
	}

	/**
	 * The enumeration is sorted newest first, so oldSlot ends as the oldest record other than 1.
	 * Record 1 is copied over that record, or added as a new record when no other exists.
	 */
	void saveToSlot() {
		int oldSlot = 0;
		try {
			recordStore = RecordStore.openRecordStore(saveStoreName, true);
			byte[] current = recordStore.getRecord(1);
			RecordEnumeration enumeration = recordStore.enumerateRecords(this,
					null, true);
			while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				if (id != 1)
					oldSlot = id;
			}
			if (oldSlot == 0)
				recordStore.addRecord(current, 0, current.length);
			else
				recordStore.setRecord(oldSlot, current, 0, current.length);
			enumeration.destroy();
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Produces 2 + 8 + variables.length bytes in the layout restoreState reads, or null on an
	 * IOException.
	 */
	byte[] serializeState() {
		byte[] result = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeShort(saveKey);
			out.writeLong(System.currentTimeMillis());
			out.write(variables);
			result = baos.toByteArray();
			out.close();
		} catch (IOException ignored) {
		}
		return result;
	}

	void writeSave() {
		try {
			recordStore = RecordStore.openRecordStore(saveStoreName, true);
			byte[] header = serializeState();
			try {
				// setRecord fails when record 1 does not exist yet; on a new store the first added
				// record gets ID 1.
				recordStore.setRecord(1, header, 0, header.length);
			} catch (RecordStoreException e) {
				recordStore.addRecord(header, 0, header.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Counts the files whose first entry is at most index, minus one. With segments {0, 2}, index
	 * 3 gives "para1.dat" and index 1 gives "para0.dat".
	 */
	String buildFileName(String prefix, short[] segments, short index) {
		int segIdx;
		for (segIdx = 0; segIdx < segments.length
				&& index >= segments[segIdx]; segIdx++)
			;
		return prefix + (segIdx - 1) + ".dat";
	}

	boolean runScript(short scriptId) {
		int opcode = 0;
		try {
			// Saving first stores the key of the paragraph about to be shown, with the current
			// variables.
			writeSave();
			gameCanvas.clearBoard();
			System.gc();
			String path = buildFileName("para", scriptSegments, scriptId);
			DataInputStream file = openResource(path);
			if (file == null)
				return false;
			System.gc();
			engine.reset();
			scriptLength = 0;
			short offset = lookupOffset(scriptSegments, scriptEnds, scriptId);
			file.skipBytes(offset);
			scriptLength = (short) (scriptEnds[scriptId] - offset);
			file.readFully(scriptData, 0, scriptLength);
			file.close();
			file = null;
			skipDepth = 0;
			System.gc();
			DataInputStream script = new DataInputStream(
					new ByteArrayInputStream(scriptData, 0, scriptLength));
			engine.input = script;
			// The header byte counts triples; each triple fills three registers.
			registerCount = script.readUnsignedByte() * 3;
			for (int i = 0; i < registerCount; i++)
				registers[i] = script.readShort();
			// Unlisted opcodes consume only their own byte.
			while (script.available() > 0) {
				opcode = script.readUnsignedByte();
				switch (opcode) {
				case 0:
					engine.copyBytes(script, script.readUnsignedShort());
					break;
				case 2:
					engine.markPosition(script);
					script.skip(2L);
					break;
				case 11:
					engine.appendSignedInt(false, readValue(script));
					break;
				case 17:
				case 18:
					engine.markPosition(script);
					script.skip(2L);
					break;
				case 15:
					engine.markPosition(script);
					break;
				case 3:
					int index = script.readByte();
					// The script's picture index is relative to pictureBase.
					engine.appendImageRows((byte) (pictureBase + index));
					break;
				case 6:
					byte slot = script.readByte();
					byte value = readValue(script);
					setVariable(slot, value);
					break;
				case 14:
					saveToSlot();
					break;
				case 8:
					byte cond = readValue(script);
					// A true condition outside any skip leaves depth 0; otherwise depth rises, so
					// a false test at 0 gives 1, and any test inside a skip gives 2.
					skipDepth = (byte) (skipDepth + (cond != 0 && skipDepth <= 0 ? 0 : 1));
					break;
				case 9:
					// An else flips only the outermost level between active and skipped; deeper
					// skips stay as they are.
					skipDepth = (byte) (skipDepth == 0 || skipDepth == 1 ? skipDepth ^ 1
							: skipDepth);
					break;
				case 10:
					if (skipDepth > 0)
						skipDepth = (byte) (skipDepth - 1);
					break;
				}
			}
			// TOKEN_NEWLINE closes the last line of the built output.
			engine.appendCode(ScriptBuffer.TOKEN_NEWLINE);
			engine.input = null;
			script.close();
			script = null;
			System.gc();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Blocks until commandAction notifies, so callers need to be the worker thread, which leaves
	 * the UI thread free to deliver the command. The canvas is shown after the alert.
	 */
	void showAlert(String title, String text) {
		Alert alert = new Alert(title, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(this);
		display.setCurrent(alert, gameCanvas);
		synchronized (this) {
			try {
				wait();
			} catch (Exception ignored) {
			}
		}
	}

	String stripExtension(String name) {
		// A name without a dot makes substring throw.
		return name.substring(0, name.indexOf('.'));
	}

	/**
	 * The leading slash makes the path absolute from the archive root. A missing resource shows an
	 * alert and quits, so callers must check for null.
	 */
	public DataInputStream openResource(String path) {
		InputStream is = getClass().getResourceAsStream("/" + path);
		if (is == null) {
			showAlert("Fataler Fehler", path
					+ " konnte nicht geöffnet werden. Programm wird beendet.");
			quit();
			return null;
		} else
			return new DataInputStream(is);
	}

	public void pauseLong() {
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException ignored) {
		}
	}

	public void pauseShort() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ignored) {
		}
	}

	void setKey(short key) {
		saveKey = key;
	}

	/**
	 * A non-negative command is an offset in scriptData where a command byte sits; command 2 then
	 * reads the target paragraph's key. Setting saveKey makes the run loop execute that paragraph
	 * next.
	 */
	void runCommand(short command) {
		try {
			gameCanvas.removeCommand(gameCanvas.nextCommand);
			DataInputStream source = null;
			short commandId;
			if (command >= 0) {
				source = new DataInputStream(new ByteArrayInputStream(
						scriptData, 0, scriptLength));
				source.skip(command);
				commandId = source.readByte();
			} else
				commandId = command;
			switch (commandId) {
			case -1:
				gameCanvas.runMenu();
				break;
			case 2:
				setKey(source.readShort());
				break;
			case 15:
				gameCanvas.runRecords();
				break;
			}
			if (source != null) {
				source.close();
				source = null;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The start offset is 0 when index begins a file, otherwise the previous entry's end. With
	 * segments {0, 2} and ends {60, 90, 50}, index 1 gives 60 and index 2 gives 0.
	 */
	short lookupOffset(short[] segments, short[] offsets, short index) {
		for (int i = 0; i < segments.length; i++)
			if (segments[i] == index)
				return 0;
		return offsets[index - 1];
	}

	/**
	 * notify wakes only one thread waiting in showAlert or waitForCommand.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		notify();
	}
}
