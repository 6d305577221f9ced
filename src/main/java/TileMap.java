/*
 * Loads a tile level from a stream into a grid with one packed short per cell, and keeps an
 * off-screen ring buffer of the tiles around the camera, which it copies to the screen in up to
 * four pieces. In each cell, bits 0-6 hold the overlay or marker code, bits 7-10 the base tile
 * code, bits 11-13 a cell type and bits 14-15 the flip flags. The constructor sizes the buffers,
 * loadLevel reads the grid and resets the camera, and setFocus fills the whole buffer. After that,
 * updateCamera and paint run each frame and draw only the strips the camera newly exposes. Most
 * fields are static scratch values that every call overwrites.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   
    /**
     * The defaults of 16 size the buffers in initialize; loadLevel later replaces both values with
     * the ones read from the stream.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * A value of -1 means no image is held, so the range checks in loadLevel release nothing on
     * the first load.
     */
    public static int baseImageIndex = -1;
    public static int overlayImageIndex = -1;
    /**
     * These are the tiles per row of each sheet; drawTile turns a tile code into source x and y
     * with them.
     */
    public static int baseColumns;
    public static int overlayColumns;
    public static int markerColumns;

    public static int levelWidthTiles;
    public static int levelHeightTiles;
    public static int levelPixelWidth;
    public static int levelPixelHeight;
    /**
     * Stored row by row: the index is row * levelWidthTiles + col, with the bit layout given at
     * the top.
     */
    public static short[] cellData;
    /**
     * loadLevel copies the tile size here; the pixel lookups divide by these values.
     */
    public static int cellWidth = tileWidth;
    public static int cellHeight = tileHeight;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridSize;

    /**
     * The camera's top-left pixel in level space, clamped between the min and max bounds by
     * updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    public static int minCameraY;

    /**
     * Filled by collectTypeSixCells; loadLevel allocates six slots.
     */
    public static int[] typeSixCells;
    /**
     * The left margin that centres a level narrower than the 320-pixel screen.
     */
    public static int centerOffsetX = 0;
    /**
     * Holds only the first markers placed, as placeMarkers sizes it.
     */
    public static int[] markerCells;
    /**
     * The grid indices that receive markers when the level is 20.
     */
    public static int[] fixedMarkerCells = {129, 148, 150, 165};

    /**
     * A ring buffer: the tile at (col, row) is drawn at (col % bufferCols, row % bufferRows), so
     * scrolling never copies pixels, only redraws new tiles.
     */
    public static Image bufferImage;
    public static Image tileImage;
    public static Graphics bufferGraphics;
    public static Graphics tileGraphics;
    public static int viewWidth;
    public static int viewHeight;
 
    /**
     * The visible tile count plus two spare tiles, so partly visible tiles at both edges fit.
     */
    private static int bufferCols;
    private static int bufferRows;
    public static int viewCols;
    public static int viewRows;
    /**
     * The tile range already drawn into the buffer; paint compares it with the visible range to
     * find the new strips.
     */
    private static int cachedStartCol;
    private static int cachedStartRow;
    private static int cachedEndCol;
    private static int cachedEndRow;
    private static Image markerImage;
    /**
     * getPixelWalkability and pixelToIndex also use these as scratch; paint recomputes them before
     * it reads them.
     */
    public static int visibleStartCol;
    public static int visibleStartRow;
    public static int visibleEndCol;
    public static int visibleEndRow;
 
    /**
     * The buffer coordinates of the view's top-left and bottom-right corners, reduced modulo the
     * buffer size.
     */
    public int bufferStartX;
    public int bufferEndX;
    public int bufferStartY;
    public int bufferEndY;
    /**
     * These are true when start < end, which means the view lies in one piece of the buffer on
     * that axis; false means it is split at the buffer edge.
     */
    public static boolean wrapsX;
    public static boolean wrapsY;
    /**
     * Read in pairs indexed by level << 1: the even entry gives a column and the odd entry a
     * row, and the spawn and marker pickers keep away from that tile.
     */
    public static final int[] spawnOffsets = {
        1, 1, 2, 1, 2, 1, 1, 1, 9, 18, 
        1, 1, 3, 1, 2, 1, 1, 1, 8, 18, 
        1, 1, 1, 1, 1, 1, 1, 1, 9, 18, 
        1, 1, 1, 1, 2, 1, 1, 1, 9, 18
    };
    public static int[] dirtyCells = null;
    /**
     * paint captures the screen Graphics here; paintBuffer draws nothing until it is set.
     */
    private static Graphics currentGraphics = null;
    /**
     * Scratch values shared by drawCells, drawTile and the lookup methods; each call overwrites
     * them.
     */
    public static int cellValue;
    public static int drawX;
    public static int drawY;
    public static int cellCode;
    public static int flipFlags;
    public static int sourceX;
    public static int sourceY;
    public static int currentCol;
    public static int currentRow;
    public static final byte[] levelLayout = {
        1, 1, 6, 1, 1, 6, 2, 1, 3, 2, 3, 3, 1, 3, 2, 3, 11, 1, 1, 14, 
        1, 3, 8, 2, 3, 6, 9, 1, 3, 8, 3, 3, 5, 9, 1, 4, 8, 3, 
        3, 3, 2, 1, 9, 2, 4, 8, 3, 3, 4, 2, 1, 9, 1, 1, 15, 1, 
        5, 3, 4, 8, 4, 9, 2, 10, 1, 11, 1, 5, 1, 1, 3, 4, 8, 4, 
        10, 1, 11, 1, 6, 1, 1, 3, 4, 8, 4, 10, 1, 11, 2, 9, 3, 5, 
        3, 5, 8, 5, 9, 2, 10, 1, 11, 2, 1, 16, 1, 5, 3, 3, 8, 3, 
        9, 1, 10, 1, 11, 3, 5, 11, 3, 8, 2, 9, 1, 10, 1, 2, 2, 5, 
        11, 4, 3, 2, 8, 2, 9, 2, 10, 1, 5, 11, 4, 3, 3, 8, 3, 9, 
        2, 10, 1, 1, 17, 1
    };
    /**
     * Where each level's entry starts in levelLayout; GameData.loadLevel fills it.
     */
    public static int[] levelOffsets;
    public static final byte[] levelDelays = {
        20, 20, 20, 5, 5, 4, 5, 5, 5, 5, 5, 1, 15, 15, 15, 10, 10, 4, 5, 10, 
        5, 5, 5, 1, 15, 15, 15, 5, 5, 4, 10, 5, 10, 10, 5, 1, 20, 20, 20, 5, 
        5, 4, 5, 5, 5, 5, 5, 1
    };
    public static final byte[] levelIndices = {5, 11, 1, 2, 4, 8, 6, 11, 0, 1, 2, 3, 5, 7, 11, 0, 5, 6, 7, 8, 9, 6, 11, 3, 4, 7, 8, 10};
    public static final byte[] levelStartOffsets = {0, 6, 13, 21};
    /**
     * computeScrollBounds sets these limits and updateCamera clamps the camera to them.
     */
    public static int maxCameraX;
    public static int minCameraX;
    public static int maxCameraY;
    /**
     * The sprite the camera centres on; paint draws nothing while this is null.
     */
    public static Sprite focusTarget;
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Holds the step of the last eased axis, which is at most 8 pixels.
     */
    public static int easeStep = 0;
    public static int previousCameraX;
    public static int previousCameraY;
    public static int focusHalfWidth = 0;
    public static int focusHalfHeight = 0;
    public static int focusOffset;
    public static byte fillByteA = 32;
    public static byte fillByteB = 32;
    /**
     * Set by updateCamera when either camera coordinate changed.
     */
    public static boolean cameraMoved;

    /**
     * Fixes the view at 320x224 and creates the buffers from the current tile size.
     */
    public static void initialize() {
        viewWidth = 320;
        viewHeight = 224;
        // Example: 320/16 + 2 gives 22 columns and 224/16 + 2 gives 16 rows, so the buffer is
        // 352x256 pixels.
        bufferCols = viewWidth / tileWidth + 2;
        bufferRows = viewHeight / tileHeight + 2;
        viewCols = viewWidth / tileWidth + 2;
        viewRows = viewHeight / tileHeight + 2;
        createBuffers();
    }

    public TileMap() {
        initialize();
    }

    private static void createBuffers() {
        bufferImage = Image.createImage(bufferCols * tileWidth, bufferRows * tileHeight);
        bufferGraphics = bufferImage.getGraphics();
        tileImage = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileImage.getGraphics();
        // Resetting the indices means the next loadLevel treats every image as new.
        baseImageIndex = -1;
        overlayImageIndex = -1;
    }

    /**
     * The stream holds one skipped byte, the base and overlay image indices, the width and height
     * in tiles, the tile width and height, then width*height cell values, all read in that order
     * with GameCanvas.readValue.
     */
    public void loadLevel(InputStream inStream) {
        typeSixCells = new int[6];
        try {
            // The marker sheet changes every five stages: stages 0-4 use "/1.png" and 5-9 use
            // "/2.png", and stage 20 also uses "/1.png". Any exception is swallowed, leaving the
            // previous image and column count in place.
            if (BomberGame.level < 20) markerImage = Image.createImage("/"+(BomberGame.level/5+1)+".png");
            else if (BomberGame.level == 20) markerImage = Image.createImage("/1.png");
            markerColumns = markerImage.getWidth() / tileWidth;
        } catch (Exception e) {
        }
        GameCanvas.skipBytes(inStream, 1);
        // The old indices are kept so that a sheet the new level no longer uses is dropped from
        // the cache, while a sheet that stays the same is not reloaded.
        int prevBase = baseImageIndex;
        int prevOverlay = overlayImageIndex;
        baseImageIndex = GameCanvas.readValue(inStream);
        overlayImageIndex = GameCanvas.readValue(inStream);
        if (baseImageIndex != prevBase && prevBase >= 0 && prevBase < GameCanvas.imageCache.length) {
            GameCanvas.imageCache[prevBase] = null;
        }
        if (overlayImageIndex != prevOverlay && prevOverlay >= 0 && prevOverlay < GameCanvas.imageCache.length) {
            GameCanvas.imageCache[prevOverlay] = null;
        }

        // The sheets must be loaded before their widths are read for the column counts.
        GameCanvas.ensureLoaded(baseImageIndex);
        GameCanvas.ensureLoaded(overlayImageIndex);
        levelWidthTiles = GameCanvas.readValue(inStream);
        levelHeightTiles = GameCanvas.readValue(inStream);
        tileWidth = GameCanvas.readValue(inStream);
        tileHeight = GameCanvas.readValue(inStream);
        // Example: a 256-pixel-wide sheet with 16-pixel tiles has 16 columns.
        baseColumns = GameCanvas.imageWidth(baseImageIndex) / tileWidth;
        overlayColumns = GameCanvas.imageWidth(overlayImageIndex) / tileWidth;
        int totalCells = levelWidthTiles * levelHeightTiles;
        levelPixelWidth = levelWidthTiles * tileWidth;
        levelPixelHeight = levelHeightTiles * tileHeight;
        cellData = new short[totalCells];

        for (int i = 0; i < totalCells; ++i) {
            cellData[i] = (short)GameCanvas.readValue(inStream);
        }

        gridWidth = levelWidthTiles;
        gridHeight = levelHeightTiles;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        gridSize = gridWidth * gridHeight;
        // Example: a level 10 tiles wide at 16 pixels is 160 pixels, so the margin is (320 - 160)
        // / 2 = 80.
        centerOffsetX = Math.max(0, 320 - levelPixelWidth) / 2;
        computeScrollBounds();
        // Stages where level % 5 == 4 get no markers, and drawCells skips drawing markers on
        // them too.
        if (BomberGame.level % 5 != 4) {
            placeMarkers();
        }
    }

    /**
     * Clears focusTarget, so setFocus must run after a load before paint draws anything. The view
     * height is cut to the level height first, so maxCameraY comes out at 0 rather than below it
     * for short levels; maxCameraX is held at 0 for levels narrower than the view.
     */
    public void computeScrollBounds() {
        viewHeight = Math.min(viewHeight, levelHeightTiles * tileHeight);
        maxCameraX = Math.max(0, levelWidthTiles * tileWidth - viewWidth);
        minCameraX = 0;
        maxCameraY = levelHeightTiles * tileHeight - viewHeight;
        minCameraY = 0;
        cameraX = 0;
        cameraY = 0;
        focusTarget = null;
    }

    /**
     * The marker count is a quarter of the free cells (type 0 with overlay 127). Each chosen cell
     * keeps its base, type and flip bits and gets a random marker code. Example: 400 free cells
     * give 100 markers, but markerCells has (33 + 2) / 4 = 8 slots.
     */
    public void placeMarkers() {
        if (BomberGame.level < 20) {
            int markerCount = countFreeCells() / 4;
            markerCells = new int[(markerCount / 3 + 2) / 4];

            for (int i = 0; i < markerCount; ++i) {
                int cell = pickMarkerCell();
                if (i < markerCells.length) {
                    markerCells[i] = cell;
                }

                // The mask clears only the seven overlay bits. Once the code is no longer 127, the
                // cell stops counting as free and cannot be picked again.
                cellData[cell] = (short)(cellData[cell] & 0xFF80);
                cellData[cell] = (short)(cellData[cell] | GameCanvas.randomInt(1, markerColumns));
            }
        } else if (BomberGame.level == 20) {
            int markerCount = 4;

            for (int i = 0; i < markerCount; ++i) {
                // Here markerCells is left untouched.
                int cell = fixedMarkerCells[i]; // Use the predefined marker cells
                cellData[cell] = (short) (cellData[cell] & 0xFF80);
                cellData[cell] = (short) (cellData[cell] | GameCanvas.randomInt(1, markerColumns));
            }
        }
    }
    public static int pickSpawnCell() {
        return pickSpawnCellChecked();
    }

    /**
     * Draws random indices until one is either free or of type 5 (&& binds tighter than ||) and
     * lies outside the 11x11 window around the stage's spawnOffsets tile. The loop never ends if
     * no such cell exists.
     */
    public static int pickSpawnCellChecked() {
        while(true) {
            int cell = GameCanvas.randomInt(21, gridSize - 21);
            boolean inWindow = false;
            if ((cellData[cell] & 14336) == 0 && (cellData[cell] & 127) == 127 || getCellType(cell) == 5) {
                for(int dy = -5; dy <= 5 && !inWindow; ++dy) {
                    for(int dx = -5; dx <= 5; ++dx) {
                        // The candidate is tested against row offsets[2s+1] + dx and column
                        // (offsets[2s] + dy) % gridWidth, where s is the level.
                        if (cell == (spawnOffsets[(BomberGame.level << 1) + 1] + dx) * gridWidth + (spawnOffsets[BomberGame.level << 1] + dy) % gridWidth) {
                            inWindow = true;
                            break;
                        }
                    }
                }

                if (!inWindow) {
                    return cell;
                }
            }
        }
    }

    /**
     * This is the reverse of the spawn test: it returns a random type-0 or type-2 cell inside the
     * 5x5 window around (targetX, targetY). It samples the whole grid by rejection, so a large
     * grid can need many tries.
     */
    public static int findCellNear(int targetX, int targetY) {
        while(true) {
            int cell = GameCanvas.randomInt(21, gridSize - 21);
            boolean inWindow = false;
            if ((cellData[cell] & 14336) == 0 || getCellType(cell) == 2) {
                for(int dy = -2; dy <= 2 && !inWindow; ++dy) {
                    for(int dx = -2; dx <= 2; ++dx) {
                        if (cell == (targetY + dx) * gridWidth + (targetX + dy) % gridWidth) {
                            inWindow = true;
                            break;
                        }
                    }
                }

                if (inWindow) {
                    return cell;
                }
            }
        }
    }

    /**
     * Sets the overlay bits of a type-0 cell to 127, which leaves no overlay tile and makes the
     * cell free again. It redraws the tile at once if the tile lies within the buffered span,
     * because paint only redraws tiles it newly scrolls to.
     */
    public static void markCell(int tileX, int tileY) {
        int index = tileY * gridWidth + tileX % gridWidth;
        if ((cellData[index] & 14336) == 0) {
            cellData[index] = (short)(cellData[index] | 127);
            if (tileX >= cachedStartCol && tileX <= cachedEndCol && tileY >= cachedStartRow && tileY <= cachedEndRow) {
                drawCells(tileX, tileY, tileX, tileY);
            }

        }
    }

    /**
     * Works like the spawn picker, but the lower bound is 23, it accepts only free cells and it
     * avoids a 5x5 window.
     */
    public static int pickMarkerCell() {
        while(true) {
            int cell = GameCanvas.randomInt(23, gridSize - 21);
            boolean inWindow = false;
            if ((cellData[cell] & 14336) == 0 && (cellData[cell] & 127) == 127) {
                for(int dy = -2; dy <= 2 && !inWindow; ++dy) {
                    for(int dx = -2; dx <= 2; ++dx) {
                        if (cell == (spawnOffsets[(BomberGame.level << 1) + 1] + dx) * gridWidth + (spawnOffsets[BomberGame.level << 1] + dy) % gridWidth) {
                            inWindow = true;
                            break;
                        }
                    }
                }

                if (!inWindow) {
                    return cell;
                }
            }
        }
    }

    /**
     * First draws into the buffer the columns and then the rows between the old and new visible
     * ranges. It then copies the visible part of the ring buffer to the screen 16 pixels down, and
     * finally blacks out the area outside the level.
     */
    public void paint(Graphics g) {
        currentGraphics = g;
        if (focusTarget == null) {
            System.out.println("error render");
        } else {
            visibleStartCol = cameraX / tileWidth;
            visibleStartRow = cameraY / tileHeight;
            visibleEndCol = (cameraX + viewWidth) / tileWidth;
            visibleEndRow = (cameraY + viewHeight) / tileHeight;
            // The column strip spans all visible rows, so the corner tiles are already present
            // when the row strip is drawn.
            if (visibleStartCol != cachedStartCol || visibleEndCol != cachedEndCol) {
                if (visibleEndCol > cachedEndCol) {
                    drawCells(cachedEndCol + 1, visibleStartRow, visibleEndCol, visibleEndRow);
                } else if (visibleStartCol < cachedStartCol) {
                    drawCells(visibleStartCol, visibleStartRow, cachedStartCol - 1, visibleEndRow);
                }

                cachedStartCol = visibleStartCol;
                cachedEndCol = visibleEndCol;
            }

            if (visibleStartRow != cachedStartRow || visibleEndRow != cachedEndRow) {
                if (visibleEndRow > cachedEndRow) {
                    drawCells(visibleStartCol, cachedEndRow + 1, visibleEndCol, visibleEndRow);
                } else if (visibleStartRow < cachedStartRow) {
                    drawCells(visibleStartCol, visibleStartRow, visibleEndCol, cachedStartRow - 1);
                }

                cachedStartRow = visibleStartRow;
                cachedEndRow = visibleEndRow;
            }

            // Example: cameraX 400 with a 352-pixel buffer gives start 48 and end 720 % 352 = 16.
            // Since 48 > 16, the view is split: 304 pixels come from x 48 and 16 from x 0.
            bufferStartX = cameraX % (bufferCols * tileWidth);
            bufferStartY = cameraY % (bufferRows * tileHeight);
            bufferEndX = (cameraX + viewWidth) % (bufferCols * tileWidth);
            bufferEndY = (cameraY + viewHeight) % (bufferRows * tileHeight);
            wrapsX = bufferStartX < bufferEndX;
            wrapsY = bufferStartY < bufferEndY;
            int leftWidth;
            int topHeight;
            if (wrapsX && wrapsY) {
                // The y of 16 places the 224-pixel view in rows 16 to 240 of the screen.
                paintBuffer(bufferStartX, bufferStartY, viewWidth, viewHeight, centerOffsetX, 16);
            } else if (wrapsY) {
                leftWidth = bufferCols * tileWidth - bufferStartX;
                paintBuffer(bufferStartX, bufferStartY, leftWidth, viewHeight, centerOffsetX, 16);
                paintBuffer(0, bufferStartY, bufferEndX, viewHeight, leftWidth + centerOffsetX, 16);
            } else if (wrapsX) {
                topHeight = bufferRows * tileHeight - bufferStartY;
                paintBuffer(bufferStartX, bufferStartY, viewWidth, topHeight, centerOffsetX, 16);
                paintBuffer(bufferStartX, 0, viewWidth, bufferEndY, centerOffsetX, topHeight + 16);
            } else {
                leftWidth = bufferCols * tileWidth - bufferStartX;
                topHeight = bufferRows * tileHeight - bufferStartY;
                paintBuffer(bufferStartX, bufferStartY, leftWidth, topHeight, centerOffsetX, 16);
                paintBuffer(0, bufferStartY, bufferEndX, topHeight, leftWidth + centerOffsetX, 16);
                paintBuffer(bufferStartX, 0, leftWidth, bufferEndY, centerOffsetX, topHeight + 16);
                paintBuffer(0, 0, bufferEndX, bufferEndY, leftWidth + centerOffsetX, topHeight + 16);
            }

            // Black bars fill the margins on either side of a centred level narrower than the
            // screen.
            if (320 > levelPixelWidth) {
                currentGraphics.setClip(0, 0, 320, 240);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, centerOffsetX, 240);
                currentGraphics.fillRect(levelPixelWidth + centerOffsetX, 0, centerOffsetX, 240);
            }

            // Black fills the screen below a level shorter than the view.
            if (240 > levelPixelHeight + 16) {
                currentGraphics.setClip(0, 0, 320, 240);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, levelPixelHeight + 16, 320, 240 - levelPixelHeight - 16);
            }

            // Later frames and updateCamera use the narrowed width.
            viewWidth = Math.min(320, levelPixelWidth);
        }
    }

   /**
    * Draws an inclusive tile range into the ring buffer. Rows and columns wrap modulo the level
    * size, so an end column one past the level, as at maxCameraX, maps back to column 0.
    */
   public static void drawCells(int startCol, int startRow, int endCol, int endRow) {
    for(currentRow = startRow; currentRow <= endRow; ++currentRow) {
        for(currentCol = startCol; currentCol <= endCol; ++currentCol) {
            cellValue = cellData[currentRow % levelHeightTiles * levelWidthTiles + currentCol % levelWidthTiles];
            drawX = currentCol % bufferCols * tileWidth;
            drawY = currentRow % bufferRows * tileHeight;

            // Handle base image
            cellCode = cellValue & 0x780;
            // Base code 15 (all four bits set) means no base tile, and the cell is filled black.
            // The clip is reset to this tile so the fill is not cut by a clip left from an earlier
            // draw.
            if (cellCode != 0x780) {
                cellCode >>= 7;
                drawTile(bufferGraphics, GameCanvas.imageCache[baseImageIndex], cellCode, baseColumns, drawX, drawY, 0);
            } else {
                bufferGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
            }

            // Handle overlay image
            cellCode = cellValue & 0x7F;
            // Overlay code 127 means nothing is drawn on top. Cells with a nonzero type, or with
            // code 0, draw from the overlay sheet using the flip bits 14 and 15. Type-0 cells with
            // a code of 1 or more are markers, drawn from markerImage at code - 1.
            if (cellCode != 0x7F) {
                if ((cellValue & 0x3800) != 0 || cellCode <= 0) {
                    flipFlags = GraphicsUtil.computeFlipFlags((cellValue & 0x4000) != 0, (cellValue & 0x8000) != 0, false);
                    drawTile(bufferGraphics, GameCanvas.imageCache[overlayImageIndex], cellCode, overlayColumns, drawX, drawY, flipFlags);
                } else if (BomberGame.level % 5 != 4) {
                    drawTile(bufferGraphics, markerImage, cellCode - 1, markerColumns, drawX, drawY, 0);
                }
            }
        }
    }
}

    /**
     * Example: code 18 on a 16-column sheet gives sourceX 2*16 = 32 and sourceY 1*16 = 16.
     */
    private static void drawTile(Graphics g, Image sheet, int cellCode, int columns, int x, int y, int flipFlags) {
        sourceX = cellCode % columns * tileWidth;
        sourceY = cellCode / columns * tileHeight;
        GraphicsUtil.drawRegionFlip(x, y, tileWidth, tileHeight, sourceX, sourceY, sheet, g, flipFlags);
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that (srcX, srcY)
     * lands on (destX, destY). The anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public void paintBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        if (currentGraphics != null) {
            currentGraphics.setClip(destX, destY, width, height);
            currentGraphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
        }
    }

    /**
     * The target centres the focus sprite. With easing, each axis moves a quarter of the distance,
     * capped at 8 pixels: a distance of 100 gives 25, cut to 8, and a distance of 3 gives 0, so
     * the camera settles up to 3 pixels short. The result is then clamped to the scroll bounds.
     */
    public static void updateCamera(boolean canEase) {
        if (focusTarget == null) {
            targetCameraX = minCameraX;
            targetCameraY = minCameraY;
        } else {
            focusHalfWidth = viewWidth >> 1;
            focusHalfHeight = viewHeight >> 1;
            focusOffset = 0;
            targetCameraX = focusTarget.posX - focusHalfWidth;
            targetCameraY = focusTarget.posY - focusHalfHeight;
        }

        if (canEase) {
            easeStep = 0;
            int diff;
            if (targetCameraX < cameraX) {
                diff = cameraX - targetCameraX >> 2;
                easeStep = diff > 8 ? 8 : diff;
                targetCameraX = cameraX - easeStep;
            } else if (targetCameraX > cameraX) {
                diff = targetCameraX - cameraX >> 2;
                easeStep = diff > 8 ? 8 : diff;
                targetCameraX = cameraX + easeStep;
            }

            if (targetCameraY < cameraY) {
                diff = cameraY - targetCameraY >> 2;
                easeStep = diff > 8 ? 8 : diff;
                targetCameraY = cameraY - easeStep;
            } else if (targetCameraY > cameraY) {
                diff = targetCameraY - cameraY >> 2;
                easeStep = diff > 8 ? 8 : diff;
                targetCameraY = cameraY + easeStep;
            }
        }

        if (targetCameraX < minCameraX) {
            targetCameraX = minCameraX;
        } else if (targetCameraX > maxCameraX) {
            targetCameraX = maxCameraX;
        }

        if (targetCameraY < minCameraY) {
            targetCameraY = minCameraY;
        } else if (targetCameraY > maxCameraY) {
            targetCameraY = maxCameraY;
        }

        previousCameraX = cameraX;
        previousCameraY = cameraY;
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        cameraMoved = previousCameraX != cameraX || previousCameraY != cameraY;
    }

    /**
     * Acts only when the target changes. It snaps or eases the camera, then redraws the whole
     * visible range so paint's incremental updates start from a complete buffer.
     */
    public static void setFocus(Sprite s, boolean canEase) {
        if (focusTarget != s) {
            focusTarget = s;
            updateCamera(canEase);
            if (focusTarget != null) {
                cachedStartCol = cameraX / tileWidth;
            }

            cachedStartRow = cameraY / tileHeight;
            cachedEndCol = (cameraX + viewWidth) / tileWidth;
            cachedEndRow = (cameraY + viewHeight) / tileHeight;
            drawCells(cachedStartCol, cachedStartRow, cachedEndCol, cachedEndRow);
        }
    }

    /**
     * Returns -1 for an index outside the grid or a cell whose overlay is 127, and 1 otherwise.
     * The column wraps modulo gridWidth.
     */
    public static int getWalkability(int col, int row)
    {
        cellValue = row * gridWidth + col % gridWidth;
        return cellValue >= 0 && cellValue < gridSize ? ((cellData[cellValue] & 127) == 127 ? -1 : 1) : -1;
    }

    /**
     * A positive cell type takes precedence; otherwise the result falls back to the walkability
     * value.
     */
    public static int getPixelWalkability(int x, int y) {
        visibleStartCol = x / cellWidth;
        visibleStartRow = y / cellHeight;
        int t = getCellTypeAt(visibleStartCol, visibleStartRow);
        t = t > 0 ? t : getWalkability(visibleStartCol, visibleStartRow);
        return t;
    }

    /**
     * Example: with 16-pixel cells and gridWidth 20, the pixel (40, 20) is column 2, row 1, so the
     * index is 22.
     */
    public static int pixelToIndex(int x, int y) {
        visibleStartCol = x / cellWidth;
        visibleStartRow = y / cellHeight;
        cellValue = visibleStartRow * gridWidth + visibleStartCol % gridWidth;
        return cellValue;
    }

    /**
     * Extracts bits 11-13 as a type from 0 to 7, or returns -1 outside the grid.
     */
    public static int getCellType(int index) {
        return index >= 0 && index < gridSize ? (cellData[index] & 14336) >> 11 : -1;
    }

    /**
     * Uses the same free-cell test as pickMarkerCell, so the marker count matches the pool the
     * picker draws from.
     */
    public int countFreeCells() {
        int count = 0;

        for (int i = 0; i < gridSize; ++i) {
            if ((cellData[i] & 14336) == 0 && (cellData[i] & 127) == 127) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Works like getCellType, but takes a column and row, with the column wrapped modulo
     * gridWidth.
     */
    public static int getCellTypeAt(int col, int row) {
        cellValue = row * gridWidth + col % gridWidth;
        return cellValue >= 0 && cellValue < gridSize ? (cellData[cellValue] & 14336) >> 11 : -1;
    }

    /**
     * Writes matching indices in grid order into the six-slot typeSixCells, so a level with more
     * than six type-6 cells throws ArrayIndexOutOfBoundsException.
     */
    public static int collectTypeSixCells() {
        int count = 0;

        for (int i = 0; i < gridSize; ++i) {
            if (getCellType(i) == 6) {
                typeSixCells[count++] = i;
            }
        }

        return count;
    }
}
