/*
 * Drives the mobileFire MIDlet inside MicroEmulator's Headless host and checks the game purely
 * from outside, reading and writing gameCanvas's private fields by name through reflection and
 * invoking its private no-argument step methods directly. Keys go in as game actions mapped to
 * device key codes, and screens are checked by painting the canvas into an off-screen 176x220
 * image and sampling one pixel. Most tests start from the field values the earlier tests left
 * behind.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays mobileFire in MicroEmulator's Headless host. The tests share one start and run in name
 * order; t02 and t05 let the fireGO thread play, later ones call its steps in turn, and the two
 * exit tests end their MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class mobileFireTest{
	/**
	 * Static because JUnit builds a new instance of the class for each test method, and all of
	 * them must reach the same running MIDlet.
	 */
	private static MIDlet midlet;
	private static gameCanvas canvas;

	private static void start() throws Exception{
		Headless.main(new String[]{"--appclassloader", "system", "mobileFire"});
		midlet = MIDletBridge.getCurrentMIDlet();
		while(Display.getDisplay(midlet).getCurrent() == null) Thread.sleep(10);
		// Display.getCurrent is null until the MIDlet sets its first screen, which the loop above
		// waits for; the cast needs gameCanvas from the same class loader as this test.
		canvas = (gameCanvas) Display.getDisplay(midlet).getCurrent();
	}
	/** Starts the MIDlet if no test has yet, then waits for the menu. */
	private static void menu() throws Exception{
		if(canvas == null) start();
		// Polls for at most 1200 × 10 ms, about 12 seconds, so a menu that never appears fails at
		// the assert instead of hanging.
		for(int k = 0; k < 1200 && !(Boolean) get("playGameStart"); k++) Thread.sleep(10);
		assertTrue((Boolean) get("playGameStart"));
	}
	private static Field field(String name) throws Exception{
		// getDeclaredField finds only fields declared on gameCanvas itself, private ones included,
		// and setAccessible allows reading and writing them.
		Field field = gameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
	private static Object get(String name) throws Exception{
		return field(name).get(canvas);
	}
	private static int num(String name) throws Exception{
		return (Integer) get(name);
	}
	private static void set(String name, Object value) throws Exception{
		field(name).set(canvas, value);
	}
	/** Runs one of the steps that fireGO calls each tick. */
	private static void step(String name) throws Exception{
		// Looks up a method taking no parameters and runs it on the test thread; an exception it
		// throws arrives wrapped in InvocationTargetException.
		Method method = gameCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(canvas);
	}
	private static void press(int action){
		// getKeyCode turns the game action into this device's key code, so keyPressed receives
		// what a real key press would send.
		canvas.keyPressed(canvas.getKeyCode(action));
	}
	private static int pixel(int x, int y){
		Image screen = Image.createImage(176, 220);
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, leaving 0xRRGGBB for comparison with the colour
		// constants.
		return rgb[0] & 0xffffff;
	}
	private static void burnSubmarine() throws Exception{
		((boolean[]) get("submarineLeve"))[0] = true;
		((boolean[]) get("burnSubmarine"))[0] = true;
		// Marking row 0 as both present and hit lets checkOverBurn run the scoring for one sunk
		// submarine without any collision.
		step("checkOverBurn");
	}
	private static void assertEnded() throws Exception{
		// Waits up to 200 × 10 ms for the bridge to report a MIDlet other than the one started
		// here.
		for(int k = 0; k < 200 && MIDletBridge.getCurrentMIDlet() == midlet; k++) Thread.sleep(10);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void t01_titleThenIntroScrollsToMenu() throws Exception{
		long begun = System.currentTimeMillis();
		start();
		assertEquals(0, num("viewGame"));
		menu();
		// Title and intro together must take at least 2000 + 24 × 300 = 9200 ms.
		assertTrue(System.currentTimeMillis() - begun >= 2000 + 24*300);
		assertEquals(5, num("viewGame"));
		assertEquals(25, num("moveWord"));
		BufferedReader words = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/words.txt"), "UTF-8"));
		// Each viewWord entry must equal the next line of words.txt, and the check after the loop
		// ensures no lines are left over.
		for(String line : (String[]) get("viewWord")) assertEquals(words.readLine(), line);
		assertNull(words.readLine());
	}
	@Test
	public void t02_fireOnStartBeginsPlay() throws Exception{
		menu();
		press(Canvas.RIGHT);
		press(Canvas.LEFT);
		// RIGHT then LEFT brings the menu choice back to 0, the option that starts play.
		assertEquals(0, num("movePlay"));
		press(Canvas.FIRE);
		assertEquals(15, num("viewGame"));
		assertFalse((Boolean) get("playGameStart"));
		assertTrue(((Thread) get("firego")).isAlive());
	}
	@Test
	public void t03_leftRightMoveWithinTheEdges() throws Exception{
		press(Canvas.RIGHT);
		assertEquals(8, num("destroyerMAP"));
		assertEquals(1, num("RLdirect"));
		// Twenty presses exceed the room to the edge, so destroyerMAP stops at 2 here and at 16
		// after the presses to the right.
		for(int k = 0; k < 20; k++) press(Canvas.LEFT);
		assertEquals(2, num("destroyerMAP"));
		assertEquals(0, num("RLdirect"));
		for(int k = 0; k < 20; k++) press(Canvas.RIGHT);
		assertEquals(16, num("destroyerMAP"));
	}
	@Test
	public void t05_shotOnTheDestroyerEndsTheLastLife() throws Exception{
		for(int k = 0; k < 5; k++) press(Canvas.FIRE);
		set("life", 1);
		int[][] shot = (int[][]) get("submarineFireMAP");
		shot[0][0] = 160;
		shot[0][1] = 40;
		((boolean[]) get("submarineFire"))[0] = true;
		((Thread) get("firego")).join(2000);
		// The join waits up to two seconds for fireGO to finish once the shot at (160, 40) takes
		// the last life.
		assertEquals(0, num("life"));
		assertEquals(20, num("viewGame"));
		assertEquals(0x5a0000, pixel(10, 100));
	}
	@Test
	public void t06_fireOnGameOverRestartsTheRound() throws Exception{
		set("total", 40);
		((boolean[]) get("burnLeve"))[6] = true;
		// FIRE on the game-over screen resets life, charges and slots, while total keeps 40.
		press(Canvas.FIRE);
		assertEquals(3, num("life"));
		assertEquals(0, num("burnNumber"));
		for(boolean busy : (boolean[]) get("burnLeve")) assertFalse(busy);
		menu();
		assertEquals(5, num("viewGame"));
		assertEquals(40, num("total"));
	}
	@Test
	public void t07_chargesFillFreeSlotsFallAndLandAt177() throws Exception{
		// From here on no fireGO runs: the tests take its steps themselves.
		set("viewGame", 15);
		// Before any charge is dropped, pixel (132, 4) is 0xa00000.
		assertEquals(0xa00000, pixel(132, 4));
		set("subRLdirect", 2);
		for(int k = 0; k < 6; k++) press(Canvas.FIRE);
		// Six presses but only five charges: the sixth finds no free slot, so burnLeve[5] stays
		// false.
		assertEquals(5, num("burnNumber"));
		boolean[] burnLeve = (boolean[]) get("burnLeve");
		assertFalse(burnLeve[5]);
		assertEquals(0xadd8e6, pixel(132, 4));
		int[][] fireBurn = (int[][]) get("fireBurn");
		assertEquals(70, fireBurn[0][1]);
		assertEquals(42, fireBurn[0][2]);
		assertEquals(num("burnDirect"), fireBurn[4][0]);
		step("burnTravel");
		// One burnTravel step moves a charge down by 5, from 42 to 47.
		assertEquals(47, fireBurn[0][2]);
		// At depth 177 the next step frees the slot and lowers burnNumber from 5 to 4.
		fireBurn[0][2] = 177;
		step("burnTravel");
		assertFalse(burnLeve[0]);
		assertEquals(4, num("burnNumber"));
	}
	@Test
	public void t08_submarinesEnterMoveFireAndLeave() throws Exception{
		step("submarineGO");
		boolean[] submarineLeve = (boolean[]) get("submarineLeve");
		int row = 0;
		while(!submarineLeve[row]) row++;
		int[] sub = ((int[][]) get("submarineType"))[row];
		// A submarine of type 0 enters at x 300 and moves left 15 per step; any other type enters
		// at -30 and moves right.
		int entry = sub[0] == 0 ? 300 : -30;
		assertEquals(entry, sub[1]);
		step("submarineTravel");
		assertEquals(entry + (sub[0] == 0 ? -15 : 15), sub[1]);
		boolean[] submarineFire = (boolean[]) get("submarineFire");
		while(!submarineFire[row]) step("submarineFireGO");
		int[] shot = ((int[][]) get("submarineFireMAP"))[row];
		assertEquals(sub[1], shot[0]);
		// A shot starts at the submarine's x and 75 + row × 15 down, then rises 5 per step; at 36
		// the next step removes it.
		assertEquals(75+row*15, shot[1]);
		step("submarineFireTravel");
		assertEquals(70+row*15, shot[1]);
		shot[1] = 36;
		step("submarineFireTravel");
		assertFalse(submarineFire[row]);
		// These positions lie one step past either edge, so the next travel removes the submarine.
		sub[1] = sub[0] == 0 ? 4 : 186;
		step("submarineTravel");
		assertFalse(submarineLeve[row]);
		// Repaints on another thread while the tick runs must leave both row loops whole.
		final Graphics screen = Image.createImage(1, 1).getGraphics();
		final Throwable[] error = new Throwable[1];
		// Paints 3000 times on a second thread while this thread keeps running submarineTravel,
		// recording any Throwable for the assert below.
		Thread painter = new Thread(){
			public void run(){
				for(int k = 0; k < 3000; k++) try{ canvas.paint(screen); }catch(Throwable e){ error[0] = e; }
			}
		};
		painter.start();
		while(painter.isAlive()) step("submarineTravel");
		assertNull(error[0]);
	}
	@Test
	public void t09_chargeBurnsAnOverlappingSubThenScores() throws Exception{
		((boolean[]) get("submarineLeve"))[0] = true;
		((int[][]) get("submarineType"))[0][1] = 100;
		int[] charge = ((int[][]) get("fireBurn"))[1];
		// With the submarine at x 100, a charge at x 118 misses and one at 117 hits.
		charge[1] = 118;
		charge[2] = 80;
		boolean[] burnSubmarine = (boolean[]) get("burnSubmarine");
		step("checkBurnSubmarine");
		assertFalse(burnSubmarine[0]);
		charge[1] = 117;
		step("checkBurnSubmarine");
		assertTrue(burnSubmarine[0]);
		step("checkOverBurn");
		assertFalse(((boolean[]) get("submarineLeve"))[0]);
		assertFalse(((boolean[]) get("burnLeve"))[1]);
		assertEquals(3, num("burnNumber"));
		// One sunk submarine adds 10: total goes from 40 to 50.
		assertEquals(50, num("total"));
	}
	@Test
	public void t10_bonusLifeEvery150AndLevelsEvery250() throws Exception{
		set("life", 4);
		set("Ctotal", 140);
		// Ctotal going from 140 to 150 grants a life and resets Ctotal to 0; the second time, life
		// stays capped at 5.
		burnSubmarine();
		assertEquals(5, num("life"));
		assertEquals(0, num("Ctotal"));
		set("Ctotal", 140);
		burnSubmarine();
		assertEquals(5, num("life"));
		int[][] limits = {{6, 6}, {7, 10}, {7, 15}, {7, 21}};
		for(int level = 1; level <= 4; level++){
			set("total", 250*level-10);
			burnSubmarine();
			assertEquals(level, num("level"));
			assertEquals(limits[level-1][0], num("Cburn"));
			assertEquals(limits[level-1][1], num("Csub"));
		}
	}
	@Test
	public void t11_shotHitsOnlyInsideTheDestroyerBox() throws Exception{
		set("life", 3);
		int[] shot = ((int[][]) get("submarineFireMAP"))[1];
		boolean[] submarineFire = (boolean[]) get("submarineFire");
		// With y at 35, a shot at x 93 misses the destroyer and one at 92 hits, costing a life and
		// clearing the shot.
		shot[0] = 93;
		shot[1] = 35;
		submarineFire[1] = true;
		step("checkBurnDestroyer");
		assertEquals(3, num("life"));
		shot[0] = 92;
		step("checkBurnDestroyer");
		assertEquals(2, num("life"));
		assertTrue((Boolean) get("destroyerBurn"));
		assertFalse(submarineFire[1]);
		step("checkOverBurn");
		assertFalse((Boolean) get("destroyerBurn"));
	}
	@Test
	public void t12_level5ShowsTheEndWhereFireExits() throws Exception{
		set("total", 1240);
		// 1240 + 10 = 1250 reaches level 5, which shows the end screen with 0xdaa520 at (10, 100).
		burnSubmarine();
		assertEquals(25, num("viewGame"));
		assertEquals(0xdaa520, pixel(10, 100));
		press(Canvas.FIRE);
		assertEnded();
	}
	@Test
	public void t13_rightThenFireOnTheMenuExits() throws Exception{
		// The previous test ended its MIDlet, so a new one is started here.
		start();
		menu();
		press(Canvas.RIGHT);
		assertEquals(1, num("movePlay"));
		press(Canvas.FIRE);
		assertEnded();
	}
}
