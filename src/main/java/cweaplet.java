/*
 * Runs an interactive crossword in an applet. init reads settings from a params.ini file beside
 * the code, or from applet parameters, and lays out the buttons and panels. loadPuzzle then reads
 * a binary puzzle file into the answer grid lat, the per-cell layout codes in mode, the clue
 * numbering and the clue text. The mouse and key handlers never draw; they only set target cursor
 * fields and request flags. paint acts on those flags, moves the cursor, checks the player's
 * entries in sol against lat, runs the timer, and calls repaint again every 10 ms while the applet
 * is active. Word walking is shared through the transient cursor tX, tY, tDir and tCnt, which
 * TransientStep advances and cellSignature tests.
 */
import java.applet.Applet;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * All game state lives in fields shared by the event handlers and paint. A handler records what
 * changed, and the next paint pass draws it and clears the request.
 */
public class cweaplet extends Applet
  {
    // Alternative encodings of accented letters accepted as matching the solution.....

    private char lu1[] =
       { 0xC4,0xC5,0xC7,0xC9,0xD1,0xD6,0,0xE1,0xE0,0xE2,0xE4,0xE3,0xE5,0xE7,0xE9,0xE8,
         0xEA,0xEB,0xED,0xEC,0xEE,0xEF,0xF1,0xF3,0xF2,0xF4,0xF6,0xF5,0xFA,0xF9,0xFB,0xFC,
         0,0,0,0,0,0,0,0xDF,0,0,0,0,0,0,0xC6,0xD8,
         0,0,0,0,0,0,0,0,0,0,0,0,0,0,0xE6,0xF8,
         0xCB,0xE7,0xE5,0xCC,0x80,0x81,0xAE,0x82,0xE9,0x83,0xE6,0xC0,0xC3,0xEA,0xEB,0xEC,
         0,0x84,0xF1,0xEE,0xEF,0xCD,0x85,0,0xAF,0xF4,0xF2,0xF3,0x86,0,0,0xA7,
         0x88,0x87,0x89,0x8B,0x8A,0xC2,0xCA,0xC1,0xCB,0xC8,0xCD,0xCE,0xCF,0xCC,0xD3,0xD4,
         0,0xD2,0xDA,0xDB,0xD9,0x9B,0xDC,0xD6,0xBF,0x9D,0x9C,0x9E,0x9F,0,0,0xD8 },

                 lu2[] =
       { 0xC4,0xC5,0xC7,0xC9,0xD1,0xD6,0,0xE1,0xE0,0xE2,0xE4,0xE3,0xE5,0xE7,0xE9,0xE8,
         0xEA,0xEB,0xED,0xEC,0xEE,0xEF,0xF1,0xF3,0xF2,0xF4,0xF6,0xF5,0xFA,0xF9,0xFB,0xFC,
         0,0,0,0,0,0,0,0xDF,0,0,0,0,0,0,0xC6,0xD8,
         0,0,0,0,0,0,0,0,0,0,0,0,0,0,0xE6,0xF8,
         0xCB,0xE7,0xE5,0xCC,0x80,0x81,0xAE,0x82,0xE9,0x83,0xE6,0xE8,0xED,0xD5,0xEB,0xEC,
         0,0x84,0xF1,0xEE,0xEF,0xCD,0xF7,0,0xFF,0xF4,0xF2,0xF3,0x86,0,0,0xA7,
         0x88,0x87,0x89,0x8B,0x8A,0x8C,0xBE,0x8D,0x8F,0x8E,0x90,0x91,0x93,0x92,0x94,0x95,
         0,0x96,0x98,0x97,0x99,0x9B,0x9A,0xD6,0xBF,0x9D,0x9C,0x9E,0x9F,0,0,0xD8 },

                 tControl[] =
       { 0x10,0x0F,0x0F,0x19,0x16,0x1F,0x06,0x09,0x2A,0x6C,0x63,0x25,0,0,0,0 };

    /**
     * The direction bits match the values used in curDir, newDir and tDir: 1 right, 2 down, 4 up,
     * 8 left. A test with &9 therefore means across, and a test with &6 means down.
     */
    byte MODE_DOWN=2,
         MODE_UP=4,
         MODE_RIGHT=1,
         MODE_LEFT=8,
         MODE_LETTER=16,
         MODE_CHDIR=32,
         MODE_CHSNS=64;

    /**
     * Transient walk cursor. Before calling TransientStep, a caller must set tX, tY and tDir, and
     * set tCnt to tControl for the start cell. highlightWord, handleKey and loadPuzzle all reuse
     * these fields, so one walk must finish before another begins.
     */
    byte tCnt,
         tX,
         tY,
         tDir;

    /**
     * Maps 1, 2, 4 and 8 to 1, 2, 2 and 1. Any direction becomes the forward direction on its own
     * axis.
     */
    char RevDir[] = { 0,1,2,0,2,0,0,0,1 };

    /**
     * Reverses a direction: 1 becomes 8, 2 becomes 4, 4 becomes 2 and 8 becomes 1. Backspace uses
     * it to walk backward and then to restore the forward direction.
     */
    char RevDirBS[] = { 0,8,4,0,2,0,0,0,1 };

    /**
     * Step sizes for the scrambled cell order in the puzzle file, selected by the header byte
     * scramble. Index 0 steps by 1, which gives plain row order.
     */
    private char Prime[] =
       {1,53,59,61,67,71,73,79,83,89,97,101,103,107,109,113};

    /**
     * startSecs is the millisecond time the puzzle was loaded. prevSecs is the last whole second
     * drawn, so the clock is redrawn only when the second changes.
     */
    private long startSecs, prevSecs;

    /**
     * reDraw means the whole applet is being repainted. hideError and hideHelp are one-shot
     * requests to restore the grid. upDate and upDate2 move the cursor and then run the solved
     * check on the following pass. upDateA and upDateD redraw one clue panel.
     */
    private boolean drawBorder  = false, reDraw      = false,
                    hideError   = false, hideHelp    = false,
                    forceRedraw = false, active      = false,
                    upDate      = false, upDate2     = false,
                    upDateA     = false, upDateD     = false,
                    paramID     = false, shadowBox   = true,
                    include     = false;

    /**
     * The panel counters use 0 for off, 1 for needs drawing, and 2 for drawn, in which state they
     * are drawn again only on a full repaint. puzzleSolved uses 0 to 4; an odd value means its
     * panel must be drawn.
     */
    private int     showHelp=0,     showError=0,    noPeek=0,
                    noError=0,      showNotes=0,    showBanner=0,
                    puzzleSolved=0;

    /**
     * The last contest code shown. It is compared on every pass so the panel is redrawn only when
     * the code changes.
     */
    private long    validateSolve;

    /**
     * Clue index of the across (horiz) and down (vert) word through each cell. The value 500 means
     * the cell has no word in that direction.
     */
    private int     horiz[][], vert[][];

    /**
     * cellID holds the number printed in a cell's corner, or 0 for none. noCheat and noScore come
     * from the puzzle header and disable the peek and errors buttons.
     */
    private byte    cellID[][], scramble, noCheat, noScore, newFormat,
                    curDir, newDir;

    /**
     * lat holds the answer letters from the file, mode holds each cell's layout code, and sol
     * holds the player's entries, with ' ' for blank.
     */
    private char    lat[][],
                    mode[][],
                    sol[][];

    /**
     * i is also the loop variable in myMouseMove. It is left holding the hovered button index, or
     * numButtons when no button is hovered.
     */
    private int     i, j;

    /**
     * cell is the pixel size of one square. xOfs and yOfs give the grid origin. xNew, yNew and
     * newDir are targets that paint copies into xCur, yCur and curDir.
     */
    private int     cell=10, xSz=10,    ySz=10,
                    xCur,    yCur,      xNew,  yNew,
                    xOfs,    yOfs,      wide,  high,
                    unregPuzzle;

    /**
     * userUrl is the link under the mouse. It is null or "" when there is none, and mouseUp opens
     * it.
     */
    private String  userUrl, submitURL;

    private int     cursorType;

    private Font    msgFont, bigFont, numFont, myFont, buttonFont, clueFont;

    private Color   myColor, bgColor       = Color.lightGray,
                    borderColor  = Color.black,
                    focusWord, focusCell   = Color.red,
                    focusLetter = Color.yellow,
                    buttonColor  = Color.cyan,
                    buttonTextColor = Color.black,
                    panelLabelColor = Color.orange,
                    cluePanelColor  = Color.lightGray,
                    puzzlePanelColor = Color.lightGray,
                    infoColor, timeColor  = Color.lightGray,
                    graphicPanelColor = Color.lightGray,
                    infoText1 = Color.red, infoText2 = Color.blue;

    /**
     * Buttons are numbered 1 to numButtons-1. buttonActive is the hovered button and lastButton is
     * the one whose indicator was last drawn.
     */
    private int     numButtons = 9, buttonActive = -1,
                    lastButton = -1, aboutMode;

    /**
     * Each row is {x, y, width, height} in pixels. Row n matches the parameter name Loc[n]: 11 is
     * the graphic panel, 12 and 13 are the clue panels, 14 is the puzzle chooser and 15 is the
     * grid. Rows can be overridden in init.
     */
    private int     itemLoc[][] =
    {
           { 0,0,0,0 }, { 5,5,97,22 }, { 105,5,97,22 }, { 205,5,90,22 },
           { 5,34,97,22 }, { 170,34,45,22 }, { 105,34,60,22 },
           { 425,300,80,22 }, { 225,63,70,22 }, { 218,34,37,22 },
           { 255,34,40,22 }, { 5,63,291,85 }, { 5,153,291,85 },
           { 5,243,291,85 }, { 300,7,295,25 }, { 300,35,295,255 }
    };

    /**
     * buttonName[n] is the parameter holding the label of button n.
     */
    String          buttonName[] = { "", "peek", "errors", "morepuzzles", "about", "help", "notes", "helpok", "submit" },
                    Loc[]    = { "", "peekloc", "errorloc", "moreloc",
                                 "aboutloc", "helploc", "notesloc",
                                 "helpokloc", "submitloc", "timelabloc", "timedisploc",
                                 "graphloc", "acrossloc", "downloc",
                                 "choiceloc", "puzzleloc" };

    private Choice puzzleChoice;

    private StringBuffer  buf;
    private StringBuffer  puzzleNotes;
    private StringBuffer  clues[];

    private String includes[];

    private DataInputStream input;

    /**
     * A 300-character scratch area shared by drawCenter and displayStringBuffer. Its contents are
     * only valid until the next call to either.
     */
    private char charArray[];

    /**
     * clueImage is indexed by clue number. myBanner, reward and buttonup use tracker IDs 300, 302
     * and 301, which stay clear of the clue indices 0 to 299.
     */
    private Image  clueImage[], myBanner, reward, buttonup;

    private MediaTracker imageTracker;

    // Check for default parameter value.......

    private String myGetParameter( String param )
      {
        // The params.ini lines are searched first. The first line that contains the name within
        // its first 20 characters wins, so lines that share a prefix depend on their order.
        if ( include )
          {
           for( int n = 0; includes[n] != null; n++)
              if ( includes[n].indexOf(param) > -1 &&
                   includes[n].indexOf(param) < 20 )
                {
                  String param2;
                  // Skips the seven characters of value=" and then drops the last two characters.
                  // For example, `<param name="across" value="ACROSS">` yields ACROSS.
                  param2 = includes[n].substring(includes[n].indexOf("value=")+7);
                  param2 = param2.substring(0,param2.length()-2);
                  return param2;
                }
          }
        // Names starting with '$' can only come from params.ini. Without that file they are always
        // null.
        return ( param.charAt(0) != '$' ) ? getParameter(param) : null; // Don't call getParameter with a reserved '$' parameter name.
      }

    // Check for applet parameter override and return an int value or -1......

    int getIntParam( String ip, int base)
      {
        // A missing or unparsable value stays -1, because parseInt throws NumberFormatException
        // for null as well. A real value of -1 cannot be told apart from a missing one. For
        // example, "FF0000" in base 16 gives 16711680.
        int param = -1;
        try { param = Integer.parseInt( myGetParameter(ip), base); }
        catch (NumberFormatException e) {}
        return param;
      }

    // Loads image from server and waits until ready or an error occurs.....

    Image myGetImage( String imStr, int iID )
      {
        Image im;
        // Blocks until the tracker reports the image loaded or failed. The image is returned
        // either way, and a failed image shows up later when drawImage returns false.
        im = getImage(getCodeBase(), imStr);
        imageTracker.addImage( im, iID );
        try { imageTracker.waitForID(iID); }
        catch (InterruptedException e) {}

        return im;
      }

    public void init()
      {
        int bgColour, bColour;
        String intStr;

        // Grids are held in fixed 20 by 20 arrays, and up to 300 clues are supported.
        lat       = new char[20][20];
        mode      = new char[20][20];
        sol       = new char[20][20];
        horiz     = new int[20][20];
        vert      = new int[20][20];
        cellID    = new byte[20][20];
        clueImage = new Image[300];
        imageTracker = new MediaTracker(this);
        includes = new String[200];
        try {
               URL url = new URL(getCodeBase(), "params.ini");
               input = new DataInputStream(url.openStream());
               // Reads params.ini line by line into includes, which holds up to 200 lines. include
               // becomes true only after end of file is reached. If the file is missing or
               // unreadable, include stays false and every setting comes from applet parameters.
               for (int n=0; ; n++)
                 {
                   includes[n] = input.readLine();
                   if ( includes[n] == null )
                     {
                       input.close();
                       include = true;
                       break;
                     }
                 }
            }
        catch (MalformedURLException e) {}

        catch (IOException e) {}

        Dimension d = size();
        wide = d.width;
        high = d.height;

        myBanner = null;

        intStr = myGetParameter("mybanner");

        // When a banner image is set, showBanner is 1 so the graphic panel shows the banner
        // instead of the notes.
        if ( intStr != null )
          {
            myBanner = myGetImage(intStr, 300);
            showBanner = 1;
          }

        intStr = myGetParameter("thebutton");

        buttonup = null;

        if ( intStr != null )
          {
            buttonup = myGetImage(intStr, 301);
          }

        buf = new StringBuffer(256);
        puzzleNotes = new StringBuffer(256);
        charArray = new char[300];
        clues = new StringBuffer[300];

        for( int n = 0; n < 300; n++ )
          clues[n] = new StringBuffer(64);

        // The default info colour is also the default focus-word colour. The parameters below can
        // replace either one separately.
        myColor = infoColor = new Color(0xF5,0xFB,0xCF);
        focusWord = myColor;

        // Colour parameters are hexadecimal RGB. getIntParam's -1 result keeps the default.
        if ( ( bgColour = getIntParam("bgcolor", 16) ) != -1 )
            bgColor = new Color(bgColour);

        if ( ( bColour = getIntParam("bordercolor", 16) ) != -1 )
            borderColor = new Color(bColour);

        if ( ( bColour = getIntParam("buttoncolor", 16) ) != -1 )
            buttonColor = new Color(bColour);

        if ( ( bColour = getIntParam("buttontext", 16) ) != -1 )
            buttonTextColor = new Color(bColour);

        if ( ( bColour = getIntParam("focusword", 16) ) != -1 )
            focusWord = new Color(bColour);

        if ( ( bColour = getIntParam("focuscell", 16) ) != -1 )
            focusCell = new Color(bColour);

        if ( ( bColour = getIntParam("focusletter", 16) ) != -1 )
            focusLetter = new Color(bColour);

        if ( ( bColour = getIntParam("cluelabel", 16) ) != -1 )
            panelLabelColor = new Color(bColour);

        if ( ( bColour = getIntParam("cluepanel", 16) ) != -1 )
            cluePanelColor = new Color(bColour);

        if ( ( bColour = getIntParam("graphicpanel", 16) ) != -1 )
            graphicPanelColor = new Color(bColour);

        if ( ( bColour = getIntParam("infocolor", 16) ) != -1 )
            infoColor = new Color(bColour);

        if ( ( bColour = getIntParam("infotext1", 16) ) != -1 )
            infoText1 = new Color(bColour);

        if ( ( bColour = getIntParam("infotext2", 16) ) != -1 )
            infoText2 = new Color(bColour);

        if ( ( bColour = getIntParam("puzzlepanel", 16) ) != -1 )
            puzzlePanelColor = new Color(bColour);

        if ( ( bColour = getIntParam("tmcolor", 16) ) != -1 )
            timeColor = new Color(bColour);

        setBackground(Color.lightGray);

        // Show number in top left corner of each relevant cell.......

        intStr = myGetParameter("cellid");
        // Corner numbers are shown unless the parameter is exactly "false". The border and shadow
        // options below are off unless set to something other than "false".
        paramID = intStr == null ? true : !intStr.equals("false");

        // Draw surrounding border........

        intStr = myGetParameter("drawborder");
        drawBorder = intStr == null ? false : !intStr.equals("false");

        // Draw a drop shadow behind the puzzle cells.......

        intStr = myGetParameter("shadowbox");
        shadowBox = intStr == null ? false : !intStr.equals("false");

        aboutMode = getIntParam("$mode", 10); // about button mode

        // Only modes 0, 1 and 2 are accepted. Any other value, including a missing one, becomes 0.
        if ( aboutMode < 0 || aboutMode > 2 )
          aboutMode = 0;

        // Item locations are given as top, left, bottom, right on a 0-999 scale......

        for( int n = 1; n < 16; n++ )
          {
            // The 12-digit value is top, left, bottom, right on a 0 to 999 scale of the applet
            // size, converted to x, y, width and height. For example, "050100200300" on a 600x400
            // applet gives y=20, x=60, bottom 80 and right 180, so the row becomes {60, 20, 120,
            // 60}.
            if ( ( intStr = myGetParameter(Loc[n]) ) != null )
              {
                try {
                      itemLoc[n][1] = scaley( Integer.parseInt( intStr.substring(0,3), 10) );
                      itemLoc[n][0] = scalex( Integer.parseInt( intStr.substring(3,6), 10) );
                      itemLoc[n][3] = scaley( Integer.parseInt( intStr.substring(6,9), 10) );
                      itemLoc[n][2] = scalex( Integer.parseInt( intStr.substring(9,12), 10) );
                    }
                catch (NumberFormatException e) {}
                itemLoc[n][3] -= itemLoc[n][1];
                itemLoc[n][2] -= itemLoc[n][0];
              }
          }

        // Set up choice object (if it has a location)...........

        setLayout(null);

        // The chooser exists only when row 14 has a positive width. The other tests on
        // puzzleChoice use the same condition before touching it.
        if ( itemLoc[14][2] > 0 )
          {
            puzzleChoice = new Choice();
            int n = 1;
            // Items come from title1, title2 and so on until the first missing number. The
            // selected index plus one picks the puzzleN file in loadPuzzle.
            while ( ( intStr = myGetParameter(new StringBuffer("title")
                                 .append(n).toString()) ) != null )
              {
                puzzleChoice.addItem(intStr);
                n++; // Populate Choice object from params
              }
            add(puzzleChoice);
            // The chooser is inset by 10 pixels on each side and centred vertically in its box.
            puzzleChoice.resize(itemLoc[14][2]-20,20);
            puzzleChoice.move(itemLoc[14][0]+10,
                              itemLoc[14][1]+(itemLoc[14][3]-puzzleChoice.size().height)/2);
          }

        int y;

        // Font sizes given as parameters are on the same 0 to 999 height scale. The default is a
        // 45th of the applet width, which is 13 pixels at 600 wide.
        if ( ( y = getIntParam("buttonfontsz", 10) ) == -1 )
          y = wide/45;
        else
          y = scaley(y);

        buttonFont = new Font("SansSerif", Font.PLAIN, y);

        if ( ( y = getIntParam("cluefontsz", 10) ) == -1 )
          y = wide/45;
        else
          y = scaley(y);

        clueFont = new Font("SansSerif", Font.PLAIN, y);

        if ( ( y = getIntParam("msgfontsz", 10) ) == -1 )
          y = wide/45;
        else
          y = scaley(y);

        msgFont = new Font("SansSerif", Font.PLAIN, y);
        bigFont = new Font("SansSerif", Font.BOLD, y);

        // Loads the first or the selected puzzle. This also computes the cell size and grid fonts,
        // so paint must not run grid code before this returns.
        loadPuzzle(false);
      }

    public void drawCharacter(Graphics g, int xx, int yy)
      {
        // Draws the player's entry, not the answer, centred in the square. With corner numbers
        // shown, the baseline sits at 9/10 of the cell to leave room above.
        int cw = g.getFontMetrics().charWidth(sol[yy][xx]);
        g.drawString(sol[yy][xx]+"", xOfs + cell * xx + (cell - cw) / 2,
                                     yOfs + cell * yy + (paramID ?
                                      9 * cell / 10 : (cell
                                       + g.getFontMetrics().getAscent()) / 2 ));

        // The number uses numFont and is drawn after the letter. Callers that reuse the font set
        // myFont again before the next letter.
        if ( cellID[yy][xx] > 0 && paramID )
          {
            g.setFont(numFont);
            g.drawString(cellID[yy][xx]+"", xOfs + cell * xx + 2,
                                            yOfs + cell * yy +
                                            g.getFontMetrics().getAscent());
          }
      }

    /**
     * Squares with a mode above 0 are filled black. Modes 3 to 11 then paint part of the square
     * back in bgCol. With cell=30 the pieces are rectSize 29, the 85% block 25, thirds of 10, and
     * centredWidth 19.
     */
    public void drawOneCell( Graphics g, int cx, int cy, Color bgCol, Color fgCol )
      {
        if ( mode[cy][cx] > 0 )
          {
            g.setColor( Color.black );
            int rectSize = cell - 1;
            g.fillRect( 1 + xOfs + cell * cx, 1 + yOfs + cell * cy, rectSize, rectSize );
            if ( mode[cy][cx] > 2 )
              {
                int modeX0 = 1 + xOfs + cell * cx, modeY0 = 1 + yOfs + cell * cy;
                int mainRectSize = (int)( cell*0.85 );
                int partialRectSize = cell/3, centredWidth = rectSize-partialRectSize;
                g.setColor( bgCol );
                switch( mode[cy][cx] )
                  {
                    case 3:
                        g.fillRect( modeX0, modeY0, mainRectSize, rectSize );
                        break;
                    case 4:
                        g.fillRect( modeX0, modeY0, rectSize, mainRectSize );
                        break;
                    case 5:
                        g.fillRect( modeX0, modeY0, mainRectSize, mainRectSize );
                        break;
                    case 6:
                        g.fillRect( modeX0, modeY0 + partialRectSize, rectSize, partialRectSize );
                        break;
                    case 7:
                        g.fillRect( modeX0 + partialRectSize, modeY0, partialRectSize, rectSize );
                        break;
                    case 8:
                        g.fillRect( modeX0, modeY0 + partialRectSize, partialRectSize+partialRectSize, partialRectSize );
                        g.fillRect( modeX0 + partialRectSize, modeY0 + partialRectSize, partialRectSize, rectSize-partialRectSize );
                        break;
                    case 9:
                        g.fillRect( modeX0, modeY0 + partialRectSize, partialRectSize+partialRectSize, partialRectSize );
                        g.fillRect( modeX0 + partialRectSize, modeY0, partialRectSize, partialRectSize+partialRectSize );
                        break;
                    case 10:
                        g.fillRect( modeX0 + partialRectSize, modeY0 + partialRectSize, centredWidth, partialRectSize );
                        g.fillRect( modeX0 + partialRectSize, modeY0 + partialRectSize, partialRectSize, centredWidth );
                        break;
                    case 11:
                        g.fillRect( modeX0 + partialRectSize, modeY0, partialRectSize, partialRectSize + partialRectSize );
                        g.fillRect( modeX0 + partialRectSize, modeY0 + partialRectSize, centredWidth, partialRectSize );
                        break;
                    default:
                  }
              }
            g.setColor( Color.black );
          }
        else
          {
            g.setColor( bgCol );
            g.fillRect( 1 + xOfs + cell * cx, 1 + yOfs + cell * cy, cell - 1, cell - 1 );
          }

        // Whether a letter is drawn depends only on the tControl letter bit, so a partly black
        // square can still show an entry.
        if ( ( tControl[mode[cy][cx]] & MODE_LETTER ) != 0 )
          {
            g.setFont(myFont);
            g.setColor( fgCol );
            drawCharacter(g, cx, cy);
          }
      }

    private void highlightWord( Graphics g, Color bgCol, Color fgCol )
      {
        // First pass runs forward along the word, second pass runs backward
        for( int n=0; n<2; n++ )
          {
            // The first pass walks forward (right or down) and the second walks backward (left or
            // up) from the cursor. For an across word, tDir is 1 and then 8; for a down word, it
            // is 2 and then 4.
            tX = (byte)xCur; tY = (byte)yCur; tDir = (byte)((( curDir & 9 ) != 0) ? 1+7*n : 2+2*n);
            tCnt = (byte)tControl[mode[tY][tX]];

            // Every visited cell is drawn, including non-letter cells the walk turns through. The
            // walk stops at a letter cell that cannot continue in tDir, which is the end of the
            // word.
            do {
                 drawOneCell( g, tX, tY, bgCol, fgCol );
                 if ( (tCnt & MODE_LETTER ) != 0 )
                   if ( ( (cellSignature(tX,tY)) & tDir ) == 0 )
                     break;

                 TransientStep();
               }
            while( true );
          }
      }

    private Image myDrawImage( Graphics g, Image im, int iX, int iY, int iW, int iH, int iID )
      {
        String intStr;

        // Offsets by one pixel inside any edge not at the applet border, the same way draw3D does,
        // so images line up with the raised panels.
        if ( iX > 0 ) { iX++; iW--; }
        if ( iY > 0 ) { iY++; iH--; }
        intStr = myGetParameter("average");

        // Rescaling happens only when the "average" parameter is "true" and the size differs. The
        // scaled image is returned so callers can keep it and avoid scaling again on later passes.
        if ( intStr != null && intStr.equals("true") && ( iW != im.getWidth(this) || iH != im.getHeight(this) ) )
          {
            Image scaledImage = im.getScaledInstance(iW,iH,Image.SCALE_AREA_AVERAGING);
            imageTracker.addImage( scaledImage, iID );
            try { imageTracker.waitForID(iID); }
            catch (InterruptedException e) {}
            im = scaledImage;
          }

        // drawImage returns false while the image is incomplete, for example after a failed load.
        // In that case a placeholder panel is drawn.
        if ( g.drawImage( im, iX,iY, iW,iH, this) == false )
          {
            draw3D(g,  iX,  iY,  iW,  iH, Color.lightGray);
            g.setColor(Color.blue); g.setFont(msgFont);

            drawCenter( g, "Image",      iX, iX + iW, iY + iH/3 );
            drawCenter( g, "Unavailable",iX, iX + iW, iY + 2*iH/3 );
          }
        return im;
      }

    /**
     * Maps 0 to 999 onto the applet width or height. For example, scalex(500) on a 600-pixel width
     * gives 300.
     */
    int scalex( int v ) { return ( (int)((float)v * wide/999.0f) ); }
    int scaley( int v ) { return ( (int)((float)v * high/999.0f) ); }

    void draw3D( Graphics g, int x, int y, int w, int h, Color c )
      {
        g.setColor(c);
        if ( x > 0 ) { x++; w--; }
        if ( y > 0 ) { y++; h--; }
        g.fill3DRect( x, y, w, h, true );
      }

    /**
     * When full is false, only the small status square is redrawn. That square is red for the
     * hovered button and grey otherwise.
     */
    void drawButton( Graphics g, int i, boolean full )
      {
        int x = itemLoc[i][0], w = itemLoc[i][2], h = itemLoc[i][3], y = itemLoc[i][1];

        if ( w != 0 && h != 0 )
          {
            if ( full )
              {
                if ( buttonup != null )
                  myDrawImage(g, buttonup,x,y,w,h,301);
                else
                  draw3D(g,x, y, w, h, buttonColor);

                g.setColor( buttonTextColor );
                g.setFont( buttonFont );
                // The label is centred between a third of the height in from the left edge and the
                // right edge, so it clears the status square.
                drawCenter(g, myGetParameter(buttonName[i]), x+h/3, x+w, y + (h + g.getFontMetrics().getAscent()) / 2);
              }

            g.setColor( ( i == buttonActive ) ? Color.red : Color.lightGray );
            g.fill3DRect( x + 5, y + h/2 - 4, 8, 8, true );
          }
        return;
      }

    /**
     * paint reschedules itself only while active is true, so the timer loop stops when the applet
     * stops.
     */
    public void start() { active = true; }

    public void stop() { active = false; }

    public void paint(Graphics g)
      {
        int cc;

        boolean sameWord = false;

        int x, y;

        // Indexed by 5*cc + puzzleSolved. With cc=1 (complete and correct), state 0 becomes 1 and
        // states 3 or 4 become 1. With cc=2 (complete, with a submit URL), states 0 to 2 become 3.
        // With cc=0, every state drops to 0.
        int stateMatrix[] = {0,0,0,0,0,1,2,2,1,1,3,3,3,4,4};

        Date d = new Date();

        int ruleY;

        long secs;

        long pWord = 1;

        String intStr;

        // Full repaint: border, background, buttons, chooser box, clue labels and time label. Help
        // OK appears only while help is shown, submit only once the puzzle is solved and a submit
        // URL exists, and the about button is hidden in about mode 2.
        if ( reDraw )
          {
            g.setColor( drawBorder ? borderColor : bgColor );
            g.fillRect( 0, 0, wide, high );
            g.setColor( bgColor );
            g.fillRect( 2, 2, wide-4, high-4 );

            if ( itemLoc[14][2] > 0 )
              draw3D(g,  itemLoc[14][0], itemLoc[14][1], itemLoc[14][2], itemLoc[14][3], buttonColor );

            for( int n = 1; n < numButtons; n++ )
                if ( n != 4 || aboutMode != 2 )
                if ( n != 7 || showHelp != 0 )
                if ( n != 8 || ( puzzleSolved != 0 && submitURL != null ) )
                    drawButton(g, n, true);

            draw3D(g,  itemLoc[12][0],  itemLoc[12][1], 18,  itemLoc[12][3], panelLabelColor);
            draw3D(g,  itemLoc[13][0],  itemLoc[13][1], 18,  itemLoc[13][3], panelLabelColor);

            if (itemLoc[9][2] != 0 && itemLoc[9][3] != 0 && itemLoc[10][2] != 0 && itemLoc[10][3] != 0)
              draw3D(g,  itemLoc[9][0],  itemLoc[9][1],  itemLoc[9][2],  itemLoc[9][3], panelLabelColor);

            g.setFont(buttonFont);
            g.setColor(Color.black);

            drawLabel( g,  itemLoc[12][0],  itemLoc[12][1],  itemLoc[12][3], myGetParameter("across") );
            drawLabel( g,  itemLoc[13][0],  itemLoc[13][1],  itemLoc[13][3], myGetParameter("down"  ) );

            if (itemLoc[9][2] != 0 && itemLoc[9][3] != 0 && itemLoc[10][2] != 0 && itemLoc[10][3] != 0)
              drawCenter( g, myGetParameter("time"), itemLoc[9][0], itemLoc[9][0] + itemLoc[9][2],
                               itemLoc[9][1] + (itemLoc[9][3] + g.getFontMetrics().getAscent()) / 2 );
          }

        // The grid is rebuilt after help closes, or on a full repaint while help is hidden. With a
        // shadow, mode 1 and 2 squares are skipped entirely and every other square gets a shadow
        // offset by a fifth of a cell.
        if ( hideHelp || ( reDraw && showHelp == 0 ) )
          {
            draw3D(g,  itemLoc[15][0],  itemLoc[15][1],  itemLoc[15][2],  itemLoc[15][3],puzzlePanelColor);
            g.setColor(Color.black);
            for( y = 0; y < ySz; y++ )
              for( x = 0; x < xSz; x++ )
                {
                  if ( mode[y][x] == 2 || ( mode[y][x] == 1 && shadowBox ) )
                    continue;
                  if ( shadowBox ) g.fillRect( xOfs + cell * x + cell/5, yOfs + cell * y + cell/5, cell, cell );
                  g.drawRect( xOfs + cell * x, yOfs + cell*y, cell, cell );
                  drawOneCell(g, x, y, Color.white, Color.black);
                }

            highlightWord(g, focusWord,Color.black);
            hideHelp = false;
          }

        // Repeats the focus-word highlight on every full repaint so the cursor survives a repaint
        // by the system.
        if ( reDraw && showHelp == 0 )
          {
            highlightWord( g, focusWord,Color.black );
            drawOneCell( g, xCur, yCur, focusCell, focusLetter );
          }

        if ( reDraw )
          {
            displayClue( g, true, horiz[yCur][xCur] );
            displayClue( g, false, vert[yCur][xCur] );
          }

        // Handles a cursor move. The first pass with upDate set moves the cursor and sets upDate2.
        // The next pass runs the solved check, which is skipped while upDate is still set.
        if ( upDate || upDate2 )
          {
            // A move clears the no-peek and no-errors messages and brings back the banner, or the
            // notes if there is no banner.
            if ( myBanner != null ) { if ( showBanner == 0 ) showBanner = 1; }
            else if ( showNotes == 0 ) showNotes = 1;

            noError = noPeek = 0;

            cc = 1;

            // Scans every cell that takes an entry. A blank makes cc 0 at once; a filled but wrong
            // cell makes cc 2. Otherwise cc stays 1.
            if ( upDate2 && !upDate )
              {
                // cc becomes 0 if a cell is still blank, 2 if a filled cell is wrong
                getState:
                  {
                    y = 0;
                    while ( y < ySz )
                      {
                        x = 0;
                        while ( x < xSz )
                          {
                            if ( mode[y][x] != 1 && mode[y][x] != 2 && mode[y][x] < 6 )
                              {
                                if ( sol[y][x] == ' ' )
                                  {
                                    cc = 0;
                                    break getState;
                                  }

                                if ( lat[y][x] != sol[y][x] && lat[y][x] != lu1[sol[y][x]%128] && lat[y][x] != lu2[sol[y][x]%128] )
                                  cc = 2;
                              }
                            x++;
                          }
                        y++;
                      }
                  }

                // A wrong grid counts as finished only when a submit URL exists. With a submit
                // URL, even a correct grid becomes cc 2, so the contest path always runs.
                if ( cc == 2 && submitURL == null ) cc = 0;
                if ( cc == 1 && submitURL != null ) cc = 2;

                if ( puzzleSolved != 0 && cc == 0 ) showBanner = 1;
                puzzleSolved = stateMatrix[5*cc+puzzleSolved]; // cc is 0 through 2
              }

            // When the move stays inside the current word, only the old cursor cell is repainted.
            // Otherwise the old word is unhighlighted and the new word is highlighted after the
            // move.
            sameWord = ( ( curDir == newDir ) && ( ( ( curDir == 1 &&
                         horiz[yCur][xCur] == horiz[yNew][xNew] ) ||
                         ( curDir == 2 && vert[yCur][xCur] == vert[yNew][xNew] ) ) ) );

            if ( sameWord ) drawOneCell( g, xCur, yCur, focusWord, Color.black );
            else highlightWord(g, Color.white, Color.black);

            if ( upDate )
              {
                if ( horiz[yCur][xCur] != horiz[yNew][xNew] )
                  upDateA = true;
                if ( vert[yCur][xCur] != vert[yNew][xNew] )
                  upDateD = true;
              }

            // Commits the targets. Everything before this line draws around the old cursor
            // position.
            xCur = xNew;
            yCur = yNew;
            curDir = newDir;

            if ( !sameWord ) highlightWord(g, focusWord, Color.black );

            drawOneCell( g, xCur, yCur, focusCell, focusLetter );

            if ( upDate )
              {
                upDate2 = true;
                upDate = false;
              }
            else
              upDate2 = false;

            requestFocus();
          }

        if ( upDateA )
          {
            displayClue( g, true, horiz[yCur][xCur] );
            upDateA = false;
          }

        if ( upDateD )
          {
            displayClue( g, false, vert[yCur][xCur] );
            upDateD = false;
          }

        // The notes, banner, message and solved displays share panel 11, so each one that draws
        // resets the counters of the others.
        if (( ( showNotes == 1 ) || ( showNotes == 2 && reDraw ) )
            && itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
          {
            draw3D(g,  itemLoc[11][0],  itemLoc[11][1],  itemLoc[11][2],  itemLoc[11][3],cluePanelColor);
            g.setColor(Color.black); g.setFont(msgFont);
            displayStringBuffer(g, puzzleNotes,
                                   itemLoc[11][0] + 5, itemLoc[11][1], itemLoc[11][2] - 10, itemLoc[11][3], 0 );
            showNotes = 2; puzzleSolved = 0;
          }

        if ( ( showBanner == 1 || ( showBanner == 2 && reDraw ) )
              && itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
          {
            draw3D(g,  itemLoc[11][0],  itemLoc[11][1],  itemLoc[11][2],  itemLoc[11][3],graphicPanelColor);

            myBanner = myDrawImage( g, myBanner, itemLoc[11][0]+2, itemLoc[11][1]+2,
                itemLoc[11][2]-4, itemLoc[11][3]-4, 300 );
            showBanner = 2; showNotes = 0;
          }

        if ( ( noPeek == 1 || noError == 1 || ( reDraw  &&
             ( noPeek == 2 || noError == 2 ) ) )
             && itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
          {
            draw3D(g,  itemLoc[11][0],  itemLoc[11][1],  itemLoc[11][2],  itemLoc[11][3],Color.red);
            g.setColor(Color.black); g.setFont(msgFont);
            buf.setLength(0);
            // Shows the nopeek text when peeking was refused and the noerror text otherwise. The
            // counter that was 1 becomes 2.
            buf.append( noPeek > 0 ? myGetParameter("nopeek") : myGetParameter("noerror") );
            displayStringBuffer(g, buf, itemLoc[11][0] + 5, itemLoc[11][1],
                                        itemLoc[11][2] - 10, itemLoc[11][3], 0 );
            if ( noPeek == 1 ) noPeek = 2; else noError = 2;
          }

        // Entries that differ from the answer (allowing the lu1 and lu2 alternatives) are greyed
        // with red letters when errors are shown, and redrawn normally when errors are hidden.
        // Blank cells are never touched.
        if ( showError == 1 || hideError || ( reDraw && showError == 2 ) )
          {
            if ( showError == 1 ) showError = 2;

            if ( showError > 0 )
              highlightWord( g, Color.white, Color.black );
            for( y = 0; y < ySz; y++ )
              for( x = 0; x < xSz; x++ )

                if ( ( sol[y][x] > ' ' || sol[y][x] < 0 )
                     && lat[y][x] != sol[y][x] && lat[y][x] != lu1[sol[y][x]%128] && lat[y][x] != lu2[sol[y][x]%128] )
                   if ( showError > 0 )
                     drawOneCell(g, x, y,Color.lightGray,Color.red);
                   else
                     drawOneCell( g, x, y,Color.white, Color.black );

            if ( hideError )
              {
                highlightWord( g, focusWord,Color.black );
                drawOneCell( g, xCur, yCur, focusCell, focusLetter );
                hideError = false; showError = 0;
              }
          }

        if ( showHelp == 1 || ( reDraw && showHelp == 2 ) )
          {
            draw3D(g,  itemLoc[15][0],  itemLoc[15][1],  itemLoc[15][2],  itemLoc[15][3],infoColor);
            g.setFont(bigFont);
            // Line spacing is 11/9 of the font ascent. x and y here are the left and right limits
            // of the rule drawn under the title, and ruleY is its vertical position.
            cc = (11 * g.getFontMetrics().getAscent()) / 9;
            g.setColor(infoText1);
            x = itemLoc[15][0] + itemLoc[15][2] / 8;
            y = itemLoc[15][0] + 7 * itemLoc[15][2] / 8;
            ruleY = itemLoc[15][1] + 8 * cc / 3;
            g.drawLine( x, ruleY, y, ruleY );
            g.drawLine( x, ruleY+1, y, ruleY+1 );

            x = itemLoc[15][0];
            y = itemLoc[15][0] + itemLoc[15][2];

            drawCenter(g, "CROSSWORD EXPRESS", x,  y,  itemLoc[15][1] + cc );
            drawCenter(g, "Version 2.1",  x,  y,  itemLoc[15][1] + 2*cc );
            g.setColor(infoText2);
            drawCenter(g, myGetParameter("helpheader"), x, y, itemLoc[15][1] + 4*cc );
            g.setColor(Color.black);

            g.setFont(msgFont);

            for ( int n = 1; n < 17; n++ )
              {
                intStr = myGetParameter(new StringBuffer("help").append(n).toString());
                if ( intStr == null ) break;
                drawCenter(g, intStr, x,  y,  itemLoc[15][1] + (5+n) * cc );
              }

            drawButton(g, 7, true);
            showHelp = 2;
          }

        // The contest code is a rolling hash over every entry cell. A correct entry, including a
        // lu1 or lu2 alternative, adds the answer letter; a wrong entry adds itself. For example,
        // from 1 the letters A then B give 1*257+65=322, then 322*257+66=82820. A new code sets
        // state 3 so the panel is redrawn.
        if ( puzzleSolved > 2 )
          {
            pWord = 1;
            for( y = 0; y < ySz; y++ )
              for( x = 0; x < xSz; x++ )
                if ( mode[y][x] == 0 || mode[y][x]>2 && mode[y][x]<6 )
                {
                  cc = ( lat[y][x] != sol[y][x] && lat[y][x] != lu1[sol[y][x]%128] && lat[y][x] != lu2[sol[y][x]%128] ) ?
                       sol[y][x] : lat[y][x];
                  pWord = (pWord*257 + cc)%1000000;
                }
            if ( pWord != validateSolve )
              {
                validateSolve = pWord;
                puzzleSolved = 3;
              }
          }

        // Odd states are drawn once and then bumped to even. Even states above 0 are redrawn only
        // on a full repaint.
        if ( puzzleSolved%2 == 1 || ( puzzleSolved != 0 && ( puzzleSolved%2 == 0 && reDraw ) ) )
          if ( itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
            {
              draw3D(g,  itemLoc[11][0],  itemLoc[11][1],  itemLoc[11][2],  itemLoc[11][3],infoColor);

              if ( puzzleSolved > 2 )
                {
                  g.setFont(bigFont);
                  g.setColor(infoText1);
                  // The code text is centred in the left four fifths of the panel. The contest2,
                  // contest3 and further lines follow at 13% steps.
                  drawCenter( g, myGetParameter("contest1")+pWord, itemLoc[11][0], itemLoc[11][0] + 4 * itemLoc[11][2]/5,
                              itemLoc[11][1] + 21 * itemLoc[11][3]/100 );
                  g.setFont(msgFont);
                  g.setColor(Color.black);
                  int n=2;
                  while ( ( intStr = myGetParameter(new StringBuffer("contest").append(n).toString()) ) != null )
                    {
                      drawCenter( g, intStr, itemLoc[11][0], itemLoc[11][0] + itemLoc[11][2],
                                  itemLoc[11][1] + 13 * (1+n) * itemLoc[11][3]/100 );
                      n++;
                    }
                  drawButton(g, 8, true);
                }
              else if ( reward == null )
                {
                  g.setFont(bigFont);
                  g.setColor(infoText1);
                  x = itemLoc[11][0] + itemLoc[11][2] / 8;
                  y = itemLoc[11][0] + 7 * itemLoc[11][2] / 8;
                  ruleY = itemLoc[11][1] + itemLoc[11][3] / 2;
                  g.drawLine( x, ruleY, y, ruleY );
                  g.drawLine( x, ruleY+1, y, ruleY+1 );
                  for ( int n=1; n<5; n++ )
                    {
                      if ( n == 3 ) g.setColor(infoText2);
                      // Draws correct1 to correct4 at 20%, 40%, 70% and 90% of the height, because
                      // n/3 adds 10% once n reaches 3. The last two lines use the second text
                      // colour.
                      drawCenter( g, myGetParameter("correct"+n), itemLoc[11][0], itemLoc[11][0] + itemLoc[11][2],
                                  itemLoc[11][1] + ( 20 * n + 10*(n/3) ) * itemLoc[11][3]/100 );
                    }
                }
              else
                {
                  g.setColor(bgColor);

                  g.fillRect( itemLoc[11][0], itemLoc[11][1], itemLoc[11][2], itemLoc[11][3] );
                  int rewardW = reward.getWidth(this);
                  int rewardH = reward.getHeight(this);
                  // Scales the reward to the panel height, then to the width if it is too wide.
                  // For example, a 200x100 image in a 150x90 panel becomes 180 wide at height 90,
                  // then 150x75, and is centred.
                  x = rewardW*itemLoc[11][3]/rewardH; y = itemLoc[11][3];
                  if ( x > itemLoc[11][2] ) { y = y*itemLoc[11][2]/x; x = itemLoc[11][2]; }
                  reward = myDrawImage( g, reward,
                    itemLoc[11][0]+(itemLoc[11][2] -x)/2,
                    itemLoc[11][1]+(itemLoc[11][3] -y)/2, x, y, 302 );
                }

              if ( puzzleSolved%2 == 1 ) puzzleSolved++;
            }

        // Only the status squares of the old and new hovered buttons are redrawn.
        if ( buttonActive != lastButton )
          {
            if ( lastButton > -1 ) drawButton(g, lastButton, false);
            if ( buttonActive > -1 ) drawButton(g, buttonActive, false);
            lastButton = buttonActive;
          }

        if (itemLoc[10][2] > 0 && itemLoc[10][3] > 0)
          {
            // Elapsed time is shown as minutes and zero-padded seconds. For example, 75 seconds
            // shows as 1:15.
            secs = (d.getTime() - startSecs) / 1000;
            if (secs != prevSecs || reDraw)
              {
                if ( !reDraw ) prevSecs = secs;

                draw3D(g,  itemLoc[10][0],  itemLoc[10][1], itemLoc[10][2], itemLoc[10][3], timeColor);
                g.setColor(Color.black); g.setFont(buttonFont);
                drawCenter( g, secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60),
                            itemLoc[10][0], itemLoc[10][0] + itemLoc[10][2],
                            itemLoc[10][1] + (itemLoc[10][3] + g.getFontMetrics().getAscent()) / 2 );
              }
          }

        // The short sleep and repaint make paint a polling loop. This is also how the timer and
        // pending flags get serviced.
        try { Thread.sleep(10); } catch (InterruptedException e) {}
        reDraw = true;
        if ( active )  repaint();
      }

    private void displayClue( Graphics g, boolean across, int clueIdx )
      {
        // The first 18 pixels of a clue panel hold the vertical label, so the text area starts
        // after them.
        int px = itemLoc[across ? 12 : 13][0] + 18, py = itemLoc[across ? 12 : 13][1],
            pw = itemLoc[across ? 12 : 13][2]-18,   ph = itemLoc[across ? 12 : 13][3];
        draw3D(g,px,py,pw,ph,cluePanelColor);

        // Index 500 marks a cell with no word in that direction. The panel is just cleared.
        if ( clueIdx < 500 )
          {
            // If the last space of the clue is at index 3, the clue is only a number followed by
            // an image, and the image fills the panel. Otherwise a square image of panel height
            // sits at the right of the text.
            if ( clues[clueIdx].toString().indexOf(".gif") != -1 )
              if ( clues[clueIdx].toString().lastIndexOf(' ') == 3 )
                {
                  int iw = clueImage[clueIdx].getWidth(this)  * ph/clueImage[clueIdx].getHeight(this),
                      ih = ph;
                  if ( iw > pw )
                    {
                      ih = ih*pw/iw;
                      iw = pw;
                    }
                  clueImage[clueIdx] = myDrawImage(g, clueImage[clueIdx],
                                         px+(pw-iw)/2, py + (ph-ih)/2,iw,ih,clueIdx);
                }
              else
                {
                  draw3D( g, px,     py,        pw-ph, ph, cluePanelColor );
                  clueImage[clueIdx] = myDrawImage( g, clueImage[clueIdx], px + pw-ph, py, ph, ph, clueIdx );
                }

            g.setFont(clueFont);
            g.setColor(Color.black);
            displayStringBuffer( g, clues[clueIdx], px + 3, py, pw, ph, 1 );
          }

      }

    private void drawCenter( Graphics g, String s, int st, int end, int top )
      {
        buf.setLength(0);
        buf.append(s);
        buf.getChars(0,buf.length(),charArray,0);
        // The string is centred between st and end: its x position is (st + end - width) / 2. This
        // overwrites the shared buf, so callers must not rely on buf afterwards.
        int cv = end + st - g.getFontMetrics().charsWidth(charArray,0,buf.length());
        g.drawChars(charArray, 0, buf.length(), cv/2, top);
      }

    private void drawLabel( Graphics g, int x, int y, int h, String s )
      {
        // Letters are stacked vertically in an 18-pixel strip. For example, with h=85, "ACROSS"
        // gets each=13, since 85*19/20 is 80 and 80/6 is 13.
        int start = y + h/40, each = h * 19/20 / s.length()
          , increment = each/2 + wide/100;

        for( int n = 0; n < s.length(); n++ )
            g.drawString( s.charAt(n)+"", x + ( 18 - g.getFontMetrics().charWidth(s.charAt(n)) ) / 2, start + n*each + increment );
      }

    public void update(Graphics g)
      {
        // A normal repaint goes through update and clears reDraw, so paint draws only what
        // changed. paint itself sets reDraw back to true, so a paint call from the system
        // afterwards repaints everything. forceRedraw keeps one update as a full repaint.
        if ( forceRedraw ) forceRedraw = false; else reDraw = false;
        paint(g);
      }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
      {
          // Returning true keeps image notifications coming, but no repaint is requested here; the
          // paint loop picks up new image data.
          return true;
      }

    private boolean mouseOverItem( int x, int y, int i )
      {
        // Uses strict bounds, so the edge pixels of an item do not count as inside it.
        if ( x > itemLoc[i][0] && x < itemLoc[i][0] + itemLoc[i][2] &&
             y > itemLoc[i][1] && y < itemLoc[i][1] + itemLoc[i][3] )
          return true;
        return false;
      }

    public boolean mouseMove(Event evt, int x, int y)
      { return myMouseMove(x,y); }

    public boolean mouseDrag(Event evt, int x, int y)
      { return myMouseMove(x,y); }

    private boolean myMouseMove(int x, int y)
      {
        int clueIdx = 500;
        String intStr;

        userUrl = null;

        // Finds the first visible button under the mouse, with the same visibility rules paint
        // uses.
        for( i = 1; i < numButtons; i++ )
          {
            if ( ( i == 4 && aboutMode == 2 ) ||
                 ( i == 7 && showHelp == 0 ) ||
                 ( i == 8 && ( puzzleSolved == 0 || submitURL == null ) ) )
              continue;
            if ( mouseOverItem(x,y,i) ) break;
          }

        if ( i < numButtons )
          {
            // Moving off the errors button while errors are shown hides them again and re-enables
            // the chooser.
            if ( buttonActive == 2
              && i != 2
              && showError > 0 )
              {
                hideError = true;
                showError = 0;
                buttonActive = -1;
                if ( itemLoc[14][2] > 0 )
                  puzzleChoice.enable(true);
                return true;
              }
            else if ( buttonActive != i  )
              buttonActive = i;
            return true;
          }
        else if ( buttonActive == 2
                  && showError > 0 )
          {
            hideError = true;
            showError = 0;
            buttonActive = -1;
            if ( itemLoc[14][2] > 0 )
              puzzleChoice.enable(true);
            return true;
          }
        else if ( buttonActive > -1 )
          {
            buttonActive = -1;
            return true;
          }
        else if ( mouseOverItem( x, y, 11 ) )
          {
            // Hot zones work only while the banner is showing. Each zoneN value has eight digits
            // for top, left, bottom and right on a 0 to 99 scale of panel 11. For example, with
            // x=5 and width 291, "10205080" spans x from 63 to 240.
            if ( showNotes == 0 && puzzleSolved == 0 )
              {
                for( int zone=1; ( intStr = myGetParameter( new StringBuffer("zone").append(zone).toString() ) ) != null; zone++ )
                  {
                    int a1, a2, a3, a4;
                    a1 = a2 = a3 = a4 = 0;
                    try {
                           a1 = Integer.parseInt( intStr.substring(0,2), 10 );
                           a2 = Integer.parseInt( intStr.substring(2,4), 10 );
                           a3 = Integer.parseInt( intStr.substring(4,6), 10 );
                           a4 = Integer.parseInt( intStr.substring(6,8), 10 );
                        }
                    catch (NumberFormatException e) {}

                    if (  x > itemLoc[11][0] + a2 * itemLoc[11][2]/99 &&
                          x < itemLoc[11][0] + a4 * itemLoc[11][2]/99 &&
                          y > itemLoc[11][1] + a1 * itemLoc[11][3]/99 &&
                          y < itemLoc[11][1] + a3 * itemLoc[11][3]/99 )
                      {
                        if ( cursorType != 2 )
                          { cursorType = 2; setCursor(new Cursor(Cursor.HAND_CURSOR)); }

                        userUrl = myGetParameter( new StringBuffer("urlzone").append(zone).toString() );
                        showStatus(userUrl);
                        return true;
                      }
                  }
                // An empty string marks the panel as hovered with no zone, so a click over it
                // opens nothing.
                userUrl = "";
              }
          }
        else if ( mouseOverItem( x, y, 12 ) )
          { clueIdx = horiz[yCur][xCur]; }
        else if ( mouseOverItem( x, y, 13 ) )
          { clueIdx = vert[yCur][xCur]; }

        if ( clueIdx < 300 )
          {
            intStr = clues[clueIdx].toString();
            if ( intStr.indexOf("http://") != -1 )
              {
                if ( cursorType != 2 )
                  { cursorType = 2; setCursor(new Cursor(Cursor.HAND_CURSOR)); }
                userUrl = intStr.substring(intStr.indexOf("http:"));
                showStatus(userUrl);
                return true;
              }
          }

        if ( cursorType != 0 )
          { cursorType = 0; setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); }
        else
          showStatus("Applet cweaplet running.");

        return false;
      }

    public boolean mouseDown(Event evt, int x, int y)
      { return true; }

    public boolean mouseUp(Event evt, int x, int y)
      {
        String intStr;

        // Buttons act on release, using the button last hovered.
        switch( buttonActive )
          {
            case 1:
              // Peek reveals the current letter by sending '?' to handleKey. If cheating is
              // disabled, it shows the no-peek message instead, provided panel 11 exists.
              if ( showHelp == 0 )
                if ( noCheat == 0 )
                  handleKey('?');
                else if ( itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
                  { noPeek = 1; noError = 0; showNotes = 0; showBanner = 0; }
              return true;
            case 2:
              if ( showHelp == 0 )
                if ( noScore == 0 )
                  { showError = 1;
                    if ( itemLoc[14][2] > 0 )
                      puzzleChoice.enable(false);
                  }
                else if ( itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
                  { noError = 1; noPeek = 0; showNotes = 0; showBanner = 0; }
              return true;
            case 3:
              intStr = myGetParameter("morepuzurl");
              try {
                   URL url = new URL(intStr);
                   getAppletContext().showDocument(url,"_blank");
                  }
              catch (MalformedURLException e) {}
              return true;
           case 4:
             String moreStr;
             // Mode 1 opens the $url setting, mode 0 opens a fixed page, and mode 2 does nothing.
             if ( aboutMode == 1 )
               moreStr = myGetParameter("$url");
             else if ( aboutMode == 0 )
               moreStr = "http://www.puzzlemaker.example/index.html";
             else
               return true;
             try {
                  URL url = new URL(moreStr);
                  getAppletContext().showDocument(url,"_blank");
                 }
             catch (MalformedURLException e) {}
             return true;
           case 5: // Help
              if ( showHelp == 0 )
                {
                  showHelp = 1;
                  if ( itemLoc[14][2] > 0 )
                    puzzleChoice.enable(false);
                }
              return true;
            case 6: // Notes
              if ( itemLoc[11][2] > 0 && itemLoc[11][3] > 0 )
                { showNotes = 1; showBanner = 0; noError = noPeek = 0; }
              return true;
            case 7: // Help Ok
              // Closing help clears the hover state, restores the grid through hideHelp, and
              // requests a cursor redraw through upDate.
              lastButton = buttonActive = -1;
              upDate  = true;
              hideHelp = true;
              showHelp = 0;
              if ( itemLoc[14][2] > 0 )
                puzzleChoice.enable(true);
              return true;
            case 8:
              try {
                   URL url = new URL(submitURL);
                   getAppletContext().showDocument(url,"_blank");
                  }
              catch (MalformedURLException e) {}
              lastButton = buttonActive = -1;
              return true;
            default:
              if ( showHelp > 0 ) return true;
              if ( x >= xOfs && y >= yOfs )
                {
                  // Converts the click to a cell. Only cells with mode 0 or 3 to 5, or 12 and
                  // above, can take the cursor; anything else leaves the target unchanged.
                  xNew = (x-xOfs)/cell; yNew = (y-yOfs)/cell;

                  if ( xNew >= 0 && yNew >= 0 && xNew < xSz && yNew < ySz &&
                       mode[yNew][xNew] != 1 && mode[yNew][xNew] != 2 &&
                       ( mode[yNew][xNew] <= 5 || mode[yNew][xNew] >= 12 ) )
                    {
                      byte cSig = cellSignature(xNew,yNew);

                      // Clicking the current cell toggles the direction when the cell also runs
                      // the other way. Clicking a cell of the current word (bit 16) keeps the
                      // direction.
                      if ( xNew == xCur && yNew == yCur )
                        {
                          if ( curDir == 2 && ( cSig & 9 ) != 0 )
                            newDir = 1;
                          if ( curDir == 1 && ( cSig & 6 ) != 0 )
                            newDir = 2;
                        }
                      else if ( ( cSig & 0x10 ) == 0 )
                        {
                          // Otherwise across is preferred. The exception is when bits 2 and 8 are
                          // set but not 4: the cell starts a down word partway into an across
                          // word, so down is chosen.
                          newDir = (byte)((cSig & 9) != 0 ? 1 : 2);
                          if ( newDir == 1 && ( cSig & 0xe ) == 10 )
                            newDir = 2;
                        }
                    }
                  else
                    { xNew = xCur; yNew = yCur; }

                  if ( xNew != xCur || yNew != yCur || newDir != curDir )
                    { upDate = true; return true; }
                }
              // A click that did not move the cursor follows a hovered link. The reference test
              // only rules out the "" marker set in myMouseMove.
              if ( userUrl != "" )
                {
                  try { URL url = new URL( userUrl );
                        getAppletContext().showDocument(url,"_blank");
                      }
                  catch (MalformedURLException e) {}
                  return true;
                }
              return false;
          }
      }

    private byte cellSignature( int cx, int cy )
      {
        byte cSig = 0;

        // Bit 8 means the left neighbour does not block leftward travel. Bit 1 means the cell can
        // continue right and the right neighbour either holds a letter or does not block. Bits 4
        // and 2 apply the same tests upward and downward.
        if ( cx > 0 && (tControl[mode[cy][cx-1]&15]&MODE_LEFT) == 0 )
          cSig |= 8;
        if ( cx < xSz-1 && (tControl[mode[cy][cx]&15]&MODE_RIGHT) == 0 &&
             ( (tControl[mode[cy][cx+1]&15]&MODE_LETTER) != 0 ||
               (tControl[mode[cy][cx+1]&15]&MODE_RIGHT) == 0 ) )
          cSig |= 1;
        if ( cy > 0 && (tControl[mode[cy-1][cx]&15]&MODE_UP) == 0 )
          cSig |= 4;
        if ( cy < ySz-1 && (tControl[mode[cy][cx]]&MODE_DOWN) == 0 &&
             ( (tControl[mode[cy+1][cx]]&MODE_LETTER) != 0 ||
               (tControl[mode[cy+1][cx]]&MODE_DOWN) == 0 ) )
          cSig |= 2;

        // Bit 16 marks a cell in the current word. For across, it shares the cursor's horiz index;
        // for down, its vert index.
        if ( ( ( curDir & 9 ) != 0 && horiz[cy][cx] == horiz[yCur][xCur] ) ||
             ( ( curDir & 6 ) != 0 && vert[cy][cx] == vert[yCur][xCur] ) )
          cSig |= 16;

        return cSig;
      }

    public boolean keyDown(Event evt, int key)
      { return handleKey(key); }

    private boolean handleKey( int key )
      {
        byte cellFlags;

        // All keys are ignored while help or errors are shown or while unregPuzzle is set.
        if ( showHelp != 0 || showError != 0 || unregPuzzle != 0 ) return true;
        switch(key)
          {
            case Event.BACK_SPACE:
                       tX = (byte)xCur;
                       tY = (byte)yCur;
                       // Walks backward from the cursor to the previous letter cell of the word,
                       // points newDir forward again, and blanks that cell's entry. At the start
                       // of a word, the loop does not run and nothing is cleared.
                       tDir = (byte)RevDirBS[curDir];
                       tCnt = (byte)tControl[mode[tY][tX]];

                       while ( (tCnt & MODE_LETTER) == 0 || (tDir & cellSignature(tX,tY)) != 0 )
                         {
                           TransientStep();
                           if ( (tCnt & MODE_LETTER ) != 0 )
                             {
                               xNew = tX; yNew = tY; newDir = (byte)RevDirBS[tDir];
                               break;
                             }
                         }

                       if ( xNew != xCur || yNew != yCur )
                         sol[yNew][xNew] = ' ';
                       break;

            // Enter toggles between across and down when the cursor cell runs both ways.
            case '\n': cellFlags = cellSignature(xCur,yCur);
                       if ( ( curDir & 9 ) != 0 && ( cellFlags & 6 ) != 0 )
                         newDir = 2;
                       if ( ( curDir & 6 ) != 0 && ( cellFlags & 9 ) != 0 )
                         newDir = 1;
                       break;

            case Event.DELETE: sol[yCur][xCur] = ' ';
                       break;

            // Home, End, Page up and Page down jump to the first or last letter cell of the
            // cursor's row or column.
            case Event.HOME:
                       for( int n = 0; n < xSz; n++ )
                        if ( ( tControl[mode[yCur][n]] & MODE_LETTER ) != 0 )
                          {
                            xNew = n;
                            newDir = ( (cellSignature(xNew,yCur)&9) != 0 ? (byte)1 : (byte)2 );
                            break;
                          }
                       break;

            case Event.END:
                       for( int n = xSz-1; n >= 0; n-- )
                        if ( ( tControl[mode[yCur][n]] & MODE_LETTER ) != 0 )
                          {
                            xNew = n;
                            newDir = ( (cellSignature(xNew,yCur)&9) != 0 ? (byte)1 : (byte)2 );
                            break;
                          }
                       break;

            case Event.PGUP:
                       for( int n = 0; n < ySz; n++ )
                        if ( ( tControl[mode[n][xCur]] & MODE_LETTER ) != 0 )
                         {
                            yNew = n;
                            newDir = ( (cellSignature(xCur,yNew)&6) != 0 ? (byte)2 : (byte)1 );
                            break;
                         }
                       break;

            case Event.PGDN:
                       for( int n = ySz-1; n >= 0; n-- )
                        if ( ( tControl[mode[n][xCur]] & MODE_LETTER ) != 0 )
                          {
                            yNew = n;
                            newDir = ( (cellSignature(xCur,yNew)&6) != 0 ? (byte)2 : (byte)1 );
                            break;
                          }
                       break;

            case Event.DOWN: // first switch to the down direction if possible
                       if ( ( curDir & 9 ) != 0 && ( cellSignature(xCur,yCur) & 6 ) != 0 )
                         { newDir = 2; break; }
                       // falls through
            case Event.UP:
                       // Steps over non-letter cells until it reaches a letter cell or leaves the
                       // grid. If the landing cell cannot run vertically, the direction becomes
                       // across. Up (4) is stored as down (2), so the cursor word stays in forward
                       // form.
                       tX = (byte)xCur;
                       tY = (byte)yCur;
                       tDir = ( key == Event.DOWN ? (byte)2 : (byte)4 );
                       tCnt = (byte)tControl[mode[tY][tX]];

                       do {
                            TransientStep();
                            if ( tX >= 0 && tY >= 0 && tX < xSz && tY < ySz )
                              {
                                if ( (tCnt & MODE_LETTER ) == 0 )
                                  continue;

                                xNew = tX; yNew = tY; newDir = tDir;
                                if ( ( newDir & 6 ) != 0 && ( ( cellSignature(tX,tY) ) & 6 ) == 0 )
                                    newDir = 1;
                              }
                            if ( newDir == 4 ) newDir = 2;
                            break;
                         }
                       while( true );

                       break;

            case Event.RIGHT: // first switch to the across direction if possible
                       if ( ( curDir & 6 ) != 0 && ( cellSignature(xCur,yCur) & 9 ) != 0 )
                         { newDir = 1; break; }
                       // falls through
            case Event.LEFT:
                       // Works like up and down on the horizontal axis. A left move (8) is stored
                       // as across (1), and a landing cell that cannot run across switches to
                       // down.
                       tX = (byte)xCur; tY = (byte)yCur; tDir = ( key == Event.RIGHT ? (byte)1 : (byte)8 );
                       tCnt = (byte)tControl[mode[tY][tX]];

                       do {
                            TransientStep();
                            if ( tX < 0 || tY < 0 || tX >= xSz || tY >= ySz )
                              break;

                            if ( (tCnt & MODE_LETTER ) != 0 )
                              {
                                xNew = tX; yNew = tY; newDir = tDir;
                                if ( ( newDir & 9 ) != 0 && ( ( cellSignature(tX,tY) ) & 9 ) == 0 ) newDir = 2;
                                break;
                              }
                         }
                       while( true );

                       if ( newDir == 8 ) newDir = 1;
                       break;

            case Event.F1:
            case Event.F2:
            case Event.F3:
            case Event.F4: break;

            // Only codes 32 to 255 are typed. ASCII is upper-cased, and codes 128 to 255 are
            // stored unchanged so they can match through lu1 and lu2.
            default:   if ( key < 32 || key > 255 ) return true;

                       // '?' and '/' reveal the letter unless cheating is disabled
                       if ( ( key != '?' && key != '/' ) || noCheat != 0 )
                         sol[yCur][xCur] = key < 128 ? Character.toUpperCase((char)key) : (char)key;
                       else
                         sol[yCur][xCur] = lat[yCur][xCur];

                       // move cursor to the next letter cell of the word
                       tX = (byte)xCur;
                       tY = (byte)yCur;
                       // After typing, the cursor advances along the word when the cell continues
                       // in that direction. At the last letter of a word it stays put.
                       tDir = (byte)( (curDir & cellSignature(xCur,yCur)) != 0 ? curDir : RevDir[curDir] );
                       tCnt = (byte)tControl[mode[tY][tX]];

                       if ( (tDir & cellSignature(tX,tY)) != 0 )
                         {
                           do
                             TransientStep();
                           while ( (tCnt & MODE_LETTER ) == 0 );

                           xNew = tX; yNew = tY; newDir = tDir;
                         }
                       break;
          }

        upDate = true;

        return true;
      }

    private void redimensionApplet()
      {
        int size;

        // The cell size is the largest that fits the grid panel minus 18 pixels, on both axes. The
        // shadow adds a fifth of a cell, hence 5*size+1. For example, a 295x255 panel with a 15x15
        // grid gives 18 and 15, so cell is 15, xOfs=333 and yOfs=48.
        size = 5*(itemLoc[15][2]-18)/(5*xSz + (shadowBox ? 1 : 0));
        cell = 5*(itemLoc[15][3]-18)/(5*ySz + (shadowBox ? 1 : 0));

        if ( size < cell ) cell = size;

        xOfs = itemLoc[15][0] + ( itemLoc[15][2] - cell*xSz -
               (shadowBox ? cell/5 : 0 ) ) / 2;
        yOfs = itemLoc[15][1]+  ( itemLoc[15][3] - cell*ySz
               - (shadowBox ? cell/5 : 0 )) / 2;

        String fontF = myGetParameter("font");
        String fontStyle = myGetParameter("style");
        // Letters are 8/10 of a cell when corner numbers are shown and 9/10 otherwise. The style
        // is plain unless it is exactly bold, italic or bolditalic.
        myFont = new Font( fontF == null ? "Serif" : fontF,
          fontStyle == null ? Font.PLAIN :
          fontStyle.equals("bold")       ? Font.BOLD :
          fontStyle.equals("italic")     ? Font.ITALIC :
          fontStyle.equals("bolditalic") ? Font.BOLD + Font.ITALIC :
          Font.PLAIN, cell * ( paramID ? 8 : 9 ) / 10 );

        if ( ( size = getIntParam("idfontsz", 10) ) == -1 )
          size = cell / 2;
        else
          size = scaley(size);

        numFont = new Font("SansSerif", Font.PLAIN, size);
      }

    public boolean action(Event evt, Object arg)
      {
        // Any AWT action, such as picking a puzzle from the chooser, reloads and forces a full
        // repaint.
        loadPuzzle( true );
        return true;
      }

    private void loadPuzzle( boolean forceRedraw )
      {
        showStatus("Loading Puzzle.");

        int puzzleNum = 1;
        String puzzleFile;

        if (itemLoc[14][2] > 0)
          puzzleNum += puzzleChoice.getSelectedIndex();

        puzzleFile = myGetParameter( new StringBuffer("puzzle").append(puzzleNum).toString() );

        try { URL url = new URL(getCodeBase(), puzzleFile);

              input = new DataInputStream(url.openStream());

              // Header layout: width and height bytes, two skipped bytes, noCheat, noScore, a
              // 16-bit check value, scramble, one skipped byte, and the format byte. A further 5
              // bytes are skipped for format 0 and 53 for newer formats.
              xSz = input.readByte();
              ySz = input.readByte();

              input.skip(2);

              noCheat = input.readByte();
              noScore = input.readByte();
              short readKey = input.readShort();
              scramble = input.readByte();
              input.skip(1);
              newFormat = input.readByte();
              input.skip(newFormat==0 ? 5 : 53);

              // Cells are stored in scrambled order, stepping by a prime
              int pos = 0, count = 0;
              int ab, cc;

              int maxp = xSz*ySz;

              // Visits cells by stepping pos by Prime[scramble] modulo the cell count. For
              // example, 9 cells with step 53 (53 mod 9 = 8) go 0, 8, 7, 6 and so on. Format 0
              // stores one byte per cell, with values 1 and 2 as the mode; the newer format stores
              // a letter byte and then a mode byte.
              while ( count < maxp )
                {
                  ab = pos%xSz;
                  cc = pos/xSz;
                  if ( newFormat == 0 )
                    {
                      char ch = (char)input.readUnsignedByte();
                      lat[cc][ab] = ch;
                      mode[cc][ab] = ( ch != 1 && ch != 2 ) ? 0 : ch;
                    }
                  else
                    {
                      lat[cc][ab] = (char)input.readUnsignedByte();
                      mode[cc][ab] = (char)input.readByte();
                    }

                  count++;
                  pos = (pos+Prime[scramble])%maxp;
                }

              // Skips one byte per cell and blanks every entry, so a new puzzle always starts
              // empty.
              for (cc=0; cc<ySz; cc++)
                for (int t=0; t<xSz; t++)
                  { input.readByte();  sol[cc][t] = ' '; }

              // Checksum over the solution letters
              short sum = 0;
              // A shift-and-xor checksum over the answer bits, most significant first. If it does
              // not match the header value, or the about button is under 10 pixels in either size,
              // unregPuzzle is set and handleKey ignores every key.
              for (cc=0;cc<ySz;cc++)
                for (int t=0;t<xSz;t++)
                  for(int bit=128;bit!=0;bit/=2) {
                    sum*=2;
                    if ((lat[cc][t]&bit)!=0) sum++;
                    if ((sum&0x8000)!=0) sum^=0xa8c9;
                  }
              unregPuzzle = (sum==readKey) ? 0 : 1;
              if (itemLoc[4][2] < 10 || itemLoc[4][3] < 10)
                unregPuzzle = 1;

              int noClue = 500;

              for( int r = 0; r < ySz; r++ )
                for( int t = 0; t < xSz; t++ )
                  {
                    horiz[r][t]  = noClue;
                    vert[r][t]   = noClue;
                    cellID[r][t] = 0;
                 }

              // Numbers cells in row order. A cell is numbered if it can go right but not left
              // ((sig & 9) == 1), or down but not up ((sig & 6) == 2).
              int id = 0;
              for( int r = 0; r < ySz; r++ )
                for( int t = 0; t < xSz; t++ )
                  {
                    byte cSig = cellSignature(t,r);
                    if ( (cSig & 9) == 1 || (cSig & 6) == 2 )
                      {
                        id++;
                        cellID[r][t] = (byte)id;
                      }
                  }

              // Number the across words first, then the down words
              int lastClue = -1, lastAcross = -1;
              for( int dir=1; dir < 3; dir++ )
                {
                  for( int r = 0; r < ySz; r++ )
                    for( int t = 0; t < xSz; t++ )
                      if ( ( (tControl[mode[r][t]]) & MODE_LETTER) != 0  &&
                           ( (cellSignature(t,r)) & 12 - 3*dir ) == dir )
                        {
                          tX = (byte)t; tY = (byte)r;
                          tDir = (byte)dir;
                          tCnt = (byte)tControl[mode[tY][tX]];
                          lastClue++;

                          do {
                               if ( (tCnt & MODE_LETTER ) != 0 )
                                 {
                                   if ( (tDir & 9 ) != 0 )
                                     horiz[tY][tX] = lastClue;
                                   else
                                     vert[tY][tX] = lastClue;
                                   if( ( (cellSignature(tX,tY)) & tDir ) == 0 )
                                     break;
                                 }
                               TransientStep();
                            }
                          while( true );
                        }
                  if ( dir == 1 ) lastAcross = lastClue;
                }

              // The cursor starts on the first cell in row order whose answer byte is above 2. It
              // faces across when the right neighbour also holds a letter.
              yNew = 0;
              while ( yNew < ySz )
                {
                  xNew = 0;
                  while ( xNew < xSz && lat[yNew][xNew] <= 2 )
                    xNew++;
                  if ( xNew < xSz )
                    break;
                  yNew++;
                }

              xCur = xNew; yCur = yNew;
              newDir = (byte)(((xNew < xSz-1) && (lat[yNew][xNew+1]>2)) ? 1:2);

              // Text section: four ignored lines, the notes line, one ignored line, one line per
              // across clue, one ignored line, then one line per down clue.
              for(int n = 0; n < 4; n++)
                  readStringBuffer(input, buf);

              readStringBuffer(input, puzzleNotes);
              if ( puzzleNotes.length() == 0 )
                  puzzleNotes.append( myGetParameter("nonotes") );

              int idx = puzzleNotes.toString().indexOf(".gif");
              reward = null;
              if ( idx != -1 )
                {
                  idx = puzzleNotes.toString().lastIndexOf(" ");
                  reward = myGetImage( puzzleNotes.toString().substring(idx+1), 302 );
                }

              idx = puzzleNotes.toString().indexOf(" http://");
              submitURL = null;
              if ( idx != -1 )
                {
                  submitURL = puzzleNotes.toString().substring(idx+1);
                }

              readStringBuffer(input, buf);

              int n;
              for( n = 0; n <= lastAcross; n++ )
                {
                  readStringBuffer(input, clues[n]);
                  if ( clues[n].toString().indexOf(".gif") != -1 )
                    {
                      idx = clues[n].toString().lastIndexOf(" ");
                      clueImage[n] = myGetImage( clues[n].toString().substring( idx+1 ), n );
                    }
                }

              readStringBuffer(input, buf);

              for( ; n <= lastClue; n++ )
                {
                  readStringBuffer(input, clues[n]);
                  if ( clues[n].toString().indexOf(".gif") != -1 )
                    {
                      idx = clues[n].toString().lastIndexOf(" ");
                      clueImage[n] = myGetImage( clues[n].toString().substring( idx+1 ), n );
                    }
                }

            }
        catch (MalformedURLException e) { }

        catch (IOException e) { }

        finally
          {
            try { if ( input != null ) input.close(); }
            catch (IOException e) { }
          }

        // Runs even if reading failed, so the layout and fonts always match the current xSz and
        // ySz.
        redimensionApplet(); // Initialize font stuff

        this.forceRedraw = forceRedraw;
        upDate = true;
        reDraw = true;
        // Every load clears the solved state and restarts the clock.
        puzzleSolved = 0;
        prevSecs = 0;
        startSecs = new Date().getTime();

        showStatus("Applet Ready.");

        requestFocus();
      }

    private void readStringBuffer( DataInputStream input, StringBuffer string )
      {
        string.setLength(0);

        // Reads up to the next line end. The buffer is cleared first so old text never remains.
        try { String line = input.readLine();
              if ( line != null ) string.append(line); }
        catch (IOException e) {}
      }

    private void displayStringBuffer( Graphics g, StringBuffer s, int mX, int mY, int sP, int img, int iCaption )
      {
        int hPI = 0;
        int fontA = g.getFontMetrics().getAscent();
        int end;

        if ( s.toString().indexOf(".gif") != -1 )
          {
            end = s.toString().lastIndexOf(' ');
            if ( iCaption == 1 )
              hPI = 1;
          }
        else
          {
            end = s.toString().indexOf("http://");
            if ( end == -1 ) end = s.length();
          }

        if ( end == 0 ) return;

        int k = mY + fontA + 2, l = k;

        s.getChars(0,end,charArray,0);

        int lead = 0;

        // Up to two leading spaces pad the clue number. Without corner numbers, clue text skips
        // its first four characters, which hold the number.
        if ( s.charAt(0) == ' ' )
          {
            lead = 1;
            if ( s.charAt(1) == ' ' )
              lead = 2;
          }

        int start;
        if ( !paramID && iCaption != 0 )
          start = 4;
        else
          start = lead;

        int iLength;

        // Word wrap: each line shrinks back to the previous space until it fits in sP-6 pixels.
        // Lines are 2 pixels plus the ascent apart.
        do {
             iLength = end;

             // Break the line at the last space that fits
             while ( g.getFontMetrics().charsWidth(charArray, start, iLength - start) >=
                     sP - 6 - ( hPI != 0 ? img : 0 ) )
               do iLength--;
               while ( s.charAt(iLength) != ' ' );

             g.drawChars(charArray, start, iLength - start, mX, k);

             k += 2 + fontA;

             if ( iLength >= end ) break;
             start = iLength + 1;
           }
        while ( true );

        // Clue number in red
        if ( iCaption != 0 && paramID )
          {
            // Redraws the first characters, up to index 3, in red over the same baseline so the
            // clue number stands out.
            g.setColor(Color.red); g.drawChars(charArray, lead, 3-lead, mX, l );
          }
        // When a link was cut off the text, the hint line is added in blue below it.
        if ( end != s.length() && hPI == 0 && iCaption == 1 )
          {
            g.setColor(Color.blue); g.drawString( myGetParameter("hint"), mX, k );
          }
        return;
      }

    // Steps the transient cursor one cell, turning where the cell mode requires

    private void TransientStep()
      {
        // Turning cells (CHDIR) change direction only when the current direction is not one of the
        // cell's bits. With CHSNS, the shift is by two, so 1 becomes 4 and 2 becomes 8; without
        // it, the shift is by one, so 1 becomes 2 and 8 becomes 4.
        if ( ( tCnt & MODE_CHDIR ) != 0 )
          {
            if ( ( tDir & tCnt ) == 0 )
              {
                if ( ( tCnt & MODE_CHSNS ) != 0 )
                  if ( ( tDir & 3 ) != 0 )
                    tDir <<= 2;
                  else
                    tDir >>= 2;
                else if ( ( tDir & 5 ) != 0 )
                  tDir <<= 1;
                else
                  tDir >>= 1;
              }
          }

        // movement
        switch (tDir)
          {
            case 1: tX++; break;
            case 2: tY++; break;
            case 4: tY--; break;
            case 8: tX--; break;
          }
        // get modes; a cell past the right or bottom edge reads as mode 0
        tCnt = ( (tX != -1) && (tY != -1) ) ? (byte)tControl[( tX < xSz && tY < ySz ) ? mode[tY][tX] : 0] : (byte)0;
      }

  }
