/*
 * Plays the game MIDlet end to end in the emulator through Phone, one test per feature: the
 * splash, a paragraph page, story branches, saving and resuming, the menu, the saved-games list
 * and a missing data file. Each test starts with a cleared record store, presses keys, then reads
 * fields, screen pixels or the "savegames" store. go(n, keys) presses the keys and waits until
 * lastSaveKey is n, so n names the paragraph those keys must reach. idle() comes before each
 * screen or text check, so the game thread is parked in awaitKey.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each played with the keys. */
public class JobsTest {
	static final int RIGHT = Phone.RIGHT, DOWN = Phone.DOWN, FIRE = Phone.FIRE, SOFT = Phone.SOFT;

	@Test
	public void startShowsTheSplashAndWaitsForAKey() {
		Phone p = Phone.start();
		p.idle();
		assertNotNull(p.get("gameCanvas.splashImage"));
		// The splash shows grey 128 here; once FIRE dismisses it, the image field is null and the
		// top-left pixel is black.
		assertEquals(128, p.pixel(88, 110));
		p.go(0, FIRE);
		assertNull(p.get("gameCanvas.splashImage"));
		assertEquals(0, p.pixel(0, 0));
	}

	@Test
	public void aParagraphShowsItsTextNumberPictureAndChoices() {
		Phone p = Phone.paragraph0();
		String page = p.text("engine");
		// text() shows a wrapped line's break as a space before the newline, and the page ends
		// with the strength line, sixteen '#' picture rows and the two '>' choices.
		assertTrue(page, page.startsWith("Du stehst am Eingang einer dunklen \nHöhle. Ein kalter"));
		assertTrue(page, page.contains("tief in der \nHöhle liegt"));
		assertTrue(page, page.endsWith("\nKraft: 0\n" + String.join("", Collections.nCopies(16, "#\n"))
				+ "> In die Höhle gehen.\n> Am Feuer rasten.\n"));
		assertEquals(0, p.pixel(174, 3));
		assertEquals(96, p.pixel(88, 90));
		assertEquals(0, p.pixel(168, 208));
		p.press(DOWN);
		p.idle();
		assertEquals(0, p.pixel(0, 208));
		p.press(RIGHT);
		p.idle();
		assertEquals(255, p.pixel(0, 200));
		assertEquals(0, p.pixel(0, 208));
		// A picture taller than 128 px, grey above 128 and black below, shows its last rows.
		Phone q = Phone.paragraph0();
		// pixel() keeps only the low byte of the RGB value, so the fill 0x606060 reads as 96, the
		// grey the normal picture shows at (88, 90).
		Image tall = Image.createImage(176, 160);
		Graphics g = tall.getGraphics();
		g.setColor(0x606060);
		g.fillRect(0, 0, 176, 128);
		g.setColor(0);
		g.fillRect(0, 128, 176, 32);
		Phone.set(q.midlet, "image", tall);
		// Going to paragraph 1 and back shows paragraph 0 again, now drawn with the swapped image.
		q.go(1, FIRE, FIRE);
		q.go(0, FIRE);
		q.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		q.idle();
		assertEquals(96, q.pixel(88, 160));
		assertEquals(0, q.pixel(88, 170));
		assertEquals(0, q.pixel(88, 197));
	}

	@Test
	public void choicesLeadThroughTheIfElseBlocksOfTheStory() {
		Phone p = Phone.paragraph0();
		// With Kraft at 0, the first choice takes the weak branch and leaves variable 1 at 0.
		p.go(1, FIRE, FIRE);
		assertEquals("Du bist zu schwach und kehrst um.\n> Zurück zum Eingang.\n", p.text("engine"));
		assertEquals(0, p.variable(1));
		p.go(0, FIRE);
		// RIGHT, FIRE picks the second choice and reaches paragraph 2, and RIGHT, FIRE there
		// returns to paragraph 0, which now shows Kraft 3.
		p.go(2, RIGHT, FIRE);
		p.go(0, RIGHT, FIRE);
		assertTrue(p.text("engine").contains("Kraft: 3"));
		p.go(1, FIRE, FIRE);
		String cave = p.text("engine");
		// The first cave visit takes the treasure, setting variable 0 back to 0 and variable 1 to
		// 1, so the second visit shows the empty chest.
		assertTrue(cave, cave.contains("Truhe.\nDu nimmst den Schatz.\n> Zurück"));
		assertEquals(0, p.variable(0));
		assertEquals(1, p.variable(1));
		p.go(0, FIRE);
		p.go(2, RIGHT, FIRE);
		p.go(0, RIGHT, FIRE);
		p.go(1, FIRE, FIRE);
		cave = p.text("engine");
		assertTrue(cave, cave.contains("Truhe.\nDer Schatz ist leer.\n> Zurück"));
		assertEquals((byte) 0, p.get("skipDepth"));
	}

	@Test
	public void eachParagraphIsSavedAndTheNextStartResumesThere() throws Exception {
		Phone p = Phone.paragraph0();
		assertArrayEquals(new byte[2], (byte[]) p.get("variables"));
		((byte[]) p.get("variables"))[1] = 5;
		p.go(2, RIGHT, FIRE);
		RecordStore r = RecordStore.openRecordStore("savegames", false);
		// Record 1 holds the short paragraph key, a time in milliseconds, then one byte per
		// variable: the untouched 0 and the hand-set 5.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
		r.closeRecordStore();
		assertEquals(2, saved.readShort());
		assertTrue(Math.abs(System.currentTimeMillis() - saved.readLong()) < 60000);
		assertEquals(0, saved.readByte());
		assertEquals(5, saved.readByte());
		// This Phone keeps the store, so FIRE resumes at paragraph 2, which restores variable 1 as
		// 5 and gives variable 0 the value 3.
		Phone q = new Phone("target/classes");
		q.go(2, FIRE);
		assertEquals(3, q.variable(0));
		assertEquals(5, q.variable(1));
	}

	@Test
	public void aSavePointKeepsOneSlotForItsParagraph() throws Exception {
		Phone p = Phone.paragraph0();
		// Visiting paragraph 2 a second time adds no record, and records 1 and 2 end with equal
		// bytes.
		p.go(2, RIGHT, FIRE);
		p.go(0, RIGHT, FIRE);
		p.go(2, RIGHT, FIRE);
		RecordStore r = RecordStore.openRecordStore("savegames", false);
		assertEquals(2, r.getNumRecords());
		assertArrayEquals(r.getRecord(1), r.getRecord(2));
		r.closeRecordStore();
	}

	@Test
	public void theMenuLoadsDeletesGoesBackAndQuits() throws Exception {
		Phone p = Phone.paragraph0();
		p.go(2, RIGHT, FIRE);
		p.go(0, RIGHT, FIRE);
		p.press(SOFT);
		p.idle();
		assertEquals("> Laden\n> Löschen\n> Beenden\n> Zurück zum Spiel\n", p.text("gameCanvas.writer"));
		// DOWN three times and FIRE picks the last menu item, which restores the command that was
		// current before.
		p.press(DOWN, DOWN, DOWN, FIRE);
		p.idle();
		assertSame(p.get("gameCanvas.nextCommand"), p.get("gameCanvas.currentCommand"));
		p.press(SOFT, FIRE);
		p.idle();
		assertTrue(p.text("gameCanvas.writer").matches("> \\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"));
		// FIRE loads the listed save; SOFT, DOWN, FIRE then deletes, leaving paragraph 0 shown and
		// one record.
		p.go(2, FIRE);
		p.go(0, SOFT, DOWN, FIRE);
		RecordStore r = RecordStore.openRecordStore("savegames", false);
		assertEquals(1, r.getNumRecords());
		r.closeRecordStore();
		// The saved-games list is now empty, and FIRE on it brings the menu back; DOWN, DOWN, FIRE
		// picks the third item and ends the MIDlet.
		p.press(SOFT, FIRE);
		p.idle();
		assertEquals("", p.text("gameCanvas.writer"));
		p.press(FIRE);
		p.idle();
		assertTrue(p.text("gameCanvas.writer").startsWith("> Laden"));
		p.press(DOWN, DOWN, FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
	}

	@Test
	public void theSavedGamesChoiceOpensTheList() {
		Phone p = Phone.paragraph0();
		p.go(2, RIGHT, FIRE);
		// From paragraph 2, FIRE on the first choice opens the list of the one save, and FIRE,
		// FIRE later loads it.
		p.press(FIRE);
		p.idle();
		assertEquals(1, p.get("gameCanvas.writer.itemCount"));
		p.press(SOFT);
		p.idle();
		assertSame(p.get("gameCanvas.nextCommand"), p.get("gameCanvas.currentCommand"));
		p.go(2, FIRE, FIRE);
		assertEquals(3, p.variable(0));
	}

	@Test
	public void aMissingDataFileIsNamedAndTheMidletEnds() throws Exception {
		Path from = Paths.get("target/classes"), to = Paths.get("target/missing");
		Phone.delete(to.toFile());
		// Files.walk yields the root and each directory before its contents, and Files.copy of a
		// directory makes an empty one, so the tree is rebuilt in order; the root relativizes to
		// an empty path and so maps onto target/missing itself.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (!f.endsWith("para1.dat"))
					Files.copy(f, to.resolve(from.relativize(f)));
		}
		Phone p = Phone.start(to.toString());
		p.go(0, FIRE);
		p.press(RIGHT, FIRE);
		Phone.waitFor("the alert", () -> p.current() instanceof Alert);
		Alert alert = (Alert) p.current();
		assertEquals("Fataler Fehler", alert.getTitle());
		assertTrue(alert.getString().startsWith("para1.dat "));
		p.display().commandAction(Alert.DISMISS_COMMAND, alert);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
	}
}
