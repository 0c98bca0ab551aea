/*
 * Lists the resources of one library category (UI, panel, image, figure, font, sound) in a
 * sortable, draggable list and lets the user edit selected items. Two toggle groups pick the
 * category and whether the base library or the target container's embedded library is shown, and
 * every toggle runs updateList, which rebuilds the list through buildList. Image, panel and font
 * categories also get a CustomPanel below the list; buildList swaps it in, and list selection
 * events feed it the chosen ResourceSet. List rebuilds run under KWTManager.PAINT_LOCK.
 */
package tool.builder;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

/**
 * ライブラリ設定パネルです。
 * 
 */
public class LibraryPanel extends Container
{
    // 表示するものの、UI/画像... 切り替えボタン.
    ToggleButton uis;
    ToggleButton panels;
    ToggleButton images;
    ToggleButton figures;
    ToggleButton fonts;
    ToggleButton sounds;
    ToggleButton styles;

    /**
     * Second toggle group: LIBRARY shows basiclib, EMBEDED shows the target container's own
     * library when it has one.
     */
    ToggleButton library;
    ToggleButton embeded;
    
    
    FlatButton reload;
    
    // リストを貼り付けるためのScrollPane.
    BasicScrollPane sp;
    // リストパネル.
    BasicListPanel list;
    // リストセルレンダラー.
    LibraryListCellRenderer llcr;
    // 読み込み元.
    Container target;
    /**
     * Declared but not read by this class.
     */
    KWTStruct kwtstruct;

    /**
     * Custom panel currently attached under the list, or null for categories without one;
     * buildList is the only place that replaces it.
     */
    CustomPanel cpanel;
    ImageCustomPanel imagepanel;
    PanelCustomPanel panelpanel;
    FontCustomPanel fontpanel;
    
    boolean b_reload = false;
    
    /**
     * Static, so the resource opened by the last RELOAD is shared by every instance.
     */
    public static Resource res;
    
    ResourceLibrary basiclib;
    /**
     * Assigned the same library as basiclib in the constructor.
     */
    ResourceLibrary setlib;
    
    public LibraryPanel(ResourceLibrary rl)
    {
	CheckboxGroup uiGroup = new CheckboxGroup();
	CheckboxGroup libGroup = new CheckboxGroup();
	basiclib = rl;
	setlib = basiclib;
	
	uis = new ToggleButton("UI", uiGroup);
	uis.setRect(8,8,60, 16);
	add(uis);

	panels = new ToggleButton("PANEL", uiGroup);
	panels.setRect(69,8,60, 16);
	add(panels);
	
	images = new ToggleButton("IMAGE", uiGroup);
	images.setRect(130,8,60, 16);
	add(images);

	figures = new ToggleButton("FIGURE", uiGroup);
	figures.setRect(8,24,60, 16);
	add(figures);
	
	fonts = new ToggleButton("FONT", uiGroup);
	fonts.setRect(69,24,60, 16);
	add(fonts);
	
	sounds = new ToggleButton("SOUND", uiGroup);
	sounds.setRect(130,24,60, 16);
	add(sounds);
	
	styles = new ToggleButton("STYLE", uiGroup);
	styles.setRect(8,40,60, 16);
	add(styles);
	
	uis.setSelected(true);
	
	// reload
	reload = new FlatButton("RELOAD");
	reload.setRect(126,52,65,16);
	add(reload);
	
	library = new ToggleButton("LIBRARY", libGroup);
	library.setRect(12,72,88, 16);
	add(library);
	embeded = new ToggleButton("EMBEDED", libGroup);
	embeded.setRect(108,72,88, 16);
	add(embeded);
	library.setSelected(true);
	
	sp = new BasicScrollPane(true, false);
	list = new BasicListPanel();
	list.setCellHeight(36);
	sp.setContent(list);
	add(sp);
	list.setDragSource(list.getListItemDragSource());
	llcr = new LibraryListCellRenderer();
	list.setListCellRenderer(llcr);
	
	imagepanel = new ImageCustomPanel();
	panelpanel = new PanelCustomPanel();
	fontpanel = new FontCustomPanel();
	
	// The list is filled once here with UIs, matching the UI and LIBRARY toggles selected above.
	buildList(getCurrentLibrary().getUIs(), false);	
	
	uis.addActionListener(this);
	panels.addActionListener(this);
	images.addActionListener(this);
	figures.addActionListener(this);
	fonts.addActionListener(this);
	sounds.addActionListener(this);
	styles.addActionListener(this);
	
	reload.addActionListener(this);
	
	library.addActionListener(this);
	embeded.addActionListener(this);
	
	list.addActionListener(this);
	list.addItemListener(this);
    }
    public void updateLayout()
    {
	// The list keeps 96 px at the top for the buttons and 106 px at the bottom for the custom
	// panel; with a height of 500 the list spans 96 to 298 and the panel is placed at 398.
	sp.setRect(8, 96, 184, bnd.h - 96 - 106);
	if(cpanel != null) {
	    ((Component)cpanel).p.setPosition(8, bnd.h - 102);
	    ((Component)cpanel).updateMatrix();
	}
    }

    public void paint(KWTGraphics g)
    {
	g.setFill(KWTBuilder.pbackfill);
	g.fillRect(4, 4, bnd.w - 8, bnd.h - 8, 4);
	super.paint(g);
    }
    public void setTarget(Container buffer)
    {
	target = buffer;
    }
    public Library getCurrentLibrary()
    {
	// Falls back to basiclib when EMBEDED is off, no target is set, or the target has no library
	// of its own.
	Library lib = (embeded.isSelected() && target != null &&
			   target.getLibrary() != null)? target.getLibrary():basiclib;
	return lib;
    }
    public Library getCurrentLibrary2()
    {
	// Same choice as getCurrentLibrary, but the fallback is the global KWTManager library, not
	// basiclib.
	Library lib = (embeded.isSelected() && target != null &&
			   target.getLibrary() != null)? target.getLibrary():KWTManager.getLibrary();
	return lib;
    }
    /**
     * 渡されたテーブルの内容でリストを作り直します.
     */
    public void buildList(Hashtable table, boolean embeded)
    {
	buildList(table, embeded, null);
    }
    public void buildList(Hashtable table, boolean embeded, CustomPanel cp)
    {
	// The array is sized from the table, and count ends equal to it; Arrays.sort needs ResourceSet
	// to be Comparable and gives a fixed order, since Hashtable iteration order is unspecified.
	ResourceSet[] sets = new ResourceSet[table.size()];
	int count = 0;
	
	Set set = table.entrySet();
	Iterator it = set.iterator();
	while(it.hasNext()) {
	    Map.Entry entry = (Map.Entry)it.next();
	    sets[count++] = new ResourceSet(entry, embeded);
	}
	Arrays.sort(sets);
	
	synchronized(KWTManager.PAINT_LOCK) {
	    list.removeAllItems();
	    for(int i=0; i<count; i++) list.addItem(sets[i]);
	    list.revalidate();
	}
	
	// The old custom panel is always detached, so categories passing no panel end up with none.
	if(cpanel != null) {
	    remove((Component)cpanel);
	    cpanel = null;
	}
	// The new panel is attached only after the list is refilled, because setResource(null) on the
	// image panel totals VRAM over the list's current items.
	if(cp != null) {
	    Component c = (Component)cp;
	    c.p.setPosition(8, bnd.h - 102);
	    c.updateMatrix();
	    add(c);
	    cpanel = cp;
	    cpanel.setResource(null);
	}
    }
    public void actionPerformed(ActionEvent e)
    {
	Object target = e.getSource();
	// Any category or library toggle rebuilds the list; RELOAD is usable only in library mode,
	// since it reloads the global library, not the embedded one.
	if(target == uis || target == panels || target == images || target == figures ||
	   target == fonts || target == sounds || target == styles || 
	   target == library || target == embeded) {
	    updateList();
	    if(target == library)
		reload.setEnabled(true);
	    else
	    if(target == embeded)
		reload.setEnabled(false);	    
	}
	// A list action on a sound entry plays a new Sound made from its SoundSource; other resource
	// types are ignored here.
	if(e.getSource() == list) {
	    Object val = ((ResourceSet)list.getSelectedItem()).val;
	    if(val instanceof SoundSource) {
		Sound snd = ((SoundSource)val).createSound();
		snd.play(false);
	    }
	} else
	if(e.getSource() == reload) {
	    // RELOAD puts basiclib in as the temporary library, then adds the reopened resource to the
	    // global library and refreshes it before the list is rebuilt.
	    KWTManager.clearTemporaryLib();
	    KWTManager.setTemporaryLib(basiclib);
	    
	    res = Resource.open("resource");
	    Resource r = res.getResource("kwtamped2");	    
	    ((ResourceLibrary)KWTManager.getLibrary()).addResource(r);
	    ((ResourceLibrary)KWTManager.getLibrary()).refresh();

	    updateList();
	}
    }
    public void itemStateChanged(ItemEvent ie)
    {
	if(ie.getSource() == list) {
	    // Only selection changes reach the custom panel; with no custom panel they are ignored.
	    if(cpanel != null)
		cpanel.setResource((ResourceSet)list.getSelectedItem());
	}
    }
    void updateList()
    {
	// The renderer gets the same library the list is built from, so cells look up entries in the
	// library being shown.
	llcr.setLibrary(getCurrentLibrary());
	if(uis.isSelected()) {
	    buildList(getCurrentLibrary().getUIs(), embeded.isSelected());
	} else
	if(panels.isSelected()) {
	    buildList(getCurrentLibrary().getPanels(), embeded.isSelected(), panelpanel);
	} else
	if(images.isSelected()) {
	    buildList(getCurrentLibrary().getImages(), embeded.isSelected(), imagepanel);
	} else
	if(figures.isSelected()) {
	    buildList(getCurrentLibrary().getFigures(), embeded.isSelected());
	} else
	if(fonts.isSelected()) {
	    buildList(getCurrentLibrary().getFonts(), embeded.isSelected(), fontpanel);
	} else
	if(sounds.isSelected()) {
	    buildList(getCurrentLibrary().getSounds(), embeded.isSelected());
	} else
	if(styles.isSelected()) {

	}
    }
    // GLのformat/typeの組. コンボボックスの項目順に並ぶ.
    static int[] imgfmt = {
	6407, 5121,
	6408, 32821,
	6407, 33635,
	6408, 32820,
	6408, 32819,
	6406, 5121,
	6409, 5121,
	6410, 5121,
    };
    /**
     * Edit panel for images: shows and changes the GL format of an embedded image, removes it from
     * the target's library, and shows a total of the listed images' VRAM use.
     */
    class ImageCustomPanel extends Container implements CustomPanel
    {
	BasicComboBox format;
	FlatButton change;
	TextFigure info;
	FlatButton remove;
	
	ResourceSet set;
	
	TextFigure total;
	
	ImageCustomPanel()
	{
	    // 184×40 fits the 106 px reserved under the list.
	    setRect(0,0,184,40);
	    
	    format = new BasicComboBox();
	    format.addItem("RGB8");
	    format.addItem("RGBA8");
	    format.addItem("RGB565");
	    format.addItem("RGBA5551");
	    format.addItem("RGBA4444");
	    format.addItem("ALPHA");
	    format.addItem("LUMINANCE");
	    format.addItem("LUMINANCE_ALPHA");
	    format.addItem("OTHER");
	    format.setRect(0, 0, 120, 14);
	    add(format);
	    
	    change = new FlatButton("CHANGE");
	    change.setTextStyle(new TextStyle("C21small"));
	    change.setRect(124,0,60,14);
	    add(change);
	    
	    info = new TextFigure();
	    info.setTextStyle(new TextStyle("C21small"), null);
	    info.setAlignment(3);
	    info.setRect(0,18,120,14);
	    addFigure(info);
	    
	    remove = new FlatButton("REMOVE");
	    remove.setTextStyle(new TextStyle("C21small"));
	    remove.setRect(124,18,60,14);
	    add(remove);
	    
	    change.addActionListener(this);
	    remove.addActionListener(this);
	    
	    total = new TextFigure();
	    total.setTextStyle(new TextStyle("gothic",
				null, new Vector2D(1,1)), null);
	    total.setRect(8,30,120,12);
	    addFigure(total);
	}
	public void setResource(ResourceSet set)
	{
	    this.set = set;
	    if(set == null) {
		// With no selection all controls are off; with a selection they are on only for embedded
		// entries, so base library images can't be changed here.
		format.setEnabled(false);
		change.setEnabled(false);
		remove.setEnabled(false);
		info.setText("");
	    } else {
		GLImage im = (GLImage)set.val;
		format.setEnabled(set.embeded);
		change.setEnabled(set.embeded);
		remove.setEnabled(set.embeded);
		
		checkformat(im);
	    }
	    synchronized(KWTManager.PAINT_LOCK) {
		// イメージパネルの場合のみ、バッファオブジェクトの
		// 総計表示などを行う.
		int vram = 0;
		// Each listed key is looked up as a GCTexture in the renderer's library and its original
		// texture's VRAM use is summed; a total of 2048 shows as "TOTAL : 2.048".
		for(int i=0; i<list.getItemSize(); i++) {
		    ResourceSet rs = (ResourceSet)list.getItemAt(i);
		    GCTexture tex = (GCTexture)llcr.lib.
			getImage(rs.key);
		    vram += tex.getOriginal().getUsingVRAM();
		}
		total.setText("TOTAL : " + (vram * 0.001));	
	    }
	}
	void checkformat(GLImage im)
	{
	    int format = im.getFormat(),
		type   = im.getType();
	    // Index 8 is OTHER, kept when no pair in imgfmt matches the image's format and type.
	    this.format.setSelectedIndex(8);
	    
	    // Pair i sits at imgfmt[2i] and imgfmt[2i+1]; a match at positions 2 and 3 selects index
	    // 1, RGBA8.
	    for(int i=0; i<imgfmt.length; i+=2) {
		if(format == imgfmt[i] && type == imgfmt[i+1])
		    this.format.setSelectedIndex(i / 2);
	    }
	}
	public void actionPerformed(ActionEvent e)
	{
	    ResourceSet r = (ResourceSet)list.getSelectedItem();
	    if(e.getSource() == remove) {
		// The key is removed from the image table, and from an EmbeddedLibrary by its own
		// removeImage as well, before the list is rebuilt.
		Hashtable images = target.getLibrary().getImages();
		images.remove(r.key);
		Library lib = target.getLibrary();
		if(lib instanceof KWTStruct.EmbeddedLibrary)
		    ((KWTStruct.EmbeddedLibrary)lib).removeImage(r.key);
		
		updateList();
	    } else
	    if(e.getSource() == change) {
		ArrayGLImage im = (ArrayGLImage)r.val;
		int form = format.getSelectedIndex();
		// OTHER (index 8) has no pair: 8*2+1 = 17 is past the 16 ints of imgfmt, so nothing is
		// converted.
		if(form < 0 || form * 2 + 1 >= imgfmt.length) return;
		im.convert(imgfmt[form * 2],
			   imgfmt[form * 2 + 1]);
		synchronized(KWTManager.PAINT_LOCK) {
		    GCTexture tex = (GCTexture)llcr.lib.getImage(r.key);
		    final Texture t = tex.getOriginal();
		    // Pixel data is converted now, but the GL texture is re-registered later through
		    // GLRegistry with a GLGraphics, so the GPU copy matches the new format.
		    GLRegistry.registerProc(new GLRunnable() {
			    public void run(GLGraphics g) {
				t.unregister(g);
				t.register(g);
			    }
			});
		}
	    }
	}
    }
    /**
     * Remove panel for embedded panels: deletes the selected key from the target library's panel
     * table and rebuilds the list.
     */
    class PanelCustomPanel extends Container implements CustomPanel
    {
	FlatButton removeButton;
	ResourceSet set;
	PanelCustomPanel()
	{
	    setRect(0,0,184,40);
	    removeButton = new FlatButton("REMOVE");
	    removeButton.setTextStyle(new TextStyle("C21small"));
	    removeButton.setRect(124,18,60,14);
	    add(removeButton);
	    removeButton.addActionListener(this);
	}
	public void setResource(ResourceSet set)
	{
	    this.set = set;
	    // Null means nothing is selected; base library entries can't be removed.
	    if(set == null) removeButton.setEnabled(false);
	    else            removeButton.setEnabled(set.embeded);
	}
	public void actionPerformed(ActionEvent e)
	{
	    ResourceSet r = (ResourceSet)list.getSelectedItem();
	    if(e.getSource() == removeButton) {
		Hashtable panels = target.getLibrary().getPanels();
		panels.remove(r.key);
		updateList();
	    }
	}
    }

    /**
     * Remove panel for fonts, enabled only for embedded entries; the click rebuilds the list.
     */
    class FontCustomPanel extends Container implements CustomPanel
    {
	FlatButton removeButton;
	ResourceSet set;
	FontCustomPanel()
	{
	    setRect(0,0,184,40);
	    removeButton = new FlatButton("REMOVE");
	    removeButton.setTextStyle(new TextStyle("C21small"));
	    removeButton.setRect(124,18,60,14);
	    add(removeButton);
	    removeButton.addActionListener(this);
	}
	public void setResource(ResourceSet set)
	{
	    this.set = set;
	    if(set == null) removeButton.setEnabled(false);
	    else            removeButton.setEnabled(set.embeded);
	}
	public void actionPerformed(ActionEvent e)
	{
	    ResourceSet r = (ResourceSet)list.getSelectedItem();
	    if(e.getSource() == removeButton) {
		Library lib = target.getLibrary();
		if(lib instanceof KWTStruct.EmbeddedLibrary) {
		    
		}
		updateList();
	    }
	}
    }
    /**
     * Implemented by the panels shown under the list; setResource receives the selected entry, or
     * null when the list is rebuilt.
     */
    public interface CustomPanel
    {
	public void setResource(ResourceSet set);
    }
}
