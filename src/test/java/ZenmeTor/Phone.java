/*
 * Starts the real MIDlet once in MicroEmulator's headless phone and gives the tests key presses,
 * polling waits and the drawn frame. The midlet field is set only by midlet(), so every other
 * helper expects midlet() to have been called first; the tests do this in their setup.
 */
package ZenmeTor;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import unnamed.iMidlet;

/** Runs the real MIDlet once per test JVM in MicroEmulator's headless phone and presses its keys. */
public final class Phone {
   private static MainPRG midlet;

   /**
    * Synchronized so that test classes asking at the same time start a single phone.
    */
   public static synchronized MainPRG midlet() {
      if (midlet == null) {
         // Runs MainPRG on the system class loader with the properties from the built manifest.
         Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--appclassloader", "system", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
            "ZenmeTor.MainPRG"}));
         // A daemon thread, so the emulator never keeps the test JVM alive.
         host.setDaemon(true);
         host.start();
         waitFor("the MIDlet", 20000, () -> iMidlet.midlet != null);
         midlet = (MainPRG) iMidlet.midlet;
         // Resource reads need the canvas and its index of packed resources, so waiting for the
         // MIDlet alone is not enough.
         waitFor("the packed resource index", 20000, () -> midlet.canvas != null && midlet.canvas.resourceNames != null);
      }
      return midlet;
   }

   public static void waitFor(String what, long millis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + millis;
      // Checked before sleeping, so a condition that is already true returns at once; fail throws,
      // so a timeout ends the test.
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         sleep(10);
      }
   }

   public static void press(int key) {
      midlet.canvas.keyPressed(key);
      // Holds the key for 200 ms so the game loop sees it down, then leaves 150 ms before the next
      // press.
      sleep(200);
      midlet.canvas.keyReleased(key);
      sleep(150);
   }

   public static void pressUntil(int key, String what, long millis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + millis;
      // The condition is tested before each press, so no press is made when it already holds.
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out pressing " + key + " for " + what);
         }
         press(key);
      }
   }

   /** The frame the game draws into outside a level. */
   public static int[] screen() {
      Image frame = midlet.canvas.backBuffer;
      int[] rgb = new int[frame.getWidth() * frame.getHeight()];
      // Copies all ARGB pixels row by row, using the width as the scan length.
      frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
      return rgb;
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         // Rethrown unchecked so that lambdas and tests need no throws clause.
         throw new RuntimeException(e);
      }
   }
}
