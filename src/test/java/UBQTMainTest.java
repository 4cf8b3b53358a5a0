/*
 * Tests for UBQTMain that build a fresh wizard for each test and drive it as a user would: through
 * actionPerformed with events whose source is a private component read by reflection, through
 * mouseReleased on the image label, or by calling goForward and goBackward directly. Test pictures
 * are drawn and written into a temporary folder, which also takes the last-image record. Modal
 * dialogs are opened from a helper thread so the test thread can find and answer them. After each
 * test the engine is stopped, the shared node list is cleared and the window is disposed.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wizard's jobs, driven as its buttons drive them, and the rules of UBQTMain they rest on.
 */
public class UBQTMainTest {
	/**
	 * Colours as 24-bit RGB values; DARK and LIGHT are the greys 50 and 250 used in the obstacle
	 * test.
	 */
	static final int WHITE = 0xffffff, BLACK = 0, DARK = 0x323232, LIGHT = 0xfafafa;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	UBQTMain m;
	Thread asker;

	@Before
	public void open() {
		m = new UBQTMain();
		// Points the last-image record into the temporary folder, so each test starts with no
		// saved path and its saves are deleted with the folder.
		m.lastImgFileName = new File(tmp.getRoot(), "lasttimepath.dat").getPath();
	}

	@After
	public void close() {
		// The engine stays null unless the test reached the exploration step.
		if (m.engine != null)
			m.engine.stop();
		// Agent.nodes is static and shared, so nodes left by one test would be seen by the next.
		Agent.nodes.clear();
		m.dispose();
	}

	Object get(String name) throws Exception {
		// getDeclaredField finds fields declared on UBQTMain itself, private ones included, and
		// setAccessible lets the test read them.
		Field f = UBQTMain.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(m);
	}

	void press(String name) throws Exception {
		// The event's source is the component held in the named field, standing for a click on
		// that button.
		m.actionPerformed(new ActionEvent(get(name), ActionEvent.ACTION_PERFORMED, ""));
	}

	String info() throws Exception {
		return ((JTextArea) get("infoarea")).getText();
	}

	boolean enabled(String name) throws Exception {
		return ((JComponent) get(name)).isEnabled();
	}

	/** A w x h picture in colour bg with rectangles (x, y, w, h) of colour fg, written as a file. */
	String pic(String file, int w, int h, int bg, int fg, int... r) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(new Color(bg));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(fg));
		for (int i = 0; i < r.length; i += 4)
			g.fillRect(r[i], r[i + 1], r[i + 2], r[i + 3]);
		File f = new File(tmp.getRoot(), file);
		// The last three letters of the name pick the ImageIO format, so "maze.gif" is written as
		// gif; names need a three-letter extension.
		ImageIO.write(b, file.substring(file.length() - 3), f);
		return f.getPath();
	}

	/** A click released on the picture's centre pixel, where the label shows it. */
	void clickCentre() throws Exception {
		JLabel lab = (JLabel) get("imglab");
		// For a 100 x 80 picture this lands on pixel (50, 40), as markStartAndFinish checks.
		m.mouseReleased(new MouseEvent(lab, MouseEvent.MOUSE_RELEASED, 0, 0, lab.getWidth() / 2, lab.getHeight() / 2, 1,
				false));
	}

	/** The picture the label shows now. */
	BufferedImage shown() throws Exception {
		return (BufferedImage) ((ImageIcon) ((JLabel) get("imglab")).getIcon()).getImage();
	}

	/**
	 * Runs r on the event thread, as a button does, waited on by the thread asker, and returns the
	 * modal dialog it opens. An answer given on the event thread then runs only once the dialog's
	 * modal loop has begun; one given from elsewhere may hide it before and leave the loop hanging.
	 */
	JDialog modal(Runnable r) throws Exception {
		(asker = new Thread(() -> {
			try {
				// invokeAndWait keeps asker blocked until r returns, which for a modal dialog is
				// after it closes, so asker.join waits for the whole job.
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		})).start();
		// Polls up to 200 times, 50 ms apart, about ten seconds, for any showing dialog.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog & w.isShowing())
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/** A room walled 5 px thick with a wall across at x 40 to 44; start at (sx, 30), finish at (fx, 30). */
	void toStep3(int fx, int sx) throws Exception {
		// The walls fill rows 0 to 4 and 55 to 59, columns 0 to 4 and 75 to 79, and columns 40 to
		// 44, leaving a left room of columns 5 to 39 and a right room beyond.
		m.getImg(pic("room.png", 80, 60, WHITE, BLACK, 0, 0, 80, 5, 0, 55, 80, 5, 0, 0, 5, 60, 75, 0, 5, 60, 40, 0, 5, 60));
		m.goForward();
		// The points are set directly in step 2 instead of by clicks; the second goForward enters
		// step 3.
		m.startpix.setLocation(sx, 30);
		m.finishpix.setLocation(fx, 30);
		m.goForward();
	}

	@Test
	public void startShowsStep1AndLoadsTheSample() throws Exception {
		assertEquals("UBQT Swarm", m.getTitle());
		assertTrue(info().startsWith("Environment ready.\n"));
		assertFalse(enabled("backbut"));
		assertFalse(enabled("contbut"));
		press("opensample");
		assertEquals(400, m.imgCols);
		assertEquals(300, m.imgRows);
		assertTrue(enabled("contbut"));
	}

	@Test
	public void loadAnImageThroughTheChooser() throws Exception {
		final String gif = pic("maze.gif", 30, 20, WHITE, BLACK);
		JDialog d = modal(() -> {
			try {
				press("opennew");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The chooser is the dialog's first content component.
		JFileChooser ch = (JFileChooser) d.getContentPane().getComponent(0);
		javax.swing.filechooser.FileFilter f = ch.getFileFilter();
		assertEquals("JPG & GIF Images", f.getDescription());
		assertTrue(f.accept(new File("a.JPG")));
		assertTrue(f.accept(new File("b.gif")));
		// Folders pass the filter, as the chooser needs them to browse.
		assertTrue(f.accept(tmp.getRoot()));
		assertFalse(f.accept(new File("c.png")));
		SwingUtilities.invokeAndWait(() -> {
			// Approving on the event thread closes the dialog and lets the pressed button go on to
			// load the file.
			ch.setSelectedFile(new File(gif));
			ch.approveSelection();
		});
		asker.join(5000);
		assertEquals(30, m.imgCols);
		assertEquals(20, m.imgRows);
		assertTrue(info().contains("Image 30 x 20 loaded successfully.\n"));
		// The record's first line holds the path just loaded.
		assertEquals(gif, Files.readAllLines(new File(m.lastImgFileName).toPath()).get(0));
	}

	@Test
	public void loadLastImage() throws Exception {
		// With no record yet, readLastImg gives the sample file.
		assertEquals(m.samplefile, m.readLastImg());
		m.writeLastImg(pic("last.png", 40, 30, WHITE, BLACK));
		press("openlast");
		assertEquals(40, m.imgCols);
		BufferedImage before = m.img;
		// A path to no file leaves the previous picture and its size in place.
		m.getImg(new File(tmp.getRoot(), "none.jpg").getPath());
		assertTrue(info().endsWith("Invalid image path!"));
		assertSame(before, m.img);
		assertEquals(40, m.imgCols);
	}

	@Test
	public void markStartAndFinish() throws Exception {
		m.getImg(pic("room.png", 100, 80, WHITE, BLACK));
		press("contbut");
		JButton st = (JButton) get("identstartbut"), fi = (JButton) get("identfinbut");
		press("identstartbut");
		assertSame(Color.GREEN, st.getBackground());
		// Pressing the same button again ends picking and drops the green colour.
		press("identstartbut");
		assertNotSame(Color.GREEN, st.getBackground());
		assertFalse(m.pickpixel);
		press("identstartbut");
		clickCentre();
		assertEquals(new Point(50, 40), m.startpix);
		assertFalse(enabled("contbut"));
		// Pressing the finish button while start is being picked moves picking over to finish.
		press("identfinbut");
		assertNotSame(Color.GREEN, st.getBackground());
		assertSame(Color.GREEN, fi.getBackground());
		clickCentre();
		// Both clicks hit the same pixel, so start equals finish; the continue button turns on
		// only once both are set, and the finish is shown in red.
		assertEquals(m.startpix, m.finishpix);
		assertTrue(enabled("contbut"));
		assertEquals(Color.RED.getRGB(), shown().getRGB(m.finishpix.x, m.finishpix.y));
		// A picture of a custom raster type, grey with alpha, enters step 2 as well
		press("backbut");
		// A grey model with alpha on byte samples matches no predefined type, so the loaded image
		// reports TYPE_CUSTOM.
		ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		File grey = new File(tmp.getRoot(), "grey.png");
		ImageIO.write(new BufferedImage(cm, cm.createCompatibleWritableRaster(60, 40), false, null), "png", grey);
		m.getImg(grey.getPath());
		assertEquals(BufferedImage.TYPE_CUSTOM, m.img.getType());
		press("contbut");
		assertEquals(2, m.Step);
	}

	@Test
	public void identifyObstaclesInEachMode() throws Exception {
		// Grey 50 on the left half and 250 on the right, getBestThreshold's own example.
		m.getImg(pic("two.png", 100, 80, LIGHT, DARK, 0, 0, 50, 80));
		m.goForward();
		m.startpix.setLocation(60, 40);
		m.finishpix.setLocation(90, 10);
		m.goForward();
		// Entering step 3 sets precision to 75 for this picture, and the slider shows the same
		// value.
		assertEquals(75, m.precision);
		assertEquals(75, ((JSlider) get("precslider")).getValue());
		assertObstacles(50);
		JComboBox mode = (JComboBox) get("objIdMode");
		mode.setSelectedIndex(3);
		assertEquals(75, m.precision);
		assertObstacles(50);
		mode.setSelectedIndex(1);
		assertObstacles(50);
		mode.setSelectedIndex(2);
		press("identcolorbut");
		// The centre pixel (50, 40) lies on the light half, since only columns below 50 are dark.
		clickCentre();
		press("identcolorbut");
		assertObstacles(50);
		mode.setSelectedIndex(0);
		((JSlider) get("precslider")).setValue(255);
		assertObstacles(0);
	}

	/** Obstacles are exactly the columns left of x. */
	void assertObstacles(int x) {
		// objMatrix is indexed by row first, then column.
		for (int r = 0; r < m.imgRows; r++)
			for (int c = 0; c < m.imgCols; c++)
				assertEquals("(" + c + "," + r + ")", c < x, m.objMatrix[r][c]);
	}

	@Test
	public void generateBorders() throws Exception {
		toStep3(30, 15);
		m.goForward();
		assertTrue(info().contains("Destination is within reachable area.\nLines generated: " + m.world.size() + ".\n"));
		assertTrue(m.world.size() > 0);
		for (Object o : m.world) {
			Line li = (Line) o;
			// Every endpoint lies on the left room's outline, so only the room holding the start
			// is traced.
			assertTrue(onBorder(li.getx1(), li.gety1()) & onBorder(li.getx2(), li.gety2()));
		}
		JButton view = (JButton) get("viewpic");
		press("viewpic");
		assertEquals("View Lines", view.getText());
		press("viewpic");
		assertEquals("View original image", view.getText());
	}

	@Test(timeout = 10000)
	public void drawLinesEndsWhenEveryColourIsTaken() throws Exception {
		// Five lines show all five colours around (20, 20), then a sixth line ends there.
		m.imgCols = m.imgRows = 50;
		int[] c = { 19, 5, 19, 35, 21, 5, 21, 35, 5, 19, 35, 19, 5, 21, 35, 21, 5, 5, 35, 35, 20, 20, 20, 45 };
		for (int i = 0; i < c.length; i += 4)
			m.world.add(new Line(c[i], c[i + 1], c[i + 2], c[i + 3]));
		m.drawLines();
		// (20, 40) lies only on the sixth line, 20 px beyond (20, 20), so its colour shows whether
		// that line stopped there.
		assertNotEquals(Color.BLACK.getRGB(), shown().getRGB(20, 40));
	}

	/** The left room's walls as seen from inside it. */
	boolean onBorder(int x, int y) {
		// Inside the left room the wall pixels met first are column 4 and 40 and rows 4 and 55.
		return (x == 4 | x == 40) & y >= 4 & y <= 55 | (y == 4 | y == 55) & x >= 4 & x <= 40;
	}

	@Test
	public void generateBordersReportsUnreachableAndWalledStarts() throws Exception {
		// A finish at (60, 30) lies in the right room, beyond the wall at columns 40 to 44.
		toStep3(60, 15);
		m.goForward();
		assertTrue(info().contains("Destination is  NOT within reachable area.\n"));
		// An unreachable finish is reported but still lets the user go on.
		assertTrue(enabled("contbut"));
		m.goBackward();
		// (42, 30) is inside the cross wall, so border generation refuses to go on.
		m.startpix.setLocation(42, 30);
		m.goForward();
		assertTrue(info().endsWith("Spawn point is positioned inside an object. Impossible to proceed!\n"));
		assertFalse(enabled("contbut"));
	}

	@Test
	public void exploreAndBack() throws Exception {
		toStep3(30, 15);
		m.goForward();
		m.goForward();
		assertEquals(5, m.Step);
		// Step 5 runs ten agents, and the engine takes the label's place in the image panel.
		assertEquals(10, m.engine.agents.size());
		assertSame(m.engine, ((JPanel) get("imagepan")).getComponent(0));
		assertFalse(enabled("contbut"));
		// A node added by hand shows that going back empties the shared node list.
		Agent.nodes.add(new Node(new javax.vecmath.Vector2d(20, 20)));
		press("backbut");
		assertEquals(4, m.Step);
		assertTrue(Agent.nodes.isEmpty());
		assertSame(get("imglab"), ((JPanel) get("imagepan")).getComponent(0));
		m.goBackward();
		m.goBackward();
		assertEquals(2, m.Step);
		// Going back to step 2 keeps the start and finish set before.
		assertEquals(new Point(15, 30), m.startpix);
		assertEquals(new Point(30, 30), m.finishpix);
		assertTrue(enabled("contbut"));
	}

	@Test
	public void exitAnsweredNoKeepsTheWindow() throws Exception {
		JDialog d = modal(() -> m.exit());
		JOptionPane q = (JOptionPane) d.getContentPane().getComponent(0);
		assertEquals("Are you sure you want to Exit?", q.getMessage());
		// The answer is given on the event thread, as the modal helper requires.
		SwingUtilities.invokeAndWait(() -> q.setValue(JOptionPane.NO_OPTION));
		asker.join(5000);
		// The helper thread has ended and the dialog is hidden, so the no answer returned and
		// closed it.
		assertFalse(asker.isAlive() | d.isShowing());
		assertTrue(m.isDisplayable());
	}

	@Test
	public void fuzzyCompareRules() {
		assertTrue(m.fuzzyCompare(10, 7));
		assertFalse(m.fuzzyCompare(10, 6));
		assertFalse(m.fuzzyCompare(10, 20));
		assertFalse(m.fuzzyCompare(10, 0));
		// With iteration reset to 0 the same pair passes five calls and fails the sixth, so the
		// result depends on this shared count as well as on the two values.
		m.iteration = 0;
		for (int i = 0; i < 5; i++)
			assertTrue(m.fuzzyCompare(2, 1));
		assertFalse(m.fuzzyCompare(2, 1));
	}

	@Test
	public void fillStopsAtWallsAndOutlineKeepsOnlyBorders() {
		m.imgRows = 10;
		m.imgCols = 12;
		m.objMatrix = new boolean[10][12];
		for (int r = 0; r < 10; r++)
			for (int c = 5; c < 8; c++)
				m.objMatrix[r][c] = true;
		boolean[][] fm = new boolean[10][12];
		// (5, 5) is a wall cell, so filling from it marks nothing.
		m.fill(5, 5, fm);
		for (boolean[] row : fm)
			for (boolean b : row)
				assertFalse(b);
		// Filling from (2, 5) covers columns 0 to 4 of every row and stops at the wall starting at
		// column 5.
		m.fill(2, 5, fm);
		assertTrue(fm[5][4] & fm[1][2] & fm[8][1]);
		assertFalse(fm[5][5] | fm[5][8] | fm[2][10]);
		// Afterwards only wall cells next to the filled area stay objects: column 5 stays, 6 and 7
		// are cleared, the filled edge column 0 is marked and the unfilled right side is not.
		m.getOnlyOutline(fm);
		assertTrue(m.objMatrix[5][5]);
		assertFalse(m.objMatrix[5][6] | m.objMatrix[5][7]);
		assertTrue(m.objMatrix[5][0]);
		assertFalse(m.objMatrix[5][11]);
	}
}
