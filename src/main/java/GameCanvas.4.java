import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    int rowCount;
    int[][] menuItems = new int[][] { 
            { 79, 80, 82, 83, 84, 85 },
            { 87, 88, 80, 82, 83, 84, 86 }
          };

    int cursorRow;

    int listWidth;

    int scrollStep;

    int coins2;

    int cooldown;
    int[] bestScores;

    int gridOffset;
    Random random;

    int hitCount;
    int[] halfWidths;

    int[] halfHeights;

    AnimationPlayer actorSprite;
    AnimationPlayer altPanel;
	AnimationPlayer[] enemySprites;

    int[][] slots;

    int animTick;
    Image[] particleImages;

    // particle slots, [0] is the active flag
    int[][] bullets;

    int[][] highScores;
    int maxScore;
    int cellSize = 32;//格子大小
    int cellGap = 6;
    int columns;
    int rowsPerPage;
    int mode;
    int bulletX;
    int visibleRows;
    int bulletSpeed;
    int bulletLife;
    int bonusValue;

    static final int ACTION_LONG = 3;
    int lineHeight = 20;

    int highScoreRank = -1;

    private int fadeState;

    int actionCode;

    int animState;

    boolean hidden;

    boolean fireworksPaused;

    boolean fireworksForced;

    Image backBuffer;

    Graphics graphics;

    int bonus;

    int clipX;
    int clipY;
    final int screenWidth;
    final int screenHeight;
    int clipHeight;

    void updateParticles(int code) {
        int i;
        switch (code) {

        case 0:
        case 2:
        case 3:
            for (i = 0; i < bullets.length; ++i) {
                if (bullets[i][0] == 1) {
                    //set new position
                    bullets[i][1] += bullets[i][3];
                    bullets[i][2] += bullets[i][4];

                    // disable once it has left the screen
                    if ((bullets[i][1] + halfWidths[bullets[i][5]] < 0)
                            || (bullets[i][1] - halfWidths[bullets[i][5]] > screenWidth)
                            || (bullets[i][2] + halfHeights[bullets[i][5]] < 0)
                            || (bullets[i][2] - halfHeights[bullets[i][5]] > screenHeight)) {
                        bullets[i][0] = 0;
                    }
                }
            }
            // scatter particles
            switch (code)
            {
            case 0:
                if (animTick % 3 == 0) {
                    spawnParticle(code, 0);
                }
                break;
            case 2:
                spawnParticle(code, 0);
                break;
            case 3:
                if (animTick % 8 == 0) {
                    int areaHalf = screenWidth / 4;
                    int areaRandom = (random.nextInt() >>> 1) % (screenWidth * 3
                            / 4);
                    int area = areaHalf + areaRandom;
                    for (i = 0; i < 6; i++) {
                        spawnParticle(code, area);
                    }
                }
                break;
            } 
            break;
        case 1:
            if (animTick % 15 == 0 && (fireworksForced || !fireworksPaused)) {
                int x = (screenWidth >> 2) + (random.nextInt() >>> 1) % (screenWidth >> 1);
                int kind = 1 + (random.nextInt() >>> 1) % 4;
                for (int pass = 0; pass < 20; ++pass) {
                    spawnBullet(x, screenHeight >> 2, 0, kind);
                }
            }
            for (i = 0; i < bullets.length; i++) {
                if (bullets[i][0] != 0) {
                    if (bullets[i][1] == 0) {
                        // bullets[i][2]:x  bullets[i][3]:y
                        bullets[i][2] += bullets[i][4];
                        bullets[i][3] += bullets[i][5];
                        bullets[i][5] += 2;
                        if (bullets[i][2] < 0
                                || bullets[i][2] > screenWidth
                                || bullets[i][3] > screenHeight) {
                            bullets[i][0] = 0;
                        } else {
                            spawnBullet(bullets[i][2], bullets[i][3], 1,
                                    bullets[i][0]);
                        }
                    } else {
                        // bullets[i][4] : live time
                        --bullets[i][4];
                        if (bullets[i][4] <= 0) {
                            // disable one
                            bullets[i][0] = 0;
                        }
                    }
                }
            }
            break;
        }
    }

    void spawnParticle(int code, int area) {
        int i;
        // find available particle  
        for (i = 0; i < bullets.length; i++) {
            if (bullets[i][0] == 0) {
                bullets[i][0] = 1;
                bullets[i][5] = (random.nextInt() >>> 1) % particleImages.length;
                switch (code) {
                case 0:
                    if (screenWidth == 240) {
                        bullets[i][1] = 53 + (random.nextInt() >>> 1) % (77 - 53);
                        bullets[i][2] = 276 + (random.nextInt() >>> 1)
                                % (291 - 276);
                    } else {
                        bullets[i][1] = screenWidth / 2
                                + (random.nextInt() >>> 1) % 24;
                        bullets[i][2] = gridOffset
                                + cursorRow
                                * (cellGap + cellSize)
                                - cellGap - cellSize / 2;
                    }
                    bullets[i][3] = 2 + (random.nextInt() >>> 1) % 6;
                    bullets[i][4] = -4 - (random.nextInt() >>> 1) % 4;
                    break;
                case 2:
                    // enter from the top or the right edge
                    if ((random.nextInt() >>> 1) % 2 == 0) {
                        bullets[i][1] = 10 + (random.nextInt() >>> 1)
                                % (screenWidth - 10) + halfWidths[bullets[i][5]];
                        bullets[i][2] = -halfHeights[bullets[i][5]];
                    } else {
                        bullets[i][1] = screenWidth + halfWidths[bullets[i][5]];
                        bullets[i][2] = 10 + (random.nextInt() >>> 1)
                                % (screenHeight - 10) - halfHeights[bullets[i][5]];
                    }
                    bullets[i][4] = 10 + (random.nextInt() >>> 1) % 10;
                    bullets[i][3] = -bullets[i][4];
                    break;
                case 3:
                    // enter from the bottom
                    bullets[i][1] = area;
                    bullets[i][2] = screenHeight + halfHeights[bullets[i][5]];
                    bullets[i][4] = -6 - (random.nextInt() >>> 1) % 10;
                    bullets[i][3] = random.nextInt() % 6;
                    break;
                }
                break;
            }
        }
    }

    void drawParticles(Graphics g, int code) {
        int i, j;

        switch (code) {
        case 0:
		
            for (i = 0; i < bullets.length; i++) {
                if (bullets[i][0] == 1) {
                    g.drawImage(particleImages[bullets[i][5]], bullets[i][1],
                            bullets[i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;
         case 1:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF0000);
            int animIndex = animTick % 15 / 5;
			
            for (i = 0; i < bullets.length; i++) {
                if (bullets[i][0] != 0) {
                    if (bullets[i][1] == 1) {
                        j = colorPalette[bullets[i][5]][bullets[i][4]];
                        g.setColor(j);
                        g.fillRect(bullets[i][2] - 1, bullets[i][3] - 1, 2, 2);
                    }
                }
            }

            for (i = 0; i < bullets.length; i++) {
                if ((bullets[i][0] == 0) || (bullets[i][1] != 0)) {
                    continue;
                }
                if (bullets[i][5] <= 0) {
                    enemySprites[0].paint(g, bullets[i][2], bullets[i][3],
                            animIndex);
                }
            }
			
            for (i = 0; i < bullets.length; i++) {
                if ((bullets[i][0] == 0) || (bullets[i][1] != 0)) {
                    continue;
                }
                if (bullets[i][5] > 0) {
                    enemySprites[0].paint(g, bullets[i][2], bullets[i][3],
                            animIndex);
                }
            }
            break;

        case 2:
            for (i = 0; i < bullets.length; i++) {
                if (bullets[i][0] == 1) {
					
                    g.drawImage(particleImages[bullets[i][5]], bullets[i][1],
                            bullets[i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;
        case 3:
            for (i = 0; i < bullets.length; i++) {
                if (bullets[i][0] == 1) {
                    g.drawImage(particleImages[bullets[i][5]], bullets[i][1],
                            bullets[i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;
        }
    }

    void drawMainMenu(Graphics g) {
        int itemsIndex = 0;
        switch (mode) {
        case 5:
            itemsIndex = 1;
            break;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFramedPanel(g, 0, 0, screenWidth, screenHeight);

        int itemsVMargin = 8;
        int screenVMargin = 8;
        int num = 15 * menuItems[itemsIndex].length + itemsVMargin
                * (menuItems[itemsIndex].length - 1);
        int screenVMarginLess = screenHeight - num;
        int top = screenVMarginLess >> 1;
        top += screenVMargin;
        int spaceY = 23;

        // draw menu items
        for (int j = 0; j < menuItems[itemsIndex].length; j++) {
            int y = top + j * (spaceY);
            // draw selector frame for current item
            if (j == coins2) {
                altPanel.paint(g, (screenWidth >> 1) - 36 - animTick % 2,
                        y, 40);
            }
            if ((menuItems[itemsIndex][j] != 80) || (fadeState != 0)) {
                altPanel.paint(g, screenWidth >> 1, y,
                        menuItems[itemsIndex][j]);
            } else {
                altPanel.paint(g, screenWidth >> 1, y, 81);
            }
        }
    }

    void drawTextPanel(Graphics g, int lineOffset, int lineCount,
            int areaHeight, int lineHeight, String[] text) {
        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);

        // adjust text scrolling animation
        int from = 0;
        int to = text.length - 1;
        // set clipping for draw scroll pointer
        g.setClip(0, 0, screenWidth, screenHeight);
        // draw scroll pointer if text goes beyond clip area
        if (areaHeight < text.length * lineHeight) {
            // pointer to scroll upwards
            if (listWidth < lineCount) {
                // not scrolled top, draw up scroll pointer
                actorSprite.paint(g, screenWidth >> 1, lineCount - 5, 35);
            }

            if (listWidth != lineCount + areaHeight - text.length * lineHeight
                    - 10) {
                // not scrolled bottom, draw scroll down pointer
                actorSprite.paint(g, screenWidth >> 1, lineCount
                        + areaHeight + 5, 36);
            }
            // update scroll y coordinate if need
            if (!hidden) {
                listWidth += scrollStep;
                // check if reach top
                if (listWidth >= lineCount) {
                    listWidth = lineCount;
                } else if (listWidth <= lineCount + areaHeight - text.length
                        * lineHeight - 10) {
                    // check if reach bottom
                    listWidth = lineCount + areaHeight - text.length * lineHeight
                            - 10;
                }
            }
        }

        // for viewable text elements
        if (listWidth < lineCount - lineHeight) {
            // the element should be at or bellow line one
            from = (lineCount - listWidth) / lineHeight;
        }
        if ((listWidth + text.length * lineHeight) > (lineCount + areaHeight)) {
            // last line that still reaches into the area
            to = (lineCount + areaHeight - listWidth) / lineHeight;
        }

        // set clipping for draw text
        g.setClip(0, lineCount, screenWidth, areaHeight);
        g.setColor(0x000000);
        // update each group line and draw into draw area
        for (int j = from; j < to + 1; j++) {
            g.drawString(text[j], lineOffset + 5, listWidth + j * lineHeight + 5,
                    0);
        }

        // draw title and prompt info
        actorSprite.paint(g, screenWidth >> 1, 0 + 32 + (lineCount - 32 >> 1), 80 + mode);

        actorSprite.paint(g, screenWidth, screenHeight, 14);
    }

    void drawSlotReels(Graphics g) {
        int j, x, y;

        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);

        altPanel.paint(g, screenWidth >> 1, 48, 2);

        // draw window shade
        g.setColor(0xAA3637);
        g.fillRoundRect((screenWidth >> 1) - 40, (screenHeight >> 1) - 8, 80,
                16, 8, 8);
        y = screenHeight >> 1;

        int offset = 0;
        int defaultLap = 25;
        if ((animState == -1) || (animState == 50)) {
            offset = -2;
        }
        altPanel.paint(g, (screenWidth >> 1) - defaultLap + defaultLap
                * hitCount, y - 10 + offset, 35);
        offset = 0;
        if ((animState == -2) || (animState == 56)) {
            offset = 2;
        }
        altPanel.paint(g, (screenWidth >> 1) - defaultLap + defaultLap
                * hitCount, y + 10 + offset, 36);

        clipY = (screenHeight >> 1) - 8;
        clipHeight = 16;
        for (j = 0; j < 3; j++) {
            x = (screenWidth >> 1) - 25 + 25 * j;
            if ((j == hitCount) && (cooldown != 0)) {
                int next = bestScores[j];
                if (cooldown < 0) {
                    next--;
                    if (next == 52) {
                        next = 78;
                    }
                    altPanel.paint(g, x, y - cooldown, bestScores[j]);
                    altPanel.paint(g, x, y - (16 + cooldown), next);
                    cooldown += 8;
                    if (cooldown > 0) {
                        cooldown = 0;
                    }
                } else {
                    next++;
                    if (next == 79) {
                        next = 53;
                    }
                    altPanel.paint(g, x, y - cooldown, bestScores[j]);
                    altPanel.paint(g, x, y + 16 - cooldown, next);
                    cooldown -= 8;
                    if (cooldown < 0) {
                        cooldown = 0;
                    }
                }
            } else {
                altPanel.paint(g, x, y, bestScores[j]);
            }
        }

        clipY = 0;
        clipHeight = screenHeight;

        actorSprite.paint(g, 0, screenHeight, 16);

        actorSprite.paint(g, screenWidth, screenHeight, 14);
    }

    void drawRankingList(Graphics g) {
        int i, j;
        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);
        actorSprite.paint(g, screenWidth, screenHeight, 14);

        // draw title
        int y = 48;
        altPanel.paint(g, screenWidth >> 1, y, 82);

        y += 10;

        // draw ranking list
        int itemOffset = 6;
        rowsPerPage = (screenHeight - 32 - y) / (15 + itemOffset);
        j = (screenHeight - 32 - y) - (rowsPerPage * 15 + (rowsPerPage - 1)
                * itemOffset);
        y += (j >> 1);
        itemOffset += 15;

        // and TOP 10 table
        for (i = -maxScore; i < 10 && i < -maxScore + rowsPerPage; i++) {
            if (i == highScoreRank) {
                g.setColor(0xEDC948);
            } else {
                g.setColor(0xAA3637);
            }
            g.fillRoundRect((screenWidth - 130) >> 1, y + (i + maxScore)
                    * itemOffset, 130, 15, 6, 6);
            drawNumber(g, new StringBuffer().append((i + 1) / 10).append("").append((i + 1) % 10).toString(), (screenWidth >> 1) - 57, y + (i + maxScore)
                    * itemOffset + 8);

            altPanel.paint(g, (screenWidth >> 1) - 36, y + (i + maxScore) * itemOffset + 8,
                    highScores[i][0]);

            altPanel.paint(g, (screenWidth >> 1) - 36+11, y + (i + maxScore) * itemOffset + 8,
                    highScores[i][1]);

            altPanel.paint(g, (screenWidth >> 1) - 36+22, y + (i + maxScore) * itemOffset + 8,
                    highScores[i][2]);

            drawNumber(g, new StringBuffer().append("").append(highScores[i][3]).toString(), (screenWidth >> 1) + 65 - new StringBuffer().
                    append("").append(highScores[i][3]).toString().length() * 9, y + (i + maxScore) * itemOffset + 8);
        }

        if (rowsPerPage < 10) {
            // add scroll up/down up indicator
            if (maxScore != 0) {
                actorSprite.paint(g, screenWidth >> 1, y, 35);
            }
            if (rowsPerPage - maxScore < 10) {
                actorSprite.paint(g, screenWidth >> 1, y + rowsPerPage * 15
                        + (rowsPerPage - 1) * (itemOffset - 15), 36);
            }
        }

        if ((g != graphics) && (highScoreRank != -1)) {
            for (int k = 0; k < slots.length; k++) {
                if (slots[k][2] == 1) {
                    enemySprites[k].paintCurrent(g, slots[k][0], y + (highScoreRank + maxScore)
                            * itemOffset + 8);
                }
            }
        }
    }

    void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        int xe, ye, i, j, row, col;

        g.setClip(x + 3, y + 3, w - 6, h - 6);
        g.setColor(0xF8BDC3);
        g.fillRect(x, y, w, h);

        // 16x16 checkerboard tiles covering the panel
        i = (x / 16);
        j = (y / 16);
        xe = (w / 16) + i;
        ye = (h / 16) + j;
        if ((x % 16) != 0) {
            xe++;
        }
        if ((w % 16) != 0) {
            xe++;
        }
        if ((y % 16) != 0) {
            ye++;
        }
        if ((h % 16) != 0) {
            ye++;
        }

        g.setColor(0xF7A7AF);
        for (row = j; row < ye; row++) {
            for (col = i; col < xe; col++) {
                if ((row % 2) == 0) {
                    if ((col % 2) == 1) {
                        g.fillRect(col << 4, row << 4, 16, 16);
                    }
                } else {
                    if ((col % 2) == 0) {
                        g.fillRect(col << 4, row << 4, 16, 16);
                    }
                }
            }
        }

        g.setClip(x, y + 7, w, h - 14);
        g.setColor(0xF36C19);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);

        g.setClip(x + 7, y, w - 14, h);
        g.setColor(0xF36C19);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);

        actorSprite.paint(g, x, y, 17);
        actorSprite.paint(g, x + w, y, 18);
        actorSprite.paint(g, x + w, y + h, 19);
        actorSprite.paint(g, x, y + h, 20);
    }

    void drawCellGrid(Graphics g) {
        // draw board background
        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);
	
        int i, j, k, m, n, hSpacePixel = 0, vSpacePixel, nx, ny, hSideSpacePixel,
                vSideSpacePixel;

        hSpacePixel = (screenWidth - 32 - 24 * columns)
                / (columns + 1);
        vSpacePixel = (screenHeight - 64 - 30 - 24 * visibleRows)
                / (visibleRows + 1);
        hSideSpacePixel = ((screenWidth - 32 - 24 * columns) - ((columns - 1)
                * hSpacePixel)) / 2 + 16;
        vSideSpacePixel = ((screenHeight - 64 - 30 - 24 * visibleRows) - ((visibleRows - 1)
                * vSpacePixel)) / 2 + 32 + 30;

        vSpacePixel += 24;
        hSpacePixel += 24;
		
        m = 0;
        for (i = -bulletSpeed; i < rowCount && i < -bulletSpeed + visibleRows; i++) {
            for (j = 0; j < columns; j++) {
                k = i * columns + j;
                n = i + bulletSpeed;

                // all elements are drawn
                if (k >= 21) {
                    break;
                }

                nx = hSideSpacePixel + j * hSpacePixel;
                ny = vSideSpacePixel + n * vSpacePixel;

                // highlight the selected cell
                if (k == bulletX) {
                    g.setColor(0x660035);
                    g.fillRect(nx + 2, ny + 2, 20, 20);
                }

                actorSprite.paint(g, nx + 12, ny + 12, 38);

                if (k < bulletLife) {
                    m = k + 1;

					
                    drawNumber(g, new StringBuffer().append("").append(m / 10).toString(), nx
                            + 12 - 5, ny + 12);
                    drawNumber(g, new StringBuffer().append("").append(m
                            - (m / 10 * 10)).toString(), nx + 12 + 4, ny + 12);
                } else {
                    actorSprite.paint(g, nx + 12, ny + 12, 28);
                }
            }
        }
		
        //set scroll pointer 35 up 36 down
        if (visibleRows < rowCount) {
            // add scroll up indicator
            if (bulletSpeed != 0) {
                actorSprite.paint(g, screenWidth >> 1, 0
                        + vSideSpacePixel, 35);
            }

            if (visibleRows - bulletSpeed
                    < rowCount) {
                actorSprite.paint(g, screenWidth >> 1, 0
                        + vSideSpacePixel + visibleRows * 24
                        + (visibleRows - 1) * (vSpacePixel - 24), 36);
            }
        }

        actorSprite.paint(g, screenWidth >> 1, 32 + (vSideSpacePixel - 32 >> 1),
                4);

        actorSprite.paint(g, 0, screenHeight, 16);

        actorSprite.paint(g, screenWidth, screenHeight, 14);
    }

    void drawNumber(Graphics g, String value, int x, int y) {
        int j, c;

        g.setClip(0, 0, screenWidth, screenHeight);
        for (j = 0; j < value.length(); j++) {
            c = value.charAt(j);
            if ((c > 47) && (c < 58)) {
                actorSprite.paint(g, x + j * 9, y, c - 48 + 43);
            }
        }
    }

    void drawIntroScreen(Graphics g) {
        int i = screenHeight - 50;
        g.setColor(0);//black
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xFFFFFF);//white
		g.drawString("南瓜车的重力和惯性机制", screenWidth >> 1, screenHeight / 2 - lineHeight - 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("会很大地影响行驶速度。", screenWidth >> 1, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

        // progress bar
        g.setColor(0x555454);//dark gray
        g.drawRect(-1, i, screenWidth + 1, 3);
        g.setColor(0x747373);
        g.drawLine(-1, i + 1, screenWidth + 1, i + 1);//center line
        g.setColor(0xB3B2B2);//mild gray
        g.drawLine(-1, i + 2, screenWidth + 1, i + 2);

        actorSprite.paint(g, ((screenWidth + 10) * bonus) / 120, i
                + 3, 37);
        altPanel.paintCurrent(g, screenWidth >> 1, i - 25);
    }
}
