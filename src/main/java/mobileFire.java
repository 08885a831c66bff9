/*
 * Shows the gameCanvas built with this MIDlet; the canvas ends the application through listExit,
 * which calls destroyApp and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mobileFire extends MIDlet{
	private final gameCanvas gamecanvas;

	public mobileFire(){
		gamecanvas = new gameCanvas(this);
	}
	public void startApp(){
		Display.getDisplay(this).setCurrent(gamecanvas);
	}
	public void pauseApp() { }
	public void destroyApp(boolean flag){ }
	private void exitRequested(){
		destroyApp(false);
		notifyDestroyed();
	}
	Display getDisplay(){
		return Display.getDisplay(this);
	}
	void listExit(){
		exitRequested();
	}
}
