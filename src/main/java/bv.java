/*
 * Displays one image at a time from a chosen directory and lets the keyboard step through, crop
 * and zoom it. getFileList fills img with the sorted directory listing and picks index. Every
 * change of image then goes through loadImage, which waits for the pixels, sets dim and resets
 * spic to pic, and then through showImage, which sizes the panel and frame to dim and repaints.
 * pic holds the unscaled image and spic the painted one; crop reads spic and writes pic, while
 * zoom scales pic to a size derived from dim.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class bv extends JPanel {
    /**
     * x1,y1 and x2,y2 are the press and release points written by SelectionMouseListener; width
     * and height are the target size read by scaleImage.
     */
    int x1, y1, width, height;
    int x2, y2;                   // Application parameters

    Dimension dim;                // The image's dimensions
    Image pic, spic;              // Versions of the image used throughout the app
    String[] img;                 // Array listing all the selected files
    String path;                  // Current directory
    int index;                    // The current file in the array
    MouseListener track_mouse;    // Interface for the mouse
    JFrame jf;                    // The frame containing the panel
    Toolkit dtk;                  // Toolkit instance which enables image manipulation

    public bv(JFrame jf) {
        this.jf = jf;
        this.dtk = Toolkit.getDefaultToolkit();
        this.dim = new Dimension();

        getFileList();

        ActionListener request = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                getFileList();
            }
        };
        ActionListener next = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Stops at the last entry instead of wrapping. Entries are whatever the directory
                // listing holds, so a subdirectory is stepped onto too and loadImage reports it as
                // unloadable.
                if (index < img.length - 1) {
                    pic = dtk.getImage(path + img[++index]);
                    loadImage();
                }
            }
        };
        ActionListener previous = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (index > 0) {
                    pic = dtk.getImage(path + img[--index]);
                    loadImage();
                }
            }
        };
        ActionListener crop = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int temp;
                // Swaps corners so a drag in any direction yields a top-left origin, e.g. press
                // (50,40) and release (10,20) become x1=10, y1=20, x2=50, y2=40.
                if (x2 < x1) {
                    temp = x1;
                    x1 = x2;
                    x2 = temp;
                }
                if (y2 < y1) {
                    temp = y1;
                    y1 = y2;
                    y2 = temp;
                }
                // Crops spic, the image as shown, so panel coordinates match its pixels; the +1
                // keeps both corner pixels, e.g. x 10..50 gives width 41. The result replaces pic,
                // so later zooms scale the cropped image.
                pic = createImage(new FilteredImageSource(spic.getSource(),
                        new CropImageFilter(x1, y1, x2 - x1 + 1, y2 - y1 + 1)));
                loadImage();
            }
        };
        ActionListener zoomIn = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Doubles the displayed size, not the original: two presses on a 100x80 image give
                // 400x320. Each step rescales from pic, so quality does not compound.
                width = (int) (2 * dim.getWidth());
                height = (int) (2 * dim.getHeight());
                scaleImage();
            }
        };
        ActionListener zoomOut = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Integer truncation: a 101x81 view becomes 50x40.
                width = (int) (dim.getWidth() / 2);
                height = (int) (dim.getHeight() / 2);
                scaleImage();
            }
        };
        // Map events to keystrokes
        registerKeyboardAction(request, KeyStroke.getKeyStroke(KeyEvent.VK_K, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // WHEN_IN_FOCUSED_WINDOW fires these keys whenever the frame is focused, even if the panel
        // itself lacks focus.
        registerKeyboardAction(next, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(previous, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(crop, KeyStroke.getKeyStroke(KeyEvent.VK_J, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(zoomIn, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(zoomOut, KeyStroke.getKeyStroke(KeyEvent.VK_N, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Construct mouse listener to track cropping rectangle selection by user
        track_mouse = new SelectionMouseListener(this);

        addMouseListener(track_mouse);
    }

    /**
     * Opens the chooser at the current path. A chosen directory starts at its first sorted entry;
     * a chosen file starts at its own position among its siblings. Cancelling, or naming a missing
     * file, exits only if nothing was loaded yet; otherwise the current image stays.
     */
    void getFileList() {
        JFileChooser chooser = new JFileChooser(path);
        chooser.setDialogTitle("bv: File Requester");
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            if (f.exists()) {
                if (f.isDirectory()) {
                    img = f.list();
                } else // It must be a file
                {
                    img = f.getParentFile().list();    // Parent of the file
                }
                if (img.length > 0) {
                    // Sorting gives a stable stepping order and is required by the binarySearch
                    // below.
                    Arrays.sort(img);
                } else {
                    System.err.println("bv error: The directory contained no files");
                    // This exit applies even on a later request with an image already shown.
                    System.exit(-1);
                }
                if (f.isDirectory()) {
                    // The trailing slash lets entry names be appended directly when building each
                    // image path.
                    path = f.getPath() + "/";
                    index = 0;
                } else // Its a file
                {
                    path = f.getParent() + "/";
                    index = Arrays.binarySearch(img, f.getName());
                }
                // getImage returns before pixels arrive; loadImage blocks until they do.
                pic = dtk.getImage(path + img[index]);
                loadImage();
            } else {
                if (path == null) {
                    System.err.println("bv error: No files were selected");
                    System.exit(-1);
                }
            }
        } else {
            if (path == null) {
                System.err.println("bv error: No files were selected");
                System.exit(-1);
            }
        }
    }

    /**
     * Waits until pic is loaded so its width and height are known, falling back to 400x300 on
     * error, then titles the frame with the current entry name.
     */
    void loadImage() {
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(pic, 0);

        try {
            tracker.waitForID(0);
        }                 // Wait until image is fully loaded before rendering
        catch (InterruptedException e) {
        }

        if (!tracker.isErrorAny()) {
            dim.setSize(pic.getWidth(this), pic.getHeight(this));
        } else {
            System.err.println("bv error: Unable to load " + img[index]);
            dim.setSize(400, 300); // Set to a default size
        }
        // Resetting spic discards any earlier zoom, so a new or cropped image shows at full size.
        spic = pic;
        jf.setTitle("bv: " + img[index]);
        showImage();
    }

    public static void main(String[] args) {
        final JFrame frame = new JFrame("bv");
        bv bvobj = new bv(frame);
        frame.setContentPane(bvobj);
        // pack uses the preferred size that showImage already set from the first image, since the
        // constructor loaded it.
        frame.pack(); // Set window to "compact" size

        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent w) {
                System.exit(0);
            }
        });
    }

    // Override the default behaviour of JPanel to do actual display rendering.
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing at the origin makes mouse coordinates equal spic pixel coordinates, which the
        // crop relies on.
        g.drawImage(spic, 0, 0, this);
    }

    void scaleImage() {
        // Storing the new size in dim makes the next zoom compute from this size.
        dim.setSize(width, height);
        spic = pic.getScaledInstance(width, height, Image.SCALE_FAST);
        showImage();
    }

    void showImage() {
        // Setting both the panel's preferred size and the frame's size to dim makes the window
        // follow each load, crop and zoom; validate lays the frame out again.
        setPreferredSize(dim);
        repaint();
        jf.setSize(dim);
        jf.validate();
    }
}
