import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable {

    // ===== Runtime state and shared buffers =====
    boolean isFirstRun = true;
    boolean inSubMenu;
    boolean busy;
    boolean confirmDialog;
    boolean levelDone;
    boolean exitRequested;
    Image auxImage;
    int centerX;
    int centerY;
    int phaseLength;
    int offsetX2;
    int offsetY2;
    int stepCounter;
    AnimationPlayer cardSprites;
    boolean firstRun;
    boolean crashed;
    AnimationPlayer actorSprite;
    AnimationPlayer altPanel;
    Image backImage;
    GameObject[] objects;
    int lastIndex = -1;
    AnimationPlayer playerSprite;
    AnimationPlayer bigSprite;
    AnimationPlayer ballSprite;
    boolean braking;
    AnimationPlayer[] enemySprites;
    int[][] slots;
    int[][] blocks;
    int[][] coins;
    int[][] buttonData;
    AnimationPlayer bossSprite;
    AnimationPlayer[] enemies;
    int level = 1;
    int goalStage = 21;
    int scrollOffset;
    int dialogIndex;
    int cursorX;
    int cursorY;
    int baseX;
    int lives2;
    int bonusValue;
    int fuel;
    boolean hasTarget;
    int dragStartX;
    int dragStartY;
    int dragDistance;
    boolean dragging;
    AnimationPlayer cornerSprite;
    int actionCode;
    int animStep;
    int shakeX;
    int shakeY;
    int flyX;
    int flyY;
    boolean flyActive;
    int flyFrame;
    int dx;
    int anchorX;
    int currentStyle = -1;
    int lineHeight = 20;
    String[] lines;
    int boxTargetHeight;
    int boxHeight;
    int boxWidth;
    int dialogCenterY;
    boolean needsMapRedraw;
    int currentLevel;
    int mapMode;
    boolean inDialog;
    int lives;
    boolean phaseFlag;
    int dialogType;
    int offsetX;
    static final int ROW_SPACING = 20;
    int currentIndex;
    int cameraX;
    int actionCount;
    short[][] path;
    static final int ACTION_NONE = -4;
    static final int ACTION_LONG = 3;
    boolean finishing;
    boolean bossActive;
    boolean circular;
    boolean drawn;
    int finishTimer;
    int timer;
    boolean isPaused;
    boolean debugMode;
    boolean noEnemyMode;
    Image backBuffer;
    Graphics offscreenGraphics;
    short[][] auxPath;
    MapRenderer baseLayer;
    MapRenderer mapView;
    MapRenderer bgView;
    int animTick;
    int coins2;
    Image imageMusicOn;
    Image imageSoundOn;
    Image logoImage;
    boolean isNewsLogo;
    boolean isAd;
    boolean deferredSwitch;
    Image aboutImage;
    boolean gameOver;
    boolean dirty;
    final int STATE_HELP;
    int mode;
    int frameDelay;
    XConnection connection;
    boolean hidden;
    boolean confirming;
    int clipX;
    int clipY;
    final int screenWidth;
    final int screenHeight;
    int clipWidth;
    int clipHeight;

    void paintScene(Graphics graphics) {
        if (shakeX != 0 || shakeY != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (bossActive) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (graphics != offscreenGraphics) {
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
            if (flyActive) {
                drawFlyingItem(graphics);
            }
            if (drawn) {
                drawOverlay(graphics);
                if (level >= goalStage && XConnection.isTrial) {
                    graphics.setColor(0xff0000);
                    graphics.drawString("试玩结束，正式版即将登陆。", screenWidth >> 1, 65, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("试玩结束，正式版即将登陆。", screenWidth / 2 + 1, 65, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                drawFramedPanel(graphics, (screenWidth - cursorX) >> 1, (screenHeight - cursorY) >> 1, cursorX, cursorY);
                clipX = ((screenWidth - cursorX) >> 1) + 4;
                clipY = ((screenHeight - cursorY) >> 1) + 4;
                clipWidth = cursorX - 8;
                clipHeight = cursorY - 8;
                if (currentIndex == cameraX - 1) {
                    int y = baseX - 16;
                    altPanel.paintFrame(graphics, screenWidth >> 1, y, 3);//自定义过关文字
                    y += 16;
                    graphics.setClip(((screenWidth - cursorX) >> 1) + 4, ((screenHeight - cursorY) >> 1) + 4, cursorX - 8, cursorY - 8);
                    graphics.setColor(0xaa3637);
                    graphics.fillRect((screenWidth >> 1) - 60, y, 120, 16);
                    graphics.fillRect((screenWidth >> 1) - 60, y + dragDistance * 1, 120, 16);
                    graphics.fillRect((screenWidth >> 1) - 60, y + dragDistance * 2, 120, 16);
                    graphics.fillRect((screenWidth >> 1) - 60, y + dragDistance * 3, 120, 16);
                    y += 8;
                    if (dragStartY == y) {
                        clipX = 0;
                        clipY = 0;
                        clipWidth = dragStartX - 32;
                        clipHeight = dragStartY + 16;
                    }
                    altPanel.paintFrame(graphics, (screenWidth >> 1) - 40, y, 5);//时间
                    altPanel.paintFrame(graphics, (screenWidth >> 1) + 31, y, 30);
                    altPanel.paintFrame(graphics, (screenWidth >> 1) + 41, y, 31);
                    drawNumber(graphics, "" + actionCount, (screenWidth >> 1) + 52, y);//用时

                    int step = 0;
                    y += dragDistance;
                    if (dragStartY > y) {
                        if (dragStartY == y) {
                            clipX = 0;
                            clipY = 0;
                            clipWidth = dragStartX - 32;
                            clipHeight = dragStartY + 16;
                        }
                        altPanel.paintFrame(graphics, (screenWidth >> 1) - 40, y, 6);//评分
                        int x = (screenWidth >> 1) + 57 - 9 * ("" + lives2).length() + step + 4;
                        altPanel.paintFrame(graphics, x - 14, y, 29);//乘号
                        drawNumber(graphics, "" + lives2, x, y);//次数
                    }
                    y += dragDistance;

                    if (dragStartY > y) {
                        if (dragStartY == y) {
                            clipX = 0;
                            clipY = 0;
                            clipWidth = dragStartX - 32;
                            clipHeight = dragStartY + 16;
                        }
                        altPanel.paintFrame(graphics, (screenWidth >> 1) - 40, y, 7);//奖金
                        int x = (screenWidth >> 1) + 57 - 9 * ("" + actionCount * lives2).length() + step + 4;
                        altPanel.paintFrame(graphics, x - 41, y, 29);
                        altPanel.paintFrame(graphics, x - 31, y, 31);
                        altPanel.paintFrame(graphics, x - 21, y, 30);
                        altPanel.paintFrame(graphics, x - 11, y, 32);
                        drawNumber(graphics, "" + actionCount * lives2, x, y);
                    }
                    y += dragDistance;
                    if (dragStartY > y) {
                        if (dragStartY == y) {
                            clipX = 0;
                            clipY = 0;
                            clipWidth = dragStartX - 32;
                            clipHeight = dragStartY + 16 + dragDistance;
                        }
                        altPanel.paintFrame(graphics, (screenWidth >> 1) - 40, y, 8);//系数
                        int x = (screenWidth >> 1) + 57 - 9 * ("" + bonusValue).length() + step + 4;
                        drawNumber(graphics, "" + bonusValue, x, y);//系数值
                    }
                    clipX = 0;
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;

                    if (drawn) {
                        if (!circular) {
                            altPanel.paintFrame(graphics, 0, screenHeight, 15);//quan
                        }
                        if (level < goalStage) {
                            altPanel.paintFrame(graphics, screenWidth, screenHeight, 13);
                        } else {
                            if (circular) {
                                altPanel.paintFrame(graphics, 0, screenHeight, 115);
                            }
                        }
                    }
                    drawOverlay(graphics);
                } else {
                    int y = (screenHeight >> 1) - 10;
                    int dyi=20;
                    if (circular) {
                        y-=dyi;
                        altPanel.paintFrame(graphics, screenWidth >> 1, y+2*dyi, 82);//youEnterHigh
                        graphics.setClip(((screenWidth - cursorX) >> 1) + 4, ((screenHeight - cursorY) >> 1) + 4, cursorX - 8, cursorY - 8);
                        XConnection.drawOutlinedString(graphics, "您已进入高分榜", 0xff0000, 0xffffff, screenWidth >> 1, y + 3*dyi, 17, 1);
                    }
                    altPanel.paintFrame(graphics, screenWidth >> 1, y, 89);//Continue
                    altPanel.paintFrame(graphics, screenWidth >> 1, y + dyi, 86);//GiveUp
                    altPanel.paintFrame(graphics, (screenWidth >> 1) - 36 - (animTick % 2), y + dialogIndex * dyi, 40);//xing
                    clipX = 0;
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                }
                if (graphics != offscreenGraphics) {
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i][2] == 1) {
                            enemySprites[i].paint(graphics, slots[i][0], slots[i][1]);
                        }
                    }
                }
                if (dragging) {
                    paintCorners(graphics);
                }
            }
            return;
        }
        if (graphics == offscreenGraphics) {
            bgView.render(graphics, true);
        } else {
            bgView.render(graphics, false);
        }
        baseLayer.render(graphics, true);
        mapView.render(graphics, true);
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].shape == 17) {
                objects[i].paint(graphics);
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][2] == 1) {
                enemySprites[i].paint(graphics, slots[i][0] + baseLayer.scrollX, slots[i][1] + baseLayer.scrollY);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (buttonData[i][3] == 1) {
                bigSprite.advanceFrame();
                bigSprite.paint(graphics, buttonData[i][0] + baseLayer.scrollX, buttonData[i][1] + baseLayer.scrollY);
            }
        }
        playerSprite.paint(graphics, path[currentIndex][0] + baseLayer.scrollX, path[currentIndex][1] + baseLayer.scrollY + 1);//猫
        playerSprite.paintFrame(graphics, path[currentIndex][0] + baseLayer.scrollX, path[currentIndex][1] + baseLayer.scrollY + 1, 12);//尾巴
        if (playerSprite.sequenceIndex < 6 && level == 1) {
            int offset = 12;
            if (currentIndex - offset >= 0 && crashed) {
                if (screenWidth == 360) {
                    altPanel.paintFrame(graphics, path[currentIndex - offset][0] + baseLayer.scrollX, path[currentIndex - offset][1] + baseLayer.scrollY + 1, 120);//自缠绕
                } else {
                    altPanel.paintFrame(graphics, path[currentIndex - offset][0] + baseLayer.scrollX, path[currentIndex - offset][1] + baseLayer.scrollY + 1, 118);//自缠绕
                }
            }
            if (currentIndex + offset < path.length && firstRun) {
                if (screenWidth == 360) {
                    altPanel.paintFrame(graphics, path[currentIndex + offset][0] + baseLayer.scrollX, path[currentIndex + offset][1] + baseLayer.scrollY + 1, 121);//未链接
                } else {
                    altPanel.paintFrame(graphics, path[currentIndex + offset][0] + baseLayer.scrollX, path[currentIndex + offset][1] + baseLayer.scrollY + 1, 119);//未链接
                }
            }
        }
        if (!hasTarget) {
            if (playerSprite.sequenceIndex < 6) {
                hasTarget = true;
            }
            altPanel.paint(graphics, screenWidth >> 1, screenHeight >> 1);//箭头
        }
        if (braking) {
            ballSprite.paint(graphics, path[currentIndex][0] + baseLayer.scrollX, path[currentIndex][1] + baseLayer.scrollY);//球
        }
        if (coins != null) {
            for (int i = 0; i < coins.length; i++) {
                if (coins[i][3] == 1) {
                    enemies[i].paint(graphics, coins[i][0] + baseLayer.scrollX, coins[i][1] + baseLayer.scrollY);
                }
            }
        }
        if (blocks != null) {
            for (int i = 0; i < blocks.length; i++) {
                if (blocks[i][7] == 1) {
                    bossSprite.paintFrame(graphics, blocks[i][0] + blocks[i][2] + baseLayer.scrollX, blocks[i][1] + blocks[i][3] + baseLayer.scrollY, blocks[i][6]);
                }
            }
        }

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].shape != 17) {
                objects[i].paint(graphics);
            }
        }
        if (mode != 0) {
            altPanel.paintFrame(graphics, 8, 9, 29);
            drawNumber(graphics, "" + lives2, 8 + 13, 9);
            altPanel.paintFrame(graphics, screenWidth - 27, 9, 30);
            altPanel.paintFrame(graphics, screenWidth - 17, 9, 31);
            drawNumber(graphics, "" + actionCount, screenWidth - 7, 9);
        }

        if (flyActive) {
            if (graphics != offscreenGraphics) {
                drawFlyingItem(graphics);
            }
        }
        if (finishing) {
            if (finishTimer > 10) {
                altPanel.paintFrame(graphics, screenWidth >> 1, screenHeight >> 1, 41);//daoda
            }
        } else {
            if (currentIndex == cameraX - 1) {
                if (playerSprite.frameIndex > 10) {
                    if (level >= goalStage) {
                        altPanel.paintFrame(graphics, screenWidth >> 1, screenHeight >> 1, 114);
                    } else {
                        altPanel.paintFrame(graphics, screenWidth >> 1, screenHeight >> 1, 42);//guo
                    }
                    drawOverlay(graphics);
                }
            } else {
                if (mode != 0) {
                    altPanel.paintFrame(graphics, 0, screenHeight, 15);//quan
                    altPanel.paintFrame(graphics, screenWidth, screenHeight, 113);//Back
                }
            }
        }
        if (mode != 0) {
            drawNumber(graphics, "" + (level / 10) + "" + (level % 10), (screenWidth >> 1) - 14, 9);
            altPanel.paintFrame(graphics, (screenWidth >> 1) + 9, 8, 112);//关
        }
        if (dragging) {
            paintCorners(graphics);
        }
        if (noEnemyMode) {
            graphics.setColor(0xff);
            graphics.drawString("无敌状态", screenWidth - 5, 5, Graphics.RIGHT | Graphics.TOP);
        }
        if (debugMode) {
            graphics.setColor(0xff0000);
            graphics.drawString("＃键转化为逐点调试模式", 5, 2, 0);
        }
        if (mode == 0) {
            int width = 40;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, width);
            graphics.fillRect(0, screenHeight - width, screenWidth, width);
            graphics.setColor(0x333333);
            graphics.drawRect(-1, width, screenWidth + 2, screenHeight - width * 2);

            int size = 10;

            scrollOffset--;
            if (scrollOffset < -(size + size / 2)) {
                scrollOffset += size + size / 2;
            }
            int y = width - size >> 1;
            graphics.setColor(0x333333);
            for (int x = 0; x < screenWidth + size; x += size + size / 2) {
                graphics.fillRect(scrollOffset + x, y, size, size);
                graphics.fillRect(scrollOffset + x, screenHeight - width + y, size, size);
            }
            cardSprites.paintFrame(graphics, screenWidth - 28, screenHeight, 10);
        }
    }

    void paintCorners(Graphics g) {
        int offset = actionCode - 110;
        if (screenWidth < 240) {
            offset -= 30;
        }
        cornerSprite.paintFrame(g, offset, offset, 0);
        cornerSprite.paintFrame(g, screenWidth - offset, offset, 1);
        cornerSprite.paintFrame(g, offset, screenHeight - offset, 2);
        cornerSprite.paintFrame(g, screenWidth - offset, screenHeight - offset, 3);
    }

    void stepAnimation() {
        int TIME = 4;
        if (animStep == 0) {
            shakeX = TIME;
            shakeY = TIME;
        } else if (animStep == 1) {
            shakeX = -TIME;
            shakeY = -TIME;
        } else if (animStep == 2) {
            shakeX = TIME;
            shakeY = -TIME;
        } else if (animStep == 3) {
            shakeX = -TIME;
            shakeY = TIME;
        } else {
            shakeY = 0;
            shakeX = 0;
        }
        int s = animStep - 4;
        if (s < 4) {
            actionCode = s * 25;
        } else if (s < 6) {
            actionCode = 75 - (s - 3) * 8;
        } else if (s == 6) {
            actionCode = 90;
        } else if (s < 9) {
            actionCode = 90 - (s - 6) * 8;
        } else if (s == 9) {
            actionCode = 110;
        } else {
            actionCode -= 50;
            if (actionCode <= 0) {
                dragging = false;
                flyActive = true;
                flyFrame = 119;
                flyX = path[currentIndex][0] + baseLayer.scrollX;
                flyY = path[currentIndex][1] + 18 + baseLayer.scrollY;
                dx = (screenWidth - 10 - flyX) / 25;
                anchorX = (10 - flyY) / 25;
            }
        }
        animStep++;
    }

    void drawFlyingItem(Graphics g) {
        bigSprite.paintFrame(g, flyX, flyY, 119 + (flyFrame % 3));
        flyFrame++;
        flyX += dx;
        flyY += anchorX;
        if (flyX > screenWidth + 10 || flyY < -10 || (dx == 0 && anchorX == 0 && flyFrame > 122)) {
            flyActive = false;
        }
    }

    void drawOverlay(Graphics g) {
        if (g == offscreenGraphics) {
            return;
        }
        drawParticles(g, currentStyle);
    }

    void drawDialog2(Graphics g) {
        clipX = (screenWidth - boxWidth) >> 1;
        clipY = dialogCenterY - (boxHeight >> 1);
        clipWidth = boxWidth;
        clipHeight = boxHeight;
        drawFramedPanel(g, clipX, clipY, clipWidth, clipHeight);
        clipX += 4;
        clipY += 4;
        clipWidth -= 8;
        clipHeight -= 8;
        g.setColor(0);
        int add = 0;
        if (dialogType == 1) {
            altPanel.paintFrame(g, screenWidth >> 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 39);//戴逊镜猫猫
            if (screenWidth == 360) {
                altPanel.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 14, 121);//课本
            } else {
                altPanel.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 49);//课本
            }
            add = lineHeight;
        } else if (dialogType == 2) {
            altPanel.paintFrame(g, screenWidth >> 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 39);//戴逊镜猫猫
            if (screenWidth == 360) {
                altPanel.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 14, 120);//课本
            } else {
                altPanel.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 47);//课本
            }
            add = lineHeight;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, dialogCenterY - (boxTargetHeight >> 1) + 8 + i * lineHeight + add, 0);
        }
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
    }

    public void run() {
        while (confirming) {
            long startTime = System.currentTimeMillis();
            if (!hidden) {
                animTick++;
            }
            if (!hidden) {
                if (inDialog) {
                    updateLogic();
                } else {
                    if (screenWidth == 360 && ((Canvas) this).getWidth() != 360) {
                    } else {
                        switch (mode) {
                            case 0:
                                updateMainMenu();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                scrollBackground();
                                if (mode == 1) {
                                    updateTrack();
                                }
                                break;
                            case 7:
                                updateFadeOut();
                                break;
                            case 8:
                                updateGame();
                                break;
                            case 9:
                                updateBoxSize();
                            default:
                                break;
                        }
                    }
                }
            }
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
            if (!hidden) {
                if (!inDialog) {
                    updateMusic();
                }
            }
            long sleepTime = inDialog ? (frameDelay >> 1) - (System
                    .currentTimeMillis() - startTime) : frameDelay
                    - (System.currentTimeMillis() - startTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (levelDone) {
                stopMusic();
                confirmDialog = false;
                levelDone = false;
                try {
                    ((MIDlet) connection).platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                } catch (Exception ignored) {
                }
            }
        }
        stopMusic();
        saveState();
        if (confirmDialog) {
            try {
                ((MIDlet) connection).platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            } catch (Exception ignored) {
            }
        } else if (exitRequested) {
            try {
                ((MIDlet) connection).platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            } catch (Exception ignored) {
            }
        }
        connection.quit();
    }

    void updateLogic() {
        if (stepCounter == phaseLength && phaseFlag) {
            auxPath = null;
            if (lives == 0) {
                if (XConnection.quickResume && busy) {
                    busy = false;
                    isAd = true;
                    dirty = true;
                } else if (gameOver) {
                    aboutImage = null;
                    logoImage = null;
                    imageSoundOn = null;
                    imageMusicOn = null;
                    reloadImages();
                    gameOver = false;
                    isAd = true;
                    dirty = true;
                } else if (isNewsLogo) {
                    if (isFirstRun) {
                        deferredSwitch = true;
                    } else {
                        isAd = true;
                    }
                    isNewsLogo = false;
                } else if (isAd) {
                    if (backImage == null) {
                        reloadImages();
                    }
                    dirty = true;
                    if (mode != 3 && mode != 4 && mode != 1) {
                        coins2 = 0;
                        actorSprite.setSequence(16);
                    }
                }
            } else if (lives == 7) {
                altPanel.setSequence(24);//狸猫
            } else if (lives == 5) {
                if (mode != 3 && mode != 4 && mode != 1) {
                    coins2 = 0;
                }
            } else if (lives == 8) {
                if (mode == 8 || (mode == 5 && coins2 == 1)) {
                    level = currentLevel;
                    startLevel2();
                }
                bgView.scrollX = fuel - (fuel * offsetX) / (baseLayer.mapPixelWidth - screenWidth);
                altPanel.setSequence(25);//小丑狸猫
            }
            needsMapRedraw = true;
            if (drawn && lives == 8 && mode == 5) {
                needsMapRedraw = false;
                drawMap(offscreenGraphics, mapMode);
                bossActive = false;
                drawn = false;
                drawMode(offscreenGraphics, lives);
                bossActive = true;
                drawMode(offscreenGraphics, lives);
                drawn = true;
                mode = lives;
                if (!circular) {
                    altPanel.paintFrame(offscreenGraphics, 0, screenHeight, 15);//quan
                }
                if (level < goalStage) {
                    altPanel.paintFrame(offscreenGraphics, screenWidth, screenHeight, 13);
                } else {
                    if (circular) {
                        altPanel.paintFrame(offscreenGraphics, 0, screenHeight, 115);
                    }
                }
            } else {
                mode = lives;
                drawMode(offscreenGraphics, lives);
            }

            inSubMenu = false;
            phaseFlag = false;
        } else if (stepCounter == phaseLength * 2) {
            inDialog = false;
            animTick = 0;
            if (needsMapRedraw) {
                try {
                    if (bgView != null) {
                        drawMap(offscreenGraphics, mapMode);
                    }
                } catch (Exception e) {
                    System.out.println("aaaaaaaa");
                }
            }
        }
        if (phaseFlag) {
            if (stepCounter < phaseLength) {
                stepCounter++;
                offsetX2 += centerX;
                offsetY2 += centerY;
            }
        } else {
            if (stepCounter < phaseLength * 2) {
                stepCounter++;
                offsetX2 -= centerX;
                offsetY2 -= centerY;
            }
        }
    }
}
