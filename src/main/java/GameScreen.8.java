import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {
    private static final Stage backdrop = new Stage();
    private static final int titleFontHeight = GameScreen.titleFont.getHeight();
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final int smallFontHeight = GameScreen.smallFont.getHeight();
    private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font boldFont2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final SoundManager soundPlayer = new SoundManager();
    private static final Boolean falseFlag = new Boolean(false);
    private int screenMode = 39;
    private static final int[] rowBuffer = new int[480];
    public Image backBuffer;
    private Image itemImage;
    private Image backgroundImage;
    private static String[] messages;
    private Image screenImage;
    private int prevScreenMode;

    // Variables loaded from the record store
    private int[] bestLevels = new int[5];
    private int[] bestScores = new int[5];
    private long[] bestTimes = new long[5];
    private boolean canContinue = false;
    private int musicVolume = 0;
    private int saveSlot = 0;
    private int difficulty = 0;
    private int difficulty2 = 1;
    // Slot labels
    private final String[] slotLabels = new String[3];
    private RecordStore recordStore;
    private ByteArrayOutputStream byteOut;
    private int recordId;
    private boolean recordExists;
    private ByteArrayInputStream byteIn;
    private int pressedKeys = 0; // accumulates key presses between frames
    private int heldKeys = 0; // current held keys bitmask

    private static final String[] imageNames;
    private static final String[] singleText;
    // packed line break positions of each cached string, 0-terminated
    public int[][] wordRanges = new int[4][100];
    // strings whose line breaks are cached
    public String[] cacheKeys = new String[4];
    // eviction order of the cached entries; the one at 0 is replaced next
    public int[] cacheAges = {0, 1, 2, 3};

    /**
     * Overwrites the first enumerated record if one exists, otherwise adds a new one. Returns null
     * if the store cannot be opened.
     */
    private DataOutputStream openWriteStore(String name) {
        DataOutputStream out = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            recordId = 0;
            if (enumeration.hasNextElement()) {
                recordId = enumeration.nextRecordId();
                recordExists = true;
            } else {
                recordExists = false;
            }
            byteOut = new ByteArrayOutputStream();
            out = new DataOutputStream(byteOut);
        } catch (RecordStoreException e) {
        }
        return out;
    }

    /**
     * Only one store is open at a time, because recordStore, byteOut and recordId are shared
     * fields.
     */
    private void finishWrite(DataOutputStream out) {
        try {
            if (recordExists) {
                recordStore.setRecord(recordId, byteOut.toByteArray(), 0, byteOut.size());
            } else {
                recordStore.addRecord(byteOut.toByteArray(), 0, byteOut.size());
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (out != null) {
                // Closing the data stream also closes byteOut, so byteOut is closed directly only
                // when there is no wrapper.
                out.close();
            } else if (byteOut != null) {
                byteOut.close();
            }
        } catch (IOException e) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        out = null;
        byteOut = null;
        recordStore = null;
    }

    /**
     * Slot 0 saves only the settings store. Slots 1 to 3 also write the game state to "AQ_Store"
     * plus the slot number.
     */
    private void saveGame(int slot) {
        try {
            if (slot != 0) {
                if (canContinue) {
                    // The label ends in stage+1 "-" combo+1, so stage 0 and combo 2 end in "1-3".
                    // A null label marks a slot that cannot be continued.
                    slotLabels[slot - 1] = new StringBuffer().append(messages[221]).append(Integer.toString(backdrop.stage + 1)).append("-").append(Integer.toString(backdrop.combo + 1)).toString();

                } else {
                    slotLabels[slot - 1] = null;
                }
            }
            DataOutputStream out = openWriteStore("AQ_Store_");
            try {
                // 'w' is the format byte that loadGame requires. The four settings must fit in
                // -128..127, since they are read back with sign extension.
                out.writeByte ('w');
                out.writeByte((byte) musicVolume);
                out.writeByte((byte) saveSlot);
                out.writeByte((byte) difficulty);
                out.writeByte((byte) difficulty2);
                backdrop.writeObject(bestLevels, out);
                backdrop.writeObject(bestScores, out);
                backdrop.writeObject(bestTimes, out);

                // Null labels are stored as empty strings, and loadGame turns them back into null.
                out.writeUTF(slotLabels[0] == null ? "" : slotLabels[0]);
                out.writeUTF(slotLabels[1] == null ? "" : slotLabels[1]);
                out.writeUTF(slotLabels[2] == null ? "" : slotLabels[2]);
            } catch (Exception e) { }
            finishWrite(out);

            if (slot != 0) {
                out = openWriteStore(
                        new StringBuffer().append("AQ_Store").append(Integer.toString(slot)).toString());
                try {
                    // The order and types of these writes must match the reads in loadGame
                    // exactly.
                    out.writeBoolean(canContinue);
                    out.writeInt(backdrop.width);
                    out.writeInt(backdrop.height);
                    out.writeBoolean(backdrop.dirty);
                    out.writeInt(backdrop.tileSize);
                    backdrop.writeObject(backdrop.grid, out);
                    backdrop.writeObject(backdrop.overlay, out);
                    backdrop.writeObject(backdrop.rowCounts, out);
                    out.writeInt(backdrop.score);
                    backdrop.writeObject(backdrop.scores, out);
                    out.writeInt(backdrop.lives);
                    out.writeInt(backdrop.timer);
                    out.writeInt(backdrop.speed);
                    out.writeInt(backdrop.startX);
                    out.writeInt(backdrop.startY);
                    backdrop.writeObject(backdrop.xs, out);
                    backdrop.writeObject(backdrop.ys, out);
                    backdrop.writeObject(backdrop.angles, out);
                    backdrop.writeObject(backdrop.frames, out);
                    out.writeInt(backdrop.spawnDelay);
                    out.writeInt(backdrop.stage);
                    out.writeInt(backdrop.combo);
                    backdrop.writeObject(backdrop.alive, out);
                    out.writeInt(backdrop.bombs);
                    out.writeInt(backdrop.keys);
                    out.writeInt(backdrop.cameraX);
                    out.writeInt(backdrop.cameraY);
                    out.writeInt(backdrop.hp);
                    out.writeInt(backdrop.maxHp);
                    out.writeInt(backdrop.ammo);
                    out.writeInt(backdrop.coins);
                    out.writeInt(backdrop.wave);
                    out.writeInt(backdrop.enemyCount);
                    out.writeInt(backdrop.bossHp);
                    out.writeInt(backdrop.shakeTime);
                    out.writeInt(backdrop.fadeAlpha);
                    out.writeInt(backdrop.pauseTime);
                    out.writeInt(backdrop.cursorX);
                    out.writeInt(backdrop.cursorY);
                    out.writeInt(backdrop.selected);
                    out.writeInt(backdrop.hover);
                    out.writeInt(backdrop.menuIndex);
                    out.writeInt(backdrop.lastKey);
                    out.writeInt(backdrop.touchX);
                    out.writeInt(backdrop.touchY);
                    out.writeInt(backdrop.dragDist);
                    out.writeBoolean(backdrop.paused);
                    out.writeInt(backdrop.gravity);
                    out.writeInt(backdrop.friction);
                    out.writeBoolean(backdrop.won);
                    out.writeInt(backdrop.bgOffset);
                    out.writeInt(backdrop.fogLevel);
                    out.writeInt(backdrop.lightRadius);
                    out.writeInt(backdrop.minimap);
                    out.writeInt(backdrop.hits);
                    out.writeInt(backdrop.misses);
                    out.writeInt(backdrop.bonus);
                    out.writeInt(backdrop.timeLeft);
                    out.writeInt(backdrop.levelTime);
                } catch (Exception e) { }
                finishWrite(out);
            }
        } catch (Exception e) { }
    }

    /**
     * Opens the store without creating it, so a missing store returns null. Only the first
     * enumerated record is read.
     */
    private DataInputStream openReadStore(String name) {
        DataInputStream in = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byteIn = new ByteArrayInputStream(recordStore.getRecord(nextId));
                in = new DataInputStream(byteIn);
            }
        } catch (RecordStoreException e) {
        }
        return in;
    }

    private void finishRead(DataInputStream in) {
        try {
            if (in != null) {
                in.close();
            } else if (byteIn != null) {
                byteIn.close();
            }
        } catch (IOException e) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        in = null;
        byteIn = null;
        recordStore = null;
    }


    private void loadGame() {
        DataInputStream in = openReadStore("AQ_Store_");
        if (in == null) {
            return;
        }

        byte ver = 0;
        try {
            ver = in.readByte();  // version byte
        } catch (IOException e) {}

        // Any other format byte, including a failed read, leaves the defaults and skips the slot
        // store.
        if (ver == 'w') {
            try {
                musicVolume = in.readByte();
                saveSlot = in.readByte();
                difficulty = in.readByte();
                difficulty2 = in.readByte();
                bestLevels = (int[]) backdrop.readObject(in);
                bestScores = (int[]) backdrop.readObject(in);
                bestTimes = (long[]) backdrop.readLongs(in);
                slotLabels[0] = DataInputStream.readUTF(in);
                slotLabels[1] = DataInputStream.readUTF(in);
                slotLabels[2] = DataInputStream.readUTF(in);
                // Labels are checked with equals("") before being replaced by null.
                for (int i = 0; i < 3; i++) {
                    if (slotLabels[i].equals("")) {
                        slotLabels[i] = null;
                    }
                }
            } catch (IOException e) {}
            // The settings store is closed before the slot store is opened, because both share
            // recordStore and byteIn.
            finishRead(in);

            if (saveSlot != 0) {
                in = openReadStore(
                        new StringBuffer().append("AQ_Store").append(Integer.toString(saveSlot)).toString());
                if (in != null) {
                    try {
                        canContinue = in.readBoolean();
                        // Continuing needs both the stored flag and a non-null label for the slot.
                        // saveSlot must be 1..3 to index slotLabels.
                        canContinue = canContinue && slotLabels[saveSlot - 1] != null;
                        if (!canContinue) {
                            slotLabels[saveSlot - 1] = null;
                        }
                        // A read failure stops here, keeping the fields already read and leaving
                        // the rest unchanged.
                        backdrop.width = in.readInt();
                        backdrop.height = in.readInt();
                        backdrop.dirty = in.readBoolean();
                        backdrop.tileSize = in.readInt();
                        backdrop.grid = (int[][]) backdrop.readObject(in);
                        backdrop.overlay = (int[][]) backdrop.readObject(in);
                        backdrop.rowCounts = (int[]) backdrop.readObject(in);
                        backdrop.score = in.readInt();
                        backdrop.scores = (int[]) backdrop.readObject(in);
                        backdrop.lives = in.readInt();
                        backdrop.timer = in.readInt();
                        backdrop.speed = in.readInt();
                        backdrop.startX = in.readInt();
                        backdrop.startY = in.readInt();
                        backdrop.xs = (int[]) backdrop.readObject(in);
                        backdrop.ys = (int[]) backdrop.readObject(in);
                        backdrop.angles = (int[]) backdrop.readObject(in);
                        backdrop.frames = (int[]) backdrop.readObject(in);
                        backdrop.spawnDelay = in.readInt();
                        backdrop.stage = in.readInt();
                        backdrop.combo = in.readInt();
                        backdrop.alive = (boolean[]) backdrop.readBooleans(in);
                        backdrop.bombs = in.readInt();
                        backdrop.keys = in.readInt();
                        backdrop.cameraX = in.readInt();
                        backdrop.cameraY = in.readInt();
                        backdrop.hp = in.readInt();
                        backdrop.maxHp = in.readInt();
                        backdrop.ammo = in.readInt();
                        backdrop.coins = in.readInt();
                        backdrop.wave = in.readInt();
                        backdrop.enemyCount = in.readInt();
                        backdrop.bossHp = in.readInt();
                        backdrop.shakeTime = in.readInt();
                        backdrop.fadeAlpha = in.readInt();
                        backdrop.pauseTime = in.readInt();
                        backdrop.cursorX = in.readInt();
                        backdrop.cursorY = in.readInt();
                        backdrop.selected = in.readInt();
                        backdrop.hover = in.readInt();
                        backdrop.menuIndex = in.readInt();
                        backdrop.lastKey = in.readInt();
                        backdrop.touchX = in.readInt();
                        backdrop.touchY = in.readInt();
                        backdrop.dragDist = in.readInt();
                        backdrop.paused = in.readBoolean();
                        backdrop.gravity = in.readInt();
                        backdrop.friction = in.readInt();
                        backdrop.won = in.readBoolean();
                        backdrop.bgOffset = in.readInt();
                        backdrop.fogLevel = in.readInt();
                        backdrop.lightRadius = in.readInt();
                        backdrop.minimap = in.readInt();
                        backdrop.hits = in.readInt();
                        backdrop.misses = in.readInt();
                        backdrop.bonus = in.readInt();
                        backdrop.timeLeft = in.readInt();
                        backdrop.levelTime = in.readInt();
                    } catch (IOException e) {}
                } else {
                    // A missing slot store means the game cannot be continued.
                    canContinue = false;
                }
                finishRead(in);
            }
        } else {
            finishRead(in);
        }
    }

    /**
     * Draws the second color offset down-right and the first offset up-left, then the main color
     * last so it sits on top.
     */
    private static final void drawOutlinedString(Graphics g, String s, int color1, int color2, int color0, int x, int y, int anchor) {
        g.setColor(color2);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color1);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(color0);
        g.drawString(s, x, y, anchor);
    }

    public void keyPressed(int keyCode) {
        int gameCode = keyToAction(keyCode);
        // pressedKeys is guarded by falseFlag, so any code that reads or clears it must hold the
        // same lock. A press shorter than a frame still shows here after keyReleased has cleared
        // heldKeys.
        synchronized (falseFlag) {
            pressedKeys |= gameCode;
        }
        heldKeys |= gameCode;
    }

    public void keyReleased(int keyCode) {
        int gameCode = keyToAction(keyCode);
        heldKeys &= ~gameCode;
    }

    // Maps a key code to this game's key bitmask; -6 and -7 are the soft keys
    private int keyToAction(int keyCode) {
        // Soft keys are checked before getGameAction. The bits are 1 up, 2 down, 4 left, 8 right,
        // 16 fire, 32 and 64 the soft keys, and an unmapped key gives 0, leaving the masks
        // unchanged.
        if (keyCode == -6) {
            return 32;
        } else if (keyCode == -7) {
            return 64;
        }
        int gameCode;
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                gameCode = 1;
                break;
            case Canvas.LEFT:
                gameCode = 4;
                break;
            case Canvas.RIGHT:
                gameCode = 8;
                break;
            case Canvas.DOWN:
                gameCode = 2;
                break;
            case Canvas.FIRE:
                gameCode = 16;
                break;
            default:
                gameCode = 0;
                break;
        }
        return gameCode;
    }

    //------------------------------------------------------------------------
    // Image loading, including blank temporary images

    public Image loadImage(int idx) {
        // Indices of 1024 and above create blank mutable images instead of loading one. Offset 0
        // is 88 wide and 32 + smallFontHeight high, so a height of 13 gives 88×45. Offset 1 copies
        // screenImage's size, so screenImage must already exist. Other offsets return null.
        Image image = null;
        if (idx >= 1024) {
            switch (idx - 1024) {
                case 0: {
                    image = Image.createImage(88, 28 + smallFontHeight + 4);
                    break;
                }
                case 1: {
                    image = Image.createImage(screenImage.getWidth(), screenImage.getHeight());
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            if (imageNames[idx] == null) {
                System.out.println(new StringBuffer().append("Failed to load null image name (")
                        .append(idx).append(")").toString());
                return null;
            }
            try {
                image = Image.createImage(imageNames[idx]);
            } catch (IOException e) {
                showError(e.getClass().getName(), new StringBuffer().append("gLoad:").append(idx).toString());
                String iname =
                        idx >= 0 && idx < imageNames.length
                                ? imageNames[idx]
                                : new StringBuffer().append("<bad id").append(idx).append(
                                ">").toString();
                System.out.println(
                        new StringBuffer().append("Failed to load image \"").append(iname).append(
                                "\"").toString());
            }
        }
        return image;
    }

    public void onLevelChanged(int newLevel) {}

    private final int drawTextLine(Graphics g, String s, int centerX, int maxW, int y, int color1, boolean useSep, int color2, boolean showShadow, boolean bold, boolean drawBorder, int borderColor, boolean drawBox) {
        // The shared one-element array is reused, so the string stays in singleText[0] after the
        // call.
        singleText[0] = s;
        return drawTextBlockWrapped(g, singleText, 0, 1, centerX, maxW, y, color1, useSep, color2, showShadow, bold, drawBorder, borderColor, drawBox);
    }

    private final int drawTextBlock(Graphics g, String[] lines, int start, int count, int centerX, int maxW, int y, int color1, boolean useSep, int color2, boolean showShadow, boolean bold) {
        return drawTextBlockWrapped(g, lines, start, count, centerX, maxW, y, color1, useSep, color2, showShadow, bold, false, 0, false);
    }

    // Draws word-wrapped lines; '#' forces a line break. Break positions are cached per string.
    private final int drawTextBlockWrapped(Graphics g, String[] lines, int start, int count, int centerX, int maxW, int y, int color1, boolean useSep, int color2, boolean showShadow, boolean bold, boolean drawBorder, int borderColor, boolean drawBox) {
        int i;
        String s1;
        String s2 = s1 = "";
        final Font f = bold ? boldFont2 : plainFont;
        final int lineH = f.getHeight();
        g.setFont(f);
        // Lines are spaced 1.25 times the font height, so a height of 16 gives 20.
        final int lineSpacing = lineH + (lineH >> 2);

        if (drawBorder) {
            g.setColor(borderColor);
            // The border starts a quarter line above the first line.
            g.fillRect(centerX - 2 - (maxW >> 1), y - (lineH >> 2), maxW + 4, lineH >> 2);
        }
        int drawnLines = 0;

        for (int li = 0; li < count; li++) {
            final String s = lines[start + li];
            int cacheIdx = -1;
            for (i = 0; i < 4; i++) {
                // Entries are matched by reference, not by equals, so an equal string held in
                // another object misses and is measured again. Cached breaks depend only on the
                // string, not on maxW or bold, so a string must be drawn with the same width and
                // font wherever it is shown.
                if (cacheKeys[i] == s) {
                    cacheIdx = i;
                    break;
                }
            }
            boolean recalc = cacheIdx == -1;
            if (recalc) {
                // take the entry whose turn has come and rotate the others
                for (i = 0; i < 4; i++) {
                    // Hits never change the ages, so entries are replaced strictly in turn. From
                    // {0,1,2,3}, a miss takes entry 0 and leaves {3,0,1,2}, so the next miss takes
                    // entry 1.
                    int age = cacheAges[i];
                    if (age == 0) {
                        cacheAges[i] = 3;
                        cacheIdx = i;
                    } else {
                        cacheAges[i] = age - 1;
                    }
                }
                cacheKeys[cacheIdx] = s;
            }
            final int[] positions = wordRanges[cacheIdx];
            int pi = 0;
            // While measuring, end is a large sentinel and the loop stops on the last line,
            // through break or by pos passing it. When replaying the cache, pos never moves and
            // only the break ends the loop.
            int end = recalc ? 9999 : s.length();
            int pos = 0;
            do {
                int spaceIdx = 0;
                boolean forceLine;
                boolean lastWord;
                if (recalc) {
                    spaceIdx = s.indexOf(' ', pos);
                    int hashIdx = s.indexOf('#', pos);
                    // A '#' forces a break only when it comes before the next space.
                    boolean hashBreak = hashIdx != -1 && hashIdx < spaceIdx;
                    if (hashBreak) {
                        spaceIdx = hashIdx;
                    }
                    s2 = new StringBuffer().append(s1).append(s1.equals("") ? "" : " ")
                            .append(spaceIdx > 0 ? s.substring(pos, spaceIdx) : s.substring(pos)).toString();
                    forceLine = f.stringWidth(s2) > maxW;
                    // Only the final string of the block can produce a lastWord while measuring.
                    lastWord = spaceIdx < 0 && li + 1 == count && !forceLine;
                    // A '#' whose text still fits ends the line after this word, and scanning
                    // resumes just past the '#'.
                    if (hashBreak && !forceLine) {
                        forceLine = true;
                        s1 = s2;
                        pos = hashIdx + 1;
                    }
                } else {
                    forceLine = true;
                    final int packed = positions[pi++];
                    // The next slot holding the 0 terminator marks this as the string's last line.
                    lastWord = (positions[pi] == 0);
                    int start2 = packed & 0xFFFF;
                    // Positions must stay below 32768 so that the arithmetic shift gives back the
                    // end.
                    int end2 = packed >> 16;
                    if (lastWord) {
                        s2 = s.substring(start2, end2);
                    } else {
                        s1 = s.substring(start2, end2);
                    }
                }
                // The word fits, so keep it on the line and move past its space.
                if (!forceLine && !lastWord) {
                    s1 = s2;
                    pos = spaceIdx >= 0 ? spaceIdx + 1 : end;
                } else {
                    final int dy = y + drawnLines * lineSpacing;
                    String draw = lastWord ? s2 : s1;
                    // A single word wider than maxW, with nothing accumulated before it, is drawn
                    // alone and overflows the width.
                    if (forceLine && s1.length() == 0) {
                        draw = s2;
                        pos = spaceIdx >= 0 ? spaceIdx + 1 : end;
                    }
                    if (recalc) {
                        if (lastWord) {
                            // Setting pos to length + 1 makes the stored end equal the string
                            // length.
                            pos = s.length() + 1;
                        }
                        // start in the low 16 bits, end in the high ones
                        positions[pi++] = (pos - (draw.length() + 1)) | ((pos - 1) << 16);
                        positions[pi] = 0;
                    }
                    // Lines starting at y 320 or below are not drawn but are still counted, so the
                    // returned y and the box height include them.
                    if (dy < 320) {
                        if (drawBorder) {
                            g.setColor(borderColor);
                            g.fillRect(centerX - 2 - (maxW >> 1), dy, maxW + 4, lineH + (lineH >> 2));
                        }
                        if (showShadow) {
                            // Without useSep, the outline is a dark shade up-left and a light
                            // shade down-right.
                            drawOutlinedString(g, draw,
                                    useSep ? color2 : 986895, useSep ? color2 : 15724527, color1,
                                    centerX, dy, Graphics.TOP | Graphics.HCENTER);
                        } else if (dy + lineH > 0 && dy < 320) {
                            g.setColor(color1);
                            g.drawString(draw, centerX, dy, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    s1 = "";
                    drawnLines++;
                    if (lastWord) {
                        break;
                    }
                }
            } while (pos < end);
        }

        if (drawBox) {
            // Halves each RGB channel. The masks drop each channel's low bit so the shift cannot
            // spill into the channel below. For example, 0xFF8040 becomes 0x7F4020.
            g.setColor(((borderColor & 0xFF) >> 1) | ((borderColor & 0xFE00) >> 1) | ((borderColor & 0xFE0000) >> 1));
            g.drawRect(centerX - 2 - (maxW >> 1),
                    y - (lineH >> 2),
                    maxW + 4,
                    drawnLines * lineSpacing + (lineH >> 2) - 1);
        }
        // Returns the y just below the last line, so blocks can be stacked.
        return y + drawnLines * lineSpacing;
    }

    // Shows a fatal error and never returns
    private void showError(String title, String detail) {
        // Repaints the top 240×48 forever with the title, the detail and both screen modes on
        // lines 16 px apart.
        while (true) {
            Graphics g = getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 48);
            g.setColor(0xFFFFFF);
            g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(detail, 0, 16, Graphics.TOP | Graphics.LEFT);
            g.drawString(
                    new StringBuffer().append("cm=").append(screenMode).append(", psm=").append
                            (prevScreenMode).toString(), 0, 32, Graphics.TOP | Graphics.LEFT);
            flushGraphics();
        }
    }
}
