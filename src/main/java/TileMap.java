/*
 * Holds a grid of tile indices read from a resource and draws it using a vertical strip of tiles
 * from map.dat, which the constructor loads. loadMap must run before drawing, and setTileSize must
 * run before drawMap or drawRegion, since both sizes start at zero. drawMap turns a pixel scroll
 * offset into a first tile and a sub-tile pixel offset, then draws a 7 x 7 window for 32-px tiles.
 * drawRegion draws a fixed 6 x 6 block, and tiles are indexed [row][column].
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

class TileMap {
    byte[][] tiles;
    int width;
    int height;// map size in tiles
    byte tileWidth;
    byte tileHeight;
    SpriteImage tileImage;

    TileMap() {
        loadTileImage();
    }

    void releaseImage() {
        tileImage = null;
    }

    void loadTileImage() {
        tileImage = new SpriteImage();
        tileImage.loadImage("map.dat");
    }

    void allocateTiles() {
        tiles = new byte[height][width];
    }

    void drawMap(Graphics g, int startX, int startY) {
        //x , y are the pixel offsets left over from scrolling by less than a tile
        //tileX, tileY are the first tile to draw
        g.setClip(0, 16, 176, 176);
        
        try {
            // Trace for IntroCanvas's call with startX -24, startY -288 and 32-px tiles: x = -24
            // and tileX = 0; y = 0 and tileY = 9, so drawing starts at tile row 9.
            int x = startX % tileWidth;
            int y = startY % tileHeight;
            int tileX = 0;
            int tileY = 0;
            if (startX / tileWidth > 0) {
                tileX = 0;
                x = startX;
            } else {
                tileX = Math.abs(startX / tileWidth);
            }
            if (startY / tileHeight > 0) {
                tileY = 0;
                y = startY;
            } else {
                tileY = Math.abs(startY / tileHeight);
            }
            int startTileX = tileX;
            int rowStartX = x;
            // 176 is the visible area size; draw one extra tile on each side
            for (int i = 0; i < 176 / tileHeight + 2; i++) {
                for (int j = 0; j < 176 / tileWidth + 2; j++) {
                    // Past the map's right or bottom edge only the current row ends; the outer
                    // loop keeps going.
                    if ((tileX >= width) | (tileY >= height)) {
                        break;
                    }
                    byte tile = tiles[tileY][tileX];
                    // tiles are stacked vertically in the tile image
                    tileImage.drawClipped(g, x, y, tileWidth, tileHeight, 0, tile * tileHeight);
                    tileX++;
                    x += tileWidth;


                }

                tileX = startTileX;
                x = rowStartX;

                y += tileHeight;
                tileY++;

            }
        } catch (Exception e) {
        }
    }

    void drawRegion(Graphics g, int x, int y, int startTileX, int startTileY) {
    	int startX = x;
    	// There is no bounds check, so startTileX and startTileY plus 6 must stay inside the map
    	// or the array access throws.
    	for (int i = startTileY; i < startTileY+6; i++) {
    		for (int j = startTileX; j < startTileX+6; j++) {
        	    byte tile = tiles[i][j];
	            tileImage.drawClipped(g, x, y, tileWidth, tileHeight, 0, tile * tileHeight);
	            x += tileWidth;
    		}
    		y += tileWidth;
    		x = startX;
    	}
    }

    /**
     * Sizes are stored as bytes, so values above 127 wrap; width and height are always set equal.
     */
    void setTileSize(int width) {
        this.tileWidth = (byte) width;
        this.tileHeight = (byte) width;
    }

    void loadMap(String filename) {
    	try {
            InputStream in = getClass().getResourceAsStream(filename);
            InputStreamReader inReader = new InputStreamReader(in, "utf-8");

            // Values are read as UTF-8 characters, not raw bytes: width, height, then height*width
            // tile values row by row, each cut to a byte. Read errors are swallowed, leaving the
            // grid partly filled or null.
            this.width = inReader.read();
            this.height = inReader.read();
            allocateTiles();
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    byte tile = (byte) inReader.read();
                    tiles[i][j] = tile;

                }
            }
       inReader.close();
       inReader=null;
           in=null;

        } catch (Exception ex) {
        }

    }

    int getTile(int x, int y) {
        return tiles[y][x];
    }
}
