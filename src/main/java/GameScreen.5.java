import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    private static final Font boldFont = Font.getFont(64, 1, Font.SIZE_MEDIUM);
    private static final int smallFontHeight = ((GameScreen) null).smallFont.getHeight();
    private static final int largeFontHeight = ((GameScreen) null).largeFont.getHeight();
    private static final int bodyFontHeight = ((GameScreen) null).plainFont.getHeight();
    private static final int boldFont2Height = ((GameScreen) null).boldFont2.getHeight();
    public static Thread gameThread = null;
    public static boolean isRunning = false;
    public static int tickCount = 0;
    public long lastTickTime;
    public int tickStep = 100;
    public boolean dirty = false;
    private static final SoundManager soundPlayer = new SoundManager();
    private int screenMode = 39;
    private Image flameImage;
    private Image backgroundImage2;
    private Image cursorImage3;
    private Image bubbleImage;
    public boolean needsRedraw;
    private static String[] messages;
    private static int[][] blinkStates;
    private static int[][] cellLevels;
    private static int[] hintMarks;
    private static int[] particleVelocities;
    private static int[] particleColors;
    private static int particleIndex = 0;
    /**
     * Each cell keeps its kind in bits 8 to 15 (mask 0xFF00) and a value in bits 0 to 7; kind 2048
     * marks a cleared cell waiting to be filled.
     */
    private int[][] board;
    private int[] setBitIndices;
    private int bitCount;
    private int[] boxTypes;
    private int boardWidth;
    private int boardHeight;
    private int boardOffsetX;
    private int boardOffsetY;
    private int maxTime;
    private int timeLimit;
    private int[] columnBaseTiles;
    private int[] columnStackCounts;
    private int[] slotCounts;
    private int boxCount;
    private Image bannerImage;
    /**
     * Rows are indexed by boxTypes value minus one; columns 0 and 1 are a piece's x and y inside
     * bannerImage.
     */
    private int[][] cellData = new int[55][4];
    private int[][] cellIndices;
    private int[][] pieceTargetPixels;
    private int[] pieceSizes;
    private static int[][] flashColors;
    private int centerX;
    private int centerY;
    private int selectorToX;
    private int selectorToY;
    private int slotIndex;
    private int state;
    private int elapsed;
    private int idleTime;
    private int animationSteps;
    private int bonusTime;
    private boolean flashing;
    private boolean lost;
    private int bonus;
    private int dropCount;
    private int multiplier;
    private boolean hintsEnabled;
    private int currentLevel;
    private int menuIndex;
    private boolean autoMarkEnabled;
    private int lastEventTime;
    private int initialTimeRemaining;
    private int hintsDisabled;
    private int badgeFlags;
    private int animFlags;
    private int animFrame;
    private int animationRow;
    private int animationCol;
    private int difficulty = 0;
    private int difficulty2 = 1;

    private void drawState(Graphics graphics, int x, int y, boolean flag) {
        switch (this.state) {
            case 0:
                // While flashing, the selector alternates each tick between black (odd animFlags)
                // and red (even).
                graphics.setColor(this.flashing ? (this.animFlags & 1) == 1 ? 0 : 16711680 : 0);
                int i4 = x + this.boardOffsetX + (this.centerX * 20);
                int i5 = y + this.boardOffsetY + (this.centerY * 20);
                // Cells are 20 px, so the outer 22 px and inner 20 px rectangles make a 2 px
                // border.
                graphics.drawRect(i4 - 1, i5 - 1, 21, 21);
                graphics.drawRect(i4, i5, 19, 19);
                return;
            case 1:
                graphics.setColor(16760607);
                int i6 = x + this.boardOffsetX + (this.centerX * 20);
                int i7 = y + this.boardOffsetY + (this.centerY * 20);
                if (this.animFlags < 7) {
                    // Triangle index 0, 1, 2, 3, 3, 2, 1 over frames 0 to 6, so flashColors needs
                    // at least four 20 × 20 pixel entries.
                    int i8 = this.animFlags < 4 ? this.animFlags : 7 - this.animFlags;
                    graphics.drawRGB(flashColors[i8], 0, 20, i6, i7, 20, 20, true);
                }
                graphics.drawRect(i6, i7, 19, 19);
                graphics.drawRect(i6 - 1, i7 - 1, 21, 21);
                int i9 = x + this.boardOffsetX + (this.selectorToX * 20);
                int i10 = y + this.boardOffsetY + (this.selectorToY * 20);
                graphics.setColor(0);
                graphics.drawRect(i9 - 1, i10 - 1, 21, 21);
                graphics.drawRect(i9, i10, 19, 19);
                return;
            case 2:
            case 3:
            default:
                return;
            case 4:
                return;
            case 5:
                if (this.animFlags < 15) {
                    int i11 = this.pieceSizes[this.animFrame * 2];
                    int i12 = this.pieceSizes[(this.animFrame * 2) + 1];
                    int i13 = (x + this.boardOffsetX + (this.animationRow * 20) + 10) - (i11 >> 1);
                    int i14 = (y + this.boardOffsetY + (this.animationCol * 20) + 10) - (i12 >> 1);
                    int width = this.bannerImage.getWidth();
                    int height = this.bannerImage.getHeight();
                    // Fixed-point scaling of width by animFlags / 15. A width of 240 at frame 5
                    // gives 80, so the banner slides in from above-left and reaches 14/15 of the
                    // way at frame 14.
                    int i18 = (((width * this.animFlags) << 16) / 15) >> 16;
                    int i22 = (((height * this.animFlags) << 16) / 15) >> 16;
                    // boxTypes values are 1-based rows of cellData, whose columns 0 and 1 give the
                    // piece's target x and y inside the banner.
                    int i23 = this.cellData[this.boxTypes[this.animFrame] - 1][0] + (i18 - width);
                    int i24 = this.cellData[this.boxTypes[this.animFrame] - 1][1] + (i22 - height);
                    // Moves the piece from its board cell toward its target spot in the banner as
                    // animFlags rises.
                    int i25 = ((i13 * (14 - this.animFlags)) + (i23 * this.animFlags)) / 15;
                    int i26 = ((i14 * (14 - this.animFlags)) + (i24 * this.animFlags)) / 15;
                    graphics.drawImage(this.bannerImage, i18 - width, i22 - height, 4 | 16);
                    for (int i27 = 0; i27 < 6; i27++) {
                        int randomInt = i25 + randomInt(i11);
                        int randomInt2 = i26 + randomInt(i12);
                        int randomInt3 = randomInt(16) + 1;
                        // n runs from 1 to 16, giving blue (n << 4) - 1, green (n << 1) - 1 and
                        // red (n << 2) - 1. At n = 16 that is blue 255, green 31, red 63, so
                        // particles are mostly blue.
                        int i28 = (randomInt3 << 4) - 1;
                        int i29 = ((randomInt3 << 1) - 1) << 8;
                        int i30 = ((randomInt3 << 2) - 1) << 16;
                        // Particle positions are 16.16 fixed point, and a slot counts as live only
                        // while both coordinates are positive.
                        this.hintMarks[this.particleIndex << 1] = randomInt << 16;
                        this.hintMarks[(this.particleIndex << 1) + 1] = randomInt2 << 16;
                        // The offset from the piece centre is shifted left by 11, so a particle
                        // moves 1/32 of that offset per frame. An offset of 10 px gives 20480,
                        // which is 0.3125 px per frame.
                        this.particleVelocities[this.particleIndex << 1] = (randomInt - (i25 + (i11 >> 1))) << 11;
                        this.particleVelocities[(this.particleIndex << 1) + 1] = (randomInt2 - i26) << 11;
                        this.particleColors[this.particleIndex] = i28 | i29 | i30;
                        this.particleIndex++;
                        // The 200 particle slots form a ring, so new sparks overwrite the oldest
                        // ones.
                        if (this.particleIndex == 200) {
                            this.particleIndex = 0;
                        }
                    }
                    drawParticles(graphics);
                    int i31 = i11;
                    int i32 = 0;
                    int i33 = i25;
                    // When the piece starts left of the screen, the hidden columns are skipped by
                    // offsetting into the pixel array and narrowing the width. Nothing is drawn if
                    // no column is left.
                    if (i25 < 0) {
                        i32 = -i25;
                        i31 = i11 + i25;
                        i33 = 0;
                    }
                    if (i31 > 0) {
                        // The scan length is the piece width i11 even when the visible width is
                        // cut.
                        graphics.drawRGB(this.pieceTargetPixels[this.animFrame], i32, i11, i33, i26, i31, i12, true);
                        return;
                    }
                    return;
                }
                if (this.animFlags < 30) {
                    int i34 = this.pieceSizes[this.animFrame * 2];
                    int i35 = this.pieceSizes[(this.animFrame * 2) + 1];
                    int i36 = 0;
                    int i37 = 0;
                    int[] iArr = this.cellIndices[this.animFrame];
                    int[] iArr2 = this.pieceTargetPixels[this.animFrame];
                    // Frames 15 to 20 darken the piece a step per tick, frames 21 to 29 blend it
                    // back toward the pixels in cellIndices, and frame 29 restores them exactly.
                    if (this.animFlags > 20) {
                        // blend the darkened piece back toward its original pixels
                        int i38 = i34 * i35;
                        for (int i39 = 0; i39 < i38; i39++) {
                            int source = iArr[i39];
                            // Pixels equal to 0xFF00FF are never altered, so they keep that value
                            // in both arrays.
                            if (source != 16711935) {
                                // Each channel becomes (3 × current + original) / 4. The 0xfcfcfc
                                // mask makes every channel a multiple of four, so the >> 2 leaves
                                // each channel whole and nothing carries into its neighbour. For
                                // example, a current channel of 200 and an original of 100 give
                                // (600 + 100) / 4 = 175.
                                iArr2[i39] = 0xff000000 | (((iArr2[i39] & 0xfcfcfc) * 3 + (source & 0xfcfcfc)) >> 2);
                            }
                        }
                    } else {
                        int i40 = i34 * i35;
                        for (int i41 = 0; i41 < i40; i41++) {
                            if (iArr[i41] != 16711935) {
                                // Scales each channel to three quarters before the fixed offset is
                                // subtracted. The mask clears the two low bits of each channel, so
                                // 3 × channel shifted right by two stays inside its own byte (at
                                // most 3 × 252 / 4 = 189).
                                iArr2[i41] = (((iArr2[i41] & 0xfcfcfc) * 3) >> 2) - 12632257;
                            }
                        }
                    }
                    // The piece is painted into the banner image itself, so it stays there after
                    // the animation. The banner must be a mutable image, since getGraphics throws
                    // IllegalStateException on an immutable one.
                    Graphics graphics3 = this.bannerImage.getGraphics();
                    graphics3.drawRGB(iArr2, 0, i34, this.cellData[this.boxTypes[this.animFrame] - 1][0], this.cellData[this.boxTypes[this.animFrame] - 1][1], i34, i35, true);
                    graphics.drawImage(this.bannerImage, 0, 0, 4 | 16);
                    if (this.animFlags == 29) {
                        graphics3.drawRGB(iArr, 0, i34, this.cellData[this.boxTypes[this.animFrame] - 1][0], this.cellData[this.boxTypes[this.animFrame] - 1][1], i34, i35, true);
                    }
                    drawParticles(graphics);
                    return;
                }
                if (this.animFlags < 45) {
                    int width2 = this.bannerImage.getWidth();
                    int height2 = this.bannerImage.getHeight();
                    // Frames 30 to 44 slide the banner back out toward the top-left by (animFlags
                    // - 30) / 15 of its size.
                    int i44 = (((this.animFlags - 30) * width2) << 16) / 15 >> 16;
                    int i47 = (((this.animFlags - 30) * height2) << 16) / 15 >> 16;
                    graphics.drawImage(this.bannerImage, -i44, -i47, 4 | 16);
                    drawParticles(graphics);
                    return;
                }
                return;
            case 6:
                this.needsRedraw = true;
                if (this.animFlags < 15) {
                    // The +10 and -10 cancel, so the flight starts at the cell's top-left corner.
                    int i48 = (x + this.boardOffsetX + (this.animationRow * 20) + 10) - 10;
                    int i49 = (y + this.boardOffsetY + (this.animationCol * 20) + 10) - 10;
                    int width3 = this.bubbleImage.getWidth();
                    int height3 = this.bubbleImage.getHeight();
                    int i50 = ((this.animFlags * width3) << 16) / 15;
                    int i51 = i50 >> 16;
                    int i52 = ((this.animFlags * height3) << 16) / 15;
                    int i53 = i52 >> 16;
                    int i54 = 240 - i51;
                    int i55 = 320 - i53;
                    // Slot animFrame sits 20 px apart inside the bubble, inset 4 px from its
                    // top-left.
                    int i56 = (i54 + 4) + (this.animFrame * 20);
                    int i57 = i55 + 4;
                    int i58 = ((i48 * (15 - this.animFlags)) + (i56 * this.animFlags)) / 15;
                    int i59 = ((i49 * (15 - this.animFlags)) + (i57 * this.animFlags)) / 15;
                    graphics.drawImage(this.bubbleImage, 240 - i51, 320 - i53, 4 | 16);
                    // The clip cuts one 20 × 20 frame from the sprite sheet; column animFrame of
                    // its second row is drawn.
                    graphics.setClip(i58, i59, 20, 20);
                    graphics.drawImage(this.cursorImage3, i58 - (this.animFrame * 20), i59 - 20, 4 | 16);
                    return;
                }
                // Runs exactly once per animation, at frame 15, after the piece has reached its
                // slot in the bubble.
                if (this.animFlags == 15) {
                    int[] iArr3 = this.slotCounts;
                    iArr3[this.animFrame] = iArr3[this.animFrame] + 1;
                    nextPiece();
                }
                if (this.animFlags < 30) {
                    // Anchors BOTTOM | RIGHT pin the bubble to the 240 × 320 screen corner.
                    graphics.drawImage(this.bubbleImage, 240, 320, 32 | 8);
                    return;
                }
                if (this.animFlags < 45) {
                    int width4 = this.bubbleImage.getWidth();
                    int height4 = this.bubbleImage.getHeight();
                    int i62 = (((this.animFlags - 30) * width4) << 16) / 15 >> 16;
                    int i65 = (((this.animFlags - 30) * height4) << 16) / 15 >> 16;
                    graphics.drawImage(this.bubbleImage, (240 - width4) + i62, (320 - height4) + i65, 4 | 16);
                    return;
                }
                return;
            case 7:
                this.needsRedraw = true;
                int width5 = this.bubbleImage.getWidth();
                int height5 = this.bubbleImage.getHeight();
                int i68 = ((this.animFlags * width5) << 16) / 15 >> 16;
                // Slides the bubble up by its height plus one small-font line, so it ends above
                // that line; state 9 runs the same path back.
                int i72 = (((smallFontHeight + height5) * this.animFlags) << 16) / 15 >> 16;
                graphics.drawImage(this.bubbleImage, 240 - i68, 320 - i72, 4 | 16);
                return;
            case 8:
                graphics.drawImage(this.bubbleImage, 240, 320 - smallFontHeight, 32 | 8);
                int i73 = this.slotIndex;
                int width6 = (240 - this.bubbleImage.getWidth()) + 2 + (i73 * 20);
                int height6 = ((320 - this.bubbleImage.getHeight()) + 2) - smallFontHeight;
                graphics.setColor(16760607);
                graphics.drawRect(width6, height6, 23, 23);
                graphics.drawRect(width6 + 1, height6 + 1, 21, 21);
                return;
            case 9:
                this.needsRedraw = true;
                int width7 = this.bubbleImage.getWidth();
                int height7 = this.bubbleImage.getHeight();
                int i76 = ((this.animFlags * width7) << 16) / 15 >> 16;
                int i79 = ((this.animFlags * (height7 + smallFontHeight)) << 16) / 15 >> 16;
                graphics.drawImage(this.bubbleImage, (240 - width7) + i76, (320 - (height7 + smallFontHeight)) + i79, 4 | 16);
                return;
            case 10:
                int i80 = x + this.boardOffsetX + (this.centerX * 20) - 13;
                int i81 = y + this.boardOffsetY + (this.centerY * 20) - 13;
                graphics.setClip(i80, i81, 20, 20);
                // Kind 1280 cells take the second 20 px row of the sheet; other kinds take the
                // first.
                graphics.drawImage(this.cursorImage3, i80, i81 - ((this.board[this.centerX][this.centerY] & 65280) == 1280 ? 20 : 0), 4 | 16);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(this.flashing ? (this.animFlags & 1) == 1 ? 0 : 16711680 : 0);
                int i82 = x + this.boardOffsetX + (this.centerX * 20);
                int i83 = y + this.boardOffsetY + (this.centerY * 20);
                graphics.drawRect(i82 - 1, i83 - 1, 21, 21);
                graphics.drawRect(i82, i83, 19, 19);
                return;
            case 11:
                // burn the tile below each fire tile in four quarter steps
                for (int i84 = 0; i84 < this.boardHeight - 1; i84++) {
                    for (int i85 = 0; i85 < this.boardWidth; i85++) {
                        if ((this.board[i85][i84] & 65280) == 768) {
                            int i86 = this.board[i85][i84 + 1];
                            if ((i86 & 65280) == 1280 || (i86 & 65280) == 1536 || (i86 & 65280) == 1792) {
                                int i87 = x + this.boardOffsetX + (i85 * 20);
                                int i88 = y + this.boardOffsetY + ((i84 + 1) * 20);
                                graphics.setClip(i87 + 10, i88, 10, 10);
                                graphics.drawImage(this.flameImage, i87, i88 - 20, 4 | 16);
                                if (this.animFlags >= 3) {
                                    graphics.setClip(i87 + 10, i88 + 10, 10, 10);
                                    graphics.drawImage(this.flameImage, i87, i88 - 20, 4 | 16);
                                }
                                if (this.animFlags >= 6) {
                                    graphics.setClip(i87, i88 + 10, 10, 10);
                                    graphics.drawImage(this.flameImage, i87, i88 - 20, 4 | 16);
                                }
                                if (this.animFlags >= 9) {
                                    graphics.setClip(i87, i88, 10, 10);
                                    graphics.drawImage(this.flameImage, i87, i88 - 20, 4 | 16);
                                }
                            }
                        }
                    }
                }
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                // One row per frame is cleared, except kinds 256 and 512. cellLevels keeps value +
                // 1 for kind 1280 and 0 for the rest.
                if (this.animFlags < this.boardHeight) {
                    int i89 = this.animFlags;
                    for (int i90 = 0; i90 < this.boardWidth; i90++) {
                        int i91 = this.board[i90][i89];
                        int i92 = i91 & 65280;
                        if (i92 != 256 && i92 != 512) {
                            this.board[i90][i89] = 2048;
                            this.blinkStates[i90][i89] = 0;
                            this.cellLevels[i90][i89] = i92 == 1280 ? (i91 & 255) + 1 : 0;
                        }
                    }
                }
                drawTextBlockWrapped(graphics, messages, this.menuIndex == 0 ? 126 : 115, 1, 120, 180, 160, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
            case 15:
                String str;
                switch (this.menuIndex) {
                    case 0:
                        str = messages[114];
                        break;
                    case 1:
                        str = messages[113];
                        break;
                    default:
                        str = new StringBuffer().append("").append(this.menuIndex).append(messages[112]).toString();
                        break;
                }
                drawTextLine(graphics, str, 120, 180, 160, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
            case 16:
                drawTextLine(graphics, messages[116], 120, 180, 160, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
            case 17:
                int i93 = x + this.boardOffsetX + (this.animationRow * 20);
                int i94 = y + this.boardOffsetY + (this.animationCol * 20);
                graphics.setClip(0, 0, 240, 320);
                for (int i95 = 0; i95 < this.animFlags; i95++) {
                    // Each ring is 4 less red than the one inside it, from 255 at ring 0; rings 63
                    // and beyond are black.
                    graphics.setColor(i95 < 63 ? 255 - (i95 << 2) << 16 : 0);
                    graphics.drawRect(i93 - i95, i94 - i95, 20 + (i95 * 2), 20 + (i95 * 2));
                }
                return;
            case 18:
                drawTextBlockWrapped(graphics, messages, this.animationRow, 1, 98, 180, 8, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
        }
    }

    private final boolean drawParticles(Graphics graphics) {
        int i = 0;
        for (int i2 = 0; i2 < 200; i2++) {
            int i3 = this.hintMarks[i2 << 1];
            int i4 = this.hintMarks[(i2 << 1) + 1];
            if (i3 > 0 && i4 > 0) {
                i++;
                int i5 = i3 >> 16;
                int i6 = i4 >> 16;
                int i7 = this.particleColors[i2];
                graphics.setColor(i7);
                graphics.drawLine(i5, i6 - 1, i5, i6 + 1);
                graphics.drawLine(i5 - 1, i6, i5 + 1, i6);
                // Darkens the colour by roughly 6/8 per frame. A particle dies once its low byte
                // drops under 31; a blue of 255 lasts about eight frames (255, 191, 143, 107, 80,
                // 60, 45, 33).
                int i8 = ((i7 & 16711680) * 6 >> 3) | ((i7 & 65280) * 6 >> 3) | ((i7 & 255) * 6 >> 3);
                if ((i8 & 255) < 31) {
                    // Setting x to -1 marks the slot dead so the loop skips it until it is reused.
                    this.hintMarks[i2 << 1] = -1;
                } else {
                    this.particleColors[i2] = i8;
                    int[] iArr = this.hintMarks;
                    int i9 = i2 << 1;
                    iArr[i9] = iArr[i9] + this.particleVelocities[i2 << 1];
                    int[] iArr2 = this.hintMarks;
                    int i10 = (i2 << 1) + 1;
                    iArr2[i10] = iArr2[i10] + this.particleVelocities[(i2 << 1) + 1];
                }
            }
        }
        // Reports whether any particle was still alive this frame.
        return i > 0;
    }

    private void updateGame() {
        // animFlags advances before every state check. States restart it at -2 or -1 so the next
        // phase begins a tick or two later than from 0.
        this.animFlags++;
        switch (this.state) {
            case 0:
            case 1:
                // States 0 and 1 cycle animFlags through 0 to 37; drawState uses only the first 7
                // frames for the selection flash.
                if (this.animFlags >= 38) {
                    this.animFlags = 0;
                }
                break;
            case 2:
                // The swap is committed after 4 ticks. With no match, state 3 swaps the same two
                // cells again after 4 more ticks, which undoes it.
                if (this.animFlags >= 4) {
                    int i3 = this.board[this.selectorToX][this.selectorToY];
                    this.board[this.selectorToX][this.selectorToY] = this.board[this.centerX][this.centerY];
                    this.board[this.centerX][this.centerY] = i3;
                    if (hasMatches()) {
                        this.needsRedraw = true;
                        this.hintsEnabled = true;
                        this.state = 4;
                        this.animationSteps = computeDifficulty();
                        this.animFlags = -2;
                        break;
                    }
                    this.state = 3;
                    this.animFlags = 0;
                }
                break;
            case 3:
                if (this.animFlags >= 4) {
                    int i4 = this.board[this.selectorToX][this.selectorToY];
                    this.board[this.selectorToX][this.selectorToY] = this.board[this.centerX][this.centerY];
                    this.board[this.centerX][this.centerY] = i4;
                    this.state = 0;
                }
                break;
            case 4:
                if (this.animFlags >= this.animationSteps) {
                    this.dropCount++;
                    boolean z = false;
                    // drop the tiles above the lowest cleared cell of each column and refill from the top
                    for (int i5 = 0; i5 < this.boardWidth; i5++) {
                        for (int i6 = this.boardHeight - 1; i6 >= 0; i6--) {
                            if ((this.board[i5][i6] & 65280) == 2048) {
                                for (int i7 = i6; i7 > 0; i7--) {
                                    int above = this.board[i5][i7 - 1];
                                    if ((above & 65280) == 256) {
                                        break;
                                    }
                                    if ((above & 65280) == 2048) {
                                        // Another cleared cell is still in the column, so the next
                                        // pass runs without recomputing the delay.
                                        z = true;
                                    }
                                    this.board[i5][i7] = above;
                                }
                                this.board[i5][this.columnStackCounts[i5]] = this.columnBaseTiles[i5] | 1280;
                                this.columnBaseTiles[i5] = this.setBitIndices[randomInt(this.bitCount)];
                                break;
                            }
                        }
                    }
                    // Dropping ends only when nothing is falling, no cleared cell remains and no
                    // new match formed.
                    if (!hasFallingPieces() && !z && !hasMatches()) {
                        this.state = 0;
                        break;
                    }
                    if (z) {
                        this.animFlags = 0;
                    } else {
                        this.animFlags = -1;
                        this.animationSteps = computeDifficulty();
                    }
                }
                break;
            case 5:
                if (this.animFlags >= 45) {
                    this.needsRedraw = true;
                    this.animFlags = 0;
                    if (this.currentLevel == this.boxCount) {
                        this.state = 16;
                        // Only the whole thousands of elapsed count. For example, elapsed 23500
                        // with multiplier 2 adds 23 × 10 × 2 = 460.
                        this.bonus += (this.elapsed / 1000) * 10 * this.multiplier;
                        finishLevel();
                        this.hintsEnabled = false;
                        this.idleTime = 0;
                        break;
                    }
                    if (!hasFallingPieces()) {
                        this.state = 4;
                        this.animationSteps = computeDifficulty();
                        this.animFlags = -2;
                    }
                }
                break;
            case 6:
                if (this.animFlags >= 45) {
                    this.needsRedraw = true;
                    this.animFlags = 0;
                    if (!hasFallingPieces()) {
                        this.state = 4;
                        this.animationSteps = computeDifficulty();
                        this.animFlags = -2;
                    }
                }
                break;
            case 7:
                if (this.animFlags >= 15) {
                    this.state = 8;
                }
                break;
            case 8:
            case 10:
            case 12:
            case 13:
            default:
                break;
            case 9:
                if (this.animFlags >= 15) {
                    // animFrame picks the chosen action: 0 enters state 10, 1 starts the burn, 2
                    // adds 50000 time, 3 sets off the bombs, and anything else returns to play.
                    switch (this.animFrame) {
                        case 0:
                            this.state = 10;
                            this.lastEventTime = this.elapsed;
                            break;
                        case 1:
                            this.state = 11;
                            this.lastEventTime = this.elapsed;
                            this.animFlags = 0;
                            break;
                        case 2:
                            this.bonusTime += 50000;
                            this.state = 0;
                            if (this.flashing) {
                                // Adding time may lift the remaining time above timeLimit, which
                                // is the only place flashing is switched off.
                                this.flashing = this.elapsed + this.bonusTime <= this.timeLimit;
                                if (!this.flashing && this.state == 1) {
                                    triggerHint();
                                    break;
                                }
                            }
                            break;
                        case 3:
                            int i8 = 200 / (this.boxTypes.length * 8);
                            if (i8 > 10) {
                                int i9 = 10;
                            }
                            int i10 = 0;
                            this.lost = true;
                            this.animFlags = 0;
                            // replace the tiles around each bomb and spray particles from them
                            for (int i11 = 0; i11 < this.boardWidth; i11++) {
                                for (int i12 = 0; i12 < this.boardHeight; i12++) {
                                    if ((this.board[i11][i12] & 65280) == 768) {
                                        for (int i13 = -1; i13 < 2; i13++) {
                                            for (int i14 = -1; i14 < 2; i14++) {
                                                int i15 = i11 + i13;
                                                int i16 = i12 + i14;
                                                if (i15 > 0 && i15 < this.boardWidth && i16 > 0 && i16 < this.boardHeight) {
                                                    int i17 = this.board[i15][i16] & 65280;
                                                    if (i17 == 1280 || i17 == 1536 || i17 == 1792) {
                                                        this.board[i15][i16] = this.setBitIndices[randomInt(this.bitCount)] | 1280;
                                                        int i18 = this.boardOffsetX + (i15 * 20);
                                                        int i19 = this.boardOffsetY + (i16 * 20);
                                                        int randomInt = i18 + randomInt(20);
                                                        int randomInt2 = i19 + randomInt(20);
                                                        int randomInt3 = randomInt(16) + 1;
                                                        int i20 = (randomInt3 << 4) - 1;
                                                        int i21 = ((randomInt3 << 1) - 1) << 8;
                                                        int i22 = ((randomInt3 << 2) - 1) << 16;
                                                        this.hintMarks[i10 << 1] = randomInt << 16;
                                                        this.hintMarks[(i10 << 1) + 1] = randomInt2 << 16;
                                                        this.particleVelocities[i10 << 1] = (randomInt - (this.boardOffsetX + (i11 * 20) + 10)) << 11;
                                                        this.particleVelocities[(i10 << 1) + 1] = (randomInt2 - (this.boardOffsetY + (i12 * 20) + 10)) << 11;
                                                        this.particleColors[i10] = i20 | i21 | i22;
                                                        i10++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            this.lastEventTime = this.elapsed;
                            if (hasMatches()) {
                                this.hintsEnabled = true;
                                this.state = 4;
                                this.animationSteps = computeDifficulty();
                                this.animFlags = -2;
                                break;
                            } else {
                                this.state = 0;
                                break;
                            }
                        default:
                            this.state = 0;
                            break;
                    }
                }
                break;
            case 11:
                // Fires after 12 ticks, once drawState has revealed all four flame quarters
                // (frames 0, 3, 6 and 9).
                if (this.animFlags >= 12) {
                    for (int i23 = 0; i23 < this.boardHeight - 1; i23++) {
                        for (int i24 = 0; i24 < this.boardWidth; i24++) {
                            if ((this.board[i24][i23] & 65280) == 768) {
                                int i25 = this.board[i24][i23 + 1];
                                if ((i25 & 65280) == 1280 || (i25 & 65280) == 1536 || (i25 & 65280) == 1792) {
                                    this.board[i24][i23 + 1] = 2048;
                                    this.blinkStates[i24][i23 + 1] = 0;
                                    this.cellLevels[i24][i23] = (i25 & 255) + 1;
                                }
                            }
                        }
                    }
                    this.lastEventTime = this.elapsed;
                    this.state = 4;
                    this.animationSteps = computeDifficulty();
                    this.animFlags = -2;
                }
                break;
            case 14:
                animateStep(this.animFlags, 45);
                if (this.animFlags >= 45) {
                    this.screenMode = 14;
                }
                break;
            case 15:
                if (this.animFlags >= 60) {
                    this.needsRedraw = true;
                    this.state = 0;
                    this.hintsEnabled = false;
                    this.idleTime = 0;
                }
                break;
            case 16:
                animateStep(this.animFlags, 45);
                if (this.animFlags >= 45) {
                    this.screenMode = 13;
                }
                break;
            case 17:
                if (this.animFlags >= 32) {
                    advanceOrRetry();
                }
                break;
            case 18:
                if (this.animFlags >= 90) {
                    this.badgeFlags |= this.animFrame;
                    this.state = 0;
                    this.animFlags = 0;
                    this.hintsEnabled = false;
                    this.idleTime = 0;
                }
                break;
        }
        if (this.hintsEnabled) {
            if (this.bonusTime > 0) {
                // Pending bonus time pours into elapsed at most 3000 per tick. 50000 takes 17
                // ticks (16 × 3000 plus 2000), and any part above maxTime is discarded.
                int i27 = this.bonusTime > 3000 ? 3000 : this.bonusTime;
                this.elapsed += i27;
                if (this.elapsed > this.maxTime) {
                    this.elapsed = this.maxTime;
                }
                this.bonusTime -= i27;
            }
            // elapsed counts down, so it holds the time remaining. Going negative ends the level
            // in state 14.
            this.elapsed -= this.tickStep;
            if (!this.flashing) {
                // Flashing starts once the remaining time, including bonus still to be added, is
                // at or below timeLimit.
                this.flashing = this.elapsed + this.bonusTime <= this.timeLimit;
                if (this.flashing && this.state == 1) {
                    triggerHint();
                }
                if (this.flashing && this.difficulty == 1) {
                    soundPlayer.playMusic(4, false, (this.difficulty2 + 1) * 33);
                }
            }
            if (this.elapsed < 0) {
                this.state = 14;
                finishLevel();
                this.hintsEnabled = false;
                this.idleTime = 0;
                this.animFlags = 0;
                if (this.difficulty == 1) {
                    soundPlayer.playMusic(3, false, (this.difficulty2 + 1) * 33);
                }
            }
        } else {
            this.idleTime += this.tickStep;
        }
        // Auto-clear happens only in states 0 and 1 after 8000 without a match, counted both since
        // the last event and since the level began, or after 8000 idle while the timer is stopped.
        this.autoMarkEnabled = (this.state == 0 || this.state == 1) && ((this.lastEventTime - this.elapsed > 8000 && this.initialTimeRemaining - this.elapsed > 8000) || (!this.hintsEnabled && this.idleTime > 8000));
        // after a long pause, clear three random gems to get the board moving again
        if (this.autoMarkEnabled && this.hintsDisabled == 0) {
            this.state = 0;
            int i28 = 0;
            for (int i29 = 0; i29 < this.boardWidth; i29++) {
                for (int i30 = 0; i30 < this.boardHeight; i30++) {
                    if ((this.board[i29][i30] & 65280) == 1280) {
                        i28++;
                    }
                }
            }
            for (int i31 = 0; i31 < 3; i31++) {
                // Each pick clears one gem, so the range shrinks by one. With 40 gems the draws
                // are from 40, 39 and 38. The chosen index counts down over gems in column-major
                // order until it reaches 0.
                int randomInt4 = randomInt(i28 - i31);
                boolean z2 = false;
                int i32 = 0;
                while (true) {
                    if (i32 >= this.boardWidth) {
                        break;
                    }
                    for (int i33 = 0; i33 < this.boardHeight; i33++) {
                        int i34 = this.board[i32][i33];
                        if ((i34 & 65280) == 1280) {
                            int i35 = randomInt4;
                            randomInt4--;
                            if (i35 == 0) {
                                this.board[i32][i33] = 2048;
                                this.blinkStates[i32][i33] = 0;
                                this.cellLevels[i32][i33] = (i34 & 255) + 1;
                                z2 = true;
                                break;
                            }
                        }
                    }
                    if (z2) {
                        break;
                    } else {
                        i32++;
                    }
                }
            }
            this.lastEventTime = this.elapsed;
            this.state = 4;
            this.animationSteps = computeDifficulty();
            this.animFlags = -2;
        }
    }
}
