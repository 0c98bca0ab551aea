/*
 * Watches dispatched UI events and saves a PNG screenshot when the key bound in ctr.sckey[2] is
 * pressed. The frame is read and converted to a BufferedImage inside a GLRunnable, and the file
 * write is then posted as a TimerEvent to the KWT event queue, so disk work runs outside the GL
 * callback.
 */
package ga2.client;

import ga2.setting.ClientSetting;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;

import raldelin.app.Console;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.PixelSample;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.EventMonitor;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.ServerTime;
import raldelin.util.SoundManager;

public class GA2EventMonitor implements EventMonitor {
	
	GetAmped2 game;

	GA2EventMonitor(GetAmped2 game) {
		this.game = game;
	}
	@Override
	public void eventDispatched(Event e) {
		// Only events with id 401 go on, and those are cast to KeyEvent.
		if(e.getID() != 401) {
			return ;
		}
		KeyEvent ke = (KeyEvent)e;
		ClientSetting s = ClientSetting.getSetting();
		ClientSetting.Control ctr = s.ctr;
		if(ke.getKeyCode() == ctr.sckey[2]) {
			saveScreenShot();
		}
	}
	
	void saveScreenShot() {
		GLRegistry.registerProc(new GLRunnable() {
			@Override
			public void run(GLGraphics graphics) {
				Console cons = Console.getConsole();
				// screenSize[0] is used as width and screenSize[1] as height for both the read and
				// the image.
				int[] screenSize = new int[2];
				cons.getScreenSize(screenSize);
				graphics.kglReadBuffer(1028);
				ArrayGLImage agi = new ArrayGLImage(screenSize[0], screenSize[1], 6408, 32821);
				graphics.kglReadPixels(0, 0, screenSize[0], screenSize[1], 6408, 32821, agi.getPixels());
				final BufferedImage bi = new BufferedImage(screenSize[0], screenSize[1], BufferedImage.TYPE_INT_ARGB);
				int[] pix = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
				
				// convert RGBA pixels to ARGB, flipping rows vertically
				PixelSample ps = agi.getPixelSample();
				int p, i, x, y;
				int w = screenSize[0], h = screenSize[1];
				if(Console.isMac()) {
					for(y = 0; y < h; ++y) {
				        for(x = 0; x < w; ++x) {
				        	p = ps.next();
				        	// Row y of the read is written to row h-y-1, so with h=4 the first row
				        	// read becomes row 3.
				        	i = (h - y - 1) * w + x;
				            // Drops the low byte and forces full alpha: p=0x11223344 gives
				            // 0xFF112233.
				            pix[i] = 0xFF000000 | (p >>> 8);
				        }
					}
				} else {
					for(y = 0; y < h; ++y) {
				        for(x = 0; x < w; ++x) {
				        	p = ps.next();
				        	i = (h - y - 1) * w + x;
				            // Rotates right by 8 so the low byte becomes alpha: p=0x11223344 gives
				            // 0x44112233.
				            pix[i] = ((p >>> 8) | (p << 24));
				        }
					}
				}
				SoundManager.getSound(1021).play(false);
				KWTManager.getEventQueue().postEvent(new TimerEvent(0, null) {
					@Override
					public void timerInvoked(TimerEvent e) {
						try {
							// The result of mkdir is ignored, so an existing folder does no harm;
							// the file name is two-digit year, month and day, then hour, minute
							// and second from ServerTime.
							new File("ScreenShots").mkdir();
							Calendar c = ServerTime.getCalendarInstance();
							String fileName = String.format("ScreenShots/%ty%tm%td_%tH%tM%tS.png", c, c, c, c, c, c);
							ImageIO.write(bi, "png", new File(fileName));
						} catch(IOException ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		});
	}
}
