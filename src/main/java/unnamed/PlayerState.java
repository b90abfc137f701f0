package unnamed;

// TEMPORARY STUB: replaced by issue 4
final class PlayerState {
    public static int[][] characterStats = new int[8][12];
    public static int getBossIndex() { return 0; }
    public static int getCharacterIndex(int a0) { return 0; }
    public static int getDragonAltAnim() { return 0; }
    public static int getDragonAttackAnim() { return 0; }
    public static int getDragonAttackFrame() { return 0; }
    public static int getDragonFireAnim() { return 0; }
    public static int getDragonFireDirection() { return 0; }
    public static int getDragonFireFrame() { return 0; }
    public static int getDragonFireX() { return 0; }
    public static int getDragonFireY() { return 0; }
    public static int getDragonPartFrame() { return 0; }
    public static int getDragonSegmentX(int a0) { return 0; }
    public static int getDragonSegmentY(int a0) { return 0; }
    public static int getMonsterAnim(int a0) { return 0; }
    public static int getMonsterCount() { return 0; }
    public static int getMonsterDirection(int a0) { return 0; }
    public static int getMonsterFrame(int a0) { return 0; }
    public static int getMonsterHealth(int a0) { return 0; }
    public static int getMonsterMaxHealth(int a0) { return 0; }
    public static int getMonsterPalette(int a0) { return 0; }
    public static int[] getMonsterProjectile(int a0) { return new int[8]; }
    public static int getMonsterSlot(int a0) { return 0; }
    public static int getMonsterType(int a0) { return 0; }
    public static int getMonsterX(int a0) { return 0; }
    public static int getMonsterY(int a0) { return 0; }
    public static int getPlayerAnim(int a0) { return 0; }
    public static int getPlayerClass(int a0) { return 0; }
    public static int getPlayerCount() { return 0; }
    public static int getPlayerDirection(int a0) { return 0; }
    public static int getPlayerFrame(int a0) { return 0; }
    public static int getPlayerHealth(int a0) { return 0; }
    public static int getPlayerItems(int a0) { return 0; }
    public static int getPlayerMaxHealth(int a0) { return 0; }
    public static int[] getPlayerProjectile(int a0) { return new int[8]; }
    public static int getPlayerX(int a0) { return 0; }
    public static int getPlayerY(int a0) { return 0; }
    public static int getProjectileDirection(int[] a0) { return 0; }
    public static int getProjectileFrame(int[] a0) { return 0; }
    public static int getProjectileStartX(int[] a0) { return 0; }
    public static int getProjectileStartY(int[] a0) { return 0; }
    public static int getProjectileTarget(int[] a0) { return 0; }
    public static int getProjectileType(int[] a0) { return 0; }
    public static int getProjectileX(int[] a0) { return 0; }
    public static int getProjectileY(int[] a0) { return 0; }
    public static boolean isMonsterActive(int a0) { return false; }
    public static boolean isMonsterVisible(int a0) { return false; }
    public static boolean isProjectileActive(int[] a0) { return false; }
    public static boolean isProjectileOnTop(int[] a0) { return false; }
}
