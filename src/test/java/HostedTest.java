import java.applet.*;
import java.awt.Choice;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Hosts cweaplet as the applet container does (setStub, setSize(600, 330) as the JNLP gives it,
 * then init), and records what the applet asks of its host. Tests act through the applet's own
 * entry points and paint onto an offscreen image.
 */
public abstract class HostedTest implements AppletStub, AppletContext
  {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Path base = Paths.get("web");
    Map<String,String> params = new HashMap<>();
    List<String> shown = new ArrayList<>();
    String status;
    cweaplet a;
    BufferedImage screen = new BufferedImage(600, 330, BufferedImage.TYPE_INT_RGB);
    Graphics g = screen.getGraphics();
    Event evt;

    /** Starts the applet with base as code base and the given name, value pairs as applet parameters. */
    void start(String... nameValue)
      {
        for (int n = 0; n < nameValue.length; n += 2) params.put(nameValue[n], nameValue[n + 1]);
        a = new cweaplet();
        evt = new Event(a, 0, null);
        a.setStub(this);
        a.setSize(600, 330);
        a.init();
        a.paint(g);
      }

    /** Starts the applet and puts it behind the registration check, as tests that type need. */
    void play() throws Exception
      {
        start();
        update();
        set("unregPuzzle", 0);
      }

    /** Picks item n of the puzzle chooser, as the player does. */
    void choose(int n) throws Exception
      {
        ((Choice)get("puzzleChoice")).select(n);
        a.action(evt, null);
        update();
      }

    /** A code base in a temporary folder holding the shipped files, or only those named. */
    void tempBase(String... names) throws IOException
      {
        base = tmp.getRoot().toPath();
        for (String n : names.length > 0 ? names : new String[] { "params.ini", "puzzle1.dat", "puzzle2.dat" })
          Files.copy(Paths.get("web", n), base.resolve(n));
      }

    void write(String name, String text) throws IOException
      { Files.write(base.resolve(name), text.getBytes("ISO-8859-1")); }

    /** Adds lines to the temporary params.ini, ahead of the shipped ones. */
    void ini(String... nameValue) throws IOException
      {
        StringBuilder s = new StringBuilder();
        for (int n = 0; n < nameValue.length; n += 2)
          s.append("<param name=\"" + nameValue[n] + "\" value=\"" + nameValue[n + 1] + "\">\n");
        write("params.ini", s + new String(Files.readAllBytes(Paths.get("web/params.ini")), "ISO-8859-1"));
      }

    /**
     * Writes a puzzle file with its cells in plain order. Rows use '#' for a square without a
     * letter; in the newer format, modes gives each square's mode as a hex digit. The clue lines
     * hold the ignored line before the down clues.
     */
    void puzzle(String name, int format, String[] rows, String[] modes, String notes, String... clues) throws IOException
      {
        int w = rows[0].length(), h = rows.length, maxp = w * h;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte)w, (byte)h, 0, 0, 0, 0, 0, 0, 0, 0, (byte)format }, 0, 11);
        out.write(new byte[format == 0 ? 5 : 53], 0, format == 0 ? 5 : 53);
        for (int pos = 0; pos < maxp; pos++)
          {
            char ch = rows[pos / w].charAt(pos % w);
            int m = modes == null ? (ch == '#' ? 1 : 0) : Character.digit(modes[pos / w].charAt(pos % w), 16);
            out.write(ch == '#' ? 1 : ch);
            if (format != 0) out.write(m);
          }
        out.write(new byte[maxp], 0, maxp);
        write(name, new String(out.toByteArray(), "ISO-8859-1") + "t\na\nc\n\n" + notes + "\nAcross\n" + String.join("\n", clues) + "\n");
      }

    /** Writes a GIF picture of one colour. */
    void gif(String name, int w, int h, int rgb) throws IOException
      {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
          for (int y = 0; y < h; y++)
            im.setRGB(x, y, rgb);
        ImageIO.write(im, "gif", base.resolve(name).toFile());
      }

    Object get(String field) throws Exception
      {
        Field f = cweaplet.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(a);
      }

    void set(String field, Object value) throws Exception
      {
        Field f = cweaplet.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(a, value);
      }

    int num(String field) throws Exception { return ((Number)get(field)).intValue(); }

    /** The cursor as "x,y,direction". */
    String cursor() throws Exception { return num("xCur") + "," + num("yCur") + "," + num("curDir"); }

    char sol(int x, int y) throws Exception { return ((char[][])get("sol"))[y][x]; }

    String param(String name) throws Exception
      {
        Method m = cweaplet.class.getDeclaredMethod("myGetParameter", String.class);
        m.setAccessible(true);
        return (String)m.invoke(a, name);
      }

    /** Two passes, as the container's repaint loop gives: the move, then the solved check. */
    void update() { a.update(g); a.update(g); }

    /** Types the grid's letters square by square ('#' and ' ' squares are passed over). */
    void fill(String... rows) throws Exception
      {
        for (int y = 0; y < rows.length; y++)
          for (int x = 0; x < rows[y].length(); x++)
            if (rows[y].charAt(x) > ' ' && rows[y].charAt(x) != '#')
              {
                clickCell(x, y);
                key(rows[y].charAt(x));
              }
      }

    void key(int... keys) { for (int k : keys) { a.keyDown(evt, k); update(); } }

    void mouse(int x, int y) { a.mouseMove(evt, x, y); a.update(g); }

    void click(int x, int y) { mouse(x, y); a.mouseDown(evt, x, y); a.mouseUp(evt, x, y); update(); }

    /** Clicks the centre of grid square (cx, cy). */
    void clickCell(int cx, int cy) throws Exception
      {
        int c = num("cell");
        click(num("xOfs") + c * cx + c / 2, num("yOfs") + c * cy + c / 2);
      }

    /** Clicks the centre of item n of itemLoc (a button or a panel). */
    void clickItem(int n) throws Exception
      {
        int[] r = ((int[][])get("itemLoc"))[n];
        click(r[0] + r[2] / 2, r[1] + r[3] / 2);
      }

    /** Counts the pixels of colour rgb in item n of itemLoc. */
    int count(int n, int rgb) throws Exception
      {
        int[] r = ((int[][])get("itemLoc"))[n];
        int k = 0;
        for (int x = r[0]; x < r[0] + r[2]; x++)
          for (int y = r[1]; y < r[1] + r[3]; y++)
            if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) k++;
        return k;
      }

    int cellRGB(int cx, int cy) throws Exception
      {
        int c = num("cell");
        return screen.getRGB(num("xOfs") + c * cx + 2, num("yOfs") + c * cy + c - 3) & 0xFFFFFF;
      }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase()
      {
        try { return base.toUri().toURL(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
      }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { shown.add(url.toString()); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public void showStatus(String s) { status = s; }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
  }
