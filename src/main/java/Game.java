import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game state Unit reads and writes, the map and its collision, the input of the touch
 * controls, level set-up and the main loop. Positions are 24.8 fixed point (256 = 1 px), tiles
 * are 16 px, and -1 / -20 mean "none" where noted.
 *
 * The MIDlet calls loadLevel(n) once, then tick() and paint(g) once per frame, and forwards
 * pointer presses and releases (keys go to MathUtil).
 */
final class Game implements Constants {

   // ---------------------------------------------------------------------------------------------
   // Units held by Game

   /** The unit the user controls on foot (state 5, id == playerId); the craft on boat levels. */
   static Unit player;
   /** The player's boat, the state-13 unit. */
   static Unit playerCraft;
   /** The rival boat, the state-15 unit; null when the level has none. */
   static Unit playerRider;
   /** A second friendly unit enemies may spot; null when the level has none. */
   static Unit ally;
   /** Top-left of the map view as a unit (state 0), moved by the player's update. */
   static Unit camera;
   /** The unit whose position fires zones: player, or craft / rival by controlMode. */
   static Unit activeUnit;
   /** Respawn point of the state-14 units (spawnNearBase). */
   static Unit baseUnit;
   /** Other unit passed to moveAvoiding; null = tile collision only. */
   static Unit currentMap = null;
   /** Combat target in mode 5, pushed block in mode 21. */
   static Unit target = null;
   /** Last non-null combat target. */
   static Unit lastTarget = null;
   /** Unit id of the player. */
   static int playerId;

   // ---------------------------------------------------------------------------------------------
   // Modes and flags

   static int mode;
   static int controlMode;
   /** Combat controls outside mode 5. */
   static boolean specialMode;
   static boolean modeSwitchRequested;
   static int modeCounter;
   static boolean directControl;
   static boolean suspended;
   static boolean animationFrozen;
   static boolean triggersDisabled;
   static boolean godMode;
   static boolean noSpeedLimit;
   static boolean slowMotion;
   static boolean groupForced;
   static boolean showDebugBounds;
   static boolean showDebugStats;
   /** Tutorial / UI lock; values >= 80 block controls. */
   static int uiState = 0;
   /** Cleared when a kind-6 zone fires. */
   static Object pendingAction = null;
   /** Non-null while a dialog or screen is open: the player and the camera hold still. */
   static Object activeDialog = null;
   /** Screen manager; show(id) opens a modal screen. */
   static Screen screen;

   // ---------------------------------------------------------------------------------------------
   // Clocks and counters

   static int tick;
   static int stageTicks;
   static int transitionTicks;
   static int idleTicks;
   /** Time step handed to the animators, in FrameSet step-time units. */
   static int frameTime = 1;
   static int triggerCount;
   static int hitCount;
   static int hurtTimer = 0;
   static int flashColor;
   static int flashTime = 0;
   /** Progress 0..8 of the player's reload (sub-state 11). */
   static int fadeLevel = 0;
   /** Units sent on a scripted walk that have not arrived yet. */
   static int walkersPending = 0;

   // ---------------------------------------------------------------------------------------------
   // Map, collision, rooms

   /**
    * Collision flags per 16-px tile, [column][row]: 0x04 wall (blocks sight, shots and walking),
    * 0x08 stops thrown objects, 0x10 NPC-only barrier, 0x20 hiding zone, 0x40 solid but
    * see-through. Walking is blocked by 0x44, NPC walking by 0x54.
    */
   static byte[][] tileFlags;
   /** When > 0, this unit's bounds clamp the view and the player; a type-11 zone walked into sets it. */
   static int roomId = 0;
   /** Camera offsets of the followed point from the view's corner in direct control (24.8). */
   static int boundX;
   static int boundY;

   // ---------------------------------------------------------------------------------------------
   // Events, messages, hints (level ids; <= 0 = none)

   static int eventArgument;
   static int clearedEffectId;
   static int clearedNotice;
   static int alertEvent;
   static int playerSpottedMessage;
   static int allySpottedMessage;
   static int speechId;
   static int speechTimer = 0;
   static int[] hintShown;
   static boolean firstHitPending = true;

   // ---------------------------------------------------------------------------------------------
   // Health and combat

   static int hitsRemaining;
   static int lockProgress = 0;
   static int lockRate = 1;
   static int shotsLeft;
   static int specialShots;
   static int savedShots0;
   static int savedShots1;
   /** True while reloading. */
   static boolean attackLocked;
   static Animator[] aimMarkers;
   /** 0 idle, 1 grabbed, 2 released, 3 aiming not allowed. */
   static int aimState = 0;
   static int aimPower = 100;

   // ---------------------------------------------------------------------------------------------
   // Followers

   /** {x, y, flag}: flag 0 follows the player, 1 pinned by the move command, -1 reached. */
   static int[] targetPoint = new int[3];
   /** On-screen move (rally) button. */
   static Animator moveButton;

   // ---------------------------------------------------------------------------------------------
   // Input and touch

   /** Screen position of a tap not yet used; -1 = none. */
   static int pointerX = -1;
   static int pointerY = -1;
   /** The player's tap-walk destination (24.8); -1 = none. */
   static int targetX = -1;
   static int targetY = -1;
   /** Pointer held in the map view, as a direction from the player: 0 none, 1 up, 2 down, 3 right, 4 left. */
   static int padDirection = 0;
   static Animator actionButton;
   /** Id of the zone the action applies to; -20 = none. */
   static int actionTargetId = -20;
   // Screen rectangles {x, y, w, h}, far edges included; a tap in one is not a walk command.
   static int[] panelRect;
   static int[] extraPanelRect;
   static int[] menuButtonRect;
   static int[] hintRect;
   static int[] dialogRect;
   static int[] leftSoftKeyRect;
   static int[] rightSoftKeyRect;
   static int[] actionButtonRect;

   // ---------------------------------------------------------------------------------------------
   // View and screen geometry

   static int viewWidth = VIEW_WIDTH;
   static int viewHeight = VIEW_HEIGHT;
   /** Right and bottom limits of the playfield, world px. */
   static int screenRight;
   static int screenBottom;
   /** Offsets of the followed point from the view's corner (24.8), for MathUtil.viewOrigin. */
   static int viewOffsetX = (VIEW_WIDTH / 2) << 8;
   static int viewOffsetY = (VIEW_HEIGHT / 2) << 8;
   /** Vertical offset of the map view below the top bar, px. */
   static int topOffset = 0;
   /** Sideways current of boat levels (24.8 per tick, signed). */
   static int scrollSpeed;

   // ---------------------------------------------------------------------------------------------
   // Rendering and HUD state

   /** Shared FrameSet table (markers, overlays, UI). */
   static FrameSet[] hudSprites;
   static Animator cursor;
   static Animator highlight;
   /** -1 asks for the direction marker around the next character painted. */
   static int highlightState = 0;
   static Animator overlayAnimation;
   static Animator primaryOverlay;
   static Animator secondaryOverlay;
   static boolean overlayVisible;
   static int effectAngle;
   static int effectWidth;
   static int effectHeight;
   /** ARGB image of the slide-in effect, (effectWidth + 1) x (effectHeight + 1). */
   static int[] effectRgb;

   // ---------------------------------------------------------------------------------------------
   // Boat and scope mini-games

   static boolean respawnRequested;
   static int checkpointX = -1;
   static int checkpointY = -1;
   static int respawnX = -1;
   static int respawnY = -1;
   static int snapX = -1;
   static int snapY = -1;

   // ---------------------------------------------------------------------------------------------
   // Core-private state

   // the bottom band below the map view holds the touch buttons, 40 px each
   static final int BAND_TOP = VIEW_TOP + VIEW_HEIGHT < SCREEN_HEIGHT - 40
         ? VIEW_TOP + VIEW_HEIGHT : SCREEN_HEIGHT - 40;
   static final int BAND_HEIGHT = SCREEN_HEIGHT - BAND_TOP;
   /**
    * Rectangles are {x, y, w, h} with far edges included, so w 39 covers the 40 px from 80 to 119.
    */
   private static final int[] attackButtonRect = {80, BAND_TOP, 39, BAND_HEIGHT - 1};
   private static final int[] switchButtonRect = {120, BAND_TOP, 39, BAND_HEIGHT - 1};
   // index of the button set in hudSprites; the Unit code uses 4, 5, 12, 14 and 21
   private static final int BUTTON_SPRITES = 22;
   private static final int CAMERA_ID = -7;

   // pointer state from the event thread
   private static final Object inputLock = new Object();
   private static boolean pointerHeld;
   private static int heldX;
   private static int heldY;
   // this tick's touch controls
   private static boolean attackTapped;
   private static boolean confirmTapped;
   private static boolean viewTapped;
   private static boolean steerLeft;
   private static boolean steerRight;
   // the last input was the pointer (kind-6 zones then need no digit key)
   private static boolean touchInput;
   private static final int NO_MARK = -10000;
   /** Screen point of the horn control, set by the craft each tick; NO_MARK = none. */
   static int markX = NO_MARK;
   static int markY = NO_MARK;
   /** Set when the stage is lost (the craft wrecked): boat objects stop. */
   static boolean stageOver;

   // path search buffers, reused while the map size stays
   private static int[] pathFrom;
   private static int[] pathQueue;

   private Game() {
   }

   // =============================================================================================
   // Level set-up

   /**
    * Loads /levels/level<level>.txt and sets the game up in this order: art, map, state reset,
    * units, references, touch controls, view.
    *
    * Level file format (plain text, one item per line; blank lines and lines starting with '#'
    * are skipped; numbers are decimal or 0x hex, may be negative):
    *
    *   map COLS ROWS          followed by ROWS lines of COLS characters, one per 16-px tile:
    *                            '.' 0x00 free        '#' 0x04 wall (blocks sight, shots, walking)
    *                            'o' 0x40 low cover   'X' 0x44 wall and cover
    *                            'n' 0x10 NPC-only barrier    't' 0x08 stops thrown objects
    *   NAME VALUE             a level setting; NAME is one of the Game fields mode, controlMode,
    *                            playerId, roomId, hitsRemaining, shotsLeft (weapon 0 magazine),
    *                            savedShots1 (weapon 1 magazine), specialShots (spare magazines
    *                            of weapon 1, -1 = no special weapon),
    *                            eventArgument, clearedEffectId, clearedNotice, alertEvent,
    *                            playerSpottedMessage, allySpottedMessage, scrollSpeed, uiState,
    *                            checkpointX, checkpointY, respawnX, respawnY (24.8), the flags
    *                            specialMode, directControl, groupForced, godMode (0 / 1), and
    *                            allyId, baseId (unit ids)
    *   unit STATE ID X Y ...  one unit: the ints are the record of Unit.createFromData
    *                            {state, id, xPx, yPx, frame, phase, stats[0], stats[1], ...};
    *                            units are created in file order (list and paint order), each
    *                            followed by initialize(), so the state-3 map unit comes first
    *
    * The map and the settings take effect before the first unit is created, whatever their
    * place in the file.
    */
   static void loadLevel(int level) {
      String text = readText("/levels/level" + level + ".txt");
      if (text == null) {
         throw new IllegalArgumentException("no level " + level);
      }
      int cols = 0;
      int rows = 0;
      byte[][] mapTiles = null;
      Vector settings = new Vector();
      Vector records = new Vector();
      int pos = 0;
      int length = text.length();
      while (pos < length) {
         int end = text.indexOf('\n', pos);
         if (end < 0) {
            end = length;
         }
         // trim also drops a '\r' left by CRLF line ends.
         String line = text.substring(pos, end).trim();
         pos = end + 1;
         if (line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }
         String[] words = split(line);
         // A trimmed non-empty line starts with a char above ' ', so split gives at least one
         // word.
         if (words[0].equals("map")) {
            cols = parseInt(words[1]);
            rows = parseInt(words[2]);
            mapTiles = new byte[cols][rows];
            // the next rows lines are the tiles, top row first
            for (int row = 0; row < rows; row++) {
               end = text.indexOf('\n', pos);
               if (end < 0) {
                  end = length;
               }
               String tiles = text.substring(pos, end).trim();
               pos = end + 1;
               for (int col = 0; col < cols && col < tiles.length(); col++) {
                  mapTiles[col][row] = tileCode(tiles.charAt(col));
               }
            }
         } else if (words[0].equals("unit")) {
            // Every word after "unit" must be a number; parseInt throws on anything else.
            int[] record = new int[words.length - 1];
            for (int i = 0; i < record.length; i++) {
               record[i] = parseInt(words[i + 1]);
            }
            records.addElement(record);
         } else {
            // Settings wait until resetState has run, so they override its defaults wherever they
            // stand in the file.
            settings.addElement(words);
         }
      }

      // 1. shared art, before any unit builds an animator from it
      createArt();

      // 2. the map: tileFlags must exist before initialize marks areas in it
      tileFlags = new byte[cols][rows];
      for (int col = 0; col < cols; col++) {
         System.arraycopy(mapTiles[col], 0, tileFlags[col], 0, rows);
      }
      // the layer keeps the map's own walls; marks made by units are not drawn
      Animator.setLayer(0, cols, rows, mapTiles);
      screenRight = cols * 16;
      screenBottom = rows * 16;
      // Clearing pathFrom makes findPath allocate fresh buffers for this map.
      pathFrom = null;

      // 3. state of the previous level, sentinels and counters
      Unit.head = null;
      resetState();
      for (int i = 0; i < settings.size(); i++) {
         String[] words = (String[]) settings.elementAt(i);
         // A bare NAME counts as 1, so "godMode" alone turns it on.
         applySetting(words[0], words.length > 1 ? parseInt(words[1]) : 1);
      }
      Unit.clearTargets();
      Unit.resetTargets();
      Unit.clearLock();
      Unit.clearAlert();

      // 4. the level's units
      for (int i = 0; i < records.size(); i++) {
         // Each unit is initialized before the next record is created, so a unit's initialize runs
         // before any later unit of the file exists.
         Unit.createFromData((int[]) records.elementAt(i)).initialize();
      }

      // 5. references
      for (Unit u = Unit.head; u != null; u = u.next) {
         // The first match in list order wins.
         if (player == null && u.state == 5 && u.id == playerId) {
            player = u;
         }
         if (playerCraft == null && u.state == 13) {
            playerCraft = u;
         }
         if (playerRider == null && u.state == 15) {
            playerRider = u;
         }
      }
      // the boat code calls the craft Game.player too, so boat levels set both
      if (player == null) {
         player = playerCraft;
      }
      // allyId and baseId are -20 unless the level sets them.
      ally = Unit.findById(allyId);
      baseUnit = Unit.findById(baseId);
      activeUnit = controlledUnit();
      if (player != null) {
         targetPoint[0] = player.posX;
         targetPoint[1] = player.posY;
      }
      // Flag 0 means followers start out following the player.
      targetPoint[2] = 0;

      // 6. touch controls and UI objects
      createControls();

      // 7. the first view: the camera unit, the layer origin and every unit's screen position
      int viewX = 0;
      int viewY = 0;
      if (player != null && player.state == 5) {
         viewX = MathUtil.viewOrigin(player.posX, viewOffsetX);
         viewY = MathUtil.viewOrigin(player.posY, viewOffsetY);
         Unit room = roomId > 0 ? Unit.findById(roomId) : null;
         if (room != null) {
            // the same clamp as the player's camera code
            if (viewX < room.bounds[0] << 8) {
               viewX = room.bounds[0] << 8;
            }
            // Shift binds looser than minus, so this is (bounds[2] - viewWidth) << 8.
            if (viewX > room.bounds[2] - viewWidth << 8) {
               viewX = room.bounds[2] - viewWidth << 8;
            }
            if (viewY < room.bounds[1] << 8) {
               viewY = room.bounds[1] << 8;
            }
            if (viewY > room.bounds[3] - viewHeight << 8) {
               viewY = room.bounds[3] - viewHeight << 8;
            }
         }
      }
      // The camera is made after the reference search, so it is never taken as the player or the
      // craft.
      camera = Unit.createFromData(new int[] {0, CAMERA_ID, viewX >> 8, viewY >> 8});
      // The record takes whole px; setting posX and posY keeps the view's sub-pixel part.
      camera.posX = viewX;
      camera.posY = viewY;
      Animator.setOrigin(0, camera.posX >> 8, camera.posY >> 8);
      // On boat levels, followCraft replaces the origin just set with one placed around the
      // controlled unit.
      followCraft();
      // Every unit gets a screen position before the first paint.
      updateTiles();
   }

   /** Sentinels, counters and level references back to their start values. */
   private static void resetState() {
      player = null;
      playerCraft = null;
      playerRider = null;
      ally = null;
      camera = null;
      activeUnit = null;
      baseUnit = null;
      currentMap = null;
      target = null;
      lastTarget = null;
      // A level file without a playerId setting uses id 1.
      playerId = 1;
      allyId = -20;
      baseId = -20;

      mode = 0;
      controlMode = 0;
      specialMode = false;
      modeSwitchRequested = false;
      modeCounter = 0;
      directControl = false;
      suspended = false;
      animationFrozen = false;
      triggersDisabled = false;
      godMode = false;
      noSpeedLimit = false;
      slowMotion = false;
      groupForced = false;
      uiState = 0;
      pendingAction = null;
      activeDialog = null;
      dialogRect = null;
      stageOver = false;

      stageTicks = 0;
      transitionTicks = 0;
      idleTicks = 0;
      frameTime = 1;
      triggerCount = 0;
      hitCount = 0;
      hurtTimer = 0;
      flashTime = 0;
      fadeLevel = 0;
      walkersPending = 0;

      roomId = 0;
      // resetState does not touch viewOffsetX and viewOffsetY, so these take the values those
      // hold.
      boundX = viewOffsetX;
      boundY = viewOffsetY;

      eventArgument = 0;
      clearedEffectId = 0;
      clearedNotice = 0;
      alertEvent = 0;
      playerSpottedMessage = 0;
      allySpottedMessage = 0;
      speechId = 0;
      speechTimer = 0;
      // A fresh array each level, so hints shown earlier do not carry over.
      hintShown = new int[8];
      firstHitPending = true;

      hitsRemaining = 10;
      lockProgress = 0;
      lockRate = 1;
      shotsLeft = 6;
      // no special weapon unless the level gives one
      specialShots = -1;
      savedShots0 = 6;
      savedShots1 = 0;
      attackLocked = false;
      // Eight empty slots, filled by Unit.
      aimMarkers = new Animator[8];
      aimState = 0;
      aimPower = 100;

      targetPoint = new int[3];

      pointerX = -1;
      pointerY = -1;
      targetX = -1;
      targetY = -1;
      padDirection = 0;
      actionTargetId = -20;
      markX = NO_MARK;
      markY = NO_MARK;

      scrollSpeed = 0;
      topOffset = 0;

      // Unit creates these once it sees them null
      cursor = null;
      highlight = null;
      highlightState = 0;
      overlayAnimation = null;
      primaryOverlay = null;
      secondaryOverlay = null;
      overlayVisible = false;

      respawnRequested = false;
      checkpointX = -1;
      checkpointY = -1;
      respawnX = -1;
      respawnY = -1;
      snapX = -1;
      snapY = -1;
      routeRecorder = null;
      // the scope (Unit.updateScroll) comes up from below the view, its cursor in the middle of
      // the area the keys move it in, its view over the screen
      Unit.counter = 560;
      // SCREEN_WIDTH / 2 << 8 is 120 << 8 = 30720, the screen's centre in 24.8; cellY is 200 << 8
      // = 51200.
      Unit.cellX = SCREEN_WIDTH / 2 << 8;
      Unit.cellY = SCREEN_HEIGHT / 2 << 8;
      Unit.cellZ = 20;
      Unit.focusX = Unit.cellX;
      Unit.drift = Unit.cellY;
   }

   // level ids resolved after the units exist
   private static int allyId;
   private static int baseId;

   private static void applySetting(String name, int value) {
      // Flags are on for any non-zero value.
      boolean on = value != 0;
      if (name.equals("mode")) {
         mode = value;
      } else if (name.equals("controlMode")) {
         controlMode = value;
      } else if (name.equals("playerId")) {
         playerId = value;
      } else if (name.equals("allyId")) {
         allyId = value;
      } else if (name.equals("baseId")) {
         baseId = value;
      } else if (name.equals("roomId")) {
         roomId = value;
      } else if (name.equals("hitsRemaining")) {
         hitsRemaining = value;
      } else if (name.equals("shotsLeft")) {
         shotsLeft = value;
         // savedShots0 gets the same value, so the gun's first magazine and its stored count
         // agree.
         savedShots0 = value;
      } else if (name.equals("savedShots1")) {
         savedShots1 = value;
      } else if (name.equals("specialShots")) {
         specialShots = value;
      } else if (name.equals("eventArgument")) {
         eventArgument = value;
      } else if (name.equals("clearedEffectId")) {
         clearedEffectId = value;
      } else if (name.equals("clearedNotice")) {
         clearedNotice = value;
      } else if (name.equals("alertEvent")) {
         alertEvent = value;
      } else if (name.equals("playerSpottedMessage")) {
         playerSpottedMessage = value;
      } else if (name.equals("allySpottedMessage")) {
         allySpottedMessage = value;
      } else if (name.equals("scrollSpeed")) {
         scrollSpeed = value;
      } else if (name.equals("uiState")) {
         uiState = value;
      } else if (name.equals("checkpointX")) {
         checkpointX = value;
      } else if (name.equals("checkpointY")) {
         checkpointY = value;
      } else if (name.equals("respawnX")) {
         respawnX = value;
      } else if (name.equals("respawnY")) {
         respawnY = value;
      } else if (name.equals("specialMode")) {
         specialMode = on;
      } else if (name.equals("directControl")) {
         directControl = on;
      } else if (name.equals("groupForced")) {
         groupForced = on;
      } else if (name.equals("godMode")) {
         godMode = on;
      } else {
         // Any other name stops the load, so a misspelt setting cannot pass unnoticed.
         throw new IllegalArgumentException("level setting " + name);
      }
   }

   /**
    * Blank placeholder art: one shared set per table, sized like what it stands for (16 x 16
    * UI and characters, 40 x 45 buttons, the other kinds as noted below). 512 frames and
    * animations cover every id the code uses; the object animations loop unless /art.txt gives
    * their times.
    */
   private static void createArt() {
      // hudSprites is set only here, so the art is built once per run and shared by every level.
      if (hudSprites != null) {
         return;
      }
      FrameSet things = new FrameSet(512, 16, 16);
      // /art.txt: "ANIM TIMES" lines name the object animations that play a fixed number of times
      Hashtable times = loadTextLines("/art.txt");
      for (java.util.Enumeration e = times.keys(); e.hasMoreElements();) {
         Integer anim = (Integer) e.nextElement();
         // anim must be below 512, the size of the set, and its value must be a number.
         things.setLoops(anim.intValue(), parseInt((String) times.get(anim)));
      }
      Unit.sprites = new FrameSet[40];
      for (int i = 0; i < Unit.sprites.length; i++) {
         Unit.sprites[i] = things;
      }
      // props of set 18 are crates, bigger than a step of the player (18 px); set 1 holds the
      // structures of Unit.classifyUnit: a ladder (14), a walkway (36) and a slope (39)
      Unit.sprites[18] = new FrameSet(512, 32, 32);
      Unit.sprites[1] = new FrameSet(512, 16, 16);
      // The box spans x -16..16 and y -80..0: 32 x 80 px standing on its anchor.
      Unit.sprites[1].frames[14] = new int[] {-16, -80, 32, 80, 0, 0};
      Unit.sprites[1].frames[36] = new int[] {-48, -64, 96, 64, 0, 0};
      Unit.sprites[1].frames[39] = new int[] {-48, -48, 96, 48, 0, 0};
      // The river kinds are drawn around their position, not standing on it: the boat code
      // tests boxes centred on it (Unit.chooseDirection, moveAvoiding). The craft (set 13) is
      // as big as the box it tests against objects; objects, rival and launches (31) and
      // pick-ups (35) are 24 x 24.
      FrameSet river = centred(24, 24);
      Unit.sprites[13] = centred(16, 30);
      Unit.sprites[31] = river;
      Unit.sprites[35] = river;
      FrameSet people = new FrameSet(512, 16, 24);
      Unit.effectSprites = new FrameSet[40];
      for (int i = 0; i < Unit.effectSprites.length; i++) {
         Unit.effectSprites[i] = people;
      }
      // the player and the other people (set 0) are 16 x 16 boxes centred on their position, like
      // the box moveAvoidingUnits gives a walker
      Unit.effectSprites[0] = centred(16, 16);
      // Pushing (mode 21): the blocks (set 1) are 22 x 22 and the player who pushes them (set 2)
      // 10 x 10, the box the key branch tests; both centred. A block 20 or more wide stops an
      // 18-px step in front of it (moveAvoidingUnits would carry a player whose step ends past its
      // middle on through). The bump leaves the player at most 22 px from a block's centre, within
      // the 8-px reach (5 + 8 + 11); tryPush puts the block 24 px ahead and lets go 17 px off, both
      // beyond the 16 px (5 + 11) at which the boxes touch.
      Unit.effectSprites[1] = centred(22, 22);
      Unit.effectSprites[2] = centred(10, 10);
      FrameSet ui = new FrameSet(512, 16, 16);
      hudSprites = new FrameSet[32];
      for (int i = 0; i < hudSprites.length; i++) {
         hudSprites[i] = ui;
      }
      // The buttons are as tall as the band, BAND_HEIGHT (45).
      hudSprites[BUTTON_SPRITES] = new FrameSet(64, 40, BAND_HEIGHT);
      // the slide-in effect of blank art: one transparent pixel
      effectWidth = 0;
      effectHeight = 0;
      // (0 + 1) * (0 + 1) gives a single pixel.
      effectRgb = new int[(effectWidth + 1) * (effectHeight + 1)];
   }

   // a blank set whose w x h frames are centred on the position
   private static FrameSet centred(int w, int h) {
      FrameSet set = new FrameSet(512, w, h);
      for (int i = 0; i < 512; i++) {
         // This moves the box's top from -h to -h / 2, so the frame spans -h / 2..h / 2 around the
         // position. Example: h 30 gives -15..15.
         set.frames[i][1] = -h / 2;
      }
      return set;
   }

   /**
    * The bottom band below the map view: left soft key, move, fire, weapon switch, action,
    * right soft key, 40 px each. The whole band is interface (menuButtonRect); the fire and
    * switch pair is the combat panel.
    */
   private static void createControls() {
      // Width SCREEN_WIDTH - 1 with the far edge included covers px 0 to 239.
      menuButtonRect = new int[] {0, BAND_TOP, SCREEN_WIDTH - 1, BAND_HEIGHT - 1};
      leftSoftKeyRect = new int[] {0, BAND_TOP, 39, BAND_HEIGHT - 1};
      // x 80 to 159 covers the fire and switch buttons together.
      panelRect = new int[] {80, BAND_TOP, 79, BAND_HEIGHT - 1};
      actionButtonRect = new int[] {160, BAND_TOP, 39, BAND_HEIGHT - 1};
      rightSoftKeyRect = new int[] {200, BAND_TOP, 39, BAND_HEIGHT - 1};
      extraPanelRect = null;
      // hints are shown in a box along the top of the map view
      hintRect = new int[] {0, VIEW_TOP, SCREEN_WIDTH - 1, 40};
      // button animators are anchored at their bottom centre
      moveButton = new Animator(hudSprites[BUTTON_SPRITES], 60, BAND_TOP + BAND_HEIGHT);
      // -1 plays the move button as often as its data says. The action button plays once and then
      // stays on its last step.
      moveButton.play(9, -1);
      actionButton = new Animator(hudSprites[BUTTON_SPRITES], 180, BAND_TOP + BAND_HEIGHT);
      actionButton.play(31, 1);
      // resetState cleared the cursor, so it is made here unless a unit made one while
      // initializing.
      if (cursor == null) {
         cursor = new Animator(hudSprites[21], 0, 0);
      }
      // A new Screen is made each level; closeDialog and drawHud use this one.
      screen = new Screen();
   }

   // =============================================================================================
   // Main loop

   /**
    * One logic tick: input, clocks (hurtTimer, flashTime and the other feature clocks count in
    * updateFeatures), features, every unit, view, queued events.
    */
   static void tick() {
      MathUtil.beginTick();
      readInput();

      tick++;
      // stageTicks stops while a dialog is open or once the stage is lost.
      if (isRunning()) {
         stageTicks++;
      }
      transitionTicks++;
      triggerCount = 0;
      // frameTime is 1 at the start of every tick, whatever it was set to during the last one.
      frameTime = 1;
      // the action button belongs to the zone the player stands in
      actionTargetId = Unit.initialOffset;
      // The controlled unit is chosen before the features and units run, so the whole tick uses
      // one controlled unit.
      activeUnit = controlledUnit();

      // Features run first, so respawnRequested and the advanced HUD animators are in place when
      // the units update.
      updateFeatures();
      Unit.updateAll();
      // followCraft runs after the units, so the view follows where the craft moved this tick.
      followCraft();
      // units updated before the player used the old view origin
      updateTiles();
      // Events posted by the units run in the same tick.
      runEvents();

      // respawnRequested lasts for one tick only.
      respawnRequested = false;
      // a tap nobody used is dropped, so it is not replayed later
      pointerX = -1;
      pointerY = -1;
   }

   /** Clears the screen, paints every unit (the state-3 unit draws the map), then the HUD. */
   static void paint(Graphics g) {
      Renderer.graphics = g;
      // The clip is reset to the whole screen here; drawLayers restores whatever clip it found.
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0x000000);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      Unit.paintAll();
      drawHud();
   }

   /** From Canvas.pointerPressed (screen px). */
   static void pointerPressed(int x, int y) {
      // MathUtil keeps the tap for this tick's hit tests. The held state is shared with the game
      // thread under inputLock.
      MathUtil.pointerDown(x, y);
      synchronized (inputLock) {
         // This is written on the event thread; readInput copies these under the same lock.
         pointerHeld = true;
         heldX = x;
         heldY = y;
      }
   }

   /** From Canvas.pointerReleased. */
   static void pointerReleased(int x, int y) {
      synchronized (inputLock) {
         // The last held position is kept; only the held flag drops.
         pointerHeld = false;
      }
   }

   /** The unit that fires zones and is followed on boat levels. */
   private static Unit controlledUnit() {
      if (controlMode == 12 && playerCraft != null) {
         return playerCraft;
      }
      if (controlMode == 19 && playerRider != null) {
         return playerRider;
      }
      return player;
   }

   /**
    * Boat levels have no on-foot player to move the camera: the view follows the controlled
    * unit, which sits low in the view so what comes from ahead shows early.
    */
   private static void followCraft() {
      if (activeUnit == null || activeUnit.state == 5) {
         return;
      }
      int viewX = (activeUnit.posX >> 8) - VIEW_WIDTH / 2;
      // The unit sits VIEW_HEIGHT - 96 = 240 px below the view's top, 96 px above its bottom.
      int viewY = (activeUnit.posY >> 8) - (VIEW_HEIGHT - 96);
      if (viewX > screenRight - VIEW_WIDTH) {
         viewX = screenRight - VIEW_WIDTH;
      }
      // The min clamps come last, so on a map smaller than the view the origin is 0.
      if (viewX < 0) {
         viewX = 0;
      }
      if (viewY > screenBottom - VIEW_HEIGHT) {
         viewY = screenBottom - VIEW_HEIGHT;
      }
      if (viewY < 0) {
         viewY = 0;
      }
      Animator.setOrigin(0, viewX, viewY);
   }

   private static void updateTiles() {
      for (Unit u = Unit.head; u != null; u = u.next) {
         // Each unit's screen position is recomputed from the current view origin.
         u.updateScreenPos();
      }
   }

   /**
    * Turns this tick's pointer press and the held pointer into the touch controls: the tap for
    * walking and picking, the band buttons, the pad direction, the boat's steering and horn.
    */
   private static void readInput() {
      int tapX = MathUtil.tapX;
      int tapY = MathUtil.tapY;
      boolean held;
      int x;
      int y;
      // The values are copied under the lock so that all three belong to one press.
      synchronized (inputLock) {
         held = pointerHeld;
         x = heldX;
         y = heldY;
      }
      boolean tapped = tapX >= 0;
      if (tapped) {
         // a tap shorter than a tick still counts as held for this tick
         held = true;
         x = tapX;
         y = tapY;
         // A tap switches kind-6 zones to touch and any key switches back. With no input, the last
         // setting is kept.
         touchInput = true;
      } else if (MathUtil.getPressedKey() != -1) {
         touchInput = false;
      }

      // an open dialog or screen takes the tap, or the fire key, to close
      if (activeDialog != null && (tapped || MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11))) {
         closeDialog();
         if (tapped) {
            // The tap that closed the dialog is cleared in MathUtil too, so Animator.isPressed
            // does not also see it this tick.
            MathUtil.tapX = -1;
            MathUtil.tapY = -1;
            tapped = false;
            held = false;
         }
      }
      if (tapped) {
         pointerX = tapX;
         pointerY = tapY;
      }

      attackTapped = tapped && inRect(tapX, tapY, attackButtonRect);
      if (tapped && inRect(tapX, tapY, switchButtonRect)) {
         modeSwitchRequested = true;
      }
      // Held or tapped inside the map view; the top bar and the button band do not count.
      boolean inView = held && y >= VIEW_TOP && y < BAND_TOP;
      // The horn box reaches 24 px to each side, 40 px above and 8 px below the craft's point.
      // NO_MARK (-10000) puts it far off screen, so no tap hits it while no craft has set it.
      boolean onMark = x >= markX - 24 && x <= markX + 24 && y >= markY - 40 && y <= markY + 8;
      confirmTapped = tapped && inView && onMark;
      viewTapped = tapped && inView && !onMark;
      // Steering works while the pointer is held, not only on the tap.
      steerLeft = inView && !onMark && x < VIEW_WIDTH / 2;
      steerRight = inView && !onMark && x >= VIEW_WIDTH / 2;
      // the craft sets the horn spot again during its update
      markX = NO_MARK;
      markY = NO_MARK;

      padDirection = 0;
      if (inView && player != null && player.state == 5) {
         // measured from the player's position, the centre of its box
         int dx = x - player.screenX;
         int dy = y - player.screenY;
         int adx = dx < 0 ? -dx : dx;
         int ady = dy < 0 ? -dy : dy;
         // Within 8 px of the player on both axes there is no direction. Ties go vertical: dx 5,
         // dy -20 is up (1).
         if (adx >= 8 || ady >= 8) {
            if (ady >= adx) {
               padDirection = dy < 0 ? 1 : 2;
            } else {
               padDirection = dx > 0 ? 3 : 4;
            }
         }
      }
   }

   private static boolean inRect(int x, int y, int[] r) {
      // Far edges are included. Example: r {80, 355, 39, 44} takes x 80 to 119 and y 355 to 399.
      return x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
   }

   private static void closeDialog() {
      activeDialog = null;
      dialogRect = null;
      // -1 means no screen is shown.
      screen.id = -1;
   }

   // =============================================================================================
   // Modes and global state queries

   /** Combat frames outside modes 5 and 20. */
   static boolean isAltMode() {
      return specialMode;
   }

   /** Kind-6 zones fire without their digit key while the player uses the pointer. */
   static boolean isAutoMode() {
      return touchInput;
   }

   /** The on-foot player holds still while a dialog or screen is open. */
   static boolean isPaused() {
      return activeDialog != null;
   }

   /** Patrols wait while a dialog is open or a scripted walk is under way. */
   static boolean isBusy() {
      return activeDialog != null || walkersPending > 0;
   }

   /** Boat objects move only while the stage runs and no dialog is open. */
   static boolean isRunning() {
      return !stageOver && activeDialog == null;
   }

   /** Called by the on-foot player each tick it acts: its idle clock runs by n. */
   static void updateState(int n) {
      idleTicks += n;
   }

   /**
    * Key control of the player: the keys take over from the pointer, so a tap not yet used and
    * the walk a tap started are dropped.
    */
   static void processInput() {
      pointerX = -1;
      pointerY = -1;
      targetX = -1;
      targetY = -1;
      // Clearing followingPath ends a path walk that a tap started.
      Unit.followingPath = false;
   }

   // =============================================================================================
   // Map, collision and paths

   /** ORs code into every 16-px tile the pixel rectangle (x, y, w x h) covers, clipped to the map. */
   static void markArea(int x, int y, int w, int h, byte code) {
      // An empty rectangle marks nothing.
      if (w <= 0 || h <= 0) {
         return;
      }
      // >> 4 floors negative px as well, so a rectangle starting left of the map is clipped to
      // column 0.
      int col0 = Math.max(0, x >> 4);
      int row0 = Math.max(0, y >> 4);
      // The last px covered is x + w - 1. Example: x 10, w 20 marks columns 0 and 1. tileFlags[0]
      // is read, so the map needs at least one column.
      int col1 = Math.min(tileFlags.length - 1, (x + w - 1) >> 4);
      int row1 = Math.min(tileFlags[0].length - 1, (y + h - 1) >> 4);
      for (int col = col0; col <= col1; col++) {
         for (int row = row0; row <= row1; row++) {
            tileFlags[col][row] |= code;
         }
      }
   }

   // the tile (col, row) has a flag of mask, or lies off the map
   private static boolean tileHas(int col, int row, int mask) {
      // Off the map counts as every flag, so searches, walks and sight lines stop at the map's
      // edge.
      if (col < 0 || row < 0 || col >= tileFlags.length || row >= tileFlags[0].length) {
         return true;
      }
      return (tileFlags[col][row] & mask) != 0;
   }

   /**
    * Walks every tile the segment (x1, y1)-(x2, y2) (24.8) touches, start and end included.
    * Returns -1 when none has a flag of mask; otherwise the number of tiles stepped before the
    * first one that has (0 = the start tile). Off the map counts as blocked.
    */
   static int findObstacle(int x1, int y1, int x2, int y2, int mask) {
      // Positions are 24.8 and tiles are 16 px, so 256 * 16 = 4096 and >> 12 gives the tile.
      // Example: x 10240 (40 px) is column 2.
      int col = x1 >> 12;
      int row = y1 >> 12;
      int endCol = x2 >> 12;
      int endRow = y2 >> 12;
      int stepX = x2 > x1 ? 1 : -1;
      int stepY = y2 > y1 ? 1 : -1;
      // The deltas are long because edge times delta goes beyond int range for long segments.
      long dx = Math.abs((long) x2 - x1);
      long dy = Math.abs((long) y2 - y1);
      // distance along each axis from the start to the next tile edge
      long edgeX = stepX > 0 ? ((long) (col + 1) << 12) - x1 : x1 - ((long) col << 12);
      long edgeY = stepY > 0 ? ((long) (row + 1) << 12) - y1 : y1 - ((long) row << 12);
      // Each step crosses exactly one tile edge, so this many tiles plus the start are visited.
      // Example: (8, 8) px to (40, 8) px tests columns 0, 1 and 2.
      int steps = Math.abs(endCol - col) + Math.abs(endRow - row);
      for (int i = 0; ; i++) {
         // The start tile is tested first, so a segment starting in a blocked tile returns 0.
         if (tileHas(col, row, mask)) {
            return i;
         }
         if (i == steps) {
            return -1;
         }
         // the edge reached first is crossed; on a corner x goes first, so both tiles are tested
         if (row == endRow || col != endCol && edgeX * dy <= edgeY * dx) {
            col += stepX;
            edgeX += 4096;
         } else {
            row += stepY;
            edgeY += 4096;
         }
      }
   }

   /** True where the player cannot stand: walls, solid objects (0x44) and off the map. */
   static boolean isBlocked(int x, int y) {
      return tileHas(x >> 12, y >> 12, 0x44);
   }

   /** True when the tile at the 24.8 point has a flag of mask, or lies off the map. */
   static boolean checkPosition(int x, int y, int mask) {
      return tileHas(x >> 12, y >> 12, mask);
   }

   /**
    * Finds a way for u to the 24.8 point (x, y) over the tiles (breadth first, eight
    * directions, no cutting of corners). The player avoids 0x44, other units 0x54. On success
    * u.waypoints2 becomes a new array of the points to walk to, {x0, y0, x1, y1, ...} in 24.8
    * (tile centres where the way turns, the goal last), u.waypointIndex 0, and true is returned.
    * Otherwise u is left as it was.
    */
   static boolean findPath(Unit u, int x, int y) {
      int cols = tileFlags.length;
      int rows = tileFlags[0].length;
      // The player walks through the 0x10 NPC barrier. Every other unit avoids it, including a
      // state-5 unit with another id.
      int mask = u.state == 5 && u.id == playerId ? 0x44 : 0x54;
      int startCol = u.posX >> 12;
      int startRow = u.posY >> 12;
      int goalCol = x >> 12;
      int goalRow = y >> 12;
      // A start off the map, or a goal on a blocked or off-map tile, gives no path. The start tile
      // itself may be blocked.
      if (startCol < 0 || startRow < 0 || startCol >= cols || startRow >= rows
            || tileHas(goalCol, goalRow, mask)) {
         return false;
      }
      // a point on row 0 of the map would read as the end of the path
      int goalY = y == 0 ? 2048 : y;
      // When start and goal share a tile, the path is just the goal point.
      if (startCol == goalCol && startRow == goalRow) {
         u.waypoints2 = new int[] {x, goalY};
         u.waypointIndex = 0;
         return true;
      }
      int size = cols * rows;
      // The buffers are reused while the map size stays the same. loadLevel clears pathFrom, so
      // each new level allocates afresh.
      if (pathFrom == null || pathFrom.length != size) {
         pathFrom = new int[size];
         pathQueue = new int[size];
      }
      for (int i = 0; i < size; i++) {
         pathFrom[i] = -1;
      }
      // Cells are numbered column by column: index = col * rows + row.
      int start = startCol * rows + startRow;
      int goal = goalCol * rows + goalRow;
      // pathFrom doubles as the visited mark, where -1 means unvisited. The start points to itself
      // so the walk back stops there.
      pathFrom[start] = start;
      int head = 0;
      int tail = 0;
      pathQueue[tail++] = start;
      // The search is breadth first, so the goal is reached by the fewest steps, with a diagonal
      // counting as one.
      while (head < tail && pathFrom[goal] < 0) {
         int cell = pathQueue[head++];
         int col = cell / rows;
         int row = cell % rows;
         for (int dir = 0; dir < 8; dir++) {
            int ncol = col + STEP_X[dir];
            int nrow = row + STEP_Y[dir];
            if (tileHas(ncol, nrow, mask)) {
               continue;
            }
            // a diagonal step needs both tiles beside it free
            if (dir >= 4 && (tileHas(ncol, row, mask) || tileHas(col, nrow, mask))) {
               continue;
            }
            int next = ncol * rows + nrow;
            if (pathFrom[next] < 0) {
               pathFrom[next] = cell;
               pathQueue[tail++] = next;
            }
         }
      }
      if (pathFrom[goal] < 0) {
         return false;
      }
      // the steps from the goal back to the start, then forward keeping the tiles where the
      // way turns; the goal is the exact point asked for
      int[] chain = pathQueue;
      int steps = 0;
      for (int cell = goal; cell != start; cell = pathFrom[cell]) {
         chain[steps++] = cell;
      }
      // forward order: step i (1 .. steps) is chain[steps - i], step 0 the start
      int[] turns = new int[steps];
      int count = 0;
      // Only inner steps can turn. The goal tile is never kept; the exact goal point stands for it
      // below.
      for (int i = 1; i < steps; i++) {
         int before = i == 1 ? start : chain[steps - i + 1];
         int here = chain[steps - i];
         int after = chain[steps - i - 1];
         // stepCode gives each of the 8 moves its own number, dcol * 3 + drow. For example, (1,
         // -1) is 2 and (0, 1) is 1.
         if (stepCode(before, here, rows) != stepCode(here, after, rows)) {
            turns[count++] = here;
         }
      }
      // The path holds two ints per turn plus two for the goal.
      int[] path = new int[(count + 1) << 1];
      for (int i = 0; i < count; i++) {
         // This is the tile centre in 24.8. Example: column 3 gives (48 + 8) << 8 = 14336.
         path[i << 1] = ((turns[i] / rows << 4) + 8) << 8;
         path[(i << 1) + 1] = ((turns[i] % rows << 4) + 8) << 8;
      }
      path[count << 1] = x;
      path[(count << 1) + 1] = goalY;
      u.waypoints2 = path;
      u.waypointIndex = 0;
      return true;
   }

   // one code per direction of a step between neighbouring cells
   private static int stepCode(int from, int to, int rows) {
      return (to / rows - from / rows) * 3 + (to % rows - from % rows);
   }

   // the 4 straight neighbours, then the 4 diagonals
   private static final int[] STEP_X = {1, -1, 0, 0, 1, 1, -1, -1};
   private static final int[] STEP_Y = {0, 0, 1, -1, 1, -1, 1, -1};

   /**
    * World x in px of the free span's left (left = true) or right limit at u's height: the
    * first 0x44 tile out from u's middle over the rows u covers, the map's edge where none is.
    */
   static int edgeX(boolean left, Unit u) {
      int cols = tileFlags.length;
      int rows = tileFlags[0].length;
      // Without bounds, the unit counts as a single px at its position.
      int top = u.bounds != null ? u.bounds[1] : u.posY >> 8;
      int bottom = u.bounds != null ? u.bounds[3] : u.posY >> 8;
      int middle = u.bounds != null ? (u.bounds[0] + u.bounds[2]) >> 1 : u.posX >> 8;
      // The unit's own column is skipped, since the scan starts one tile out. A wall under the
      // unit's middle is therefore not its edge.
      int centre = Math.max(0, Math.min(cols - 1, middle >> 4));
      int edge = left ? 0 : cols * 16 - 1;
      for (int row = Math.max(0, top >> 4); row <= Math.min(rows - 1, bottom >> 4); row++) {
         if (left) {
            for (int col = centre - 1; col >= 0; col--) {
               if ((tileFlags[col][row] & 0x44) != 0) {
                  // The nearest wall over all covered rows wins. Example: a wall in column 3 gives
                  // a left edge of 64 px.
                  edge = Math.max(edge, (col + 1) * 16);
                  break;
               }
            }
         } else {
            for (int col = centre + 1; col < cols; col++) {
               if ((tileFlags[col][row] & 0x44) != 0) {
                  // The right edge is the last free px. Example: a wall in column 10 gives 159.
                  edge = Math.min(edge, col * 16 - 1);
                  break;
               }
            }
         }
      }
      return edge;
   }

   // =============================================================================================
   // Geometry

   /** Length of (dx, dy), in the scale of its arguments. */
   static int distance(int dx, int dy) {
      // The squares are long because squares of 24.8 values pass int range beyond about 181 px.
      return (int) MathUtil.floorRoot((long) dx * dx + (long) dy * dy);
   }

   /** The points are at most r apart. */
   static boolean isWithinRange(int x1, int y1, int x2, int y2, int r) {
      long dx = (long) x2 - x1;
      long dy = (long) y2 - y1;
      // Squares are compared in long, so no root is taken.
      return dx * dx + dy * dy <= (long) r * r;
   }

   /** Facing code 0..7 (0 = -x, 2 = -y, 4 = +x, 6 = +y) from (fx, fy) towards (tx, ty), as Unit.updateFacing. */
   static int direction(int tx, int ty, int fx, int fy) {
      // The wrap shows a turn is 256. Adding 16, half of a 32-unit sector, centres each of the 8
      // facings on its direction before >> 5 picks the sector.
      int dir = MathUtil.angle((tx >> 8) - (fx >> 8), (ty >> 8) - (fy >> 8)) + 16;
      if (dir > 255) {
         dir -= 256;
      }
      return ((dir >> 5) + 4) % 8;
   }

   /** a - b, a new pair. */
   static int[] difference(int[] a, int[] b) {
      return new int[] {a[0] - b[0], a[1] - b[1]};
   }

   /** Scales v in place to length 256; a zero vector stays zero. */
   static void normalize(int[] v) {
      int length = distance(v[0], v[1]);
      if (length > 0) {
         // A vector of length L is scaled by 256 / L and truncated. Example: (3, 4) with length 5
         // becomes (153, 204).
         v[0] = (int) (((long) v[0] << 8) / length);
         v[1] = (int) (((long) v[1] << 8) / length);
      }
   }

   /** v = v * s in 24.8, in place. */
   static void scale(int s, int[] v) {
      // s 128 halves and 512 doubles; long keeps the product from overflowing.
      v[0] = (int) (((long) v[0] * s) >> 8);
      v[1] = (int) (((long) v[1] * s) >> 8);
   }

   /** The pixels {x, y} of the line from (x1, y1) to (x2, y2), both ends included (Bresenham). */
   static int[][] linePoints(int x1, int y1, int x2, int y2) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);
      int sx = x1 < x2 ? 1 : -1;
      int sy = y1 < y2 ? 1 : -1;
      // There is one point per step along the longer axis, both ends included. Example: (0, 0) to
      // (3, 1) gives 4 points.
      int[][] points = new int[Math.max(dx, dy) + 1][];
      int err = dx - dy;
      int x = x1;
      int y = y1;
      for (int i = 0; i < points.length; i++) {
         points[i] = new int[] {x, y};
         // e2 = 2 * err decides whether x, y or both step, as in Bresenham's algorithm.
         int e2 = err << 1;
         if (e2 > -dy) {
            err -= dy;
            x += sx;
         }
         if (e2 < dx) {
            err += dx;
            y += sy;
         }
      }
      return points;
   }

   /** The segment touches or crosses the rectangle r = {left, top, right, bottom} (inclusive). */
   static boolean lineIntersectsRect(int[] r, int x1, int y1, int x2, int y2) {
      // The box test comes first, because a segment whose line crosses the rectangle can still end
      // before reaching it.
      if (Math.max(x1, x2) < r[0] || Math.min(x1, x2) > r[2]
            || Math.max(y1, y2) < r[1] || Math.min(y1, y2) > r[3]) {
         return false;
      }
      // within the box the segment meets the rectangle unless all corners lie on one side of it
      long dx = (long) x2 - x1;
      long dy = (long) y2 - y1;
      int sides = 0;
      for (int i = 0; i < 4; i++) {
         long cx = (i & 1) == 0 ? r[0] : r[2];
         long cy = (i & 2) == 0 ? r[1] : r[3];
         long side = dx * (cy - y1) - dy * (cx - x1);
         // Bit 1 means a corner left of the segment's line, bit 2 a corner right of it, and both
         // bits a corner on the line. A result of 3 means the line passes through or touches the
         // rectangle.
         sides |= side > 0 ? 1 : side < 0 ? 2 : 3;
      }
      return sides == 3;
   }

   // =============================================================================================
   // Touch controls

   /** This tick's tap lies in the screen rectangle x..x+w, y..y+h. */
   static boolean isPointerInRect(int x, int y, int w, int h) {
      // Far edges are included. With no tap, pointerX is -1, outside any rectangle at x >= 0.
      return pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
   }

   /** The fire button was tapped this tick. */
   static boolean isAttackTapped() {
      return attackTapped;
   }

   /** The action button was tapped this tick. */
   static boolean isActionTapped() {
      // This hit-tests MathUtil's tap against the button's frame. readInput clears that tap when
      // it closes a dialog.
      return actionButton.isPressed();
   }

   /** The horn control at the craft was tapped this tick. */
   static boolean confirmPressed() {
      return confirmTapped;
   }

   /** Screen point of the craft, where the horn control is this tick. */
   static void markPosition(int x, int y) {
      markX = x;
      markY = y;
   }

   /** A tap in the map view this tick (one press in the capture struggle). */
   static boolean actionPressed() {
      return viewTapped;
   }

   /** The pointer is held on the right half of the map view (steer right). */
   static boolean decreaseHeld() {
      return steerRight;
   }

   /** The pointer is held on the left half of the map view (steer left). */
   static boolean increaseHeld() {
      return steerLeft;
   }

   /** A modal screen; Unit opens screen 9 from zones. A tap or the fire key closes it. */
   static final class Screen {
      /** The screen shown, -1 = none. */
      int id = -1;

      void show(int id) {
         this.id = id;
         activeDialog = this;
         // The dialog rectangle covers the map view, far edges included.
         dialogRect = new int[] {0, VIEW_TOP, VIEW_WIDTH - 1, VIEW_HEIGHT - 1};
      }
   }

   // =============================================================================================
   // Level text

   // a UTF-8 text resource; null when it is missing or unreadable
   private static String readText(String name) {
      InputStream in = Game.class.getResourceAsStream(name);
      if (in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         // read returns -1 at the end; with a non-empty buffer it does not return 0.
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         in.close();
         // Decoding as UTF-8 lets level and text files hold non-ASCII text.
         return new String(out.toByteArray(), "UTF-8");
      } catch (java.io.IOException e) {
         return null;
      }
   }

   // CLDC has no String.split
   private static String[] split(String line) {
      Vector words = new Vector();
      int i = 0;
      while (i < line.length()) {
         // Any char up to ' ' separates words, tabs included.
         while (i < line.length() && line.charAt(i) <= ' ') {
            i++;
         }
         int start = i;
         while (i < line.length() && line.charAt(i) > ' ') {
            i++;
         }
         if (i > start) {
            words.addElement(line.substring(start, i));
         }
      }
      String[] result = new String[words.size()];
      words.copyInto(result);
      return result;
   }

   private static int parseInt(String s) {
      boolean negative = s.startsWith("-");
      String digits = negative ? s.substring(1) : s;
      int value;
      if (digits.startsWith("0x") || digits.startsWith("0X")) {
         // Hex goes through long, so values up to 0xFFFFFFFF fit and wrap: "0xFFFFFFFF" gives -1
         // and "-0x10" gives -16.
         value = (int) Long.parseLong(digits.substring(2), 16);
      } else {
         value = Integer.parseInt(digits);
      }
      return negative ? -value : value;
   }

   private static byte tileCode(char c) {
      switch (c) {
      case '#':
         return 0x04;
      case 'o':
         return 0x40;
      case 'X':
         return 0x44;
      case 'n':
         return 0x10;
      case 't':
         return 0x08;
      default:
         // '.' and any other char are free.
         return 0;
      }
   }

   // ==========================================================================================
   // Events and scripts, sound, health, combat, HUD, boat timer, scope. tick() calls
   // updateFeatures() before the units update and runEvents() after it; paint() calls drawHud()
   // after Unit.paintAll().
   // ==========================================================================================

   /** The MIDlet's Display, set by the MIDlet before the game runs; vibrate() uses it. */
   static javax.microedition.lcdui.Display display;

   // ----- stage change -----------------------------------------------------------------------

   // player and craft of the stage the state below belongs to
   private static Unit stagePlayer;
   private static Unit stageCraft;
   private static boolean stageStarted;

   // counts updateFeatures() calls; the incoming marker compares against it
   private static int featureTick;
   // view top (world px) when objects were last spawned into the view
   private static int spawnTop;

   // A level load builds new units, so another player or craft object means another stage:
   // what the last stage queued, showed, played or counted is dropped.
   private static void checkStageChange() {
      // This runs from both updateFeatures and drawHud, so a paint before a level's first tick
      // also starts the stage.
      if (stageStarted && player == stagePlayer && playerCraft == stageCraft) {
         return;
      }
      stageStarted = true;
      stagePlayer = player;
      stageCraft = playerCraft;
      // what the units posted while the level was set up (the route link 139) is the new
      // stage's and stays queued; between ticks nothing else is
      postedBefore.removeAllElements();
      scriptRuns.removeAllElements();
      messageCount = 0;
      hintTimer = 0;
      incomingTick = -1;
      qteRunning = false;
      qteSucceeded = false;
      for (int i = 0; i < WAKE_LINES; i++) {
         // Age WAKE_TICKS marks a slot as empty, and it is not drawn.
         wakeLines[i][6] = WAKE_TICKS;
      }
      healthBars[0] = HEALTH_MAX;
      healthBars[1] = HEALTH_MAX;
      // The stage's starting hits set the full width of the health bar.
      maxHits = hitsRemaining;
      magazineSize[0] = 0;
      magazineSize[1] = 0;
      // A spare-magazine count, even 0, or a loaded special magazine gives the special weapon.
      specialCarried = specialShots >= 0 || savedShots1 > 0;
      killPending = false;
      snapId = -20;
      snapAcquired = false;
      // Integer.MAX_VALUE in x0 marks an area as empty.
      dirtyArea[0] = Integer.MAX_VALUE;
      overlayDirtyArea[0] = Integer.MAX_VALUE;
      // Spawn counting starts from the current view top, not the previous stage's.
      spawnTop = Animator.scrollY(0);
      stopSound(1);
      stopSound(2);
   }

   // ----- per tick ---------------------------------------------------------------------------

   // throw power lost per tick while a target is held: 100 lasts 50 ticks
   private static final int AIM_DRAIN = 2;

   /** The features' clocks, once per tick before the units update. */
   static void updateFeatures() {
      checkStageChange();
      // featureTick is incremented before the units run, so a 182 posted this tick carries this
      // value and drawHud shows it.
      featureTick++;
      if (speechTimer > 0) {
         speechTimer--;
      }
      if (flashTime > 0) {
         flashTime--;
      }
      // Unit starts hurtTimer at 4 only when it is 0, and damagePlayer waits for 0.
      if (hurtTimer > 0) {
         hurtTimer--;
      }
      // Hits gained above the start widen the bar's scale.
      if (hitsRemaining > maxHits) {
         maxHits = hitsRemaining;
      }
      // The front message leaves after MESSAGE_TICKS (60) ticks. The others move up, and the next
      // one gets its full time.
      if (messageCount > 0 && --messageTimer <= 0) {
         messageCount--;
         System.arraycopy(messageQueue, 1, messageQueue, 0, messageCount);
         messageTimer = MESSAGE_TICKS;
      }
      if (hintTimer > 0) {
         hintTimer--;
      }
      // Unit sets aimState 1 when it grabs a target and 2 when it lets go; nothing in Unit
      // lowers the power or ends the throw, and weapons cannot be switched before aimState is 0.
      if (aimState == 1) {
         // aimPower floors at 0, so 100 lasts 50 ticks.
         aimPower = aimPower > AIM_DRAIN ? aimPower - AIM_DRAIN : 0;
      } else if (aimState == 2) {
         aimState = 0;
         aimPower = 100;
      }
      if (qteRunning) {
         stepChallenge();
      }
      followRoute();
      // Boat levels: each UNIT_SIZE px the view moves uncovers a strip at its top, which the
      // craft and the spawn zones fill (Unit.spawnAtOverlap) on this tick.
      if (playerCraft != null && Math.abs(Animator.scrollY(0) - spawnTop) >= Constants.UNIT_SIZE) {
         respawnRequested = true;
         spawnTop = Animator.scrollY(0);
      }
      for (int i = 0; i < WAKE_LINES; i++) {
         // Lines age up to WAKE_TICKS and stop there.
         if (wakeLines[i][6] < WAKE_TICKS) {
            wakeLines[i][6]++;
         }
      }
      // HUD animators; Unit plays them, Game lets their time pass and draws them
      advanceAnimator(cursor);
      advanceAnimator(primaryOverlay);
      advanceAnimator(secondaryOverlay);
      advanceAnimator(moveButton);
      advanceAnimator(actionButton);
      // the last marker is advanced and drawn by the selected target's paint (Unit)
      for (int i = 0; aimMarkers != null && i < aimMarkers.length - 1; i++) {
         advanceAnimator(aimMarkers[i]);
      }
   }

   private static void advanceAnimator(Animator a) {
      if (a != null) {
         a.advance(frameTime);
      }
   }

   // ----- events, sequences and scripts ------------------------------------------------------
   //
   // postEvent(type, a1 .. a8) runs after the units update:
   //   100 (a1, text)        shows text a2 (a1 is not used);
   //   182 (y, kind, x)      the incoming marker at screen (a3, a1), for as long as it is posted;
   //   2 (m)                 sets Game.mode to m;
   //   3 (unit, cmd, value)  Unit.findById(a1).handleCommand(a2, a3);
   //   139 (unit, recorder)  a route recorder records the way of a unit (followRoute);
   //   4                     the state-14 units gather at baseUnit (Unit.spawnNearBase);
   //   5 (unit, x, y)        the scripted walk: a state-5 unit walks a found path to (x, y) px
   //                         (sub-state 7); walkersPending counts it until it arrives;
   //   any other type        runs the level script with that id, parameters a1, a2, a3
   //                         (178 zones and the level's own types).
   // startSequence(id, a, b, c) runs script id with parameters a, b, c; triggerEvent(id) runs
   // script id (ids <= 0 are none).
   // Scripts come from the resource /scripts.txt: a line "N steps" holds script N, steps separated by ';',
   // each step the numbers of an event (missing ones are -1), run in order as above; step
   // "1 n" waits n ticks; the values -101, -102, -103 stand for the parameters 1 to 3.
   // The same entry posted on consecutive ticks (its condition still holds) runs only once.

   private static final int ENTRY_EVENT = 0;
   private static final int ENTRY_SEQUENCE = 1;
   private static final int ENTRY_TRIGGER = 2;
   private static final int EV_WAIT = 1;
   private static final int EV_MODE = 2;
   private static final int EV_COMMAND = 3;
   private static final int EV_GATHER = 4;
   private static final int EV_WALK = 5;

   // entries {kind, v0 .. v8} posted this tick, on the tick before, and those to run
   private static Vector postedNow = new Vector();
   private static Vector postedBefore = new Vector();
   private static final Vector eventQueue = new Vector();
   // running scripts {id, next step, ticks to wait, p1, p2, p3}
   private static final Vector scriptRuns = new Vector();
   // /scripts.txt, script id -> its 9-int steps; null until first needed
   private static Hashtable scriptTable;

   // incoming marker: screen position and the tick it was last posted
   private static int incomingX;
   private static int incomingY;
   private static int incomingTick = -1;

   static void postEvent(int type, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
      if (type == 182) {
         // posted every tick while a creature is just above the view: shown while posted
         incomingX = a3;
         incomingY = a1;
         // The marker is stamped with this tick's featureTick. drawHud shows it only while the
         // stamp matches, so it vanishes on the first tick nobody posts it.
         incomingTick = featureTick;
      }
      postEntry(new int[] {ENTRY_EVENT, type, a1, a2, a3, a4, a5, a6, a7, a8});
   }

   static void startSequence(int id, int a, int b, int c) {
      postEntry(new int[] {ENTRY_SEQUENCE, id, a, b, c, -1, -1, -1, -1, -1});
   }

   static void triggerEvent(int id) {
      if (id > 0) {
         postEntry(new int[] {ENTRY_TRIGGER, id, -1, -1, -1, -1, -1, -1, -1, -1});
      }
   }

   private static void postEntry(int[] entry) {
      // Entries are compared int by int, so the same event posted twice in one tick runs once.
      if (indexOfEntry(postedNow, entry) >= 0) {
         return;
      }
      postedNow.addElement(entry);
      // posted on the tick before as well: the same condition still holds, it ran then
      if (indexOfEntry(postedBefore, entry) < 0) {
         eventQueue.addElement(entry);
      }
   }

   private static int indexOfEntry(Vector v, int[] entry) {
      for (int i = 0; i < v.size(); i++) {
         int[] e = (int[]) v.elementAt(i);
         int k = 0;
         // All entries are 10 ints, so e.length bounds both arrays.
         while (k < e.length && e[k] == entry[k]) {
            k++;
         }
         if (k == e.length) {
            return i;
         }
      }
      return -1;
   }

   /** Runs what was posted during the units' update, then the running scripts. */
   static void runEvents() {
      // size is read on each pass, so anything posted while the queue runs is appended and runs in
      // this pass too.
      for (int i = 0; i < eventQueue.size(); i++) {
         int[] e = (int[]) eventQueue.elementAt(i);
         if (e[0] == ENTRY_EVENT) {
            runEvent(e[1], e[2], e[3], e[4]);
         } else if (e[0] == ENTRY_SEQUENCE) {
            startScript(e[1], e[2], e[3], e[4]);
         } else {
            startScript(e[1], -1, -1, -1);
         }
      }
      eventQueue.removeAllElements();
      // The lists are swapped rather than copied. This tick's posts become the previous tick's,
      // and the old list is emptied for reuse.
      Vector v = postedBefore;
      postedBefore = postedNow;
      postedNow = v;
      postedNow.removeAllElements();
      runScripts();
      // killPlayer runs after the scripts, so a kill from this tick's damage lands once all events
      // have run.
      killPlayer();
   }

   // one event: type and its first three arguments (no event uses more)
   private static void runEvent(int type, int a1, int a2, int a3) {
      // Only a1 to a3 are used; a4 to a8 take part only in the duplicate test.
      switch (type) {
      case 100:
         queueMessage(a2);
         break;
      case 182:
         // shown from postEvent
         break;
      case EV_MODE:
         // The units see the new mode from the next tick on.
         mode = a1;
         break;
      case EV_COMMAND: {
         Unit u = Unit.findById(a1);
         if (u != null) {
            u.handleCommand(a2, a3);
         }
         break;
      }
      case 139:
         // a route recorder (a2) records the way of unit a1, from the node it stands at
         routeWalker = Unit.findById(a1);
         routeRecorder = Unit.findById(a2);
         // followRoute is checked at once in case the walker already stands at the recorder's
         // node.
         followRoute();
         break;
      case EV_GATHER:
         Unit.spawnNearBase();
         break;
      case EV_WALK: {
         Unit u = Unit.findById(a1);
         // a2 and a3 are px, while findPath takes 24.8.
         if (findPath(u, a2 << 8, a3 << 8)) {
            u.setState(7, false);
            // the pace of a follower on a near path, 10 px a tick on each axis
            u.stats[7] = 25600;
            // walkersPending counts toward isBusy, which holds patrols until the walker arrives.
            walkersPending++;
         }
         break;
      }
      default:
         // An unknown type runs the script of that id; ids with no steps are ignored.
         startScript(type, a1, a2, a3);
         break;
      }
   }

   // the route recorder of event 139 and the unit whose way it records
   private static Unit routeRecorder;
   private static Unit routeWalker;
   private static final int ROUTE_REACH = 16 << 8;

   /**
    * The walker reaching the recorder's node pins a waypoint there (Unit.spawnWaypointUnit);
    * the recorder then moves on to the next node, until the route has none left.
    */
   private static void followRoute() {
      if (routeRecorder != null && routeWalker != null
            && isWithinRange(routeWalker.posX, routeWalker.posY, routeRecorder.posX, routeRecorder.posY, ROUTE_REACH)) {
         routeRecorder.spawnWaypointUnit();
         // false means the route has no next node, so recording stops.
         if (!routeRecorder.advanceWaypoint(1, false)) {
            routeRecorder = null;
         }
      }
   }

   private static void startScript(int id, int p1, int p2, int p3) {
      if (scriptSteps(id) == null) {
         return;
      }
      // a script runs once at a time with the same parameters
      for (int i = 0; i < scriptRuns.size(); i++) {
         int[] r = (int[]) scriptRuns.elementAt(i);
         // The same script may run again at the same time with other parameters.
         if (r[0] == id && r[3] == p1 && r[4] == p2 && r[5] == p3) {
            return;
         }
      }
      scriptRuns.addElement(new int[] {id, 0, 0, p1, p2, p3});
   }

   private static void runScripts() {
      // scripts started by a step are appended and run in this pass too
      for (int i = 0; i < scriptRuns.size(); i++) {
         int[] r = (int[]) scriptRuns.elementAt(i);
         // A wait of n resumes n ticks later. Example: "1 3" set on tick T runs the next step on
         // tick T + 3.
         if (r[2] > 0 && --r[2] > 0) {
            continue;
         }
         int[][] steps = scriptSteps(r[0]);
         // All steps up to the next wait run in one tick.
         while (r[1] < steps.length && r[2] == 0) {
            int[] s = steps[r[1]++];
            int type = scriptArgument(s[0], r);
            if (type == EV_WAIT) {
               r[2] = scriptArgument(s[1], r);
            } else {
               runEvent(type, scriptArgument(s[1], r), scriptArgument(s[2], r), scriptArgument(s[3], r));
            }
         }
         if (r[1] >= steps.length && r[2] <= 0) {
            // Finished scripts are removed; i-- keeps the next entry from being skipped.
            scriptRuns.removeElementAt(i--);
         }
      }
   }

   // -101, -102, -103 in a step stand for the script's parameters
   private static int scriptArgument(int value, int[] scriptRun) {
      // -101 maps to index 3 (p1) and -103 to index 5 (p3).
      return value <= -101 && value >= -103 ? scriptRun[-value - 98] : value;
   }

   private static int[][] scriptSteps(int id) {
      if (scriptTable == null) {
         scriptTable = loadTextLines("/scripts.txt");
      }
      // Each call parses the line again, since no parsed steps are kept.
      String steps = (String) scriptTable.get(new Integer(id));
      return steps == null ? null : parseSteps(steps);
   }

   // "t a b c; t a b c" -> steps of 9 ints, -1 where a step gives fewer; null when empty
   private static int[][] parseSteps(String line) {
      Vector steps = new Vector();
      int[] step = null;
      int count = 0;
      int value = 0;
      boolean negative = false;
      boolean inNumber = false;
      for (int i = 0; i <= line.length(); i++) {
         // A closing ';' past the end finishes the last step.
         char c = i < line.length() ? line.charAt(i) : ';';
         if (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            inNumber = true;
         } else if (c == '-' && !inNumber) {
            negative = true;
         } else {
            if (inNumber) {
               if (step == null) {
                  step = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1};
                  count = 0;
               }
               // A step keeps at most 9 numbers and drops the rest. Example: "5 2 -101 40; 1 20"
               // gives {5, 2, -101, 40, -1, ...} and {1, 20, -1, ...}.
               if (count < step.length) {
                  step[count++] = negative ? -value : value;
               }
            }
            value = 0;
            negative = false;
            inNumber = false;
            if (c == ';' && step != null) {
               steps.addElement(step);
               step = null;
            }
         }
      }
      if (steps.size() == 0) {
         return null;
      }
      int[][] result = new int[steps.size()][];
      steps.copyInto(result);
      return result;
   }

   // ----- texts, messages, hints -------------------------------------------------------------

   // /texts.txt: a line "N text" is text N
   private static Hashtable textTable;

   /** Text id from /texts.txt; "" for an id it does not hold. */
   static String text(int id) {
      if (textTable == null) {
         textTable = loadTextLines("/texts.txt");
      }
      String text = (String) textTable.get(new Integer(id));
      // An unknown id gives empty text, so callers test the length instead of null.
      return text == null ? "" : text;
   }

   // the "N rest" lines of a text resource as N -> rest; empty when it is missing
   private static Hashtable loadTextLines(String name) {
      Hashtable found = new Hashtable();
      String all = readText(name);
      int start = 0;
      while (all != null && start < all.length()) {
         int end = all.indexOf('\n', start);
         if (end < 0) {
            end = all.length();
         }
         // A '\r' from a CRLF line end is dropped.
         int cut = end > start && all.charAt(end - 1) == '\r' ? end - 1 : end;
         String line = all.substring(start, cut);
         int space = line.indexOf(' ');
         // Lines without a space, starting with one, or starting with '#' are skipped. The text
         // before the first space must be a number.
         if (space > 0 && line.charAt(0) != '#') {
            // A later line with the same number replaces an earlier one.
            found.put(new Integer(parseInt(line.substring(0, space))), line.substring(space + 1));
         }
         start = end + 1;
      }
      return found;
   }

   private static final int MESSAGE_TICKS = 60;
   // messages waiting to be shown, the first one on screen for messageTimer more ticks
   private static final int[] messageQueue = new int[8];
   private static int messageCount;
   private static int messageTimer;

   private static void queueMessage(int id) {
      // Texts missing from /texts.txt are never queued.
      if (text(id).length() == 0) {
         return;
      }
      for (int i = 0; i < messageCount; i++) {
         if (messageQueue[i] == id) {
            return;
         }
      }
      // When the queue already holds 8, the new message is dropped.
      if (messageCount < messageQueue.length) {
         messageQueue[messageCount++] = id;
         if (messageCount == 1) {
            // Only the first message starts the timer; later ones wait their turn.
            messageTimer = MESSAGE_TICKS;
         }
      }
   }

   private static int hintId;
   private static int hintTimer;

   /** Tutorial hint: text `textId` for `time` tenths of a second (20 ticks a second). */
   static void showHint(int textId, int time) {
      // called every tick while its condition holds: a hint on screen keeps its time
      if (hintTimer > 0 && hintId == textId) {
         return;
      }
      hintId = textId;
      // Tenths at 20 ticks a second are 2 ticks each. Example: time 30 gives 60 ticks, 3 s.
      hintTimer = time * 2;
      // Unit asks for the action hint while hintShown[0] is 0
      hintShown[0] = 1;
   }

   // ----- sound and vibration ----------------------------------------------------------------

   // the player of channels 1 and 2 (index 0 unused)
   private static final javax.microedition.media.Player[] soundPlayers = new javax.microedition.media.Player[3];

   /**
    * Plays sound `id` on `channel` (1 or 2) from /sounds/<id>.mid or /sounds/<id>.wav, in a
    * loop if asked, after stopping the channel; id -1 only stops it. Silent when the machine has
    * no sound or the resource is missing; never throws.
    */
   static void playSound(int channel, int id, boolean loop) {
      // Each channel plays one sound at a time.
      stopSound(channel);
      if (id < 0) {
         return;
      }
      try {
         String type = "audio/midi";
         // MIDI is tried before WAV.
         java.io.InputStream in = Game.class.getResourceAsStream("/sounds/" + id + ".mid");
         if (in == null) {
            type = "audio/x-wav";
            in = Game.class.getResourceAsStream("/sounds/" + id + ".wav");
         }
         if (in == null) {
            return;
         }
         javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(in, type);
         if (p == null) {
            return;
         }
         soundPlayers[channel] = p;
         // In MMAPI, a loop count of -1 loops without end.
         p.setLoopCount(loop ? -1 : 1);
         p.start();
      } catch (Throwable t) {
         // no sound device or no player for the clip: the game goes on without it
      }
   }

   static void stopSound(int channel) {
      try {
         javax.microedition.media.Player p = soundPlayers[channel];
         soundPlayers[channel] = null;
         if (p != null) {
            // close releases the player's resources; the slot has already been cleared.
            p.close();
         }
      } catch (Throwable t) {
         // nothing to stop
      }
   }

   static void vibrate(int ms) {
      try {
         if (display != null) {
            display.vibrate(ms);
         }
      } catch (Throwable t) {
         // no vibrator
      }
   }

   // ----- health -----------------------------------------------------------------------------

   private static final int HEALTH_MAX = 100;
   // boat bars: [0] the rival, [1] the player's craft
   private static final int[] healthBars = {HEALTH_MAX, HEALTH_MAX};
   // the stage's largest hitsRemaining, the full width of the health bar
   private static int maxHits;
   // hitsRemaining fell to 0 outside the hit state: the player dies after the units' update
   private static boolean killPending;

   /**
    * Contact damage (fire). Called every tick of contact; the caller starts hurtTimer after the
    * first, so only that one counts.
    */
   static void damagePlayer(int n) {
      if (hurtTimer > 0) {
         return;
      }
      if (!godMode) {
         // godMode keeps the hits but still flashes the view.
         hitsRemaining = Math.max(0, hitsRemaining - n);
      }
      flashColor = 239;
      // The flash lasts 20 ticks, and drawHud narrows its frame from 4 px to 1.
      flashTime = 20;
      if (hitsRemaining <= 0) {
         // The death itself waits for killPlayer after the events.
         killPending = true;
      }
   }

   // No Unit code checks hitsRemaining outside the hit state, so the player is put into it
   // (sub-state 4); its end finds no hits left and starts the death (Unit.think: death sound,
   // sub-state 5, then the "unit down" event).
   private static void killPlayer() {
      if (!killPending) {
         return;
      }
      killPending = false;
      Unit p = player;
      if (p != null && hitsRemaining <= 0
            && p.stats[1] != 4 && p.stats[1] != 5 && p.stats[1] != 12) {
         p.setState(4, true);
      }
   }

   /** Boat health: which 0 = the rival's bar (-100 = captured), 1 = the player's craft. */
   static void adjustHealth(int delta, int which) {
      int value = healthBars[which] + delta;
      // Health is clamped to 0 to HEALTH_MAX.
      healthBars[which] = value < 0 ? 0 : value > HEALTH_MAX ? HEALTH_MAX : value;
      if (which == 1 && healthBars[1] == 0) {
         // the craft is wrecked: the stage is lost and the boat objects stop (isRunning)
         stageOver = true;
      }
   }

   // ----- combat and weapons -----------------------------------------------------------------

   // largest magazine seen per weapon (0 gun, 1 special): what a finished reload puts back
   private static final int[] magazineSize = new int[2];
   // the stage gives the special weapon
   private static boolean specialCarried;

   /**
    * Weapons the player cycles through (Unit: stats[4] = (stats[4] + 1) % modeCount()): the gun,
    * and with the special weapon of the stage also the special ammunition and the throw, which
    * comes after it in the cycle.
    */
   static int modeCount() {
      return specialCarried ? 3 : 1;
   }

   /** Reload bookkeeping, every tick at the start of the player's attack input. */
   static void updateAttackInfo() {
      int weapon = player.stats[4];
      // a stage starts with full magazines, so the largest count seen is the magazine
      if (weapon < 2 && shotsLeft > magazineSize[weapon]) {
         magazineSize[weapon] = shotsLeft;
      }
      if (savedShots0 > magazineSize[0]) {
         magazineSize[0] = savedShots0;
      }
      if (savedShots1 > magazineSize[1]) {
         magazineSize[1] = savedShots1;
      }
      if (attackLocked && player.stats[1] != 11) {
         // A shot during the reload plays the fire animation and leaves the reload state
         // (sub-state 11) before it ends; the reload goes on here at its pace.
         if (tick % 2 == 0 && fadeLevel < 8) {
            fadeLevel++;
         }
         if (fadeLevel >= 8) {
            attackLocked = false;
         }
      }
      if (!attackLocked) {
         // The shot fired at 0 left -1 and started the reload (for the special weapon only while
         // a spare magazine was left); with the reload over the magazine is full again.
         if (shotsLeft < 0 && (weapon == 0 || weapon == 1 && specialShots >= 0)) {
            shotsLeft = magazineSize[weapon];
         }
         // each reload counts from 0
         fadeLevel = 0;
      }
   }

   // ----- boat: the timed challenge ----------------------------------------------------------
   //
   // startTimer(kind, goal, keys, time): presses of the `keys` group (0 toward the rival, right or
   // left as Unit.direction says, 1 up/down, 2 fire; a tap on the action control counts for each)
   // are counted; `goal` presses within `time` ticks succeed, running out of time fails. kind
   // (4 capture struggle, 5 docking) only names the caller. The result stays until the next
   // startTimer.

   private static boolean qteRunning;
   private static boolean qteSucceeded;
   private static int qteGoal;
   private static int qteKeys;
   private static int qteLimit;
   private static int qteCount;
   private static int qteTime;

   static void startTimer(int kind, int goal, int keys, int time) {
      qteGoal = goal;
      qteKeys = keys;
      qteLimit = time;
      qteCount = 0;
      qteTime = 0;
      qteRunning = true;
      qteSucceeded = false;
   }

   static boolean timerRunning() {
      return qteRunning;
   }

   static boolean timerSucceeded() {
      return qteSucceeded;
   }

   private static void stepChallenge() {
      boolean press;
      if (qteKeys == 0) {
         press = Unit.direction == 0 ? MathUtil.isKeyPressed(4) || MathUtil.isKeyPressed(12)
               : MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(10);
      } else if (qteKeys == 1) {
         press = MathUtil.isKeyPressed(1) || MathUtil.isKeyPressed(2)
               || MathUtil.isKeyPressed(8) || MathUtil.isKeyPressed(14);
      } else {
         press = MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11);
      }
      // A key and a tap in the same tick count once.
      if (press || actionPressed()) {
         qteCount++;
      }
      qteTime++;
      // Success is tested before time, so reaching the goal on the last tick still wins.
      if (qteCount >= qteGoal) {
         qteRunning = false;
         qteSucceeded = true;
      } else if (qteTime >= qteLimit) {
         qteRunning = false;
      }
   }

   // ----- boat: unlocks ----------------------------------------------------------------------

   /** Stores unlocked reward `id` in the record store "unlocks" (one 4-byte record per id). */
   static void unlock(int id) {
      javax.microedition.rms.RecordStore store = null;
      try {
         store = javax.microedition.rms.RecordStore.openRecordStore("unlocks", true);
         javax.microedition.rms.RecordEnumeration records = store.enumerateRecords(null, null, false);
         boolean stored = false;
         while (records.hasNextElement() && !stored) {
            byte[] r = records.nextRecord();
            // The id is stored big-endian: 258 is stored as {0, 0, 1, 2}.
            stored = r.length == 4
                  && ((r[0] & 255) << 24 | (r[1] & 255) << 16 | (r[2] & 255) << 8 | r[3] & 255) == id;
         }
         // The enumeration is released before the store is written to.
         records.destroy();
         if (!stored) {
            byte[] r = {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id};
            store.addRecord(r, 0, 4);
         }
      } catch (javax.microedition.rms.RecordStoreException e) {
         // no record store: the reward is not kept
      } finally {
         if (store != null) {
            try {
               // Every open is matched by a close, even after an error.
               store.closeRecordStore();
            } catch (javax.microedition.rms.RecordStoreException e) {
               // already closed
            }
         }
      }
   }

   // ----- scope ------------------------------------------------------------------------------

   private static final int SNAP_RADIUS = 24;
   // the target the cursor last snapped to, -20 = none
   private static int snapId = -20;
   private static boolean snapAcquired;

   /**
    * Nearest target within SNAP_RADIUS px of the scope cursor (x, y), in screen px: a live
    * state-6 unit, the same test as the combat lock-on. Sets snapX/snapY, or -1/-1.
    */
   static void findSnapPoint(int x, int y) {
      Unit best = null;
      // Because the test below is <, a target exactly SNAP_RADIUS away still counts: 24 * 24 + 1 =
      // 577.
      int bestDistance = SNAP_RADIUS * SNAP_RADIUS + 1;
      for (Unit u = Unit.head; u != null; u = u.next) {
         if (u.state == 6 && u.stats[10] > 0) {
            int dx = u.screenX - x;
            int dy = u.screenY - y;
            if (dx * dx + dy * dy < bestDistance) {
               bestDistance = dx * dx + dy * dy;
               best = u;
            }
         }
      }
      snapAcquired = false;
      if (best == null) {
         snapX = -1;
         snapY = -1;
         // With no target in reach the last one is forgotten, so coming back to it snaps again.
         snapId = -20;
         return;
      }
      snapX = best.screenX;
      snapY = best.screenY;
      // Only a newly reached target pulls the cursor; it can then be moved off it again.
      if (best.id != snapId) {
         snapId = best.id;
         snapAcquired = true;
      }
   }

   /** True once, when findSnapPoint has just reached a new target. */
   static boolean hasSnapPoint() {
      return snapAcquired;
   }

   // ----- drawing for Unit -------------------------------------------------------------------

   // repaint areas {x0, y0, x1, y1} since the last HUD; empty while x0 is MAX_VALUE
   private static final int[] dirtyArea = {Integer.MAX_VALUE, 0, 0, 0};
   private static final int[] overlayDirtyArea = {Integer.MAX_VALUE, 0, 0, 0};

   static void markDirty(int[] r) {
      addToArea(dirtyArea, r);
   }

   static void markOverlayDirty(int[] r) {
      addToArea(overlayDirtyArea, r);
   }

   private static void addToArea(int[] area, int[] r) {
      // The first rectangle replaces the empty mark; later ones grow the union.
      if (area[0] == Integer.MAX_VALUE) {
         System.arraycopy(r, 0, area, 0, 4);
         return;
      }
      area[0] = Math.min(area[0], r[0]);
      area[1] = Math.min(area[1], r[1]);
      area[2] = Math.max(area[2], r[2]);
      area[3] = Math.max(area[3], r[3]);
   }

   /** Shot tracer from tail (x1, y1) to head (x2, y2), screen px: `outer` px wide in `color`, a
    *  core `inner` px wide half-way to white. */
   static void drawBeam(int x1, int y1, int x2, int y2, int color, int inner, int outer) {
      Graphics g = Renderer.graphics;
      g.setColor(color);
      thickLine(g, x1, y1, x2, y2, outer);
      if (inner > 0) {
         // Each channel is halved, then 128 is added. Example: 0xFF0000 gives 0xFF8080.
         g.setColor(((color >> 1) & 0x7F7F7F) + 0x808080);
         thickLine(g, x1, y1, x2, y2, inner);
      }
   }

   // a line `width` px wide (at least 1), widened across its main direction
   private static void thickLine(Graphics g, int x1, int y1, int x2, int y2, int width) {
      // Flat lines are widened in y and steep ones in x, so the width shows across the line.
      boolean flat = Math.abs(x2 - x1) >= Math.abs(y2 - y1);
      int w = width < 1 ? 1 : width;
      // The width is centred: width 3 draws offsets -1 to 1, and width 4 draws -1 to 2.
      int from = -((w - 1) >> 1);
      for (int i = from; i < from + w; i++) {
         if (flat) {
            g.drawLine(x1, y1 + i, x2, y2 + i);
         } else {
            g.drawLine(x1 + i, y1, x2 + i, y2);
         }
      }
   }

   // one row of the cross hairs' colour
   private static final int[] crossRow = new int[17];

   /** Scope mark: hudSprites[4] frame `frame` at (x, y) with cross hairs in `argb`. */
   static void drawMarker(int x, int y, int frame, int argb) {
      Graphics g = Renderer.graphics;
      hudSprites[4].drawFrame(g, frame, x, y, 0, 0, 0);
      for (int i = 0; i < crossRow.length; i++) {
         crossRow[i] = argb;
      }
      // A 17-px row and column, both centred on (x, y).
      Renderer.drawRGB(g, crossRow, 0, 17, x - 8, y, 17, 1, true);
      Renderer.drawRGB(g, crossRow, 0, 1, x, y - 8, 1, 17, true);
   }

   /** Frame `frame` of hudSprites[4] (the direction arrows) at screen (x, y). */
   static void drawHudFrame(int x, int y, int frame) {
      hudSprites[4].drawFrame(Renderer.graphics, frame, x, y, 0, 0, 0);
   }

   /**
    * Called by the map unit after the map is drawn, while overlayVisible is set: darkens the
    * area with black on every other row (MicroEmulator does not blend drawRGB, so no alpha).
    */
   static void drawOverlay(int x, int y, int w, int h) {
      Graphics g = Renderer.graphics;
      g.setColor(0x000000);
      // Every other row is drawn, starting at y, each w px wide.
      for (int row = y; row < y + h; row += 2) {
         g.drawLine(x, row, x + w - 1, row);
      }
   }

   // wake lines: {x1, y1, x2, y2 (24.8 world), width, rgb, age in ticks}
   private static final int WAKE_LINES = 64;
   private static final int WAKE_TICKS = 16;
   private static final int[][] wakeLines = new int[WAKE_LINES][7];
   private static int wakeNext;

   /** Wake line behind the craft, 24.8 world; it narrows and is gone after WAKE_TICKS ticks. */
   static void addLine(int x1, int y1, int x2, int y2, int width, int rgb) {
      int[] l = wakeLines[wakeNext];
      l[0] = x1;
      l[1] = y1;
      l[2] = x2;
      l[3] = y2;
      l[4] = width;
      l[5] = rgb;
      l[6] = 0;
      // The lines form a ring of 64, so the oldest line is overwritten.
      wakeNext = (wakeNext + 1) % WAKE_LINES;
   }

   // ----- the HUD ----------------------------------------------------------------------------

   private static javax.microedition.lcdui.Font hudFont;

   /** The HUD, after the units are painted. */
   static void drawHud() {
      checkStageChange();
      Graphics g = Renderer.graphics;
      if (hudFont == null) {
         hudFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
               javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
      }
      g.setFont(hudFont);
      int top = Constants.VIEW_TOP;
      // what sits on the map is clipped to the map view
      g.setClip(0, top, Constants.VIEW_WIDTH, Constants.VIEW_HEIGHT);
      drawWakes(g);
      if (incomingTick == featureTick) {
         g.setColor(0xFF0000);
         g.fillTriangle(incomingX, incomingY, incomingX - 6, incomingY + 10, incomingX + 6, incomingY + 10);
      }
      drawAnimator(cursor);
      for (int i = 0; aimMarkers != null && i < aimMarkers.length - 1; i++) {
         drawAnimator(aimMarkers[i]);
      }
      drawAnimator(highlight);
      if (playerCraft != null) {
         // steering cues beside the craft: left (keys 3/10) and right (keys 4/12)
         int side = playerCraft.bounds != null ? (playerCraft.bounds[2] - playerCraft.bounds[0] >> 1) + 8 : 16;
         drawCue(primaryOverlay, playerCraft.screenX - side, playerCraft.screenY);
         drawCue(secondaryOverlay, playerCraft.screenX + side, playerCraft.screenY);
      }
      if (flashTime > 0) {
         // a frame round the view in flashColor, narrowing over the 20 ticks Unit gives it
         int w = (flashTime + 4) / 5;
         g.setColor(flashColor);
         g.fillRect(0, top, Constants.VIEW_WIDTH, w);
         g.fillRect(0, top + Constants.VIEW_HEIGHT - w, Constants.VIEW_WIDTH, w);
         g.fillRect(0, top, w, Constants.VIEW_HEIGHT);
         g.fillRect(Constants.VIEW_WIDTH - w, top, w, Constants.VIEW_HEIGHT);
      }
      // The band and the top bar lie outside the view, so the clip goes back to the whole screen.
      g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
      drawButtons(g);
      drawTopBar(g);
      if (hintTimer > 0 && hintRect != null) {
         drawTextBox(g, text(hintId), hintRect[1] + 2, false);
      }
      if (speechTimer > 0) {
         drawTextBox(g, text(speechId), top + 44, false);
      }
      if (activeDialog != null && activeDialog == screen) {
         // a modal screen over the map view: text `id` in a framed panel
         g.setColor(0x000000);
         g.fillRect(8, top + 8, Constants.VIEW_WIDTH - 16, Constants.VIEW_HEIGHT - 16);
         g.setColor(0xFFFFFF);
         g.drawRect(8, top + 8, Constants.VIEW_WIDTH - 17, Constants.VIEW_HEIGHT - 17);
         // The box's top is one font height above the view's middle.
         drawTextBox(g, text(screen.id), top + Constants.VIEW_HEIGHT / 2 - hudFont.getHeight(), false);
      }
      if (messageCount > 0) {
         drawTextBox(g, text(messageQueue[0]), top + Constants.VIEW_HEIGHT - 4, true);
      }
      if (qteRunning) {
         drawChallenge(g);
      }
      if (showDebugBounds) {
         // the debug view also shows what the units marked as changed
         drawArea(g, dirtyArea, 0xFF00FF);
         drawArea(g, overlayDirtyArea, 0x00FFFF);
      }
      // this frame has been drawn in full
      dirtyArea[0] = Integer.MAX_VALUE;
      overlayDirtyArea[0] = Integer.MAX_VALUE;
   }

   // the touch controls of the bottom band: their outlines (the art is blank) and animators
   private static void drawButtons(Graphics g) {
      g.setColor(0x606060);
      outline(g, leftSoftKeyRect);
      outline(g, rightSoftKeyRect);
      if (mode == 5 || specialMode) {
         // fire and weapon switch
         outline(g, panelRect);
      }
      // the action button is there only while the player stands in a zone it acts on
      if (actionTargetId != -20) {
         outline(g, actionButtonRect);
         drawAnimator(actionButton);
      }
      if (Unit.hasActiveGroup() && moveButton != null && moveButton.current >= 0) {
         int[] box = new int[4];
         g.setColor(0x606060);
         moveButton.sprite.getFrameBounds(box, moveButton.current, moveButton.frameIndex, moveButton.x, moveButton.y, 0);
         // The frame box's far corner is exclusive, hence the -1, since drawRect includes its far
         // edge.
         g.drawRect(box[0], box[1], box[2] - box[0] - 1, box[3] - box[1] - 1);
         drawAnimator(moveButton);
      }
   }

   // an {x, y, w, h} rectangle, as the touch controls' rectangles are kept
   private static void outline(Graphics g, int[] r) {
      if (r != null) {
         // drawRect with w and h covers w + 1 by h + 1 px, which matches the rectangles' included
         // far edges.
         g.drawRect(r[0], r[1], r[2], r[3]);
      }
   }

   private static void drawAnimator(Animator a) {
      if (a != null) {
         a.draw();
      }
   }

   private static void drawArea(Graphics g, int[] area, int color) {
      if (area[0] != Integer.MAX_VALUE) {
         g.setColor(color);
         g.drawRect(area[0], area[1], area[2] - area[0], area[3] - area[1]);
      }
   }

   private static void drawCue(Animator a, int x, int y) {
      // A finished cue, or one never played, is hidden.
      if (a != null && !a.isFinished()) {
         a.x = x;
         a.y = y;
         a.draw();
      }
   }

   private static void drawWakes(Graphics g) {
      int viewX = Animator.layerData[0][12];
      // Subtracting VIEW_TOP from the view's y places a world y at its screen y plus VIEW_TOP, as
      // Constants states.
      int viewY = Animator.scrollY(0) - Constants.VIEW_TOP - topOffset;
      for (int i = 0; i < WAKE_LINES; i++) {
         int[] l = wakeLines[i];
         // The width is ceil(width * (16 - age) / 16). Example: width 6 is 6 px at age 0 and 1 px
         // at age 15.
         if (l[6] < WAKE_TICKS) {
            g.setColor(l[5]);
            // narrows as it ages: width, ..., 1
            thickLine(g, (l[0] >> 8) - viewX, (l[1] >> 8) - viewY, (l[2] >> 8) - viewX, (l[3] >> 8) - viewY,
                  (l[4] * (WAKE_TICKS - l[6]) + WAKE_TICKS - 1) / WAKE_TICKS);
         }
      }
   }

   // the top bar: health, and in combat the weapon and the lock on the target
   private static void drawTopBar(Graphics g) {
      if (playerCraft != null) {
         drawHudBar(g, 2, 5, 70, healthBars[1], HEALTH_MAX, 0x00C000);
         if (playerRider != null) {
            drawHudBar(g, Constants.SCREEN_WIDTH - 72, 5, 70, healthBars[0], HEALTH_MAX, 0xC00000);
         }
         return;
      }
      if (player == null) {
         return;
      }
      drawHudBar(g, 2, 5, 60, hitsRemaining, maxHits, 0xC00000);
      g.setColor(0xFFFFFF);
      g.drawString(String.valueOf(hitsRemaining), 66, 2, 0);
      if (mode != 5 && !specialMode) {
         return;
      }
      if (mode == 5 && target != null) {
         drawHudBar(g, 90, 5, 60, lockProgress, 100, 0xFFFF00);
      }
      int weapon = player.stats[4];
      int right = Constants.SCREEN_WIDTH - 2;
      if (weapon == 2) {
         if (aimState == 1) {
            drawHudBar(g, right - 60, 5, 60, aimPower, 100, 0x00C0FF);
         }
      } else if (attackLocked) {
         drawHudBar(g, right - 60, 5, 60, fadeLevel, 8, 0xFFFFFF);
      } else {
         // one pip per round in the magazine
         int rounds = Math.min(Math.max(shotsLeft, 0), 12);
         for (int i = 0; i < rounds; i++) {
            g.setColor(0xFFC000);
            g.fillRect(right - 4 - i * 5, 5, 3, 9);
         }
         if (weapon == 1) {
            g.setColor(0xFFFFFF);
            // -1, meaning no special weapon, shows as 0.
            g.drawString(String.valueOf(Math.max(specialShots, 0)), right - 64, 2,
                  Graphics.TOP | Graphics.RIGHT);
         }
      }
   }

   // outline `width` px wide, filled value / max of it
   private static void drawHudBar(Graphics g, int x, int y, int width, int value, int max, int color) {
      g.setColor(0x808080);
      g.drawRect(x, y, width + 1, 9);
      // The value is clamped to 0 to max. Example: width 60, value 7, max 10 fills 42 px; max 0
      // fills nothing.
      int fill = max > 0 ? width * Math.max(0, Math.min(value, max)) / max : 0;
      g.setColor(color);
      g.fillRect(x + 1, y + 1, fill, 8);
   }

   // wrapped text in a dark box across the view: top edge at y, or bottom edge when `bottom`
   private static void drawTextBox(Graphics g, String s, int y, boolean bottom) {
      // Empty text, as given for an unknown id, draws no box.
      if (s.length() == 0) {
         return;
      }
      Vector rows = wrapText(s, Constants.VIEW_WIDTH - 24);
      int h = hudFont.getHeight();
      int height = rows.size() * h + 6;
      if (bottom) {
         // With bottom set, y is the box's lower edge.
         y -= height;
      }
      g.setColor(0x000000);
      g.fillRect(6, y, Constants.VIEW_WIDTH - 12, height);
      g.setColor(0xFFFFFF);
      for (int i = 0; i < rows.size(); i++) {
         g.drawString((String) rows.elementAt(i), Constants.VIEW_WIDTH / 2, y + 3 + i * h,
               Graphics.TOP | Graphics.HCENTER);
      }
   }

   // lines of at most `width` px, broken at spaces where one fits
   private static Vector wrapText(String s, int width) {
      Vector rows = new Vector();
      int start = 0;
      int n = s.length();
      while (start < n) {
         int end = start;
         int space = -1;
         // Measures start to end inclusive, growing by one char while the text still fits.
         while (end < n && hudFont.substringWidth(s, start, end - start + 1) <= width) {
            if (s.charAt(end) == ' ') {
               space = end;
            }
            end++;
         }
         // The row breaks at the last space if more text follows. A word longer than the width is
         // cut where it stops fitting.
         if (end < n && space > start) {
            end = space;
         } else if (end == start) {
            // A single char wider than the width still takes a row, so the loop always moves on.
            end++;
         }
         rows.addElement(s.substring(start, end));
         start = end;
         // Spaces at a break are dropped, not carried to the next row.
         while (start < n && s.charAt(start) == ' ') {
            start++;
         }
      }
      return rows;
   }

   // the timed challenge: the keys to press, presses against the goal, time left
   private static void drawChallenge(Graphics g) {
      int x = (Constants.VIEW_WIDTH - 128) / 2;
      int y = Constants.VIEW_TOP + Constants.VIEW_HEIGHT / 2 - 24;
      g.setColor(0x000000);
      g.fillRect(x, y, 128, 44);
      int cx = x + 64;
      g.setColor(0xFFFFFF);
      if (qteKeys == 0) {
         // The arrow points right when Unit.direction is 0, matching the keys stepChallenge
         // counts.
         int tip = Unit.direction == 0 ? 20 : -20;
         g.fillTriangle(cx + tip, y + 10, cx + tip / 2, y + 4, cx + tip / 2, y + 16);
      } else if (qteKeys == 1) {
         g.fillTriangle(cx - 12, y + 3, cx - 18, y + 15, cx - 6, y + 15);
         g.fillTriangle(cx + 12, y + 15, cx + 6, y + 3, cx + 18, y + 3);
      } else {
         g.fillArc(cx - 6, y + 4, 12, 12, 0, 360);
      }
      drawHudBar(g, x + 4, y + 20, 118, qteCount, qteGoal, 0x00C000);
      // The time bar shrinks from full to empty over qteLimit ticks.
      drawHudBar(g, x + 4, y + 32, 118, qteLimit - qteTime, qteLimit, 0xFFFF00);
   }
}
