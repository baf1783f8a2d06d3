import static org.junit.Assert.*;
import java.awt.Choice;
import org.junit.Test;

/** Job 1: start from params.ini or applet parameters, lay out the items and load puzzle 1. */
public class StartTest extends HostedTest
  {
    @Test public void startsWithPuzzleOneItsGridAndTheCluesOfTheFirstSquare() throws Exception
      {
        start();
        Choice chooser = (Choice)get("puzzleChoice");
        assertEquals(2, chooser.getItemCount());
        assertEquals("Puzzle 1: Steam", chooser.getItem(0));
        assertEquals('S', ((char[][])get("lat"))[0][0]);
        assertEquals(0x000000, cellRGB(1, 1));
        assertEquals(0xFF0000, cellRGB(0, 0));
        assertEquals(0xF5FBCF, cellRGB(1, 0));
        assertTrue(count(12, 0xFF0000) > 10);
        assertTrue(count(13, 0xFF0000) > 10);
        assertEquals("Applet Ready.", status);
      }
  }
