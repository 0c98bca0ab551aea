/*
 * Shows a clickable event-banner panel that, when pressed, opens a paged popup pairing each
 * event's banner with an inline web page. The event list is fetched once into a static array
 * shared by every panel and popup. The last entry also supplies a static link banner. Banners load
 * either as vector movies (for .swf URLs) or as GL textures, and turn into figures only on
 * request. Popup changes to figures and to the console's inline web view are queued as GLRunnable
 * procs through GLRegistry rather than done directly.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedPopupWindow;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import raldelin.app.Console;
import raldelin.app.VecMovie;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.VectorFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

public class
EventInfoPanel extends MouseAdaptor
{
/**
 * Must run before any mouse event or popup, since those use cnt. Events load only on the first
 * call across all instances; later panels reuse the static banner. If no entries exist or the
 * banner throws, the panel is disabled.
 */
public void
setContainer(Container container)
{
	cnt = container;
	cnt.addMouseListener(this);
	cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
	banner = (Container)Container.findNamedComponent("eventbanner", cnt);
	if(events == null)
	{
		loadEvents();
		if(events.length > 0)
		{
			try
			{
				linkbanner = new EventBanner();
				// The last line of the list counts as the newest event; the popup also opens on
				// this index.
				linkbanner.setEventInfo(events[events.length - 1], 200, 40);
			}
			catch(Exception ex)
			{
				System.out.println("EventBanner loading caused exception :");
				ex.printStackTrace();
				linkbanner = null;
			}
		}
	}
	if(linkbanner != null)
		setBanner();
	else
		cnt.setEnabled(false);
}
void
loadEvents()
{
	InputStream in = null;
	try
	{
		URL url = new URL(GetAmped2.getAmped2().entrance.eventinfo);
		URLConnection connection = url.openConnection();
		// Standard no-cache headers, so a cached copy of the list is not reused.
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("If-None-Match", "hogehoge");
		in = connection.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		ArrayList list = new ArrayList();
		for(;;)
		{
			String line = br.readLine();
			if(line == null)
				break;
			EventInfo ei = new EventInfo();
			int comma = line.indexOf(",");
			if(comma < 0)
				continue;
			ei.bannerurl = line.substring(0, comma);
			ei.url = line.substring(comma + 1);
			list.add(ei);
		}
		events = (EventInfo[])list.toArray(new EventInfo[list.size()]);
	}
	catch(Exception ex)
	{
		System.out.println("eventinfo loading error : " + ex);
		events = new EventInfo[0];
	}
	finally
	{
		if(in != null)
			try { in.close(); } catch(Exception ioe) {}
	}
}
/**
 * Stretches a new figure from the shared link banner to the 'eventbanner' container's bounds.
 * Nothing is added if the banner has no image.
 */
void
setBanner()
{
	Figure f = linkbanner.getFigure();
	if(f != null)
	{
		f.setRect(0f, 0f, banner.bnd.w, banner.bnd.h);
		banner.addFigure(f);
		bannerfig = f;
	}
}
///////////////
public void mouseEntered(MouseEvent e)
{
	cnt.playSound(1012);
	cnt.performMethod("enter");
}
public void mouseExited(MouseEvent e)
{
	cnt.performMethod("exit");
}
public void mousePressed(MouseEvent e)
{
	cnt.playSound(1029);
	// Waits for the blink method to finish before the popup opens.
	cnt.performMethodAndWait("blink");
	showEventPopup();
}
///////////////
public void showEventPopup()
{
	if(events == null || events.length == 0)
		return;
	EventPopup popup = new EventPopup();
	KWTManager mgr = cnt.getKWTManager();
	// set open/close position
	Vector2D pos = cnt.getGlobalPosition(cnt.bnd.w * 0.5f, cnt.bnd.h * 0.5f);
	Vector2D screensize = LookAndFeel.getLAF().getSizeDimension();
	popup.setMotion(pos, new Vector2D((int)(screensize.x * 0.5f), (int)(screensize.y * 0.5f)), 0f);
	// show popup
	popup.show(mgr);
}
/**
 * Starts on the last event, with 'next' disabled and 'prev' enabled only when more than one event
 * exists. The inline web view opens after the opening motion and closes in end().
 */
class
EventPopup extends AmpedPopupWindow
{
Figure banner = findNamedFigure("banner", this);
Figure web = findNamedFigure("web", this);
Figure bannerfig;
boolean webopened;
int page;

///
Container prev = (Container)findNamedComponent("prev", this);
Container next = (Container)findNamedComponent("next", this);
Container close = (Container)findNamedComponent("close", this);
///
EventPopup()
{
	super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/eventpopup2.kwt"));
	prev.addActionListener(this);
	next.addActionListener(this);
	close.addActionListener(this);
	next.setEnabled(false);
	page = EventInfoPanel.events.length - 1;
	prev.setEnabled(EventInfoPanel.events.length > 1);
	opensid = 1034;
	closesid = 1005;
}
/**
 * Counts frames in which no method is running; showWeb fires on the fourth such frame and only
 * once, guarded by webopened.
 */
int frameCount;
public void updateFrame()
{
	super.updateFrame();
	if(getKWTManager() == null)
		return;
	// open the inline web page a few frames after the opening motion has finished
	if(!webopened && !isMethodRunning())
		if(++frameCount > 3)
		{
			webopened = true;
			showWeb();
		}
}
protected boolean checkEnd(Event e)
{
	switch(e.getID())
	{
		case 16385:
			return true;
		default:
			return false;
	}
}
void showWeb()
{
	// register proc for open
	GLRegistry.registerProc(new GLRunnable(){public void run(GLGraphics g)
	{
		// The web area's rect is mapped through the popup's global matrix, so the inline view
		// lines up with the popup wherever it is placed.
		Rect2D r = web.getRect(new Rect2D());
		Matrix m = getGlobalMatrix(new KWTMatrix()).setInto(new Matrix());
		r.transform(m);
		Console con = Console.getConsole();
		con.setInlineWebURL(events[page].url);
		con.showInlineWeb((int)(r.x), (int)(r.y), (int)(r.w), (int)(r.h));
		///
		Figure f = bannerfig == null && linkbanner != null ? linkbanner.getFigure() : null;
		if(f != null)
		{
			r = banner.getRect(new Rect2D());
			f.setRect((int)(r.x), (int)(r.y), (int)(r.w), (int)(r.h));
			addFigure(f);
			bannerfig = f;
		}
		getKWTManager().setCursorMode(1);
	}});
}
void closeWeb()
{
	GLRegistry.registerProc(new GLRunnable(){public void run(GLGraphics g)
	{
		Console con = Console.getConsole();
		con.hideInlineWeb();
		cnt.getKWTManager().setCursorMode(0);
	}});
}
public void end()
{
	closeWeb();
	super.end();
}

/**
 * Enables 'prev' only above page 0 and 'next' only below the last page; with a single event, both
 * stay disabled.
 */
void
setEnables()
{
	prev.setEnabled(page > 0);
	next.setEnabled(page < events.length - 1);
}
public void
actionPerformed(ActionEvent e)
{
	Object src = e.getSource();
	if(src == prev)
	{
		playSound(1019);
		setPage(page - 1);
	}
	else if(src == next)
	{
		playSound(1019);
		setPage(page + 1);
	}
	else	// close
		end();
}
/**
 * Out-of-range requests only refresh the buttons: with 3 events on page 0, setPage(-1) clamps to
 * 0, differs, and just calls setEnables. Otherwise the new banner loads synchronously here. page
 * and the buttons update at once, before the queued proc swaps the figure and retargets the web
 * URL.
 */
void
setPage(int requestedPage)
{
	int clampedPage = KMath.clamp(requestedPage, 0, events.length - 1);
	if(requestedPage != clampedPage)
	{
		// no changing
		setEnables();
		return;
	}
	final EventInfo ei = events[clampedPage];
	final EventBanner eventBanner = new EventBanner();
	eventBanner.setEventInfo(ei, 200, 40);
	playSound(1019);
	GLRegistry.registerProc(new GLRunnable(){public void run(GLGraphics g)
	{
		// Removes the previous page's figure so only one banner figure stays on the popup.
		if(bannerfig != null)
			removeFigure(bannerfig);
		///
		Console con = Console.getConsole();
		con.setInlineWebURL(ei.url);
		///
		Figure f = eventBanner != null ? eventBanner.getFigure() : null;
		if(f != null)
		{
			Rect2D r = banner.getRect(new Rect2D());
			f.setRect((int)(r.x), (int)(r.y), (int)(r.w), (int)(r.h));
			addFigure(f);
			bannerfig = f;
		}
	}});
	page = clampedPage;
	setEnables();
}
};		// end of 'class EventPopup'
///////
public static class
EventBanner
{
EventInfo ei;
Object img;
int width;
int height;

/**
 * Loads synchronously. A .swf URL is read fully into bytes for a VecMovie with a fixed 200x40
 * image size. Anything else is decoded by ImageIO, redrawn as RGB and registered as a texture,
 * waiting for registration. Failures are only printed, which leaves img null so getFigure returns
 * null.
 */
public void
setEventInfo(EventInfo ei, int width, int height)
{
	this.ei = ei;
	this.width = width;
	this.height = height;
	InputStream in = null;
	try
	{
		URL url = new URL(ei.bannerurl);
		if(ei.bannerurl.endsWith(".swf"))
		{
			URLConnection connection = url.openConnection();
			in = connection.getInputStream();
			int capacity = connection.getContentLength();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte chunk[] = new byte[8192];
			int pos = 0;
			// With an unknown content length (-1), reading continues to end of stream. Otherwise
			// it stops at the declared length: 20000 bytes are read in chunks of 8192, 8192 and
			// 3616.
			while(capacity < 0 || pos < capacity)
			{
				int len = capacity < 0 ? chunk.length : Math.min(chunk.length, capacity - pos);
				int read = in.read(chunk, 0, len);
				if(read == -1)
					break;
				buf.write(chunk, 0, read);
				pos += read;
			}
			byte data[] = buf.toByteArray();
			VecMovie movie = new VecMovie();
			movie.setImageSize(200, 40);
			movie.setData(data, 0, pos);
			img = movie;
		}
		else
		{
			BufferedImage src = ImageIO.read(url);
			// Redrawing into TYPE_INT_RGB gives the conversion below a fixed pixel layout and
			// drops any alpha.
			BufferedImage image = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.drawImage(src, 0, 0, null);
			g.dispose();
			// RGB, unsigned byte
			ArrayGLImage glimage = ArrayGLImage.fromBufferedImage(image, 6407, 5121);
			Texture texture = new GLImageTexture(glimage);
			GLRegistry.registerAndWait(texture);
			img = texture;
		}
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
	finally
	{
		if(in != null)
			try { in.close(); } catch(Exception ioe) {}
	}
}
/**
 * Builds a new figure on each call, so one banner can supply figures to several containers.
 */
public Figure getFigure()
{
	if(img instanceof VecMovie)
	{
		VectorFigure ret = new VectorFigure((VecMovie)img, 0, 0, width, height);
		ret.setAutoAnime(true);
		return ret;
	}
	if(img instanceof Texture)
	{
		ImageFigure ret = new ImageFigure((Texture)img);
		ret.setRev(false, true);
		return ret;
	}
	return null;
}
};		// end of 'class EventBanner'
/**
 * Shared by all panels and popups. Null means not loaded yet; empty means loading failed or the
 * list had no usable lines.
 */
static EventInfo events[];
/**
 * Banner for the newest event; null if there are no events or building it threw.
 */
static EventBanner linkbanner;
///////
public static class
EventInfo
{
String bannerurl;
String url;

public EventInfo()
{
}
public EventInfo(String bu, String u)
{
	bannerurl = bu;
	url = u;
}
};
Container cnt;
Container banner;
/**
 * Figure that setBanner last added to the panel's banner container.
 */
Figure bannerfig;
///////
public
EventInfoPanel()
{
}
public Container
getCnt()
{
	return cnt;
}
}
