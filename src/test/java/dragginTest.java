/*
 * JUnit tests drive the draggin sketch by hand. game() builds it on a 200 by 200 Java2D surface
 * and runs setup. playing() clicks past the title and empties the villager list. Each test then
 * places villagers with dudeAt and steps frames by calling draw itself, then checks the sketch's
 * fields such as gamerun, score, dudes, apples and the segment arrays. Every test builds its own
 * sketch, so no state carries over between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

// The sketch is an Applet: run under a display (xvfb-run) and the ALSA stand-in, as the README says.
public class dragginTest {

	/**
	 * The surface is attached, sized and begun before setup, since the test expects setup to leave
	 * a font on d.g; the seed is fixed after setup so spawns repeat from run to run.
	 */
	static draggin game() {
		draggin d = new draggin();
		PGraphicsJava2D g = new PGraphicsJava2D();
		g.setParent(d);
		g.setPrimary(true);
		g.setSize(200, 200);
		d.g = g;
		g.beginDraw();
		d.setup();
		d.randomSeed(1);
		return d;
	}

	/**
	 * The click moves TITLE to PLAY and the test expects one villager from it; clearing dudes
	 * leaves only the villagers each test adds.
	 */
	static draggin playing() {
		draggin d = game();
		d.mouseClicked();
		d.dudes.clear();
		return d;
	}

	static draggin.dude dudeAt(draggin d, float x, float y, int mode) {
		draggin.dude v = d.new dude(x, y, 0, 0, mode);
		d.dudes.add(v);
		return v;
	}

	/**
	 * Each call to draw is one frame; nothing else advances the sketch.
	 */
	static void frames(draggin d, int n) {
		for (int i = 0; i < n; i++) d.draw();
	}

	@Test
	public void startLoadsFontAndSoundsAndWaitsForAClick() {
		draggin d = game();
		assertNotNull(d.g.textFont);
		assertNotNull(d.hooray);
		for (int i = 0; i < d.chomp.length; i++) assertNotNull(d.chomp[i]);
		frames(d, 10);
		assertEquals(d.TITLE, d.gamerun);
		assertTrue(d.dudes.isEmpty());
	}

	@Test
	public void clickOnTitleOrDeathStartsAFreshGameAndDuringPlayChangesNothing() {
		draggin d = game();
		d.mouseClicked();
		assertEquals(d.PLAY, d.gamerun);
		assertEquals(3, d.apples.size());
		assertEquals(1, d.dudes.size());
		assertEquals(0, d.score);
		d.score = 4;
		d.mouseClicked();
		assertEquals(4, d.score);
		assertEquals(1, d.dudes.size());
		d.gamerun = d.DEAD;
		d.applesgone = true;
		// After 100 frames in DEAD, the click must reset score to 0, dudeSpeedRange to 2,
		// applesgone to false and the apples to three.
		frames(d, 100);
		d.mouseClicked();
		assertEquals(d.PLAY, d.gamerun);
		assertEquals(2, d.dudeSpeedRange, 0);
		assertEquals(0, d.score);
		assertFalse(d.applesgone);
		assertEquals(3, d.apples.size());
	}

	@Test
	public void dragonFollowsTheMouse() {
		draggin d = playing();
		for (int i = 0; i < 30; i++) {
			d.mouseX = 60 + 3 * i;
			d.mouseY = 150 - 2 * i;
			d.draw();
		}
		assertEquals(d.mouseX, d.mx, 0);
		assertEquals(d.mouseY, d.my, 0);
		// After 30 frames the head sits on the mouse, and each segment lies exactly segLength from
		// the one before it, within 1e-3.
		assertEquals(d.segLength, PApplet.dist(d.mx, d.my, d.segx[0], d.segy[0]), 1e-3);
		for (int i = 1; i < d.segx.length; i++) {
			assertEquals(d.segLength, PApplet.dist(d.segx[i - 1], d.segy[i - 1], d.segx[i], d.segy[i]), 1e-3);
		}
	}

	@Test
	public void villagersComeFromTheEdgesForTheBodyOrAnApple() {
		draggin d = playing();
		boolean fighter = false, thief = false;
		for (int i = 0; i < 40; i++) d.addDude();
		for (Object o : d.dudes) {
			draggin.dude v = (draggin.dude) o;
			// The sketch is 200 wide and high, so a spawn point lies 5 pixels past one edge, at -5
			// or 205.
			assertTrue(v.x == -5 || v.x == 205 || v.y == -5 || v.y == 205);
			if (v.mode == d.MODEFIGHT) {
				fighter = true;
				assertTrue(v.dragontarget >= 0 && v.dragontarget < d.segx.length);
			} else {
				thief = true;
				assertEquals(d.MODEGETAPPLE, v.mode);
				assertTrue(d.apples.contains(v.targetapple));
			}
		}
		assertTrue(fighter && thief);

		// a fighter closes on its segment, a thief on its apple
		d.segx[3] = 100;
		d.segy[3] = 100;
		draggin.dude f = dudeAt(d, 10, 190, d.MODEFIGHT);
		f.dragontarget = 3;
		draggin.dude t = dudeAt(d, 190, 190, d.MODEGETAPPLE);
		for (int i = 0; i < 200; i++) {
			f.move();
			t.move();
		}
		assertTrue(PApplet.dist(f.x, f.y, 100, 100) < 30);
		assertTrue(PApplet.dist(t.x, t.y, t.targetapple.x, t.targetapple.y) < 30);

		// once every apple is far off, all newcomers fight
		d.dudes.clear();
		// An x of 300 puts every apple outside the 200-wide window.
		for (Object o : d.apples) ((draggin.apple) o).x = 300;
		for (int i = 0; i < 20; i++) d.addDude();
		for (Object o : d.dudes) assertEquals(d.MODEFIGHT, ((draggin.dude) o).mode);
	}

	@Test
	public void theHeadEatsVillagersForPointsUntilTheApplesAreGone() {
		draggin d = playing();
		d.mouseX = d.mouseY = 100;
		draggin.dude t = dudeAt(d, 100, 100, d.MODEGETAPPLE);
		draggin.apple a = t.targetapple;
		// The thief is sent running and set as the apple's carrier by hand; eating it at the head
		// must clear the carrier, and the apple then stays at 104,104.
		t.escapeWithApple();
		a.carrier = t;
		a.x = a.y = 104;
		d.draw();
		assertFalse(d.dudes.contains(t));
		assertEquals(1, d.score);
		assertNull(a.carrier);
		frames(d, 5);
		assertEquals(104, a.x, 0);
		assertEquals(104, a.y, 0);

		// one eaten on the neck is gone before it can slay
		dudeAt(d, (100 + d.segx[0]) / 2, (100 + d.segy[0]) / 2, d.MODEFIGHT);
		d.draw();
		assertEquals(d.PLAY, d.gamerun);
		assertEquals(2, d.score);

		// Moving every apple to x -300 sets applesgone, after which a villager under the head is
		// removed with no point.
		for (Object o : d.apples) ((draggin.apple) o).x = -300;
		d.draw();
		assertTrue(d.applesgone);
		draggin.dude v = dudeAt(d, 100, 100, d.MODEFIGHT);
		d.draw();
		assertFalse(d.dudes.contains(v));
		assertEquals(2, d.score);
	}

	@Test
	public void aVillagerOnTheBodyKillsTheDragonWhereItStands() {
		draggin d = playing();
		d.mouseX = d.mouseY = 100;
		frames(d, 3);
		dudeAt(d, d.segx[5], d.segy[5], d.MODEFIGHT);
		d.draw();
		assertEquals(d.DEAD, d.gamerun);
		// Death freezes the dragon: moving the mouse to 20 leaves mx at 100 and segment 0 where it
		// stood.
		float x = d.segx[0], y = d.segy[0];
		d.mouseX = d.mouseY = 20;
		frames(d, 10);
		assertEquals(100, d.mx, 0);
		assertEquals(x, d.segx[0], 1e-3);
		assertEquals(y, d.segy[0], 1e-3);
	}

	@Test
	public void thievesCarryApplesOffUntilAllAreStolen() {
		draggin d = playing();
		d.mouseX = d.mouseY = 100;
		draggin.apple first = null;
		for (Object o : d.apples) {
			draggin.apple a = (draggin.apple) o;
			draggin.dude t = dudeAt(d, a.x, a.y, d.MODEGETAPPLE);
			t.targetapple = a;
			if (a.y == 70) first = a;
		}
		d.draw();
		for (Object o : d.apples) {
			draggin.apple a = (draggin.apple) o;
			assertEquals(d.MODERUNAPPLE, a.carrier.mode);
			assertEquals(a.gox, a.carrier.xs, 0);
		}
		frames(d, 120);
		assertTrue(first.offscreen);
		assertFalse(d.applesgone);
		frames(d, 200);
		assertTrue(d.applesgone);
	}

	static float spawnsIn400Frames(float chance) {
		draggin d = playing();
		d.dudeChance = chance;
		frames(d, 400);
		// Counts spawns from the speed range, taking each spawn to add .01 above the reset value
		// 2; for example a range of 2.3 gives 30.
		return (d.dudeSpeedRange - 2) / .01f;
	}

	@Test
	public void villagersComeFasterAsDudeChanceFalls() {
		// A chance of 5 must spawn more than twice as many villagers as a chance of 40 in the same
		// 400 frames.
		assertTrue(spawnsIn400Frames(5) > 2 * spawnsIn400Frames(40));
	}

	@Test
	public void aFarOffVillagerUnderTheHeadIsOnlyRemoved() {
		draggin d = playing();
		// With the head at x -40, outside the window, a villager there is removed but scores
		// nothing.
		d.mouseX = -40;
		d.mouseY = 100;
		draggin.dude v = dudeAt(d, -40, 100, d.MODEFIGHT);
		d.draw();
		assertFalse(d.dudes.contains(v));
		assertEquals(0, d.score);
	}
}
