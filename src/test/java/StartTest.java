/*
 * Checks start-up: how parameters resolve between params.ini and applet parameters, the layout of
 * items and the first puzzle with its clues. One test uses the shipped files, one adds ini lines
 * ahead of them, and one works without any params.ini. myGetParameter is called by reflection to
 * see the value the applet resolves.
 */
import static org.junit.Assert.*;
import java.awt.Choice;
import org.junit.Test;

/** Starting from params.ini or applet parameters, laying out the items and loading puzzle 1. */
public class StartTest extends HostedTest
  {
    @Test public void startsWithPuzzleOneItsGridAndTheCluesOfTheFirstSquare() throws Exception
      {
        start();
        Choice chooser = (Choice)get("puzzleChoice");
        assertEquals(2, chooser.getItemCount());
        assertEquals("Puzzle 1: Steam", chooser.getItem(0));
        assertEquals('S', ((char[][])get("lat"))[0][0]);
        // (1,1) is a black square, the cursor square (0,0) is red and the rest of the across word
        // has the focus colour.
        assertEquals(0x000000, cellRGB(1, 1));
        assertEquals(0xFF0000, cellRGB(0, 0));
        assertEquals(0xF5FBCF, cellRGB(1, 0));
        assertTrue(count(12, 0xFF0000) > 10);
        assertTrue(count(13, 0xFF0000) > 10);
        assertEquals("Applet Ready.", status);
      }

    @Test public void paramsIniWinsAndANameWithinAnotherGetsItsOwnLine() throws Exception
      {
        tempBase();
        ini("hint", "Ask for help");
        // Applet parameters help and peek lose to the shipped params.ini values, while bgcolor
        // from the applet parameters still paints the background red.
        start("help", "Aid", "peek", "Look", "bgcolor", "FF0000");
        assertEquals("Help", param("help"));
        // Names such as helpok and helpheader contain "help" but resolve to their own lines.
        assertEquals("OK", param("helpok"));
        assertEquals("How to play", param("helpheader"));
        assertEquals("Peek", param("peek"));
        assertEquals("Peeking is not allowed in this puzzle.", param("nopeek"));
        assertEquals("DOWN", param("down"));
        assertEquals(0xFF0000, screen.getRGB(1, 1) & 0xFFFFFF);
      }

    @Test public void withoutParamsIniAppletParametersServeButNoDollarName() throws Exception
      {
        tempBase("puzzle2.dat");
        start("title1", "Only", "puzzle1", "puzzle2.dat", "$mode", "2", "peekloc", "100100999999",
              "buttonfontsz", "x", "focuscell", "00FF00", "across", "A", "down", "D");
        assertEquals(1, ((Choice)get("puzzleChoice")).getItemCount());
        assertEquals('P', ((char[][])get("lat"))[0][0]);
        // $mode given as an applet parameter is not taken, so aboutMode stays 0.
        assertEquals(0, num("aboutMode"));
        assertArrayEquals(new int[] { 60, 33, 540, 297 }, ((int[][])get("itemLoc"))[1]);
        // getIntParam returns -1 for a value that is not a number and for a missing name alike,
        // not the default of 10.
        assertEquals(-1, a.getIntParam("buttonfontsz", 10));
        assertEquals(-1, a.getIntParam("nosuch", 10));
        assertEquals(0x00FF00, cellRGB(0, 0));
      }
  }
