/*
 * A Processing game in which a 15-segment chain follows the mouse while dudes enter from the
 * screen edges and either steer toward a random apple or toward a chain segment. gamerun holds the
 * TITLE, PLAY or DEAD state, and a click on the title or death screen calls startGame, which
 * resets apples, dudes and score. Each draw() pass spawns dudes, drags the chain, then moves and
 * tests every dude. A dude is eaten by the head, kills the player by touching the body, or grabs
 * an apple that then rides along with it. Sound snippets are loaded in setup and closed in stop.
 */
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;

public class draggin extends PApplet {
	float SNAKEHEADSIZE,
	DUDESIZE,
	APPLESIZE;
	float[] segx,segy;
	float segLength;
	float dudeChance;
	float dudeSpeedRange;
	HashSet dudes,apples;
	int TITLE,PLAY,DEAD;
	
	boolean applesgone;
	
	Minim minim;
	AudioSnippet hooray;
	AudioSnippet[] chomp;
	
	int gamerun;
	int score;
	
	float mx,my;
	
	int MODEFIGHT,MODEGETAPPLE,MODERUNAPPLE;
	
	public void setup() {
		size(200,200);
		minim = new Minim(this);
		textFont(loadFont("BlackadderITC-Regular-30.vlw"),30);
		textAlign(CENTER);
		smooth();
		strokeWeight(5);
		ellipseMode(CENTER);
	
		hooray = minim.loadSnippet("hooray.mp3");
		
		// chomp gets its five slots in initFields, which the constructor runs before setup, so
		// files 0.mp3 to 4.mp3 are loaded.
		for (int i = 0; i < chomp.length; i++) {
			chomp[i] = minim.loadSnippet(i+".mp3");
		}
	}
	
	public void mouseClicked() {
		if (gamerun==TITLE || gamerun==DEAD) startGame();
	}
	
	public void stop() {
		hooray.close();
		for (int i = 0; i < chomp.length; i++) {
			chomp[i].close();
		}
		super.stop();
	}
	
	public void startGame() {
		// With dudeChance 40, random(40) < 1 spawns a dude on roughly one frame in forty.
		dudeChance = 40;
		dudeSpeedRange = 2;
		dudes.clear();
		apples.clear();
		apples.add(new apple(100,70,0,-1));	
		apples.add(new apple(70,130,-.5f,.5f));
		apples.add(new apple(130,130,.5f,.5f));
		addDude();
		gamerun = PLAY;
		score = 0;
		applesgone = false;
	}
		
	public void draw() {
		
		if (gamerun==TITLE) {
			fill(0);
			text("DRAGGIN",100,40);
			text("save thine apples",100,80);
			text("and thy ass",100,110);
			text("from yon villagers",100,140);
			text("(clickest to play)",100,180);
		} else {
			// Spawning and difficulty ramping keep going after death.
			if (dudes.size() == 0 || random(dudeChance) < 1) { 
				// A spawn is forced when no dudes remain. Each spawn lowers dudeChance by 0.1
				// while it is above 5 and widens the speed range by 0.01.
				addDude();
				if (dudeChance > 5) dudeChance-=.1f;
				dudeSpeedRange+=.01f;
			}
			
			// Once dead, mx and my stop updating, so the chain freezes where the player died.
			if (gamerun!=DEAD) {
				mx=mouseX;
				my=mouseY;
			}
			
			background(226);

			if (gamerun!=DEAD) {
				stroke(0,128,0,100);
				fill(0,128,0,100);
			} else {
				stroke(0,20,0,100);
				fill(0,40,0,100);			
			}
		
			// Segment 0 chases the head, and each later segment chases the position its
			// predecessor just received, so the loop order produces the trailing effect.
			dragSegment(0, mx, my); 
			for(int i=0; i<segx.length-1; i++) {
				dragSegment(i+1, segx[i], segy[i]);
			}
			ellipse(mx,my,SNAKEHEADSIZE,SNAKEHEADSIZE);
	
			Iterator iterator = dudes.iterator();
			while (iterator.hasNext()) {
				dude d = (dude)iterator.next();

				d.move();

				// A dude removed here is done with for this pass, so it is never removed twice.
				if (farOffscreen(d.x,d.y,30)) { iterator.remove(); continue; }

				// Eating only happens in PLAY and uses the live mouse position. Clearing the
				// carrier leaves a stolen apple lying where its dude was eaten.
				if (gamerun==PLAY && circlesOverlap(mouseX,mouseY,SNAKEHEADSIZE/2f+2,d.x,d.y,DUDESIZE/2f+2)) {
					if (d.mode == MODERUNAPPLE) {
						d.targetapple.carrier = null;
					}
					iterator.remove();

					int index = (int)random(chomp.length);
					chomp[index].rewind();
					chomp[index].play();

					// Kills stop scoring once every apple has left the screen.
					if (!applesgone) score++;
					continue;
				}
				
				// The body test skips the last segment and treats each segment as a point. The
				// hooray sound plays only on the switch into DEAD.
				for(int i=0; i<segx.length-1; i++) {
					if (circlesOverlap(segx[i],segy[i],0,d.x,d.y,DUDESIZE/2f+3)) {
						if (gamerun!=DEAD) {
							hooray.rewind();
							hooray.play();
						}
						gamerun = DEAD;
					}
				}

				// The offsets store where the apple sat relative to the dude at pickup, so the
				// apple keeps that position as it is carried.
				if (d.mode == MODEGETAPPLE && circlesOverlap(d.targetapple.x,d.targetapple.y,APPLESIZE/2f+3,d.x,d.y,DUDESIZE/2f+3)) {
					d.escapeWithApple();
					d.targetapple.carrier = d;
					d.targetapple.offsetx = d.targetapple.x-d.x;
					d.targetapple.offsety = d.targetapple.y-d.y;
				}

				d.draw();
			}
		
			// An apple clears allGone only while it is within 20 pixels of the screen. The
			// offscreen flag makes hooray play once per lost apple.
			boolean allGone = true;
			for (Iterator i=apples.iterator(); i.hasNext(); ) {
				apple a = (apple)i.next();
				if (a.carrier!=null) {
					a.x = a.carrier.x + a.offsetx;
					a.y = a.carrier.y + a.offsety;
				}
				
				if (!farOffscreen(a.x,a.y,20)) {
					allGone = false;
				} else if (!a.offscreen) {
					a.offscreen = true;
					hooray.rewind();
					hooray.play();
				}
				
				a.draw();
			}
			if (allGone) applesgone = true;
			
			// When dead, s becomes "and " so the apple message reads as a continuation of the
			// death message.
			String s="";
			if (gamerun == DEAD) {
				fill(0,200);
				text("THOU ART",100,70);
				text("SLAIN",100,100);
				text(s+"(clickest to replay)",100,180);
				s = "and ";
			}
			if (applesgone) {
				fill(0,200);
				text(s+"all thine apples",100,130);
				text("are stolen",100,150);
			}
			
			fill(0,100);
			text(score,100,15);
		} 
	}
	
	public boolean circlesOverlap(float c1x, float c1y, float c1r, float c2x, float c2y, float c2r) {
		float distance = sqrt(  pow(c1x-c2x,2) + pow(c1y-c2y,2)  );
		// Circles that exactly touch count as overlapping.
		return distance <= c1r+c2r;
	}
	
	// Pulls segment i toward (xin, yin), keeping it segLength away, then draws it.
	public void dragSegment(int i, float xin, float yin) {
	  // For example, a segment at (0,0) with target (20,0) gets angle 0 and moves to (11,0),
	  // exactly 9 from the target.
	  float dx = xin - segx[i];
	  float dy = yin - segy[i];
	  float angle = atan2(dy, dx);  
	  segx[i] = xin - cos(angle) * segLength;
	  segy[i] = yin - sin(angle) * segLength;
	  segment(segx[i], segy[i], angle);
	}
	
	public void segment(float x, float y, float a) {
	  pushMatrix();
	  translate(x, y);
	  rotate(a);
	  line(0, 0, segLength, 0);
	  popMatrix();
	} 
	
	class dude {
		float x,y;
		float xs,ys;
		int mode;
		apple targetapple;
		int dragontarget;
		
		dude(float x, float y, float xs, float ys, int mode) {
			this.x = x;
			this.y = y;
			this.xs = xs;
			this.ys = ys;
			this.mode = mode;
			
			if (this.mode == MODEGETAPPLE) {
				// (int)random(size) yields an index from 0 to size-1, so any current apple can be
				// chosen.
				int index = (int)random(apples.size());
				targetapple = (apple)apples.toArray()[index];
			}
		}
		
		public void move() {
			if (mode == MODEFIGHT) {
				// On about half the frames the velocity is nudged 0.1 toward the target and then
				// scaled by 0.9. That bounds speed: steady steering settles at 0.9 per axis,
				// because (0.9+0.1)*0.9 = 0.9.
				if (random(10) < 5) {
					if (x<segx[dragontarget]) xs+= .1f;
					else xs-=.1f;
					if (y<segy[dragontarget]) ys+= .1f;
					else ys-=.1f;
					xs*=.9f;
					ys*=.9f;
				}
				x+=xs;
				y+=ys;
			}
			
			if (mode == MODEGETAPPLE) {
				if (random(10) < 5) {
					if (x<targetapple.x) xs+= .1f;
					else xs-=.1f;
					if (y<targetapple.y) ys+= .1f;
					else ys-=.1f;
					xs*=.9f;
					ys*=.9f;
				}
				x+=xs;
				y+=ys;
			}
			
			if (mode == MODERUNAPPLE) {
				// A fleeing dude moves at the apple's fixed escape velocity and never steers.
				x+=xs;
				y+=ys;
			}
		}
		
		public void escapeWithApple() {
			mode = MODERUNAPPLE;
			xs = targetapple.gox;
			ys = targetapple.goy;
		}
		
		public void draw() {
			stroke(0,0,0,100);
			fill(0,0,0,100);
			ellipse(x,y,DUDESIZE,DUDESIZE);
		}
	}
	
	class apple {
		dude carrier;
		boolean offscreen;
		float offsetx,offsety;
		float x,y;
		float gox,goy;
		
		apple(float x, float y, float gox, float goy) {
			carrier = null;
			offscreen = false;
			this.x = x;
			this.y = y;
			this.gox = gox;
			this.goy = goy;
		}
		
		public void draw() {
			stroke(255,0,0,100);
			fill(255,0,0,100);
			ellipse(x,y,APPLESIZE,APPLESIZE);
			stroke(0,255,0,100);
			line(x+1,y-APPLESIZE/2,x+1,y-APPLESIZE);
		}
	}
	
	public void addDude() {
		float pos = random(200);
		float speed = random(dudeSpeedRange);
		float otherSpeed = random(dudeSpeedRange);
		// Along-edge drift is negative when the dude starts past the midpoint, so it drifts back
		// toward the centre.
		if (pos > 100) otherSpeed*=-1;
		float x=0,y=0,xs=0,ys=0;
		// Sides 0 to 3 are left, right, top and bottom. For example, side 1 with pos 150 starts at
		// (205,150) moving left and drifting upward.
		int side = (int)random(4);
		if (side==0) {
			x=-5;
			y=pos;
			xs=speed;
			ys=otherSpeed;
		}
		if (side==1) {
			x=205;
			y=pos;
			xs=-1*speed;
			ys=otherSpeed;
		}
		if (side==2) {
			x=pos;
			y=-5;
			xs=otherSpeed;
			ys=speed;
		}
		if (side==3) {
			x=pos;
			y=205;
			xs=otherSpeed;
			ys=-1*speed;
		}
		dude d = new dude(x,y,xs,ys,(int)random(2));

		// A dude whose chosen apple is already more than 30 pixels offscreen becomes a fighter
		// instead.
		if (d.targetapple != null && farOffscreen(d.targetapple.x,d.targetapple.y,30)) {
			d.mode = MODEFIGHT;
		}
		if (d.mode==MODEFIGHT) {
			// Fighters chase a random segment index from 0 to 14.
			d.dragontarget = (int)random(segx.length);
		}

		dudes.add(d);
	}
	
	public boolean farOffscreen(float x, float y, float amount) {
		// The test is true when the point is more than amount pixels outside the 200x200 canvas.
		if (x<-amount || x>200+amount || y<-amount || y>200+amount) return true;
		return false;
	}
	
	static public void main(String args[]) {
		PApplet.main(new String[] {"draggin" });
	}

	private final void initFields() {
		SNAKEHEADSIZE = 18f;
		DUDESIZE = 5;
		APPLESIZE = 10f;
		segx = new float[15];
		segy = new float[15];
		segLength = 9f;
		// This dudeChance is replaced by startGame before any spawning happens.
		dudeChance = 0f;
		dudeSpeedRange = 2f;
		dudes = new HashSet();
		apples = new HashSet();
		TITLE = 0;
		PLAY = 1;
		DEAD = 2;
		applesgone = false;
		chomp = new AudioSnippet[5];
		gamerun = TITLE;
		MODEFIGHT = 0;
		MODEGETAPPLE = 1;
		MODERUNAPPLE = 2;
	}
	public draggin() {
		initFields();
	}
}
