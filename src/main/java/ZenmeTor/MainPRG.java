/*
 * Runs a side-scrolling driving game as a MIDlet on its own thread. The constructor starts the
 * thread, and run drives MainLoop through the logo, intro, splash screen and main menu. From the
 * menu, runGame repeats playLevel until it returns false. Nearly all game state lives in static
 * fields shared by the update, collision and drawing methods, while GameCanvas holds images in
 * numbered bob slots, sounds in numbered player slots, and the key state. Each playLevel frame
 * updates the timer, draws the scene and HUD, presents it through UpdateScreen (which also handles
 * pause and quit keys), then moves the player and camera. Settings are kept in a record store as
 * one string of digits, read at start and written after each game and at exit.
 */
package ZenmeTor;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.GameCanvas;
import unnamed.QuitException;
import unnamed.Sprite;
import unnamed.TextResources;
import unnamed.TileMap;
import unnamed.iMidlet;

/**
 * Implements Runnable so th, created on this instance, runs the whole game inside run, while the
 * lifecycle callbacks only show or pause the canvas.
 */
public class MainPRG extends MIDlet implements Runnable {
   // action codes understood by isActionPressed
   private static final int ACTION_LEFT = 1;
   private static final int ACTION_RIGHT = 2;
   private static final int ACTION_UP = 3;
   private static final int ACTION_DOWN = 4;
   private static final int ACTION_FIRE = 5;
   private static final int ACTION_BACK = 6;
   private static final int ACTION_QUIT = 8;

   /**
    * Fixed pool size. The sprites are created once in initGame and reused through their kind
    * field, and spawnEnemy drops a spawn when every slot has a nonzero kind.
    */
   private static final int MAX_SPRITES = 50;

   private Display display;
   public GameCanvas canvas;
   public static TextResources texts;
   public TileMap tileMap;
   /**
    * Created during field initialization, so th already exists when the constructor calls
    * th.start.
    */
   public Thread th = new Thread(this);
   public int nExec;
   /**
    * PlaySound drops every sound request while this is false. It is toggled by key 2 in the pause
    * menu and by the menu entry, and saved as digit 0 of the settings.
    */
   public static boolean soundEnabled = true;
   /**
    * Adds the extra menu entry (text 6), and makes playLevel stop after the first cleared level
    * with text 46 instead of continuing.
    */
   public static boolean extraMode = false;
   public String[] menuItems;
   /**
    * Index into menuItems of the highlighted entry. It wraps in handleMenuInput and sets where
    * drawMenu puts its markers.
    */
   public static int selectedIndex = 0;
   /**
    * Number of filled menuItems entries: 5 or 6 when rebuilt each frame by showMainMenu, and 2 in
    * selectDifficulty.
    */
   public static int menuCount = 0;
   /**
    * Car shown behind the menus. Its value field holds the heading in degrees, and its vx and vy
    * come from updatePlayerVelocity.
    */
   public static Sprite demoCar = new Sprite(0L);
   /**
    * Graphics of the screen-sized image in bob slot 55. drawScene paints the demo car's trail into
    * it, so the trail stays from frame to frame.
    */
   public static Graphics trailGraphics;
   /**
    * Pixel height of the canvas font, set in initGame. Used as the menu row height and for placing
    * the soft key labels.
    */
   public static int lineHeight;
   public static int counter = 0;
   /**
    * One byte per character of the stored settings string, kept as digit values 0..9. saveSettings
    * adds 48 only around the write.
    */
   public byte[] saveData;

   /**
    * Source rectangles for digits 0..9 in the numbers image (bob 56), read as {x, y, width,
    * height}. drawNumber advances by entry 2, so digit 1 takes one pixel less than the others.
    */
   public static final short[][] numberFrames = {
      {0, 0, 4, 8}, {4, 0, 3, 8}, {7, 0, 4, 8}, {11, 0, 4, 8}, {15, 0, 4, 8},
      {19, 0, 4, 8}, {23, 0, 4, 8}, {27, 0, 4, 8}, {31, 0, 4, 8}, {35, 0, 4, 8}
   };
   /**
    * Frames for the player car and the menu car. drawPlayer uses 0 for driving, 1 at the start of
    * a move and 2 in the air, and entries 2 and 3 of frame 0 also size the demo car's hit box.
    */
   public static final short[][] carFrames = {
      {0, 0, 23, 16}, {23, 0, 24, 16}, {47, 0, 24, 16}
   };
   /**
    * drawBike uses 1 and 3 in the air and 0 and 2 on the ground or when hit, the second of each
    * pair when moving left.
    */
   public static final short[][] bikeFrames = {
      {0, 0, 24, 19}, {24, 0, 21, 19}, {45, 0, 24, 19}, {69, 0, 21, 19}
   };
   /**
    * Frames for sprite kind 1, drawn from police.png in bob 42.
    */
   public static final short[][] policeFrames = {
      {0, 0, 24, 16}, {24, 0, 17, 16}, {41, 0, 24, 16}
   };
   /**
    * Frames for sprite kind 4, drawn from tank.png in bob 43.
    */
   public static final short[][] tankFrames = {
      {0, 0, 33, 16}, {33, 0, 18, 16}, {51, 0, 33, 16}
   };

   /**
    * Left edges of the five star icons in the extra image, plus a sixth entry closing the last
    * icon. An icon's width is the difference of neighbouring entries, e.g. star 3 spans 11..14,
    * three pixels.
    */
   public static final short[] starX = new short[] {0, 5, 11, 14, 20, 26};
   /**
    * One flag per star, indexed by (kind >> 24) - 1. With all five set, allCollected ends the
    * level.
    */
   public static boolean[] starCollected = new boolean[5];
   /**
    * Time the current move, jump, fall or level-over state began. Jump arcs, move distances, the
    * start frame and the level-over fade are all measured from it.
    */
   public static long moveStartTime;
   /**
    * Frame time of the last direction input. A jump started within moveLimit ms of it keeps
    * horizontal motion.
    */
   public static long lastMoveTime;
   /**
    * Frames since the last direction input. Fewer than 5 also lets a jump keep horizontal motion.
    */
   public static long idleFrames;
   /**
    * Set by a crash. While set, crashes deal no damage and drawPlayer blinks; it clears 2000 ms
    * after lastCrashTime.
    */
   public static boolean collisionCooldown;
   /**
    * Set after landing on an enemy. While set, updatePlayer starts no new jump, and drawPlayer
    * shows the start frame on the next move.
    */
   public static boolean justStomped;
   public static long lastCrashTime;
   /**
    * Flipped between 1 and -1 on each drawn frame during the cooldown, and the player is skipped
    * on the negative frames.
    */
   public static int blinkState = -1;
   /**
    * Player position in map pixels. drawPlayer draws the car frame 12 pixels left of and 16 pixels
    * above it.
    */
   public static int playerX;
   public static int playerY;
   /**
    * Position where the current move or jump began. moveToward measures horizontal distance from
    * anchorX, and adjustY and the fall code measure height from anchorY.
    */
   public static int anchorX;
   public static int anchorY;
   /**
    * Position at the end of the previous update. slidePlayer walks back toward it, and
    * checkCollisions sweeps the box between it and the current position.
    */
   public static int prevX;
   public static int prevY;
   // player flags: 0x10 moving, 0x20 jumping, 0x80 falling, 0x100 level over
   public static int playerFlags;
   public static int lastPlayerFlags;
   /**
    * 0 faces right and 2 faces left; moveToward turns 2 into -1. drawPlayer passes it, or'ed with
    * 1, as the draw flags.
    */
   public static int direction;
   /**
    * Works as health: crashes subtract the sprite's value, stars add a tenth of maxFuel, and 0 or
    * less ends the level.
    */
   public static int fuel;
   public static int maxFuel;
   /**
    * Counted from the map's last layer in loadLevel and decremented on each stomp.
    */
   public static int remainingEnemies;
   /**
    * Number of track tiles in layer 0, compared each frame with trackDone, the count paintTrack
    * has painted. The level ends when they are equal.
    */
   public static int totalTrack;
   public static int trackDone;
   /**
    * 1-based level number. tileSet is (levelNumber - 1) % 4, level 10 gets more time, and level 12
    * is the last.
    */
   public static int levelNumber;
   public static int tileSet;
   public static int lives;
   /**
    * Origin of the countdown clock. It is reset after the level intro text.
    */
   public static long timerStart;
   /**
    * Length of the level in seconds, set by initPlayerStart.
    */
   public static long levelTime;
   public static int timeLeft;
   /**
    * Percent read by drawLoadingBar. showProgress sets it only for one draw and then puts -1 back.
    */
   public static int progressValue = -1;
   public static int textOffsetY;
   /**
    * Set to car + 1 by selectDifficulty, so 2..5. It scales enemy damage and speed and the beam's
    * damage.
    */
   public static int difficulty;
   public static int smartIndex;
   public static boolean[] carsFinished = new boolean[4];
   /**
    * Top-left corner of the view in map pixels. updateCamera eases it toward the player and clamps
    * it to the map.
    */
   public static int cameraX = 0;
   public static int cameraY = 100;
   /**
    * Top of the HUD strip, equal to clipBottom, which is 25 pixels above the bottom of the screen.
    */
   public int hudY;
   public static Sprite[] sprites = new Sprite[MAX_SPRITES];
   /**
    * needsRedraw makes drawHud repaint the strip, the status image and the stars, while hudDirty
    * repaints only the numbers and the fuel bar. drawHud clears both.
    */
   public static boolean needsRedraw = true;
   public static boolean hudDirty = false;
   /**
    * Width of the status image. When it is narrower than the screen, drawHud fills the whole strip
    * first.
    */
   public static int statusWidth;
   /**
    * Height in pixels used by jumpOffset: 32 for a fire jump, 64 for up or back.
    */
   public static int jumpHeight;
   /**
    * Milliseconds after the last direction input during which a jump still carries horizontal
    * motion.
    */
   public static int moveLimit;
   /**
    * Bob slot passed to loadSmartImage and drawPlayer for the player car.
    */
   public static int smartId;
   /**
    * Message box state: the text, its center x, its top y, the ms since it opened, and the ms the
    * opening animation takes.
    */
   public String message;
   public int messageX;
   public int messageY;
   public int messageElapsed;
   public int messageDuration;
   /**
    * Reusable hit box for a tank beam. checkCollisions rebuilds it for each firing tank it checks.
    */
   public Sprite beamSprite;

   /**
    * Body of the game thread. A QuitException that escapes MainLoop ends in destroyApp; other
    * exceptions leave run and end the thread.
    */
   public void run() {
      try {
         this.MainLoop();
      } catch (QuitException quit) {
         try {
            this.destroyApp(true);
         } catch (MIDletStateChangeException e) {
         }
      }
   }

   /**
    * Sets up the canvas, display and texts before th.start, because run uses all of them at once
    * on the new thread.
    */
   public MainPRG() {
      nExec = 0;
      menuItems = new String[6];
      message = "";
      messageDuration = 300;
      beamSprite = new Sprite(0L);
      System.out.println("abc");
      if (canvas == null) {
         iMidlet.midlet = this;
         canvas = new GameCanvas(this);
         display = Display.getDisplay(this);
         texts = new TextResources(canvas);
         th.start();
      }
   }

   /**
    * Only shows the canvas; the game thread is started by the constructor.
    */
   public void startApp() {
      display.setCurrent(canvas);
   }

   /**
    * Pauses the canvas, so the next UpdateScreen with menu checks enters its wait loop, then tells
    * the framework.
    */
   public void pauseApp() {
      canvas.pause();
      notifyPaused();
   }

   public void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
      iMidlet.fxEnd();
   }

   public static void quitApp() {
   }

   public void exitApp() {
      iMidlet.fxEnd();
   }

   /**
    * The argument order differs from canvas.playSound, where the position comes before the loop
    * count. Callers pass -1 loops for the menu music and 1 for effects.
    */
   public void PlaySound(int slot, int loopCount, int soundPos) {
      if (soundEnabled) {
         this.canvas.playSound(slot, soundPos, loopCount);
      }
   }

   /**
    * Drops the tile cache and reinitializes the canvas for full-screen drawing, except on level
    * 12, which keeps the canvas as is. needsRedraw brings the HUD back afterwards. With paused
    * true it also resumes the canvas and switches input to text mode.
    */
   public void SwitchToMenu(boolean paused) {
      if (paused) {
         this.canvas.resume();
         this.canvas.textPauseMode = true;
      }
      this.tileMap.discardCache();
      if (levelNumber != 12) {
         this.canvas.initialize(false, this);
      }
      needsRedraw = true;
   }

   /**
    * Reverse of SwitchToMenu. On normal levels it releases the canvas buffers and gives the tile
    * map its cache back; on level 12 it only reinitializes the canvas if its graphics are gone.
    */
   public void SwitchToGame(boolean resume) {
      if (resume) {
         this.canvas.textPauseMode = false;
         this.canvas.pause();
      }
      if (levelNumber != 12) {
         this.canvas.releaseBuffers();
         this.tileMap.allocateCache(0, 4, 2);
         this.tileMap.bufferValid = true;
      } else if (this.canvas.graphics == null) {
         this.canvas.initialize(false, this);
      }
      needsRedraw = true;
   }

   /**
    * Toggles pause with star, or with back or select unless a text screen is open. While paused,
    * key 1 opens help, key 2 toggles sound and # quits. Returns the pause state so UpdateScreen
    * can keep waiting.
    */
   private boolean handleInput() throws QuitException {
      if (this.canvas.isKeyHeld(Canvas.KEY_STAR) ||
          (!this.canvas.textPauseMode && (isBackPressed() || isSelectPressed()))) {
         // Clearing the key keeps one press from toggling the pause on every frame.
         this.canvas.setKeyState(Canvas.KEY_STAR, false);
         if (this.canvas.paused) {
            this.canvas.resume();
         } else {
            this.canvas.pause();
         }
      }
      if (this.canvas.paused && !this.canvas.textPauseMode) {
         if (this.canvas.isKeyHeld(Canvas.KEY_NUM1)) {
            this.canvas.setKeyState(Canvas.KEY_NUM1, false);
            SwitchToMenu(true);
            // Help runs its own UpdateScreen loop in text mode; the time it takes is added to the
            // canvas's pausedDuration.
            this.canvas.pauseStartTime = this.canvas.elapsedTime();
            showHelp();
            this.canvas.pausedDuration += this.canvas.elapsedTime() - this.canvas.pauseStartTime;
            SwitchToGame(true);
            // Blacks out the screen so the help text does not stay visible until the scene
            // repaints.
            this.canvas.fillRectColor(0, 0, this.canvas.width, this.canvas.height, 0, 0, 0);
            this.canvas.resume();
         }
         if (this.canvas.isKeyHeld(Canvas.KEY_NUM2)) {
            this.canvas.setKeyState(Canvas.KEY_NUM2, false);
            soundEnabled = !soundEnabled;
            UpdateScreen();
         }
         if (this.canvas.isKeyHeld(Canvas.KEY_POUND)) {
            this.canvas.setKeyState(Canvas.KEY_POUND, false);
            // Resumes first so the canvas is not left paused. Inside runGame the exception is
            // caught and leads back to the menu; anywhere else it reaches run and destroyApp.
            this.canvas.resume();
            throw new QuitException();
         }
      }
      return this.canvas.paused;
   }

   /**
    * With checkMenus set, pause keys are handled before presenting the region. While paused, the
    * method blocks in 100 ms sleeps until resumed, then clears keys and forces a full HUD redraw
    * so stale presses and the pause screen do not carry over.
    */
   public void UpdateScreen(int x, int y, int w, int h, boolean checkMenus) throws QuitException {
      canvas.started = checkMenus;
      if (canvas.started) {
         handleInput();
      }
      canvas.repaintRegion(x, y, w, h);
      if (this.canvas.paused && canvas.started) {
         while (handleInput()) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
         }
         this.canvas.clearKeys();
         needsRedraw = true;
      }
   }

   public void UpdateScreen() throws QuitException {
      // Presents the whole screen with pause handling, which is what the game and text loops use
      // each frame.
      UpdateScreen(0, 0, canvas.width, canvas.height, true);
   }

   /**
    * Each action accepts its game action or a number key, and only the test matching action can
    * set acted, so the result is about that one action.
    */
   private boolean isActionPressed(int action, boolean consume) {
      boolean acted = false;
      if (action == ACTION_LEFT && (canvas.gameActionStates[Canvas.LEFT] || canvas.isKeyHeld(Canvas.KEY_NUM4))) {
         acted = true;
      }
      if (action == ACTION_RIGHT && (canvas.gameActionStates[Canvas.RIGHT] || canvas.isKeyHeld(Canvas.KEY_NUM6))) {
         acted = true;
      }
      if (action == ACTION_UP && (canvas.gameActionStates[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2))) {
         acted = true;
      }
      if (action == ACTION_DOWN && (canvas.gameActionStates[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8))) {
         acted = true;
      }
      // Keys -21 and -20 count as fire and back only when GameCanvas.altSoftKeys is true; key -12 quits
      // only when it is false.
      if (action == ACTION_FIRE && (canvas.gameActionStates[Canvas.FIRE] || canvas.isKeyHeld(Canvas.KEY_NUM5)
            || canvas.isKeyHeld(-21) && GameCanvas.altSoftKeys)) {
         acted = true;
      }
      if (action == ACTION_BACK && (canvas.gameActionStates[Canvas.GAME_A] || canvas.isKeyHeld(Canvas.KEY_NUM7)
            || canvas.isKeyHeld(-20) && GameCanvas.altSoftKeys)) {
         acted = true;
      }
      if (action == ACTION_QUIT && canvas.isKeyHeld(-12) && !GameCanvas.altSoftKeys) {
         acted = true;
      }
      // consume clears the press so a single press acts once; other callers see a held key
      // every frame.
      if (acted && consume) {
         canvas.clearKeys();
      }
      return acted;
   }

   /**
    * When the title image in bob 9 is loaded, the bar is the title revealed from the top.
    * Otherwise a 93 by 21 box fills from left to right under a text line.
    */
   public final void drawLoadingBar() {
      int progress = progressValue;
      if (canvas.graphics == null) {
         return;
      }
      canvas.clearScreen();
      canvas.fillRectColor(0, 0, canvas.width, canvas.height, 68, 17, 17);
      if (canvas.bobImages[9] != null) {
         int height = canvas.bobImages[9].getHeight();
         int top = canvas.centerY - height / 2;
         // The clip height is progress percent of the image height, e.g. 40 percent of a 60-pixel
         // title shows the top 24 rows.
         canvas.graphics.setClip(0, top, canvas.width, height * progress / 100);
         drawTitle(canvas.centerY - height / 2);
         canvas.resetClip();
         return;
      }
      int left = canvas.centerX - 47;
      int top = canvas.centerY - 10;
      canvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      canvas.setGray(255);
      canvas.graphics.fillRect(left, top, 93, 21);
      canvas.graphics.setColor(255, 119, 102);
      // A width of progress * 93 / 100, e.g. 60 percent fills 55 pixels.
      canvas.graphics.fillRect(left, top, progress * 93 / 100, 21);
      canvas.setGray(0);
      canvas.graphics.drawRect(left + 1, top + 1, 90, 18);
      String text;
      // Falls back to a fixed string when TextResources returns the marker NULL for text 14.
      if ((text = texts.getText(14)).equals("NULL")) {
         text = "Please Wait";
      }
      canvas.graphics.drawString(text, canvas.centerX, top, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Draws once and presents through repaintRegion instead of UpdateScreen, so no pause or quit
    * keys are read while loading.
    */
   public final void showProgress(int target) {
      progressValue = target;
      if (canvas.graphics != null) {
         drawLoadingBar();
      }
      canvas.repaintRegion(0, 0, canvas.width, canvas.height);
      progressValue = -1;
   }

   private void loadTitleScreen() throws QuitException {
      canvas.loadBob(9, "/pics/title.png");
   }

   /**
    * Replaces bob 55 with a black screen-sized image. demoCar is placed at -100,-100 with negative
    * velocity, outside the area drawScene checks.
    */
   private void createTrailBuffer() {
      canvas.bobImages[55] = Image.createImage(canvas.width, canvas.height);
      trailGraphics = canvas.bobImages[55].getGraphics();
      trailGraphics.setColor(0, 0, 0);
      trailGraphics.fillRect(0, 0, canvas.width, canvas.height);
      demoCar.startTime = canvas.elapsedTime();
      demoCar.lastX = -100;
      demoCar.lastY = -100;
      demoCar.x = demoCar.lastX;
      demoCar.y = demoCar.lastY;
      demoCar.vx = -1;
      demoCar.vy = -1;
      demoCar.setHitBox(0, 0, carFrames[0][2], carFrames[0][3]);
   }

   /**
    * Loads the menu assets in progress steps from 20 to 95: title in 9, music in sound slot 1,
    * message box in 5, car in 25, menu frame pieces in 1 to 3, arrows in 7, and the trail image in
    * 55.
    */
   private void loadResources(boolean fastLoad) throws QuitException {
      loadTitleScreen();
      showProgress(20);
      this.canvas.loadSound(1, "/sound/start", 0);
      showProgress(40);
      this.canvas.loadBob(5, "/pics/info_message.png");
      showProgress(60);
      loadDefaultSmart();
      showProgress(80);
      this.canvas.loadBob(1, "/pics/menu_center.png");
      this.canvas.loadBob(2, "/pics/menu_up.png");
      this.canvas.loadBob(3, "/pics/menu_down.png");
      this.canvas.loadBob(7, "/pics/double_arrow.png");
      showProgress(90);
      createTrailBuffer();
      showProgress(95);
   }

   /**
    * Drops trailGraphics before freeing every bob slot, including 55 which it draws into, then
    * closes the music player in slot 1.
    */
   private void unloadResources() {
      trailGraphics = null;
      System.gc();
      for (int i = 0; i < canvas.bobImages.length; i++) {
         canvas.freeBob(i);
      }
      this.canvas.closePlayer(1);
      System.gc();
   }

   /**
    * Every car loads the same smart.png into the given slot.
    */
   private void loadSmartImage(int index, int smartNumber) {
      this.canvas.loadBob(index, "/pics/smart.png");
   }

   private void loadDefaultSmart() {
      loadSmartImage(25, 0);
   }

   /**
    * Loads sound slots 2 to 7 and the level's bob slots: 15 status image, 56 digits, 5 message
    * box, 8 star icons, 32 marks over hit enemies, and 41 to 43 for the bike, police car and tank,
    * matching the bob ids spawnEnemy uses.
    */
   private void loadLevelResources() throws QuitException {
      this.canvas.loadSound(2, "/sound/levelstart", 0);
      this.canvas.loadSound(3, "/sound/levelend", 0);
      this.canvas.loadSound(4, "/sound/endgame", 0);
      this.canvas.loadSound(5, "/sound/enemy_death", 0);
      this.canvas.loadSound(6, "/sound/chara_hit", 0);
      this.canvas.loadSound(7, "/sound/secret", 0);
      showProgress(10);
      this.canvas.loadBob(15, "/pics/status_screen.png");
      // Read right after loading. drawHud compares it with the screen width.
      statusWidth = this.canvas.bobImages[15].getWidth();
      this.canvas.loadBob(56, "/pics/numbers.png");
      showProgress(20);
      loadSmartImage(smartId, smartIndex - 1);
      this.canvas.loadBob(5, "/pics/info_message.png");
      this.canvas.loadBob(8, "/pics/extra.png");
      this.canvas.loadBob(32, "/pics/stars.png");
      showProgress(50);
      this.canvas.loadBob(41, "/pics/biker.png");
      this.canvas.loadBob(42, "/pics/police.png");
      this.canvas.loadBob(43, "/pics/tank.png");
   }

   /**
    * Releases the tile map and frees every bob slot; after this, loadResources or
    * loadLevelResources must run before drawing again.
    */
   private void releaseLevel() {
      if (this.tileMap != null) {
         this.tileMap.release();
         this.tileMap = null;
      }
      for (int i = 0; i < this.canvas.bobImages.length; i++) {
         this.canvas.freeBob(i);
      }
      System.gc();
   }

   /**
    * The game view is the screen minus a 25-pixel HUD strip at the bottom, set through the canvas
    * clip fields. Every pool sprite is created here with the current clock.
    */
   private void initGame() throws QuitException {
      this.canvas.initCosTable();
      this.canvas.initialize(true, this);
      this.canvas.loadResourceIndex("/images");
      this.canvas.clearScreen();
      this.canvas.clipX = 0;
      this.canvas.clipY = 0;
      this.canvas.clipRight = this.canvas.width;
      this.canvas.clipBottom = this.canvas.height - 25;
      hudY = this.canvas.clipBottom;
      moveLimit = 500;
      // Needs the graphics set up by canvas.initialize above.
      lineHeight = this.canvas.graphics.getFont().getHeight();
      showProgress(95);
      long f = canvas.elapsedTime();
      for (int i = 0; i < MAX_SPRITES; i++) {
         sprites[i] = new Sprite(f);
      }
   }

   /**
    * Converts map coordinates to screen coordinates: shifts by the view's clip origin and
    * subtracts the camera.
    */
   public final int toScreenX(int x) {
      return x + this.canvas.clipX - cameraX;
   }

   public final int toScreenY(int y) {
      return y + this.canvas.clipY - cameraY;
   }

   /**
    * Compares the sprite's hit box, in camera space, with the view size. E.g. a hit box of -12..12
    * at x = 100 with cameraX = 120 gives a right border of -8, so the sprite is not visible.
    */
   private boolean isVisible(Sprite a) {
      int leftBorder = a.x + a.hitLeft - cameraX;
      int rightBorder = a.x + a.hitRight - cameraX;
      int topBorder = a.y + a.hitTop - cameraY;
      int bottomBorder = a.y + a.hitBottom - cameraY;
      return (rightBorder >= 0 && bottomBorder >= 0 &&
              leftBorder <= this.canvas.clipRight - this.canvas.clipX &&
              topBorder <= this.canvas.clipBottom - this.canvas.clipY);
   }

   /**
    * Shows frame 1 when the tank stands still outside the firing state, and frame 0 or 2 by
    * direction when it drives, fires or moves while hit. While driving it bobs one pixel every 500
    * ms. Other states pass -1.
    */
   private void drawTank(Sprite e, long f) {
      int animation = -1;
      int q = 0;
      if ((e.state & 0x250) != 0) {
         if (e.lastX == e.x && e.state != 64) {
            animation = 1;
         } else {
            animation = 0;
            if (e.vx < 0) {
               animation += 2;
            }
            if (e.state == 16) {
               q = -(int) (f / 500L % 2L);
            }
         }
      }
      int x = toScreenX(e.x) - 20;
      int y = toScreenY(e.y) - 16 + q;
      int k;
      // firing: draw the beam between 2 and 4 seconds after the state started
      if (e.state == 64 && (k = (int) (f - e.startTime)) > 2000 && k < 4000) {
         // Rebased so k runs 0..2000 over the beam's two seconds. The size grows one pixel per 100
         // ms up to 5 and loses a pixel on odd tenths, e.g. k = 750 gives size 5 and width 4.
         k -= 2000;
         this.canvas.resetClip();
         this.canvas.applyClip();
         // The red level pulses as abs(cosValue) of k / 10 degrees, plus 50.
         this.canvas.graphics.setColor(this.canvas.abs(this.canvas.cosValue(k / 10 % 360)) + 50, 0, 0);
         int beamSize;
         if ((beamSize = k / 100) > 5) {
            beamSize = 5;
         }
         int width = beamSize - k / 100 % 2;
         // Facing right, the beam runs from 40 pixels right of the frame to clipRight; facing
         // left, it runs from clipX to the frame's left edge.
         if (e.vx > 0) {
            this.canvas.graphics.fillRect(x + 40, y + 5 - width / 2, this.canvas.clipRight - x - 40, width);
         } else {
            this.canvas.graphics.fillRect(this.canvas.clipX, y + 5 - width / 2, x - this.canvas.clipX, width);
         }
      }
      this.canvas.drawBobFromFrame(e.bobId, x, y, animation, tankFrames, 1);
   }

   /**
    * Shows frame 1 when the car did not move since its last update, otherwise 0 or 2 by direction,
    * in the driving and hit states. Other states pass -1.
    */
   private void drawCar(Sprite e, long f) {
      int animation = -1;
      int q = 0;
      if ((e.state & 0x210) != 0) {
         if (e.lastX == e.x) {
            animation = 1;
         } else {
            animation = 0;
            if (e.vx < 0) {
               animation += 2;
            }
         }
         // f / 500 % 2 alternates between 0 and 1 every half second, so the car is lifted one
         // pixel on every other half second.
         q = -(int) (f / 500L % 2L);
      }
      this.canvas.drawBobFromFrame(e.bobId, toScreenX(e.x) - 12,
                               toScreenY(e.y) - 16 + q,
                               animation, policeFrames, 1);
   }

   /**
    * Jumping (32) and falling (128) use frame 1 or 3 by direction. Driving or hit states use 0 or
    * 2 and bob one pixel; any other state passes -1.
    */
   private void drawBike(Sprite e, long f) {
      int animation = -1;
      int q = 0;
      if (e.state == 32 || e.state == 128) {
         if (e.vx > 0) {
            animation = 1;
         } else {
            animation = 3;
         }
      }
      if ((e.state & 0x210) != 0) {
         animation = 0;
         if (e.vx < 0) {
            animation += 2;
         }
         q = -(int) (f / 500L % 2L);
      }
      this.canvas.drawBobFromFrame(e.bobId, toScreenX(e.x) - 12,
                               toScreenY(e.y) - 19 + q,
                               animation, bikeFrames, 1);
   }

   /**
    * Only bikes (kind 2) jump, and only when canvas.nextRandom(4) returns 0 at a range end. Every
    * 8-pixel step up to 56 pixels ahead must pass canStand with the driveable test skipped, so
    * only walls above the path stop the jump. The bike then enters state 32 with its range limited
    * to 64 pixels past the takeoff.
    */
   private boolean tryBikeJump(Sprite e) {
      if (e.kind != 2) {
         return false;
      }
      int dx = this.canvas.sign(e.vx) * 8;
      if (this.canvas.nextRandom(4) == 0) {
         boolean jump = true;
         for (int k = dx; this.canvas.abs(k) < 64; k += dx) {
            jump &= canStand(e.x + k, e.y, true);
         }
         if (jump) {
            e.state = 32;
            updateBounds(e, true);
            // Caps the range recomputed by updateBounds so the jump covers at most 64 pixels.
            if (e.vx > 0 && e.maxX > e.x + 64) {
               e.maxX = e.x + 64;
            }
            if (e.vx < 0 && e.minX < e.x - 64) {
               e.minX = e.x - 64;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Scans down in 16-pixel steps from one tile below the sprite until a driveable tile or the
    * bottom of the map. E.g. s.y = 32 with a driveable tile at 80 checks 48, 64 and 80, stops with
    * y = 96, and sets groundY to 80 - hitBottom.
    */
   private void placeOnGround(Sprite s) {
      int y = s.y + 16;
      boolean stop = true;
      while (y < this.tileMap.mapHeight * 16 && stop) {
         stop = !isDriveable(this.tileMap.getTile(s.x, y, 0));
         y += 16;
      }
      s.groundY = y - 16 - s.hitBottom;
   }

   /**
    * First tries to stand on the current row, then one tile up. Standing returns to driving state
    * 16 on a tile boundary with a new range, and only the first case also resets the speed to ±40.
    * Otherwise the sprite falls: state 128, horizontal speed cut to a tenth, vy 64, and groundY
    * found below.
    */
   private void landSprite(Sprite e) {
      if (canStand(e.x, e.y, false)) {
         e.state = 16;
         e.y = floorTo16(e.y);
         e.vx = this.canvas.sign(e.vx) * 40;
         e.vy = 0;
         updateBounds(e, false);
         return;
      }
      if (canStand(e.x, e.y - 16, false)) {
         e.state = 16;
         e.y = floorTo16(e.y - 16);
         updateBounds(e, false);
         return;
      }
      e.state = 128;
      e.vx /= 10;
      e.vy = 64;
      placeOnGround(e);
   }

   /**
    * Only tanks (kind 4) fire, at least 1000 ms after their last state change. The player must be
    * within 32 pixels vertically and ahead of the tank in its driving direction, and the tank must
    * be on screen.
    */
   private boolean startFiring(Sprite c, long f) {
      if (c.kind != 4) {
         return false;
      }
      if (f - c.startTime >= 1000L && c.state != 64) {
         if (this.canvas.abs(c.y - playerY) < 32 &&
             (c.vx < 0 && c.x - playerX > 0 || c.vx > 0 && c.x - playerX < 0) &&
             isVisible(c)) {
            c.state = 64;
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Advances one enemy per frame: handles the firing state, range ends (turn, jump or land), the
    * hit bounce and falling landings, then draws the enemy when visible. restartClock collects
    * every state change so that e.setState runs once with the frame time, after drawing has used
    * the old start time.
    */
   private void updateSprite(Sprite e, long f) {
      boolean restartClock = false;
      // A firing tank is not moved by update, and after 4000 ms it returns to driving.
      if (e.state == 64) {
         if (f - e.startTime > 4000L) {
            e.state = 16;
            restartClock = true;
         }
      } else {
         e.update(f);
      }
      if (e.state == 16 || e.state == 32) {
         if (e.state == 32) {
            long d = f - e.startTime;
            // Jump arc over 1600 ms with angles from 270 to 450 degrees. Reading cosValue as
            // hundredths, the height reaches 32 pixels at 800 ms and is back at lastY at 1600 ms.
            e.y = e.lastY - this.canvas.cosValue((int) ((d * 180L / 1600L + 270L) % 360L)) * 32 / 100;
         }
         if (e.vx > 0) {
            // At the end of its range the sprite is put back on the edge and on its row before
            // deciding to turn, jump or land.
            if (e.x > e.maxX) {
               e.lastX = e.maxX;
               e.x = e.lastX;
               e.y = e.lastY;
               if (e.state == 16) {
                  if (!tryBikeJump(e)) {
                     e.vx *= -1;
                  }
               } else if (e.state == 32) {
                  landSprite(e);
               }
               restartClock = true;
            } else if (startFiring(e, f)) {
               restartClock = true;
            }
         } else if (e.x < e.minX) {
            e.lastX = e.minX;
            e.x = e.lastX;
            e.y = e.lastY;
            if (e.state == 16) {
               if (!tryBikeJump(e)) {
                  e.vx *= -1;
               }
            } else if (e.state == 32) {
               landSprite(e);
            }
            restartClock = true;
         } else if (startFiring(e, f)) {
            restartClock = true;
         }
      }
      // 0x200: sprite was hit and bounces
      if ((e.state & 0x200) != 0) {
         long d;
         if ((d = f - e.startTime) < 6400L) {
            // Hit bounce: d * 180 / 800 % 180 repeats every 800 ms, giving hops of up to 16
            // pixels, for 6400 ms, which is eight hops.
            e.y = e.lastY - this.canvas.cosValue((int) (d * 180L / 800L % 180L + 270L) % 360) * 16 / 100;
         } else {
            // After the bounce, a sprite that was jumping or falling (0xa0) drops the jump bit and
            // falls to the ground. One that was on the ground gets back ten times its speed,
            // undoing the stomp's division.
            e.state &= ~0x200;
            if ((e.state & 0xa0) != 0) {
               if ((e.state & 0x20) != 0) {
                  e.state &= ~0x20;
                  e.vx /= 10;
               }
               e.state |= 0x80;
               e.vy = 64;
               placeOnGround(e);
            } else {
               e.vx *= 10;
            }
            restartClock = true;
         }
      }
      // A falling sprite lands once it passes groundY, placed exactly on it.
      if (e.state == 128 && e.y > e.groundY) {
         e.lastY = e.groundY;
         e.y = e.lastY;
         landSprite(e);
         restartClock = true;
      }
      if (isVisible(e)) {
         // Over a hit enemy, bob 32 is shown for the first 5600 ms, switching between two cells
         // every 500 ms.
         if ((e.state & 0x200) != 0 && f - e.startTime < 5600L) {
            this.canvas.drawBobCell(32, toScreenX(e.x) - 8, toScreenY(e.y) - 32,
                                (int) (f / 500L % 2L), 14, 1);
         }
         if (e.kind == 1) {
            drawCar(e, f);
         }
         if (e.kind == 2) {
            drawBike(e, f);
         }
         if (e.kind == 4) {
            drawTank(e, f);
         }
      }
      if (restartClock) {
         e.setState(f, e.state);
      }
   }

   /**
    * Stars blink: value flips sign on every visible frame, and only positive frames draw, with the
    * clip narrowed to the star's own column of the extra image. E.g. star 3 has index 2, a clip 3
    * pixels wide, and the image drawn 11 pixels left.
    */
   private void updateStar(Sprite s, long f) {
      s.update(f);
      int screenX = this.toScreenX(s.x) - 9;
      int screenY = this.toScreenY(s.y) - 19;
      if (isVisible(s) && (s.kind & 0xf000000) != 0) {
         if (s.value > 0) {
            int index = (s.kind >> 24) - 1;
            this.canvas.graphics.setClip(screenX, 0, starX[index + 1] - starX[index], this.canvas.height);
            this.canvas.drawBob(s.bobId, screenX - starX[index], screenY, 1);
         }
         s.value *= -1;
      }
   }

   /**
    * Kind 0 marks a free slot. Kinds 1, 2, 4 and 16 go through updateSprite, and kinds with bits
    * in 0xf000000 are stars.
    */
   private void updateSprites(long f) {
      for (int i = 0; i < MAX_SPRITES; i++) {
         Sprite e;
         if ((e = sprites[i]).kind != 0) {
            if (e.kind == 1 || e.kind == 2 || e.kind == 4 || e.kind == 16) {
               updateSprite(e, f);
            }
            if ((e.kind & 0xf000000) != 0) {
               updateStar(e, f);
            }
         }
      }
   }

   /**
    * Uses frame 2 while jumping or falling, and frame 0 otherwise, except for the start frame
    * below. During the cooldown every second frame is skipped.
    */
   private void drawPlayer(long f) {
      int animation = 0;
      int dir = direction;
      if ((playerFlags & 0x100) != 0) {
         animation = 0;
      }
      // The cooldown ends 2000 ms after the last crash.
      if (f - lastCrashTime > 2000L) {
         collisionCooldown = false;
      }
      if (collisionCooldown) {
         blinkState *= -1;
         if (blinkState < 0) {
            return;
         }
      }
      if ((playerFlags & 0xa0) != 0) {
         animation = 2;
      }
      if (((playerFlags & 0x10) != 0 || playerFlags == 0) && animation == 0) {
         animation = 0;
         // During the first 300 ms of a move started from neither jumping nor falling, or after a
         // stomp, the car shows frame 1 facing the opposite way.
         if (f - moveStartTime < 300L && playerFlags != 0 &&
             ((lastPlayerFlags & 0xa0) == 0 || justStomped)) {
            animation = 1;
            if (direction == 2) {
               dir = 0;
            } else {
               dir = 2;
            }
         }
      }
      int screenX = toScreenX(playerX) - 12;
      int screenY = toScreenY(playerY) - 16;
      this.canvas.drawBobFromFrame(smartId, screenX, screenY, animation, carFrames, dir | 1);
   }

   public void UpdateFreeMem() {
   }

   /**
    * Paints the background, then tile layer 0 at the camera position.
    */
   private void updateWorld(long f) {
      this.tileMap.drawBackground();
      this.tileMap.paintView(cameraX, cameraY, 0, f);
   }

   /**
    * Darkens the view with horizontal lines every cellSize pixels. With skipClip the whole screen
    * is covered; otherwise only the game view.
    */
   private void drawGrid(int cellSize, int r, int g, int b, boolean skipClip) {
      int left, right, top, bottom;
      if (skipClip) {
         left = 0;
         right = this.canvas.width;
         top = 0;
         bottom = this.canvas.height;
      } else {
         left = this.canvas.clipX;
         right = this.canvas.clipRight;
         top = this.canvas.clipY;
         bottom = this.canvas.clipBottom;
      }
      if (cellSize < 1) {
         cellSize = 1;
      }
      this.canvas.graphics.setColor(r, g, b);
      if (cellSize == 1) {
         // A cellSize of 1 becomes a 2-pixel mesh, with vertical lines added to the horizontal
         // ones.
         cellSize = 2;
         for (int x = left; x < right; x += 2) {
            this.canvas.graphics.drawLine(x, top, x, bottom);
         }
      }
      for (int y = top; y < bottom; y += cellSize) {
         this.canvas.graphics.drawLine(left, y, right, y);
      }
   }

   /**
    * Renders one frame: world, enemies (updateSprites also moves them), player, then the HUD when
    * flagged. Exceptions from the world drawing are ignored. Bit 0 of level overlays a 2-pixel
    * grid, as used by waitFrames.
    */
   public final void drawSceneBody(int level) {
      long f = canvas.elapsedTime();
      try {
         updateWorld(f);
      } catch (Exception e) {
      }
      if ((level & 1) != 0) {
         drawGrid(2, 0, 0, 0, true);
      }
      this.canvas.graphics.setColor(255, 0, 0);
      updateSprites(f);
      drawPlayer(f);
      this.canvas.resetClip();
      if ((playerFlags & 0x100) != 0) {
         // At level over, the grid narrows from 7 pixels to 1 over the 3000 ms before playLevel
         // ends the level. Later values are clamped to 1 by drawGrid.
         drawGrid(7 - (int) (f - moveStartTime) * 7 / 3000, 0, 0, 0, false);
      }
      if (needsRedraw || hudDirty) {
         drawHud(needsRedraw, f);
      }
   }

   /**
    * Opens the message box from its center. During the first messageDuration ms, two clipped
    * halves of bob 5 grow outward; e.g. at 150 of 300 ms a 120-pixel box shows 30 pixels on each
    * side of messageX.
    */
   public final void drawMessage() {
      this.canvas.graphics.setFont(this.canvas.font);
      int width = this.canvas.bobImages[5].getWidth() / 2;
      if (messageElapsed < messageDuration) {
         int curWidth;
         if ((curWidth = width * messageElapsed / messageDuration) > width) {
            curWidth = width;
         }
         this.canvas.graphics.setClip(messageX - curWidth, 0, curWidth, this.canvas.height + 1);
         this.canvas.drawBob(5, messageX - curWidth, messageY, 0);
         this.canvas.graphics.setClip(messageX, 0, curWidth, this.canvas.height + 1);
         // Draws from the image's right half: an offset of -2 * width + curWidth keeps that half's
         // right edge at messageX + curWidth.
         this.canvas.drawBob(5, messageX - width * 2 + curWidth, messageY, 0);
         this.canvas.graphics.setClip(messageX - curWidth, 0, curWidth * 2, this.canvas.height + 1);
         this.canvas.setGray(0);
         this.canvas.drawCenteredText(0, messageX, messageY + 6, message);
         this.canvas.resetClip();
         return;
      }
      this.canvas.drawBob(5, messageX - width, messageY, 0);
      this.canvas.setGray(0);
      this.canvas.drawCenteredText(0, messageX, messageY + 6, message);
   }

   /**
    * Blocking message loop that redraws and presents each frame until begin + messageDuration ms
    * pass. With requirePress false, fire or back after the opening ends it early and it returns
    * true; with true, keys are ignored and it returns false.
    */
   public final boolean showText(String text, int x, int y, int begin, boolean requirePress)
      throws QuitException {
      boolean pressed = false;
      System.out.println(text);
      this.message = text;
      messageX = x;
      // y is the box center, and the stored value is its top.
      messageY = y - this.canvas.bobImages[5].getHeight() / 2;
      long lastTime = this.canvas.elapsedTime();
      do {
         messageElapsed = (int) (this.canvas.elapsedTime() - lastTime);
         if (this.canvas.graphics != null) {
            drawMessage();
         }
         UpdateScreen();
         if (!requirePress && messageElapsed > messageDuration) {
            if (isActionPressed(ACTION_FIRE, true)) {
               pressed = true;
            }
            if (isActionPressed(ACTION_BACK, true)) {
               pressed = true;
            }
         }
      } while (!pressed && messageElapsed < begin + messageDuration);
      this.message = "";
      return pressed;
   }

   public final boolean showTextTimedAt(String text, int x, int y, int begin) throws QuitException {
      return showText(text, x, y, begin, false);
   }

   public final boolean showTextCentered(String text, int begin, boolean requirePress)
      throws QuitException {
      return showText(text, this.canvas.centerX, this.canvas.centerY, begin, requirePress);
   }

   /**
    * Passes requirePress true, which in showText means keys are ignored and the full time always
    * runs.
    */
   public final boolean showTextCenteredTimed(String text, int begin) throws QuitException {
      return showText(text, this.canvas.centerX, this.canvas.centerY, begin, true);
   }

   /**
    * Up and down wrap the selection and are consumed per press. Left and right are read while
    * held, turning the demo car 10 degrees per frame with the heading kept in 0..359.
    */
   public final void handleMenuInput() {
      boolean rotate = false;
      if (isActionPressed(ACTION_DOWN, true)) {
         if (selectedIndex + 1 < menuCount) {
            selectedIndex++;
         } else {
            selectedIndex = 0;
         }
      }
      if (isActionPressed(ACTION_UP, true)) {
         if (selectedIndex > 0) {
            selectedIndex--;
         } else {
            selectedIndex = menuCount - 1;
         }
      }
      if (isActionPressed(ACTION_LEFT, false)) {
         demoCar.value += 10;
         if (demoCar.value >= 360) {
            demoCar.value -= 360;
         }
         rotate = true;
      }
      if (isActionPressed(ACTION_RIGHT, false)) {
         demoCar.value -= 10;
         if (demoCar.value < 0) {
            demoCar.value += 360;
         }
         rotate = true;
      }
      // Restarts the car's motion from where it is now, with startTime 50 ms back, so the new
      // velocity applies from this point.
      if (rotate) {
         long f = this.canvas.elapsedTime();
         demoCar.lastX = demoCar.x;
         demoCar.lastY = demoCar.y;
         demoCar.startTime = f - 50L;
         updatePlayerVelocity();
      }
   }

   /**
    * Pixels covered in dt ms at speed pixels per second, e.g. 250 ms at 60 gives 15.
    */
   public final int distance(long dt, int speed) {
      return (int) dt * speed / 1000;
   }

   public final int jumpOffset(long dt) {
      // Arc for a jump: cos of 270..450 degrees rises to the peak at 400 ms (half of 800) and
      // returns to 0 at 800 ms, scaled by jumpHeight percent assuming cosValue returns hundredths.
      // After 800 ms it drops linearly: at 1000 ms with jumpHeight 64 the result is -200*64/200 =
      // -64.
      if (dt < 800L) {
         return this.canvas.cosValue((int) ((dt * 180L / 800L + 270L) % 360L)) * jumpHeight / 100;
      }
      return (int) (800L - dt) * jumpHeight / 200;
   }

   /**
    * Types 3 and 4 are also track, and paintTrack turns them into 12 and 13, so painted track
    * stays driveable.
    */
   private boolean isDriveable(int type) {
      if (type == 1 || type == 2 || type == 3 || type == 4
          || (type == 5 && tileSet != 0) || type == 12 || type == 13) {
         return true;
      }
      return false;
   }

   /**
    * Type 8 blocks sideways motion in isBlocked and, in canStand, standing directly under it.
    */
   private boolean isWall(int type) {
      if (type == 8) {
         return true;
      }
      return false;
   }

   private boolean isTrack(int tile) {
      if (tile == 3 || tile == 4) {
         return true;
      }
      return false;
   }

   /**
    * Walks from prevX/prevY to the player position in steps of 1 percent, testing each point
    * shifted by dx. E.g. from 100 to 150, a first block at k = 40 ends with k = 39 and the player
    * at 119, the last free point.
    */
   private void slidePlayer(int dx) {
      int k;
      boolean stop = false;
      for (k = 0; k < 100 && !stop; k++) {
         if (isBlocked((prevX * (100 - k) + playerX * k) / 100 + dx,
                       (prevY * (100 - k) + playerY * k) / 100)) {
            // Backs up one step, and past the loop's k++, so the final position is the last
            // unblocked one; a first-step hit leaves k at 0 and the player at the previous position.
            k -= (k > 0) ? 2 : 1;
            stop = true;
         }
      }
      int newX = (prevX * (100 - k) + playerX * k) / 100;
      int newY = (prevY * (100 - k) + playerY * k) / 100;
      playerX = newX;
      playerY = newY;
   }

   /**
    * Checks for a wall at two heights of the car: 5 and 28 pixels above its bottom.
    */
   private boolean isBlocked(int x, int y) {
      int bottom = this.tileMap.getTile(x, y - 5, 0);
      int top = this.tileMap.getTile(x, y - 28, 0);
      if (!isWall(bottom) && !isWall(top)) {
         return false;
      }
      return true;
   }

   private void adjustY(int length) {
      playerY = anchorY - length;
   }

   /**
    * Places the player dx pixels from anchorX in the facing direction. First it probes in 16-pixel
    * steps back from the target with a 10-pixel lead, e.g. dx = 40 probes 50, 34 and 18. A wall
    * stops the moving flag and slides the player back to the last free point.
    */
   private void moveToward(int dx) {
      int dir;
      if (direction == 2) {
         dir = -1;
      } else {
         dir = 1;
      }
      boolean collided = false;
      for (int k = 0; dx - k > 0; k += 16) {
         if (isBlocked(anchorX + dir * (10 + dx - k), playerY)) {
            playerFlags &= ~0x10;
            collided = true;
         }
      }
      playerX = anchorX + dir * dx;
      if (collided) {
         slidePlayer(dir * 10);
      }
   }

   private int floorTo16(int x) {
      // Rounds down to a tile boundary for non-negative values. Java division truncates, so -8
      // gives 0.
      return x / 16 * 16;
   }

   /**
    * The ground at y must be driveable unless includeWaterBlocks is true, and the tile just above
    * must not be a wall.
    */
   private boolean canStand(int x, int y, boolean includeWaterBlocks) {
      boolean allow = true;
      if (!includeWaterBlocks && !isDriveable(this.tileMap.getTile(x, y, 0))) {
         allow = false;
      }
      if (isWall(this.tileMap.getTile(x, y - 16, 0))) {
         allow = false;
      }
      return allow;
   }

   /**
    * Scans right and left in 16-pixel steps while canStand holds, and places maxX and minX inside
    * the first failing tile, corrected by the hit box. E.g. x = 100, hitRight 12, first failing
    * tile at 148: the loop ends at 164, floors to 160, and maxX = 160 - 8 - 12 = 140.
    */
   private void updateBounds(Sprite enemy, boolean jumpInWater) {
      int x = enemy.x + 16;
      boolean stop = true;
      while (x < this.tileMap.mapWidth * 16 && stop) {
         stop = canStand(x, enemy.y, jumpInWater);
         x += 16;
      }
      enemy.maxX = floorTo16(x) - 8 - enemy.hitRight;

      x = enemy.x - 16;
      stop = true;
      while (x >= 0 && stop) {
         stop = canStand(x, enemy.y, jumpInWater);
         x -= 16;
      }
      // The mirror case: from x = 100 with hitLeft -12 and a first failing tile at 52, the loop
      // ends at 36, floors to 32, and minX = 32 + 24 + 12 = 68.
      enemy.minX = floorTo16(x) + 24 - enemy.hitLeft;
   }

   /**
    * Takes the first free slot. Vehicles are placed one tile lower than the marker, get state 16,
    * and get a range from updateBounds. Stars keep the marker position and state 0.
    */
   private void spawnEnemy(int elementType, int x, int y) {
      for (int i = 0; i < MAX_SPRITES; i++) {
         Sprite e;
         if ((e = sprites[i]).kind == 0) {
            if (elementType == 1) {
               e.setHitBox(-12, -21, 12, 0);
               // Car and bike use difficulty+3 as the damage argument; the tank uses double that
               // and double the speed.
               int damage = difficulty + 3;
               int speed = difficulty;
               e.state = 16;
               e.init(elementType, x, y + 16, -20, 0, 42, damage, speed, canvas.elapsedTime());
               updateBounds(e, false);
            }
            if (elementType == 2) {
               e.setHitBox(-12, -24, 12, 0);
               int damage = difficulty + 3;
               int speed = difficulty;
               e.state = 16;
               e.init(elementType, x, y + 16, -40, 0, 41, damage, speed, canvas.elapsedTime());
               updateBounds(e, false);
            }
            if (elementType == 4) {
               e.setHitBox(-20, -21, 20, 0);
               int damage = (difficulty + 3) * 2;
               int speed = difficulty * 2;
               e.state = 16;
               e.init(elementType, x, y + 16, -20, 0, 43, damage, speed, canvas.elapsedTime());
               updateBounds(e, false);
            }
            if ((elementType & 0xf000000) != 0) {
               e.init(elementType, x, y, 0, 0, 8, 1, 1, canvas.elapsedTime());
               e.setHitBox(-8, -16, 8, 0);
               e.state = 0;
            }
            return;
         }
      }
   }

   /**
    * Samples the player's row every 16 pixels between anchorX and playerX, widened by 8 pixels
    * each way, and turns each track tile into type + 9. The painted types no longer pass isTrack,
    * so each tile is counted once.
    */
   private void paintTrack() {
      int min, max;
      if (anchorX > playerX) {
         max = anchorX;
         min = playerX;
      } else {
         min = anchorX;
         max = playerX;
      }
      max += 8;
      min -= 8;
      for (int x = min; x < max; x += 16) {
         int obj = this.tileMap.getTile(x, playerY, 0);
         if (isTrack(obj)) {
            this.tileMap.setTile(obj + 9, x, playerY, 0);
            trackDone++;
         }
      }
   }

   /**
    * Runs one player step: keys start jumps or direction changes, the rising arc advances, a fall
    * starts when no ground is under the car, track is painted, and falling resolves into a
    * landing. Collisions come last. When nothing set changed, the state resets to plain driving
    * from the current spot, so the car keeps driving in its direction.
    */
   private void updatePlayer() {
      long f = this.canvas.elapsedTime();
      boolean changed = false;
      boolean speedChanged = false;
      int oldInput = playerFlags;
      // Fire starts a low jump (32), only when the car is neither jumping nor falling.
      if (isActionPressed(ACTION_FIRE, false) && (playerFlags & 0xa0) == 0) {
         jumpHeight = 32;
         speedChanged = true;
         changed = true;
      }
      if ((playerFlags & 0xa0) == 0) {
         // Holding the direction, or already moving that way, continues the move at 60 pixels per
         // second from moveStartTime. Pressing the other direction restarts the move from here.
         if (isActionPressed(ACTION_LEFT, false) || direction == 2 && (playerFlags & 0x10) != 0) {
            if ((playerFlags & 0x10) != 0 && direction == 2) {
               moveToward(distance(f - moveStartTime, 60));
            } else {
               direction = 2;
               playerFlags = 16;
               moveStartTime = f;
               anchorX = playerX;
            }
            lastMoveTime = f;
            idleFrames = 0L;
            changed = true;
         }
         if (isActionPressed(ACTION_RIGHT, false) || direction == 0 && (playerFlags & 0x10) != 0) {
            if ((playerFlags & 0x10) != 0 && direction == 0) {
               moveToward(distance(f - moveStartTime, 60));
            } else {
               direction = 0;
               playerFlags = 16;
               moveStartTime = f;
               anchorX = playerX;
            }
            lastMoveTime = f;
            idleFrames = 0L;
            changed = true;
         }
      }
      // Up is consumed per press, while back is read as held. Either starts a high jump (64) on
      // the ground.
      if ((isActionPressed(ACTION_UP, true) || isActionPressed(ACTION_BACK, false)) &&
          (playerFlags & 0xa0) == 0) {
         jumpHeight = 64;
         speedChanged = true;
         changed = true;
      }
      if (isActionPressed(ACTION_DOWN, false)) {
         changed = true;
      }
      idleFrames += 1L;
      // A new jump keeps horizontal motion when a direction was active within moveLimit ms or
      // within the last 5 frames.
      if (speedChanged && !justStomped) {
         if ((playerFlags & 0xa0) == 0) {
            playerFlags |= 0x20;
            if (f - lastMoveTime < moveLimit || idleFrames < 5L) {
               playerFlags |= 0x10;
            }
            moveStartTime = f;
            anchorX = playerX;
            anchorY = playerY;
         }
         changed = true;
      }
      // Bit 0x20 AND (~playerFlags | ~0x80): true only while jumping and not yet falling, so the
      // rising arc stops once 0x80 is set.
      if ((playerFlags & 0x20 & (~playerFlags | 0xffffff7f)) != 0) {
         long dt;
         // The rising phase is the first 400 ms of jumpOffset's 800 ms arc. After that the falling
         // bit takes over and the falling block computes the rest of the arc.
         if ((dt = f - moveStartTime) < 400L) {
            adjustY(jumpOffset(dt));
            if ((playerFlags & 0x10) != 0) {
               moveToward(distance(dt, 60));
            }
            changed = true;
         } else {
            playerFlags |= 0x80;
         }
      }
      // When no driveable tile is under the car's 24-pixel footprint, a fall starts as if 800 ms
      // into jumpOffset, so it drops at the linear rate at once.
      if (!isGround(playerX, playerY, 24) && (playerFlags & 0xa0) == 0) {
         playerFlags |= 0x80;
         anchorX = playerX;
         anchorY = playerY;
         moveStartTime = f - 800L;
         changed = true;
      }
      // The second test is always false because of the mask 0; only the moving bit paints
      // track.
      if ((playerFlags & 0x10) != 0 || (playerFlags & 0) != 0) {
         paintTrack();
      }
      if ((playerFlags & 0x80) != 0) {
         long dt = f - moveStartTime;
         int lengthToFall = jumpOffset(dt);
         playerY = anchorY - lengthToFall;
         if ((playerFlags & 0x10) != 0 && dt < 800L) {
            int offset;
            // A jump measures horizontal distance from its start. The offset otherwise removes the
            // 800 ms head start a fall from an edge gets.
            if ((playerFlags & 0x20) != 0) {
               offset = 0;
            } else {
               offset = 800;
            }
            moveToward(distance(dt - offset, 60));
         }
         int k;
         if ((playerFlags & 0x20) != 0) {
            k = -jumpHeight;
         } else {
            k = 0;
         }
         // Finds the first ground row below the anchor in 16-pixel steps, starting at the jump's
         // peak for jumps. E.g. a 32 jump from flat ground tries -32, -16, then 0, and lands once
         // jumpOffset reaches 0 or below.
         while (!isGround(playerX, anchorY + k, 24)) {
            k += 16;
         }
         if (-lengthToFall >= k) {
            // k / 16 * 16 puts the landing on a tile row.
            playerY = anchorY + k / 16 * 16;
            changed = false;
         } else {
            changed = true;
         }
      }
      if (!changed) {
         // Reached on landing and whenever nothing set changed: the car returns to state 16 and
         // drives on in its direction from the current spot.
         playerFlags = 16;
         moveStartTime = f;
         anchorX = playerX;
      }
      // Uses prevX/prevY before they are overwritten below, so the sweep covers this frame's
      // motion.
      checkCollisions(f);
      // The stomp flag clears only after 300 ms of plain driving with no jump or fall.
      if (justStomped && f - moveStartTime > 300L && playerFlags == 16) {
         justStomped = false;
      }
      // Stored after collisions, so the next frame's slide and sweep start from here.
      prevX = playerX;
      prevY = playerY;
      // moveStartTime equals f only when a new move state began this frame; the flags from before
      // it are kept for drawPlayer's animation.
      if (moveStartTime == f) {
         lastPlayerFlags = oldInput;
      }
   }

   /**
    * Spins on the canvas clock without presenting frames or reading keys.
    */
   public final void waitMillis(long ms) {
      long f = this.canvas.elapsedTime();
      while (this.canvas.elapsedTime() - f < ms) {
      }
   }

   /**
    * Aims so the player sits a little below center and one sixth of the view toward the facing
    * side. During a jump it uses the midpoint between anchorY and playerY, and level 12 moves the
    * view up a further fifth of its height.
    */
   private void updateCamera() {
      int screenWidth = this.canvas.clipRight - this.canvas.clipX;
      int screenHeight = this.canvas.clipBottom - this.canvas.clipY;
      int x = playerX;
      int y = playerY;
      if ((playerFlags & 0x20) != 0) {
         y = (anchorY + playerY) / 2;
      }
      x -= screenWidth / 2;
      y -= screenHeight / 2 + 8;
      if (levelNumber == 12) {
         y -= screenHeight / 5;
      }
      if (direction == 0) {
         x += screenWidth / 6;
      }
      if (direction == 2) {
         x -= screenWidth / 6;
      }
      // Each call moves a fifth of the way, e.g. from 0 toward 100 the camera goes to 20, then 36.
      // It is then clamped to the map.
      cameraX = (cameraX * 4 + x) / 5;
      cameraY = (cameraY * 4 + y) / 5;
      if (cameraX < 0) {
         cameraX = 0;
      }
      if (cameraY < 0) {
         cameraY = 0;
      }
      if (cameraX > this.tileMap.getPixelWidth() - screenWidth) {
         cameraX = this.tileMap.getPixelWidth() - screenWidth;
      }
      if (cameraY > this.tileMap.getPixelHeight() - screenHeight) {
         cameraY = this.tileMap.getPixelHeight() - screenHeight;
      }
   }

   /**
    * Tests three points across the width: the center and margin / 2 - 1 to each side, e.g. margin
    * 24 tests x - 11, x and x + 11.
    */
   private boolean isGround(int x, int y, int margin) {
      int front = this.tileMap.getTile(x, y, 0);
      int back = this.tileMap.getTile(x - margin / 2 + 1, y, 0);
      int front2 = this.tileMap.getTile(x + margin / 2 - 1, y, 0);
      if (!isDriveable(front) && !isDriveable(back) && !isDriveable(front2)) {
         return false;
      }
      return true;
   }

   /**
    * Moves the sprite 4 pixels away from the player (position is the sign of their offset) and
    * restarts its motion from there.
    */
   private void pushSprite(Sprite sprite, int position, long f) {
      sprite.startTime = f;
      sprite.x += 4 * position;
      sprite.lastX = sprite.x;
   }

   /**
    * Each star counts once: it is marked, and a tenth of maxFuel is added, capped at maxFuel. Then
    * the next star is spawned from layer 1 markers; marker 22 + n holds star n + 1, and
    * spawnMapSprites leaves markers from 23 on in place for this.
    */
   private void collectStar(int element) {
      if ((element & 0xf000000) != 0) {
         int starNum = (element >> 24) - 1;
         if (!starCollected[starNum]) {
            starCollected[starNum] = true;
            PlaySound(7, 1, 90);
            fuel += maxFuel / 10;
            if (fuel > maxFuel) {
               fuel = maxFuel;
            }
            needsRedraw = true;
            starNum++;
            // spawn the next star wherever the map marks it
            for (int y = 0; y < this.tileMap.mapHeight; y++) {
               for (int x = 0; x < this.tileMap.mapWidth; x++) {
                  if (this.tileMap.tiles[1][x][y] == 22 + starNum) {
                     spawnEnemy((starNum + 1) << 24, x * 16, y * 16);
                  }
               }
            }
         }
      }
   }

   /**
    * Widens the player's swept box by half the sprite's hit box plus 12 pixels of car and tests
    * the sprite position inside it. Stars are collected and their slot freed. A sprite that is not
    * bouncing is stomped when the player moved down onto it this frame; otherwise it deals its
    * value as damage once per cooldown. Returns true only for damage.
    */
   private boolean checkHit(Sprite e, int i, int minx, int miny, int maxx, int maxy, long f) {
      int xl = minx - e.hitRight / 2 - 12 - 1;
      int xr = maxx - e.hitLeft / 2 + 12 + 1;
      int yu = miny - e.hitBottom / 2 - 12;
      int yd = maxy - e.hitTop / 2;
      if (e.x < xr && e.x > xl && e.y < yd && e.y > yu) {
         if ((e.kind & 0xf000000) != 0) {
            collectStar(e.kind);
            e.kind = 0;
         } else if ((e.state & 0x200) == 0) {
            // landing on the sprite from above
            if (maxy == playerY && maxy > miny && e.kind != 16) {
               PlaySound(5, 1, 90);
               e.setState(f, e.state | 0x200);
               if ((e.state & 0x80) == 0) {
                  e.vx /= 10;
               }
               e.vy = 0;
               remainingEnemies--;
               justStomped = true;
               // A stomp returns false, so checkCollisions goes on checking the other sprites.
               return false;
            }
            if (!collisionCooldown) {
               pushSprite(e, this.canvas.sign(e.x - playerX), f);
               collisionCooldown = true;
               fuel -= e.value;
               hudDirty = true;
               PlaySound(6, 1, 90);
               lastCrashTime = f;
               blinkState = 1;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Builds the sweep box only once a visible sprite is found, and stops at the first damage.
    * Firing tanks within their beam window also test beamSprite against the same box.
    */
   private boolean checkCollisions(long f) {
      int minx = 0, miny = 0, maxx = 0, maxy = 0;
      boolean rangeUnset = true;
      for (int i = 0; i < MAX_SPRITES; i++) {
         Sprite e;
         if ((e = sprites[i]).kind != 0 && isVisible(e)) {
            if (rangeUnset) {
               if (prevX < playerX) {
                  minx = prevX;
                  maxx = playerX;
               } else {
                  maxx = prevX;
                  minx = playerX;
               }
               if (prevY < playerY) {
                  miny = prevY;
                  maxy = playerY;
               } else {
                  maxy = prevY;
                  miny = playerY;
               }
               rangeUnset = false;
            }
            if (checkHit(e, i, minx, miny, maxx, maxy, f)) {
               return true;
            }
            long d;
            if (e.kind == 4 && e.state == 64 && (d = f - e.startTime) > 2000L && d < 4000L) {
               // the beam reaches to the screen edge in the firing direction
               beamSprite.kind = 8;
               beamSprite.x = e.x;
               beamSprite.y = e.y - 8;
               // Beam damage is difficulty / 2 + 1, e.g. 3 at difficulty 4.
               beamSprite.value = difficulty / 2 + 1;
               beamSprite.hitTop = -1;
               beamSprite.hitBottom = 1;
               int screenX = toScreenX(e.x);
               if (e.vx > 0) {
                  beamSprite.hitLeft = 0;
                  // The extent is doubled because checkHit uses half of each hit box, so the box
                  // reaches from the tank to the edge of the view.
                  beamSprite.hitRight = (canvas.clipRight - screenX) * 2;
               } else {
                  beamSprite.hitLeft = (canvas.clipX - screenX) * 2;
                  beamSprite.hitRight = 0;
               }
               if (checkHit(beamSprite, i, minx, miny, maxx, maxy, f)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Builds one 24-pixel column of a box from the message image: image rows 0 to 7 on top, rows 8
    * to 15 for each middle row, and rows 16 to 23 at the bottom. Each row is drawn through its own
    * 24 by 8 clip at x + clipOffset.
    */
   private void drawBoxColumn(int x, int y, int w, int h, int drawOffset, int clipOffset) {
      this.canvas.graphics.setClip(x + clipOffset, y, 24, 8);
      this.canvas.drawBob(5, x + drawOffset, y, 0);
      for (int row = 1; row < h / 8 - 1; row++) {
         this.canvas.graphics.setClip(x + clipOffset, y + row * 8, 24, 8);
         this.canvas.drawBob(5, x + drawOffset, y + (row - 1) * 8, 0);
      }
      this.canvas.graphics.setClip(x + clipOffset, y + h - 8, 24, 8);
      this.canvas.drawBob(5, x + drawOffset, y + h - 24, 0);
   }

   /**
    * Dialog box that types up to two lines at a time, one character per UpdateScreen, then blinks
    * a prompt until fire. Each page starts where the previous second line ended. textPauseMode
    * keeps back and select from pausing while it runs.
    */
   private void typeText(int x, int y, int w, int h, String text) throws QuitException {
      int promptX = x + w - 24;
      int promptY = y + h - 16;
      int lineWidth = w - 10;
      int first = 0;
      int eol = lineBreak(text, 0, lineWidth);
      int secondEol = lineBreak(text, eol, lineWidth);
      this.canvas.textPauseMode = true;
      do {
         drawBoxColumn(x, y, w, h, 0, 0);
         drawBoxColumn(x, y, w, h, 1, 1);
         for (int k = 0; k < w - 48; k += 24) {
            drawBoxColumn(x, y, w, h, k, k + 24);
            drawBoxColumn(x, y, w, h, k + 1, k + 25);
         }
         // The last column is placed so its right edge is at w.
         drawBoxColumn(x, y, w, h, w - 100, w - 24);
         drawBoxColumn(x, y, w, h, w - 101, w - 25);
         this.canvas.resetClip();
         this.canvas.setGray(0);
         for (int k = first + 1; k <= eol; k++) {
            this.canvas.graphics.drawSubstring(text, first, k - first, x + 6, y + 6,
                                           Graphics.TOP | Graphics.LEFT);
            UpdateScreen();
         }
         if (eol + 1 < text.length()) {
            for (int k = eol + 1; k <= secondEol; k++) {
               this.canvas.graphics.drawSubstring(text, eol, k - eol, x + 6, y + 18,
                                              Graphics.TOP | Graphics.LEFT);
               UpdateScreen();
            }
         }
         do {
            // The prompt spends one second in three as a filled square, and the rest as a small
            // red glyph on black.
            if (this.canvas.elapsedTime() / 1000L % 3L == 0L) {
               this.canvas.setGray(255);
               this.canvas.graphics.setColor(244, 158, 133);
               this.canvas.graphics.fillRect(promptX, promptY, 8, 8);
            } else {
               this.canvas.setGray(0);
               this.canvas.graphics.fillRect(promptX, promptY, 8, 8);
               this.canvas.graphics.setColor(255, 0, 0);
               this.canvas.graphics.drawLine(promptX + 2, promptY + 1, promptX + 5, promptY + 1);
               this.canvas.graphics.drawLine(promptX + 2, promptY + 2, promptX + 2, promptY + 2);
               this.canvas.graphics.drawLine(promptX + 2, promptY + 3, promptX + 5, promptY + 3);
               this.canvas.graphics.drawLine(promptX + 5, promptY + 4, promptX + 5, promptY + 4);
               this.canvas.graphics.drawLine(promptX + 2, promptY + 5, promptX + 5, promptY + 5);
            }
            this.canvas.setGray(0);
            UpdateScreen();
         } while (!isActionPressed(ACTION_FIRE, true));
         first = secondEol;
         eol = lineBreak(text, first, lineWidth);
         secondEol = lineBreak(text, eol, lineWidth);
      } while (first < text.length());
      this.canvas.resetClip();
      this.canvas.fillRectGray(0, 0, this.canvas.width, this.canvas.height, 0);
      this.canvas.textPauseMode = false;
      needsRedraw = true;
   }

   private void showTextTyped(String text) throws QuitException {
      // A 48-pixel box, 5 pixels from each side and 2 pixels from the bottom of the screen.
      int w = this.canvas.width - 10;
      typeText(this.canvas.centerX - w / 2, this.canvas.height - 48 - 2, w, 48, text);
   }

   /**
    * Keeps drawing the scene with the grid overlay and easing the camera for ms, without updating
    * the player.
    */
   private void waitFrames(int ms) throws QuitException {
      long lastTime = this.canvas.elapsedTime();
      long f;
      do {
         f = this.canvas.elapsedTime();
         drawSceneBody(1);
         UpdateScreen();
         updateCamera();
      } while (f - lastTime < ms);
   }

   /**
    * Shows the remaining lives, then counts down from 9 to 0, one second each. Fire or back during
    * any count accepts the retry.
    */
   private boolean askRetry() throws QuitException {
      showTextCenteredTimed(texts.getText(19) + " (" + lives + ")", 1000);
      for (int i = 9; i >= 0; i--) {
         if (showTextCentered(texts.getText(20) + " " + i, 1000, false)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Counts the cells of the map's last layer holding 18 or more.
    */
   private int countGoals() {
      int count = 0;
      for (int x = 0; x < this.tileMap.mapWidth; x++) {
         for (int y = 0; y < this.tileMap.mapHeight; y++) {
            if (this.tileMap.tiles[this.tileMap.layerCount - 1][x][y] >= 18) {
               count++;
            }
         }
      }
      return count;
   }

   private int countTrack() {
      int count = 0;
      for (int x = 0; x < this.tileMap.mapWidth; x++) {
         for (int y = 0; y < this.tileMap.mapHeight; y++) {
            if (isTrack(this.tileMap.tiles[0][x][y])) {
               count++;
            }
         }
      }
      return count;
   }

   /**
    * Layer 1 markers, in tiles and times 16 for pixels: 18 is a tank, 19 and 21 a police car, 20 a
    * bike, and 22 the first star. Markers below 23 are zeroed once used.
    */
   private void spawnMapSprites() {
      for (int x = 0; x < this.tileMap.mapWidth; x++) {
         for (int y = 0; y < this.tileMap.mapHeight; y++) {
            byte e;
            if ((e = this.tileMap.tiles[1][x][y]) > 0) {
               int px = x * 16;
               int py = y * 16;
               if (e == 18) {
                  spawnEnemy(4, px, py);
               }
               if (e == 19) {
                  spawnEnemy(1, px, py);
               }
               if (e == 20) {
                  spawnEnemy(2, px, py);
               }
               if (e == 21) {
                  spawnEnemy(1, px, py);
               }
               if (e == 22) {
                  spawnEnemy(16777216, px, py);
               }
               if (e < 23) {
                  this.tileMap.tiles[1][x][y] = 0;
               }
            }
         }
      }
   }

   /**
    * Frees bob slots from 57 on, where the tileset goes, and builds a new TileMap sized to the
    * view. File names use two digits, e.g. level 7 loads map07.MAP and, with tileSet 2, tile3.png.
    */
   private void loadLevel() throws QuitException {
      for (int i = 57; i < this.canvas.bobImages.length; i++) {
         this.canvas.freeBob(i);
      }
      if (this.tileMap != null) {
         this.tileMap.release();
      }
      this.tileMap = null;
      this.tileMap = new TileMap(this.canvas, this.canvas.clipX, this.canvas.clipY,
                                 this.canvas.clipRight, this.canvas.clipBottom);
      this.tileMap.loadMap("/pics/map" + (levelNumber / 10) + "" + (levelNumber % 10) + ".MAP",
                           levelNumber, 2);
      showProgress(80);
      this.tileMap.loadTileset("/pics/tile" + (tileSet + 1) + ".png", 57);
      remainingEnemies = countGoals();
      totalTrack = countTrack();
      trackDone = 0;
      showProgress(85);
      // One background color per tileset, 0 to 3.
      if (tileSet == 0) {
         this.tileMap.setBackgroundColor(2, 20, 50);
      }
      if (tileSet == 1) {
         this.tileMap.setBackgroundColor(66, 0, 0);
      }
      if (tileSet == 2) {
         this.tileMap.setBackgroundColor(180, 202, 205);
      }
      if (tileSet == 3) {
         this.tileMap.setBackgroundColor(30, 10, 10);
      }
      spawnMapSprites();
   }

   /**
    * Clears collision and stomp state, moves the anchor and previous position to the start point,
    * and leaves the player standing still facing right.
    */
   public final void resetState() {
      collisionCooldown = false;
      justStomped = false;
      anchorX = playerX;
      anchorY = playerY;
      prevX = playerX;
      prevY = playerY;
      playerFlags = 0;
      direction = 0;
   }

   private void updateTimer(long f) {
      if ((playerFlags & 0x100) != 0) {
         return;
      }
      int t;
      // Whole seconds left; when the count changes the HUD is marked for redraw. A frame over a
      // second long can take it past 0 to below zero, which checkTimeOut takes as time up too.
      if ((t = (int) (levelTime - (f - timerStart) / 1000L)) != timeLeft) {
         // E.g. levelTime 190 with 12.5 s elapsed gives 178.
         timeLeft = t;
         hudDirty = true;
      }
   }

   /**
    * Enters level over (0x100) once fuel or time runs out. moveStartTime becomes the start of the
    * 3000 ms fade that playLevel waits for.
    */
   private void checkTimeOut() {
      long f = this.canvas.elapsedTime();
      if ((playerFlags & 0x100) != 0) {
         return;
      }
      if (fuel <= 0 || timeLeft <= 0) {
         playerFlags = 256;
         moveStartTime = f;
         collisionCooldown = false;
         needsRedraw = true;
      }
   }

   /**
    * Shows why the level ended. With lives left it offers a retry: accepting costs a life, clears
    * the stars, refills fuel, and returns true so the same level is played again. Otherwise it
    * shows game over and returns false.
    */
   private boolean handleGameOver(long f) throws QuitException {
      PlaySound(4, 1, 100);
      if (fuel <= 0) {
         showTextCenteredTimed(texts.getText(21), 3000);
      } else if (timeLeft <= 0) {
         showTextCenteredTimed(texts.getText(22), 3000);
      }
      if (lives > 0 && askRetry()) {
         this.canvas.stopPlayer(4);
         lives--;
         for (int i = 0; i < starCollected.length; i++) {
            starCollected[i] = false;
         }
         fuel = maxFuel;
         needsRedraw = true;
         return true;
      }
      showTextCenteredTimed(texts.getText(18), 3000);
      this.canvas.stopPlayer(4);
      return false;
   }

   /**
    * Draws exactly length digits, most significant first and with leading zeros, e.g. 7 with
    * length 3 draws 0, 0, 7. Higher digits are dropped.
    */
   public final void drawNumber(int x, int y, int number, int length) {
      for (int k = length; k > 0; k--) {
         int divisor = 1;
         for (int j = 0; j < k - 1; j++) {
            divisor *= 10;
         }
         int numberDigit = number / divisor % 10;
         this.canvas.drawBobFromFrame(56, x, y, numberDigit, numberFrames, 0);
         x += numberFrames[numberDigit][2];
      }
      this.canvas.graphics.setColor(255, 255, 255);
   }

   /**
    * Draws each run of collected stars with one clipped draw, from the edge of the run's first
    * star to the edge after its last.
    */
   public final void drawStars(int x, int y) {
      for (int i = 0; i < starCollected.length; i++) {
         if (starCollected[i]) {
            short start = starX[i];
            try {
               for (; i < starCollected.length && starCollected[i]; i++) {
               }
            } catch (Exception c) {
            }
            short end = starX[i];
            this.canvas.graphics.setClip(x + start, 0, end - start, this.canvas.height);
            this.canvas.drawBob(8, x, y, 0);
         }
      }
   }

   /**
    * With full, repaints the strip, the status image and the stars. Either way, the track percent,
    * time and fuel bar are painted.
    */
   public final void drawHud(boolean full, long f) {
      int hudX = canvas.centerX - 64;
      int y = hudY + 1;
      if (full) {
         if (statusWidth < this.canvas.width) {
            this.canvas.fillRectGray(0, y, this.canvas.width, 44, 0);
         }
         this.canvas.drawBob(15, canvas.centerX - 64, y, 0);
         y -= 2;
         drawStars(hudX + 51, y + 13);
      } else {
         y -= 2;
      }
      this.canvas.setGray(0);
      // Two digits below 100 percent, e.g. 45 of 90 painted shows 50; three digits once all track
      // is painted.
      if (trackDone < totalTrack) {
         drawNumber(hudX + 34, y + 14, trackDone * 100 / totalTrack, 2);
      } else {
         drawNumber(hudX + 34, y + 14, 100, 3);
      }
      this.canvas.resetClip();
      drawNumber(hudX + 87, y + 14, timeLeft, 3);
      this.canvas.resetClip();
      this.canvas.setGray(0);
      // The empty part of the bar is painted black, e.g. fuel 40 of 80 leaves 33 of the 67 pixels
      // visible.
      int fuelWidth = fuel * 67 / maxFuel;
      this.canvas.resetClip();
      this.canvas.graphics.fillRect(hudX + 31 + fuelWidth, y + 6, 67 - fuelWidth, 5);
      needsRedraw = false;
      hudDirty = false;
   }

   /**
    * Starts on the bottom row in the horizontal middle of the map. Level 10 gets 220 seconds and
    * the others 190.
    */
   private void initPlayerStart() {
      int x = this.tileMap.mapWidth / 2;
      int y = this.tileMap.mapHeight - 1;
      if (levelNumber == 10) {
         levelTime = 220L;
      } else {
         levelTime = 190L;
      }
      playerX = this.tileMap.toPixelX(x);
      playerY = this.tileMap.toPixelY(y);
   }

   private void showLevelClear() throws QuitException {
      PlaySound(3, 1, 100);
      this.canvas.setGray(0);
      showTextCenteredTimed(texts.getText(23), 3000);
   }

   /**
    * Lets the scene run for five seconds with the player idle, marks the chosen car as finished,
    * and shows the closing text. Text 54 is added once all four cars have finished.
    */
   private void finishGame() throws QuitException {
      boolean allFinished = true;
      playerFlags = 0;
      direction = 0;
      waitFrames(5000);
      // smartIndex is 1-based (1..4); all four set in carsFinished shows the extra message.
      carsFinished[smartIndex - 1] = true;
      for (int i = 0; i < 4; i++) {
         allFinished &= carsFinished[i];
      }
      showTextTyped(texts.getText(53) + " " + texts.getText(32 + smartIndex - 1) + " " + texts.getText(49));
      if (allFinished) {
         showTextTyped(texts.getText(54));
      }
   }

   private boolean allCollected() {
      for (int i = 0; i < starCollected.length; i++) {
         if (!starCollected[i]) {
            return false;
         }
      }
      return true;
   }

   /**
    * Having all five stars gives an extra life and full fuel, and clears the stars for collecting
    * again.
    */
   private void awardStarBonus() throws QuitException {
      showTextCenteredTimed(texts.getText(55), 2000);
      showTextCenteredTimed(texts.getText(56), 2000);
      showTextCenteredTimed(texts.getText(30), 3000);
      lives++;
      showTextCenteredTimed(texts.getText(16), 3000);
      fuel = maxFuel;
      for (int i = 0; i < starCollected.length; i++) {
         starCollected[i] = false;
      }
   }

   /**
    * Plays one level: resets sprites and stars, loads the map, places the player, shows the intro
    * text, then runs frames until all track is painted or all stars are collected. Returns true to
    * play another level, either the next one or the same one after a retry, and false to end the
    * game.
    */
   private boolean playLevel() throws QuitException {
      tileSet = (levelNumber - 1) % 4;
      long startClock = this.canvas.elapsedTime();
      for (int i = 0; i < MAX_SPRITES; i++) {
         sprites[i].reset(startClock);
      }
      for (int i = 0; i < starCollected.length; i++) {
         starCollected[i] = false;
      }
      this.canvas.releaseBuffers();
      loadLevel();
      initPlayerStart();
      resetState();
      timerStart = this.canvas.elapsedTime();
      // One hundred easing steps bring the camera to its target before the first frame.
      for (int i = 0; i < 100; i++) {
         updateCamera();
      }
      timeLeft = (int) levelTime;
      needsRedraw = true;
      this.canvas.repaintRegion(0, 0, this.canvas.width, this.canvas.height);
      PlaySound(2, 1, 100);
      showTextCenteredTimed(texts.getText(15) + " " + levelNumber, 500);
      if (levelNumber == 12) {
         showTextCenteredTimed(texts.getText(47), 500);
      }
      // Reset after the intro messages so their time does not count against the level.
      timerStart = this.canvas.elapsedTime();
      SwitchToGame(false);
      this.canvas.textPauseMode = false;
      boolean allCollected;
      do {
         long f = this.canvas.elapsedTime();
         updateTimer(f);
         checkTimeOut();
         if (this.canvas.graphics != null) {
            try {
               drawSceneBody(0);
            } catch (Exception c) {
            }
         }
         try {
            UpdateScreen();
         } catch (NullPointerException e) {
         }
         Thread.yield();
         if ((playerFlags & 0x100) == 0) {
            updatePlayer();
         }
         updateCamera();
         // The quit key ends the game without the game-over screens.
         if (isActionPressed(ACTION_QUIT, true)) {
            return false;
         }
         // Waits for the 3000 ms level-over fade before handling game over.
         if ((playerFlags & 0x100) != 0 && f - moveStartTime > 3000L) {
            SwitchToMenu(false);
            this.canvas.textPauseMode = true;
            return handleGameOver(f);
         }
         allCollected = allCollected();
      } while (trackDone != totalTrack && !allCollected);
      if (allCollected) {
         awardStarBonus();
         needsRedraw = true;
      }
      SwitchToMenu(false);
      this.canvas.textPauseMode = true;
      // Level 12 is the last: finishing it shows the ending and returns to the menu.
      if (levelNumber == 12) {
         finishGame();
         return false;
      }
      levelNumber++;
      showLevelClear();
      if (extraMode) {
         showTextCentered(texts.getText(46), 3000, false);
         return false;
      }
      System.out.println("last_time_printed=" + timeLeft);
      return true;
   }

   /**
    * Swaps the menu assets for the level assets and starts at level 1 with one life and 80 fuel,
    * playing levels while playLevel returns true. Afterwards it releases the level, saves settings
    * and loads the menu assets back for showMainMenu.
    */
   private void runGame() throws QuitException {
      this.canvas.stopPlayer(1);
      unloadResources();
      loadLevelResources();
      lives = 1;
      levelNumber = 1;
      collisionCooldown = false;
      maxFuel = 80;
      fuel = maxFuel;
      this.canvas.textPauseMode = false;
      try {
         while (playLevel()) {
         }
      } catch (QuitException q) {
         // A quit from the pause menu lands here, and the tile cache and canvas are restored for
         // menu drawing.
         this.tileMap.discardCache();
         releaseLevel();
         this.canvas.initialize(false, this);
      }
      this.canvas.textPauseMode = true;
      releaseLevel();
      saveSettings();
      loadResources(true);
   }

   /**
    * Turns the heading in degrees into velocity as half of cos and sin, with y negated because
    * screen y grows downward. 0 degrees drives right and 90 drives up.
    */
   public final void updatePlayerVelocity() {
      demoCar.vx = this.canvas.cosValue(demoCar.value) / 2;
      demoCar.vy = -this.canvas.sinValue(demoCar.value) / 2;
   }

   public final void drawDemo() {
      drawScene(true);
   }

   /**
    * Menu background: the car paints its trail, moves, and restarts from a random edge once it
    * leaves the screen. The trail image is then drawn, with the car on top when showCar is true.
    */
   public final void drawScene(boolean showCar) {
      long f = this.canvas.elapsedTime();
      short w = carFrames[0][2];
      short h = carFrames[0][3];
      // the car leaves a trail on the trail image, redder near the center
      int dx = demoCar.x - this.canvas.centerX;
      int dy = demoCar.y - this.canvas.centerY;
      long rFactor;
      // Squared distance from the center, scaled by 255 / (centerX * centerY) and capped at 200.
      // At the center the color is (250, 110, 100), and at the cap (50, 10, 0).
      if ((rFactor = (dx * dx + dy * dy) * 255 / (this.canvas.centerX * this.canvas.centerY)) > 200L) {
         rFactor = 200L;
      }
      trailGraphics.setColor((int) (200L - rFactor) + 50, (int) (100L - rFactor / 2L) + 10,
                          (int) (100L - rFactor / 2L));
      trailGraphics.fillRect(demoCar.x, demoCar.y, w / 2, h / 2);
      demoCar.update(f);
      boolean restart = false;
      if (demoCar.vx < 0 && demoCar.x < -w / 2 || demoCar.vy < 0 && demoCar.y < -h / 2
          || demoCar.vx > 0 && demoCar.x > this.canvas.width
          || demoCar.vy > 0 && demoCar.y > this.canvas.height) {
         restart = true;
      }
      if (restart) {
         demoCar.startTime = f;
         // where selects the edge: 0 top, 1 right, 2 bottom, 3 left. The heading is nextRandom(90)
         // + 225 - where * 90, e.g. 225 to 314 at the top, pointing down into the screen; negative
         // results wrap by 360.
         int where = this.canvas.nextRandom(4);
         demoCar.bobId = 25;
         int angle;
         if ((angle = this.canvas.nextRandom(90) + 225 - where * 90) < 0) {
            angle += 360;
         }
         demoCar.value = angle;
         if (where == 0) {
            demoCar.lastY = -h;
         }
         if (where == 1) {
            demoCar.lastX = this.canvas.width;
         }
         if (where == 2) {
            demoCar.lastY = this.canvas.height;
         }
         if (where == 3) {
            demoCar.lastX = -w;
         }
         // The other coordinate is picked at random along the chosen edge.
         if (where % 2 == 0) {
            demoCar.lastX = this.canvas.nextRandom(this.canvas.width);
         } else {
            demoCar.lastY = this.canvas.nextRandom(this.canvas.height);
         }
         updatePlayerVelocity();
         demoCar.update(f);
      }
      this.canvas.drawBob(55, 0, 0, 0);
      int animation;
      if (demoCar.vx > 0) {
         animation = 0;
      } else {
         animation = 2;
      }
      if (showCar) {
         this.canvas.drawBobFromFrame(demoCar.bobId, demoCar.x, demoCar.y, 0, carFrames, animation);
         this.canvas.resetClip();
      }
   }

   /**
    * Frame made of bob 2 on top, repeated bob 1 pieces for menuCount rows (the last one clipped),
    * and bob 3 at the bottom. Items are centered at x + 30, and the text 6 entry is hidden in one
    * 200 ms slot out of three. With useRed, two pulsing markers swing beside the selected row.
    */
   public final void drawMenu(int x, int y, boolean useRed) {
      long f = this.canvas.elapsedTime();
      int top = y;
      int pieceHeight = this.canvas.bobImages[1].getHeight();
      this.canvas.drawBob(2, x, y, 0);
      y += 8;
      int delta;
      for (delta = 0; delta < menuCount * lineHeight - pieceHeight; delta += pieceHeight) {
         this.canvas.drawBob(1, x, y, 0);
         y += pieceHeight;
      }
      int rest = menuCount * lineHeight - delta + 1;
      this.canvas.graphics.setClip(0, y, this.canvas.width, rest);
      this.canvas.drawBob(1, x, y, 0);
      this.canvas.resetClip();
      // menuCount * lineHeight / 2 * 2 rounds the frame height down to an even number.
      int bottom = top + 8 + menuCount * lineHeight / 2 * 2;
      this.canvas.drawBob(3, x, bottom, 0);
      int itemY = top + 8;
      for (int i = 0; i < menuCount; i++) {
         if (menuItems[i] != texts.getText(6) || f / 200L % 3L > 0L) {
            this.canvas.drawCenteredText(1, x + 30, itemY, menuItems[i]);
         }
         itemY += lineHeight;
      }
      if (useRed) {
         for (int i = 0; i < 2; i++) {
            int wave;
            // The second marker is half a cycle behind the first and 51 pixels to the right, so
            // the two swing in opposite phase on either side of the row.
            int dx = x + 2 - ((wave = this.canvas.cosValue((int) ((f / 4L - 180 * i) % 360L))) / 25 - i * 51);
            int dy = top + 8 + lineHeight * selectedIndex;
            this.canvas.graphics.setColor(0, 0, 0);
            this.canvas.graphics.fillRect(dx, dy, 5, 5);
            this.canvas.graphics.setColor(this.canvas.abs(wave) + 100, 0, 0);
            this.canvas.graphics.fillRect(dx + 1, dy + 1, 3, 3);
            this.canvas.graphics.setColor(0, 0, 0);
         }
         this.canvas.resetClip();
      }
   }

   public final void drawTitle(int y) {
      this.canvas.drawBob(9, this.canvas.centerX - this.canvas.bobImages[9].getWidth() / 2, y, 0);
   }

   // returns the index where the line starting at first must be wrapped
   private int lineBreak(String text, int first, int w) {
      // Scans from first + 5 while the text so far fits in w, remembering the last space, and
      // breaks after it. Without a space it breaks at the longest prefix that fits. Reaching the
      // end of the text returns its length.
      Font font = this.canvas.graphics.getFont();
      int length = text.length();
      int k = first + 5;
      int last = -1;
      do {
         if (k >= length) {
            return length;
         }
         if (text.charAt(k) == ' ' && k != first) {
            last = k;
            if (k < text.length() - 2) {
               last++;
            }
         }
         k++;
      } while (font.stringWidth(text.substring(first, k)) < w);
      if (last >= 0) {
         return last;
      }
      int end = first;
      int prev;
      do {
         prev = end;
         end++;
      } while (font.stringWidth(text.substring(first, end)) < w);
      return prev;
   }

   /**
    * Reads a resource's pages, wraps them to the screen width, and scrolls them. Unpaged text
    * scrolls one row per 800 ms until the end; paged text jumps a screen at a time on down and up.
    * Fire, back or select closes it.
    */
   public final void showScrollText(String resourceName, boolean paged, boolean withVersion)
      throws QuitException {
      if (!this.canvas.resourceExists(resourceName)) {
         System.out.println("Error: " + resourceName);
         return;
      }
      showTextTimedAt(texts.getText(14), this.canvas.centerX, this.canvas.centerY, 0);
      String[] chunks = texts.getPages(resourceName);
      if (withVersion) {
         // Appends the MIDlet-Version property to the eighth page.
         chunks[7] = chunks[7] + getAppProperty("MIDlet-Version");
      }
      // first pass counts the wrapped lines, second pass fills them
      String[] text = new String[1];
      for (int j = 0; j < 2; j++) {
         int k = 0;
         for (int i = 0; i < chunks.length; i++) {
            int first = 0;
            do {
               int last = lineBreak(chunks[i], first, this.canvas.width - 10);
               if (j > 0) {
                  text[k] = chunks[i].substring(first, last);
               }
               first = last;
               k++;
            } while (first < chunks[i].length());
         }
         if (j == 0) {
            text = new String[k];
         }
      }
      int rowHeight = this.canvas.graphics.getFont().getHeight();
      // One page is the screen height rounded down to whole rows.
      int h = this.canvas.height / rowHeight * rowHeight;
      long f = this.canvas.elapsedTime();
      // The last line can scroll to 30 pixels above the bottom edge.
      int maxY = text.length * rowHeight - this.canvas.height + 30;
      int y = 0;
      int k;
      if (!paged) {
         k = 1;
      } else {
         k = 0;
      }
      int position = -1;
      do {
         long clock = this.canvas.elapsedTime();
         int oldY = position;
         // Position follows k rows per 800 ms from y. Going past either end clamps it, stops the
         // scrolling, and makes the clamped value the new base.
         if ((position = (int) (k * (clock - f) * rowHeight / 800) + y) < 0 || position > maxY) {
            if (position > maxY) {
               position = maxY;
            }
            if (position < 0) {
               position = 0;
            }
            k = 0;
            f = clock;
            y = position;
         }
         if (paged) {
            if (isActionPressed(ACTION_DOWN, true)) {
               f = clock;
               y = position + h;
            }
            if (isActionPressed(ACTION_UP, true)) {
               f = clock;
               y = position - h;
            }
         }
         // The page is redrawn only when the position changed.
         if (oldY != position) {
            this.canvas.fillRectColor(0, 0, this.canvas.width, this.canvas.height, 255, 170, 153);
            this.canvas.setGray(0);
            for (int i = 0; i < text.length; i++) {
               int lineY;
               // Lines are drawn only when fully on screen; partly visible lines are drawn too
               // when GameCanvas.altSoftKeys is false.
               if ((lineY = i * rowHeight - position) >= 0 && lineY < this.canvas.height - rowHeight
                   || !GameCanvas.altSoftKeys && lineY > -rowHeight && lineY < this.canvas.height) {
                  this.canvas.graphics.drawString(text[i], 5, lineY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
         UpdateScreen();
         Thread.yield();
      } while (!isActionPressed(ACTION_FIRE, true) && !isBackPressed() && !isSelectPressed());
      System.gc();
   }

   public final void showAbout() throws QuitException {
      showScrollText("/game_about.txt", false, true);
   }

   public final void showHelp() throws QuitException {
      showScrollText("/game_help.txt", true, false);
   }

   /**
    * Cell 0 of bob 7 is the left arrow and cell 1 the right.
    */
   private void drawArrows(int x, int y, boolean isLeft, boolean isRight) {
      if (isLeft) {
         this.canvas.drawBobCell(7, x, y, 0, 7, 0);
      }
      if (isRight) {
         this.canvas.drawBobCell(7, x, y, 1, 7, 0);
      }
   }

   /**
    * Car chooser. Left and right pick car 1 to 4, clamped. Fire or select starts a one-second grid
    * fade, after which difficulty = car + 1 and smartIndex = car are set and true is returned;
    * back returns false.
    */
   private boolean selectDifficulty() throws QuitException {
      long startTime = 0L;
      int halfWidth = this.canvas.bobImages[5].getWidth() / 2;
      drawDemo();
      showTextCenteredTimed(texts.getText(31), 1500);
      int car = 1;
      selectedIndex = 1;
      this.canvas.setGray(0);
      long last = this.canvas.elapsedTime();
      while (true) {
         long reference = this.canvas.elapsedTime() - last;
         drawScene(false);
         int y = this.canvas.centerY;
         menuItems[0] = texts.getText(31 + car);
         if (carsFinished[car - 1]) {
            menuItems[1] = texts.getText(52);
         } else {
            menuItems[1] = texts.getText(40);
         }
         menuCount = 2;
         drawMenu(this.canvas.width / 2 - 30, y, false);
         drawLabels(texts.getText(12), texts.getText(45));
         int carsX = this.canvas.centerX - halfWidth;
         int carsY = this.canvas.centerY - 33;
         this.canvas.drawBob(5, carsX, carsY, 0);
         carsX += 2;
         carsY += 3;
         for (int i = 0; i < 4; i++) {
            int q;
            int frame;
            if (car == i + 1) {
               int wave;
               // The chosen car hops for 800 ms of every 1600, up to 16 pixels, counted from when
               // it was picked, and shows frame 2 while in the air.
               if ((wave = this.canvas.cosValue((int) ((reference * 180L / 800L + 270L) % 360L))) > 0) {
                  q = wave * 16 / 100;
                  frame = 2;
               } else {
                  q = 0;
                  frame = 0;
               }
            } else {
               frame = 0;
               q = -(int) (reference / 500L % 2L);
            }
            this.canvas.drawBobFromFrame(25, carsX + 24 * i, carsY - q, frame, carFrames, 0);
         }
         // The arrows bob sideways by up to 10 pixels.
         int q = this.canvas.abs(this.canvas.cosValue((int) (reference / 10L % 360L))) / 10;
         drawArrows(5 + q, carsY + 8, car > 1, false);
         drawArrows(this.canvas.width - 12 - q, carsY + 8, false, car < 4);
         this.canvas.resetClip();
         if (startTime == 0L) {
            int previous = car;
            if (isActionPressed(ACTION_LEFT, true) && --car < 1) {
               car = 1;
            }
            if (isActionPressed(ACTION_RIGHT, true) && ++car > 4) {
               car = 4;
            }
            if (previous != car) {
               last = this.canvas.elapsedTime();
            }
            if (isActionPressed(ACTION_FIRE, true) || isSelectPressed()) {
               startTime = this.canvas.elapsedTime();
            }
            if (isActionPressed(ACTION_BACK, true) || isBackPressed()) {
               return false;
            }
         } else {
            long elapsed;
            if ((elapsed = this.canvas.elapsedTime() - startTime) > 1000L) {
               difficulty = car + 1;
               smartIndex = car;
               System.out.println("game_difficult=" + difficulty + " selected_smart=" + smartIndex);
               return true;
            }
            // The grid narrows from 7 pixels toward 1 over the second before the choice is
            // returned.
            drawGrid(7 - (int) elapsed * 6 / 1000, 0, 0, 0, true);
         }
         UpdateScreen();
      }
   }

   /**
    * Soft key labels at both bottom corners, each with a frame piece (bobs 2 and 1) placed from
    * the wider label's width.
    */
   public final void drawLabels(String ok, String cancel) {
      int okWidth = this.canvas.graphics.getFont().stringWidth(ok);
      int cancelWidth = this.canvas.graphics.getFont().stringWidth(cancel);
      int okLength;
      if (okWidth > cancelWidth) {
         okLength = okWidth;
      } else {
         okLength = cancelWidth;
      }
      int pos = okLength - this.canvas.bobImages[2].getWidth() + 6;
      int pos2 = this.canvas.width - okLength - 6;
      int ch = this.canvas.height - lineHeight - 8;
      this.canvas.drawBob(2, pos, ch, 0);
      this.canvas.drawBob(1, pos, ch + 8, 0);
      this.canvas.drawTopText(0, 2, this.canvas.height - lineHeight, ok);
      this.canvas.drawBob(2, pos2, ch, 0);
      this.canvas.drawBob(1, pos2, ch + 8, 0);
      this.canvas.drawTopText(0, this.canvas.width - cancelWidth - 2, this.canvas.height - lineHeight, cancel);
   }

   public final boolean isSelectPressed() {
      // The select and back soft keys are raw key codes -22 and -21, cleared by consumeKey when
      // read.
      return this.canvas.consumeKey(-22);
   }

   public final boolean isBackPressed() {
      return this.canvas.consumeKey(-21);
   }

   /**
    * Rebuilds the menu every frame from texts (play, sound on or off, about, help, optional extra,
    * exit). It dispatches by comparing the chosen string with the same texts. Play runs
    * selectDifficulty and then runGame, and restarts the music afterwards.
    */
   public final void showMainMenu() throws QuitException {
      boolean quit = false;
      long startTime = this.canvas.elapsedTime();
      loadResources(true);
      PlaySound(1, -1, 100);
      PlaySound(1, -1, 100);
      while (!quit) {
         int k = 0;
         menuItems[0] = texts.getText(2);
         k++;
         String text;
         if (soundEnabled) {
            text = texts.getText(9);
         } else {
            text = texts.getText(10);
         }
         menuItems[1] = texts.getText(8) + " " + text;
         k++;
         menuItems[2] = texts.getText(4);
         k++;
         menuItems[3] = texts.getText(5);
         k++;
         if (extraMode) {
            menuItems[4] = texts.getText(6);
            k++;
         }
         menuItems[k] = texts.getText(7);
         k++;
         menuCount = k;
         drawDemo();
         int y;
         if (this.canvas.height < 120) {
            y = 0;
         } else {
            drawTitle(this.canvas.height / 16);
            // The menu sits at the bottom with one spare row plus 8 pixels. Screens under 120
            // pixels high drop the title and put the menu at the top.
            y = this.canvas.height - (menuCount + 1) * lineHeight - 8;
         }
         drawMenu(this.canvas.centerX - 30, y, true);
         // Screens up to 90 pixels high show the labels only one second in three.
         if (this.canvas.height > 90 || (this.canvas.elapsedTime() - startTime) / 1000L % 3L == 0L) {
            drawLabels(texts.getText(12), texts.getText(45));
         }
         UpdateScreen();
         Thread.yield();
         handleMenuInput();
         if (!isActionPressed(ACTION_FIRE, true) && !isSelectPressed()) {
            continue;
         }
         String choice;
         if ((choice = menuItems[selectedIndex]).equals(texts.getText(2))) {
            if (selectDifficulty()) {
               runGame();
            }
            PlaySound(1, -1, 100);
         }
         // Matched with startsWith because the entry has on or off appended.
         if (choice.startsWith(texts.getText(8))) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
               PlaySound(1, -1, 100);
            } else {
               this.canvas.stopPlayer(1);
            }
         }
         if (choice.equals(texts.getText(4))) {
            showAbout();
            selectedIndex = 0;
         }
         if (choice.equals(texts.getText(5))) {
            showHelp();
            selectedIndex = 0;
         }
         if (choice.equals(texts.getText(7))) {
            quit = true;
         }
      }
   }

   /**
    * Shows the character picture (bob 21) with a bobbing prompt box until fire, then frees the
    * picture, the box and the title.
    */
   public final void showSplashIntro() throws QuitException {
      boolean pressed = false;
      int cx = this.canvas.centerX;
      this.canvas.loadBob(5, "/pics/info_message.png");
      int halfWidth = this.canvas.bobImages[5].getWidth() / 2;
      int boxY;
      // The box sits at four fifths of the height, but at least 20 pixels above the bottom.
      if ((boxY = this.canvas.height / 5 * 4) > this.canvas.height - 20) {
         boxY = this.canvas.height - 20;
      }
      boolean fill = !(this.canvas.bobImages[21].getWidth() >= this.canvas.width &&
                       this.canvas.bobImages[21].getHeight() >= this.canvas.height);
      long startTime = this.canvas.elapsedTime();
      do {
         long t = this.canvas.elapsedTime() - startTime;
         if (fill) {
            this.canvas.graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
         }
         this.canvas.drawBob(21, this.canvas.centerX - this.canvas.bobImages[21].getWidth() / 2, 0, 0);
         // Screens up to 100 pixels high hide the prompt in one 500 ms slot out of four.
         if (this.canvas.height > 100 || t / 500L % 4L > 0L) {
            int wave = this.canvas.cosValue((int) (t / 10L % 360L)) / 20;
            this.canvas.drawBob(5, cx - halfWidth, boxY + wave, 0);
            this.canvas.drawCenteredText(0, cx, boxY + wave + 6, texts.getText(11));
         }
         UpdateScreen();
         Thread.yield();
         if (isActionPressed(ACTION_FIRE, true)) {
            pressed = true;
         }
      } while (!pressed);
      this.canvas.freeBob(21);
      this.canvas.freeBob(5);
      this.canvas.freeBob(9);
      System.gc();
   }

   /**
    * Opens the store and writes the default record if it is empty. It then reads the last record
    * and turns each character into its digit value: digit 0 is sound and digits 1 to 4 are the car
    * flags.
    */
   public final void loadSettings() {
      // Default saves: digits as characters, the first for sound, the next four for the carsFinished
      // flags.
      String curData = "100000000000000";
      if (canvas.openRecordStore("ZenmeTorData")) {
         int num = canvas.getRecordCount();
         if (num == 0) {
            canvas.writeRecord("", curData);
         }
         try {
            // The next record ID is passed to readLastRecord; any failure keeps the default
            // string.
            int id = canvas.recordStore.getNextRecordID();
            curData = canvas.readLastRecord(id);
            System.out.println("Load saved data: " + curData);
         } catch (Exception e) {
         }
         this.saveData = curData.getBytes();
         for (int i = 0; i < saveData.length; i++) {
            // Subtracting 48 turns the characters '0' to '9' into 0 to 9.
            this.saveData[i] -= 48;
         }
      }
      if (this.saveData[0] == 0) {
         soundEnabled = false;
      } else {
         soundEnabled = true;
      }
      for (int i = 0; i < 4; i++) {
         if (this.saveData[i + 1] == 0) {
            carsFinished[i] = false;
         } else {
            carsFinished[i] = true;
         }
      }
   }

   /**
    * Puts the flags into saveData and adds 48 so record 1 is written as digit characters, then
    * subtracts 48 again so saveData stays in digit form for the next save. If the store cannot
    * report its next ID, nothing is written.
    */
   public final void saveSettings() {
      if (soundEnabled) {
         saveData[0] = 1;
      } else {
         saveData[0] = 0;
      }
      for (int i = 0; i < 4; i++) {
         if (carsFinished[i]) {
            saveData[i + 1] = 1;
         } else {
            saveData[i + 1] = 0;
         }
      }
      try {
         canvas.recordStore.getNextRecordID();
      } catch (Exception e) {
         return;
      }
      try {
         for (int i = 0; i < saveData.length; i++) {
            saveData[i] += 48;
         }
         for (int i = 0; i < saveData.length; i++) {
            System.out.print(saveData[i] + ", ");
         }
         System.out.println("");
         canvas.recordStore.setRecord(1, saveData, 0, saveData.length);
         for (int i = 0; i < saveData.length; i++) {
            saveData[i] -= 48;
         }
      } catch (RecordStoreNotOpenException r) {
      } catch (InvalidRecordIDException inv) {
      } catch (RecordStoreException rse) {
      }
   }

   public final void closeStore() {
      try {
         canvas.recordStore.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * The title drops in over 8 seconds as 3-pixel columns whose wave shrinks to nothing, over the
    * character picture, while the fill fades from gray 200 to black. It then waits one second.
    */
   public void Intro() throws QuitException {
      canvas.loadBob(21, "/pics/chara_full.png");
      loadTitleScreen();
      int cw = canvas.bobImages[21].getWidth();
      boolean fill = !(canvas.bobImages[21].getWidth() >= this.canvas.width &&
                       canvas.bobImages[21].getHeight() >= this.canvas.height);
      long startTime = this.canvas.elapsedTime();
      int y = 0;
      int w = this.canvas.bobImages[9].getWidth();
      do {
         int gray = (1000 - y) / 5;
         this.canvas.graphics.setColor(gray, gray, gray);
         if (fill) {
            this.canvas.graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
         }
         this.canvas.drawBob(21, this.canvas.centerX - cw / 2, 0, 0);
         y = (int) (this.canvas.elapsedTime() - startTime) / 8;
         int baseY;
         if (this.canvas.height > 100) {
            baseY = this.canvas.height / 3;
         } else {
            baseY = 10;
         }
         // the title waves in 3 pixel wide columns while settling
         for (int j = 0; j < w; j += 3) {
            this.canvas.graphics.setClip(this.canvas.centerX - w / 2 + j, 0, 3, this.canvas.height);
            // The amplitude is (1000 - y) * cos / 4000, about 25 pixels at the start, with a phase
            // shifted 2 degrees per column.
            drawTitle(baseY + (1000 - y) * this.canvas.cosValue((y * 1440 / 1000 + j * 2) % 360) / 4000);
         }
         this.canvas.resetClip();
         UpdateScreen();
      } while (y < 1000);
      this.canvas.setGray(0);
      waitMillis(1000L);
   }

   /**
    * Shows an image centered on black with the same column wave as Intro. The wave settles in
    * delay - 2000 ms and the image is held until delay, e.g. settled at 6000 ms of 8000. A missing
    * image skips the logo.
    */
   public final void showLogo(String file, int delay) throws QuitException {
      int waveTime = delay - 2000;
      Image image;
      try {
         image = Image.createImage(file);
      } catch (IOException e) {
         System.out.println("Error: " + file);
         return;
      }
      long startTime = this.canvas.elapsedTime();
      int height = image.getHeight();
      int width = image.getWidth();
      int left = this.canvas.centerX - width / 2;
      int top = this.canvas.centerY - height / 2;
      this.canvas.setGray(0);
      this.canvas.graphics.fillRect(0, 0, this.canvas.width, this.canvas.height);
      do {
         int clock = (int) (this.canvas.elapsedTime() - startTime);
         int progress;
         if ((progress = clock * 1000 / waveTime) > 1000) {
            progress = 1000;
         }
         this.canvas.graphics.fillRect(left, 0, width, this.canvas.height);
         for (int j = 0; j < width; j += 3) {
            this.canvas.graphics.setClip(this.canvas.centerX - width / 2 + j, 0, 3, this.canvas.height);
            this.canvas.graphics.drawImage(image, left,
                                       top + (1000 - progress) *
                                       this.canvas.cosValue((progress * 1440 / 1000 + j * 4) % 360) / 4000,
                                       Graphics.TOP | Graphics.LEFT);
         }
         this.canvas.resetClip();
         this.UpdateScreen();
      } while (this.canvas.elapsedTime() - startTime < delay);
      System.gc();
   }

   /**
    * Sleeps ten times 100 ms after switching to full screen, then initializes, loads settings, and
    * runs the logo, intro, splash and menu. Leaving the menu through exit saves the settings,
    * closes the store and ends the MIDlet.
    */
   public void MainLoop() throws QuitException {
      this.canvas.setFullScreenMode(true);
      for (int i = 0; i < 10; i++) {
         Thread.yield();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException ie) {
         }
      }
      initGame();
      loadSettings();
      showLogo("/microforum_logo.png", 8000);
      Intro();
      showSplashIntro();
      showMainMenu();
      saveSettings();
      closeStore();
      unloadResources();
      iMidlet.fxEnd();
   }
}
