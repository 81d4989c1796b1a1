/*
 * Gives the game a MIDP Canvas with drawing, input, timing, resource, storage and sound services.
 * Drawing helpers paint into an off-screen buffer through the graphics field. repaintRegion then
 * sets repaintPending and forces paint to run, which copies the buffer to the screen; if the
 * buffer has been released, paint lends the screen Graphics to the main program instead.
 * initialize must run before any drawing helper, and loadResourceIndex must run before
 * readResource or the packed-file fallback in loadBob. Key callbacks fill state tables that the
 * game polls, and a pause-aware clock, an integer cosine table, a record store and eight
 * prioritised sound slots share the same object.
 */
package unnamed;

import ZenmeTor.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

////////////////////////////////////////////////////////////
public final class GameCanvas extends Canvas
{
	
	// General Storage
	public Random random = new Random();
	// Set on phones whose soft keys send -20 and -21.
	public static boolean altSoftKeys;
	/**
	 * Indexed by whole degrees 0 to 360 inclusive, holding cosine scaled by 100; initCosTable
	 * fills it.
	 */
	public int cosTable[] = new int[360+1];
	public RecordStore recordStore;
	
	// Screen Drawing
	public Graphics graphics;
	/**
	 * Off-screen image that graphics draws into; paint copies it to the screen while graphics is
	 * non-null.
	 */
	public Image backBuffer;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	/**
	 * Inclusive bounds of the clip used when attribute bit 1 is set; applyClip adds one to right
	 * and bottom to get width and height.
	 */
	public int clipX;
	public int clipY;
	public int clipRight;
	public int clipBottom;

	// Keyboard control
	private boolean[] posKeyStates = new boolean[300];
	/**
	 * Some phones send negative key codes, so a positive code indexes posKeyStates and a negative
	 * one indexes this array by its magnitude, e.g. -6 uses slot 6; codes of magnitude 300 or more
	 * are dropped.
	 */
	private boolean[] negKeyStates = new boolean[300];
	
	/**
	 * Indexed by the value getGameAction returns for a key.
	 */
	public boolean[] gameActionStates = new boolean[20];	
	
	// Bobs
	public Image[] bobImages = new Image[100]; 
	public static boolean wideScreen = false;
	
	// Common Variables
	public static boolean repaintPending;
	public boolean paused = false;
	public boolean started;
	public boolean textPauseMode = true;	
	/**
	 * Both are in the scaled units of elapsedTime, not real milliseconds.
	 */
	public long pauseStartTime;
	public long pausedDuration = 0;


	/**
	 * Used for every getResourceAsStream lookup into the JAR.
	 */
	public Class meClass = this.getClass();
	
	public MainPRG mainProgram = null; // mainprogram
	
	public Font font;
	/**
	 * Parallel arrays filled by loadResourceIndex: entry i has name resourceNames[i], starts at
	 * byte resourceOffsets[i] of resourceFile and is resourceSizes[i] bytes long.
	 */
	public String resourceFile;
	public String[] resourceNames;
	public int[] resourceSizes;
	public int[] resourceOffsets;
	public int volume = 50;
	
	/**
	 * Slot 0 serves as the "nothing current" value, so isCurrentPlaying never reports a sound in
	 * slot 0.
	 */
	private int currentSoundSlot = 0;
	private byte[] soundPriorities = new byte[8];
	private VolumeControl[] volumeControls = new VolumeControl[8];
	public Player[] players = new Player[8];	

	
	public final void initialize(boolean resetClipArea,MainPRG newMainProgram)
	{

		mainProgram = newMainProgram;		
		width = getWidth();
		height = getHeight();
		
		
		if (height == 146)  // a 146-pixel-high screen is treated as 160 and marked wide
		{
			height = 160;
			wideScreen = true;
		}		
		
		centerX = width / 2;
		centerY = height / 2;

		System.out.println(""+width+", "+height);
		

		// The buffer uses the possibly adjusted height, so a 146-pixel screen gets a
		// 160-pixel-high buffer.
		backBuffer = Image.createImage(width,height);
		graphics = backBuffer.getGraphics();
		// Starts the new buffer out black.
		fillRectColor(0,0,width,height,0,0,0);
		font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
				
		// When resetClipArea is false the clip rectangle fields are left at their previous values.
		if (!resetClipArea)
			return;
		
		clipX = 0;
		clipY = 0;
		clipRight = width;
		clipBottom = height;
		
			
	}

	/**
	 * With graphics null, paint hands the screen Graphics to the main program for each frame
	 * rather than copying a buffer; initialize recreates both.
	 */
	public final void releaseBuffers()
	{
		graphics = null;
		backBuffer = null;
		
		System.gc();
	}
	
	/**
	 * Folds the sign away and takes the remainder, giving 0 to maxNumber-1; e.g. -17 with
	 * maxNumber 5 becomes 17 % 5 = 2. A maxNumber of 0 throws ArithmeticException.
	 */
	public final int nextRandom(int maxNumber)
	{
		int randomNum = random.nextInt();
		
		if (randomNum < 0) {
			randomNum = -randomNum;
		}
		
		return randomNum % maxNumber;
	}

	
	/**
	 * Draws with the current font, anchored top-left and moved down by the main program's text
	 * offset.
	 */
	public final void drawTopText(int font, int x, int y, String text)
	{		
		graphics.drawString(text, x, y + MainPRG.textOffsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawCenteredText(int font, int x, int y, String text)
	{		
		graphics.drawString(text, x, y + MainPRG.textOffsetY, Graphics.TOP | Graphics.HCENTER );
		
	}

	/**
	 * First tries the name as a standalone JAR image; only an IOException falls back to the packed
	 * file, looked up by base name through readResource. On failure the slot keeps its previous
	 * image and only a log line is written.
	 */
	public final void loadBob(int cachePos, String filename)
	{
		try {
			bobImages[cachePos] = Image.createImage(filename);			
			System.out.println("LoadBob Successful: " + filename);
		} catch (IOException e) {
			byte[] bobData =  readResource(filename);	
			
			if (bobData != null) {
				try {
					bobImages[cachePos] = Image.createImage(bobData,0,bobData.length);
					System.out.println("LoadBob Successful From Res: " + filename);
				} catch (Exception e2) {
					System.out.println("LoadBob Failed From Res: " + filename);
				}
			} else {
				System.out.println("LoadBob Failed From Res: " + filename);
			}
		}
	}
	
	public final void freeBob(int bobId)
	{		
		bobImages[bobId] = null;
	}

	/**
	 * Opens the stream only to test for it and closes it at once; a close error is ignored because
	 * the answer is already known.
	 */
	public final boolean resourceExists(String path)
	{		
		InputStream dataStream = meClass.getResourceAsStream(path);
		
		if (dataStream == null) {
			return false;
		}
		
		try {
			dataStream.close();
		} catch (IOException e) {			
		}
		
		return true;
	}
	

	/**
	 * Bit 1 narrows the current clip to the stored clip rectangle, and that clip stays in force
	 * for later draws until resetClip or another setClip.
	 */
	public final void drawBob(int bobId, int x, int y, int attributes)
	{		
		if ((attributes & 1) != 0){
			applyClip();

		}
		
		try {
			// A null slot makes drawImage throw, which is caught and logged.
			graphics.drawImage(bobImages[bobId], x, y, Graphics.TOP | Graphics.LEFT);					
		} catch (NullPointerException ex) {
			System.out.println("Error putting bob " + String.valueOf(bobId));
		}
	}
	
	
	public final void setGray(int b)
	{
		graphics.setColor(b, b, b);
	}	


	/**
	 * Draws straight onto the Graphics passed to paint, not onto the back buffer.
	 */
	private void drawPauseMenu(Graphics g)
	{		
		int soundText;
		TextResources texts = MainPRG.texts;
		int py,px;
		int fh,ph;
		String str;

		if (!wideScreen)
			g.setFont( Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL) );
		
		fh = g.getFont().getHeight();
		// Four text lines plus 20 pixels of margin, centred vertically; e.g. fh 12 gives ph 68 and
		// py = centerY - 34.
		ph = 4 * fh + 10 + 10;
		py = centerY - ph / 2;
		// The panel is 93 pixels wide and starts 47 pixels left of centre.
		px = centerX - 46-1;

		g.setColor(0xFF,0xAA,0x99);
		g.fillRect(px,py,93,ph);
		g.setColor(0,0,0);
		g.drawRect(px+1,py+1,90,ph-3);		
		
		if (MainPRG.soundEnabled) soundText = 9; else soundText = 10;
		
		// When text 43 reads "NULL", a fixed prompt replaces the menu; in textPauseMode text 43
		// alone is shown.
		str=texts.getText(43);
		if (str.equals("NULL" )) 
		{
			g.drawString("Pause - Press *", centerX, centerY - fh/2, Graphics.TOP | Graphics.HCENTER  );
			return;
		}
		
		if (textPauseMode)
		{
			g.drawString(str, centerX, centerY - fh/2, Graphics.TOP | Graphics.HCENTER  );
			return;
		}

		py++;
		g.drawRect(px+1,py,90,fh+2);
		py+=2;

		g.drawString(texts.getText(13), centerX, py, Graphics.TOP | Graphics.HCENTER  );		
		
		py+=fh+3;		
		g.drawString("* - " + texts.getText(42), centerX, py, Graphics.TOP | Graphics.HCENTER  );
		py+=fh;				
		g.drawString("1 - " + texts.getText(5), centerX, py, Graphics.TOP | Graphics.HCENTER  );
		py+=fh;
		g.drawString("2 - " + texts.getText(8) + " " +  texts.getText(soundText), centerX, py, Graphics.TOP | Graphics.HCENTER  );
		py+=fh;
		g.drawString("# - " + texts.getText(7), centerX, py, Graphics.TOP | Graphics.HCENTER  );	
						

	}	



	public final void clearScreen()
	{
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,width,height);
	}
		
	
	// draws the pause menu while paused, otherwise the back buffer or a direct frame
	public final void paint(Graphics g)
	{
		// While paused after start, only the menu is drawn and repaintPending stays set.
		if (paused && started)
		{
			this.drawPauseMenu(g);
			return;
		}
		
		// Requests that did not come through repaintRegion leave the screen untouched.
		if (repaintPending)
		{
			
			if (graphics != null) // only if graphics are actually used
			{
				// The clip is opened to the whole screen so the entire buffer is copied whatever
				// region repaint asked for.
				g.clipRect(0,0,width,height);
				g.setClip(0,0,width,height);
				
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);		
			}
			else
			{
				// The screen Graphics is lent through the graphics field so the main program's
				// helpers draw directly; it is cleared afterwards because a MIDP paint Graphics is
				// only valid during paint. A loading bar takes precedence, then a message, then
				// the scene.
				graphics = g;
				if (MainPRG.progressValue >= 0) 
					mainProgram.drawLoadingBar();	
				else 
				if (mainProgram.message != "")	mainProgram.drawMessage();
				else							mainProgram.drawSceneBody(0);

				
				graphics = null;
			}
			repaintPending=false;
		}
	}

	public final void showNotify()
	{
		System.out.println("showNotify");
	}

	/**
	 * Leaving the screen pauses the clock; showNotify does not resume, so resume has to be called
	 * separately.
	 */
	public final void hideNotify()
	{
		System.out.println("hideNotify");
		pause();
	}

	/**
	 * Reports whether the key was down and clears it, so one press yields true only once until it
	 * is pressed again; key code 0 never counts.
	 */
	public final boolean consumeKey(int keyCode)
	{
		if (keyCode == 0) return false;
		boolean held = isKeyHeld(keyCode);
		setKeyState(keyCode, false);
		return held;
	}

	public final void setKeyState(int keyCode, boolean state)
	{
		if (abs(keyCode) >= 300)
			return;

		if (keyCode > 0)
		{
			posKeyStates[keyCode] = state;
			return;
		}

		negKeyStates[-keyCode] = state;
	}	

	public final boolean isKeyHeld(int keyCode)
	{
		if (abs(keyCode) >= 300)
			return false;
		
		if (keyCode > 0) 
			return posKeyStates[keyCode];

		return negKeyStates[-keyCode];
	}

	
	/**
	 * getGameAction may throw for codes that are not keys, and the catch drops such presses;
	 * because the game action is stored first, a failed lookup records neither state.
	 */
	public final void keyPressed(int keyCode)
	{
		try
		{
			gameActionStates[getGameAction(keyCode)] = true;
			setKeyState(keyCode,true);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Clears both the game action and the raw key state that keyPressed set.
	 */
	public final void keyReleased(int keyCode)
	{
		gameActionStates[getGameAction(keyCode)] = false;
		setKeyState(keyCode,false);
	}

	/**
	 * Resets all three state tables.
	 */
	public final void clearKeys()
	{
		for (int i = 0; i < gameActionStates.length; i++) {
			gameActionStates[i] = false;
		}
		
		for (int i = 0; i < posKeyStates.length; i++) {
			posKeyStates[i] = false;
		}
		
		for (int i = 0; i < negKeyStates.length; i++) {
			negKeyStates[i] = false;
		}
	}
	
	
	
	public final long elapsedTime()
	{
		// Game time runs at two thirds of wall-clock milliseconds, so 3000 ms maps to 2000 before
		// the paused total is subtracted.
		long scaledTime=System.currentTimeMillis()*2/3;
		return scaledTime - pausedDuration;
	}
	/**
	 * Repeated calls keep the first start time, because only the first call passes the check.
	 */
	public final void pause()
	{
		if (!paused)
		{
			paused = true;
			pauseStartTime = elapsedTime();
		}
	}
	/**
	 * Adds the paused stretch so elapsedTime continues from where it stopped; e.g. paused at 2000
	 * and resumed at 2600 adds 600, and elapsedTime reads 2000 again.
	 */
	public final void resume()
	{
		if (paused)
		{
			paused = false;
			pausedDuration = pausedDuration + (elapsedTime() - pauseStartTime);
		}
	}

	// Misc
	public final void repaintRegion(int x1,int y1, int x2, int y2)
	{		
		// The flag tells paint a frame is ready; serviceRepaints then blocks until the pending
		// paint has run.
		repaintPending = true;		
		if (graphics!=null) 
		{
			// Corners are inclusive, so x1 = 10 and x2 = 19 give a clip 10 pixels wide.
			graphics.setClip(x1,y1, x2 - x1+1, y2 - y1+1);	
		}
		repaint(x1, y1, x2, y2);
        serviceRepaints();
	}

	public final void fillRectColor(int x, int y, int w, int h, int rd, int gr, int bl)
	{
		graphics.setColor(rd, gr, bl);
		graphics.fillRect(x, y, w, h);
	}
	
	public final void fillRectGray(int x, int y, int w, int h, int col)
	{	fillRectColor(x, y, w, h, col, col, col);			}	
	
	
	/**
	 * Counts bytes by reading the whole stream in 4 KB pieces, since the stream does not report
	 * its length. It returns -1 when the resource is missing or a read fails.
	 */
	public final int getResourceSize(String path)
	{
		DataInputStream dataStream = new DataInputStream(meClass.getResourceAsStream(path)) ;
		int numBytes;
		int filebytes = 0;
		byte buffer[] = new byte[4096];
		
		try {			
			while ( (numBytes = dataStream.read(buffer)) > 0 ) {								
				filebytes += numBytes;
			}
			
			dataStream.close();			
		} catch (Exception e) {
			try {
				dataStream.close();
			} catch (Exception e2) {
				
			}
			
			return -1;
		}
		
		return filebytes;		
	}
	
	
		
	/**
	 * Intersects with the current clip rather than replacing it, so it can only narrow what the
	 * caller set.
	 */
	public final void applyClip()
	{
		this.graphics.clipRect(clipX, clipY, clipRight-clipX+1, clipBottom-clipY+1);	
	}
	public final void resetClip()
	{
		// Covers one pixel past the screen on each axis.
		graphics.setClip(0, 0, width+1, height+1);
	}	
	
	public final void drawBobRepeated(int bobId, int x, int y, int distancePx, int depth, int attr)
	{	
		int startX;
		// The image is shifted left by distancePx * depth, so the strip at x shows image columns
		// from that offset on.
		startX = x - (distancePx * depth);
		
		// Without bit 2, a single strip depth pixels wide and full screen height is clipped at x
		// and the image drawn once.
		if ((attr & 2) == 0)
		{
			graphics.setClip(x, 0, depth, height+1);
			
			if ((attr & 1) != 0){
				applyClip();
			}
			
			graphics.drawImage(bobImages[bobId], startX, y, Graphics.TOP | Graphics.LEFT);
			
			return;
		}
		
		// With bit 2, each one-pixel column x+i shows image column distancePx*depth + depth-1-i,
		// which mirrors the strip horizontally; e.g. depth 3 and distancePx 0 show image columns
		// 2, 1, 0.
		for (int i = 0; i < depth; i++) {
			graphics.setClip(x+i, 0, 1, height+1);
			
			if ((attr & 1) != 0){
				applyClip();
			}			
			
			graphics.drawImage(bobImages[bobId], startX + (i*2)-(depth-1), y, Graphics.TOP | Graphics.LEFT);
		}
	}	
	
	public final void drawBobFromFrame(int bobId, int x, int y, int frameID, short[][] frameData, int attr)
	{	
		short offX,offY,w,h;
		
		// Each frameData row holds offX, offY, w and h: the frame's rectangle inside the bob
		// image.
		offX = frameData[frameID][0];
		offY = frameData[frameID][1];
		w = frameData[frameID][2];
		h = frameData[frameID][3];
		
		if ((attr & 2) ==0)
		{
			graphics.setClip(x, y, w, h);
			if ((attr & 1) != 0){
				applyClip();
			}
			// Shifting by -offX, -offY puts the frame's top-left corner at x, y inside a w by h
			// clip.
			graphics.drawImage(bobImages[bobId], x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
			return;		
		}
		
		// Bit 2 mirrors the frame: column x+i shows image column offX+w-1-i, so i = 0 takes the
		// frame's rightmost column.
		for (int i = 0; i < w; i++) {
			graphics.setClip(x+i, y, 1, h);
			
			if ((attr & 1) != 0){
				applyClip();
			}
			
			graphics.drawImage(bobImages[bobId], x - offX + (i*2)-(w-1), y - offY, Graphics.TOP | Graphics.LEFT);
		}
	}		

	// Draws cell number cell of a strip of cells cellWidth pixels wide, side by side in one image.
	public final void drawBobCell(int bobId, int x, int y, int cell, int cellWidth, int attr)
	{
		graphics.setClip(x, y, cellWidth, bobImages[bobId].getHeight());
		if ((attr & 1) != 0){
			applyClip();
		}
		// E.g. cell 2 with 16-pixel cells draws the image 32 pixels left, so image columns 32 to
		// 47 fill the clip.
		graphics.drawImage(bobImages[bobId], x - cell * cellWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	
	public GameCanvas(MainPRG tmpMainPRG)
	{
	}

	
	
	/**
	 * The pack file begins with 40-byte index entries: a 32-byte space-padded name, then an int
	 * offset and an int size.
	 */
	public final void loadResourceIndex(String resourcePath)
    {
    	byte buffer[] = new byte[32];
    	resourceFile = resourcePath;
    	DataInputStream dataStream = new DataInputStream(meClass.getResourceAsStream(resourceFile));

		try {
			// the first entry's offset follows its 32-byte name
			dataStream.skip(32);
			
			// each index entry is 40 bytes long
			int resourceCount = dataStream.readInt() / 40;
			dataStream.close();
			
			resourceNames = new String[resourceCount];
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];

			// Reopened to start again from byte 0, since the first stream has already read past
			// the first entry's name.
			dataStream = new DataInputStream(meClass.getResourceAsStream(resourceFile));	
			
			
			for (int i=0; i < resourceCount; i++) {
				// entry: 32-byte space-padded name, offset, size
				int bytesLeft = buffer.length;
				int currentByte = 0;
				
				// Loops until all 32 name bytes are in, since read may return fewer than asked.
				while ( true ) {
					int bytesRead = dataStream.read(buffer,currentByte,bytesLeft);
					
					if (bytesRead == bytesLeft) {					
						break;
					}
					
					currentByte += bytesRead;
					bytesLeft -= bytesRead;			
				}
				
				String newname;
				int spaceAt = 32;
				
				// Scans from the end and stops at the first non-space byte, so spaceAt marks where
				// the trailing spaces begin; e.g. "a.png" plus 27 spaces gives spaceAt 5, and a
				// name with no padding keeps all 32 bytes.
				for (int p = buffer.length-1; p >= 0; p--) {
					if (buffer[p] == 32) {
						spaceAt = p;
					} else {
						p = -1;
					}
				}		
				
				newname = new String(buffer,0,spaceAt);
				resourceNames[i] = newname;

				resourceOffsets[i] = dataStream.readInt();
				resourceSizes[i] = dataStream.readInt();						
			}
			
			dataStream.close();
		} catch (Exception e) {
			try {
				System.out.println("Error resource file!");
				dataStream.close();
			} catch (Exception e2) {
			}
		}		
    }
    
    /**
     * Only the part after the last slash is matched, so "/gfx/a.png" looks up "a.png"; when names
     * repeat, the last entry wins. It returns null if nothing matches.
     */
    public final byte[] readResource(String filename)
    {    	
    	int lastslash = 0;
    	int resourceId = -1;
    	
    	// find last / and remove preceding characters.
    	for (int i=0; i < filename.length(); i++) {
    		if (filename.charAt(i) == '/') {
    			lastslash = i + 1;
    		}
    	}
    	String basefilename = filename.substring(lastslash);
    	
    	for (int i=0; i < resourceNames.length; i++) {
			if (resourceNames[i].equals(basefilename)) {
				resourceId = i;
			}
		}
    	
    	if (resourceId < 0) {
    		return null;
    	}
    	
    	byte[] resourceBuffer = new byte[resourceSizes[resourceId]];
    	// Offsets count from the start of the pack file, so a fresh stream is opened and skipped
    	// forward to the entry.
    	DataInputStream dataStream = new DataInputStream(meClass.getResourceAsStream(resourceFile));	
		int currentByte = 0;
    	int bytesLeft = resourceBuffer.length;
    		
		try {
			dataStream.skip(resourceOffsets[resourceId]);
			int numBytes;
			
			while ( true ) {
				numBytes = dataStream.read(resourceBuffer,currentByte,bytesLeft);					

				if (numBytes == bytesLeft) {					
					break;
				}
				
				currentByte += numBytes;
				bytesLeft -= numBytes;			
			}
			
			dataStream.close();
		} catch (Exception e) {
			try {						
				dataStream.close();
			} catch (Exception e2) {
			}
		}
    	
    	return resourceBuffer;
    }
     
    
	public final void initCosTable()
	{
		// 100 * cos(angle) at key angles, the rest is interpolated
		cosTable[0]=100;
		cosTable[22]=92;
		cosTable[45]=70;
		cosTable[68]=37;
		
		cosTable[90]=0;
		cosTable[112]=-37;
 		cosTable[135]=-70;
 		cosTable[158]=-92;
 		
 		cosTable[180]=-100;
		cosTable[202]=-92;
		cosTable[225]=-70;
		cosTable[248]=-37;

		cosTable[270]=0;
 		cosTable[292]=37;
 		cosTable[315]=70;
 		cosTable[338]=92;
 		cosTable[360]=100;
 		
 		
 		// Each call fills the angles strictly between two key angles by straight-line
 		// interpolation; e.g. angle 11 gets 100 + (-8*11)/22 = 96.
 		fillCosRange(0,22);
 		fillCosRange(22,45);
 		fillCosRange(45,68);
 		fillCosRange(68,90);
 		
 		fillCosRange(90,112); 		
 		fillCosRange(112,135);
 		fillCosRange(135,158);
 		fillCosRange(158,180);
 		
 		fillCosRange(180,202);
 		fillCosRange(202,225);
 		fillCosRange(225,248);
 		fillCosRange(248,270);

 		fillCosRange(270,292);
 		fillCosRange(292,315);
 		fillCosRange(315,338);
 		fillCosRange(338,360);
  				
	}
	private void fillCosRange(int ang1, int ang2)
	{
		int i,t;
		int v1,v2;
		v1=cosTable[ang1];
		v2=cosTable[ang2];
		
		t=ang2-ang1;
		
		for (i=ang1+1; i<ang2;i++)
		{
			// Integer division truncates toward zero: angle 30 in 22..45 gives 92 + (-22*8)/23 =
			// 92 - 7 = 85.
			cosTable[i]=v1+((v2-v1)*(i-ang1)/t);
		}	
	}
	public final int sinValue(int ang)
	{
 		// Angles outside 0 to 359 return 0 rather than being wrapped.
 		if (ang<360 && ang >=0)
 		{
 			// The table holds the cosine, and sin(a) = cos(a - 90): reading it a quarter turn
 			// earlier gives the sine; a negative result is wrapped into range.
 			ang-=90;
	 		if (ang<0) ang+=360;
	 		return cosTable[ang];
 		}
 		return 0;
	}
	public final int cosValue(int ang)
	{
 		// The same range rule applies, so 360, although stored, returns 0.
 		if (ang<360 && ang >=0) return cosTable[ang];		
 		return 0;
	}
	public final 	int sign(int i)
	{
		if (i>0) return 1; else if (i<0) return -1; else return 0;
	}
	public final 	int abs(int i)
	{
		if (i>=0) return i; else return -i;
	}
	/**
	 * Creates the store if it is missing; any failure leaves recordStore unchanged and returns
	 * false.
	 */
	public final boolean openRecordStore(String databaseName)
	{
		try {
			recordStore = RecordStore.openRecordStore(databaseName, true);					
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	public final int getRecordCount()
	{
		// -1 signals failure, including when no store has been opened.
		int recordCount = -1;
		
		try {
			recordCount = recordStore.getNumRecords();
		} catch (Exception e) {
		}
		
		return recordCount;
	}
	
	public final void writeRecord(String username, String options)
	{
		// Appends the text as a new record in the platform's default encoding; any store error is
		// swallowed.
		byte inputData[] = options.getBytes();
		
		try { 
			recordStore.addRecord(inputData, 0, inputData.length);
		} catch(Exception ex) { 
			return;
		}
	}

	public final String readLastRecord(int nextRecordId)
	{
		String outputData = "";
		
		try {
			// Reads the record with the highest ID issued so far, one below getNextRecordID. Each
			// byte becomes one char, which matches the text only for single-byte characters; any
			// error, e.g. a deleted record, yields "".
			byte b[]=recordStore.getRecord(recordStore.getNextRecordID()- 1);
			for (int q=0; q<b.length; q++)
			{
				outputData+=(char)b[q];
			}
		} catch (Exception e) {
		}
				
		return outputData;
	}
	
	
	public final void loadSound(int slot, String filename, int priority)
	{
		Player player = null;

		System.out.println(slot+":"+filename);
		// Any earlier player in the slot is stopped and closed first.
		if (players[slot] != null) closePlayer(slot);
		
		// Create type string to use for player creation, this string determines how to read the supplied InputStream in createPlayer()
		String type = "audio/midi";
		int headData[] = new int[6];
		InputStream soundStream = null;
		
		try
		{
			soundStream = this.getClass().getResourceAsStream(filename.toLowerCase());
			
			// Determine type of InputStream
			for (int i = 0; i < 6; i++) {				 
				headData[i] = soundStream.read();
			}
			
			soundStream.close();
			
			// Determine what type of sound should be created, here we check for WAV or AMR. 
			// The default if none of them are found is MIDI.
			if (headData[0] == 82) {
				// 82 = R
				if (headData[1] == 73 && headData[2] == 70 && headData[3] == 70) {
					// 73 = I, 70 = F, 70 = F
					type = "audio/x-wav";
				}
			} else {
				// 65 = A
				if (headData[2] == 65 && headData[3] == 77 && headData[4] == 82) {
					// 77 = M, 82 = R
					type = "audio/amr";
				}
			}
			
			// Reopened because the header read consumed the start of the first stream; the type
			// found above then tells createPlayer how to decode it.
			soundStream = this.getClass().getResourceAsStream(filename.toLowerCase());
	      
			player = Manager.createPlayer(soundStream,type);
			players[slot] = player;
			players[slot].realize();
			
			// if supported control volume
			try {
				// Left null when the player offers no volume control.
				volumeControls[slot] = ((VolumeControl)players[slot].getControl("VolumeControl"));			
			} catch (Exception e) {
				volumeControls[slot] = null;
			}
		} catch (Exception e) {
			// The stream still open when the header read or the player fails is closed first.
			try { soundStream.close(); } catch (Exception e1) {}
			return;
		}
			
		// Reached only on success, so a failed load keeps the slot's old priority.
		soundPriorities[slot] = (byte)priority;
	}
	
	public final boolean isPlayerStarted(int slot)
	{
		// Only the current slot can count as started; any other slot reports false even if its
		// player is running.
		if (slot != currentSoundSlot) return false;
		
		if (players[slot] == null) return false;
		
		if (players[slot].getState() == Player.STARTED) return true;  else return false;
	}
	
	public final boolean isCurrentPlaying()
	{
		if (currentSoundSlot!=0)
			return isPlayerStarted(currentSoundSlot);
		return false;
	}
	/**
	 * Stops, frees and closes the player, then empties the slot.
	 */
	public final void closePlayer(int playerSlot)
	{		
		Player player = players[playerSlot];
		
		if (player != null) {
			stopPlayer(playerSlot);
			player.deallocate();
			player.close();
			players[playerSlot] = null;
		}
	}
	
	/**
	 * A MediaException from stop is ignored, leaving the player in whatever state it reached.
	 */
	public final void stopPlayer(int playerSlot)
	{
		Player player = players[playerSlot];
		
		if (player != null) {			
			try {
				player.stop();
			} catch (MediaException exc) {
				
			}
		}
	}	
	
	public final boolean playSound(int soundSlot, int soundPos, int loopCount)
	{    	
    	// With volume 0 it returns true without playing anything.
    	if (volume==0) return true;
    	System.out.println(soundSlot+") @ //"+soundPos+" time:"+loopCount);
    	Player player = players[soundSlot];
    	
    	if (player == null) {
    		return false;
    	}
    	
    	// Currently playing player
    	Player currentPlayer = players[currentSoundSlot];
    			
    	if (volume == 0)
    	{
	    	if (isCurrentPlaying())
	    		stopPlayer(currentSoundSlot);
	    	
	    	currentSoundSlot = 0;
	    	return false;
    	}
    	    	
    	// A different sound still running in the current slot blocks the new one only if its
    	// priority is strictly higher. E.g. current 5 and new 3 returns false, while current 3 and
    	// new 3 stops and frees the current one.
    	if ( currentSoundSlot > 0  &&  currentSoundSlot != soundSlot )
    	{
    		if (isPlayerStarted(currentSoundSlot))
    		{
	    		if (soundPriorities[currentSoundSlot] > soundPriorities[soundSlot])
		    	{	    		
			    	return false; // current sound has higher priority
		    	}
		    	stopPlayer(currentSoundSlot);
		    	if (currentPlayer != null) currentPlayer.deallocate();
		    	currentSoundSlot=0;
    		}
    		else
    		{
    	    	if (currentPlayer != null) currentPlayer.deallocate();
				currentSoundSlot = 0;    			
    		}
    	}
    	
    	// Replaying the sound that is already current stops it first so it restarts from the
    	// beginning.
    	if (soundSlot == currentSoundSlot) { // Same as current sound
    		stopPlayer(soundSlot);
    	}
    	
    	try {
			// If not prefetched we have no duration for the sound, so prefetch it
			if (player.getState() != Player.PREFETCHED) {
				player.prefetch();
			}
    		
    		// Rewind failures are ignored, and playback then starts from wherever the player is.
    		try {
				player.setMediaTime(0);
				player.getDuration();
			} catch (Exception e) {
			}
			
			// Set loops count
			player.setLoopCount(loopCount);

    		player.start();    		
    		// Only a successful start makes this slot current.
    		currentSoundSlot = soundSlot;
    		return true;
    	} catch (Exception e) {

    		currentSoundSlot=0;
			System.out.println("Play Exception - "+soundSlot);
			return false;
    	}    	
    }
   
}
