/*
 * Plays puzzle 1 through clicks and keys. It checks the cursor as "x,y,direction", where the
 * asserts show 1 for across and 2 for down, along with the letters in sol and square colours. play
 * is used wherever keys must be accepted, since start alone leaves the puzzle locked against
 * typing. Later tests write their own puzzle files for a 20 by 20 grid, accented letters and
 * squares where a word turns.
 */
import static org.junit.Assert.*;
import java.awt.Event;
import java.util.Arrays;
import org.junit.Test;

/** Play on puzzle 1 (STEAM, OUGHT, EASEL across; SHORE, EDGES, MOTEL down), and the walks it rests on. */
public class PlayTest extends HostedTest
  {
    static final int FOCUS_WORD = 0xF5FBCF, WHITE = 0xFFFFFF;

    @Test public void clickMovesTheCursorTurnsOnASecondClickAndShowsTheClues() throws Exception
      {
        start();
        // The black-pixel counts of the across and down clue panels are taken before any click, so
        // that a change of word can be detected.
        int across = count(12, 0), down = count(13, 0);
        clickCell(2, 2);
        // The first click moves the cursor and keeps it across, so row 2 takes the focus colour
        // and (1,0) stays white.
        assertEquals("2,2,1", cursor());
        assertEquals(FOCUS_WORD, cellRGB(0, 2));
        assertEquals(WHITE, cellRGB(1, 0));
        assertNotEquals(across, count(12, 0));
        assertNotEquals(down, count(13, 0));
        // A click on the square the cursor already holds turns the direction; a third click turns
        // it back.
        clickCell(2, 2);
        assertEquals("2,2,2", cursor());
        assertEquals(FOCUS_WORD, cellRGB(2, 4));
        assertEquals(WHITE, cellRGB(0, 2));
        clickCell(2, 2);
        assertEquals("2,2,1", cursor());
      }

    @Test public void typedLettersAreUpperCasedAndTheCursorRunsToTheEndOfTheWord() throws Exception
      {
        play();
        key('s', 't', 'e', 'a');
        assertEquals("4,0,1", cursor());
        key('m');
        // The fifth letter fills the last square and the cursor stays there rather than leaving
        // the word.
        assertEquals("4,0,1", cursor());
        assertEquals("STEAM", "" + sol(0, 0) + sol(1, 0) + sol(2, 0) + sol(3, 0) + sol(4, 0));
      }

    @Test public void editingAndMovingKeys() throws Exception
      {
        play();
        key('S', 'T', Event.BACK_SPACE);
        // T left the cursor on (2,0); Backspace steps back to (1,0) and clears the T.
        assertEquals("1,0,1", cursor());
        assertEquals("S ", "" + sol(0, 0) + sol(1, 0));
        // Left reaches (0,0), and Delete clears that square without moving the cursor.
        key(Event.LEFT, Event.DELETE);
        assertEquals("0,0,1", cursor());
        assertEquals(' ', sol(0, 0));
        key('\n');
        assertEquals("0,0,2", cursor());
        key(Event.DOWN);
        assertEquals("0,1,2", cursor());
        key(Event.RIGHT);  // over the black square to the next letter square, which runs down only
        assertEquals("2,1,2", cursor());
        // Up reaches (2,0); End then turns the cursor across and goes to the last square of that
        // across word.
        key(Event.UP, Event.END);
        assertEquals("4,0,1", cursor());
        key(Event.PGDN);
        assertEquals("4,4,2", cursor());
        // Page Up returns to (4,0); typing M steps down to (4,1), and Up comes back to (4,0).
        key(Event.PGUP, 'M', Event.UP, Event.BACK_SPACE);  // Backspace at the first square of a word clears nothing
        assertEquals("4,0,2", cursor());
        assertEquals('M', sol(4, 0));
        key(Event.HOME);
        assertEquals("0,0,1", cursor());
        tempBase("params.ini");  // at the far edges of the largest grid, Right and Down stay put
        String[] rows = new String[20];
        Arrays.fill(rows, "AAAAAAAAAAAAAAAAAAAA");
        puzzle("puzzle1.dat", 0, rows, null, "");
        play();
        key(Event.END, Event.RIGHT);
        assertEquals("19,0,1", cursor());
        key(Event.PGDN, Event.DOWN);
        assertEquals("19,19,2", cursor());
      }

    @Test public void peekRevealsTheLetterUnlessThePuzzleForbidsIt() throws Exception
      {
        play();
        clickItem(1);
        assertEquals('S', sol(0, 0));
        // '/' reveals a letter just as the Peek button does, here the T at (1,0).
        key('/');
        assertEquals('T', sol(1, 0));
        // Loading a puzzle locks it again, so unregPuzzle is cleared once more before peeking.
        choose(1);
        set("unregPuzzle", 0);
        clickItem(1);
        assertEquals(' ', sol(0, 0));
        assertTrue(count(11, 0xFF0000) > 10000);
      }

    @Test public void accentedLettersMatchThroughBothTables() throws Exception
      {
        tempBase("params.ini");
        for (int format : new int[] { 1, 0 })
          {
            puzzle("puzzle1.dat", format, new String[] { "\u00C8\u008E" }, null, "", "  1 Two (2)", "Down");
            play();
            // In each format, E in the first square leaves the grid unsolved. 0xE9 typed in both
            // squares solves it, so the answer is checked through the stored bytes rather than by
            // plain comparison.
            key('E', 0xE9);
            assertEquals(0, num("puzzleSolved"));
            key(Event.LEFT, 0xE9);
            assertEquals(2, num("puzzleSolved"));
          }
      }

    @Test public void wordsRunAndTurnThroughTurningSquares() throws Exception
      {
        tempBase("params.ini");
        String[] rows = { "####S##", "###S#E#", "######D", "###O###", "C#R####" },
                 modes = { "111a081", "1110101", "11171b0", "1110111", "0609111" };
        puzzle("puzzle1.dat", 1, rows, modes, "", "  1 Went across (7)", "Down");
        play();
        clickCell(0, 4);
        clickCell(0, 4);
        // The seven letters land on C(0,4), R(2,4), O(3,3), S(3,1), S(4,0), E(5,1) and D(6,2), so
        // the word leaves its row and climbs through the grid.
        key('c', 'r', 'o', 's', 's', 'e', 'd');
        char[][] sol = (char[][])get("sol");
        int[][] horiz = (int[][])get("horiz"), vert = (int[][])get("vert");
        for (int y = 0; y < 5; y++)
          for (int x = 0; x < 7; x++)
            {
              char c = rows[y].charAt(x);
              assertEquals(c == '#' ? ' ' : c, sol[y][x]);
              // Each letter square must belong to word 0, the across clue, in at least one
              // direction.
              if (c != '#') assertEquals(0, Math.min(horiz[y][x], vert[y][x]));
            }
        assertEquals("6,2,1", cursor());
        assertEquals(2, num("puzzleSolved"));
      }
  }
