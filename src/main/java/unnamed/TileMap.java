/*
 * Holds a map made of layers of 16-pixel tiles, loads it from a resource, and draws it inside a
 * clip rectangle on the parent canvas's Graphics. loadMap fills tiles and the half-size visited
 * grid. loadTileset picks the tile sheet from parent.bobImages, and both must run before any
 * drawing. allocateCache creates an off-screen image for one layer, and renderLayer fills it with
 * a window of viewCols by viewRows tiles starting at scrollX, scrollY. paintView then copies that
 * image for cells inside the window and draws all other cells directly, while setTile patches
 * single cells of the image. discardCache makes paintView and setTile stop using the image.
 */
package unnamed;

import ZenmeTor.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private GameCanvas parent;
    // mapa de tiles!
    public int mapWidth, mapHeight, layerCount;
    /**
     * Indexed [layer][column][row]; only values above zero are drawn, so 0 and negative bytes
     * leave the cell empty.
     */
    public byte [][][] tiles;
    public int tilesetIndex;
    /**
     * Tile number t sits at column t % tilesPerRow and row t / tilesPerRow of the tile sheet.
     */
    public int tilesPerRow;
    // variables de recorte (clipping)
    private int clipX, clipY, clipWidth, clipHeight;
    //scroll/caché
    public int viewCols, viewRows;
    public int bufferWidth, bufferHeight;
    /**
     * Top-left tile of the window held in the buffer; allocateCache sets both to -1 so no cell
     * counts as buffered before the first renderLayer.
     */
    public int scrollX, scrollY;
    private Image buffer;
    public Graphics bufferGraphics;
    /**
     * -1 whenever no cache exists, so it matches no layer.
     */
    private int cachedLayer;
    private long lastDrawTime;
    /**
     * bufferValid is true only from a successful allocateCache until discardCache; needsRedraw
     * makes the next paintView of the cached layer re-render it.
     */
    public boolean needsRedraw, bufferValid;

    /**
     * Parallel tables, searched up to colorCount: a tile id listed in tileIds is drawn as a solid
     * rectangle in the matching RGB colour instead of an image.
     */
    private int[] tileColors;
    private short[] tileIds;
    private int colorCount;

    //color de fondo
    public int bgRed, bgGreen, bgBlue;
    
    /**
     * One byte per 2x2 block of tiles, set to 1 by paintView for each layer-0 cell it visits.
     */
    public byte[][] visited;

    /**
     * A background component of -1 means no background fill, which drawBackground, renderLayer and
     * setTile all check through bgRed.
     */
    public TileMap(GameCanvas parent, int x0, int y0, int x1, int y1)
    {
        this.parent = parent;
        colorCount = tilesPerRow = mapWidth = mapHeight = layerCount = 0;
        tiles = null;
        visited = null;
        setViewport(x0, y0, x1, y1);
        tileColors = new int[3];
        tileIds = new short[3];
        bgRed = bgGreen = bgBlue = -1;
    }

    // establece viewport (vista)
    public final void setViewport(int x0, int y0, int x1, int y1)
    {
        // Corners are clamped to the screen; the width and height below include both corners, so
        // (0,0)-(175,207) gives 176 by 208.
        if(x0 < 0) x0 = 0;
        if(y0 < 0) y0 = 0;
        if(x1 > parent.width) x1 = parent.width;
        if(y1 > parent.height) y1 = parent.height;

        clipX = x0;
        clipY = y0;
        clipWidth = (x1 - x0) + 1;
        clipHeight = (y1 - y0) + 1;
    }

    // carga el mapa (del stream "/map" o del recurso indicado)
    public final int loadMap(String mapName, int layersFrom, int layersTo)
    {
        // Returns the layer count, -1 when the named resource is absent, and -2 when reading
        // fails.
        int layer, row, col, pos = 0, count = 0;
        byte mapData[] = null;
        Class mapClass = getClass();
        DataInputStream data;
        
        // libera mapa actual
        discardCache();

        // With a "/map" stream, layersTo is the layer count of every map in it and layersFrom the
        // 1-based number of the map to load; mapName is then only used in messages.
        if(parent.resourceExists("/map") && (layersTo != 0))
        {
            layerCount = layersTo;
            data = new DataInputStream(mapClass.getResourceAsStream("/map"));
            try
            {
                // Each map starts with width and height as big-endian shorts, followed by one byte
                // per cell.
                mapWidth = data.readShort();
                mapHeight = data.readShort();
                // salta los mapas anteriores del stream
                for(layer = 1; layer != layersFrom; layer++)
                {
                    // skip may skip fewer bytes than asked, so it loops until the whole previous
                    // map, layerCount times width times height bytes, is passed before its
                    // successor's header is read.
                    for(long skip = layerCount * mapWidth * mapHeight; skip > 0; skip -= data.skip(skip));
                    mapWidth = data.readShort();
                    mapHeight = data.readShort();
                }
                System.out.println("Loading stream map " + mapName + " (" + layerCount + "," + mapWidth + "," + mapHeight + ")");
                System.gc();
                // Bytes come layer by layer, row by row, with the column changing fastest, which
                // the fill loop below relies on.
                mapData = new byte[(layerCount * mapWidth * mapHeight)];
                data.readFully(mapData, 0, (layerCount * mapWidth * mapHeight));
                data.close();
            }
            catch(IOException ioe)
            {
                try { data.close(); } catch(Exception e) {}
                System.out.println("Unable to load " + mapName + " from map stream");
                return -2;
            }
        }
        else
        {
            if((count = parent.getResourceSize(mapName)) != -1)
            {
                data = new DataInputStream(mapClass.getResourceAsStream(mapName));
                try
                {
                    mapWidth = data.readShort();
                    mapHeight = data.readShort();
                    // The layer count comes from the resource size less the 4-byte header, so a
                    // 40x30 map in 3604 bytes has 3 layers.
                    layerCount = (count - 4) / (mapWidth * mapHeight);
                    System.out.println("Loading map " + mapName + " (" + layerCount + "," + mapWidth + "," + mapHeight + ")");
                    mapData = new byte[(layerCount * mapWidth * mapHeight)];
                    data.readFully(mapData);
                    data.close();
                }
                catch(Exception e)
                {
                    try { data.close(); } catch(Exception e1) {}
                    System.out.println("Unable to load map " + mapName);
                    return -2;
                }
            }
            else
            {
                return -1;
            }
        }

        // rellena mapa de tiles
        tiles = null;
        // Stored column first, transposed from the row-major file order.
        tiles = new byte[layerCount][mapWidth][mapHeight];
        // Halved sizes get one extra entry so odd sizes fit: a 41-wide map needs index 20, as 40 /
        // 2 = 20.
        visited = new byte[mapWidth/2 + 1][mapHeight/2 + 1];
        
        // lo rellena con los datos
        for(layer = 0; layer < layerCount; layer++)
        {
            for(row = 0; row < mapHeight; row++)
            {
                for(col = 0; col < mapWidth; col++)
                {
                    tiles[layer][col][row] = mapData[pos];
                    pos++;
                }
            }
        }
        
        if(visited != null)
        {
            for(row = 0; row < mapHeight/2; ++row)
                for(col = 0; col < mapWidth/2; ++col)
                    visited[col][row] = 0;
        }
        
        System.gc();
        return layerCount;
    }

    // carga un tileset (BOB)
    public final boolean loadTileset(String bobName, int bobIndex)
    {
        // carga!
        tilesetIndex = bobIndex;
        parent.loadBob(tilesetIndex, bobName);
        if(parent.bobImages[tilesetIndex] != null)
        {
            // A 128-pixel-wide sheet gives 8 tiles per row; false means the parent left the slot
            // empty.
            tilesPerRow = parent.bobImages[tilesetIndex].getWidth() / 16;
            return true;
        }
        else
        {
            return false;
        }
    }

    // dibuja el fondo
    public final void drawBackground()
    {
        // Nothing is filled while no background colour is set.
        if(bgRed == -1) return;
        parent.graphics.setColor(bgRed, bgGreen, bgBlue);
        parent.graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
    }

    public final void setBackgroundColor(int r, int g, int b)
    {
        bgRed = r; bgGreen = g; bgBlue = b;
    }

    // dibuja una capa del mapa en el buffer
    public final void renderLayer(int x0, int y0, int layer)
    {
        int dx, endX, endY, x, y, offY, t;
        short tile;
        // Compared with the time given to paintView to decide when the buffer is old enough to
        // re-render.
        lastDrawTime = parent.elapsedTime();
        scrollX = x0; scrollY = y0;
        // The window is kept inside the map and ends at least one tile before the far edge: map
        // width 40, viewCols 16 and a request of 30 give scrollX 23, covering columns 23 to 38.
        if(scrollX < 0) scrollX = 0; if(scrollY < 0) scrollY = 0;
        if(scrollX + viewCols >= mapWidth) scrollX = (mapWidth - viewCols) - 1;
        if(scrollY + viewRows >= mapHeight) scrollY = (mapHeight - viewRows) - 1;
        x0 = scrollX; y0 = scrollY;
        endX = scrollX + viewCols; endY = scrollY + viewRows;
        
        // limpia buffer si es necesario
        if(bgRed != -1)
        {
            bufferGraphics.setColor(bgRed, bgGreen, bgBlue);
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }

        // Buffer pixel (0,0) is tile (scrollX, scrollY).
        for(y = y0; y < endY; y++)
        {
            for(x = x0; x < endX; x++)
            {
                if((tile = (short)tiles[layer][x][y]) > 0)
                {
                    // The clip is reset for each cell because drawing an image tile narrows it to
                    // a single cell.
                    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                    dx = (x - x0) * 16; offY = (y - y0) * 16;
                    if(!applyTileColor(tile, true, bufferGraphics))
                    {
                        bufferGraphics.setClip(dx, offY, 16, 16);
                        // The clip shows only one 16x16 cell, and the image is moved so the wanted
                        // tile lands there. For example, with 8 tiles per row, tile 10 is shifted
                        // left 32 and up 16.
                        bufferGraphics.drawImage(parent.bobImages[tilesetIndex], dx - ((tile % tilesPerRow) * 16), offY - ((tile / tilesPerRow) * 16), Graphics.TOP | Graphics.LEFT);
                    }else{
                        // Equal colour tiles in a row are merged into one rectangle: three 5s in a
                        // row give one fill 48 pixels wide, and x then jumps to the last of them.
                        t = 0; while(((x + t) < endX) && (tiles[layer][x + t][y] == tile)) t++;
                        bufferGraphics.fillRect(dx, offY, 16 * t, 16);
                        x = (x + t) - 1;
                    }
                }
            }
        }
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        needsRedraw = false;
    }

    // pinta vista del mapa
    public final void paintView(int scrX, int scrY, int layer, long time)
    {
        // The buffer is used only for the layer it was made for and only while it exists.
        final boolean usingCache = ((layer == cachedLayer) && bufferValid);
        int x, y, dx, dy, x0, y0, endX, endY, bufX0, bufY0, x1, y1;
        short tile;
        boolean usingBuffer;

        // One spare tile is drawn on each side of the visible range; for scrX 100 and a clip 176
        // wide, columns 5 up to 19 (less when capped at the map edge) are visited.
        x0 = (scrX / 16) - 1; if(x0 < 0) x0 = 0;
        y0 = (scrY / 16) - 1; if(y0 < 0) y0 = 0;
        
        endX = x0 + ((clipWidth / 16) + 1) + 2;
        if(endX > mapWidth) endX = mapWidth;
        
        endY = y0 + ((clipHeight / 16) + 1) + 2;
        if(endY > mapHeight) endY = mapHeight;

        // actualiza buffer si es necesario
        if(usingCache && MainPRG.playerFlags == 16
        && (((scrollX + viewCols < x0 + 4) || (scrollX > endX - 4) || (scrollY + viewRows < y0 + 4)
        || (scrollY > endY - 4)) && ((time - lastDrawTime) > 2000) || needsRedraw))
        {
            // Runs only while MainPRG.playerFlags is 16, and then when needsRedraw is set, or when
            // the buffered window is within 4 tiles of leaving the visited range and more than
            // 2000 time units have passed. The new window is centred on that range: x0 5, endX 19
            // and viewCols 16 give scrollX (24 - 16) / 2 = 4.
            renderLayer((endX + x0 - viewCols) / 2, (endY + y0 - viewRows) / 2, layer);
        }

        parent.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Cells strictly inside this window come from the buffer; its border row and column are
        // always drawn directly.
        bufX0 = scrollX; bufY0 = scrollY; x1 = scrollX + viewCols; y1 = scrollY + viewRows;
        dx = dy = 0; usingBuffer = false;
        int t;
        for(y = y0; y < endY; y++)
        {
            for(x = x0; x < endX; x++)
            {
                // Every visited layer-0 cell is marked, even an empty one.
                if(layer == 0)
                    visited[x/2][y/2] = 1;
                if((tile = (short)tiles[layer][x][y]) > 0)
                {
                    // The whole buffer image is drawn once, at the first non-empty inner cell;
                    // later inner cells add nothing.
                    if(usingCache && (x > bufX0) && (x < x1) && (y > bufY0) && (y < y1))
                    {
                        if(!usingBuffer)
                        {
                            usingBuffer = true;
                            parent.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            // Converts the buffer's top-left tile to screen pixels: clip origin
                            // plus its map pixel position less the scroll.
                            dx = clipX + (bufX0 * 16) - scrX;
                            dy = clipY + (bufY0 * 16) - scrY;
                            parent.graphics.drawImage(buffer, dx, dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        dx = clipX + (x * 16) - scrX;
                        dy = clipY + (y * 16) - scrY;
                        if(!applyTileColor(tile, true, parent.graphics))
                        {
                            parent.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            // Narrowing the clip to one cell keeps the rest of the tile sheet from
                            // showing.
                            parent.graphics.clipRect(dx, dy, 16, 16);
                            parent.graphics.drawImage(parent.bobImages[tilesetIndex], dx - ((tile % tilesPerRow) * 16), dy - ((tile / tilesPerRow) * 16), Graphics.TOP | Graphics.LEFT);
                        }else{
                            parent.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            // Same run merging as in renderLayer, with the clip reset first so the
                            // rectangle can span several cells.
                            t = 0; while(((x + t) < endX) && (tiles[layer][x + t][y] == tile)) t++;
                            parent.graphics.fillRect(dx, dy, 16 * t, 16);
                            x = (x + t) - 1;
                        }
                    }
                }
            }
        }

        // Leaves the clip covering the whole screen for later drawing.
        parent.graphics.setClip(0, 0, parent.width + 1, parent.height + 1);
    }

    /**
     * Helpers converting tile indices and map size to pixels at 16 pixels per tile.
     */
    public final int toPixelX(int x) { return (x * 16); } // (indices a pixeles)
    public final int toPixelY(int y) { return (y * 16); } // (índices a pixeles)
    public final int getPixelWidth() { return (mapWidth * 16); } // mapa...
    public final int getPixelHeight() { return (mapHeight * 16); } // ...en pixeles

    /**
     * Takes pixel coordinates; any position off the map returns -1, which cannot be told apart
     * from a stored tile byte of -1.
     */
    public final int getTile(int x, int y, int layer)
    {
        byte tile;
        // A shift rounds down, so -15 to -1 fall left of or above the map, not in tile 0.
        try { tile = tiles[layer][x >> 4][y >> 4]; }
        catch(ArrayIndexOutOfBoundsException e) { tile = -1; }
        return tile;
    }

    /**
     * Takes pixel coordinates; writes off the map are ignored.
     */
    public final void setTile(int t, int x, int y, int layer)
    {
        int dx, dy;
        x >>= 4; y >>= 4;
        
        // establece el tile
        try { tiles[layer][x][y] = (byte)t; } catch(ArrayIndexOutOfBoundsException e) {}

        // dibuja si esta en la pantalla!
        if(layer == cachedLayer && bufferValid)
        {
            // Only a cell inside the buffered window, border cells included, is redrawn in the
            // buffer.
            dx = x - scrollX; dy = y - scrollY;
            if(dx >= 0 && dy >= 0 && dx < viewCols && dy < viewRows)
            {
                bufferGraphics.setClip(dx * 16, dy * 16, 16, 16);
                // As in renderLayer: the cell is cleared to the background colour, then only a tile
                // above zero is drawn, a colour tile as a filled square.
                if(bgRed != -1)
                {
                    bufferGraphics.setColor(bgRed, bgGreen, bgBlue);
                    bufferGraphics.fillRect(dx * 16, dy * 16, 16, 16);
                }
                if(t > 0)
                {
                    if(applyTileColor((short)t, true, bufferGraphics)) bufferGraphics.fillRect(dx * 16, dy * 16, 16, 16);
                    else bufferGraphics.drawImage(parent.bobImages[tilesetIndex], (dx - (t % tilesPerRow)) * 16, (dy - (t / tilesPerRow)) * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Linear search of the colour table; with apply true the matching colour is also set on g, and
     * false means the tile is drawn from the sheet.
     */
    private boolean applyTileColor(short tileid, boolean apply, Graphics g)
    {
        for(int i = 0; i < colorCount; i++)
            if(tileIds[i] == tileid)
            {
                if(apply) g.setColor(tileColors[i]);
                return true;
            }
        return false;
    }

    // libera mapa y caché
    public final void release()
    {
        // Drops the map, visited grid, colour table and cache; tiles stays null until loadMap runs
        // again.
        tiles = null;
        visited = null;
        tileColors = null;
        tileIds = null;
        discardCache();
        System.gc();
    }

    /**
     * Makes an off-screen buffer for one layer, sized from the memory the runtime reports.
     */
    public final void allocateCache(int layer, int minFreeRam, int maxFreeRam)
    {
        int minCols, minRows, maxCols, maxRows, cacheSize;
        // No cache is made with under 15000 bytes free; the window is 16x8 tiles when total memory
        // exceeds 250000 bytes and 12x6 otherwise.
        Runtime vm = Runtime.getRuntime();
        
        // libera caché de tiles primero!
        discardCache();

        // ¿hay que crear caché?
        if(vm.freeMemory() < 15000) return;

        // calcula caché...
        if(vm.totalMemory() > 250000)
        {
            maxCols = 16; maxRows = 8;
        }
        else
        {
            maxCols = 12; maxRows = 6;
        }

        // calcula tamaño de caché
        minCols = maxCols;
        minRows = maxRows;
        cacheSize = (minCols * minRows);

        if(cacheSize < 40)
        {
            buffer = null;
            System.gc();
            return;
        }

        // ajusta viewport/caché en algunos casos
        if(minCols >= mapWidth) minCols = mapWidth - 1;
        // The window is kept at least one tile smaller than the map, as renderLayer's clamping
        // expects: a 10-wide map gets 9 columns.
        if(minRows >= mapHeight) minRows = mapHeight - 1;

        // establece info de caché
        needsRedraw = true;
        viewCols = minCols; viewRows = minRows;
        cachedLayer = layer;
        // At 16 pixels per tile a 16x8 window gives a 256x128 image.
        bufferWidth = viewCols * 16;
        bufferHeight = viewRows * 16;
        // crea buffer (imagen)
        buffer = Image.createImage(bufferWidth, bufferHeight);
        if(buffer == null) return;
        bufferGraphics = buffer.getGraphics();
        // With no valid window and needsRedraw set, the first paintView of this layer renders it.
        scrollX = scrollY = -1;
        lastDrawTime = -1;
        bufferValid = true;
    }

    // libera caché del mapa
    public final void discardCache()
    {
        // The Graphics is dropped before its image so both can be reclaimed.
        bufferGraphics = null;
        System.gc();
        buffer = null;
        System.gc();
        // These two values stop paintView and setTile from using the buffer.
        cachedLayer = -1;
        bufferValid = false;
    }
}
