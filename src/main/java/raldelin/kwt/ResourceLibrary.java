/*
 * Indexes named assets from a list of resource directories, one table per kind: fonts, images,
 * sounds, figures, panels, look-and-feel classes, cursors and scripts. Each table scans a fixed
 * sub-directory of every directory and keys the entries by file name without suffix, keeping the
 * first value stored for a key. Tables are filled only by the constructor and by refresh, so
 * directories added later stay invisible until refresh is called. The getters look a key up in one
 * table and then convert the value: textures are registered and wrapped, sounds are initialised,
 * and keys starting with "p:" are passed on to the library of a panel.
 */
package raldelin.kwt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import raldelin.app.SoundSource;
import raldelin.app.VecMovie;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.cursor.ImageCursor;

/**
 * A Library whose lookups read prebuilt tables rather than searching the directories on every
 * call; only getResource searches the directory list directly.
 */
public class ResourceLibrary extends Library {

    /**
     * Ordered list of root Resources; order matters because getResource searches from index 0,
     * while Table.build walks from the last index so entries of higher-indexed directories are
     * stored first and kept.
     */
    Vector dirs = new Vector();

    /**
     * Positions in the tables array; IDX_END is its length, so a new kind needs an index below it
     * and a table created in the constructor.
     */
    private final static int IDX_FONT = 0;
    private final static int IDX_IMAGE = 1;
    private final static int IDX_SOUND = 2;
    private final static int IDX_FIGURE = 3;
    private final static int IDX_PANEL = 4;
    private final static int IDX_UI = 5;
    private final static int IDX_CURSOR = 6;
    private final static int IDX_SCRIPT = 7;
    private final static int IDX_END = 8;

    String paneldirname = "panels";
    String figdirname = "figs";

    static String[] figsuffix = new String[]{".fig"};

    /**
     * Also used by CursorTable to find the image file named inside a cursor definition.
     */
    static String[] imgsuffix = new String[]{".agi"};
    static String[] sndsuffix = new String[]{".snd"};
    static String[] pansuffix = new String[]{".cnt"};

    /**
     * Filled in the constructor and rebuilt as a whole by refresh.
     */
    Table tables[] = new Table[IDX_END];

    /**
     * The dirs list is still empty here, so every table is built empty and stays so until
     * resources are added and refresh is called.
     */
    public ResourceLibrary() {
        tables[IDX_FONT] = new FontTable("fonts");
        tables[IDX_IMAGE] = new ResourceTable(imgsuffix, "images");
        tables[IDX_SOUND] = new ResourceTable(sndsuffix, "sounds");
        tables[IDX_FIGURE] = new FigureTable(figdirname);
        tables[IDX_PANEL] = new ResourceTable(pansuffix, paneldirname);
        tables[IDX_UI] = new UITable("laf");
        tables[IDX_CURSOR] = new CursorTable("cursors");
        tables[IDX_SCRIPT] = new ScriptTable("scripts");
        for (int i = 0; i < tables.length; i++) {
            tables[i].build();
        }
    }

    /**
     * Does not rebuild the tables; call refresh afterwards for the new directory's entries to
     * appear.
     */
    public void addResource(Resource res) {
        dirs.add(res);
    }

    public void removeResource(Resource res) {
        dirs.remove(res);
    }

    /**
     * An int argument selects this overload over the Resource one; an index out of range makes
     * Vector.remove throw.
     */
    public Resource removeResource(int idx) {
        return (Resource) dirs.remove(idx);
    }

    @Override
    public void refresh() {
        for (int i = 0; i < tables.length; i++) {
            tables[i].build();
        }
    }

    public int size() {
        return dirs.size();
    }

    //! may be null
    public Resource resourceAt(int i) {
        Resource res = (Resource) dirs.get(i);
        return res;
    }

    @Override
    public Resource getResource(String name) {
        int len = dirs.size();
        for (int i = 0; i < len; i++) {
            Resource d = (Resource) dirs.get(i);
            if (d != null) {
                Resource res = d.getResource(name);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Returns the table entry for the key, or null when no directory supplied it.
     */
    Object getContent(int idx, String key) {
        Object val = null;
        if (val != null) {
            return val;
        }
        val = tables[idx].get(key);
        return val;
    }

    /**
     * Builds a fresh Hashtable holding only the entries of exported directories.
     */
    Hashtable gatherContents(int idx) {
        Hashtable acc = new Hashtable();
        tables[idx].gatherContents(acc);
        return acc;
    }

    @Override
    public GLFont getFont(String key) {
        GLFont ret = (GLFont) getContent(IDX_FONT, key);
        if (ret == null) {
            ret = (GLFont) ((FontTable) tables[IDX_FONT]).getAlt(key);
        }
        if (ret != null) {
            ret.setName(key);
        }
        return ret;
    }

    @Override
    public Hashtable getFonts() {
        return gatherContents(IDX_FONT);
    }

    /**
     * Stored in the font table's separate map, which build never clears, so these fonts survive
     * refresh but never show up in getFonts.
     */
    public void addFont(String key, GLFont font) {
        ((FontTable) tables[IDX_FONT]).putAlt(key, font);
    }

    @Override
    public Texture getImage(String key) {
        // A "p:" key names an image inside a panel's own library, split at the last slash:
        // "p:menu/bg" gives idx 6, panel "menu" and image "bg", and "p:a/b/c" gives panel "a/b".
        // Such a key must contain a slash.
        if (key.startsWith("p:")) {
            int idx = key.lastIndexOf("/");
            String ckey = key.substring(2, idx);
            Resource r = (Resource) getContent(IDX_PANEL, ckey);
            ContainerData d = (r == null) ? null : (ContainerData) r.getContent();
            if ((d == null) || (d.lib == null)) {
                return null;
            } else {
                return d.lib.getImage(key.substring(idx + 1));
            }
        }
        // Image entries are the raw Resources; a texture whose ID is still 0 is registered with
        // GLRegistry first, and every call returns a new GCTexture wrapper.
        Resource res = (Resource) getContent(IDX_IMAGE, key);
        Texture tex = Texture.fromResource(res);
        if (tex != null) {
            if (tex.getID() == 0) {
                GLRegistry.register(tex);
            }
            tex = new GCTexture(tex);
        }
        return tex;
    }

    @Override
    public Hashtable getImages() {
        return gatherContents(IDX_IMAGE);
    }

    @Override
    public SoundSource getSound(String key) {
        Resource r = (Resource) getContent(IDX_SOUND, key);
        SoundSource smpl = (r == null) ? null : (SoundSource) r.getContent();
        if (smpl == null) {
            return null;
        } else {
            if (!smpl.isInitialized()) {
                smpl.initContext(0, 1);
            }
            return smpl;
        }
    }

    @Override
    public Hashtable getSounds() {
        return gatherContents(IDX_SOUND);
    }

    @Override
    public Object getFigure(String key) {
        Object ret = getContent(IDX_FIGURE, key);
        return ret;
    }

    @Override
    public Hashtable getFigures() {
        return gatherContents(IDX_FIGURE);
    }

    @Override
    public ContainerData getPanel(String key) {
        // Same "p:" splitting as getImage, but the remaining name is looked up as a panel of the
        // nested library.
        if (key.startsWith("p:")) {
            int idx = key.lastIndexOf("/");
            String ckey = key.substring(2, idx);
            Resource r = (Resource) getContent(IDX_PANEL, ckey);
            ContainerData d = (r == null) ? null : (ContainerData) r.getContent();
            if ((d == null) || (d.lib == null)) {
                return null;
            } else {
                return d.lib.getPanel(key.substring(idx + 1));
            }
        }
        Resource r = (Resource) getContent(IDX_PANEL, key);
        ContainerData d;
        if (r == null) {
            d = null;
        } else {
            // A panel file whose content is not ContainerData is reported on standard error and
            // treated as absent.
            if (!(r.getContent() instanceof ContainerData)) {
                System.err.println("getPanel[" + key + "] found not ContainerData : " + r.getContent());
                d = null;
            } else {
                d = (ContainerData) r.getContent();
            }
        }
        return d;
    }

    @Override
    public Hashtable getPanels() {
        return gatherContents(IDX_PANEL);
    }

    public void addPanel(String name, ContainerData cont) throws IOException {
        String key = "" + name + pansuffix[0];
    }

    @Override
    public UIClass getUI(String key) {
        UIClass ret = (UIClass) getContent(IDX_UI, key);
        return ret;
    }

    @Override
    public Hashtable getUIs() {
        return gatherContents(IDX_UI);
    }

    /**
     * Base of the per-kind index: table holds every key found, exptable only keys whose first
     * occurrence came from an exported directory.
     */
    abstract class Table {

        Hashtable table = new Hashtable();
        Hashtable exptable = new Hashtable();

        String dirname;

        Table(String dn) {
            dirname = dn;
        }

        void build() {
            table.clear();
            exptable.clear();
            int len = dirs.size();
            // Walking backwards together with the first-wins rule in put gives the directory with
            // the highest index priority for duplicate names.
            for (int di = len - 1; di >= 0; --di) {
                // entries of a directory carrying user data 98 are kept out of the exported set
                boolean export = ((Resource) dirs.get(di)).getUserData(98) == null;
                Resource r = ((Resource) dirs.get(di)).getResource(dirname);
                // Directories without this kind's sub-directory, or where it is a plain file, add
                // nothing.
                if ((r != null) && r.isDirectory()) {
                    Resource lst[] = r.getList();
                    for (int i = 0; i < lst.length; i++) {
                        evaluate(lst[i], export);
                    }
                }
            }
        }

        abstract void evaluate(Resource r, boolean export);

        Object get(String key) {
            return table.get(key);
        }

        /**
         * Keys already present in acc are left untouched, so entries the caller put there first
         * win over this table's.
         */
        Hashtable gatherContents(Hashtable acc) {
            Iterator ks = exptable.entrySet().iterator();
            for (; ks.hasNext();) {
                Map.Entry e = (Map.Entry) ks.next();
                if (!acc.containsKey(e.getKey())) {
                    acc.put(e.getKey(), e.getValue());
                }
            }
            return acc;
        }

        boolean contains(String key) {
            return table.containsKey(key);
        }

        /**
         * A duplicate key is ignored entirely: if the first entry came from a non-exported
         * directory, a later exported one with the same name never enters exptable.
         */
        void put(String key, Object val, boolean export) {
            if (!table.containsKey(key)) {
                table.put(key, val);
                if (export) {
                    exptable.put(key, val);
                }
            }
        }
    }

    @Override
    public KWTCursor getCursor(String key) {
        KWTCursor ret = (KWTCursor) getContent(IDX_CURSOR, key);
        return ret;
    }

    @Override
    public Hashtable getCursors() {
        return gatherContents(IDX_CURSOR);
    }

    @Override
    public String getScript(String key) {
        return (String) getContent(IDX_SCRIPT, key);
    }

    @Override
    public Hashtable getScripts() {
        return gatherContents(IDX_SCRIPT);
    }

    /**
     * Fonts come from ".bmpf" files; "title.bmpf" is stored as "title" and the font is renamed to
     * match.
     */
    class FontTable extends Table {

        HashMap altmap = new HashMap();

        FontTable(String dn) {
            super(dn);
        }

        @Override
        void evaluate(Resource r, boolean export) {
            String n = r.getName();
            if (n.endsWith(".bmpf")) {
                BitmapFontData data = (BitmapFontData) r.getContent();
                GLFont font = data == null ? null : data.getFont();
                if (font != null) {
                    n = n.substring(0, n.length() - 5);
                    font.setName(n);
                    put(n, font, export);
                }
            }
        }

        void putAlt(String key, Object val) {
            altmap.put(key, val);
        }

        Object getAlt(String key) {
            return altmap.get(key);
        }
    }

    /**
     * Stores the Resource itself rather than its content; "click.snd" is stored as "click", and
     * only the first matching suffix is stripped.
     */
    class ResourceTable extends Table {

        String[] suffix;

        ResourceTable(String[] sufx, String dn) {
            super(dn);
            suffix = sufx;
        }

        @Override
        void evaluate(Resource r, boolean export) {
            String n = r.getName();
            for (int i = 0; i < suffix.length; i++) {
                if (n.endsWith(suffix[i])) {
                    put(n.substring(0, n.length() - suffix[i].length()), r, export);
                    break;
                }
            }
        }
    }

    /**
     * Splits at the first comma: "a,1,2" sets ret to {"a", "1,2"} and returns "1,2", while text
     * without a comma, or with one only at index 0, becomes the whole name and returns null, which
     * ends the callers' loops.
     */
    String divWord(String src, String[] ret) {
        src = src.trim();
        if (src == null) {
            return null;
        }
        int idx = src.indexOf(',');
        String name = null;
        String data = null;
        if (idx > 0) {
            name = src.substring(0, idx);
            data = src.substring(idx + 1);
        } else {
            name = src;
        }
        ret[0] = name;
        ret[1] = data;
        return ret[1];
    }

    /**
     * NaN marks a field that is not a number; callers test it with Float.isNaN.
     */
    float toFloat(String fstr) {
        float f;
        try {
            f = Float.parseFloat(fstr);
        } catch (NumberFormatException ex) {
            f = Float.NaN;
        }
        return f;
    }

    /**
     * A ".ui" file is text of the form "pkg.Button,40,20,btn": the first field is a class name,
     * numeric fields fill wh in order and the last non-numeric field becomes the image name.
     */
    class UITable extends Table {

        UITable(String dn) {
            super(dn);
        }

        @Override
        void evaluate(Resource r, boolean export) {
            float wh[] = new float[2];
            String toks[] = new String[2];
            String n = r.getName();
            String imgname = null;
            Class cls = null;
            if (n.endsWith(".ui")) {
                // new String(binary) decodes with the platform default charset, as do the other
                // text tables.
                byte[] binary = (byte[]) r.getContent();
                if (binary != null) {
                    n = n.substring(0, n.length() - 3);
                    // Checked before parsing so a name already taken costs no work; put would
                    // ignore it anyway.
                    if (contains(n)) {
                        return;
                    }
                    String line = new String(binary).trim();
                    int idx = 0;
                    line = divWord(line, toks);
                    String clsname = toks[0];
                    // Trace for "40,20,btn": 40 goes to wh[0], 20 to wh[1], then "btn" parses as
                    // NaN and becomes imgname; at most two numeric fields fit in wh.
                    for (; line != null;) {
                        line = divWord(line, toks);
                        float f = toFloat(toks[0]);
                        if (!Float.isNaN(f)) {
                            wh[idx++] = f;
                        } else {
                            imgname = toks[0];
                        }
                    }
                    try {
                        // An unknown class name is logged with its stack trace and the entry is
                        // skipped rather than failing the build.
                        cls = Class.forName(clsname);
                    } catch (ClassNotFoundException ex) {
                        System.err.println("Class '" + clsname + "' not found - ignored (res=" + r + ")");
                        ex.printStackTrace();

                        return;
                    }
                    Resource tex_res = null;
                    // The image is found by searching the directory list with the name exactly as
                    // written in the file.
                    tex_res = getResource(imgname);
                    UIClass ui = new UIClass(n, cls, wh, imgname, tex_res, ResourceLibrary.this);
                    put(n, ui, export);
                }
            }
        }
    }

    /**
     * ".fig" files use the same text format as ".ui" files but ignore non-numeric fields; ".swf"
     * files are stored as a VecMovie holding the raw bytes.
     */
    class FigureTable extends Table {

        FigureTable(String dn) {
            super(dn);
        }

        @Override
        void evaluate(Resource r, boolean export) {
            float wh[] = new float[2];
            String toks[] = new String[2];
            String n = r.getName();
            if (n.endsWith(".fig")) {
                byte[] binary = (byte[]) r.getContent();
                if (binary != null) {
                    n = n.substring(0, n.length() - 4);
                    if (contains(n)) {
                        return;
                    }
                    String line = new String(binary).trim();
                    int idx = 0;
                    line = divWord(line, toks);
                    String clsname = toks[0];
                    for (; line != null;) {
                        line = divWord(line, toks);
                        float f = toFloat(toks[0]);
                        if (!Float.isNaN(f)) {
                            wh[idx++] = f;
                        }
                    }
                    Class cls = null;
                    try {
                        cls = Class.forName(clsname);
                    } catch (ClassNotFoundException ex) {
                        System.err.println("Class '" + clsname + "' not found - ignored (res=" + r + ")");
                        ex.printStackTrace();

                        return;
                    }
                    FigureClass ui = new FigureClass(n, cls, wh, ResourceLibrary.this);
                    put(n, ui, export);
                }
            } else if (n.endsWith(".swf")) {
                byte[] binary = (byte[]) r.getContent();
                if (binary == null) {
                    return;
                }
                VecMovie mov = new VecMovie();
                mov.setData(binary, 0, binary.length);
                put(n.substring(0, n.length() - 4), mov, export);
            }
        }
    }

    /**
     * Loads classes from a Resource tree: "a.b.C" maps to the resource "/a/b/C.class".
     */
    static class LibClassLoader extends ClassLoader {

        Resource res;

        public LibClassLoader(Resource r, ClassLoader parent) {
            super(parent);
            res = r;
        }

        public synchronized Resource resourceForClass(String name) {
            String resourceName = '/' + name.replace('.', '/').concat(".class");
            Resource ret = res.getResource(resourceName);
            return ret;
        }

        @Override
        protected synchronized Class findClass(String name)
                throws ClassNotFoundException {
            try {
                Resource r = resourceForClass(name);
                if (r == null) {
                    throw new ClassNotFoundException(name);
                }
                // flush(1) is called before and after reading the bytes, around the only
                // getContent of the class file.
                r.flush(1);
                Object bin = r.getContent();
                r.flush(1);
                if (!(bin instanceof byte[])) {
                    throw new ClassNotFoundException(name);
                } else {
                    return defineClass(name, (byte[]) bin);
                }
            } catch (Throwable th) {
                // Any other failure, such as a class format error, is rethrown as
                // ClassNotFoundException with the original as its cause, so callers see one
                // exception type.
                if (th instanceof ClassNotFoundException) {
                    throw (ClassNotFoundException) th;
                } else {
                    throw new ClassNotFoundException(name, th);
                }
            }
        }

        private Class defineClass(String name, byte[] buff) {
            int index = name.lastIndexOf('.');
            if (index >= 0) {
                String pname;
                pname = name.substring(0, index);
                Package this_pack = getPackage(pname);
                // definePackage throws if the package already exists, so it is defined only for
                // the first class loaded from it.
                if (this_pack == null) {
                    definePackage(pname, null, null, null, null, null, null, null);
                }
            }
            Class newclass = defineClass(name, buff, 0, buff.length);

            return newclass;
        }
    }

    /**
     * A ".cur" file holds an image base name followed by up to two numbers, e.g. "arrow,3,4",
     * which gives ImageCursor(image, 3, 4).
     */
    class CursorTable extends Table {

        CursorTable(String dn) {
            super(dn);
        }

        @Override
        void evaluate(Resource r, boolean export) {
            float wh[] = new float[2];
            String toks[] = new String[2];
            String n = r.getName();
            if (n.endsWith(".cur")) {
                n = n.substring(0, n.length() - 4);
                if (contains(n)) {
                    return;
                }
                byte[] binary = (byte[]) r.getContent();
                if (binary == null) {
                    return;
                }
                String line = new String(binary).trim();
                if (line == null) {
                    return;
                }
                Class cls = null;
                int idx = 0;
                line = divWord(line, toks);
                String fname = toks[0];
                for (; line != null;) {
                    line = divWord(line, toks);
                    float f = toFloat(toks[0]);
                    if (!Float.isNaN(f)) {
                        wh[idx++] = f;
                    }
                }
                Resource tex_res = null;
                // The image is looked up through the ".cur" resource itself with each image
                // suffix, "arrow" becoming "arrow.agi"; the first one found is used.
                for (int i = 0; i < imgsuffix.length; i++) {
                    tex_res = r.getResource(fname + imgsuffix[i]);
                    if (tex_res != null) {
                        break;
                    }
                }
                // Without a matching image file no cursor is stored under this name.
                if (tex_res != null) {
                    KWTCursor cv = new ImageCursor(tex_res, wh[0], wh[1]);
                    put(n, cv, export);
                }
            }
        }
    }

    /**
     * Scripts are kept as the trimmed text of each ".csc" file, keyed by the name without suffix.
     */
    class ScriptTable extends Table {

        ScriptTable(String dn) {
            super(dn);
        }

        @Override
        void evaluate(Resource r, boolean export) {

            float wh[] = new float[2];
            String toks[] = new String[2];
            String n = r.getName();
            if (n.endsWith(".csc")) {
                n = n.substring(0, n.length() - 4);
                if (contains(n)) {
                    return;
                }
                byte[] binary = (byte[]) r.getContent();
                if (binary != null) {
                    String line = new String(binary).trim();
                    if (line == null) {
                        return;
                    }
                    put(n, line, export);
                }

            }
        }
    }
}
