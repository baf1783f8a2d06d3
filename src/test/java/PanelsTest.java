/*
 * Checks the side buttons and their panels by clicking itemLoc items by index, then reading square
 * colours, pixel counts in panel items and private fields. Item 1 peeks, 2 shows errors, 3 opens
 * More, 4 About, 5 Help, 6 Notes, 7 is the Help OK and 8 is Submit. Choice 1 loads the shipped
 * second puzzle, which the error and notes tests use for a puzzle that refuses the action.
 */
import static org.junit.Assert.*;
import java.awt.Choice;
import java.util.Arrays;
import org.junit.Test;

/** The Errors, Help, Notes, More and About buttons, and the solved and contest panels. */
public class PanelsTest extends HostedTest
  {
    /**
     * INFO is the colour of focus-word squares and of info panels; GREY marks a wrong letter while
     * errors show.
     */
    static final int RED = 0xFF0000, GREY = 0xC0C0C0, INFO = 0xF5FBCF, BLUE = 0x0000FF;

    @Test public void errorsShowWhileTheButtonIsHeldUnlessThePuzzleForbidsIt() throws Exception
      {
        play();
        // X is wrong for the S at (0,0) and T is right for (1,0), so after the click only the
        // first square turns grey.
        key('X', 'T');
        clickItem(2);
        assertEquals(GREY, cellRGB(0, 0));
        assertEquals(0xFFFFFF, cellRGB(1, 0));
        assertFalse(((Choice)get("puzzleChoice")).isEnabled());
        // click leaves the pointer over item 2, which keeps errors showing; moving it away
        // restores the focus colour and re-enables the chooser.
        mouse(150, 300);
        assertEquals(INFO, cellRGB(0, 0));
        assertTrue(((Choice)get("puzzleChoice")).isEnabled());
        choose(1);
        clickItem(2);
        // On the second puzzle showError stays 0 and item 11 shows a red message instead.
        assertEquals(0, num("showError"));
        assertTrue(count(11, RED) > 10000);
      }

    @Test public void helpShowsItsPanelUntilOkRedrawsTheGrid() throws Exception
      {
        start();
        clickItem(5);
        assertTrue(count(15, INFO) > 50000);
        assertTrue(count(15, 0) > 500);
        assertFalse(((Choice)get("puzzleChoice")).isEnabled());
        clickItem(7);
        // After OK the grid is painted again: (1,1) is a black square and (0,1) is white.
        assertEquals(0, cellRGB(1, 1));
        assertEquals(0xFFFFFF, cellRGB(0, 1));
        assertTrue(((Choice)get("puzzleChoice")).isEnabled());
      }

    @Test public void notesShowThePuzzleNotesOrTheNoNotesText() throws Exception
      {
        tempBase();
        puzzle("puzzle1.dat", 0, new String[] { "AB" }, null, "", "  1 Two (2)", "Down");
        start();
        assertEquals("There are no notes for this puzzle.", get("puzzleNotes").toString());
        choose(1);
        // Peek on this puzzle puts a red message in item 11; Notes then replaces it with a grey
        // panel of black text.
        clickItem(1);
        assertTrue(count(11, RED) > 10000);
        clickItem(6);
        assertEquals(0, count(11, RED));
        assertTrue(count(11, GREY) > 20000);
        assertTrue(count(11, 0) > 100);
      }

    @Test public void moreOpensTheMorePuzzlesPage() throws Exception
      {
        start();
        clickItem(3);
        assertEquals(Arrays.asList("http://www.example.com/crosswords/ _blank"), shown);
      }

    @Test public void aboutFollowsItsMode() throws Exception
      {
        tempBase();
        // ini rebuilds params.ini from the shipped file each time, so the $mode lines never pile
        // up. Only two opens are recorded across the three modes, so one mode opens nothing.
        for (int mode = 0; mode < 3; mode++)
          {
            ini("$mode", "" + mode, "$url", "http://www.example.com/about.html");
            start();
            clickItem(4);
          }
        assertEquals(Arrays.asList("http://www.puzzlemaker.example/index.html _blank",
                                   "http://www.example.com/about.html _blank"), shown);
        assertEquals(0, count(4, 0x00FFFF));
      }

    @Test public void aSolvedGridShowsTheCorrectTextsOrTheRewardPicture() throws Exception
      {
        play();
        fill("STEAM", "H#D#O", "OUGHT", "R#E#E", "EASEL");
        // puzzleSolved becomes 2 only once every letter is right.
        assertEquals(2, num("puzzleSolved"));
        assertTrue(count(11, INFO) > 15000);
        assertTrue(count(11, RED) > 500);
        tempBase();
        gif("prize.gif", 20, 10, BLUE);
        // The "Solved: prize.gif" notes line names a picture that fills item 11 once the grid is
        // solved.
        puzzle("puzzle1.dat", 0, new String[] { "AB" }, null, "Solved: prize.gif", "  1 Two (2)", "Down");
        play();
        fill("AB");
        assertTrue(count(11, BLUE) > 10000);
      }

    @Test public void aFilledGridInAContestGivesItsCodeAndSubmitOpensTheUrl() throws Exception
      {
        tempBase();
        puzzle("puzzle1.dat", 0, new String[] { "AB" }, null, "Contest http://www.example.com/submit", "  1 Two (2)", "Down");
        play();
        fill("AC");
        assertEquals(4, num("puzzleSolved"));
        // Worked value: ((1 * 257) + 65) * 257 + 67 = 82821 for A, C. It is 82820 for A, B, so the
        // code follows the typed letters, not the answer; puzzleSolved is 4 once a contest grid is
        // full, even when it is wrong.
        assertEquals(1 * 257 * 257 + 65 * 257 + 67, num("validateSolve"));
        fill("AB");
        assertEquals(1 * 257 * 257 + 65 * 257 + 66, num("validateSolve"));
        assertTrue(count(8, 0x00FFFF) > 1000);
        clickItem(8);
        assertEquals(Arrays.asList("http://www.example.com/submit _blank"), shown);
      }
  }
