/*
 * Plays the game's jobs in one continuous MIDlet session; JUnit runs the tests in name order, so
 * each j-test starts from the screen and level the previous one left behind (j07 keeps driving the
 * level j06 started, and j14 reads what j13 left stored). Tests steer only through key presses on
 * the shared canvas and then poll MainPRG's static fields until a condition holds, instead of
 * waiting fixed times. Menu items are compared by reference with texts.getText, because it hands
 * back the same String object for an id on every call.
 */
package ZenmeTor;

import static ZenmeTor.Phone.press;
import static ZenmeTor.Phone.pressUntil;
import static ZenmeTor.Phone.screen;
import static ZenmeTor.Phone.sleep;
import static ZenmeTor.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Sprite;
import unnamed.TextResources;

/**
 * The jobs of ../shared/JOBS.md, played in order through one run of the MIDlet, as a player
 * reaches them with the phone's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
   /**
    * MIDP key codes, which are the character codes of the phone keys; the tests use 2/8 as
    * up/down, 4/6 as left/right and 5 as select.
    */
   private static final int KEY_1 = 49, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55,
         KEY_8 = 56, KEY_STAR = 42, KEY_POUND = 35;
   private static final int PAGE = 0xFFFFAA99; // background of the about and help pages
   private static MainPRG game;
   private static TextResources texts;

   @BeforeClass
   public static void start() {
      game = Phone.midlet();
      texts = MainPRG.texts;
   }

   private static boolean inMainMenu() {
      // Five items, the first being text 2, set the main menu apart from the two-item car choice.
      return MainPRG.menuCount == 5 && game.menuItems[0] == texts.getText(2);
   }

   private static boolean showsPage() {
      // The back buffer is only looked at once it exists, and its top-left pixel tells a page from
      // a menu.
      return game.canvas.backBuffer != null && screen()[0] == PAGE;
   }

   /** From the main menu: New game; the car choice leaves the menu marker on item 1. */
   private static void openCarChoice() {
      // Up moves the marker until it is on the first item, whatever item it was on.
      pressUntil(KEY_2, "New game", 5000, () -> MainPRG.selectedIndex == 0);
      press(KEY_5);
      waitFor("the car choice", 10000, () -> MainPRG.menuCount == 2 && game.menuItems[0] == texts.getText(32));
   }

   /** From the main menu: New game, the car numbered car, 5. */
   private static void startGame(int car) {
      openCarChoice();
      // Each Right press moves to the next car, so car 2 needs one press.
      for (int i = 1; i < car; i++) {
         press(KEY_6);
      }
      press(KEY_5);
      waitForPlay(1);
   }

   private static void waitForPlay(int level) {
      String title = texts.getText(15) + " " + level;
      waitFor("level " + level, 30000, () -> title.equals(game.message));
      // The level title comes first; play counts as begun only when the message is cleared, no
      // text is being typed and the player is past x 256 with flags 16.
      waitFor("play in level " + level, 10000, () -> game.message.equals("") && !game.canvas.textPauseMode
            && MainPRG.playerFlags == 16 && MainPRG.playerX > 256);
   }

   private static void waitAtWall() {
      // One-element arrays act as mutable locals that the lambda may change.
      int[] last = {-1};
      long[] since = {System.currentTimeMillis()};
      waitFor("the right wall", 20000, () -> {
         // Any move or any height other than 208 restarts the clock; the car counts as at the wall
         // after 500 ms standing still on the ground.
         if (MainPRG.playerX != last[0] || MainPRG.playerY != 208) {
            last[0] = MainPRG.playerX;
            since[0] = System.currentTimeMillis();
         }
         return System.currentTimeMillis() - since[0] > 500;
      });
   }

   /** The route that paints all track of the shipped layout: low platform, ground, high platform. */
   private static void clearLevel(int level) {
      press(KEY_5);
      waitFor("landing on the low platform", 3000, () -> MainPRG.playerY == 176);
      waitAtWall();
      climbHighPlatform();
      // A changed level number, or the finished flag of the second car, which the last level sets
      // instead, ends the wait.
      waitFor("the level cleared", 20000, () -> MainPRG.levelNumber != level || MainPRG.carsFinished[1]);
   }

   private static void climbHighPlatform() {
      // Left turns the car back from the wall before the jump.
      press(KEY_4);
      // a car stunned from above blocks jumps until 300 ms of plain driving
      waitFor("the stomp flag", 2000, () -> !MainPRG.justStomped);
      press(KEY_2);
      waitFor("landing on the high platform", 3000, () -> MainPRG.playerY == 144);
   }

   private static Sprite sprite(int kind) {
      for (Sprite s : MainPRG.sprites) {
         if (s.kind == kind) {
            return s;
         }
      }
      return null;
   }

   private static int starsShown() {
      int shown = 0;
      for (Sprite s : MainPRG.sprites) {
         // Any bit in 0xf000000 of the kind marks a star here.
         if ((s.kind & 0xf000000) != 0) {
            shown++;
         }
      }
      return shown;
   }

   @Test
   public void j01_startShowsTheMenuWithTheDemoCar() {
      // Select is pressed repeatedly for up to 60 s to skip whatever screens come before the menu.
      pressUntil(KEY_5, "the main menu", 60000, GameJobsTest::inMainMenu);
      int x = MainPRG.demoCar.x, y = MainPRG.demoCar.y;
      waitFor("the demo car to move", 3000, () -> MainPRG.demoCar.x != x || MainPRG.demoCar.y != y);
      assertEquals(texts.getText(7), game.menuItems[4]);
   }

   @Test
   public void j02_menuMarkerWrapsAndTheDemoCarSteers() {
      assertEquals(0, MainPRG.selectedIndex);
      // Up on item 0 wraps to item 4 and Down on item 4 wraps to item 0.
      press(KEY_2);
      assertEquals(4, MainPRG.selectedIndex);
      press(KEY_8);
      assertEquals(0, MainPRG.selectedIndex);
      press(KEY_8);
      assertEquals(1, MainPRG.selectedIndex);
      press(KEY_2);
      // a car that leaves the screen meanwhile starts again at a random heading: turn again then
      int turn = 1;
      for (int tries = 0; turn != 0 && tries < 5; tries++) {
         int heading = MainPRG.demoCar.value;
         game.canvas.keyPressed(KEY_4);
         waitFor("the demo car to turn", 1000, () -> MainPRG.demoCar.value != heading);
         game.canvas.keyReleased(KEY_4);
         // Adding 360 keeps the difference positive; a heading change from 350 to 340 gives 350 %
         // 10 = 0, while a random new heading usually leaves a remainder, so the turn is tried
         // again.
         turn = (MainPRG.demoCar.value - heading + 360) % 10;
      }
      assertEquals(0, turn);
   }

   @Test
   public void j03_soundItemTogglesAndItsLabelChanges() {
      // Down to the sound item, item 1.
      press(KEY_8);
      assertNotNull("the title tune has a player", game.canvas.players[1]);
      press(KEY_5);
      assertFalse(MainPRG.soundEnabled);
      assertEquals(texts.getText(8) + " " + texts.getText(10), game.menuItems[1]);
      press(KEY_5);
      waitFor("the sound label", 2000, () -> game.menuItems[1].endsWith(texts.getText(9)));
      assertTrue(MainPRG.soundEnabled);
      // Up returns the marker to item 0 for the next job.
      press(KEY_2);
   }

   @Test
   public void j04_aboutScrollsByItselfToTheVersion() {
      // Two Downs reach item 2.
      press(KEY_8);
      press(KEY_8);
      press(KEY_5);
      waitFor("the about page", 5000, GameJobsTest::showsPage);
      int[] first = screen();
      sleep(1500);
      assertFalse("the page scrolls", Arrays.equals(first, screen()));
      String[] lines = texts.getPages("/game_about.txt");
      assertEquals(8, lines.length);
      // The last line of the about text is completed by the MIDlet-Version property.
      assertEquals("Version 1.0.0", lines[7] + game.getAppProperty("MIDlet-Version"));
      press(KEY_5);
      // Leaving a page puts the marker back on item 0.
      waitFor("the menu", 5000, () -> !showsPage() && MainPRG.selectedIndex == 0);
   }

   @Test
   public void j05_helpTurnsPagesAndReturns() {
      press(KEY_8);
      press(KEY_8);
      press(KEY_8);
      press(KEY_5);
      waitFor("the help page", 5000, GameJobsTest::showsPage);
      // Gives the page time to finish drawing before it is captured.
      sleep(300);
      int[] first = screen();
      press(KEY_8);
      assertFalse("Down turns the page", Arrays.equals(first, screen()));
      press(KEY_2);
      // The whole frame must match pixel for pixel, not just differ from the second page.
      assertArrayEquals("Up turns it back", first, screen());
      press(KEY_5);
      waitFor("the menu", 5000, () -> !showsPage() && MainPRG.selectedIndex == 0);
   }

   @Test
   public void j06_carChoiceGoesBackAndStartsWithTheCarsDifficulty() {
      openCarChoice();
      // The car's second item is text 40 while the car is unfinished; j09 expects text 52 once it
      // is finished.
      assertSame(texts.getText(40), game.menuItems[1]);
      press(KEY_6);
      waitFor("the second car", 2000, () -> game.menuItems[0] == texts.getText(33));
      press(KEY_4);
      waitFor("the first car", 2000, () -> game.menuItems[0] == texts.getText(32));
      press(KEY_7);
      waitFor("the main menu", 5000, GameJobsTest::inMainMenu);
      startGame(2);
      // The second car starts with difficulty 3 and a single life.
      assertEquals(3, MainPRG.difficulty);
      assertEquals(1, MainPRG.lives);
   }

   @Test
   public void j07_driveJumpPaintAndHitTheWall() {
      assertEquals(0, MainPRG.tileSet);
      assertEquals(32, game.tileMap.mapWidth);
      int time = MainPRG.timeLeft;
      press(KEY_5);
      waitFor("landing on the low platform", 3000, () -> MainPRG.playerY == 176);
      // 19 * 16 and 11 * 16 are the pixel coordinates of cell (19, 11); its track tile turns to 13
      // once driven over.
      waitFor("painting the platform", 5000, () -> game.tileMap.getTile(19 * 16, 11 * 16, 0) == 13);
      waitAtWall();
      // 31 * 16 = 496 is where the last column starts, which the car must not reach.
      assertTrue("the wall stops the car", MainPRG.playerX < 31 * 16);
      assertEquals(11, MainPRG.trackDone);
      assertTrue(MainPRG.timeLeft < time);
   }

   @Test
   public void j08_enemiesCostFuelAndAreStunnedFromAbove() {
      Sprite enemy = sprite(1);
      int fuel = MainPRG.fuel;
      // A touch takes 6 fuel and sets the cooldown flag.
      waitFor("a touch", 30000, () -> MainPRG.fuel < fuel && MainPRG.collisionCooldown);
      assertEquals(fuel - 6, MainPRG.fuel);
      long end = System.currentTimeMillis() + 40000;
      while ((enemy.state & 0x200) == 0 && System.currentTimeMillis() < end) {
         int gap = MainPRG.playerX - enemy.x;
         // Jumps only when the enemy, 32 to 62 pixels behind, is moving right towards the player
         // on the ground, then waits a second for the landing.
         if (enemy.vx > 0 && gap > 32 && gap < 62 && MainPRG.playerFlags == 16 && !MainPRG.justStomped) {
            press(KEY_5);
            sleep(1000);
         }
         sleep(5);
      }
      // Bit 0x200 of the enemy state is taken as stunned.
      assertTrue("landing on the car stuns it", (enemy.state & 0x200) != 0);
   }

   @Test
   public void j09_clearLevelsToTheEndAndMarkTheCarFinished() {
      // Picks up from j08 in level 1, where only the high platform is left to paint.
      climbHighPlatform();
      waitFor("level clear", 10000, () -> texts.getText(23).equals(game.message));
      waitForPlay(2);
      assertEquals(1, MainPRG.tileSet);
      // Skips straight to level 11, so that clearing it leads to level 12, the last.
      MainPRG.levelNumber = 11;
      clearLevel(11);
      waitForPlay(12);
      assertEquals(3, MainPRG.tileSet);
      clearLevel(12);
      // Index 1 is the second car, the one chosen in j06.
      assertTrue(MainPRG.carsFinished[1]);
      // The ending counts as typed when text pause mode is on and the game is not paused.
      waitFor("the ending typed", 20000, () -> game.canvas.textPauseMode && !game.canvas.paused);
      pressUntil(KEY_5, "the main menu", 20000, GameJobsTest::inMainMenu);
      openCarChoice();
      press(KEY_6);
      waitFor("the second car marked finished", 2000, () -> game.menuItems[1] == texts.getText(52));
      press(KEY_7);
      waitFor("the main menu", 5000, GameJobsTest::inMainMenu);
   }

   @Test
   public void j10_starsOneAfterAnotherRefuelAndAllFiveEndTheLevel() {
      startGame(1);
      assertEquals("one star shown", 1, starsShown());
      // Fuel is lowered so the refill is visible: 40 plus 8 for the first star gives 48.
      MainPRG.fuel = 40;
      press(KEY_4);
      waitFor("the first star", 10000, () -> MainPRG.starCollected[0]);
      assertEquals(48, MainPRG.fuel);
      waitFor("the fourth star", 10000, () -> MainPRG.starCollected[3]);
      // Only the next uncollected star is shown, even after four have been taken.
      assertEquals(1, starsShown());
      Sprite tank = sprite(4);
      // Sprite kind 4 is the tank, and state 64 is waited for as its firing along the row.
      waitFor("the tank to fire along the row", 20000, () -> tank.state == 64);
      int fuel = MainPRG.fuel;
      waitFor("the beam to cost fuel", 5000, () -> MainPRG.fuel < fuel);
      // Right drives back to the wall for the climb that reaches the fifth star.
      press(KEY_6);
      waitAtWall();
      climbHighPlatform();
      waitFor("the fifth star", 5000, () -> MainPRG.starCollected[4]);
      waitForPlay(2);
      // Collecting all five stars ends the level; the first car's game then shows 2 lives and 80
      // fuel.
      assertEquals(2, MainPRG.lives);
      assertEquals(80, MainPRG.fuel);
   }

   @Test
   public void j11_pauseMenuHelpSoundResumeAndQuit() {
      int time = MainPRG.timeLeft;
      press(KEY_STAR);
      waitFor("the pause menu", 2000, () -> game.canvas.paused && !game.canvas.textPauseMode);
      boolean sound = MainPRG.soundEnabled;
      // In the pause menu 2 toggles sound, 1 opens help and # quits.
      press(KEY_2);
      assertEquals(!sound, MainPRG.soundEnabled);
      press(KEY_1);
      waitFor("the help page", 5000, GameJobsTest::showsPage);
      press(KEY_5);
      waitFor("the pause menu again", 5000, () -> game.canvas.paused && !game.canvas.textPauseMode);
      // Two paused seconds that, if counted, would drop timeLeft by more than the allowed 1.
      sleep(2000);
      press(KEY_STAR);
      waitFor("play to resume", 2000, () -> !game.canvas.paused);
      assertTrue("paused time is not counted", MainPRG.timeLeft >= time - 1);
      press(KEY_STAR);
      waitFor("the pause menu", 2000, () -> game.canvas.paused);
      press(KEY_POUND);
      waitFor("the main menu", 10000, GameJobsTest::inMainMenu);
   }

   @Test
   public void j12_failRetryThenGameOver() {
      startGame(1);
      MainPRG.fuel = 0;
      waitFor("out of fuel", 10000, () -> texts.getText(21).equals(game.message));
      waitFor("the retry countdown", 10000, () -> game.message.startsWith(texts.getText(20)));
      // Select takes the offered retry, which uses the only life that is left.
      pressUntil(KEY_5, "a retry", 5000, () -> MainPRG.lives == 0);
      waitForPlay(1);
      assertEquals(80, MainPRG.fuel);
      MainPRG.fuel = 0;
      // With no lives left, running out of fuel again ends the game.
      waitFor("game over", 15000, () -> texts.getText(18).equals(game.message));
      waitFor("the main menu", 10000, GameJobsTest::inMainMenu);
   }

   @Test
   public void j13_exitEndsTheMidlet() {
      pressUntil(KEY_2, "the exit item", 5000, () -> MainPRG.selectedIndex == 4);
      press(KEY_5);
      // The game thread ending stands for the MIDlet being over.
      waitFor("the MIDlet to end", 5000, () -> !game.th.isAlive());
   }

   @Test
   public void j14_settingsAreReadBackAtTheNextStart() {
      boolean sound = MainPRG.soundEnabled;
      // Changes only the in-memory values, so loadSettings must bring back what was stored before
      // the exit.
      MainPRG.soundEnabled = !sound;
      MainPRG.carsFinished[1] = false;
      game.loadSettings();
      assertEquals(sound, MainPRG.soundEnabled);
      assertTrue(MainPRG.carsFinished[1]);
      // The first car was never finished, since j10 only cleared its first level.
      assertFalse(MainPRG.carsFinished[0]);
   }
}
