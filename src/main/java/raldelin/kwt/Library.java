/*
 * Abstract library that looks up fonts, images, sounds, figures, panels, UI classes, cursors,
 * scripts and resources by name, each kind also available as a whole table. UIClass and
 * FigureClass hold a class and a default size, and create new instances through its no-argument
 * constructor.
 */
package raldelin.kwt;

import java.util.Hashtable;

import raldelin.app.SoundSource;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;

public abstract class Library
{
	public static class UIClass
	{

		String name;
		String img;
		Class cls;
		Resource res;
		Library lib;
		float w, h;

		/**
		 * size must hold at least two values, width then height.
		 */
		public UIClass(String name, Class cls, float[] size, String img, Resource res, Library lib)
		{
			this.name = name;
			this.cls = cls;
			w = size[0];
			h = size[1];
			this.img = img;
			this.res = res;
			this.lib = lib;
		}
		
		public Component createComponent() throws InstantiationException, IllegalAccessException
		{
			Component c = (Component)cls.newInstance();
			// A zero width or height leaves the new component's own bounds untouched.
			if(w != 0 && h != 0){
				c.setRect(0, 0, w, h);
			}
			// Tags the component with this class's name and owning library.
			c.setCreatorInfo(new Component.CreatorInfo(2, name, null, lib));
			return c;
		}

		public Texture getTexture()
		{
			Texture t = null;
			// A texture is loaded only when img is non-empty and a resource is set; it is
			// registered only while its id is still 0.
			if(img != null && img.length() > 0 && res != null){
				t = Texture.fromResource(res);
				if(t != null && t.getID() == 0){
					GLRegistry.register(t);
				}
			}
			return t;
		}
	}

	public static class FigureClass
	{

		String name;
		Class cls;
		Library lib;
		float w, h;

		public FigureClass(String name, Class cls, float[] size, Library lib)
		{
			this.name = name;
			this.cls = cls;
			w = size[0];
			h = size[1];
			this.lib = lib;
		}
		public Figure createFigure() throws InstantiationException, IllegalAccessException
		{
			Figure c = (Figure)cls.newInstance();
			// setup runs before setRect, so the library is attached before the default size is
			// applied.
			c.setup(lib);
			if(w != 0 && h != 0){
				c.setRect(0, 0, w, h);
			}
			return c;
		}
	}

	public abstract GLFont getFont(String name);
	public abstract Hashtable getFonts();
	public abstract Texture getImage(String name);
	public abstract Hashtable getImages();
	public abstract SoundSource getSound(String name);
	public abstract Hashtable getSounds();
	public abstract Object getFigure(String name);
	public abstract Hashtable getFigures();
	public abstract ContainerData getPanel(String name);
	public abstract Hashtable getPanels();
	public abstract UIClass getUI(String name);
	public abstract Hashtable getUIs();
	public abstract KWTCursor getCursor(String name);
	public abstract Hashtable getCursors();
	public abstract String getScript(String name);
	public abstract Hashtable getScripts();
	public abstract Resource getResource(String name);

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void refresh(){};




}
