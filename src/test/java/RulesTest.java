/*
 * Checks the MIDlet's lower-level routines in a running emulator: segment tables and file names,
 * value codes, justified lines, signed numbers, scrolling, save slots and the order of the
 * saved-games list. Private methods are called by name through Phone.call, and bytes() builds the
 * input streams they read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
	static final int UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE, SOFT = Phone.SOFT;

	static DataInputStream bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void tablesGroupEntriesIntoFilesOfAtMostTheLimit() {
		Phone p = Phone.start();
		short[] segments = new short[2], offsets = new short[3];
		// Entries 60, 40 and 50 with a limit of 100: file 0 takes 60 + 40 = 100, and adding 50
		// would exceed it, so entry 2 starts file 1, giving segments {0, 2}; entry 1 starts at 60
		// and entry 2 at 0 of its file.
		assertEquals(60, Phone.call(p.midlet, "readSegmentTable", segments, offsets,
				bytes(0, 60, 0, 40, 0, 50), (short) 100));
		assertArrayEquals(new short[] { 0, 2 }, segments);
		assertArrayEquals(new short[] { 60, 100, 50 }, offsets);
		assertEquals((short) 60, Phone.call(p.midlet, "lookupOffset", segments, offsets, (short) 1));
		assertEquals((short) 0, Phone.call(p.midlet, "lookupOffset", segments, offsets, (short) 2));
		assertEquals("para0.dat", Phone.call(p.midlet, "buildFileName", "para", segments, (short) 1));
		assertEquals("para1.dat", Phone.call(p.midlet, "buildFileName", "para", segments, (short) 2));
		// The game's own picture and script tables also start their second file at entry 2.
		assertArrayEquals(segments, (short[]) p.get("picSegments"));
		assertArrayEquals(segments, (short[]) p.get("scriptSegments"));
	}

	@Test
	public void valueCodesAreImmediateOrReadAVariable() {
		Phone p = Phone.start();
		((byte[]) p.get("variables"))[1] = 7;
		DataInputStream in = bytes(10, 31, 1, 63, 1, 3, 8);
		// One stream feeds all five calls, so each must consume only its own bytes: 10 gives 5, 31
		// then 1 gives variable 1 (7), 63 then 1 gives 0, 3 gives 0 and 8 gives 4.
		for (int expected : new int[] { 5, 7, 0, 0, 4 })
			assertEquals((byte) expected, Phone.call(p.midlet, "readValue", in));
	}

	@Test
	public void wrappedLinesAreJustifiedToTheBoardWidth() {
		Phone p = Phone.paragraph0();
		byte[] glyphs = (byte[]) p.get("glyphWidths"), b = (byte[]) p.get("engine.buffer");
		short[] ends = (short[]) p.get("engine.lineEnds");
		// A negative byte is a space |b| px wide, and every glyph or space adds 1 px of gap; each
		// of the first nine lines ends with byte -1, its other bytes sum to 176 px, and its space
		// widths differ by at most 1. The last line is not stretched, so its widest space is 2.
		for (int k = 0, from = 0; k < 10; from = ends[k++]) {
			int width = 0, least = 99, most = 0;
			for (int i = from; i < ends[k] - 1; i++) {
				width += (b[i] < 0 ? -b[i] : glyphs[b[i]]) + 1;
				if (b[i] < 0) {
					least = Math.min(least, -b[i] + 1);
					most = Math.max(most, -b[i] + 1);
				}
			}
			if (k < 9) {
				assertEquals(-1, b[ends[k] - 1]);
				assertEquals(176, width);
				assertTrue(most - least <= 1);
			} else
				assertEquals(2, most);
		}
		assertTrue(p.text("engine").replace(" \n", " ").startsWith("Du stehst am Eingang einer dunklen Höhle. "
				+ "Ein kalter Wind weht aus der Tiefe, und neben dem Pfad glimmt ein kleines Feuer. Man sagt, "
				+ "tief in der Höhle liegt ein alter Schatz, doch nur wer genug Kraft hat, kann ihn heben. Über "
				+ "dem Eingang hängen alte Wurzeln, und aus der Tiefe hört man leises Tropfen. Wer hinein will, "
				+ "sollte ausgeruht sein.\nKraft: 0\n"));
	}

	@Test
	public void numbersArePrintedWithTheirSign() {
		Phone p = Phone.start();
		Object w = p.get("gameCanvas.writer");
		// The boolean forces a '+' on positive numbers, code -1 adds a space, and code 127 ends
		// the line, since no '>' shows.
		Phone.call(w, "appendSignedInt", false, -42);
		Phone.call(w, "appendCode", -1);
		Phone.call(w, "appendSignedInt", true, 7);
		Phone.call(w, "appendCode", -1);
		Phone.call(w, "appendSignedInt", false, 105);
		Phone.call(w, "appendCode", 127);
		assertEquals("-42 +7 105\n", p.text("gameCanvas.writer"));
	}

	/** The picture's first row (line 11 of paragraph 0) tells how far the page is scrolled. */
	static int scroll(Phone p) {
		// Each text line is 8 px tall, so a picture top at y = 72 gives 11 - 9 = 2.
		int y = 0;
		while (p.pixel(88, y) != 96)
			y += 8;
		return 11 - y / 8;
	}

	@Test
	public void theSelectionScrollsWithinTheTextAndIsBroughtIntoViewBeforeItIsPicked() {
		Phone p = Phone.paragraph0();
		p.press(DOWN, DOWN, DOWN, DOWN);
		p.idle();
		assertEquals(2, scroll(p));
		p.press(UP, UP, UP, UP);
		p.idle();
		assertEquals(0, scroll(p));
		// The first FIRE only scrolls the chosen item into view and stays on paragraph 0.
		p.press(FIRE);
		p.idle();
		assertEquals(1, scroll(p));
		assertEquals((short) 0, p.get("lastSaveKey"));
		p.press(SOFT, DOWN);
		p.idle();
		assertEquals(255, p.pixel(0, 16));
		assertEquals(0, p.pixel(0, 24));
	}

	@Test
	public void eachParagraphKeepsASlotOfItsOwn() throws Exception {
		Phone p = Phone.start();
		// Keys 0, 5, 0 leave three records: the second save for key 0 reuses record 2, whose byte
		// 1 is the key's low byte.
		for (int key : new int[] { 0, 5, 0 }) {
			Phone.set(p.midlet, "saveKey", (short) key);
			Phone.call(p.midlet, "writeSave");
			Phone.call(p.midlet, "saveToSlot");
		}
		RecordStore r = RecordStore.openRecordStore("savegames", false);
		assertEquals(3, r.getNumRecords());
		assertEquals(0, r.getRecord(2)[1]);
		assertEquals(5, r.getRecord(3)[1]);
		r.closeRecordStore();
	}

	@Test
	public void savedGamesAreListedNewestFirst() throws Exception {
		Phone p = Phone.paragraph0();
		RecordStore r = RecordStore.openRecordStore("savegames", false);
		// These records get ids 2, 3 and 4 for times 1000, 3000 and 2000, so newest first is 3, 4,
		// 2; record 1 is not listed.
		for (long time : new long[] { 1000, 3000, 2000 }) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeShort(2);
			out.writeLong(time);
			out.write(new byte[2]);
			r.addRecord(b.toByteArray(), 0, b.size());
		}
		r.closeRecordStore();
		p.press(SOFT, FIRE);
		p.idle();
		assertEquals(3, p.get("gameCanvas.writer.itemCount"));
		short[] ids = (short[]) p.get("gameCanvas.writer.itemValues");
		assertArrayEquals(new short[] { 3, 4, 2 }, java.util.Arrays.copyOf(ids, 3));
	}
}
