/*
 * Draws a level's playfield, creatures, projectiles and HUD on a 128 by 160 MIDP Graphics, and
 * keeps all camera and sprite state in static fields. loadLevelSprites is called stage by stage to
 * load the sheets and set the view size. update advances the frame counter, shake and background
 * animation, and updateView turns player positions into a camera window and a tile range. render
 * draws from that state: tiles and objects in up to four blocks so wrapping maps join at their
 * edges, then entities in a fixed order, then the boss bar and HUD. The visibility and frame
 * queries let other code test against the same window and sheets, and releaseSprites and
 * releaseTables drop what the loads created.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class LevelRenderer {
    /**
     * Indexed as [wall set][wall palette] when stage 20 loads a classic level. The byte found is
     * the palette for the dark wall sheet, and the next palette number is used for its alternate
     * sheet. releaseTables nulls it, so loadTables must run again before another classic level
     * load.
     */
    private static byte[][] wallPaletteIds;
    public static byte[][] dragonYOffsets;
    /**
     * Advanced once per update call. It drives fixture, pickup, generator and force field
     * animation, the blink parity of players, the background ping-pong and the drift step every 20
     * ticks.
     */
    private static int frameCounter;
    /**
     * Counts down once per update. While it is above zero the shake offsets are rolled again each
     * tick; after that they are held at zero.
     */
    private static int shakeTicks;
    private static int shakeStrength;
    /**
     * Shake offsets in screen pixels. updateView adds them in full to the camera origin, but only
     * in multiplayer, and render adds half of them to the background scroll.
     */
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Dirty flags read by render. redrawAll clears the whole 128 by 160 screen once and redrawHud
     * repaints the HUD strip; each is cleared after use.
     */
    private static boolean redrawAll;
    private static boolean redrawHud;
    /**
     * Height of the HUD strip at the bottom of the screen: 22 pixels in multiplayer and 18
     * otherwise, set at stage 18 when isFullVersion holds. It stays at its previous value, 0 at
     * first, otherwise.
     */
    private static int hudHeight;
    private static Sprite pauseSprite;
    private static Sprite hudIconSprite;
    /**
     * Width of one HUD icon cell: the icon sheet width divided by its 8 cells.
     */
    private static int hudIconSize;
    /**
     * Camera centre in world pixels, ten pixels per tile, computed by updateView from player
     * positions.
     */
    private static int viewOriginX;
    private static int viewOriginY;
    /**
     * The camera centre converted back to world units, 64 per tile, as (viewOriginX << 6) / 10.
     */
    private static int mapOffsetX;
    private static int mapOffsetY;
    /**
     * Half the view in world units plus 64, one tile of margin. With a 128-pixel view, (128 << 6)
     * / 10 = 819, halved to 409, plus 64 gives 473.
     */
    private static int halfViewWidth;
    private static int halfViewHeight;
    /**
     * Screen rectangle of the playfield, set by setViewSize and used as the clip for all world
     * drawing.
     */
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Visible window in world pixels. On a wrapping axis, left and top are brought back into the
     * world and right and bottom are taken modulo its size, so left greater than right means the
     * window straddles the map edge.
     */
    private static int pixelLeft;
    private static int pixelRight;
    private static int pixelTop;
    private static int pixelBottom;
    /**
     * Tile range of that window. On a wrapping axis, min greater than max marks the same straddle,
     * which isColumnVisible and isRowVisible handle.
     */
    private static int minTileX;
    private static int minTileY;
    private static int maxTileX;
    private static int maxTileY;
    /**
     * View size in tiles plus 2, leaving room for a partial tile at each edge.
     */
    private static int tilesWide;
    private static int tilesHigh;
    /**
     * Map size in world pixels: map tiles times 10.
     */
    private static int worldWidth;
    private static int worldHeight;
    private static Sprite wallSprite;
    private static Sprite floorSprite;
    private static Sprite doorSprite;
    private static Sprite openDoorSprite;
    private static Sprite riverSprite;
    private static Sprite darkWallSprite;
    private static Sprite darkWallAltSprite;
    private static Sprite shadowSprite;
    /**
     * Nine bytes per river tile id, indexed by tile variant. Each unsigned byte is the sheet cell
     * to draw, and 255 draws nothing.
     */
    private static byte[] riverData;
    /**
     * Background frames used on open and boss levels. backgroundIndex is the current frame and
     * scrollX/scrollY hold a slow random drift of the tiling.
     */
    private static Sprite[] backgroundSprites;
    private static int backgroundCount;
    private static int backgroundIndex;
    private static int scrollX;
    private static int scrollY;
    private static ObjectSprites pickupObjects;
    private static ObjectSprites generatorObjects;
    private static ObjectSprites fixtureObjects;
    private static ObjectSprites forceFieldObjects;
    /**
     * Cell size of the door sheets: 15 in quest mode and 20 otherwise, larger than the 10-pixel
     * tile.
     */
    private static int objectSize;
    private static ObjectSprites[] playerObjects;
    private static ObjectSprites[] monsterObjects;
    /**
     * Screen offset of dragon part 1 from the dragon body position.
     */
    private static int dragonOffsetX = -25;
    private static int dragonOffsetY = -11;
    private static ObjectSprites[] projectileObjects;
    /**
     * Variant chosen at stage 20 in quest mode. It picks the quest wall, floor, river and
     * background files, the palette of alt-theme sheets and the flag bit passed to qobjectsc and
     * qgroundattack.
     */
    private static int levelVariant;
    
    /**
     * Must run before a classic-mode stage 20 load, which reads wallPaletteIds. The colour tables
     * go to ResourceLoader rather than to fields here.
     */
    public static void loadTables() {
        ResourceLoader.loadFloorColours("/floorcolours.bin");
        LevelRenderer.wallPaletteIds = ResourceLoader.readByteRows("/dwallpaletteids.bin", 7);
        LevelRenderer.dragonYOffsets = ResourceLoader.readByteRows("/dragonyoffsets.bin", 13);
        ResourceLoader.loadQuestFloorColours("/qfloorcoloursd.bin");
        ResourceLoader.loadQuestFloorColours("/qfloorcoloursc.bin");
    }
    
    /**
     * After this, a classic-mode stage 20 load throws on the null table, and loadLevelSprites
     * catches that and sets AppState.errorCode to 1.
     */
    public static void releaseTables() {
        LevelRenderer.wallPaletteIds = null;
        LevelRenderer.dragonYOffsets = null;
    }
    
    /**
     * Replaces any running shake rather than adding to it. The offsets change from the next update
     * on and last for ticks calls: with ticks 3 the count reads 3, 2 and 1 before the offsets
     * return to zero.
     */
    public static void startShake(final int ticks, final int strength) {
        LevelRenderer.shakeTicks = ticks;
        LevelRenderer.shakeStrength = strength;
    }
    
    public static void update() {
        ++LevelRenderer.frameCounter;
        // The post-decrement tests the old value, so the count keeps falling below zero after the
        // shake ends, and that still tests as not shaking.
        if (LevelRenderer.shakeTicks-- > 0) {
            LevelRenderer.shakeOffsetX = MathUtil.randomRange(-LevelRenderer.shakeStrength, LevelRenderer.shakeStrength + 1);
            LevelRenderer.shakeOffsetY = MathUtil.randomRange(-LevelRenderer.shakeStrength, LevelRenderer.shakeStrength + 1);
        }
        else {
            LevelRenderer.shakeOffsetX = 0;
            LevelRenderer.shakeOffsetY = 0;
        }
        if (GameState.isOpenLevel() || GameState.isBossLevel()) {
            if (LevelRenderer.backgroundCount > 0) {
                // ping-pong through the background frames
                if ((LevelRenderer.backgroundIndex = MathUtil.abs((LevelRenderer.frameCounter >> 1) % (LevelRenderer.backgroundCount << 1))) >= LevelRenderer.backgroundCount) {
                    // Frames are held for two updates and walk up, then back down. With
                    // backgroundCount 6, (frameCounter >> 1) % 12 runs 0 to 11, and 6 to 11 fold
                    // to 5 down to 0, giving 0,1,2,3,4,5,5,4,3,2,1,0. With a single frame the
                    // index stays 0, and MathUtil.abs keeps it non-negative once the counter
                    // overflows.
                    LevelRenderer.backgroundIndex = (LevelRenderer.backgroundCount << 1) - LevelRenderer.backgroundIndex - 1;
                }
                // Every 20th update the tiling drifts by one random step from
                // MathUtil.randomRange(-1, 2) on each axis. render takes the drift modulo the
                // sprite size, so the drift can grow without bound.
                if (LevelRenderer.frameCounter % 20 == 0) {
                    LevelRenderer.scrollX += MathUtil.randomRange(-1, 2);
                    LevelRenderer.scrollY += MathUtil.randomRange(-1, 2);
                }
            }
        }
    }
    
    /**
     * Sets both dirty flags, so the next render clears the whole screen to black and repaints the
     * HUD.
     */
    public static void invalidate() {
        LevelRenderer.redrawAll = true;
        LevelRenderer.redrawHud = true;
    }
    
    /**
     * World draw order is background, tile layer, object layer, marker ring, projectiles not on
     * top, monsters other than the boss, players, boss, on-top projectiles and the cover
     * rectangle. After that come the boss bar and, when dirty or when blankHud is set, the HUD.
     * The tile range and every toScreenX/toScreenY call read the window left by the last
     * updateView.
     */
    public static void render(final Graphics graphics, final boolean blankHud) {
        if (LevelRenderer.redrawAll) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            LevelRenderer.redrawAll = false;
        }
        // While the flash is on, the playfield is one solid rectangle and nothing of the world is
        // drawn; the boss bar and HUD below are still drawn.
        if (GameState.isScreenFlash()) {
            clipToView(graphics);
            graphics.setColor(GameState.getFlashColour());
            graphics.fillRect(LevelRenderer.viewLeft, LevelRenderer.viewTop, LevelRenderer.viewWidth, LevelRenderer.viewHeight);
        }
        else {
            clipToView(graphics);
            if (GameState.isOpenLevel() || GameState.isBossLevel()) {
                int offsetX;
                // Java % keeps the dividend's sign, so a positive remainder is moved back one
                // sprite width and the tiling starts at or left of x 0. With width 32, 10 becomes
                // -22, while -40 gives -8 unchanged. Subtracting the camera origin makes the
                // background move against the camera, with half the shake.
                if ((offsetX = (LevelRenderer.scrollX - LevelRenderer.viewOriginX + LevelRenderer.shakeOffsetX / 2) % LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].getWidth()) > 0) {
                    offsetX -= LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].getWidth();
                }
                int offsetY;
                if ((offsetY = (LevelRenderer.scrollY - LevelRenderer.viewOriginY + LevelRenderer.shakeOffsetY / 2) % LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].getHeight()) > 0) {
                    offsetY -= LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].getHeight();
                }
                // Tiles continue until the right and bottom edges of the view are passed; the clip
                // trims the overflow.
                for (int backgroundY = offsetY; backgroundY < LevelRenderer.viewTop + LevelRenderer.viewHeight; backgroundY += LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].getHeight()) {
                    for (int backgroundX = offsetX; backgroundX < LevelRenderer.viewLeft + LevelRenderer.viewWidth; backgroundX += LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].getWidth()) {
                        LevelRenderer.backgroundSprites[LevelRenderer.backgroundIndex].drawTransformed(graphics, backgroundX, backgroundY, 0, 0, 20);
                    }
                }
            }
            final int cameraPixelLeft = LevelRenderer.pixelLeft;
            final int cameraPixelTop = LevelRenderer.pixelTop;
            graphics.setClip(LevelRenderer.viewLeft, LevelRenderer.viewTop, LevelRenderer.viewWidth, LevelRenderer.viewHeight);
            // Columns come from the left edge and from the left edge plus the view width, so a
            // view that starts mid-tile covers one more column. pixelRight is not used here.
            final int firstColumn = cameraPixelLeft / 10;
            final int firstRow = cameraPixelTop / 10;
            final int lastColumn = (cameraPixelLeft + LevelRenderer.viewWidth) / 10;
            final int lastRow = (cameraPixelTop + LevelRenderer.viewHeight) / 10;
            int minColumn;
            int maxColumn;
            // On a wrapping map the last column can run past the map and wrap to a small number.
            // With a 20-column map, pixelLeft 150 and view width 128, firstColumn is 15 and
            // lastColumn is 278 / 10 = 27, which wraps to 7, so min 15 exceeds max 7.
            if (GameState.wrapsHorizontally()) {
                minColumn = firstColumn % GameState.getMapWidth();
                maxColumn = lastColumn % GameState.getMapWidth();
            }
            else {
                // Without wrapping, both ends are clamped to real columns and rows, and the clip
                // hides anything past the map.
                minColumn = MathUtil.clamp(firstColumn, 0, GameState.getMapWidth() - 1);
                maxColumn = MathUtil.clamp(lastColumn, 0, GameState.getMapWidth() - 1);
            }
            int minRow;
            int maxRow;
            if (GameState.wrapsVertically()) {
                minRow = firstRow % GameState.getMapHeight();
                maxRow = lastRow % GameState.getMapHeight();
            }
            else {
                minRow = MathUtil.clamp(firstRow, 0, GameState.getMapHeight() - 1);
                maxRow = MathUtil.clamp(lastRow, 0, GameState.getMapHeight() - 1);
            }
            // when the view crosses the map edge, draw up to the edge and then the wrapped part from 0
            final int startTileX = minColumn;
            final int startTileY = minRow;
            int endTileX = maxColumn;
            int endTileY = maxRow;
            int wrapEndTileX = -1;
            int wrapEndTileY = -1;
            // Splits a straddling range into the part up to the map edge and a wrapped part from
            // 0. In the example above, the main block runs from column 15 to 19 and wrapEndTileX
            // becomes 7. An axis that does not straddle keeps its wrap end at -1, and every loop
            // from 0 to -1 runs zero times.
            if (minColumn > maxColumn && minRow > maxRow) {
                endTileX = GameState.getMapWidth() - 1;
                endTileY = GameState.getMapHeight() - 1;
                wrapEndTileX = maxColumn;
                wrapEndTileY = maxRow;
            }
            else if (minColumn > maxColumn) {
                endTileX = GameState.getMapWidth() - 1;
                wrapEndTileX = maxColumn;
            }
            else if (minRow > maxRow) {
                endTileY = GameState.getMapHeight() - 1;
                wrapEndTileY = maxRow;
            }
            // Shifts drawing left and up by the position within the first tile: pixelLeft 153 puts
            // column 15 at viewLeft - 3.
            final int baseStartX = LevelRenderer.viewLeft - cameraPixelLeft % 10;
            final int baseStartY = LevelRenderer.viewTop - cameraPixelTop % 10;
            // The wrapped strip starts right after the main block's last column. Columns 15 to 19
            // are 5 columns, so it begins 50 pixels right of baseStartX.
            final int wrappedStartX = baseStartX + (endTileX - startTileX + 1) * 10;
            final int wrappedStartY = baseStartY + (endTileY - startTileY + 1) * 10;
            int baseScreenY = baseStartY;
            // The tile layer is drawn as four blocks: main, right strip, bottom strip and
            // bottom-right corner. The object layer below repeats the same four blocks.
            for (int tileRow = startTileY; tileRow <= endTileY; ++tileRow) {
                int baseScreenX = baseStartX;
                for (int tileColumn = startTileX; tileColumn <= endTileX; ++tileColumn) {
                    drawTile(graphics, baseScreenX, baseScreenY, tileColumn, tileRow);
                    baseScreenX += 10;
                }
                baseScreenY += 10;
            }
            int rightStripScreenY = baseStartY;
            for (int tileRow = startTileY; tileRow <= endTileY; ++tileRow) {
                int rightStripScreenX = wrappedStartX;
                for (int tileColumn = 0; tileColumn <= wrapEndTileX; ++tileColumn) {
                    drawTile(graphics, rightStripScreenX, rightStripScreenY, tileColumn, tileRow);
                    rightStripScreenX += 10;
                }
                rightStripScreenY += 10;
            }
            int bottomStripScreenY = wrappedStartY;
            for (int tileRow = 0; tileRow <= wrapEndTileY; ++tileRow) {
                int bottomStripScreenX = baseStartX;
                for (int tileColumn = startTileX; tileColumn <= endTileX; ++tileColumn) {
                    drawTile(graphics, bottomStripScreenX, bottomStripScreenY, tileColumn, tileRow);
                    bottomStripScreenX += 10;
                }
                bottomStripScreenY += 10;
            }
            int bottomRightScreenY = wrappedStartY;
            for (int tileRow = 0; tileRow <= wrapEndTileY; ++tileRow) {
                int bottomRightScreenX = wrappedStartX;
                for (int tileColumn = 0; tileColumn <= wrapEndTileX; ++tileColumn) {
                    drawTile(graphics, bottomRightScreenX, bottomRightScreenY, tileColumn, tileRow);
                    bottomRightScreenX += 10;
                }
                bottomRightScreenY += 10;
            }
            // Objects go in a second full pass so that doors, which are wider than a tile and
            // centred on it, are not covered by the floor of a neighbouring tile drawn after them.
            int objectScreenY = baseStartY;
            for (int tileRow = startTileY; tileRow <= endTileY; ++tileRow) {
                int objectScreenX = baseStartX;
                for (int tileColumn = startTileX; tileColumn <= endTileX; ++tileColumn) {
                    drawTileObject(graphics, objectScreenX, objectScreenY, tileColumn, tileRow);
                    objectScreenX += 10;
                }
                objectScreenY += 10;
            }
            int objectRightStripScreenY = baseStartY;
            for (int tileRow = startTileY; tileRow <= endTileY; ++tileRow) {
                int objectRightStripScreenX = wrappedStartX;
                for (int tileColumn = 0; tileColumn <= wrapEndTileX; ++tileColumn) {
                    drawTileObject(graphics, objectRightStripScreenX, objectRightStripScreenY, tileColumn, tileRow);
                    objectRightStripScreenX += 10;
                }
                objectRightStripScreenY += 10;
            }
            int objectBottomStripScreenY = wrappedStartY;
            for (int tileRow = 0; tileRow <= wrapEndTileY; ++tileRow) {
                int objectBottomStripScreenX = baseStartX;
                for (int tileColumn = startTileX; tileColumn <= endTileX; ++tileColumn) {
                    drawTileObject(graphics, objectBottomStripScreenX, objectBottomStripScreenY, tileColumn, tileRow);
                    objectBottomStripScreenX += 10;
                }
                objectBottomStripScreenY += 10;
            }
            int objectBottomRightScreenY = wrappedStartY;
            for (int tileRow = 0; tileRow <= wrapEndTileY; ++tileRow) {
                int objectBottomRightScreenX = wrappedStartX;
                for (int tileColumn = 0; tileColumn <= wrapEndTileX; ++tileColumn) {
                    drawTileObject(graphics, objectBottomRightScreenX, objectBottomRightScreenY, tileColumn, tileRow);
                    objectBottomRightScreenX += 10;
                }
                objectBottomRightScreenY += 10;
            }
            // A 14-pixel ring is drawn around player 0 on alt-theme and boss levels, and on open
            // levels when the marker is enabled.
            final boolean showMarker = GameState.isAltTheme() || GameState.isBossLevel();
            final boolean showMarkerAlt = GameState.isOpenLevel() && GameState.isMarkerEnabled();
            if (showMarker || showMarkerAlt) {
                final int markerScreenX = toScreenX(PlayerState.getPlayerX(0));
                final int markerScreenY = toScreenY(PlayerState.getPlayerY(0));
                graphics.setColor(10554637);
                graphics.drawArc(markerScreenX - 7, markerScreenY - 7, 14, 14, 0, 360);
            }
            // Projectiles whose on-top flag is clear go under monsters and players; the flagged
            // ones are drawn after the boss.
            drawProjectiles(graphics, false);
            // getMonsterSlot maps the list position to a slot index, and only active slots are
            // drawn.
            for (int monsterIndex = 0; monsterIndex < PlayerState.getMonsterCount(); ++monsterIndex) {
                final int monsterSlot = PlayerState.getMonsterSlot(monsterIndex);
                // the boss is drawn later, above the players
                if (PlayerState.isMonsterActive(monsterSlot) && (!GameState.isBossLevel() || monsterSlot != PlayerState.getBossIndex())) {
                    drawMonster(graphics, monsterSlot);
                }
            }
            for (int slotIndex = 0; slotIndex < PlayerState.getPlayerCount(); ++slotIndex) {
                // While blinking, players are drawn on even frames only, so they flicker at half
                // the frame rate.
                if (!GameState.isPlayerBlinking() || (LevelRenderer.frameCounter & 0x1) == 0x0) {
                    final int playerX = toScreenX(PlayerState.getPlayerX(slotIndex));
                    final int playerY = toScreenY(PlayerState.getPlayerY(slotIndex));
                    // Players are drawn from playerObjects, indexed by player class.
                    LevelRenderer.playerObjects[PlayerState.getPlayerClass(slotIndex)].draw(graphics, playerX, playerY, PlayerState.getPlayerAnim(slotIndex), PlayerState.getPlayerFrame(slotIndex), PlayerState.getPlayerDirection(slotIndex), 0);
                }
            }
            // The boss is drawn after the players so it appears above them. drawMonster draws the
            // dragon's composite parts when its type is 8.
            if (GameState.isBossLevel()) {
                drawMonster(graphics, PlayerState.getBossIndex());
            }
            drawProjectiles(graphics, true);
            // The cover is given in tiles. Shifting by 6 gives world units for
            // toScreenX/toScreenY, and (w << 6) * 10 >> 6 equals w * 10 pixels, so width 3 gives
            // 192 * 10 >> 6 = 30.
            if (GameState.isOpenLevel() && GameState.getCoverWidth() > 0) {
                clipToView(graphics);
                graphics.setColor(0);
                graphics.fillRect(toScreenX(GameState.getCoverX() << 6), toScreenY(GameState.getCoverY() << 6), (GameState.getCoverWidth() << 6) * 10 >> 6, (GameState.getCoverHeight() << 6) * 10 >> 6);
            }
        }
        // The boss bar and HUD lie outside the playfield view, so the clip is widened to the full
        // screen.
        graphics.setClip(0, 0, 128, 160);
        if (GameState.isBossLevel()) {
            // An empty boss slot (type -1) shows an empty bar, and max 1 keeps drawBar from
            // dividing by zero.
            int health = 0;
            int maxHealth = 1;
            if (PlayerState.getMonsterType(PlayerState.getBossIndex()) != -1) {
                health = PlayerState.getMonsterHealth(PlayerState.getBossIndex());
                maxHealth = PlayerState.getMonsterMaxHealth(PlayerState.getBossIndex());
            }
            int barWidth = 60;
            if (GameState.isDragonLevel()) {
                barWidth = 80;
            }
            final int boxHeight = MenuScreen.getFontHeight(1);
            final int boxTop = LevelRenderer.viewTop + LevelRenderer.viewHeight - boxHeight;
            // Centres the 24-pixel item plus the bar in 128 pixels: (128 - 24 - barWidth) / 2 =
            // (104 - barWidth) >> 1. A 60-pixel bar puts the item at 22 and the bar from 46 to
            // 106.
            final int boxLeft = (104 - barWidth) >> 1;

            graphics.setColor(0);
            graphics.fillRect(0, boxTop, 128, boxHeight);

            MenuScreen.drawItem(graphics, boxLeft, boxTop, 238, 0, 20);
            // Centres the 5-pixel bar in the box: for box height 12, (12 - 5 + 1) / 2 = 4 pixels
            // down.
            drawBar(graphics, health, maxHealth, boxLeft + 24, boxTop + (boxHeight - 5 + 1) / 2, barWidth, 5);
        }

        // The HUD is repainted only when dirty or when blankHud is set. blankHud clears the strip
        // and draws nothing, yet still clears redrawHud, so the contents return only after
        // invalidate or invalidateHud.
        if (LevelRenderer.redrawHud || blankHud) {
            graphics.setColor(0);
            graphics.fillRect(0, 160 - LevelRenderer.hudHeight, 128, LevelRenderer.hudHeight);
            if (!blankHud) {

                if (GameState.isMultiplayer()) {
                    final int top = 160 - LevelRenderer.hudHeight;
                    // Player 0 gets the large item and a 60-pixel health bar on the left, with the
                    // counted items at x 44. Every other player gets a small item and a 27-pixel
                    // bar in a right-hand column, each 7 pixels below the previous one.
                    MenuScreen.drawItem(graphics, 1, top + 5, 146, PlayerState.getPlayerClass(0), 20);
                    drawBar(graphics, PlayerState.getPlayerHealth(0), PlayerState.getPlayerMaxHealth(0), 1, top + 14, 60, 6);
                    drawCountedIcons(graphics, 44, top, 10);
                    int offsetY = 1;
                    for (int playerIndex = 0; playerIndex < PlayerState.getPlayerCount(); ++playerIndex) {
                        if (playerIndex != 0) {
                            MenuScreen.drawItem(graphics, 89, top - 2 + offsetY, 150, PlayerState.getPlayerClass(playerIndex), 24);
                            drawBar(graphics, PlayerState.getPlayerHealth(playerIndex), PlayerState.getPlayerMaxHealth(playerIndex), 90, top + 1 + offsetY, 27, 4);
                            offsetY += 7;
                        }
                    }
                }
                else {
                    final int top = 160 - LevelRenderer.hudHeight;

                    // The clip is limited to the HUD strip so the labels cannot spill into the
                    // playfield.
                    graphics.setClip(0, top, 128, 160 - top);

                    MenuScreen.drawItem(graphics, 1, top, 193, 0, 20);
                    MenuScreen.drawLabel(1, top + 9, "" + PlayerState.getPlayerHealth(0));

                    MenuScreen.drawItem(graphics, 35, top, 194, 0, 20);
                    MenuScreen.drawLabel(35, top + 9, "" + GameState.getHudCounter());
                    if (GameState.isTimed()) {
                        MenuScreen.drawItem(graphics, 76, top, 195, 0, 20);
                        // Remaining time is shown in whole units of 40 ticks, rounded up: 41 shows
                        // 2, 40 shows 1 and 0 shows 0. Division truncates towards zero, so -50
                        // also gives 0, and MathUtil.max turns larger negatives such as -100,
                        // which would give -1, into 0.
                        MenuScreen.drawLabel(76, top + 9, "" + MathUtil.max((GameState.getTimeRemaining() + 39) / 40, 0));
                    }
                    else {
                        // On untimed levels, each set bit among the low 6 item bits shows the
                        // matching icon. Icons are spaced one pixel more than an icon width,
                        // starting at x 67, and the counted items and keys follow.
                        for (int bit = 0; bit < 6; ++bit) {
                            if ((PlayerState.getPlayerItems(0) & 1 << bit) != 0x0) {
                                drawIcon(graphics, bit, 67 + bit * (LevelRenderer.hudIconSize + 1), top - 2);
                            }
                        }
                        drawCountedIcons(graphics, 74, top + 7, 20);
                        drawKeyIcons(graphics, top + 7);
                    }
                }
                // The pause sprite sits flush with the bottom-right corner of the screen.
                LevelRenderer.pauseSprite.draw(graphics, 128 - LevelRenderer.pauseSprite.getWidth(), 160 - LevelRenderer.pauseSprite.getHeight(), 20);
            }
            LevelRenderer.redrawHud = false;
        }
    }
    
    public static void invalidateHud() {
        LevelRenderer.redrawHud = true;
    }
    
    private static void drawIcon(final Graphics graphics, final int icon, final int x, final int y) {
        // The HUD icon sheet is one row of equal cells, each hudIconSize wide. The icon is taken
        // from x = icon * size.
        LevelRenderer.hudIconSprite.drawRegion(graphics, icon * LevelRenderer.hudIconSize, 0, LevelRenderer.hudIconSize, LevelRenderer.hudIconSprite.getHeight(), x, y, 20);
    }
    
    private static void drawCountedIcons(final Graphics graphics, final int x, final int y, final int maxWidth) {
        // If the icons fit in maxWidth pixels, one icon is drawn per item. Otherwise a single icon
        // is drawn followed by the count as text.
        if (GameState.getItemCount() * LevelRenderer.hudIconSize <= maxWidth) {
            for (int i = 0; i < GameState.getItemCount(); ++i) {
                drawIcon(graphics, 7, x + i * LevelRenderer.hudIconSize, y);
            }
        }
        else {
            // With 5-pixel icons and maxWidth 20, 4 items need 20 pixels and draw as four icons,
            // while 5 items need 25 pixels and draw as one icon followed by the label 5.
            drawIcon(graphics, 7, x, y);
            MenuScreen.drawLabel(x + LevelRenderer.hudIconSize, y + 2, "" + GameState.getItemCount());
        }
    }
    
    /**
     * Keys use the same rule with a fixed 20-pixel width from x 96, but are spaced one pixel more
     * than an icon. With 5-pixel icons, 4 keys pass the check and land at x 96, 102, 108 and 114.
     */
    private static void drawKeyIcons(final Graphics graphics, final int y) {
        if (GameState.getKeyCount() * LevelRenderer.hudIconSize <= 20) {
            for (int i = 0; i < GameState.getKeyCount(); ++i) {
                drawIcon(graphics, 6, 96 + i * (LevelRenderer.hudIconSize + 1), y);
            }
        }
        else {
            drawIcon(graphics, 6, 96, y);
            MenuScreen.drawLabel(96 + LevelRenderer.hudIconSize, y + 2, "" + GameState.getKeyCount());
        }
    }
    
    /**
     * Draws an outlined bar with a red fill proportional to value/max. max must be non-zero, and
     * value above max overdraws the frame.
     */
    private static void drawBar(final Graphics graphics, final int value, final int max, final int x, final int y, final int width, final int height) {
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16711680);
        // The fill width is value * (width - 2) / max with integer division: value 30 of max 60 on
        // a 60-pixel bar gives 30 * 58 / 60 = 29 pixels, and value 0 gives an empty fill.
        graphics.fillRect(x + 1, y + 1, value * (width - 2) / max, height - 2);
    }
    
    private static void clipToView(final Graphics graphics) {
        graphics.setClip(LevelRenderer.viewLeft, LevelRenderer.viewTop, LevelRenderer.viewWidth, LevelRenderer.viewHeight);
    }
    
    /**
     * Camera centre in world units as of the last updateView.
     */
    public static int getMapOffsetX() {
        return LevelRenderer.mapOffsetX;
    }
    
    public static int getMapOffsetY() {
        return LevelRenderer.mapOffsetY;
    }
    
    /**
     * Half the view plus a one-tile margin, in world units, set at stage 20 from the view size.
     */
    public static int getHalfViewWidth() {
        return LevelRenderer.halfViewWidth;
    }
    
    public static int getHalfViewHeight() {
        return LevelRenderer.halfViewHeight;
    }
    
    /**
     * Tile range from the last updateView; on a wrapping axis min may exceed max.
     */
    public static int getMinTileX() {
        return LevelRenderer.minTileX;
    }
    
    public static int getMaxTileX() {
        return LevelRenderer.maxTileX;
    }
    
    public static int getMinTileY() {
        return LevelRenderer.minTileY;
    }
    
    public static int getMaxTileY() {
        return LevelRenderer.maxTileY;
    }
    
    /**
     * These return the same fields as getMinTileX and its siblings.
     */
    public static int getVisibleMinTileX() {
        return LevelRenderer.minTileX;
    }
    
    public static int getVisibleMaxTileX() {
        return LevelRenderer.maxTileX;
    }
    
    public static int getVisibleMinTileY() {
        return LevelRenderer.minTileY;
    }
    
    public static int getVisibleMaxTileY() {
        return LevelRenderer.maxTileY;
    }
    
    public static int getTilesWide() {
        return LevelRenderer.tilesWide;
    }
    
    public static int getTilesHigh() {
        return LevelRenderer.tilesHigh;
    }
    
    /**
     * There are two cases: an ordinary range, or, on a horizontally wrapping map with min greater
     * than max, any column from min to the map end or from 0 to max. With min 15 and max 7,
     * columns 18 and 3 are visible and column 10 is not.
     */
    public static boolean isColumnVisible(final int column) {
        if (column >= LevelRenderer.minTileX && column <= LevelRenderer.maxTileX) {
            return true;
        }
        if (GameState.wrapsHorizontally() && LevelRenderer.minTileX > LevelRenderer.maxTileX && (column >= LevelRenderer.minTileX || column <= LevelRenderer.maxTileX)) {
            return true;
        }
        return false;
    }
    
    public static boolean isRowVisible(final int row) {
        if (row >= LevelRenderer.minTileY && row <= LevelRenderer.maxTileY) {
            return true;
        }
        // On a vertically wrapping map, minTileY > maxTileY means the visible rows run past the
        // map edge, as for columns.
        if (GameState.wrapsVertically() && LevelRenderer.minTileY > LevelRenderer.maxTileY && (row >= LevelRenderer.minTileY || row <= LevelRenderer.maxTileY)) {
            return true;
        }
        return false;
    }
    
    /**
     * Both the column and the row must pass, and isVisibleAt gives the same answer.
     */
    public static boolean isVisible(final int column, final int row) {
        if (isColumnVisible(column) && isRowVisible(row)) {
            return true;
        }
        return false;
    }
    
    public static boolean isVisibleAt(final int column, final int row) {
        return isVisible(column, row);
    }
    
    /**
     * The camera centre is derived first, then the pixel window, the world-unit centre and the
     * tile range from it. render, toScreenX, toScreenY and the visibility checks all read what
     * this leaves behind.
     */
    public static void updateView() {
        // In multiplayer the camera follows the average position of all players, moved by the full
        // shake offsets. Players at x 640 and 1280 average 960 world units, and 960 * 10 >> 6
        // gives 150 pixels. The division needs a player count above zero.
        if (GameState.isMultiplayer()) {
            int totalX = 0;
            int totalY = 0;
            for (int j = 0; j < PlayerState.getPlayerCount(); ++j) {
                totalX += PlayerState.getPlayerX(j);
                totalY += PlayerState.getPlayerY(j);
            }
            LevelRenderer.viewOriginX = (totalX / PlayerState.getPlayerCount() * 10 >> 6) + LevelRenderer.shakeOffsetX;
            LevelRenderer.viewOriginY = (totalY / PlayerState.getPlayerCount() * 10 >> 6) + LevelRenderer.shakeOffsetY;
            // On dragon levels the camera is raised by a third of the view height, so the players
            // sit lower on screen; a 138-pixel view raises it by 46 pixels.
            if (GameState.isDragonLevel()) {
                LevelRenderer.viewOriginY -= LevelRenderer.viewHeight / 3;
            }
        }
        else {
            // The single-player camera follows player 0 alone, with no shake offset.
            LevelRenderer.viewOriginX = PlayerState.getPlayerX(0) * 10 >> 6;
            LevelRenderer.viewOriginY = PlayerState.getPlayerY(0) * 10 >> 6;
        }
        // On a non-wrapping axis the centre stays at least half a view from each edge, keeping the
        // window inside the world: with a 128-pixel view and a 300-pixel world it stays between 64
        // and 235.
        if (!GameState.wrapsHorizontally()) {
            LevelRenderer.viewOriginX = MathUtil.clamp(LevelRenderer.viewOriginX, LevelRenderer.viewWidth >> 1, LevelRenderer.worldWidth - (LevelRenderer.viewWidth >> 1) - 1);
        }
        if (!GameState.wrapsVertically()) {
            LevelRenderer.viewOriginY = MathUtil.clamp(LevelRenderer.viewOriginY, LevelRenderer.viewHeight >> 1, LevelRenderer.worldHeight - (LevelRenderer.viewHeight >> 1) - 1);
        }
        LevelRenderer.pixelLeft = LevelRenderer.viewOriginX - LevelRenderer.viewWidth / 2;
        LevelRenderer.pixelTop = LevelRenderer.viewOriginY - LevelRenderer.viewHeight / 2;
        LevelRenderer.pixelRight = LevelRenderer.pixelLeft + LevelRenderer.viewWidth;
        LevelRenderer.pixelBottom = LevelRenderer.pixelTop + LevelRenderer.viewHeight;
        // With wrapping, a left edge below 0 comes back into range: -30 on a 200-pixel world
        // becomes -30 % 200 + 200 = 170. A right edge of 250 becomes 50, and left 170 over right
        // 50 then marks the straddle.
        if (GameState.wrapsHorizontally()) {
            if (LevelRenderer.pixelLeft < 0) {
                LevelRenderer.pixelLeft = LevelRenderer.pixelLeft % LevelRenderer.worldWidth + LevelRenderer.worldWidth;
            }
            if (LevelRenderer.pixelRight >= LevelRenderer.worldWidth) {
                LevelRenderer.pixelRight %= LevelRenderer.worldWidth;
            }
        }
        else {
            // Without wrapping, the edges are clamped to 0 and to the last world pixel.
            LevelRenderer.pixelLeft = MathUtil.max(LevelRenderer.pixelLeft, 0);
            LevelRenderer.pixelRight = MathUtil.min(LevelRenderer.pixelRight, LevelRenderer.worldWidth - 1);
        }
        if (GameState.wrapsVertically()) {
            if (LevelRenderer.pixelTop < 0) {
                LevelRenderer.pixelTop = LevelRenderer.pixelTop % LevelRenderer.worldHeight + LevelRenderer.worldHeight;
            }
            if (LevelRenderer.pixelBottom >= LevelRenderer.worldHeight) {
                LevelRenderer.pixelBottom %= LevelRenderer.worldHeight;
            }
        }
        else {
            LevelRenderer.pixelTop = MathUtil.max(LevelRenderer.pixelTop, 0);
            LevelRenderer.pixelBottom = MathUtil.min(LevelRenderer.pixelBottom, LevelRenderer.worldHeight - 1);
        }
        // Converts back to world units, the inverse of * 10 >> 6: 150 pixels gives 9600 / 10 =
        // 960.
        LevelRenderer.mapOffsetX = (LevelRenderer.viewOriginX << 6) / 10;
        LevelRenderer.mapOffsetY = (LevelRenderer.viewOriginY << 6) / 10;
        // Tile bounds come from the window: pixels 170 and 50 give columns 17 and 5.
        LevelRenderer.minTileX = LevelRenderer.pixelLeft / 10;
        LevelRenderer.maxTileX = LevelRenderer.pixelRight / 10;
        LevelRenderer.minTileY = LevelRenderer.pixelTop / 10;
        LevelRenderer.maxTileY = LevelRenderer.pixelBottom / 10;
    }
    
    /**
     * Picks a sheet and a cell from the tile id, then draws the 10-pixel cell at the screen spot.
     * Tile id 255, or any tile left without a sheet, is filled black, while a sheet with cell 255
     * draws nothing and leaves what was already there.
     */
    private static void drawTile(final Graphics graphics, final int screenX, final int screenY, final int tileColumn, final int tileRow) {
        final int tileId = GameState.getTile(tileColumn, tileRow);
        int cell = tileId;
        Sprite sprite = null;
        if (tileId != 255) {
            // In quest mode, upper walls move 57 cells back except on the alt theme. River tiles
            // look up their cell in riverData, nine bytes per id from 37, so id 38 with variant 4
            // reads byte 13. Other tiles are floors at tileId - 36 + variant.
            if (GameState.isQuestMode()) {
                final int variant = GameState.getTileVariant(tileColumn, tileRow);
                if (GameState.isWall(tileId)) {
                    sprite = LevelRenderer.wallSprite;
                    if (!GameState.isAltTheme() && GameState.isUpperWall(tileId)) {
                        cell -= 57;
                    }
                }
                else if (GameState.isRiver(tileId)) {
                    sprite = LevelRenderer.riverSprite;
                    cell -= 37;
                    // & 0xFF reads the byte as unsigned, so stored values up to 255 survive and
                    // 255 means no draw.
                    cell = (LevelRenderer.riverData[cell * 9 + variant] & 0xFF);
                }
                else {
                    sprite = LevelRenderer.floorSprite;
                    cell = tileId - 36 + variant;
                }
            }
            else if (GameState.isWall(tileId)) {
                // Classic breakable walls take cells from 78 on: from the dark wall sheet when the
                // wall state is 2, and from its alternate otherwise.
                if (GameState.isBreakableWall(tileId)) {
                    if (GameState.getWallState(tileColumn, tileRow) == 2) {
                        sprite = LevelRenderer.darkWallSprite;
                    }
                    else {
                        sprite = LevelRenderer.darkWallAltSprite;
                    }
                    cell -= 78;
                }
                else {
                    sprite = LevelRenderer.wallSprite;
                    if (GameState.isUpperWall(tileId)) {
                        cell -= 57;
                    }
                }
            }
            else {
                sprite = LevelRenderer.floorSprite;
                final int variant = GameState.getTileVariant(tileColumn, tileRow);
                // For a classic floor, tile 36 with a non-zero variant draws the variant's cell
                // directly. Other floors, and tile 36 with variant 0, draw cell tileId - 36.
                if (tileId == 36 && variant != 0) {
                    cell = variant;
                }
                else {
                    cell -= 36;
                }
            }
        }
        if (sprite == null) {
            graphics.setColor(0);
            graphics.fillRect(screenX, screenY, 10, 10);
            return;
        }
        if (cell != 255) {
            // tileOffsetX and tileOffsetY turn the cell number into sheet coordinates.
            sprite.drawRegion(graphics, tileOffsetX(cell, 10, sprite), tileOffsetY(cell, 10, sprite), 10, 10, screenX, screenY, 20);
        }
    }
    
    /**
     * Draws the shadow first for every tile, then the object if there is one. Each object family
     * maps its id to a cell of its own sheet and is drawn 5 pixels into the tile. Doors are the
     * exception: they are placed by their top-left corner.
     */
    private static void drawTileObject(final Graphics graphics, final int screenX, final int screenY, final int tileColumn, final int tileRow) {
        final int objectId = GameState.getObject(tileColumn, tileRow);
        drawFloor(graphics, screenX, screenY, tileColumn, tileRow);
        if (objectId == 0) {
            return;
        }
        if (GameState.isFixture(objectId)) {
            int cell = -1;
            int overlayCell = -1;
            int frame = LevelRenderer.frameCounter;
            int overlayFrame = LevelRenderer.frameCounter;
            // Fixtures default to an animated frame from frameCounter and direction 6, with
            // palette levelVariant on the alt theme and 0 otherwise. Ids that match no case keep
            // cell -1 and draw nothing.
            int direction = 6;
            final int palette = GameState.isAltTheme() ? LevelRenderer.levelVariant : 0;
            switch (objectId) {
                case 56: {
                    cell = 0;
                    break;
                }
                case 57: {
                    cell = 1;
                    break;
                }
                case 58: {
                    cell = 2;
                    break;
                }
                case 60: {
                    cell = 3;
                    break;
                }
                case 59: {
                    cell = 4;
                    break;
                }
            }
            // Ids 64 to 67 take cell and overlay from the stored direction, with a fixed frame 0.
            // When the id's own direction, id - 64, equals that direction and the fixture is
            // active, the same cell is drawn again on top with frame 1. Id 66 facing 2 and active
            // draws cell 2 with frames 0 and 1.
            switch (objectId) {
                case 64:
                case 65:
                case 66:
                case 67: {
                    cell = GameState.getFixtureDirection(tileColumn, tileRow);
                    frame = 0;
                    direction = 0;
                    if (objectId - 64 == GameState.getFixtureDirection(tileColumn, tileRow) && GameState.isFixtureActive(tileColumn, tileRow)) {
                        overlayCell = cell;
                        overlayFrame = 1;
                    }
                    break;
                }
                case 69: {
                    cell = 4;
                    break;
                }
                case 73: {
                    cell = 4;
                    // These switch fixtures show frame 1 when on and frame 0 when off, instead of
                    // animating.
                    frame = GameState.isFixtureOn(tileColumn, tileRow) ? 1 : 0;
                    break;
                }
                case 75: {
                    cell = 0;
                    frame = GameState.isFixtureOn(tileColumn, tileRow) ? 1 : 0;
                    break;
                }
                case 76: {
                    cell = 1;
                    frame = GameState.isFixtureOn(tileColumn, tileRow) ? 1 : 0;
                    break;
                }
                case 77: {
                    cell = 2;
                    frame = GameState.isFixtureOn(tileColumn, tileRow) ? 1 : 0;
                    break;
                }
                case 78: {
                    cell = 3;
                    frame = GameState.isFixtureOn(tileColumn, tileRow) ? 1 : 0;
                    break;
                }
                case 79: {
                    cell = 5;
                    break;
                }
                case 93:
                case 81: {
                    cell = 6;
                    break;
                }
                case 83: {
                    cell = 7;
                    break;
                }
                case 84: {
                    cell = 8;
                    break;
                }
                case 85: {
                    cell = 9;
                    break;
                }
                case 86: {
                    cell = 10;
                    break;
                }
                case 87: {
                    cell = 11;
                    break;
                }
                case 88: {
                    cell = 12;
                    break;
                }
                case 89: {
                    cell = 13;
                    break;
                }
                case 90: {
                    cell = 14;
                    break;
                }
            }
            if (cell != -1) {
                LevelRenderer.fixtureObjects.draw(graphics, screenX + 5, screenY + 5, cell, frame, direction, palette);
                if (overlayCell != -1) {
                    LevelRenderer.fixtureObjects.draw(graphics, screenX + 5, screenY + 5, overlayCell, overlayFrame, direction, palette);
                }
            }
            return;
        }
        if (GameState.isPickup(objectId)) {
            // Pickups default to cell objectId - 94, so id 96 is cell 2. The switches give the
            // listed ids fixed cells; for example, 125 and 131 both share cell 1.
            int cell = objectId - 94;
            switch (objectId) {
                case 111: {
                    cell = 5;
                    break;
                }
            }
            switch (objectId) {
                case 124: {
                    cell = 3;
                    break;
                }
                case 125:
                case 131: {
                    cell = 1;
                    break;
                }
                case 126:
                case 132: {
                    cell = 0;
                    break;
                }
                case 123:
                case 130: {
                    cell = 2;
                    break;
                }
            }
            LevelRenderer.pickupObjects.drawAnimated(graphics, screenX + 5, screenY + 5, cell, LevelRenderer.frameCounter);
            return;
        }
        if (GameState.isGenerator(objectId)) {
            final int generatorLevel = GameState.getGeneratorLevel(tileColumn, tileRow);
            int cell;
            // Generator id 1 uses its level as the cell, and any other generator id uses the level
            // plus 3, so level 2 gives cell 2 or 5.
            if (objectId == 1) {
                cell = generatorLevel;
            }
            else {
                cell = generatorLevel + 3;
            }
            LevelRenderer.generatorObjects.drawAnimated(graphics, screenX + 5, screenY + 5, cell, LevelRenderer.frameCounter);
            return;
        }
        if (GameState.isDoor(objectId)) {
            // drawFloor already ran at the top of this method, so the shadow under a door is
            // drawn once.
            // Door sprites are objectSize square, larger than a 10-pixel tile. They are centred by
            // shifting back half the excess: (20 - 10) / 2 = 5 in the classic mode.
            final int centreOffset = (LevelRenderer.objectSize - 10) / 2;
            // Quest door cells count from id 43, and an open door comes from the open-door sheet;
            // classic door cells count from id 25. With the quest size of 15, centreOffset is (15
            // - 10) / 2 = 2 after integer division.
            Sprite sprite = LevelRenderer.doorSprite;
            int cell;
            if (GameState.isQuestMode()) {
                cell = objectId - 43;
                if (GameState.isDoorOpen(tileColumn, tileRow)) {
                    sprite = LevelRenderer.openDoorSprite;
                }
            }
            else {
                cell = objectId - 25;
            }
            sprite.drawRegion(graphics, tileOffsetX(cell, LevelRenderer.objectSize, sprite), tileOffsetY(cell, LevelRenderer.objectSize, sprite), LevelRenderer.objectSize, LevelRenderer.objectSize, screenX - centreOffset, screenY - centreOffset, 20);
            return;
        }
        if (GameState.isForceField(objectId)) {
            // Four switches map ids 7 to 24 onto force field cells 0 to 17, and an id that matches
            // none stays at cell 0. The animation frame runs from 0 to 5 with frameCounter.
            int cell = 0;
            switch (objectId) {
                case 7: {
                    cell = 3;
                    break;
                }
                case 8: {
                    cell = 2;
                    break;
                }
                case 9: {
                    cell = 0;
                    break;
                }
                case 10: {
                    cell = 1;
                    break;
                }
                case 11: {
                    cell = 4;
                    break;
                }
                case 12: {
                    cell = 5;
                    break;
                }
            }
            switch (objectId) {
                case 13: {
                    cell = 9;
                    break;
                }
                case 14: {
                    cell = 8;
                    break;
                }
                case 15: {
                    cell = 6;
                    break;
                }
                case 16: {
                    cell = 7;
                    break;
                }
            }
            switch (objectId) {
                case 17: {
                    cell = 10;
                    break;
                }
                case 18: {
                    cell = 11;
                    break;
                }
                case 19: {
                    cell = 15;
                    break;
                }
                case 20: {
                    cell = 14;
                    break;
                }
            }
            switch (objectId) {
                case 21: {
                    cell = 12;
                    break;
                }
                case 22: {
                    cell = 13;
                    break;
                }
                case 23: {
                    cell = 16;
                    break;
                }
                case 24: {
                    cell = 17;
                    break;
                }
            }
            LevelRenderer.forceFieldObjects.drawAnimated(graphics, screenX + 5, screenY + 5, cell, LevelRenderer.frameCounter % 6);
        }
    }
    
    /**
     * Cells run left to right across the sheet, row by row: on an 80-pixel-wide sheet with
     * 10-pixel cells, cell 11 is at x 110 % 80 = 30 and y 10 * (110 / 80) = 10. Positions land on
     * cell boundaries when the sheet width is a multiple of size.
     */
    private static int tileOffsetX(final int cell, final int size, final Sprite sprite) {
        return size * cell % sprite.getWidth();
    }
    
    private static int tileOffsetY(final int cell, final int size, final Sprite sprite) {
        return size * (size * cell / sprite.getWidth());
    }
    
    /**
     * Converts world units to pixels, then to the screen. When the window straddles the map edge,
     * a point left of pixelRight is in the wrapped part and moves one world width right. With
     * world 200 and window 170 to 50, a point at 20 pixels lands 20 + 200 - 170 = 50 pixels into
     * the view, and one at 180 lands 10 pixels in.
     */
    private static int toScreenX(final int x) {
        final int pixelX = x * 10 >> 6;
        if (GameState.wrapsHorizontally() && LevelRenderer.pixelLeft > LevelRenderer.pixelRight && pixelX < LevelRenderer.pixelRight) {
            return pixelX + LevelRenderer.worldWidth + LevelRenderer.viewLeft - LevelRenderer.pixelLeft;
        }
        return pixelX + LevelRenderer.viewLeft - LevelRenderer.pixelLeft;
    }
    
    /**
     * Works like toScreenX, using the vertical axis and the window's top and bottom.
     */
    private static int toScreenY(final int y) {
        final int pixelY = y * 10 >> 6;
        if (GameState.wrapsVertically() && LevelRenderer.pixelTop > LevelRenderer.pixelBottom && pixelY < LevelRenderer.pixelBottom) {
            return pixelY + LevelRenderer.worldHeight + LevelRenderer.viewTop - LevelRenderer.pixelTop;
        }
        return pixelY + LevelRenderer.viewTop - LevelRenderer.pixelTop;
    }
    
    /**
     * Shadow 6 means no shadow; any other value is a cell of the shadow sheet drawn over the tile.
     */
    private static void drawFloor(final Graphics graphics, final int screenX, final int screenY, final int tileColumn, final int tileRow) {
        final int shadow;
        if ((shadow = GameState.getShadow(tileColumn, tileRow)) != 6) {
            LevelRenderer.shadowSprite.drawRegion(graphics, tileOffsetX(shadow, 10, LevelRenderer.shadowSprite), tileOffsetY(shadow, 10, LevelRenderer.shadowSprite), 10, 10, screenX, screenY, 20);
        }
    }
    
    /**
     * A player is at its key frame when the current frame equals the key frame of its class sheet
     * for the current animation. It is at max when the frame has reached that animation's frame
     * count.
     */
    public static boolean isPlayerAtMinFrame(final int slot) {
        if (PlayerState.getPlayerFrame(slot) == LevelRenderer.playerObjects[PlayerState.getPlayerClass(slot)].getKeyFrame(PlayerState.getPlayerAnim(slot))) {
            return true;
        }
        return false;
    }
    
    public static boolean isPlayerAtMaxFrame(final int slot) {
        if (PlayerState.getPlayerFrame(slot) >= LevelRenderer.playerObjects[PlayerState.getPlayerClass(slot)].getFrameCount(PlayerState.getPlayerAnim(slot))) {
            return true;
        }
        return false;
    }
    
    /**
     * An empty slot (type -1) is never at its key frame but counts as finished, and neither check
     * indexes the sheet array with -1.
     */
    public static boolean isMonsterAtMinFrame(final int slot) {
        if (PlayerState.getMonsterType(slot) != -1) {
            if (PlayerState.getMonsterFrame(slot) == LevelRenderer.monsterObjects[PlayerState.getMonsterType(slot)].getKeyFrame(PlayerState.getMonsterAnim(slot))) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public static boolean isMonsterAtMaxFrame(final int slot) {
        if (PlayerState.getMonsterType(slot) != -1) {
            if (PlayerState.getMonsterFrame(slot) >= LevelRenderer.monsterObjects[PlayerState.getMonsterType(slot)].getFrameCount(PlayerState.getMonsterAnim(slot))) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * The dragon fire and attack checks read sheet 8 of monsterObjects, which stage 25 loads on
     * dragon boss levels.
     */
    public static boolean isDragonFireAtMinFrame() {
        if (PlayerState.getDragonFireFrame() == LevelRenderer.monsterObjects[8].getKeyFrame(PlayerState.getDragonFireAnim())) {
            return true;
        }
        return false;
    }
    
    public static boolean isDragonFireAtMaxFrame() {
        if (PlayerState.getDragonFireFrame() >= LevelRenderer.monsterObjects[8].getFrameCount(PlayerState.getDragonFireAnim())) {
            return true;
        }
        return false;
    }
    
    public static boolean isDragonAttackAtMinFrame() {
        if (PlayerState.getDragonAttackFrame() == LevelRenderer.monsterObjects[8].getKeyFrame(PlayerState.getDragonAttackAnim())) {
            return true;
        }
        return false;
    }
    
    public static boolean isDragonAttackAtMaxFrame() {
        if (PlayerState.getDragonAttackFrame() >= LevelRenderer.monsterObjects[8].getFrameCount(PlayerState.getDragonAttackAnim())) {
            return true;
        }
        return false;
    }
    
    /**
     * Draws one monster slot. Type 8 is built from parts of sheet 8 without checking
     * isMonsterVisible: the body, part 1 at the dragon offset, the attack and alternate animations
     * both at the attack frame, seven segments at their own positions, and the fire, with part 6
     * added over it when the fire animation is 5. Any other non-empty, visible type is drawn from
     * its own sheet with its palette.
     */
    private static void drawMonster(final Graphics graphics, final int slot) {
        final int monsterType = PlayerState.getMonsterType(slot);
        if (monsterType == 8) {
            final int screenX = toScreenX(PlayerState.getMonsterX(slot));
            final int screenY = toScreenY(PlayerState.getMonsterY(slot));
            final int direction = PlayerState.getMonsterDirection(slot);
            LevelRenderer.monsterObjects[8].drawPart(graphics, screenX, screenY, 0, PlayerState.getMonsterFrame(slot), direction);
            LevelRenderer.monsterObjects[8].drawPart(graphics, screenX + LevelRenderer.dragonOffsetX, screenY + LevelRenderer.dragonOffsetY, 1, PlayerState.getDragonPartFrame(), direction);
            LevelRenderer.monsterObjects[8].drawPart(graphics, screenX, screenY, PlayerState.getDragonAttackAnim(), PlayerState.getDragonAttackFrame(), direction);
            LevelRenderer.monsterObjects[8].drawPart(graphics, screenX, screenY, PlayerState.getDragonAltAnim(), PlayerState.getDragonAttackFrame(), direction);
            for (int segment = 0; segment < 7; ++segment) {
                LevelRenderer.monsterObjects[8].drawPart(graphics, toScreenX(PlayerState.getDragonSegmentX(segment)), toScreenY(PlayerState.getDragonSegmentY(segment)), 2, PlayerState.getMonsterFrame(slot), direction);
            }
            LevelRenderer.monsterObjects[8].drawPart(graphics, toScreenX(PlayerState.getDragonFireX()), toScreenY(PlayerState.getDragonFireY()), PlayerState.getDragonFireAnim(), PlayerState.getDragonFireFrame(), PlayerState.getDragonFireDirection());
            if (PlayerState.getDragonFireAnim() == 5) {
                LevelRenderer.monsterObjects[8].drawPart(graphics, toScreenX(PlayerState.getDragonFireX()), toScreenY(PlayerState.getDragonFireY()), 6, PlayerState.getDragonFireFrame(), PlayerState.getDragonFireDirection());
            }
        }
        else if (monsterType != -1 && PlayerState.isMonsterVisible(slot)) {
            final int screenX = toScreenX(PlayerState.getMonsterX(slot));
            final int screenY = toScreenY(PlayerState.getMonsterY(slot));
            LevelRenderer.monsterObjects[monsterType].draw(graphics, screenX, screenY, PlayerState.getMonsterAnim(slot), PlayerState.getMonsterFrame(slot), PlayerState.getMonsterDirection(slot), PlayerState.getMonsterPalette(slot));
        }
    }
    
    /**
     * Maps the projectile type to its sheet and row before comparing with that row's key frame;
     * type -1 is never at its key frame.
     */
    public static boolean isProjectileAtMinFrame(final int type, final int frame) {
        if (type != -1) {
            if (frame == LevelRenderer.projectileObjects[getProjectileGroup(type)].getKeyFrame(getProjectileIndex(type))) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    public static boolean isProjectileAtMaxFrame(final int type, final int frame) {
        // Guarded for type -1 like isProjectileAtMinFrame. No projectile reports its animation
        // as finished, as an empty monster slot does.
        if (type != -1) {
            if (frame >= LevelRenderer.projectileObjects[getProjectileGroup(type)].getFrameCount(getProjectileIndex(type))) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * All 12 player projectile slots go first, then all 20 monster slots, so within one pass
     * monster projectiles lie over player ones.
     */
    private static void drawProjectiles(final Graphics graphics, final boolean onTop) {
        for (int slot = 0; slot < 12; ++slot) {
            drawProjectile(graphics, PlayerState.getPlayerProjectile(slot), onTop);
        }
        for (int slot = 0; slot < 20; ++slot) {
            drawProjectile(graphics, PlayerState.getMonsterProjectile(slot), onTop);
        }
    }
    
    private static void drawProjectile(final Graphics graphics, final int[] projectile, final boolean onTop) {
        // A projectile is skipped if inactive, or if its on-top flag differs from onTop. A pass
        // with onTop false therefore draws the ones not on top.
        if (!PlayerState.isProjectileActive(projectile) || onTop != PlayerState.isProjectileOnTop(projectile)) {
            return;
        }
        final int type = PlayerState.getProjectileType(projectile);
        final int projectileGroup = getProjectileGroup(type);
        final int projectileIndex = getProjectileIndex(type);
        int frame = PlayerState.getProjectileFrame(projectile);
        int palette = 0;
        // In quest mode, type 4 uses palette 1 and type 14 uses the level variant; every other
        // case uses palette 0.
        if (GameState.isQuestMode()) {
            switch (type) {
                case 4: {
                    palette = 1;
                    break;
                }
                case 14: {
                    palette = LevelRenderer.levelVariant;
                    break;
                }
            }
        }
        // Types 4 and 6 ignore the stored frame: the frame counts down as the projectile nears its
        // target along the larger axis. A target 100 away with 25 travelled and 8 frames gives
        // (100 - 25) * 8 / 100 = 6. At the start the result is 8, clamped to 7, and when both
        // target deltas are zero the frame is 0.
        switch (type) {
            case 4:
            case 6: {
                // frame follows the progress from the start point towards the target
                final int travelledX = GameState.wrapDeltaX(PlayerState.getProjectileStartX(projectile), PlayerState.getProjectileX(projectile));
                final int travelledY = GameState.wrapDeltaY(PlayerState.getProjectileStartY(projectile), PlayerState.getProjectileY(projectile));
                final int targetDeltaX = GameState.wrapDeltaX(PlayerState.getProjectileStartX(projectile), PlayerState.getMonsterX(PlayerState.getProjectileTarget(projectile)));
                final int targetDeltaY = GameState.wrapDeltaY(PlayerState.getProjectileStartY(projectile), PlayerState.getMonsterY(PlayerState.getProjectileTarget(projectile)));
                // The frame count comes from the type's sheet and row, as for the draw below.
                int unclampedFrame = 0;
                // The larger delta is the divisor, so it cannot be zero in this branch; the
                // vertical branch checks for zero itself.
                if (MathUtil.abs(targetDeltaX) > MathUtil.abs(targetDeltaY)) {
                    unclampedFrame = (targetDeltaX - travelledX) * LevelRenderer.projectileObjects[projectileGroup].getFrameCount(projectileIndex) / targetDeltaX;
                }
                else if (targetDeltaY != 0) {
                    unclampedFrame = (targetDeltaY - travelledY) * LevelRenderer.projectileObjects[projectileGroup].getFrameCount(projectileIndex) / targetDeltaY;
                }
                frame = MathUtil.clamp(unclampedFrame, 0, LevelRenderer.projectileObjects[projectileGroup].getFrameCount(projectileIndex) - 1);
                break;
            }
        }
        LevelRenderer.projectileObjects[projectileGroup].draw(graphics, toScreenX(PlayerState.getProjectileX(projectile)), toScreenY(PlayerState.getProjectileY(projectile)), projectileIndex, frame, PlayerState.getProjectileDirection(projectile), palette);
    }
    
    /**
     * Types 0 to 6 use the sheet of the same number. Type 7 uses sheet 6, types 8 to 10 share 5,
     * 12 and 13 share 3, 11 uses 7, and 14 uses 8, which holds qgroundattack.
     */
    private static int getProjectileGroup(final int type) {
        switch (type) {
            case 7: {
                return 6;
            }
            case 13:
            case 12: {
                return 3;
            }
            case 8:
            case 9:
            case 10: {
                return 5;
            }
            case 11: {
                return 7;
            }
            case 14: {
                return 8;
            }
            default: {
                return type;
            }
        }
    }
    
    /**
     * Gives the row within that sheet: types 7 and 9 use row 1, type 10 uses row 2, and every
     * other type uses row 0.
     */
    private static int getProjectileIndex(final int type) {
        switch (type) {
            case 8: {
                return 0;
            }
            case 7:
            case 9: {
                return 1;
            }
            case 10: {
                return 2;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Called once per loading stage number, and the order matters. Stage 18 sets the HUD and view
     * size, and 20 reads them for the level sheets and sizes. Stages 25 and 29 create the arrays
     * that 25 to 30 fill, and 31 shrinks the view to the world size found at 20. Any exception or
     * error sets AppState.errorCode to 1, and sheets loaded before the failure stay assigned.
     */
    public static void loadLevelSprites(final int stage) {
        try {
            switch (stage) {
                case 18: {
                    if (isFullVersion()) {
                        // hudHeight is set before setViewSize, which subtracts it; outside the
                        // full version it keeps its previous value.
                        LevelRenderer.hudHeight = (GameState.isMultiplayer() ? 22 : 18);
                        LevelRenderer.pauseSprite = Sprite.load("/pause.png");
                        LevelRenderer.hudIconSize = (LevelRenderer.hudIconSprite = Sprite.load("/hud_icons.png")).getWidth() / 8;
                    }
                    setViewSize(128, 160 - LevelRenderer.hudHeight);
                    return;
                }
                case 20: {
                    if (GameState.isQuestMode()) {
                        if (GameState.isMultiplayer()) {
                            // Traced case by case for multiplayer quest levels: theme 0 stays 0,
                            // and themes 1, 2, 3 or more each step up past 3 and end at 0.
                            if ((LevelRenderer.levelVariant = GameState.getTheme()) == 1) {
                                ++LevelRenderer.levelVariant;
                            }
                            if (LevelRenderer.levelVariant == 2) {
                                ++LevelRenderer.levelVariant;
                            }
                            if (LevelRenderer.levelVariant == 3) {
                                ++LevelRenderer.levelVariant;
                            }
                            if (LevelRenderer.levelVariant >= 4) {
                                LevelRenderer.levelVariant = 0;
                            }
                        }
                        if (isFullVersion()) {
                            LevelRenderer.doorSprite = Sprite.load("/qdoors.png");
                            LevelRenderer.generatorObjects = ObjectSprites.load("qgenerators");
                            LevelRenderer.openDoorSprite = Sprite.load("/qdoorsopen.png");
                        }
                        if (GameState.isAltTheme()) {
                            // On the alt theme there is one wall, floor and fixture sheet each,
                            // recoloured by the variant's palette or flag bit.
                            LevelRenderer.wallSprite = Sprite.loadWithPalette("/qcwalls.png", LevelRenderer.levelVariant);
                            LevelRenderer.floorSprite = Sprite.loadWithPalette("/qcfloor.png", LevelRenderer.levelVariant);
                            LevelRenderer.fixtureObjects = ObjectSprites.loadWithFlags("qobjectsc", 1 << LevelRenderer.levelVariant);
                        }
                        else {
                            LevelRenderer.wallSprite = Sprite.load("/qwalls" + LevelRenderer.levelVariant + ".png");
                            LevelRenderer.floorSprite = Sprite.load("/qfloor" + LevelRenderer.levelVariant + ".png");
                            LevelRenderer.riverSprite = Sprite.load("/qriver" + LevelRenderer.levelVariant + ".png");
                            LevelRenderer.riverData = ResourceLoader.readBytes("/qriver" + LevelRenderer.levelVariant + ".bin");
                            // Variant 0 gets six recoloured copies of its background, one per
                            // palette, which update ping-pongs through; other variants get a
                            // single plain frame.
                            LevelRenderer.backgroundCount = ((LevelRenderer.levelVariant == 0) ? 6 : 1);
                            LevelRenderer.backgroundIndex = 0;
                            LevelRenderer.backgroundSprites = new Sprite[LevelRenderer.backgroundCount];
                            if (LevelRenderer.backgroundCount == 1) {
                                LevelRenderer.backgroundSprites[0] = Sprite.load("/qbg" + LevelRenderer.levelVariant + ".png");
                            }
                            else {
                                for (int i = 0; i < LevelRenderer.backgroundCount; ++i) {
                                    LevelRenderer.backgroundSprites[i] = Sprite.loadWithPalette("/qbg" + LevelRenderer.levelVariant + ".png", i);
                                }
                            }
                            LevelRenderer.fixtureObjects = ObjectSprites.load("qobjectsd");
                        }
                        if (isFullVersion()) {
                            LevelRenderer.forceFieldObjects = ObjectSprites.load("qforcefield");
                            LevelRenderer.pickupObjects = ObjectSprites.load("qpickups");
                        }
                    }
                    else {
                        // In classic mode the wall sheet is picked by wall set and recoloured by
                        // wall palette. Floor palette 0 loads the floor sheet plain, and palette n
                        // uses palette n - 1.
                        LevelRenderer.wallSprite = Sprite.loadWithPalette("/walls" + GameState.getWallSet() + ".png", GameState.getWallPalette());
                        if (GameState.getFloorPalette() == 0) {
                            LevelRenderer.floorSprite = Sprite.load("/floor" + GameState.getFloorSet() + ".png");
                        }
                        else {
                            LevelRenderer.floorSprite = Sprite.loadWithPalette("/floor" + GameState.getFloorSet() + ".png", GameState.getFloorPalette() - 1);
                        }
                        // The dark wall sheet is loaded twice from one file, with palettes p and p
                        // + 1, giving the pair that drawTile chooses from by wall state.
                        final byte darkWallPalette = LevelRenderer.wallPaletteIds[GameState.getWallSet()][GameState.getWallPalette()];
                        LevelRenderer.darkWallSprite = Sprite.loadWithPalette("/dwall.png", darkWallPalette);
                        LevelRenderer.darkWallAltSprite = Sprite.loadWithPalette("/dwall.png", darkWallPalette + 1);
                        if (isFullVersion()) {
                            LevelRenderer.doorSprite = Sprite.load("/doors.png");
                            LevelRenderer.pickupObjects = ObjectSprites.load("pickups");
                            LevelRenderer.generatorObjects = ObjectSprites.load("generators");
                        }
                        LevelRenderer.fixtureObjects = ObjectSprites.load("levelfixtures");
                    }
                    if (isFullVersion()) {
                        LevelRenderer.shadowSprite = Sprite.load("/shadows.png");
                    }
                    // These sizes are derived from the view set at stage 18 and from the map. A
                    // 128 by 142 view gives tilesWide 14 and tilesHigh 16, and a 64-tile map is
                    // 640 pixels wide.
                    LevelRenderer.objectSize = (GameState.isQuestMode() ? 15 : 20);
                    LevelRenderer.halfViewWidth = (LevelRenderer.viewWidth << 6) / 10 / 2 + 64;
                    LevelRenderer.halfViewHeight = (LevelRenderer.viewHeight << 6) / 10 / 2 + 64;
                    LevelRenderer.tilesWide = LevelRenderer.viewWidth / 10 + 2;
                    LevelRenderer.tilesHigh = LevelRenderer.viewHeight / 10 + 2;
                    LevelRenderer.worldWidth = GameState.getMapWidth() * 10;
                    LevelRenderer.worldHeight = GameState.getMapHeight() * 10;
                    return;
                }
                case 22: {
                    return;
                }
                case 23: {
                    return;
                }
                // Allocates the nine monster sheet slots. The break leads to the monster loading
                // after the switch, as it does for stages 26 to 28.
                case 25: {
                    if (isFullVersion()) {
                        LevelRenderer.monsterObjects = new ObjectSprites[9];
                    }
                    break;
                }
                case 26:
                case 27:
                case 28: {
                    break;
                }
                case 29: {
                    if (isFullVersion()) {
                        // Stage 29 allocates the player and projectile arrays and falls into stage
                        // 30's code, which tests stage to split the loading between the two calls.
                        LevelRenderer.playerObjects = new ObjectSprites[4];
                        LevelRenderer.projectileObjects = new ObjectSprites[9];
                    }
                    // falls through to load the stage's sprites
                }
                case 30: {
                    if (GameState.isQuestMode()) {
                        if (isFullVersion()) {
                            if (stage == 29) {
                                LevelRenderer.playerObjects[0] = ObjectSprites.load("qelf");
                                LevelRenderer.playerObjects[1] = ObjectSprites.load("qvalkyrie");
                            }
                            if (stage == 29) {
                                LevelRenderer.playerObjects[2] = ObjectSprites.load("qwarrior");
                                LevelRenderer.playerObjects[3] = ObjectSprites.load("qwizard");
                            }
                        }
                        // Sheet 8 is loaded at both stage 29 and stage 30, and the second load
                        // replaces the first.
                        LevelRenderer.projectileObjects[8] = ObjectSprites.loadWithFlags("qgroundattack", 1 << LevelRenderer.levelVariant);
                        if (isFullVersion()) {
                            if (stage == 29) {
                                LevelRenderer.projectileObjects[4] = ObjectSprites.loadWithFlags("rock", 2);
                                LevelRenderer.projectileObjects[0] = ObjectSprites.load("arrow");
                                LevelRenderer.projectileObjects[1] = ObjectSprites.load("sword");
                                LevelRenderer.projectileObjects[2] = ObjectSprites.load("qaxe");
                            }
                            if (stage == 30) {
                                LevelRenderer.projectileObjects[3] = ObjectSprites.load("fireball");
                                LevelRenderer.projectileObjects[5] = ObjectSprites.load("projectilehit");
                                LevelRenderer.projectileObjects[6] = ObjectSprites.load("qbomb");
                                LevelRenderer.projectileObjects[7] = ObjectSprites.load("qexplosion");
                                return;
                            }
                        }
                        return;
                    }
                    else {
                        if (isFullVersion()) {
                            if (stage == 29) {
                                // Classic mode loads only player 0's class sheet at stage 29,
                                // together with that class's weapon sheet; class 3 loads no
                                // projectile sheet here.
                                switch (PlayerState.getPlayerClass(0)) {
                                    case 0: {
                                        LevelRenderer.playerObjects[0] = ObjectSprites.load("elf");
                                        LevelRenderer.projectileObjects[0] = ObjectSprites.load("arrow");
                                        break;
                                    }
                                    case 1: {
                                        LevelRenderer.playerObjects[1] = ObjectSprites.load("valkyrie");
                                        LevelRenderer.projectileObjects[1] = ObjectSprites.load("sword");
                                        break;
                                    }
                                    case 2: {
                                        LevelRenderer.playerObjects[2] = ObjectSprites.load("warrior");
                                        LevelRenderer.projectileObjects[2] = ObjectSprites.load("axe");
                                        break;
                                    }
                                    case 3: {
                                        LevelRenderer.playerObjects[3] = ObjectSprites.load("wizard");
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            if (stage == 30) {
                                LevelRenderer.projectileObjects[3] = ObjectSprites.load("fireball");
                                LevelRenderer.projectileObjects[4] = ObjectSprites.load("rock");
                                LevelRenderer.projectileObjects[5] = ObjectSprites.load("projectilehit");
                                return;
                            }
                        }
                        return;
                    }
                }
                case 31: {
                    // Forces a full clear on the next render. On a small map it also shrinks the
                    // view to the world and lets setViewSize recentre it: a 100-pixel-wide world
                    // gives a 100-pixel view starting at x 14.
                    LevelRenderer.redrawAll = true;
                    setViewSize(MathUtil.min(LevelRenderer.worldWidth, LevelRenderer.viewWidth), MathUtil.min(LevelRenderer.worldHeight, LevelRenderer.viewHeight));
                    return;
                }
                default: {
                    return;
                }
            }
            // stages 25 to 28 load the monster sprites
            if (GameState.usesClassicMonsters()) {
                // Classic monster sheets load two at a time at stages 25 to 27, and one at stage
                // 28.
                if (isFullVersion()) {
                    if (stage == 25) {
                        LevelRenderer.monsterObjects[0] = ObjectSprites.loadWithFlags("ghost", -1);
                        LevelRenderer.monsterObjects[1] = ObjectSprites.loadWithFlags("grunt", -1);
                    }
                    if (stage == 26) {
                        LevelRenderer.monsterObjects[2] = ObjectSprites.loadWithFlags("lobber", -1);
                        LevelRenderer.monsterObjects[3] = ObjectSprites.loadWithFlags("demon", -1);
                    }
                    if (stage == 27) {
                        LevelRenderer.monsterObjects[4] = ObjectSprites.loadWithFlags("wizard", 7);
                        LevelRenderer.monsterObjects[5] = ObjectSprites.load("death");
                    }
                    if (stage == 28) {
                        LevelRenderer.monsterObjects[6] = ObjectSprites.load("thief");
                        return;
                    }
                }
            }
            else {
                // Quest boss sheets load at stage 25: the dragon goes into slot 8, and otherwise
                // slot 7 is loaded with the theme's flag bit. The regular quest monsters follow at
                // stages 26 to 28.
                if (stage == 25 && GameState.isBossLevel()) {
                    if (GameState.isDragonLevel()) {
                        LevelRenderer.monsterObjects[8] = ObjectSprites.load("qdragon");
                    }
                    else {
                        LevelRenderer.monsterObjects[7] = ObjectSprites.loadWithFlags("qdk", 1 << GameState.getTheme());
                    }
                }
                if (isFullVersion()) {
                    if (stage == 26) {
                        LevelRenderer.monsterObjects[0] = ObjectSprites.loadWithFlags("qghost", -1);
                    }
                    if (stage == 27) {
                        LevelRenderer.monsterObjects[1] = ObjectSprites.loadWithFlags("qgrunt", -1);
                    }
                    if (stage == 27) {
                        LevelRenderer.monsterObjects[3] = ObjectSprites.loadWithFlags("qdemon", -1);
                    }
                    if (stage == 28) {
                        LevelRenderer.monsterObjects[2] = ObjectSprites.loadWithFlags("qlobber", -1);
                        LevelRenderer.monsterObjects[4] = ObjectSprites.loadWithFlags("qwizard", 7);
                        return;
                    }
                }
            }
            return;
        } catch (Exception ex) {
            AppState.errorCode = 1;
            return;
        } catch (Throwable t) {
            AppState.errorCode = 1;
            return;
        }
    }
    
    /**
     * Centres the view. Shift binds more loosely than minus, so 128 - viewWidth >> 1 is (128 -
     * viewWidth) / 2, which is 14 for a 100-pixel view. Vertical centring uses the space above the
     * HUD, so a 142-pixel view under an 18-pixel HUD starts at 0.
     */
    private static void setViewSize(final int viewWidth, final int viewHeight) {
        LevelRenderer.viewWidth = viewWidth;
        LevelRenderer.viewHeight = viewHeight;
        LevelRenderer.viewLeft = 128 - LevelRenderer.viewWidth >> 1;
        LevelRenderer.viewTop = 160 - LevelRenderer.hudHeight - LevelRenderer.viewHeight >> 1;
    }
    
    /**
     * In the full version every shared sheet and array is released and nulled. Outside it the
     * arrays survive, so only boss slots 7 and 8 and projectile slot 8 are released from them.
     * Level tiles and backgrounds are dropped in both cases.
     */
    public static void releaseSprites() {
        if (isFullVersion()) {
            LevelRenderer.doorSprite = null;
            LevelRenderer.pickupObjects = null;
            LevelRenderer.generatorObjects = null;
            LevelRenderer.shadowSprite = null;
            releaseObjects(LevelRenderer.playerObjects);
            LevelRenderer.playerObjects = null;
            releaseObjects(LevelRenderer.monsterObjects);
            LevelRenderer.monsterObjects = null;
            releaseObjects(LevelRenderer.projectileObjects);
            LevelRenderer.projectileObjects = null;
            LevelRenderer.pauseSprite = null;
            LevelRenderer.hudIconSprite = null;
            LevelRenderer.forceFieldObjects = null;
            LevelRenderer.openDoorSprite = null;
        }
        LevelRenderer.wallSprite = null;
        LevelRenderer.floorSprite = null;
        LevelRenderer.darkWallSprite = null;
        LevelRenderer.darkWallAltSprite = null;
        LevelRenderer.fixtureObjects = null;
        if (LevelRenderer.monsterObjects != null) {
            if (LevelRenderer.monsterObjects[7] != null) {
                LevelRenderer.monsterObjects[7].release();
                LevelRenderer.monsterObjects[7] = null;
            }
            if (LevelRenderer.monsterObjects[8] != null) {
                LevelRenderer.monsterObjects[8].release();
                LevelRenderer.monsterObjects[8] = null;
            }
        }
        if (LevelRenderer.projectileObjects != null && LevelRenderer.projectileObjects[8] != null) {
            LevelRenderer.projectileObjects[8].release();
            LevelRenderer.projectileObjects[8] = null;
        }
        LevelRenderer.riverSprite = null;
        LevelRenderer.riverData = null;
        // Each background frame is released and the array is nulled; a null array ends the loop at
        // once.
        final Sprite[] backgroundSprites = LevelRenderer.backgroundSprites;
        for (int i = 0; backgroundSprites != null && i < backgroundSprites.length; ++i) {
            if (backgroundSprites[i] != null) {
                backgroundSprites[i].release();
            }
            backgroundSprites[i] = null;
        }
        LevelRenderer.backgroundSprites = null;
    }
    
    private static boolean isFullVersion() {
        // App state 9 is the only one treated as not full.
        if (AppState.getAppState() != 9) {
            return true;
        }
        return false;
    }
    
    /**
     * Releases each non-null sheet and clears every entry; a null array does nothing.
     */
    private static void releaseObjects(final ObjectSprites[] sheets) {
        for (int i = 0; sheets != null && i < sheets.length; ++i) {
            if (sheets[i] != null) {
                sheets[i].release();
            }
            sheets[i] = null;
        }
    }
}
