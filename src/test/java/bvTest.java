/*
 * Drives the bv viewer through its key bindings and first mouse listener against a temporary
 * folder of four files, checking title, index and size after each step. Each open() starts a
 * polling thread before building bv, because bv's construction shows a modal chooser that blocks
 * until that thread answers it on the event thread. shownIn is the one value passed back from that
 * thread to the test. The last test runs this class's own main in child JVMs and checks their exit
 * status and stderr.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job, through bv as main joins it. The modal chooser is answered from another thread.
 */
public class bvTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File dir;                     // Holds a.png 400x300, b.jpg 401x301, c.txt (no image), clear d.png 40x30
    /**
     * Volatile because the answering thread writes it and the test thread reads it.
     */
    static volatile File shownIn; // Directory the last answered chooser showed

    @Before
    public void makeImages() throws Exception {
        dir = tmp.getRoot();
        // b.jpg is one pixel larger each way, so every size assertion tells the two apart; sorted
        // by name the files sit at indices 0 to 3, as the tests expect.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
        ImageIO.write(new BufferedImage(401, 301, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "b.jpg"));
        Files.write(new File(dir, "c.txt").toPath(), "not an image".getBytes());
        // An ARGB image left unpainted is fully transparent, which the paint check in
        // stepsStopAtEitherEnd relies on.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "d.png"));
    }

    /** Answers the next chooser shown with the file, or cancels it when the file is null. */
    static void answer(File choice) {
        // Polls every 50 ms and handles only the first showing dialog it finds, so each call
        // answers exactly one chooser.
        new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog) {
                        // Assumes the dialog's first content component is the chooser; anything
                        // else throws here and ends only this thread.
                        JFileChooser c = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                        shownIn = c.getCurrentDirectory();
                        // Selection runs on the event thread through invokeLater, not from this
                        // poller.
                        SwingUtilities.invokeLater(() -> {
                            if (choice == null) {
                                c.cancelSelection();
                            } else {
                                c.setSelectedFile(choice);
                                c.approveSelection();
                            }
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends polling without answering.
                    return;
                }
            }
        }).start();
    }

    /**
     * The answer must be queued before new bv, since that call blocks on the chooser. An empty
     * name resolves to the folder itself.
     */
    bv open(String name) {
        answer(new File(dir, name));
        JFrame frame = new JFrame("bv");
        bv b = new bv(frame);
        frame.setContentPane(b);
        frame.pack();
        frame.setVisible(true);
        return b;
    }

    static void key(bv b, int code) {
        // Looks up the pressed binding with no modifiers; an unbound key gives a null action and a
        // NullPointerException.
        b.getActionForKeyStroke(KeyStroke.getKeyStroke(code, 0, false)).actionPerformed(null);
    }

    static void drag(bv b, int x1, int y1, int x2, int y2) {
        // Sends only a press and a release, no drag events in between.
        MouseListener l = b.getMouseListeners()[0];
        l.mousePressed(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, x1, y1, 1, false));
        l.mouseReleased(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false));
    }

    static void assertShows(bv b, String name, int index, int width, int height) {
        assertEquals("bv: " + name, b.jf.getTitle());
        assertEquals(index, b.index);
        assertEquals(new Dimension(width, height), b.dim);
    }

    @Test
    public void openShowsChosenFileOrFirstOfFolder() {
        assertShows(open("b.jpg"), "b.jpg", 1, 401, 301);
        assertShows(open(""), "a.png", 0, 400, 300);
    }

    @Test
    public void chooseAgainReplacesOrKeepsImage() {
        bv b = open("a.png");
        answer(new File(dir, "d.png"));
        key(b, KeyEvent.VK_K);
        // The second chooser opens in the folder of the image shown.
        assertEquals(dir, shownIn);
        assertShows(b, "d.png", 3, 40, 30);
        answer(null);
        key(b, KeyEvent.VK_K);
        // A cancelled choice and a missing file both leave d.png shown.
        answer(new File(dir, "missing.png"));
        key(b, KeyEvent.VK_K);
        assertShows(b, "d.png", 3, 40, 30);
    }

    @Test
    public void stepsStopAtEitherEnd() {
        bv b = open("a.png");
        // Comma at index 0 stays at 0; the third period from index 2 stays at 3.
        key(b, KeyEvent.VK_COMMA);
        assertShows(b, "a.png", 0, 400, 300);
        key(b, KeyEvent.VK_PERIOD);
        assertShows(b, "b.jpg", 1, 401, 301);
        key(b, KeyEvent.VK_PERIOD);
        key(b, KeyEvent.VK_PERIOD);
        key(b, KeyEvent.VK_PERIOD);
        assertShows(b, "d.png", 3, 40, 30);
        BufferedImage shot = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        b.paint(shot.getGraphics());
        // The 1x1 shot reads the background, proving the old image is no longer drawn.
        assertEquals(b.getBackground().getRGB(), shot.getRGB(0, 0)); // Clear d.png is painted, not black a.png
        key(b, KeyEvent.VK_COMMA);
        assertEquals(2, b.index);
    }

    @Test
    public void cropTakesDraggedOnScreenPixels() {
        bv b = open("a.png");
        // Both ends are included: 19-10+1 = 10 wide, 14-10+1 = 5 high. The reversed drag below
        // gives the same size.
        drag(b, 10, 10, 19, 14);
        key(b, KeyEvent.VK_J);
        assertShows(b, "a.png", 0, 10, 5);
        key(b, KeyEvent.VK_PERIOD);
        drag(b, 19, 14, 10, 10);
        key(b, KeyEvent.VK_J);
        assertShows(b, "b.jpg", 1, 10, 5);
        key(b, KeyEvent.VK_COMMA);
        key(b, KeyEvent.VK_M);
        // After M, a 100x100 on-screen drag yields 100x100, so the crop counts screen pixels, not
        // source pixels.
        drag(b, 700, 500, 799, 599);
        key(b, KeyEvent.VK_J);
        assertShows(b, "a.png", 0, 100, 100);
        BufferedImage shown = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        shown.createGraphics().drawImage(b.spic, 0, 0, null);
        assertEquals(0xFF000000, shown.getRGB(99, 99)); // Opaque black of a.png, not empty space beyond it
    }

    @Test
    public void zoomCompoundsAndHalvesRoundingDown() {
        bv b = open("a.png");
        key(b, KeyEvent.VK_M);
        key(b, KeyEvent.VK_M);
        // Two doublings: 400*4 = 1600, 300*4 = 1200.
        assertShows(b, "a.png", 0, 1600, 1200);
        key(b, KeyEvent.VK_PERIOD);
        key(b, KeyEvent.VK_N);
        // 401/2 = 200.5 and 301/2 = 150.5 both round down.
        assertShows(b, "b.jpg", 1, 200, 150);
    }

    @Test
    public void fileThatDoesNotLoadIsReportedAndSteppedPast() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush so every message reaches the buffer before it is checked.
        System.setErr(new PrintStream(out, true));
        try {
            bv b = open("b.jpg");
            key(b, KeyEvent.VK_PERIOD);
            assertShows(b, "c.txt", 2, 400, 300);
            key(b, KeyEvent.VK_PERIOD);
            assertShows(b, "d.png", 3, 40, 30);
        } finally {
            System.setErr(err);
        }
        // The whole test must print exactly this one line to stderr.
        assertEquals("bv error: Unable to load c.txt", out.toString().trim());
    }

    /** Runs main in a child JVM answering the first chooser with args[0], or cancelling it; then closes the window. */
    public static void main(String[] args) {
        answer(args.length > 0 ? new File(args[0]) : null);
        bv.main(args);
        // Closing each JFrame lets the child JVM end with bv's own status.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof JFrame) {
                f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            }
        }
    }

    String run(int exit, String... choice) throws Exception {
        // Starts the same java binary and class path with bvTest as the main class; choice becomes
        // args.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "bvTest");
        pb.command().addAll(Arrays.asList(choice));
        Process p = pb.start();
        // Stderr is read to the end before waitFor, so a full pipe cannot stall the child.
        String err = new String(p.getErrorStream().readAllBytes()).trim();
        assertEquals(exit, p.waitFor());
        return err;
    }

    @Test(timeout = 120000)
    public void exitsWithStatusAndMessage() throws Exception {
        // Cancelling and choosing a missing file both exit with 255; an empty new folder gives its
        // own message, and a real image exits with 0 and prints nothing.
        assertEquals("bv error: No files were selected", run(255));
        assertEquals("bv error: No files were selected", run(255, dir + "/missing.png"));
        assertEquals("bv error: The directory contained no files", run(255, tmp.newFolder().getPath()));
        assertEquals("", run(0, dir + "/a.png"));
    }
}
