/*
 * Checks what the applet paints and how it reacts to display parameters. Each test writes its own
 * params.ini lines, puzzle files and one-colour GIFs into a temporary code base, then starts the
 * applet through HostedTest. It drives the applet with the mouse, click and chooser helpers, then
 * judges the result by counting pixels of a colour inside rectangles of itemLoc on the offscreen
 * screen. Private fields are read by reflection.
 */
import static org.junit.Assert.*;
import java.awt.Font;
import java.util.Arrays;
import org.junit.Test;

/** The banner and its hot zones, clue links and pictures, the clock and the display options. */
public class DisplayTest extends HostedTest
  {
    /**
     * Colours are 24-bit RGB; screen pixels are masked with 0xFFFFFF before comparing, because
     * getRGB also returns alpha in the top byte.
     */
    static final int BLUE = 0x0000FF, GREEN = 0x00FF00;

    @Test public void bannerZonesShowTheirLinkAndOpenIt() throws Exception
      {
        // tempBase must run before gif and ini, since both write under base, which otherwise
        // points at the shipped web folder.
        tempBase();
        gif("banner.gif", 100, 40, BLUE);
        ini("mybanner", "banner.gif", "zone1", "00005099", "urlzone1", "http://www.example.com/zone");
        start();
        // The 100 by 40 file holds 4000 pixels, so more than 20000 blue pixels in item 11 means
        // the banner fills far more than its file size.
        assertTrue(count(11, BLUE) > 20000);
        mouse(50, 70);
        assertEquals("http://www.example.com/zone", status);
        // mouse runs only one update pass; the move alone sets the status link and a cursorType of
        // 2.
        assertEquals(2, num("cursorType"));
        click(50, 140);
        assertEquals(0, num("cursorType"));
        click(50, 70);
        // showDocument with a target records "url target", so this one entry proves a single open
        // into "_blank".
        assertEquals(Arrays.asList("http://www.example.com/zone _blank"), shown);
      }

    @Test public void clueLinksShowTheHintAndCluePicturesShowBesideOrAlone() throws Exception
      {
        tempBase();
        gif("pic.gif", 40, 10, GREEN);
        puzzle("puzzle1.dat", 0, new String[] { "ABC", "D#E" }, null, "",
               "  1 Letters http://www.example.com/clue", "Down", "  1 Look pic.gif", "  2 pic.gif");
        start();
        assertTrue(count(12, BLUE) > 20);
        // The first down clue ("Look pic.gif") shows its picture beside text; 5000 green pixels is
        // far above the 400 pixels of the 40 by 10 file.
        int beside = count(13, GREEN);
        assertTrue(beside > 5000);
        mouse(100, 190);
        assertEquals("http://www.example.com/clue", status);
        click(100, 190);
        assertEquals(Arrays.asList("http://www.example.com/clue _blank"), shown);
        // Square (2,0) holds C, whose down word is C, E with clue "  2 pic.gif". With only the
        // picture shown, more than twice the earlier green is expected.
        clickCell(2, 0);
        assertTrue(count(13, GREEN) > beside * 2);
      }

    @Test public void theClockShowsElapsedTimeAndRestartsOnEachLoad() throws Exception
      {
        start();
        update();
        int[] zero = screen.getRGB(255, 34, 40, 22, null, 0, 40);
        set("startSecs", (Long)get("startSecs") - 75000);
        update();
        assertEquals(75, num("prevSecs"));
        assertFalse(Arrays.equals(zero, screen.getRGB(255, 34, 40, 22, null, 0, 40)));
        // Loading another puzzle restarts the clock, so the clock patch must match the first
        // reading again.
        choose(1);
        assertArrayEquals(zero, screen.getRGB(255, 34, 40, 22, null, 0, 40));
      }

    @Test public void displayOptionsAndBarredSquares() throws Exception
      {
        tempBase();
        gif("button.gif", 10, 10, GREEN);
        ini("cellid", "false", "drawborder", "true", "bordercolor", "0000FF", "shadowbox", "true",
            "font", "Monospaced", "style", "bolditalic", "idfontsz", "60", "buttonfontsz", "30",
            "average", "true", "thebutton", "button.gif");
        puzzle("puzzle1.dat", 1, new String[] { "A#####", "#BCD##", "######" },
               new String[] { "011111", "134561", "1789ab" }, "", "Across", "Down");
        start();
        int c = num("cell"), x = num("xOfs"), y = num("yOfs");
        assertEquals(BLUE, screen.getRGB(0, 0) & 0xFFFFFF);
        // This pixel lies two pixels right of the 6 by 3 grid, at the height of its bottom edge;
        // with shadowbox on it must be black.
        assertEquals(0, screen.getRGB(x + 6 * c + 2, y + 3 * c) & 0xFFFFFF);
        assertFalse((Boolean)get("paramID"));
        Font font = (Font)get("myFont");
        assertEquals(Arrays.asList("Monospaced", Font.BOLD + Font.ITALIC, c * 9 / 10),
                     Arrays.asList(font.getFamily(), font.getStyle(), font.getSize()));
        // The expected 19 and 9 are what idfontsz 60 and buttonfontsz 30 give with this grid's
        // cell size.
        assertEquals(19, ((Font)get("numFont")).getSize());
        assertEquals(9, ((Font)get("buttonFont")).getSize());
        assertTrue(count(1, GREEN) > 1500);
        // Squares of modes 3 to 11, sampled in thirds: W where the square is open, B where black.
        StringBuilder s = new StringBuilder();
        // In the 6-wide grid, n % 6 is the column and n / 6 the row. Squares 7 to 10 take modes 3
        // to 6 from row 1, and 13 to 17 take modes 7 to b from row 2.
        for (int n : new int[] { 7, 8, 9, 10, 13, 14, 15, 16, 17 })
          {
            // The offsets 2, c / 2 and c - 2 give a 3 by 3 sample; rows are the outer loop, so
            // each nine-letter group reads row by row from the top left.
            for (int r : new int[] { 2, c / 2, c - 2 })
              for (int q : new int[] { 2, c / 2, c - 2 })
                {
                  int rgb = screen.getRGB(x + c * (n % 6) + q, y + c * (n / 6) + r) & 0xFFFFFF;
                  // '?' stands for any other colour, so an anti-aliased or tinted sample fails the
                  // whole comparison.
                  s.append(rgb == 0 ? 'B' : rgb == 0xFFFFFF ? 'W' : '?');
                }
            s.append(' ');
          }
        assertEquals("WWBWWBWWB WWWWWWBBB WWBWWBBBB BBBWWWBBB BWBBWBBWB BBBWWBBWB BWBWWBBBB BBBBWWBWB BWBBWWBBB ",
                     s.toString());
      }
  }
