package raldelin.ksg.tracker;

import ga2.client.GetAmped2;
import raldelin.app.Console;
import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ResourceManager;

/**
 * The tracker as a program of its own, showing a TrackerCanvas in a window. The client starts it
 * with -ksg before it has made its own window or started KWT, so this does both; -kxrres and
 * -kxrgs choose the resources and settings as they do for the client.
 */
public class KSGTracker{
	static final int WIDTH = 660, HEIGHT = 492;

	public static void main(String[] args){
		boolean kxrres = false, kxrgs = false;
		for(int l = 0; l < args.length; l++){
			if(args[l].equals("-kxrres")) kxrres = true;
			else if(args[l].equals("-kxrgs")) kxrgs = true;
		}
		Console cons = Console.getConsole();
		cons.createWindow("KSG Tracker", WIDTH, HEIGHT, 0);
		cons.createGraphics(cons.getBestPixelFormat());
		// KWTManager makes the mouse events from the button state itself
		cons.disableEvents(new int[]{MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
			MouseEvent.MOUSE_DRAGGED});
		cons.makeCurrent();

		GetAmped2.initKWT(kxrres, kxrgs);
		GLFont ft = ((BitmapFontData)ResourceManager.getContent("/test/ga01/ksg.bmpf")).getFont();
		((ResourceLibrary)KWTManager.getLibrary()).addFont("ksg", ft);

		KWTManager kwt = new KWTManager();
		kwt.setCanvasSize(WIDTH, HEIGHT);
		final TrackerCanvas tc = new TrackerCanvas();
		tc.setRect(0, 0, WIDTH, HEIGHT);
		kwt.setRootContainer(tc);
		kwt.addApplicationListener(new ApplicationListener(){
			public void performApplicationEvent(ApplicationEvent e){
				// Left unconsumed, so KWTManager ends the process afterwards.
				if(e.getID() == ApplicationEvent.QUIT_REQUESTED) tc.finish();
			}
		});
		tc.requestFocus();
		for(;;){
			cons.makeCurrent();
			kwt.process();
			cons.free();
			cons.yield();
		}
	}
}
