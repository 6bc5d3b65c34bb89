import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Board cells keep a type in the high byte, a multiple of 256, and a level or piece id in the low
 * byte. The field state selects how applyAction reads input.
 */
public class GameScreen 
    extends GameCanvas
    implements Runnable
{
    private static final Stage backdrop = new Stage();

    private static final int titleFontHeight = GameScreen.titleFont.getHeight();

    private static final Font boldFont = 
        Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
    
    private static final Font smallFont = 
        Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static final Font largeFont = 
        Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    private static final int bodyFontHeight = GameScreen.bodyFont.getHeight();
    
    public int difficulty = 100;
    
    private static final Boolean falseFlag = new Boolean (false);

// --- Screen mode ---
    
    private int screenMode = 39;
    
    private int lastScreenMode = -1;
    
    private boolean modeChanged = false;
    
    private int menuScrollOffset;
    
    private boolean slideDone;
    
    private int fadeStep;
    
// --- Graphics ---
    
    private Image flameImage;
    
    private Image itemImageE;
    
// --- Animation and Timer ---
    
    private int idleCounter;

    public boolean needsRedraw;
    
// --- Level: Grids and Tables ---
    
    private static final int[][] layoutTable;

    private static int[][] blinkStates;

    private static int[][] cellLevels;
    
// --   Level geometry   -----------------------------------------------------
    
    private int[][] board;
    
    private int[][] wallFlags;
    
    private int[] setBitIndices;
    
    private int bitCount;
    
    private int[] boxTypes;
    
    private int boardWidth;
    
    private int boardHeight;
    
    private int boardOffsetX;
    
    private int boardOffsetY;
    
// --   Sizes   --------------------------------------------------------------
    
    private int maxTime;
    
    private int timeLimit;
    
// -   Column data   ----------------------------------------------------------
    
    private int[] columnBaseTiles;
    
    private int[] columnStackCounts;

    private int[] lastNonEmptyRow;
    
// -   Level data   ----------------------------------------------------------
    
    private int[] levelData;
    
    private int loadedLevel;
    
    private int loadedVariant;

    private int[] slotCounts;

    private int boxCount;
    
// -   Random number generator   ---------------------------------------------
    
    private static final Random random;
    
// -   Images for the cells and the falling pieces   --------------------------   
    
    private Image sourceImage;
    private Image tileImageB;
    private Image backgroundImage3;

// -   Piece bounds, found from the color-coded image   -----------------------
    
    private int[][] cellData = new int[55][4];
    
    private int[] colorValues = new int[55];
    
    private int [][] cellIndices;
    
    private int [][] pieceTargetPixels;
    
    private int[] pieceSizes;
    
    private int maxSlotArea;
    private int maxSlotWidth;
    
    private int uniqueColors;

    private int loadedSlot = -1;
       
    private static int[][] flashColors;
    
// -   Animation   ---------------------------------------------------------
    
    private int frameCounter;
    private int modeIndex;
        
// -   User input and controls   -----------------------------------------
    
    private boolean[] revealed = new boolean[55];
    
    private int centerX;
    private int centerY;
    private int selectorToX;
    private int selectorToY;
    
    private int slotIndex;
    
// -- Gameplay memory ------------------------------------------------------
    
    private int state;
    
    private int elapsed;
    
    private int idleTime;
    
    private int animationSteps;
    
    private int bonusTime;

    private boolean flashing;

    private boolean flashUpdated;
    
// -   Score   ---------------------------------------------------------
    
    private int score;
    
    private int nextBonusScore;
    
    private int moveCount;

    private int extraCount;
    
    private int bonus;
    
    private int displayedScore;

    private int boxesPlaced;
    
    private int misses;
    
    private int remainingTime;

    private int stepCount;
            
    private int undoMarkerSaved;
    
    private int dropCount;

    private int multiplier;

    private boolean hintsEnabled;

    private int currentLevel;

    private int menuIndex;
    
    private boolean autoMarkEnabled;
                
// -   Timers   ----------------------------------------------------
    
    private int lastEventTime;
    
    private int initialTimeRemaining;
    
    private int hintsDisabled;
    
    private int badgeFlags;
    
    private int keysHeld;
    
// -   Animation   -------------------------------------------------------
    
    private int animFlags;
    
    private int animFrame;
    
    private int animationRow;
    
    private int animationCol;

// -   Saved game   ----------------------------------------------------------

    private boolean autoAdvance = false;
    
    private int currentSlot = 0;

    private final String[] menuLabels;
        {
        menuLabels = new String[3] ;
        }
    
// -----------------------------------------------------------------------------
// -- Code ---------------------------------------------------------------------
    
//   -   Runs every move   ------------------------------------------------
    
    private void applyAction(int cmd, int keyCode)
    {
        // cmd is a bit set: 1 up, 2 down, 4 left, 8 right, 16 Fire, and 64 whose effect depends on
        // the state. keyCode is not read here.
        switch (state)
        {                      
// - Cursor control   ---------------------------------------------------                  
            case 0:
            case 10:                
            {                                           
                // Each do-while moves at least one cell, then keeps going while the cell is type
                // 256, stopping at the board edge. Example: from x=3, with cells 2 and 1 of type
                // 256, the cursor lands on 0. If cell 0 is also type 256, the check below rejects
                // the move and the cursor stays.
                int x = centerX;
                if (0 != (cmd & 4))
                {                
                    //  Skip over cells of type 256
                    do 
                    {
                        x--;
                    }
                    while ((x > 0) && ((board[x][centerY] & 0xff00) == 256));
                } 
                if (0 != (cmd & 8))
                {
                    do 
                    {
                        x++;
                    }
                    while ((x < (boardWidth-1)) && ((board[x][centerY] & 0xff00) == 256));      
                }    
                // A move counts only when it ends on a cell that is not type 256. It also resets
                // initialTimeRemaining to the current elapsed time.
                if ((x != centerX) && (x >= 0) && (x < boardWidth))
                {
                    if ((board[x][centerY] & 0xff00) != 256)
                    {
                        centerX = x;
                        needsRedraw = true;
                        if (autoMarkEnabled)
                        {
                            idleTime = 0;
                            needsRedraw = true;
                        }                 
                        initialTimeRemaining = elapsed;    
                    }
                }                 
                // The vertical move uses centerX as already changed by the horizontal one, so a
                // diagonal input is applied horizontal first, then vertical.
                int y = centerY;
                if (0 != (cmd & 1))
                {
                    do 
                    {
                        y--;
                    }
                    while ((y > 0) && ((board[centerX][y] & 0xff00) == 256));
                } 
                if (0 != (cmd & 2))
                {
                    do 
                    {
                        y++;
                    }
                    while ((y < (boardHeight-1)) && ((board[centerX][y] & 0xff00) == 256));            
                }  
                if ((y != centerY) && (y >= 0) && (y < boardHeight))
                {
                    if ((board[centerX][y] & 0xff00) != 256)
                    {
                        centerY = y;
                        needsRedraw = true;
                        if (autoMarkEnabled)
                        {
                            idleTime = 0;
                            needsRedraw = true;
                        }
                        initialTimeRemaining = elapsed;
                    }
                }
                // In state 10 only cursor movement and Fire apply. The break below keeps the 64
                // command and target selection out of reach.
                if (state == 10)
                {       
                    if (0 != (cmd & 16)) // Fire
                    {            
                        lastEventTime = elapsed;                            
                        idleTime = 0;                            
                        
                        int src = board[centerX][centerY];                            
                        int type = (src & 0xff00);                            
                        // Only these three types react. The cell becomes 2048, its blink state
                        // restarts, and cellLevels stores its low byte plus one. State 4 then runs
                        // an animation of computeDifficulty() steps.
                        if ((type == 1280) 
                            || (type == 1536) 
                            || (type == 1792))
                        {                                
                            board[centerX][centerY] = 2048;  
                            blinkStates[centerX][centerY] = 0; 
                            cellLevels[centerX][centerY] = (src & 0xff) + 1;
                            state = 4;                            
                            animationSteps = computeDifficulty();
                            animFlags = -2;
                        }                            
                                              
                        needsRedraw = true;
                    }
                    break;
                }      
                if (0 != (cmd & 64))
                {
                    state = 7;
                    dropPiece();
                    animFlags = 0;
                    break;
                }       
                if (0 != (cmd & 16)) // Fire 
                {            
                    selectorToX = centerX;
                    selectorToY = centerY;                   
                    state = 1;
                    animFlags = 0;
                    buildFlashFrames();
                    needsRedraw = true;
                }
                break;
            }
// - Choose the target cell ------------------------------------------------
                
            case 1:
            {                                                   
                // The selector sits at most one cell from the cursor, on one axis only. A move on
                // one axis snaps the other coordinate back to the cursor, and a step is allowed
                // only out to the neighbor or back. Example: with centerX 4, Left moves 4 to 3,
                // and a second Left is refused because 3 < 4.
                boolean changed = false;                
                if (0 != (cmd & 4)) // Left
                {
                    selectorToY = centerY;
                    if ((selectorToX >= centerX) && (selectorToX > 0))
                    {
                        selectorToX--;
                        needsRedraw = true;
                        changed = true;
                    }
                } 
                if (0 != (cmd & 8)) // Right
                {
                    selectorToY = centerY;
                    if ((selectorToX <= centerX) 
                        && (selectorToX < (boardWidth - 1)))
                    {
                        selectorToX++;
                        needsRedraw = true;
                        changed = true;
                    }
                } 
                if (0 != (cmd & 1)) // Up
                {
                    selectorToX = centerX;
                    if ((selectorToY >= centerY) && (selectorToY > 0))
                    {
                        selectorToY--;
                        needsRedraw = true;
                        changed = true;
                    }
                } 
                if (0 != (cmd & 2)) // Down
                {       
                    selectorToX = centerX;
                    if ((selectorToY <= centerY) && (selectorToY < (boardHeight - 1)))
                    {
                        selectorToY++;
                        needsRedraw = true;
                        changed = true;
                    }
                }
                // Any selector step, or Fire, ends the selection at once and returns to state 0,
                // so one key both picks the neighbor and commits.
                if ((0 != (cmd & 16)) // Fire 
                    || changed)      
                {
                    state = 0;
                    needsRedraw = true;
                    // Committing on the cursor cell itself sets initialTimeRemaining 12000 ahead
                    // of elapsed.
                    if ((selectorToX == centerX) && (selectorToY == centerY))
                    {
                        initialTimeRemaining = elapsed + 12000;
                    }
                    else
                    {
                        int src = board[centerX][centerY];
                        int src_type = (src & 0xff00);
                        int src_id = (src & 0xff);
                        
                        // A swap (state 2) starts only when the source and the chosen neighbor are
                        // both of type 768, 1024 or 1280. Otherwise the selection just ends.
                        boolean movable = (src_type == 768) 
                            || (src_type == 1024) 
                            || (src_type == 1280);     
                        if (movable)
                        {                    
                            int dst = board[selectorToX][selectorToY] & 0xff00;                         
                            if ((dst == 768) 
                                || (dst == 1024) 
                                || (dst == 1280))                                            
                            {
                                state = 2;
                                animFlags = 0;
                                dropCount = 0;
                                lastEventTime = elapsed;
                            }
                        }
                    }
                }
                break;
            }
//  - Slot selection  ----------------------------------------            
            
            case 8:
            {                                                                            
                // The 64 command leaves slot selection without using a slot; animFrame -1 marks
                // that no slot was used.
                if (0 != (cmd & 64))
                {
                    state = 9;                   
                    animFrame = -1; 
                    animFlags = 0;
                    break;
                }    
                if (0 != (cmd & 4)) // Left
                {
                    if (slotIndex > 0) slotIndex--;                    
                }
                if (0 != (cmd & 8)) // Right
                {
                    if (slotIndex < 3) slotIndex++;                       
                }                                
                if (0 != (cmd & 16)) // Fire
                {
                    state = 9;
                    // A slot is used only while its count is above zero. An empty slot still moves
                    // to state 9, with animFrame -1.
                    if (slotCounts[slotIndex] > 0)
                    {
                        slotCounts[slotIndex]--;   
                        dropPiece();
                        animFrame = slotIndex; 
                    }
                    else
                    {
                        animFrame = -1;
                    }
                    animFlags = 0;
                }
                break;
            }
            
            case 14:
                if (0 != (cmd & 16)) // Fire
                {
                    screenMode = 14;
                }
                break;

            case 16:
                if (0 != (cmd & 16)) // Fire
                {
                    screenMode = 13;
                }
                break;
                
            case 18:
                if (0 != (cmd & 16)) // Fire
                {
                    animFlags = 90;
                }
                break;
            
            default: // do nothing
                break;
        }
    }
 
   /** Builds the four fade frames of the cell under the cursor */
    private void buildFlashFrames()
    {
        int img = board[centerX][centerY];
        int type = img & 0xff00;
        int lvl = img & 0xff;
        
        switch (type)
        {
            case 256:
            case 2048:
            case 2304:
            case 2560:
            case 2816:
            {
                // These types have no picture, so frame 0 becomes fully transparent.
                int[] array = flashColors[0];
                
                int size = 400;
                
                for (int i = 0; i < size; i++)
                {
                    array[i] = 0;
                }
                break;
            }
            case 512:
            {
                // Offset 0 and scan length 20 make the 20x20 tile fill flashColors[0] as 400
                // row-major pixels.
                flameImage.getRGB (flashColors[0], 0, 20, 20, 20, 20, 20);
                break;
            }
            case 768:
            {
                // If no entry of boxTypes equals the cell's level, index stays 0 and the first
                // piece is used.
                int index = 0;
                int len = boxTypes.length;
                for (int i = 0; i < len; i++)
                {
                    if (boxTypes[i] == lvl)
                    {
                        index = i;
                        break;
                    }
                }
              
                //  Center on source
                int[] image = pieceTargetPixels[index];
                int w = pieceSizes[index * 2];
                int h = pieceSizes[index * 2 + 1];
                // "w -20 >> 1" parses as (w-20)>>1 because subtraction binds tighter than a shift.
                // This is the start of a 20x20 window centered in the w-by-h piece; w=30, h=24
                // gives 5 + 2*30 = 65. Positions outside the piece array keep whatever
                // flashColors[0] already held.
                int p = (w -20 >> 1) + (h-20 >> 1) * w;
                int c=0;
                
                int len2 = image.length;
                
                int[] ff = flashColors [0];
                
                for (int y = 0; y < 20; y++, p += w)
                {
                    int z = p;
                    for (int x = 0; x < 20; x++, z++)
                    {
                        if ((z > 0) && (z < len2))
                        {
                            ff[c] = image[z];
                        }
                        c++;
                    }
                }     
                break;
            }
            case 1024:
            {
                boolean topRow = (lvl == 8);
                // Level 8 takes the tile at (200, 0). Other levels take ((lvl + 3) * 20, 20);
                // level 2 reads x = 100 on the second tile row.
                flameImage.getRGB (
                    flashColors[0], 
                    0, 
                    20, 
                    ((topRow) ? 10 : (lvl+3)) * 20, 
                    ((topRow) ? 0 : 20), 
                    20, 
                    20);
                break;
            }
            case 1280:
            {
                // The tile column follows the level; level 3 reads from x = 60 on the top row.
                int dg = lvl * 20;
                flameImage.getRGB (
                    flashColors [0], 
                    0, 
                    20, 
                    dg, 
                    0, 
                    20, 
                    20);
                break;
            }
            case 1536:
            {
                flameImage.getRGB (flashColors[0], 0, 20, 40, 20, 20, 20);
                break;
            }
            case 1792:
            {
                flameImage.getRGB (flashColors[0], 0, 20, 60, 20, 20, 20);
                break;
            }
        }       
        
        //                  Fade source image to background
        for (int i = 1; i <= 4; i++)
        {
            int step = (i == 4) ? 0 : i;
            int[] source = flashColors[0];
            int[] dest = flashColors[step];            
            int shift = 0;
            switch (step)
            {
                case 0: shift = 15; break; // $F
                case 1: shift = 13; break; // $D
                case 2: shift = 10; break; // $A
                case 3: shift = 6; break; // $6
            }
            if (flashing)
            {
                int len = 400;
                for (int d = 0; d < len; d++)
                {
                    int pixel = source[d];
                    // The channel sum is 0..765, so with a shift of at most 15 the level is at
                    // most 765*15/48 = 239 and fits in one byte. Example with shift 15: black
                    // gives level 239 and red 16, and white gives level 0 and red 255. Green and
                    // blue are cleared and alpha is kept.
                    int level = (pixel & 0xff) 
                                + ((pixel >> 8) & 0xff)
                                + ((pixel >> 16) & 0xff);
                    level = (765 - level) * shift / 48;
                    
                    int d1 = 255 - (level & 0xff);
                    dest[d] = (pixel & 0xff000000) | (d1 << 16);
                }                                
            }
            else
            {
                //  Blend towards white
                int len = 400;
                for (int d = 0; d < len; d++)
                {                                    
                    int pixel = source[d];
                    // Blends each channel toward white by shift/16 of its distance from white. The
                    // 0x00f0f0ff mask clears the low nibble of red and green, so that, with a
                    // shift of at most 15, each channel's product shifted right by 4 stays inside
                    // its own byte and no subtraction borrows across channels. Example with shift
                    // 6 on a black pixel: red 240*6>>4 = 90 gives 165, and blue 255*6>>4 = 95
                    // gives 160.
                    dest[d] = 
                        (pixel & 0xff000000) 
                        | 
                        (0x00ffffff 
                            - (((0x00ffffff - (pixel & 0x00ffffff)) & 0x00f0f0ff) 
                            * shift >> 4));
                }                                    
            }
        }
    }
// ----------------------------------------------------------------------------
    
//  - Randomizer, 0 to below parameter - 1   --------------------------------
    
    private int randomBelow (int range)
    {
        // Clearing the sign bit keeps the remainder non-negative, giving 0..range-1. range must be
        // positive, since 0 throws ArithmeticException.
        return
            ((random.nextInt() & 0x7fffffff) % range);
    }
    
// ----------------------------------------------------------------------------
    
    private void readLevelData (int levelSet, int level)
    {
        // Records for all level sets lie one after another in a single resource, and set i holds
        // layoutTable[i].length / 3 of them. Example: sets of lengths 12 and 9 hold 4 and 3
        // records, so set 2, level 1 is record 8.
        int v = 0;
        for (int i = 0; i < levelSet; i++)
        {
            v += layoutTable[i].length / 3;
        }        
        v += level;
        
        DataInputStream f = null;
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream ("/dmaps");        
            f = new DataInputStream(is);
            
            //  Skip the records before the wanted one
            for (int i = 0; i < v; i++)
            {            
                // Each record is a length byte followed by that many bytes. The length is read
                // signed, so record lengths must be 0..127.
                int len = f.readByte(); 
                for (int i2 = 0; i2 < len; i2++)
                f.readByte();
            }
            
            int le = f.readByte();
            
            levelData = new int[le];
            for (int i = 0; i < le; i++)
            {
                levelData[i] = f.readByte() & 0xff;
            }
            
            loadedLevel = levelSet;
            loadedVariant = level;          
        }
        catch(Exception e)
        {
            // On any failure, including a missing resource, loadedLevel and loadedVariant keep
            // their previous values.
            showError (e.getClass().getName(), "levelLoad");
            
            System.out.println("Failed to load level "+levelSet+"/"+level+" ("+v+")");
            System.out.println("e: "+e.getClass().getName());     
        }
        finally
        {
            try 
            {
                // Closing the DataInputStream also closes the stream it wraps, so only one close
                // is needed.
                if (f != null)
                        f.close();
                else if (is != null)
                        is.close();
            }
            catch (Exception e2)
            {
            }
        }        
    }
    
// ----------------------------------------------------------------------------
    
    private void loadTileImages (int slot)
    {        
        //  Load the three overlay images
        
        sourceImage = loadImage (25 + slot);
        tileImageB = loadImage (17 + slot);
        backgroundImage3 = loadImage (33 + slot); 
        
        // The three images are fetched on every call; only the bound scan is skipped for a slot
        // already scanned. The early return relies on cellData already holding widths and heights
        // from that earlier scan.
        if (loadedSlot == slot)
        {
            // Already in ram
            return;
        }
   
        final int BLACK = 0x000000;
                
        int w = tileImageB.getWidth();
        int h = tileImageB.getHeight();
        
        int uc = 0;
        
        int current = -1;
        int oldCol = 0;
        
        int x0 = 0; 
        int x1 = 0; 
        
        int size = w+w;
        
        // During the scan each entry is {minX, minY, maxX, maxY}. Minimums start at 255 and
        // maximums at 0, so the first pixel found lowers the minimum.
        for (int i = 0; i < 55; i++)
        {
            cellData[i][0] = 255;
            cellData[i][1] = 255;
            cellData[i][2] = 0;
            cellData[i][3] = 0;
        }
        
        int[] rgbBuff = new int [size];
        
        //  Each color in tileImageB marks one piece; collect their bounds
        for (int iY = 0; iY < h; iY++)
        {  
            // Fetch one row at a time
            tileImageB.getRGB(rgbBuff, 0, w, 0, iY, w, 1);
            
            current = -1;
            oldCol = BLACK;
            
            for (int iX = 0; iX < w; iX++)
            {
                boolean sentinel = (iX == (w-1));
                
                // Colors are compared with the low nibble of each channel cleared, so slight
                // shades of one marker color count as one piece. Black is background and never
                // gets an entry.
                int pix = rgbBuff [iX] & 0x00f0f0f0;

                //  The last column closes the current run
                if (sentinel)
                { 
                    if (iX < x0)
                    {
                        x0 = iX;
                    }
                    else
                    if (iX > x1)
                    {
                        x1 = iX;
                    }
                }
                
                //  Color changed: store the bounds of the previous color
                //  and look up (or add) the new one
                if ((pix != oldCol) || sentinel)
                {    
                    // x0 and x1 are the running horizontal bounds of the current color. They are
                    // written back only here, when its run ends.
                    if (current >= 0)
                    {
                        int[] c = cellData[current];
                        c[0] = x0;
                        c[2] = x1;
                    }  
                    
                    boolean isNew = true;
                    oldCol = pix;
                    int match = -1;
                    for (int match2 = 0; match2 < uc; match2++)
                    {                                      
                        if (colorValues[match2] == pix)
                        {
                            isNew = false;
                            match = match2;                                                
                        }
                    }                       
                    
                    if (isNew)
                    {
                        if (pix != BLACK)
                        {
                            //  New color, keep track
                            colorValues[uc] = pix;
                            
                            match = uc;
                            uc++;
                            // The table holds 55 colors. Once it is full, every further new color
                            // overwrites the last entry.
                            if (uc >= 55)
                            {
                                uc = 55-1;
                            }
                        }
                        oldCol = pix;
                    }
                    current = match;
                    if (current != -1)
                    {
                        int[] c2 = cellData[current];
                        // Vertical bounds change only at the first pixel of a run. The new color's
                        // stored horizontal bounds are then loaded into x0 and x1 so that this run
                        // extends them.
                        if (iY < c2[1])
                        {
                            c2[1] = iY;
                        }
                        else
                        if (iY > c2[3])
                        {
                            c2[3] = iY;
                        }
                        
                        x0 = c2[0];
                        x1 = c2[2];
                    }                     
                }
                
                //  Track bounding box
                if (iX < x0)
                {
                    x0 = iX;
                }  
                else
                if (iX > x1)
                {
                    x1 = iX;
                }                
            }   
        }
        
        loadedSlot = slot;
        
        // Turn the bounds into sizes and find the largest piece
        maxSlotArea = 0;
        maxSlotWidth = 0;
        for (int c = 0; c < uc; c++)
        {
            int[] cd = cellData[c];
            // Converts the max corners to sizes: minX 10 and maxX 29 give 29 - 9 = 20. From here
            // on, entries 2 and 3 are width and height.
            cd[2] = cd[2] - (cd[0] - 1);
            cd[3] = cd[3] - (cd[1] - 1);
            int aa = cd[2] * cd[3];
            // The piece with the largest area sets maxSlotArea, and its width sets maxSlotWidth.
            // Together they size the per-piece buffers in buildCellImages.
            if (aa > maxSlotArea)
            {
                maxSlotArea = aa;
                maxSlotWidth = cd[2];
            }
        }      
        
        uniqueColors = uc;
    }
    
//  -   Builds in RAM pictures, individually colored   --------------------------------
    
    private void buildCellImages(int[] cellIndex, boolean drawBorders)
    {   
        int length = cellIndex.length;
        // Each buffer holds maxSlotArea + maxSlotWidth pixels, which is at least the area of the
        // largest piece.
        cellIndices = new int[length][maxSlotArea + maxSlotWidth];
        pieceTargetPixels = new int[length][maxSlotArea + maxSlotWidth];
        pieceSizes = new int[length * 2];
        
        final int MAGENTA = 0x00ff00ff;
        
        //  Scratch memory
        int[] rgbBuffer = new int[cellIndices[0].length];
        
        // For each different cell:
        for (int i = 0; i < length; i++)
        {
            // cellIndex values are 1-based indices into the colors found by loadTileImages.
            int cellId = cellIndex[i] - 1;            
            
            // Source cell data
            int cellImageData[] = cellData[cellId];
            
            // the cell image
            int cellPixels[] = cellIndices[i];
            int cellTargetPixels[] = pieceTargetPixels[i];
            
            pieceSizes[i*2] = cellImageData[2];
            pieceSizes[i*2 + 1] = cellImageData[3];
            
            //  Pixel data of the cell in source picture
            sourceImage.getRGB(
                cellPixels, 
                0, 
                cellImageData[2], 
                cellImageData[0], 
                cellImageData[1], 
                cellImageData[2], 
                cellImageData[3]);
            
            //  Color-coded pixel data, tells which pixels belong to the cell
            tileImageB.getRGB(
                rgbBuffer, 
                0, 
                cellImageData[2], 
                cellImageData[0], 
                cellImageData[1], 
                cellImageData[2], 
                cellImageData[3]);
                
            final int alike = colorValues[cellId];
            
            //  Make all pixels outside the cell transparent
            int len = cellImageData[2] * cellImageData[3];
            for (int i2 = 0; i2 < len; i2++)
            {     
                // A pixel belongs to the piece only if its masked marker color equals the piece's
                // color. Every other pixel becomes MAGENTA, which has alpha 0 and also marks
                // transparency for the outline pass.
                if ((rgbBuffer [i2] & 0xf0f0f0) != alike)
                {                                        
                    //  Transparent pixel
                    cellPixels[i2] = MAGENTA;
                    cellTargetPixels[i2] = MAGENTA;
                }
                else
                {
                    //  Copy source to cell images, with full opacity
                    int a = (cellPixels[i2] | 0xff000000);
                    
                    //  Tinted gray version for the target image
                    int u = ((a & 0xff) + ((a >> 8) & 0xff) + ((a >> 16) & 0xff)) / 6 + 128;
                    cellPixels[i2] = a;
                    
                    // Builds a blue-tinted gray from u, which lies in 128..255: blue is u, green
                    // 3/4 of u and red half of u. Black gives u 128, so red 64, green 96, blue
                    // 128. White gives u 255, so red 127, green 190, blue 255.
                    cellTargetPixels[i2] = 
                        u 
                        | (0xff000000);
                       cellTargetPixels[i2] 
                         |= ((u >> 1) + (u >> 2)) << 8;
                        cellTargetPixels[i2] 
                         |= ((u >> 1)) << 16;
                }
            }
        
            //  Outline the cell
            if (drawBorders)
            {
                int wid = cellImageData[2];
                int len2 = wid * cellImageData[3];

                // A piece pixel with a transparent neighbor to the left, right, above or below
                // becomes dark gray. Dark gray is not MAGENTA, so pixels darkened earlier in the
                // pass do not spread the outline.
                for (int iX = 0; iX < len2; iX++)
                {
                    if (cellPixels[iX] != MAGENTA)
                    {                                                    
                        if (((iX > 0) && (cellPixels[iX-1] == MAGENTA))
                            ||
                            ((iX < (len2-1)) && (cellPixels[iX+1] == MAGENTA))
                            ||
                            ((iX >= wid) && (cellPixels[iX-wid] == MAGENTA))
                            ||
                            ((iX < (len2-(wid+1))) && (cellPixels[iX+wid] == MAGENTA)))
                        {
                            final int darkGray = 0xff3f3f3f;
                            cellPixels[iX] = darkGray;
                        }
                    }
                }                
            }
        }
    }
    
// ---------------------------------------------------------------------------
            
    private void clearMenuLabel()
    {        
            // With autoAdvance false, startOrResume starts a new game instead of restoring the
            // snapshot.
            autoAdvance = false;
            menuLabels[currentSlot] = null;
    }    

// ---------------------------------------------------------------------------
    
    /**  Snapshot */
    private void saveToBackdrop()
    {
        // Stage fields are reused under unrelated names, so restoreFromBackdrop must read each one
        // back into the same game field. Arrays are copied so that later play does not change the
        // snapshot.
        backdrop.width = screenMode;
        backdrop.height = menuScrollOffset;
        backdrop.dirty = slideDone;
        backdrop.tileSize = idleCounter;
        backdrop.grid = (int[][]) deepCopy(board);
        backdrop.overlay = (int[][]) deepCopy(wallFlags);
        backdrop.rowCounts = (int[])  deepCopy(setBitIndices);
        backdrop.score = bitCount;
        backdrop.scores = (int[]) deepCopy(boxTypes);
        backdrop.lives = boardWidth;
        backdrop.timer = boardHeight;
        backdrop.speed = boardOffsetX;
        backdrop.startX = boardOffsetY;
        backdrop.startY = maxTime;
        backdrop.xs = (int[]) deepCopy(columnBaseTiles);
        backdrop.ys = (int[]) deepCopy(columnStackCounts);
        backdrop.angles = (int[]) deepCopy(lastNonEmptyRow);
        backdrop.frames = (int[]) deepCopy(slotCounts);
        backdrop.spawnDelay = boxCount;
        backdrop.stage = frameCounter;
        backdrop.combo = modeIndex;
        backdrop.alive = copyBooleans(revealed);
        backdrop.bombs = centerX;
        backdrop.keys = centerY;
        backdrop.cameraX = selectorToX;
        backdrop.cameraY = selectorToY;
        backdrop.hp = slotIndex;
        backdrop.maxHp = state;
        backdrop.ammo = elapsed;
        backdrop.coins = idleTime;
        backdrop.wave = animationSteps;
        backdrop.enemyCount = bonusTime;
        backdrop.bossHp = score;
        backdrop.shakeTime = nextBonusScore;
        backdrop.fadeAlpha = moveCount;
        backdrop.pauseTime = extraCount;
        backdrop.cursorX = bonus;
        backdrop.cursorY = displayedScore;
        backdrop.selected = boxesPlaced;
        backdrop.hover = misses;
        backdrop.menuIndex = remainingTime;
        backdrop.lastKey = stepCount;
        backdrop.touchX = undoMarkerSaved;
        backdrop.touchY = dropCount;
        backdrop.dragDist = multiplier;
        backdrop.paused = hintsEnabled;
        backdrop.gravity = currentLevel;
        backdrop.friction = menuIndex;
        backdrop.won = autoMarkEnabled;
        backdrop.bgOffset = lastEventTime;
        backdrop.fogLevel = initialTimeRemaining;
        backdrop.lightRadius = hintsDisabled;
        backdrop.minimap = badgeFlags;
        backdrop.hits = keysHeld;   
        backdrop.misses = animFlags;
        backdrop.animFrame = animFrame;
        backdrop.bonus = animationRow;
        backdrop.timeLeft = animationCol;
        
        // Marks that a snapshot exists before saveGame stores it under currentSlot.
        autoAdvance = true;
        saveGame (currentSlot);
    }
    
    /**  Restores the snapshot, if there is one */
    private void restoreFromBackdrop()
    {
        if (autoAdvance)
        {
            screenMode = backdrop.width;
            slideDone = backdrop.dirty;
            idleCounter = backdrop.tileSize;
            board = (int[][]) deepCopy(backdrop.grid);
            wallFlags = (int[][]) deepCopy(backdrop.overlay);
            setBitIndices = (int[])  deepCopy(backdrop.rowCounts);
            bitCount = backdrop.score;
            boxTypes = (int[]) deepCopy(backdrop.scores);
            boardWidth = backdrop.lives;
            boardHeight = backdrop.timer;
            boardOffsetX = backdrop.speed;
            boardOffsetY = backdrop.startX;
            maxTime = backdrop.startY;
            // timeLimit is not stored. It is rebuilt as 51/256 of maxTime, about 20%; maxTime 1000
            // gives 199.
            timeLimit = maxTime * 51 >> 8;
            columnBaseTiles = (int[]) deepCopy(backdrop.xs);
            columnStackCounts = (int[]) deepCopy(backdrop.ys);
            lastNonEmptyRow = (int[]) deepCopy(backdrop.angles);
            slotCounts = (int[]) deepCopy(backdrop.frames);
            boxCount = backdrop.spawnDelay;
            frameCounter = backdrop.stage;
            modeIndex = backdrop.combo;
            revealed = copyBooleans(backdrop.alive);
            centerX = backdrop.bombs;
            centerY = backdrop.keys;
            selectorToX = backdrop.cameraX;
            selectorToY = backdrop.cameraY;
            slotIndex = backdrop.hp;
            state = backdrop.maxHp;
            elapsed = backdrop.ammo;
            idleTime = backdrop.coins;
            animationSteps = backdrop.wave;
            // flashing is derived from the restored time rather than saved, and flashUpdated
            // starts cleared.
            flashing = elapsed <= timeLimit;
            flashUpdated = false;
            bonusTime = backdrop.enemyCount;
            score = backdrop.bossHp;
            nextBonusScore = backdrop.shakeTime;
            moveCount = backdrop.fadeAlpha;
            extraCount = backdrop.pauseTime;
            bonus = backdrop.cursorX;
            displayedScore = backdrop.cursorY;
            boxesPlaced = backdrop.selected;
            misses = backdrop.hover;
            remainingTime = backdrop.menuIndex;
            stepCount = backdrop.lastKey;
            undoMarkerSaved = backdrop.touchX;
            dropCount = backdrop.touchY;
            multiplier = backdrop.dragDist;
            hintsEnabled = backdrop.paused;
            currentLevel = backdrop.gravity;
            menuIndex = backdrop.friction;
            autoMarkEnabled = backdrop.won;
            lastEventTime = backdrop.bgOffset;
            initialTimeRemaining = backdrop.fogLevel;
            hintsDisabled = backdrop.lightRadius;
            badgeFlags = backdrop.minimap;
            keysHeld = backdrop.hits;
            animFlags = backdrop.misses;
            animFrame = backdrop.animFrame;
            animationRow = backdrop.bonus;
            animationCol = backdrop.timeLeft;

            // Forces a mode change and a full redraw after restoring.
            modeChanged = true;
            needsRedraw = true;   
        }
    }
    
// ---------------------------------------------------------------------------
    
    private void startOrResume()
    {
        if (autoAdvance)
        {
            // Resume a saved game
            restoreFromBackdrop();
        }
        else
        {
            // Start a new game
            screenMode = 10;
            frameCounter = 0;
            modeIndex = 0;
            menuIndex = 3;
            score = 0;
            nextBonusScore = 0;
            stepCount = 0;
            multiplier = 1;
            moveCount = 0;
            extraCount = 0;
            // Four slots, matching slotIndex 0..3.
            slotCounts = new int[4];
            
            for (int i = 0; i < 55; i++)
            {
                revealed[i] = false;
            }
            // After a new game starts, autoAdvance is true, so later calls go through
            // restoreFromBackdrop.
            autoAdvance = true;
        }
    }
    
    /**  Copies an int[] or int[][] */
    private Object deepCopy (Object original)
    {
        Object result = null;

        // null gives null. Anything that is not int[] is taken as int[][], so other types throw
        // ClassCastException. Rows are copied one by one, which keeps a jagged shape and null
        // rows.
        if (original != null)
        {
            if (original instanceof int[])
            {      
                int len = ((int[]) original).length;
                int[] s = new int[len];
                System.arraycopy((int[]) original, 0, s, 0, len);
                result = s;
            }
            else
            {
                int[][] array = (int[][]) original;
                int[][] copy = new int[array.length][];
                int len = array.length;
                for (int i = 0; i < len; i++)
                {
                    copy[i] = (int[]) deepCopy(array[i]);
                }
                result = copy;
            }
        }
        return result;
    }    
    
// ---------------------------------------------------------------------------

    private boolean[] copyBooleans(boolean[] array)
    {
        boolean[] copy = null;
        // A null array gives null rather than an empty copy.
        if (array == null)
        {
            copy = null;
        }
        else
        {
            copy = new boolean[array.length];
            System.arraycopy(array, 0, copy, 0, array.length);
        }

        return copy;
    }
}
