import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable {
    boolean smallScreen;
    boolean menuImageMode;
    AnimationPlayer dialogSprite;
    Image exitImage;
    Image menuImage;
    int tileSize;
    int halfCols;
    int halfRows;
    int charSize;
    Image titleImage;
    AnimationPlayer menuFont;
    AnimationPlayer menuPanel;
    AnimationPlayer menuPanelCopy;
    boolean firstLevel;
    boolean finished;
    int itemRows;
    int itemsPerRow;
    Image gameFont;
    Image trackImage;
    AnimationPlayer fontSprite;
    AnimationPlayer fontSpriteLarge;
    short[] charMap;
    int backScrollX;
    Image menuBack0;
    Image menuBack1;
    Image[] gameImages;
    short[][] spriteCoordTable;
    short[][][] frameDataTable;
    short[][][] sequenceTable;
    GameObject[] gameObjects;
    int mapIndex = 4;
    int loadedLevel = -1;
    byte[][] levelObjects;
    short[][] trackData;
    AnimationPlayer playerSprite;
    AnimationPlayer playerEffect;
    AnimationPlayer playerShadow;
    boolean crashed;
    AnimationPlayer[] particleSprites;
    int[][] particleStates;
    int[][] shotStates;
    int[][] explosionStates;
    int[][] effectStates;
    AnimationPlayer shotSprite;
    AnimationPlayer[] explosionSprites;
    int level = 1;
    byte[][][] glyphs;
    int menuTop;
    int itemHeight = 32;
    int itemGap = 6;
    int visibleItems;
    int menuBaseY;
    int menuY;
    int[][] menuItems = {{0, 1, 3, 4, 5, 6}, {0, 2, 3, 4, 5, 6}};
    String[][] wrappedTexts;
    int[] playerRecord;
    int[][] rankTable;
    int visibleRows;
    int recordState;
    int logoTime = 21;
    int boardWidth;
    int boardHeight;
    int boardTop;
    int timeLeft;
    int timeLimit = 500;
    boolean boosting;
    int rowSpacing;
    boolean shieldOn;
    AnimationPlayer lightSprite;
    int score;
    int bonus;
    int combo;
    int hits;
    boolean turboOn;
    int cursor;
    int lineHeight = 20;
    String[] messageLines;
    int messageX;
    int messageY;
    int messageWidth;
    int messageHeight;
    boolean messageVisible;
    int displayLevel;
    int scrollX;
    int scrollY;
    boolean vibrationOn;
    int blinkTimer;
    boolean soundOn;
    boolean timeUp;
    int distance;
    int speed;
    int selectedIndex = -1;
    int mapOffsetX;
    int mapOffsetY;
    int elapsed;
    int frameCount;
    static final int SPEED_STEP = 4;
    static final int HUD_HEIGHT = 48;
    static final int HUD_WIDTH = 40;
    static final int MARGIN = 20;
    int energy;
    int lapCount;
    int startEnergy;
    int bestTime;
    int lives;
    byte[][] menuLayout;
    short[][] overlayData;
    static final int MIN_DX = -4;
    static final int MIN_DY = -4;
    static final int ACCEL = 3;
    static final int MAX_SPEED = 10;
    static final int MIN_SPEED = -10;
    static final int SPEED_LIMIT = 11;
    static final int JUMP_SPEED = 10;
    static final int SPRITE_SIZE = 24;
    boolean levelFailed;
    boolean levelCleared;
    boolean braking;
    boolean jumping;
    int direction;
    int[][] directionTable = {{0, -4, 5}, {-3, -3, 4}, {-4, 0, 10}, {-3, 3, 8}, {0, 4, 7}, {3, 3, 9}, {4, 0, 11}, {3, -3, 6}};
    int turnTimer;
    int health = 100;
    int tick;
    boolean leftPressed;
    boolean rightPressed;
    int[][] frameLinks = {{21, 6, 16, 0, 17}, {16, 11, 17, 1, 18}, {17, 10, 18, 2, 19}, {18, 9, 19, 3, 20}, {19, 8, 20, 4, 21},
            {20, 7, 21, 5, 16}, {21, 6, 16, 12, 22}, {16, 15, 22, 13, 18}, {22, 14, 18, 2, 19}, {18, 9, 19, 3, 20},
            {19, 8, 20, 4, 21}, {20, 7, 21, 5, 16}};
    boolean upPressed;
    boolean downPressed;
    Image bufferImage;
    Graphics bufferGraphics;
    short[][] bufferTiles;
    short[][] tileCache;
    TileLayer trackLayer;
    TileLayer trackOverlay;
    TileLayer backLayer;
    int shakeTimer;
    boolean loading = true;
    int cameraX;
    int cameraY;
    static final int HALF_VIEW = 120;
    Image logoImage;
    Image splashImage;
    Image cpLogoImage;
    boolean showMobileLogo;
    boolean logoShown;
    boolean showCpLogo;
    boolean firePressed;
    boolean showMusicLogo;
    Image musicLogoImage;
    boolean musicLoaded;
    boolean helpOpen;
    int splashDuration = 1200;
    boolean menuReady;
    long lastTime;
    boolean exitConfirm;
    boolean firstInit;
    Font font;
    Thread worker;
    DirectGraphics directGraphics;
    Random random;
    final int stateSplash;
    final int stateMenu;
    final int stateLoading;
    final int statePlaying;
    final int statePaused;
    final int stateHelp;
    final int stateAbout;
    final int stateRank;
    final int stateResult;
    final int stateExit;
    int state;
    int subState;
    int menuIndex;
    int volume;
    XConnection connection;
    boolean soundPlaying;
    boolean soundEnabled;
    int pageIndex;
    int pageCount;
    final int width;
    final int height;
    int screenWidth;
    int screenHeight;
    int resetKey;
    Player player;
    private int recordIndex;
    int musicIndex;

    public GameCanvas(XConnection connection) {
        stateSplash = 0;
        stateMenu = 1;
        stateLoading = 2;
        statePlaying = 3;
        statePaused = 4;
        stateHelp = 5;
        stateAbout = 6;
        stateRank = 7;
        stateResult = 8;
        stateExit = 9;
        state = 0;
        volume = 80;
        soundEnabled = true;
        resetKey = 1000;
        musicIndex = -1;
        XConnection.flagI = true;
        /*设置全屏，隐藏系统状态栏*/
        setFullScreenMode(true);
        this.connection = connection;
        screenWidth = 240;
        width = 240;
        screenHeight = 320;
        height = 320;

        if (width == 176 && (height == 204 || height == 205)) {
            smallScreen = true;
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        tileSize = 25;

        int reserved = 50;
        visibleItems = (height - menuTop - reserved) / (itemHeight + itemGap);
        if (visibleItems <= 2) {
            visibleItems++;
            reserved -= itemGap + itemHeight;
        }
        int top = menuTop + (height - menuTop - reserved - visibleItems * itemHeight - itemGap * (visibleItems - 1)) / 2;
        menuBaseY = top;
        menuY = top;
        menuTop = top;
        if (width == 176) {
            int y = height - 48;
            menuBaseY = y;
            menuY = y;
            menuTop = y;
        } else if (width == 208) {
            int y = height - 48;
            menuBaseY = y;
            menuY = y;
            menuTop = y;
        } else if (width == 240) {
            int y = height - 50 - 30;
            menuBaseY = y;
            menuY = y;
            menuTop = y;
        } else if (width == 320) {
            int y = height - 20 - 30;
            menuBaseY = y;
            menuY = y;
            menuTop = y;
        } else if (width == 360) {
            int y = height - 30 - 30;
            menuBaseY = y;
            menuY = y;
            menuTop = y;
        }
        visibleItems = 1;
        if (XConnection.flagI) {
            menuImageMode = true;
            firstInit = true;
            loadImages();
            helpInfo[1] = "星海游戏荣誉出品/客服电话：/010-00000000 /Email:/help@studio.example";
        } else if (XConnection.flagF) {
            loadStage(0);
            loadStage(1);
            logoTime = 10;
            firstInit = true;
            showCpLogo = true;
            cpLogoImage = XConnection.loadImageFromData("logo_cp_" + width);
            helpInfo[1] = "[  开发商  ]/云帆软件/[  客服信箱  ]/service@developer.example/[  版本号  ]/V1.0/  ";
        } else if (XConnection.flagO) {
            musicLogoImage = XConnection.loadImageFromData("musicLogoImg");
            firstInit = true;
            showMusicLogo = true;
            loading = true;
            helpInfo[1] = "游戏版本：/V1.0";
        } else {
            firstInit = true;
            showMobileLogo = true;
            logoImage = XConnection.loadImage("logo_mobil.png");
        }
        if (XConnection.flagI) {
            // insert an extra menu entry (9) at position 1
            int[][] items = new int[2][menuItems[0].length + 1];
            for (int n = 1; n < menuItems[0].length; n++) {
                items[0][n + 1] = menuItems[0][n];
                items[1][n + 1] = menuItems[1][n];
            }
            items[0][1] = items[1][1] = 9;
            items[0][0] = menuItems[0][0];
            items[1][0] = menuItems[1][0];
            menuItems = items;
        }
        new Thread(this).start();
    }

    void drawBackground(Graphics g) {
        int centerX = width >> 1;
        int centerY = height >> 1;
        if (width == 176) {
            g.setColor(0x282626);
            g.fillRect(0, 0, width, centerY - 61);
            g.setColor(0);
            g.fillRect(0, centerY + 61, width, height - centerY - 61);
        } else if (width == 360) {
            g.setColor(0x242222);
            g.fillRect(0, 0, width, 45);
            g.setColor(0x040404);
            g.fillRect(0, height - 45, width, 45);
        } else if (width != 320) {
            int stripe = 4;
            int stripeY = centerY - stripe;
            g.setColor(0x201F1F);
            g.fillRect(0, stripeY, width, stripe);
            int band = 25;
            int bandY = centerY - band;
            g.setColor(0x252323);
            g.fillRect(0, bandY, width, band);
            int edge = 8;
            int edgeY = centerY - edge;
            g.setColor(0x292727);
            g.fillRect(0, edgeY, width, edge);
            g.setColor(0x2C2A2A);
            g.fillRect(0, 0, width, edgeY);
            g.setColor(0);
            g.fillRect(0, centerY + 85, width, height - centerY - 85);
        }
        if (exitImage == null) {
            gameObjects = null;
            System.gc();
            exitImage = XConnection.loadImageFromData("G/G_exit_img_" + width);
        }
        if (exitImage != null) {
            g.drawImage(exitImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void loadImages() {
        bufferTiles = new short[(height + (tileSize - 1)) / tileSize + 1][(width + (tileSize - 1)) / tileSize + 1];
        bufferImage = Image.createImage(bufferTiles[0].length * tileSize, bufferTiles.length * tileSize);
        bufferGraphics = bufferImage.getGraphics();
        if (XConnection.flagI) {
            menuImage = XConnection.loadImage("G/G_menu_" + width + ".png");
        }
        titleImage = XConnection.loadImage("gameName_" + width + ".png");
    }

    void drawDialog(Graphics g) {
        g.setColor(0x5C5C5C);
        g.fillRect(0, 0, width, height / 2 - 104);
        g.setColor(0x050505);
        g.fillRect(0, height / 2 - 57, width, 114);
        g.setColor(0x111111);
        g.fillRect(0, height / 2 + 71, width, height / 2 - 71);
        g.setColor(0xFFFFFF);
        g.fillRect(width / 2 - 79, height / 2 - 23, 156, 41);
        g.setColor(0);
        g.drawRect(width / 2 - 79, height / 2 - 23, 52, 41);
        g.drawRect(width / 2 + 25, height / 2 - 23, 52, 41);
        dialogSprite.paintFrame(g, width >> 1, height >> 1, 0);
    }

    public final int isqrt(int a) {
        int i = 10;
        int x = (a / 2 + 2) / 2;
        while (i > 1 || i < -1) {
            int y = (x + a / x) / 2;
            i = x - y;
            x = y;
        }
        return x;
    }

    void loadStage(int renderMode) {
        if (renderMode < 1) {
            if (bufferTiles == null) {
                loadImages();
            }
            gameFont = XConnection.loadImageFromData("gameFontImg");
            charSize = 8;
            halfCols = width / charSize / 2;
            halfRows = height / charSize / 2;
            random = new Random();
        } else if (renderMode < 2) {
            rankTable = new int[10][4];
            playerRecord = new int[3];
            int[] record = XConnection.parseIntArray(XConnection.loadRecord("LANCHE2"), 2);
            recordIndex = 0;
            recordState = record[1];
            if (recordState == 0) {
                // no saved record yet: fill default ranking
                recordState = 2000;
                for (int i = 9; i >= 0; i--) {
                    rankTable[i][0] = rankTable[i][1] = rankTable[i][2] = 53;
                    rankTable[i][3] = recordState;
                    recordState += 2000;
                }
                recordState = 1;
                playerRecord[0] = playerRecord[1] = playerRecord[2] = 53;
            } else {
                int[] saved = XConnection.parseIntArray(XConnection.loadRecord("LANCHE2"), 45);
                playerRecord[0] = saved[2];
                playerRecord[1] = saved[3];
                playerRecord[2] = saved[4];
                int c = 5;
                for (int i = 0; i < 10; i++) {
                    rankTable[i][0] = saved[c++];
                    rankTable[i][1] = saved[c++];
                    rankTable[i][2] = saved[c++];
                    rankTable[i][3] = saved[c++];
                }
            }
            initMusic(0);
            wrappedTexts = new String[2][];
            int k = 42;
            if (width == 240) {
                k = 62;
            }
            if (width == 360) {
                helpInfo[0] = helpInfo[10];
                helpInfo[2] = helpInfo[11];
                helpInfo[3] = helpInfo[12];
            }
            wrappedTexts[0] = XConnection.wrapText(helpInfo[0], width - k, 0, font);
            wrappedTexts[1] = XConnection.wrapText(helpInfo[1], width - k, 0, font);
            itemsPerRow = (width - 32) / 30;
            itemRows = (21 + itemsPerRow - 1) / itemsPerRow;
            if (itemRows * 30 > height - 64 - 30) {
                visibleRows = (height - 64 - 30) / 30;
            } else {
                visibleRows = itemRows;
            }
        } else {
            menuFont = new AnimationPlayer(this, XConnection.loadImageFromData("menuFontImg"), XConnection.decodeShortMatrix("/menuData", 0)[0],
                    XConnection.decodeShortMatrix("/menuData", 1), (short[][]) null);
            fontSprite = new AnimationPlayer(this, gameFont, XConnection.decodeShortMatrix("/menuData", 2)[0],
                    XConnection.decodeShortMatrix("/menuData", 3), XConnection.decodeShortMatrix("/menuData", 4));
            for (int i = fontSprite.sequences.length - 1; i >= 0; i--) {
                for (int j = fontSprite.sequences[i].length - 1; j >= 0; j--) {
                    fontSprite.sequences[i][j] &= 0xff;
                }
            }
            fontSprite.setSequence(16);
            fontSpriteLarge = new AnimationPlayer(this, gameFont, fontSprite.spriteCoords, fontSprite.frameData, fontSprite.sequences);
            fontSpriteLarge.setSequence(25);
            menuLayout = XConnection.loadByteMatrix("/menuData", 5);
            charMap = new short[240];
            short[] extraChars = XConnection.decodeShortMatrix("/menuData", 6)[0];
            for (short k = 63; k >= 0; k--) {
                charMap[k] = k;
            }
            for (short k = 0; k < extraChars.length; k++) {
                charMap[extraChars[k]] = (short) (64 + k);
            }
            glyphs = new byte[64][][];
            for (int k = 0; k < glyphs.length; k++) {
                glyphs[k] = XConnection.loadByteMatrix("/menuData", 7 + k);
            }
            if (width == 240) {
                menuPanel = new AnimationPlayer(this, null, XConnection.decodeShortMatrix("/menuData", 7 + glyphs.length + 0)[0],
                        XConnection.decodeShortMatrix("/menuData", 7 + glyphs.length + 1),
                        XConnection.decodeShortMatrix("/menuData", 7 + glyphs.length + 2));
                menuPanelCopy = new AnimationPlayer(this, menuPanel.sheet, menuPanel.spriteCoords, menuPanel.frameData, menuPanel.sequences);
                menuPanelCopy.setSequence(1);
            }
            buildRotations();
            System.gc();
            menuReady = true;
        }
    }

    void reloadImages() {
        backLayer = null;
        mapIndex = -1;
        loadedLevel = -1;
        trackData = null;
        overlayData = null;
        trackOverlay = null;
        trackLayer = null;
        trackImage = null;
        gameImages = null;
        gameObjects = null;
        System.gc();
        menuBack0 = XConnection.loadImageFromData("menu_back_0");
        menuBack1 = XConnection.loadImage("menu_back_1_" + width + ".png");
        menuFont.sheet = XConnection.loadImageFromData("menuFontImg");
        if (titleImage == null) {
            titleImage = XConnection.loadImage("gameName_" + width + ".png");
        }
        if (menuPanel != null) {
            menuPanel.sheet = menuPanelCopy.sheet = XConnection.loadImageFromData("menu_BackImg");
        }
    }

    void releaseImages() {
        if (state != 0) {
            menuFont.sheet = null;
        }
        if (menuPanel != null) {
            menuPanelCopy.sheet = null;
            menuPanel.sheet = null;
        }
        titleImage = null;
        menuBack1 = null;
        menuBack0 = null;
    }

    void drawScrolledBack(Graphics g, int x) {
        TileLayer layer = backLayer;
        scrollX = x;
        layer.viewX = x;
        backLayer.paint(g, true);
        // draw the layer a second time, one layer width further
        backLayer.viewX += backLayer.pixelWidth;
        backLayer.paint(g, true);
    }

    void drawMenuBackground(Graphics g) {
        if (menuBack0 == null) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            return;
        }
        if (width == 360) {
            g.setClip(0, 0, width, height);
            g.setColor(0xFBE2FC);
            g.fillRect(0, 0, width, height);
        }
        if (menuBack0.getWidth() == 1) {
            g.setColor(0x07A2FF);
            g.fillRect(0, 0, width, height);
        } else {
            backScrollX--;
            int w = menuBack0.getWidth();
            if (backScrollX < -w) {
                backScrollX = -(backScrollX + 2) - w;
            }
            g.drawImage(menuBack0, backScrollX, 0, 0);
            g.drawImage(menuBack0, backScrollX + w, 0, 0);
            if (backScrollX + 2 * w < width) {
                g.drawImage(menuBack0, backScrollX + 2 * w, 0, 0);
            }
        }
        g.drawImage(menuBack1, 0, height, 36);
    }

    void startLoop() {
        worker = new FClosure(this);
        worker.start();
    }

    void initGame() {
        // progress marker printed if loading fails
        int step = 0;
        try {
            loading = true;
            releaseSound();
            System.gc();
            keyReleased(resetKey);
            if (level < 1) {
                level = 1;
            }
            displayLevel = level;
            step = 1;
            if (firstInit) {
                if (state != 0) {
                    cpLogoImage = null;
                    splashImage = null;
                    logoImage = null;
                }
                System.gc();
                boardWidth = boardHeight = (height > width ? width : height) - 32;
                boardTop = (height - boardHeight) / 2 + 32;
                rowSpacing = (height - boardTop - (height - boardHeight) / 2 - 16 - 64) / 3;
                rowSpacing += 16;
                if (rowSpacing > 35) {
                    rowSpacing = 35;
                    boardTop = (height - (rowSpacing * 4 + 16) >> 1) + 28;
                }
                loadLevelObjects();
                step = 11;
                int firstIndex = 0;
                int secondIndex = 0;
                for (int lv = levelObjects.length - 1; lv >= 0; lv--) {
                    int last = levelObjects[lv].length / 7 - 1;
                    for (int a = last; a >= 0; a--) {
                        if (levelObjects[lv][a * 7 + 0] == 11) {
                            for (int b = last; b >= 0; b--) {
                                if (levelObjects[lv][b * 7 + 0] == 11 && levelObjects[lv][a * 7 + 6] == levelObjects[lv][b * 7 + 6]
                                        && levelObjects[lv][a * 7 + 5] == levelObjects[lv][b * 7 + 5] + 1) {
                                    levelObjects[lv][a * 7 + 5] = levelObjects[lv][b * 7 + 5];
                                    break;
                                }
                            }
                        }
                        // move empty entries towards the end of the list
                        for (int b = a; b >= 0; b--) {
                            if (levelObjects[lv][b * 7 + 0] == 0 && levelObjects[lv][b * 7 + 1] == 0) {
                                for (int k = 0; k < 7; k++) {
                                    byte tmp = levelObjects[lv][b * 7 + k];
                                    levelObjects[lv][b * 7 + k] = levelObjects[lv][a * 7 + k];
                                    levelObjects[lv][a * 7 + k] = tmp;
                                }
                            }
                        }
                    }
                }
                int marker = 112;
                step = 113;
                if (width > 176) {
                    lightSprite = new AnimationPlayer(this, XConnection.loadImageFromData("lightImg"), XConnection.decodeShortMatrix("/lightData", 0)[0],
                            XConnection.decodeShortMatrix("/lightData", 2), XConnection.decodeShortMatrix("/lightData", 3));
                }
                firstInit = false;
            }
            step = 2;
            exitImage = null;
            frameCount = 0;
            energy = 0;
            elapsed = 0;
            distance = 0;
            hits = 0;
            combo = 0;
            score = 0;
            bonus = 0;
            levelCleared = false;
            levelFailed = false;
            crashed = false;
            boosting = false;
            braking = false;
            jumping = false;
            finished = false;
            timeUp = false;
            shieldOn = false;
            turboOn = false;
            if (level == 1) {
                firstLevel = true;
            }
            shotStates = null;
            shotSprite = null;
            explosionStates = null;
            explosionSprites = null;
            gameObjects = null;
            int itemLimit = 21;
            step = 3;
            if (trackImage == null) {
                trackImage = XConnection.loadImageFromData("guiDaoImg");
            }
            int mapNo = (level - 1) % 4;
            if (mapNo != mapIndex || backLayer == null) {
                backLayer = null;
                System.gc();
                mapIndex = mapNo;
                backLayer = new TileLayer(XConnection.loadImageFromData("mapImg_" + mapIndex),
                        XConnection.decodeShortMatrix("/mapBack_" + mapIndex, 0), tileSize, tileSize, this);
            }
            step = 31;
            if (level != loadedLevel) {
                trackData = null;
                overlayData = null;
                trackOverlay = null;
                trackLayer = null;
                System.gc();
                loadedLevel = level;
                short[][] trackTiles = XConnection.decodeShortMatrix("/mapData_" + level, 0);
                step = 311;
                short[][] overlayTiles = XConnection.decodeShortMatrix("/mapData_" + level, 1);
                step = 312;
                trackLayer = new TileLayer(trackImage, trackTiles, 16, 16, this);
                step = 313;
                trackOverlay = new TileLayer(trackImage, overlayTiles, 16, 16, this);
                mapOffsetX = trackLayer.pixelWidth - backLayer.pixelWidth;
                mapOffsetY = trackLayer.pixelHeight - backLayer.pixelHeight;
                step = 314;
                initTrack();
            }
            step = 315;
            int objectCount = levelObjects[level - 1].length / 7;
            if (gameImages == null) {
                gameImages = new Image[18];
                for (int n = 0; n < gameImages.length; n++) {
                    gameImages[n] = XConnection.loadImageFromData("gameImg" + n);
                }
            }
            step = 22;
            if (playerSprite == null) {
                playerSprite = new AnimationPlayer(this, gameImages[13], spriteCoordTable[13], frameDataTable[13], sequenceTable[13]);
                playerShadow = new AnimationPlayer(this, gameImages[13], spriteCoordTable[13], frameDataTable[13], sequenceTable[13]);
                playerEffect = new AnimationPlayer(this, gameImages[13], spriteCoordTable[13], frameDataTable[13], sequenceTable[13]);
                playerEffect.setSequence(24);
                particleSprites = new AnimationPlayer[10];
                for (int n = 0; n < particleSprites.length; n++) {
                    particleSprites[n] = new AnimationPlayer(this, gameImages[14], spriteCoordTable[14], frameDataTable[14], sequenceTable[14]);
                }
            }
            particleStates = new int[particleSprites.length][3];
            step = 4;
            playerSprite.setSequence(9);
            timeLeft = timeLimit;
            lives = 3;
            energy = startEnergy;
            step = 5;
            resetPlayer();
            int objectFields = 6;
            step = 611;
            gameObjects = new GameObject[objectCount];
            for (int n = 0; n < objectCount; n++) {
                gameObjects[n] = new GameObject(this, levelObjects[level - 1][n * 7 + 0], levelObjects[level - 1][n * 7 + 1],
                        levelObjects[level - 1][n * 7 + 2], levelObjects[level - 1][n * 7 + 3], levelObjects[level - 1][n * 7 + 4],
                        levelObjects[level - 1][n * 7 + 5], levelObjects[level - 1][n * 7 + 6]);
            }
            step = 7;
            if (gameObjects != null) {
                for (int n = 0; n < gameObjects.length; n++) {
                    if (gameObjects[n] != null) {
                        if (gameObjects[n].type == 9) {
                            if (shotStates == null) {
                                shotStates = new int[64][8];
                                for (int m = 0; m < shotStates.length; m++) {
                                    shotStates[m][0] = -1;
                                }
                                shotSprite = gameObjects[n].sprites[0];
                            }
                        } else if (gameObjects[n].type == 5 && explosionStates == null) {
                            explosionStates = new int[21][4];
                            for (int m = 0; m < explosionStates.length; m++) {
                                explosionStates[m][0] = -1;
                            }
                            explosionSprites = new AnimationPlayer[explosionStates.length];
                            for (int m = 0; m < explosionStates.length; m++) {
                                explosionSprites[m] = new AnimationPlayer(this, gameObjects[n].sprites[0].sheet, gameObjects[n].sprites[0].spriteCoords,
                                        gameObjects[n].sprites[0].frameData, gameObjects[n].sprites[0].sequences);
                                explosionSprites[m].setSequence(2);
                            }
                        }
                    }
                }
            }
            step = 8;
            effectStates = new int[3][4];
            for (int n = 0; n < 3; n++) {
                effectStates[n][0] = -1;
            }
            step = 9;
            initMusic(1);
            System.gc();
            loading = false;
        } catch (Exception ex) {
            System.out.println("initGameErro=" + step);
            ex.printStackTrace();
        }
    }
}
