/*
 * Holds a panel's layout as an ordered list of child entries, plus its bounds, layers, named
 * script methods, compiled class, gzip-compressed script source and an optional private pool of
 * images and panels. createContainer builds an outer container, either given, made by reflection
 * from the build class name, or a plain Container, and passes this data to it with
 * setContainerData. Each Entry.createObject then builds one child according to the entry's type
 * and applies its static parameters. readExternal and writeExternal pack the format version, a
 * pool flag and the entry count into one int. Reading accepts older layouts by version checks,
 * while writing always emits the current layout. The pool can be moved to and from an embedded
 * library, with its keys renamed around the "e:" prefix.
 */
package raldelin.kwt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import raldelin.app.SoundSource;
import raldelin.geom.Rect2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.img.AnimeGLImage;
import raldelin.gfx.img.AnimeTexture;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.RaldelinExternalizer;
import raldelin.io.Resource;
import raldelin.scp.KClass;
import raldelin.util.Inttable;

public class ContainerData implements Externalizable
{
	public static final long serialVersionUID = 2L;

	public static final int ENTRY_CONTAINERDATA=1;
	public static final int ENTRY_UI_SYMBOL = 2;
	public static final int ENTRY_PANEL_SYMBOL = 3;
	public static final int ENTRY_FIGURE = 4;
	public static final int ENTRY_NULL = 127;
	public static final String EMBEDDED_PREFIX = "e:";

	/**
	 * Named layer record; the id travels as 16 bits and is read back unsigned, so ids 0 to 65535
	 * round-trip.
	 */
	public static class Layer {
		public int	id;
		public String	name;
		public int	flags;

		public Layer() {}
		public Layer(int i, String n, int f) { id=i; name=n; flags=f; }

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			id = in.readShort()&0xffff;
			name = in.readUTF();
			flags = in.readInt();
		}
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeShort(id);
			out.writeUTF(name);
			out.writeInt(flags);
		}
	}

	/**
	 * One child slot: type selects how obj is interpreted (nested ContainerData, symbol string,
	 * Figure, or nothing) and how createObject builds the child.
	 */
	public class Entry
	{
		public int layerid;
		int type;
		Object obj;
		Motion motion = new Motion();
		Inttable staticparams = new Inttable();
		String name;
		public String url;
		public String target;
		public String form;
		public String localMethod;
		public String localErrorMethod;
		public String preMethod;
		public String postMethod;
		public boolean oneway = false;

public String toString() {
	return "[Entry] "+layerid+", "+type+", "+obj+", "+name+", "+motion;
}
		/**
		 * Used only by readExternal, which fills every field from the stream.
		 */
		private Entry() {
		}
		public Entry(ContainerData cd) {
			type = ENTRY_CONTAINERDATA;
			this.obj = cd;
			motion.setFrame(0);
		}
		public Entry(Figure fig) {
			type = ENTRY_FIGURE;
			obj = fig;
			motion.setFrame(0);
		}
		public Entry(int t, String s) {
			type = t;
			obj = s;
			motion.setFrame(0);
		}

		public void setMotion(Motion m) {
			motion = m;
		}
		public Motion getMotion() { return motion; }

		public void addStatic(int id, Object value) {
			staticparams.put(id, value);
		}
		public Object getStatic(int id) {
			return staticparams.get(id);
		}

		/**
		 * Trims surrounding whitespace; a null name throws NullPointerException.
		 */
		public void setName(String n) { name = n.trim(); }

		/**
		 * Builds a new child on each call; the static parameters are applied after creation
		 * whatever the type, and an unknown type throws before any object is made.
		 */
		public ContainerChild createObject(Library lib)
		{
			ContainerChild c = null;

			switch (type) {
			case ENTRY_CONTAINERDATA:
				c = createObjectFromContainerData((ContainerData)obj, lib);
				break;
			case ENTRY_UI_SYMBOL:
				c = createObjectFromUISymbol((String)obj, lib);
				break;
			case ENTRY_PANEL_SYMBOL:
				c = createObjectFromPanelSymbol((String)obj, lib);
				break;
			case ENTRY_FIGURE:
				c = createObjectFromFigure((Figure)obj, lib);
				break;
			case ENTRY_NULL:
				c = createObjectFromNull(lib);
				break;
			default:
				throw new RuntimeException("unknown type: type="+type);
			}

			UpdatableUtil.setParams(c, staticparams);

			return c;
		}

		private Container createObjectFromContainerData(ContainerData cd, Library lib) {
			Container c = cd.createContainer(lib);
			c.setCreatorInfo(new Component.CreatorInfo(ContainerData.ENTRY_CONTAINERDATA, null, cd.clsname, lib));
			return c;
		}

		/**
		 * Tries the library's UI class first, then treats the symbol as a class name to
		 * instantiate by reflection. On any exception it prints the trace and returns an empty
		 * Container that still records the requested symbol in its creator info.
		 */
		private Component createObjectFromUISymbol(String s, Library lib) {
			try {
				Library.UIClass ui = lib.getUI(s);
				if (ui != null) {
					Component c = ui.createComponent();
					c.getCreatorInfo().library = lib;
					return c;
				}

				Component c = (Component)Class.forName(s).newInstance();
				c.setCreatorInfo(new Component.CreatorInfo(ContainerData.ENTRY_UI_SYMBOL, s, null, lib));
				return c;

			} catch (Exception e) {
				e.printStackTrace();
				Container c = new Container();
				c.setCreatorInfo(new Component.CreatorInfo(ContainerData.ENTRY_UI_SYMBOL, s, null, lib));
				return c;
			}
		}

		/**
		 * A panel name that the library cannot resolve yields an empty Container rather than null,
		 * so callers always get a child.
		 */
		private Container createObjectFromPanelSymbol(String s, Library lib) {
			ContainerData cd = lib.getPanel(s);
			if (cd != null) {
				Container c = cd.createContainer(lib);
				c.setCreatorInfo(new Component.CreatorInfo(ContainerData.ENTRY_PANEL_SYMBOL, s, cd.clsname, lib));
				return c;
			}

			Container c = new Container();
			c.setCreatorInfo(new Component.CreatorInfo(ContainerData.ENTRY_PANEL_SYMBOL, s, null, lib));
			return c;
		}

		/**
		 * Clones the template so each created child is set up separately and the stored figure is
		 * left as it was.
		 */
		private Figure createObjectFromFigure(Figure f, Library lib) {
			Figure fig;
			fig = (Figure)f.clone();
			fig.setup(lib);
			return fig;
		}

		private Container createObjectFromNull(Library lib) {
			Container c = new Container();
			c.setCreatorInfo(new Component.CreatorInfo(ContainerData.ENTRY_NULL, null, null, lib));
			return c;
		}

		/**
		 * Reads the layout written by the given format version; fields that older versions lacked
		 * keep their defaults. For example, layerid stays 0 below version 7.
		 */
		public void readExternal(ObjectInput in, int version) throws IOException, ClassNotFoundException
		{
			Externalizer ext = raldelin.io.RaldelinExternalizer.getExternalizer();
			// The type byte is masked so that it reads as 0 to 255.
			type = ((int)in.readByte())&0xff;
			if (7<=version) layerid = in.readShort();
			switch (type) {
			case ENTRY_CONTAINERDATA:
				obj = new ContainerData();
				((ContainerData)obj).readExternal(in);
				break;
			case ENTRY_UI_SYMBOL:
			case ENTRY_PANEL_SYMBOL:
			case ENTRY_FIGURE:
				obj = ext.readObject(in);
				break;
			default:
				break;
			}
			// From version 6 every entry carries a name; before that, figure entries had none.
			if (6<=version || (type != ENTRY_FIGURE)) {
				name = (String)ext.readObject(in);
			}
			// Figure entries carry no link or method fields; every other type does, in this fixed
			// order.
			if (type != ENTRY_FIGURE) {
				url = (String)ext.readObject(in);
				target = (String)ext.readObject(in);
				form = (String)ext.readObject(in);
				if (3<=version) localMethod = (String)ext.readObject(in);
				if (4<=version) localErrorMethod = (String)ext.readObject(in);
				preMethod = (String)ext.readObject(in);
				postMethod = (String)ext.readObject(in);
				oneway = in.readBoolean();
			}
			// Replaces the frame-0 motion built by the constructor with the stored one.
			motion = new Motion();
			motion.readExternal(in);
			staticparams.readExternal(in, ext);
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			Externalizer ext = raldelin.io.RaldelinExternalizer.getExternalizer();
			// Always writes the current layout, with layerid and name for every type, so the
			// output must be read with version 7 or later.
			out.writeByte(type);
			out.writeShort(layerid);
			switch (type) {
			case ENTRY_CONTAINERDATA:
				((ContainerData)obj).writeExternal(out);
				break;
			case ENTRY_UI_SYMBOL:
			case ENTRY_PANEL_SYMBOL:
			case ENTRY_FIGURE:
				ext.writeObject(obj, out);
				break;
			default:
				break;
			}
			ext.writeObject(name, out);
			if (type != ENTRY_FIGURE) {
				ext.writeObject(url, out);
				ext.writeObject(target, out);
				ext.writeObject(form, out);
				ext.writeObject(localMethod, out);
				ext.writeObject(localErrorMethod, out);
				ext.writeObject(preMethod, out);
				ext.writeObject(postMethod, out);
				out.writeBoolean(oneway);
			}
			motion.writeExternal(out);
			staticparams.writeExternal(out, ext);
		}
	}

	/**
	 * Number of used slots in entries; the array may be longer, and slots from cnum onward are
	 * null.
	 */
	int cnum;
	Entry entries[];
	public final Rect2D bnd = new Rect2D();
	boolean buffered;
	String clsname;
	Layer layers[] = new Layer[] {
		new Layer(0, "Layer1", 2),
		};
	/**
	 * Figures read from the stream header; readExternal moves them all into entries, so after a
	 * load the list is empty.
	 */
	ArrayList figs;
	Hashtable methods;
	KClass klass;
	byte[] compressedsource;

	/**
	 * Format version written into the top byte of the count word by writeExternal.
	 */
	static final int cVersion = 8;
	int version = cVersion;

	public ContainerData() {
		entries = new Entry[0];
		figs = new ArrayList();
		methods = new Hashtable();
	}
	public ContainerData(int numEntry) {
		this();
		entries = new Entry[numEntry];
	}

	public void setBuildClsName(String clsname) { this.clsname = clsname; }
	public String getBuildClsName() { return clsname; }

	/**
	 * Falls back to a plain Container when no container is given, the class name is empty, or
	 * reflection fails or yields a non-Container. Bounds are copied and the matrix is updated in
	 * every case.
	 */
	private Container createEnvelope(Library lib, Container cnt)
	{
		Container c = null;
		if (cnt != null) c = cnt;
		else {
			if (clsname != null && clsname.length()>0) {
				try {
					Class cls = Class.forName(clsname);
					if (cls != null) {
						Object ob = cls.newInstance();
						if (ob instanceof Container) {
							c = (Container)ob;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (c == null) c = new Container();
		c.bnd.set(bnd);
		c.updateMatrix();
		return c;
	}
	public Container createContainer(Library lib) {
		return createContainer(lib, null);
	}
	public Container createContainer(Library lib, Container cnt)
	{
		Container c = createEnvelope(lib, cnt);
		c.setContainerData(this, lib);
		return c;
	}

	public void setLayerData(Layer[] layer) {
		layers = layer;
	}
	public Layer[] getLayerData() { return layers; }

	public void setKClass(KClass kc) { klass = kc; }
	public KClass getKClass() { return klass; }

	/**
	 * Errors are printed and leave the previous source in place. DataOutputStream.writeUTF rejects
	 * text whose modified UTF-8 form exceeds 65535 bytes.
	 */
	public void setScriptSource(String s)
	{
		try {
			compressedsource = encodeSource(s);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when no source is stored, or when the bytes cannot be decompressed.
	 */
	public String getScriptSource()
	{
		if (compressedsource != null) {
			String source = decodeSource(compressedsource);
			return source;
		}
		return null;
	}
	static byte[] encodeSource(String s) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(baos);
		DataOutputStream dos = new DataOutputStream(zos);
		dos.writeUTF(s);
		dos.close();
		return baos.toByteArray();
	}
	static String decodeSource(byte[] b)
	{
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			GZIPInputStream zis = new GZIPInputStream(bais);
			DataInputStream dis = new DataInputStream(zis);
			String s = dis.readUTF();
			dis.close();
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Shifts the later entries left by one and nulls the freed last slot. An entry that is not
	 * present is ignored.
	 */
	public void remove(Entry e) {
		int i = indexOf(e);
		if (i<0) return;

		for (int l=i+1; l<cnum; l++) {
			entries[l-1] = entries[l];
		}
		--cnum;
		entries[cnum] = null;
	}
	public Entry add(ContainerData cd) {
		ensureCapacity(cnum + 1);
		Entry e = new Entry(cd);
		entries[cnum++] = e;
		return e;
	}
	/**
	 * Inserts before fe, so the new entry takes fe's index. If fe is not found, the entry is
	 * appended instead.
	 */
	public Entry insert(ContainerData cd, Entry fe) {
		int i = indexOf(fe);
		if (i<0) return add(cd);

		ensureCapacity(cnum + 1);
		Entry e = new Entry(cd);
		for (int l=cnum; l>i; l--) {
			entries[l] = entries[l-1];
		}
		entries[i] = e;
		cnum++;
		return e;
	}
	public Entry add(int type, String s) {
		ensureCapacity(cnum + 1);
		Entry e = new Entry(type,s);
		entries[cnum++] = e;
		return e;
	}
	public Entry insert(int type, String s, Entry fe) {
		int i = indexOf(fe);
		if (i<0) return add(type, s);

		ensureCapacity(cnum + 1);
		Entry e = new Entry(type,s);
		for (int l=cnum; l>i; l--) {
			entries[l] = entries[l-1];
		}
		entries[i] = e;
		cnum++;
		return e;
	}
	/**
	 * Stores a clone of the figure, not the caller's object.
	 */
	public Entry add(Figure fig) {
		ensureCapacity(cnum + 1);
		Entry e = new Entry((Figure)fig.clone());
		entries[cnum++] = e;
		return e;
	}

	/**
	 * Calls removed() on entry objects that are Components before dropping them; the array keeps
	 * its length.
	 */
	public void clear() {
		for (int l=0; l<cnum; l++) {
			Object o = entries[l].obj;
			if (o!= null && o instanceof Component) ((Component)o).removed();
			entries[l] = null;
		}
		cnum = 0;
	}
	/**
	 * Compares by identity, not equals.
	 */
	int indexOf(Entry e) {
		for (int l=0; l<cnum; l++) {
			if (entries[l]==e) return l;
		}
		return -1;
	}
	/**
	 * Grows to exactly c slots, not by doubling. For example, a full array of 3 becomes 4 on the
	 * next add, so each add past capacity copies the whole array.
	 */
	public void ensureCapacity(int c) {
		if (entries.length >= c) return;
		Entry old[] = entries;
		entries= new Entry[c];
		for (int l=0; l<old.length; l++) {
			entries[l] = old[l];
		}
	}

	public int getComponentCount() { return cnum; }
	public Object componentAt(int i) { return entries[i].obj; }

	public void addMethod(String name, KWTMethod method) {
		methods.put(name, method);
	}


	/*************************************************************
			local pool
	 *************************************************************/

	public static class PrivateLibrary extends Library implements Externalizable
	{
		/**
		 * Version 0 pools stored only images; version 1 adds panels.
		 */
		static final int LATEST_VERSION = 1;

		Hashtable images = new Hashtable();
		Hashtable texs = new Hashtable();
		Hashtable panels = new Hashtable();

		public PrivateLibrary() {
		}

		public GLFont getFont(String s) { return null; }
		public Hashtable getFonts() { return null; }

		/**
		 * Only images and panels count; texs is a cache built from images.
		 */
		public boolean isEmpty() {
			if (images.isEmpty() && panels.isEmpty()) return true;
			return false;
		}
		/**
		 * Drops any cached texture under the same key so getImage rebuilds it from the new image.
		 */
		public void addImage(String s, GLImage im) { images.put(s,im); texs.remove(s); }
		/**
		 * Plain images get one cached GLImageTexture per key. Animated images get a new
		 * AnimeTexture on every call and are not cached. A missing key returns null. Each result
		 * is registered and wrapped in a new GCTexture.
		 */
		public Texture getImage(String s) {
			Texture t = (Texture)texs.get(s);
			if (t == null) {
				GLImage im = (GLImage)images.get(s);
				if (im instanceof AnimeGLImage) {
					t = new AnimeTexture((AnimeGLImage)im);
				} else {
					if (im == null) return null;
					t = new GLImageTexture(im);
					texs.put(s, t);
				}
			}
			GLRegistry.register(t);
			t = new GCTexture(t);
			return t;
		}
		public Hashtable getImages() { return images; }
		public SoundSource getSound(String s) { return null; }
		public Hashtable getSounds() { return null; }
		public Object getFigure(String s) { return null; }
		public Hashtable getFigures() { return null; }
		public ContainerData getPanel(String s) { return (ContainerData)panels.get(s); }
		public Hashtable getPanels() { return panels; }
		public void addPanel(String s, ContainerData cd) { panels.put(s,cd); }
		public UIClass getUI(String s) { return null; }
		public Hashtable getUIs() { return null; }
		public KWTCursor getCursor(String s) { return null; }
		public Hashtable getCursors() { return null; }
		public String getScript(String s) { return null; }
		public Hashtable getScripts() { return null; }

		public Resource getResource(String s) { return null; }
		public ResourceLibrary add(ResourceLibrary rm) { return null; }

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			Externalizer ext = raldelin.io.RaldelinExternalizer.getExternalizer();
			int version = in.readInt();

			images = (Hashtable)ext.readObject(in);
			// Cached textures belong to the replaced image table, so they are discarded.
			texs.clear();
			if (1<=version) {
				panels = (Hashtable)ext.readObject(in);
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			Externalizer ext = raldelin.io.RaldelinExternalizer.getExternalizer();
			out.writeInt(LATEST_VERSION);
			ext.writeObject(images, out);
			ext.writeObject(panels, out);
		}
	}

	PrivateLibrary lib;
	/**
	 * Copies the pool's images and panels into elib under keys that carry the "e:" prefix, adding
	 * it if missing. Keys that elib already holds are left untouched, and a null pool does
	 * nothing.
	 */
	public void privateToEmbeddedLibrary(KWTStruct.EmbeddedLibrary elib)
	{
		if (lib == null) return;

		Hashtable t = lib.getImages();
		if (t.size() > 0) {
			for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
				String name = (String)e.nextElement();
				GLImage im = (GLImage)t.get(name);
				if (!name.startsWith(EMBEDDED_PREFIX))
					name = EMBEDDED_PREFIX + name;
				if (elib.getImage(name) == null) {
					elib.addImage(name, im);
				}
			}
		}

		Hashtable panels = lib.getPanels();
		if (panels.size() > 0) {
			for (Enumeration e = panels.keys(); e.hasMoreElements(); ) {
				String name = (String)e.nextElement();
				ContainerData cd = (ContainerData)panels.get(name);
				if (!name.startsWith(EMBEDDED_PREFIX))
					name = EMBEDDED_PREFIX + name;
				if (elib.getPanel(name) == null) {
					elib.addPanel(name, cd);
				}
			}
		}
	}
	/**
	 * Fills a fresh pool through the whole nested tree and only then replaces this.lib, which
	 * discards any earlier pool.
	 */
	public void embededToPrivateLibrary(String prefix, Library elib)
	{
		PrivateLibrary lib = new PrivateLibrary();
		_embededToPrivateLibrary(prefix, elib, lib);
		this.lib = lib;
	}
	/**
	 * Walks the entries, recursing into panel-symbol and nested entries, and shares one plib so
	 * the entire tree feeds one pool. For example, with prefix "p/", an image named "e:bg" is
	 * stored as "bg" and the figure is renamed to "p/bg". A name already starting with "p/" is
	 * stored without the prefix and keeps its name.
	 */
	void _embededToPrivateLibrary(String prefix, Library elib, PrivateLibrary plib)
	{
		for (int l=0; l<cnum; l++) {
			if (entries[l] == null) continue;
			if (entries[l].obj instanceof ImageFigure) {
				ImageFigure f = (ImageFigure)entries[l].obj;
				// Only figures with a texture whose image the library can resolve are moved; the
				// lookup result is expected to be a GCTexture.
				if (f.texture != null && elib.getImage(f.imgname) != null) {
					if (f.imgname.startsWith(EMBEDDED_PREFIX)) {
						Texture tex = ((GCTexture)elib.getImage(f.imgname)).getOriginal();
						GLImage i;
						if (tex instanceof AnimeTexture) i = ((AnimeTexture)tex).getData();
						else i = ((GLImageTexture)tex).getImage();
						String newname = f.imgname.substring(EMBEDDED_PREFIX.length());
						plib.addImage(newname, i);
						f.imgname = prefix + newname;

						// Static parameter 25 takes the same new name as the figure, so it matches
						// after the rename.
						entries[l].staticparams.put(25, prefix+newname);
					} else if (f.imgname.startsWith(prefix)) {
						Texture tex = ((GCTexture)elib.getImage(f.imgname)).getOriginal();
						GLImage i;
						if (tex instanceof AnimeTexture) i = ((AnimeTexture)tex).getData();
						else i = ((GLImageTexture)tex).getImage();
						String newname = f.imgname.substring(prefix.length());
						plib.addImage(newname, i);
					}
				}
			} else if (entries[l].type == ENTRY_PANEL_SYMBOL) {
				String cname = (String)entries[l].obj;
				ContainerData cd = elib.getPanel(cname);
				// Unresolved panel names are reported and skipped, and their subtree is not
				// visited.
				if (cd == null) {
System.out.println("ContainerData: Null error No Panel? "+cname);
					continue;
				}

System.out.println("ContainerData: "+cname+" = "+cd);
				// An embedded panel symbol is rewritten to prefix + bare name; for example,
				// "e:menu" with prefix "p/" becomes "p/menu" and is pooled as "menu".
				if (cname.startsWith(EMBEDDED_PREFIX)) {
					String newname = cname.substring(EMBEDDED_PREFIX.length());
					entries[l].obj = prefix + newname;
System.out.println(cname+"     added.  newpath="+prefix+newname);
					plib.addPanel(newname, cd);
				} else if (cname.startsWith(prefix)) {
					String newname = cname.substring(prefix.length());
					plib.addPanel(newname, cd);
				}
				cd._embededToPrivateLibrary(prefix, elib, plib);
			} else if (entries[l].type == ENTRY_CONTAINERDATA) {
				ContainerData cd = (ContainerData)entries[l].obj;
				cd._embededToPrivateLibrary(prefix, elib, plib);
			}
		}
	}

	/*************************************************************
			Externalizer
	 *************************************************************/

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		buffered = in.readBoolean();
		Externalizer ext = RaldelinExternalizer.getExternalizer();
		clsname = (String)ext.readObject(in);
		int mnum = ((int)in.readByte());
		for (int i=0; i<mnum; i++) {
			String nam = in.readUTF();
			KWTMethod m = new KWTMethod();
			m.readExternal(in);
			methods.put(nam, m);
		}
		// The figure count is masked to its low 12 bits, so it reads as 0 to 4095.
		int fnum = in.readShort(); fnum &= 0xfff;
		for (int i=0; i<fnum; i++) figs.add(ext.readObject(in));
		// top byte: format version, bit 23: private library follows, low 23 bits: entry count
		cnum = in.readInt();
		// Unpacking a value of 0x08800005 gives version 8, a pooled library, and 5 entries.
		version = (cnum>>>24)&0xff;
		boolean haslib = ((cnum&0x800000)!=0);

		cnum &= 0x7fffff;
		entries = new Entry[cnum];
		for (int i=0; i<cnum; i++) {
			Entry entry = new Entry();
			try {
				entry.readExternal(in, version);
			} catch(Exception e) {
				// An entry that fails to read is replaced by a placeholder text figure.
				entry = new Entry(new TextFigure("read fail"));
			}
			String name = entry.name;
			entries[i] = entry;
		}

		// Header figures are placed before the stored entries and become ordinary figure entries,
		// so a save after this load writes them as entries and an empty figure list.
		Entry tmpEntries[] = new Entry[entries.length + fnum];
		for (int i=0; i<fnum; i++) tmpEntries[i] = new Entry((Figure)figs.remove(0));
		for (int i=0; i<entries.length; i++) tmpEntries[i+fnum] = entries[i];
		entries = tmpEntries;
		cnum += fnum;
		fnum = 0;

		if (2 <=version) bnd.readExternal(in);
		if (7 <=version) {
			int lnum = ((int)in.readByte());
			layers = new Layer[lnum];
			for (int l=0; l<lnum; l++) {
				layers[l] = new Layer();
				layers[l].readExternal(in);
			}
		}
		if (8 <=version) {
			klass = (KClass)ext.readObject(in);
			// The source length is read as unsigned 16 bits, matching writeShort; 0 means no
			// source.
			int i = in.readShort()&0xffff;
			if (i > 0) {
				compressedsource = new byte[i];
				in.readFully(compressedsource);
			}
		}
		// The pool comes last in the stream and is present only when the flag bit was set on
		// write.
		if (haslib) {
			lib = new PrivateLibrary();
			lib.readExternal(in);
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		Externalizer ext = RaldelinExternalizer.getExternalizer();
		out.writeBoolean(buffered);
		ext.writeObject(clsname, out);
		int mnum = methods.size();
		// The method count is written as a single byte, and each method is written as its name
		// followed by its data.
		out.writeByte((byte)mnum);
		for (Enumeration e = methods.keys(); e.hasMoreElements(); ) {
			String nam = (String)e.nextElement();
			out.writeUTF(nam);
			((KWTMethod)methods.get(nam)).writeExternal(out);
		}
		int fnum = figs.size();
		out.writeShort((short)fnum);
		for (int i=0; i<fnum; i++) ext.writeObject(figs.get(i), out);

		// An empty pool is not written, so it reads back as null.
		boolean haslib = lib!=null&&!lib.isEmpty();
		// 0x08000000 puts format version 8 in the top byte. The pool flag is bit 23, and the count
		// must fit in the low 23 bits.
		int wcnum = cnum | ((int)0x08000000);
		out.writeInt(wcnum | (haslib?0x00800000:0x0) );
		for (int i=0; i<cnum; i++) entries[i].writeExternal(out);

		bnd.writeExternal(out);

		out.writeByte(layers.length);
		for (int l=0; l<layers.length; l++) layers[l].writeExternal(out);
		ext.writeObject(klass, out);
		if (compressedsource != null) {
			out.writeShort(compressedsource.length);
			out.write(compressedsource, 0, compressedsource.length);
		} else {
			out.writeShort(0);
		}

		if (haslib) lib.writeExternal(out);
	}

	/**
	 * Writes through standard Java serialization, which calls writeExternal. Errors are only
	 * printed, so a failed write can leave a partial file.
	 */
	static public void writeContainerData(String fname, ContainerData data)
	{
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(fname);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(data);
			oos.flush();
			os.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) try { os.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Returns null when the file cannot be opened or decoded; the error is printed, not thrown.
	 */
	static public ContainerData readContainerData(String fname)
	{
		ContainerData data = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(fname);
			ExternalizerInputStream in = new ExternalizerInputStream(is);
			data = (ContainerData)in.readObject();
			is.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) try { is.close(); } catch (IOException e) {}
		}
		return data;
	}
}
