/**
 * Runs the canvas's loadLevel on its own thread once started.
 */
class LevelLoader extends Thread {
    private final GameCanvas gameCanvas;

    LevelLoader(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }

    public void run() {
        gameCanvas.loadLevel();
    }
}
