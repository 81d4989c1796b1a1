/*
 * Checks single rules that the jobs depend on: sprite motion, text and page loading, packed image
 * lookup, the sine and cosine tables and map loading and drawing. Sprite is tested on its own,
 * while the other tests use the canvas of the MIDlet that Phone starts, since that canvas reads
 * the resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import ZenmeTor.Phone;

/** The rules the jobs rest on, on the canvas of the running MIDlet where they need one. */
public class RulesTest {
   @Test
   public void spriteMovesWithItsClockAndKeepsItsState() {
      Sprite car = new Sprite(0L);
      car.vx = 50;
      // With speed 1, dt is 1000 ms, so x = 0 + 50 * 1000 / 1000 = 50.
      car.update(1000L);
      assertEquals("a free sprite moves at speed 1", 50, car.x);
      Sprite enemy = new Sprite(0L);
      enemy.state = 16;
      enemy.init(1, 100, 208, -20, 0, 42, 5, 3, 1000L);
      assertEquals("init leaves the state", 16, enemy.state);
      // Speed 3 triples the elapsed time: dt = 500 * 3 = 1500, so x = 100 - 20 * 1500 / 1000 = 70.
      enemy.update(1500L);
      assertEquals(70, enemy.x);
      assertEquals(208, enemy.y);
      enemy.update(2000L);
      // At 2000, dt = 3000 and x = 100 - 60 = 40; setState makes 40 the new starting point.
      enemy.setState(2000L, 128);
      enemy.vx = 0;
      enemy.vy = 64;
      // dt = 500 * 3 = 1500, so y = 208 + 64 * 1500 / 1000 = 304 while x stays at 40.
      enemy.update(2500L);
      assertEquals("the clock restarts where the sprite stood", 40, enemy.x);
      assertEquals(208 + 96, enemy.y);
      enemy.reset(3000L);
      assertEquals(0, enemy.kind);
   }

   @Test
   public void textsByIdAndPagesByLine() {
      TextResources texts = new TextResources(Phone.midlet().canvas);
      assertEquals("New game", texts.getText(2));
      assertSame(texts.getText(6), texts.getText(6));
      // Id 17 lies inside the table of 100 but has no line, which still gives "NULL".
      assertEquals("NULL", texts.getText(17));
      assertEquals("NULL", texts.getText(99));
      String[] help = texts.getPages("/game_help.txt");
      assertEquals("Keys", help[0]);
      // The last line but one of the help text is blank.
      assertEquals("", help[help.length - 2]);
      // A resource that cannot be found gives no text, so the page array is empty.
      assertEquals(0, texts.getPages("/missing.txt").length);
   }

   @Test
   public void packedImagesAreFoundByTheirBaseName() {
      GameCanvas canvas = Phone.midlet().canvas;
      assertEquals("title.png", canvas.resourceNames[0]);
      byte[] png = canvas.readResource("/pics/tile4.png");
      Image tiles = Image.createImage(png, 0, png.length);
      assertEquals(224, tiles.getWidth());
      assertEquals(16, tiles.getHeight());
      assertNull(canvas.readResource("/pics/missing.png"));
   }

   @Test
   public void sineAndCosineInHundredths() {
      GameCanvas canvas = Phone.midlet().canvas;
      // Values are in hundredths, so 0 degrees gives 100 and 180 gives -100.
      assertEquals(100, canvas.cosValue(0));
      assertEquals(-100, canvas.cosValue(180));
      assertEquals(100, canvas.sinValue(90));
      assertEquals(-100, canvas.sinValue(270));
      assertEquals(0, canvas.sinValue(360));
   }

   @Test
   public void mapLoadsItsLayersAndTilesByPixel() throws Exception {
      TileMap map = new TileMap(Phone.midlet().canvas, 0, 0, 175, 194);
      // Pins the results for a map number that cannot be read, for a cut file and for a whole map.
      assertEquals(-1, map.loadMap("/pics/map99.MAP", 99, 2));
      assertEquals(-2, map.loadMap("/pics/cut.MAP", 1, 2));
      assertEquals(2, map.loadMap("/pics/map01.MAP", 1, 2));
      assertEquals(32, map.mapWidth);
      assertEquals(14, map.mapHeight);
      // Pixels are turned into cells of 16, so y 13 * 16 + 15 is still row 13.
      assertEquals("track on the ground", 3, map.getTile(23 * 16, 13 * 16 + 15, 0));
      assertEquals("a wall", 8, map.getTile(8 * 16, 12 * 16, 0));
      assertEquals("the first star", 22, map.getTile(14 * 16, 13 * 16, 1));
      // Column 32 equals the map width, and such a column, like layer 2, gives -1.
      assertEquals(-1, map.getTile(32 * 16, 0, 0));
      assertEquals(-1, map.getTile(0, 0, 2));
      map.setTile(12, 23 * 16, 13 * 16, 0);
      assertEquals(12, map.getTile(23 * 16 + 15, 13 * 16, 0));
      // Setting a tile off the map must not throw.
      map.setTile(12, -16, 0, 0);
      // a cell of the cached layer set empty shows the background, not a tile of the set
      map.loadTileset("/pics/tile1.png", 60);
      map.setBackgroundColor(2, 20, 50);
      map.allocateCache(0, 4, 2);
      map.renderLayer(0, 5, 0);
      map.setTile(0, 8 * 16, 12 * 16, 0);
      Field buffer = TileMap.class.getDeclaredField("buffer");
      buffer.setAccessible(true);
      int[] pixel = new int[1];
      ((Image) buffer.get(map)).getRGB(pixel, 0, 1, 8 * 16, 7 * 16, 1, 1);
      // The background 2, 20, 50 is 0x02, 0x14, 0x32 with full alpha, which is 0xFF021432.
      assertEquals(0xFF021432, pixel[0]);
   }
}
