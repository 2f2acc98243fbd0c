/*
 * Checks rail geometry and box collision on level 2, paused so computePath can be called directly.
 * All tests share one Phone opened once at the level; the path test edits the level's cell
 * settings in place and restores them and the path in a finally block, so other tests see level 2
 * unchanged. Tile checks compare rawTilePoints with tilePoints; path checks compare the path with
 * the tiles placed in both map layers.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the rail path (computePath, buildRotations) and of box collision, on a loaded level, paused. */
public class TrackRulesTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Rider.toGrid();
        Rider.play(p, 2);
        p.set("hidden", true); // paused: the path is rebuilt under the game's feet
    }

    @AfterClass
    public static void end() throws Exception {
        p.stop();
    }

    static int sign(int v) {
        return Integer.compare(v, 0);
    }

    /** Every rotated tile is the mirror image of its source, and its slope is positive where its points descend. */
    @Test
    public void rotatedTilesMirrorTheirSourceWithTheSlopeFollowingTheDescent() throws Exception {
        byte[][][] src = (byte[][][]) p.get("rawTilePoints");
        byte[][][] t = (byte[][][]) p.get("tilePoints");
        // tilePoints holds four sets: the source tiles, then their x, xy and y mirrors starting at
        // 64, 128 and 192.
        assertEquals(4 * src.length, t.length);
        int checked = 0;
        for (int i = 0; i < 64; i++) {
            if (src[i].length == 0 || src[i][0].length == 0) {
                continue;
            }
            // Tiles sit on an 8x8 sheet and each mirror reverses the column, the row or both: for
            // i = 10 (row 1, column 2) the mirrors are 77, 181 and 242.
            int r = i / 8, c = i % 8;
            byte[][] mx = t[64 + r * 8 + 7 - c], mxy = t[128 + (7 - r) * 8 + 7 - c], my = t[192 + (7 - r) * 8 + c];
            for (int j = 0; j < src[i].length; j++) {
                byte[] s = src[i][j];
                // In a 16-px cell a flip maps a coordinate v to 15 - v; only a flip in y reverses
                // the slope's sign.
                assertArrayEquals("x mirror of " + i, new byte[] {(byte) (15 - s[0]), s[1], s[2]}, mx[j]);
                assertArrayEquals("xy mirror of " + i, new byte[] {(byte) (15 - s[0]), (byte) (15 - s[1]), (byte) -s[2]}, mxy[j]);
                assertArrayEquals("y mirror of " + i, new byte[] {s[0], (byte) (15 - s[1]), (byte) -s[2]}, my[j]);
            }
            checked++;
        }
        assertTrue(checked > 0);
        for (int id = 0; id < t.length; id++) {
            for (int j = 0; t[id] != null && j + 1 < t[id].length; j++) {
                // y grows downward, so a positive slope must go with points moving down; steps
                // with no change in y may carry any slope.
                int dy = sign(t[id][j + 1][1] - t[id][j][1]);
                assertTrue("slope of tile " + id + " point " + j, dy == 0 || sign(t[id][j][2]) == dy);
            }
        }
    }

    /**
     * The path joins every rail point of the map once, from the start cell, point to point, with the slope positive
     * downhill inside a cell; the back-stop and finish indexes sit 8 points before the ends of their cells. Checked from the level's
     * start and again from the far end of the rail, where every tile is walked against its point order.
     */
    @Test
    public void pathJoinsEveryRailPointFromEitherEnd() throws Exception {
        int level = p.i("level");
        byte[] cells = ((byte[][]) p.get("levelCells"))[level - 1];
        p.call("computePath");
        short[][] first = Rider.path(p);
        checkPath(cells);
        short[] far = first[first.length - 1];
        // cells is edited in place so computePath sees the change; the finally block copies it
        // back and rebuilds the path.
        byte[] saved = cells.clone();
        try {
            // The start cell becomes the cell of the last path point and the back-stop and finish
            // cells swap, so the rail is walked from its far end.
            cells[4] = (byte) (far[0] / 16);
            cells[5] = (byte) (far[1] / 16);
            for (int k = 0; k < 2; k++) {
                cells[k] = saved[2 + k];
                cells[2 + k] = saved[k];
            }
            p.call("computePath");
            short[][] back = Rider.path(p);
            checkPath(cells);
            int n = back.length;
            assertEquals(first.length, n);
            // Only the middle is compared, skipping 16 points at each end; walked backward, each
            // point matches its mirror index with the slope's sign reversed.
            for (int i = 16; i < n - 16; i++) {
                assertEquals(first[n - 1 - i][0], back[i][0]);
                assertEquals(first[n - 1 - i][1], back[i][1]);
                assertEquals(-first[n - 1 - i][2], back[i][2]);
            }
        } finally {
            System.arraycopy(saved, 0, cells, 0, saved.length);
            p.call("computePath");
        }
    }

    void checkPath(byte[] cells) throws Exception {
        short[][] path = Rider.path(p);
        short[][] map = (short[][]) Phone.get(p.get("baseLayer"), "tileMap");
        short[][] top = (short[][]) Phone.get(p.get("topLayer"), "tileMap");
        byte[][][] t = (byte[][][]) p.get("tilePoints");
        int points = 0;
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[0].length; x++) {
                // Each cell adds the points of its base and top tiles; null tile entries add
                // nothing.
                points += (t[map[y][x]] == null ? 0 : t[map[y][x]].length) + (t[top[y][x]] == null ? 0 : t[top[y][x]].length);
            }
        }
        assertEquals("every rail point", points, path.length);
        assertEquals(points, p.i("pathLength"));
        assertEquals(cells[4], path[0][0] / 16);
        assertEquals(cells[5], path[0][1] / 16);
        int startLen = t[map[cells[5]][cells[4]]].length;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < path.length; i++) {
            // x * 10000 + y keys a point uniquely while y stays below 10000.
            assertTrue("point " + i + " twice", seen.add(path[i][0] * 10000 + path[i][1]));
            if (i >= startLen && i + 1 < path.length) {
                int dx = path[i + 1][0] - path[i][0], dy = path[i + 1][1] - path[i][1];
                assertTrue("gap after point " + i, Math.abs(dx) <= 1 && Math.abs(dy) <= 1);
                boolean sameCell = path[i][0] / 16 == path[i + 1][0] / 16 && path[i][1] / 16 == path[i + 1][1] / 16;
                // The slope is checked only for steps inside one cell, not for steps across a cell
                // border.
                assertTrue("slope at point " + i, !sameCell || dy == 0 || sign(path[i][2]) == dy);
            }
        }
        int stop = p.i("startIndex"), fin = p.i("finishIndex");
        assertTrue(stop >= 0 && stop < fin && fin <= path.length);
        // Each index sits 8 short of its cell's end: if the back-stop cell's last point is index
        // 23, startIndex is 15.
        assertCellEndsAt(path, stop + 8, cells[0], cells[1]);
        assertCellEndsAt(path, fin + 8, cells[2], cells[3]);
    }

    static void assertCellEndsAt(short[][] path, int end, int cx, int cy) {
        assertEquals(cx, path[end - 1][0] / 16);
        assertEquals(cy, path[end - 1][1] / 16);
        // Point end - 1 lies in the cell and point end, if present, does not; end may equal the
        // path length for the finish cell.
        assertFalse(end < path.length && path[end][0] / 16 == cx && path[end][1] / 16 == cy);
    }

    /** Boxes (x1, y1, x2, y2) touch only when they share area: edges that meet do not count. */
    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() throws Exception {
        // Each row holds two boxes; the first hit shares the strip from 9 to 10, while each of the
        // first four misses only meets along x = 10, y = 10, x = 0 or y = 0.
        int[][] hits = {{0, 0, 10, 10, 9, 9, 20, 20}, {0, 0, 10, 10, 2, 2, 4, 4}, {5, 5, 6, 6, 0, 0, 10, 10}, {0, 0, 10, 10, -5, 3, 1, 4}};
        int[][] misses = {{0, 0, 10, 10, 10, 0, 20, 10}, {0, 0, 10, 10, 0, 10, 10, 20}, {0, 0, 10, 10, -10, 0, 0, 10},
                {0, 0, 10, 10, 0, -10, 10, 0}, {0, 0, 10, 10, 11, 11, 20, 20}, {0, 0, 10, 10, 2, 12, 4, 14}};
        for (int[] b : hits) {
            assertTrue(java.util.Arrays.toString(b), overlap(b));
        }
        for (int[] b : misses) {
            assertFalse(java.util.Arrays.toString(b), overlap(b));
        }
    }

    static boolean overlap(int[] b) throws Exception {
        return (Boolean) p.call("rectsOverlap", b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    }
}
