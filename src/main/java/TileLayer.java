/*
 * Draws a Board as a grid of tile images inside a clipped viewport, scrolled by offsetX and
 * offsetY. Neighbouring cells overlap by gapX and gapY. Layout 1 shifts odd rows by half a step,
 * and layout 2 alternates cells by the parity of col + row. setTileImages must run before any
 * sizing or drawing, since it sets the tile size and the gaps. getCellCode picks a 1-based tile
 * image for each cell, which paintLayer draws in phase 0; phase 1 and drawSprite draw overlay
 * images on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
    protected int layout = 0;
    private int gapX = 0;
    private int gapY = 0;
    public int columns = 0;
    public int rows = 0;
    private Image[] tileImages = null;
    public int tileWidth = 0;
    public int tileHeight = 0;
    private Image[] overlayImages = null;
    public int originX = 0;
    public int originY = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    private Board grid = null;
    public boolean alternateEnabled = true;
    public boolean shadowEnabled = true;

    public TileLayer(Board grid, boolean alternate, boolean shadows) {
        this.columns = grid.width;
        this.rows = grid.height;
        this.grid = grid;
        this.alternateEnabled = alternate;
        this.shadowEnabled = shadows;
    }

    /**
     * Example: 5 columns of 20-pixel tiles with gapX 4 step 16 pixels, giving 4*16 + 20 = 84.
     * Layout 1 adds half a step, 8, for the shifted rows.
     */
    public final int getPixelWidth() {
        int cellWidth = (this.tileWidth - this.gapX);
        int width = ((this.columns - 1) * cellWidth) + this.tileWidth;
        if (this.layout == 1) {
            width += (cellWidth / 2);
        }
        return width;
    }

    public final int getPixelHeight() {
        return ((this.rows - 1) * (this.tileHeight - this.gapY)) + this.tileHeight;
    }

    public final void setViewport(int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * The first image sets the width and height used for every tile.
     */
    public final void setTileImages(Image[] tiles, Image[] overlays, int layoutType, int gapArgX, int gapArgY) {
        this.tileImages = tiles;
        this.tileWidth = this.tileImages[0].getWidth();
        this.tileHeight = this.tileImages[0].getHeight();
        this.overlayImages = overlays;
        this.layout = layoutType;
        this.gapX = gapArgX;
        this.gapY = gapArgY;
        // In layout 2 cells step half a tile sideways; for example, 24-pixel tiles with no gap
        // step 12 pixels. In layout 1 rows overlap by an extra quarter of the tile width.
        if (this.layout == 2) {
            this.gapX += (this.tileWidth / 2);
        } else if (this.layout == 1) {
            this.gapY += (this.tileWidth / 4);
        }
    }

    public final int getCellCode(int col, int row) {
        GridNode cell;
        int lightBonus = 0;
        int code;

        // A missing cell draws nothing if any of its grid.sides neighbours is null. If all
        // neighbours exist it gets a filler: the last tile image, or in layout 2 code 12 or 24 by
        // parity.
        if ((cell = this.grid.getCell(col, row)) == null) {
            boolean fullyBlocked = true;
            for (int i = 0; i < this.grid.sides; i++) {
                if (this.grid.getNeighbour(col, row, i) == null) {
                    fullyBlocked = false;
                    break;
                }
            }
            if (!fullyBlocked) {
                code = 0;
            } else {
                code = (this.layout != 2) ? (this.tileImages.length) : (((col + row) % 2 == 0) ? 12 : 24);
            }
        } else {
            // lightBonus is the cell's marked count; it moves plain cells to later images only
            // when rule is 0 and shadows are on.
            if (this.grid.rule == 0 && this.shadowEnabled) {
                lightBonus = cell.countMarked();
            }
            if (this.layout == 0 || this.layout == 1) {
                if (cell.isWon()) {
                    // Example: with 4 sides, winIndex 1 and alternates off, the code is 1 + 4 + 1
                    // + 4 = 10, drawn as image 9.
                    code = 1 + this.grid.sides + cell.winIndex + (this.alternateEnabled ? 0 : 4);
                } else {
                    code = 1 + lightBonus;
                }
            } else {
                // In layout 2 even and odd cells use separate runs of images.
                boolean evenParity = ((col + row) % 2 == 0);
                if (cell.isWon()) {
                    code = ((evenParity) ? (4 + cell.winIndex) : (16 + cell.winIndex)) + (this.alternateEnabled ? 0 : 4);
                } else {
                    code = (evenParity ? (1 + lightBonus) : (10 + this.grid.sides + lightBonus));
                }
            }
        }

        return code;
    }

    public final int getCellX(int col, int row) {
        int x = this.originX + this.offsetX + (col * (this.tileWidth - this.gapX));
        if (this.layout == 1 && row % 2 == 1) {
            x += ((this.tileWidth - this.gapX) / 2);
        }
        return x;
    }

    public final int getCellY(int row) {
        return this.originY + this.offsetY + (row * (this.tileHeight - this.gapY));
    }

    public final void paintLayer(Graphics g, int phase) {
        int stepX = (this.tileWidth - this.gapX);
        int stepY = (this.tileHeight - this.gapY);
        // Finds the first visible row and where it starts. With stepY 16 and gapY 4, offsetY -20
        // gives row 1 at -4. With offsetY -18 the first result is row 1 at -2, and the check then
        // backs up to row 0 at -18, because that row's last 4 pixels still reach into view.
        int startRow = -this.offsetY / stepY;
        int startY = this.offsetY % stepY;

        if ((-this.offsetY - this.gapY) / stepY < startRow) {
            startRow--;
            startY -= stepY;
        }

        // Columns use the same steps as rows.
        int startCol = -this.offsetX / stepX;
        int startX = this.offsetX % stepX;

        if ((-this.offsetX - this.gapX) / stepX < startCol) {
            startCol--;
            startX -= stepX;
        }

        int startColOdd = 0;
        int startXOdd = 0;

        // Layout 1 needs a second starting column for odd rows, which sit half a step to the
        // right.
        if (this.layout == 1) {
            int xoff = (this.offsetX + (stepX / 2));
            startColOdd = -xoff / stepX;
            startXOdd = xoff % stepX;

            if ((-xoff - this.gapX) / stepX < startColOdd) {
                startColOdd--;
                startXOdd -= stepX;
            }
        }

        // The caller's clip is saved here and restored at the end, so the viewport clip does not
        // carry over.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        g.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);

        int row = 0;

        for (int y = this.originY + startY; y < this.originY + this.viewHeight; y += stepY) {
            int currentStartCol, currentStartX;

            // Rows alternate by their board row number, not by their position on screen.
            if (this.layout == 1 && (row + startRow) % 2 == 1) {
                currentStartX = this.originX + startXOdd;
                currentStartCol = startColOdd;
            } else {
                currentStartX = this.originX + startX;
                currentStartCol = startCol;
            }

            int col = 0;

            for (int x = currentStartX; x < this.originX + this.viewWidth; x += stepX) {
                int xx = col + currentStartCol;
                int yy = row + startRow;

                if (phase == 0) {
                    int imageIndex;

                    if ((imageIndex = this.getCellCode(xx, yy)) != 0) {
                        // Codes are 1-based, and 0 means nothing is drawn.
                        imageIndex--;
                        g.drawImage(this.tileImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (phase == 1) {
                    GridNode cell;

                    if ((cell = this.grid.getCell(xx, yy)) != null) {
                        int type, offset;

                        // In layout 2 even cells check 2 marks and odd cells check 1, and odd
                        // cells use the next set of three images. Other layouts check half the
                        // sides. A flagged cell checks every side.
                        if (this.layout == 2) {
                            offset = (xx + yy) % 2;
                            type = (offset == 0) ? 2 : 1;
                        } else {
                            offset = 0;
                            type = this.grid.sides / 2;
                        }

                        if (cell.flagged) {
                            type = this.grid.sides;
                        }

                        for (int i = 0; i < type; i++) {
                            if (cell.isMarked(i)) {
                                g.drawImage(this.overlayImages[i + (offset * 3)], x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                col++;
            }

            row++;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Sprite images come after the mark overlays. Layout 2 starts at 6 for even cells and at 9 for
     * odd ones; other layouts start right after grid.sides.
     */
    public final void drawSprite(Graphics g, GridNode tile, int spriteIndex) {
        int x = this.getCellX(tile.col, tile.row);
        int y = this.getCellY(tile.row);

        if (this.layout == 2) {
            spriteIndex = 6 + spriteIndex + 3 * ((tile.col + tile.row) % 2);
            g.drawImage(this.overlayImages[spriteIndex], x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.overlayImages[spriteIndex + this.grid.sides], x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
