/*
 * A draggable, resizable window frame that hosts one content component below a title bar with
 * close and minimize/restore buttons. Mouse presses classify the hit point with getPlaceType;
 * drags then either move the window (title band) or resize it (bottom-right grip). Resizing goes
 * through updateLayout, which places the title, the buttons and the content region. When a
 * WindowManager is given, closing, activation and minimize/restore are delegated to it, and the
 * minimized state is tracked in isSmall and the small_back button label.
 */
package tool.effect;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Place;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

public class EffectWindow extends Window 
{

	public static final int PLACE_NONE = 0;
	public static final int PLACE_TITLE = 1;
	public static final int PLACE_L = 2;
	public static final int PLACE_R = 3;
	public static final int PLACE_U = 4;
	public static final int PLACE_B = 5;
	public static final int PLACE_LU = 6;
	public static final int PLACE_RU = 7;
	public static final int PLACE_LB = 8;
	public static final int PLACE_RB = 9;

	
	/**
	 * Slot for the hosted component; it is added empty in the constructor and filled later by
	 * setContent.
	 */
	Container.ComponentEntry content;	

	Component close;
	BasicButton small_back;
	TextFigure title;

	/**
	 * Full-size bounds saved on minimize and reapplied on restore; it holds meaningful values only
	 * after a minimize.
	 */
	Rect2D windowrect;
	Place windowplace;

	/**
	 * Hit region recorded on mouse press; later drag events use it to decide between moving and
	 * resizing.
	 */
	int dragplace;

	float smallbase_x;
	float smallbase_y;
	boolean isSmall;
	boolean isUseSmallButton;
	WindowManager windowmanager;

	boolean mousedrag;
	/**
	 * True while the pointer hovers over the bottom-right grip; getCursor reads it to pick the
	 * cursor.
	 */
	boolean mouserightbutton;
	KWTCursor cur_arrow;
	KWTCursor cur_defcursor;

	public EffectWindow(WindowManager wm)
	{
		windowrect = new Rect2D();
		windowplace = new Place();
		
		
		smallbase_x = 0.0f;
		smallbase_y = 0.0f;
		isSmall = false;
		isUseSmallButton = false;
		windowmanager = null;
		mousedrag = false;
		mouserightbutton = false;

		content = add(null);
		content.setName("W");

		close = createCloseButton();
		add(close);
		close.addActionListener(this);

		small_back = createSmallBackButton();
		add(small_back);
		small_back.addActionListener(this);
		small_back.setVisible(false);

		title = new TextFigure("");

		cur_arrow = KWTManager.getLibrary().getCursor("arrow_window");
		cur_defcursor = KWTManager.getLibrary().getCursor("cur_defcursor");
		// The manager is assigned only here, after the explicit null above, so it is still null
		// while the buttons are created and registered.
		windowmanager = wm;
	}

	public void setTitle(String title)
	{
		this.title.setText(title);
	}

	public void setSmallBasePos(float x, float y)
	{
		smallbase_x = x;
		smallbase_y = y;
		isUseSmallButton = true;
		small_back.setVisible(true);
	}

	/**
	 * Places the minimized bar in slot id of a horizontal row; for example, id 2 gives x =
	 * smallbase_x + 280 and a 140x26 bar.
	 */
	public void updateSmallWindow(int id)
	{
		setRect(smallbase_x + 140 * id, smallbase_y, 140.0f,26.0f);
	}

	public void setContent(Component com)
	{
		content.changeComponent(com);
		// The window listens to the content's actions so that "open_" arguments from it can
		// retitle the window in actionPerformed.
		com.addActionListener(this);
		updateContentRegion();
	}
	
	public void updateLayout()
	{
		// The title width and the two button x positions are offsets from the right edge, so they
		// follow bnd.w after a resize.
		updateContentRegion();
		title.setRect(10.0f,5.0f,bnd.w - 100.0f,18.0f);
		close.setRect(bnd.w - 42.0f,5.0f,24.0f,18.0f);
		small_back.setRect(bnd.w - 70.0f,5.0f,24.0f,18.0f);
	}

	public void setFocused(boolean b)
	{
		super.setFocused(b);
		// Repaint is needed because paint picks its fill from containsFocused.
		repaint();
	}

	public boolean isSmallWidow()
	{
		return isSmall;
	}

	public void paint(KWTGraphics g)
	{
		if (!isSmallWidow())
		{
			if (containsFocused())
			{

				g.setFill(0x0050e0ff);
				g.fillRect(6, 0, bnd.w - 22, bnd.h - 16, 2);
			}
			else
			{
				// 3042 = GL_BLEND
				g.kglSetEnable(3042, true);
				g.kglSetBlend(1);
				g.setFill(0x7a96e0ff);
				g.fillRect(6, 0, bnd.w - 22, bnd.h - 16, 2);
				g.kglSetEnable(3042, false);
			}
		}
		else
		{
			// Minimized: the fill covers the whole bar.
			g.setFill(0x7a96e077);
			g.fillRect(0, 0, bnd.w, bnd.h , 2);
		}			
		title.paint(g);
		super.paint(g);
	}	

	Rect2D contentRegion = new Rect2D();
	void updateContentRegion()
	{
		Component com = content.getComponent();
		if (com == null) return;
		// The region is computed from bounds shrunk by 10, and getContentRegion insets them again.
		// A 300x200 window gives content at (8,28) sized 274x154.
		Rect2D r = getContentRegion(bnd.w - 10.0f,bnd.h - 10.0f,contentRegion);
		com.setRect(r.x, r.y, r.w, r.h);
	}

	float oldx;
	float oldy;
	protected boolean processMouseEvent( MouseEvent e )
	{
		// The handler updates position, size and layout under the paint lock, so a repaint never
		// sees a half-updated frame.
		synchronized(KWTManager.PAINT_LOCK)
		{						
			switch(e.getID()){
			case 501: // pressed
				dragplace = getPlaceType(bnd.w,bnd.h, e.getX(), e.getY()); 
				oldx = e.getX();
				oldy = e.getY();
				// Any press on the window, not just on the title, brings it to the front through
				// the manager.
				if (windowmanager != null && !windowmanager.isActiveWindow(this))
				{
					windowmanager.setActiveWindow(this);
				}
				break;
			case 503: // moved
				{
					int place = getPlaceType(bnd.w,bnd.h, e.getX(), e.getY()); 
					if (place == PLACE_RB)
					{
						mouserightbutton = true;
					}
					else
					{
						mouserightbutton = false;
					}
				}
				break;
			case 504: // dragged
				{
					float dx = e.getX() - oldx;
					float dy = e.getY() - oldy;
					oldx = e.getX();
					oldy = e.getY();
					switch(dragplace)
					{
					case PLACE_TITLE:
						p.x += dx;
						p.y += dy;
						updateMatrix();

						// The window itself moved by dx, so the reference point is set back. The
						// next delta is measured against the original grab point instead of the
						// last event position.
						oldx -= dx;
						oldy -= dy;
						break;
					case PLACE_RB:
						{
							mousedrag = true;
							// The resize applies the raw pointer delta to width and height, then
							// relayouts the children for the new size.
							bnd.w += dx;
							bnd.h += dy;
							updateMatrix();
							updateLayout();
						}
						break;
					}
				}
				break;
			}
			// The event is consumed, but it is still handed to the superclass below so child
			// components get their normal dispatch.
			e.consume();
		}

		return super.processMouseEvent(e);
	}

	

	public void actionPerformed(ActionEvent e)
	{			
		Object src = e.getSource();
		if (src == close)
		{		
			if (windowmanager != null)
			{
				windowmanager.end(this);			
			}
			else
			{
				end();
			}
		}
		else if (src == small_back)
		{
			actionSmallBackButton(small_back);
			e.consume();
		}
		// This runs for every action source, including the content component. For example,
		// "open_fx/fire.eff" becomes "fx/fire.eff" and then the title "fire.eff". With no "/",
		// lastIndexOf gives -1 and the whole remainder is used.
		Object argument = e.getArgument();
		if (argument != null)
		{
			String arg = e.getArgument().toString();		

			if (arg.startsWith("open_"))
			{
				arg = arg.substring(5,arg.length());		
				String filename = arg.substring(arg.lastIndexOf("/")+1,arg.length());
				setTitle(filename);
				repaint();
			}		
		}
	}

	/**
	 * The button label is the state: "＿" means the window is expanded and the click minimizes it,
	 * anything else restores it. Without a manager the click does nothing.
	 */
	private void actionSmallBackButton(BasicButton button)
	{
		if (windowmanager != null)
		{
			if (button.getText().equals("＿"))
			{
				windowrect.set(p.x + bnd.x, p.y + bnd.y, bnd.w, bnd.h);
				// The minimized slot index is the manager's current count of small windows, so
				// each newly minimized window lines up to the right of the others.
				setRect(smallbase_x + 140 * windowmanager.getSmallWindowCount(), smallbase_y, 140.0f,26.0f);
				if (content.getComponent() != null) content.getComponent().setVisible(false);
				small_back.setText("□");
				isSmall = true;
				windowmanager.setNonActiveWindow(this);
			}
			else
			{
				setRect(windowrect.x, windowrect.y, windowrect.w, windowrect.h);
				small_back.setText("＿");
				if (content.getComponent() != null) content.getComponent().setVisible(true);	
				isSmall = false;
				windowmanager.backWindow(this);
				windowmanager.setActiveWindow(this);
			}
		}
	}

	public Rect2D fitSize(Rect2D io)
	{
		return io;
	}

	public Rect2D getContentRegion(float bndw, float bndh, Rect2D out)
	{		
		// The inset is 8 px left and right, a 28 px top band for the title, and 8 px at the
		// bottom.
		return out.set(8.0f, 28.0f,bndw - 16.0f,bndh - 36.0f); 
	}


	/**
	 * The title band is checked first, so it wins any overlap. For a 300x200 window the grip boxes
	 * are x 286–296 with y 180–190, and x 280–290 with y 186–196.
	 */
	public int getPlaceType(float bndw, float bndh,float x,float y) 
	{		
		if (x >= 4.0f && x < bndw - 4.0f && y >= 4.0f && y < 24.0f)
		{
			return PLACE_TITLE;
		}
		if (x >= bndw - 14.0f && x <= bndw - 4.0f && y >= bndh-20.0f && y <= bndh - 10.0f)
		{
			return PLACE_RB;
		}
		if (y >= bndh - 14.0f && y <= bndh - 4.0f && x >= bndw-20.0f && x <= bndw - 10.0f)
		{
			return PLACE_RB;
		}
		
		return PLACE_NONE;				
	}

	/**
	 * This is a looser grip test: any point within 4 px of the right edge and 10 px of the bottom,
	 * or the reverse, counts as the corner.
	 */
	public int getPlaceTypeMouseMove(float bndw, float bndh,float x,float y)
	{
		if (x >= bndw - 4.0f && y >= bndh - 10.0f)
		{
			return PLACE_RB;
		}
		if (y >= bndh - 4.0f && x >=  bndw - 10.0f)
		{
			return PLACE_RB;
		}
		
		return PLACE_NONE;		
	}

	public void updateMatrix()
    {
        // The hosted component is refreshed as well, so it follows the frame's new position or
        // size.
        super.updateMatrix();       
        Component c =content.getComponent();
        if (c != null)
        {
        	c.updateMatrix();
        }
    }	
	
	
	public KWTCursor getCursor()
	{
		if (mouserightbutton)
		{
			return cur_arrow;
		}
		return super.getCursor();
	}

	public Component createCloseButton()
	{
		return new BasicButton("×");
	}

	public BasicButton createSmallBackButton()
	{
		return new BasicButton("＿");
	}
}
