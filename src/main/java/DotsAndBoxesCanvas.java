/*
 * Runs the whole interface of a dots-and-boxes game on one full-screen canvas. A numbered screen
 * value decides what paint draws and which handler a key goes to, and setScreen prepares the list
 * menu and soft key labels before it stores a new value. keyPressed only stores a key, and the end
 * of the next paint handles it, so drawing and input run on the paint call in a fixed order.
 * Settings, player slots and play counters live in static fields that are saved to and loaded from
 * one record. For Bluetooth play the canvas either hosts through server or joins through client,
 * and it sends moves and game setup as DataChunks. The flags value of each chunk picks how
 * receiveMessage treats it, and callbacks from the connection classes open dialogs or change the
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen numbers as the code uses them: 0 loading, 1 sound prompt, 2 logo, 3 title, 4 main menu, 5
 * player setup, 6 waiting for players, 7 device inquiry, 8 device list, 9 game settings, 10
 * options, 11 help, 12 name entry, 13 statistics, 14 setup help, 15 settings info, 16 option info.
 * Values from 2000 up are in-game screens: 2000 the board, 2001 the in-game menu and 2002 in-game
 * info. paint draws the game first on each of them.
 */
public final class DotsAndBoxesCanvas extends Canvas {

	/**
	 * createGame rebuilds this for every new game, together with boardView.
	 */
	public Board board;

	/**
	 * The box colour and grid toggles also write to this view when it is not null, so a running
	 * game sees the change at once.
	 */
	public TileLayer boardView;

	/**
	 * setScreen(4) sets this to null. The handlers for screen 6, screens 2000 to 2002 and several
	 * dialog actions use it without a check, so a game must exist before those screens are shown.
	 */
	public GameBoard game;

	/**
	 * Index into GameStrings.names that the name entry screen edits; handleNameInput writes the
	 * name there and sets this back to -1.
	 */
	private int selectedSlot = -1;
	/**
	 * Screen that handleNameInput opens once the name is confirmed: 5 when editing from player
	 * setup, 8 on the Bluetooth join path.
	 */
	private int pendingScreen = -1;

	public static BitmapFont font;
	public static BitmapFont fontBlack;

	public static Image[] guiImages;
	public static Image softkeys;
	public static Image cursorLocation;
	public static Image cursorDirection;

	/**
	 * the tile used in all GUI elements
	 */
	public static Image tile;
	/**
	 * the background(-tile)
	 */
	public static Image background;

	public static Image logo;

	/**
	 * Soft key labels that paint draws at the bottom. In a choice dialog a non-null label also
	 * enables that key, because handleDialogKey checks it before taking the action.
	 */
	public static String leftMessage = null;

	public static String rightMessage = null;

	/**
	 * Dialog action numbers that the switch in handleDialogKey carries out; -1 means the key does
	 * nothing.
	 */
	private static int leftAction = -1;

	private static int rightAction = -1;

	/**
	 * Object given to showChoiceDialog and handed to the chosen action; action 3 expects an
	 * Integer slot here.
	 */
	private static Object pendingData = null;

	/**
	 * 0 for a message dialog that the confirm or back keys close, 1 for a choice dialog with an
	 * action per key, -1 when no dialog is open.
	 */
	private static int dialogType = -1;

	public static boolean dialogOpen = false;

	/**
	 * Reason number given when a dialog opens. handleDialogKey closes a message dialog with reason
	 * 17 on any key, and onPlayerDisconnected on a client reacts only while reason 4 is showing.
	 */
	private static int dialogReason = -1;

	/**
	 * changeStyle cycles this by the length of GameStrings.styleNames, while startGame uses it to
	 * index boardStyles, so those two arrays need matching lengths.
	 */
	static int styleIndex = 1;

	/**
	 * Current screen number. setScreen writes it only after its setup switch has run.
	 */
	public static int screen = 0;

	/**
	 * Settings item last acted on; screen 15 picks its info text from it, and
	 * handleSettingsInfoKey selects that item again. It starts as the rule item's id.
	 */
	public static int lastCommandId = 134217759;

	/**
	 * Same role as lastCommandId for the options menu and the in-game menu, whose info screens are
	 * 16 and 2002.
	 */
	public static int infoCommandId = -1;

	/**
	 * Item ids of the main menu; handleMenuKey maps each one to an action.
	 */
	public static final int[] mainCommands = { 0, 1, 36, 35, 2 };

	/**
	 * The four ids from 134217734 up stand for player slots 0 to 3. Subtracting 134217734 from one
	 * gives the slot index, as in cyclePlayerSlot and showSetupHint.
	 */
	private static final int[] playerSlotCommands = { 3, 34, 134217734,
			134217735, 134217736, 134217737 };

	/**
	 * Item ids of the game settings screen (9), handled by handleSettingsMenu.
	 */
	private static final int[] settingsCommands = { 30, 134217769, 134217770,
			134217733, 134217759, 134217771, 134217761, 134217760 };

	private static final int[] optionCommands = { 134217765, 134217766,
			134217775, 134217767, 134217768, 134217774 };

	/**
	 * 27 starts a new device search, and 13 to 17 show up to five known devices, whose names
	 * setScreen(8) writes.
	 */
	private static final int[] deviceListCommands = { 27, 25, 13, 14, 15, 16,
			17 };

	/**
	 * Item ids for the in-game menu when the board rule is 0. The alternate list below has the
	 * same items except the grid toggle.
	 */
	public static final int[] gameCommands = { 134217765, 134217766, 45,
			134217775, 134217767, 134217768, 134217774, 29 };

	public static final int[] gameCommandsAlt = { 134217765, 134217766, 45,
			134217775, 134217767, 134217768, 29 };

	/**
	 * Type per player slot. In this code 3 means an empty slot that startGame skips, 4 a named
	 * player whose name comes from GameStrings.names, and 5 a Bluetooth player. Other values show
	 * their GameStrings.playerTypeNames entry.
	 */
	private static int[] playerTypes = { 4, 0, 3, 3 };

	/**
	 * Board width in cells. changeColumns keeps it between 2 and 20 and wraps at either end; rows
	 * works the same way.
	 */
	private static int columns = 5;

	private static int rows = 5;

	/**
	 * Index into GameStrings.ruleNames. The value 1 forces strict off.
	 */
	private static int ruleIndex = 0;

	private static boolean strict = true;

	public static boolean boxColours = true;

	public static boolean showGrid = true;

	/**
	 * holesIndex and linesIndex cycle by these lengths but also index the matching GameStrings
	 * name arrays, so those arrays need at least as many entries.
	 */
	private static final int[] holesValues = { 0, 20, 30, 40 };

	/**
	 * Value passed to Board for the lines setting, picked by linesIndex.
	 */
	private static final int[] linesValues = { 0, 20, 45, 70 };

	private static int linesIndex = 0;

	private static int holesIndex = 0;

	/**
	 * Style numbers passed to Board. createGame gives 4 the rectangle images, 3 the triangle
	 * images and 6 the hexagon images.
	 */
	private static final int[] boardStyles = { 3, 4, 6 };

	/**
	 * Filled by loading steps 4 to 9 on screen 0; createGame hands one tile and wall pair to the
	 * board view.
	 */
	private static Image[] rectTiles,
			rectWalls;

	private static Image[] triTiles,
			triWalls;

	private static Image[] hexTiles,
			hexWalls;

	public static Random random = new Random();

	/**
	 * Upper limit on Bluetooth slots, checked before leaving player setup.
	 */
	public static int maxBluetoothPlayers = 0;

	/**
	 * Lifetime counters. They are saved with the settings and shown on the statistics screen (13).
	 */
	public static long gamesPlayed = 0;

	public static long movesMade = 0;

	public static long playTime = 0;

	public static long boxesWon = 0;

	public static long awards = 0;

	/**
	 * Time in milliseconds that the quit item subtracts from the current time to add whole seconds
	 * to playTime.
	 */
	public static long sessionStart = 0;

	/**
	 * Music mode, kept at 0 or 1 by changeMode.
	 */
	private static int modeIndex = 0;

	/**
	 * Sound level read from the settings record. The "on" answer on screen 1 uses it, or half the
	 * number of levels when it is 0.
	 */
	private static int volume = 0;

	/**
	 * Loading step on screen 0. It runs from 0 to 23, and step 23 moves on to the sound prompt.
	 */
	private int introStep = 0;

	/**
	 * incremented every frame and cycles from 0-9
	 */
	public int animFrame = 0;

	/**
	 * Frame counter shared by two screens: it counts down from 50 on the logo screen and up to 20
	 * on the title screen.
	 */
	public int animCounter = 0;

	/**
	 * Name that onPlayerConnected sends to the host after this device joins.
	 */
	private String outgoingText;

	/**
	 * Vertical centre of the logo on screen 2. It starts at -208, one screen height above the top.
	 */
	private int logoOffset = 0;

	/**
	 * Single-key buffer between keyPressed and paint; a second key before the next frame replaces
	 * the first.
	 */
	private static boolean keyPending = false;

	private static int pendingKey = 0;

	/**
	 * Rows of the waiting screen (6): a title row, then one row per remote player.
	 */
	private String[] playerNames = null;

	private int remotePlayerCount = 0;

	/**
	 * Created when the join item is chosen on the main menu, and used for inquiry and service
	 * search.
	 */
	public BluetoothDiscovery bluetooth;

	/**
	 * Set while this device joins a game. server is set while it hosts one, and setScreen(4) and
	 * resetGame close and clear both.
	 */
	public BluServer client;

	public ConnectionManager server;

	/**
	 * Service id that the joiner searches for and that the host's ConnectionManager gets;
	 * clientUuid below goes to the joiner's BluServer.
	 */
	private static final UUID serverUuid = new UUID("1D622345F4EC40ba8F1A9D69B5459786", false);

	private static final UUID clientUuid = new UUID("89960040B36F4a75A9151C70771BB21E", false);

	/**
	 * Steps modeIndex by dir and wraps within 0 and 1, so +1 from 1 gives 0 and -1 from 0 gives 1.
	 * The sound change is applied only on the in-game menu (2001), but the label is rewritten
	 * every time.
	 */
	public static final void changeMode(int dir) {
		modeIndex += dir;
		if (modeIndex > 1)
			modeIndex = 0;
		if (modeIndex < 0)
			modeIndex = 1;
		if (screen == 2001)
			applyMode();
		ListMenu.setItemText(134217765, new StringBuffer().append(GameStrings.modeLabel).append(GameStrings.modeNames[modeIndex]).toString());
	}

	/**
	 * Switches the sound mode, stops playback and queues a random tune from 1 to 3, since
	 * abs(nextInt()) % 3 is 0 to 2 before adding 1.
	 */
	public static final void applyMode() {
		SoundManager.setMode(modeIndex);
		SoundManager.requestStop();
		SoundManager.queueSound(1 + Math.abs(random.nextInt()) % 3, true);
	}

	/**
	 * A failed font load is dropped and leaves the font fields as they were; drawProgressBar skips
	 * its text when font is null. Sound setup and the Bluetooth connection limit follow.
	 */
	public DotsAndBoxesCanvas(MIDlet midlet) {
		setFullScreenMode(true);
		try {
			font = new BitmapFont("/font");
			fontBlack = new BitmapFont("/font_black");
		} catch (final Exception ex) {
		}
		SoundManager.initialize(
			midlet,
			4,
			6);
		maxBluetoothPlayers = BluetoothDiscovery.getMaxConnections();
	}

	/**
	 * Returns the image, or null when it cannot be created; callers such as loading step 11 check
	 * softkeys for null.
	 */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (final Exception ex) {
		}
		return null;
	}

	/**
	 * Record layout: mode int, sound level byte, vibration, boxColours, showGrid and
	 * GameBoard.animationEnabled booleans, four name/type pairs, then columns, rows, style, rule,
	 * strict, lines, holes, and six long counters. loadSettings must read in this exact order and
	 * with the same widths. Any write error is dropped and no record is written.
	 */
	public final void saveSettings() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(modeIndex);
			// writeByte keeps only the low 8 bits, so a level stays readable only while it fits in
			// a signed byte.
			dos.writeByte(SoundManager.getLevel());
			dos.writeBoolean(SoundManager.isVibrationEnabled());
			dos.writeBoolean(boxColours);
			dos.writeBoolean(showGrid);
			dos.writeBoolean(GameBoard.animationEnabled);
			for (int i = 0; i < 4; i++) {
				dos.writeUTF(GameStrings.names[i]);
				dos.writeByte(playerTypes[i]);
			}
			dos.writeByte(columns);
			dos.writeByte(rows);
			dos.writeByte(styleIndex);
			dos.writeByte(ruleIndex);
			dos.writeBoolean(strict);
			dos.writeByte(linesIndex);
			dos.writeByte(holesIndex);
			dos.writeLong(awards);
			dos.writeLong(boxesWon);
			dos.writeLong(sessionStart);
			dos.writeLong(gamesPlayed);
			dos.writeLong(movesMade);
			dos.writeLong(playTime);
			// The record is written only after every field has been written without an exception.
			RecordStoreHelper.writeRecord(
				"DnBSettings",
				bos.toByteArray());
		} catch (final Exception ex) {
		}
		// The stream is closed even when writing failed.
		try {
			dos.close();
		} catch (final Exception ignored) {}
	}

	/**
	 * Restores the fields saveSettings writes, in the same order; with no record the defaults
	 * stay. Reading stops at the first failure, so fields read before it take their stored values
	 * and later fields keep their old ones.
	 */
	public final void loadSettings() {
		final byte[] data = RecordStoreHelper.readRecord("DnBSettings");
		if (data != null) {
			final ByteArrayInputStream bais = new ByteArrayInputStream(data);
			final DataInputStream dis = new DataInputStream(bais);
			try {
				modeIndex = dis.readInt();
				// The level is only stored here. The sound prompt on screen 1 applies it.
				volume = dis.readByte();
				final boolean vibr = dis.readBoolean();
				boxColours = dis.readBoolean();
				showGrid = dis.readBoolean();
				GameBoard.animationEnabled = dis.readBoolean();
				// Vibration is applied after the booleans that follow it have been read.
				SoundManager.setVibrationEnabled(vibr);
				for (int i = 0; i < 4; i++) {
					GameStrings.names[i] = dis.readUTF();
					playerTypes[i] = dis.readByte();
				}
				// readByte is signed, so stored values up to 127 come back unchanged; sizes up to
				// 20 fit.
				columns = dis.readByte();
				rows = dis.readByte();
				styleIndex = dis.readByte();
				ruleIndex = dis.readByte();
				strict = dis.readBoolean();
				linesIndex = dis.readByte();
				holesIndex = dis.readByte();
				awards = dis.readLong();
				boxesWon = dis.readLong();
				sessionStart = dis.readLong();
				gamesPlayed = dis.readLong();
				movesMade = dis.readLong();
				playTime = dis.readLong();
			} catch (final Exception ignored) {}
			try {
				dis.close();
			} catch (final Exception ignored) {}
		}
	}

	/**
	 * Rewrites every settings and options label from the current values. setScreen(3) calls it
	 * after loading step 11 has loaded the settings. With more than two sound levels the label
	 * names the level, otherwise it shows on or off.
	 */
	public final void refreshSettingLabels() {
		ListMenu.setItemText(134217765, new StringBuffer().append(GameStrings.modeLabel).append(GameStrings.modeNames[modeIndex]).toString());
		if (SoundManager.getLevels() > 2)
			ListMenu.setItemText(134217766, new StringBuffer().append(GameStrings.soundLabel).append(GameStrings.soundLevelNames[SoundManager.getLevel()]).toString());
		else
			ListMenu.setItemText(
				134217766,
				new StringBuffer().append(GameStrings.soundLabel).append(SoundManager.getLevel() == 0 ? GameStrings.offText : GameStrings.onText).toString());
		ListMenu.setItemText(
			134217775,
			new StringBuffer().append(GameStrings.vibrationLabel).append(SoundManager.isVibrationEnabled() ? GameStrings.onText : GameStrings.offText).toString());
		ListMenu.setItemText(
			134217767,
			new StringBuffer().append(GameStrings.boxColoursLabel).append(boxColours ? GameStrings.onText : GameStrings.offText).toString());
		ListMenu.setItemText(
			134217774,
			new StringBuffer().append(GameStrings.showGridLabel).append(showGrid ? GameStrings.onText : GameStrings.offText).toString());
		ListMenu.setItemText(
			134217768,
			new StringBuffer().append(GameStrings.animationLabel).append(GameBoard.animationEnabled ? GameStrings.onText : GameStrings.offText).toString());
		ListMenu.setItemText(
			41,
			new StringBuffer().append(GameStrings.columnsLabel).append(columns).toString());
		ListMenu.setItemText(
			42,
			new StringBuffer().append(GameStrings.rowsLabel).append(rows).toString());
		ListMenu.setItemText(
			5,
			GameStrings.styleNames[styleIndex]);
		ListMenu.setItemText(
			134217759,
			new StringBuffer().append(GameStrings.ruleLabel).append(GameStrings.ruleNames[ruleIndex]).toString());
		ListMenu.setItemText(
			134217771,
			new StringBuffer().append(GameStrings.strictLabel).append(strict ? GameStrings.onText : GameStrings.offText).toString());
		ListMenu.setItemText(
			33,
			new StringBuffer().append(GameStrings.holesLabel).append(GameStrings.holesNames[holesIndex]).toString());
		ListMenu.setItemText(
			32,
			new StringBuffer().append(GameStrings.linesLabel).append(GameStrings.linesNames[linesIndex]).toString());
	}

	/**
	 * Example: a tile 90 high gives bands of 30. A panel of height 100 at y 0 draws the top band
	 * at 0, middle bands at 30 and 60 while y stays below 70, and the bottom band at 70, which
	 * covers the overlap from 60. The panel is centred on the 176-pixel screen width.
	 */
	public final void paintTiles(
		final int yOffset,
		final int height,
		final Graphics g) {

		//draws the top third once, repeats the middle third and ends with the bottom third
		final int tileWidth = tile.getWidth();
		final int tileHeight = tile.getHeight();
		final int bandHeight = tileHeight / 3;
		final int xOffset = ((176 - tileWidth) >> 1);
		drawImageRegion(
			g,
			tile,
			0,
			0,
			tileWidth,
			bandHeight,
			xOffset,
			yOffset,
			Graphics.TOP | Graphics.LEFT);
		for (int y = (yOffset + bandHeight); y < (yOffset + height - bandHeight); y += bandHeight)
			drawImageRegion(
				g,
				tile,
				0,
				bandHeight,
				tileWidth,
				bandHeight,
				xOffset,
				y,
				Graphics.TOP | Graphics.LEFT);
		drawImageRegion(
			g,
			tile,
			0,
			tileHeight - bandHeight,
			tileWidth,
			bandHeight,
			xOffset,
			yOffset + height - bandHeight,
			Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws part of an image with transform 0, which is no rotation or mirroring in MIDP
	 * Graphics.drawRegion.
	 */
	private static void drawImageRegion(
		final Graphics g,
		final Image image,
		final int xSrc,
		final int ySrc,
		final int width,
		final int height,
		final int xDest,
		final int yDest,
		final int anchor) {

		g.drawRegion(
			image,
			xSrc,
			ySrc,
			width,
			height,
			0,
			xDest,
			yDest,
			anchor);
	}

	/**
	 * One call draws one frame: the backdrop, the current screen, the soft key labels and then any
	 * pending key. It is synchronized, so one frame finishes before the next starts.
	 */
	protected final synchronized void paint(Graphics g) {
		/*
		 * animate step 0-9
		 */
		animFrame = (animFrame + 1) % 10;
		// On screens 3 to 1999 the title image, loaded by setScreen(3), is the backdrop behind
		// menus.
		if ((screen >= 3) && (screen < 2000))
			g.drawImage(
				logo,
				0,
				0,
				Graphics.TOP | Graphics.LEFT);
		if (screen == 3) {
			// For the first 20 frames the covering grid shrinks away; after that the prompt shows
			// during frames 5 to 9 of each 10-frame cycle, so it blinks.
			if (animCounter < 20) {
				drawLoadingGrid(g, animCounter, 20);
				animCounter++;
			} else if (animFrame >= 5) {
				// Four black copies offset by one pixel in each direction, then a white copy in
				// the middle, give the prompt an outline.
				g.setColor(0);
				g.drawString(
					GameStrings.pressKeyText,
					89,
					208,
					Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString(
					GameStrings.pressKeyText,
					87,
					208,
					Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString(
					GameStrings.pressKeyText,
					88,
					209,
					Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString(
					GameStrings.pressKeyText,
					88,
					207,
					Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xffffff);
				g.drawString(
					GameStrings.pressKeyText,
					88,
					208,
					Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		if (screen == 0) {
			// One loading step per frame, so the bar redraws between loads. The order matters:
			// step 11 uses tile (step 1), guiImages (step 3) and softkeys (step 0). Steps 13 to 22
			// load sounds 0 to 9 through the default case, and step 23 moves to the sound prompt.
			drawProgressBar(g, GameStrings.loadingText, introStep, 23);
			switch (introStep) {
				case 0:
					softkeys = loadImage("/softkeys.png");
					cursorLocation = loadImage("/cursor_location.png");
					cursorDirection = loadImage("/cursor_direction.png");
					break;
				case 1:
					tile = loadImage("/tafelding.png");
					break;
				case 2:
					GameBoard.loadImages();
					break;
				case 3:
					guiImages = loadImageArray("/guigfx.dat");
					break;
				case 4:
					rectTiles = loadImageArray("/rectiles.dat");
					break;
				case 5:
					rectWalls = loadImageArray("/recwalls.dat");
					break;
				case 6:
					triTiles = loadImageArray("/tritiles.dat");
					break;
				case 7:
					triWalls = loadImageArray("/triwalls.dat");
					break;
				case 8:
					hexTiles = loadImageArray("/hextiles.dat");
					break;
				case 9:
					hexWalls = loadImageArray("/hexwalls.dat");
					break;
				case 10:
					background = loadImage("/bg.png");
					break;
				case 11:
					// The list cell width is 100/110 of the tile width; for example a 110-pixel
					// tile gives 100.
					final int cellSize = (tile.getWidth() * 100) / 110;
					ListMenu.setup(
						font,
						font,
						cellSize,
						guiImages,
						GameStrings.menuItemTexts);
					// The list area starts below a sixth of the tile or the height of
					// guiImages[2], whichever is larger, and ends above the soft key bar on the
					// 208-pixel screen.
					final int minY = Math.max(tile.getHeight() / 6, guiImages[2].getHeight());
					final int maxY = 208 - (softkeys != null ? softkeys.getHeight() : 0);
					ListMenu.setRange(minY, maxY - minY);
					ListMenu.setIntItems(mainCommands);
					loadSettings();
					break;
				case 12:
					BluetoothDiscovery.loadDevices("XBLU_DEVICES");
					break;
				case 23:
					setScreen(1); //show sound selection screen
					break;
				default:
					SoundManager.loadSound(introStep - 13);
					break;
			}
			// After step 23 the counter reaches 24, but screen is already 1, so this branch does
			// not run again.
			introStep++;
		} else if (screen == 1) {
			g.setColor(0);
			g.fillRect(
				0,
				0,
				176,
				208);
			font.drawString(
				g,
				GameStrings.soundPromptText,
				88,
				104,
				Graphics.HCENTER | Graphics.VCENTER);
			// The labels are set on every frame while the prompt shows; handleKey reads -6 as yes
			// and -7 as no.
			setMessages(
				GameStrings.yesText,
				GameStrings.noText);
		}
		else if (screen == 2) {
			g.setColor(0);
			g.fillRect(
				0,
				0,
				176,
				208);
			final int height = logo.getHeight() + (tile.getHeight() / 2);
			final int yOffset = logoOffset - (height >> 1);
			paintTiles(
				yOffset,
				height,
				g);
			// The clip width is 2*176*(50-animCounter)/50, capped at 176. At animCounter 50 it is
			// 0, and at 25 or below it is the full 176, so the logo is revealed from left to right
			// over the first 25 frames.
			g.setClip(
				0,
				0,
				Math.min(
					176,
					2 * 176 * (50 - animCounter) / 50),
				208);
			g.drawImage(
				logo,
				88,
				logoOffset,
				Graphics.HCENTER | Graphics.VCENTER);

			//move the logo halfway towards the vertical center each frame
			logoOffset = (logoOffset + 208 / 2) >> 1;
			// During the last 12 frames the grid squares grow until the screen is black, and the
			// title screen then shrinks them away again.
			if (animCounter < 12)
				drawLoadingGrid(g, animCounter, 12);
			// The counter started at 50, so the title screen opens after 50 frames.
			if (--animCounter <= 0) {
				setScreen(3);
			}
			// Restores the full-screen clip for the soft keys and later drawing.
			g.setClip(0, 0, 176, 208);
		} else if (screen == 12) {
			drawTitleScreen(g);
		} else if ((screen < 2000) && (screen != 3))
			drawGameScreen(g);
		else if (screen >= 2000)
			if (game != null) {
				game.paint(g);
				if (
					(game.state == 2)
					|| (game.state == 3)
					|| dialogOpen)
					drawGameScreen(g);
			}
		if ((leftMessage != null) || (rightMessage != null)) {
			// Each label is read once into a local, so the null check and the drawing use the same
			// value even if a connection thread changes the labels meanwhile.
			final String leftMsg = leftMessage;
			final String rightMsg = rightMessage;
			// The soft key bar image is drawn only outside the game; in-game screens get only the
			// labels.
			if (screen < 2000)
				g.drawImage(
					softkeys,
					88,
					208,
					Graphics.HCENTER
						| Graphics.BOTTOM);
			if (leftMsg != null)
				fontBlack.drawString(
					g,
					leftMsg,
					44,
					198,
					Graphics.HCENTER | Graphics.VCENTER);
			if (rightMsg != null)
				fontBlack.drawString(
					g,
					rightMsg,
					132,
					198,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		// The key is handled after the frame is drawn, so a screen change shows from the next
		// frame on. An exception thrown by a handler is dropped so painting goes on. The flag is
		// cleared first, so a key pressed while the handler runs is kept for the next frame.
		if (keyPending) {
			keyPending = false;
			try {
				handleKey(pendingKey);
			} catch (final Exception ex) {}
		}
	}

	/**
	 * Fills black squares on a 22-pixel grid, each inset by weight = (22*v/max)/2 on every side.
	 * For v=10 and max=20 the weight is 5 and each square is 12 wide; v=0 gives full 22-pixel
	 * squares, and v=max gives width 0, so nothing shows. The loops cover 9 columns and 10 rows,
	 * which is enough for the 176 by 208 screen.
	 */
	public static final void drawLoadingGrid(
		final Graphics g,
		final int v,
		final int max) {
		final int length = 22;
		int weight = length * v / max;
		weight /= 2;
		int len = length - (weight << 1);
		g.setColor(0);
		for (int x = 0; x < (176 / length) + 1; x++) for (
			int y = 0; y < (208 / length) + 1; y++) g.fillRect(
			(x * length) + weight,
			((y * length) + weight),
			len,
			len);
	}

	/**
	 * Clears the screen, centres msg, and draws a red bar 2 pixels high along the bottom whose
	 * width is v*176/max, so v=max fills the width.
	 */
	public static final void drawProgressBar(
		final Graphics g,
		final String msg,
		final int v,
		final int max) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (font != null)
			if (msg != null)
				font.drawString(
					g,
					msg,
					88,
					104,
					Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0xff0000);
		g.fillRect(0, 206, (v * 176) / max, 2);
	}

	/**
	 * Draws name entry screen 12: a panel two font lines tall plus a third of a tile, centred
	 * vertically, with the prompt ending at y 104 and the edited text drawn from there.
	 */
	private void drawTitleScreen(final Graphics g) {
		final int height = (2 * font.height) + (tile.getHeight() / 3);
		final int yOffset = (208 - height) >> 1;
		paintTiles(
			yOffset,
			height,
			g);
		font.drawString(
			g,
			GameStrings.enterNameText,
			88,
			104,
			Graphics.HCENTER | Graphics.BOTTOM);
		TextInput.renderText(g, 104);
	}

	/**
	 * The panel starts a sixth of a tile height above the list top and adds a third of a tile to
	 * the list height, so the top and bottom bands frame the items.
	 */
	private void drawGameScreen(final Graphics g) {
		final int height = ListMenu.getVisibleHeight() + (tile.getHeight() / 3);
		paintTiles(
			ListMenu.top - (tile.getHeight() / 6),
			height,
			g);
		ListMenu.paint(g);
	}

	/**
	 * Only records the key; paint calls handleKey after the next frame.
	 */
	protected final void keyPressed(final int keyCode) {
		pendingKey = keyCode;
		keyPending = true;
	}

	/**
	 * getGameAction may throw for an unmapped key, and gameAction then stays 0. An open dialog
	 * takes every key before the screen does. Here -6 acts as the left soft key and -7 as the
	 * right one, matching where paint draws leftMessage and rightMessage.
	 */
	protected final void handleKey(final int keyCode) {
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (final Exception ex) {
		}
		if (dialogOpen)
			handleDialogKey(keyCode, gameAction);
		else if (screen == 1) {
			if (keyCode == -6) //sound on
			{
				// With no saved level, "on" takes the middle level; four levels, for example, give
				// 2.
				if (volume == 0)
					volume = SoundManager.getLevels() / 2;
				SoundManager.setLevel(volume);
				setScreen(2); //show logo screen
			} else if (keyCode == -7) //sound off
			{
				SoundManager.setLevel(0);
				setScreen(2); //show logo screen
			}
		} else if (screen == 3) { // title screen
			setScreen(4); //show main menu
		} else if (screen == 4)
			handleMenuKey(keyCode, gameAction);
		else if (screen == 10)
			handleOptionsKey(keyCode, gameAction);
		else if ((screen == 11) || (screen == 13))
			handleBackKey(keyCode, gameAction);
		else if (screen == 14)
			handleSetupHelpKey(keyCode, gameAction);
		else if (screen == 15)
			handleSettingsInfoKey(keyCode, gameAction);
		else if (screen == 16)
			handleOptionInfoKey(keyCode, gameAction);
		else if (screen == 5)
			handleSetupMenu(keyCode, gameAction);
		else if (screen == 12)
			handleNameInput(keyCode, gameAction);
		else if (screen == 9)
			handleSettingsMenu(keyCode, gameAction);
		else if (screen == 6)
			handleWaitForPlayers(keyCode, gameAction);
		else if (screen == 8)
			handleDeviceListKey(keyCode, gameAction);
		else if (screen == 7)
			handleDeviceMenu(keyCode, gameAction);
		else if (screen == 2001)
			handleInGameMenu(keyCode, gameAction);
		else if (screen == 2002)
			handleInGameInfoKey(keyCode, gameAction);
		else if (screen == 2000)
			game.handleInput(keyCode, gameAction);
	}

	/**
	 * Handles device inquiry screen 7. ListMenu.handleKey returns -2 for back. Items after 0 match
	 * bluetooth.getDevices() at index cmdId-1, following the list showDeviceMenu builds with the
	 * refresh item first.
	 */
	private void handleDeviceMenu(
		final int keyCode,
		final int gameAction) {
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		if (cmdId == -2) {
			clearDialog();
			bluetooth.setListener(null);
			bluetooth.cancelInquiry();
			setScreen(8);
		} else if (cmdId == 0) {
			// Item 0 searches again once the inquiry has ended, as command 27 does from the
			// device list; while it runs, startInquiry declines.
			bluetooth.setListener(this);
			if (bluetooth.startInquiry())
				showDeviceMenu();
		} else if (cmdId > 0) {
			final int index = cmdId - 1;
			if (bluetooth.getDevices().size() > index) {
				// The listener is removed while the inquiry is cancelled and set again before
				// connecting.
				bluetooth.setListener(null);
				bluetooth.cancelInquiry();
				bluetooth.setListener(this);
				connectToDevice((RemoteDevice) bluetooth.getDevices().elementAt(index));
			}
		}
	}

	/**
	 * TextInput sees the key first; only a confirm key it does not use finishes editing. The name
	 * is also kept in outgoingText, which onPlayerConnected later sends to the server.
	 */
	private void handleNameInput(final int keyCode, final int gameAction) {
		boolean found = TextInput.handleKey(keyCode, gameAction);
		if (!found)
			if ((keyCode == -6) || (gameAction == Canvas.FIRE)) {
				// selectedSlot is 0 on the join path, so the joiner's own name lands in names[0],
				// which connectAsClient also uses.
				GameStrings.names[selectedSlot] = TextInput.getText();
				outgoingText = TextInput.getText();
				selectedSlot = -1;
				setScreen(pendingScreen);
			}
	}

	/**
	 * ListMenu.arrowKey selects the change: LEFT steps down, RIGHT steps up, and other values open
	 * info screen 15. lastCommandId tells that screen which text to show and lets
	 * handleSettingsInfoKey select the item again.
	 */
	private void handleSettingsMenu(
		final int keyCode,
		final int gameAction) {
		// The hint runs before the switch, so the soft key labels match the item now selected.
		// lastCommandId is set for every result, back included.
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		showSettingsHint();
		lastCommandId = cmdId;
		switch (cmdId) {
			case -2:
				setScreen(5);
				break;
			case 30:
				startGame();
				break;
			case 134217733:
				changeStyle();
				break;
			case 134217759:
				if (ListMenu.arrowKey != 0) {
					// Both arrow directions step the rule forward, wrapping by the length of
					// ruleNames.
					ruleIndex = (ruleIndex + 1) % GameStrings.ruleNames.length;
					// Rule 1 forces strict off; while it is selected, the strict item opens
					// its info text instead of toggling.
					if (ruleIndex == 1) {
						strict = false;
						ListMenu.setItemText(
							134217771,
							new StringBuffer().append(GameStrings.strictLabel).append(GameStrings.offText).toString());
					} else {
						strict = true;
						ListMenu.setItemText(
							134217771,
							new StringBuffer().append(GameStrings.strictLabel).append(GameStrings.onText).toString());
					}
					ListMenu.setItemText(
						134217759,
						new StringBuffer().append(GameStrings.ruleLabel).append(GameStrings.ruleNames[ruleIndex]).toString());
				} else
					setScreen(15);
				break;
			case 134217760:
				// LEFT from 0 wraps to the last index, 3, and RIGHT from 3 wraps to 0. The label
				// is rewritten even when the info screen opens, with its value unchanged.
				if (ListMenu.arrowKey == Canvas.LEFT) {
					linesIndex--;
					if (linesIndex < 0)
						linesIndex = linesValues.length - 1;
				} else if (ListMenu.arrowKey == Canvas.RIGHT)
					linesIndex = (linesIndex + 1)
						% linesValues.length;
				else
					setScreen(15);
				ListMenu.setItemText(
					32,
					new StringBuffer().append(GameStrings.linesLabel).append(GameStrings.linesNames[linesIndex]).toString());
				break;
			case 134217761:
				if (ListMenu.arrowKey == Canvas.LEFT) {
					holesIndex--;
					if (holesIndex < 0)
						holesIndex = holesValues.length - 1;
				} else if (ListMenu.arrowKey == Canvas.RIGHT)
					holesIndex = (holesIndex + 1) % holesValues.length;
				else
					setScreen(15);
				ListMenu.setItemText(
					33,
					new StringBuffer().append(GameStrings.holesLabel).append(GameStrings.holesNames[holesIndex]).toString());
				break;
			case 134217769:
				changeColumns();
				break;
			case 134217770:
				changeRows();
				break;
			case 134217771:
				// Without an arrow the strict item opens its info text instead of toggling.
				if ((ruleIndex == 1) || (ListMenu.arrowKey == 0))
					setScreen(15);
				else {
					strict = !strict;
					ListMenu.setItemText(
						134217771,
						new StringBuffer().append(GameStrings.strictLabel).append(strict ? GameStrings.onText : GameStrings.offText).toString());
				}
				break;
		}
	}

	private void handleInGameMenu(
		final int keyCode,
		final int gameAction) {
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		showInGameHint();
		// Kept so that in-game info screen 2002 knows which text to show and which item to select
		// again.
		infoCommandId = cmdId;
		switch (cmdId) {
			case -2:
				setScreen(2000);
				break;
			case 45:
				nextTune();
				break;
			case 134217765:
				onModeKey();
				break;
			case 134217766:
				changeVolume();
				break;
			case 134217775:
				toggleVibration();
				break;
			case 134217767:
				toggleBoxColours();
				break;
			case 134217768:
				toggleAnimation();
				break;
			case 134217774:
				toggleGrid();
				// The grid choice is also sent to the other devices in a Bluetooth game.
				sendShowGrid();
				break;
			case 29:
				// Adds whole seconds since sessionStart; for example, 125400 ms gives 125.
				playTime += (System.currentTimeMillis() - sessionStart) / 1000;
				// A joiner shows the ended dialog and sends code 5 to the host. A host sends the
				// quit to its clients through checkQuitMessages. A local game returns to the main
				// menu.
				if (client != null) {
					leaveGame();
					client.sendCode(5);
				} else if (server != null)
					checkQuitMessages();
				else
					setScreen(4);
		}
	}

	private void handleDialogKey(
		final int keyCode,
		final int gameAction) {
		int action = -1;
		// clearDialog drops pendingData, so the choice's data is taken first
		final Object data = pendingData;
		// Long dialog text can be paged while the dialog is open.
		ListMenu.scrollPage(gameAction);
		if (dialogType == 0) {
			if (
				(keyCode == -6)
					|| (keyCode == -7)
					|| (gameAction == Canvas.FIRE)
					|| (dialogReason == 17)) {
				clearDialog();
				// setWrappedText replaced the list with the message, so setting up the current
				// screen again brings back its list and labels.
				setScreen(screen);
			}
		} else {
			// A key acts only when its label is shown; action -1 matches no case and does nothing.
			if ((keyCode == -7) && (rightMessage != null)) {
				action = rightAction;
				clearDialog();
			} else if (((keyCode == -6) || (gameAction == Canvas.FIRE)) && (leftMessage != null)) {
				action = leftAction;
				clearDialog();
			}
			// Action numbers are those passed to showChoiceDialog and setMessagesWithActions in
			// this class.
			switch (action) {
				case 1:
					game.restart();
					break;
				case 2:
					setScreen(4);
					break;
				case 3:
					if (server != null) {
						// data must hold an Integer slot here; onPlayerDisconnected stores it
						// when it opens this dialog.
						final int slot = ((Integer) data).intValue();
						try {
							if (server.isSlotReady(slot))
								showMessageDialog(
									new StringBuffer().
										append(GameStrings.reconnectedText).
										append(server.getClientName(slot).toUpperCase()).toString(),
									0);
						} catch (final Exception ex) {
						}
					}
					break;
				case 4:
					game.restart();
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					setScreen(4);
					break;
				case 8:
					try {
						showMessageDialog(
							GameStrings.connectingText,
							4);
						// Action 8 comes from the connection-lost dialog on a joiner and connects
						// again.
						client.connect();
					} catch (final Exception ex) {
					}
					break;
				case 9:
					if (client != null) {
						client.close();
						client = null;
					}
					setScreen(8);
					break;
				case 10:
					setScreen(screen);
					break;
				case 11:
					game.showGameOver();
					break;
				case 12:
					game.state = 1;
					break;
				case 13:
					resetGame();
					break;
				case 14:
					bluetooth.setListener(null);
					bluetooth.cancelServiceSearch();
					break;
				case 15:
					setScreen(7);
					break;
				case 16:
					clearDialog();
					bluetooth.setListener(null);
					bluetooth.cancelInquiry();
					setScreen(8);
					break;
				case 17:
					setScreen(20);
					break;
				case 18:
					setScreen(4);
					break;
				case 19:
					joinGame();
					break;
			}
		}
	}

	private void handleDeviceListKey(
		final int keyCode,
		final int gameAction) {
		// Items 13 to 17 index the saved device list and 18 to 22 the devices from the current
		// inquiry. Item 15, for example, needs at least three known devices.
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		if (cmdId == -2)
			setScreen(4);
		else if (cmdId == 27) {
			bluetooth.setListener(this);
			if (bluetooth.startInquiry())
				setScreen(7);
			else
				showMessageDialog(
					GameStrings.bluetoothErrorText,
					0);
		} else if ((cmdId >= 13) && (cmdId <= 17)) {
			final int index = cmdId - 13;
			final Vector devices = getDevices();
			if ((devices.size() - 1) >= index)
				connectToDevice((BluetoothDeviceInfo) getDevices().elementAt(index));
		} else if ((cmdId >= 18) && (cmdId <= 22)) {
			final int index = cmdId - 18;
			final Vector devices = bluetooth.getDevices();
			if ((devices.size() - 1) >= index)
				connectToDevice((RemoteDevice) devices.elementAt(index));
		}
	}

	private void handleSetupMenu(
		final int keyCode,
		final int gameAction) {
		// Item 3 opens the game settings only while the Bluetooth slots are within
		// maxBluetoothPlayers, and item 34 opens the setup help.
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		showSetupHint();
		switch (cmdId) {
			case -2:
				setScreen(4);
				break;
			case 3:
				if (countBluetoothPlayers() > maxBluetoothPlayers) {
					showMessageDialog(
						new StringBuffer().
							append(GameStrings.tooManyPlayersPrefix).
							append(maxBluetoothPlayers).
							append(GameStrings.tooManyPlayersSuffix).toString(),
						18);
					break;
				}
				setScreen(9);
				break;
			case 34:
				setScreen(14);
				break;
			case 134217734:
			case 134217735:
			case 134217736:
			case 134217737:
				cyclePlayerSlot(cmdId);
				break;
		}
	}

	/**
	 * A named slot offers the edit label. Other slot types get no left label, because confirming
	 * on them does nothing in cyclePlayerSlot.
	 */
	private void showSetupHint() {
		final int value = ListMenu.getSelectedValue();
		if ((value >= 134217734) && (value <= 134217737)) {
			if (playerTypes[value - 134217734] == 4)
				setMessages(GameStrings.editText, GameStrings.backText);
			else
				setMessages(null, GameStrings.backText);
		} else
			setMessages(GameStrings.selectText, GameStrings.backText);
	}

	private void showSettingsHint() {
		if (ListMenu.getSelectedValue() == 30)
			setMessages(GameStrings.selectText, GameStrings.backText);
		else
			setMessages(GameStrings.changeText, GameStrings.backText);
	}

	private void showInGameHint() {
		final int val = ListMenu.getSelectedValue();
		if ((val == 45) || (val == 29))
			setMessages(GameStrings.selectText, GameStrings.backText);
		else
			setMessages(GameStrings.changeText, GameStrings.backText);
	}

	/**
	 * Wraps within 2 to 20: LEFT at 2 gives 20 and RIGHT at 20 gives 2. Any other key opens the
	 * settings info screen, and the label is rewritten either way.
	 */
	private void changeColumns() {
		if (ListMenu.arrowKey == Canvas.LEFT) {
			columns--;
			if (columns < 2)
				columns = 20;
		} else if (ListMenu.arrowKey == Canvas.RIGHT) {
			columns++;
			if (columns > 20)
				columns = 2;
		} else
			setScreen(15);
		ListMenu.setItemText(
			41,
			new StringBuffer().append(GameStrings.columnsLabel).append(columns).toString());
	}

	private void changeRows() {
		if (ListMenu.arrowKey == Canvas.LEFT) {
			rows--;
			if (rows < 2)
				rows = 20;
		} else if (ListMenu.arrowKey == Canvas.RIGHT) {
			rows++;
			if (rows > 20)
				rows = 2;
		} else
			setScreen(15);
		ListMenu.setItemText(
			42,
			new StringBuffer().append(GameStrings.rowsLabel).append(rows).toString());
	}

	private void changeStyle() {
		if (ListMenu.arrowKey == Canvas.LEFT) {
			styleIndex--;
			if (styleIndex < 0)
				styleIndex = GameStrings.styleNames.length - 1;
		} else if (ListMenu.arrowKey == Canvas.RIGHT)
			styleIndex = (styleIndex + 1) % GameStrings.styleNames.length;
		else
			setScreen(15);
		ListMenu.setItemText(
			5,
			GameStrings.styleNames[styleIndex]);
	}

	/**
	 * Arrows change the mode. Other keys open the info screen, 2002 inside the game and 16 from
	 * the options menu.
	 */
	private void onModeKey() {
		if (ListMenu.arrowKey == Canvas.LEFT)
			changeMode(-1);
		else if (ListMenu.arrowKey == Canvas.RIGHT)
			changeMode(1);
		else
			setScreen(screen >= 2000 ? 2002 : 16);
	}

	private void changeVolume() {
		if (ListMenu.arrowKey == Canvas.LEFT)
			SoundManager.previousLevel();
		else if (ListMenu.arrowKey == Canvas.RIGHT)
			SoundManager.nextLevel();
		else
			setScreen(screen >= 2000 ? 2002 : 16);
		if (SoundManager.getLevels() > 2)
			ListMenu.setItemText(
				134217766,
				new StringBuffer().append(GameStrings.soundLabel).append(GameStrings.soundLevelNames[SoundManager.getLevel()]).toString());
		else
			ListMenu.setItemText(
				134217766,
				new StringBuffer().append(GameStrings.soundLabel).append(SoundManager.getLevel() == 0 ? GameStrings.offText : GameStrings.onText).toString());
	}

	/**
	 * Cycles the queued tune through 1, 2 and 3, so 3 goes back to 1, and 0 goes to 1. In mode 1
	 * it changes the mode instead.
	 */
	private void nextTune() {
		if (modeIndex != 1) {
			int current = SoundManager.getCurrentSound();
			current++;
			if (current >= 4)
				current = 1;
			SoundManager.queueSound(
				current,
				true);
		} else
			changeMode(1);
	}

	private void toggleVibration() {
		if (ListMenu.arrowKey != 0) {
			SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
			ListMenu.setItemText(
				134217775,
				new StringBuffer().append(GameStrings.vibrationLabel).append(SoundManager.isVibrationEnabled() ? GameStrings.onText : GameStrings.offText).toString());
		} else
			setScreen(screen >= 2000 ? 2002 : 16);
	}

	private void toggleBoxColours() {
		if (ListMenu.arrowKey != 0) {
			boxColours = !boxColours;
			if (boardView != null)
				boardView.alternateEnabled = boxColours;
			ListMenu.setItemText(
				134217767,
				new StringBuffer().append(GameStrings.boxColoursLabel).append(boxColours ? GameStrings.onText : GameStrings.offText).toString());
		} else
			setScreen(screen >= 2000 ? 2002 : 16);
	}

	private void toggleAnimation() {
		if (ListMenu.arrowKey != 0) {
			GameBoard.animationEnabled = !GameBoard.animationEnabled;
			ListMenu.setItemText(
				134217768,
				new StringBuffer().append(GameStrings.animationLabel).append(GameBoard.animationEnabled ? GameStrings.onText : GameStrings.offText).toString());
		} else
			setScreen(screen >= 2000 ? 2002 : 16);
	}

	private void toggleGrid() {
		if (ListMenu.arrowKey != 0)
			setShowGrid(!showGrid);
		else
			setScreen(screen >= 2000 ? 2002 : 16);
	}

	private void setShowGrid(boolean show) {
		showGrid = show;
		if (boardView != null)
			boardView.shadowEnabled = showGrid;
		ListMenu.setItemText(
			134217774,
			new StringBuffer().append(GameStrings.showGridLabel).append(showGrid ? GameStrings.onText : GameStrings.offText).toString());
	}

	/**
	 * Builds one Option per slot that is not empty. A named slot uses its name; any other type
	 * uses its type name and slot index, so slot 2 of type 0 reads as that type's name followed by
	 * 2. Any slot of type 5 makes this a hosted Bluetooth game, which goes to the waiting screen.
	 * Otherwise the game screen opens and play begins.
	 */
	private void startGame() {
		boolean hasBluetoothPlayers = false;
		final Vector p = new Vector();
		for (int i = 0; i < playerTypes.length; i++) {
			final int type = playerTypes[i];
			hasBluetoothPlayers |= (type == 5);
			if (type != 3) {
				String label = null;
				//player name
				if (type == 4)
					label = GameStrings.names[i];
				//type name and slot number
				else
					label = new StringBuffer().append(GameStrings.playerTypeNames[type]).append(" ").append(i).toString();
				p.addElement(new Option(label, type));
			}
		}
		final Option[] players = new Option[p.size()];
		for (int i = 0; i < p.size(); i++)
			players[i] = (Option) p.elementAt(i);
		game = createGame(
			hasBluetoothPlayers,
			players,
			rows,
			columns,
			ruleIndex,
			strict,
			boardStyles[styleIndex],
			holesValues[holesIndex],
			linesValues[linesIndex],
			-1);
		if (hasBluetoothPlayers) {
			try {
				if (server == null)
					server = new ConnectionManager(
						players[0].label,
						serverUuid,
						this);
				else {
					server.setListener(this);
					if (!server.isServing()) {
						server.startServer();
					}
				}
				// Writes each player's label into the player slot items.
				for (int i = 0; i < game.players.length; i++)
					ListMenu.setItemText(
						134217734 + i,
						game.players[i].label);
				game = createGame(
					hasBluetoothPlayers,
					players,
					rows,
					columns,
					ruleIndex,
					strict,
					boardStyles[styleIndex],
					holesValues[holesIndex],
					linesValues[linesIndex],
					-1);

				buildPlayerNames();
				setScreen(6);
			} catch (final Exception ex) {
				// If starting the host fails, a dialog with reason 19 is shown.
				showMessageDialog(GameStrings.serverFailedText, 19);
			}
		} else {
			setScreen(2000);
			game.beginTurn();
		}
	}

	/**
	 * Two remote players, for example, give three rows: the title and two rows that wait for a
	 * player.
	 */
	private void buildPlayerNames() {
		remotePlayerCount = 0;
		for (int i = 0; i < game.players.length; i++)
			if (game.players[i].type == 5)
				remotePlayerCount++;
		playerNames = new String[remotePlayerCount + 1];
		playerNames[0] = GameStrings.waitingListTitle;
		for (int i = 1; i < playerNames.length; i++)
			playerNames[i] = GameStrings.waitingForPlayer;
	}

	/**
	 * The row for a player is 1 plus the number of remote players before it. With types 4, 5, 0, 5
	 * player 3 has one remote player before it and goes in row 2.
	 */
	private void setPlayerName(
		final int playerIndex,
		final boolean setName) {
		int idx = 0;
		for (int i = 0; i < playerIndex; i++)
			if (game.players[i].type == 5)
				idx++;
		playerNames[idx + 1] = setName ? game.players[playerIndex].label : GameStrings.waitingForPlayer;
	}

	/**
	 * Builds the board model and its tile view with the image set for the style. The view sits in
	 * a 152-pixel-wide viewport at x 12 below the header and is centred in it. A board 200 pixels
	 * wide, for example, gets offsetX -100 + 76 = -24.
	 */
	public final GameBoard createGame(
		final boolean bluetooth,
		final Option[] players,
		final int rows,
		final int columns,
		final int ruleIndex,
		final boolean strict,
		final int style,
		final int holes,
		final int lines,
		final int startPlayer) {

		board = new Board(
			columns,
			rows,
			style,
			ruleIndex,
			strict,
			holes,
			lines);
		boardView = new TileLayer(
			board,
			boxColours,
			showGrid);
		if (style == 4)
			boardView.setTileImages(
				rectTiles,
				rectWalls,
				0,
				1,
				1);
		else if (style == 3)
			boardView.setTileImages(
				triTiles,
				triWalls,
				2,
				1,
				1);
		else if (style == 6)
			boardView.setTileImages(
				hexTiles,
				hexWalls,
				1,
				1,
				1);
		// With a font 10 pixels high the board area starts at y 34 and is 130 pixels tall.
		final int yOffset = 19 + ((font.height * 3) / 2);
		boardView.setViewport(
			12,
			yOffset,
			152,
			164 - yOffset);
		boardView.offsetX = (-boardView.getPixelWidth() / 2)
			+ (boardView.viewWidth / 2);
		boardView.offsetY = (-boardView.getPixelHeight() / 2)
			+ (boardView.viewHeight / 2);
		return new GameBoard(
			players,
			board,
			boardView,
			this,
			bluetooth,
			startPlayer);
	}

	/**
	 * Counts slots of type 5 and prints the count to standard output.
	 */
	private int countBluetoothPlayers() {
		int count = 0;
		for (int i = 0; i < playerTypes.length; i++)
			if (playerTypes[i] == 5)
				count++;
		System.out.println(new StringBuffer().append("numOfBluetoothPlayers: ").append(count).toString());
		return count;
	}

	/**
	 * Slot 0 never changes type. Other slots cycle through types 0 to 5, and slot 1 skips type 3,
	 * so it never becomes empty. When arrowKey is 0 on a named slot, the name editor opens and
	 * then returns to the setup screen (5).
	 */
	private void cyclePlayerSlot(final int cmdId) {
		// LEFT from 0 gives 5, because 6 is added before the modulo. For slot 1, LEFT from 4 lands
		// on 3 and moves on to 2, and RIGHT from 2 lands on 3 and moves on to 4.
		final int slotIndex = cmdId - 134217734;
		if (slotIndex > 0)
			if (ListMenu.arrowKey == Canvas.LEFT) {
				playerTypes[slotIndex] = (((playerTypes[slotIndex] - 1) + 6) % 6);
				// the second player slot can't be left empty
				if (
					(slotIndex == 1)
						&& (playerTypes[slotIndex] == 3))
					playerTypes[slotIndex]--;
			} else if (ListMenu.arrowKey == Canvas.RIGHT) {
				playerTypes[slotIndex] = (playerTypes[slotIndex] + 1) % 6;
				// the second player slot can't be left empty
				if (
					(slotIndex == 1)
						&& (playerTypes[slotIndex] == 3))
					playerTypes[slotIndex]++;
			}
		// Any arrow rewrites the slot label as its number, starting from 1, followed by the name
		// or type name.
		if (ListMenu.arrowKey != 0) {
			final int type = playerTypes[slotIndex];
			String name = null;
			if (type == 4)
				name = GameStrings.names[slotIndex];
			else
				name = GameStrings.playerTypeNames[type];
			ListMenu.setItemText(
				134217734 + slotIndex,
				new StringBuffer().
					append(slotIndex + 1).
					append(". ").
					append(name).toString());
			showSetupHint();
		} else if (playerTypes[slotIndex] == 4) {
			selectedSlot = slotIndex;
			pendingScreen = 5;
			setScreen(12);
		}
	}

	private void handleMenuKey(final int keyCode, final int gameAction) {
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		switch (cmdId) {
			case -2:
				// Back asks whether to quit: yes runs action 13 (resetGame), no runs action 2
				// (main menu).
				showChoiceDialog(
					GameStrings.quitQuestion,
					GameStrings.yesText,
					13,
					GameStrings.noText,
					2,
					null,
					0);
				break;
			case 0:
				setScreen(5);
				ListMenu.setIntItems(playerSlotCommands);
				break;
			case 1:
				try {
					// Creating the discovery object can throw, for example without Bluetooth
					// support; the error dialog then gets reason 22. On success the player's name
					// is entered for slot 0, then the device list opens.
					bluetooth = new BluetoothDiscovery(this);
					pendingScreen = 8;
					selectedSlot = 0;
					setScreen(12);
				} catch (final Exception ex) {
					showMessageDialog(
						GameStrings.bluetoothErrorText,
						22);
				}
				break;
			case 2:
				setScreen(13);
				break;
			case 35:
				setScreen(10);
				break;
			case 36:
				setScreen(11);
				break;
		}
	}

	private void handleOptionsKey(
		final int keyCode,
		final int gameAction) {
		final int cmdId = ListMenu.handleKey(keyCode, gameAction);
		infoCommandId = cmdId;
		switch (cmdId) {
			case -2:
				setScreen(4);
				break;
			case 134217765:
				onModeKey();
				break;
			case 134217766:
				changeVolume();
				break;
			case 134217767:
				toggleBoxColours();
				break;
			case 134217768:
				toggleAnimation();
				break;
			case 134217774:
				toggleGrid();
				break;
			case 134217775:
				toggleVibration();
		}
	}

	private void handleSetupHelpKey(
		final int keyCode,
		final int gameAction) {
		if (keyCode == -7)
			setScreen(5);
		else
			ListMenu.scrollPage(gameAction);
	}

	private void handleSettingsInfoKey(
		final int keyCode,
		final int gameAction) {
		if (keyCode == -7) {
			setScreen(9);
			// Back from the info text selects the item that opened it again.
			ListMenu.selectItem(lastCommandId);
			showSettingsHint();
		} else
			ListMenu.scrollPage(gameAction);
	}

	private void handleOptionInfoKey(
		final int keyCode,
		final int gameAction) {
		if (keyCode == -7) {
			setScreen(10);
			ListMenu.selectItem(infoCommandId);
		} else
			ListMenu.scrollPage(gameAction);
	}

	private void handleInGameInfoKey(
		final int keyCode,
		final int gameAction) {
		if (keyCode == -7) {
			setScreen(2001);
			ListMenu.selectItem(infoCommandId);
			showInGameHint();
		} else
			ListMenu.scrollPage(gameAction);
	}

	private void handleBackKey(
		final int keyCode,
		final int gameAction) {
		if (keyCode == -7)
			setScreen(4);
		else
			ListMenu.scrollPage(gameAction);
	}

	/**
	 * Stops sound, closes any host or joiner connection and sets DotsAndBoxes.running to false.
	 */
	private void resetGame() {
		SoundManager.requestStop();
		if (server != null) {
			server.shutdown();
			server = null;
		}
		if (client != null) {
			client.close();
			client = null;
		}
		DotsAndBoxes.running = false;
	}

	/**
	 * Shows message as wrapped text in the list with only an OK label; handleDialogKey closes it
	 * with either soft key or FIRE.
	 */
	public final void showMessageDialog(
		final String message,
		final int reason) {
		clearDialog();
		dialogType = 0;
		dialogOpen = true;
		dialogReason = reason;
		ListMenu.setWrappedText(message);
		setMessages(
			GameStrings.okText,
			null);
	}

	/**
	 * Prepares the list, labels and resources of screen id, then stores it. During setup, screen
	 * still holds the previous value, and setScreen(screen) prepares the current screen again.
	 */
	public final void setScreen(final int id) {
		switch (id) {
			case 2:
				// The logo slides in over 50 frames, starting one screen height above the top.
				logo = loadImage("/logo_exozet.png");
				animCounter = 50;
				clearMessages();
				SoundManager.queueSound(0, true);
				logoOffset = -208;
				break;
			case 3:
				// The labels are refreshed here because loading step 11 has loaded the settings by
				// then. The title image becomes the backdrop for the menus.
				refreshSettingLabels();
				logo = null;
				logo = loadImage("/title.png");
				clearMessages();
				animCounter = 0;
				break;
			// The main menu ends any game: it clears the dialog, drops the game and closes the
			// host or joiner connection.
			case 4:
				clearDialog();
				SoundManager.setMode(2);
				SoundManager.queueSound(0, true);
				setMessages(
					GameStrings.selectText,
					GameStrings.exitText);
				game = null;
				if (server != null) {
					server.shutdown();
					server = null;
				} else if (client != null) {
					client.close();
					client = null;
				}
				System.gc();
				ListMenu.setAlignment(Graphics.BOTTOM);
				ListMenu.setIntItems(mainCommands);
				break;
			case 5:
				showPlayerSetup();
				break;
			case 6:
				ListMenu.setTextItems(playerNames);
				setMessages(GameStrings.okText, GameStrings.cancelText);
				break;
			case 7:
				showDeviceMenu();
				break;
			case 8: {
				ListMenu.setIntItems(deviceListCommands);
				setMessages(
					GameStrings.selectText,
					GameStrings.backText);
				final Vector devices = getDevices();
				for (int i = 0; i < devices.size(); i++) {
					final BluetoothDeviceInfo dev = (BluetoothDeviceInfo) devices.elementAt(i);
					ListMenu.setItemText(13 + i, dev.getName().toUpperCase());
				}
				break;
			}
			case 9:
				ListMenu.setIntItems(settingsCommands);
				showSettingsHint();
				break;
			case 10:
				ListMenu.setIntItems(optionCommands);
				setMessages(
					GameStrings.changeText,
					GameStrings.backText);
				break;
			case 11:
				ListMenu.setAlignment(Graphics.VCENTER);
				ListMenu.setWrappedText(GameStrings.helpText);
				setMessages(null, GameStrings.backText);
				break;
			case 12:
				TextInput.setRenderer(font);
				TextInput.setText(GameStrings.names[selectedSlot]);
				setMessages(GameStrings.okText, GameStrings.deleteText);
				break;
			case 13: {
				ListMenu.setAlignment(Graphics.VCENTER);
				final StringBuffer buf = new StringBuffer();
				buf.append(GameStrings.statsGamesLabel).append(gamesPlayed);
				buf.append(GameStrings.statsDistanceLabel);
				// Each move counts as 5 small units, and 200 moves make one large unit. 450 moves,
				// for example, show "2," and then the remainder 50 times 5 padded to three digits,
				// giving 2,250; 201 moves give 1,005.
				if (movesMade < 200)
					buf.append(new StringBuffer().append(movesMade * 5).append(" ").append(GameStrings.smallDistanceUnit).toString());
				else {
					buf.append(new StringBuffer().append(movesMade / 200).append(",").toString());
					final int part = (int) ((movesMade % 200) * 5);
					if (part < 100)
						buf.append('0');
					if (part < 10)
						buf.append('0');
					buf.append(new StringBuffer().append(part).append(" ").append(GameStrings.largeDistanceUnit).toString());
				}
				buf.append(GameStrings.statsCountLabel);
				// One count per 23 moves, but at least 1 once any move has been made.
				if (movesMade == 0)
					buf.append(new StringBuffer().append("0 ").append(GameStrings.countUnit).toString());
				else if (movesMade < 23)
					buf.append(new StringBuffer().append("1 ").append(GameStrings.countUnit).toString());
				else
					buf.append(new StringBuffer().append(movesMade / 23).append(" ").append(GameStrings.countUnit).toString());
				buf.append(GameStrings.statsTimeLabel);
				// Hours appear only from 3600 seconds up; 3725 seconds, for example, show 1 hour,
				// 2 minutes and 5 seconds.
				if (playTime > 3599) {
					final long hours = playTime / 3600;
					buf.append(new StringBuffer().append(hours).append(" ").append(GameStrings.hoursUnit).append(" ").toString());
				}
				long mins = playTime % 3600;
				mins /= 60;
				buf.append(new StringBuffer().append(mins).append(" ").append(GameStrings.minutesUnit).append(" ").toString());
				final long secs = playTime % 60;
				buf.append(new StringBuffer().append(secs).append(" ").append(GameStrings.secondsUnit).toString());
				buf.append(new StringBuffer().append(GameStrings.statsBoxesLabel).append(boxesWon).toString());
				buf.append(new StringBuffer().append(GameStrings.statsAwardsLabel).append(awards).toString());
				buf.append(GameStrings.statsRateLabel);
				// Boxes per hour, in whole numbers; for example 3 boxes in 5400 seconds shows 2.
				if (playTime == 0)
					buf.append(GameStrings.noRateText);
				else
					buf.append((boxesWon * 3600) / playTime);
				ListMenu.setWrappedText(buf.toString());
				setMessages(
					null,
					GameStrings.backText);
				break;
			}
			case 14:
				ListMenu.setWrappedText(GameStrings.setupHelpText);
				setMessages(null, GameStrings.backText);
				break;
			case 15:
				// The text follows the settings item that opened the screen; an unknown id shows
				// the raw number.
				switch (lastCommandId) {
					case 134217733:
						ListMenu.setWrappedText(GameStrings.styleInfo);
						break;
					case 134217759:
						ListMenu.setWrappedText(GameStrings.ruleInfo);
						break;
					case 134217760:
						ListMenu.setWrappedText(GameStrings.linesInfo);
						break;
					case 134217761:
						ListMenu.setWrappedText(GameStrings.holesInfo);
						break;
					case 134217769:
						ListMenu.setWrappedText(GameStrings.columnsInfo);
						break;
					case 134217770:
						ListMenu.setWrappedText(GameStrings.rowsInfo);
						break;
					case 134217771:
						ListMenu.setWrappedText(GameStrings.strictInfo);
						break;
					default:
						ListMenu.setWrappedText(new StringBuffer().append("ID IS: ").append(lastCommandId).toString());
						break;
				}
				setMessages(
					null,
					GameStrings.backText);
				break;
			case 16:
			case 2002:
				switch (infoCommandId) {
					case 134217765:
						ListMenu.setWrappedText(GameStrings.modeInfo);
						break;
					case 134217766:
						ListMenu.setWrappedText(GameStrings.soundInfo);
						break;
					case 134217767:
						ListMenu.setWrappedText(GameStrings.boxColoursInfo);
						break;
					case 134217768:
						ListMenu.setWrappedText(GameStrings.animationInfo);
						break;
					case 134217774:
						ListMenu.setWrappedText(GameStrings.showGridInfo);
						break;
					case 134217775:
						ListMenu.setWrappedText(GameStrings.vibrationInfo);
						break;
					default:
						ListMenu.setWrappedText(new StringBuffer().append("ID IS: ").append(infoCommandId).toString());
						break;
				}
				setMessages(null, GameStrings.backText);
				break;
			// Values 18 to 21 open fixed choice dialogs instead of a list; the reason numbers go
			// into dialogReason.
			case 18:
				showChoiceDialog(
					GameStrings.bluetoothNeededText,
					"",
					2,
					GameStrings.backText,
					2,
					null,
					24);
				break;
			case 19:
				showChoiceDialog(
					GameStrings.hostFailedText,
					"",
					2,
					GameStrings.backText,
					2,
					null,
					25);
				break;
			// Both keys carry action 17, which calls setScreen(20) again.
			case 20:
				showChoiceDialog(
					GameStrings.bluetoothOffText,
					"",
					17,
					"",
					17,
					null,
					26);
				break;
			case 21:
				// Both keys carry action 18, which returns to the main menu.
				showChoiceDialog(
					GameStrings.connectionClosedText,
					"",
					18,
					GameStrings.exitText,
					18,
					null,
					27);
				break;
			case 22:
				// Reached from onServiceSearchCompleted once a server record is found.
				connectAsClient();
				break;
			case 2000:
				ListMenu.setAlignment(Graphics.VCENTER);
				clearDialog();
				setMessages(GameStrings.selectText, GameStrings.menuText);
				break;
			case 2001:
				// Boards whose rule is not 0 get the list without the grid item.
				ListMenu.setIntItems(game.board.rule == 0 ? gameCommands : gameCommandsAlt);
				showInGameHint();
				break;
		}
		screen = id;
	}

	/**
	 * Plain labels with no dialog actions.
	 */
	public static final void setMessages(
		final String left,
		final String right) {
		setMessagesWithActions(
			left,
			-1,
			right,
			-1);
	}

	private static void setMessagesWithActions(
		final String left,
		final int leftAct,
		final String right,
		final int rightAct) {
		leftMessage = left;
		rightMessage = right;
		leftAction = leftAct;
		rightAction = rightAct;
	}

	private void clearMessages() {
		leftMessage = null;
		rightMessage = null;
		leftAction = -1;
		rightAction = -1;
	}

	/**
	 * Labels each slot with its number, starting from 1, followed by the name or type name.
	 */
	private void showPlayerSetup() {
		for (int i = 0; i < 4; i++) {
			String name = null;
			if (playerTypes[i] == 4)
				name = GameStrings.names[i];
			else
				name = GameStrings.playerTypeNames[playerTypes[i]];
			ListMenu.setItemText(134217734 + i, new StringBuffer().append(i + 1).append(". ").append(name).toString());
		}
		ListMenu.setIntItems(playerSlotCommands);
		showSetupHint();
	}

	/**
	 *
	 * @param message
	 *            the text to display
	 * @param backAction
	 *            the action to perform on the RIGHT key
	 * @param backLabel
	 *            the label for the right direction
	 * @param navAction
	 *            the action performed on FIRE or LEFT
	 * @param navLabel
	 *            the label for the left direction
	 */
	public final void showChoiceDialog(
		final String message,
		final String navLabel,
		final int navAction,
		final String backLabel,
		final int backAction,
		final Object data,
		final int reason) {
		// clearDialog runs first and drops any earlier data, so the new data is stored last.
		clearDialog();
		dialogType = 1;
		dialogReason = reason;
		dialogOpen = true;
		ListMenu.setWrappedText(message);
		setMessagesWithActions(
			navLabel,
			navAction,
			backLabel,
			backAction);
		pendingData = data;
	}

	/**
	 * Also moves a game held in state 2, as reconnectSlot sets while waiting, back to state 1.
	 */
	public final void clearDialog() {
		clearMessages();
		pendingData = null;
		dialogType = -1;
		dialogOpen = false;
		if ((game != null) && (game.state == 2))
			game.state = 1;
	}

	/**
	 * The resource holds a short count, then one short size per image, then the image bytes back
	 * to back. One buffer as large as the biggest image is reused; sizes 300 and 500, for example,
	 * give a 500-byte buffer. read can return fewer bytes than asked, so it loops until the size
	 * is reached or the stream ends. Any exception returns whatever array exists so far, or null.
	 */
	private static Image[] loadImageArray(final String file) {
		Image[] images = null;
		try {
			final DataInputStream dis = new DataInputStream(new Object().getClass().
				getResourceAsStream(file));
			final short numImages = dis.readShort();
			final int[] imageSizes = new int[numImages];
			images = new Image[numImages];

			//calculate max size
			int maxSize = 0;
			for (int idx = 0; idx < numImages; ++idx) {
				imageSizes[idx] = dis.readShort();
				if (imageSizes[idx] > maxSize)
					maxSize = imageSizes[idx];
			}

			//read and create images
			final byte[] buffer = new byte[maxSize];
			for (int idx = 0; idx < imageSizes.length; ++idx) {
				int bytesRead = 0;
				int read;
				do {
					read = dis.read(buffer, bytesRead, imageSizes[idx]
						- bytesRead);
					bytesRead += read;
				} while ((read != -1) && (bytesRead < imageSizes[idx]));
				images[idx] = Image.createImage(buffer, 0, imageSizes[idx]);
			}
			dis.close();
			System.gc();
		} catch (final Exception ex) {
		}
		return images;
	}

	/**
	 * Packs column, row, direction and player index into 4 bytes with flag 1; each cast keeps only
	 * the low 8 bits. receiveMove reads the same order.
	 */
	public final DataChunk encodeMove(final Move m) {
		final byte[] serialized = new byte[4];
		serialized[0] = (byte) m.getCol();
		serialized[1] = (byte) m.getRow();
		serialized[2] = (byte) m.getDir();
		serialized[3] = (byte) m.getPlayerIndex();
		return new DataChunk(
			serialized,
			1);
	}
	/**
	 * Number of quit delivery reports still awaited; onMessageSent lowers it for each report with
	 * flag 6.
	 */
	private static int quitMessagesPending = 0;
	/**
	 * Counts the connected clients, sends each the quit code 6 and keeps the dialog open until
	 * onMessageSent has seen one delivery report per client. With no client connected the
	 * game ends at once.
	 */
	public final void checkQuitMessages() {
		// A count left over from a quit that was backed out of is not carried on.
		quitMessagesPending = 0;
		for (int i = 0; i < server.getSlotCount(); i++)
			if (server.isSlotActive(i)) {
				quitMessagesPending++;
			}
		if (quitMessagesPending > 0) {
			server.broadcastCode(6);
			showChoiceDialog(GameStrings.sendingQuitText, null, -1, GameStrings.backText, 2, null, 33);
		} else {
			showChoiceDialog(GameStrings.gameEndedText, null, -1, GameStrings.backText, 2, null, 32);
		}
	}
	/**
	 * Sends the grid choice as one byte, 1 or 0, with flag 4. A host sends it to all clients and a
	 * joiner to the host, which forwards it in receiveMessage.
	 */
	private void sendShowGrid() {
		final int show = showGrid ? 1 : 0;
		final DataChunk chunk = new DataChunk(new byte[] { (byte) show }, 4);
		if (server != null) {
			server.broadcast(chunk);
		} else if (client != null) {
			client.queueMessage(chunk);
		}
	}
	/**
	 * Ignores chunks shorter than 4 bytes and player indices outside the player array, then queues
	 * the move and processes it at once.
	 */
	public final void receiveMove(final DataChunk chunk) {
		if (chunk.getData().length < 4)
			return;
		final byte col = chunk.getData()[0];
		final byte row = chunk.getData()[1];
		final byte dir = chunk.getData()[2];
		final byte pidx = chunk.getData()[3];
		if ((pidx < 0) || (pidx >= game.players.length))
			return;
		final Move m = new Move(
			col,
			row,
			dir);
		m.setPlayerIndex(pidx);
		game.enqueue(m);
		game.processNext();
	}

	/**
	 * Both keys of the searching dialog carry action 14, which cancels the search. The result
	 * arrives in onServiceSearchCompleted.
	 */
	private void connectToDevice(final RemoteDevice dev) {
		showChoiceDialog(GameStrings.searchingServiceText, null, 14, GameStrings.cancelText, 14, null, 3);
		bluetooth.setListener(this);
		bluetooth.searchServices(
			dev,
			serverUuid);
	}

	// sends a move to the server (client devices), or to all clients(server)
	public final void sendMove(final Move m) {
		final DataChunk chunk = encodeMove(m);
		if (client != null) {
			if (game.players[m.getPlayerIndex()].type != 5)
				client.queueMessage(chunk);
		} else if (server != null) {
			final int playerIndex = m.getPlayerIndex();
			if ((game.codes[playerIndex] == -5)
				|| (game.codes[playerIndex] == -3)) {
				server.broadcast(chunk);
			} else {
				if (game.codes[playerIndex] >= 0)
					server.broadcastExcept(chunk, game.codes[playerIndex]);
			}
		}
	}

	private Vector getDevices() {
		return BluetoothDiscovery.getKnownDevices();
	}

	/**
	 * Layout: player count byte; per player a UTF name, a type byte and an int code; then bytes
	 * rows, columns, style and rule; a showGrid boolean; a start player byte; then for each cell,
	 * row by row, a flag followed by cell.marks.length bytes when set. The sender must write
	 * exactly this order. An IOException drops the message and keeps the previous game.
	 */
	public final void receiveGameInfo(final DataChunk chunk) {
		try {
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk.getData()));
			final int playerCount = dis.readByte();
			if (playerCount <= 0)
				throw new IOException("invalid player count: " + playerCount);
			final Option[] players = new Option[playerCount];
			final int[] codes = new int[players.length];
			for (int i = 0; i < players.length; i++) {
				players[i] = new Option(
					dis.readUTF(),
					dis.readByte());
				codes[i] = dis.readInt();
			}
			final int rows = dis.readByte();
			final int columns = dis.readByte();
			if ((rows <= 0) || (columns <= 0))
				throw new IOException("invalid board size: " + rows + "x" + columns);
			final int style = dis.readByte();
			final int ruleIndex = dis.readByte();
			setShowGrid(dis.readBoolean());
			final int startPlayer = dis.readByte();
			// map entrys to codes
			for (int i = 0; i < codes.length; i++) {
				// Every player becomes remote except the one whose code equals this joiner's slot,
				// which becomes local type 4.
				players[i].type = 5;
				if (codes[i] == client.getSlot())
					players[i].type = 4;
			}
			// Holes and lines are passed as -1, and the cells are then filled from the message.
			game = createGame(
				false,
				players,
				rows,
				columns,
				ruleIndex,
				false,
				style,
				-1,
				-1,
				startPlayer);
			game.codes = codes;

			for (int y = 0; y < game.getRows(); y++)
				for (int x = 0; x < game.getColumns(); x++)
					if (dis.readBoolean()) {
						final GridNode cell = game.board.getCell(x, y);
						for (int i = 0; i < cell.marks.length; i++)
							cell.marks[i] = dis.readByte();
					} else
						game.board.clearCell(x, y);

			// Runs after every cell has been filled or cleared.
			game.board.markEdgeCells();
			dis.close();
			setScreen(2000);
			game.beginTurn();
		} catch (final IOException ex) {
		}
	}

	public final void refreshDeviceList() {
		showDeviceMenu();
	}

	/**
	 * Only on inquiry screen 7. A thread looks up each device's friendly name, with false allowing
	 * a cached name, and writes it over the placeholder at row i+1, after the refresh row. A
	 * failed lookup leaves the placeholder.
	 */
	public final void fetchDeviceNames() {
		if (screen == 7) {
			final Thread t = new Thread() {
				public final void run() {
					final Vector devices = bluetooth.getDevices();
					for (int i = 0; i < devices.size(); i++) {
						RemoteDevice dev = null;
						try {
							dev = (RemoteDevice) devices.elementAt(i);
							ListMenu.setListText(i + 1, dev.getFriendlyName(
								false).toUpperCase());
						} catch (final IOException ex) {
						}
					}
				}
			};
			// The list with its placeholders comes first, so the names the thread writes stay.
			showDeviceMenu();
			t.start();
		}
	}

	/**
	 * With no record, the back key carries action 9 (close the joiner, device list) on screens 7
	 * and 8, and otherwise no action. With a record, screen 22 starts the connection.
	 */
	public final void onServiceSearchCompleted() {
		final ServiceRecord[] recs = bluetooth.getServiceRecords();
		if ((recs == null) || (recs.length <= 0)) {
			showChoiceDialog(GameStrings.noServerText, null, -1, GameStrings.backText, ((screen == 8)
				|| (screen == 7) ? 9 : -1), null, 5);
		} else
			setScreen(22);
	}

	/**
	 * Connects to the first service record found. After an exception ok stays false, so the check
	 * below shows the failure dialog in that case as well. On success the player is asked to join;
	 * yes runs action 19 (joinGame).
	 */
	public final void connectAsClient() {
		boolean ok = false;
		try {
			client = new BluServer(
				bluetooth.getServiceRecords()[0],
				GameStrings.names[0],
				clientUuid,
				this);
			ok = client.start();
		} catch (final Exception ex) {
			showChoiceDialog(GameStrings.clientFailedText, "", 9, GameStrings.backText, 9, null, 20);
		}
		if (!ok)
			showChoiceDialog(GameStrings.clientFailedText, "", 9, GameStrings.backText, 9, null, 20);
		else
			showChoiceDialog(GameStrings.joinQuestionText, GameStrings.yesText, 19, GameStrings.noText, 2, null, 29);
	}

	/**
	 * The connecting dialog has reason 4, which onPlayerDisconnected on a joiner looks for. A
	 * failed connect offers another attempt through action 19.
	 */
	public final void joinGame() {
		showChoiceDialog(GameStrings.connectingText, "", 9, GameStrings.cancelText, 9, null, 4);
		final boolean ok = client.connect();
		if (!ok)
			showChoiceDialog(GameStrings.joinFailedText, GameStrings.yesText, 19, GameStrings.noText, 2, null, 30);
	}

	public final void leaveGame() {
		client.setListener(null);
		showChoiceDialog(GameStrings.gameEndedText, null, -1, GameStrings.backText, 2, null, 32);
	}

	/**
	 * A joiner on screen 22 sends its name to the host with flag 3; on the game screen a
	 * connection closes the open dialog. A host in a game announces the player with reason 13.
	 */
	public final void onPlayerConnected(final int slot) {
		if (client != null) {
			if (screen == 22)
				client.sendBytes(outgoingText.getBytes(), 3);
			else if (screen == 2000) {
				clearDialog();
			}
		} else if (server != null)
			if (screen == 2000) {
				showMessageDialog(
					new StringBuffer().append(GameStrings.clientJoinedText).append(server.getClientName(slot).toUpperCase()).toString(),
					13);
			}
	}

	/**
	 * Flags as used here: 1 move, 2 game setup, 3 player name, 4 grid choice, 5 client leaving, 6
	 * host quitting. A name is given to the first remote player from index 1 whose code is still
	 * -1 (unmapped), and that player takes the sender's slot.
	 */
	public final void receiveMessage(final DataChunk chunk) {
		if (client != null) {
			if (chunk.getFlags() == 2)
				receiveGameInfo(chunk);
			else if (chunk.getFlags() == 1)
				receiveMove(chunk);
			else if (chunk.getFlags() == 4)
				setShowGrid(chunk.getData()[0] == 1);
			else if (chunk.getFlags() == 6)
				leaveGame();
		} else if (server != null)
			if (chunk.getFlags() == 1)
				receiveMove(chunk);
			else if (chunk.getFlags() == 3) {
				//get names, mark active slots
				final int slot = chunk.getSource();
				final String name = new String(chunk.getData());
				for (int i = 1; i < game.players.length; i++)
					if (
						(game.players[i].type == 5)
							&& (game.codes[i] == -1)) {
						game.players[i].label = name;
						game.codes[i] = slot;
						setPlayerName(i, true);
						break;
					}
			} else if (chunk.getFlags() == 4) {
				setShowGrid(chunk.getData()[0] == 1);
				server.broadcastExcept(chunk, chunk.getSource());
			} else if (chunk.getFlags() == 5) {
				final int slot = chunk.getSource();
				server.removeClient(slot);
				checkQuitMessages();
			}
	}

	/**
	 * For a joiner, delivery of the name shows the waiting dialog, and delivery of quit code 5
	 * ends the game. A host ignores move reports and counts quit reports until every client has
	 * received one.
	 */
	public final void onMessageSent(final DataChunk chunk) {
		if (client != null) {
			if (chunk.getFlags() == 3) {
				showChoiceDialog(GameStrings.nameSentText, null, -1, GameStrings.cancelText, 2, null, 6);
			} else if (chunk.getFlags() == 5) {
				client.setListener(null);
				showChoiceDialog(GameStrings.gameEndedText, null, -1, GameStrings.backText, 2, null, 32);
			}
		} else if (server != null) {
			if (chunk.getFlags() == 1) {
				return;
			} else if (chunk.getFlags() == 6) {
				quitMessagesPending--;
				if (quitMessagesPending <= 0) {
					showChoiceDialog(GameStrings.gameEndedText, null, -1, GameStrings.backText, 2, null, 32);
				}
			}
		}
	}

	public final void requestQuit() {
		if (client != null)
			showChoiceDialog(GameStrings.quitRequestText, null, -1, GameStrings.exitText, 7, null, 7);
	}

	/**
	 * While waiting for players the slot's player becomes unmapped and its row shows "waiting"
	 * again. During play the game is put in state 2 behind a waiting dialog, and a thread checks
	 * isSlotReady up to 10 times in a row. It closes the dialog on success or offers an exit
	 * otherwise, and stops early if server becomes null.
	 */
	public final void reconnectSlot(final int slot) {
		if (screen == 6) {
			for (int i = 0; i < game.codes.length; i++)
				if (game.codes[i] == slot) {
					game.codes[i] = -1; //set to unmapped
					setPlayerName(i, false);
					break;
				}
		} else if (screen == 2000) {
			final Thread thread = new Thread() {
				public final void run() {
					boolean ready = false;
					final int tries = 10;
					for (int i = 0; i < tries; i++) {
						if (server == null)
							return;
						if ((ready = server.isSlotReady(slot)))
							break;
					}
					if (ready)
						clearDialog();
					else {
						if (server != null)
							showChoiceDialog(new StringBuffer().append(GameStrings.reconnectFailedPrefix).append(
								server.getClientName(slot).toUpperCase()).append(
								GameStrings.reconnectFailedSuffix).toString(), "", -1, GameStrings.exitText, 2, null, 28);
					}
				}
			};
			if (server != null) {
				showChoiceDialog(new StringBuffer().append(GameStrings.reconnectingPrefix).append(
					server.getClientName(slot).toUpperCase()).append(
					GameStrings.reconnectingSuffix).toString(), "", -1, GameStrings.cancelText, 2, null, 28);
				game.state = 2;
				thread.start();
			}
		}
	}

	/**
	 * A host on the waiting screen ignores the loss. In a game it asks whether to wait, passing
	 * the slot as data for action 3. A joiner reacts only while its connecting dialog (reason 4)
	 * is open, offering to reconnect through action 8.
	 */
	public final void onPlayerDisconnected(final int slot) {
		if (server != null) {
			if (screen == 6) {
				return;
			} else if (screen == 2000)
				showChoiceDialog(GameStrings.connectionLostText, GameStrings.yesText, 3, GameStrings.noText, 2, new Integer(slot), 8);
		} else if ((client != null) && dialogOpen && (dialogReason == 4)) {
			showChoiceDialog(GameStrings.connectionLostText, GameStrings.yesText, 8, GameStrings.noText, 2, null, 12);
		}
	}

	/**
	 * Confirming starts the game only when every remote player's slot is active. The game state is
	 * then broadcast, the server stops accepting and play begins; otherwise a message with reason
	 * 1 is shown.
	 */
	private void handleWaitForPlayers(final int keyCode, final int gameAction) {
		ListMenu.scrollPage(gameAction);
		if (keyCode == -7)
			setScreen(4);
		else if ((keyCode == -6) || (gameAction == Canvas.FIRE)) {
			boolean allReady = true;
			for (int i = 0; i < game.players.length; i++)
				if (game.players[i].type == 5) {
					final boolean ready = server.isSlotActive(game.codes[i]);
					allReady &= ready;
				}
			if (allReady) {
				server.broadcast(game.saveState());
				setScreen(2000);
				server.stopServer();
				game.beginTurn();
			} else
				showMessageDialog(
					GameStrings.playersMissingText,
					1);
		}
	}

	/**
	 * While an inquiry runs the list has one row with the devices found so far and only a cancel
	 * label. Afterwards row 0 refreshes, and each device gets a placeholder row that
	 * fetchDeviceNames fills in.
	 */
	private void showDeviceMenu() {
		final int numOfDevices = bluetooth.getDevices().size();
		String[] items = null;
		if (bluetooth.isInquiring()) {
			final String msg = new StringBuffer().append(GameStrings.inquiryText).append(" (").append(numOfDevices).append(")").toString();
			items = new String[]{msg};
			setMessages(null, GameStrings.cancelText);
		} else {
			items = new String[numOfDevices + 1];
			items[0] = GameStrings.refreshText; //zero is always the 'refresh' button
			for (int i = 0; i < numOfDevices; i++)
				items[i + 1] = "???";
			setMessages(GameStrings.selectText, GameStrings.backText);
		}
		ListMenu.showTextItems(items);
	}
}
