/*
 * Screen contract: subclasses supply per-tick update, drawing, and pause, enter and exit hooks,
 * and share a paused flag.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Engine {
	public boolean paused = false;

	public abstract void update();

	public abstract void render(Graphics graphics);

	public abstract void pause();

	public abstract void enter();

	public abstract void exit();

}
