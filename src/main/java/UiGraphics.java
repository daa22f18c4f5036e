/*
 * Loads and holds the game's images and draws the user-interface pieces onto an MIDP Graphics:
 * digits, frames, bars, buttons, word labels, animated sprites, units and a rising number popup.
 * The constructor loads the images every screen uses and builds a pool of 16 Playback objects.
 * Each loadScene call swaps in that scene's sheet list together with the frameTable and
 * sequenceTable that point into it by position, and it loads or drops the lazily held image
 * groups. Most drawing methods cut fixed regions out of utilImage, rectImage or fontImage with a
 * top-left anchor. Shared state that changes while drawing is animCounter, which makes button
 * arrows bob, and the popup fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiGraphics {

    public int screenWidth;
    public int screenHeight;
    /**
     * loadScene resets this to 0 and always leaves it at 50; the per-file steps use integer
     * division.
     */
    public int loadProgress;
    /**
     * Shared atlas for digits, signs, arrows, bar parts, stars and border tiles; every method here
     * reads it at hard-coded source rectangles, so its layout must not move.
     */
    public Image utilImage = null;
    public Image rectImage = null;
    public Image fontImage = null;

    public Image bgImage = null;

    public Image armyInfoImage = null;
    public Image dd2Image = null;
    public Image dd3Image = null;

    /**
     * Replaced on every loadScene; index i is the i-th name in that scene's file list, and
     * frameTable column 0 and Unit sprite sets pick sheets by that index.
     */
    public Image[] sheetImages = null;
    /**
     * Holds 17 slots but only 1 to 16 are loaded, so index 0 stays null.
     */
    public Image[] npcImages = null;
    public Image[] cityBudImages = null;
    /**
     * Lazily filled by loadFaceImage; slots stay null until requested.
     */
    public Image[] faceImages = null;
    public Image[] magicImages = null;
    public Image[] skillImages = null;
    /**
     * Rows are {sheet index, srcX, srcY, width, height, anchorX, anchorY}; drawAnimFrame places
     * the anchor point, given in sheet coordinates, at the requested screen position.
     */
    public int[][] frameTable;
    /**
     * Passed to Playback.start; drawSprite reads the entry at frameIndex + 1 as a frameTable row,
     * so column 0 is never drawn as a frame.
     */
    public int[][] sequenceTable;
    /**
     * Fixed at 16 entries and filled in the constructor; every pool loop hard-codes 16, so a
     * resize must change them together.
     */
    public Playback[] spritePool;
    /**
     * Holds pool indices returned by startAnimation for the current scene, or -1 when the pool had
     * no idle entry; clearSprites does not reset it.
     */
    public int[] spriteSlots = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Read modulo 4 by drawButton and modulo 2 by drawArrowButton to offset arrows; only
     * drawButton increments it.
     */
    public int animCounter = 0;

    /**
     * Screen position of the popup number; drawPopup moves popupY up by 3 on each call.
     */
    public int popupY;

    public int popupX;

    /**
     * Counts drawPopup calls since the last popup; after the eleventh call the popup ends.
     */
    public int popupAge;

    /**
     * Nonzero while a popup is showing; it is both the displayed number and the on/off flag.
     */
    public int popupValue = 0;

    /**
     * Loads the images every scene shares, then builds the sprite pool and empty face slots. A
     * resource that fails to load leaves its field null, because loadImage swallows errors.
     */
    public UiGraphics(int screenW, int screenH) {
        this.screenWidth = screenW;
        this.screenHeight = screenH;
        this.utilImage = loadImage("/1util.p");
        this.rectImage = loadImage("/1rect.p");
        this.fontImage = loadImage("/1fnt.p");


        this.bgImage = loadImage("/1bg.p");
        this.armyInfoImage = loadImage("/armyinfo.png");
        this.dd2Image = loadImage("/dd2.png");
        this.dd3Image = loadImage("/dd3.png");
        // Every pool entry is created here, so later null checks on the pool only matter if an
        // entry is removed elsewhere.
        this.spritePool = new Playback[16];

        for (int i = 0; i < 16; i++) {
            this.spritePool[i] = new Playback();
        }

        this.faceImages = new Image[21];



        for (int i = 0; i < 21; i++) {
            this.faceImages[i] = null;
        }
    }

    /**
     * Has no early return, so each call reloads all 16 images even when they are already held;
     * scenes 1 and 2 both call it.
     */
    private void loadNpcImages() {
        this.npcImages = new Image[17];
        String prefix = "/npcs/";
        String suffix = ".p";

        for (int i = 1; i < 17; i++) {
            this.npcImages[i] = loadImage(prefix + String.valueOf(i) + suffix);
        }
    }

    /**
     * Clears each slot and then the array so the images can be collected; calling it when nothing
     * is loaded does nothing.
     */
    private void unloadNpcImages() {
        if (this.npcImages == null) {
            return;
        }

        for (int i = 0; i < 17; i++) {
            this.npcImages[i] = null;
        }
        this.npcImages = null;
    }

    /**
     * Skips loading if the array exists; loadScene never unloads it, so once loaded it stays for
     * every later scene. Slot 0 stays null.
     */
    private void loadMagicImages() {
        if (this.magicImages != null) {
            return;
        }
        this.magicImages = new Image[18];
        String prefix = "/magic/";
        String suffix = ".p";

        for (int i = 1; i < 18; i++) {
            this.magicImages[i] = loadImage(prefix + String.valueOf(i) + suffix);
        }
    }

    /**
     * Reads GameConfig.skillCount once to size the array and name files 0 to count-1;
     * unloadSkillImages reads it again to clear the slots.
     */
    private void loadSkillImages() {
        int count = GameConfig.skillCount;
        if (this.skillImages != null) {
            return;
        }
        this.skillImages = new Image[count];
        String prefix = "/skill/";
        String suffix = ".p";

        for (int i = 0; i < count; i++) {
            this.skillImages[i] = loadImage(prefix + String.valueOf(i) + suffix);
        }
    }

    private void unloadSkillImages() {
        if (this.skillImages == null) {
            return;
        }

        for (int i = 0; i < GameConfig.skillCount; i++) {
            this.skillImages[i] = null;
        }
        this.skillImages = null;
    }

    /**
     * Loads files 0 to 24, unlike the npc and magic groups which start at 1; the null check keeps
     * a second call from reloading.
     */
    private void loadCityBudImages() {
        if (this.cityBudImages != null) {
            return;
        }
        this.cityBudImages = new Image[25];
        String prefix = "/citybud/";
        String suffix = ".p";

        for (int i = 0; i < 25; i++) {
            this.cityBudImages[i] = loadImage(prefix + String.valueOf(i) + suffix);
        }
    }

    private void unloadCityBudImages() {
        if (this.cityBudImages == null) {
            return;
        }


        for (int i = 0; i < 25; i++) {
            this.cityBudImages[i] = null;
        }
        this.cityBudImages = null;
    }

    /**
     * index must be 0 to 20 or the array access throws; an image already loaded is kept, and a
     * failed load leaves the slot null so the next call tries again.
     */
    public final void loadFaceImage(int index) {
        if (this.faceImages[index] != null) {
            return;
        }

        this.faceImages[index] = loadImage("/face/" + String.valueOf(index) + ".p");
    }

    /**
     * Switches the image set for one of scenes 0 to 3. Each branch picks the file list, replaces
     * frameTable, and for scenes 0, 1 and 3 replaces sequenceTable; only then are the sheets
     * loaded, so the table indices must match the list order written in the same branch.
     */
    public final void loadScene(int scene) {
        // Only scenes 0 to 3 replace this array with a real file list.
        String[] files = new String[2];
        this.loadProgress = 0;
        if (scene == 0) {
            files = new String[]{"/1snd.p", "/1sp1.png", "/1sp2.png", "/dev.p", "/1tit1.png", "/menu.png", "/lock.png", "/lev0.png", "/lev1.png", "/lev2.png", "/lev3.png", "/lev4.png", "/1tit2.png", "/1tit3.png"};
            this.frameTable = null;
            // Six 105x25 strips from sheet 5 ("/menu.png") at srcY 0, 25 up to 125; anchor equals
            // source corner, so each strip is drawn with its top-left at the given point.
            this.frameTable = new int[][]{{5, 0, 0, 105, 25, 0, 0}, {5, 0, 25, 105, 25, 0, 25}, {5, 0, 50, 105, 25, 0, 50}, {5, 0, 75, 105, 25, 0, 75}, {5, 0, 100, 105, 25, 0, 100}, {5, 0, 125, 105, 25, 0, 125}};
            this.sequenceTable = null;
            // Scene 0 sets new sequences but, unlike scenes 1 and 3, neither clears the pool nor
            // starts animations.
            this.sequenceTable = new int[][]{{0, 0, 0, 0, 1, 2, 3, 4, 5, -1}, {1, 0, 0, 0, 1, 2, 3, 4, -1, -1}, {999, 0, 0, 0, 1, 2, 3, 4, -1, -1}};
        }

        if (scene == 1) {
            // Scene 1 loads the npc, magic and skill groups before its own sheets; the magic and
            // skill loaders skip work if those groups are already held.
            this.loadNpcImages();

            this.loadMagicImages();
            this.loadSkillImages();
            files = new String[]{"/floor.p", "/items.p", "/it.p", "/res.p", "/popmenu.png", "/icon.p", "/anim/role.p", "/flag.png", "/sharing.p", "/ui.p", "/infoui.png", "/dd1.png"};
            this.frameTable = null;
            // Column 0 indexes the list above, e.g. rows starting 7 cut 15x25 cells from
            // "/flag.png" and rows starting 9 cut from "/ui.p"; reordering the list would silently
            // draw from the wrong sheet.
            this.frameTable = new int[][]{{3, 96, 0, 21, 16, 96, 0}, {3, 117, 0, 20, 16, 117, 0}, {2, 0, 0, 16, 16, 0, 0}, {2, 0, 16, 16, 16, 0, 16}, {2, 0, 32, 16, 16, 0, 32}, {2, 0, 48, 16, 16, 0, 48}, {3, 0, 0, 16, 16, 0, 0}, {3, 16, 0, 16, 16, 16, 0}, {3, 32, 0, 16, 16, 32, 0}, {3, 48, 0, 16, 16, 48, 0}, {3, 64, 0, 16, 16, 64, 0}, {3, 80, 0, 16, 16, 80, 0}, {7, 0, 0, 15, 25, 0, 25}, {7, 15, 0, 15, 25, 15, 25}, {7, 30, 0, 15, 25, 30, 25}, {7, 0, 25, 15, 25, 0, 50}, {7, 15, 25, 15, 25, 15, 50}, {7, 30, 25, 15, 25, 30, 50}, {7, 0, 50, 15, 25, 0, 75}, {7, 15, 50, 15, 25, 15, 75}, {7, 30, 50, 15, 25, 30, 75}, {7, 0, 75, 15, 25, 0, 100}, {7, 15, 75, 15, 25, 15, 100}, {7, 30, 75, 15, 25, 30, 100}, {8, 0, 0, 15, 16, 0, 0}, {8, 15, 0, 15, 16, 15, 0}, {8, 30, 0, 15, 16, 30, 0}, {8, 45, 0, 15, 16, 45, 0}, {9, 0, 0, 8, 12, 0, 0}, {9, 8, 0, 9, 12, 8, 0}, {9, 17, 0, 7, 12, 17, 0}, {9, 24, 0, 12, 9, 24, 0}, {9, 36, 0, 12, 12, 36, 0}, {5, 0, 0, 16, 16, 0, 0}, {5, 16, 0, 16, 16, 16, 0}, {5, 32, 0, 16, 16, 32, 0}, {5, 48, 0, 16, 16, 48, 0}, {4, 0, 0, 49, 13, 0, 0}, {4, 0, 13, 49, 13, 0, 13}, {4, 0, 26, 49, 13, 0, 26}, {4, 0, 39, 49, 13, 0, 39}, {4, 0, 52, 49, 13, 0, 52}, {4, 0, 65, 49, 13, 0, 65}, {10, 0, 0, 25, 13, 0, 0}, {10, 0, 13, 25, 13, 0, 13}, {10, 0, 26, 25, 13, 0, 26}, {10, 0, 39, 25, 13, 0, 39}};
            // Stops every pool entry so the old scene's animations cannot keep their sequence
            // indices into the replaced table.
            clearSprites();
            this.sequenceTable = null;
            // Must be assigned before the startAnimation calls below, because start receives
            // this.sequenceTable by reference at that moment.
            this.sequenceTable = new int[][]{{1, 12, 13, 14, 12, 13, 14, -1, 0, -1}, {1, 15, 16, 17, 15, 16, 17, -1, 1, -1}, {1, 18, 19, 20, 18, 19, 20, -1, 1, -1}, {1, 21, 22, 23, 21, 22, 23, -1, 1, -1}, {1, 24, 25, 26, 27, 24, 25, 26, -1, 1}};
            // Sequence 4 goes to slot 0 and sequences 0 to 3 to slots 1 to 4, each started with
            // position (-30, 0).
            this.spriteSlots[0] = startAnimation(4, -30, 0, 0, 0);
            this.spriteSlots[1] = startAnimation(0, -30, 0, 0, 0);
            this.spriteSlots[2] = startAnimation(1, -30, 0, 0, 0);
            this.spriteSlots[3] = startAnimation(2, -30, 0, 0, 0);
            this.spriteSlots[4] = startAnimation(3, -30, 0, 0, 0);
        }

        // Scene 2 replaces only frameTable; sequenceTable, the sprite pool and spriteSlots keep
        // whatever the previous scene left.
        if (scene == 2) {
            this.unloadSkillImages();
            this.loadNpcImages();
            this.loadCityBudImages();
            this.loadMagicImages();
            files = new String[]{"/res.p", "/ui.p", "/cityUI/word.png", "/cityUI/army.png", "/icon.p", "/it.p"};
            this.frameTable = null;
            // Row 0 is all zeros; rows with sheet 2 cut 13x27 cells from "/cityUI/word.png" in two
            // rows of 13 columns.
            this.frameTable = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 8, 12, 0, 0}, {1, 8, 0, 9, 12, 8, 0}, {1, 17, 0, 7, 12, 17, 0},{1, 24, 0, 12, 9, 24, 0},{1, 36, 0, 12, 12, 36, 0},
                {0, 0, 0, 16, 16, 0, 0},{0, 16, 0, 16, 16, 16, 0}, {0, 32, 0, 16, 16, 32, 0},{0, 48, 0, 16, 16, 48, 0}, { 0, 64, 0, 16, 16, 64, 0}, { 0, 80, 0, 16, 16, 80, 0},
                {2, 0, 0, 13, 27, 0, 0}, {2, 0, 27, 13, 27, 0, 27},{2, 13, 0, 13, 27, 13, 0}, {2, 13, 27, 13, 27, 13, 27}, {2, 26, 0, 13, 27, 26, 0}, {2, 26, 27, 13, 27, 26, 27}, {2, 39, 0, 13, 27, 39, 0}, {2, 39, 27, 13, 27, 39, 27},
                {2, 52, 0, 13, 27, 52, 0}, {2, 52, 27, 13, 27, 52, 27},{2, 65, 0, 13, 27, 65, 0}, {2, 65, 27, 13, 27, 65, 27},{2, 78, 0, 13, 27, 78, 0}, {2, 78, 27, 13, 27, 78, 27}
            };
        }

        if (scene == 3) {
            // Scene 3 drops the npc, city-building and skill groups but keeps or loads magic
            // images.
            this.unloadNpcImages();
            this.unloadCityBudImages();

            this.unloadSkillImages();
            this.loadMagicImages();
            files = new String[]{"/icon.p","/war/order.p","/war/st.p","/war/st2.p"};
            this.frameTable = null;
            // Here anchors differ from sources: row {2, 14, 0, 14, 14, 21, 7} draws at x - (21 -
            // 14) = x - 7 and y - 7, centering the 14x14 cell on the point.
            this.frameTable = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 25, 13, 0, 0}, {1, 0, 13, 25, 13, 0, 13}, {1, 0, 26, 25, 13, 0, 26}, {1, 0, 39, 25, 13, 0, 39}, {1, 0, 52, 25, 13, 0, 52}, {1, 0, 65, 25, 13, 0, 65}, {1, 0, 78, 25, 13, 0, 78},
                {0, 0, 0, 16, 16, 0, 0},{0, 16, 0, 16, 16, 16, 0}, {0, 32, 0, 16, 16, 32, 0},{0, 48, 0, 16, 16, 48, 0},
                {2, 0, 0, 14, 14, 7, 7},{2, 14, 0, 14, 14, 21, 7},{2, 28, 0, 14, 14, 35, 7},{2, 42, 0, 14, 14, 49, 7},
                {3, 0, 0, 23, 32, 10, 17}, {3, 23, 0, 31, 32, 37, 15}, {3, 54, 0, 38, 32, 72, 15}
            };
            // Same order as scene 1: stop all sprites, install the new sequences, then start slots
            // 0 and 1 with sequences 0 and 1.
            clearSprites();
            this.sequenceTable = null;
            this.sequenceTable = new int[][]{{1, 12, 13, 14, 15, 12, 13, 14, 15, -1}, {0, 16, 16, 17, 17, 18, 18, -1, 0, -1}};
            this.spriteSlots[0] = startAnimation(0, -30, 0, 0, 0);
            this.spriteSlots[1] = startAnimation(1, -30, 0, 0, 0);
        }
        // Sheets load after the tables are set, so a draw between the two steps would index the
        // old sheet array with new rows.
        this.sheetImages = null;
        int count = files.length;
        this.sheetImages = new Image[count];

        for (int i = 0; i < count; i++) {
            this.sheetImages[i] = loadImage(files[i]);
            // Each file adds 50 / count with integer division, e.g. 14 files in scene 0 add 3 each
            // for 42, and 4 files in scene 3 add 12 each for 48.
            this.loadProgress += 50 / count;
        }
        // Snaps to 50 to absorb the rounding loss above.
        this.loadProgress = 50;
    }

    /**
     * Picks the lowest-numbered idle Playback, starts it on the given sequence and places it;
     * returns the pool index, or -1 when all 16 are playing.
     */
    private int startAnimation(int sequence, int offsetX, int offsetY, int frameParam, int flagParam) {
        int slot = -1;

        // Find the first idle animation in the pool
        for (int i = 0; i < 16; i++) {
            if (this.spritePool[i] != null && 0 == this.spritePool[i].playing) {
                slot = i;
                break;
            }
        }

        if (slot < 0) {
            return slot;
        }

        // start runs before setPosition so the position set here is not overwritten by start.
        this.spritePool[slot].start(this.sequenceTable, sequence, frameParam, flagParam);
        this.spritePool[slot].setPosition(offsetX, offsetY);
        return slot;
    }

    /**
     * Advances only entries whose playing flag is 1; idle entries are skipped, so stopped
     * animations keep their last frame index.
     */
    public final void updateSprites() {
        for (int i = 0; i < 16; i++) {
            if (this.spritePool[i] != null && this.spritePool[i].playing == 1) {
                this.spritePool[i].update();
            }
        }
    }

    /**
     * Only clears the playing flag; each Playback keeps its other state until the next start.
     */
    private void clearSprites() {
        for (int i = 0; i < 16; i++) {
            if (this.spritePool[i] != null) {
                this.spritePool[i].playing = 0;
            }
        }
    }

    /**
     * index must be 0 to 15, so a -1 from startAnimation stored in spriteSlots must not be passed
     * here. It draws at the x and y given, unmirrored, not at the position set in startAnimation.
     */
    public final void drawSprite(Graphics g, int index, int x, int y) {
        if (this.spritePool[index] == null) {
            return;
        }

        if (this.spritePool[index].playing == 1) {
            // The current frame index is offset by one into the sequence row, and the entry found
            // there is a frameTable row number.
            this.drawAnimFrame(g, this.sequenceTable[this.spritePool[index].sequenceIndex][this.spritePool[index].frameIndex + 1], x, y, 0);
        }
    }

    /**
     * Only positive values get a 7x5 prefix glyph, with the number shifted 8 px right; zero and
     * negatives start at startX.
     */
    public final void drawMoney(Graphics g, int startX, int digitY, long value) {
        if (value > 0) {
            drawImageRegion(g, this.utilImage, 59, 9, 7, 5, startX, digitY + 2);
            this.drawNumber(g, startX + 8, digitY, value);
        } else {
            this.drawNumber(g, startX, digitY, value);
        }
    }

    /**
     * Draws value with 6x9 glyphs laid out at srcX = digit * 6 on row 0 of utilImage, 7 px apart,
     * and returns the x just after the last glyph plus its 1 px gap.
     */
    public final int drawNumber(Graphics g, int startX, int digitY, long value) {
        int digitW = 1;
        int digitH = 0;
        boolean started = false;

        int result;
        // Zero is drawn as a single '0' glyph because the loop below skips leading zeros and would
        // draw nothing for it.
        if (value == 0L) {
            drawImageRegion(g, this.utilImage, 0, digitH, 6, 9, startX, digitY);
            result = startX + 6 + digitW;
        } else {
            // A 6x3 minus glyph sits 3 px down, then the value is made positive and the digits
            // follow 7 px to the right.
            if (value < 0L) {
                drawImageRegion(g, this.utilImage, 35, 9, 6, 3, startX, digitY + 3);
                startX += 6 + digitW;
                value = -value;
            }

            // Divisors run 100000 down to 1, six places; a value of 1,000,000 or more gives a
            // first quotient above 9, which matches no case, so only a 7 px gap is left there.
            long divisor = 100000L;

            do {
                if (divisor <= 0L) {
                    result = startX;
                    return result;
                }

                // Once a nonzero digit is seen, started stays true, so zeros inside or after the
                // number are drawn while leading zeros are skipped.
                if (value / divisor > 0L) {
                    started = true;
                }

                // For 305 the passes with divisors 100000 to 1000 yield 0 and draw nothing, then
                // 3, 0 and 5 are drawn and the result is startX + 21.
                int digit = (int)(value / divisor);
                value %= divisor;
                if (started) {
                    switch(digit) {
                    case 0:
                        drawImageRegion(g, this.utilImage, 0, digitH, 6, 9, startX, digitY);
                        break;
                    case 1:
                        drawImageRegion(g, this.utilImage, 6, digitH, 6, 9, startX, digitY);
                        break;
                    case 2:
                        drawImageRegion(g, this.utilImage, 12, digitH, 6, 9, startX, digitY);
                        break;
                    case 3:
                        drawImageRegion(g, this.utilImage, 18, digitH, 6, 9, startX, digitY);
                        break;
                    case 4:
                        drawImageRegion(g, this.utilImage, 24, digitH, 6, 9, startX, digitY);
                        break;
                    case 5:
                        drawImageRegion(g, this.utilImage, 30, digitH, 6, 9, startX, digitY);
                        break;
                    case 6:
                        drawImageRegion(g, this.utilImage, 36, digitH, 6, 9, startX, digitY);
                        break;
                    case 7:
                        drawImageRegion(g, this.utilImage, 42, digitH, 6, 9, startX, digitY);
                        break;
                    case 8:
                        drawImageRegion(g, this.utilImage, 48, digitH, 6, 9, startX, digitY);
                        break;
                    case 9:
                        drawImageRegion(g, this.utilImage, 54, digitH, 6, 9, startX, digitY);
                    }

                    startX += 6 + digitW;
                }

                // The loop ends when the divisor, after 1 / 10, reaches 0.
                divisor /= 10L;
            } while (true);
        }

        return result;
    }

    /**
     * Draws first, a 6x5 separator at the returned x, then second starting 7 px past the
     * separator's left edge; returns the x after second.
     */
    public final int drawNumberPair(Graphics g, int x, int y, long first, long second) {
        x = this.drawNumber(g, x, y, first);
        drawImageRegion(g, this.utilImage, 42, 9, 6, 5, x, y);
        ++x;
        x = this.drawNumber(g, x + 6, y, second);
        return x;
    }

    /**
     * Small variant with 3x5 glyphs at srcX = digit * 3 on row 9 of utilImage, 4 px apart; returns
     * the x after the last glyph plus its gap.
     */
    public final int drawSmallNumber(Graphics g, int x, int y, long value) {
        boolean started = false;
        if (value == 0L) {
            drawImageRegion(g, this.utilImage, 0, 9, 3, 5, x, y);
            x += 3 + 1;
        } else {
            if (value < 0L) {
                // The small minus is a 3x1 dash drawn 2 px down from the top of the digit row.
                drawImageRegion(g, this.utilImage, 35, 13, 3, 1, x, y + 2);
                x += 3 + 1;
                value = -value;
            }

            // Starts at 10^9, so values below 10,000,000,000 get one glyph per place; larger ones
            // produce a first quotient with no matching case.
            long divisor = 1000000000L;

            do {
                if (divisor <= 0L) {
                    return x;
                }

                if (value / divisor > 0L) {
                    started = true;
                }

                int digit = (int)(value / divisor);
                value %= divisor;
                if (started) {
                    switch(digit) {
                    case 0:
                        drawImageRegion(g, this.utilImage, 0, 9, 3, 5, x, y);
                        break;
                    case 1:
                        drawImageRegion(g, this.utilImage, 3, 9, 3, 5, x, y);
                        break;
                    case 2:
                        drawImageRegion(g, this.utilImage, 6, 9, 3, 5, x, y);
                        break;
                    case 3:
                        drawImageRegion(g, this.utilImage, 9, 9, 3, 5, x, y);
                        break;
                    case 4:
                        drawImageRegion(g, this.utilImage, 12, 9, 3, 5, x, y);
                        break;
                    case 5:
                        drawImageRegion(g, this.utilImage, 15, 9, 3, 5, x, y);
                        break;
                    case 6:
                        drawImageRegion(g, this.utilImage, 18, 9, 3, 5, x, y);
                        break;
                    case 7:
                        drawImageRegion(g, this.utilImage, 21, 9, 3, 5, x, y);
                        break;
                    case 8:
                        drawImageRegion(g, this.utilImage, 24, 9, 3, 5, x, y);
                        break;
                    case 9:
                        drawImageRegion(g, this.utilImage, 27, 9, 3, 5, x, y);
                    }

                    x += 3 + 1;
                }

                divisor /= 10L;
            } while (true);
        }

        return x;
    }

    /**
     * Same layout as drawNumberPair with the small digits: a 4x4 separator at the returned x, then
     * second 5 px past the separator's left edge.
     */
    public final int drawSmallNumberPair(Graphics g, int x, int y, long first, long second) {
        x = this.drawSmallNumber(g, x, y, first);
        drawImageRegion(g, this.utilImage, 48, 10, 4, 4, x, y);
        ++x;
        x = this.drawSmallNumber(g, x + 4, y, second);
        return x;
    }

    public final void drawArrowLeft(Graphics g, int x, int y) {
        drawImageRegion(g, this.utilImage, 60, 0, 7, 9, x, y);
    }

    public final void drawArrowRight(Graphics g, int x, int y) {
        drawImageRegion(g, this.utilImage, 67, 0, 7, 9, x, y);
    }

    /**
     * The vertical arrows are 9x7 cells stacked at srcX 181, up at y 0 and down at y 7; only the
     * button methods use them.
     */
    private void drawArrowUp(Graphics g, int screenX, int screenY) {
        drawImageRegion(g, this.utilImage, 181, 0, 9, 7, screenX, screenY);
    }

    private void drawArrowDown(Graphics g, int screenX, int screenY) {
        drawImageRegion(g, this.utilImage, 181, 7, 9, 7, screenX, screenY);
    }

    public final void drawButtonFrame(Graphics g, int screenX, int screenY) {
        drawImageRegion(g, this.utilImage, 74, 0, 15, 14, screenX, screenY);
    }

    public final void drawCheckFrame(Graphics g, int screenX, int screenY) {
        drawImageRegion(g, this.utilImage, 168, 0, 13, 14, screenX, screenY);
    }

    public final void drawBackIcon(Graphics g, int screenX, int screenY) {
        drawImageRegion(g, this.utilImage, 89, 0, 14, 14, screenX, screenY);
    }

    /**
     * Always draws a 10x14 icon first, then either a 13x14 cell over it for level 0 or one 4x14
     * pip per level.
     */
    public final void drawStars(Graphics g, int screenX, int screenY, int level) {
        drawImageRegion(g, this.utilImage, 154, 0, 10, 14, screenX, screenY);
        // Clamps level to 0..5, so 7 draws five pips and -2 is treated as 0.
        if (level < 0) level = 0;
        if (level > 5) level = 5;
        if (level == 0) {
            drawImageRegion(g, this.utilImage, 168, 0, 13, 14, screenX, screenY);
            return;
        }
        // Pips start 11 px right of the icon and repeat every 5 px, e.g. level 3 puts them at
        // x+11, x+16 and x+21.
        for (int i = 0; i < level; i++) {
            drawImageRegion(g, this.utilImage, 164, 0, 4, 14, screenX + 11 + i * 5, screenY);
        }
    }

    /**
     * color picks a source column in utilImage, width is the filled length and maxWidth the full
     * track length, all in pixels.
     */
    public final void drawBar(Graphics g, int screenX, int screenY, int color, int width, int maxWidth) {
        // The fill palette begins at srcX 30 on row 11, so color 2 samples column 32; each fill
        // pixel is a 1x3 slice.
        color += 30;
        if (width > maxWidth) width = maxWidth;
        for (int i = 0; i < maxWidth; i++) {
            drawImageRegion(g, this.utilImage, 55, 9, 1, 5, screenX + i, screenY);
        }
        // A width of 0 or less draws no fill; width is first clamped to maxWidth, so the fill
        // never passes the track.
        for (int i = 0; i < width; i++) {
            drawImageRegion(g, this.utilImage, color, 11, 1, 3, screenX + i, screenY + 1);
        }
        // End caps are drawn last, over the first two and last two track columns, including any
        // fill there.
        drawImageRegion(g, this.utilImage, 53, 9, 2, 5, screenX, screenY);
        drawImageRegion(g, this.utilImage, 56, 9, 2, 5, screenX + maxWidth - 2, screenY);
    }

    /**
     * Draws a box border from rectImage pieces after rounding width and height down to a multiple
     * of 8.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Shifting right and back left by 3 drops the low three bits, e.g. width 45 becomes 40, so
        // the right edge pieces are drawn at x + 35.
        int alignedW = width >> 3 << 3;
        int alignedH = height >> 3 << 3;

        int i;
        for (i = 0; i < alignedW; i += 8) {
            // Edge pieces are 8x5 horizontally and 5x8 vertically; transform 0 and anchor 20 (TOP
            // | LEFT) draw them unrotated from their top-left.
            g.drawRegion(this.rectImage, 38, 0, 8, 5, 0, x + i, y, 20);
            g.drawRegion(this.rectImage, 38, 0, 8, 5, 0, x + i, y + alignedH - 5, 20);
        }

        for (i = 0; i < alignedH; i += 8) {
            g.drawRegion(this.rectImage, 46, 0, 5, 8, 0, x, y + i, 20);
            g.drawRegion(this.rectImage, 46, 0, 5, 8, 0, x + alignedW - 5, y + i, 20);
        }

        // Corners are 19x10 and drawn after the edges so they cover the edge ends; the right-hand
        // corners reuse the left pieces with transform 2, which mirrors them horizontally.
        g.drawRegion(this.rectImage, 0, 0, 19, 10, 0, x, y, 20);
        g.drawRegion(this.rectImage, 0, 0, 19, 10, 2, x + alignedW - 19, y, 20);
        g.drawRegion(this.rectImage, 19, 0, 19, 10, 0, x, y + alignedH - 10, 20);
        g.drawRegion(this.rectImage, 19, 0, 19, 10, 2, x + alignedW - 19, y + alignedH - 10, 20);
    }

    /**
     * Draws a border around the whole screen with utilImage tiles, edges first and corners last.
     */
    private void drawScreenBorder(Graphics g) {
        // Edge tiles begin at 10 because the 10x10 corners cover 0 to 9; tiles running past the
        // far edge are simply clipped by the screen.
        for (int i = 10; i < this.screenWidth; i += 4) {
            drawImageRegion(g, this.utilImage, 66, 9, 4, 5, i, 0);
            drawImageRegion(g, this.utilImage, 66, 9, 4, 5, i, this.screenHeight - 5);
        }

        for (int i = 10; i < this.screenHeight; i += 4) {
            drawImageRegion(g, this.utilImage, 114, 10, 5, 4, 0, i);
            drawImageRegion(g, this.utilImage, 114, 10, 5, 4, this.screenWidth - 5, i);
        }

        drawImageRegion(g, this.utilImage, 114, 0, 10, 10, 0, 0);
        drawImageRegion(g, this.utilImage, 124, 0, 10, 10, screenWidth - 10, 0);
        drawImageRegion(g, this.utilImage, 134, 0, 10, 10, 0, screenHeight - 10);
        drawImageRegion(g, this.utilImage, 144, 0, 10, 10, screenWidth - 10, screenHeight - 10);
    }

    /**
     * Same pieces as the screen border but around any rectangle, with width and height rounded
     * down to a multiple of 4, e.g. 50 becomes 48.
     */
    public final void drawTiledFrame(Graphics g, int offsetX, int offsetY, int width, int height) {
        int maxX = width / 4 * 4;
        int maxY = height / 4 * 4;
        
        // Top and bottom borders
        for (int tileX = 0; tileX < maxX; tileX += 4) {
            drawImageRegion(g, this.utilImage, 66, 9, 4, 5, offsetX + tileX, offsetY);
            drawImageRegion(g, this.utilImage, 66, 9, 4, 5, offsetX + tileX, offsetY + maxY - 5);
        }
        
        // Left and right borders
        for (int tileY = 0; tileY < maxY; tileY += 4) {
            drawImageRegion(g, this.utilImage, 114, 10, 5, 4, offsetX, tileY + offsetY);
            drawImageRegion(g, this.utilImage, 114, 10, 5, 4, offsetX + maxX - 5, tileY + offsetY);
        }
        
        // Corners
        drawImageRegion(g, this.utilImage, 114, 0, 10, 10, offsetX, offsetY);
        drawImageRegion(g, this.utilImage, 124, 0, 10, 10, offsetX + maxX - 10, offsetY);
        drawImageRegion(g, this.utilImage, 134, 0, 10, 10, offsetX, offsetY + maxY - 10);
        drawImageRegion(g, this.utilImage, 144, 0, 10, 10, offsetX + maxX - 10, offsetY + maxY - 10);
    }

    /**
     * Tiles bgImage across the screen from the top-left, then adds the screen border on top;
     * bgImage must have loaded or the size calls throw.
     */
    public final void drawBackground(Graphics g) {
        int tileW = this.bgImage.getWidth();
        int tileH = this.bgImage.getHeight();

        int x;
        for (int y = 0; y < this.screenHeight; y += tileH) {
            for (x = 0; x < this.screenWidth; x += tileW) {
                g.drawImage(this.bgImage, x, y, 20);
            }
        }

        this.drawScreenBorder(g);
    }

    /**
     * Builds a word label from 25x13 pieces stacked at x 0 in fontImage, 13 px apart. Labels 1 to
     * 13 join two pieces and 14 to 21 use one; any other value draws nothing.
     */
    public final void drawLabel(Graphics g, int label, int x, int y) {
        switch(label) {
        case 1:
            // The second piece is placed 24 px right of the first, so the two overlap by one
            // column.
            drawImageRegion(g, this.fontImage, 0, 26, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 2:
            drawImageRegion(g, this.fontImage, 0, 13, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 3:
            drawImageRegion(g, this.fontImage, 0, 195, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 182, 25, 13, x + 24, y);
            break;
        case 4:
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 169, 25, 13, x + 24, y);
            break;
        case 5:
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 39, 25, 13, x + 24, y);
            break;
        case 6:
            drawImageRegion(g, this.fontImage, 0, 52, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 7:
            drawImageRegion(g, this.fontImage, 0, 65, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 8:
            drawImageRegion(g, this.fontImage, 0, 78, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 9:
            drawImageRegion(g, this.fontImage, 0, 91, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 10:
            drawImageRegion(g, this.fontImage, 0, 104, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 11:
            drawImageRegion(g, this.fontImage, 0, 117, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 12:
            drawImageRegion(g, this.fontImage, 0, 104, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 130, 25, 13, x + 24, y);
            break;
        case 13:
            drawImageRegion(g, this.fontImage, 0, 234, 25, 13, x, y);
            drawImageRegion(g, this.fontImage, 0, 0, 25, 13, x + 24, y);
            break;
        case 14:
            drawImageRegion(g, this.fontImage, 0, 208, 25, 13, x, y);
            break;
        case 15:
            drawImageRegion(g, this.fontImage, 0, 221, 25, 13, x, y);
            break;
        case 16:
            drawImageRegion(g, this.fontImage, 0, 91, 25, 13, x, y);
            break;
        case 17:
            drawImageRegion(g, this.fontImage, 0, 247, 25, 13, x, y);
            break;
        case 18:
            drawImageRegion(g, this.fontImage, 0, 260, 25, 13, x, y);
            break;
        case 19:
            drawImageRegion(g, this.fontImage, 0, 273, 25, 13, x, y);
            break;
        case 20:
            drawImageRegion(g, this.fontImage, 0, 286, 25, 13, x, y);
            break;
        case 21:
            drawImageRegion(g, this.fontImage, 0, 299, 25, 13, x, y);
        }

    }

    /**
     * Fills the box, then draws three nested outlines one pixel apart, the middle one in a
     * different color from the outer and inner ones. MIDP drawRect covers width + 1 by height + 1
     * pixels, so the outer line reaches one pixel past the fill on the right and bottom.
     */
    public static void drawColoredBox(Graphics g, int x, int y, int width, int height, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(-11984384);
        g.drawRect(x, y, width, height);
        g.setColor(-9564);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(-11984384);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * The same three nested outlines as drawColoredBox with no fill, so the area inside keeps what
     * was drawn before.
     */
    public static void drawOutline(Graphics g, int x, int y, int width, int height) {
        g.setColor(-11984384);
        g.drawRect(x, y, width, height);
        g.setColor(-9564);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(-11984384);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Draws a fixed 40x20 bevelled button, an optional label and an optional arrow, where arrow 1
     * to 4 means up, down, left or right and any other value means none.
     */
    public final void drawButton(Graphics g, int x, int y, int label, int arrow, int bgColor) {
        int width = 40;
        int height = 20;
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(-9564);
        // Two lines per side give a 2 px bevel: top and left each in its own color, bottom and
        // right in a third.
        g.drawLine(x, y, x + width, y);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        g.setColor(-1062252);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
        g.setColor(-11984384);
        g.drawLine(x, y + height, x + width, y + height);
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        // label 0 or less draws no label; any other value goes to drawLabel at x+3, y+4.
        if (label > 0) {
            this.drawLabel(g, label, x + 3, y + 4);
        }

        // The arrow moves 0 to 3 px with animCounter in its pointing direction; up moves upward
        // from y+7, down downward, left and right sideways from x+29.
        switch(arrow) {
        case 1:
            this.drawArrowUp(g, x + 29, y + 7 - this.animCounter % 4);
            break;
        case 2:
            this.drawArrowDown(g, x + 29, y + 7 + this.animCounter % 4);
            break;
        case 3:
            this.drawArrowLeft(g, x + 29 - this.animCounter % 4, y + 6);
            break;
        case 4:
            this.drawArrowRight(g, x + 29 + this.animCounter % 4, y + 6);
        }

        // animCounter advances once per drawButton call, so drawing several buttons per frame
        // speeds up the bob. drawArrowButton reads it without advancing it.
        ++this.animCounter;
    }

    /**
     * 13x13 version of drawButton with no label; its arrow moves only 0 or 1 px, and it reads
     * animCounter without advancing it.
     */
    public final void drawArrowButton(Graphics g, int x, int y, int arrow, int bgColor) {
        int width = 13;
        int height = 13;
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(-9564);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        g.setColor(-1062252);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
        g.setColor(-11984384);
        g.drawLine(x, y + height, x + width, y + height);
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        switch(arrow) {
        case 1:
            this.drawArrowUp(g, x + 2, y + 4 - this.animCounter % 2);
            break;
        case 2:
            this.drawArrowDown(g, x + 2, y + 3 + this.animCounter % 2);
            break;
        case 3:
            this.drawArrowLeft(g, x + 4 - this.animCounter % 2, y + 2);
            break;
        case 4:
            this.drawArrowRight(g, x + 3 + this.animCounter % 2, y + 2);
        }

    }

    /**
     * Fills the panel, frames it, and optionally adds buttons along its bottom: buttons 1 gives
     * one button, 2 gives two, any other value none.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height, int buttons) {
        g.setColor(-7574735);
        g.fillRect(x, y, width, height);
        this.drawFrame(g, x, y, width, height);
        if (buttons == 1) {
            // The single button is centered on the screen width, not the panel's, and sits 32 px
            // above the panel bottom.
            this.drawButton(g, (this.screenWidth - 40) / 2, y + height - 32, 15, 2, -4881350);
        }

        if (buttons == 2) {
            // The left button is inset 10 px and the right one ends 10 px inside the right side,
            // since the buttons are 40 px wide.
            this.drawButton(g, x + 10, y + height - 32, 15, 3, -4881350);
            this.drawButton(g, x + width - 50, y + height - 32, 16, 4, -4881350);
        }

    }

    // Files ending in "p" carry a 5-byte header whose bytes 3-4 hold the little-endian image data length
    public static Image loadImage(String filename) {
        // Returns null on any failure: a missing resource, a short read or image data the platform
        // cannot decode. Callers must allow for null images.
        Image image = null;
        byte[] header = new byte[5];
        byte[] data = null;
        DataInputStream in = null;
        short length = 0;
        // Names ending in "p" take the header path; names such as ".png" end in "g" and go to
        // Image.createImage(String).
        if (filename.endsWith("p")) {
            try {
                (in = new DataInputStream(UiGraphics.class.getResourceAsStream(filename))).readFully(header);
                // Bytes 0 to 2 are read and ignored; e.g. byte 3 = 0x10 and byte 4 = 0x02 give 16
                // + 512 = 528 bytes of image data.
                short size = (short)((header[3] & 255) + (header[4] << 8));
                data = new byte[length = size];
                in.readFully(data);
                in.close();
            } catch (Exception e) {
            }

            // A separate try, so after a failed read the decode attempt fails too and image stays
            // null.
            try {
                image = Image.createImage(data, 0, length);
            } catch (Exception e) {
            }
        } else {
            try {
                image = Image.createImage(filename);
            } catch (IOException e) {
            }
        }

        return image;
    }

    /**
     * Draws a whole scene sheet with its top-left at (posX, posY); any nonzero flip mirrors it
     * horizontally.
     */
    private void drawImageFrame(Graphics g, int imageIndex, int posX, int posY, int flip) {
        int width = this.sheetImages[imageIndex].getWidth();
        int height = this.sheetImages[imageIndex].getHeight();
        if (flip == 0) {
            g.drawRegion(this.sheetImages[imageIndex], 0, 0, width, height, 0, posX, posY, 20);
        } else {
            g.drawRegion(this.sheetImages[imageIndex], 0, 0, width, height, 2, posX, posY, 20);
        }
    }

    /**
     * Integer division centers the sheet, e.g. a 100 px wide sheet on a 176 px screen lands at x
     * 38.
     */
    public final void drawCentered(Graphics g, int imageIndex) {
        this.drawImageFrame(g, imageIndex, (this.screenWidth - this.sheetImages[imageIndex].getWidth()) / 2,
                (this.screenHeight - this.sheetImages[imageIndex].getHeight()) / 2, 0);
    }

    public final void drawImageCentered(Graphics g, int imageIndex, int y) {
        this.drawImageFrame(g, imageIndex, (this.screenWidth - this.sheetImages[imageIndex].getWidth()) / 2, y, 0);
    }

    /**
     * Looks up the row, cuts that region from the row's sheet and offsets it so the anchor point
     * lands on (x, y); nonzero flip mirrors the region in place.
     */
    public final void drawAnimFrame(Graphics g, int frame, int x, int y, int flip) {
        if (flip == 0) {
            // The offset is the anchor minus the source corner, e.g. row {3, 0, 0, 23, 32, 10, 17}
            // draws at x - 10 and y - 17.
            g.drawRegion(this.sheetImages[this.frameTable[frame][0]], this.frameTable[frame][1], this.frameTable[frame][2],
                this.frameTable[frame][3], this.frameTable[frame][4], 0, x - (this.frameTable[frame][5] - this.frameTable[frame][1]),
                    y - (this.frameTable[frame][6] - this.frameTable[frame][2]), 20);
        } else {
            g.drawRegion(this.sheetImages[this.frameTable[frame][0]], this.frameTable[frame][1], this.frameTable[frame][2],
                this.frameTable[frame][3], this.frameTable[frame][4], 2, x - (this.frameTable[frame][5] - this.frameTable[frame][1]),
                    y - (this.frameTable[frame][6] - this.frameTable[frame][2]), 20);
        }
    }

    /**
     * Centers using the frame width only; drawAnimFrame then applies the anchor offset, so the
     * frame is exactly centered only when its anchor equals its source corner.
     */
    public final void drawAnimCentered(Graphics g, int frame, int y) {
        this.drawAnimFrame(g, frame, (this.screenWidth - this.frameTable[frame][3]) / 2, y, 0);
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 20);
    }

    // Draws a 16x16 icon from a sheet laid out five icons per row; index is 1-based
    public static void drawGridTile(Graphics g, Image image, int index, int x, int y) {
        // Index 7 gives column (6 % 5) = 1 and row (6 / 5) = 1, so the source is (16, 16); indices
        // below 1 give negative source coordinates.
        g.drawRegion(image, (index - 1) % 5 * 16, (index - 1) / 5 * 16, 16, 16, 0, x, y, 20);
    }

    public final void drawUnit(Graphics g, Unit unit) {
        // A parts row is {region index, dx, dy, mirror flag}, and a regions row is {srcX, srcY,
        // width, height}. The sheet is the scene sheet at spriteSet.sheetIndex.
        int frameIndex = unit.spriteSet.animations[unit.spriteId].sequences[unit.pose][0];

        // Only the first frame of the unit's current pose sequence is drawn, with parts in array
        // order so later parts cover earlier ones.
        for (int i = 0; i < unit.spriteSet.frames[frameIndex].parts.length; ++i) {
            // A nonzero mirror flag flips the part's pixels in place; its dx and dy offsets are
            // still added unmirrored to unit.x and unit.y.
            if (unit.spriteSet.frames[frameIndex].parts[i][3] == 0) {
                g.drawRegion(this.sheetImages[unit.spriteSet.sheetIndex], unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][0],
                    unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][1], unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][2],
                        unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][3], 0, unit.x + unit.spriteSet.frames[frameIndex].parts[i][1],
                            unit.y + unit.spriteSet.frames[frameIndex].parts[i][2], 20);
            } else {
                g.drawRegion(this.sheetImages[unit.spriteSet.sheetIndex], unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][0],
                    unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][1], unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][2],
                        unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][3], 2, unit.x + unit.spriteSet.frames[frameIndex].parts[i][1],
                            unit.y + unit.spriteSet.frames[frameIndex].parts[i][2], 20);
            }
        }

    }

    /**
     * Static, so it needs no loaded scene sheets; it reads the same parts and regions as drawUnit.
     */
    public static void drawUnitWithOwnSheet(Graphics g, Unit unit) {
        // Same drawing from the sprite set's own sheet; sets without one draw nothing.
        if (unit.spriteSet.sheet == null) {
            return;
        }

        int frameIndex = unit.spriteSet.animations[unit.spriteId].sequences[unit.pose][0];

        for (int i = 0; i < unit.spriteSet.frames[frameIndex].parts.length; ++i) {
            if (unit.spriteSet.frames[frameIndex].parts[i][3] == 0) {
                g.drawRegion(unit.spriteSet.sheet, unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][0],
                    unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][1], unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][2],
                        unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][3], 0,
                            unit.x + unit.spriteSet.frames[frameIndex].parts[i][1], unit.y + unit.spriteSet.frames[frameIndex].parts[i][2], 20);
            } else {
                g.drawRegion(unit.spriteSet.sheet, unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][0],
                    unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][1], unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][2],
                        unit.spriteSet.regions[unit.spriteSet.frames[frameIndex].parts[i][0]][3], 2,
                            unit.x + unit.spriteSet.frames[frameIndex].parts[i][1], unit.y + unit.spriteSet.frames[frameIndex].parts[i][2], 20);
            }
        }

    }

    /**
     * A new popup replaces any showing one and restarts its age and position.
     */
    public final void popup(int x, int y, int value) {
        if (value == 0) {
            return;
        }

        // popupValue is both the number shown and the active flag, so a value of 0 is ignored.
        this.popupValue = value;
        this.popupX = x;
        this.popupY = y;
        this.popupAge = 0;
    }

    /**
     * Must be called once per frame; each call moves the number 3 px up before drawing, so the
     * rise speed is tied to the drawing rate.
     */
    public final void drawPopup(Graphics g) {
        if (this.popupValue == 0) {
            return;
        }

        this.popupY -= 3;
        this.drawNumber(g, this.popupX, this.popupY, this.popupValue);
        ++this.popupAge;
        // Age reaches 11 on the eleventh call, which still draws the number and then ends the
        // popup, so it shows for 11 calls and rises 33 px in all.
        if (this.popupAge > 10) {
            this.popupValue = 0;
        }

    }
}
