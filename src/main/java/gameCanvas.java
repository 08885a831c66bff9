/*
 * Runs a destroyer-versus-submarines game on a canvas whose screen is chosen by viewGame, and
 * paint draws only the screen for the current value. The constructor loads the images and intro
 * text, then init starts a wordGo thread that scrolls the text and enables the start/exit menu.
 * keyPressed moves the menu hand or the destroyer and fires charges, and choosing start launches a
 * fireGO thread. Each fireGO tick spawns and moves submarines, charges and submarine shots, tests
 * hits, repaints and sleeps 500 ms. All game state is held in fields shared by the key handler and
 * these threads, and only some updates are synchronized on the canvas.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class gameCanvas extends Canvas{
	private final mobileFire midlet;

	private Image[] destroyer, submarine, burn, subburn, destburn;
	private Image  titleImage, backgroundImage, handImage, destroyerLifeImage;
	private Image gameover, end;
	// viewGame: 0 title, 5 scrolling intro and menu, 15 playing, 20 game over, 25 finished
	private int viewGame, gameaction, movePlay, getMAP, wordsX;
	private int count, moveWord, RLdirect;
	/**
	 * destroyerMAP is a column, drawn at x = destroyerMAP*10, so its clamp of 2..16 keeps the
	 * destroyer between x 20 and 160.
	 */
	private int destroyerMAP, subRLdirect, submarineMAP, submarineGO;
	private int burnDirect, burnNumber, total, Ctotal, submarineFireType;
	private int life, level, Cburn, Csub;
	/**
	 * submarineType[j] holds {image index, x} for row j, fireBurn[i] holds {image index, x, y} for
	 * charge slot i, and submarineFireMAP[j] holds {x, y} of row j's shot.
	 */
	private int submarineType[][], fireBurn[][], submarineFireMAP[][];
	/**
	 * Per-row or per-slot flags: submarineLeve marks a row in use, burnSubmarine a hit submarine
	 * awaiting removal, burnLeve a charge in flight, burnOVER a charge spent on a hit, and
	 * submarineFire a row's shot in flight.
	 */
	private boolean submarineLeve[], burnLeve[], burnSubmarine[], burnOVER[], submarineFire[];
	private boolean playGameStart, destroyerBurn;

	private randomFire randomfire;
	private InputStream inputmap;
	private String[] viewWord;
	private byte[] receivedData;
	private fireGO firego;

	public gameCanvas(mobileFire midlet){
		this.midlet = midlet;
		destroyer = new Image[2];
		submarine = new Image[2];
		burn = new Image[2];
		subburn = new Image[2];
		destburn = new Image[2];
		submarineType = new int[7][2];
		submarineLeve = new boolean[7];
		burnSubmarine = new boolean[7];
		fireBurn = new int[7][3];
		burnLeve = new boolean[7];
		burnOVER = new boolean[7];
		submarineFire = new boolean[7];
		submarineFireMAP = new int[7][2];
		randomfire = new randomFire();
		// Cburn is how many charge slots may be in flight (the arrays cap it at 7), and Csub is
		// how many pixels a submarine shot rises per tick.
		Cburn = 5;
		Csub = 5;
		try{
			titleImage = Image.createImage("/title.png");
			backgroundImage = Image.createImage("/background.png");
			handImage = Image.createImage("/hand.png");
			destroyerLifeImage = Image.createImage("/destroyerLife.png");
			gameover = Image.createImage("/gameover.png");
			end = Image.createImage("/end.png");
			destroyer[0] = Image.createImage("/destroyer1.png");
			destroyer[1] = Image.createImage("/destroyer2.png");
			submarine[0] = Image.createImage("/submarine1.png");
			submarine[1] = Image.createImage("/submarine2.png");
			burn[0] = Image.createImage("/burn1.png");
			burn[1] = Image.createImage("/burn2.png");
			subburn[0] = Image.createImage("/subburn1.png");
			subburn[1] = Image.createImage("/subburn2.png");
			destburn[0] = Image.createImage("/destburn1.png");
			destburn[1] = Image.createImage("/destburn2.png");
		}catch(Exception e){}
		viewWord = new String[7];
		receivedData = new byte[1024];
		// paintView5 trims all seven viewWord entries, so words.txt has to supply seven
		// newline-terminated lines before any intro frame is drawn.
		readFileMap();
		init();
	}
	public void keyPressed(int keyCode){
		gameaction = getGameAction(keyCode);
		switch(gameaction){
		case LEFT:
			// In the menu, LEFT and RIGHT pick movePlay 0 (start) or 1 (exit), which also places
			// the hand at x 35 or 135.
			if(viewGame == 5) movePlay = 0;
			if(viewGame == 15){
				RLdirect = 0;
				destroyerMAP--;
				if(destroyerMAP < 2) destroyerMAP = 2;
			}
			repaint();
			break;
		case RIGHT:
			if(viewGame == 5) movePlay = 1;
			if(viewGame == 15){
				RLdirect = 1;
				destroyerMAP++;
				if(destroyerMAP > 16) destroyerMAP = 16;
			}
			repaint();
			break;
		case FIRE:
			// burnNumber counts charges in flight; the lock keeps this increment from interleaving
			// with the decrements in burnTravel and checkOverBurn on the fireGO thread.
			if(viewGame == 15 && burnNumber < Cburn) synchronized(this){
				burnFire();
				burnNumber++;
			}
			if(viewGame == 5 && playGameStart){
				if(movePlay == 0){
					viewGame = 15;
					playGameStart = false;
					firego = new fireGO(this);
					firego.start();
				}
				else midlet.listExit();
			}
			// From the game-over screen FIRE calls init, which restarts the intro scroll through a
			// new wordGo.
			if(viewGame == 20) init();
			if(viewGame == 25)midlet.listExit();
			break;
		}
	}
	public void paint(Graphics g){
		if(viewGame == 0) paintView0(g);
		if(viewGame == 5) paintView5(g);
		if(viewGame == 15) paintView15(g);
		if(viewGame == 20) paintView20(g);
		if(viewGame == 25) paintView25(g);
	}
	private void init(){
		life = 3;
		destroyerMAP = 7;
		moveWord = 0;
		destroyerBurn = false;
		for(int j=0;j<7;j++){
			submarineLeve[j] = false;
			burnSubmarine[j] = false;
			submarineFire[j] = false;
			burnLeve[j] = false;
		}
		burnNumber = 0;
		new wordGo(this).start();
	}
	private void paintView0(Graphics g){
		g.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
	private void paintView5(Graphics g){
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		g.setColor(255, 0, 255);
		for(int i=0;i<7;i++) g.drawString(viewWord[i].trim(), getWidth()/2, 180+15*i-7*moveWord, Graphics.TOP|Graphics.HCENTER);
		if(playGameStart){
			g.setColor(148, 0, 211);
			g.drawString("開始", 30, 150, Graphics.TOP|Graphics.LEFT);
			g.drawString("離開", 130, 150, Graphics.TOP|Graphics.LEFT);
			g.drawImage(handImage, 35+100*movePlay, 155, Graphics.TOP|Graphics.LEFT);
		}
	}
	private void paintView15(Graphics g){
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		g.setColor(0, 0, 255);
		if(!destroyerBurn) g.drawImage(destroyer[RLdirect], destroyerMAP*10, 30, Graphics.TOP|Graphics.HCENTER);
		else g.drawImage(destburn[RLdirect], destroyerMAP*10, 30, Graphics.TOP|Graphics.HCENTER);
		for(int j=0;j<7;j++){
			if(submarineLeve[j]){
				// Row j is drawn at y 75+15*j, so the seven rows span y 75 to 165.
				if(burnSubmarine[j]) g.drawImage(subburn[submarineType[j][0]], submarineType[j][1], 75+j*15, Graphics.TOP|Graphics.HCENTER);
				else g.drawImage(submarine[submarineType[j][0]], submarineType[j][1], 75+j*15, Graphics.TOP|Graphics.HCENTER);
			}
		}
		for(int i=0;i<Cburn;i++){
			if(burnLeve[i]) g.drawImage(burn[fireBurn[i][0]], fireBurn[i][1], fireBurn[i][2], Graphics.TOP|Graphics.HCENTER);
		}
		for(int i=0;i<life;i++) g.drawImage(destroyerLifeImage, 10+i*20+2, 2, Graphics.TOP|Graphics.LEFT);
		g.setColor(255, 0, 0);
		// A filled square marks a free charge slot and an outline marks a slot in flight.
		for(int i=0;i<Cburn;i++){
			if(!burnLeve[i]){ 
				g.setColor(160, 0, 0);
				g.fillRect(130+i*8, 2, 5, 5);
			}
			else g.drawRect(130+i*8, 2, 5, 4);
		}
		for(int j=0;j<7;j++){
			if(submarineFire[j]) g.fillRect(submarineFireMAP[j][0], submarineFireMAP[j][1], 3, 4);
		}
		g.drawString("總分:", 120, 10, Graphics.TOP|Graphics.HCENTER);
		g.drawString(String.valueOf(total), 170, 10, Graphics.TOP|Graphics.RIGHT);
		g.drawString("等級:", 120, 20, Graphics.TOP|Graphics.HCENTER);
		// level counts from 0, so it is shown plus one.
		g.drawString(String.valueOf(level+1), 170, 20, Graphics.TOP|Graphics.RIGHT);
	}
	private void paintView20(Graphics g){
		if(life <= 0) g.drawImage(gameover, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
	private void readFileMap(){
		try{
			inputmap = getClass().getResourceAsStream("/words.txt");
			// Bytes are read one at a time: LF stores the buffered line and resets count, CR is
			// dropped so CRLF files work, and text after the last LF is never stored. For example,
			// "ab\r\n" yields "ab".
			while((getMAP = inputmap.read()) != -1){
				if(getMAP == 10){
					viewWord[wordsX] = new String(receivedData, 0, count);
					wordsX++;
					count = 0;
					continue;
				}
				if(getMAP == 13 || getMAP == 10) continue;
				receivedData[count++] = (byte) getMAP;
			}
			inputmap.close();
		}catch(Exception e){ }
	}
	/**
	 * Runs once per tick after the sleep, so a hit submarine and the burning destroyer stay
	 * visible for exactly one frame before being cleared here.
	 */
	private synchronized void checkOverBurn(){
		if(destroyerBurn) destroyerBurn = false;
		for(int j=0;j<7;j++){
			if(burnSubmarine[j]){
				submarineLeve[j] = false;
				burnSubmarine[j] = false;
				total += 10;
				Ctotal += 10;
				// One life is granted per 150 points while life is 4 or less, so lives never
				// exceed 5; Ctotal resets only when a life is granted.
				if(Ctotal >= 150 && life <= 4){
					life++;
					Ctotal = 0;
				}
				// total rises in steps of 10, so level goes up every 25 kills; level 5 switches to
				// the finished screen and fireGO stops after that tick.
				if(total%250 == 0){
					level++;
					switch(level){
					case 1:
						Cburn = 6;
						Csub = 6;
						break;
					case 2:
						Cburn = 7;
						Csub = 10;
						break;
					case 3:
						Csub = 15;
						break;
					case 4:
						Csub = 21;
						break;
					case 5:
						viewGame = 25;
						break;
					}
				}
			}
		}
		for(int i=0;i<Cburn;i++){
			if(burnOVER[i]){
				// Charges that hit are freed here rather than in burnTravel, which frees only
				// charges that reach the bottom.
				burnNumber--;
				burnLeve[i] = false;
				burnOVER[i] = false;
			}
		}
	}
	private void checkBurnSubmarine(){
		for(int i=0;i<Cburn;i++){
			if(burnLeve[i]){
				for(int j=0;j<7;j++){
					// A charge hits row j when its y or y+4 falls in 78+15j..84+15j and its x±2 is
					// within 15 px of the submarine's x. The loop does not stop at the first hit,
					// so one charge can mark more than one submarine.
					if(submarineLeve[j] && (fireBurn[i][2]+4 >= 78+j*15 && fireBurn[i][2]+4 <= 84+j*15 || fireBurn[i][2] >= 78+j*15 && fireBurn[i][2] <= 84+j*15)){
						if(fireBurn[i][1]+2 >= submarineType[j][1]-15 && fireBurn[i][1]+2 <= submarineType[j][1]+15 ||
								fireBurn[i][1]-2 >= submarineType[j][1]-15 && fireBurn[i][1]-2 <= submarineType[j][1]+15){
							burnSubmarine[j] = true;
							burnOVER[i] = true;
						}
					}
				}
			}
		}
	}
	private void checkBurnDestroyer(){
		for(int j=0;j<7;j++){
			// A shot hits when its x±2 lies within destroyerMAP*10-10..destroyerMAP*10+20 and its
			// y or y+4 lies within 30..42.
			if(submarineFire[j] && (submarineFireMAP[j][0]+2 >= destroyerMAP*10-10 && submarineFireMAP[j][0]+2 <= destroyerMAP*10+20 ||
					submarineFireMAP[j][0]-2 >= destroyerMAP*10-10 && submarineFireMAP[j][0]-2 <= destroyerMAP*10+20)){
				if(submarineFireMAP[j][1] >= 30 && submarineFireMAP[j][1] <= 42 || submarineFireMAP[j][1]+4 >= 30 && submarineFireMAP[j][1]+4 <= 42){
					life--;
					destroyerBurn = true;
					submarineFire[j] = false;
				}
			}
		}
	}
	/**
	 * Takes the first free slot below Cburn and starts the charge at the destroyer's x and at y
	 * 42, just under the destroyer drawn at y 30.
	 */
	private void burnFire(){
		for(int i=0;i<Cburn;i++){
			if(burnLeve[i]) continue;
			burnDirect = randomfire.subDirect();
			fireBurn[i][0] = burnDirect;
			fireBurn[i][1] = destroyerMAP*10;
			fireBurn[i][2] = 42;
			burnLeve[i] = true;
			break;
		}
	}
	private synchronized void burnTravel(){
		for(int i=0;i<Cburn;i++){
			if(burnLeve[i]){
				// Moving 5 px per tick from y 42, a charge reaches 177 after 27 ticks and its slot
				// is freed on the next tick.
				if(fireBurn[i][2] < 177) fireBurn[i][2] += 5;
				else{
					burnNumber--;
					burnLeve[i] = false;
				}
			}
		}
	}
	private void submarineFireGO(){
		submarineFireType = randomfire.subRandom();
		// A shot starts only from an occupied row that has no shot already in flight.
		if(!submarineFire[submarineFireType] && submarineLeve[submarineFireType]){
			submarineFireMAP[submarineFireType][0] = submarineType[submarineFireType][1];
			submarineFireMAP[submarineFireType][1] = 75+submarineFireType*15;
			submarineFire[submarineFireType] = true;
		}
	}
	private void submarineFireTravel(){
		for(int j=0;j<7;j++){
			if(submarineFire[j]){
				// The shot climbs Csub px per tick and disappears once its y is 36 or less.
				if(submarineFireMAP[j][1] > 36) submarineFireMAP[j][1] -= Csub;
				else submarineFire[j] = false;
			}
		}
	}
	/**
	 * At most one submarine spawns per tick, in a random empty row: direction 0 starts at x 300
	 * and moves left, direction 1 starts at x -30 and moves right.
	 */
	private void submarineGO(){
		subRLdirect = randomfire.subDirect();
		submarineGO = randomfire.subRandom();
		if(!submarineLeve[submarineGO]){
			if(subRLdirect == 0) submarineMAP = 20;
			else submarineMAP = -2;
			submarineType[submarineGO][0] = subRLdirect;
			submarineType[submarineGO][1] = submarineMAP*15;
			submarineLeve[submarineGO] = true;
		}
	}
	private void submarineTravel(){
		for(int j=0;j<7;j++){
			if(submarineLeve[j]){
				if(submarineType[j][0] == 0){
					// At 15 px per tick, a left-mover from x 300 reaches 0 after 20 ticks, and the
					// next step to -15 removes it.
					if(submarineType[j][1]-15 < -10) submarineLeve[j] = false;
					else submarineType[j][1] -= 15;
				}
				else{
					if(submarineType[j][1]+15 > 200) submarineLeve[j] = false;
					else submarineType[j][1] += 15;
				}
			}
		}
	}
	private void paintView25(Graphics g){
		g.drawImage(end, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
	static class wordGo extends Thread{
		private final gameCanvas canvas;

		wordGo(gameCanvas canvas){
			this.canvas = canvas;
		}
		public void run(){
			while(true){
				try{
					// The 2 s pause applies only on the title screen; afterwards moveWord advances
					// every 300 ms until 25, when the menu is enabled and the thread ends.
					if(canvas.viewGame == 0) Thread.sleep(2000);
					canvas.viewGame = 5;
					canvas.moveWord++;
					if(canvas.moveWord == 25){
						canvas.playGameStart = true;
						canvas.repaint();
						break;
					}
					canvas.repaint();
					Thread.sleep(300);
				}catch(Exception e){}
			}
		}
	}
	static class fireGO extends Thread{
		private final gameCanvas canvas;

		fireGO(gameCanvas canvas){
			this.canvas = canvas;
		}
		public void run(){
			while(true){
				try{
					// Spawning and movement come before the hit tests so each tick tests the new
					// positions, and repaint comes before checkOverBurn so hits are drawn before
					// they are removed.
					canvas.submarineGO();
					canvas.burnTravel();
					canvas.submarineFireTravel();
					canvas.checkBurnSubmarine();
					canvas.checkBurnDestroyer();
					canvas.repaint();
					Thread.sleep(500);
				}catch(Exception e){}
				canvas.checkOverBurn();
				canvas.submarineTravel();
				canvas.submarineFireGO();
				// The loop ends on game over or on finishing level 5.
				if(canvas.life <= 0){
					canvas.viewGame = 20;
					canvas.repaint();
					break;
				}
				if(canvas.viewGame == 25){
					canvas.repaint();
					break;
				}
			}
		}
	}
}
