/*
 * Runs a one-on-one fighting game on a MIDP canvas as a state machine keyed by screenState: a
 * loading screen that loads assets one at a time, an animated title menu, a help screen, a
 * level-select carousel and the fight round. Each call to update advances the current state by one
 * tick and then forces a repaint. paint draws that state and also consumes a few one-frame flags
 * (confirming, uppercutFlag, kickFrames), while the painting flag keeps update from running
 * mid-paint. keyPressed starts moves and menu navigation; keyReleased handles confirm, back, pause
 * and the return to guard. Six best times and the sound setting persist in a record store as
 * records one to seven.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class FightingCanvas extends BaseCanvas {
	/**
	 * Values of screenState; update, paint and the key handlers each branch on it, and STATE_START
	 * is a hand-off that lasts until paint has drawn it once.
	 */
	private static final byte STATE_LOADING = 0;
	private static final byte STATE_TITLE = 1;
	private static final byte STATE_SELECT = 2;
	private static final byte STATE_START = 3;
	private static final byte STATE_ROUND = 4;
	private static final byte STATE_HELP = 5;
	private static final byte STATE_RECORD = 6;
	/**
	 * Health, energy and guard all top out at 63, matching the 63-pixel HUD bars, so one point
	 * covers one pixel.
	 */
	private static final byte MAX_HEALTH = 63;
	private static final byte MAX_ENERGY = 63;
	/**
	 * Ticks after any player attack before guard starts regenerating one point per tick in update.
	 */
	private static final byte GUARD_PAUSE_FRAMES = 20;
	/**
	 * Percent of the player's current guard dealt per hit; at full guard 30*63/100 gives 18.
	 */
	private static final byte DAMAGE_PERCENT = 30;
	private static final byte ATTACK_GUARD_COST = 10;
	/**
	 * Glyphs for character codes 32 to 126, one 7-pixel cell each in the font strip.
	 */
	private static final byte GLYPH_COUNT = 95;
	private static final byte SOUND_REPEAT = 1;
	private static final byte MENU_ITEMS = 4;
	private static final byte LEVEL_COUNT = 6;
	private static final byte SELECT_BODY_X = 21;
	private static final byte SELECT_BODY_Y = 75;
	private static final byte SELECT_SCROLL_SPEED = 40;
	private static final byte BOB_MIN = -1;
	private static final byte BOB_MAX = 2;
	private static final byte BOB_SPEED = 1;
	private static final byte INFO_X = 45;
	private static final int INFO_Y = 155;
	private static final byte STRENGTH_SCALE = 10;
	private static final byte PERCENT = 100;
	private static final byte OPPONENT_BAR_WIDTH = 63;
	private static final byte OPPONENT_BAR_HEIGHT = 7;
	private static final byte OPPONENT_BAR_X = 9;
	private static final byte OPPONENT_BAR_Y = 10;
	private static final byte PLAYER_BAR_WIDTH = 63;
	private static final byte PLAYER_BAR_HEIGHT = 7;
	private static final byte PLAYER_BAR_X = 104;
	private static final byte PLAYER_BAR_Y = 10;
	private static final byte GUARD_BAR_WIDTH = 63;
	private static final byte GUARD_BAR_HEIGHT = 7;
	private static final byte GUARD_BAR_X = 104;
	private static final byte GUARD_BAR_Y = 23;
	private static final byte MENU_SPACING = 2;
	private static final int HINT_Y = 195;
	private static final byte SWAY_DELAY = 0;
	private static final byte SWAY_X_MIN = -3;
	private static final byte SWAY_X_MAX = 3;
	private static final byte SWAY_Y_MIN = -4;
	private static final byte SWAY_Y_MAX = 4;
	private static final byte SWAY_X_SPEED = 2;
	private static final byte SWAY_Y_SPEED = 4;
	private static final byte GUARD_LEFT_X = -30;
	private static final byte GUARD_LEFT_Y_OFFSET = 30;
	private static final byte GUARD_RIGHT_X_OFFSET = 30;
	private static final byte GUARD_RIGHT_Y_OFFSET = 40;
	private static final byte OPPONENT_ANIM_DELAY = 0;
	private static final byte OPPONENT_SWAY_X_MIN = -3;
	private static final byte OPPONENT_SWAY_X_MAX = 3;
	private static final byte OPPONENT_SWAY_Y_MIN = -1;
	private static final byte OPPONENT_SWAY_Y_MAX = 4;
	private static final byte OPPONENT_SWAY_X_SPEED = 1;
	private static final byte OPPONENT_SWAY_Y_SPEED = 2;
	private static final byte OPPONENT_BASE_X = 0;
	private static final byte OPPONENT_BASE_Y_OFFSET = 6;
	private static final byte MOVE_HOLD_FRAMES = 5;
	private static final byte FALL_SPEED = 10;
	/**
	 * Number of shake steps per countdown of attackTimer; update runs phases 3, 2, 1 and then
	 * resets.
	 */
	private static final byte SHAKE_PHASES = 3;
	/**
	 * Progress per loaded asset: 49 images plus the sound step give 50 steps of 2, which fills the
	 * bar to 100.
	 */
	private static final byte LOAD_PROGRESS_STEP = 2;
	private static final int SOUND_PUNCH = 0;
	private static final int SOUND_FIGHT = 1;
	
	private boolean showHint = false,
					paused = false,
					soundOn = true,
					confirming = false;
	
	/**
	 * Off-screen image, created only when the device is not double buffered; paint draws into
	 * bufferGraphics and copies the result to the screen at the end.
	 */
	private Image backBuffer = null;
	private Graphics bufferGraphics;
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private boolean awaitingStart = false;
	/**
	 * Screen-shake amplitude after an opponent attack lands; set to 5 and lowered by one each time
	 * the three-step shake cycle completes.
	 */
	private byte attackTimer = 0;
	private byte attackPhase = SHAKE_PHASES;
	/**
	 * True while paint runs; update skips its whole tick then, so state is never changed
	 * mid-frame.
	 */
	private boolean painting = false;
	
	private int recoilStep = 0;
	/**
	 * Horizontal offset of the opponent; initFight sets it to 60 and update slides it back to 0 by
	 * 15 per tick.
	 */
	private int recoilX = 0;
	private byte shakeX = 0;
	private byte shakeY = 0;
	/**
	 * Set to 1 by a kick; paint draws the wind-up pose for one frame and counts it back to 0, and
	 * while it is nonzero the opponent is drawn idle.
	 */
	private byte kickFrames = 0;
	private byte screenState = STATE_LOADING;
	private byte helpPage = 0;
	private Random random = new Random();
	
	private BrutalFightingMIDlet midlet = null;
	
	/**
	 * The *Shown values are what the HUD bars display; update steps them one point per tick toward
	 * health, energy and guard, so the bars drain gradually.
	 */
	private byte healthShown = 0,
				energyShown = 0,
				guardShown = 0,
				hitDamage = 0,
				damagePercent = 0,
				guardPause = 0;
	/**
	 * Round clock in milliseconds: pressStart is set on the first key press, roundNow is refreshed
	 * each tick while both fighters stand, and pausedAt remembers roundNow when pausing. The
	 * elapsed time is roundNow minus pressStart.
	 */
	private long pressStart = 0, 
				roundNow = 0, 
				pausedAt = 0;

	/**
	 * Per-glyph horizontal shift inside its 7-pixel cell for proportional text, indexed by
	 * character code minus 32.
	 */
	private byte[] fontOffsets = {0, 2, 1, 0, 0, 1, 1, 2, 2, 1, 0, 0, 1, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 2, 2, 1, 0, 1, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 0, 2, 0, 0, 0,
			0, 0, 0, 0, 0, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 0};
	
	/**
	 * Per-glyph advance width for proportional text, with the same indexing; wide text ignores
	 * both tables and uses charWidth.
	 */
	private byte[] fontWidths = {3, 3, 5, 7, 7, 5, 6, 3, 4, 4, 7, 7, 4, 7, 3, 6, 7, 5, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 5, 7, 5, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 4, 5, 7, 4, 7, 7, 7,
			7, 7, 7, 7, 7, 3, 5, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 3, 5, 6};
	
	private byte charWidth = 7,
				 charHeight = 7;
	/**
	 * Left edge of each glyph in the font strip, filled in the constructor as index times
	 * charWidth.
	 */
	private int[] glyphX = new int[GLYPH_COUNT];
	private byte textBaseY = 0;
	
	private Image fontImage;
	private int bgOffset = 0;
	private Image bgImage,
				  titleBg, titleLight, titleBrutal, titleFighting;
	private Image[] menuButtons = new Image[2];

	private int lightX = 0,
				lightY = 0,
				brutalX = 0,
				brutalY = 0,
				fightingX = 0,
				fightingY = 0;
	private boolean lightDone = false,
					brutalDone = false,
					fightingDone = false;
	
	/**
	 * The title menu shows the last menuCount labels, so CONTINUE appears only when four items are
	 * shown; updateSoundLabel rewrites index 2 to name the action a toggle would take.
	 */
	private String[] menuLabels = { "CONTINUE", "NEW GAME", "SOUND OFF", "HELP" };
	private byte menuSel = 0,
				menuCount = 0;
	private int menuX = 53,
				menuY = 130;
	private Image arrowPrev, arrowNext;
	private Image frameImage;
	
	/**
	 * selectedLevel is the level shown and fought; pendingLevel is where a select scroll is
	 * heading and may briefly be -1 or 6 until update wraps it.
	 */
	private byte selectedLevel = 0,
				 pendingLevel = 0;
	/**
	 * Fighter position on the select screen; headX slides by 40 per tick during level changes and
	 * bobOffset drives the idle bob.
	 */
	private int headX = 0,
				headY = 0,
				bobOffset = 0,
				bobStep = 1;
	
	/**
	 * Per level: the energy the player loses when an opponent attack lands, and the percent chance
	 * the opponent blocks a normal attack.
	 */
	private byte[] levelHitDamage = { 5, 6, 9, 5, 8, 10 },
				   levelBlockChance = { 25, 40, 25, 70, 70, 90 };
	/**
	 * Best win time per level in milliseconds, with 0 meaning no record yet.
	 */
	private long[] bestTimes = { 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Eight bytes hold one serialized long; getRecord copies each record here before a reader
	 * decodes it.
	 */
	private byte[] recordBytes = new byte[8];
	private ByteArrayOutputStream recordOut = new ByteArrayOutputStream();
	private DataOutputStream recordWriter = new DataOutputStream(recordOut);
	private ByteArrayInputStream recordIn = new ByteArrayInputStream(recordBytes);
	private DataInputStream recordReader = new DataInputStream(recordIn);
	
	/**
	 * One stream per level over the recordBytes array, each starting at position 0, so each
	 * level's long can be read once without rewinding a shared stream.
	 */
	private ByteArrayInputStream[] recordStreams = { null, null, null, null, null, null };
	private DataInputStream[] recordReaders = { null, null, null, null, null, null };
	
	private RecordStore recordStore = null;
	private Image hudImage;
	
	/**
	 * attackState is the player's pose as set by the move methods: 0 guard, 1 left punch, 2
	 * uppercut, 3 right punch, 7 left kick, 8 dodge, 9 right kick.
	 */
	private byte guardTick = 0,
				 attackState = 0;
	private int guardLX = 0,
				guardLY = 0,
				guardRX = 0,
				guardRY = 0,
				swayX = 0,
				swayY = 0;
	/**
	 * Step directions for the idle guard sway; update reverses them at the sway limits.
	 */
	private byte swayDX = 1, 
				 swayDY = 1;
	/**
	 * Set by uppercut and cleared by the next paint; while it is set, canAct refuses every pose
	 * change and the opponent is drawn in its idle pose.
	 */
	private boolean uppercutFlag = false;
	
	private byte energyMax = 0,
				 guardMax = 0,
				 energy = 0,
				 guard = 0;
	
	private Image guardLeftImg;    
	private Image guardRightImg;   
	private Image blockImg;        
	private Image kickLeftImg;     
	private Image kickRightImg;    
	private Image punchLeftImg;    
	private Image punchRightImg;   
	private Image punchUpImg;      
	private Image hpIcon;          
	private Image[] headNormal = new Image[3]; 
	private Image[] headUl = new Image[3];         
	private Image[] headUr = new Image[3];         
	private Image[] headUpper = new Image[3];      
	private Image[] headDodge = new Image[3];      
	private Image[] bodyG1 = new Image[2];         
	private Image[] bodyG2 = new Image[2];         
	private Image[] bodyUpper = new Image[2];      
	private Image[] bodyPul = new Image[2];        
	private Image[] bodyPur = new Image[2];        
	private Image[] bodyPupper = new Image[2];     
	private Image fxHit0;          
	private Image fxHit1;          
	private Image logoImage;       
	/**
	 * moveId is the opponent's pose: 0 idle, 1 and 3 hit from the left and right, 2 hit by an
	 * uppercut, 7 to 9 its attacks, 13 to 15 a dodge. idleMove keeps the pose held at knockout.
	 */
	private int animTick = 0, moveId = 0, idleMove = 0, headOffX = 58, headOffY = -57, oppX = 0, oppY = 0, oppSwayX = 0, oppSwayY = 0;
	private int oppSwayDX = 1, oppSwayDY = 1;
	private int oppFrame = 0;
	private byte animHold = 0;
	private int healthMax = 0, health = 0;
	private boolean fightStarted = false;
	/**
	 * fallY pushes the knocked-out opponent down the screen; specialKind marks an attack (7 or 9)
	 * that the matching punch counters for double damage.
	 */
	private int fallY = 0, specialKind = 0, headIndex = 0, bodyIndex = 0;
	private boolean demoFlag = false;
	
	/**
	 * Loading bar geometry: a 2-pixel border around a 98-pixel-wide interior.
	 */
	private int loadBarX = 37,
				loadBarY = 122;
	private byte loadBarH = 8,
				 loadBarW = 102,
				 loadProgress = 0,
				 loadStep = 0;
	
	private SoundManager sound;

	/**
	 * Builds per-level record readers, the back buffer if needed and the sound manager, then loads
	 * only the logo and font so the loading screen can draw at once; everything else loads tick by
	 * tick in update.
	 */
	public FightingCanvas(BrutalFightingMIDlet g) {
		int i = 0;
		
		screenState = STATE_LOADING;
		midlet = g;
		screenHeight = getHeight();
		screenWidth = getWidth();
		
		loadProgress = 0;
		loadStep = 0;
		for (i=0; i<LEVEL_COUNT; i++) {
			recordStreams[i] = new ByteArrayInputStream(recordBytes);
			recordReaders[i] = new DataInputStream(recordStreams[i]);
		}
		
		// A platform that double-buffers itself needs no back buffer; paint then draws straight to
		// the screen.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = backBuffer.getGraphics();
		}
		
		sound = new SoundManager();
		
		try {
			logoImage = Image.createImage("/images/title/logo.png");	 // Loading time image
			fontImage = Image.createImage("/images/font/font7x7.png");	 // Font image
			// Filled inside the try, so if either image fails to load, glyphX keeps its zeros.
			for (i=0; i<GLYPH_COUNT; i++) { // Populate array
				glyphX[i] = i * charWidth;
			}
		} catch (IOException e) {
			System.out.println("BrutalFightingMIDPCanvas: Could not load logo.");
		}
		
	}
	
	/**
	 * Loads the asset for loading step i and adds 2 to progress on success. On an IOException the
	 * progress is not added but loadStep still advances, so loading moves on with that image left
	 * null.
	 */
	private void loadImage(byte i) {
		try {
			switch (i) {
				case 0:
					guardLeftImg = Image.createImage("/images/player/guardl.png"); // Left Shield
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 1:
					guardRightImg = Image.createImage("/images/player/guardr.png"); // Right Shield
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 2:
					blockImg = Image.createImage("/images/player/block.png"); // Block
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 3:
					kickLeftImg = Image.createImage("/images/player/kickl.png"); // Left Kick
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 4:
					kickRightImg = Image.createImage("/images/player/kickr.png"); // Right Kick
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 5:
					punchLeftImg = Image.createImage("/images/player/punchl.png"); // Left punch
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 6:
					punchRightImg = Image.createImage("/images/player/punchr.png"); // Right punch
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 7:
					punchUpImg = Image.createImage("/images/player/punchup.png"); // Uppercut
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 8:
					hpIcon = Image.createImage("/images/hud/hp.png"); // Hp icon for hud
					loadProgress += LOAD_PROGRESS_STEP;
					break;
					
				case 9:
				case 10:
				case 11:
					// Cases 9 to 35 load one pose for each of three heads or two bodies, taking
					// the folder number from the case, e.g. case 13 loads head1/ul.png into
					// headUl[1].
					headNormal[i - 9] = Image.createImage("/images/head" + (i - 9) + "/normal.png"); // Head's states
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 12:
				case 13:
				case 14:
					headUl[i - 12] = Image.createImage("/images/head" + (i - 12) + "/ul.png"); // Head's states
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 15:
				case 16:
				case 17:
					headUpper[i - 15] = Image.createImage("/images/head" + (i - 15) + "/upper.png"); // Head's states
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 18:
				case 19:
				case 20:
					headUr[i - 18] = Image.createImage("/images/head" + (i - 18) + "/ur.png"); // Head's states
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 21:
				case 22:
				case 23:
					headDodge[i - 21] = Image.createImage("/images/head" + (i - 21) + "/dodge.png"); // Head's states
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 24:
				case 25:
					bodyUpper[i - 24] = Image.createImage("/images/body" + (i - 24) + "/upper.png"); // Body's states
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 26:
				case 27:
					bodyPul[i - 26] = Image.createImage("/images/body" + (i - 26) + "/pul.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 28:
				case 29:
					bodyPupper[i - 28] = Image.createImage("/images/body" + (i - 28) + "/pupper.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 30:
				case 31:
					bodyPur[i - 30] = Image.createImage("/images/body" + (i - 30) + "/pur.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 32:
				case 33:
					bodyG1[i - 32] = Image.createImage("/images/body" + (i - 32) + "/g1.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 34:
				case 35:
					bodyG2[i - 34] = Image.createImage("/images/body" + (i - 34) + "/g2.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 36:
					titleBg = Image.createImage("/images/title/bg.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 37:
					bgImage = Image.createImage("/images/background/bg0.png"); // Initial background for fight
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 38: // LIGHT
					titleLight = Image.createImage("/images/title/light.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 39:
					titleBrutal = Image.createImage("/images/title/brutal.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 40:
					titleFighting = Image.createImage("/images/title/fighting.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 41:
					menuButtons[0] = Image.createImage("/images/title/menu0.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 42:
					menuButtons[1] = Image.createImage("/images/title/menu1.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 43:
					arrowPrev = Image.createImage("/images/select/previous.png"); // Left Arrow
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 44:
					arrowNext = Image.createImage("/images/select/next.png"); // Right Arrow
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 45:
					frameImage = Image.createImage("/images/select/frame.png"); // Border frame
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 46:
					hudImage = Image.createImage("/images/hud/hp.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 47:
					fxHit0 = Image.createImage("/images/fx/0.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
				case 48:
					fxHit1 = Image.createImage("/images/fx/1.png");
					loadProgress += LOAD_PROGRESS_STEP;
					break;
			}
		} catch (IOException e) {
			System.out.println("BrutalFightingMIDPCanvas: Could not load images."); 
		}
		
		loadStep++;
	}
	
	/**
	 * Loading step 49; progress is added even when a sound fails, so the bar still reaches 100.
	 */
	private void loadSounds() {
		try {
			sound.loadSound(SOUND_PUNCH, "/sounds/punch.wav");
			sound.loadSound(SOUND_FIGHT, "/sounds/fight.wav");
		} catch (Exception e) {
			System.out.println("BrutalFightingMIDPCanvas: " + e.toString());
		}
		
		loadStep++;
		loadProgress += LOAD_PROGRESS_STEP;
	}
	
	/**
	 * Loading step 51, which must come after the images: it reads the guard images' sizes for the
	 * resting guard positions, and resetTitle reads the title images' sizes.
	 */
	private void startRound() {	
		bgOffset = 0;
		menuSel = 0;
		menuCount = 3;
		resetRound();
		
		guardLX = GUARD_LEFT_X;
		guardLY = screenHeight - guardLeftImg.getHeight() + GUARD_LEFT_Y_OFFSET;
		guardRX = screenWidth - guardRightImg.getWidth() + GUARD_RIGHT_X_OFFSET;
		guardRY = screenHeight - guardRightImg.getHeight() + GUARD_RIGHT_Y_OFFSET;
		
		headX = SELECT_BODY_X;
		headY = SELECT_BODY_Y;
		resetTitle();

		loadStep++;
	}
	
	/**
	 * Loading step 50. Reads records 1 to 6 as best times and record 7 as the sound setting. Any
	 * exception, such as a missing record in a new store, falls to the catch, which appends six
	 * zero times and a true sound flag; in a new store these get ids 1 to 7, which later setRecord
	 * calls expect.
	 */
	private void loadRecords() {
		int i = 0;
		
		try {
			recordStore = RecordStore.openRecordStore("MFECBrutalFighting10", true);
			for (i=0; i<LEVEL_COUNT; i++) {
				// getRecord overwrites recordBytes in place, and recordReaders[i] reads through
				// its own stream over that array.
				recordStore.getRecord(i+1, recordBytes, 0);
				bestTimes[i] = recordReaders[i].readLong();
			}
			soundOn = readSoundSetting();
			updateSoundLabel(soundOn);
		} catch (Exception e) {
			try {
				for (i=0; i<LEVEL_COUNT; i++) {
					recordWriter.writeLong(0);
					recordWriter.flush();
					recordBytes = recordOut.toByteArray();
					recordStore.addRecord(recordBytes, 0, recordBytes.length);
					// reset empties the buffer so the next toByteArray holds only the next value,
					// not every earlier one.
					recordOut.reset();
				}
				
				soundOn = true;
				
				recordWriter.writeBoolean(soundOn);
				recordWriter.flush();
				recordBytes = recordOut.toByteArray();
				recordStore.addRecord(recordBytes, 0, recordBytes.length);
				recordOut.reset();
				
			} catch (Exception ex) {
				System.out.println("BrutalFightingMIDPCanvas: Could not add record."); 
			}
		}
		
		loadStep++;
	}
	
	/**
	 * Prepares a new round for the selected level: resets the opponent, fills health, energy and
	 * guard, and zeroes the clock. awaitingStart holds the clock and the opponent until the
	 * player's first key press.
	 */
	private boolean initFight(boolean rise) {
		byte headIdx = getHeadIndex(),
			 bodyIdx = getBodyIndex();
		
		awaitingStart = true;
		paused = false;
		
		resetOpponent(headIdx, bodyIdx);
		
		healthShown = MAX_HEALTH;
		energyShown = MAX_ENERGY;
		guardShown = 63;
		// Each maximum is set before its setter because setHealth, setEnergy and setGuard clamp to
		// the maximum, which resetOpponent and resetRound left at 0.
		healthMax = MAX_HEALTH;
		
		setHealth(MAX_HEALTH);
		energyMax = MAX_ENERGY;
		setEnergy(MAX_ENERGY);
		setGuardCap((byte) 63);
		setGuard((byte) 63);

		damagePercent = DAMAGE_PERCENT;
		// 30 percent of 63 guard: 1890/100 = 18 damage per hit.
		hitDamage = (byte) (damagePercent * guard / PERCENT);
		guardPause = 0;
		
		pressStart = roundNow = pausedAt = 0;
		recoilStep = 0;
		// The opponent starts 60 pixels to the right and update slides it in.
		recoilX = 60;
		
		attackTimer = 0;
		attackPhase = SHAKE_PHASES;
		
		oppX = OPPONENT_BASE_X;
		oppY = screenHeight - bodyG1[bodyIdx].getHeight() + OPPONENT_BASE_Y_OFFSET;
		
		return true;
	}
	
	/**
	 * One game tick, skipped entirely while paint runs. Loading runs one step per tick so the
	 * progress bar is repainted between assets; every other state advances its animation or
	 * simulation, and then repaint and serviceRepaints draw the result before this returns.
	 */
	public synchronized void update() {
		if (!painting) {
			if (screenState == STATE_LOADING) {
				// Steps 0 to 48 are images, 49 sounds, 50 records, 51 initial setup and 52 the
				// switch to the title; loadStep then rests at 53, so nothing here runs again.
				if (loadStep >= 0 && loadStep <= 48) {
					loadImage(loadStep);
				} else {
					switch (loadStep) {
						case 49:
							loadSounds();
							break;

						case 50:
							loadRecords();
							break;

						case 51:
							startRound();
							break;
							
						case 52:
							screenState = STATE_TITLE;
							loadStep++;
							logoImage = null;
							break;
					}
				}
			} else if (screenState == STATE_TITLE) {
				animateTitle();
				
			} else if (screenState == STATE_SELECT) {
				
				// A move to the previous level: the fighter slides right by 40 per tick until it
				// is one body width past its resting spot, then the level switches, -1 wrapping to
				// 5, and the fighter re-enters from the left.
				if (pendingLevel < selectedLevel) {
					bobOffset = 0;
					headX += SELECT_SCROLL_SPEED;
					headY = SELECT_BODY_Y;
					
					if (headX >= SELECT_BODY_X + bodyG1[getBodyIndex()].getWidth()) {
						if (pendingLevel == -1) {
							pendingLevel = 5;
						}
						
						selectedLevel = pendingLevel;
						headX = SELECT_BODY_X - bodyG1[getBodyIndex()].getWidth();
					}
					
				} else if (pendingLevel > selectedLevel) {
					// A move to the next level is the mirror: the fighter slides left, 6 wraps to
					// 0, and the fighter re-enters from the right.
					bobOffset = 0;
					headX -= SELECT_SCROLL_SPEED;
					headY = SELECT_BODY_Y;
					
					if (headX <= SELECT_BODY_X - bodyG1[getBodyIndex()].getWidth()) {
						if (pendingLevel == LEVEL_COUNT) {
							pendingLevel = 0;
						}
						
						selectedLevel = pendingLevel;
						headX = SELECT_BODY_X + bodyG1[getBodyIndex()].getWidth();
					}
					
				} else if (pendingLevel == selectedLevel) {
					
					// Slide the fighter back to its place
					if (headX < SELECT_BODY_X) {
						bobOffset = 0;
						headX += SELECT_SCROLL_SPEED;
						headY = SELECT_BODY_Y;
					
						if (headX > SELECT_BODY_X) {
							headX = SELECT_BODY_X;
						}
					} else if (headX > SELECT_BODY_X) {
						bobOffset = 0;
						headX -= SELECT_SCROLL_SPEED;
						headY = SELECT_BODY_Y;
					
						if (headX < SELECT_BODY_X) {
							headX = SELECT_BODY_X;
						}
						
					} else if (pendingLevel == selectedLevel) {
						
						// Animating the fighter's bob
						bobOffset += bobStep;
						
						// With a step of 1 the offset climbs 0, 1, 2, 3, flips at 3, falls to -2
						// and flips back, so it cycles between -2 and 3. paint adds bobOffset to
						// headY again, so the drawn bob is twice this range.
						if (bobStep < 0 && bobOffset < BOB_MIN) {
							bobOffset = -2;
							bobStep = BOB_SPEED;
						} else if (bobStep > 0 && bobOffset > BOB_MAX) {
							bobOffset = 3;
							bobStep = -BOB_SPEED;
						}
						
						// Applying to real y
						headY = SELECT_BODY_Y + bobOffset;
						
					}
				}
				
			} else if (screenState == STATE_START) {	// FIGHT
				// confirming is set when select confirms and cleared by paint, so the fight starts
				// only after the START frame has been drawn once.
				if (!confirming) {
					resetRound();
					
					if (initFight(true)) {
						screenState = STATE_ROUND;
					} else {
						screenState = STATE_RECORD;
					}
				}
				
			} else if (screenState != STATE_RECORD) {
				if (!paused && screenState == STATE_ROUND) {	// ROUND
					// Damage scales with the player's current guard, e.g. guard 43 gives 30*43/100
					// = 12.
					hitDamage = (byte) (damagePercent * guard / PERCENT);
					
					if (energy > 0 && guard >= 0) {
						// SWAY_DELAY is 0, so this passes on every tick.
						if (++guardTick >= SWAY_DELAY) {
							guardTick = 0;
							if (attackState == 0) {
								// Idle guard sway: after the first swing from 0, x bounces between
								// -5 and 5 in steps of 2 and y between -8 and 8 in steps of 4;
								// each bound check snaps just past the limit and reverses
								// direction.
								swayX += swayDX;
								
								if (swayDX < 0 && swayX < SWAY_X_MIN) {
									swayX = -5;
									swayDX = SWAY_X_SPEED;
								} else if (swayDX > 0 && swayX > SWAY_X_MAX) {
									swayX = 5;
									swayDX = -SWAY_X_SPEED;
								}
								
								swayY += swayDY;
								
								if (swayDY < 0 && swayY < SWAY_Y_MIN) {
									swayY = -8;
									swayDY = SWAY_Y_SPEED;
								} else if (swayDY > 0 && swayY > SWAY_Y_MAX) {
									swayY = 8;
									swayDY = -SWAY_Y_SPEED;
								}
								
								// Positions are rebuilt from the resting place every tick and then
								// offset; the right fist takes the axes swapped, so the two fists
								// move out of step.
								guardLX = GUARD_LEFT_X;
								guardLY = screenHeight - guardLeftImg.getHeight() + GUARD_LEFT_Y_OFFSET;
								
								guardRX = screenWidth - guardRightImg.getWidth() + GUARD_RIGHT_X_OFFSET;
								guardRY = screenHeight - guardRightImg.getHeight() + GUARD_RIGHT_Y_OFFSET;
								
								guardLX += swayX;
								guardLY += swayY;
								
								guardRX += swayY;
								guardRY += swayX;
							}
						}
					}
					
					// updateOpponent returns true once when an opponent attack lands; the player
					// then loses the level's damage, e.g. 63 - 5 = 58 on selectedLevel 0, and a
					// shake with amplitude 5 starts.
					if (updateOpponent()) {
						playSound(SOUND_PUNCH);
						
						attackTimer = 5;
						setEnergy((byte) (energy - levelHitDamage[selectedLevel]));
					}
			
					if (health != healthShown) {
						healthShown--;
						if (healthShown <= health) {
							healthShown = (byte) health;
						}
					}
					
					if (energy != energyShown) {
						if (energyShown > energy) {
							energyShown--;
							if (energyShown <= energy) {
								energyShown = energy;
							}
						} else if (energyShown < energy) {
							energyShown++;
							if (energyShown >= energy) {
								energyShown = energy;
							}
						}
						
						// When both reach 0 the player keeps 1 energy, so the round counts as the
						// player's win in the checks below and in paint.
						if (health <= 0 && energy <= 0) {
							energy = 1;
							energyShown = 1;
						}
					}
					
					// Once guardPause runs out and the shown value has caught up, guard
					// regenerates one point per tick while it is below 63.
					if (guard != guardShown) {
						guardShown--;
						if (guardShown <= guard) {
							guardShown = guard;
						}
					} else if (guardPause == 0 && guard < 63 && energy > 0) {
						setGuard((byte) (guard + 1));
						guardShown = guard;
					}
					
					if (guardPause > 0) {
						guardPause--;
					}
					
					// The clock freezes at the last tick both fighters stood, so roundNow -
					// pressStart is the round's time.
					if (awaitingStart == false) {
						if (health > 0 && energy > 0) {
							roundNow = System.currentTimeMillis();
						}
					}
					
					shakeX = shakeY = 0;
					
					// Starting at phase 3 the cases run 3, 2, 1, moving the scene down, right,
					// then up by attackTimer; reaching 0 resets the phase to 3 and lowers
					// attackTimer, so a timer of 5 shakes for 15 ticks with a shrinking amplitude.
					if (attackTimer != 0) {
						switch (attackPhase) {
								case 0: shakeX = (byte) -attackTimer; shakeY = 0; break;
								case 1: shakeX = 0; shakeY = (byte) -attackTimer; break;
								case 2: shakeX = attackTimer; shakeY = 0; break;
								case 3: shakeX = 0; shakeY = attackTimer; break;
						}
						
						if (--attackPhase <= 0) {
							attackPhase = SHAKE_PHASES;
							attackTimer--;
						}
					}
		
					if (recoilStep < 0) {
						recoilStep += 15;
						recoilX = 45 + recoilStep;
						
						setBackgroundX(bgOffset - 5);
						
						if (recoilStep >= 0) {
							recoilStep = 0;
							recoilX = 60;
						}
					} else if (recoilX > 0 && attackState != 7) {
						// Slide-in after initFight: 60, 45, 30, 15, 0 over four ticks while the
						// background scrolls 5 pixels per tick; this is held while the player's
						// left-kick pose is up.
						recoilX -= 15;
						
						setBackgroundX(bgOffset + 5);
						
						if (recoilX < 0) {
							recoilX = 0;
						}
					} else if (recoilStep > 0) {
						recoilStep -= 15;
						recoilX = recoilStep - 45;
						
						setBackgroundX(bgOffset + 5);
						
						if (recoilStep <= 0) {
							recoilStep = 0;
							recoilX = -60;
						}
						
					} else if (recoilX < 0 && attackState != 9) {
						recoilX += 15;
						
						setBackgroundX(bgOffset - 5);
						
						if (recoilX > 0) {
							recoilX = 0;
						}
					}

				}
			}
			
			// Drawing is forced at once so paint sees this tick's state before the next tick.
			repaint();
			serviceRepaints();
		}
	}
	
	/**
	 * Draws the current state, into the back buffer when one exists. Besides drawing, it clears
	 * confirming on the START and RECORD screens, clears uppercutFlag and counts down kickFrames,
	 * so those one-frame effects depend on paint running between ticks.
	 */
	public void paint(Graphics g2d) {
		painting = true;
		Graphics g = g2d;	// Letting input param point to local var to reuse code
		
		if (backBuffer != null) {
			g = bufferGraphics;	
		}
		
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		if (screenState == STATE_LOADING) {						// Loading	
			// Draw pic
			g.setClip(0, 0, screenWidth, screenHeight);
			
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			// difference(0, n) is n, so this centres the logo on both axes.
			g.drawImage(logoImage, difference(0, screenWidth-logoImage.getWidth())/2, difference(0, screenHeight-logoImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
			
			// Draw loading bar			
			g.setClip(0, 0, screenWidth, screenHeight);
			
			g.setColor(0x8aad); 
			g.fillRect(loadBarX, loadBarY, loadBarW, 2);
			g.fillRect(loadBarX, loadBarY+loadBarH-2, loadBarW, 2);
			
			g.fillRect(loadBarX, loadBarY, 2, loadBarH);
			g.fillRect(loadBarX + loadBarW - 2, loadBarY, 2, loadBarH);
			
			g.setColor(0x00cfff); 
			// The fill spans the 98-pixel interior in proportion, e.g. progress 50 gives 50*98/100
			// = 49 pixels.
			g.fillRect(loadBarX + 2, loadBarY+2, loadProgress*(loadBarW-4)/PERCENT, loadBarH-4);
		}

		else if (screenState == STATE_TITLE) {						// Title
			g.drawImage(titleBg, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			g.drawImage(titleLight, lightX, lightY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleBrutal, brutalX, brutalY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(titleFighting, fightingX, fightingY, Graphics.TOP | Graphics.LEFT);
			
			if (isMenuActive()) {
				// Label index i + 4 - menuCount skips CONTINUE when three items show, so menuSel 0
				// means NEW GAME outside a pause and CONTINUE during one, matching keyReleased.
				for (int i=0; i<menuCount; i++) {
					g.drawImage(menuButtons[i == menuSel ? 1 : 0], menuX, (menuY + i * (menuButtons[0].getHeight()+MENU_SPACING)), Graphics.TOP | Graphics.LEFT);
					
					// Each label is centred on its button from its proportional text width.
					drawText(g, menuX + 1 + (menuButtons[0].getWidth() - textWidth(menuLabels[i+(MENU_ITEMS-menuCount)], false))/2, 
							 menuY + 2 + i * (menuButtons[0].getHeight()+MENU_SPACING), menuLabels[i+(MENU_ITEMS-menuCount)], false);
					
				}
				
				drawText(g, 1, screenHeight - charHeight, "SELECT", false);
				drawText(g, screenWidth - textWidth("EXIT", false), screenHeight - charHeight, "EXIT", false);
			}
			
		} else if (screenState == STATE_HELP) {					// Help
			g.drawImage(titleBg, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawText(g, 75, 0, "HELP", false);

			
			if (helpPage == 0) {
				drawText(g, 14, 11 + charHeight * 1, "You are among one of the", false);
				drawText(g, 15, 12 + charHeight * 2, "great seven fighters of", false);
				drawText(g, 7, 13 + charHeight * 3, "the town. You have to fight", false);
				drawText(g, 8, 14 + charHeight * 4, "a match between the other", false);
				drawText(g, 16, 15 + charHeight * 5, "six and win against them.", false);
				drawText(g, 38, 17 + charHeight * 7, "Each fighter has", false);
				drawText(g, 2, 18 + charHeight * 8, "a particular combating skill.", false);
				drawText(g, 19, 19 + charHeight * 9, "You have to dodge, kick", false);
				drawText(g, 17, 20 + charHeight * 10, "and punch the opponent", false);
				drawText(g, 13, 21 + charHeight * 11, "to the most you can while", false);
				drawText(g, 6, 22 + charHeight * 12, "avoid getting hit by others.", false);
				drawText(g, 7, 24 + charHeight * 14, "You win when your opponent", false);
				drawText(g, 8, 25 + charHeight * 15, "is hit dead. You can see the", false);
				drawText(g, 1, 26 + charHeight * 16, "life status by looking at the", false);
				drawText(g, 11, 27 + charHeight * 17, "life bar at the top of the", false);
				drawText(g, 8, 28 + charHeight * 18, "screen. On the right side is", false);
				drawText(g, 14, 29 + charHeight * 19, "your life status and the", false);
				drawText(g, 8, 30 + charHeight * 20, "left is the opponent's life", false);
				drawText(g, 65, 31 + charHeight * 21, "status.", false);
			} else {
				drawText(g, 0, 11 + charHeight * 1, "Control:", false);
				drawText(g, 0, 12 + charHeight * 2 + 2, "[1],[4],[LEFT]", false);
				drawText(g, 0, 13 + charHeight * 3 + 2, "[2],[5],[UP]", false);
				drawText(g, 0, 14 + charHeight * 4 + 2, "[3],[6],[RIGHT]", false);
				drawText(g, 0, 15 + charHeight * 5 + 2, "[7],[*]", false);
				drawText(g, 0, 16 + charHeight * 6 + 2, "[8],[0],[DOWN]", false);
				drawText(g, 0, 17 + charHeight * 7 + 2, "[9],[#]", false);

				drawText(g, 90, 12 + charHeight * 2 + 2, "LEFT PUNCH", false);
				drawText(g, 90, 13 + charHeight * 3 + 2, "UPPERCUT", false);
				drawText(g, 90, 14 + charHeight * 4 + 2, "RIGHT PUNCH", false);
				drawText(g, 90, 15 + charHeight * 5 + 2, "LEFT KICK", false);
				drawText(g, 90, 16 + charHeight * 6 + 2, "DODGE (60%)", false);
				drawText(g, 90, 17 + charHeight * 7 + 2, "RIGHT KICK", false);
			}
			
			if (helpPage == 0) {
				drawText(g, 0, screenHeight - charHeight, "NEXT", false);
			} else {
				drawText(g, 0, screenHeight - charHeight, "PREVIOUS", false);
			}
			
			drawText(g, (screenWidth - 5 * charWidth)/2, screenHeight + 1 - charHeight - 1, "(" + (helpPage + 1) + "/2)", true);
			drawText(g, screenWidth - textWidth("MENU", false), screenHeight - charHeight, "MENU", false);
		} else if (screenState == STATE_SELECT || screenState == STATE_START || screenState == STATE_RECORD) {		// Select	
			// Best time in milliseconds to mm:ss, e.g. 83500 gives 83 s and 1 min, shown as 01:23.
			long seconds = bestTimes[selectedLevel] / 1000;
			long minutes = seconds / 60;
			
			String minutesPadded = (minutes < 10 ? "0" : "");
			String secondsPadded = (seconds - minutes * 60 < 10 ? "0" : "");
			
			g.drawImage(titleBg, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			// Clipped to the frame so the fight background shows only inside it.
			g.setClip((screenWidth - frameImage.getWidth())/2, 4, frameImage.getWidth(), frameImage.getHeight());
			g.drawImage(bgImage, 0, -30, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(frameImage, (screenWidth - frameImage.getWidth())/2, 4, Graphics.TOP | Graphics.LEFT);
			
			// The fighter is clipped to the frame's window, so it disappears at the edges while
			// sliding between levels.
			g.setClip(45, 17, 87, 118);
			g.drawImage(bodyG1[getBodyIndex()], headX, headY + bobOffset, Graphics.TOP | Graphics.LEFT);
			g.drawImage(headNormal[getHeadIndex()], headX + 36, headY + bobOffset - 71, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);

			drawText(g, INFO_X, INFO_Y, "STRANGE", true);
			drawText(g, INFO_X, INFO_Y + charHeight + 2, "FLEE   ", true);
			drawText(g, INFO_X, INFO_Y + (charHeight+2)*2, "RECORD ", true);
			
			g.setColor(0xffffff); 
			// White outlines, then dark interiors, for the two stat bars, each five wide
			// characters (35 pixels) across.
			g.fillRect(46 + textWidth("STRANGE", true) + 4, INFO_Y, charWidth*5, charHeight);
			g.fillRect(46 + textWidth("FLEE   ", true) + 4, INFO_Y + charHeight + 2, charWidth*5, charHeight);
			
			g.setColor(0x2c0d04); 
			g.fillRect(46 + textWidth("STRANGE", true) + 5, 156, charWidth*5-2, charHeight-2);
			g.fillRect(46 + textWidth("FLEE   ", true) + 5, INFO_Y + charHeight + 3, charWidth*5-2, charHeight-2);
			
			if (pendingLevel < selectedLevel) {
				g.drawImage(arrowPrev, 27, 119, Graphics.TOP | Graphics.LEFT);
			} else if (pendingLevel > selectedLevel) {
				g.drawImage(arrowNext, 137, 119, Graphics.TOP | Graphics.LEFT);
			} else if (headX == SELECT_BODY_X) {
				g.setColor(0xff0000); 
				// Fills over the 33-pixel interior: damage out of 10, e.g. 5 gives 16 pixels;
				// block chance out of 100, e.g. 25 gives 8.
				g.fillRect(46 + textWidth("STRANGE", true) + 5, 156, levelHitDamage[selectedLevel]*(charWidth*5-2)/STRENGTH_SCALE, charHeight-2);
				g.fillRect(46 + textWidth("FLEE   ", true) + 5, INFO_Y + charHeight + 3, levelBlockChance[selectedLevel]*(charWidth*5-2)/PERCENT, charHeight-2);

				drawText(g, 46 + textWidth("RECORD ", true) + 4, INFO_Y + (charHeight+2)*2, minutesPadded + Long.toString(minutes) + ":" + secondsPadded + Long.toString(seconds - minutes*60), true);
				drawText(g, 111, 128, (selectedLevel+1) + "/" + LEVEL_COUNT, true);
			}
			
			g.setColor(0); 
			
			if (screenState == STATE_SELECT) {
				drawText(g, 1, screenHeight - charHeight, "SELECT", false);
				drawText(g, screenWidth - textWidth("MENU", false), screenHeight - charHeight, "MENU", false);
			} else if (screenState == STATE_START) {
				confirming = false;
			} else if (screenState == STATE_RECORD) {
				drawText(g, screenWidth - textWidth("MENU", false), screenHeight - charHeight, "MENU", false);
				confirming = false;
			}
		} else if (screenState == STATE_ROUND) {	// ROUND			
			// BACKGROUND
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The background is tiled horizontally at bgOffset; when the right edge of one copy
			// falls inside the screen, a second copy fills the rest, e.g. a 240-wide image at
			// offset 100 on a 176-wide screen draws copies at -100 and 140.
			g.drawImage(bgImage, 0-bgOffset, 0, Graphics.TOP | Graphics.LEFT);
			if (bgOffset > 0 && bgImage.getWidth() >= screenWidth && bgImage.getWidth() - bgOffset < screenWidth) {
				g.drawImage(bgImage, bgImage.getWidth()-bgOffset, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			// Drawn again, shifted by the shake, so the unshaken copy underneath covers the strip
			// the shift would otherwise leave black.
			g.drawImage(bgImage, shakeX + 0 - bgOffset, shakeY + 0, Graphics.TOP | Graphics.LEFT);
			if (bgOffset > 0 && bgImage.getWidth() >= screenWidth && bgImage.getWidth() - bgOffset < screenWidth) {
				g.drawImage(bgImage, shakeX + bgImage.getWidth()-bgOffset, shakeY + 0, Graphics.TOP | Graphics.LEFT);
			}
			
			// OPPONENT
			if (moveId == 0 || uppercutFlag == true || kickFrames != 0) {
				// The idle pose also shows during an uppercut or kick wind-up frame, since those
				// flags stay set until this paint; oppFrame alternates the two idle bodies.
				switch (oppFrame) {
					case 0:
						g.drawImage(bodyG1[bodyIndex], shakeX + 21 + recoilX + oppX + oppSwayX, shakeY + oppY, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						g.drawImage(bodyG2[bodyIndex], shakeX + 21 + recoilX + oppX + oppSwayX, shakeY + oppY, Graphics.TOP | Graphics.LEFT);
						break;
				}
			
				g.drawImage(headNormal[headIndex], shakeX + recoilX + oppX + oppSwayX + headOffX, shakeY + oppY + headOffY - 13, Graphics.TOP | Graphics.LEFT);
			
			} else if (moveId != 0 && uppercutFlag == false && kickFrames == 0) {
				// Hit reactions sink by fallY after a knockout; the impact flash stays while fallY
				// is at most 50, i.e. through the fifth falling tick at 10 pixels each.
				if (moveId == 1 && kickFrames == 0) {
					g.drawImage(bodyG2[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyG2[bodyIndex].getHeight() + fallY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(headUl[headIndex], shakeX + recoilX + 40, shakeY + 13 + fallY, Graphics.TOP | Graphics.LEFT);
					
					if (fallY <= 50) {
						g.drawImage(fxHit1, shakeX + recoilX + 56, shakeY + 85, Graphics.TOP | Graphics.LEFT);
					}
				} else if (moveId == 2 && uppercutFlag == false) {
					g.drawImage(bodyUpper[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyUpper[bodyIndex].getHeight() + fallY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(headUpper[headIndex], shakeX + recoilX + 58, shakeY + 35 + fallY, Graphics.TOP | Graphics.LEFT);
					
					if (fallY <= 50) {
						g.drawImage(fxHit1, shakeX + recoilX + 70, shakeY + 85, Graphics.TOP | Graphics.LEFT);
					}
				} else if (moveId == 3 && kickFrames == 0) {
					g.drawImage(bodyG2[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyG2[bodyIndex].getHeight() + fallY, Graphics.TOP | Graphics.LEFT);
					g.drawImage(headUr[headIndex], shakeX + recoilX + 43, shakeY + 14 + fallY, Graphics.TOP | Graphics.LEFT);
					
					if (fallY <= 50) {
						g.drawImage(fxHit1, shakeX + recoilX + 65, shakeY + 85, Graphics.TOP | Graphics.LEFT);
					}
				} else if (moveId == 7) {
					g.drawImage(bodyPul[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyPul[bodyIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(headNormal[headIndex], shakeX + recoilX + 58, shakeY + 32, Graphics.TOP | Graphics.LEFT);
					
					// attackTimer is 5 only until the first shake cycle after a landed attack
					// completes, so the flash marks the impact and never shows for a dodged
					// attack.
					if (attackTimer == 5) {
						g.drawImage(fxHit0, shakeX + recoilX + 70, shakeY + 105, Graphics.TOP | Graphics.LEFT);
					}
					
				} else if (moveId == 8) {
					g.drawImage(bodyPupper[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyPupper[bodyIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(headNormal[headIndex], shakeX + recoilX + 73, shakeY + 40, Graphics.TOP | Graphics.LEFT);
					
					if (attackTimer == 5) {
						g.drawImage(fxHit0, shakeX + recoilX + 15, shakeY + 127, Graphics.TOP | Graphics.LEFT);
					}

				} else if (moveId == 9) {
					g.drawImage(bodyPur[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyPur[bodyIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					
					g.drawImage(headNormal[headIndex], shakeX + recoilX + 74, shakeY + 33, Graphics.TOP | Graphics.LEFT);
					
					if (attackTimer == 5) {
						g.drawImage(fxHit0, shakeX + recoilX + 22, shakeY + 115, Graphics.TOP | Graphics.LEFT);
					}
					
				} else if (moveId == 13) {
					g.drawImage(bodyUpper[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyUpper[bodyIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					
					g.drawImage(headDodge[headIndex], shakeX + recoilX + 61, shakeY + 32, Graphics.TOP | Graphics.LEFT);
				} else if (moveId == 14) {
					g.drawImage(bodyUpper[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyUpper[bodyIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(headDodge[headIndex], shakeX + recoilX + 61, shakeY + 32, Graphics.TOP | Graphics.LEFT);
					
				} else if (moveId == 15) {
					g.drawImage(bodyUpper[bodyIndex], shakeX + 21 + recoilX, shakeY + screenHeight - bodyUpper[bodyIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(headDodge[headIndex], shakeX + recoilX + 61, shakeY + 32, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			if (showHint && health > 0 && energy > 0) {
				g.setColor(0xffffff); 
				switch (specialKind) {
					case 7:
						g.drawString("[3]", 80, HINT_Y, Graphics.TOP | Graphics.LEFT);
						break;
					case 9:
						g.drawString("[1]", 80, HINT_Y, Graphics.TOP | Graphics.LEFT);
						break;
				}
			}
			
			// PLAYER
			if (energy != 0) {
				// Guards are skipped until update has placed them, since resetRound zeroes guardLY
				// and guardRY.
				if (attackState == 0 && guardLY != 0 && guardRY != 0) {					
					// With guard spent, the fists drop 20 pixels lower and spread 15 pixels wider.
					if (guard == 0) {
						g.drawImage(guardLeftImg, shakeX + guardLX - 15, shakeY + guardLY + 25, Graphics.TOP | Graphics.LEFT);
						g.drawImage(guardRightImg, shakeX + guardRX + 15, shakeY + guardRY + 25, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(guardLeftImg, shakeX + guardLX, shakeY + guardLY + 5, Graphics.TOP | Graphics.LEFT);
						g.drawImage(guardRightImg, shakeX + guardRX, shakeY + guardRY + 5, Graphics.TOP | Graphics.LEFT);
					}
					
				} else if (attackState == 1) {
					g.drawImage(punchLeftImg, shakeX + 0, shakeY + screenHeight - punchLeftImg.getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(guardRightImg, shakeX + screenWidth - guardRightImg.getWidth() + 40, shakeY + screenHeight - guardRightImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					
				} else if (attackState == 2) {
					// The first paint after an uppercut draws the fist 50 pixels lower and clears
					// uppercutFlag, which re-enables canAct and lets the opponent's hit pose show.
					if (uppercutFlag) {
						uppercutFlag = false;
						g.drawImage(punchUpImg, shakeX + screenWidth/2, shakeY + screenHeight - punchRightImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(punchUpImg, shakeX + screenWidth/2, shakeY + screenHeight - punchRightImg.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
					
					g.drawImage(guardLeftImg, shakeX - 40, shakeY + screenHeight - guardLeftImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
				} else if (attackState == 3) {
					g.drawImage(punchRightImg, shakeX + screenWidth - punchRightImg.getWidth(), shakeY + screenHeight - punchRightImg.getHeight(), Graphics.TOP | Graphics.LEFT);
					g.drawImage(guardLeftImg, shakeX - 40, shakeY + screenHeight - guardLeftImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					
				} else if (attackState == 4) {
					g.drawImage(punchLeftImg, shakeX - 20, shakeY + screenHeight - punchLeftImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					g.drawImage(guardRightImg, shakeX + screenWidth - guardRightImg.getWidth() + 40, shakeY + screenHeight - guardRightImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					
				} else if (attackState == 5) {
					g.drawImage(punchRightImg, shakeX + screenWidth - punchRightImg.getWidth() - 5, shakeY + screenHeight - punchRightImg.getHeight() + 70, Graphics.TOP | Graphics.LEFT);
					g.drawImage(guardLeftImg, shakeX - 40, shakeY + screenHeight - guardLeftImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					
				} else if (attackState == 6) {
					g.drawImage(punchRightImg, shakeX + screenWidth - punchRightImg.getWidth() + 20, shakeY + screenHeight - punchRightImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					g.drawImage(guardLeftImg, shakeX - 40, shakeY + screenHeight - guardLeftImg.getHeight() + 50, Graphics.TOP | Graphics.LEFT);
					
				} else if (attackState == 7) {
					// Right after a kick, kickFrames is 1: that frame draws the leg 30 pixels
					// further out and down and counts down, and later frames draw the extended
					// pose.
					if (kickFrames == 0) {
						g.drawImage(kickLeftImg, shakeX, shakeY + screenHeight - kickLeftImg.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
					} else {
						if (kickFrames > 0) {
							kickFrames--;
						}
						g.drawImage(kickLeftImg, shakeX - 30, shakeY + screenHeight - kickLeftImg.getHeight() + 30, Graphics.TOP | Graphics.LEFT);
					}
					
				} else if (attackState == 8) {
					g.drawImage(blockImg, shakeX + 0, shakeY + screenHeight - blockImg.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
					
				} else if (attackState == 9) {
					if (kickFrames == 0) {
						g.drawImage(kickRightImg, shakeX + (screenWidth - kickRightImg.getWidth()), shakeY + screenHeight - kickRightImg.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
					} else {
						if (kickFrames > 0) {
							kickFrames--;
						}
						g.drawImage(kickRightImg, shakeX + (screenWidth - kickRightImg.getWidth()) + 30, shakeY + screenHeight - kickRightImg.getHeight() + 30, Graphics.TOP | Graphics.LEFT);
					}
					
				}
			}

			// fastFlash makes the time blink when the player has won with a new best time or with
			// no previous record.
			if (health <= 0 && energy > 0 && (roundNow - pressStart < getBestTime() || getBestTime() == 0)) {
				drawHud(g, MAX_HEALTH, 63, healthShown, energyShown, guardShown, roundNow - pressStart, health, energy, hasRisen(), System.currentTimeMillis(), true);
			} else {
				drawHud(g, MAX_HEALTH, 63, healthShown, energyShown, guardShown, roundNow - pressStart, health, energy, hasRisen(), System.currentTimeMillis(), false);
			}
			
			if (health > 0 && energy > 0) {
				if (paused) {
					// The pause banner shows for the first half of each second, so it blinks once
					// per second.
					if (System.currentTimeMillis() % 1000 < 500) {
						g.setColor(0x852525); 
						// Red box 11 characters (77 pixels) wide, plus one-pixel side strips,
						// behind the centred text.
						g.fillRect((screenWidth - 11*charWidth)/2, (screenHeight - charHeight)/2-1, 11*charWidth, charHeight+2);
						g.fillRect((screenWidth - 11*charWidth)/2-1, (screenHeight - charHeight)/2, 1, charHeight);
						g.fillRect((screenWidth - 11*charWidth)/2+11*charWidth, (screenHeight - charHeight)/2, 1, charHeight);
						
						drawText(g, (screenWidth - 11*charWidth)/2, (screenHeight - charHeight)/2, "GAME PAUSED", true);
					}
					
					drawText(g, 1, screenHeight - charHeight, "CONTINUE", false);
				} else {
					drawText(g, 1, screenHeight - charHeight, "PAUSE", false);
				}
				
			} else if (health > 0 && energy <= 0) {
				drawText(g, 1, screenHeight - charHeight, "TRY AGAIN", false);
			} else if (health <= 0 && energy > 0) {
				drawText(g, 1, screenHeight - charHeight, "NEXT", false);
			}
			
			drawText(g, screenWidth - textWidth("MENU", false), screenHeight - charHeight, "MENU", false);
		}
		
		if (demoFlag && screenState != STATE_LOADING && screenState != STATE_HELP) {
			drawText(g, (screenWidth - 4*charWidth)/2, screenHeight - charHeight*2, "DEMO", true);
			drawText(g, (screenWidth - 7*charWidth)/2, screenHeight - charHeight, "VERSION", true);
		}
		
		if (g != g2d) {
			g2d.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		painting = false;
	}
	  
	/**
	 * On press, moves through the menu and select screens and starts the player's moves in a
	 * round; moves fire only on press, and keyReleased returns the player to guard.
	 */
	protected void keyPressed(int keyCode) {
		int act = getGameAction(keyCode);
		
		if (screenState == STATE_TITLE) {
			if (isMenuActive()) {
				if (keyCode == Canvas.KEY_NUM2 || act == Canvas.UP) {
					menuPrev();
				} else if (keyCode == Canvas.KEY_NUM8 || act == Canvas.DOWN) {
					menuNext();
				}
			}
		} else if (screenState == STATE_SELECT) {
			if (keyCode == Canvas.KEY_NUM4 || act == Canvas.LEFT) {
				selectPrev();
			} else if (keyCode == Canvas.KEY_NUM6 || act == Canvas.RIGHT) {				
				selectNext();
			}
		} else if (!paused && screenState == STATE_ROUND) {	// ROUND
			// The first key of a round starts the clock and lets the opponent begin picking moves.
			if (awaitingStart) {
				awaitingStart = false;
				fightStarted = true;
				pressStart = System.currentTimeMillis();
			}
				
			switch (keyCode) {
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM4:
					punchLeft();
					break;
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM5:
					uppercut();
					break;
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM6:
					punchRight();
					break;
				case Canvas.KEY_NUM7:
				case Canvas.KEY_STAR:
					kickLeft();
					break;
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM8:
					dodge();
					break;
				case Canvas.KEY_NUM9:
				case Canvas.KEY_POUND:
					kickRight();
					break;
				default:
					// Keys without a digit mapping fall back to their game action; only the four
					// directions map to moves.
					switch (getGameAction(keyCode)) {
						case LEFT: 
							punchLeft();
							break;
						case UP: 
							uppercut();
							break;
						case RIGHT: 
							punchRight();
							break;
						case DOWN: 
							dodge();
							break;
					}
					
					break;
			}
		}
	}
	
	
	/**
	 * Lets a held key keep scrolling the title menu.
	 */
	protected void keyRepeated(int keyCode) {
		int act = getGameAction(keyCode);
		
		if (screenState == STATE_TITLE && isMenuActive()) {
			if (keyCode == Canvas.KEY_NUM2 || act == Canvas.UP) {
				menuPrev();
			} else if (keyCode == Canvas.KEY_NUM8 || act == Canvas.DOWN) {
				menuNext();
			}
		}
	}

	/**
	 * On release, handles confirm (5, FIRE or -6), back (-7) and page keys, and in a round handles
	 * pause, next round, retry, the menu and the return to guard.
	 */
	protected void keyReleased(int keyCode) {
		int act = getGameAction(keyCode);
		
		if (screenState == STATE_TITLE) {			// Menu
			if (isMenuActive()) {
				if (keyCode == Canvas.KEY_NUM5 || act == Canvas.FIRE || keyCode == -6) { // PLAY/ACTION/CONFIRM
					// When paused, the menu has four items with CONTINUE first; otherwise it has
					// three starting at NEW GAME, and the branches map menuSel to match.
					if (paused) {
						if (menuSel == 0) {
							paused = false;
							syncTimer();
							screenState = STATE_ROUND;
						} else if (menuSel == 1) {
							if (paused) {
								paused = false;
								syncTimer();
							}
							menuSel = 0;
							menuCount = 3;
							screenState = STATE_SELECT;
							confirming = false;
						} else if (menuSel == 2) {
							soundOn = (soundOn ? false : true);
							updateSoundLabel(soundOn);
							writeSoundSetting(soundOn);
						} else if (menuSel == 3) {
							screenState = STATE_HELP;
						}
					} else {
						if (menuSel == 0) {
							paused = false;
							syncTimer();
							screenState = STATE_SELECT;
							confirming = false;
						} else if (menuSel == 1) {
							soundOn = (soundOn ? false : true);
							updateSoundLabel(soundOn);
							writeSoundSetting(soundOn);
						} else if (menuSel == 2) {
							screenState = STATE_HELP;
						}
					}
				} else if (keyCode == -7) {
					// The record store is closed before the MIDlet exits.
					closeRecords();
					midlet.exitGame();
				}
			} else {
				// Any release while the title is still animating jumps it to its end.
				skipTitle();
			}
		} else if (screenState == STATE_START) {	// Start fight
			if (keyCode == -7) {
				resetTitle();
				screenState = STATE_TITLE;
			}
		} else if (screenState == STATE_RECORD) {	// Show record
			if (keyCode == -7) {
				resetTitle();
				screenState = STATE_TITLE;
			}
		} else if (screenState == STATE_HELP) {	// Help
			if (keyCode == -7) {
				resetTitle();
				screenState = STATE_TITLE;
			} else if (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE || keyCode == -6			// Toggle page
			|| keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT
			|| keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) {
			
				// Any page key flips between the two help pages, 0 and 1.
				helpPage = (byte) (1-helpPage);
			}
		} else if (screenState == STATE_SELECT) {
			if (keyCode == Canvas.KEY_NUM5 || act == Canvas.FIRE || keyCode == -6) {	// Fight
				// The fight starts only once a level scroll has finished.
				if (isSelectionDone()) {
					confirming = true;
					screenState = STATE_START;
				}
			} else if (keyCode == -7) {
				resetTitle();
				screenState = STATE_TITLE;
			}
		} else if (screenState == STATE_ROUND) {	// Fight
			if (keyCode == -6) {		// PAUSE / NEXT
				if (health > 0 && energy > 0) {									// Round continuing
					paused = !paused;
					if (!paused) {
						// Returning to guard on resume drops any pose held when pausing.
						canAct((byte) 0);
					}
					
					syncTimer();
				} else if (health <= 0 && energy > 0) {							// You win
					// A record is saved only when it beats the stored time or none exists (0).
					if (health <= 0 && energy > 0 && (roundNow - pressStart < getBestTime() || getBestTime() == 0)) {
						saveRecord(roundNow - pressStart);
					}
					
					resetRound();
					screenState = STATE_ROUND;
					// Winning advances to the next level, wrapping from the sixth back to the
					// first.
					if (++selectedLevel >= LEVEL_COUNT) {
						selectedLevel = 0;
					}
					pendingLevel = selectedLevel;
					initFight(true);
				} else if (health > 0 && energy <= 0) {							// You lose
					resetRound();
					screenState = STATE_ROUND;
					
					initFight(false);
				}
			} else if (keyCode == -7) {	// MENU/QUIT
				// Leaving a running round pauses it and offers four items so CONTINUE can resume
				// it; a finished round returns to the three-item menu.
				menuCount = 3;
				menuSel = 0;
				
				if (health > 0 && energy > 0) {
					paused = true;
					syncTimer();
					menuCount = MENU_ITEMS;

				} else if (health <= 0 && energy > 0 && (roundNow - pressStart < getBestTime() || getBestTime() == 0)) {
					saveRecord(roundNow - pressStart);
				}
				
				resetTitle();
				screenState = STATE_TITLE;
			} else if (!paused) {
				// Releasing any other key in a running round returns the player to guard, unless
				// an uppercut is still waiting for its paint.
				canAct((byte) 0);
			}
		}

	}
	
	/**
	 * Folds a random int into a bucket by absolute value and remainder, e.g. nextInt -1234 with
	 * limit 100 gives 34.
	 */
	private int randomInt(int limit) {
		return Math.abs(random.nextInt()) % limit;
	}
	
	/**
	 * Pauses a running round when the canvas is hidden, so the clock leaves out the time away.
	 */
	protected void hideNotify() {
		if (screenState == STATE_ROUND && health > 0 && energy > 0) {
			paused = true;
			syncTimer();
		}
	}
	
	/**
	 * Keeps paused time out of the clock: pausing stores roundNow, and resuming moves pressStart
	 * forward by the time since. Example: pressStart 1000 and roundNow 6000 (5 s elapsed), resume
	 * at 9000: pressStart becomes 4000, so elapsed is still 5 s.
	 */
	private void syncTimer() {
		if (paused) {
			pausedAt = roundNow;
		} else {
			pressStart += System.currentTimeMillis() - pausedAt;
		}
	}
	
	/**
	 * Needs the opponent alive, some guard and an accepted pose change; each attempt costs 10
	 * guard and delays regeneration by 20 ticks, whether or not it lands.
	 */
	private void punchLeft() {
		if (health > 0 && guard > 0 && canAct((byte) 1)) {
			setGuard((byte) (guard - ATTACK_GUARD_COST));		
			guardPause = GUARD_PAUSE_FRAMES;
			
			// Against the opponent's special 9 attack the block chance drops to 10: rolls 11 to 99
			// hit (89 percent) for double damage, e.g. 36 at full guard. Otherwise, on
			// selectedLevel 0 with block chance 25, rolls 26 to 99 hit (74 percent).
			if ((specialKind == 9 && randomInt(PERCENT) > 10)
			|| specialKind != 9 && randomInt(PERCENT) > levelBlockChance[selectedLevel]) {
				playSound(SOUND_PUNCH);
				setAttack(1);
				
				if (specialKind == 9) {
					setHealth(health - hitDamage*2);
				} else {
					setHealth(health - hitDamage);
				}
				
			} else {
				playSound(SOUND_FIGHT);
				setAttack(13);
			}
		}
	}
	
	/**
	 * Mirror of punchLeft: counters the special 7 attack, and shows hit pose 3 or dodge pose 15.
	 */
	private void punchRight() {
		if (health > 0 && guard > 0 && canAct((byte) 3)) {
			setGuard((byte) (guard - ATTACK_GUARD_COST));
			guardPause = GUARD_PAUSE_FRAMES;
			
			if ((specialKind == 7 && randomInt(PERCENT) > 10)
			|| specialKind != 7 && randomInt(PERCENT) > levelBlockChance[selectedLevel]) {
				playSound(SOUND_PUNCH);
				setAttack(3);
				
				if (specialKind == 7) {
					setHealth(health - hitDamage*2);
				} else {
					setHealth(health - hitDamage);
				}
				
			} else {
				playSound(SOUND_FIGHT);
				setAttack(15);
			}
		}
	}
	
	/**
	 * Like a punch with no counter bonus; uppercutFlag is set even when blocked, so canAct refuses
	 * every move until the next paint clears it.
	 */
	private void uppercut() {
		if (health > 0 && guard > 0 && canAct((byte) 2)) {
			setGuard((byte) (guard - ATTACK_GUARD_COST));		
			guardPause = GUARD_PAUSE_FRAMES;
			uppercutFlag = true;
			
			if (randomInt(PERCENT) > levelBlockChance[selectedLevel]) {
				playSound(SOUND_PUNCH);
				setAttack(2);
				
				setHealth(health - hitDamage);
			} else {
				playSound(SOUND_FIGHT);
				setAttack(14);
			}
		}
	}
	
	/**
	 * Only switches the pose to 8; updateOpponent then lets attacks 7 to 9 land only on a roll of
	 * 60 or more.
	 */
	private void dodge() {
		if (health > 0 && canAct((byte) 8)) {
			
		}
	}

	/**
	 * Like a left punch without the counter bonus; kickFrames = 1 gives paint one wind-up frame,
	 * and a hit shows the same opponent pose as a left punch.
	 */
	private void kickLeft() {
		if (health > 0 && guard > 0 && canAct((byte) 7)) {
			setGuard((byte) (guard - ATTACK_GUARD_COST));		
			guardPause = GUARD_PAUSE_FRAMES;
			kickFrames = 1;
			
			if (randomInt(PERCENT) > levelBlockChance[selectedLevel]) {
				playSound(SOUND_PUNCH);
				setAttack(1);
				
				setHealth(health - hitDamage);
			} else {
				playSound(SOUND_FIGHT);
				setAttack(13);
			}
		}
		
	}

	/**
	 * Mirror of kickLeft, showing the right-side hit pose 3 or dodge pose 15.
	 */
	private void kickRight() {
		if (health > 0 && guard > 0 && canAct((byte) 9)) {
			setGuard((byte) (guard - ATTACK_GUARD_COST));		
			guardPause = GUARD_PAUSE_FRAMES;
			kickFrames = 1;
			
			if (randomInt(PERCENT) > levelBlockChance[selectedLevel]) {
				playSound(SOUND_PUNCH);
				setAttack(3);
				
				setHealth(health - hitDamage);
			} else {
				playSound(SOUND_FIGHT);
				setAttack(15);
			}
		}
		
	}
	
	/**
	 * Returns num2 - num1; drawText uses it to place the font strip so that the wanted glyph lands
	 * at x.
	 */
	private int difference(int num1, int num2) {
		return num2 - num1;
	}
	
	/**
	 * Sums glyph widths, skipping characters outside codes 32 to 126; wide text counts 7 per
	 * character, e.g. STRANGE gives 49.
	 */
	private int textWidth(String str, boolean wide) {
		byte 	spec     = 0,
				strLen   = (byte) str.length(),
				fontCW   = charWidth;
			
		int		strIndx  = 0,
				w        = 0;
		
		for (spec=0; spec<strLen; spec++) {
			strIndx = str.charAt(spec) - 32;
			if (strIndx >= 0 && strIndx < GLYPH_COUNT) {
				if (!wide) {
					fontCW = fontWidths[strIndx];
				}
				
				w += fontCW;
			}
		}
		
		return w;
	}
	
	/**
	 * Draws each glyph by clipping to its cell at x and drawing the whole font strip shifted left
	 * by the glyph's position, e.g. a wide 'A' (code 65, index 33, position 231) draws the strip
	 * at x - 231. The clip is reset to the full screen at the end, so callers set any clip they
	 * need afterwards.
	 */
	private void drawText(Graphics g, int x, int y, String str, boolean wide) {
		byte 	spec     = 0,
				strLen   = (byte) str.length(),
				fontSpec = 0,
				fontCW   = charWidth;
			
		int		strIndx  = 0;
		
		for (spec=0; spec<strLen; spec++) {
			strIndx = str.charAt(spec) - 32;
			if (strIndx >= 0 && strIndx < GLYPH_COUNT) {
				if (!wide) {
					fontSpec = fontOffsets[strIndx];
					fontCW = fontWidths[strIndx];
				}
				
				g.setClip(x, y, fontCW, charHeight);
				g.drawImage(fontImage, difference(glyphX[strIndx] + fontSpec, x), difference(textBaseY, y), Graphics.TOP | Graphics.LEFT);
				
				x += fontCW;
			}
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Wraps the offset into the image width, e.g. -5 on a 240-wide image becomes 235, and 245
	 * becomes 5.
	 */
	private void setBackgroundX(int x) {
		bgOffset = x;
		if (bgOffset > bgImage.getWidth()) {
			bgOffset -= bgImage.getWidth();
		} else if (bgOffset < 0) {
			bgOffset = bgImage.getWidth() + bgOffset;
		}
	}
	
	/**
	 * Places the three title words off screen (light above, brutal to the left, fighting at the
	 * right edge) for animateTitle to bring in; lightDone starts true, so the first word lands
	 * without a sound.
	 */
	private void resetTitle() {
		lightX = 1;
		lightY = -titleLight.getHeight();
		lightDone = true;
		
		brutalX = -titleBrutal.getWidth();
		brutalY = 17;
		brutalDone = false;
		
		fightingX = screenWidth;
		fightingY = 49;
		fightingDone = false;
		
		helpPage = 0;
	}
	
	/**
	 * The menu becomes usable only once the last title word rests at x 8.
	 */
	private boolean isMenuActive() {
		if (fightingX == 8) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Brings the words in one after another at 40 pixels per tick; each overshoots for one frame
	 * (light to 21, brutal to 35, fighting to -38), then snaps to its rest spot and plays the
	 * punch sound once, if its done flag is still false.
	 */
	private void animateTitle() {
		if (lightY < 1) {	// Light
			lightY += 40;

			if (lightY >= 1) {
				lightY = 21;
			}
		} else {
			lightY = 1;
			if (!lightDone) {
				lightDone = true;
				playSound(SOUND_PUNCH);		
			}
			if (brutalX < 10) {	// Brutal
				brutalX += 40; 

				if (brutalX >= 10) {
					brutalX = 35;
				}
			} else {
				brutalX = 10;
				if (!brutalDone) {
					brutalDone = true;
					playSound(SOUND_PUNCH);			
				}
				if (fightingX > 8) {	// Fighting
					fightingX -= 40; 

					if (fightingX <= 8) {
						fightingX = -38; 
					}
				} else {
					fightingX = 8;
					
					if (!fightingDone) {
						fightingDone = true;
						playSound(SOUND_PUNCH);			
					}
				}
			}
		}
	}
	
	/**
	 * Jumps brutal and fighting to their rest spots and marks every word done, so no landing
	 * sounds play and the menu is active at once; the light's y is left to animateTitle.
	 */
	private void skipTitle() {
		lightX = 1;
		brutalX = 10;
		fightingX = 8;
		
		lightDone = true;
		brutalDone = true;
		fightingDone = true;
	}
	
	/**
	 * The label names the action the toggle would take, so sound on shows SOUND OFF.
	 */
	private void updateSoundLabel(boolean soundOn) {
		if (soundOn) {
			menuLabels[2] = "SOUND OFF";
		} else {
			menuLabels[2] = "SOUND ON";
		}
	}
	
	/**
	 * Moves down the menu, wrapping from the last item to the first.
	 */
	private void menuNext() {
		playSound(SOUND_FIGHT);
		if (++menuSel >= menuCount) {
			menuSel = 0;
		}
	}
	
	/**
	 * Moves up the menu, wrapping from the first item to the last.
	 */
	private void menuPrev() {
		playSound(SOUND_FIGHT);
		if (--menuSel < 0) {
			menuSel = (byte) (menuCount - 1);
		}
	}
	
	/**
	 * Reads record 7 as a boolean; any failure yields true, which means sound on.
	 */
	private boolean readSoundSetting() {
		try {
			recordStore.getRecord(7, recordBytes, 0);
			return recordReader.readBoolean();
		} catch (Exception e) {
			System.out.println("BrutalFightingSelecteEnemy: Could not read sound record.");
		}
		return true;
	}

	/**
	 * Serialises the flag through the shared writer and overwrites record 7; reset clears the
	 * buffer for the next write.
	 */
	private void writeSoundSetting(boolean soundOn) {
		try {
			recordWriter.writeBoolean(soundOn);
			recordWriter.flush();
			recordBytes = recordOut.toByteArray();
			recordStore.setRecord(7, recordBytes, 0, recordBytes.length);
			recordOut.reset();
		} catch (Exception e) {
			System.out.println("BrutalFightingSelecteEnemy: Could not update sound record."); 
		}
	}
	
	/**
	 * Stores cost as the selected level's best time, both in memory and in record selectedLevel +
	 * 1; if the store fails, the in-memory value has still changed.
	 */
	private void saveRecord(long cost) {
		bestTimes[selectedLevel] = cost;
		try {
			recordWriter.writeLong(cost);
			recordWriter.flush();
			recordBytes = recordOut.toByteArray();
			recordStore.setRecord(selectedLevel + 1, recordBytes, 0, recordBytes.length);
			recordOut.reset();
		} catch (Exception e) {
			System.out.println("BrutalFightingMIDPCanvas: Could not update record."); 
		}
	}
	
	private void closeRecords() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("BrutalFightingMIDPCanvas: Could not close record."); 
		}
	}
	
	/**
	 * Six opponents come from three heads and two bodies: levels 0 to 5 use heads 0, 1, 2, 0, 1, 2
	 * and bodies 0, 0, 0, 1, 1, 1.
	 */
	private byte getHeadIndex() {
		byte head = 0;
		
		switch (selectedLevel) {
			case 0: case 3: head = 0; break;
			case 1: case 4: head = 1; break;
			case 2: case 5: head = 2; break;
		}
		
		return head;
	}
	
	private byte getBodyIndex() {
		byte body = 0;
		
		switch (selectedLevel) {
			case 0: case 1: case 2: body = 0; break;
			case 3: case 4: case 5: body = 1; break;
		}
		
		return body;
	}
	
	private long getBestTime() {
		return bestTimes[selectedLevel];
	}
	
	private boolean isSelectionDone() {
		return (pendingLevel == selectedLevel);
	}
	
	/**
	 * Draws the HUD image, which shows full bars, covers the lost part of each bar with black, and
	 * adds the clock and a blinking result message.
	 */
	private void drawHud(Graphics g, int healthScale, int guardScale, int healthShown, int energyShown, int guardShown, long taken, int health, int energy, boolean risen, long now, boolean fastFlash) {
		int roundEnded = (health > 0 && energy > 0 ? 0 : 1);
		
		long seconds = taken / 1000;
		long minutes = seconds / 60;
		
		String minutesPadded = (minutes < 10 ? "0" : "");
		String secondsPadded = (seconds - minutes * 60 < 10 ? "0" : "");
		
		g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Blinking round result
		if (roundEnded != 0 && now % 1000 < 500) {
			// YOU WIN appears only once the opponent has fallen all the way, when fallY equals
			// screenHeight.
			if (health <= 0) {
				// Won round
				
				if (!risen) {
					g.setColor(0x852525); 
					g.fillRect((screenWidth - 7*charWidth)/2, (screenHeight - charHeight)/2-1, 7*charWidth, charHeight+2);
					g.fillRect((screenWidth - 7*charWidth)/2-1, (screenHeight - charHeight)/2, 1, charHeight);
					g.fillRect((screenWidth - 7*charWidth)/2+7*charWidth, (screenHeight - charHeight)/2, 1, charHeight);
					
					drawText(g, (screenWidth - 7*charWidth)/2, (screenHeight - charHeight)/2, "YOU WIN", true);
				}
			} else if (energy <= 0) {
				// Lost round
				
				g.setColor(0x852525); 
				g.fillRect((screenWidth - 8*charWidth)/2, (screenHeight - charHeight)/2-1, 8*charWidth, charHeight+2);
				g.fillRect((screenWidth - 8*charWidth)/2-1, (screenHeight - charHeight)/2, 1, charHeight);
				g.fillRect((screenWidth - 8*charWidth)/2+8*charWidth, (screenHeight - charHeight)/2, 1, charHeight);
				
				drawText(g, (screenWidth - 8*charWidth)/2, (screenHeight - charHeight)/2, "YOU LOST", true);
			} 
		}
		
		// Drawing time
		if (!fastFlash || fastFlash == true && now % 1000 < 500) {
			if (minutes < 10) {
				drawText(g, 72, 0, "0" + Long.toString(minutes), true);
			} else {
				drawText(g, 72, 0, Long.toString(minutes), true);
			}

			// The colon blinks on elapsed time while the round runs and stays on once it ends.
			if (roundEnded != 0 || taken % 1000 < 500) {
				drawText(g, 72 + charWidth*2, 0, ":", true);
			}

			if (seconds - minutes * 60 < 10) {
				drawText(g, 72 + charWidth*3, 0, "0" + Long.toString(seconds - minutes * 60), true);
			} else {
				drawText(g, 72 + charWidth*3, 0, Long.toString(seconds - minutes * 60), true);
			}
		}
		
		// Opponent health
		if (healthShown != healthScale) {
			// The opponent bar empties from the left: with both scales at 63, the covered width is
			// 63 - healthShown, e.g. 40 covers 23 pixels.
			byte cropHealth = (byte) (healthScale - OPPONENT_BAR_WIDTH * healthShown / healthScale);
			
			if (cropHealth >= 0) {
				g.setColor(0);
				g.fillRect(OPPONENT_BAR_X, OPPONENT_BAR_Y, cropHealth, OPPONENT_BAR_HEIGHT);
			}
		}
		
		// Player health
		if (energyShown != healthScale) { 
			// The player bar empties from the right: energyShown 58 keeps 58 pixels and covers 5
			// starting at x 162.
			byte cropHealth = (byte) (PLAYER_BAR_WIDTH * energyShown / healthScale);
			
			if (cropHealth >= 0) {
				g.setColor(0);

				g.fillRect(PLAYER_BAR_X + cropHealth, PLAYER_BAR_Y, PLAYER_BAR_WIDTH - cropHealth, PLAYER_BAR_HEIGHT);
			}
		}
		
		// Guard
		if (guardShown != guardScale) { 
			// The guard bar empties from the right in the same way.
			byte cropGuard = (byte) (GUARD_BAR_WIDTH * guardShown / guardScale);
			
			if (cropGuard >= 0) {
				g.setColor(0);

				g.fillRect(GUARD_BAR_X + cropGuard, GUARD_BAR_Y, GUARD_BAR_WIDTH - cropGuard, GUARD_BAR_HEIGHT);
			}
		}
	}
	
	/**
	 * Switches the pose only if the player has energy, the pose differs and no uppercut awaits
	 * paint. A false result makes the attack methods do nothing, so holding or repeating a key
	 * cannot re-trigger a move until a release resets the pose to 0.
	 */
	private boolean canAct(byte attack) {
		if (energy > 0 && attackState != attack && !uppercutFlag) {
			attackState = attack;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Negative caps become 0.
	 */
	private void setGuardCap(byte newGuardCap) {
		if (newGuardCap >= 0) {
			guardMax = newGuardCap;
		} else {
			guardMax = 0;
		}
	}
	
	/**
	 * Clamps to 0..energyMax, e.g. 3 - 5 gives 0.
	 */
	private void setEnergy(byte newEnergy) {
		if (newEnergy >= energyMax) {
			energy = energyMax;
			return;
		} else if (newEnergy >= 0) {
			energy = newEnergy;
			return;
		}
		
		energy = 0;
	}
	
	/**
	 * Clamps to 0..guardMax, e.g. guard 5 after a 10-point attack becomes 0.
	 */
	private void setGuard(byte newGuard) {
		if (newGuard >= guardMax) {
			guard = guardMax;
			return;
		} else if (newGuard >= 0) {
			guard = newGuard;
			return;
		}
		
		guard = 0;
	}
	
	/**
	 * Zeroes the player's pose, guard positions, sway, energy and guard together with their
	 * maximums; initFight must follow to refill them.
	 */
	private void resetRound() {
		guardTick = 0;
		attackState = 0;
		guardLX = 0;
		guardLY = 0;
		guardRX = 0;
		guardRY = 0;
		
		swayX = 0;
		swayY = 0;
		
		swayDX = 1;
		swayDY = 1;
		
		uppercutFlag = false;

		energy = 0;
		guard = 0;
		energyMax = 0;
		guardMax = 0;
		
		bgOffset = 0;
		
		kickFrames = 0;
	}
	
	/**
	 * Clears the opponent's pose, sway, fall and health, and records which head and body to draw;
	 * healthMax is 0 afterwards, so it must be set before setHealth.
	 */
	private void resetOpponent(int headIndex, int bodyIndex) {
		this.headIndex = headIndex;
		this.bodyIndex = bodyIndex;
		
		fightStarted = false;
		
		specialKind = 0;
		moveId = 0;
		animTick = 0;
		moveId = 0;
		headOffX = 58;
		headOffY = -57;
		oppX = 0;
		oppY = 0;
		oppSwayX = 0;
		oppSwayY = 0;
		oppSwayDX = 1;
		oppSwayDY = 1;
		oppFrame = 0;
		
		animHold = 0;
		
		healthMax = 0;
		health = 0;
		fallY = 0;
	}
	
	/**
	 * Clamps opponent health to 0..healthMax; reaching 0 stores the current pose in idleMove, so
	 * the falling opponent keeps the pose that knocked it out.
	 */
	private void setHealth(int newHealth) {
		if (newHealth >= healthMax) {
			health = healthMax;
			return;
		} else if (newHealth > 0) {
			health = newHealth;
			return;
		}
		
		health = 0;
		idleMove = moveId;
	}
	
	/**
	 * One opponent tick: picks a new move when idle or dodging, advances the knockout fall, the
	 * hold countdown or the idle sway, and starts a 5-tick hold for any new move. Returns true
	 * only at the start of a landed attack, so each attack costs the player energy once.
	 */
	private boolean updateOpponent() {
		int rand = 0;
		boolean moveChanged = false;
		
		if (health > 0 && energy > 0 && fightStarted && animHold == 0 && (moveId == 0 || moveId >= 13 && moveId <= 15)) {	// Pick a new move when idle or dodging
			// Rolls 0 to 11 pick a move in pairs: 13, 14, 15 (dodges), 7, 8, 9 (attacks); rolls 12
			// to 99 leave the move unchanged.
			rand = randomInt(PERCENT);
			
			specialKind = 0;
			if (rand >= 0 && rand <= 1) {
				moveId = 13;
			} else if (rand >= 2 && rand <= 3) {
				moveId = 14;
			} else if (rand >= 4 && rand <= 5) {
				moveId = 15;
			} else if (rand >= 6 && rand <= 7) {
				moveId = 7;
				specialKind = 7;
			} else if (rand >= 8 && rand <= 9) {
				moveId = 8;
			} else if (rand >= 10 && rand <= 11) {
				moveId = 9;
				specialKind = 9;
			}
		}
		
		if (++animTick >= OPPONENT_ANIM_DELAY) {	// Next frame
			animTick = 0;
			
			// Knockout: the opponent sinks 10 pixels per tick, capped at screenHeight, where
			// hasRisen turns false.
			if (health <= 0) {
				moveId = idleMove;
				fallY += FALL_SPEED;
				
				if (fallY > screenHeight) {
					fallY = screenHeight;
				}
			} else if (animHold > 0) {
				// When the hold runs out, the opponent returns to idle, which also ends
				// player-caused hit and dodge poses.
				if (--animHold == 0) {
					moveId = 0;
					specialKind = 0;
				}
				
			} else if (moveId == 0) {
				oppSwayX += oppSwayDX;
				
				if (oppSwayDX < 0 && oppSwayX < OPPONENT_SWAY_X_MIN) {
					oppSwayX = -4;
					oppSwayDX = OPPONENT_SWAY_X_SPEED;
				} else if (oppSwayDX > 0 && oppSwayX > OPPONENT_SWAY_X_MAX){
					oppSwayX = 4;
					oppSwayDX = -OPPONENT_SWAY_X_SPEED;
				}
				
				// Idle bob: after the first swing, y bounces between -3 and 6 in steps of 2, and
				// the body frame switches at each turnaround.
				oppSwayY += oppSwayDY;
				
				if (oppSwayDY < 0 && oppSwayY < OPPONENT_SWAY_Y_MIN) {
					oppSwayY = -3;
					oppSwayDY = OPPONENT_SWAY_Y_SPEED;
					
					oppFrame = 1;
				} else if (oppSwayDY > 0 && oppSwayY > OPPONENT_SWAY_Y_MAX){
					oppSwayY = 6;
					oppSwayDY = -OPPONENT_SWAY_Y_SPEED;
					
					oppFrame = 0;
				}
				
				oppX = OPPONENT_BASE_X;
				oppY = screenHeight - bodyG1[bodyIndex].getHeight() + OPPONENT_BASE_Y_OFFSET;
				
				oppSwayX = 0;
				
				oppX += oppSwayX;
				oppY += oppSwayY;
			}
		}
		
		if (health > 0 && moveId != 0 && animHold == 0) {
			// A new move is held for 5 ticks. Only attacks 7 to 12 count, never dodges; while the
			// player dodges (pose 8), attacks 7 to 9 land only on a roll of 60 to 99.
			animHold = MOVE_HOLD_FRAMES;	// Frames the move is held
			// An attack lands unless the player blocks it (60%)
			if ((attackState != 8 || moveId != 7 && moveId != 8 && moveId != 9 || randomInt(PERCENT) >= 60) && moveId != 13 && moveId != 14 && moveId != 15
					&& (moveId == 7 || moveId == 10 || moveId == 8 || moveId == 11 || moveId == 9 || moveId == 12)) {
				moveChanged = true;
			}
		}
		
		return moveChanged;
	}
	
	/**
	 * True until the opponent has fallen fully off screen.
	 */
	private boolean hasRisen() {
		return (fallY != screenHeight);
	}
	
	/**
	 * Returns whether the opponent's pose actually changed.
	 */
	private boolean setAttack(int newAttack) {
		if (moveId != newAttack) {
			moveId = newAttack;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets a target one past the current level; a target of 6 wraps to 0 when update finishes the
	 * scroll.
	 */
	private void selectNext() {
		if (selectedLevel <= 5) {
			pendingLevel = (byte) (selectedLevel + 1);
		}
	}
	
	/**
	 * Sets a target one before the current level; a target of -1 wraps to 5 when update finishes
	 * the scroll.
	 */
	private void selectPrev() {
		if (selectedLevel >= 0) {
			pendingLevel = (byte) (selectedLevel - 1);
		}
	}
	
	/**
	 * Every game sound goes through here, so the sound setting mutes all of them.
	 */
	private void playSound(int id) {
		if (soundOn) {		
			sound.playSound(id, SoundManager.PLAY);
		}
	}
	
	
}
