import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

/**
 * Label that draws the maze, the nodes and the agents, releasing one agent every releasecount
 * ticks.
 */
class Engine extends JLabel implements Runnable {

	BufferedImage img;
	Image sp;
	/**
	 * agentsnumber is used up to zero in the constructor, then reused as the index of the next
	 * agent to release.
	 */
	int agentsnumber = 10,
			releasecount = 20,
			agWidth, agHeight;
	Vector agents;
	int count = releasecount;
	private Thread thread;

	// for double buffering
	private BufferedImage bimg;

	public Engine(BufferedImage img, Point startpix, Point finishpix, Vector world) {
		setBackground(Color.white);

		// the maze
		this.img = img;

		// Spawn agents
		this.agents = new Vector();

		// All agents share the same start, finish and world; only their release times differ.
		while(this.agentsnumber > 0) {
			this.agents.add(new Agent(startpix, finishpix, world));
			this.agentsnumber--;
		}

		// Agent image
		try {
			URL	url = UBQTMain.class.getResource("gfx/spider.gif");

			// Load the agent image
			sp = ImageIO.read(url);
		}
		catch(IOException e) {
			System.out.println("No agent image");
		}

		// Obtain width and height of the image
		agWidth = sp.getWidth(this);
		agHeight = sp.getHeight(this);
	}

	public void drawEngine(int w, int h, Graphics2D g2) {

		// Set image position in the middle of window
		int x = (this.getWidth() - img.getWidth()) / 2;
		int y = (this.getHeight() - img.getHeight()) / 2;

		AffineTransform at = new AffineTransform();
		at.translate(x, y);

		// Draw the maze
		g2.drawImage(this.img, at, this);
		g2.setTransform(at);

		// Paint nodes
		for(int i = 0; i < Agent.nodes.size(); i++) {

			// For each possible direction in every node
			Node nd = (Node)Agent.nodes.get(i);
			for(int k = 0; k < nd.branches.size(); k++) {
				Branch br = (Branch)nd.branches.get(k);
				// Color code data
				if(br.dead) {
					g2.setColor(Color.red);
				}
				else if(br.explored) {
					g2.setColor(Color.yellow);
				}
				else {
					g2.setColor(Color.green);
				}
				// Paint branch
				g2.drawLine((int)nd.position.x, (int)nd.position.y, br.edge.x, br.edge.y);
			}
			// Color code data
			if(nd.dead) {
				g2.setColor(Color.red);
			}
			else {
				g2.setColor(Color.green);
			}
			// Paint node (red for dead, green by default)
			g2.fillOval((int)nd.position.x-4, (int)nd.position.y-4, 8, 8);
		}

		/* Draw agents */
		for(int i = 0; i < agents.size(); i++) {
			Agent ag = (Agent)agents.get(i);
			// Place agent image at agent coordinates
			g2.translate(- this.agWidth/2, - this.agHeight/2);
			g2.rotate(ag.orientation, (int)ag.position.x + this.agWidth/2, (int)ag.position.y + (this.agHeight/2));
			g2.drawImage(sp, (int)ag.position.x, (int)ag.position.y, this);
			g2.rotate(-ag.orientation, (int)ag.position.x + this.agWidth/2, (int)ag.position.y + (this.agHeight/2));
			g2.translate(this.agWidth/2, this.agHeight/2);
		}
	}


	// Double buffering
	public Graphics2D createGraphics2D(int w, int h) {
		Graphics2D g2 = null;
		// The back buffer is reallocated only when the size changes.
		if(bimg == null || bimg.getWidth() != w || bimg.getHeight() != h) {
			bimg = (BufferedImage)createImage(w, h);
		}
		g2 = bimg.createGraphics();
		g2.setBackground(getBackground());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.clearRect(0, 0, w, h);
			return g2;
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		Graphics2D g2 = createGraphics2D(d.width, d.height);
		drawEngine(d.width, d.height, g2);
		g2.dispose();
		g.drawImage(bimg, 0, 0, this);
	}

	// For animation
	public void start() {
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY); // to not put the rest of the system down
		thread.start();
		// Start agent
		for(int i = 0; i < agents.size(); i++) {
			Agent ag = (Agent)agents.get(i);
			// Each agent's thread is still null here, so run() returns at once; agents really
			// start when released in run below.
			ag.run();
		}
	}

	public synchronized void stop() {
		// The node graph is static, so this clears it for every agent.
		Agent.nodes.clear();
		for(int i = 0; i < agents.size(); i++) {
			Agent ag = (Agent)agents.get(i);
			ag.stop();
		}
		thread = null;
	}

	public void run() {
		Thread me = Thread.currentThread();
		while (thread == me) {
			count--;

			// 20 ticks of 20 ms release one agent about every 400 ms.
			if(count == 0) {
				// Spawn new agent if necessary
				count = releasecount;
				if(this.agentsnumber < this.agents.size()){
					Agent ag = (Agent)agents.get(this.agentsnumber);
					ag.start();
					this.agentsnumber++;
				}
			}

			repaint();
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				break;
			}
		}
		thread = null;
	}
}
