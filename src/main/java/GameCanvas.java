/*
 * Runs a full-screen MIDP game canvas on its own thread. run() advances the current mode once per
 * frame, repaints, and sleeps so each frame lasts about frameDelay milliseconds. The integer mode
 * picks both the update step and what drawMode paints: title and menu, ranking, level grid, two
 * text pages, pause menu, name entry, loading screen, the ride, and the ride with a text box.
 * Resources arrive in stages through loadResources and loadLevel, and computePath chains the
 * per-tile point lists of the two track layers into one path array that the cart moves along by
 * index; each point's third value feeds the speed update in updateGame. setScreen starts a wipe
 * whose midpoint in updateTransition switches the mode and redraws the back buffer, and
 * handleCommand routes key and pointer input by mode. Progress, initials and the ten-row score
 * table persist together as one int array in a record store entry.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas implements Runnable {
    /**
     * Off-screen image one tile larger than the screen in each direction, created in loadImages.
     * The graphics field draws into it. Several draw methods compare their Graphics argument with
     * graphics to tell a back-buffer pass from a screen pass, and paint copies this image while a
     * wipe is running.
     */
    Image backBuffer;
    /**
     * Mode that the text pages, ranking and name entry return to on the right soft key or back
     * key. pickMusicTrack also follows it, so a text page opened from the pause menu keeps the
     * in-game track.
     */
    int returnMode;
    /**
     * While true, the step after the last logo leads to the music question and a demo ride instead
     * of going straight to the menu.
     */
    boolean isFirstRun = true;
    /**
     * Set only for a 176-pixel-wide screen that is 204 or 205 pixels tall; initMusic then returns
     * before creating any player.
     */
    boolean smallScreen;
    boolean quitPrompt;
    boolean logoLoading;
    boolean soundPrompt;
    boolean logoPlaying;
    AnimationPlayer leftLogoSprite;
    AnimationPlayer centerLogoSprite;
    AnimationPlayer rightLogoSprite;
    Player logoSoundPlayer;
    Image exitImage;
    boolean confirmDialog;
    boolean portalRequested;
    boolean moreGamesShown;
    boolean portalOnExit;
    Image logoMenuImage;
    /**
     * Tile edge in pixels for the back buffer grid and for the background MapRenderer; the track
     * layers use 16-pixel tiles instead.
     */
    int tileSize;
    // Sine and cosine lookup tables, one entry per degree, scaled by 10000.
    final int[] sinTable = {0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 5000, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 9999, 9998, 9993, 9986, 9975, 9961, 9945, 9925, 9902, 9876, 9848, 9816, 9781, 9743, 9702, 9659, 9612, 9563, 9510, 9455, 9396, 9335, 9271, 9205, 9135, 9063, 8987, 8910, 8829, 8746, 8660, 8571, 8480, 8386, 8290, 8191, 8090, 7986, 7880, 7771, 7660, 7547, 7431, 7313, 7193, 7071, 6946, 6819, 6691, 6560, 6427, 6293, 6156, 6018, 5877, 5735, 5591, 5446, 5299, 5150, 4999, 4848, 4694, 4539, 4383, 4226, 4067, 3907, 3746, 3583, 3420, 3255, 3090, 2923, 2756, 2588, 2419, 2249, 2079, 1908, 1736, 1564, 1391, 1218, 1045, 871, 697, 523, 348, 174, 0, -174, -349, -523, -697, -871, -1045, -1218, -1391, -1564, -1736, -1908, -2079, -2249, -2419, -2588, -2756, -2923, -3090, -3255, -3420, -3583, -3746, -3907, -4067, -4226, -4383, -4539, -4694, -4848, -5000, -5150, -5299, -5446, -5591, -5735, -5877, -6018, -6156, -6293, -6427, -6560, -6691, -6820, -6946, -7071, -7193, -7313, -7431, -7547, -7660, -7771, -7880, -7986, -8090, -8191, -8290, -8386, -8480, -8571, -8660, -8746, -8829, -8910, -8987, -9063, -9135, -9205, -9271, -9335, -9396, -9455, -9510, -9563, -9612, -9659, -9702, -9743, -9781, -9816, -9848, -9876, -9902, -9925, -9945, -9961, -9975, -9986, -9993, -9998, -9999, -9998, -9993, -9986, -9975, -9961, -9945, -9925, -9902, -9876, -9848, -9816, -9781, -9743, -9702, -9659, -9612, -9563, -9510, -9455, -9396, -9335, -9271, -9205, -9135, -9063, -8987, -8910, -8829, -8746, -8660, -8571, -8480, -8386, -8290, -8191, -8090, -7986, -7880, -7771, -7660, -7547, -7431, -7313, -7193, -7070, -6946, -6819, -6691, -6560, -6427, -6293, -6156, -6018, -5877, -5735, -5591, -5446, -5299, -5150, -4999, -4847, -4694, -4539, -4383, -4226, -4067, -3907, -3745, -3583, -3420, -3255, -3090, -2923, -2756, -2588, -2419, -2249, -2079, -1907, -1736, -1564, -1391, -1218, -1045, -871, -697, -523, -348, -174, 0};
    final int[] cosTable = {10000, 9998, 9993, 9986, 9975, 9961, 9945, 9925, 9902, 9876, 9848, 9816, 9781, 9743, 9702, 9659, 9612, 9563, 9510, 9455, 9396, 9335, 9271, 9205, 9135, 9063, 8987, 8910, 8829, 8746, 8660, 8571, 8480, 8386, 8290, 8191, 8090, 7986, 7880, 7771, 7660, 7547, 7431, 7313, 7193, 7071, 6946, 6819, 6691, 6560, 6427, 6293, 6156, 6018, 5877, 5735, 5591, 5446, 5299, 5150, 4999, 4848, 4694, 4539, 4383, 4226, 4067, 3907, 3746, 3583, 3420, 3255, 3090, 2923, 2756, 2588, 2419, 2249, 2079, 1908, 1736, 1564, 1391, 1218, 1045, 871, 697, 523, 348, 174, 0, -174, -349, -523, -697, -871, -1045, -1218, -1391, -1564, -1736, -1908, -2079, -2249, -2419, -2588, -2756, -2923, -3090, -3255, -3420, -3583, -3746, -3907, -4067, -4226, -4383, -4539, -4694, -4848, -5000, -5150, -5299, -5446, -5591, -5735, -5877, -6018, -6156, -6293, -6427, -6560, -6691, -6820, -6946, -7071, -7193, -7313, -7431, -7547, -7660, -7771, -7880, -7986, -8090, -8191, -8290, -8386, -8480, -8571, -8660, -8746, -8829, -8910, -8987, -9063, -9135, -9205, -9271, -9335, -9396, -9455, -9510, -9563, -9612, -9659, -9702, -9743, -9781, -9816, -9848, -9876, -9902, -9925, -9945, -9961, -9975, -9986, -9993, -9998, -9999, -9998, -9993, -9986, -9975, -9961, -9945, -9925, -9902, -9876, -9848, -9816, -9781, -9743, -9702, -9659, -9612, -9563, -9510, -9455, -9396, -9335, -9271, -9205, -9135, -9063, -8987, -8910, -8829, -8746, -8660, -8571, -8480, -8386, -8290, -8191, -8090, -7986, -7880, -7771, -7660, -7547, -7431, -7313, -7193, -7071, -6946, -6819, -6691, -6560, -6427, -6293, -6156, -6018, -5877, -5735, -5591, -5446, -5299, -5150, -4999, -4848, -4694, -4539, -4383, -4226, -4067, -3907, -3745, -3583, -3420, -3255, -3090, -2923, -2756, -2588, -2419, -2249, -2079, -1908, -1736, -1564, -1391, -1218, -1045, -871, -697, -523, -348, -174, 0, 174, 349, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 5000, 5150, 5299, 5446, 5592, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6820, 6946, 7071, 7193, 7313, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 10000};
    /**
     * Pixels the wipe moves inward per tick. With 8 steps on a 240-wide screen this is 240 / 8 / 2
     * = 15, so after 8 ticks wipeX reaches 120, half the width, and the nested rectangles drawn by
     * paint cover the screen.
     */
    int wipeStepX;
    int wipeStepY;
    /**
     * Ticks for the wipe to close. The whole transition takes twice this many ticks, since
     * updateTransition opens it again over the same count.
     */
    int wipeSteps;
    int wipeX;
    int wipeY;
    /**
     * Counts wipe ticks from 0 to 2 * wipeSteps. The mode switch happens when it equals wipeSteps
     * while the wipe is still closing.
     */
    int wipeTick;
    Image gameNameImage;
    AnimationPlayer menuFontSprite;
    AnimationPlayer menuBackSprite;
    AnimationPlayer menuFrontSprite;
    /**
     * Level-one tutorial flag. While set, handleCommand passes only the accelerate keys to the
     * ride, and text boxes close only on those keys.
     */
    boolean accelLesson;
    /**
     * Level-one tutorial flag for the braking step. It allows only the brake keys, and paintScene
     * draws the hint frame 12 path points behind the cart.
     */
    boolean brakeLesson;
    /**
     * Number of rows needed for the 21 level cells, (21 + columns - 1) / columns. With 6 columns
     * this is 4.
     */
    int rowCount;
    /**
     * Level cells per row, (screenWidth - 32) / 30: 6 on a 240-wide screen and 4 on a 176-wide
     * one.
     */
    int columns;
    Image gameFontImage;
    Image trackImage;
    AnimationPlayer actorSprite;
    AnimationPlayer uiSprite;
    /**
     * Built in loadResources: codes 0 to 63 map to themselves, and each code listed in menu data
     * matrix 6 maps to 64 plus its position in that list.
     */
    short[] tileCellMap;
    /**
     * Horizontal offset of the scrolling menu background image; it drops by one pixel on every
     * paint of the menu.
     */
    int backScroll;
    Image backImage;
    Image bottomImage;
    /**
     * The 18 sprite sheets of the ride, loaded once and kept across levels. Their index matches
     * the tables below and the shape numbers of objects.
     */
    Image[] frameImages;
    /**
     * One row per sprite set: the source rectangles handed to AnimationPlayer.
     */
    short[][] spriteCoordTable;
    short[][][] animFrames;
    short[][][] sequenceTable;
    /**
     * Per sprite set and frame, the hit box offsets left, top, right and bottom from the object
     * position. checkHits and the shot and bomb tests add them to a position before calling
     * rectsOverlap.
     */
    short[][][] frameBoxes;
    /**
     * One Npc per 7-byte record of the current level. paintScene draws shape 17 behind the cart
     * and all other shapes in front of it.
     */
    Npc[] objects;
    Image[] numberImages;
    /**
     * Which of the four background maps bgView holds. The starting value 4 matches no (level - 1)
     * % 4 result, so the first loadLevel always builds bgView; loadMenuImages resets it to -1 for
     * the same reason.
     */
    int mapIndex = 4;
    boolean[] menuEnabled;
    /**
     * Level whose track layers and path are loaded. -1 forces a rebuild, while a retry of the same
     * level keeps the path.
     */
    int loadedLevel = -1;
    /**
     * Per level, a flat run of 7-byte object records. Byte 0 is the object shape, a record with
     * bytes 0 and 1 both zero is empty, and all seven bytes go to the Npc constructor.
     */
    byte[][] levelData;
    /**
     * For each track cell, the path index where that cell's points begin. The root cell keeps 0
     * because computePath adds it before the loop that fills this table.
     */
    short[][] cellPathStart;
    short[] levelRow;
    /**
     * Track points for 256 tile codes: 64 loaded tiles followed by their x-mirror, xy-mirror and
     * y-mirror copies. Each point is x and y inside a 16-pixel tile plus a signed slope value;
     * null marks a tile with no track.
     */
    byte[][][] tilePoints;
    AnimationPlayer playerSprite;
    AnimationPlayer riderSprite;
    AnimationPlayer burstSprite;
    boolean speedBurst;
    /**
     * Ten reusable spark animations, one per sparkSlots row. drawParticles also borrows the first
     * one for firework heads.
     */
    AnimationPlayer[] sparkSprites;
    /**
     * Each row is x, y and an active flag. updateGame and updateRankingSparks clear the flag once
     * the slot's animation has finished.
     */
    int[][] sparkSlots;
    /**
     * Pool of 64 rows of 8 ints: origin x (-1 marks a free row), origin y, offset x and y from the
     * origin, per-tick velocity x and y, frame number, and an on-screen flag set each update.
     */
    int[][] shots;
    /**
     * Pool of 21 rows: x (-1 marks a free row), y, fall speed and an on-screen flag.
     */
    int[][] bombs;
    /**
     * Three rows, one per rider lost: x (-1 marks a free row), y, vertical speed and an on-screen
     * flag.
     */
    int[][] fallingRiders;
    AnimationPlayer shotSprite;
    AnimationPlayer[] bombSprites;
    /**
     * One-based level number; loadLevel raises anything below 1 to 1.
     */
    int level = 1;
    /**
     * Scratch state of computePath's nearest-tile search. bestDist is a squared pixel distance;
     * bestDirection 1 appends the chosen tile's points in stored order and -1 appends them
     * reversed.
     */
    int bestCellX = 0;
    int bestCellY = 0;
    int bestIndex = -1;
    int bestDirection = 1;
    int candidateTile = 0;
    int candidateDist = 0;
    int bestDist = 0;
    int bestLength = 0;
    int candidateLength = 0;
    /**
     * Cell the path just came from; tryCandidate skips it so the search cannot step straight back.
     */
    int prevCellX;
    int prevCellY;
    int pathCellX;
    int pathCellY;
    /**
     * Points written into path so far; pathCount - 1 is the point every candidate tile is measured
     * against.
     */
    int pathCount;
    /**
     * Which layer supplied the last chosen tile: true for baseLayer, false for topLayer. The next
     * search tries that layer first.
     */
    boolean bestFromRoot;
    /**
     * Track point lists for the 64 base tiles as stored in the menu data; buildRotations derives
     * tilePoints from them.
     */
    byte[][][] rawTilePoints;
    boolean firstPaint = true;
    long firstPaintTime;
    /**
     * Pool of 200 particles with 6 ints each, whose meaning depends on the style. Styles 0, 2 and
     * 3 use active flag, x, y, dx, dy and image index. Style 1 uses colour kind (0 = free), trail
     * flag, x, y, then dx and dy for a head or remaining life and palette row for a trail.
     */
    int[][] particles;
    /**
     * Half sizes of each particle image, used to drop particles only once they are fully off
     * screen.
     */
    int[] halfWidths;
    int[] halfHeights;
    Image[] particleImages;
    int[][] menuCoords = {{46, 56, 62, 86}, {277, 276, 276, 280}};
    boolean exitPrompt;
    /**
     * Y of the first visible main menu item; the constructor sets it from the screen size.
     */
    int menuTop;
    /**
     * Main menu item height; item pitch is itemHeight + itemGap = 38 pixels.
     */
    int itemHeight = 32;
    int itemGap = 6;
    /**
     * Main menu items shown at once. The constructor ends by setting it to 1, so up and down
     * scroll a single item through the window.
     */
    int visibleItems;
    /**
     * Index of the first item in the menu window. Changing it moves menuTargetY by one item pitch.
     */
    int scrollIndex;
    /**
     * Y where the first item should rest. menuY eases toward it in drawTitleScreen, and
     * handleTitleKey ignores menu keys until the two are equal.
     */
    int menuTargetY;
    int menuY;
    /**
     * Main menu entries, one row per sound state (drawTitleScreen uses row 1 while musicVolume is
     * 0). Each value is a menuFontSprite frame and, taken from row 0, the action code handled in
     * handleTitleKey.
     */
    int[][] mainMenuItems = {{0, 1, 3, 4, 5, 6}, {0, 2, 3, 4, 5, 6}};
    /**
     * Pause menu entries; row 1 is used in mode 5. Each value is a uiSprite frame and also the
     * action code in handlePauseMenuKey, and 80 is drawn as 81 while the sound is off.
     */
    int[][] menuItems = {{79, 80, 82, 83, 84, 85}, {87, 88, 80, 82, 83, 84, 86}};
    /**
     * Y of the first line of the open text page; drawTextPanel keeps it between the top of the
     * area and the point where the last line ends 10 pixels above the bottom.
     */
    int textScrollY;
    /**
     * Text scroll speed: 8 or -8 while up or down is held, and reset to 0 by clearKeyState.
     */
    int scrollStep;
    String[] pageLines;
    /**
     * The two text pages already wrapped to the screen width by loadResources; pageLines points at
     * one of them.
     */
    String[][] wrappedPages;
    /**
     * Entries 0 and 1 feed the two text pages, and entries 10 to 12 replace entries 0, 2 and 3 on
     * 360-wide screens. Every entry shown in a text box starts with a digit, which showTextBox
     * turns into dialogType and strips before wrapping.
     */
    String[] helpTexts = new String[]{"- \u6e38\u620f\u7b80\u4ecb -/\u795e\u5947\u7684\u5357\u74dc\u8f66\u4e0a\u8f7d\u77403\u4e2a\u5730\u7403\u751f\u7269\uff0c\u8fdc\u8d74\u9b54\u5e7b\u7684\u5916\u592a\u7a7a\u8fdb\u884c\u63a2\u9669\uff0c\u4f60\u5c06\u626e\u6f14\u5357\u74dc\u8f66\u7684\u8d85\u7ea7\u673a\u8f66\u624b\uff0c\u6cbf\u7740\u7d22\u9053\u98de\u901f\u6ed1\u7fd4\uff0c\u548c\u5916\u661f\u75c5\u6bd2\u5c55\u5f00\u5927\u6218\u3002\u6765\u5427\uff0c\u82f1\u96c4\uff0c\u6211\u4eec\u671f\u5f85\u7740\u4f60\u51b2\u7834\u91cd\u91cd\u5173\u5361\uff0c\u51ef\u65cb\u5f52\u6765\u3002/- \u6e38\u620f\u64cd\u4f5c -/\u4e3b\u83dc\u5355\uff1a/\u6309\u5de6\u8f6f\u952e\uff0f\u4e2d\u952e\uff0f5\u952e\uff1a/\u786e\u5b9a\u3002/\u6e38\u620f\u4e2d\u6309\u5de6\u8f6f\u952e\uff1a/\u6682\u505c\u6e38\u620f\u5e76\u8c03\u51fa\u83dc\u5355\u754c\u9762\u3002/\u53f3\u8f6f\u952e\uff1a/\u91cd\u8bd5\u5f53\u524d\u5173\u5361\u3002/\u63096\u952e\u6216\u53f3\u65b9\u5411\u952e\u52a0\u901f,/4\u952e\u6216\u5de6\u65b9\u5411\u952e\u51cf\u901f\u3002/- \u6e38\u620f\u89c4\u5219 -/\u5357\u74dc\u8f66\u4e0a\u8f7d\u67093\u540d\u673a\u8f66\u624b\uff0c\u78b0\u89e6\u5230\u969c\u788d\u7269\u65f6\u5c06\u51cf\u5c111\u540d\u673a\u8f66\u624b\u3002\u5f533\u540d\u673a\u8f66\u624b\u5168\u90e8\u6d88\u5931\u540e\u89c6\u4e3a\u6e38\u620f\u5931\u8d25\u3002/- \u5206\u6570\u7edf\u8ba1\u89c4\u5219 -/\u5269\u4f59\u65f6\u95f4X\u5269\u4f59\u673a\u8f66\u624b\u7684\u6570\u91cf=\u6bcf\u5173\u7684\u5206\u6570\uff08\u53e6\u5916\u6e38\u620f\u6bcf\u5931\u8d25\u4e00\u6b21\u8d77\u59cb\u65f6\u95f4\u90fd\u5c06\u51cf\u5c11100\u79d2\uff0c\u6263\u5b8c\u4e3a\u6b62\uff01\uff09/- \u9ad8\u5206\u699c\u8fdb\u5165\u89c4\u5219 -/\u51e1\u662f\u5728\u6e38\u620f\u4e2d\u83b7\u5f97\u7d2f\u8ba1\u5206\u6570\u8d85\u8fc7\u9ad8\u5206\u699c\u7b2c10\u540d\u7684\u5206\u6570\uff0c\u5e76\u4e14\u5c5e\u4e8e\u6b63\u5e38\u9000\u51fa\uff08\u4f8b\u5982\u901a\u5173\u5931\u8d25\u9009\u62e9\u9000\u51fa\u548c\u6e38\u620f\u901a\u5173\u9009\u62e9\u9000\u51fa\uff09\u90fd\u5c06\u8fdb\u5165\u9ad8\u5206\u699c\uff08\u6e38\u620f\u8fc7\u7a0b\u4e2d\u9000\u51fa\uff0c\u5173\u673a\u7b49\u975e\u6b63\u5e38\u9000\u51fa\u6210\u7ee9\u5c06\u4e0d\u4f1a\u8fdb\u5165\u9ad8\u5206\u699c\uff09\u3002/  ", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u8363\u8a89\u51fa\u54c1/\u5ba2\u670d\u7535\u8bdd\uff1a/000-00000000 /Email:/help@studio.example", "1\u524d\u65b9\u9669\u963b\u91cd\u91cd\u3002\u9996\u5148\u6559\u60a8\u5982\u4f55\u9a7e\u9a76\u5357\u74dc\u8f66\u3002\u6309[6]\u952e\u52a0\u901f\u3002", "2\u6309[4]\u952e\u51cf\u901f\u3002", "0\u770b\u6765\u4f60\u5df2\u7ecf\u638c\u63e1\u4e86\u5357\u74dc\u8f66\u7684\u57fa\u672c\u64cd\u4f5c\u65b9\u6cd5\uff0c\u6ce8\u610f\u6309\u4f4f\u952e\u7684\u65f6\u95f4\u5c06\u51b3\u5b9a\u4f60\u7684\u901f\u5ea6\u548c\u52a8\u529b\u3002\u90a3\u4e48\u73b0\u5728\u5c31\u6309\u7167\u7bad\u5934\u6240\u6307\u793a\u7684\u65b9\u5411\u524d\u8fdb\u5427~~", "0\u8fd9\u4e2a\u602a\u7269\u662f\u4e0d\u662f\u5f88\u8ba8\u538c\u554a\uff0c\u5982\u679c\u4f60\u78b0\u5230\u5b83\u7684\u8bdd\u662f\u8981\u635f\u5931\u63891\u540d\u673a\u8f66\u624b\u54e6\uff0c\u8981\u662f3\u540d\u673a\u8f66\u624b\u90fd\u635f\u5931\u6389\u7684\u8bdd\uff0c\u4f60\u53c8\u8981\u91cd\u65b0\u5f00\u59cb\u4e86~\u6240\u4ee5\u4e0d\u8981\u78b0\u5230\u5662\uff01", "0\u524d\u65b9\u7684\u602a\u7269\u53ef\u662f\u4f1a\u91ca\u653e\u70b8\u5f39\u7684\u54e6\uff0c\u76f4\u63a5\u51b2\u8fc7\u53bb\u662f\u6700\u597d\u7684\u9009\u62e9~", "0\u53ca\u65f6\u4f7f\u7528\u5239\u8f66\u51cf\u901f\uff0c\u4fdd\u62a4\u594b\u6218\u5728\u592a\u7a7a\u7684\u5357\u74dc\u6218\u58eb\u4eec\u3002\u8eb2\u5728\u7bb1\u5b50\u91cc\u7684\u602a\u7269\uff0c\u60f9\u4e0d\u8d77\u6211\u8fd8\u8eb2\u4e0d\u8d77\u5417\uff1f", "0\u7a7a\u4e2d\u76d8\u65cb\u7684\u602a\u7269\uff0c\u8eb2\u8fc7\u53bb\u5e94\u8be5\u4e0d\u96be~", "0\u606d\u559c\u60a8\u5230\u8fbe\u7ec8\u70b9\uff0c\u770b\u6765\u60a8\u5df2\u7ecf\u638c\u63e1\u4e86\u5357\u74dc\u8f66\u7684\u9a7e\u9a76\u65b9\u6cd5\u3002\u8fd8\u7b49\u4ec0\u4e48\u5462\uff0c\u8d76\u5feb\u5f00\u59cb\u7d27\u5f20\u523a\u6fc0\u7684\u63a2\u9669\u4e4b\u65c5\u5427\uff01", "- \u6e38\u620f\u7b80\u4ecb -/\u795e\u5947\u7684\u5357\u74dc\u8f66\u4e0a\u8f7d\u77403\u4e2a\u5730\u7403\u751f\u7269\uff0c\u8fdc\u8d74\u9b54\u5e7b\u7684\u5916\u592a\u7a7a\u8fdb\u884c\u63a2\u9669\uff0c\u4f60\u5c06\u626e\u6f14\u5357\u74dc\u8f66\u7684\u8d85\u7ea7\u673a\u8f66\u624b\uff0c\u6cbf\u7740\u7d22\u9053\u98de\u901f\u6ed1\u7fd4\uff0c\u548c\u5916\u661f\u75c5\u6bd2\u5c55\u5f00\u5927\u6218\u3002\u6765\u5427\uff0c\u82f1\u96c4\uff0c\u6211\u4eec\u671f\u5f85\u7740\u4f60\u51b2\u7834\u91cd\u91cd\u5173\u5361\uff0c\u51ef\u65cb\u5f52\u6765\u3002/- \u6e38\u620f\u64cd\u4f5c -/\u4e3b\u83dc\u5355\uff1a/\u6309\u5de6\u8f6f\u952e\uff0f\u4e2d\u952e\uff1a/\u786e\u5b9a\u3002/\u6e38\u620f\u4e2d\u6309\u5de6\u8f6f\u952e\uff1a/\u6682\u505c\u6e38\u620f\u5e76\u8c03\u51fa\u83dc\u5355\u754c\u9762\u3002/\u53f3\u8f6f\u952e\uff1a/\u91cd\u8bd5\u5f53\u524d\u5173\u5361\u3002/\u6309\u53f3\u65b9\u5411\u952e\u52a0\u901f,/\u5de6\u65b9\u5411\u952e\u51cf\u901f\u3002/- \u6e38\u620f\u89c4\u5219 -/\u5357\u74dc\u8f66\u4e0a\u8f7d\u67093\u540d\u673a\u8f66\u624b\uff0c\u78b0\u89e6\u5230\u969c\u788d\u7269\u65f6\u5c06\u51cf\u5c111\u540d\u673a\u8f66\u624b\u3002\u5f533\u540d\u673a\u8f66\u624b\u5168\u90e8\u6d88\u5931\u540e\u89c6\u4e3a\u6e38\u620f\u5931\u8d25\u3002/- \u5206\u6570\u7edf\u8ba1\u89c4\u5219 -/\u5269\u4f59\u65f6\u95f4X\u5269\u4f59\u673a\u8f66\u624b\u7684\u6570\u91cf=\u6bcf\u5173\u7684\u5206\u6570\uff08\u53e6\u5916\u6e38\u620f\u6bcf\u5931\u8d25\u4e00\u6b21\u8d77\u59cb\u65f6\u95f4\u90fd\u5c06\u51cf\u5c11100\u79d2\uff0c\u6263\u5b8c\u4e3a\u6b62\uff01\uff09/- \u9ad8\u5206\u699c\u8fdb\u5165\u89c4\u5219 -/\u51e1\u662f\u5728\u6e38\u620f\u4e2d\u83b7\u5f97\u7d2f\u8ba1\u5206\u6570\u8d85\u8fc7\u9ad8\u5206\u699c\u7b2c10\u540d\u7684\u5206\u6570\uff0c\u5e76\u4e14\u5c5e\u4e8e\u6b63\u5e38\u9000\u51fa\uff08\u4f8b\u5982\u901a\u5173\u5931\u8d25\u9009\u62e9\u9000\u51fa\u548c\u6e38\u620f\u901a\u5173\u9009\u62e9\u9000\u51fa\uff09\u90fd\u5c06\u8fdb\u5165\u9ad8\u5206\u699c\uff08\u6e38\u620f\u8fc7\u7a0b\u4e2d\u9000\u51fa\uff0c\u5173\u673a\u7b49\u975e\u6b63\u5e38\u9000\u51fa\u6210\u7ee9\u5c06\u4e0d\u4f1a\u8fdb\u5165\u9ad8\u5206\u699c\uff09\u3002/  ", "1\u6b22\u8fce\u52a0\u5165\u5357\u74dc\u7f06\u8f66\u7684\u961f\u4f0d\u3002\u9996\u5148\u6559\u60a8\u7f06\u8f66\u7684\u9a7e\u9a76\u65b9\u6cd5\u3002\u6309\u53f3\u65b9\u5411\u952e\u52a0\u901f\u3002", "2\u6309\u5de6\u65b9\u5411\u952e\u51cf\u901f\u3002", "0\u4e0a\u4e0b\u65b9\u5411\u7684\u8f68\u9053\u8981\u7279\u522b\u6ce8\u610f\u91cd\u529b\u56e0\u7d20\uff0c\u4ee5\u514d\u906d\u5230\u602a\u7269\u88ad\u51fb\u3002"};
    /**
     * Rolling offset for the letter being changed in name entry. It starts at plus or minus 16 and
     * moves 8 pixels toward 0 per paint, and handleNameEntryKey ignores keys until it is back at
     * 0.
     */
    int rollOffset;
    /**
     * The three initials as uiSprite frame numbers, kept in the range 53 to 78 with wrap-around.
     */
    int[] initials;
    int initialIndex;
    int rowsPerPage;
    int rankScroll;
    /**
     * Ten rows of initial frame, initial frame, initial frame and score, kept in descending score
     * order by saveHighScore.
     */
    int[][] highScores;
    /**
     * Selected level cell, 0 to 20; the level number is this plus one.
     */
    int levelCursor;
    int visibleRows;
    /**
     * Level grid scroll as zero or a negative row count; row i is drawn at visible row i +
     * gridScroll.
     */
    int gridScroll;
    /**
     * Levels open for play, starting at 1 with no saved record. completeLevel raises it when a
     * level is finished below goalStage.
     */
    int unlockedLevels;
    /**
     * Level at or past which a finished run ends: no next level, and the high score is checked at
     * the finish. The constructor lowers it to 10 on the flagF path.
     */
    int goalStage = 21;
    static final int MAX_LEVEL = 21;
    int scrollOffset;
    /**
     * Selected row of the failure panel: 0 retries, 1 returns to the menu, and 2, offered only
     * with a new high score, opens the ranking.
     */
    int failChoice;
    /**
     * True while the result panel grows toward its maximum. After that the panel shrinks back 16
     * pixels, and only then do its keys and tally sweep start.
     */
    boolean panelGrowing;
    int panelWidth;
    int panelHeight;
    int panelMaxWidth;
    int panelMaxHeight;
    /**
     * Y of the first tally row on the result panel; loadLevel computes it together with
     * tallySpacing.
     */
    int tallyTop;
    /**
     * Remaining ride time. It drops by one every 10 ticks once the ride has started, and riders
     * times timeLeft is the level score.
     */
    int timeLeft;
    /**
     * Starting time for the next attempt. Each retry lowers it by 100 down to 0, and a new level
     * or a fresh start from the level grid sets it back to 500.
     */
    int timeLimit = 500;
    int totalScore;
    /**
     * Track layer scroll, zero or negative, moved by moveCamera toward the position that centres
     * the cart.
     */
    int mapScrollX;
    int mapScrollY;
    int countdown;
    int holdTicks;
    /**
     * Set on the first paint in which the cart's sequence is below 6. Until then the start arrow
     * animates and the timer does not run.
     */
    boolean rideStarted;
    /**
     * Growing step of the spark sweep across the tally rows or the ranking row. Each tick adds 3
     * to it, then adds it to sweepX.
     */
    int sweepStep;
    /**
     * Current spark position of the sweep. paintScene reveals the tally row at sweepY only to the
     * left of sweepX - 32.
     */
    int sweepX;
    int sweepY;
    int tallySpacing;
    /**
     * True while the hit effect runs: the corner frames slide in and out, and then the lost rider
     * flies to the HUD.
     */
    boolean hitEffectOn;
    AnimationPlayer cornerSprite;
    /**
     * How far the corner frames have slid in, from 0 to 110; paintCorners converts it into an
     * offset.
     */
    int cornerSlide;
    int hitTick;
    int shakeX;
    int shakeY;
    int flyX;
    int flyY;
    /**
     * The flying-rider icon after a hit: position, frame counter and a per-tick step computed so
     * it reaches the top-right rider counter in 25 ticks.
     */
    boolean flyActive;
    int flyFrame;
    int flyDx;
    int flyDy;
    /**
     * Particle style now loaded, or -1 for none. At the finish loadParticles is called with the
     * number of riders left, so 0 to 3 riders pick different effects.
     */
    int currentStyle = -1;
    /**
     * Four colour rows of seven RGB values. A firework trail particle uses its colour kind minus
     * one as the row and its remaining life as the column.
     */
    int[][] colorPalette = new int[][]{{6684672, 10027008, 13369344, 16711680, 16724787, 16737894, 16751001}, {6684774, 10027161, 13369548, 16711935, 16724991, 16738047, 16751103}, {9375815, 9375815, 12002175, 12537759, 12538799, 14632895, 12020655}, {13056, 26112, 39168, 52224, 3394560, 6750003, 6750054}};
    String[] lines;
    /**
     * Full height of the current text box: 20 pixels per line plus 16, plus one more line when
     * dialogType is not 0.
     */
    int boxTargetHeight;
    int boxHeight;
    int boxWidth;
    /**
     * Vertical centre of the text box, near the top of the screen or near the bottom depending on
     * the side passed to showTextBox.
     */
    int dialogCenterY;
    /**
     * Tells the end of a wipe to redraw the background layer into the back buffer.
     */
    boolean needsMapRedraw;
    /**
     * Level number that a switch into mode 8 loads.
     */
    int levelToLoad;
    int backgroundOffset;
    /**
     * Width after which scrollBackground wraps backgroundOffset; setScreen copies it from the
     * background map width.
     */
    int backgroundWrap;
	boolean transitioning;
    /**
     * Mode to switch to at the midpoint of the current wipe.
     */
    int nextMode;
    boolean transitionClosing;
    /**
     * Set when a key closes the text box; updateBoxSize then shrinks the box back to 16 by 16 and
     * returns to mode 8.
     */
    boolean boxClosing;
    /**
     * Index in helpTexts of the text box on screen; index 9 starts the next level when its box has
     * closed.
     */
    int textIndex;
    int dialogType;
    /**
     * Row of this run's entry in the score table, or -1 when there is none. Within one run,
     * saveHighScore overwrites this row instead of adding a second entry.
     */
    int highScoreRank = -1;
	/**
	 * How much wider and taller the track map is than the background map; followPlayer scrolls the
	 * background by that share less than the track, which makes it move more slowly.
	 */
	int parallaxX;
	int parallaxY;
    /**
     * Cart speed in quarter path points per tick; updateGame moves currentIndex by speed >> 2 and
     * keeps speed within -48..48.
     */
    int speed;
    /**
     * Key input to the cart speed: 4 while accelerating, -4 while braking, 0 when released.
     */
    int throttle;
    static final int ROW_SPACING = 20;
    int currentIndex;
	int pathLength; /* max points needed */
	int startIndex;
	/**
	 * Path indices where riding starts and ends; both are set 8 points before the end of the start
	 * and finish cells.
	 */
	int finishIndex;
    /**
     * Riders left on the cart, 3 at the start of an attempt; at 0 the level is failed.
     */
    int riders;
	/**
	 * Per level, bytes 0 and 1 are the start cell, 2 and 3 the finish cell, 4 and 5 the cell where
	 * the path is built from, and byte 6 selects the finish animation set.
	 */
	byte[][] levelCells;
	short[][] path; /* points of the path: x, y, direction */
	static final int ACTION_NONE = -4;
	static final int ACTION_LONG = 3;
    boolean levelFailed;
    boolean resultOpen;
    boolean newHighScore;
    boolean resultDrawn;
    /**
     * Counts ticks after a failure, so the result panel opens at 20; completeLevel sets it to 20
     * directly.
     */
    int finishTimer;
    int touchIndex;
    /**
     * The key a tap is simulating, or 100 when none is held; pointerPressed only handles taps
     * while it is 100.
     */
    int pointerKey = 100;
	/**
	 * Row offset into sequenceLinks for the animated title sprite; 6 is added when the sound is
	 * off.
	 */
	int frame;
    boolean keyLeft;
    boolean keyRight;
    /**
     * Each row gives the next actorSprite sequence: column 0 after a left input and column 4 after
     * a right input.
     */
    int[][] sequenceLinks = {{21, 6, 16, 0, 17}, {16, 11, 17, 1, 18}, {17, 10, 18, 2, 19}, {18, 9, 19, 3, 20}, {19, 8, 20, 4, 21},
            {20, 7, 21, 5, 16}, {21, 6, 16, 12, 22}, {16, 15, 22, 13, 18}, {22, 14, 18, 2, 19}, {18, 9, 19, 3, 20},
            {19, 8, 20, 4, 21}, {20, 7, 21, 5, 16}};
    boolean debugMode;
    boolean invincible;
    /**
     * Graphics of backBuffer. Draw calls made with it bake a frame into the buffer, and later
     * screen paints copy that frame.
     */
    Graphics graphics;
    short[][] drawnTiles;
	MapRenderer baseLayer;
	MapRenderer topLayer;
    MapRenderer bgView;
	int animTick; /* animation counter */
    /**
     * True while loadLevel runs. updateLoading waits for it to clear, and moveCamera snaps
     * straight to its target while it is set.
     */
    boolean loading = true;
    int selectedIndex;
    /**
     * Loading bar progress from 0 to 120.
     */
    int loadProgress;
	Image mobileLogoImage;
	Image spLogoImage;
	Image cpLogoImage;
	boolean showMobileLogo;
	boolean showSpLogo;
	boolean showCpLogo;
	boolean logosDone;
    boolean musicPrompt;
	Image musicLogoImage;
	boolean demoRide;
	boolean logoTimerStarted;
    int logoDelayMs = 1200;
	boolean initDone;
	long lastSwitchTime;
	boolean menuShown;
    /**
     * Thread running the level load behind the loading screen; updateLoading starts it once and
     * drops it when leaving.
     */
    Thread loaderThread;
    final int STATE_HELP;
	int mode; /* now game mode */
    int savedMode;
    /**
     * Target milliseconds per frame; 80 normally and 10 during the animated logo.
     */
    int frameDelay;
	boolean hidden; /* paused */
    boolean running;
    /**
     * Clip rectangle that drawClipped applies before drawing. Callers narrow it for menu windows,
     * text boxes and tally rows, and then restore it to the full screen.
     */
    int clipX;
	int clipY;
	final int screenWidth;
	final int screenHeight;
    int clipWidth;
	int clipHeight; /* paint height of screen */
    /**
     * The last key pressed, or 1000 when none is held; name entry reads it to nudge its arrows.
     */
    int heldKey;
    Player midiPlayer;
    /**
     * Music level, 0 meaning sound off; updateMusic plays nothing while it is 0.
     */
    private int musicVolume;
    /**
     * Number of the MIDI file playing, or -1 when no track is started.
     */
    int currentTrack;
    int lineHeight = 20;
    static final int SPEED_STEP = 4;
    static final int HUD_HEIGHT = 48;
    static final int HUD_WIDTH = 40;
    static final int MIN_DY = -4;
    static final int MAX_SPEED = 10;
    static final int MIN_SPEED = -10;
    static final int SPEED_LIMIT = 11;
    static final int JUMP_SPEED = 10;
    static final int SPRITE_SIZE = 24;
    /**
     * Eight rows of dx, dy and frame for spawnBurst: 4 pixels per tick along an axis and 3 and 3
     * on a diagonal, one row per compass direction.
     */
    int[][] directionTable = {{0, -4, 5}, {-3, -3, 4}, {-4, 0, 10}, {-3, 3, 8}, {0, 4, 7}, {3, 3, 9}, {4, 0, 11}, {3, -3, 6}};
    /**
     * Only its size is used. On a 240 by 320 screen with 25-pixel tiles it has (320 + 24) / 25 + 1
     * = 14 rows and 11 columns, giving a 275 by 350 back buffer.
     */
    short[][] bufferTiles;
    static final int HALF_VIEW = 120;
    /**
     * Runs the one-time part of loadLevel (panel layout, sprite data, object records) on the first
     * call only.
     */
    boolean firstInit;
    Font font;
    DirectGraphics directGraphics;
    Random random;
    /**
     * Assigned once in the constructor; the mode switches in this class compare mode with literal
     * numbers.
     */
    final int stateSplash;
    final int stateMenu;
    final int stateLoading;
    final int statePlaying;
    final int statePaused;
    final int stateAbout;
    final int stateRank;
    final int stateResult;
    final int stateExit;
    XConnection connection;
	int cellOriginX; /* x of the current cell in points */
	int cellOriginY; /* y of the current cell in points */
    /**
     * A firework launches only when fireworksForced is set or fireworksPaused is clear.
     */
    boolean fireworksPaused;
    boolean fireworksForced;


    public GameCanvas(XConnection connection) {
        stateSplash = 0;
        stateMenu = 1;
        stateLoading = 2;
        statePlaying = 3;
        statePaused = 4;
        STATE_HELP = 5;
        stateAbout = 6;
        stateRank = 7;
        stateResult = 8;
        stateExit = 9;
        mode = 0;
        frameDelay = 80;
        running = true;
        heldKey = 1000;
        currentTrack = -1;
        // Because the flag is set here, the flag checks later in this constructor take their flagI
        // branches.
        XConnection.flagI = true;
        /*设置全屏，隐藏系统状态栏*/
        setFullScreenMode(true);
        this.connection = connection;
        clipWidth = XConnection.screenWidth;
        screenWidth = XConnection.screenWidth;
        clipHeight = XConnection.screenHeight;
        screenHeight = XConnection.screenHeight;

        // 176-pixel screens that are 204 or 205 tall run without music.
        if (screenWidth == 176 && (screenHeight == 204 || screenHeight == 205)) {
            smallScreen = true;
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        tileSize = 25;

        // Space for as many items as fit above a 50-pixel bottom band. On 240 by 320 with menuTop
        // still 0 this gives (320 - 50) / 38 = 7 items, and a first item y of (270 - 7*32 - 6*6) /
        // 2 = 5.
        int reserved = 50;
        visibleItems = (screenHeight - menuTop - reserved) / (itemHeight + itemGap);
        // With two items or fewer, one more is allowed and the reserved band shrinks by an item
        // pitch to make room.
        if (visibleItems <= 2) {
            visibleItems++;
            reserved -= itemGap + itemHeight;
        }
        int top = menuTop + (screenHeight - menuTop - reserved - visibleItems * itemHeight - itemGap * (visibleItems - 1)) / 2;
        menuTargetY = top;
        menuY = top;
        menuTop = top;
        // Known widths override the computed y with a fixed place near the bottom, for example 320
        // - 80 = 240 on a 240-wide screen.
        if (screenWidth == 176) {
            int y = screenHeight - 48;
            menuTargetY = y;
            menuY = y;
            menuTop = y;
        } else if (screenWidth == 208) {
            int y = screenHeight - 48;
            menuTargetY = y;
            menuY = y;
            menuTop = y;
        } else if (screenWidth == 240) {
            int y = screenHeight - 50 - 30;
            menuTargetY = y;
            menuY = y;
            menuTop = y;
        } else if (screenWidth == 320) {
            int y = screenHeight - 20 - 30;
            menuTargetY = y;
            menuY = y;
            menuTop = y;
        } else if (screenWidth == 360) {
            int y = screenHeight - 30 - 30;
            menuTargetY = y;
            menuY = y;
            menuTop = y;
        }
        // From here on the menu shows one item at a time.
        visibleItems = 1;
        // Each platform flag picks its own first title stage and the text of the second help page.
        if (XConnection.flagI) {
            logoLoading = true;
            firstInit = true;
            loadImages();
            helpTexts[1] = "星海游戏荣誉出品/客服电话：/010-00000000 /Email:/help@studio.example";
        } else if (XConnection.flagF) {
            loadResources(0);
            loadResources(1);
            goalStage = 10;
            firstInit = true;
            showCpLogo = true;
            cpLogoImage = XConnection.loadImageFromData("logo_cp_" + screenWidth);
            helpTexts[1] = "[  开发商  ]/云帆软件/[  客服信箱  ]/service@developer.example/[  版本号  ]/V1.0/  ";
        } else if (XConnection.flagO) {
            musicLogoImage = XConnection.loadImageFromData("musicLogoImg");
            firstInit = true;
            musicPrompt = true;
            loading = true;
            helpTexts[1] = "游戏版本：/V1.0";
        } else {
            firstInit = true;
            showMobileLogo = true;
            mobileLogoImage = XConnection.loadImage("logo_mobil.png");
        }
        if (XConnection.flagI) {
            // insert an extra menu entry (9) at position 1
            int[][] items = new int[2][mainMenuItems[0].length + 1];
            // Copies entries 1 onward one slot later, so a row {0,1,3,4,5,6} becomes
            // {0,9,1,3,4,5,6} once entry 1 is filled in below.
            for (int n = 1; n < mainMenuItems[0].length; n++) {
                items[0][n + 1] = mainMenuItems[0][n];
                items[1][n + 1] = mainMenuItems[1][n];
            }
            items[0][1] = items[1][1] = 9;
            items[0][0] = mainMenuItems[0][0];
            items[1][0] = mainMenuItems[1][0];
            mainMenuItems = items;
        }
        // Starts the frame loop at once, so every field run() reads must already be set.
        new Thread(this).start();
    }

    /**
     * Draws the backdrop bands for the size-specific exit image. On the first call it drops the
     * level objects and requests garbage collection before loading that image.
     */
    void drawExitBackground(Graphics g) {
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        if (screenWidth == 176) {
            g.setColor(0x282626);
            g.fillRect(0, 0, screenWidth, centerY - 61);
            g.setColor(0);
            g.fillRect(0, centerY + 61, screenWidth, screenHeight - centerY - 61);
        } else if (screenWidth == 360) {
            g.setColor(0x242222);
            g.fillRect(0, 0, screenWidth, 45);
            g.setColor(0x040404);
            g.fillRect(0, screenHeight - 45, screenWidth, 45);
        } else if (screenWidth != 320) {
            int stripe = 4;
            int stripeY = centerY - stripe;
            g.setColor(0x201F1F);
            g.fillRect(0, stripeY, screenWidth, stripe);
            int band = 25;
            int bandY = centerY - band;
            g.setColor(0x252323);
            g.fillRect(0, bandY, screenWidth, band);
            int edge = 8;
            int edgeY = centerY - edge;
            g.setColor(0x292727);
            g.fillRect(0, edgeY, screenWidth, edge);
            g.setColor(0x2C2A2A);
            g.fillRect(0, 0, screenWidth, edgeY);
            g.setColor(0);
            g.fillRect(0, centerY + 85, screenWidth, screenHeight - centerY - 85);
        }
        if (exitImage == null) {
            objects = null;
            System.gc();
            exitImage = XConnection.loadImageFromData("G/G_exit_img_" + screenWidth);
        }
        if (exitImage != null) {
            g.drawImage(exitImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Sizes the back buffer to whole tiles covering the screen plus one spare tile, and loads the
     * title images.
     */
    void loadImages() {
        bufferTiles = new short[(screenHeight + (tileSize - 1)) / tileSize + 1][(screenWidth + (tileSize - 1)) / tileSize + 1];
        backBuffer = Image.createImage(bufferTiles[0].length * tileSize, bufferTiles.length * tileSize);
        graphics = backBuffer.getGraphics();
        if (XConnection.flagI) {
            logoMenuImage = XConnection.loadImage("G/G_menu_" + screenWidth + ".png");
        }
        gameNameImage = XConnection.loadImage("gameName_" + screenWidth + ".png");
    }

    /**
     * Paints the static logo backdrop into the back buffer once; while the logo plays,
     * drawTitleScreen copies the buffer to the screen and animates sprites on top.
     */
    void drawLogoBackground(Graphics g) {
        g.setColor(0x5C5C5C);
        g.fillRect(0, 0, screenWidth, screenHeight / 2 - 104);
        g.setColor(0x050505);
        g.fillRect(0, screenHeight / 2 - 57, screenWidth, 114);
        g.setColor(0x111111);
        g.fillRect(0, screenHeight / 2 + 71, screenWidth, screenHeight / 2 - 71);
        g.setColor(0xFFFFFF);
        g.fillRect(screenWidth / 2 - 79, screenHeight / 2 - 23, 156, 41);
        g.setColor(0);
        g.drawRect(screenWidth / 2 - 79, screenHeight / 2 - 23, 52, 41);
        g.drawRect(screenWidth / 2 + 25, screenHeight / 2 - 23, 52, 41);
        leftLogoSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 0);
    }

    /**
     * Integer square root by Newton steps, stopping when two guesses differ by at most 1. For a =
     * 100: 26, then 14, then 10, then 10, giving 10. For a = 0 the first guess 1 gives 0. The
     * result can be one off from the exact floor.
     */
    public final int isqrt(int a) {
        int delta = 10;
        int root = (a / 2 + 2) / 2;
        while (delta > 1 || delta < -1) {
            int next = (root + a / root) / 2;
            delta = root - next;
            root = next;
        }
        return root;
    }

    /**
     * Loads in three parts that the title flow calls in order. Part 0 creates the back buffer,
     * font sheet, wipe steps and random source. Part 1 reads the saved record, help pages and
     * level grid layout. Part 2 builds the menu and UI sprites and the track point tables, then
     * sets initDone.
     */
    void loadResources(int part) {
        if (part < 1) {
            if (bufferTiles == null) {
                loadImages();
            }
            gameFontImage = XConnection.loadImageFromData("gameFontImg");
            wipeSteps = 8;
            wipeStepX = screenWidth / wipeSteps / 2;
            wipeStepY = screenHeight / wipeSteps / 2;
            random = new Random();
        } else if (part < 2) {
            highScores = new int[10][4];
            initials = new int[3];
            // Reads the first two ints of the record; a zero second value means nothing has been
            // saved yet.
            int[] record = XConnection.parseIntArray(XConnection.loadRecord("LANCHE2"), 2);
            musicVolume = 0;
            unlockedLevels = record[1];
            if (unlockedLevels == 0) {
                // no saved record yet: fill default ranking
                unlockedLevels = 2000;
                for (int i = 9; i >= 0; i--) {
                    highScores[i][0] = highScores[i][1] = highScores[i][2] = 53;
                    highScores[i][3] = unlockedLevels;
                    unlockedLevels += 2000;
                }
                unlockedLevels = 1;
                initials[0] = initials[1] = initials[2] = 53;
            } else {
                // The saved layout is 45 ints: 5 header values (the three initials sit at 2 to 4)
                // followed by 10 rows of 4, the same layout saveState writes.
                int[] saved = XConnection.parseIntArray(XConnection.loadRecord("LANCHE2"), 45);
                initials[0] = saved[2];
                initials[1] = saved[3];
                initials[2] = saved[4];
                int pos = 5;
                for (int i = 0; i < 10; i++) {
                    highScores[i][0] = saved[pos++];
                    highScores[i][1] = saved[pos++];
                    highScores[i][2] = saved[pos++];
                    highScores[i][3] = saved[pos++];
                }
            }
            initMusic(0);
            wrappedPages = new String[2][];
            // Total side margin subtracted from the width before wrapping; 240-wide screens use a
            // wider frame.
            int k = 42;
            if (screenWidth == 240) {
                k = 62;
            }
            if (screenWidth == 360) {
                helpTexts[0] = helpTexts[10];
                helpTexts[2] = helpTexts[11];
                helpTexts[3] = helpTexts[12];
            }
            wrappedPages[0] = XConnection.wrapText(helpTexts[0], screenWidth - k, 0, font);
            wrappedPages[1] = XConnection.wrapText(helpTexts[1], screenWidth - k, 0, font);
            columns = (screenWidth - 32) / 30;
            rowCount = (21 + columns - 1) / columns;
            // The grid area is the panel height minus 94 pixels of title band. On 176 by 208 with
            // 4 columns there are 6 rows needing 180 pixels but only 114, so 3 rows show and the
            // grid scrolls.
            if (rowCount * 30 > screenHeight - 64 - 30) {
                visibleRows = (screenHeight - 64 - 30) / 30;
            } else {
                visibleRows = rowCount;
            }
        } else {
            menuFontSprite = new AnimationPlayer(this, XConnection.loadImageFromData("menuFontImg"), XConnection.decodeShortMatrix("/menuData", 0)[0],
                    XConnection.decodeShortMatrix("/menuData", 1), (short[][]) null);
            actorSprite = new AnimationPlayer(this, gameFontImage, XConnection.decodeShortMatrix("/menuData", 2)[0],
                    XConnection.decodeShortMatrix("/menuData", 3), XConnection.decodeShortMatrix("/menuData", 4));
            // Masks every sequence entry to 0..255, so frame numbers stored as negative bytes
            // become the intended unsigned values.
            for (int i = actorSprite.sequences.length - 1; i >= 0; i--) {
                for (int j = actorSprite.sequences[i].length - 1; j >= 0; j--) {
                    actorSprite.sequences[i][j] &= 0xff;
                }
            }
            actorSprite.setSequence(16);
            // Shares the sheet and tables with actorSprite but plays its own sequence, so the UI
            // and the scroll arrows animate independently.
            uiSprite = new AnimationPlayer(this, gameFontImage, actorSprite.spriteCoords, actorSprite.frameData, actorSprite.sequences);
            uiSprite.setSequence(25);
            levelCells = XConnection.loadByteMatrix("/menuData", 5);
            tileCellMap = new short[240];
            short[] extraChars = XConnection.decodeShortMatrix("/menuData", 6)[0];
            // Codes 0 to 63 map to themselves; the codes listed in matrix 6 then take slots 64
            // onward.
            for (short k = 63; k >= 0; k--) {
                tileCellMap[k] = k;
            }
            for (short k = 0; k < extraChars.length; k++) {
                tileCellMap[extraChars[k]] = (short) (64 + k);
            }
            // Matrices 7 to 70 hold the point lists of the 64 track tiles; buildRotations below
            // needs them all loaded.
            rawTilePoints = new byte[64][][];
            for (int k = 0; k < rawTilePoints.length; k++) {
                rawTilePoints[k] = XConnection.loadByteMatrix("/menuData", 7 + k);
            }
            // 240-wide screens get two extra animated menu layers, read from the three matrices
            // after the tile points.
            if (screenWidth == 240) {
                menuBackSprite = new AnimationPlayer(this, null, XConnection.decodeShortMatrix("/menuData", 7 + rawTilePoints.length + 0)[0],
                        XConnection.decodeShortMatrix("/menuData", 7 + rawTilePoints.length + 1),
                        XConnection.decodeShortMatrix("/menuData", 7 + rawTilePoints.length + 2));
                menuFrontSprite = new AnimationPlayer(this, menuBackSprite.sheet, menuBackSprite.spriteCoords, menuBackSprite.frameData, menuBackSprite.sequences);
                menuFrontSprite.setSequence(1);
            }
            buildRotations();
            System.gc();
            initDone = true;
        }
    }

    /**
     * Releases the level's maps, path, sheets and objects, and resets mapIndex and loadedLevel so
     * the next loadLevel rebuilds everything; then it loads the menu images.
     */
    void loadMenuImages() {
        bgView = null;
        mapIndex = -1;
        loadedLevel = -1;
        cellPathStart = null;
        path = null;
        topLayer = null;
        baseLayer = null;
        trackImage = null;
        frameImages = null;
        objects = null;
        System.gc();
        backImage = XConnection.loadImageFromData("menu_back_0");
        bottomImage = XConnection.loadImage("menu_back_1_" + screenWidth + ".png");
        menuFontSprite.sheet = XConnection.loadImageFromData("menuFontImg");
        if (gameNameImage == null) {
            gameNameImage = XConnection.loadImage("gameName_" + screenWidth + ".png");
        }
        if (menuBackSprite != null) {
            menuBackSprite.sheet = menuFrontSprite.sheet = XConnection.loadImageFromData("menu_BackImg");
        }
    }

    /**
     * Drops the menu images. The menu font sheet is kept while mode is 0, since the title screen
     * still draws it.
     */
    void releaseImages() {
        if (mode != 0) {
            menuFontSprite.sheet = null;
        }
        if (menuBackSprite != null) {
            menuFrontSprite.sheet = null;
            menuBackSprite.sheet = null;
        }
        gameNameImage = null;
        bottomImage = null;
        backImage = null;
    }

    /**
     * Draws the background map twice, one map width apart, so the seam stays covered while the
     * offset scrolls. It also stores the offset for later redraws.
     */
    void drawBackLayer(Graphics g, int x) {
        backgroundOffset = x;
        bgView.scrollX = x;
        bgView.render(g, true);
        // draw the layer a second time, one layer width further
        bgView.scrollX += bgView.mapPixelWidth;
        bgView.render(g, true);
    }

    void drawMenuBackground(Graphics g) {
        // Without a menu background image the screen is cleared to black.
        if (backImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (screenWidth == 360) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFBE2FC);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // A 1-pixel-wide image marks a plain colour background instead of a scrolling picture.
        if (backImage.getWidth() == 1) {
            g.setColor(0x07A2FF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            // Scrolls left one pixel per paint and wraps by the image width. With width 100, an
            // offset of -101 becomes -(-99) - 100 = -1, and two or three copies fill the width.
            backScroll--;
            int w = backImage.getWidth();
            if (backScroll < -w) {
                backScroll = -(backScroll + 2) - w;
            }
            g.drawImage(backImage, backScroll, 0, 0);
            g.drawImage(backImage, backScroll + w, 0, 0);
            if (backScroll + 2 * w < screenWidth) {
                g.drawImage(backImage, backScroll + 2 * w, 0, 0);
            }
        }
        g.drawImage(bottomImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Runs the level load on a LevelLoader thread; updateLoading watches the loading flag to learn
     * when it has finished.
     */
    void startLoaderThread() {
        loaderThread = new LevelLoader(this);
        loaderThread.start();
    }

    void loadLevel() {
        // progress marker printed if loading fails
        int step = 0;
        try {
            loading = true;
            stopMusic();
            System.gc();
            // Releasing the held key clears throttle and key state, so the new attempt does not
            // start with a key still counted as down.
            keyReleased(heldKey);
            if (level < 1) {
                level = 1;
            }
            levelToLoad = level;
            step = 1;
            if (firstInit) {
                if (mode != 0) {
                    cpLogoImage = null;
                    spLogoImage = null;
                    mobileLogoImage = null;
                }
                System.gc();
                // One-time result panel layout. On 240 by 320: panelMax 208, tallyTop 88, spacing
                // (320 - 88 - 56 - 16 - 64) / 3 + 16 = 48, capped at 35, which re-centres tallyTop
                // to (320 - 156) / 2 + 28 = 110.
                panelMaxWidth = panelMaxHeight = (screenHeight > screenWidth ? screenWidth : screenHeight) - 32;
                tallyTop = (screenHeight - panelMaxHeight) / 2 + 32;
                tallySpacing = (screenHeight - tallyTop - (screenHeight - panelMaxHeight) / 2 - 16 - 64) / 3;
                tallySpacing += 16;
                if (tallySpacing > 35) {
                    tallySpacing = 35;
                    tallyTop = (screenHeight - (tallySpacing * 4 + 16) >> 1) + 28;
                }
                loadGameData();
                step = 11;
                int firstIndex = 0;
                int secondIndex = 0;
                for (int lv = levelData.length - 1; lv >= 0; lv--) {
                    int last = levelData[lv].length / 7 - 1;
                    for (int entry = last; entry >= 0; entry--) {
                        // For a type-11 record, finds another type-11 record with the same byte 6
                        // whose byte 5 is one lower, and copies that lower byte 5 into this
                        // record.
                        if (levelData[lv][entry * 7 + 0] == 11) {
                            for (int other = last; other >= 0; other--) {
                                if (levelData[lv][other * 7 + 0] == 11 && levelData[lv][entry * 7 + 6] == levelData[lv][other * 7 + 6]
                                        && levelData[lv][entry * 7 + 5] == levelData[lv][other * 7 + 5] + 1) {
                                    levelData[lv][entry * 7 + 5] = levelData[lv][other * 7 + 5];
                                    break;
                                }
                            }
                        }
                        // move empty entries towards the end of the list
                        for (int other = entry; other >= 0; other--) {
                            if (levelData[lv][other * 7 + 0] == 0 && levelData[lv][other * 7 + 1] == 0) {
                                for (int k = 0; k < 7; k++) {
                                    byte tmp = levelData[lv][other * 7 + k];
                                    levelData[lv][other * 7 + k] = levelData[lv][entry * 7 + k];
                                    levelData[lv][entry * 7 + k] = tmp;
                                }
                            }
                        }
                    }
                }
                int marker = 112;
                step = 113;
                if (screenWidth > 176) {
                    // The corner hit frames exist only above 176 pixels wide; loseRider starts the
                    // hit effect only there as well.
                    cornerSprite = new AnimationPlayer(this, XConnection.loadImageFromData("lightImg"), XConnection.decodeShortMatrix("/lightData", 0)[0],
                            XConnection.decodeShortMatrix("/lightData", 2), XConnection.decodeShortMatrix("/lightData", 3));
                }
                firstInit = false;
            }
            step = 2;
            // Per-attempt reset of speed, effects, result panel and tutorial state; this part runs
            // on every load, including a retry.
            exitImage = null;
            throttle = 0;
            currentIndex = 0;
            speed = 0;
            textIndex = 0;
            shakeY = 0;
            shakeX = 0;
            cornerSlide = 0;
            hitTick = 0;
            resultOpen = false;
            levelFailed = false;
            speedBurst = false;
            rideStarted = false;
            newHighScore = false;
            resultDrawn = false;
            brakeLesson = false;
            boxClosing = false;
            hitEffectOn = false;
            flyActive = false;
            // The accelerate lesson starts only on level 1.
            if (level == 1) {
                accelLesson = true;
            }
            shots = null;
            shotSprite = null;
            bombs = null;
            bombSprites = null;
            objects = null;
            int itemLimit = 21;
            step = 3;
            if (trackImage == null) {
                trackImage = XConnection.loadImageFromData("guiDaoImg");
            }
            // Levels cycle through four backgrounds: levels 1, 5, 9 and so on use map 0, and the
            // map is rebuilt only when it changes.
            int mapNo = (level - 1) % 4;
            if (mapNo != mapIndex || bgView == null) {
                bgView = null;
                System.gc();
                mapIndex = mapNo;
                bgView = new MapRenderer(XConnection.loadImageFromData("mapImg_" + mapIndex),
                        XConnection.decodeShortMatrix("/mapBack_" + mapIndex, 0), tileSize, tileSize, this);
            }
            step = 31;
            // Track layers and path are rebuilt only for a new level; a retry of the same level
            // keeps them.
            if (level != loadedLevel) {
                cellPathStart = null;
                path = null;
                topLayer = null;
                baseLayer = null;
                System.gc();
                loadedLevel = level;
                short[][] trackTiles = XConnection.decodeShortMatrix("/mapData_" + level, 0);
                step = 311;
                short[][] overlayTiles = XConnection.decodeShortMatrix("/mapData_" + level, 1);
                step = 312;
                baseLayer = new MapRenderer(trackImage, trackTiles, 16, 16, this);
                step = 313;
                topLayer = new MapRenderer(trackImage, overlayTiles, 16, 16, this);
                // The size difference between track and background maps gives the parallax range
                // that followPlayer uses.
                parallaxX = baseLayer.mapPixelWidth - bgView.mapPixelWidth;
                parallaxY = baseLayer.mapPixelHeight - bgView.mapPixelHeight;
                step = 314;
                computePath();
            }
            step = 315;
            int objectCount = levelData[level - 1].length / 7;
            // The 18 sheets are loaded once and kept across levels.
            if (frameImages == null) {
                frameImages = new Image[18];
                for (int n = 0; n < frameImages.length; n++) {
                    frameImages[n] = XConnection.loadImageFromData("gameImg" + n);
                }
            }
            step = 22;
            // The cart, its speed burst and its falling riders share sprite set 13, built once.
            if (playerSprite == null) {
                playerSprite = new AnimationPlayer(this, frameImages[13], spriteCoordTable[13], animFrames[13], sequenceTable[13]);
                burstSprite = new AnimationPlayer(this, frameImages[13], spriteCoordTable[13], animFrames[13], sequenceTable[13]);
                riderSprite = new AnimationPlayer(this, frameImages[13], spriteCoordTable[13], animFrames[13], sequenceTable[13]);
                riderSprite.setSequence(24);
                sparkSprites = new AnimationPlayer[10];
                for (int n = 0; n < sparkSprites.length; n++) {
                    sparkSprites[n] = new AnimationPlayer(this, frameImages[14], spriteCoordTable[14], animFrames[14], sequenceTable[14]);
                }
            }
            sparkSlots = new int[sparkSprites.length][3];
            step = 4;
            playerSprite.setSequence(9);
            timeLeft = timeLimit;
            riders = 3;
            // Each attempt starts at startIndex. followPlayer runs while loading is still true, so
            // the camera jumps straight to the cart.
            currentIndex = startIndex;
            step = 5;
            followPlayer();
            int objectFields = 6;
            step = 611;
            objects = new Npc[objectCount];
            // Each object is built from its 7-byte record.
            for (int n = 0; n < objectCount; n++) {
                objects[n] = new Npc(this, levelData[level - 1][n * 7 + 0], levelData[level - 1][n * 7 + 1],
                        levelData[level - 1][n * 7 + 2], levelData[level - 1][n * 7 + 3], levelData[level - 1][n * 7 + 4],
                        levelData[level - 1][n * 7 + 5], levelData[level - 1][n * 7 + 6]);
            }
            step = 7;
            if (objects != null) {
                for (int n = 0; n < objects.length; n++) {
                    if (objects[n] != null) {
                        if (objects[n].shape == 9) {
                            // A level with a shape-9 object gets a 64-row shot pool, drawn with
                            // that object's first part; the pool is left null otherwise.
                            if (shots == null) {
                                shots = new int[64][8];
                                for (int m = 0; m < shots.length; m++) {
                                    shots[m][0] = -1;
                                }
                                shotSprite = objects[n].parts[0];
                            }
                        } else if (objects[n].shape == 5 && bombs == null) {
                            bombs = new int[21][4];
                            for (int m = 0; m < bombs.length; m++) {
                                bombs[m][0] = -1;
                            }
                            bombSprites = new AnimationPlayer[bombs.length];
                            for (int m = 0; m < bombs.length; m++) {
                                bombSprites[m] = new AnimationPlayer(this, objects[n].parts[0].sheet, objects[n].parts[0].spriteCoords,
                                        objects[n].parts[0].frameData, objects[n].parts[0].sequences);
                                bombSprites[m].setSequence(2);
                            }
                        }
                    }
                }
            }
            step = 8;
            fallingRiders = new int[3][4];
            for (int n = 0; n < 3; n++) {
                fallingRiders[n][0] = -1;
            }
            step = 9;
            initMusic(1);
            System.gc();
            // Clearing this tells updateLoading that the level is ready.
            loading = false;
        } catch (Exception ex) {
            System.out.println("initGameErro=" + step);
            ex.printStackTrace();
        }
    }


	/**
	 * Reads four matrices per sprite set: sets 0 to 17 use matrices 4i to 4i + 3, so set 5 reads
	 * 20 to 23. Matrix 72 then holds the level object records.
	 */
	void loadGameData()
	{
		int noFiles = 18;
		spriteCoordTable = new short[noFiles][];
		frameBoxes = new short[noFiles][][];

		animFrames = new short[noFiles][][];
		sequenceTable = new short[noFiles][][];

		for (int i = 0; i < noFiles; i++)
		{
			spriteCoordTable[i] = XConnection.decodeShortMatrix("/gameData", i * 4)[0];
			short[] boxes = XConnection.decodeShortMatrix("/gameData", i * 4 + 1)[0];

			animFrames[i] = XConnection.decodeShortMatrix("/gameData", i * 4 + 2);
			sequenceTable[i] = XConnection.decodeShortMatrix("/gameData", i * 4 + 3);

			// Hit boxes per animation frame; checkHits looks them up by the frame a sequence is
			// showing.
			frameBoxes[i] = new short[animFrames[i].length][4];

			/* only the first 4 of every 8 values are kept */
			for (int j = animFrames[i].length - 1; j >= 0; j--)
			{
				frameBoxes[i][j][0] = boxes[j * 8 + 0];
				frameBoxes[i][j][1] = boxes[j * 8 + 1];
				frameBoxes[i][j][2] = boxes[j * 8 + 2];
				frameBoxes[i][j][3] = boxes[j * 8 + 3];
			}

			// Masks sequence entries to 0..255, as loadResources does for the menu sprites.
			for (int seq = sequenceTable[i].length - 1; seq >= 0; seq--)
				for (int j = sequenceTable[i][seq].length - 1; j >= 0; j--)
					sequenceTable[i][seq][j] = (short) (sequenceTable[i][seq][j] & 255);
		}

		levelData = XConnection.loadByteMatrix("/gameData", noFiles * 4 + 0);

	}

	/**
	 * Makes three mirrored copies of every tile that has points. Tiles form an 8 by 8 grid, and
	 * each copy goes to the mirrored grid spot in its own 64-entry block. Tile 1 (row 0, column 1)
	 * lands at 64 + 6 = 70, at 128 + 56 + 6 = 190 and at 192 + 56 + 1 = 249. Coordinates flip as
	 * 15 - v on 16-pixel tiles, and vertical flips negate the slope. Empty tiles stay null, which
	 * computePath treats as no track.
	 */
	void buildRotations()
	{
		int tileCount = rawTilePoints.length;
		tilePoints = new byte[tileCount * 4][][]; /* every goes with mirrored copies */

		int gridRows = 8;
		int gridCols = 8;
		for (int i = 0; i < tileCount; i++)
			if (rawTilePoints[i].length != 0 && rawTilePoints[i][0].length != 0)
			{
				/* as loaded */
				tilePoints[i] = rawTilePoints[i];

				/* mirrored in x */
				int mirrorX = tileCount + (i / gridCols * gridCols + (gridCols - 1 - i % gridCols));
				tilePoints[mirrorX] = new byte[tilePoints[i].length][3];
				for (int j = 0; j < tilePoints[i].length; j++)
				{
					tilePoints[mirrorX][j][0] = (byte) (15 - tilePoints[i][j][0]);
					tilePoints[mirrorX][j][1] = tilePoints[i][j][1];
					tilePoints[mirrorX][j][2] = tilePoints[i][j][2];
				}

				/* mirrored in x and y, direction reversed */
				int mirrorXY = tileCount * 2 + (gridRows - 1 - i / gridCols) * gridCols + (gridCols - 1 - i % gridCols);
				tilePoints[mirrorXY] = new byte[tilePoints[i].length][3];
				for (int j = 0; j < tilePoints[i].length; j++)
				{
					tilePoints[mirrorXY][j][0] = (byte) (15 - tilePoints[i][j][0]);
					tilePoints[mirrorXY][j][1] = (byte) (15 - tilePoints[i][j][1]);
					tilePoints[mirrorXY][j][2] = (byte) (tilePoints[i][j][2] * -1);
				}

				/* mirrored in y, direction reversed */
				int mirrorY = tileCount * 3 + (gridRows - 1 - i / gridCols) * gridCols + i % gridCols;
				tilePoints[mirrorY] = new byte[tilePoints[i].length][3];
				for (int j = 0; j < tilePoints[i].length; j++)
				{
					tilePoints[mirrorY][j][0] = tilePoints[i][j][0];
					tilePoints[mirrorY][j][1] = (byte) (15 - tilePoints[i][j][1]);
					tilePoints[mirrorY][j][2] = (byte) (tilePoints[i][j][2] * -1);
				}
			}
	}

	void computePath()
	{
		/* count the points of every tile on both layers */
		pathLength = 0;
		// Counting points first sizes path for the case where every tile is chained. If the chain
		// stops early, pathLength is cut back to the points actually used.
		for (int cellY = baseLayer.tileMap.length - 1; cellY >= 0; cellY--)
			for (int cellX = baseLayer.tileMap[0].length - 1; cellX >= 0; cellX--)
			{
				if (tilePoints[baseLayer.tileMap[cellY][cellX]] != null)
					pathLength += tilePoints[baseLayer.tileMap[cellY][cellX]].length;
				if (topLayer != null)
					if (tilePoints[topLayer.tileMap[cellY][cellX]] != null)
						pathLength += tilePoints[topLayer.tileMap[cellY][cellX]].length;
			}
		path = new short[pathLength][3];
		cellPathStart = new short[baseLayer.tileMap.length][baseLayer.tileMap[0].length];
		pathCount = 0;
		finishIndex = 0;
		startIndex = 0;

		/* start cell */

		pathCellX = levelCells[level - 1][4];
		pathCellY = levelCells[level - 1][5];
		short startTile = baseLayer.tileMap[pathCellY][pathCellX]; /* start tile */
		prevCellX = -1;
		prevCellY = -1;
		bestFromRoot = false;
		for (int i = 0; i < tilePoints[startTile].length; i++)
		{
			path[pathCount][0] = (short) (levelCells[level - 1][4] * 16 + tilePoints[startTile][i][0]);
			path[pathCount][1] = (short) (levelCells[level - 1][5] * 16 + tilePoints[startTile][i][1]);
			path[pathCount][2] = (short) (tilePoints[startTile][i][2]);
			pathCount++;
		}

		/* append the nearest neighbouring tile until no tile is left */

		while (pathCount < pathLength)
		{
			// Each step resets the search and tries the eight neighbours, first in the layer of
			// the previous pick and then in the other. A squared distance of 2 or less ends the
			// search at once.
			bestIndex = -1;
			bestDist = 1000000;
			searchNeighbors(bestFromRoot);
			searchNeighbors(!bestFromRoot);
			// With no neighbour left the chain ends here, and pathLength shrinks to the points
			// written.
			if (bestIndex == -1)
			{
				pathLength = pathCount;
				break;
			}

			// Remembers the cell just left so the next search cannot pick it again; only this one
			// cell is excluded.
			prevCellX = pathCellX;
			prevCellY = pathCellY;
			pathCellX = bestCellX;
			pathCellY = bestCellY;
			cellOriginX = pathCellX * 16;
			cellOriginY = pathCellY * 16;
			cellPathStart[pathCellY][pathCellX] = (short) pathCount;
			// A tile whose first point was nearest is copied forward. Otherwise it is copied from
			// its last point backward with each slope negated, so the sign always follows the
			// direction of travel.
			if (bestDirection == 1)
				for (int i = 0; i < bestLength; i++)
				{
					path[pathCount][0] = (short) (cellOriginX + tilePoints[bestIndex][i][0]);
					path[pathCount][1] = (short) (cellOriginY + tilePoints[bestIndex][i][1]);
					path[pathCount][2] = (short) (tilePoints[bestIndex][i][2]);
					pathCount++;
				}
			else
				for (int i = bestLength - 1; i >= 0; i--)
				{
					path[pathCount][0] = (short) (cellOriginX + tilePoints[bestIndex][i][0]);
					path[pathCount][1] = (short) (cellOriginY + tilePoints[bestIndex][i][1]);
					path[pathCount][2] = (short) (tilePoints[bestIndex][i][2] * -1);
					pathCount++;
				}
			// Forces the single point's slope to the sign of the point before it. After a positive
			// point a value of -2 becomes 2, and after zero or a negative value it becomes
			// non-positive.
			if (bestLength == 1) // 单块不要调转方向
			{
				if (path[pathCount - 2][2] > 0)
				{
					path[pathCount - 1][2] = (short) (path[pathCount - 1][2] > 0 ? path[pathCount - 1][2] : path[pathCount - 1][2] * -1);
				}
				else
				{
					path[pathCount - 1][2] = (short) (path[pathCount - 1][2] < 0 ? path[pathCount - 1][2] : path[pathCount - 1][2] * -1);
				}
			}

			// Records the index just past the start or finish cell's points. Reaching the start
			// cell at count 120 gives startIndex 112 after the shift of 8 below.
			if (pathCellX == levelCells[level - 1][0] && pathCellY == levelCells[level - 1][1])
			{
				startIndex = pathCount;
			}
			else if (pathCellX == levelCells[level - 1][2] && pathCellY == levelCells[level - 1][3])
			{
				finishIndex = pathCount;
			}
		}

		startIndex -= 8;
		finishIndex -= 8;
	}

	void searchNeighbors(boolean main)
	{
		// Tries the eight neighbours in a fixed order, always measured from the last path point,
		// and stops once a candidate is within squared distance 2.
		if (bestDist > 2)
			tryCandidate(pathCellX - 1, pathCellY - 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX - 1, pathCellY, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX - 1, pathCellY + 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX, pathCellY - 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX, pathCellY + 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX + 1, pathCellY - 1, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX + 1, pathCellY, pathCount - 1, main);
		if (bestDist > 2)
			tryCandidate(pathCellX + 1, pathCellY + 1, pathCount - 1, main);
	}

	void tryCandidate(int x, int y, int cmpLen, boolean main)
	{
		// Rejects cells outside the map and the cell the path just came from. main picks
		// baseLayer; false picks topLayer, or nothing when there is no top layer.
		if (x < 0 || x >= baseLayer.tileMap[0].length || y < 0 || y >= baseLayer.tileMap.length || (prevCellX == x && prevCellY == y))
			return;

		if (main)
			candidateTile = baseLayer.tileMap[y][x];
		else if (topLayer != null)
			candidateTile = topLayer.tileMap[y][x];
		else
			return;

		if (tilePoints[candidateTile] == null)
			return;

		evaluateEdge(x, y, candidateTile, cmpLen, main);
	}

	/* find the end points of tile drawing */

	void evaluateEdge(int cellX, int cellY, int tile, int pos, boolean fromRoot)
	{
		// Compares both end points of a tile with the last path point in map pixels (cell * 16 +
		// local point). From (33,20), a cell (2,1) tile whose first point is (1,4) gives
		// (33-1-32)² + (20-4-16)² = 0, an exact join, so the far end is not tested. A nearer far
		// end chooses reversed order.
		if (tilePoints[tile] == null)
			return;

		candidateLength = tilePoints[tile].length;
		if (candidateLength > 0)
		{
			candidateDist = (path[pos][0] - tilePoints[tile][0][0] - cellX * 16) * (path[pos][0] - tilePoints[tile][0][0] - cellX * 16) + (path[pos][1] - tilePoints[tile][0][1] - cellY * 16) * (path[pos][1] - tilePoints[tile][0][1] - cellY * 16);
			if (candidateDist < bestDist)
			{
				bestDist = candidateDist;
				bestIndex = tile;
				bestDirection = 1;
				bestCellX = cellX;bestCellY = cellY;
				bestLength = candidateLength;
				bestFromRoot = fromRoot;
			}
			if (candidateDist < 3)
				return;

			/* find the end points of another side */

			candidateDist = (path[pos][0] - tilePoints[tile][candidateLength - 1][0] - cellX * 16) * (path[pos][0] - tilePoints[tile][candidateLength - 1][0] - cellX * 16) + (path[pos][1] - tilePoints[tile][candidateLength - 1][1] - cellY * 16) * (path[pos][1] - tilePoints[tile][candidateLength - 1][1] - cellY * 16);
			if (candidateDist < bestDist)
			{
				bestDist = candidateDist;
				bestIndex = tile;
				bestDirection = -1;
				bestCellX = cellX;bestCellY = cellY;
				bestLength = candidateLength;
				bestFromRoot = fromRoot;
			}
		}
	}

	/* -------------------------------------------------------- */

	protected void paint(Graphics g)
	{
		/* remember when the first frame was painted */

		if (firstPaint)
		{
			firstPaintTime = System.currentTimeMillis();
			firstPaint = false;
		}

		// While wiping, the screen shows the frozen back buffer with black outlines every 2 pixels
		// from the edge inward to wipeX. At wipeX 120 that is 61 rectangles, enough to black out a
		// 240-wide screen. Otherwise the current mode draws itself.
		if (transitioning)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backBuffer, 0, 0, 0);
			g.setColor(0x0000000);
			for (int i = 0; i <= wipeX; i += 2)
				g.drawRect(i, i, screenWidth - i * 2, screenHeight - i * 2);
		}
		else
		{
			drawMode(g, mode);
		}

		// The paused overlay is drawn on top of any mode until the right soft key or a tap clears
		// hidden.
		if (hidden)
		{
			g.setFont(font);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffbb00);
			int w = font.stringWidth("点击屏幕继续") + 20;
			g.fillRoundRect((screenWidth - w) >> 1, (screenHeight - 80) >> 1, w, 80, 20, 20);
			g.setColor(0x0000000);
			g.fillRoundRect(((screenWidth - w) >> 1) + 1, ((screenHeight - 80) >> 1) + 1, w - 2, 80 - 2, 20, 20);
			g.setColor(0xffffff);
			g.drawString("游戏暂停中", screenWidth >> 1, (screenHeight >> 1) - 2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString("按右软键继续", screenWidth >> 1, (screenHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
		}

		// On the 204-tall screen the extra bottom row is drawn black.
		if (screenHeight == 204)
		{
			g.setClip(0, 0, 176, 205);
			g.setColor(0);
			g.drawLine(0, 204, 176, 204);
		}
		// A 360 layout on a canvas that is 320 wide or wider than 360 is covered with a notice and
		// the game is paused.
		if (screenWidth == 360 && (this.getWidth() == 320 || this.getWidth() > 360))
		{
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0xffffff);
			g.drawString("游戏不支持横屏", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
			if (!hidden)
			{
				hideNotify();
			}
		}
		else
		{
			int w = this.getWidth();

			int h;

			// On a canvas larger than the layout, the unused strips right of and below it are
			// filled grey.
			if (screenWidth < w)
			{
				g.setClip(0, 0, 360, 360);
				g.setColor(128, 128, 128);

				h = this.getHeight();

				g.fillRect(screenWidth, 0, w - screenWidth, h);
				g.fillRect(0, screenHeight, screenWidth, h - screenHeight);

				g.setFont(font);
			}
		}
	}

	/**
	 * Dispatches by mode: 0 title, 1 ranking, 2 level grid, 3 and 4 text pages, 5 pause menu, 6
	 * name entry, 7 loading, 8 ride, 9 ride with text box. The quit question overrides every mode.
	 */
	void drawMode(Graphics g, int mode)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		if (quitPrompt)
		{
			g.setColor(0x0000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString("确认退出", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		switch (mode)
		{
		case 0:
			try
			{
				drawTitleScreen(g);
			}
			catch (Exception e1)
			{
				System.out.println("drawErro");
			}
			break;
		case 1:
			drawRankingList(g);
			break;
		case 2:
			drawLevelSelect(g);
			break;
		case 3:
		case 4:
		{
			int textX = 16;
			if (screenWidth == 240)
				textX = 26;
			drawTextPanel(g, textX, 70, screenHeight - 80 - 40, 22, pageLines);
			break;
		}
		case 5:
			drawPauseMenu(g);
			break;
		case 6:
			drawNameEntry(g);
			break;
		case 7:
			drawLoadingScreen(g);
			break;
		case 8:
			paintScene(g);
			break;
		case 9:
			paintScene(g);
			drawTextBox(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws whichever title stage is active, checked in this order: demo ride, music question,
	 * animated logo screens, still logos, then the menu with its exit and more-games screens. The
	 * first call also starts the logo timer that updateMainMenu waits for.
	 */
	void drawTitleScreen(Graphics g)
	{
		if (!logoTimerStarted)
		{
			lastSwitchTime = System.currentTimeMillis();
			logoTimerStarted = true;
		}
		if (demoRide)
		{
			paintScene(g);
			return;
		}

		if (musicPrompt) /* ask if open music */
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Centres the logo image and the two text lines below it as one block.
			int h = musicLogoImage.getHeight() + 4 + lineHeight + 4 + lineHeight;
			h = (screenHeight - h) >> 1;
			g.drawImage(musicLogoImage, screenWidth >> 1, h, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString("是否开启音乐？", screenWidth >> 1, h + musicLogoImage.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
			if (initDone)
			{
				g.drawString("是", 2, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth - 2, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.setColor(0xff0000);
			g.drawString("( 关闭音乐可使游戏更流畅 )", screenWidth >> 1, h + musicLogoImage.getHeight() + 4 + lineHeight + 4, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		if (!logosDone && !logoPlaying)
		{
			if (showCpLogo)
				g.setColor(0x0);
			else
				g.setColor(0xffffff);
			g.fillRect(0, 0, 360, 360);
		}
		if (logoLoading || soundPrompt)
		{
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logoMenuImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			if (soundPrompt)
			{
				leftLogoSprite.paintFrame(g, 0, screenHeight, 27);
				leftLogoSprite.paintFrame(g, screenWidth, screenHeight, 28);
				leftLogoSprite.paintFrame(g, screenWidth >> 1, screenHeight - 37, 29);
				for (int i = 0; i < screenWidth; i += 7)
					leftLogoSprite.paintFrame(g, i, screenHeight - 28, 30);
			}
			return;
		}
		if (logoPlaying)
		{
			// The logo backdrop lives in the back buffer, so a screen paint copies it before the
			// three animated logo sprites are drawn.
			if (g != graphics)
			{
				g.drawImage(backBuffer, 0, 0, 0);
			}
			if (leftLogoSprite != null)
			{
				leftLogoSprite.paint(g, (screenWidth / 2) - 52, screenHeight >> 1);
				centerLogoSprite.paint(g, screenWidth >> 1, screenHeight >> 1);
				rightLogoSprite.paint(g, (screenWidth / 2) + 52, screenHeight >> 1);
			}
		}
		else if (showMobileLogo)
		{
			g.drawImage(mobileLogoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (showSpLogo)
		{
			g.drawImage(spLogoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (showCpLogo)
		{
			g.drawImage(cpLogoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (logosDone)
		{
			// Plain-text exit question, used when the connection asks for it instead of the sprite
			// version.
			if (exitPrompt && XConnection.plainExitPrompt)
			{
				g.setColor(0x0000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("确认退出", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			if (moreGamesShown)
			{
				drawExitBackground(g);
				g.setColor(0xffffff);
				g.drawString("更多精彩游戏", screenWidth >> 1, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("尽在游戏频道", screenWidth >> 1, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("wap.gamezone.example", screenWidth >> 1, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.BOTTOM);
				g.drawString("确定", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("退出", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}
			drawMenuBackground(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (menuShown && !XConnection.titleHidden)
			{
				if (screenWidth == 176)
					g.drawImage(gameNameImage, screenWidth >> 1, -13, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 208)
					g.drawImage(gameNameImage, screenWidth >> 1, -13, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 240)
					g.drawImage(gameNameImage, screenWidth >> 1, -13, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 320)
					g.drawImage(gameNameImage, screenWidth >> 1, -30, Graphics.TOP | Graphics.HCENTER);
				else if (screenWidth == 360)
					g.drawImage(gameNameImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
			}
			if (exitPrompt)
			{
				uiSprite.paintFrame(g, screenWidth >> 1, screenHeight - 20, 0 + 17 * 5);
				uiSprite.paintFrame(g, 2, screenHeight - 2, 0 + 17 * 6 + 14);
				uiSprite.paintFrame(g, screenWidth - 2, screenHeight - 2, 0 + 17 * 6 + 15);
			}
			else if (menuShown)
			{
				if (menuShown)
				{
					int w = 61;
					int h = 301;
					if (screenWidth == 240)
					{
						menuBackSprite.paint(g, w, h);
					}
					if (particleImages != null)
						drawParticles(g, 0);
					if (screenWidth == 240)
					{
						menuFrontSprite.paint(g, w, h);
					}
				}

				/* ease the scroll offset towards its target */
				if (menuY < menuTargetY)
				{
					menuY += (menuTargetY - menuY) / 2;
					if (menuY - menuTargetY >= -1 && menuY - menuTargetY <= 1)
						menuY = menuTargetY;
				}
				else if (menuY > menuTargetY)
				{
					menuY -= (menuY - menuTargetY) / 2;
					if (menuY - menuTargetY >= -1 && menuY - menuTargetY <= 1)
						menuY = menuTargetY;
				}

				clipY = menuTop - itemGap;
				clipHeight = visibleItems * itemHeight + (visibleItems + 1) * itemGap;

				int itemRow = (musicVolume == 0 ? 1 : 0);

				// While the list slides up toward its target, drawing starts one item earlier so
				// the item entering from above is visible. One item past the window is drawn too,
				// and the clip set above hides what overflows.
				for (int i = scrollIndex - (menuY > menuTargetY ? 1 : 0); i < visibleItems + scrollIndex + (1); i++)
				{
					if (i >= mainMenuItems[0].length)
					{
						break;
					}
					// Frame 8 is the item plate and frame 7 the highlight, drawn under the item's
					// own label frame.
					menuFontSprite.paintFrame(g, screenWidth >> 1, menuY + i * (itemGap + itemHeight) + 16, 8);
					if (i == selectedIndex && visibleItems > 1)
					{
						menuFontSprite.paintFrame(g, screenWidth >> 1, menuY + i * (itemGap + itemHeight) + 16, 7);
					}
					menuFontSprite.paintFrame(g, screenWidth >> 1, menuY + i * (itemGap + itemHeight) + 16, mainMenuItems[itemRow][i]);
				}

				clipY = 0;
				clipHeight = screenHeight;

				// Up and down arrows appear when items are hidden above or below; they bob 2
				// pixels, switching every two ticks.
				if (scrollIndex > 0)
					uiSprite.paintFrame(g, screenWidth >> 1, menuTop - itemGap - (animTick % 4 < 2 ? 1 : 0) * 2, 0 + 17 * 2 + 1);
				if (scrollIndex + visibleItems < mainMenuItems[0].length)
					uiSprite.paintFrame(g, screenWidth >> 1, menuTop + visibleItems * (itemGap + itemHeight) + (animTick % 4 < 2 ? 1 : 0) * 2, 0 + 17 * 2 + 2);
			}
			else
			{
				// Without the menu, a sound yes/no question fills the bottom band.
				g.setColor(0x0000000);
				g.fillRect(0, screenHeight - 52, screenWidth, 52);
				g.setColor(0xffffff);
				g.drawString("是", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString("是否开启音效？", screenWidth >> 1, screenHeight - 26, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/* ------------------------------------------------------------------------ */

	void loadParticles(int style)
	{
		// Reloads only when the style changes, and each change clears all 200 particles. Styles 0,
		// 2 and 3 load image sets; style 1 needs no images because fireworks are drawn as
		// rectangles and spark frames.
		if (style == currentStyle)
			return;

		particles = null;
		particles = new int[200][6];
		currentStyle = style;

		if (style == 0)
		{
			particleImages = new Image[2];
			halfWidths = new int[particleImages.length];
			halfHeights = new int[particleImages.length];
			for (int i = 0; i < particleImages.length; i++)
			{
				particleImages[i] = XConnection.loadImage("puGongYing_" + i + ".png");
				halfWidths[i] = particleImages[i].getWidth() >> 1;
				halfHeights[i] = particleImages[i].getHeight() >> 1;
			}
		}
		else if (style == 2)
		{
			particleImages = new Image[1];
			particleImages[0] = XConnection.loadImage("liuXing.png");
			halfWidths[0] = particleImages[0].getWidth() >> 1;
			halfHeights[0] = particleImages[0].getHeight() >> 1;
		}
		else if (style == 3)
		{
			particleImages = new Image[2];
			halfWidths = new int[particleImages.length];
			halfHeights = new int[particleImages.length];
			for (int i = 0; i < particleImages.length; i++)
			{
				particleImages[i] = XConnection.loadImage("xingYue_" + i + ".png");
				halfWidths[i] = particleImages[i].getWidth() >> 1;
				halfHeights[i] = particleImages[i].getHeight() >> 1;
			}
		}
	}


    /**
     * Styles 0, 2 and 3 move each particle by its velocity, free it once its image is fully off
     * screen, then spawn new ones: style 0 one every third tick, style 2 one every tick, style 3
     * six at one spot every eighth tick. Style 1 runs the fireworks.
     */
    void updateParticles(int style) {
        int i;
        switch (style) {

        case 0:
        case 2:
        case 3:
            for (i = 0; i < particles.length; ++i) {
                if (particles[i][0] == 1) {
                    //set new position
                    particles[i][1] += particles[i][3];
                    particles[i][2] += particles[i][4];

                    // disable once it has left the screen
                    if ((particles[i][1] + halfWidths[particles[i][5]] < 0)
                            || (particles[i][1] - halfWidths[particles[i][5]] > screenWidth)
                            || (particles[i][2] + halfHeights[particles[i][5]] < 0)
                            || (particles[i][2] - halfHeights[particles[i][5]] > screenHeight)) {
                        particles[i][0] = 0;
                    }
                }
            }
            // scatter particles
            switch (style)
            {
            case 0:
                if (animTick % 3 == 0) {
                    spawnParticle(style, 0);
                }
                break;
            case 2:
                spawnParticle(style, 0);
                break;
            case 3:
                if (animTick % 8 == 0) {
                    int areaHalf = screenWidth / 4;
                    // (nextInt() >>> 1) is never negative, so the modulo picks an x from w/4
                    // upward; on a 240 screen 60 + 0..179 gives 60..239.
                    int areaRandom = (random.nextInt() >>> 1) % (screenWidth * 3
                            / 4);
                    int area = areaHalf + areaRandom;
                    for (i = 0; i < 6; i++) {
                        spawnParticle(style, area);
                    }
                }
                break;
            } 
            break;
        case 1:
            // Every 15 ticks, 20 heads of one random colour kind (1 to 4) burst from a random x in
            // the middle half at a quarter of the height.
            if (animTick % 15 == 0 && (fireworksForced || !fireworksPaused)) {
                int x = (screenWidth >> 2) + (random.nextInt() >>> 1) % (screenWidth >> 1);
                int kind = 1 + (random.nextInt() >>> 1) % 4;
                for (int pass = 0; pass < 20; ++pass) {
                    spawnFireworkParticle(x, screenHeight >> 2, 0, kind);
                }
            }
            for (i = 0; i < particles.length; i++) {
                if (particles[i][0] != 0) {
                    // A head moves, gains 2 of downward speed per tick and leaves a trail particle
                    // at each new spot. It is freed past the sides or the bottom.
                    if (particles[i][1] == 0) {
                        // particles[i][2]:x  particles[i][3]:y
                        particles[i][2] += particles[i][4];
                        particles[i][3] += particles[i][5];
                        particles[i][5] += 2;
                        if (particles[i][2] < 0
                                || particles[i][2] > screenWidth
                                || particles[i][3] > screenHeight) {
                            particles[i][0] = 0;
                        } else {
                            spawnFireworkParticle(particles[i][2], particles[i][3], 1,
                                    particles[i][0]);
                        }
                    } else {
                        // particles[i][4] : live time
                        --particles[i][4];
                        if (particles[i][4] <= 0) {
                            // disable one
                            particles[i][0] = 0;
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Fills the first free slot and stops, so each call adds at most one particle; with all 200
     * busy it does nothing.
     */
    void spawnParticle(int style, int area) {
        int i;
        // find available particle  
        for (i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                particles[i][0] = 1;
                particles[i][5] = (random.nextInt() >>> 1) % particleImages.length;
                switch (style) {
                case 0:
                    // On 240-wide screens the fluff rises from a fixed spot, x 53..76 and y
                    // 276..290. On other widths it starts at the centre of the last visible menu
                    // item.
                    if (screenWidth == 240) {
                        particles[i][1] = 53 + (random.nextInt() >>> 1) % (77 - 53);
                        particles[i][2] = 276 + (random.nextInt() >>> 1)
                                % (291 - 276);
                    } else {
                        particles[i][1] = screenWidth / 2
                                + (random.nextInt() >>> 1) % 24;
                        particles[i][2] = menuTop
                                + visibleItems
                                * (itemGap + itemHeight)
                                - itemGap - itemHeight / 2;
                    }
                    // Drifts right 2..7 pixels and up 4..7 pixels per tick.
                    particles[i][3] = 2 + (random.nextInt() >>> 1) % 6;
                    particles[i][4] = -4 - (random.nextInt() >>> 1) % 4;
                    break;
                case 2:
                    // enter from the top or the right edge
                    if ((random.nextInt() >>> 1) % 2 == 0) {
                        particles[i][1] = 10 + (random.nextInt() >>> 1)
                                % (screenWidth - 10) + halfWidths[particles[i][5]];
                        particles[i][2] = -halfHeights[particles[i][5]];
                    } else {
                        particles[i][1] = screenWidth + halfWidths[particles[i][5]];
                        particles[i][2] = 10 + (random.nextInt() >>> 1)
                                % (screenHeight - 10) - halfHeights[particles[i][5]];
                    }
                    particles[i][4] = 10 + (random.nextInt() >>> 1) % 10;
                    particles[i][3] = -particles[i][4];
                    break;
                case 3:
                    // enter from the bottom
                    particles[i][1] = area;
                    particles[i][2] = screenHeight + halfHeights[particles[i][5]];
                    particles[i][4] = -6 - (random.nextInt() >>> 1) % 10;
                    particles[i][3] = random.nextInt() % 6;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Style 1 draws trail particles first as 2 by 2 palette squares, then the heads as spark
     * frames: first those with upward or no speed, then the falling ones. The animation frame
     * cycles 0, 1, 2 every 15 ticks.
     */
    void drawParticles(Graphics g, int style) {
        int i, color;

        switch (style) {
        case 0:
		
            for (i = 0; i < particles.length; i++) {
                if (particles[i][0] == 1) {
                    g.drawImage(particleImages[particles[i][5]], particles[i][1],
                            particles[i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;
         case 1:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF0000);
            int animIndex = animTick % 15 / 5;
			
            for (i = 0; i < particles.length; i++) {
                if (particles[i][0] != 0) {
                    if (particles[i][1] == 1) {
                        color = colorPalette[particles[i][5]][particles[i][4]];
                        g.setColor(color);
                        g.fillRect(particles[i][2] - 1, particles[i][3] - 1, 2, 2);
                    }
                }
            }

            for (i = 0; i < particles.length; i++) {
                if ((particles[i][0] == 0) || (particles[i][1] != 0)) {
                    continue;
                }
                if (particles[i][5] <= 0) {
                    sparkSprites[0].paintFrame(g, particles[i][2], particles[i][3],
                            animIndex);
                }
            }
			
            for (i = 0; i < particles.length; i++) {
                if ((particles[i][0] == 0) || (particles[i][1] != 0)) {
                    continue;
                }
                if (particles[i][5] > 0) {
                    sparkSprites[0].paintFrame(g, particles[i][2], particles[i][3],
                            animIndex);
                }
            }
            break;

        case 2:
            for (i = 0; i < particles.length; i++) {
                if (particles[i][0] == 1) {
					
                    g.drawImage(particleImages[particles[i][5]], particles[i][1],
                            particles[i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;
        case 3:
            for (i = 0; i < particles.length; i++) {
                if (particles[i][0] == 1) {
                    g.drawImage(particleImages[particles[i][5]], particles[i][1],
                            particles[i][2], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            break;
        }
    }

    /**
     * Draws the pause list centred vertically with a 23-pixel step. With 7 items on a 320-tall
     * screen the block is 7*15 + 6*8 = 153 high and the first item sits at 167/2 + 8 = 91. The
     * selector star jitters by a pixel each tick.
     */
    void drawPauseMenu(Graphics g) {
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
        int itemsHeight = 15 * menuItems[itemsIndex].length + itemsVMargin
                * (menuItems[itemsIndex].length - 1);
        int screenVMarginLess = screenHeight - itemsHeight;
        int top = screenVMarginLess >> 1;
        top += screenVMargin;
        int spaceY = 23;

        // draw menu items
        for (int j = 0; j < menuItems[itemsIndex].length; j++) {
            int y = top + j * (spaceY);
            // draw selector frame for current item
            if (j == selectedIndex) {
                uiSprite.paintFrame(g, (screenWidth >> 1) - 36 - animTick % 2,
                        y, 40);
            }
            // The sound entry shows frame 81 instead of 80 while the sound is off.
            if ((menuItems[itemsIndex][j] != 80) || (musicVolume != 0)) {
                uiSprite.paintFrame(g, screenWidth >> 1, y,
                        menuItems[itemsIndex][j]);
            } else {
                uiSprite.paintFrame(g, screenWidth >> 1, y, 81);
            }
        }
    }

    void drawTextPanel(Graphics g, int textX, int areaTop,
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
            if (textScrollY < areaTop) {
                // not scrolled top, draw up scroll pointer
                actorSprite.paintFrame(g, screenWidth >> 1, areaTop - 5, 35);
            }

            if (textScrollY != areaTop + areaHeight - text.length * lineHeight
                    - 10) {
                // not scrolled bottom, draw scroll down pointer
                actorSprite.paintFrame(g, screenWidth >> 1, areaTop
                        + areaHeight + 5, 36);
            }
            // update scroll y coordinate if need
            if (!hidden) {
                textScrollY += scrollStep;
                // check if reach top
                if (textScrollY >= areaTop) {
                    textScrollY = areaTop;
                } else if (textScrollY <= areaTop + areaHeight - text.length
                        * lineHeight - 10) {
                    // check if reach bottom
                    textScrollY = areaTop + areaHeight - text.length * lineHeight
                            - 10;
                }
            }
        }

        // for viewable text elements
        if (textScrollY < areaTop - lineHeight) {
            // the element should be at or bellow line one
            from = (areaTop - textScrollY) / lineHeight;
        }
        if ((textScrollY + text.length * lineHeight) > (areaTop + areaHeight)) {
            // last line that still reaches into the area
            to = (areaTop + areaHeight - textScrollY) / lineHeight;
        }

        // set clipping for draw text
        g.setClip(0, areaTop, screenWidth, areaHeight);
        g.setColor(0x000000);
        // update each group line and draw into draw area
        for (int j = from; j < to + 1; j++) {
            g.drawString(text[j], textX + 5, textScrollY + j * lineHeight + 5,
                    0);
        }

        // draw title and prompt info
        actorSprite.paintFrame(g, screenWidth >> 1, 0 + 32 + (areaTop - 32 >> 1), 80 + mode);

        actorSprite.paintFrame(g, screenWidth, screenHeight, 14);
    }

    /**
     * Name entry with three letter slots 25 pixels apart. Arrows above and below the selected slot
     * shift 2 pixels while up or down is held.
     */
    void drawNameEntry(Graphics g) {
        int j, x, y;

        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);

        uiSprite.paintFrame(g, screenWidth >> 1, 48, 2);

        // draw window shade
        g.setColor(0xAA3637);
        g.fillRoundRect((screenWidth >> 1) - 40, (screenHeight >> 1) - 8, 80,
                16, 8, 8);
        y = screenHeight >> 1;

        int offset = 0;
        int defaultLap = 25;
        if ((heldKey == XConnection.upKey) || (heldKey == KEY_NUM2)) {
            offset = -2;
        }
        uiSprite.paintFrame(g, (screenWidth >> 1) - defaultLap + defaultLap
                * initialIndex, y - 10 + offset, 35);
        offset = 0;
        if ((heldKey == XConnection.downKey) || (heldKey == KEY_NUM8)) {
            offset = 2;
        }
        uiSprite.paintFrame(g, (screenWidth >> 1) - defaultLap + defaultLap
                * initialIndex, y + 10 + offset, 36);

        clipY = (screenHeight >> 1) - 8;
        clipHeight = 16;
        for (j = 0; j < 3; j++) {
            x = (screenWidth >> 1) - 25 + 25 * j;
            // Rolling letter: after down, rollOffset starts at -16, so the new letter enters from
            // 16 pixels below as the previous one (frame minus one, 52 wrapping to 78) leaves
            // upward. The offset moves 8 pixels per paint, and the clip band keeps both inside the
            // 16-pixel window.
            if ((j == initialIndex) && (rollOffset != 0)) {
                int next = initials[j];
                if (rollOffset < 0) {
                    next--;
                    if (next == 52) {
                        next = 78;
                    }
                    uiSprite.paintFrame(g, x, y - rollOffset, initials[j]);
                    uiSprite.paintFrame(g, x, y - (16 + rollOffset), next);
                    rollOffset += 8;
                    if (rollOffset > 0) {
                        rollOffset = 0;
                    }
                } else {
                    next++;
                    if (next == 79) {
                        next = 53;
                    }
                    uiSprite.paintFrame(g, x, y - rollOffset, initials[j]);
                    uiSprite.paintFrame(g, x, y + 16 - rollOffset, next);
                    rollOffset -= 8;
                    if (rollOffset < 0) {
                        rollOffset = 0;
                    }
                }
            } else {
                uiSprite.paintFrame(g, x, y, initials[j]);
            }
        }

        clipY = 0;
        clipHeight = screenHeight;

        actorSprite.paintFrame(g, 0, screenHeight, 16);

        actorSprite.paintFrame(g, screenWidth, screenHeight, 14);
    }

    void drawRankingList(Graphics g) {
        int i, spareHeight;
        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);
        actorSprite.paintFrame(g, screenWidth, screenHeight, 14);

        // draw title
        int y = 48;
        uiSprite.paintFrame(g, screenWidth >> 1, y, 82);

        y += 10;

        // draw ranking list
        int itemOffset = 6;
        // Rows that fit below the title at a 21-pixel pitch, with the spare space split above and
        // below. On 240 by 320, (320 - 32 - 58) / 21 = 10 rows, so the whole table fits; on a
        // 208-tall screen 5 rows fit and the table pages.
        rowsPerPage = (screenHeight - 32 - y) / (15 + itemOffset);
        spareHeight = (screenHeight - 32 - y) - (rowsPerPage * 15 + (rowsPerPage - 1)
                * itemOffset);
        y += (spareHeight >> 1);
        itemOffset += 15;

        // and TOP 10 table
        for (i = -rankScroll; i < 10 && i < -rankScroll + rowsPerPage; i++) {
            if (i == highScoreRank) {
                g.setColor(0xEDC948);
            } else {
                g.setColor(0xAA3637);
            }
            g.fillRoundRect((screenWidth - 130) >> 1, y + (i + rankScroll)
                    * itemOffset, 130, 15, 6, 6);
            // The rank is drawn as two digits, for example 01, and the score is right-aligned so
            // it ends near centre + 65, at 9 pixels per digit.
            drawNumber(g, new StringBuffer().append((i + 1) / 10).append("").append((i + 1) % 10).toString(), (screenWidth >> 1) - 57, y + (i + rankScroll)
                    * itemOffset + 8);

            uiSprite.paintFrame(g, (screenWidth >> 1) - 36, y + (i + rankScroll) * itemOffset + 8,
                    highScores[i][0]);

            uiSprite.paintFrame(g, (screenWidth >> 1) - 36+11, y + (i + rankScroll) * itemOffset + 8,
                    highScores[i][1]);

            uiSprite.paintFrame(g, (screenWidth >> 1) - 36+22, y + (i + rankScroll) * itemOffset + 8,
                    highScores[i][2]);

            drawNumber(g, new StringBuffer().append("").append(highScores[i][3]).toString(), (screenWidth >> 1) + 65 - new StringBuffer().
                    append("").append(highScores[i][3]).toString().length() * 9, y + (i + rankScroll) * itemOffset + 8);
        }

        if (rowsPerPage < 10) {
            // add scroll up/down up indicator
            if (rankScroll != 0) {
                actorSprite.paintFrame(g, screenWidth >> 1, y, 35);
            }
            if (rowsPerPage - rankScroll < 10) {
                actorSprite.paintFrame(g, screenWidth >> 1, y + rowsPerPage * 15
                        + (rowsPerPage - 1) * (itemOffset - 15), 36);
            }
        }

        // Sparks run along the highlighted row only in screen paints, so they never get baked into
        // the back buffer.
        if ((g != graphics) && (highScoreRank != -1)) {
            for (int k = 0; k < sparkSlots.length; k++) {
                if (sparkSlots[k][2] == 1) {
                    sparkSprites[k].paint(g, sparkSlots[k][0], y + (highScoreRank + rankScroll)
                            * itemOffset + 8);
                }
            }
        }
    }

    /**
     * Pink panel with a 16-pixel checkerboard aligned to the screen grid, so adjacent panels
     * match. At x 16 and width 208, tile columns 1 to 13 cover 16..224. The double border is drawn
     * twice through clips that leave 7 pixels at each corner for the four corner frames.
     */
    void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        int endCol, endRow, startCol, startRow, row, col;

        g.setClip(x + 3, y + 3, w - 6, h - 6);
        g.setColor(0xF8BDC3);
        g.fillRect(x, y, w, h);

        // 16x16 checkerboard tiles covering the panel
        startCol = (x / 16);
        startRow = (y / 16);
        endCol = (w / 16) + startCol;
        endRow = (h / 16) + startRow;
        if ((x % 16) != 0) {
            endCol++;
        }
        if ((w % 16) != 0) {
            endCol++;
        }
        if ((y % 16) != 0) {
            endRow++;
        }
        if ((h % 16) != 0) {
            endRow++;
        }

        g.setColor(0xF7A7AF);
        for (row = startRow; row < endRow; row++) {
            for (col = startCol; col < endCol; col++) {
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

        actorSprite.paintFrame(g, x, y, 17);
        actorSprite.paintFrame(g, x + w, y, 18);
        actorSprite.paintFrame(g, x + w, y + h, 19);
        actorSprite.paintFrame(g, x, y + h, 20);
    }

    void drawLevelSelect(Graphics g) {
        // draw board background
        drawMenuBackground(g);
        drawFramedPanel(g, 16, 32, screenWidth - 32, screenHeight - 64);
	
        int i, j, levelIndex, levelNumber, visibleRow, hSpacePixel = 0, vSpacePixel, cellX, cellY, hSideSpacePixel,
                vSideSpacePixel;

        // Splits the free width into equal gaps. With 6 columns on a 240 screen, (208 - 144) / 7 =
        // 9, the first cell starts at (64 - 45) / 2 + 16 = 25, and cells sit 33 pixels apart.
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
		
        levelNumber = 0;
        for (i = -gridScroll; i < rowCount && i < -gridScroll + visibleRows; i++) {
            for (j = 0; j < columns; j++) {
                levelIndex = i * columns + j;
                visibleRow = i + gridScroll;

                // all elements are drawn
                if (levelIndex >= 21) {
                    break;
                }

                cellX = hSideSpacePixel + j * hSpacePixel;
                cellY = vSideSpacePixel + visibleRow * vSpacePixel;

                // highlight the selected cell
                if (levelIndex == levelCursor) {
                    g.setColor(0x660035);
                    g.fillRect(cellX + 2, cellY + 2, 20, 20);
                }

                actorSprite.paintFrame(g, cellX + 12, cellY + 12, 38);

                // Open levels show a two-digit number; locked ones show frame 28.
                if (levelIndex < unlockedLevels) {
                    levelNumber = levelIndex + 1;

					
                    drawNumber(g, new StringBuffer().append("").append(levelNumber / 10).toString(), cellX
                            + 12 - 5, cellY + 12);
                    drawNumber(g, new StringBuffer().append("").append(levelNumber
                            - (levelNumber / 10 * 10)).toString(), cellX + 12 + 4, cellY + 12);
                } else {
                    actorSprite.paintFrame(g, cellX + 12, cellY + 12, 28);
                }
            }
        }
		
        //set scroll pointer 35 up 36 down
        if (visibleRows < rowCount) {
            // add scroll up indicator
            if (gridScroll != 0) {
                actorSprite.paintFrame(g, screenWidth >> 1, 0
                        + vSideSpacePixel, 35);
            }

            if (visibleRows - gridScroll
                    < rowCount) {
                actorSprite.paintFrame(g, screenWidth >> 1, 0
                        + vSideSpacePixel + visibleRows * 24
                        + (visibleRows - 1) * (vSpacePixel - 24), 36);
            }
        }

        actorSprite.paintFrame(g, screenWidth >> 1, 32 + (vSideSpacePixel - 32 >> 1),
                4);

        actorSprite.paintFrame(g, 0, screenHeight, 16);

        actorSprite.paintFrame(g, screenWidth, screenHeight, 14);
    }

    /**
     * Draws each decimal digit as frame 43 + digit, 9 pixels apart. Other characters are skipped
     * but still take a position.
     */
    void drawNumber(Graphics g, String value, int x, int y) {
        int j, c;

        g.setClip(0, 0, screenWidth, screenHeight);
        for (j = 0; j < value.length(); j++) {
            c = value.charAt(j);
            if ((c > 47) && (c < 58)) {
                actorSprite.paintFrame(g, x + j * 9, y, c - 48 + 43);
            }
        }
    }

    void drawLoadingScreen(Graphics g) {
        int barY = screenHeight - 50;
        g.setColor(0);//black
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xFFFFFF);//white
		g.drawString("南瓜车的重力和惯性机制", screenWidth >> 1, screenHeight / 2 - lineHeight - 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("会很大地影响行驶速度。", screenWidth >> 1, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

        // progress bar
        g.setColor(0x555454);//dark gray
        g.drawRect(-1, barY, screenWidth + 1, 3);
        g.setColor(0x747373);
        g.drawLine(-1, barY + 1, screenWidth + 1, barY + 1);//center line
        g.setColor(0xB3B2B2);//mild gray
        g.drawLine(-1, barY + 2, screenWidth + 1, barY + 2);

        // The marker moves across the width as progress goes to 120. On a 240 screen, progress 60
        // puts it at 250 * 60 / 120 = 125.
        actorSprite.paintFrame(g, ((screenWidth + 10) * loadProgress) / 120, barY
                + 3, 37);
        uiSprite.paint(g, screenWidth >> 1, barY - 25);
    }


    /**
     * Draws the ride: background and track layers, back-layer objects, sparks, riders, the cart
     * and effects, then front objects and the HUD. With the result panel open it draws the panel
     * over the frozen back buffer instead.
     */
    void paintScene(Graphics graphics) {
        // A screen shake moves the layers, so the screen is cleared first to avoid leftover edges.
        if (shakeX != 0 || shakeY != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (resultOpen) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (graphics != this.graphics) {
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
            if (flyActive) {
                drawFlyingItem(graphics);
            }
            // Once the tally is complete it is baked into the back buffer, so only particles and
            // the trial note are drawn on top.
            if (resultDrawn) {
                drawOverlay(graphics);
                if (level >= goalStage && XConnection.isTrial) {
                    graphics.setColor(0xff0000);
                    graphics.drawString("试玩结束，正式版即将登陆。", screenWidth >> 1, 65, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("试玩结束，正式版即将登陆。", screenWidth / 2 + 1, 65, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                drawFramedPanel(graphics, (screenWidth - panelWidth) >> 1, (screenHeight - panelHeight) >> 1, panelWidth, panelHeight);
                clipX = ((screenWidth - panelWidth) >> 1) + 4;
                clipY = ((screenHeight - panelHeight) >> 1) + 4;
                clipWidth = panelWidth - 8;
                clipHeight = panelHeight - 8;
                // Finishing shows the four-row tally; a failure shows the retry and menu choices.
                if (currentIndex == finishIndex - 1) {
                    int y = tallyTop - 16;
                    uiSprite.paintFrame(graphics, screenWidth >> 1, y, 3);//自定义过关文字
                    y += 16;
                    graphics.setClip(((screenWidth - panelWidth) >> 1) + 4, ((screenHeight - panelHeight) >> 1) + 4, panelWidth - 8, panelHeight - 8);
                    graphics.setColor(0xaa3637);
                    graphics.fillRect((screenWidth >> 1) - 60, y, 120, 16);
                    graphics.fillRect((screenWidth >> 1) - 60, y + tallySpacing * 1, 120, 16);
                    graphics.fillRect((screenWidth >> 1) - 60, y + tallySpacing * 2, 120, 16);
                    graphics.fillRect((screenWidth >> 1) - 60, y + tallySpacing * 3, 120, 16);
                    y += 8;
                    // The row the sweep is on is clipped to the left of sweepX - 32, so it appears
                    // as the sparks pass; rows below sweepY are not drawn yet.
                    if (sweepY == y) {
                        clipX = 0;
                        clipY = 0;
                        clipWidth = sweepX - 32;
                        clipHeight = sweepY + 16;
                    }
                    uiSprite.paintFrame(graphics, (screenWidth >> 1) - 40, y, 5);//时间
                    uiSprite.paintFrame(graphics, (screenWidth >> 1) + 31, y, 30);
                    uiSprite.paintFrame(graphics, (screenWidth >> 1) + 41, y, 31);
                    drawNumber(graphics, "" + riders, (screenWidth >> 1) + 52, y);//用时

                    int step = 0;
                    y += tallySpacing;
                    if (sweepY >= y) {
                        if (sweepY == y) {
                            clipX = 0;
                            clipY = 0;
                            clipWidth = sweepX - 32;
                            clipHeight = sweepY + 16;
                        }
                        uiSprite.paintFrame(graphics, (screenWidth >> 1) - 40, y, 6);//评分
                        // Right-aligns the number: with 3 digits it starts at centre + 57 - 27 +
                        // 4, and the frame before it sits 14 pixels further left.
                        int x = (screenWidth >> 1) + 57 - 9 * ("" + timeLeft).length() + step + 4;
                        uiSprite.paintFrame(graphics, x - 14, y, 29);//乘号
                        drawNumber(graphics, "" + timeLeft, x, y);//次数
                    }
                    y += tallySpacing;

                    if (sweepY >= y) {
                        if (sweepY == y) {
                            clipX = 0;
                            clipY = 0;
                            clipWidth = sweepX - 32;
                            clipHeight = sweepY + 16;
                        }
                        uiSprite.paintFrame(graphics, (screenWidth >> 1) - 40, y, 7);//奖金
                        int x = (screenWidth >> 1) + 57 - 9 * ("" + riders * timeLeft).length() + step + 4;
                        uiSprite.paintFrame(graphics, x - 41, y, 29);
                        uiSprite.paintFrame(graphics, x - 31, y, 31);
                        uiSprite.paintFrame(graphics, x - 21, y, 30);
                        uiSprite.paintFrame(graphics, x - 11, y, 32);
                        drawNumber(graphics, "" + riders * timeLeft, x, y);
                    }
                    y += tallySpacing;
                    if (sweepY >= y) {
                        if (sweepY == y) {
                            clipX = 0;
                            clipY = 0;
                            clipWidth = sweepX - 32;
                            clipHeight = sweepY + 16 + tallySpacing;
                        }
                        uiSprite.paintFrame(graphics, (screenWidth >> 1) - 40, y, 8);//系数
                        int x = (screenWidth >> 1) + 57 - 9 * ("" + totalScore).length() + step + 4;
                        drawNumber(graphics, "" + totalScore, x, y);//系数值
                    }
                    clipX = 0;
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;

                    // Soft key hints: the left hint is left out when a new high score was set, and
                    // the right one appears only if another level follows.
                    if (resultDrawn) {
                        if (!newHighScore) {
                            uiSprite.paintFrame(graphics, 0, screenHeight, 15);//quan
                        }
                        if (level < goalStage) {
                            uiSprite.paintFrame(graphics, screenWidth, screenHeight, 13);
                        } else {
                            if (newHighScore) {
                                uiSprite.paintFrame(graphics, 0, screenHeight, 115);
                            }
                        }
                    }
                    drawOverlay(graphics);
                } else {
                    int y = (screenHeight >> 1) - 10;
                    int rowSpacing=20;
                    // With a new high score the choices move up a row, and a third choice plus a
                    // notice are drawn below.
                    if (newHighScore) {
                        y-=rowSpacing;
                        uiSprite.paintFrame(graphics, screenWidth >> 1, y+2*rowSpacing, 82);//youEnterHigh
                        graphics.setClip(((screenWidth - panelWidth) >> 1) + 4, ((screenHeight - panelHeight) >> 1) + 4, panelWidth - 8, panelHeight - 8);
                        XConnection.drawStyledString(graphics, "您已进入高分榜", 0xff0000, 0xffffff, screenWidth >> 1, y + 3*rowSpacing, Graphics.TOP | Graphics.HCENTER, 1);
                    }
                    uiSprite.paintFrame(graphics, screenWidth >> 1, y, 89);//Continue
                    uiSprite.paintFrame(graphics, screenWidth >> 1, y + rowSpacing, 86);//GiveUp
                    uiSprite.paintFrame(graphics, (screenWidth >> 1) - 36 - (animTick % 2), y + failChoice * rowSpacing, 40);//xing
                    clipX = 0;
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                }
                // Tally sparks are already in screen coordinates and are drawn only in screen
                // paints.
                if (graphics != this.graphics) {
                    for (int i = 0; i < sparkSlots.length; i++) {
                        if (sparkSlots[i][2] == 1) {
                            sparkSprites[i].paint(graphics, sparkSlots[i][0], sparkSlots[i][1]);
                        }
                    }
                }
                if (hitEffectOn) {
                    paintCorners(graphics);
                }
            }
            return;
        }
        // The background gets true when it is drawn into the back buffer and false when drawn to
        // the screen.
        if (graphics == this.graphics) {
            bgView.render(graphics, true);
        } else {
            bgView.render(graphics, false);
        }
        baseLayer.render(graphics, true);
        topLayer.render(graphics, true);
        // Shape 17 objects are drawn before the cart and all other shapes after it, so only shape
        // 17 appears behind it.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].shape == 17) {
                objects[i].paint(graphics);
            }
        }
        // Spark and rider positions are map coordinates, so the track scroll is added here.
        for (int i = 0; i < sparkSlots.length; i++) {
            if (sparkSlots[i][2] == 1) {
                sparkSprites[i].paint(graphics, sparkSlots[i][0] + baseLayer.scrollX, sparkSlots[i][1] + baseLayer.scrollY);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (fallingRiders[i][3] == 1) {
                riderSprite.advanceFrame();
                riderSprite.paint(graphics, fallingRiders[i][0] + baseLayer.scrollX, fallingRiders[i][1] + baseLayer.scrollY);
            }
        }
        playerSprite.paint(graphics, path[currentIndex][0] + baseLayer.scrollX, path[currentIndex][1] + baseLayer.scrollY + 1);//猫
        playerSprite.paintFrame(graphics, path[currentIndex][0] + baseLayer.scrollX, path[currentIndex][1] + baseLayer.scrollY + 1, 12);//尾巴
        // Level-1 tutorial hints 12 path points behind or ahead of the cart, with frame numbers
        // that differ on 360-wide screens.
        if (playerSprite.sequenceIndex < 6 && level == 1) {
            int offset = 12;
            if (currentIndex - offset >= 0 && brakeLesson) {
                if (screenWidth == 360) {
                    uiSprite.paintFrame(graphics, path[currentIndex - offset][0] + baseLayer.scrollX, path[currentIndex - offset][1] + baseLayer.scrollY + 1, 120);//自缠绕
                } else {
                    uiSprite.paintFrame(graphics, path[currentIndex - offset][0] + baseLayer.scrollX, path[currentIndex - offset][1] + baseLayer.scrollY + 1, 118);//自缠绕
                }
            }
            if (currentIndex + offset < path.length && accelLesson) {
                if (screenWidth == 360) {
                    uiSprite.paintFrame(graphics, path[currentIndex + offset][0] + baseLayer.scrollX, path[currentIndex + offset][1] + baseLayer.scrollY + 1, 121);//未链接
                } else {
                    uiSprite.paintFrame(graphics, path[currentIndex + offset][0] + baseLayer.scrollX, path[currentIndex + offset][1] + baseLayer.scrollY + 1, 119);//未链接
                }
            }
        }
        // The first paint in which the cart's sequence is below 6 starts the ride; until then the
        // centre arrow plays.
        if (!rideStarted) {
            if (playerSprite.sequenceIndex < 6) {
                rideStarted = true;
            }
            uiSprite.paint(graphics, screenWidth >> 1, screenHeight >> 1);//箭头
        }
        if (speedBurst) {
            burstSprite.paint(graphics, path[currentIndex][0] + baseLayer.scrollX, path[currentIndex][1] + baseLayer.scrollY);//球
        }
        if (bombs != null) {
            for (int i = 0; i < bombs.length; i++) {
                if (bombs[i][3] == 1) {
                    bombSprites[i].paint(graphics, bombs[i][0] + baseLayer.scrollX, bombs[i][1] + baseLayer.scrollY);
                }
            }
        }
        if (shots != null) {
            for (int i = 0; i < shots.length; i++) {
                if (shots[i][7] == 1) {
                    shotSprite.paintFrame(graphics, shots[i][0] + shots[i][2] + baseLayer.scrollX, shots[i][1] + shots[i][3] + baseLayer.scrollY, shots[i][6]);
                }
            }
        }

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].shape != 17) {
                objects[i].paint(graphics);
            }
        }
        // The HUD (time, riders, level) is hidden in mode 0, where the same scene runs as the
        // title demo.
        if (mode != 0) {
            uiSprite.paintFrame(graphics, 8, 9, 29);
            drawNumber(graphics, "" + timeLeft, 8 + 13, 9);
            uiSprite.paintFrame(graphics, screenWidth - 27, 9, 30);
            uiSprite.paintFrame(graphics, screenWidth - 17, 9, 31);
            drawNumber(graphics, "" + riders, screenWidth - 7, 9);
        }

        if (flyActive) {
            if (graphics != this.graphics) {
                drawFlyingItem(graphics);
            }
        }
        // After a failure the banner waits 10 ticks. At the finish it waits until the cart's
        // animation passes frame 10, and a different banner marks the end of the run.
        if (levelFailed) {
            if (finishTimer > 10) {
                uiSprite.paintFrame(graphics, screenWidth >> 1, screenHeight >> 1, 41);//daoda
            }
        } else {
            if (currentIndex == finishIndex - 1) {
                if (playerSprite.frameIndex > 10) {
                    if (level >= goalStage) {
                        uiSprite.paintFrame(graphics, screenWidth >> 1, screenHeight >> 1, 114);
                    } else {
                        uiSprite.paintFrame(graphics, screenWidth >> 1, screenHeight >> 1, 42);//guo
                    }
                    drawOverlay(graphics);
                }
            } else {
                if (mode != 0) {
                    uiSprite.paintFrame(graphics, 0, screenHeight, 15);//quan
                    uiSprite.paintFrame(graphics, screenWidth, screenHeight, 113);//Back
                }
            }
        }
        if (mode != 0) {
            drawNumber(graphics, "" + (level / 10) + "" + (level % 10), (screenWidth >> 1) - 14, 9);
            uiSprite.paintFrame(graphics, (screenWidth >> 1) + 9, 8, 112);//关
        }
        if (hitEffectOn) {
            paintCorners(graphics);
        }
        if (invincible) {
            graphics.setColor(0xff);
            graphics.drawString("无敌状态", screenWidth - 5, 5, Graphics.RIGHT | Graphics.TOP);
        }
        if (debugMode) {
            graphics.setColor(0xff0000);
            graphics.drawString("＃键转化为逐点调试模式", 5, 2, 0);
        }
        // Title demo framing: black bars 40 pixels high with squares every 15 pixels that slide
        // left a pixel per paint and wrap.
        if (mode == 0) {
            int bandHeight = 40;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, bandHeight);
            graphics.fillRect(0, screenHeight - bandHeight, screenWidth, bandHeight);
            graphics.setColor(0x333333);
            graphics.drawRect(-1, bandHeight, screenWidth + 2, screenHeight - bandHeight * 2);

            int size = 10;

            scrollOffset--;
            if (scrollOffset < -(size + size / 2)) {
                scrollOffset += size + size / 2;
            }
            int y = bandHeight - size >> 1;
            graphics.setColor(0x333333);
            for (int x = 0; x < screenWidth + size; x += size + size / 2) {
                graphics.fillRect(scrollOffset + x, y, size, size);
                graphics.fillRect(scrollOffset + x, screenHeight - bandHeight + y, size, size);
            }
            menuFontSprite.paintFrame(graphics, screenWidth - 28, screenHeight, 10);
        }
    }

    /**
     * Corner frames sit at cornerSlide - 110 from each corner: off screen at 0 and on the corners
     * at 110. Screens narrower than 240 push them 30 pixels further out.
     */
    void paintCorners(Graphics g) {
        int offset = cornerSlide - 110;
        if (screenWidth < 240) {
            offset -= 30;
        }
        cornerSprite.paintFrame(g, offset, offset, 0);
        cornerSprite.paintFrame(g, screenWidth - offset, offset, 1);
        cornerSprite.paintFrame(g, offset, screenHeight - offset, 2);
        cornerSprite.paintFrame(g, screenWidth - offset, screenHeight - offset, 3);
    }

    /**
     * Each call is one hit-effect tick. Ticks 0 to 3 shake the view 4 pixels along the diagonals.
     * The corners start sliding in on tick 4: 0, 25, 50, 75, then 67, 59, 90, 82, 74, 110. After
     * that they pull back 50 per tick, and when they are out the lost rider icon starts flying.
     */
    void updateHitAnimation() {
        int shakeAmount = 4;
        if (hitTick == 0) {
            shakeX = shakeAmount;
            shakeY = shakeAmount;
        } else if (hitTick == 1) {
            shakeX = -shakeAmount;
            shakeY = -shakeAmount;
        } else if (hitTick == 2) {
            shakeX = shakeAmount;
            shakeY = -shakeAmount;
        } else if (hitTick == 3) {
            shakeX = -shakeAmount;
            shakeY = shakeAmount;
        } else {
            shakeY = 0;
            shakeX = 0;
        }
        int slideTick = hitTick - 4;
        if (slideTick < 4) {
            cornerSlide = slideTick * 25;
        } else if (slideTick < 6) {
            cornerSlide = 75 - (slideTick - 3) * 8;
        } else if (slideTick == 6) {
            cornerSlide = 90;
        } else if (slideTick < 9) {
            cornerSlide = 90 - (slideTick - 6) * 8;
        } else if (slideTick == 9) {
            cornerSlide = 110;
        } else {
            cornerSlide -= 50;
            if (cornerSlide <= 0) {
                hitEffectOn = false;
                flyActive = true;
                flyFrame = 119;
                flyX = path[currentIndex][0] + baseLayer.scrollX;
                flyY = path[currentIndex][1] + 18 + baseLayer.scrollY;
                // The icon covers the distance to the top-right counter in 25 steps. From x 100 on
                // a 240 screen the step is (230 - 100) / 25 = 5.
                flyDx = (screenWidth - 10 - flyX) / 25;
                flyDy = (10 - flyY) / 25;
            }
        }
        hitTick++;
    }

    /**
     * Cycles frames 119 to 121 while moving. It stops past the right or top edge, or after a few
     * frames if both steps were 0.
     */
    void drawFlyingItem(Graphics g) {
        riderSprite.paintFrame(g, flyX, flyY, 119 + (flyFrame % 3));
        flyFrame++;
        flyX += flyDx;
        flyY += flyDy;
        if (flyX > screenWidth + 10 || flyY < -10 || (flyDx == 0 && flyDy == 0 && flyFrame > 122)) {
            flyActive = false;
        }
    }

    /**
     * Particles are drawn only in screen paints, never into the back buffer.
     */
    void drawOverlay(Graphics g) {
        if (g == graphics) {
            return;
        }
        drawParticles(g, currentStyle);
    }

    /**
     * Draws the text box centred horizontally with its current animated size. Types 1 and 2 add a
     * header picture, moving the text one line down, and lines are clipped to the box interior.
     */
    void drawTextBox(Graphics g) {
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
        int headerOffset = 0;
        if (dialogType == 1) {
            uiSprite.paintFrame(g, screenWidth >> 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 39);//戴逊镜猫猫
            if (screenWidth == 360) {
                uiSprite.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 14, 121);//课本
            } else {
                uiSprite.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 49);//课本
            }
            headerOffset = lineHeight;
        } else if (dialogType == 2) {
            uiSprite.paintFrame(g, screenWidth >> 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 39);//戴逊镜猫猫
            if (screenWidth == 360) {
                uiSprite.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 14, 120);//课本
            } else {
                uiSprite.paintFrame(g, (screenWidth >> 1) - 1, dialogCenterY - (boxTargetHeight >> 1) + 15, 47);//课本
            }
            headerOffset = lineHeight;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, dialogCenterY - (boxTargetHeight >> 1) + 8 + i * lineHeight + headerOffset, 0);
        }
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
    }

    /**
     * Frame loop until running is cleared. When hidden, updates and animation stop but painting
     * continues, which keeps the paused overlay on screen. After the loop it stops music, saves
     * the record, optionally opens the portal page and quits.
     */
    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            if (!hidden) {
                animTick++;
            }
            if (!hidden) {
                if (transitioning) {
                    updateTransition();
                } else {
                    // With a 360 layout on a canvas of another width nothing updates while paint
                    // shows its notice.
                    if (screenWidth == 360 && getWidth() != 360) {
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
                                    updateRankingSparks();
                                }
                                break;
                            case 7:
                                updateLoading();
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
            repaint();
            serviceRepaints();
            if (!hidden) {
                if (!transitioning) {
                    updateMusic();
                }
            }
            // Sleeps for whatever is left of the frame; during a wipe the frame is half as long.
            // At 80 ms with 30 ms of work it sleeps 50, or 10 during a wipe.
            long sleepTime = transitioning ? (frameDelay >> 1) - (System
                    .currentTimeMillis() - startTime) : frameDelay
                    - (System.currentTimeMillis() - startTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The portal request is made on this thread, with the music stopped first.
            if (portalRequested) {
                stopMusic();
                confirmDialog = false;
                portalRequested = false;
                try {
                    connection.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                } catch (Exception ignored) {
                }
            }
        }
        stopMusic();
        saveState();
        if (confirmDialog) {
            try {
                connection.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            } catch (Exception ignored) {
            }
        } else if (portalOnExit) {
            try {
                connection.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            } catch (Exception ignored) {
            }
        }
        connection.quit();
    }

    void updateTransition() {
        // Checks run before the tick count changes, so the mode switch happens on the tick after
        // the wipe fully closes, and the wipe ends on the tick after it has opened again. The
        // switch redraws the new mode into the back buffer while it is still hidden.
        if (wipeTick == wipeSteps && transitionClosing) {
            drawnTiles = null;
            // A switch to mode 0 depends on the title stage: finish the logo, leave the demo ride,
            // go on from the still logo, or show the menu and reset its cursor.
            if (nextMode == 0) {
                if (XConnection.quickResume && logoPlaying) {
                    logoPlaying = false;
                    logosDone = true;
                    menuShown = true;
                } else if (demoRide) {
                    musicLogoImage = null;
                    cpLogoImage = null;
                    spLogoImage = null;
                    mobileLogoImage = null;
                    loadMenuImages();
                    demoRide = false;
                    logosDone = true;
                    menuShown = true;
                } else if (showCpLogo) {
                    if (isFirstRun) {
                        musicPrompt = true;
                    } else {
                        logosDone = true;
                    }
                    showCpLogo = false;
                } else if (logosDone) {
                    if (backImage == null) {
                        loadMenuImages();
                    }
                    menuShown = true;
                    if (mode != 3 && mode != 4 && mode != 1) {
                        selectedIndex = 0;
                        actorSprite.setSequence(16);
                    }
                }
            } else if (nextMode == 7) {
                uiSprite.setSequence(24);//狸猫
            } else if (nextMode == 5) {
                if (mode != 3 && mode != 4 && mode != 1) {
                    selectedIndex = 0;
                }
            } else if (nextMode == 8) {
                // A retry from the ride or from pause item 1 reloads the level here; coming from
                // the loading screen the level is already loaded.
                if (mode == 8 || (mode == 5 && selectedIndex == 1)) {
                    level = levelToLoad;
                    loadLevel();
                }
                // Aligns the background with the track scroll. With parallaxX 200, a 1000-wide
                // track, a 240 screen and mapScrollX -380: -380 + 76000 / 760 = -280.
                bgView.scrollX = mapScrollX - (mapScrollX * parallaxX) / (baseLayer.mapPixelWidth - screenWidth);
                uiSprite.setSequence(25);//小丑狸猫
            }
            needsMapRedraw = true;
            // Back from the pause menu to a completed tally: the scene and then the full result
            // panel are baked into the back buffer before the hints are added.
            if (resultDrawn && nextMode == 8 && mode == 5) {
                needsMapRedraw = false;
                drawBackLayer(graphics, backgroundOffset);
                resultOpen = false;
                resultDrawn = false;
                drawMode(graphics, nextMode);
                resultOpen = true;
                drawMode(graphics, nextMode);
                resultDrawn = true;
                mode = nextMode;
                if (!newHighScore) {
                    uiSprite.paintFrame(graphics, 0, screenHeight, 15);//quan
                }
                if (level < goalStage) {
                    uiSprite.paintFrame(graphics, screenWidth, screenHeight, 13);
                } else {
                    if (newHighScore) {
                        uiSprite.paintFrame(graphics, 0, screenHeight, 115);
                    }
                }
            } else {
                mode = nextMode;
                drawMode(graphics, nextMode);
            }

            quitPrompt = false;
            transitionClosing = false;
        } else if (wipeTick == wipeSteps * 2) {
            transitioning = false;
            animTick = 0;
            if (needsMapRedraw) {
                try {
                    if (bgView != null) {
                        drawBackLayer(graphics, backgroundOffset);
                    }
                } catch (Exception e) {
                    System.out.println("aaaaaaaa");
                }
            }
        }
        // The wipe moves one step per tick, inward while closing and outward while opening.
        if (transitionClosing) {
            if (wipeTick < wipeSteps) {
                wipeTick++;
                wipeX += wipeStepX;
                wipeY += wipeStepY;
            }
        } else {
            if (wipeTick < wipeSteps * 2) {
                wipeTick++;
                wipeX -= wipeStepX;
                wipeY -= wipeStepY;
            }
        }
    }


    /**
     * Advances the title flow one tick: it waits for the first paint, loads everything behind the
     * music question, drives the demo ride with a held accelerate key, steps through the logos on
     * a timer, and then animates the menu and its particles.
     */
    void updateMainMenu() {
        int step = 0;
        try {
            if (!logoTimerStarted) {
                return;
            }
            if (musicPrompt) {
                // The random source is created by part 0, so this loads all parts and demo level 5
                // only once.
                if (loading && random == null) {
                    loadResources(0);
                    loadResources(1);
                    loadResources(2);
                    level = 5;
                    loadLevel();
                }
                return;
            }
            step = 1;
            if (demoRide) {
                updateGame();
                handleGameKey(KEY_NUM6);
                return;
            }
            step = 2;
            if (XConnection.flagI) {
                // The first tick of this stage loads the logo data, its sound and all resources,
                // then paints the logo backdrop into the back buffer.
                if (logoLoading) {
                    if (!initDone) {
                        leftLogoSprite = new AnimationPlayer(this, XConnection.loadImageFromData("G/G_logo_img"), XConnection.decodeShortMatrix("/G/G_logo_data", 0)[0], XConnection.decodeShortMatrix("/G/G_logo_data", 2), XConnection.decodeShortMatrix("/G/G_logo_data", 3));
                        centerLogoSprite = new AnimationPlayer(this, leftLogoSprite.sheet, leftLogoSprite.spriteCoords, leftLogoSprite.frameData, leftLogoSprite.sequences);
                        rightLogoSprite = new AnimationPlayer(this, leftLogoSprite.sheet, leftLogoSprite.spriteCoords, leftLogoSprite.frameData, leftLogoSprite.sequences);
                        centerLogoSprite.setSequence(9);
                        try {
                            logoSoundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/G/G_sound.amr"), "audio/amr");
                            logoSoundPlayer.realize();
                            ((VolumeControl)logoSoundPlayer.getControl("VolumeControl")).setLevel(60);
                            logoSoundPlayer.prefetch();
                        } catch (Exception ex) {
                            System.out.println("初始化LOGO声音错误");
                        }
                        loadResources(0);
                        loadResources(1);
                        loadResources(2);
                        drawLogoBackground(graphics);
                    }
                    // After the delay, setScreen moves on to the sound question instead of
                    // starting a wipe.
                    if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && initDone) {
                        setScreen(mode);
                        lastSwitchTime = System.currentTimeMillis();
                    }
                } else if (logoPlaying) {
                    leftLogoSprite.advanceFrame();
                    centerLogoSprite.advanceFrame();
                    rightLogoSprite.advanceFrame();
                    int base = 10;
                    // animTick is reset when the sound question is answered, so this choreography
                    // counts ticks from that key press. During it frames run every 10 ms, and at
                    // tick 90 the normal rate returns and the logo is freed.
                    if (animTick == base + 1) {
                        frameDelay = 10;
                        centerLogoSprite.setSequence(2);
                    } else if (animTick == base + 6) {
                        centerLogoSprite.setSequence(1);
                    } else if (animTick == base + 11) {
                        rightLogoSprite.setSequence(1);
                    } else if (animTick == base + 17) {
                        leftLogoSprite.setSequence(1);
                    } else if (animTick == base + 19) {
                        centerLogoSprite.setSequence(3);
                    } else if (animTick == base + 25) {
                        leftLogoSprite.setSequence(5);
                        centerLogoSprite.setSequence(4);
                    } else if (animTick == base + 31) {
                        leftLogoSprite.setSequence(6);
                        rightLogoSprite.setSequence(7);
                    } else if (animTick == base + 34) {
                        rightLogoSprite.setSequence(8);
                    } else if (animTick >= base + 80) {
                        frameDelay = 80;
                        drawMode(graphics, mode);
                        rightLogoSprite = null;
                        centerLogoSprite = null;
                        leftLogoSprite = null;
                        logoMenuImage = null;
                        level = 5;
                        loadLevel();
                        gameNameImage = XConnection.loadImage("gameName_" + screenWidth + ".png");
                        setScreen(mode);
                    }
                }
            }
            step = 3;
            // Each still logo stays up for at least logoDelayMs, and the next stage's data loads
            // during the wait.
            if (showMobileLogo) {
                if (spLogoImage == null) {
                    loadResources(0);
                    spLogoImage = XConnection.loadImage("logo_sp.png");
                }
                if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && spLogoImage != null) {
                    showMobileLogo = false;
                    showSpLogo = true;
                    lastSwitchTime = System.currentTimeMillis();
                }
            } else if (showSpLogo) {
                if (cpLogoImage == null) {
                    loadResources(1);
                    cpLogoImage = XConnection.loadImageFromData("logo_cp_" + screenWidth);
                }
                if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && cpLogoImage != null) {
                    showSpLogo = false;
                    showCpLogo = true;
                    lastSwitchTime = System.currentTimeMillis();
                }
            } else if (showCpLogo) {
                // On first run the demo level and music logo load here, and the switch waits for
                // loading to finish.
                if (isFirstRun) {
                    if (loading) {
                        musicLogoImage = XConnection.loadImageFromData("musicLogoImg");
                        loadResources(2);
                        level = 5;
                        loadLevel();
                    }
                    if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && !loading) {
                        setScreen(0);
                    }
                } else {
                    if (!initDone) {
                        loadResources(2);
                    }
                    if (System.currentTimeMillis() - lastSwitchTime > logoDelayMs && initDone) {
                        setScreen(0);
                    }
                }
            } else {
                step = 4;
                scrollBackground();
                step = 5;
                loadParticles(0);
                step = 6;
                updateParticles(0);
                step = 7;
                if (menuBackSprite != null) {
                    menuBackSprite.advanceFrame();
                    menuFrontSprite.advanceFrame();
                }
                step = 8;
                if (menuShown) {
                    actorSprite.advanceFrame();
                    // A pending left or right input is applied only once the current title sprite
                    // sequence has finished.
                    if ((keyLeft || keyRight) && actorSprite.finished) {
                        if (keyLeft) {
                            actorSprite.setSequence(sequenceLinks[frame + (musicVolume == 0 ? 6 : 0)][0]);
                        } else {
                            actorSprite.setSequence(sequenceLinks[frame + (musicVolume == 0 ? 6 : 0)][4]);
                        }
                        keyRight = false;
                        keyLeft = false;
                    }
                } else {
                    uiSprite.advanceFrame();
                }
            }
        } catch (Exception ex) {
            System.out.println("runMainMenuErro=" + step);
        }
    }

    /**
     * Leaving the music question starts the demo ride, and flagI logo stages advance in place;
     * both happen without a wipe. Any other request starts a wipe toward the given mode, first
     * painting the current mode into the back buffer so the wipe covers a still frame.
     */
    void setScreen(int screen) {
        try {
            if (musicPrompt) {
                loadParticles(0);
                musicPrompt = false;
                demoRide = true;
            } else if (XConnection.flagI && (logoLoading || soundPrompt || logoPlaying)) {
                if (logoLoading) {
                    logoLoading = false;
                    soundPrompt = true;
                } else if (soundPrompt) {
                    soundPrompt = false;
                    logoPlaying = true;
                } else {
                    if (logoSoundPlayer != null) {
                        logoSoundPlayer.close();
                        logoSoundPlayer = null;
                    }
                    System.gc();
                    logoPlaying = false;
                    loadParticles(0);
                    demoRide = true;
                }
            } else {
                wipeY = 0;
                wipeX = 0;
                wipeTick = 0;
                transitioning = true;
                transitionClosing = true;
                nextMode = screen;
                if (bgView != null) {
                    backgroundWrap = bgView.mapPixelWidth;
                }
                drawMode(graphics, mode);
            }
        } catch (Exception ex) {
            System.out.println("setScreenAction");
        }
    }

    /**
     * The bar creeps by 1 per tick while loading and jumps by 10 afterwards, so it fills at most
     * 12 ticks after the load ends and then wipes to the ride.
     */
    void updateLoading() {
        uiSprite.advanceFrame();
        if (loaderThread == null) {
            startLoaderThread();
        }
        if (loading) {
            loadProgress = loadProgress + 1;
        } else {
            loadProgress = loadProgress + 10;
        }
        if (loadProgress > 120) {
            loadProgress = 120;
        }
        if (!loading && loadProgress >= 120) {
            setScreen(8);
            loaderThread = null;
        }
        System.gc();
    }

    /**
     * Scrolls the background 2 pixels per tick, wrapping by one map width.
     */
    void scrollBackground() {
        backgroundOffset -= 2;
        if (backgroundOffset <= -backgroundWrap) {
            backgroundOffset = backgroundOffset + backgroundWrap;
        }
    }

    /**
     * Sweeps sparks along this run's row with an accelerating step: from 32 with step 2 it goes to
     * 37, 45, 56. It frees each spark when its animation ends.
     */
    void updateRankingSparks() {
        if (highScoreRank == -1) {
            return;
        }
        if (sweepX < screenWidth - 32) {
            spawnSpark(sweepX, sweepY);
            sweepStep += 3;
            sweepX += sweepStep;
        }
        for (int idx = 0; idx < sparkSlots.length; idx++) {
            if (sparkSlots[idx][2] == 1) {
                if (sparkSprites[idx].finished) {
                    sparkSlots[idx][2] = 0;
                } else {
                    sparkSprites[idx].advanceFrame();
                }
            }
        }
    }

    /**
     * Grows the box by half the remaining size, at least 8, until it reaches full width and its
     * target height; 16 wide to 240 goes 128, 184, 212, 226, 234, 240. Closing shrinks it the same
     * way to 16 by 16, then returns to mode 8, and box 9 also starts the next level. The ride
     * keeps updating underneath.
     */
    void updateBoxSize() {
        if (boxClosing) {
            if (boxWidth > 16) {
                int delta = boxWidth - 16 >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxWidth -= delta;
                if (boxWidth <= 16) {
                    boxWidth = 16;
                }
            }
            if (boxHeight > 16) {
                int delta = boxHeight - 16 >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxHeight -= delta;
                if (boxHeight <= 16) {
                    boxHeight = 16;
                }
            }
            if (boxWidth == 16 && boxHeight == 16) {
                mode = 8;
                if (textIndex == 9) {
                    startNextLevel();
                }
            }
        } else {
            if (boxWidth < screenWidth) {
                int delta = screenWidth - boxWidth >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxWidth += delta;
                if (boxWidth >= screenWidth) {
                    boxWidth = screenWidth;
                }
            }
            if (boxHeight < boxTargetHeight) {
                int delta = boxTargetHeight - boxHeight >> 1;
                if (delta < 8) {
                    delta = 8;
                }
                boxHeight += delta;
                if (boxHeight >= boxTargetHeight) {
                    boxHeight = boxTargetHeight;
                }
            }
        }
        updateGame();
    }

    /**
     * Opens a text box from helpTexts: the leading digit gives the type and the rest is wrapped to
     * the width minus 16. If the accelerate lesson is on and a box is still closing, that lesson
     * ends and the brake lesson begins.
     */
    void showTextBox(int index, int side) {
        textIndex = index;
        brakeLesson = false;
        if (accelLesson && boxClosing) {
            brakeLesson = true;
            accelLesson = false;
        }
        boxClosing = false;
        dialogType = helpTexts[index].charAt(0) - '0';
        lines = XConnection.wrapText(helpTexts[index].substring(1), screenWidth - 16, 0, font);
        boxTargetHeight = lines.length * lineHeight + 16;
        if (dialogType != 0) {
            boxTargetHeight += lineHeight;
        }
        boxHeight = 16;
        boxWidth = 16;
        // Side 0 places the box's top 16 pixels from the top of the screen; any other side places
        // its bottom 17 pixels above the bottom.
        if (side == 0) {
            dialogCenterY = (boxTargetHeight >> 1) + 16;
        } else {
            dialogCenterY = screenHeight - (boxTargetHeight >> 1) - 17;
        }
        mode = 9;
    }

    void updateGame() {
        if (hitEffectOn) {
            updateHitAnimation();
        }
        // After a failure or at the finish, ride physics stop and only the result panel, sweep and
        // particles update.
        if (levelFailed || currentIndex == finishIndex - 1) {
            if (levelFailed && finishTimer < 20) {
                finishTimer++;
                if (finishTimer == 20) {
                    drawMode(graphics, mode);
                    failChoice = 0;
                    panelWidth = 16;
                    panelHeight = 16;
                    panelMaxWidth = (screenHeight > screenWidth ? screenWidth : screenHeight) - 32;
                    panelMaxHeight = panelMaxWidth >> 1;
                    if (screenWidth == 176) {
                        panelMaxHeight += 20;
                    }
                    resultOpen = true;
                    panelGrowing = true;
                    // A failure with a total at least the tenth score records it and makes the
                    // panel 40 pixels taller for the extra choice.
                    if (totalScore >= highScores[9][3]) {
                        panelMaxHeight += 40;
                        saveHighScore();
                    }
                }
            } else if (levelFailed || finishTimer == 20) {
                if (panelGrowing) {
                    if (panelWidth < panelMaxWidth) {
                        // Grows by half the remaining size, at least 16, then bounces back to 16
                        // under the maximum. For a 208 maximum: 112, 160, 184, 200, 208, then 200,
                        // 196, 194, 192.
                        panelWidth += panelMaxWidth - panelWidth >> 1 < 16 ? 16 : panelMaxWidth - panelWidth >> 1;
                        if (panelWidth > panelMaxWidth) {
                            panelWidth = panelMaxWidth;
                        }
                    }
                    if (panelHeight < panelMaxHeight) {
                        panelHeight += panelMaxHeight - panelHeight >> 1 < 16 ? 16 : panelMaxHeight - panelHeight >> 1;
                        if (panelHeight > panelMaxHeight) {
                            panelHeight = panelMaxHeight;
                        }
                    }
                    if (panelWidth == panelMaxWidth && panelHeight == panelMaxHeight) {
                        panelGrowing = false;
                    }
                } else {
                    if (panelWidth > panelMaxWidth - 16) {
                        panelWidth -= panelWidth - panelMaxWidth + 16 >> 1 < 2 ? 2 : panelWidth - panelMaxWidth + 16 >> 1;
                        if (panelWidth < panelMaxWidth - 16) {
                            panelWidth = panelMaxWidth - 16;
                        }
                    }
                    if (panelHeight > panelMaxHeight - 16) {
                        panelHeight -= panelHeight - panelMaxHeight + 16 >> 1 < 2 ? 2 : panelHeight - panelMaxHeight + 16 >> 1;
                        if (panelHeight < panelMaxHeight - 16) {
                            panelHeight = panelMaxHeight - 16;
                        }
                    }
                    if (panelWidth == panelMaxWidth - 16 && panelHeight == panelMaxHeight - 16) {
                        // The sweep crosses a tally row with growing steps, then moves to the next
                        // row. After the fourth row the finished tally and hints are baked into
                        // the back buffer.
                        if (currentIndex == finishIndex - 1 && !resultDrawn) {
                            spawnSpark(sweepX, sweepY);
                            sweepStep += 3;
                            sweepX += sweepStep;
                            if (sweepX >= (screenWidth >> 1) + (panelMaxWidth - 16 >> 1)) {
                                sweepX = (screenWidth >> 1) - (panelMaxWidth - 16 >> 1);
                                sweepY += tallySpacing;
                                sweepStep = 2;
                                if (sweepY > tallyTop + tallySpacing * 3 + 8) {
                                    drawMode(graphics, 8);
                                    if (!newHighScore) {
                                        uiSprite.paintFrame(graphics, 0, screenHeight, 15);
                                    }
                                    if (level < goalStage) {
                                        uiSprite.paintFrame(graphics, screenWidth, screenHeight, 13);
                                    } else if (newHighScore) {
                                        uiSprite.paintFrame(graphics, 0, screenHeight, 115);
                                    }
                                    resultDrawn = true;
                                }
                            }
                        }
                        for (int idx = 0; idx < sparkSlots.length; idx++) {
                            if (sparkSlots[idx][2] == 1) {
                                if (sparkSprites[idx].finished) {
                                    sparkSlots[idx][2] = 0;
                                } else {
                                    sparkSprites[idx].advanceFrame();
                                }
                            }
                        }
                    }
                }
                updateParticles(currentStyle);
                return;
            }
        }
        // The timer runs only after the start and stops at the finish or a failure; one unit is 10
        // ticks, about 0.8 s at 80 ms per frame.
        if (!rideStarted) {
            uiSprite.advanceFrame();
        } else if (currentIndex != finishIndex - 1 && !levelFailed && timeLeft > 0) {
            if (animTick % 10 == 0) {
                timeLeft--;
            }
        }
        if (!debugMode) {
            updatePlayerAnimation();
            int prevPos = currentIndex;
            if (!levelFailed && mode != 9) {
                // The shift rounds toward minus infinity, so speeds 1 to 3 do not move the cart
                // while -1 to -3 move it back one point.
                currentIndex += speed >> 2;
            }
            int prevSpeed = speed;
            // Clamped at startIndex when rolling back. At the finish it stops and plays the finish
            // animation for the riders left, from one of two sets chosen by levelCells byte 6.
            if (currentIndex <= startIndex && speed < 0) {
                currentIndex = startIndex;
                speed = 0;
                throttle = 0;
            } else if (currentIndex >= finishIndex - 1 && speed > 0) {
                currentIndex = finishIndex - 1;
                speed = 0;
                throttle = 0;
                finishTimer = 0;
                if (riders > 0 && playerSprite.sequenceIndex < 6) {
                    if (levelCells[level - 1][6] == 1) {
                        playerSprite.setSequence(13 + riders - 1);
                    } else {
                        playerSprite.setSequence(10 + riders - 1);
                    }
                }
            }
            if (throttle != 0) {
                // Accelerating on level or rising track with slope: below 20 in magnitude speed
                // changes by 1; above that the slope is added but speed stays at least 20 in
                // magnitude.
                if (path[prevPos][1] >= path[currentIndex][1] && path[currentIndex][2] != 0 && speed * throttle >= 0) {
                    if (speed > -20 && speed < 20) {
                        speed += throttle > 0 ? 1 : -1;
                    } else {
                        speed += path[prevPos][2];
                        if (speed > -20 && speed < 20) {
                            speed = speed > 0 ? 20 : -20;
                        }
                    }
                } else if (speed == 0) {
                    // From rest the throttle pushes twice as hard as usual, plus the slope.
                    speed += path[prevPos][2] + (throttle << 1);
                } else if (speed * throttle > 0) {
                    speed += path[prevPos][2] + (throttle >> 1);
                } else if (speed * throttle < 0) {
                    // Braking against motion sparks at 24 or more. If speed crosses zero it is
                    // capped at 8 in the new direction: 30 braked with -4 on flat track gives 22.
                    if (speed >= 24 || speed <= -24) {
                        spawnSpark(path[prevPos][0], path[prevPos][1]);
                    }
                    speed += path[prevPos][2] + (throttle << 1);
                    if (speed * throttle >= 0) {
                        if (speed > 8) {
                            speed = 8;
                        } else if (speed < -8) {
                            speed = -8;
                        }
                    }
                }
            } else {
                // With no key the slope alone changes speed, and friction below then pulls it
                // toward zero.
                speed += path[prevPos][2];
            }
            // Friction without throttle: 1 per tick on flat points, and 1 every other tick on
            // sloped ones.
            if (speed != 0) {
                if (throttle == 0) {
                    if (path[prevPos][2] == 0) {
                        if (throttle == 0) {
                            speed = speed > 0 ? speed - 1 : speed + 1;
                        }
                    } else if (animTick % 2 == 0) {
                        speed = speed > 0 ? speed - 1 : speed + 1;
                    }
                }
            }
            // The cap of 48 means at most 12 path points per tick.
            if (speed > 48) {
                speed = 48;
            } else if (speed < -48) {
                speed = -48;
            }
            // A burst starts when speed first passes 40 while moving down the screen, facing the
            // direction of travel, and ends with its animation or when speed falls under 40.
            if (speed < 40 && speed > -40) {
                speedBurst = false;
            } else if (prevSpeed <= 40 && prevSpeed >= -40 && path[currentIndex][1] > path[prevPos][1] && !speedBurst) {
                speedBurst = true;
                if (path[prevPos][0] > path[currentIndex][0]) {
                    burstSprite.setSequence(6);
                } else {
                    burstSprite.setSequence(7);
                }
            }
            if (speedBurst) {
                burstSprite.advanceFrame();
                if (burstSprite.finished) {
                    speedBurst = false;
                }
            }
        }
        // Collisions run before objects update, so hits use the positions drawn last frame.
        checkHits();
        if (objects != null) {
            for (int idx = 0; idx < objects.length; idx++) {
                if (objects[idx] != null) {
                    objects[idx].update();
                }
            }
        }
        for (int idx = 0; idx < sparkSlots.length; idx++) {
            if (sparkSlots[idx][2] == 1) {
                if (sparkSprites[idx].finished) {
                    sparkSlots[idx][2] = 0;
                } else {
                    sparkSprites[idx].advanceFrame();
                }
            }
        }
        // Lost riders fall with gravity 1 per tick and are freed 10 pixels below the map; the
        // on-screen flag controls drawing.
        for (int idx = 0; idx < 3; idx++) {
            if (fallingRiders[idx][0] != -1) {
                fallingRiders[idx][1] += fallingRiders[idx][2];
                fallingRiders[idx][2]++;
                if (fallingRiders[idx][1] > baseLayer.mapPixelHeight + 10) {
                    fallingRiders[idx][0] = -1;
                    fallingRiders[idx][3] = 0;
                }
                if (fallingRiders[idx][0] != -1) {
                    // marks whether the item is on screen
                    if (rectsOverlap(fallingRiders[idx][0] + baseLayer.scrollX - 2, fallingRiders[idx][1] + baseLayer.scrollY - 3, fallingRiders[idx][0] + baseLayer.scrollX + 2,
                            fallingRiders[idx][1] + baseLayer.scrollY + 5, 0, 0, screenWidth, screenHeight)) {
                        fallingRiders[idx][3] = 1;
                    } else {
                        fallingRiders[idx][3] = 0;
                    }
                }
            }
        }
        if (shots != null) {
            for (int idx = 0; idx < shots.length; idx++) {
                if (shots[idx][0] != -1) {
                    shots[idx][2] += shots[idx][4];// x
                    shots[idx][3] += shots[idx][5];// y
                    // Shots are freed beyond 200 pixels from their origin, 200² = 40000, and only
                    // on-screen shots can hit.
                    if (shots[idx][2] * shots[idx][2] + shots[idx][3] * shots[idx][3] > 40000) {
                        shots[idx][0] = -1;
                    }
                    if (shots[idx][0] != -1 && rectsOverlap(frameBoxes[9][shots[idx][6]][0] + shots[idx][0] + shots[idx][2] + baseLayer.scrollX,
                            frameBoxes[9][shots[idx][6]][1] + shots[idx][1] + shots[idx][3] + baseLayer.scrollY,
                            frameBoxes[9][shots[idx][6]][2] + shots[idx][0] + shots[idx][2] + baseLayer.scrollX,
                            frameBoxes[9][shots[idx][6]][3] + shots[idx][1] + shots[idx][3] + baseLayer.scrollY, 0, 0, screenWidth, screenHeight)) {
                        shots[idx][7] = 1;
                        // Hits count only while the cart's sequence is below 3. The cart is two
                        // boxes: (x-4, y-4)..(x+3, y+10) and (x-10, y+11)..(x+10, y+24) around its
                        // path point.
                        if (playerSprite.sequenceIndex < 3) {
                            if (rectsOverlap(frameBoxes[9][shots[idx][6]][0] + shots[idx][0] + shots[idx][2],
                                    frameBoxes[9][shots[idx][6]][1] + shots[idx][1] + shots[idx][3], frameBoxes[9][shots[idx][6]][2] + shots[idx][0] + shots[idx][2],
                                    frameBoxes[9][shots[idx][6]][3] + shots[idx][1] + shots[idx][3], path[currentIndex][0] - 4, path[currentIndex][1] - 4, path[currentIndex][0] + 3,
                                    path[currentIndex][1] + 10)
                                    || rectsOverlap(frameBoxes[9][shots[idx][6]][0] + shots[idx][0] + shots[idx][2],
                                            frameBoxes[9][shots[idx][6]][1] + shots[idx][1] + shots[idx][3],
                                            frameBoxes[9][shots[idx][6]][2] + shots[idx][0] + shots[idx][2],
                                            frameBoxes[9][shots[idx][6]][3] + shots[idx][1] + shots[idx][3], path[currentIndex][0] - 10, path[currentIndex][1] + 11,
                                            path[currentIndex][0] + 10, path[currentIndex][1] + 24)) {
                                loseRider();
                            }
                        }
                    } else {
                        shots[idx][7] = 0;
                    }
                }
            }
        }
        if (bombs != null) {
            for (int idx = 0; idx < bombs.length; idx++) {
                if (bombs[idx][0] != -1) {
                    bombs[idx][1] += bombs[idx][2] >> 1;
                    bombs[idx][2]++;
                    if (bombs[idx][1] > baseLayer.mapPixelHeight + 10) {
                        bombs[idx][0] = -1;
                        bombs[idx][3] = 0;
                    }
                    if (bombs[idx][0] != -1) {
                        bombSprites[idx].advanceFrame();
                        // A frame index of -1 is read as frame 0 when looking up the hit box.
                        int frameIdx = bombSprites[idx].frameIndex == -1 ? 0 : bombSprites[idx].frameIndex;
                        if (rectsOverlap(frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][0] + bombs[idx][0] + baseLayer.scrollX,
                                frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][1] + bombs[idx][1] + baseLayer.scrollY,
                                frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][2] + bombs[idx][0] + baseLayer.scrollX,
                                frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][3] + bombs[idx][1] + baseLayer.scrollY, 0, 0, screenWidth, screenHeight)) {
                            bombs[idx][3] = 1;
                            if (playerSprite.sequenceIndex < 3) {
                                if (rectsOverlap(frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][0] + bombs[idx][0],
                                        frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][1] + bombs[idx][1],
                                        frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][2] + bombs[idx][0],
                                        frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][3] + bombs[idx][1], path[currentIndex][0] - 4, path[currentIndex][1] - 4,
                                        path[currentIndex][0] + 3, path[currentIndex][1] + 10)
                                        || rectsOverlap(frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][0] + bombs[idx][0],
                                                frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][1] + bombs[idx][1],
                                                frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][2] + bombs[idx][0],
                                                frameBoxes[5][bombSprites[idx].sequences[bombSprites[idx].sequenceIndex][frameIdx]][3] + bombs[idx][1], path[currentIndex][0] - 10, path[currentIndex][1] + 11,
                                                path[currentIndex][0] + 10, path[currentIndex][1] + 24)) {
                                    loseRider();
                                }
                            }
                        } else {
                            bombs[idx][3] = 0;
                        }
                    }
                }
            }
        }
        followPlayer();
        if (mode == 8) {
            // Level-1 lessons: the text box appears while the cart sits at the start point.
            if (level == 1 && rideStarted) {
                if (accelLesson) {
                    if (currentIndex == startIndex) {
                        showTextBox(2, 0);
                    }
                } else if (currentIndex == startIndex && brakeLesson) {
                    showTextBox(4, 0);
                }
            }
        }
        // At the finish the particle style follows the riders left (0 to 3). The demo ride instead
        // returns to the menu.
        if (currentIndex == finishIndex - 1) {
            loadParticles(riders);
            if (demoRide) {
                setScreen(0);
            } else {
                updateParticles(currentStyle);
            }
        }
    }

    /**
     * Writes this run's initials and total into its row, row 9 if it has none, then exchange-sorts
     * the table by score descending while following that row. It saves the record and pages the
     * ranking to that row: 5 rows per page and rank 7 give rankScroll -5.
     */
    void saveHighScore() {
        newHighScore = true;
        int counter = 0;
        if (highScoreRank == -1) {
            highScoreRank = 9;
        }
        highScores[highScoreRank][0] = initials[0];
        highScores[highScoreRank][1] = initials[1];
        highScores[highScoreRank][2] = initials[2];
        highScores[highScoreRank][3] = totalScore;
        // sort the table by score, descending, tracking the new entry's row
        for (int row = 0; row < 10; row++) {
            for (int col = 9; col > row; col--) {
                if (highScores[col][3] > highScores[row][3]) {
                    if (col == highScoreRank) {
                        highScoreRank = row;
                    }
                    int tmpFirst = highScores[row][0];
                    highScores[row][0] = highScores[col][0];
                    highScores[col][0] = tmpFirst;
                    int tmpSecond = highScores[row][1];
                    highScores[row][1] = highScores[col][1];
                    highScores[col][1] = tmpSecond;
                    int tmpThird = highScores[row][2];
                    highScores[row][2] = highScores[col][2];
                    highScores[col][2] = tmpThird;
                    int tmpScore = highScores[row][3];
                    highScores[row][3] = highScores[col][3];
                    highScores[col][3] = tmpScore;
                }
            }
        }
        saveState();
        rowsPerPage = (screenHeight - 32 - 58) / (15 + 6);
        rankScroll = -(highScoreRank / rowsPerPage * rowsPerPage);
    }

    /**
     * Plays the cart animation and chains sequences when one finishes. Hit sequences 3 to 5 lead
     * to riding ones, 9 leads to 2, and finish sequences 10 to 15 change to a resting pose and
     * complete the level.
     */
    void updatePlayerAnimation() {
        playerSprite.advanceFrame();
        if (playerSprite.finished) {
            switch (playerSprite.sequenceIndex) {
                case 3:
                    playerSprite.setSequence(8);
                    break;
                case 4:
                    playerSprite.setSequence(0);
                    break;
                case 5:
                    playerSprite.setSequence(1);
                    break;
                case 9:
                    playerSprite.setSequence(2);
                    break;
                case 10:
                    playerSprite.setSequence(21);
                    completeLevel();
                    break;
                case 11:
                    playerSprite.setSequence(22);
                    completeLevel();
                    break;
                case 12:
                    playerSprite.setSequence(23);
                    completeLevel();
                    break;
                case 13:
                    playerSprite.setSequence(18);
                    completeLevel();
                    break;
                case 14:
                    playerSprite.setSequence(19);
                    completeLevel();
                    break;
                case 15:
                    playerSprite.setSequence(20);
                    completeLevel();
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * 碰撞检测
     */
    void checkHits() {
        // In a sequence above 2 (hit, finish and the like) only level-1 gates of shape 16 are
        // tested, and they only stop the cart. Otherwise every object is tested against the cart's
        // two boxes, and most shapes cost a rider.
        if (this.playerSprite.sequenceIndex > 2) {
            if (this.objects == null || this.level != 1) {
                return;
            }
            for (int gateIdx = 0; gateIdx < this.objects.length; gateIdx++) {
                if (this.objects[gateIdx].shape == 16) {
                    for (int gatePart = 0; gatePart < 4; gatePart++) {
                        if (this.objects[gateIdx].parts[gatePart] != null && this.objects[gateIdx].visible[gatePart]) {
                            // The first part of shape 7 has its right edge moved 15 pixels inward.
                            int gateTrim = 0;
                            if (this.objects[gateIdx].shape == 7 && gatePart == 0) {
                                gateTrim = -15;
                            }
                            short gateLeft = this.frameBoxes[this.objects[gateIdx].shape][this.objects[gateIdx].parts[gatePart].sequences[this.objects[gateIdx].parts[gatePart].sequenceIndex][this.objects[gateIdx].parts[gatePart].frameIndex == -1 ? 0 : this.objects[gateIdx].parts[gatePart].frameIndex]][0];
                            short gateTop = this.frameBoxes[this.objects[gateIdx].shape][this.objects[gateIdx].parts[gatePart].sequences[this.objects[gateIdx].parts[gatePart].sequenceIndex][this.objects[gateIdx].parts[gatePart].frameIndex == -1 ? 0 : this.objects[gateIdx].parts[gatePart].frameIndex]][1];
                            short gateRight = this.frameBoxes[this.objects[gateIdx].shape][this.objects[gateIdx].parts[gatePart].sequences[this.objects[gateIdx].parts[gatePart].sequenceIndex][this.objects[gateIdx].parts[gatePart].frameIndex == -1 ? 0 : this.objects[gateIdx].parts[gatePart].frameIndex]][2];
                            short gateBottom = this.frameBoxes[this.objects[gateIdx].shape][this.objects[gateIdx].parts[gatePart].sequences[this.objects[gateIdx].parts[gatePart].sequenceIndex][this.objects[gateIdx].parts[gatePart].frameIndex == -1 ? 0 : this.objects[gateIdx].parts[gatePart].frameIndex]][3];
                            if (rectsOverlap(gateLeft + this.objects[gateIdx].x, gateTop + this.objects[gateIdx].y, gateRight + this.objects[gateIdx].x + gateTrim, gateBottom + this.objects[gateIdx].y, this.path[this.currentIndex][0] - 4, this.path[this.currentIndex][1] - 4, this.path[this.currentIndex][0] + 3, this.path[this.currentIndex][1] + 10) || rectsOverlap(gateLeft + this.objects[gateIdx].x, gateTop + this.objects[gateIdx].y, gateRight + this.objects[gateIdx].x + gateTrim, gateBottom + this.objects[gateIdx].y, this.path[this.currentIndex][0] - 10, this.path[this.currentIndex][1] + 11, this.path[this.currentIndex][0] + 10, this.path[this.currentIndex][1] + 24)) {
                                // A gate that is not done stops the cart and starts its opening
                                // sequence instead of costing a rider.
                                if (this.objects[gateIdx].shape == 16) {
                                    if (!this.objects[gateIdx].done) {
                                        if (this.objects[gateIdx].parts[0].sequenceIndex == 0) {
                                            this.objects[gateIdx].parts[0].setSequence(1);
                                        }
                                        this.speed = 0;
                                        this.throttle = 0;
                                    }
                                } else {
                                    loseRider();
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (this.objects != null) {
            for (int objIdx = 0; objIdx < this.objects.length; objIdx++) {
                switch (this.objects[objIdx].shape) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 10:
                    case 12:
                    case 16:
                        // Shapes in this list test all four parts where they exist and are
                        // visible, using the box of each part's current frame at the object
                        // position.
                        for (int partIdx = 0; partIdx < 4; partIdx++) {
                            if (this.playerSprite.sequenceIndex < 3 && this.objects[objIdx].parts[partIdx] != null && this.objects[objIdx].visible[partIdx]) {
                                int rightTrim = 0;
                                if (this.objects[objIdx].shape == 7 && partIdx == 0) {
                                    rightTrim = -15;
                                }
                                short partLeft = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[partIdx].sequences[this.objects[objIdx].parts[partIdx].sequenceIndex][this.objects[objIdx].parts[partIdx].frameIndex == -1 ? 0 : this.objects[objIdx].parts[partIdx].frameIndex]][0];
                                short partTop = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[partIdx].sequences[this.objects[objIdx].parts[partIdx].sequenceIndex][this.objects[objIdx].parts[partIdx].frameIndex == -1 ? 0 : this.objects[objIdx].parts[partIdx].frameIndex]][1];
                                short partRight = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[partIdx].sequences[this.objects[objIdx].parts[partIdx].sequenceIndex][this.objects[objIdx].parts[partIdx].frameIndex == -1 ? 0 : this.objects[objIdx].parts[partIdx].frameIndex]][2];
                                short partBottom = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[partIdx].sequences[this.objects[objIdx].parts[partIdx].sequenceIndex][this.objects[objIdx].parts[partIdx].frameIndex == -1 ? 0 : this.objects[objIdx].parts[partIdx].frameIndex]][3];
                                if (rectsOverlap(partLeft + this.objects[objIdx].x, partTop + this.objects[objIdx].y, partRight + this.objects[objIdx].x + rightTrim, partBottom + this.objects[objIdx].y, this.path[this.currentIndex][0] - 4, this.path[this.currentIndex][1] - 4, this.path[this.currentIndex][0] + 3, this.path[this.currentIndex][1] + 10) || rectsOverlap(partLeft + this.objects[objIdx].x, partTop + this.objects[objIdx].y, partRight + this.objects[objIdx].x + rightTrim, partBottom + this.objects[objIdx].y, this.path[this.currentIndex][0] - 10, this.path[this.currentIndex][1] + 11, this.path[this.currentIndex][0] + 10, this.path[this.currentIndex][1] + 24)) {
                                    if (this.objects[objIdx].shape == 16) {
                                        if (!this.objects[objIdx].done) {
                                            if (this.objects[objIdx].parts[0].sequenceIndex == 0) {
                                                this.objects[objIdx].parts[0].setSequence(1);
                                            }
                                            this.speed = 0;
                                            this.throttle = 0;
                                        }
                                    } else {
                                        loseRider();
                                    }
                                }
                            }
                        }
                        continue;
                    case 8:
                        // Shape 8 hurts only while its first part is in sequence 0, and its box
                        // sits on its own path point, not at x and y.
                        if (this.objects[objIdx].visible[0] && this.objects[objIdx].parts[0].sequenceIndex == 0) {
                            int frameIdx = this.objects[objIdx].parts[0].frameIndex == -1 ? 0 : this.objects[objIdx].parts[0].frameIndex;
                            short hitLeft = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[0].sequences[this.objects[objIdx].parts[0].sequenceIndex][frameIdx]][0];
                            short hitTop = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[0].sequences[this.objects[objIdx].parts[0].sequenceIndex][frameIdx]][1];
                            short hitRight = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[0].sequences[this.objects[objIdx].parts[0].sequenceIndex][frameIdx]][2];
                            short hitBottom = this.frameBoxes[this.objects[objIdx].shape][this.objects[objIdx].parts[0].sequences[this.objects[objIdx].parts[0].sequenceIndex][frameIdx]][3];
                            if (!rectsOverlap(hitLeft + this.path[this.objects[objIdx].pathIndex][0], hitTop + this.path[this.objects[objIdx].pathIndex][1], hitRight + this.path[this.objects[objIdx].pathIndex][0], hitBottom + this.path[this.objects[objIdx].pathIndex][1], this.path[this.currentIndex][0] - 4, this.path[this.currentIndex][1] - 4, this.path[this.currentIndex][0] + 3, this.path[this.currentIndex][1] + 10)
                                    && !rectsOverlap(hitLeft + this.path[this.objects[objIdx].pathIndex][0], hitTop + this.path[this.objects[objIdx].pathIndex][1], hitRight + this.path[this.objects[objIdx].pathIndex][0], hitBottom + this.path[this.objects[objIdx].pathIndex][1], this.path[this.currentIndex][0] - 10, this.path[this.currentIndex][1] + 11, this.path[this.currentIndex][0] + 10, this.path[this.currentIndex][1] + 24)) {
                                break;
                            }
                            loseRider();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Costs one rider unless invincible. It plays hit sequence 3 + riders left and drops the rider
     * 4 pixels further left per rider remaining: 3 going to 2 drops at x - 4. At 0 the level
     * fails, and wider screens run the hit effect.
     */
    void loseRider() {
        if (this.invincible) {
            return;
        }
        if (this.riders > 0) {
            this.riders--;
            this.playerSprite.setSequence(3 + this.riders);
            spawnFallingRider(this.path[this.currentIndex][0] + 4 - this.riders * 4, this.path[this.currentIndex][1] + 18);
        }
        if (this.riders <= 0) {
            this.finishTimer = 0;
            this.levelFailed = true;
        }
        if (this.screenWidth > 176) {
            this.hitEffectOn = true;
            this.hitTick = 0;
            this.cornerSlide = 0;
            this.shakeY = 0;
            this.shakeX = 0;
        }
    }

    /**
     * 记录解锁进度并结算关卡奖励
     */
    void completeLevel() {
        // Opens the next level when this one is below goalStage and saves right away.
        if (this.level < this.goalStage && this.level + 1 > this.unlockedLevels) {
            this.unlockedLevels = this.level + 1;
            saveState();
        }
        // Level 1 is the tutorial: it clears the run's score and rank and shows the closing box,
        // whose closing starts level 2.
        if (this.level == 1) {
            this.totalScore = 0;
            this.highScoreRank = -1;
            showTextBox(9, 1);
            return;
        }
        this.resultDrawn = false;
        drawMode(this.graphics, this.mode);
        this.panelWidth = 16;
        this.panelHeight = 16;
        this.resultOpen = true;
        this.panelGrowing = true;
        // Opens the result panel at 16 less than the short screen side, starts the sweep at the
        // first tally row and adds riders × time, for example 2 × 350 = 700.
        this.panelMaxWidth = this.panelMaxHeight = (this.screenHeight > this.screenWidth ? this.screenWidth : this.screenHeight) - 16;
        this.finishTimer = 20;
        this.sweepX = (this.screenWidth >> 1) - ((this.panelMaxWidth - 16) >> 1);
        this.sweepY = this.tallyTop + 8;
        this.sweepStep = 2;
        this.totalScore += this.riders * this.timeLeft;
        if (this.level >= this.goalStage && this.totalScore >= this.highScores[9][3]) {
            saveHighScore();
        }
    }

    /**
     * 进入下一关
     */
    void startNextLevel() {
        // Moves the grid cursor to the next level and scrolls so its row is visible. With 4
        // columns, 3 visible rows and level 12, the cursor row is 3 and the scroll becomes 3 - 6 =
        // -3. It then wipes to the ride, where the level is loaded.
        if (this.level < this.goalStage) {
            this.levelCursor = this.level;
            int cursorRow = this.levelCursor / this.columns;
            int totalRows = ((21 + this.columns) - 1) / this.columns;
            if (totalRows > this.visibleRows) {
                if (cursorRow > this.visibleRows - 1) {
                    this.gridScroll = -cursorRow;
                }
                if ((totalRows - cursorRow) - 1 < this.visibleRows) {
                    this.gridScroll = this.visibleRows - totalRows;
                }
            } else {
                this.gridScroll = 0;
            }
            this.levelToLoad = this.level + 1;
            this.timeLimit = 500;
            setScreen(8);
        }
    }

    /**
     * 移动相机看玩家
     */
    void followPlayer() {
        // Eases the camera toward the cart and gives both track layers the same scroll. The
        // background moves by only part of that, according to the parallax range, so it slides
        // more slowly.
        moveCamera(this.path[this.currentIndex][0], this.path[this.currentIndex][1]);
        this.topLayer.scrollX = this.mapScrollX;
        this.baseLayer.scrollX = this.mapScrollX;
        this.backgroundOffset = this.mapScrollX;
        this.baseLayer.scrollY = this.topLayer.scrollY = this.mapScrollY;
        this.bgView.scrollX = this.mapScrollX - ((this.mapScrollX * this.parallaxX) / (this.baseLayer.mapPixelWidth - this.screenWidth));
        this.bgView.scrollY = this.mapScrollY - ((this.mapScrollY * this.parallaxY) / (this.baseLayer.mapPixelHeight - this.screenHeight));
    }

    /**
     * 在第一个空闲槽位生成火花
     */
    void spawnSpark(int posX, int posY) {
        // Uses the first free slot of ten and restarts its animation; with all busy the spark is
        // dropped.
        int slot = 0;
        while (true) {
            if (slot < this.sparkSlots.length) {
                if (this.sparkSlots[slot][2] != 0) {
                    slot = slot + 1;
                } else {
                    this.sparkSlots[slot][0] = posX;
                    this.sparkSlots[slot][1] = posY;
                    this.sparkSlots[slot][2] = 1;
                    this.sparkSprites[slot].setSequence(0);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 在第一个空闲槽位生成掉落的车手
     */
    void spawnFallingRider(int posX, int posY) {
        // Up to three riders fall at once; when all are in use the new one is not shown.
        int slot = 0;
        while (true) {
            if (slot < 3) {
                if (this.fallingRiders[slot][0] != -1) {
                    slot = slot + 1;
                } else {
                    this.fallingRiders[slot][0] = posX;
                    this.fallingRiders[slot][1] = posY;
                    this.fallingRiders[slot][2] = 0;
                    this.fallingRiders[slot][3] = 0;
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 生成烟花粒子
     */
    void spawnFireworkParticle(int posX, int posY, int trail, int color) {
        // A head gets dx from a signed modulo (-3..3), pushed out by 3 when not 0, so 0 or 4..6
        // either way, and dy -11..7. A trail gets 6 ticks of life and palette row color - 1. The
        // call does nothing when the pool is full.
        int slot = 0;
        while (true) {
            if (slot < this.particles.length) {
                if (this.particles[slot][0] != 0) {
                    slot = slot + 1;
                } else {
                    this.particles[slot][0] = color;
                    this.particles[slot][1] = trail;
                    this.particles[slot][2] = posX;
                    this.particles[slot][3] = posY;
                    if (trail == 0) {
                        this.particles[slot][4] = this.random.nextInt() % 4;
                        if (this.particles[slot][4] > 0) {
                            this.particles[slot][4] += 3;
                        } else if (this.particles[slot][4] < 0) {
                            this.particles[slot][4] -= 3;
                        }
                        this.particles[slot][5] = -2 + (this.random.nextInt() % 10);
                    } else {
                        this.particles[slot][4] = 6;
                        this.particles[slot][5] = color - 1;
                    }
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 按方向表的每个方向生成一块碎片
     */
    void spawnBurst(int posX, int posY) {
        // Adds one shot for each of the eight directions, each in the first free row of the pool;
        // the pool exists only in levels with a shape-9 object.
        for (int i = 0; i < this.directionTable.length; i++) {
            int slot = 0;
            while (true) {
                if (slot < this.shots.length) {
                    if (this.shots[slot][0] == -1) {
                        this.shots[slot][0] = posX;
                        this.shots[slot][1] = posY;
                        this.shots[slot][2] = 0;
                        this.shots[slot][3] = 0;
                        this.shots[slot][4] = this.directionTable[i][0];
                        this.shots[slot][5] = this.directionTable[i][1];
                        this.shots[slot][6] = this.directionTable[i][2];
                        break;
                    }
                    slot = slot + 1;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * 投下炸弹
     */
    void dropBomb(int posX, int posY) {
        // Adds a bomb at rest in the first free row; the pool exists only in levels with a shape-5
        // object.
        int slot = 0;
        while (true) {
            if (slot < this.bombs.length) {
                if (this.bombs[slot][0] != -1) {
                    slot = slot + 1;
                } else {
                    this.bombs[slot][0] = posX;
                    this.bombs[slot][1] = posY;
                    this.bombs[slot][2] = 0;
                    this.bombs[slot][3] = 0;
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 移动相机
     */
    void moveCamera(int targetX, int targetY) {
        // Aims to centre the point, clamped so the map edges never leave the screen, then closes a
        // quarter of the gap per call, at least 1 pixel: from 0 toward -100 it moves -25. While
        // loading it snaps; shake is added afterward.
        int halfWidth = this.screenWidth >> 1;
        int halfHeight = this.screenHeight >> 1;
        int targetScrollX = 0;
        int targetScrollY = 0;
        if (targetX <= halfWidth) {
            targetScrollX = 0;
        } else if (targetX >= this.baseLayer.mapPixelWidth - halfWidth) {
            targetScrollX = this.screenWidth - this.baseLayer.mapPixelWidth;
        } else {
            targetScrollX = -(targetX - halfWidth);
        }
        if (targetY <= halfHeight) {
            targetScrollY = 0;
        } else if (targetY >= this.baseLayer.mapPixelHeight - halfHeight) {
            targetScrollY = this.screenHeight - this.baseLayer.mapPixelHeight;
        } else {
            targetScrollY = -(targetY - halfHeight);
        }
        if (this.mapScrollX != targetScrollX) {
            int stepX = (targetScrollX - this.mapScrollX) >> 2;
            if (stepX == 0) {
                if (this.mapScrollX > targetScrollX) {
                    stepX = -1;
                } else {
                    stepX = 1;
                }
            }
            this.mapScrollX += stepX;
            if (this.loading) {
                this.mapScrollX = targetScrollX;
            }
        }
        if (this.mapScrollY != targetScrollY) {
            int stepY = (targetScrollY - this.mapScrollY) >> 2;
            if (stepY == 0) {
                if (this.mapScrollY > targetScrollY) {
                    stepY = -1;
                } else {
                    stepY = 1;
                }
            }
            this.mapScrollY += stepY;
            if (this.loading) {
                this.mapScrollY = targetScrollY;
            }
        }
        this.mapScrollX += this.shakeX;
        this.mapScrollY += this.shakeY;
    }

    /**
     * 碰撞检测
     *
     * @param left1 对象1的x坐标
     * @param top1 对象1的y坐标
     * @param right1 对象1的右x坐标
     * @param bottom1 对象1的下y坐标
     * @param left2 对象2的x坐标
     * @param top2 对象2的y坐标
     * @param right2 对象2的右x坐标
     * @param bottom2 对象2的下y坐标
     * @return 两个矩形是否相交
     */
    boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // The comparisons are strict, so boxes that only touch at an edge do not overlap.
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    /**
     * Taps are handled only on 240-wide screens and only when no tap key is held. Bottom corners
     * act as soft keys. Elsewhere a tap on an item selects it, and a second tap on the selected
     * item fires.
     */
    @Override
    protected void pointerPressed(int pointerX, int pointerY) {
        if (this.screenWidth == 240 && this.pointerKey == 100) {
            if (this.hidden) {
                this.hidden = false;
                return;
            }
            if (inRect(pointerX, pointerY, 0, 295, 40, 25)) {
                simulateKey(XConnection.leftSoftKey);
                return;
            }
            if (inRect(pointerX, pointerY, this.screenWidth - 40, 295, 40, 25)) {
                simulateKey(XConnection.rightSoftKey);
                return;
            }
            if (this.mode == 0) {
                if (this.menuShown) {
                    if (pointerY < this.menuTop) {
                        simulateKey(XConnection.upKey);
                    } else if (pointerY > this.menuTop + (this.visibleItems * this.itemHeight) + ((this.visibleItems - 1) * this.itemGap)) {
                        simulateKey(XConnection.downKey);
                    } else if ((pointerY - this.menuTop) % (this.itemGap + this.itemHeight) < this.itemHeight) {
                        this.touchIndex = (pointerY - this.menuTop) / (this.itemGap + this.itemHeight);
                        if (this.touchIndex + this.scrollIndex == this.selectedIndex) {
                            simulateKey(XConnection.fireKey);
                        } else {
                            this.selectedIndex = this.touchIndex + this.scrollIndex;
                        }
                    }
                } else {
                    simulateKey(XConnection.fireKey);
                }
            } else if (this.mode == 4 || this.mode == 3) {
                if (pointerY < this.screenHeight / 2) {
                    simulateKey(XConnection.upKey);
                } else {
                    simulateKey(XConnection.downKey);
                }
            } else if (this.mode == 6) {
                // Name entry columns begin at centre - 36, 25 pixels apart and 20 wide. The middle
                // band picks a slot, and the bands above and below act as up and down on the
                // selected slot only.
                if (pointerX > (this.screenWidth / 2) - 36 && pointerX < (this.screenWidth / 2) + 36 && (pointerX - ((this.screenWidth / 2) - 36)) % 25 < 20) {
                    if (pointerY > (this.screenHeight >> 1) - 10 && pointerY < (this.screenHeight >> 1) + 10) {
                        this.initialIndex = (pointerX - ((this.screenWidth >> 1) - 36)) / 25;
                    } else if (pointerY > (this.screenHeight >> 1) - 30 && pointerY < (this.screenHeight >> 1) - 10) {
                        if (this.initialIndex == (pointerX - ((this.screenWidth >> 1) - 36)) / 25) {
                            simulateKey(XConnection.upKey);
                        }
                    } else if (pointerY > (this.screenHeight >> 1) + 10 && pointerY < (this.screenHeight >> 1) + 30 && this.initialIndex == (pointerX - ((this.screenWidth >> 1) - 36)) / 25) {
                        simulateKey(XConnection.downKey);
                    }
                }
            } else if (this.mode == 2) {
                // Rebuilds the drawLevelSelect layout so a tap can be mapped to a grid cell.
                int gridGapX = ((this.screenWidth - 32) - (this.columns * 24)) / (this.columns + 1);
                int gridGapY = (((this.screenHeight - 64) - 30) - (this.visibleRows * 24)) / (this.visibleRows + 1);
                int gridLeft = ((((this.screenWidth - 32) - (this.columns * 24)) - ((this.columns - 1) * gridGapX)) / 2) + 16;
                int gridTop = ((((this.screenHeight - 64) - 30) - (this.visibleRows * 24)) - ((this.visibleRows - 1) * gridGapY)) / 2 + 32 + 30;
                int gridCellW = gridGapX + 24;
                int gridCellH = gridGapY + 24;
                if (inRect(pointerX, pointerY, gridLeft, gridTop, (gridCellW * this.columns) - 10, (this.rowCount * gridCellH) - 27) && (pointerX - gridLeft) % gridCellW < 20 && (pointerY - gridTop) % gridCellH < 20) {
                    this.touchIndex = ((pointerY - gridTop) / gridCellH) * this.columns + (pointerX - gridLeft) / gridCellW;
                    if (this.levelCursor == this.touchIndex) {
                        simulateKey(XConnection.fireKey);
                    } else if (this.touchIndex < 21) {
                        this.levelCursor = this.touchIndex;
                    }
                }
            } else if (this.mode == 5) {
                int itemsIndex = 0;
                if (this.mode == 5) {
                    itemsIndex = 1;
                }
                int freeHeight = (this.screenHeight - (15 * this.menuItems[itemsIndex].length)) - (8 * (this.menuItems[itemsIndex].length - 1));
                int listTop = freeHeight / 2;
                int itemStep = 15 + 8;
                if (inRect(pointerX, pointerY, (this.screenWidth / 2) - 36, listTop + 0, 72, this.menuItems[itemsIndex].length * itemStep) && (pointerY - listTop) % itemStep < 16) {
                    this.touchIndex = (pointerY - listTop) / itemStep;
                    if (this.selectedIndex == this.touchIndex) {
                        simulateKey(XConnection.fireKey);
                    } else {
                        this.selectedIndex = this.touchIndex;
                    }
                }
            } else if (this.mode == 8) {
                // On the failure panel a tap picks or fires a choice; on other result screens any
                // tap fires.
                if (this.resultOpen) {
                    if (!this.resultDrawn && this.currentIndex != this.finishIndex - 1) {
                        int choiceTop = (this.screenHeight >> 1) - 20;
                        int choiceStep = 16 + 4;
                        this.touchIndex = 2;
                        if (this.newHighScore) {
                            this.touchIndex = 3;
                            choiceTop -= choiceStep;
                        }
                        if (inRect(pointerX, pointerY, (this.screenWidth / 2) - 36, choiceTop + 0, 32 + 40, this.touchIndex * choiceStep) && (pointerY - choiceTop) % choiceStep < 16) {
                            this.touchIndex = (pointerY - choiceTop) / choiceStep;
                            if (this.failChoice == this.touchIndex) {
                                simulateKey(XConnection.fireKey);
                            } else {
                                this.failChoice = this.touchIndex;
                            }
                        }
                    } else {
                        simulateKey(XConnection.fireKey);
                    }
                }
            } else if (this.mode == 9) {
                simulateKey(XConnection.fireKey);
            }
        }
    }

    /**
     * Presses the key and remembers it, so the release can be sent when the finger lifts.
     */
    void simulateKey(int keyCode) {
        keyPressed(keyCode);
        this.pointerKey = keyCode;
    }

    /**
     * Edges count as inside.
     */
    boolean inRect(int pointX, int pointY, int left, int top, int width, int height) {
        return pointX >= left && pointX <= left + width && pointY >= top && pointY <= top + height;
    }

    @Override
    protected void pointerReleased(int pointerX, int pointerY) {
        if (this.pointerKey != 100) {
            int releasedKey = this.pointerKey;
            this.pointerKey = 100;
            keyReleased(releasedKey);
        }
    }

    @Override
    protected void keyPressed(int keyCode) {
        // Input is ignored while the 360 layout is shown on a canvas of the wrong size.
        if (this.screenWidth == 360 && (this.getWidth() == 320 || this.getWidth() > 360)) {
            return;
        }
        // Maps several letter key codes to number keys before handling.
        switch (keyCode) {
            case 98:
                keyCode = KEY_NUM8;
                break;
            case 102:
                keyCode = KEY_NUM4;
                break;
            case 103:
                keyCode = KEY_NUM5;
                break;
            case 104:
                keyCode = KEY_NUM6;
                break;
            case 109:
                keyCode = KEY_NUM0;
                break;
            case 116:
                keyCode = KEY_NUM2;
                break;
        }
        this.heldKey = keyCode;
        handleCommand(keyCode);
    }

    /**
     * Routes a key by state: while paused only the right soft key resumes, during a wipe keys are
     * ignored, and the quit question takes the soft keys. Otherwise the mode's handler runs, and
     * the ride also handles text-box modes and level-1 lesson filtering. Soft keys are released at
     * once because each press is one-shot.
     */
    void handleCommand(int keyCode) {
        commands:
        {
            if (this.hidden) {
                if (keyCode == XConnection.rightSoftKey) {
                    this.hidden = false;
                }
            } else if (!this.transitioning) {
                if (this.quitPrompt) {
                    if (keyCode == XConnection.leftSoftKey) {
                        setScreen(0);
                    } else if (keyCode == XConnection.rightSoftKey) {
                        this.quitPrompt = false;
                    }
                    return;
                }
                switch (this.mode) {
                    case 0:
                        handleTitleKey(keyCode);
                        break commands;
                    case 1:
                        handleRankingKey(keyCode);
                        break commands;
                    case 2:
                        handleLevelSelectKey(keyCode);
                        break commands;
                    case 3:
                    case 4:
                        handleScrollKey(keyCode);
                        break commands;
                    case 5:
                        handlePauseMenuKey(keyCode);
                        break commands;
                    case 6:
                        handleNameEntryKey(keyCode);
                        break commands;
                    case 8:
                        break;
                    case 9:
                        // In a text box, keys are ignored while it is still growing or, during a
                        // lesson, when they are not that lesson's keys. A direction key that
                        // closes the box also reaches the ride.
                        if (!this.boxClosing && (this.boxWidth != this.screenWidth || this.boxHeight != this.boxTargetHeight) || this.accelLesson && keyCode != KEY_NUM6 && keyCode != XConnection.rightKey || this.brakeLesson && keyCode != KEY_NUM4 && keyCode != XConnection.leftKey) {
                            break commands;
                        }
                        closeTextBoxOnKey(keyCode);
                        if (keyCode != KEY_NUM4 && keyCode != XConnection.leftKey && keyCode != KEY_NUM6 && keyCode != XConnection.rightKey) {
                            break commands;
                        }
                        break;
                    default:
                        break commands;
                }
                // 第一关只放行允许的方向键
                if (this.level != 1 || (!this.accelLesson || keyCode == KEY_NUM6 || keyCode == XConnection.rightKey) && (!this.brakeLesson || keyCode == KEY_NUM4 || keyCode == XConnection.leftKey)) {
                    handleGameKey(keyCode);
                }
            }
        }
        if (this.heldKey == XConnection.leftSoftKey || this.heldKey == XConnection.rightSoftKey) {
            keyReleased(this.heldKey);
        }
    }


    /**
     * Handles title keys in this order: music question, demo ride, portal confirm, more-games
     * screen, exit question, menu, sound question. Menu keys count only once the list has stopped
     * moving.
     */
    void handleTitleKey(int keyCode) {
        int mapping;
        if (musicPrompt) {
            if (initDone) {
                if (keyCode == XConnection.leftSoftKey) {
                    musicVolume = 80;
                    setScreen(0);
                } else if (keyCode == XConnection.rightSoftKey) {
                    musicVolume = 0;
                    setScreen(0);
                }
            }
            return;
        }
        if (!logosDone && !soundPrompt && !demoRide)
        {
            return;
        }
        if (demoRide) {
            if (keyCode == XConnection.rightSoftKey) {
                setScreen(0);
            }
            return;
        }
        if (confirmDialog) {
            if (keyCode == XConnection.leftSoftKey) {
                portalRequested = true;
            } else if (keyCode == XConnection.rightSoftKey) {
                confirmDialog = false;
            }
        } else if (moreGamesShown) {
            if (keyCode == XConnection.leftSoftKey) {
                portalOnExit = true;
                musicVolume = 0;
                running = false;
            } else if (keyCode == XConnection.rightSoftKey) {
                musicVolume = 0;
                running = false;
            }
        } else if (exitPrompt) {
            if (keyCode == XConnection.leftSoftKey) {
                if (!XConnection.moreGamesOnExit) {
                    musicVolume = 0;
                    running = false;
                } else {
                    moreGamesShown = true;
                    exitPrompt = false;
                }
            } else if (keyCode == XConnection.rightSoftKey) {
                exitPrompt = false;
            }
        } else if (menuShown) {
            if (menuY == menuTargetY) {
                switch(keyCode) {
                    case XConnection.upKey:
                    case KEY_NUM2:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        // Moving past the window's top or bottom shifts it by one item, and
                        // menuTargetY by one 38-pixel pitch.
                        if (scrollIndex > 0) {
                            if (selectedIndex < scrollIndex) {
                                scrollIndex--;
                                menuTargetY += (itemHeight + itemGap);
                            }
                        }
                        break;
                    case XConnection.downKey:
                    case KEY_NUM8:
                        selectedIndex++;
                        if (selectedIndex >= mainMenuItems[0].length) {
                            selectedIndex = mainMenuItems[0].length - 1;
                        }
                        if (selectedIndex >= scrollIndex + visibleItems) {
                            scrollIndex++;
                            menuTargetY -= (itemHeight + itemGap);
                        }
                        break;
                    case KEY_NUM5:
                    case XConnection.leftSoftKey:
                    case XConnection.fireKey:
                        mapping = mainMenuItems[0][selectedIndex];
                        switch(mapping) {
                            case 0:
                                initialIndex = 0;
                                setScreen(6);
                                break;
                            case 1:
                                if (musicVolume != 0) {
                                    actorSprite.setSequence(22);
                                    musicVolume = 0;
                                } else {
                                    musicVolume = 80;
                                    actorSprite.setSequence(17);
                                }
                                break;
                            case 3:
                                highScoreRank = -1;
                                rankScroll = 0;
                                returnMode = mode;
                                setScreen(1);
                                break;
                            case 4:
                            case 5:
                                // Actions 4 and 5 open text pages 0 and 1 in modes 3 and 4.
                                pageLines = wrappedPages[mapping - 4];
                                if (screenHeight == 176) {
                                    textScrollY = 50;
                                } else {
                                    textScrollY = 70;
                                }
                                returnMode = mode;
                                setScreen(mapping - 4 + 3);
                                break;
                            case 6:
                                exitPrompt = true;
                                break;
                            case 9:
                                portalRequested = true;
                                break;
                        }
                        break;
                }
            }
        } else if (soundPrompt) {
            animTick = 0;
            if (keyCode == XConnection.leftSoftKey) {
                if (logoSoundPlayer != null) {
                    try {
                        logoSoundPlayer.start();
                    } catch (Exception e) {
                    }
                }
                musicVolume = 50;
                setScreen(mode);
            } else if (keyCode == XConnection.rightSoftKey) {
                musicVolume = 0;
                setScreen(mode);
            }
        } else if (keyCode == XConnection.leftSoftKey) {
            menuShown = true;
            musicVolume = 80;
        } else if (keyCode == XConnection.rightSoftKey) {
            menuShown = true;
            musicVolume = 0;
        }
    }

    /**
     * Selection wraps at both ends. Actions: 87 resume, 88 retry with 100 less time, 80 sound, 86
     * quit question, 83 and 84 text pages, and 82 ranking, with a spark sweep when this run has a
     * row.
     */
    void handlePauseMenuKey(int keyCode) {
        int mapping;
        switch(keyCode) {
            case XConnection.rightKey:
            case XConnection.downKey:
            case KEY_NUM6:
            case KEY_NUM8:
                mapping = selectedIndex + 1;
                selectedIndex = mapping == menuItems[1].length ? 0 : mapping;
                break;
            case XConnection.leftKey:
            case XConnection.upKey:
            case KEY_NUM2:
            case KEY_NUM4:
                mapping = selectedIndex - 1;
                selectedIndex = mapping == -1 ? menuItems[1].length - 1 : mapping;
                break;
            case KEY_NUM5:
            case XConnection.leftSoftKey:
            case XConnection.fireKey:
                mapping = menuItems[1][selectedIndex];
                switch(mapping) {
                    case 87:
                        setScreen(savedMode);
                        break;
                    case 80:
                        if (musicVolume != 0) {
                            musicVolume = 0;
                        } else {
                            musicVolume = 80;
                        }
                        break;
                    case 88:
                        levelToLoad = level;
                        timeLimit -= 100;
                        if (timeLimit < 0) {
                            timeLimit = 0;
                        }
                        setScreen(8);
                        break;
                    case 86:
                        quitPrompt = true;
                        break;
                    case 83:
                    case 84:
                        pageLines = wrappedPages[mapping - 83];
                        if (screenHeight == 176) {
                            textScrollY = 50;
                        } else {
                            textScrollY = 70;
                        }
                        returnMode = mode;
                        setScreen(mapping - 83 + 3);
                        break;
                    case 82:
                        if (highScoreRank == -1) {
                            rankScroll = 0;
                        } else {
                            sweepX = 32;
                            sweepY = 0;
                            sweepStep = 2;
                        }
                        returnMode = mode;
                        setScreen(1);
                        break;
                }
                break;
        }
    }

    /**
     * scrollStep stays set while the key is held; clearKeyState sets it to 0 on release.
     */
    void handleScrollKey(int keyCode) {
        switch(keyCode) {
            case XConnection.rightSoftKey:
            case XConnection.backKey:
                setScreen(returnMode);
                break;
            case XConnection.downKey:
            case KEY_NUM8:
                scrollStep = -8;
                break;
            case XConnection.upKey:
            case KEY_NUM2:
                scrollStep = 8;
                break;
        }
    }

    /**
     * Keys are ignored while a letter is rolling. Letters wrap within 53..78, slots wrap within
     * 0..2, and confirming goes to the level grid with the cursor reset if it points at a locked
     * level.
     */
    void handleNameEntryKey(int keyCode) {
        if (rollOffset != 0) {
            return;
        } else {
            switch(keyCode) {
                case XConnection.downKey:
                case KEY_NUM8:
                    if (rollOffset == 0) {
                        initials[initialIndex]++;
                        if (initials[initialIndex] > 78) {
                            initials[initialIndex] = 53;
                        }
                        rollOffset = - 16;
                    }
                    break;
                case XConnection.upKey:
                case KEY_NUM2:
                    if (rollOffset == 0) {
                        initials[initialIndex]--;
                        if (initials[initialIndex] < 53) {
                            initials[initialIndex] = 78;
                        }
                        rollOffset = 16;
                    }
                    break;
                case XConnection.leftKey:
                case KEY_NUM4:
                    initialIndex--;
                    if (initialIndex < 0) {
                        initialIndex = 2;
                    }
                    break;
                case XConnection.rightKey:
                case KEY_NUM6:
                    initialIndex++;
                    if (initialIndex > 2) {
                        initialIndex = 0;
                    }
                    break;
                case XConnection.leftSoftKey:
                case XConnection.fireKey:
                case KEY_NUM5:
                    if (levelCursor > unlockedLevels - 1) {
                        levelCursor = 0;
                        gridScroll = 0;
                    }
                    setScreen(2);
                    break;
                case XConnection.rightSoftKey:
                case XConnection.backKey:
                    setScreen(returnMode);
                    break;
            }
        }
    }

    void handleRankingKey(int keyCode) {
        switch(keyCode) {
            case XConnection.downKey:
            case KEY_NUM8:
                // Pages down by a page or by the rows left. With 4 rows per page it goes 0, -4,
                // -6, so the last page shows rows 6 to 9.
                if (rowsPerPage < 10 && rowsPerPage - rankScroll < 10) {
                    if (10 + rankScroll - rowsPerPage < rowsPerPage) {
                        rankScroll -= 10 + rankScroll - rowsPerPage;
                    } else {
                        rankScroll -= rowsPerPage;
                    }
                }
                break;
            case XConnection.upKey:
            case KEY_NUM2:
                if (rowsPerPage < 10 && rankScroll < 0) {
                    if (-rankScroll < rowsPerPage) {
                        rankScroll = 0;
                    } else {
                        rankScroll += rowsPerPage;
                    }
                }
                break;
            case XConnection.rightSoftKey:
            case XConnection.backKey:
                setScreen(returnMode);
                break;
        }
    }

    void handleLevelSelectKey(int keyCode) {
        switch(keyCode) {
            case XConnection.downKey:
            case KEY_NUM8:
                // Moves down a row, scrolling when the cursor is on the last visible row. From the
                // row above a partial last row it jumps to level 21: with 6 columns, cursor 15
                // goes to 20.
                if (levelCursor + columns < 21) {
                    if (levelCursor / columns == -gridScroll + visibleRows - 1) {
                        gridScroll--;
                    }
                    levelCursor += columns;
                } else if (levelCursor / columns + 1 == 20 / columns) {
                    if (levelCursor / columns == -gridScroll + visibleRows - 1) {
                        gridScroll--;
                    }
                    levelCursor = 20;
                }
                break;
            case XConnection.rightKey:
            case KEY_NUM6:
                if (levelCursor + 1 < 21 && (levelCursor / columns == (levelCursor + 1) / columns)) {
                    levelCursor++;
                }
                break;
            case XConnection.upKey:
            case KEY_NUM2:
                if (levelCursor >= columns) {
                    if (levelCursor / columns == -gridScroll) {
                        gridScroll++;
                    }
                    levelCursor -= columns;
                }
                break;
            case XConnection.leftKey:
            case KEY_NUM4:
                if (levelCursor > 0 && levelCursor / columns == (levelCursor - 1) / columns) {
                    levelCursor--;
                }
                break;
            case XConnection.leftSoftKey:
            case XConnection.fireKey:
            case KEY_NUM5:
                // Only open levels start. Starting one resets the time limit, score and run rank,
                // then shows the loading screen.
                if (levelCursor + 1 > unlockedLevels) {
                    break;
                }
                timeLimit = 500;
                level = levelCursor + 1;
                loadProgress = 0;
                totalScore = 0;
                highScoreRank = -1;
                setScreen(7);
                break;
            case XConnection.rightSoftKey:
            case XConnection.backKey:
                setScreen(0);
                break;
        }
    }

    /**
     * Ride keys by state. On the failure panel, once it has settled, up and down pick and fire
     * confirms; before that, fire skips the wait. On a finished tally, soft keys go to the
     * ranking, menu, pause or next level, and fire completes the sweep. While riding, keys set
     * throttle, retry or pause.
     */
    void handleGameKey(int keyCode) {
        if (levelFailed) {
            if (resultOpen) {
                if (panelWidth == panelMaxWidth - 16 && panelHeight == panelMaxHeight - 16) {
                    switch(keyCode) {
                        case KEY_NUM5:
                        case XConnection.fireKey:
                            if (failChoice == 0) {
                                timeLimit -= 100;
                                if (timeLimit < 0) {
                                    timeLimit = 0;
                                }
                                setScreen(8);
                            } else if (failChoice == 1) {
                                setScreen(0);
                            } else if (failChoice == 2) {
                                sweepX = 32;
                                sweepY = 0;
                                sweepStep = 2;
                                returnMode = 0;
                                setScreen(1);
                            }
                            break;
                        case KEY_NUM8:
                        case XConnection.downKey:
                            failChoice++;
                            if ((newHighScore && failChoice > 2) || (!newHighScore && failChoice > 1)) {
                                failChoice = 0;
                            }
                            break;
                        case XConnection.upKey:
                        case KEY_NUM2:
                            failChoice--;
                            if (failChoice < 0) {
                                if (newHighScore) {
                                    failChoice = 2;
                                } else {
                                    failChoice = 1;
                                }
                            }
                    }
                }
            } else {
                if (keyCode == KEY_NUM5 || keyCode == XConnection.fireKey) {
                    finishTimer = 19;
                }
            }
        } else if (currentIndex == finishIndex - 1 && resultOpen) {
            if (resultDrawn) {
                if (keyCode == XConnection.leftSoftKey) {
                    if (level >= goalStage)
                    {
                        if (newHighScore) {
                            sweepX = 32;
                            sweepY = 0;
                            sweepStep = 2;
                            setScreen(1);
                        } else {
                            setScreen(0);
                        }
                    } else if (newHighScore) {
                        sweepX = 32;
                        sweepY = 0;
                        sweepStep = 2;
                        setScreen(1);
                    } else {
                        savedMode = mode;
                        selectedIndex = 0;
                        setScreen(5);
                    }
                } else if (keyCode == XConnection.rightSoftKey) {
                    startNextLevel();
                }
            } else {
                if (!panelGrowing) {
                    if (panelWidth == panelMaxWidth - 16 && panelHeight == panelMaxHeight - 16) {
                        if (keyCode == XConnection.fireKey || keyCode == KEY_NUM5) {
                            // Moving sweepY past the last row makes all four tally rows draw in
                            // full when the tally is baked.
                            sweepY = tallyTop + tallySpacing * 4;
                            drawMode(graphics, 8);
                            if (!newHighScore) {
                                uiSprite.paintFrame(graphics, 0, screenHeight, 15);
                            }
                            if (level < goalStage) {
                                uiSprite.paintFrame(graphics, screenWidth, screenHeight, 13);
                            } else {
                                if (newHighScore) {
                                    uiSprite.paintFrame(graphics, 0, screenHeight, 115);
                                }
                            }
                            resultDrawn = true;
                        }
                    }
                }
            }
        } else {
            // Riding keys are ignored while a finish animation plays.
            if (playerSprite.sequenceIndex > 5) {
                return;
            }
            if (keyCode == XConnection.rightSoftKey) {
                timeLimit -= 100;
                if (timeLimit < 0) {
                    timeLimit = 0;
                }
                setScreen(8);
            } else if (keyCode == XConnection.leftSoftKey || keyCode == XConnection.backKey) {
                savedMode = mode;
                selectedIndex = 0;
                setScreen(5);
            } else if (keyCode == KEY_NUM6 || keyCode == XConnection.rightKey) {
                if (debugMode) {
                    currentIndex++;
                    if (currentIndex >= pathLength) {
                        currentIndex = pathLength - 1;
                    }
                } else {
                    throttle = 4;
                }
            } else if (keyCode == KEY_NUM4 || keyCode == XConnection.leftKey) {
                if (debugMode) {
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = 0;
                    }
                } else {
                    throttle = -4;
                }
            }
        }
    }

    /**
     * Closes only a fully open box. Fire and 5 close it only outside lessons; the direction keys
     * always close it.
     */
    void closeTextBoxOnKey(int keyCode) {
        if (boxWidth == screenWidth) {
            if (boxHeight == boxTargetHeight) {
                if ((!accelLesson && !brakeLesson && (keyCode == XConnection.fireKey || keyCode == KEY_NUM5)) || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == XConnection.leftKey || keyCode == XConnection.rightKey) {
                    boxClosing = true;
                }
            }
        }
    }

    /**
     * Maps the same letter codes as keyPressed, but any release clears the key state, whatever key
     * it was.
     */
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
        clearKeyState();
    }

    /**
     * Releasing a key ends text scrolling in the page modes and drops throttle in the ride modes.
     */
    void clearKeyState() {
        heldKey = 1000;
        if (mode == 4 || mode == 3)
        {
            scrollStep = 0;
        } else if (mode == 8 || mode == 9)
        {
            throttle = 0;
            holdTicks = 0;
            countdown = 0;
        }
    }

    /**
     * When the canvas is hidden the game pauses, held keys are released and music stops; the right
     * soft key or a tap resumes.
     */
    protected void hideNotify() {
        hidden = true;
        keyReleased(heldKey);
        stopMusic();
    }

    /**
     * Draws a region of an image clipped to the clip rectangle fields. The transform values are
     * MIDP Sprite transform codes: 0 none, 2 mirror, 3 rotate 180 and so on. The Nokia path shifts
     * the whole image under a clip, swapping width and height for codes 4 to 7. Other devices use
     * drawRegion with an anchor that keeps the region at the corner expected for that transform.
     */
    final void drawClipped(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int regionWidth, int regionHeight, int transform) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (XConnection.isNokia) {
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
                connection.drawClippedImage(g, img, dstX, dstY, srcX, srcY, regionWidth, regionHeight);
                return;
            }
            // Anchor that keeps the transformed region at the same corner
            int anchor = 0;
            switch(transform) {
                case 1:
                    anchor = Graphics.BOTTOM | Graphics.LEFT;
                    break;
                case 2:
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                case 3:
                    anchor = Graphics.BOTTOM | Graphics.RIGHT;
                    break;
                case 4:
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
                case 5:
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;
                case 6:
                    anchor = Graphics.BOTTOM | Graphics.LEFT;
                    break;
                case 7:
                    anchor = Graphics.BOTTOM | Graphics.RIGHT;
                    break;
            }
            g.drawRegion(img, srcX, srcY, regionWidth, regionHeight, transform, dstX, dstY, anchor);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    void saveState() {
        // 45 ints: music level, open levels, three initials, then ten score rows of four.
        int[] data = new int[7 + 2 + 9 * 4];
        data[0] = musicVolume;
        data[1] = unlockedLevels;
        data[2] = initials[0];
        data[3] = initials[1];
        data[4] = initials[2];
        int index = 5;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                data[index++] = highScores[i][j];
            }
        }
        XConnection.saveRecord(XConnection.toByteArray(data), "LANCHE2");
    }

    /**
     * Stops any started track. It then starts the existing player, creating one that loops
     * endlessly at level 80 only if none exists, so a player prepared by initMusic is started as
     * it was made.
     */
    void playMusic(int trackId) {
        try {
            if (currentTrack != -1) {
                stopMusic();
            }
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + trackId + ".mid"), "audio/midi");
                midiPlayer.realize();
                midiPlayer.setLoopCount(-1);
                VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
                vc.setLevel(80);
            }
            midiPlayer.start();
            currentTrack = trackId;
        } catch (Exception e) {
            System.out.println("playSoundErro" + e.toString());
        }
    }

    /**
     * Prepares a looping player for a track without starting it; small screens or sound off skip
     * this.
     */
    void initMusic(int trackId) {
        if (smallScreen) {
            return;
        }
        try {
            if (musicVolume == 0) {
                return;
            }
            if (currentTrack != -1) {
                stopMusic();
            }
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + trackId + ".mid"), "audio/midi");
            midiPlayer.realize();
            midiPlayer.setLoopCount(-1);
            VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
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

    /**
     * Music plays only after the logo stages, with sound on, outside the loading screen and when
     * not loading. During a wipe between screens with different tracks nothing changes until the
     * wipe ends; otherwise the chosen track starts when it differs from the current one.
     */
    void updateMusic() {
        if (!logoLoading && !soundPrompt && !logoPlaying && musicVolume != 0 && mode != 7 && !loading && (logosDone || demoRide)) {
            if (transitioning) {
                int modeTrack = pickMusicTrack(mode);
                int nextModeTrack = pickMusicTrack(nextMode);
                if (modeTrack != nextModeTrack) {
                    return;
                }
            }
            int nextTrack;
            if (mode == 4 || mode == 3)
            {
                if (returnMode != 0) {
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

    /**
     * The menu, level grid and name entry use track 0 once the logos are done; the ranking and
     * text pages use the track of the screen they were opened from; everything else uses track 1.
     */
    int pickMusicTrack(int mode) {
        int trackId = currentTrack;
        if (mode == 0 || mode == 2 || mode == 6) {
            if (logosDone || demoRide) {
                trackId = 0;
            }
        } else if (mode == 1 || mode == 3 || mode == 4) {
            trackId = pickMusicTrack(returnMode);
        } else {
            trackId = 1;
        }
        return trackId;
    }
}
