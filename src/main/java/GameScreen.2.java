import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    private static final Stage hud = new Stage();                      //背景绘制
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE); //字体：粗体、大
    private static final int fontHt = font.getHeight();                             //字体高度
    private static final Font px = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM); //字体：粗体、中等
    private static final int fontHt2 = px.getHeight();
    private static final Font FONT8 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); //字体：普通、小
    private static final Font font8 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE); //字体：普通、大
    private static final int basicFontHt = font8.getHeight();
    private static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); //字体：普通、中等
    private static final int unicodeHt = mediumFont.getHeight();
    private static final int itseFontHt = textFont.getHeight();

    public static int frameCnt;            //帧数
    public int drawStep = 100;  //游戏绘制步长
    public int blinkTick = 0;   //闪烁计数
    public boolean doPaint = false;            //是否绘制
    private static final SoundManager sm = new SoundManager();     //声音管理器

    private boolean pillowTalk = false;  //标题音乐是否已开始播放

    private static final Boolean GP = new Boolean(false);
    private int code = 39;     //当前界面
    private int modCode = -1;  //上一个界面
    private boolean pause = false;

    private Image titleScreen;
    private Image menuBackground;    //菜单背景
    private Image showTitleImage;
    private Image storyImage;        //当前全屏图片
    private Image pagesImage;        //分页图片，每页 153x204
    private Image previousImage;     //淡入淡出时的旧图片

    private int scrollY;
    private boolean animating;
    private int progress;            //淡入淡出剩余步数

    private static final int[] rgb1 = new int[480];
    private static final int[] rgb2 = new int[480];

    private Image mapImage;
    private Image headerImage;
    public Image backBuffer;

    private Image starImage;
    private Image flameImage;
    private Image cursorImage;
    private Image itemsImage;
    private Image itemKnife;
    private Image itseImage;
    private Image itemWater;
    private Image itemBottle;
    public Image holeImage;
    private Image finishImage;
    private Image canvasImage;
    private Image bubbleImage;

    private int splashTimer;
    private int maxItems;            //一屏可显示的菜单项数
    private String[] menuItems;      //菜单项
    private String menuTitle;        //菜单标题
    private String menuSubtitle;     //菜单副标题
    private int selectedOption;      //选择的菜单选项
    private int offset;              //菜单第一项的索引
    private static String[] TEXT; //显示的文本
    private static final int[][] LEVELS; //地图标记：每组为 x、y、文本索引

    private Image pictureImage;
    private Image levelBackground;
    private Image frameImage;
    private Image composedImage;

    private int[][] cellPositions = new int[55][4];
    private int[][] cellPixels;
    private int[] cellSize;          //格子宽、高
    private int cellCount;
    private int pictureIndex = -1;
    private int levelIndex;
    private int stageNum;
    private boolean[] pointDrawed = new boolean[55];  //格子是否已显示
    private int state;  //游戏进行的阶段
    private int animTick;
    private boolean newShapeAcc = false;
    private int saveSlot = 0;
    private int difficulty = 0; //游戏模式
    private int soundLevel = 1; //音量
    private final String[] slotNames = new String[3];

    // 释放上一个界面的资源
    public void unloadScreen() {
        doPaint = true;
        // modCode is the screen being left and code the one being entered. Each release index must
        // match the index its image was loaded with.
        switch (modCode) {
            case 2:
                titleScreen = null;
                releaseImage(0);
                backBuffer = null;
                releaseImage(13);
                break;

            case 3:
                menuBackground = null;
                releaseImage(1);
                releaseImage(0);
                if (newShapeAcc) {
                    // code is saved before doWinAni and restored after it, so the screen being
                    // switched to stays the same whatever doWinAni does.
                    int savedCode = code;
                    doWinAni();
                    pause = false;
                    code = savedCode;
                }
                break;

            case 8:
                if (code == 9) {
                    // Going from 8 to 9 keeps the current story image as the fade source. That is
                    // why loadScreen case 9 only loads image 2 when it did not come from 8.
                    previousImage = storyImage;
                    break;
                }
                storyImage = null;
                releaseImage(2);
                break;

            case 9:
                storyImage = null;
                releaseImage(3);
                previousImage = null;
                releaseImage(2);
                break;

            case 10:
                mapImage = null;
                releaseImage(4 + levelIndex);
                headerImage = null;
                releaseImage(12);
                backBuffer = null;
                releaseImage(13);
                break;

            case 11:
                levelBackground = null;
                releaseImage(17 + pictureIndex);
                frameImage = null;
                releaseImage(33 + pictureIndex);
                pictureImage = null;
                releaseImage(25 + pictureIndex);
                flameImage = null;
                releaseImage(14);
                cursorImage = null;
                releaseImage(46);
                itemsImage = null;
                releaseImage(44);
                itemKnife = null;
                itseImage = null;
                itemWater = null;
                itemBottle = null;
                releaseImage(15);
                releaseImage(47);
                releaseImage(48);
                releaseImage(49);
                finishImage = null;
                releaseImage(42);
                starImage = null;
                releaseImage(50);
                holeImage = null;
                releaseImage(16);
                canvasImage = null;
                releaseImage(41);
                bubbleImage = null;
                releaseImage(1024);
                break;

            case 12:
                pictureImage = null;
                releaseImage(25 + pictureIndex);
                frameImage = null;
                releaseImage(33 + pictureIndex);
                levelBackground = null;
                releaseImage(17 + pictureIndex);
                composedImage = null;
                releaseImage(1025);
            // Case 12 has no break: leaving it also releases the header and hole images, like case
            // 37.
            case 37:
                headerImage = null;
                releaseImage(12);
                holeImage = null;
                releaseImage(16);
                break;

            case 13:
            case 14:
            case 21:
            case 23:
            case 30:
            case 38:
                headerImage = null;
                releaseImage(12);
                holeImage = null;
                releaseImage(16);
                // The title image is only released when the next screen is 23.
                if (code == 23) {
                    showTitleImage = null;
                    releaseImage(45);
                }
                break;

            case 15:
                if (code == 16) {
                    previousImage = storyImage;
                    break;
                }
                storyImage = null;
                releaseImage(2);
                break;

            case 16:
                storyImage = null;
                releaseImage(43);
                previousImage = null;
                releaseImage(2);
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34:
            case 35:
            case 36:
                scrollY = -9999;
                animating = false;
                drawStep = 100;
                flameImage = null;
                releaseImage(14);
                cursorImage = null;
                releaseImage(46);
                itemsImage = null;
                releaseImage(44);
                canvasImage = null;
                releaseImage(41);
                levelBackground = null;
                releaseImage(17 + pictureIndex);
                frameImage = null;
                releaseImage(33 + pictureIndex);
                pictureImage = null;
                releaseImage(25 + pictureIndex);
                break;

            case 39:
                menuBackground = null;
                releaseImage(1);
                break;

            case 44:
                storyImage = null;
                releaseImage(43);
                pagesImage = null;
                releaseImage(51);
                break;

            default:
                break;
        }
    }

    // 加载当前界面的资源
    public void loadScreen() {
        switch (code) {
            case 2:
                drawStep = 100;
                splashTimer = 20;
                break;
            case 3:
                drawStep = 100;
                splashTimer = 10;
                titleScreen = loadImage(0);
                backBuffer = loadImage(13);
                break;
            case 5:
                drawStep = 100;
                menuBackground = loadImage(1);
                menuTitle = TEXT[1];
                menuSubtitle = null;
                menuItems = new String[6];
                for (int i = 0; i < 6; i++) {
                    menuItems[i] = TEXT[2 + i];
                }
                menuItems[3] = TEXT[177];
                // The item that opened the previous submenu is highlighted again on return.
                switch (modCode) {
                    case 21:
                        selectedOption = 1;
                        break;
                    case 22:
                        selectedOption = 2;
                        break;
                    case 23:
                        selectedOption = 4;
                        break;
                    case 24:
                        selectedOption = 3;
                        break;
                    default:
                        selectedOption = 0;
                        break;
                }
                if (difficulty != 2 && !pillowTalk) {
                    // Difficulty 2 never starts music. Volume is (soundLevel + 1) * 33, so levels
                    // 0 to 2 give 33, 66 and 99. pillowTalk keeps the title track from restarting
                    // on each return to this menu.
                    SoundManager.playMusic(5, true, (soundLevel + 1) * 33);
                    pillowTalk = true;
                }
                break;
            case 6:
                menuTitle = TEXT[8];
                menuSubtitle = TEXT[9];
                menuItems = new String[2];
                menuItems[0] = TEXT[10];
                menuItems[1] = TEXT[11];
                selectedOption = 0;
                break;
            case 7:
                menuItems = new String[2];
                menuSubtitle = TEXT[12];
                menuItems[0] = TEXT[13];
                menuItems[1] = TEXT[14];
                selectedOption = 1;
                break;
            case 8:
                if (difficulty != 2 && code == 8) {
                    SoundManager.playMusic(6, true, (soundLevel + 1) * 33);
                }
                storyImage = loadImage(2);
                drawStep = 200;
                scrollY = 0;
                break;
            case 9:
                storyImage = loadImage(3);
                if (modCode != 8) {
                    previousImage = loadImage(2);
                }
                // The fade starts at 16 steps, with the old image fully shown.
                progress = 16;
                drawStep = 200;
                scrollY = 0;
                break;
            case 10:
                drawStep = 100;
                animTick = 0;
                headerImage = loadImage(12);
                backBuffer = loadImage(13);
                mapImage = loadImage(4 + levelIndex);
                if (difficulty != 2) {
                    SoundManager.playMusic(10, false, (soundLevel + 1) * 33);
                }
                break;
            case 11:
                drawStep = 80;
                starImage = loadImage(50);
                flameImage = loadImage(14);
                cursorImage = loadImage(46);
                itemsImage = loadImage(44);
                itemKnife = loadImage(15);
                itseImage = loadImage(47);
                itemWater = loadImage(48);
                itemBottle = loadImage(49);
                holeImage = loadImage(16);
                finishImage = loadImage(42);
                canvasImage = loadImage(41);
                bubbleImage = loadImage(1024);
                resetLevelState();
                if (state == 15) {
                    loadLevel(levelIndex, stageNum);
                    SoundManager.playMusic(0, false, 0);
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ie) {
                    }
                }
                else {
                    buildLevelPreview(levelIndex);
                    if (state == 1) {
                        updateSprites();
                    }
                }
                if (difficulty == 0) {
                    if (!pause) {
                        // In difficulty 0 the level track cycles through three tracks by
                        // levelIndex % 3, and is skipped while paused. Other difficulties stop
                        // music.
                        SoundManager.playMusic(6 + levelIndex % 3, true, (soundLevel + 1) * 33);
                    }
                    break;
                }
                SoundManager.stopMusic();
                break;
            case 12: {
                pictureImage = loadImage(25 + (stageNum == 0 ? levelIndex - 1 : levelIndex));
                layoutColumns(stageNum == 0 ? levelIndex - 1 : levelIndex);
                composedImage = loadImage(1025);
                Graphics temp = composedImage.getGraphics();
                temp.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                int[] charLoc = new int[1];
                // 把已显示（或全部）的格子画到合成图上
                boolean revealAll = stageNum == 0 && levelIndex != 3 && levelIndex != 7;
                for (int i = 0; i < cellCount; i++) {
                    if (revealAll || pointDrawed[i]) {
                        // The cell number is passed 1-based in a one-element array.
                        charLoc[0] = i + 1;
                        revealCells(charLoc, !revealAll);
                        int ch = cellSize[0]; //宽
                        int ci = cellSize[1]; //高
                        // cellPixels[0] holds one cell, so its scan length is the cell width.
                        temp.drawRGB(cellPixels[0], 0, ch, cellPositions[i][0], cellPositions[i][1], ch, ci, true);
                    }
                }
            }
            // Case 12 falls through to here, so the composed picture screen also loads the header
            // and hole images and uses drawStep 200.
            case 37:
                drawStep = 200;
                headerImage = loadImage(12);
                holeImage = loadImage(16);
                animTick = -9999;
                break;
            case 13:
            case 14:
            case 21:
            case 23:
            case 30:
                drawStep = 160;
                headerImage = loadImage(12);
                holeImage = loadImage(16);
                if (code == 23) {
                    showTitleImage = loadImage(45);
                }
                animTick = -9999;
                if (code != 23 && difficulty != 2) {
                    SoundManager.playMusic(9, false, (soundLevel + 1) * 33);
                }
                break;
            case 15:
                storyImage = loadImage(2);
                drawStep = 200;
                scrollY = 0;
                if (difficulty != 2) {
                    SoundManager.playMusic(10, false, (soundLevel + 1) * 33);
                }
                break;
            case 16:
                storyImage = loadImage(43);
                if (modCode != 8) {
                    previousImage = loadImage(2);
                }
                drawStep = 200;
                scrollY = 0;
                break;
            case 17:
                drawStep = 100;
                menuBackground = loadImage(1);
                menuTitle = TEXT[172];
                menuSubtitle = null;
                menuItems = new String[5];
                menuItems[0] = TEXT[173];
                // The "$3" prefix makes paintMenu draw this item in the grey/gold colour pair
                // unless hud.width is 11.
                menuItems[1] = hud.width != 11 ? ("$3" + TEXT[174]) : TEXT[174];
                menuItems[2] = TEXT[197];
                menuItems[3] = TEXT[177];
                menuItems[4] = TEXT[178];
                switch (modCode) {
                    case 40:
                        selectedOption = 3;
                        break;
                    case 41:
                        selectedOption = 4;
                        break;
                    default:
                        selectedOption = 0;
                        break;
                }
                break;
            case 22:
                menuSubtitle = null;
                menuTitle = TEXT[192];
                menuItems = new String[4];
                menuItems[0] = TEXT[193];
                menuItems[1] = TEXT[194];
                menuItems[2] = TEXT[195];
                menuItems[3] = TEXT[196];
                switch (modCode) {
                    case 27:
                        selectedOption = 1;
                        break;
                    case 28:
                        selectedOption = 2;
                        break;
                    case 29:
                        selectedOption = 3;
                        break;
                    default:
                        selectedOption = 0;
                        break;
                }
                break;

            case 24:
            case 40:
                menuSubtitle = TEXT[191];
                menuTitle = TEXT[190];
                menuItems = new String[3];
                menuItems[0] = TEXT[181];
                menuItems[1] = TEXT[182];
                menuItems[2] = TEXT[183];
                selectedOption = difficulty;
                break;

            case 25:
            case 41:
                menuSubtitle = TEXT[189];
                menuTitle = TEXT[188];
                menuItems = new String[3];
                menuItems[0] = TEXT[184];
                menuItems[1] = TEXT[185];
                menuItems[2] = TEXT[186];
                selectedOption = soundLevel;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34:
            case 35:
            case 36: {
                flameImage = loadImage(14);
                cursorImage = loadImage(46);
                itemsImage = loadImage(44);
                canvasImage = loadImage(41);
                layoutColumns(0);
                int[] charLoc = new int[1];
                charLoc[0] = 1;
                revealCells(charLoc, true);
                animTick = 0;
                break;
            }

            case 31:
            case 32:
                if (code == 31) {
                    menuSubtitle = TEXT[219];
                    menuTitle = TEXT[218];
                }
                else {
                    menuSubtitle = TEXT[224];
                    menuTitle = TEXT[223];
                }
                menuItems = new String[3];
                // Empty slots show a placeholder text instead of a name.
                menuItems[0] = slotNames[0] == null ? TEXT[222] : slotNames[0];
                menuItems[1] = slotNames[1] == null ? TEXT[222] : slotNames[1];
                menuItems[2] = slotNames[2] == null ? TEXT[222] : slotNames[2];
                // saveSlot 0 selects the first row; slots 1 to 3 map to rows 0 to 2.
                selectedOption = saveSlot == 0 ? 0 : saveSlot - 1;
                break;

            case 39:
                menuBackground = loadImage(1);
                menuTitle = TEXT[226];
                menuSubtitle = TEXT[227];
                menuItems = new String[2];
                menuItems[0] = TEXT[228];
                menuItems[1] = TEXT[229];
                selectedOption = 1;
                break;

            case 42:
                previousImage = null;
                storyImage = loadImage(43);
                pagesImage = loadImage(51);
                drawStep = 200;
                scrollY = 0;
                if (difficulty != 2) {
                    SoundManager.playMusic(10, false, (soundLevel + 1) * 33);
                }
                break;
            case 43:
                animTick = 0;
                break;

            case 44:
                scrollY = 0;
                break;
            default:
                break;
        }
        // Every screen switch starts its menu list from the top.
        offset = 0;
    }

    private void paintSplash(Graphics g, boolean redraw) {
        if (redraw) {
            hud.drawRows(g, false, 0, 320);
            g.drawImage(titleScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (code == 2) {
                drawTextBlock(g, TEXT, 0, 1, 120, 232, 64, 0, true, 0xFFFFFF, true, true);
            }
        }
    }

    private void paintTransition(Graphics g, boolean redraw) {
        if (this.progress > 0 && previousImage != null) {
            if (this.progress == 16) g.drawImage(previousImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // 新旧画面隔行交叉淡入
            int numerator = this.progress;
            int denominator = 16 - this.progress;
            int mask = 0xF0F0F0;
            // Only rows 160 to 319 are blended, and each frame touches every third row. The start
            // row moves with progress % 3, so successive frames update different rows.
            for (int i = this.progress % 3 + 160; i < 320; i += 3) {
                // rgb1 and rgb2 hold one 240-pixel row each; only the first 240 entries are used.
                previousImage.getRGB(rgb1, 0, 240, 0, i, 240, 1);
                storyImage.getRGB(rgb2, 0, 240, 0, i, 240, 1);
                for (int z = 0; z < 240; z++) {
                    // Each channel is masked to its top four bits first, so the weighted sum never
                    // carries into the next channel: the weights always add up to 16 and >> 4
                    // divides by 16. For example, with progress 8, an old channel 0xF0 and a new
                    // channel 0x00 blend to (0xF0*8 + 0x00*8) >> 4 = 0x78.
                    rgb2[z] = (rgb1[z] & mask) * numerator + (rgb2[z] & mask) * denominator >> 4;
                }
                g.drawRGB(rgb2, 0, 240, 0, i, 240, 1, false);
            }
            this.progress--;
            // When the fade ends, doPaint forces a full repaint of the finished image.
            if (this.progress == 0) doPaint = true;
            bottomLine(g, false, 0, true, 5);
            return;
        }
        g.drawImage(storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int yMax = 156;
        int yBase = 24;
        if (code != 42 && code != 44) {
            // The clip height grows with scrollY up to yMax, revealing the text from the top down.
            g.setClip(20, 20, 200, scrollY >= yMax ? yMax : scrollY);
        }
        else {
            yBase = 80;
            yMax = 204;
            // Screen 44 pins scrollY at yMax, so the whole page is visible at once and does not
            // scroll.
            if (code == 44) scrollY = yMax;
            g.setClip(0, yBase, 240, scrollY >= yMax ? yMax : scrollY);
        }
        if (code == 43) {
            g.setClip(44, 80, 153, 204);
            // pagesImage is a sheet with three 153x204 pages per row, and animTick picks the page.
            // For example, animTick 4 is column 1, row 1, so the sheet is drawn at (44 - 153, 80 -
            // 204). The clip shows exactly one page.
            g.drawImage(pagesImage, 44 - animTick % 3 * 153, 80 - animTick / 3 * 204, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // 超出可见区域后文字向上滚动
            if (code != 44 && scrollY > yMax) {
                // Past yMax the text block moves up by the excess, so the reveal turns into a
                // scroll.
                yBase -= scrollY - yMax;
            }
            int m1 = 0, m2 = 0, m3 = 0;
            switch (code) {
                case 8:
                    m1 = 15;
                    m2 = 16;
                    m3 = 17;
                    break;
                case 9:
                    m1 = 18;
                    m2 = 19;
                    m3 = -1;
                    break;
                case 15:
                    m1 = 150;
                    m2 = 151;
                    m3 = 152;
                    break;
                case 16:
                    m1 = 153;
                    m2 = 154;
                    m3 = -1;
                    break;
                case 42:
                    m1 = 230;
                    m2 = -1;
                    m3 = -1;
                    break;
                case 43:
                    m1 = -1;
                    m2 = -1;
                    m3 = -1;
                    break;
                case 44:
                    m1 = 231;
                    m2 = -1;
                    m3 = -1;
                    break;
                default:
                    break;
            }
            int spacing = 0;
            if (m1 != -1) {
                // A value of -1 means no block. Each later block starts one medium-font line below
                // where the previous block ended.
                yBase = drawTextBlock(g, TEXT, m1, 1, 120, 200, yBase, spacing, true, 0xFFFFFF, true, true);
            }
            if (m2 != -1) {
                yBase = drawTextBlock(g, TEXT, m2, 1, 120, 200, yBase + unicodeHt, spacing, true, 0xFFFFFF, true, true);
            }
            if (m3 != -1) {
                yBase = drawTextBlock(g, TEXT, m3, 1, 120, 200, yBase + unicodeHt, spacing, true, 0xFFFFFF, true, true);
            }

            g.setClip(0, 0, 240, 320);

            // Scrolling goes on at 4 px per frame until the text has ended within the clip and
            // scrollY has reached 320 - yMax. With yMax 156 that is at least 164.
            if (yBase > 20 + yMax || scrollY < 320 - yMax) scrollY += 4;
        }

        if (code == 44) {
            bottomLine(g, true, 3, true, 5);
        }
        else {
            bottomLine(g, false, 0, true, 5);
        }
    }

    private void paintTitle(Graphics g, boolean redraw) {
        if (redraw) {
            g.setFont(font);
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, TEXT[192], 0, 0xBFBFBF, 0xFFCF00, 120, 17 - (fontHt >> 1), Graphics.TOP | Graphics.HCENTER);
            drawTextBlockWrapped(g, TEXT, 225, 1, 120, 145, 60, 0xCFCF00, true, 0x000000, true, true, false, 0, false);
            bottomLine(g, false, 4, false, 5);
        }
    }

    private void paintMenu(Graphics g, boolean redraw, boolean drawItems) {
        if (redraw) {
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setFont(font);
            drawOutlinedString(g, menuTitle, 0, 0xBFBFBF, 0xFFCF00,
                    120, 17 - (fontHt >> 1), Graphics.TOP | Graphics.HCENTER);
            int shift = 60;
            if (menuSubtitle != null) {
                shift = drawTextLine(g, menuSubtitle, 120, 145, shift, 0x7F7F1F, false, 0x000000, false, false, false, 0, false) + (unicodeHt >> 1);
            }

            // 保证选中项在可见范围内
            if (drawItems) {
                // Rows are spaced 1.25 font heights apart in the space left below shift, with no
                // gap counted after the last row. For example, with a 16 px font and shift 60:
                // (250 - 60 + 4) / 20 = 9 rows. This is only recomputed when drawItems is true;
                // otherwise the previous value stays.
                maxItems = (250 - shift + (basicFontHt >> 2)) / (basicFontHt + (basicFontHt >> 2));
                // Once the selection reaches the second-to-last visible row, the list scrolls so
                // that row still has one item below it. Offset is then clamped so the window ends
                // at the last item. Selection is already past maxItems - 1 here, so the clamp
                // cannot go negative.
                if (selectedOption - offset >= maxItems - 1) {
                    offset = selectedOption - maxItems + 2;
                    if (offset + maxItems > menuItems.length) offset = menuItems.length - maxItems;
                }
            }

            // 上箭头
            if (offset > 0) {
                g.setColor(0xFF3F0F);
                g.drawLine(120, shift - 7, 136, shift - 3);
                g.drawLine(120, shift - 7, 104, shift - 3);
                g.drawLine(136, shift - 3, 104, shift - 3);
            }
            g.setFont(font8);
            int lim = offset + maxItems;
            if (lim > menuItems.length) lim = menuItems.length;
            for (int i = offset; i < lim; i++) {
                String z = menuItems[i];
                int color = 0;
                boolean txt = (i == selectedOption);
                // "$n" 前缀表示颜色
                if (z.charAt(0) == '$') {
                    switch (z.charAt(1) - '0') {
                        case 0:
                            color = txt ? 0xFF1F1F : 0x7F0F0F;
                            break;
                        case 1:
                            color = txt ? 0x1FFF1F : 0x0F7F0F;
                            break;
                        case 2:
                            color = txt ? 0x1F1FFF : 0x0F0F7F;
                            break;
                        case 3:
                            color = txt ? 0xDFC75F : 0xBFBFBF;
                            break;
                        default:
                            break;
                    }
                    z = z.substring(2);
                }
                else {
                    color = txt ? 0xFFCF00 : 0xAFAF12;
                }
                drawOutlinedString(g, z, 0, 0xBFBFBF, color, 120, shift,
                        Graphics.TOP | Graphics.HCENTER);
                shift += basicFontHt + (basicFontHt >> 2);
            }

            // 下箭头
            if (menuItems.length - offset > maxItems) {
                g.setColor(0xFF3F0F);
                g.drawLine(120, shift + 2, 136, shift - 2);
                g.drawLine(120, shift + 2, 104, shift - 2);
                g.drawLine(136, shift - 2, 104, shift - 2);
            }
        }

        g.setClip(0, 0, 240, 320);
        switch (code) {
            case 5:
            case 39:
                bottomLine(g, false, 3, false, 0);
                break;

            case 6:
            case 7:
                // Screens 6 and 7 advance their animation and then fall through to draw the same
                // bottom line as the submenus.
                stepAnimation(animTick++, 22);
            case 22:
            case 24:
            case 25:
            case 31:
            case 32:
            case 40:
            case 41:
                bottomLine(g, false, 3, false, 4);
                break;

            case 17:
                bottomLine(g, false, 3, false, 0);
                break;
            default:
                break;
        }
    }

    private void paintMap(Graphics g, boolean redraw) {
        int y = headerImage.getHeight();
        if (redraw) {
            int sh = y + mapImage.getHeight();

            hud.drawRows(g, false, 0, 320);
            g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            drawOutlinedString(g, TEXT[20 + levelIndex], 0, 0xBFBFBF,
                    0xFFCF00, 120, (y - fontHt) >> 1, Graphics.TOP | Graphics.HCENTER);

            // The level description is placed one text-font line below the header and map.
            drawTextBlockWrapped(g, TEXT, 28 + levelIndex, 1, 120, 236, sh + itseFontHt, 0xBFBFBF, false, 0x000000, false, true, false, 0, false);
        }

        int xBase = (240 - mapImage.getWidth()) >> 1;
        g.drawImage(mapImage, xBase, y, Graphics.TOP | Graphics.LEFT);

        // Each level row stores one x, y, text-index triple per stage, so stage n starts at index
        // 3n.
        xBase += LEVELS[levelIndex][stageNum * 3];
        int yBase = LEVELS[levelIndex][stageNum * 3 + 1];
        int z = LEVELS[levelIndex][stageNum * 3 + 2];
        // 闪烁的位置标记
        boolean blinkOn = 0 == ((blinkTick >> 1) & 0x01);
        g.setColor(blinkOn ? 0xBF0000 : 0xBF7F00);
        g.fillRect(xBase - 2, y + yBase - 2, 5, 5);
        g.setColor(blinkOn ? 0xFF0000 : 0xFFAF00);
        g.fillRect(xBase - 1, y + yBase - 1, 3, 3);
        String s = TEXT[z];
        int len = mediumFont.stringWidth(s);
        int size = unicodeHt;
        // The label is pulled left so its right edge stays left of x = 220.
        if (xBase + len >= 220) xBase = 220 - (len - 1);
        // If the label would come within 20 px of the map bottom, it is placed above the marker
        // instead.
        if (yBase + 5 + size >= mapImage.getHeight() - 20) yBase -= 5 + size;
        g.setFont(mediumFont);
        g.setColor(0xEFEF00);
        drawOutlinedString(g, s, 0xFFFFBF, 0xFFFFBF, 0x2F2F00, xBase, yBase + y + 5, Graphics.TOP | Graphics.LEFT);

        bottomLine(g, false, 1, false, 5);
    }
}
