/*
 * Draws a tile map onto a Graphics, either tile by tile straight to the target or through a
 * wrapping tile buffer held in the canvas's backBuffer image. setMap records the map size and
 * builds two lookup tables of pixel origins, one for map cells and one for tiles in the charset
 * image; render then uses scrollX and scrollY to find the first visible tile. In buffered mode the
 * canvas's bufferTiles and drawnTiles arrays hold the tiles wanted and the tiles already painted,
 * so only changed cells are repainted, and the buffer image is drawn up to four times to cover its
 * wrap seam.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

  int m_viewW;

  int m_viewH;

  int m_tileW;

  int m_tileH;

  int mapPixelWidth;

  int mapPixelHeight;

  /**
   * Map offset in pixels, negative once the view has moved right; e.g. -40 with 16-pixel tiles
   * puts column 2 first.
   */
  int scrollX;

  int scrollY;

  /**
   * Row 0 holds x and row 1 holds y of each map cell, indexed by row times m_mapW plus col.
   */
  int[][] m_cellOrigins;

  /**
   * Same layout for tiles in the charset image, counted row by row; tile value v uses entry v - 1.
   */
  int[][] m_charOrigins;

  int m_mapW;

  int m_mapH;

  int m_numTilesHorz;

  int m_numTilesVert;

  Image m_charset;

  GameCanvas m_instance;

  short[][] tileMap;

  /**
   * Buffer size in tiles, taken from the canvas's bufferTiles array.
   */
  int m_bufTilesVert;

  int m_bufTilesHorz;

  /**
   * Map row and column of the first visible tile when the buffer was last filled; render refills
   * when either changes.
   */
  int m_bufferRow;

  int m_bufferCol;

  /**
   * Buffer column and row where that first map tile lands, the start position taken modulo the
   * buffer size.
   */
  int m_wrapCol;

  int m_wrapRow;

  /**
   * The canvas's backBuffer, shared rather than allocated here, so drawing into it changes the
   * canvas's image.
   */
  Image m_screenBuffer;

  Graphics m_sbg;

  MapRenderer(Image charset, short[][] map, int tileW, int tileH, GameCanvas instance) {
    // Records progress so the catch block logs how far setup got; the constructor uses 0 to 2 and
    // setMap 3 to 7.
    int step = 0;
    try {
      if (charset == null) {
        System.out.println("4444444444");
      }

      this.m_instance = instance;
      this.m_bufTilesVert = this.m_instance.bufferTiles.length;
      step = 1;
      this.m_bufTilesHorz = this.m_instance.bufferTiles[0].length;
      step = 2;
      this.m_charset = charset;
      this.m_viewW = XConnection.screenWidth;
      this.m_viewH = XConnection.screenHeight;
      this.m_tileW = tileW;
      this.m_tileH = tileH;
      this.setMap(map);
    } catch (Exception e) {
      System.out.println(new StringBuffer()
          .append("initMapErro=")
          .append(step)
          .toString());
      System.out.println(e.toString());
    }

  }

  void setMap(short[][] map) {
    int step = 3;

    try {
      this.tileMap = map;
      this.m_mapW = map[0].length;
      this.m_mapH = map.length;
      step = 4;
      if (this.m_charset == null) {
        System.out.println("aaaaaaaaaagggggg");
      }

      // Integer division drops any partial tile at the charset's right or bottom edge.
      this.m_numTilesHorz = this.m_charset.getWidth() / this.m_tileW;
      this.m_numTilesVert = this.m_charset.getHeight() / this.m_tileH;

      step = 5;
      this.mapPixelWidth = this.m_mapW * this.m_tileW;
      this.mapPixelHeight = this.m_mapH * this.m_tileH;
      this.initCellOrigins();
      step = 6;
      this.m_screenBuffer = this.m_instance.backBuffer;
      this.m_sbg = this.m_screenBuffer.getGraphics();
      step = 7;
      this.initCharOrigins();
    } catch (Exception e) {
      System.out.println(new StringBuffer()
          .append("initMapErro=")
          .append(step)
          .toString());
      System.out.println(e.toString());
    }

  }

  void initCellOrigins() {
    // With 16-pixel tiles and m_mapW 10, cell row 1 col 2 is entry 12 with x 32 and y 16.
    this.m_cellOrigins = new int[2][this.m_mapH * this.m_mapW];
    int row = 0;
    int y = 0;

    while(row < this.m_mapH) {
      int rowOffset = row * this.m_mapW;
      int col = 0;

      int x;
      for(x = 0; col < this.m_mapW; x += this.m_tileW) {
        this.m_cellOrigins[0][rowOffset + col] = x;
        this.m_cellOrigins[1][rowOffset + col] = y;
        col += 1;
      }

      row += 1;
      y += this.m_tileH;
    }

  }

  void initCharOrigins() {
    // Grid size of the charset image in whole tiles, matching m_numTilesHorz and m_numTilesVert.
    int cols = this.m_charset.getWidth() / this.m_tileW;
    int rows = this.m_charset.getHeight() / this.m_tileH;
    this.m_charOrigins = new int[2][cols * rows];
    int row = 0;
    int y = 0;

    while(row < rows) {
      int rowOffset = row * cols;
      int col = 0;

      int x;
      for(x = 0; col < cols; x += this.m_tileW) {
        this.m_charOrigins[0][rowOffset + col] = x;
        this.m_charOrigins[1][rowOffset + col] = y;
        col += 1;
      }

      row += 1;
      y += this.m_tileH;
    }

  }

  void render(Graphics g, boolean directDraw) {
    // A positive scroll would give a negative row, so it is clamped to 0.
    int startRow = -this.scrollY / this.m_tileH;
    
    if(startRow < 0) {
      startRow = 0;
    }

    int startCol = -this.scrollX / this.m_tileW;
    
    if(startCol < 0) {
      startCol = 0;
    }
    
    int unused = 0;
    
    if(directDraw) {
      // A 240-pixel view with 16-pixel tiles spans 15 rows; one more is added when scrollY is not
      // tile-aligned and one when the view height isn't a multiple of the tile, then clamped to
      // the map.
      int endRow = startRow + this.m_viewH / this.m_tileH;

      if(this.scrollY % this.m_tileH != 0) {
        ++endRow;
      }

      if(this.m_viewH % this.m_tileH != 0) {
        ++endRow;
      }

      if(endRow > this.tileMap.length) {
        endRow = this.tileMap.length;
      }

      int endCol = startCol + this.m_viewW / this.m_tileW;
      if(this.scrollX % this.m_tileW != 0) {
        ++endCol;
      }

      if(this.m_viewW % this.m_tileW != 0) {
        ++endCol;
      }

      if(endCol > this.tileMap[0].length) {
        endCol = this.tileMap[0].length;
      }

      for(int row = startRow; row < endRow; ++row) {
        int rowOffset = row * this.m_mapW;

        for(int col = startCol; col < endCol; ++col) {
          // Tile value 0 is empty and never drawn.
          if(this.tileMap[row][col] != 0) {
            // Only 16-pixel tiles pass the map value through tileCellMap first; any failure in
            // that lookup is caught and the mapped cell number printed.
            if(this.m_tileW == 16) {
              try {
                this.m_instance.connection.drawClippedImage(g, this.m_charset, this.m_cellOrigins[0][rowOffset + col] + this.scrollX, this.m_cellOrigins[1][rowOffset + col] + this.scrollY, this.m_charOrigins[0][this.m_instance.tileCellMap[this.tileMap[row][col]] - 1], this.m_charOrigins[1][this.m_instance.tileCellMap[this.tileMap[row][col]] - 1], this.m_tileW, this.m_tileH);
              } catch (Exception e) {
                System.out.println(new StringBuffer()
                    .append("cellNum=")
                    .append(this.m_instance.tileCellMap[this.tileMap[row][col]])
                    .toString());
              }
            } else {
              this.m_instance.connection.drawClippedImage(g, this.m_charset, this.m_cellOrigins[0][rowOffset + col] + this.scrollX, this.m_cellOrigins[1][rowOffset + col] + this.scrollY, this.m_charOrigins[0][this.tileMap[row][col] - 1], this.m_charOrigins[1][this.tileMap[row][col] - 1], this.m_tileW, this.m_tileH);
            }
          }
        }
      }

      g.setClip(0, 0, XConnection.screenWidth, XConnection.screenHeight);
    } else {
      // Refill the wrapping tile buffer only when the view has moved to another tile
      if(this.m_instance.drawnTiles == null || startRow != this.m_bufferRow || startCol != this.m_bufferCol) {
        this.m_bufferRow = startRow;
        this.m_bufferCol = startCol;
        // With 20 buffer columns, bufferCol 23 gives wrapCol 3, so map column 23 goes to buffer
        // column 3 and later columns wrap to the left edge.
        this.m_wrapCol = this.m_bufferCol % this.m_bufTilesHorz;
        this.m_wrapRow = this.m_bufferRow % this.m_bufTilesVert;
        int bufRow = this.m_wrapRow;

        int rowDelta;
        while(bufRow < this.m_wrapRow + this.m_bufTilesVert) {
          rowDelta = bufRow - this.m_wrapRow;

          for(int bufCol = this.m_wrapCol; bufCol < this.m_wrapCol + this.m_bufTilesHorz; ++bufCol) {
            // Cells past the map's bottom or right edge are set to 0 so they are skipped when
            // painting.
            if(this.m_bufferRow + rowDelta < this.tileMap.length && this.m_bufferCol + bufCol - this.m_wrapCol < this.tileMap[0].length) {
              this.m_instance.bufferTiles[bufRow % this.m_bufTilesVert][bufCol % this.m_bufTilesHorz] = this.tileMap[this.m_bufferRow + rowDelta][this.m_bufferCol + bufCol - this.m_wrapCol];
            } else {
              this.m_instance.bufferTiles[bufRow % this.m_bufTilesVert][bufCol % this.m_bufTilesHorz] = 0;
            }
          }

          ++bufRow;
        }

        int tile;
        if(this.m_instance.drawnTiles != null) {
          // Redraw only the buffer cells whose tile changed
          for(int row = 0; row < this.m_bufTilesVert; ++row) {
            for(int col = 0; col < this.m_bufTilesHorz; ++col) {
              if(this.m_instance.drawnTiles[row][col] != this.m_instance.bufferTiles[row][col] && this.m_instance.bufferTiles[row][col] != 0) {
                tile = this.m_instance.bufferTiles[row][col] - 1;
                // Clips to one buffer cell and draws the whole charset shifted so only the wanted
                // tile shows; col 2 with tile origin x 48 draws at x 32 - 48 = -16.
                this.m_sbg.setClip(col * this.m_tileW, row * this.m_tileH, this.m_tileW, this.m_tileH);
                this.m_sbg.drawImage(this.m_charset, col * this.m_tileW - this.m_charOrigins[0][tile], row * this.m_tileH - this.m_charOrigins[1][tile], Graphics.TOP | Graphics.LEFT);
              }
            }
          }
        } else {
          for(int row = 0; row < this.m_bufTilesVert; ++row) {
            for(int col = 0; col < this.m_bufTilesHorz; ++col) {
              if(this.m_instance.bufferTiles[row][col] != 0) {
                tile = this.m_instance.bufferTiles[row][col] - 1;
                this.m_sbg.setClip(col * this.m_tileW, row * this.m_tileH, this.m_tileW, this.m_tileH);
                this.m_sbg.drawImage(this.m_charset, col * this.m_tileW - this.m_charOrigins[0][tile], row * this.m_tileH - this.m_charOrigins[1][tile], Graphics.TOP | Graphics.LEFT);
              }
            }
          }

          // Allocated only after the first full paint; the copy below then fills it.
          this.m_instance.drawnTiles = new short[this.m_bufTilesVert][this.m_bufTilesHorz];
        }

        // Keeps drawnTiles equal to what the buffer image now shows, so the next refill repaints
        // only differing cells.
        for(int row = 0; row < this.m_instance.bufferTiles.length; ++row) {
          System.arraycopy(this.m_instance.bufferTiles[row], 0, this.m_instance.drawnTiles[row], 0, this.m_instance.bufferTiles[row].length);
        }
      }

      int wrapY = 0;
      int wrapX;
      // A nonzero wrap column or row means the buffer's content is split across its edge in that
      // direction.
      if(this.m_wrapCol == 0) {
        wrapX = 0;
      } else {
        wrapX = 1;
      }

      if(this.m_wrapRow != 0) {
        wrapY = 1;
      }

      // Places buffer column 0 so the buffer column wrapCol lands on the screen where map column
      // bufferCol belongs; scrollX -376, bufferCol 23, wrapCol 3, 16-pixel tiles give x -56.
      int x = this.scrollX + this.m_bufferCol * this.m_tileW - this.m_wrapCol * this.m_tileW;
      int y = this.scrollY + this.m_bufferRow * this.m_tileH - this.m_wrapRow * this.m_tileH;
      g.setClip(0, 0, this.m_viewW, this.m_viewH);
      g.drawImage(this.m_screenBuffer, x, y, 0);
      // Draw the wrapped parts of the buffer
      if(wrapX != 0 && wrapY != 0) {
        // The copy one buffer width to the right shows the columns that wrapped to the buffer's
        // left edge; the third copy fills the corner when both directions wrap.
        g.drawImage(this.m_screenBuffer, x + this.m_bufTilesHorz * this.m_tileW, y, 0);
        g.drawImage(this.m_screenBuffer, x, y + this.m_bufTilesVert * this.m_tileH, 0);
        g.drawImage(this.m_screenBuffer, x + this.m_bufTilesHorz * this.m_tileW, y + this.m_bufTilesVert * this.m_tileH, 0);
      } else if(wrapX != 0) {
        g.drawImage(this.m_screenBuffer, x + this.m_bufTilesHorz * this.m_tileW, y, 0);
      } else if(wrapY != 0) {
        g.drawImage(this.m_screenBuffer, x, y + this.m_bufTilesVert * this.m_tileH, 0);
      }
    }

  }
}
