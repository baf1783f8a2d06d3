/*
 * Checks that puzzle files load into the lat, mode, cellID, horiz, vert and clues arrays, which
 * are read by reflection. It covers the shipped puzzles, files written in either format, the lock
 * that ignores keys on shipped puzzles, and the chooser that reloads a puzzle from scratch. The
 * grid, numbers and clues helpers flatten those arrays into strings for comparison.
 */
import static org.junit.Assert.*;
import java.awt.Choice;
import java.awt.Event;
import java.util.Arrays;
import org.junit.Test;

/** Loading puzzle files, the registration check and the chooser. */
public class PuzzleTest extends HostedTest
  {
    /**
     * Reads the 5 by 5 grid row by row and writes '#' where the mode is 1, giving a 25-character
     * string.
     */
    String grid() throws Exception
      {
        char[][] lat = (char[][])get("lat"), mode = (char[][])get("mode");
        StringBuilder s = new StringBuilder();
        for (int y = 0; y < 5; y++)
          for (int x = 0; x < 5; x++)
            s.append(mode[y][x] == 1 ? '#' : lat[y][x]);
        return s.toString();
      }

    /**
     * Joins the non-zero square numbers row by row; 0 marks an unnumbered square.
     */
    String numbers() throws Exception
      {
        StringBuilder s = new StringBuilder();
        for (byte[] row : (byte[][])get("cellID"))
          for (byte n : row)
            if (n > 0) s.append(n);
        return s.toString();
      }

    /**
     * horiz and vert hold the word index of a square in each direction, and that index picks its
     * clue.
     */
    String clues(int x, int y) throws Exception
      {
        StringBuffer[] clues = (StringBuffer[])get("clues");
        return clues[((int[][])get("horiz"))[y][x]] + "|" + clues[((int[][])get("vert"))[y][x]];
      }

    @Test public void loadsShippedPuzzlesInBothFormats() throws Exception
      {
        start();
        assertEquals("STEAMH#D#OOUGHTR#E#EEASEL", grid());
        assertEquals("12345", numbers());
        // The numbers run S(0,0) 1, E(2,0) 2, M(4,0) 3, O(0,2) 4 and E(0,4) 5, so (4,0) carries 3.
        assertEquals(3, ((byte[][])get("cellID"))[0][4]);
        assertEquals("  4 Should, as a duty (5)|  2 Borders or rims (5)", clues(2, 2));
        assertEquals("A warm-up of five-letter words: each answer crosses two others.", get("puzzleNotes").toString());
        choose(1);
        assertEquals("PLANTA#L#RSTONET#N#NAHEAD", grid());
        assertEquals("  5 In front, further on (5)|  3 Fashion of the moment (5)", clues(4, 4));
        // The bitwise AND is 1 only when both flags have their lowest bit set.
        assertEquals(1, num("noCheat") & num("noScore"));
      }

    @Test public void everyKeyIsIgnoredOnShippedPuzzles() throws Exception
      {
        start();
        for (int n = 0; n < 2; n++)
          {
            choose(n);
            clickCell(2, 2);
            key('A', '?', Event.DELETE, Event.BACK_SPACE, '\n', Event.LEFT, Event.HOME, Event.PGDN);
            assertEquals(1, num("unregPuzzle"));
            assertEquals(' ', sol(2, 2));
            // Keys neither type nor move the cursor, but the click still placed it at (2,2).
            assertEquals("2,2,1", cursor());
          }
      }

    @Test public void choosingAPuzzleLoadsItsFileAndStartsItAfresh() throws Exception
      {
        tempBase();
        // Titles and files are swapped, so choice 0 loads puzzle2.dat and choice 1 loads
        // puzzle1.dat.
        ini("title1", "First", "puzzle1", "puzzle2.dat", "title2", "Second", "puzzle2", "puzzle1.dat");
        play();
        assertEquals("PLANTA#L#RSTONET#N#NAHEAD", grid());
        key('P');
        set("startSecs", 0L);
        assertEquals("Second", ((Choice)get("puzzleChoice")).getItem(1));
        choose(1);
        assertEquals("STEAMH#D#OOUGHTR#E#EEASEL", grid());
        assertEquals(' ', sol(0, 0));
        assertEquals("0,0,1", cursor());
        assertTrue((Long)get("startSecs") > 0);
        clickCell(4, 2);
        assertEquals("4,2,1", cursor());
      }

    @Test public void barsEndWordsForTheNumberingAndTheWordIndex() throws Exception
      {
        tempBase("params.ini");
        puzzle("puzzle1.dat", 1, new String[] { "ABC", "DEF", "GHI" }, new String[] { "300", "040", "000" }, "",
               "  2 BC", "  4 DEF", "  5 GHI", "Down", "  1 ADG", "  2 BE", "  3 CFI");
        start();
        byte[][] id = (byte[][])get("cellID");
        int[][] horiz = (int[][])get("horiz"), vert = (int[][])get("vert");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(id[0], 3));
        assertArrayEquals(new byte[] { 4, 0, 0, 5, 0, 0 }, new byte[] { id[1][0], id[1][1], id[1][2], id[2][0], id[2][1], id[2][2] });
        assertArrayEquals(new int[] { 500, 0, 0, 1, 1, 1, 2, 2, 2 },
                          new int[] { horiz[0][0], horiz[0][1], horiz[0][2], horiz[1][0], horiz[1][1], horiz[1][2], horiz[2][0], horiz[2][1], horiz[2][2] });
        // Columns become words 3 to 5. The bar on E ends word 4 after B, E, so H has no down word
        // (500), and clues[4] is "  2 BE".
        assertArrayEquals(new int[] { 3, 4, 5, 3, 4, 5, 3, 500, 5 },
                          new int[] { vert[0][0], vert[0][1], vert[0][2], vert[1][0], vert[1][1], vert[1][2], vert[2][0], vert[2][1], vert[2][2] });
        assertEquals("  2 BE", ((StringBuffer[])get("clues"))[4].toString());
      }
  }
