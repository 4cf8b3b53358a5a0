import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class UBQTMain extends JFrame implements ActionListener, ChangeListener, MouseListener {
	private static final long serialVersionUID = -6300968292870654269L;

	String lastImgFileName = "lasttimepath.dat", samplefile = "gfx/sample.jpg", splashfile = "gfx/splash.jpg";
	/**
	 * Holds Line objects; toLines rebuilds it and it is handed to Engine in step 5.
	 */
	Vector world = new Vector();
	Engine engine;
	/**
	 * Indexed [row][col], where true marks an obstacle. renderObjs builds it, getOnlyOutline trims
	 * it and toLines consumes it.
	 */
	boolean objMatrix[][];
	BufferedImage img = null;
	int iteration; // Counter for the small-length tolerance in fuzzyCompare

	// GUI Components
	private JPanel upperpan, steppan, generalpan, mainpan, imagepan, statuspan,
			step1, step2, step3, step4, step5;
	private JLabel stepnum, step2num, step3num, step4num, step5num, statustit,
			imglab, spc, tipit;
	private JButton closebut, contbut, backbut;
	private JTextArea infoarea, tipsarea;
	ImageIcon ic;
	// Step 1
	private JButton opennew, openlast, opensample;
	// Step 2
	private JButton identstartbut, identfinbut;
	// Step 3
	private JButton identcolorbut;
	private JSlider precslider;
	private JComboBox objIdMode;
	String obsiStrings[] = { "Basic", "Smart", "by Space", "by Obstacle" };
	private JButton viewpic, runexlp;

	static final String S1 = "Step1", S2 = "Step2", S3 = "Step3", S4 = "Step4",
			S5 = "Step5";

	Cursor CrossCursor = new Cursor(Cursor.CROSSHAIR_CURSOR), DefaultCursor = new Cursor(Cursor.DEFAULT_CURSOR), HGlassCursor = new Cursor(Cursor.WAIT_CURSOR);

	int Step = 1, precision = 55, imgCols = 0, imgRows = 0;
	Color defaultcolor = Color.WHITE;

	boolean pickpixel = false;

	Point startpix = new Point(-1, -1), finishpix = new Point(-1, -1);

	public static void main(String argv[]) {
		new UBQTMain();
	}

	public UBQTMain() {
		super("UBQT Swarm");

		setLocation(50, 50);
		setSize(1024, 768);
		setBackground(Color.white);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(createContentPane());
		setVisible(true);
	}

	private Container createContentPane() {
		setCursor(HGlassCursor);
		URL url;
		url = UBQTMain.class.getResource(splashfile);
		ic = new ImageIcon(url);

		Container pane = new JPanel(new BorderLayout());

		step1 = new JPanel();
		step1.add(stepnum = new JLabel("STEP 1: Load Environment"));
		step1.add(opennew = new JButton("Load an image"));
		step1.add(openlast = new JButton("Load last image"));
		step1.add(opensample = new JButton("Load sample image"));
		opennew.addActionListener(this);
		openlast.addActionListener(this);
		opensample.addActionListener(this);

		step2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		step2.add(step2num = new JLabel("STEP 2: Identify Start and Finish"));
		step2.add(identstartbut = new JButton("Identify Start"));
		step2.add(identfinbut = new JButton("Identify Finish"));
		identstartbut.addActionListener(this);
		identfinbut.addActionListener(this);
		step2.setVisible(false);

		step3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		step3.add(step3num = new JLabel("STEP 3: Identify Obstacles"));
		step3.add(objIdMode = new JComboBox(obsiStrings));
		step3.add(identcolorbut = new JButton("Color"));
		step3.add(precslider = new JSlider(JSlider.HORIZONTAL, 0, 255,
				precision));
		identcolorbut.setBackground(Color.WHITE);
		identcolorbut.setEnabled(false);
		precslider.addChangeListener(this);
		objIdMode.addActionListener(this);
		identcolorbut.addActionListener(this);
		step3.setVisible(false);

		step4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		step4.add(step4num = new JLabel("STEP 4: Generate Borders"));
		step4.add(viewpic = new JButton("View original image"));
		viewpic.addActionListener(this);

		step5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		step5.add(step5num = new JLabel("STEP 5: Explore"));

		steppan = new JPanel(new CardLayout());
		steppan.add(step1, S1);
		steppan.add(step2, S2);
		steppan.add(step3, S3);
		steppan.add(step4, S4);
		steppan.add(step5, S5);

		generalpan = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		generalpan.add(backbut = new JButton("BACK"));
		generalpan.add(contbut = new JButton("CONTINUE"));
		generalpan.add(spc = new JLabel("       "));
		generalpan.add(closebut = new JButton("EXIT"));
		backbut.setEnabled(false);
		contbut.setEnabled(false);
		backbut.addActionListener(this);
		contbut.addActionListener(this);
		closebut.addActionListener(this);

		upperpan = new JPanel(new BorderLayout());
		upperpan.add(steppan, BorderLayout.WEST);
		upperpan.add(generalpan, BorderLayout.EAST);

		imagepan = new JPanel(new BorderLayout());
		imagepan.setBackground(Color.WHITE);
		imagepan.add(imglab = new JLabel(ic), BorderLayout.CENTER);
		 imglab.addMouseListener(this);

		statuspan = new JPanel();
		// The untouched panel background serves as the normal button colour restored when leaving
		// pick mode.
		defaultcolor = statuspan.getBackground();
		statuspan.setLayout(new BoxLayout(statuspan, BoxLayout.Y_AXIS));
		statuspan.setBorder(new LineBorder(defaultcolor, 5));
		statuspan.add(statustit = new JLabel("Information"));
		statuspan.add(new JScrollPane(infoarea = new JTextArea("", 20, 15),
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		infoarea.setEditable(false);
		infoarea.setLineWrap(true);
		infoarea.setWrapStyleWord(true);
		statuspan.add(new JLabel("  "));
		statuspan.add(tipit = new JLabel("Tips"));
		statuspan.add(new JScrollPane(tipsarea = new JTextArea("", 5, 15),
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		tipsarea.setEditable(false);
		tipsarea.setLineWrap(true);
		tipsarea.setWrapStyleWord(true);

		mainpan = new JPanel(new BorderLayout());
		mainpan.add(imagepan, BorderLayout.CENTER);
		mainpan.add(statuspan, BorderLayout.EAST);

		pane.add(upperpan, BorderLayout.NORTH);
		pane.add(mainpan, BorderLayout.CENTER);

		infoarea.setText(infoarea.getText() + "Environment ready.\n");

		tipsarea
				.setText("Please, load an image you would like to work with. Use either of the 3 options.");

		setCursor(DefaultCursor);
		return pane;
	}

	// Initial screen setup
	public void initStep1() {
		tipsarea
				.setText("Please, load an image you would like to work with. Use either of the 3 options.");
		backbut.setEnabled(false);
		contbut.setEnabled(true);
		ic = new ImageIcon(img);
		imglab.setIcon(ic);
		imglab.setVisible(true);
		showPanel(S1);
	}

	/**
	 * Initialize start and finish point identification tab
	 */
	public void initStep2() {
		tipsarea
				.setText("Here you need to set two points on the image: where the swarm will spawn and where it will try to move. Press the corresponding button and then mark the point with a click on the image. You need to set both start and destination.");
		backbut.setEnabled(true);
		pickpixel = false;
		// Continue needs both points placed. Otherwise drawSF enables it once the second point is
		// clicked.
		if (startpix.getX() != -1 & finishpix.getX() != -1)
			contbut.setEnabled(true);
		else
			contbut.setEnabled(false);
		drawSF(); // May repost an existing image
		showPanel(S2);
	}

	/**
	 * Initialize obstacle definition tab
	 */
	public void initStep3() {
		imagepan.setBackground(Color.WHITE);
		backbut.setEnabled(true);
		contbut.setEnabled(true);
		showPanel(S3);
		renderObjs();
	}

	/**
	 * Initialize border detection. Here is where most of algorithm takes place.
	 */
	public void initStep4() {
		this.setCursor(HGlassCursor);
		pickpixel = false; // Allow viewing the original image
		viewpic.setText("View original image");
		tipsarea
				.setText("Now you can see the bounds of the world we generated. Differently colored fragments of borders stand for different lines. It is desirable that they precisely define the bounds of object but that there are not too many of them. If there seem too lines, you may want to redefine objects by going a step back. ");

		backbut.setEnabled(true);
		contbut.setEnabled(true);
		showPanel(S4);

		boolean[][] fillMatrix = new boolean[imgRows][imgCols];

		// Order matters here. fill builds the reachable area that getOnlyOutline needs, and
		// toLines then consumes the trimmed objMatrix, clearing pixels as it turns them into
		// lines.
		fill((int) startpix.getX(), (int) startpix.getY(), fillMatrix);
		getOnlyOutline(fillMatrix);
		toLines();

		drawLines();

		// fillMatrix is false at the spawn point only when fill returned at once because the start
		// lies on an obstacle.
		if (fillMatrix[startpix.y][startpix.x] == false) {
			contbut.setEnabled(false);
			infoarea.setText(infoarea.getText()
					+ "Spawn point is positioned inside an object. Impossible to proceed!\n");
		} else {
			contbut.setEnabled(true);
			if (fillMatrix[finishpix.y][finishpix.x] == true)
				infoarea.setText(infoarea.getText()
						+ "Destination is within reachable area.\n");
			else
				infoarea.setText(infoarea.getText()
						+ "Destination is  NOT within reachable area.\n");

			infoarea.setText(infoarea.getText() + "Lines generated: "
					+ world.size() + ".\n");
		}

		this.setCursor(DefaultCursor);
	}

	/**
	 * Initialize exploration tab
	 */
	public void initStep5() {
		imagepan.setBackground(Color.WHITE);
		backbut.setEnabled(true);
		contbut.setEnabled(false);
		showPanel(S5);
	}

	/**
	 * Outputs generated line-world over the image
	 */
	public void drawLines() {
		// Black is not in the palette, so unpainted pixels never match a candidate colour in
		// matchColor.
		imagepan.setBackground(Color.BLACK);
		BufferedImage modImage = new BufferedImage(imgCols, imgRows,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D gp = modImage.createGraphics();
		gp.setColor(Color.BLACK);
		gp.fillRect(0, 0, imgCols, imgRows);

		int cc = 0;
		boolean isOnly;
		Color ArrC[] = { Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW,
				Color.WHITE }; // Current max is 5 colors. Increase array, if necessary.
		for (int i = 0; i < world.size(); i++) {
			isOnly = true;
			int tries = 0; // Colours tried for this line
			Line li = (Line) world.get(i);
			do {
				isOnly = true; // Assume significance

				// Check for high contrast of the color
				// This functions as same line colored differently instead of
				// different lines colored the same.
				cc++;
				if (cc == ArrC.length)
					cc = 0;

				// If any of the 8 neighbours of either endpoint already shows the candidate
				// colour, that colour is rejected, so lines meeting at an endpoint get different
				// colours. cc advances before the first test, so each line starts from the colour
				// after the previous line's. When all of them are rejected, the last one tried is
				// kept.
				if (matchColor(li.getx1() - 1, li.gety1() - 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx1(), li.gety1() - 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx1() + 1, li.gety1() - 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx1() - 1, li.gety1(), ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx1() + 1, li.gety1(), ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx1() - 1, li.gety1() + 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx1(), li.gety1() + 1, ArrC[cc], modImage))
					isOnly = false;

				if (matchColor(li.getx1() + 1, li.gety1() + 1, ArrC[cc], modImage))
					isOnly = false;

				if (matchColor(li.getx2() - 1, li.gety2() - 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2(), li.gety2() - 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2() + 1, li.gety2() - 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2() - 1, li.gety2(), ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2() + 1, li.gety2(), ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2() - 1, li.gety2() + 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2(), li.gety2() + 1, ArrC[cc], modImage))
					isOnly = false;
				if (matchColor(li.getx2() + 1, li.gety2() + 1, ArrC[cc], modImage))
					isOnly = false;

			} while (!isOnly & ++tries < ArrC.length);

			gp.setColor(ArrC[cc]);
			gp.drawLine(li.getx1(), li.gety1(), li.getx2(), li.gety2());
		}
		ic = new ImageIcon(modImage);
		imglab.setIcon(ic);

	}

	/**
	 * Checks the presence of pointed color on the point. Used by drawLines() method
	 */
	public boolean matchColor(int x, int y, Color c,
			BufferedImage modImage) {
		int pixel, cc;
		// Points outside the image never match, so endpoints on the border need no special case.
		// The full ARGB value is compared.
		if (x >= 0 & y >= 0 & x < imgCols & y < imgRows) {
			pixel = modImage.getRGB(x, y);
			cc = c.getRGB();
			if (cc == pixel)
				return true;
		}
		return false;
	}

	/**
	 * Call the "seamstress" method on every pixel in object matrix.
	 */
	public void toLines() {
		// Clearing first means re-entering step 4 rebuilds world instead of appending to it.
		// objMatrix itself is rebuilt by renderObjs when step 3 is shown again.
		world.clear();

		for (int row = 0; row < this.imgRows; row++) {
			for (int col = 0; col < this.imgCols; col++) {
				if (objMatrix[row][col]) {
					seamstress(row, col);
				}
			}
		}
	}

	/**
	 * Fit the lines best suitable to deal with the given pixel. This method
	 * [for given pixel] takes analyzes 3x3 matrix around and then takes
	 * currently longest side and fits a line on it. Then it goes back and
	 * destroys (sets to WHITE) unnecessary pixels. Then it checks 2 more rows
	 * left and right of the specified row. If their length differ from the
	 * original one by some factor only (1.5 by default), the line is considered
	 * to have same curvature and the procedure repeats. If it reaches the
	 * dead-end of fails to fit into that freedom limit, it breaks and new line
	 * starts from the advanced index. <br>
	 * This method has 4 tricky parts: <br>
	 * I. Handling single pixels.<br>
	 * II. [Being able] Fitting line within the line. (When there is 2 lines on
	 * the same point). <br>
	 * III. Handling differences in length to precisely approximate actual
	 * orientation of the line. For example, we do not create 5-pixel line with
	 * 1-pixel offset in either direction from long 100-pixel neighbor. This is
	 * done so as user would not be bothered by aliasing.<br>
	 * IV. Calculates angles with bias towards skipping pixels, to reduce
	 * possible deviation caused by aliasing and low quality of the image.<br>
	 * Also it does not move the line from its original position until it
	 * absolutely needs to!
	 */
	public void seamstress(int row, int col) {
		// A pixel with no set 8-neighbour yields no line and is simply cleared.
		if (!analyzePix(row - 1, col - 1) & !analyzePix(row, col - 1)
				& !analyzePix(row + 1, col - 1) & !analyzePix(row - 1, col)
				& !analyzePix(row + 1, col) & !analyzePix(row - 1, col + 1)
				& !analyzePix(row, col + 1) & !analyzePix(row + 1, col + 1)) {
			objMatrix[row][col] = false;
			return;
		}

		// Determine the direction and start point
		int x = col, y = row; // Internal coordinates os start point
		Point start = new Point(col, row); // Returned coordinates
		int hLen = 0, vLen = 0; // Length of a side
		int rx = 0, ry = 0; // x,y of right corner (most right)
		int lx = 0, ly = 0; // x,y of left corner (most left)
		int Length = 0; // Length of current side
		boolean isHor = true; // Side identification
		iteration = 0;

		// Walk right while pixels are set, counting hLen. analyzePix returns
		// FALSE for coordinates that are not valid (anyone <0 or > size).
		while (analyzePix(y, x)) {
			hLen++;
			x++;
		}
		// The walk overshoots by one, so stepping back makes rx the last set pixel. hLen and vLen
		// both count the start pixel, so each is at least 1.
		x--;
		rx = x;
		x = col;

		while (analyzePix(y, x)) { // same as above, but for vertical
			vLen++;
			y++;
		}
		ry = y = y - 1;
		y = row;

		// We exit with current x and y to be the FINAL point coordinates
		// respectively.

		// Reuse the vertical and horizontal variables to determine in which
		// direction
		// to move in. One is already used so reuse the other
		if (hLen > vLen) {
			Length = hLen;
			isHor = true;
			x = rx;
		} else {
			Length = vLen;
			isHor = false;
			y = ry;
		}
		eraseBack(isHor, x, y, Length);

		Point finish = new Point(x, y);

		int lLength = 0;
		boolean rightOk = false, leftOk = false;

		rx = x;
		ry = y;
		lx = x;
		ly = y; // Set some initial values for functions below.
		// Note that Left and Right have different meanings depending on the
		// orientation. Better to think of them like U and D (up and down).

		Point altfin = new Point(x, y);
		// Analyze Left Side
		if (analyzePix(y + 1, col - 1)) {
			x = col - 1;
			y = y + 1;
			altfin = new Point(x, y);

			// The same as above, but in opposite directions depending on
			// orientation.
			if (isHor)
				while (analyzePix(y, x)) {
					lLength++;
					x--;
				}
			else
				while (analyzePix(y, x)) {
					lLength++;
					y++;
				}

			if (isHor)
				x++;
			else
				y--;

			if (fuzzyCompare(Length, lLength)) {
				leftOk = true;
				lx = x;
				ly = y;
			}
		}

		// Analyze Right Side
		int rLength = 0;
		x = rx;
		y = ry;

		// Create alternative finish point. End point if one will not match all
		// parameter, but is still somewhat acceptable and likely should be
		// used.
		Point altfin1 = new Point(x, y);
		if (analyzePix(y + 1, x + 1)) {
			x = x + 1;
			y = y + 1;
			altfin1 = new Point(x, y);

			if (isHor)
				while (analyzePix(y, x)) {
					rLength++;
					x++;
				}
			else
				while (analyzePix(y, x)) {
					rLength++;
					y++;
				}

			if (isHor)
				x--;
			else
				y--;

			if (fuzzyCompare(Length, rLength)) {
				rightOk = true;
				rx = x;
				ry = y;
			}
		}

		if (!rightOk & !leftOk) { // Case I. No neighbors fit. ONLY pixel
			if (rLength > 0)
				finish = altfin1;
			else {
				objMatrix[finish.y][finish.x] = true; // restore dead end line
			}

			if (lLength > 0) {
				if (isHor)
					start = altfin;
			} else {
				objMatrix[start.y][start.x] = true; // restore dead end line
			}

			world.add(new Line((int) start.getX(), (int) start.getY(),
					(int) finish.getX(), (int) finish.getY()));
			return;
		} else if (rightOk & leftOk) { // Case II. Pixel in the middle of the
										// line
			if (rLength > 0)
				finish = altfin1;
			if (lLength > 0) {
				if (isHor)
					start = altfin;
			}

			world.add(new Line((int) start.getX(), (int) start.getY(),
					(int) finish.getX(), (int) finish.getY()));
			return;
		}

		// Case III. One Side.

		// Begin building main line
		if (rightOk) { // Go right
			finish = new Point(rx, ry);
			eraseBack(isHor, rx, ry, rLength);
			x = rx; // Update coordinates
			y = ry;
		} else { // go left
			finish = new Point(lx, ly);
			if (isHor)
				start.x = start.x + Length - 1;
			eraseBack(isHor, lx, ly, lLength);
			x = lx;
			y = ly;
		}

		// Each pass follows the next step of a staircase in the chosen direction and extends
		// finish while the run length stays within fuzzyCompare of Length. The first mismatch ends
		// the line.
		do {
			// Now analyze the new block of length, starting from the new point.
			rLength = 0;
			if (leftOk) {
				x--;
				y++;
				altfin = new Point(x, y);
				if (isHor)
					while (analyzePix(y, x)) {
						rLength++;
						x--;
					}
				else
					while (analyzePix(y, x)) {
						rLength++;
						y++;
					}
			} else {
				x++;
				y++;
				altfin = new Point(x, y);
				if (isHor)
					while (analyzePix(y, x)) {
						rLength++;
						x++;
					}
				else
					while (analyzePix(y, x)) {
						rLength++;
						y++;
					}

			}

			// Step back onto the last set pixel
			if (!isHor) {
				y--;
			} else {
				if (leftOk)
					x++;
				else
					x--;
			}

			if (fuzzyCompare(Length, rLength)) {
				finish = new Point(x, y);
				eraseBack(isHor, x, y, rLength);
			} else {
				if (rLength > 0)
					finish = altfin;
				else {
					objMatrix[finish.y][finish.x] = true; // restore dead end
															// line
				}
			}

			// Then move on to the next row
		} while (fuzzyCompare(Length, rLength));

		world.add(new Line((int) start.getX(), (int) start.getY(), (int) finish.getX(), (int) finish.getY()));

	}

	/**
	 * Compares accessed with expected line ignoring insignificant (yet,
	 * inevitable) differences. If exceeds them, a new line should start from
	 * the aberrant pixel.
	 */
	public boolean fuzzyCompare(int initial, int match) {
		double freedom = 1.5;
		int maxPerPixelFreedom = 5;
		// An empty run never matches. This is also what ends the row-by-row loop in seamstress
		// when the next row holds no set pixel.
		if (match == 0)
			return false;

		// A run of 1 against a run of 2 gives a ratio of 0.5 or 2, which always fails the ratio
		// test. It is let through up to maxPerPixelFreedom times, counted in iteration, which
		// seamstress resets for each new line.
		if (initial == 2 & match == 1 | initial == 1 & match == 2) {
			if (iteration < maxPerPixelFreedom) {
				iteration++;
				return true;
			}
		}

		// Accepts when initial / match lies strictly between 0.5 (2 - freedom) and 1.5. With
		// initial 10, match 7 gives 1.43 and passes, match 6 gives 1.67 and fails, and match 20
		// gives exactly 0.5 and fails.
		if ((double) initial / match < freedom & (double) initial / match > 2 - freedom)
			return true;

		return false;
	}

	/**
	 * Destroy the 'side' side of the line, accessing in given direction and
	 * from given point.
	 */
	public void eraseBack(boolean isHor, int x, int y, int len) {
		// Walks at most len pixels from (x, y): forward if the next pixel along the run is set,
		// otherwise backward, stopping at the first unset pixel. A pixel is cleared only if it
		// lacks a set neighbour on at least one side across the run, so pixels with neighbours on
		// both sides stay for lines that cross them.
		int cur = 0; // current length
		boolean plus = false;
		if (isHor) { // Horizontal pixel-by-pixel rather
						// than block-by-block
			// eraseBack
			if (analyzePix(y, x + 1)) {
				plus = true;
			}

			while (analyzePix(y, x) & cur < len) {
				cur++;
				if (!analyzePix(y + 1, x) | !analyzePix(y - 1, x))
					objMatrix[y][x] = false;
				if (plus) // If we go forward, advance to position
					x++;
				else
					// Otherwise go back
					x--;
			}
		} else { // Vert
			if (analyzePix(y + 1, x)) {

				plus = true;
			}

			// now eraseBack
			while (analyzePix(y, x) & cur < len) {
				cur++;
				if (!analyzePix(y, x + 1) | !analyzePix(y, x - 1))
					objMatrix[y][x] = false;
				if (plus)
					// Vertical Mode: if we are going down, then
					// increment
					// vertical position
					y++;
				else
					y--;
			}
		}
	}

	/**
	 * 'Plugging a gap' means storing two coordinates that differ, within some
	 * approximation(s) for an aberrant pixel, to a single variable.
	 */
	public void plugGaps() {
		for (int idx = 0; idx < world.size(); idx++) {
			Line cur = (Line) world.get(idx);
			Point up1 = new Point(cur.x1, cur.y1), up2 = new Point(cur.x2,
					cur.y2);

			for (int i = 0; i < world.size(); i++) {
				Line che = (Line) world.get(i);
				// Handling gaps
				if (up1.distance(che.x1, che.y1) < 2) {
					cur.x1 = che.x1;
					cur.y1 = che.y1;
				} else if (up1.distance(che.x2, che.y2) < 2) {
					cur.x1 = che.x2;
					cur.y1 = che.y2;
				}
				if (up2.distance(che.x1, che.y1) < 2) {
					cur.x2 = che.x1;
					cur.y2 = che.y1;
				} else if (up2.distance(che.x2, che.y2) < 2) {
					cur.x2 = che.x2;
					cur.y2 = che.y2;
				}
			}

			world.remove(idx);

			world.add(cur);
		}
		System.out.println("Finishing gaps");
	}

	/**
	 * Simple: return false if either coordinates are out of matrix bounds or
	 * there is no object on these coordinates.
	 */
	public boolean analyzePix(int row, int col) {
		if (row < 0 | row >= imgRows | col < 0 | col >= imgCols)
			return false;
		if (objMatrix[row][col] == false)
			return false;
		return true;
	}

	/**
	 * 'analyzePix` methods' reverse version. Returns true if either one of the
	 * coordinates is out of bounds of a matrix.
	 */
	public boolean analyzePixRev(int row, int col) {
		if (row < 0 | row >= imgRows | col < 0 | col >= imgCols)
			return true;
		if (objMatrix[row][col] == false)
			return false;
		return true;
	}

	/**
	 * Scanline flood fill of the free space reachable from the given point.
	 * Reached pixels are marked in fillMatrix.
	 */
	public void fill(int x, int y, boolean[][] fillMatrix) {
		int cu[] = new int[] { x, y };
		PointQueue Q = new PointQueue();

		// Starting on an obstacle leaves fillMatrix all false, which initStep4 reports as a spawn
		// point inside an object. x is the column and y the row, so the matrices are indexed
		// [y][x].
		if (objMatrix[y][x]) // If the initial point is wrong, we can't
								// proceed
			return;
		else {
			Q.enqueue(new Point(x, y));
		}

		// proceed
		while (Q.size() > 0) {
			Point p = Q.dequeue();
			cu[0] = (int) p.getX();
			cu[1] = (int) p.getY();

			// A point can be queued more than once. Pixels already filled are skipped here, which
			// keeps the fill finite.
			if (objMatrix[cu[1]][cu[0]] == false                                                  
					& fillMatrix[cu[1]][cu[0]] == false) {
				fillMatrix[cu[1]][cu[0]] = true;
				
				int le = 0; //1st level (left, include middle point)
				boolean doUp = true, doDown = true; 
				
				// The left scan includes the dequeued pixel itself, since le starts at 0, and
				// stops before column 0. The right scan starts at le 1 and stops before the last
				// column. The outer frame is settled in getOnlyOutline.
				while (cu[0] - le > 0 && !objMatrix[cu[1]][cu[0] - le]) {
					fillMatrix[cu[1]][cu[0] - le] = true;
					
					if (cu[1] > 1) {
						if (objMatrix[cu[1] - 1][cu[0] - le]) {
							// doUp and doDown seed only one queue entry per unbroken free stretch
							// in the adjacent row. An obstacle pixel re-arms the flag so the next
							// stretch gets its own seed.
							doUp = true;
						} else if (doUp) {
							Q.enqueue(new Point(cu[0] - le, cu[1] - 1));
							doUp = false;
						}
					}

					if (cu[1] < imgRows - 1) {
						if (objMatrix[cu[1] + 1][cu[0] - le]) {
							doDown = true;
						} else if (doDown) {
							Q.enqueue(new Point(cu[0] - le, cu[1] + 1));
							doDown = false;
						}
					}
					
					le++;
				}

				le = 1; //2nd level (right, exclude middle point)
				doUp = true;
				doDown = true; 
				while (cu[0] + le < imgCols - 1 && !objMatrix[cu[1]][cu[0] + le]) {
					fillMatrix[cu[1]][cu[0] + le] = true;
					
					if (cu[1] > 1) { //upper
						if (objMatrix[cu[1] - 1][cu[0] + le]) {
							doUp = true;
						} else if (doUp) {
							Q.enqueue(new Point(cu[0] + le, cu[1] - 1));
							doUp = false;
						}
					}
					
					if (cu[1] < imgRows - 1) { //downer
						if (objMatrix[cu[1] + 1][cu[0] + le]) {
							doDown = true;
						} else if (doDown) {
							Q.enqueue(new Point(cu[0] + le, cu[1] + 1));
							doDown = false;
						}
					}
					
					le++;
				}
			}
		}
	}

	/**
	 * Applies pre-calculated filled matrix (the parameter) to leave ONLY BORDER
	 * pixels. Wouldn't come to help by itself.
	 */
	public void getOnlyOutline(boolean fillMatrix[][]) {
		// Kill innners
		for (int row = 1; row < this.imgRows - 1; row++)
			for (int col = 1; col < this.imgCols - 1; col++) {
				// An obstacle pixel with no reachable 4-neighbour is interior or cut off and is
				// dropped. Only obstacle pixels bordering reachable space remain for toLines.
				if (objMatrix[row][col]
						& fillMatrix[row + 1][col] == false
						& fillMatrix[row - 1][col] == false
						& fillMatrix[row][col + 1] == false
						& fillMatrix[row][col - 1] == false)
					objMatrix[row][col] = false;
			}

		// Clear edges to only allow KNOWN , REACHABLE. and connect them
		// Also Left and Right
		for (int row = 1; row < this.imgRows - 1; row++) {
			// The image frame becomes a wall wherever the reachable area touches it, and is
			// cleared elsewhere. The four corner pixels are left as they are.
			if (fillMatrix[row][1])
				objMatrix[row][0] = true;
			else if (objMatrix[row][0] & !fillMatrix[row][1])
				objMatrix[row][0] = false;

			if (fillMatrix[row][this.imgCols - 2])
				objMatrix[row][this.imgCols - 1] = true;
			else if (objMatrix[row][this.imgCols - 1]
					& !fillMatrix[row][this.imgCols - 2]) // Same
				objMatrix[row][this.imgCols - 1] = false;
		}

		// Top and Down
		for (int col = 1; col < this.imgCols - 1; col++) {
			if (fillMatrix[1][col])
				objMatrix[0][col] = true;
			else if (objMatrix[0][col] & !fillMatrix[1][col])
				objMatrix[0][col] = false;

			if (fillMatrix[this.imgRows - 2][col])
				objMatrix[this.imgRows - 1][col] = true;
			else if (objMatrix[this.imgRows - 1][col]
					& !fillMatrix[this.imgRows - 2][col])
				objMatrix[this.imgRows - 1][col] = false;
		}
	}

	/**
	 * returns [COPY of] current rgb element in the array
	 */
	public int[] getPixColor(Point p) {
		int pixel = img.getRGB((int) p.getX(), (int) p.getY());
		int color[] = new int[3];
		// Alpha is dropped, and a new array is returned on each call.
		color[0] = ((pixel >> 16) & 0xff);
		color[1] = ((pixel >> 8) & 0xff);
		color[2] = ((pixel) & 0xff);
		return color;
	}

	/**
	 * Based on the definitions put into 'objIdMode' combobox, the method makes
	 * matrix of obstacles out of given bitmap image. Also, counts current
	 * threshold level where needed.
	 */
	public void renderObjs() {
		int picArr[] = getPicArray();
		objMatrix = new boolean[imgRows][imgCols];
		int length = 0;
		boolean isLine = false;
		BufferedImage modImage = new BufferedImage(imgCols, imgRows,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D gp = modImage.createGraphics();
		gp.setColor(Color.BLACK);

		if (objIdMode.getSelectedIndex() == 0) {
			// A higher slider value lowers greyval and so marks fewer, darker pixels as obstacles.
			// At precision 55 a pixel is an obstacle only if all three channels are below 200.
			int greyval = 255 - precision;

			for (int row = 0; row < this.imgRows; row++) {
				int aRow[] = new int[imgCols];

				for (int col = 0; col < this.imgCols; col++) {
					int element = (row * imgCols) + col;
					aRow[col] = picArr[element];
				}

				for (int col = 0; col < this.imgCols; col++) {
					int r = (aRow[col] >> 16) & 0xff;
					int g = (aRow[col] >> 8) & 0xff;
					int b = (aRow[col]) & 0xff;

					if (r < greyval & g < greyval & b < greyval) {
						objMatrix[row][col] = true;
						if (isLine)
							length++;
						else
							isLine = true;
					} else {
						objMatrix[row][col] = false;
						if (isLine) {
							isLine = false;
							// length counts the set pixels after the first one of a run, so a run
							// of n pixels has length n - 1 and starts at col - length - 1. With
							// pixels 3, 4 and 5 set and col 6 reached, length is 2 and the
							// rectangle is drawn from x 3 with width 2, covering 3 to 5.
							gp.drawRect(col - length - 1, row, length, 0);
							length = 0;
						}
					}
				}

				if (isLine) {
					isLine = false;
					// A run that reaches the right edge ends at imgCols - 1, so it starts at
					// imgCols - 1 - length. The state is reset here so a run never carries into
					// the next row.
					gp.drawRect(this.imgCols - length - 1, row, length, 0);
					length = 0;
				}
			}
		} else if (objIdMode.getSelectedIndex() == 1 | objIdMode.getSelectedIndex() == 2) {
			Color cl;
			int[] sti = new int[3];
			if (objIdMode.getSelectedIndex() == 1) {
				int[] fii;
				// Both points exist here, since step 2 enables Continue only once both are placed.
				// Their colours are averaged per channel: (240,240,240) and (200,220,180) give
				// (220,230,210).
				sti = getPixColor(this.startpix);
				fii = getPixColor(this.finishpix);
				sti[0] = (sti[0] + fii[0]) / 2;
				sti[1] = (sti[1] + fii[1]) / 2;
				sti[2] = (sti[2] + fii[2]) / 2;
			} else {
				cl = identcolorbut.getBackground();
				int icl = cl.getRGB();
				sti[0] = (icl >> 16) & 0xff;
				sti[1] = (icl >> 8) & 0xff;
				sti[2] = (icl) & 0xff;
			}

			for (int row = 0; row < this.imgRows; row++) {
				int aRow[] = new int[imgCols];

				for (int col = 0; col < this.imgCols; col++) {
					int element = (row * imgCols) + col;
					aRow[col] = picArr[element];
				}

				for (int col = 0; col < this.imgCols; col++) {
					int r = (aRow[col] >> 16) & 0xff;
					int g = (aRow[col] >> 8) & 0xff;
					int b = (aRow[col]) & 0xff;

					// Pixels within precision of the reference on every channel, with exclusive
					// bounds, are free space; all others become obstacles. A reference of
					// (200,200,200) with precision 55 admits channel values 146 to 254.
					if (r > sti[0] - precision & g > sti[1] - precision
							& b > sti[2] - precision & r < sti[0] + precision
							& g < sti[1] + precision & b < sti[2] + precision) {
						objMatrix[row][col] = false;
						if (isLine) {
							isLine = false;
							gp.drawRect(col - length - 1, row, length, 0);
							length = 0;
						}
					} else {
						objMatrix[row][col] = true;
						if (isLine)
							length++;
						else
							isLine = true;
					}
				}

				if (isLine) {
					isLine = false;
					gp.drawRect(this.imgCols - length - 1, row, length, 0);
					length = 0;
				}
			}

		} else { // Obstacle
			// This mode uses the inverted slider value as its tolerance, so a value of 55 gives a
			// window of plus or minus 200 around the obstacle colour.
			precision = 255 - precision;
			int[] sti = new int[3];
			Color cl;
			cl = identcolorbut.getBackground();
			int icl = cl.getRGB();
			sti[0] = (icl >> 16) & 0xff;
			sti[1] = (icl >> 8) & 0xff;
			sti[2] = (icl) & 0xff;

			for (int row = 0; row < this.imgRows; row++) {
				int aRow[] = new int[imgCols];

				for (int col = 0; col < this.imgCols; col++) {
					int element = (row * imgCols) + col;
					aRow[col] = picArr[element];
				}

				for (int col = 0; col < this.imgCols; col++) {
					int r = (aRow[col] >> 16) & 0xff;
					int g = (aRow[col] >> 8) & 0xff;
					int b = (aRow[col]) & 0xff;

					if (r > sti[0] - precision & g > sti[1] - precision
							& b > sti[2] - precision & r < sti[0] + precision
							& g < sti[1] + precision & b < sti[2] + precision) {
						objMatrix[row][col] = true;
						if (isLine)
							length++;
						else
							isLine = true;
					} else {
						objMatrix[row][col] = false;
						if (isLine) {
							isLine = false;
							gp.drawRect(col - length - 1, row, length, 0);
							length = 0;
						}
					}
				}

				if (isLine) {
					isLine = false;
					gp.drawRect(this.imgCols - length - 1, row, length, 0);
					length = 0;
				}
			}

			// This must stay paired with the inversion above, because every other reader of
			// precision expects the plain slider value.
			precision = 255 - precision;
		}

		ic = new ImageIcon(modImage);
		imglab.setIcon(ic);
	}

	/**
	 * Saves path between runs of the program
	 */
	public void writeLastImg(String path) {
		try {
			// Overwrites the file in the working directory with just this one path.
			PrintWriter writefile = new PrintWriter(new FileWriter(
					lastImgFileName));
			writefile.println(path);
			writefile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads path saved with the previous method
	 */
	public String readLastImg() {
		try {
			String path;
			BufferedReader input = new BufferedReader(new FileReader(
					lastImgFileName));
			path = input.readLine();
			input.close();
			// An empty or unreadable file falls back to the sample path.
			if (path == null)
				path = samplefile;

			return path;
		} catch (IOException e) {
			return samplefile;
		}
	}

	/**
	 * Asks for confirmation before exiting
	 */
	public void exit() {
		int ans = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to Exit?", "Confirmation",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (ans == JOptionPane.YES_OPTION)
			System.exit(0);
	}

	/**
	 * Make a step forward
	 */
	public void goForward() {
		switch (Step) {
		case 1:
			Step++;
			// -1 is the "not placed" marker that initStep2 and drawSF test, so loading a new image
			// forgets both points.
			startpix.setLocation(-1, -1);
			finishpix.setLocation(-1, -1);
			initStep2();
			break;
		case 2:
			tipsarea
					.setText("Here we define objects that will exist in 2D world. White is for free space and black is for objects. There are 4 ways to do it. The currently selected one is basic and it simply turns darker pixels to objects and brighter to space. You may adjust the threshold with the Slider above. To use a different method select it in the Dropdown box.");
			Step++;
			pickpixel = false; // turn off pixel picking from identify Start/Finish tab
			identstartbut.setBackground(defaultcolor);
			identfinbut.setBackground(defaultcolor);
			// The threshold is computed before initStep3 so that the first renderObjs already uses
			// it.
			getBestThreshold();
			initStep3();
			break;
		case 3:
			Step++;
			pickpixel = false;
			initStep4();
			break;
		case 4:
			tipsarea.setText("Now the swarm is ready to explore your picture. Sit back and enjoy");
			Step++;

			imagepan.remove(imglab);
			// The engine takes the place of imglab, so no pixel picking is possible in step 5.
			imagepan.add(engine = new Engine(img, startpix, finishpix, world), BorderLayout.CENTER);
			engine.setDoubleBuffered(true);
			engine.start();

			initStep5();
			break;

		default:
			break;
		}
	}

	/**
	 * Make a step back
	 */
	public void goBackward() {
		switch (Step) {
		case 2:
			Step--;
			identstartbut.setBackground(defaultcolor);
			identfinbut.setBackground(defaultcolor);
			initStep1();
			break;
		case 3:
			pickpixel = false;
			Step--;
			ic = new ImageIcon(img);
			imglab.setIcon(ic);
			initStep2();
			break;
		case 4:
			tipsarea
					.setText("Define objects that will exist in 2D world. White is for free space and black is for objects.");
			Step--;
			initStep3();
			break;
		case 5:
			Step--;
			
			engine.stop();
			imagepan.remove(engine);
			
			// A fresh label replaces the engine and needs the mouse listener again for picking. ic
			// still holds the last shown icon until drawLines redraws.
			imagepan.add(imglab = new JLabel(ic), BorderLayout.CENTER);
			imglab.addMouseListener(this);
			
			viewpic.setText("View original image");
			
			tipsarea
			.setText("Now you can see the bounds of the world we generated. Differently colored fragments of borders stand for different lines. It is desirable that they precisely define the bounds of object but that there are not too many of them. If there seem too lines, you may want to redefine objects by going a step back. ");

			backbut.setEnabled(true);
			contbut.setEnabled(true);
			showPanel(S4);
			
			drawLines();
			
			break;
		default:
			break;
		}
	}

	/**
	 * Use packaged image. Set path to resource and call this method to enjoy
	 * the result.
	 */
	public void getPackagedImg(String path) {
		setCursor(HGlassCursor);

		try {
			URL url;
			url = UBQTMain.class.getResource(path);
			img = ImageIO.read(url);
		} catch (IOException e) {
			infoarea.setText(infoarea.getText() + "Invalid image path!");
			setCursor(DefaultCursor);
			return;
		}
		// imgCols and imgRows size every matrix and loop later on, so they change only after a
		// successful read.
		imgCols = img.getWidth(this);
		imgRows = img.getHeight(this);

		ic = new ImageIcon(img);
		imglab.setIcon(ic);
		contbut.setEnabled(true);

		infoarea.setText(infoarea.getText()
				+ "--------------------------------------\n");
		infoarea.setText(infoarea.getText() + "Image " + imgCols + " x "
				+ imgRows + " loaded successfully.\n");

		tipsarea.setText("Now you may press 'Continue' to proceed.");

		setCursor(DefaultCursor);
	}

	/**
	 * Take a valid path and draw this image on the imglab object.
	 */
	public void getImg(String path) {
		setCursor(HGlassCursor);

		try {
			BufferedImage read = ImageIO.read(new File(path));
			if (read == null) // No reader for this format
				throw new IOException(path);
			img = read;
		} catch (IOException e) {
			infoarea.setText(infoarea.getText() + "Invalid image path!");
			setCursor(DefaultCursor);
			return;
		}
		imgCols = img.getWidth(this);
		imgRows = img.getHeight(this);

		ic = new ImageIcon(img);
		imglab.setIcon(ic);
		contbut.setEnabled(true);

		infoarea.setText(infoarea.getText()
				+ "--------------------------------------\n");
		infoarea.setText(infoarea.getText() + "Image " + imgCols + " x "
				+ imgRows + " loaded successfully.\n");

		tipsarea.setText("Now you may press 'Continue' to proceed.");

		setCursor(DefaultCursor);
	}

	public void showPanel(String card) { // Shows one of the step panels
		CardLayout cl = (CardLayout) (steppan.getLayout());
		cl.show(steppan, card);
	}

	// Handling Identify Start pix/Finish pix buttons
	public void startclick() {
		// This compares by reference with the constant set below. The green background doubles as
		// the flag for which point a click will place, and mouseReleased reads it.
		if (identstartbut.getBackground() == Color.GREEN) {
			pickpixel = false;
			identstartbut.setBackground(defaultcolor);
			return;
		}

		// Only one of the two buttons may be in pick mode, so the other one returns to its normal
		// colour.
		if (pickpixel)
			identfinbut.setBackground(defaultcolor);

		pickpixel = true;

		// The current colour is kept so the button can be restored when pick mode ends.
		defaultcolor = identstartbut.getBackground();

		identstartbut.setBackground(Color.GREEN);
	}

	public void finclick() {
		if (identfinbut.getBackground() == Color.GREEN) {
			pickpixel = false;
			identfinbut.setBackground(defaultcolor);
			return;
		}

		if (pickpixel)
			identstartbut.setBackground(defaultcolor);

		pickpixel = true;

		defaultcolor = identfinbut.getBackground();

		identfinbut.setBackground(Color.GREEN);
	}

	/**
	 * Draws the start (blue) and finish (red) markers over the image.
	 */
	public void drawSF() {
		BufferedImage modImage = new BufferedImage(imgCols, imgRows, BufferedImage.TYPE_INT_ARGB);
		int x, y;
		Graphics2D gp = modImage.createGraphics();

		gp.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gp.drawImage(img, 0, 0, null);
		if (startpix.getX() != -1) {
			x = (int) startpix.getX();
			y = (int) startpix.getY();
			gp.setColor(Color.WHITE);
			gp.fillOval(x - 5, y - 5, 10, 10);
			gp.setColor(Color.BLUE);
			gp.fillOval(x - 4, y - 4, 8, 8);
		}

		if (finishpix.getX() != -1) {
			x = (int) finishpix.getX();
			y = (int) finishpix.getY();
			gp.setColor(Color.WHITE);
			gp.fillOval(x - 5, y - 5, 10, 10);
			gp.setColor(Color.RED);
			gp.fillOval(x - 4, y - 4, 8, 8);
		}

		ic = new ImageIcon(modImage);
		imglab.setIcon(ic);
		if (startpix.getX() != -1 & finishpix.getX() != -1)
			contbut.setEnabled(true);
	}

	/**
	 * pixel info, received as packed block is later sent to the algorithm as an
	 * int[] array. However we do not want to read it again and again when it is
	 * good to buffer the data so we can use as much exact pixel data as
	 * possible. That is where this method comes to play.
	 */
	public int[] getPicArray() {
		int[] picArr;
		BufferedImage buffImage = new BufferedImage(imgCols, imgRows, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gp = buffImage.createGraphics();
		gp.drawImage(img, 0, 0, null);
		DataBufferInt dataBufferInt = (DataBufferInt) buffImage.getRaster()
				.getDataBuffer();
		// The array is the raster's own storage of a fresh TYPE_INT_ARGB copy. It is row-major,
		// indexed row * imgCols + col, with one packed ARGB int per pixel; the cast holds because
		// of that image type.
		picArr = dataBufferInt.getData();

		return picArr;
	}

	/**
	 * Attempts to find optimal threshold by counting average intensity of the
	 * darker and brighter pixels.
	 */
	public void getBestThreshold() {
		
		// These are long because a sum of up to 255 per pixel would overflow an int beyond about
		// 8.4 million pixels.
		long average = 0, alow = 0, ahigh = 0;
		
		int picArr[] = getPicArray();
		
		for (int row = 0; row < this.imgRows; row++) {
			int aRow[] = new int[imgCols];
			
			for (int col = 0; col < this.imgCols; col++) {
				int element = (row * imgCols) + col;
				aRow[col] = picArr[element];
			}
			
			for (int col = 0; col < this.imgCols; col++) {
				int r = (aRow[col] >> 16) & 0xff;
				int g = (aRow[col] >> 8) & 0xff;
				int b = (aRow[col]) & 0xff;
				
				average += ((r + g + b) / 3);
			}
		}
		
		average = average / (imgRows * imgCols);
		
		for (int row = 0; row < this.imgRows; row++) {
			int aRow[] = new int[imgCols];

			for (int col = 0; col < this.imgCols; col++) {
				int element = (row * imgCols) + col;
				aRow[col] = picArr[element];
			}

			for (int col = 0; col < this.imgCols; col++) {
				int r = (aRow[col] >> 16) & 0xff;
				int g = (aRow[col] >> 8) & 0xff;
				int b = (aRow[col]) & 0xff;

				int greyval = ((r + g + b) / 3);
				if (greyval > average)
					ahigh += greyval;
				else
					alow += greyval;
			}

		}
		

		// Both sums are divided by the full pixel count, so alow + ahigh comes to about the
		// overall mean. With half the pixels at 50 and half at 250, the mean is 150, alow is 25,
		// ahigh is 125 and the threshold is 75.
		alow = (alow / (imgRows * imgCols));
		ahigh = (ahigh / (imgRows * imgCols));
		
		average = (alow + ahigh) / 2;
		precision = (int) average;
		// setValue fires stateChanged when the value changes, which renders the obstacles again
		// through renderObjs.
		precslider.setValue(precision);
	}

	// Handling separated Events from Event Listeners
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == closebut)
			exit();
		if (e.getSource() == contbut)
			goForward();
		if (e.getSource() == backbut)
			goBackward();
		if (e.getSource() == opennew) {
			JFileChooser chooser = new JFileChooser(); 
			ExampleFileFilter filter = new ExampleFileFilter();
			filter.addExtension("jpg");
			filter.addExtension("gif");
			filter.setDescription("JPG & GIF Images");
			chooser.setFileFilter(filter);
			int returnVal = chooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				getImg(chooser.getSelectedFile().getPath());
				writeLastImg(chooser.getSelectedFile().getPath()); // Save
																	// recently
																	// used
																	// image
																	// path to
																	// file
			}
		}

		if (e.getSource() == openlast) {
			getImg(readLastImg());
		}

		if (e.getSource() == opensample) {
			getPackagedImg(samplefile);
		}

		if (e.getSource() == identstartbut)
			startclick();

		if (e.getSource() == identfinbut)
			finclick();

		if (e.getSource() == objIdMode) {
			if (objIdMode.getSelectedIndex() == 3
					& identcolorbut.getBackground() == Color.WHITE) // Default
																	// for
																	// obstacle
																	// color
																	// selection
				// is BLACK
				identcolorbut.setBackground(Color.BLACK);

			if (objIdMode.getSelectedIndex() == 0)
				tipsarea
						.setText("Basic simply turns darker pixels to objects and brighter to space. You may adjust the threshold with the Slider above. ");
			else if (objIdMode.getSelectedIndex() == 1)
				tipsarea
						.setText("Smart takes the background of the start pixel and end pixel and generates threshold based on their average color. You may adjust the threshold with the Slider above. ");
			else if (objIdMode.getSelectedIndex() == 2)
				tipsarea
						.setText("Here you can identify the base color of free space yourself. Click the Color button and then click somewhere on the image to pick a color. Then click the same button again to exit the pick mode. You may adjust the threshold with the Slider above. ");
			else if (objIdMode.getSelectedIndex() == 3)
				tipsarea
						.setText("Here you can identify the base color of obstacle yourself. Click the Color button and then click somewhere on the image to pick a color. Then click the same button again to exit the pick mode. You may adjust the threshold with the Slider above. ");

			// Disable color when not used
			if (objIdMode.getSelectedIndex() == 0
					| objIdMode.getSelectedIndex() == 1)
				identcolorbut.setEnabled(false);
			else
				identcolorbut.setEnabled(true);

			// The slider is read again before rendering so a mode change uses its current value.
			precision = precslider.getValue();
			renderObjs();
		}

		if (e.getSource() == identcolorbut) {
			if (!pickpixel) {
				// While picking, the original image is shown so the colour is taken from it and
				// not from the obstacle preview. Leaving pick mode redraws the obstacles with the
				// new colour.
				pickpixel = true;
				identcolorbut.setForeground(Color.WHITE);
				ic = new ImageIcon(img);
				imglab.setIcon(ic);
			} else {
				pickpixel = false;
				identcolorbut.setForeground(Color.DARK_GRAY);
				renderObjs();
			}
		}

		if (e.getSource() == viewpic) {
			// Show original image
			if (viewpic.getText() == "View original image") {
				viewpic.setText("View Lines");
				ic = new ImageIcon(img);
				imglab.setIcon(ic);
				imagepan.setBackground(Color.WHITE);
			} else {
				viewpic.setText("View original image");
				drawLines();
			}
		}

	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == precslider) {
			precision = precslider.getValue();
			renderObjs();
		}

	}

	// Handling Mouse Events
	public void mouseClicked(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {

	}

	public void mouseReleased(MouseEvent event) {
		if (event.getComponent() == imglab & pickpixel) { // Translate
															// coordinates
															// relative to
															// screen to image
															// coordinate
															// system
			int xset = this.getWidth() - statuspan.getWidth();
			// The label centres the icon, so the image offset is half the space left around it:
			// frame width minus the status panel, and frame height minus the upper panel.
			xset = (xset - imgCols) / 2;
			int x = event.getX();
			x -= xset;

			int yset = this.getHeight() - upperpan.getHeight();
			yset = (yset - imgRows) / 2;
			int y = event.getY();
			y -= yset;

			x += (getInsets().left + getInsets().right) / 2; // Frame borders counted in xset
			y += (getInsets().top + getInsets().bottom) / 2; // and yset

			if (x >= 0 & y >= 0 & x < imgCols & y < imgRows) {
				if (identstartbut.getBackground() == Color.GREEN) {
					startpix.setLocation(x, y);
					drawSF();
				} else if (identfinbut.getBackground() == Color.GREEN) {
					this.finishpix.setLocation(x, y);
					drawSF();
				} else {
					// This branch only picks a colour for the Color button.
					Point colorpix = new Point(x, y);
					int col[] = getPixColor(colorpix);
					Color cl = new Color(col[0], col[1], col[2]);
					identcolorbut.setBackground(cl);
				}

			}
		}
	}

	public void mouseEntered(MouseEvent event) {
		if (event.getComponent() == imglab & pickpixel) {
			setCursor(CrossCursor);
		}
	}

	public void mouseExited(MouseEvent event) {
		if (event.getComponent() == imglab & pickpixel)
			setCursor(DefaultCursor);
	}
}
