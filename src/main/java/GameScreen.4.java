import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
	// cached sizes for frequently used fonts, to avoid the call if possible
	private static final int titleFontHeight = GameScreen.titleFont.getHeight();
	private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static final int boldFontHeight	= boldFont.getHeight();
	private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int smallFontHeight = smallFont.getHeight();
	private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE); 
	private static final int largeFontHeight = largeFont.getHeight();
	private static final int bodyFontHeight = GameScreen.bodyFont.getHeight();
	private static final int subtitleFontHeight = GameScreen.subtitleFont.getHeight();
	
	public static Thread gameThread;
	public boolean dirty = false;
	
	// object to play sound
	private static final SoundManager soundPlayer = new SoundManager();
	
	private boolean isMenuLoaded = false;
	private boolean playMusicTimeout;
	
	// frames remaining before the music starts
	private int timeToResetDemo;
	
	private int screenMode = 39;
	
	// index of the mode drawn in the previous frame
	private int lastScreenMode = -1;
	
	// used to detect change of screen mode from executing thread
	private boolean modeChanged = false;
	
	// current scroll offset for scrolling text
	private int scrollOffset; 
	
	private Image tileImage;
	private Image boardImage;
	private Image effectImage;

    private int menuAnimStage;

    public boolean needsRedraw;
    
	private static String[] messages;
	
	// lowest gap in each column; the tiles above it fall during a drop
	private static int[] columnTops;
	// per cell, bit set of the directions in which a move would make a match
	private static int[][] hintMarks;
	// per cell, current frame of the effect animation, or -1
	private static int[][] cellAnimFrames;
	
	// last step reached while drawing, reported on errors
	private int drawStep = 0;
	
	private static int[][] cellLevels;
	private int[][] board;
	private int[][] frameGrid;
	private int[] dropPieceImages;
	private int boardWidth;
	private int boardHeight;
	private int boardOffsetX;
	private int boardOffsetY;
	private int[] columnBaseTiles;
	private int[] columnStackCounts;
	private int[][] pieceTargetPixels;
	private int[] pieceSizes;
	private int frameCounter;
	private int swapX1;
	private int swapY1;
	private int swapX2;
	private int swapY2;
	private int state;
	private int lastMatchTime;
	private int idleTime;
	private int animationSteps;
	private boolean hintBlocked;
	private boolean autoMarkEnabled;
	private int currentTime;
	private int lastInputTime;
	private int hintCount;
	private int animStep;
	private int menuAnimCounter;
	private int soundMode = 0;
	private int volumeLevel = 1;
	
	private int drawClearAnimation(int offsetY, final Graphics g)
	{
		// illustration of chain being cleared
		if (menuAnimCounter == -1)
		{
			menuAnimCounter = 0;
		}
		else
		{
			final int offsetX = 80;
			for (int row = 0; row < 3; ++row)
			{
				final int y = offsetY + 20 * row;
				for (int col = 0; col < 4; ++col)
				{
					g.drawRegion(tileImage, 0, 20, 20, 20, 0,
							offsetX + 20 * col, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int row = 0; row < 3; ++row)
			{
				final int y = offsetY + 20 * row;
				for (int col = 0; col < 4; ++col)
				{
					int offsetI = 0;
					int offsetJ = 0;
					// Odd rows are shifted by one so that neighbouring tiles differ.
					int i = col + (row & 1);
					int j = -1;
					

					if (menuAnimCounter < 5)
					{
						if ((row == 2) && col < 3)
						{
							i =  0;
						}
						else if ((row == 1) && (col == 1))
						{
							i = 10;
						}
					}
					else if (col < 3)
					{
						// remove gem above and play collapse animation
						i = col + (row - 1);
						if( i < 0 )
							i = 2;
						// The tiles slide down 2 px per frame, from -20 at counter 5 to 0 at
						// counter 15. At counter 10 the offset is -10.
						offsetJ	= -(20 - ((menuAnimCounter - 5) << 1));
						if( offsetJ > 0 )
							offsetJ = 0;
						if( row == 2 )
						{
							j = (menuAnimCounter - 5) << 1;
							if( col == 1 )
							{
								i = menuAnimCounter < 15 ? 10 : -1;
								if( i == -1 )
								{
									j = (menuAnimCounter - 15) << 1;
								}
							}
						}
					}
					final int x = offsetX + 20 * col;
					// Effect frames 0..11 cover counters 5..10, and 15..20 for the middle cell.
					if( j >= 0 && j <= 11 )
					{
						g.drawRegion(effectImage, j * 20, y, 20, 20, 
								0, x, y, Graphics.TOP | Graphics.LEFT);
					}
					if( i >= 0 )
					{
						final int gx = x + offsetI;
						int gy = y + offsetJ;
						int sy = 0;
						final int w = 20;
						int h = 20;
						// The top part that would fall above offsetY is cut from the source. At gy
						// = offsetY - 10 this gives h = 10 and sy = 10, which draws the lower half
						// of the tile.
						if( gy < offsetY )
						{
							h = gy + 20 - offsetY;
							if( h < 0 ) h = 0;
							gy = offsetY;
							sy = 20 - h;
						}
						if( i == 10 )
						{
							final int pw = pieceSizes[0];
							final int ph = pieceSizes[1];
							g.setClip(gx, gy, w, h);
							g.drawRGB(pieceTargetPixels[0], 0, pw, 
									gx - ((pw - 20) >> 1), gy - ((ph - 20) >> 1), pw, ph, true);
							g.setClip(0, 0, 240, 320);
						}
						else
						{
							g.drawRegion(tileImage, i * 20, sy, w, h, 0,
									gx, gy, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}			
			if( menuAnimCounter >= 15 )
			{
				final int step = menuAnimCounter - 15;
				final int w = pieceSizes[0];
				final int h = pieceSizes[1];
				
				// The freed piece flies left 4 px and up 1 px per frame. It is drawn only while it
				// is still on screen.
				final int x = offsetX + 20 - (step << 2) - ((w - 20) >> 1);
				final int y = offsetY + 40 - step - ((h - 20) >> 1);
				if( x > 0 && y > 0 )
				{
					g.drawRGB(pieceTargetPixels[0], 0, w, x, y, w, h, true);
				}
			}
			++menuAnimCounter;
			// The animation loops every 60 frames.
			if (menuAnimCounter >= 60)
			{
				menuAnimCounter = -1;
			}
		}
		// The height is fixed at 80 whatever was drawn, and the caller adds it to offsetY.
		return 80;
	}
		
	private void drawMenuPanel(final Graphics g, final boolean redraw)
	{
		// modes 33..36 show the pages of modes 26..29
		final boolean isTutorial = (screenMode >= 33) && (screenMode <= 36);

		updateDrawEffect(isTutorial);
		final int page = screenMode - (isTutorial ? 7 : 0);
		drawTitleScreen(g);
		
		int offsetY = 60;
		int msgIdx = 0;
		if( page == 26 )
		{
			offsetY += drawTileBoard(offsetY, g);
			msgIdx = 198;
		}
		if( page == 27 )
		{
			offsetY += drawTileBoardAnimated(offsetY, g);
			msgIdx = 199;
		}
		if( page == 28 )
		{
			offsetY += drawClearAnimation(offsetY, g);
			msgIdx = 200;
		}
		if( page == 29 )
		{
			offsetY += drawSlotFrame(offsetY, g);
			msgIdx = 201;
		}
		if( scrollOffset == -9999 )
		{
			// start the text just below the visible area
			dirty = true;
			// The text top is placed at offsetY - scrollOffset = 242, which is 8 px above the clip
			// bottom at 250. For offsetY 140 the offset is -102.
			scrollOffset = -(250 - offsetY - 8);
		}
		g.setClip(47, offsetY, 145, 250 - offsetY);
		final int textBottom = drawTextBlock(g, messages, 
				msgIdx, 
				1, 120, 145, offsetY - scrollOffset, 
				0x7F7F0F, 
				false, 
				0x3F3F07, 
				false, false);
		// The text moves up 2 px per frame.
		scrollOffset += 2;
		// A bottom above offsetY means the text is fully above the clip.
		if( textBottom < offsetY )
		{
			// text has scrolled out, start again
			scrollOffset = -9999;
		}
		g.setClip(0, 0, 240, 320);
		if( isTutorial )
		{
			drawMessageLine(g, false, 0, false, 5);
		}
		else
		{
			drawMessageLine(g, false, 0, false, 4);
		}
	}
	
	public synchronized void doDraw(final Graphics g, final int x, final int y)
	{
		try
		{
			final boolean forceLayout = lastScreenMode != this.screenMode | modeChanged;
			modeChanged = false; 
			final boolean firstRun = !forceLayout && menuAnimStage < 0;
			
			// The non-short-circuit | makes sure processInput runs on every frame, including
			// frames where the layout is already forced. With || the input would be skipped on
			// those frames.
			final boolean layoutChanged = forceLayout | processInput(x, y);
			
			// The mode is saved before loadScreen runs. If loading switches the mode, the next
			// frame sees a mismatch and loads again. If an exception occurs, lastScreenMode is not
			// updated, so the next frame also forces a reload.
			final int savedState = this.screenMode;
			if( layoutChanged )
			{
				unloadScreen();
			}
			final boolean redraw = layoutChanged | needsRedraw;
			needsRedraw = false;
			if( layoutChanged )
			{
				loadScreen();
			}
			
			menuAnimStage--;
			switch( this.screenMode )
			{
			case 2:
			case 3:
				paintSplash(g, redraw);
				break;
			case 5:
			case 6:
			case 7:
			case 22:
			case 24:
			case 25:
			case 31:
			case 32:
			case 39:
			case 40:
			case 41:
				paintMenu(g, redraw, layoutChanged);
				break;
			case 8:
			case 9:
			case 15:
			case 16:
			case 42:
			case 43:
			case 44:
				paintTransition(g, redraw);
				break;
			case 10:
				paintTitle(g, redraw);
				break;
			case 11:
				paintMap(g, redraw);
				break;
			case 12:
			case 37:
				drawGameScreen(g, redraw);
				break;
			case 13:
			case 14:
			case 30:
				drawLevelSelect(g, redraw);
				break;
			case 17:
				SoundManager.update();
				paintMenu(g, redraw, layoutChanged);
				break;
			case 21:
				drawBestScores(g, redraw);
				break;
			case 23:
				drawModeMenu(g, redraw);
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 33:
			case 34:
			case 35:
			case 36:
				drawMenuPanel(g, redraw);
				break;
			case 38:
				drawOptionsScreen(g, redraw);
				break;
			default:
				break;
			}
			if( (this.screenMode == 11 || 
				this.screenMode == 8 || 
				this.screenMode == 9 || 
				this.screenMode == 15 || 
				this.screenMode == 16 || 
				this.screenMode == 33 || 
				this.screenMode == 42 || 
				this.screenMode == 43 || 
				this.screenMode == 44 || 
				this.screenMode == 34 || 
				this.screenMode == 35 || 
				this.screenMode == 36) && soundMode == 0 )
			{
				// frameCounter % 3 cycles through sounds 5, 6 and 7.
				soundPlayer.playSound(5 + frameCounter % 3, false);
			}
			lastScreenMode = savedState;		
		}
		catch( Exception e )
		{
			System.out.println("doDraw e: " + e.getClass().getName());
            e.printStackTrace();
            showError(e.getClass().getName(), "doDraw/" + drawStep);
		}
		// see if delay has expired for playing music
		if( playMusicTimeout && timeToResetDemo-- <= 0 )
		{
			playMusicTimeout = false;
			if (isMenuLoaded && soundMode != 2)
			{
				SoundManager.playMusic(5, true, (volumeLevel + 1) * 33);
			}
		}
	}

	// draws the frame around the open cells of the board
	private void drawGridFrame(final Graphics g, final int x, final int y)
	{
		final int startX = x + boardOffsetX - 20;
		int posY = y + boardOffsetY - 20;
		int emptyMask = 0;
		// frameGrid has a one-cell ring around the board, which is why drawing starts 20 px above
		// and to the left.
		for (int row = 0; row < boardHeight + 2; ++row)
		{
			int posX = startX;
			for (int col = 0; col < boardWidth + 2; ++col)
			{
				// 3x3 neighbourhood of the cell, one bit per cell
				final int cell = frameGrid[col][row];
				final boolean topLeft = 0 != (cell & 1);
				final boolean top = 0 != (cell & 2);
				final boolean topRight = 0 != (cell & 4);
				final boolean left = 0 != (cell & 8);
				final boolean center = 0 != (cell & 0x10);
				final boolean right = 0 != (cell & 0x20);
				final boolean bottomLeft = 0 != (cell & 0x40);
				final boolean bottom = 0 != (cell & 0x80);
				final boolean bottomRight = 0 != (cell & 0x100);
				if (!center)
				{
					g.setColor(0xFFFF00);
					// A 3 px corner square is drawn where both adjacent edges agree but the
					// diagonal differs.
					if (top == left && topLeft != top)
					{
						g.fillRect(posX, posY, 3, 3);
					}
					if (top == right && topRight != top)
					{
						g.fillRect(posX + 17, posY, 3, 3);
					}
					if (right == bottom && right != bottomRight)
					{
						g.fillRect(posX + 17, posY + 17, 3, 3);
					}
					if (left == bottom && left != bottomLeft)
					{
						g.fillRect(posX, posY + 17, 3, 3);
					}
					g.setColor(0xFFBF00);
					if (top)
					{
						g.fillRect(posX, posY, 20, 3);
					}
					if (bottom)
					{
						g.fillRect(posX, posY + 17, 20, 3);
					}
					if (left)
					{
						g.fillRect(posX, posY, 3, 20);
					}
					if (right)
					{
						g.fillRect(posX + 17, posY, 3, 20);
					}
					// A 1 px lighter line is drawn over each 3 px edge band.
					g.setColor(0xFFDF00);
					if (top)
					{
						g.fillRect(posX, posY + 1, 20, 1);
					}
					if (bottom)
					{
						g.fillRect(posX, posY + 17, 20, 1);
					}
					if (left)
					{
						g.fillRect(posX + 1, posY, 1, 20);
					}
					if (right)
					{
						g.fillRect(posX + 17 + 1, posY, 1, 20);
					}
				}
				else
				{
					emptyMask |= 1 << col;
				}
				posX += 20;
			}
			posY += 20;
		}
		g.setClip(0, 0, 240, 320);
	}

	// for each column, finds the lowest gap; the tiles above it fall during a drop
	private void updateColumnTops(final boolean force)
	{
		for (int col = 0; col < boardWidth; ++col)
		{
			columnTops[col] = -1;
			for (int row = boardHeight - 1; row >= 0; --row)
			{
				// Type 2048 marks a gap. The scan runs from the bottom up, so the lowest gap wins,
				// and the result is -1 when the column has none.
				if ((board[col][row] & 0xff00) == 2048)
				{
					columnTops[col] = row;
					break;
				}
			}
		}
		// The marks are cleared here so that drawBoard can rebuild them during the same frame.
		if (autoMarkEnabled)
		{
			for (int col = 0; col < boardWidth; ++col)
			{
				for (int row = 0; row < boardHeight; ++row)
				{
					hintMarks[col][row] = 0;
				}
			}
		}
	}	
 
	// draws the hint frames once the player has been idle long enough
	private void drawHighlights(final Graphics g, final int x, final int y)
	{
		// && binds tighter than ||. Hints show in state 0 when both times are more than 12000 past
		// the last match, or when hints are not blocked and idle time is over 12000.
		if (state == 0 && (currentTime - lastMatchTime > 12000 && lastInputTime - lastMatchTime > 12000 || !hintBlocked && idleTime > 12000))
		{
			final int step = this.animStep;
			g.setColor(0xFFFFFF);
			for (int row = 0; row < boardHeight; ++row)
			{
				final int cellY = y + boardOffsetY + row * 20;
				for (int col = 0; col < boardWidth; ++col)
				{
					final int marks = hintMarks[col][row];
					for (int dir = 1; dir <= 8; dir <<= 1)
					{
						if ((dir & marks) != 0)
						{
							final int cellX = x + boardOffsetX + col * 20;
							int otherCol = col;
							int otherRow = row;
							switch (dir)
							{
								case 1:
									otherCol--;
									break;
								case 2:
									otherCol++;
									break;
								case 4:
									otherRow--;
									break;
								case 8:
									otherRow++;
									break;
								default:
									break;
							}
							int rectX;
							int rectW;
							int rectY;
							int rectH;
							if (col == otherCol)
							{
								rectX = cellX;
								rectW = 19;
								// At step 0 the frame spans both cells, 39 px high, and it shrinks
								// by 2 px per step. At step 5 it is at +5 with height 29.
								rectY = (row < otherRow ? cellY : cellY - 20) + step;
								rectH = ((20 - step) << 1) - 1;
							}
							else
							{
								rectY = cellY;
								rectH = 19;
								rectX = (col < otherCol ? cellX : cellX - 20) + step;
								rectW = ((20 - step) << 1) - 1;
							}
							// Past step 20 the size goes negative and is flipped. At step 25,
							// rectH -11 becomes an 11 px rect starting 10 px higher.
							if (rectW < 0)
							{
								rectX += rectW + 1;
								rectW = -rectW;
							}
							if (rectH < 0)
							{
								rectY += rectH + 1;
								rectH = -rectH;
							}
							g.drawRect(rectX, rectY, rectW, rectH);
						}
					}
				}
			}
		}
	}
	
	private boolean drawBoard(final Graphics g, final int x, final int y, final boolean forceLayout)
	{
		drawStep = 1;
        final boolean markHints = true;
        updateColumnTops(markHints);
		// posX and posY point to various "top left" coordinates of the board
		int posX = x + boardOffsetX, posY = y + boardOffsetY;
		final int startX = posX;
		// counter to keep track of which tile we are on
		int tileCounter = 0, tileCounterLimit = 0;
		if( state == 15 )
		{
			// In state 15 only the first tiles, counted column by column, are drawn, so the board
			// fills in over 30 steps. The shifts are 16.16 fixed point: an 8x8 board at animStep
			// 15 gives (960 << 16) / 30 >> 16 = 32 tiles. The product width*height*animStep must
			// stay below 32768 or the shift leaves the int range.
			tileCounterLimit = (boardWidth * boardHeight * animStep << 16) / 30 >> 16;
		}
		// Special backgrounds are hidden while tiles swap, drop or shake, and in state 15.
		final boolean showSpecials = state != 2 && state != 3 && state != 4 && state != 17 && state != 15;
		/////////////
		// this code segment draws the background of the cells
		//////////
		drawStep = 2;
		drawStep = 3;
		int cellX = posX;
		for (int col = 0; col < boardWidth; ++col)
		{
			drawStep = 4;
			int cellY = posY;
			for (int row = 0; row < boardHeight; ++row)
			{
				drawStep = 5;
				final int val = board[col][row];
				final int type = val & 0xff00;
				final int tile = val & 0xff;
				// Type 256 cells never get a background. Type 512 cells get one only in state 15.
				if (type != 256 && (type != 512 || state == 15))
				{
					drawStep = 6;
					final int frame = cellAnimFrames[col][row];
					if (frame < 0)
					{
						drawStep = 7;
						if (showSpecials && type == 1280)
							g.drawRegion(boardImage, tile * 20, 0, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
						else
							g.drawRegion(boardImage, 0, 20, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						drawStep = 8;
						// The row of the effect strip is chosen per cell by cellLevels.
						g.drawRegion(effectImage, frame * 20, cellLevels[col][row] * 20, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
						if( showSpecials && type == 1280 )
							g.drawRegion(tileImage, tile * 20, 0, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
					}
				}
				cellY += 20;
			}
			cellX += 20;
		}
		drawStep = 15;
		
		drawStep = 21;
		//////////
		// this code segment draws the game tiles
		/////////
		posX = x + boardOffsetX;
		posY = y + boardOffsetY;		
		tileCounter = 0;
		hintCount = autoMarkEnabled ? 0 : -1;
		g.setClip(0, 0, 240, 320);
		drawStep = 22;
		for (int col = 0; col < boardWidth; ++col)
		{
			int cellY = posY;
			for (int row = 0; row < boardHeight; ++row)
			{
				int drawOffsetX = 0;
				int drawOffsetY = 0;
				switch( state )
				{
					case 2:
					case 3:
						if( col == swapX2 && row == swapY2 )
						{
							// Fixed point over 4 steps, where a full step is 20 px. With a
							// difference of 1 and animStep 2, (65536 / 4) * 2 * 20 >> 16 = 10 px.
							// Each of the two tiles moves toward the other's cell.
							drawOffsetX = ((swapX1 - swapX2) << 16) / 4 * animStep * 20 >> 16; 
							drawOffsetY = ((swapY1 - swapY2) << 16) / 4 * animStep * 20 >> 16;
						}
						if( col == swapX1 && row == swapY1 )
						{
							drawOffsetX = ((swapX2 - swapX1) << 16) / 4 * animStep * 20 >> 16;
							drawOffsetY = ((swapY2 - swapY1) << 16) / 4 * animStep * 20 >> 16;
						}
						break;
					case 4:
						if( row < columnTops[col] )
						{
							if( animStep < 0 )
								drawOffsetY = 0;
							else
								drawOffsetY = 65536 / animationSteps * animStep * 20 >> 16;
						}
						break;
					// The offsets are random in -1..1 each frame.
					case 17:
						// shake the tiles
						drawOffsetX = randomInt(3) - 1;
						drawOffsetY	= randomInt(3) - 1;
						break;
					default:
						break;
				}
				++tileCounter;
				if( state != 15 || tileCounter < tileCounterLimit )
				{
					final int trueValue = board[col][row];
					final int val = trueValue & 0xff;
					final int kind = (trueValue & 0xff00) >> 8;
					if( autoMarkEnabled && kind == 5 )
					{
						// look for a match the tile would make when moved in each direction
						for (int dir = 0; dir < 4; ++dir)
						{
							int dx = 0;
							int dy = 0;
							switch (dir)
							{
								case 0:
									dx = -1;
									break;
								case 1:
									dx = 1;
									break;
								case 2:
									dy = -1;
									break;
								case 3:
									dy = 1;
									break;
								default:
									break;
							}
							final int nx = col + dx;
							final int ny = row + dy;
							int neighbourType;
							// Short-circuiting means neighbourType is read only for a cell inside
							// the board. A move is considered only into the edge or onto a cell of
							// type 1280, 768 or 1024.
							if (nx < 0 || nx >= boardWidth || ny < 0 || ny >= boardHeight || (neighbourType = board[nx][ny] & 0xff00) == 1280
									|| neighbourType == 768 || neighbourType == 1024)
							{
								boolean marked = false;
								if (ny >= 0 && ny < boardHeight)
								{
									// The check skips the side the tile came from, because that
									// cell would be the tile's own old position. The bit set is 1
									// << dir, which matches the bits 1, 2, 4 and 8 read back in
									// drawHighlights.
									if (dx != 1 && nx >= 2 && isMatchingTile(nx - 1, ny, val) && isMatchingTile(nx - 2, ny, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dx != -1 && nx <= boardWidth - 3 && isMatchingTile(nx + 1, ny, val) && isMatchingTile(nx + 2, ny, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dx == 0 && nx >= 1 && nx <= boardWidth - 3 && isMatchingTile(nx + 1, ny, val)
											&& isMatchingTile(nx - 1, ny, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
								}
								if (nx >= 0 && nx < boardWidth)
								{
									if (dy != 1 && ny >= 2 && isMatchingTile(nx, ny - 1, val) && isMatchingTile(nx, ny - 2, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dy != -1 && ny <= boardHeight - 3 && isMatchingTile(nx, ny + 1, val) && isMatchingTile(nx, ny + 2, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dy == 0 && ny >= 1 && ny <= boardHeight - 3 && isMatchingTile(nx, ny + 1, val)
											&& isMatchingTile(nx, ny - 1, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
								}
								if (marked)
								{
									// This counts tiles that have at least one move, not moves. It
									// stays -1 when auto marking is off.
									hintCount++;
								}
							}
						}
					}
					drawStep = 23;
					drawStep = 24;
					switch( kind ) 
					{
					case 2:
						drawStep = 27;
						g.drawRegion(tileImage, 20, 20, 20, 20, 0, posX, cellY, Graphics.TOP | Graphics.LEFT); 
						break;
					case 3:
					{	
						drawStep = 29;
						int index = 0;
						final int count = dropPieceImages.length;
						for( int i = 0; i < count; ++i )
						{
							// If the value is not found, image 0 is used.
							if( dropPieceImages[i] == val )
							{
								index = i;
								break;
							}
						}
						final int w = pieceSizes[index * 2];
						final int h = pieceSizes[index * 2 + 1];
						g.setClip(posX + drawOffsetX, cellY + drawOffsetY, 20, 20);
						// The image is centred on the cell and clipped to it. A 28 px wide image
						// starts 4 px to the left.
						g.drawRGB(pieceTargetPixels[index], 0, w, posX + drawOffsetX - ((w - 20) >> 1), 
								cellY + drawOffsetY - ((h - 20) >> 1), w, h, true);
						g.setClip(0, 0, 240, 320);
						break;
					}
					case 4:
						drawStep = 28;
						if( val < 8 )
	            			g.drawRegion(tileImage, (val + 3) * 20, 20, 20, 20, 0, posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);	
						else
	            			g.drawRegion(tileImage, 200, 0, 20, 20, 0, posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);
						break; 
					case 5:
	            	{
						drawStep = 25;
						// A still tile with no effect running is taken from boardImage. Moving or
						// animating tiles come from tileImage.
						final Image img = drawOffsetX == 0 && drawOffsetY == 0 ? boardImage : tileImage;
						g.drawRegion(cellAnimFrames[col][row] == -1 ? img : tileImage, val * 20, 0, 20, 20, 0,
								posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);
						break;
	            	}
					case 6:
					case 7:
						drawStep = 26;
	            		g.drawRegion(tileImage, val * 20, 0, 20, 20, 0, posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);
	            		g.drawRegion(tileImage, (kind == 6 ? 2 : 3) * 20, 20, 20, 20, 0, 
	            				posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);	
						break;
					default:
						break;
					}
					drawStep = 30;
				}
				cellY += 20;
			}
			drawStep = 31;
			// The column's base tile is drawn at the top of its stack and moves down with the same
			// offset as the falling tiles.
			if( state == 4 && columnTops[col] != -1 )
			{
				drawStep = 32;
				final int realY = posY + (columnStackCounts[col] - 1) * 20;
				final int stepSize = 65536 / animationSteps;
				final int step = animStep < 0 ? 0 : animStep;
				g.drawRegion(tileImage, columnBaseTiles[col] * 20, 0, 20, 20, 0, posX, 
						realY + (stepSize * step * 20 >> 16), Graphics.TOP | Graphics.LEFT);
			}
			posX += 20;
		}
		drawStep = 33;
		g.setClip(0, 0, 240, 320);
		// advance the effect animations
		for (int col = 0; col < boardWidth; ++col)
		{
			for (int row = 0; row < boardHeight; ++row)
			{
				final int frame = cellAnimFrames[col][row];
				if( frame != -1 )
				{
					// Frames 0..11 fill the effect strip. After frame 11 the cell returns to -1,
					// meaning no effect.
					cellAnimFrames[col][row] = frame == 11 ? -1 : frame + 1;
				}
			}
		}
		drawStep = 34;
		drawStep = 35;
		if( autoMarkEnabled )
		{
			drawHighlights(g, x, y);
		}
		drawState(g, x, y, markHints);
		drawStep = 0;
		
		return false;
	}
}
