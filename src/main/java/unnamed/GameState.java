package unnamed;

// TEMPORARY STUB: replaced by issue 4
final class GameState {
    public static void continueGame() {  }
    public static int getBestScore() { return 0; }
    public static int getCoins() { return 0; }
    public static int getCoverHeight() { return 0; }
    public static int getCoverWidth() { return 0; }
    public static int getCoverX() { return 0; }
    public static int getCoverY() { return 0; }
    public static int getFixtureDirection(int a0, int a1) { return 0; }
    public static int getFlashColour() { return 0; }
    public static int getFloorPalette() { return 0; }
    public static int getFloorSet() { return 0; }
    public static int getGeneratorLevel(int a0, int a1) { return 0; }
    public static int getHudCounter() { return 0; }
    public static int getItemCount() { return 0; }
    public static int getKeyCount() { return 0; }
    public static int getLevel() { return 0; }
    public static int getLevelScore() { return 0; }
    public static int getLives() { return 0; }
    public static int getMapHeight() { return 0; }
    public static int getMapWidth() { return 0; }
    public static int getObject(int a0, int a1) { return 0; }
    public static int getPosition() { return 0; }
    public static int getRacerCount() { return 0; }
    public static int getRank() { return 0; }
    public static int getScore() { return 0; }
    public static int getShadow(int a0, int a1) { return 0; }
    public static int getStage() { return 0; }
    public static int getTheme() { return 0; }
    public static int getTile(int a0, int a1) { return 0; }
    public static int getTileVariant(int a0, int a1) { return 0; }
    public static int getTimeRemaining() { return 0; }
    public static int getWallPalette() { return 0; }
    public static int getWallSet() { return 0; }
    public static int getWallState(int a0, int a1) { return 0; }
    public static boolean isAltTheme() { return false; }
    public static boolean isBossLevel() { return false; }
    public static boolean isBreakableWall(int a0) { return false; }
    public static boolean isCarSelectionDone() { return false; }
    public static boolean isDoor(int a0) { return false; }
    public static boolean isDoorOpen(int a0, int a1) { return false; }
    public static boolean isDragonLevel() { return false; }
    public static boolean isFixture(int a0) { return false; }
    public static boolean isFixtureActive(int a0, int a1) { return false; }
    public static boolean isFixtureOn(int a0, int a1) { return false; }
    public static boolean isForceField(int a0) { return false; }
    public static boolean isGenerator(int a0) { return false; }
    public static boolean isHardMode() { return false; }
    public static boolean isLastLevel() { return false; }
    public static boolean isMarkerEnabled() { return false; }
    public static boolean isMultiplayer() { return false; }
    public static boolean isNewRecord() { return false; }
    public static boolean isOpenLevel() { return false; }
    public static boolean isPickup(int a0) { return false; }
    public static boolean isPlayerBlinking() { return false; }
    public static boolean isPodium() { return false; }
    public static boolean isQualified() { return false; }
    public static boolean isQuestMode() { return false; }
    public static boolean isQuickMode() { return false; }
    public static boolean isRiver(int a0) { return false; }
    public static boolean isScreenFlash() { return false; }
    public static boolean isSeasonComplete() { return false; }
    public static boolean isTimed() { return false; }
    public static boolean isTrackSelectionDone() { return false; }
    public static boolean isUpperWall(int a0) { return false; }
    public static boolean isWall(int a0) { return false; }
    public static void newGame() {  }
    public static void nextLevel() {  }
    public static void prepareCarSelection() {  }
    public static void prepareTrackSelection() {  }
    public static void resetProgress() {  }
    public static void resetSelection() {  }
    public static void restartLevel() {  }
    public static void retryLevel() {  }
    public static void selectCharacter(int a0) {  }
    public static void setHardMode(boolean a0) {  }
    public static void startGame(int a0, boolean a1) {  }
    public static void startPractice() {  }
    public static boolean usesClassicMonsters() { return false; }
    public static int wrapDeltaX(int a0, int a1) { return 0; }
    public static int wrapDeltaY(int a0, int a1) { return 0; }
    public static boolean wrapsHorizontally() { return false; }
    public static boolean wrapsVertically() { return false; }
    public static void loadLevel() { }
    public static void update(int keys) { }
}
