import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas implements Runnable {

    boolean loaded;
    boolean inSubMenu;
    boolean demoMode;
    boolean logoStage2;
    boolean busy;

    Player player;

    boolean confirmDialog;
    boolean levelDone;
    boolean bonusShown;
    boolean exitRequested;
    boolean firstRun;
    boolean crashed;
    int columns;
    AnimationPlayer actorSprite;
    AnimationPlayer altPanel;
    int markedIndex = -1;
    AnimationPlayer playerSprite;
    int level = 1;
    boolean hasBonus;
    int cellSize = 32;
    int cellGap = 6;
    int cursorRow;
    int scrollIndex;
    int menuScrollTarget;
    int flashTimer;
    int[][] laneIndexes = {{0, 1, 3, 4, 5, 6}, {0, 2, 3, 4, 5, 6}};

    int[][] menuItems = {{79, 80, 82, 83, 84, 85}, {87, 88, 80, 82, 83, 84, 86}};

    int listWidth;
    int scrollStep;

    String[] labels;
    String[][] helpLabels;

    int cooldown;
    int bestScores[];
    int hitCount;
    int rowsPerPage;
    int maxScore;
    int[][] highScores;
    int bulletX;
    int bulletY;
    int bulletSpeed;
    int bulletLife;
    int goalStage = 21;
    int dialogIndex;
    boolean inputLocked;
    int cursorX;
    int cursorY;
    int gridSize;
    int panY;
    int baseX;
    int score = 500;
    int bonusValue;
    int countdown;
    int holdTicks;
    int lastKeyCode;
    int dragStartX;
    int dragStartY;
    int offsetSteps;
    int spareValue;
    int spareDelta;
    int spareCount;
    int slideTargetY;
    int slideY;
    int slideX;
    int currentLevel;
    boolean transitioning;
    int prevMode;
    boolean actionDone;
    int highScoreRank = -1;
    int score2;
    int currentIndex;
    int itemLimit;
    int cameraX;
    boolean gameOverFlag;
    boolean bossActive;
    boolean circular;
    boolean inDialog;
    int timer;
    boolean stateFlag;
    boolean debugMode;

    Image backBuffer;
    Graphics graphics;
    int promptTimer;
    boolean idle = true;
    int coins2;
    int bonus;
    boolean isAd;
    boolean deferredSwitch;
    boolean gameOver;
    boolean initDone;
    boolean dirty;
    DirectGraphics directGraphics;
    int mode;
    int eventCode;
    int savedMode;
    XConnection connection;
    boolean hidden;
    boolean flagCoins;
    int clipX;
    int clipY;
    final int canvasWidth;
    final int canvasHeight;
    int clipWidth;
    int clipHeight;
    int animState;
    Player midiPlayer;
    private int fadeState;
    int currentTrack;

    void handleKey(int keyCode) {
        int mapping;
        if (deferredSwitch) {
            if (initDone) {
                if (keyCode == -6) {
                    fadeState = 80;
                    setScreen(0);
                } else if (keyCode == -7) {
                    fadeState = 0;
                    setScreen(0);
                }
            }
            return;
        }
        if (!isAd && !logoStage2 && !gameOver)
        {
            return;
        }
        if (gameOver) {
            if (keyCode == -7) {
                setScreen(0);
            }
            return;
        }
        if (confirmDialog) {
            if (keyCode == -6) {
                levelDone = true;
            } else if (keyCode == -7) {
                confirmDialog = false;
            }
        } else if (bonusShown) {
            if (keyCode == -6) {
                exitRequested = true;
                fadeState = 0;
                flagCoins = false;
            } else if (keyCode == -7) {
                fadeState = 0;
                flagCoins = false;
            }
        } else if (hasBonus) {
            if (keyCode == -6) {
                if (!XConnection.confirmEnabled) {
                    fadeState = 0;
                    flagCoins = false;
                } else {
                    bonusShown = true;
                    hasBonus = false;
                }
            } else if (keyCode == -7) {
                hasBonus = false;
            }
        } else if (dirty) {
            if (flashTimer == menuScrollTarget) {
                switch(keyCode) {
                    case -1:
                    case KEY_NUM2:
                        coins2--;
                        if (coins2 < 0) {
                            coins2 = 0;
                        }
                        if (scrollIndex > 0) {
                            if (coins2 < scrollIndex) {
                                scrollIndex--;
                                menuScrollTarget += (cellSize + cellGap);
                            }
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        coins2++;
                        if (coins2 >= laneIndexes[0].length) {
                            coins2 = laneIndexes[0].length - 1;
                        }
                        if (coins2 >= scrollIndex + cursorRow) {
                            scrollIndex++;
                            menuScrollTarget -= (cellSize + cellGap);
                        }
                        break;
                    case KEY_NUM5:
                    case -6:
                    case -5:
                        mapping = laneIndexes[0][coins2];
                        switch(mapping) {
                            case 0:
                                hitCount = 0;
                                setScreen(6);
                                break;
                            case 1:
                                if (fadeState != 0) {
                                    actorSprite.setSequence(22);
                                    fadeState = 0;
                                } else {
                                    fadeState = 80;
                                    actorSprite.setSequence(17);
                                }
                                break;
                            case 3:
                                highScoreRank = -1;
                                maxScore = 0;
                                eventCode = mode;
                                setScreen(1);
                                break;
                            case 4:
                            case 5:
                                labels = helpLabels[mapping - 4];
                                if (canvasHeight == 176) {
                                    listWidth = 50;
                                } else {
                                    listWidth = 70;
                                }
                                eventCode = mode;
                                setScreen(mapping - 4 + 3);
                                break;
                            case 6:
                                hasBonus = true;
                                break;
                            case 9:
                                levelDone = true;
                                break;
                        }
                        break;
                }
            }
        } else if (logoStage2) {
            promptTimer = 0;
            if (keyCode == -6) {
                if (player != null) {
                    try {
                        player.start();
                    } catch (Exception e) {
                    }
                }
                fadeState = 50;
                setScreen(mode);
            } else if (keyCode == -7) {
                fadeState = 0;
                setScreen(mode);
            }
        } else if (keyCode == -6) {
            dirty = true;
            fadeState = 80;
        } else if (keyCode == -7) {
            dirty = true;
            fadeState = 0;
        }
    }

    void handleSecondMenuKey(int keyCode) {
        int mapping;
        switch(keyCode) {
            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                mapping = coins2 + 1;
                coins2 = mapping == menuItems[1].length ? 0 : mapping;
                break;
            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                mapping = coins2 - 1;
                coins2 = mapping == -1 ? menuItems[1].length - 1 : mapping;
                break;
            case KEY_NUM5:
            case -6:
            case -5:
                mapping = menuItems[1][coins2];
                switch(mapping) {
                    case 87:
                        setScreen(savedMode);
                        break;
                    case 80:
                        if (fadeState != 0) {
                            fadeState = 0;
                        } else {
                            fadeState = 80;
                        }
                        break;
                    case 88:
                        currentLevel = level;
                        score -= 100;
                        if (score < 0) {
                            score = 0;
                        }
                        setScreen(8);
                        break;
                    case 86:
                        inSubMenu = true;
                        break;
                    case 83:
                    case 84:
                        labels = helpLabels[mapping - 83];
                        if (canvasHeight == 176) {
                            listWidth = 50;
                        } else {
                            listWidth = 70;
                        }
                        eventCode = mode;
                        setScreen(mapping - 83 + 3);
                        break;
                    case 82:
                        if (highScoreRank == -1) {
                            maxScore = 0;
                        } else {
                            dragStartX = 32;
                            dragStartY = 0;
                            lastKeyCode = 2;
                        }
                        eventCode = mode;
                        setScreen(1);
                        break;
                }
                break;
        }
    }

    void handleScrollKey(int keyCode) {
        switch(keyCode) {
            case -7:
            case -11:
                setScreen(eventCode);
                break;
            case -2:
            case KEY_NUM8:
                scrollStep = -8;
                break;
            case -1:
            case KEY_NUM2:
                scrollStep = 8;
                break;
        }
    }

    void handleSliderKey(int keyCode) {
        if (cooldown != 0) {
            return;
        } else {
            switch(keyCode) {
                case -2:
                case KEY_NUM8:
                    if (cooldown == 0) {
                        bestScores[hitCount]++;
                        if (bestScores[hitCount] > 78) {
                            bestScores[hitCount] = 53;
                        }
                        cooldown = - 16;
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    if (cooldown == 0) {
                        bestScores[hitCount]--;
                        if (bestScores[hitCount] < 53) {
                            bestScores[hitCount] = 78;
                        }
                        cooldown = 16;
                    }
                    break;
                case -3:
                case KEY_NUM4:
                    hitCount--;
                    if (hitCount < 0) {
                        hitCount = 2;
                    }
                    break;
                case -4:
                case KEY_NUM6:
                    hitCount++;
                    if (hitCount > 2) {
                        hitCount = 0;
                    }
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    if (bulletX > bulletLife - 1) {
                        bulletX = 0;
                        bulletSpeed = 0;
                    }
                    setScreen(2);
                    break;
                case -7:
                case -11:
                    setScreen(eventCode);
                    break;
            }
        }
    }

    void handleScrollOffsetKey(int keyCode) {
        switch(keyCode) {
            case -2:
            case KEY_NUM8:
                if (rowsPerPage < 10 && rowsPerPage - maxScore < 10) {
                    if (10 + maxScore - rowsPerPage < rowsPerPage) {
                        maxScore -= 10 + maxScore - rowsPerPage;
                    } else {
                        maxScore -= rowsPerPage;
                    }
                }
                break;
            case -1:
            case KEY_NUM2:
                if (rowsPerPage < 10 && maxScore < 0) {
                    if (-maxScore < rowsPerPage) {
                        maxScore = 0;
                    } else {
                        maxScore += rowsPerPage;
                    }
                }
                break;
            case -7:
            case -11:
                setScreen(eventCode);
                break;
        }
    }

    void handleGridKey(int keyCode) {
        switch(keyCode) {
            case -2:
            case KEY_NUM8:
                if (bulletX + columns < 21) {
                    if (bulletX / columns == -bulletSpeed + bulletY - 1) {
                        bulletSpeed--;
                    }
                    bulletX += columns;
                } else if (bulletX / columns + 1 == 20 / columns) {
                    if (bulletX / columns == -bulletSpeed + bulletY - 1) {
                        bulletSpeed--;
                    }
                    bulletX = 20;
                }
                break;
            case -4:
            case KEY_NUM6:
                if (bulletX + 1 < 21 && (bulletX / columns == (bulletX + 1) / columns)) {
                    bulletX++;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (bulletX >= columns) {
                    if (bulletX / columns == -bulletSpeed) {
                        bulletSpeed++;
                    }
                    bulletX -= columns;
                }
                break;
            case -3:
            case KEY_NUM4:
                if (bulletX > 0 && bulletX / columns == (bulletX - 1) / columns) {
                    bulletX--;
                }
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (bulletX + 1 > bulletLife) {
                    break;
                }
                score = 500;
                level = bulletX + 1;
                bonus = 0;
                bonusValue = 0;
                highScoreRank = -1;
                setScreen(7);
                break;
            case -7:
            case -11:
                setScreen(0);
                break;
        }
    }

    void handleDialogKey(int keyCode) {
        if (gameOverFlag) {
            if (bossActive) {
                if (cursorX == gridSize - 16 && cursorY == panY - 16) {
                    switch(keyCode) {
                        case KEY_NUM5:
                        case -5:
                            if (dialogIndex == 0) {
                                score -= 100;
                                if (score < 0) {
                                    score = 0;
                                }
                                setScreen(8);
                            } else if (dialogIndex == 1) {
                                setScreen(0);
                            } else if (dialogIndex == 2) {
                                dragStartX = 32;
                                dragStartY = 0;
                                lastKeyCode = 2;
                                eventCode = 0;
                                setScreen(1);
                            }
                            break;
                        case KEY_NUM8:
                        case -2:
                            dialogIndex++;
                            if ((circular && dialogIndex > 2) || (!circular && dialogIndex > 1)) {
                                dialogIndex = 0;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            dialogIndex--;
                            if (dialogIndex < 0) {
                                if (circular) {
                                    dialogIndex = 2;
                                } else {
                                    dialogIndex = 1;
                                }
                            }
                    }
                }
            } else {
                if (keyCode == KEY_NUM5 || keyCode == -5) {
                    timer = 19;
                }
            }
        } else if (currentIndex == cameraX - 1 && bossActive) {
            if (inDialog) {
                if (keyCode == -6) {
                    if (level >= goalStage)
                    {
                        if (circular) {
                            dragStartX = 32;
                            dragStartY = 0;
                            lastKeyCode = 2;
                            setScreen(1);
                        } else {
                            setScreen(0);
                        }
                    } else if (circular) {
                        dragStartX = 32;
                        dragStartY = 0;
                        lastKeyCode = 2;
                        setScreen(1);
                    } else {
                        savedMode = mode;
                        coins2 = 0;
                        setScreen(5);
                    }
                } else if (keyCode == -7) {
                    returnFromLevelEnd();
                }
            } else {
                if (!inputLocked) {
                    if (cursorX == gridSize - 16 && cursorY == panY - 16) {
                        if (keyCode == -5 || keyCode == KEY_NUM5) {
                            dragStartY = baseX + offsetSteps * 4;
                            drawMode(graphics, 8);
                            if (!circular) {
                                altPanel.paintFrame(graphics, 0, canvasHeight, 15);
                            }
                            if (level < goalStage) {
                                altPanel.paintFrame(graphics, canvasWidth, canvasHeight, 13);
                            } else {
                                if (circular) {
                                    altPanel.paintFrame(graphics, 0, canvasHeight, 115);
                                }
                            }
                            inDialog = true;
                        }
                    }
                }
            }
        } else {
            if (playerSprite.state > 5) {
                return;
            }
            if (keyCode == -7) {
                score -= 100;
                if (score < 0) {
                    score = 0;
                }
                setScreen(8);
            } else if (keyCode == -6 || keyCode == -11) {
                savedMode = mode;
                coins2 = 0;
                setScreen(5);
            } else if (keyCode == KEY_NUM6 || keyCode == -4) {
                if (debugMode) {
                    currentIndex++;
                    if (currentIndex >= itemLimit) {
                        currentIndex = itemLimit - 1;
                    }
                } else {
                    score2 = 4;
                }
            } else if (keyCode == KEY_NUM4 || keyCode == -3) {
                if (debugMode) {
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = 0;
                    }
                } else {
                    score2 = -4;
                }
            }
        }
    }

    void markActionDone(int keyCode) {
        if (slideX == canvasWidth) {
            if (slideY == slideTargetY) {
                if ((!firstRun && !crashed && (keyCode == -5 || keyCode == KEY_NUM5)) || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == -3 || keyCode == -4) {
                    actionDone = true;
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        switch(keyCode) {
            case 'b':
                keyCode = KEY_NUM8;
                break;
            case 'f':
                keyCode = KEY_NUM4;
                break;
            case 'g':
                keyCode = KEY_NUM5;
                break;
            case 'h':
                keyCode = KEY_NUM6;
                break;
            case 'm':
                keyCode = KEY_NUM0;
                break;
            case 't':
                keyCode = KEY_NUM2;
                break;
        }
        resetState();
    }

    void resetState() {
        animState = 1000;
        if (mode == 4 || mode == 3)
        {
            scrollStep = 0;
        } else if (mode == 8 || mode == 9)
        {
            score2 = 0;
            holdTicks = 0;
            countdown = 0;
        }
    }

    protected void hideNotify() {
        hidden = true;
        keyReleased(animState);
        stopMusic();
    }

    final void drawClipped(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int regionWidth, int regionHeight, int transform) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (XConnection.directGraphicsSupported) {
            directGraphics = DirectUtils.getDirectGraphics(g);
            switch(transform) {
                case 0:
                    g.clipRect(dstX, dstY, regionWidth, regionHeight);
                    directGraphics.drawImage(img, dstX - srcX, dstY - srcY, 0, 0);
                    break;
                case 1:
                    g.clipRect(dstX, dstY - regionHeight, regionWidth, regionHeight);
                    directGraphics.drawImage(img, dstX - srcX, dstY + srcY - img.getHeight(), 0, DirectGraphics.FLIP_VERTICAL);
                    break;
                case 2:
                    g.clipRect(dstX - regionWidth, dstY, regionWidth, regionHeight);
                    directGraphics.drawImage(img, dstX + srcX - img.getWidth(), dstY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                case 3:
                    g.clipRect(dstX - regionWidth, dstY - regionHeight, regionWidth, regionHeight);
                    directGraphics.drawImage(img, dstX + srcX - img.getWidth(), dstY + srcY - img.getHeight(), 0, DirectGraphics.ROTATE_180);
                    break;
                case 4:
                    g.clipRect(dstX, dstY, regionHeight, regionWidth);
                    directGraphics.drawImage(img, dstX - srcY, dstY - srcX, 0, DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_VERTICAL);
                    break;
                case 5:
                    g.clipRect(dstX - regionHeight, dstY, regionHeight, regionWidth);
                    directGraphics.drawImage(img, dstX + srcY - img.getHeight(), dstY - srcX, 0, DirectGraphics.ROTATE_270);
                    break;
                case 6:
                    g.clipRect(dstX, dstY - regionWidth, regionHeight, regionWidth);
                    directGraphics.drawImage(img, dstX - srcY, dstY + srcX - img.getWidth(), 0, DirectGraphics.ROTATE_90);
                    break;
                case 7:
                    g.clipRect(dstX - regionHeight, dstY - regionWidth, regionHeight, regionWidth);
                    directGraphics.drawImage(img, dstX + srcY - img.getHeight(), dstY + srcX - img.getWidth(), 0, DirectGraphics.ROTATE_270 | DirectGraphics.FLIP_VERTICAL);
                    break;
            }
        } else {
            if (transform == 0) {
                connection.drawImageRegion(g, img, dstX, dstY, srcX, srcY, regionWidth, regionHeight);
                return;
            }
            // Anchor that keeps the transformed region at the same corner
            int anchor = 0;
            switch(transform) {
                case 1:
                    anchor = 36;
                    break;
                case 2:
                    anchor = 24;
                    break;
                case 3:
                    anchor = 40;
                    break;
                case 4:
                    anchor = 20;
                    break;
                case 5:
                    anchor = 24;
                    break;
                case 6:
                    anchor = 36;
                    break;
                case 7:
                    anchor = 40;
                    break;
            }
            g.drawRegion(img, srcX, srcY, regionWidth, regionHeight, transform, dstX, dstY, anchor);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    void saveState() {
        int[] data = new int[7 + 2 + 9 * 4];
        data[0] = fadeState;
        data[1] = bulletLife;
        data[2] = bestScores[0];
        data[3] = bestScores[1];
        data[4] = bestScores[2];
        int index = 5;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                data[index++] = highScores[i][j];
            }
        }
        XConnection.saveRecord(XConnection.toByteArray(data), "LANCHE2");
    }

    void playMusic(int trackId) {
        try {
            if (currentTrack != -1) {
                stopMusic();
            }
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + trackId + ".mid"), "audio/midi");
                midiPlayer.realize();
                midiPlayer.setLoopCount(-1);
                VolumeControl vc = (VolumeControl)((Controllable) midiPlayer).getControl("VolumeControl");
                vc.setLevel(80);
            }
            midiPlayer.start();
            currentTrack = trackId;
        } catch (Exception e) {
            System.out.println("playSoundErro" + e.toString());
        }
    }

    void initMusic(int trackId) {
        if (loaded) {
            return;
        }
        try {
            if (fadeState == 0) {
                return;
            }
            if (currentTrack != -1) {
                stopMusic();
            }
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + trackId + ".mid"), "audio/midi");
            midiPlayer.realize();
            midiPlayer.setLoopCount(-1);
            VolumeControl vc = (VolumeControl)((Controllable) midiPlayer).getControl("VolumeControl");
            vc.setLevel(80);
        } catch (Exception e) {
            System.out.println("initSoundErro" + e.toString());
        }
    }

    private final void stopMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
                currentTrack = -1;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    void updateMusic() {
        if (!demoMode && !logoStage2 && !busy && fadeState != 0 && mode != 7 && !idle && (isAd || gameOver)) {
            if (transitioning) {
                int t = pickMusicTrack(mode);
                int f = pickMusicTrack(prevMode);
                if (t != f) {
                    return;
                }
            }
            int nextTrack;
            if (mode == 4 || mode == 3)
            {
                if (eventCode != 0) {
                    nextTrack = pickMusicTrack(8);
                } else {
                    nextTrack = pickMusicTrack(0);
                }
            } else {
                nextTrack = pickMusicTrack(mode);
            }
            if ((currentTrack == nextTrack || nextTrack == -1) && midiPlayer != null) {
                return;
            }
            playMusic(nextTrack);
            return;
        }
        if (currentTrack != -1) {
            stopMusic();
        }
    }

    int pickMusicTrack(int mode) {
        int trackId = currentTrack;
        if (mode == 0 || mode == 2 || mode == 6) {
            if (isAd || gameOver) {
                trackId = 0;
            }
        } else if (mode == 1 || mode == 3 || mode == 4) {
            pickMusicTrack(eventCode);
        } else {
            trackId = 1;
        }
        return trackId;
    }
}
