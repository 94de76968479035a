/*
 * Drives the game end to end in a headless MicroEmulator. Each test starts from emptied record
 * stores and a fresh launch, presses keys through the emulator's display, then polls the canvas's
 * private fields by reflection until the game loop has reacted. Every reflective read and write
 * holds the canvas's monitor, so no value is seen halfway through a frame. The game's Random is
 * swapped for one whose nextInt returns the volatile roll, so a test fixes the opponent's choices
 * before the loop asks for them. Each test ends with exitGame unless it has already left from the
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Plays the game in MicroEmulator without a display: keys go in as the
 * emulator delivers them, and what came of them is read from the canvas's
 * fields and from the record store.
 */
public class BrutalFightingTest {
	/**
	 * Key codes as the emulator delivers them for arrows, fire and soft keys; number keys use
	 * Canvas.KEY_NUM constants instead.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Values of the canvas's screenState, compared after widening to long by is().
	 */
	private static final byte TITLE = 1, SELECT = 2, ROUND = 4, HELP = 5;

	/**
	 * The current displayable found by launch; every get and set targets it and locks on it.
	 */
	private Object canvas;
	/**
	 * Set by exitFromMenu so that exit() does not call exitGame on a MIDlet that has already gone;
	 * launch clears it again.
	 */
	private boolean exited;
	// what the game's random numbers come out as: 99 lands every attack and keeps the opponent idle
	private volatile int roll = 99;

	@Before
	public void start() throws Exception {
		// Deletes the store files in every suite folder under the emulator's home folder, keeping
		// the folders, so no settings or times carry over between tests; the null checks cover a
		// folder that is absent.
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				stores[j].delete();
			}
		}
		launch();
	}

	@After
	public void exit() throws Exception {
		// exitGame is found by name on the MIDlet's runtime class and called by reflection.
		if (!exited) {
			Object midlet = get("midlet");
			midlet.getClass().getMethod("exitGame").invoke(midlet);
		}
	}

	// Starts the MIDlet as MicroEmulator's Headless does and waits for the title
	private void launch() throws Exception {
		// Remembered so that a relaunch waits for a new FightingCanvas rather than matching the
		// old one that is still current.
		final Object previous = canvas;
		// File-based RMS keeps records across a relaunch within one test, which the sound-setting
		// and best-time tests rely on; the 176-pixel width is the fightingX seen when the title
		// restarts.
		Headless.main(new String[] {"--quiet", "--rms", "file", "--resizableDevice", "176", "208", "BrutalFightingMIDlet"});
		waitUntil(() -> display().getCurrent() != previous && display().getCurrent().getClass().getName().equals("FightingCanvas"));
		canvas = display().getCurrent();
		exited = false;
		set("random", new Random() {
			public int nextInt() {
				return roll;
			}
		});
		waitUntil(() -> is("screenState", TITLE));
	}

	private void exitFromMenu() throws Exception {
		final MIDlet midlet = (MIDlet) get("midlet");
		// Waits for the settled title, where SOFT_RIGHT exits, then for the emulator to drop this
		// MIDlet.
		menu();
		key(SOFT_RIGHT);
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		exited = true;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static void key(int code) {
		// A press followed at once by a release; tests that need a held key call the two
		// separately.
		display().keyPressed(code);
		display().keyReleased(code);
	}

	private Field field(String name) throws Exception {
		// getDeclaredField sees only fields declared in the canvas's own class, not inherited
		// ones.
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// Reads a field between two frames of the game loop
	private Object get(String name) {
		synchronized (canvas) {
			try {
				return field(name).get(canvas);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private long num(String name) {
		// Widens byte, int and long fields alike so that a single comparison serves all of them.
		return ((Number) get(name)).longValue();
	}

	private boolean is(String name, long value) {
		return num(name) == value;
	}

	private long bestTime(int level) {
		// The cast to Long requires bestTimes to be a long array, whose elements Array.get boxes.
		return ((Long) Array.get(get("bestTimes"), level)).longValue();
	}

	private void set(String name, Object value) throws Exception {
		synchronized (canvas) {
			field(name).set(canvas, value);
		}
	}

	private long record(int id) throws Exception {
		// A one-byte record comes back as its signed byte, such as the sound flag 0 or 1. Any
		// other record is read as a big-endian long from its first eight bytes. Record ids start
		// at 1, so record(1) holds level 0's best time.
		byte[] data = ((RecordStore) get("recordStore")).getRecord(id);
		return data.length == 1 ? data[0] : new DataInputStream(new ByteArrayInputStream(data)).readLong();
	}

	// Polls, bounded, for a state that the game loop or a key brings about
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline; fail throws, which ends the loop. The condition is always checked
		// at least once before the deadline is.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	// The game loop's timer runs on one of the emulator's MIDlet threads
	private static long loops() {
		// Counts live MIDletThread instances across the whole JVM: 0 after a pause, 1 after a
		// resume.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MIDletThread).count();
	}

	private void menu() throws Exception {
		// fightingX coming to rest at 8 marks the end of the title slide.
		waitUntil(() -> is("fightingX", 8));
	}

	// From the title: NEW GAME, then the selected opponent
	private void fight() throws Exception {
		menu();
		key(FIRE);
		waitUntil(() -> is("screenState", SELECT));
		key(FIRE);
		waitUntil(() -> is("screenState", ROUND));
	}

	// Fights the selected opponent down with a left punch, and returns the round's time
	private long win() throws Exception {
		// The first punch starts the clock; waiting until roundNow passes pressStart makes the
		// returned time positive.
		key(Canvas.KEY_NUM1);
		waitUntil(() -> num("roundNow") > num("pressStart"));
		set("health", 1);
		key(Canvas.KEY_NUM1);
		waitUntil(() -> is("health", 0));
		return num("roundNow") - num("pressStart");
	}

	@Test
	public void startLoadsArtSoundsAndRecordsThenShowsTitle() throws Exception {
		assertEquals(100, num("loadProgress"));
		Object sound = get("sound");
		Field sounds = sound.getClass().getDeclaredField("sounds");
		sounds.setAccessible(true);
		assertEquals(2, ((Hashtable) sounds.get(sound)).size());
		// A path with no sound behind it adds no entry, so the count stays at 2.
		sound.getClass().getMethod("loadSound", int.class, String.class).invoke(sound, 2, "/sounds/none.wav");	// no such sound: left out
		assertEquals(2, ((Hashtable) sounds.get(sound)).size());
		assertEquals(7, ((RecordStore) get("recordStore")).getNumRecords());
		// Record 7 starts at 1 on a fresh store, meaning sound on.
		assertEquals(1, record(7));
	}

	@Test
	public void pauseOfTheAppStopsTheGameLoopAndResumeStartsOne() throws Exception {
		menu();
		MIDletBridge.getMIDletAccess().pauseApp();	// as the emulator does when its window is minimised
		waitUntil(() -> loops() == 0);
		MIDletBridge.getMIDletAccess().startApp();
		waitUntil(() -> loops() == 1);
		fight();
		assertEquals(1, loops());
	}

	@Test
	public void titleSlidesInOrIsSkippedByAKey() throws Exception {
		menu();
		assertEquals(1, num("lightY"));
		assertEquals(10, num("brutalX"));

		key(FIRE);
		waitUntil(() -> is("screenState", SELECT));
		synchronized (canvas) {	// the game loop holds still while the test holds it
			key(SOFT_RIGHT);
			waitUntil(() -> is("screenState", TITLE));
			// Back on the title the slide restarts from the screen width, and FIRE jumps it to its
			// end.
			assertEquals(176, num("fightingX"));
			key(FIRE);
			waitUntil(() -> is("fightingX", 8));
			assertEquals(10, num("brutalX"));
		}
	}

	@Test
	public void menuMovesAndWrapsAndExitCloses() throws Exception {
		menu();
		// Three entries wrap both ways, from 2 down to 0 and from 0 up to 2, and NUM8 and NUM2 act
		// as down and up.
		key(DOWN);
		waitUntil(() -> is("menuSel", 1));
		key(Canvas.KEY_NUM8);
		waitUntil(() -> is("menuSel", 2));
		key(DOWN);
		waitUntil(() -> is("menuSel", 0));
		key(UP);
		waitUntil(() -> is("menuSel", 2));
		key(Canvas.KEY_NUM2);
		waitUntil(() -> is("menuSel", 1));

		MIDlet midlet = (MIDlet) get("midlet");
		RecordStore store = (RecordStore) get("recordStore");
		exitFromMenu();
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Exit must have closed the store, so any call on it throws RecordStoreNotOpenException.
		try {
			store.getNumRecords();
			fail("record store left open");
		} catch (RecordStoreNotOpenException e) {
		}
	}

	@Test
	public void soundSettingFlipsAndIsReadBackAtNextStart() throws Exception {
		menu();
		key(DOWN);
		key(FIRE);
		waitUntil(() -> get("soundOn").equals(false));
		assertEquals("SOUND ON", ((String[]) get("menuLabels"))[2]);
		// The setting is written to record 7 at once, not only at exit.
		assertEquals(0, record(7));

		exitFromMenu();
		launch();
		assertEquals(false, get("soundOn"));
		assertEquals("SOUND ON", ((String[]) get("menuLabels"))[2]);
	}

	@Test
	public void helpFlipsPagesAndReturnsToTitle() throws Exception {
		menu();
		// UP wraps from entry 0 to the last one before FIRE chooses it.
		key(UP);
		key(FIRE);
		waitUntil(() -> is("screenState", HELP));
		assertEquals(0, num("helpPage"));
		key(FIRE);
		waitUntil(() -> is("helpPage", 1));
		key(LEFT);
		waitUntil(() -> is("helpPage", 0));
		key(SOFT_RIGHT);
		waitUntil(() -> is("screenState", TITLE));
	}

	@Test
	public void selectMovesThroughSixOpponentsAndStartsARound() throws Exception {
		menu();
		key(FIRE);
		waitUntil(() -> is("screenState", SELECT));
		key(RIGHT);
		// After each move the head slide comes back to rest at 21. LEFT from 0 wraps to 5, giving
		// six opponents.
		waitUntil(() -> is("selectedLevel", 1) && is("headX", 21));
		key(LEFT);
		waitUntil(() -> is("selectedLevel", 0) && is("headX", 21));
		key(LEFT);
		waitUntil(() -> is("selectedLevel", 5) && is("headX", 21));
		key(Canvas.KEY_NUM6);
		waitUntil(() -> is("selectedLevel", 0) && is("headX", 21));
		key(SOFT_RIGHT);
		waitUntil(() -> is("screenState", TITLE));

		fight();
		assertEquals(0, num("selectedLevel"));
		assertEquals(63, num("health"));
		assertEquals(63, num("energy"));
		assertEquals(63, num("guard"));
	}

	@Test
	public void fightCostsGuardHitsOrIsBlockedAndOpponentHitsBack() throws Exception {
		fight();
		key(Canvas.KEY_NUM1);
		// With roll 99 the punch lands for 18, taking health from 63 to 45, and spends 10 guard.
		waitUntil(() -> is("health", 63 - 18));
		assertEquals(53, num("guard"));

		synchronized (canvas) {	// the game loop holds still while the test holds it
			roll = 0;	// the opponent blocks
			key(Canvas.KEY_NUM3);
			waitUntil(() -> is("moveId", 15));
			// The blocked move still costs 10 guard, from 53 to 43, while health stays at 45.
			assertEquals(43, num("guard"));
			assertEquals(63 - 18, num("health"));
		}

		roll = 6;	// the opponent punches
		display().keyPressed(Canvas.KEY_NUM8);
		// While 8 is held the attack stays in state 8 and energy is untouched; the opponent's
		// punch lands only after release, for 5.
		waitUntil(() -> is("attackState", 8) && is("moveId", 7));
		assertEquals(63, num("energy"));
		display().keyReleased(Canvas.KEY_NUM8);
		waitUntil(() -> num("energy") < 63);
		assertEquals(63 - 5, num("energy"));
		roll = 99;

		// Guard refills to 63 once no attacks are made.
		waitUntil(() -> is("guard", 63));
	}

	@Test
	public void pauseStopsTheClockAndMenuContinuesTheRound() throws Exception {
		fight();
		key(Canvas.KEY_NUM1);
		waitUntil(() -> num("roundNow") - num("pressStart") > 100);
		key(SOFT_LEFT);
		waitUntil(() -> get("paused").equals(true));
		long taken = num("roundNow") - num("pressStart");
		Thread.sleep(1000);	// time passes while paused
		key(SOFT_LEFT);
		waitUntil(() -> get("paused").equals(false));
		long resumed = System.currentTimeMillis();
		waitUntil(() -> num("roundNow") > resumed);
		// A gap under 500 after a 1000 ms sleep shows that paused time is not counted.
		assertTrue(num("roundNow") - num("pressStart") - taken < 500);

		key(SOFT_RIGHT);
		waitUntil(() -> is("screenState", TITLE));
		assertEquals(true, get("paused"));
		// A paused round offers a fourth title entry, and FIRE on it continues the round.
		assertEquals(4, num("menuCount"));
		menu();
		key(FIRE);
		waitUntil(() -> is("screenState", ROUND));
		assertEquals(false, get("paused"));
	}

	@Test
	public void winSavesTheTimeAndMovesToTheNextOpponent() throws Exception {
		fight();
		long taken = win();
		key(SOFT_LEFT);
		waitUntil(() -> is("selectedLevel", 1));
		assertEquals(taken, bestTime(0));
		assertEquals(taken, record(1));
		assertEquals(63, num("health"));

		set("selectedLevel", (byte) 5);
		win();
		key(SOFT_LEFT);
		waitUntil(() -> is("selectedLevel", 0));
	}

	@Test
	public void loseRestartsAgainstTheSameOpponent() throws Exception {
		fight();
		key(Canvas.KEY_NUM1);
		set("energy", (byte) 1);
		roll = 6;	// the opponent punches
		waitUntil(() -> is("energy", 0));
		roll = 99;
		key(SOFT_LEFT);
		waitUntil(() -> is("energy", 63));
		assertEquals(0, num("selectedLevel"));
		assertEquals(63, num("health"));
	}

	@Test
	public void bestTimesAreLoadedAtStart() throws Exception {
		fight();
		long taken = win();
		key(SOFT_RIGHT);
		waitUntil(() -> is("screenState", TITLE));
		exitFromMenu();

		launch();
		assertEquals(taken, bestTime(0));
		// A level never won reads back as 0.
		assertEquals(0, bestTime(1));
	}

	@Test
	public void damageScalesWithGuardAndDoublesOnACounter() throws Exception {
		fight();
		key(Canvas.KEY_NUM1);
		// After the first punch guard is 53, so the next hit is 30 * 53 / 100 = 1590 / 100 = 15 in
		// integer arithmetic.
		waitUntil(() -> is("health", 63 - 18) && is("hitDamage", 30 * 53 / 100));
		key(Canvas.KEY_NUM1);
		waitUntil(() -> is("health", 63 - 18 - 15));

		synchronized (canvas) {	// the opponent in the middle of a right punch
			set("moveId", 9);
			set("specialKind", 9);
			set("animHold", (byte) 5);
			// Hitting an opponent in the middle of a right punch counts as a counter and doubles
			// the damage.
			long health = num("health") - 2 * num("hitDamage");
			key(Canvas.KEY_NUM1);
			waitUntil(() -> is("health", health));
		}
	}

	@Test
	public void recordIsOnlyReplacedByAFasterTime() throws Exception {
		fight();
		// A stored best of 1 ms beats any real win, so it stays and record 1 keeps its initial 0.
		Array.set(get("bestTimes"), 0, 1L);
		win();
		key(SOFT_LEFT);
		waitUntil(() -> is("selectedLevel", 1));
		assertEquals(1, bestTime(0));
		assertEquals(0, record(1));

		// 60000 ms is slower than the coming win, so the new time replaces it in both memory and
		// record 2.
		Array.set(get("bestTimes"), 1, 60000L);
		long taken = win();
		key(SOFT_RIGHT);	// MENU after a win saves it too
		waitUntil(() -> is("screenState", TITLE));
		assertEquals(taken, bestTime(1));
		assertEquals(taken, record(2));
	}
}
