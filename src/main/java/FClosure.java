class FClosure extends Thread {
    private final GameCanvas gameCanvas;

    FClosure(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }

    public void run() {
        gameCanvas.loadLevel();
    }
}
