package raldelin.kwt;

import ga2.client.GetAmped2;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.scp.KClass;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.scp.KWTScript;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.Vector2DPool;

/**
 * <code>Container</code> manages handle of children <code>Figure or Component</code>.
 */
public class Container extends Component {

    /** the children list */
    volatile int ec;
    /**
     * Only the first ec slots are in use and later slots are null. The component entries among
     * them are also kept in centries, in the same relative order, in its first cnum slots.
     */
    Entry[] entries = new Entry[0];
    /** the children component list */
    volatile int cnum;
    ComponentEntry[] centries = new ComponentEntry[0];

    /**
     * Maps each entry name to its entry. Entry.setName keeps it current, and removal clears it.
     */
    Hashtable nameds = new Hashtable();
    /** current frame */
    volatile float framepos = -1f;
    /**
     * The target frame computed by getFrame. framepos is the frame last applied by setFrame.
     */
    private volatile float newFrame = -1f;
    /** animation mode */
    private boolean animating = false;
    private boolean retrace = false;
    private int prevdt = 0;
    /** animation period */
    private float startframe, endframe;
    private boolean forward;
    private int loopCnt;
    private float df, duration;
    private long startticktime;
    /** motions added at runtime and the updatables they drive */
    private ArrayList motions;
    private ArrayList updatables;

    Clock clock = KWTManager.getClock();

    /** script that added */
    private KWTScript kwtscript;
    private String scriptsource;
    /** instruction list to perform method */
    private InstructionRing insts;

    /**
     * Alt+Tab tracking state. These are static, so every container shares them.
     */
    static boolean altpressed, tabpressed, selectappli;

    // arguments for script
    Object[] scpargs;

    /** 
     * Creates new <code>Entry</code> of <code>Component</code>, 
     * then add to children.
     *
     * @param c The <code>Component</code> added
     * @return An <code>Entry</code> associated with <code>c</code>
     */
    public ComponentEntry add(Component c) {
	// A child already in this container keeps its existing entry, and nothing is appended.
	if(c!=null && c.getParent()==this)
	    return (raldelin.kwt.Container.ComponentEntry)c.myentry;
	// An empty, unnamed component entry at position cnum-1 is reused for c instead of growing the
	// lists.
	if(cnum > 0 && entries[cnum-1] instanceof ComponentEntry && 
	   ((ComponentEntry)entries[cnum-1]).obj==null && 
	   ((ComponentEntry)entries[cnum-1]).name==null) {
	    ((ComponentEntry)entries[cnum-1]).changeContainerChild(c);
	    repaint();
	    return (ComponentEntry)entries[cnum-1];
	}
	ensureCapacity(ec+1);
	ComponentEntry e = new ComponentEntry();
	e.changeContainerChild(c);
	entries[ec++] = e;
	repaint();
	ensureComponentCapacity(cnum+1);
	centries[cnum++] = e;
	return e;
    }

    /**
     * Creates new <code>Entry</code> of <code>Component</code>, 
     * then insert to children at the specified index.
     *
     * @param c	 	The <code>Component</code> added
     * @param index	Insert position
     * @return 	 	An <code>Entry</code> associated with <code>c</code>
     */
    public ComponentEntry insert(Component c, int index) {
	ensureCapacity(ec+1);
	ComponentEntry e = new ComponentEntry();
	e.changeContainerChild(c);
	for(int l=ec;l>index;l--)
	    entries[l] = entries[l-1];
	entries[index] = e;
	ec++;
	repaint();
	// A null c is not an instance of Component, so it gets an entry but no slot in centries.
	if(c instanceof Component) {
	    int cidx=0;
	    // Finds the first component entry now at or after index, so centries keeps the relative
	    // order of entries.
	    for(cidx=0;cidx<cnum;cidx++)
		if(indexOf(centries[cidx]) >= index)
		    break;
	    ensureComponentCapacity(cnum+1);
	    for(int l=cnum;l>cidx;l--)
		centries[l] = centries[l-1];
	    centries[cidx] = e;
	    cnum++;
	    return e;
	} else
	    return e;
    }

    /**
     * Insert the <code>Component</code> into children before other child entry.
     * @param c	The <code>Component</code> added
     * @param fe	The <code>Entry</code> to be inserted before.
     * @return	An <code>Entry</code> associated with <code>c</code>
     **/
    public Entry insert(Component c, Entry fe) {
	if(c.getParent() == this)
	    return c.myentry;
	int i = indexOf(fe);
	// When fe is not a child here, c is appended instead.
	if(i < 0)
	    return add(c);
	return insert(c, i);
    }

    /**
     * remove <code>Entry e</code> from children.
     * @param e	<code>Entry</code> to be removed
     */
    public void remove(Entry e) {
	int i = indexOf(e);
	if(i < 0)
	    return;
	// ec is lowered to i before the shift, so loops bounded by ec stop short of the slots being
	// moved. The final count is set only once the array is consistent again.
	int tempNum = ec;
	ec = i;
	for(entries[i]=null,i++;i<tempNum;i++)
	    entries[i-1] = entries[i];
	entries[tempNum-1] = null;
	ec = --tempNum;
	if(e instanceof ComponentEntry) {
	    ComponentEntry ce = (ComponentEntry)e;
	    i = cindexOf(ce);
	    tempNum = cnum;
	    // Closes the gap in centries the same way, then clears the freed last slot.
	    for(i++;i<tempNum;i++)
		centries[i-1] = centries[i];
	    centries[--tempNum] = null;
	    cnum = tempNum;
	}
	// The child is detached and its name unregistered only after it has left both lists.
	e.changeContainerChild(null);
	e.setName(null);
	repaint();
    }

    /**
     * remove <code>Entry e</code> from children.
     * @param c	<code>Component</code> to be removed
     */
    public void remove(Component c) {
	if(c != null)
	    remove(c.myentry);
    }

    /** clear all of Entries associated to <code>FigureEntry</code> */
    public void clearFigure() {
	// Removal shifts entries, so this walks a snapshot from the end. Empty slots fail the
	// instanceof test.
	Entry temp[] = (Entry[])entries.clone();
	for(int l=temp.length-1;l>=0;l--)
	    if(temp[l] instanceof FigureEntry)
		remove(temp[l]);
    }

    /** clear all data of this <code>Container</code> */
    public void clear() {
	if(isAnimating())
	    stopPlay();
	formScript = null;
	embeddedLibrary = null;
	// clear
	int tempNum = cnum;
	// Counts drop to zero before the slots are nulled, so loops bounded by cnum or ec see no
	// children during the clear.
	cnum = 0;
	for(int l=tempNum-1;l>=0;l--)
	    centries[l] = null;
	tempNum = ec;
	ec = 0;
	for(int l=tempNum-1;l>=0;l--) {
	    Entry entry = entries[l];
	    entries[l] = null;
	    entry.changeContainerChild(null);
	    entry.setName(null);
	}
	repaint();
	// reset frame
	framepos = -1f;
	// Any pending forced update is dropped as well.
	needforce = false;
    }

    int cindexOf(ComponentEntry e) {
	for(int l=0;l<cnum;l++)
	    if(centries[l] == e)
		return l;
	return -1;
    }

    /** return index of Entry <code>e</code> inthis <code>Container</code>. */
    public int indexOf(Entry e) {
	for(int l=0;l<ec;l++)
	    if(entries[l] == e)
		return l;
	return -1;
    }

    /** move up index of entry <code>e</code> in entry list in this <code>Container</code>. */
    public void toUpper(Entry e) {
	int pos = indexOf(e);
	boolean needRemake = false;
	if(pos >= 0 && pos < ec-1) {
	    Entry tmp = entries[pos];
	    entries[pos] = entries[pos+1];
	    entries[pos+1] = tmp;
	    repaint();
	    // Swapping a component with a figure leaves the order of components unchanged. centries is
	    // rebuilt only when both swapped entries are components.
	    needRemake = tmp instanceof ComponentEntry && entries[pos] instanceof ComponentEntry;
	}
	if(needRemake)
	    remakeCentries();
    }

    /** move down index of entry <code>e</code> in entry list in this <code>Container</code>. */
    public void toLower(Entry e) {
	int pos = indexOf(e);
	boolean needRemake = false;
	if(pos >= 1) {
	    Entry tmp = entries[pos];
	    entries[pos] = entries[pos-1];
	    entries[pos-1] = tmp;
	    repaint();
	    needRemake = tmp instanceof ComponentEntry && entries[pos] instanceof ComponentEntry;
	}
	if(needRemake)
	    remakeCentries();
    }

    /**
     * Rebuilds centries from entries in order. It always has room, since it holds the same
     * component entries, and empty slots fail instanceof.
     */
    private void remakeCentries() {
	cnum = 0;
	int out = 0;
	for(int i=0; i<entries.length; i++) {
	    if(entries[i] instanceof ComponentEntry)
		centries[out++] = ((ComponentEntry)entries[i]);
	}
	cnum = out;
    }

    /** move index of entry <code>e</code> in entry list in this <code>Container</code> to top. */
    public void toTop(Entry e) {
	int pos = indexOf(e);
	if(pos < 0) return;
	// The top is the last slot: paint draws entries in order and hit testing scans components from
	// the end. The last entry is therefore drawn over the others and hit first.
	for(int l=pos;l<ec-1;l++)
	    entries[l] = entries[l+1];
	entries[ec-1] = e;
	repaint();
	remakeCentries();
	return;
    }

    /** move index of entry <code>e</code> in entry list in this <code>Container</code> to bottom. */
    public void toBottom(Entry e) {
	int pos = indexOf(e);
	// Index 0 is already the bottom, and a missing entry gives -1. Both cases return without
	// change.
	if(pos <= 0) return;
	for(int i=pos;i>0;i--) {
	    Entry tmp = entries[i];
	    entries[i] = entries[i-1];
	    entries[i-1] = tmp;
	}
	repaint();
	remakeCentries();
	return;
    }

    /** extend entry list to have more than <code>c</code> entries. */
    public void ensureCapacity(int c) {
	int tempNum = ec;
	if(entries.length >= c) return;
	// ec reads 0 while the array is replaced, so readers bounded by it never index the new array
	// before it is filled. The array grows to exactly c slots.
	ec = 0;
	Entry old[] = entries;
	entries = new Entry[c];
	for(int l=0;l<old.length;l++)
	    entries[l] = old[l];
	ec = tempNum;
    }

    /** extend entry list to have more than <code>c</code> entries. */
    public void ensureComponentCapacity(int c) {
	int tempNum = cnum;
	if(centries.length >= c) return;
	// Same as ensureCapacity, for centries and cnum.
	cnum = 0;
	ComponentEntry old[] = centries;
	centries = new ComponentEntry[c];
	for(int l=0;l<old.length;l++)
	    centries[l] = old[l];
	cnum = tempNum;
    }

    /** return count of components added */
    public int getComponentCount() { return cnum; }

    /** return i-th <code>Component</code> added */
    public Component componentAt(int i) { return (Component)centries[i].obj; }

    /** return count of entries added */
    public int getEntryCount() { return ec; }

    /** return i-th <code>Entry</code> who is added */
    public Entry entryAt(int i) { return entries[i]; }

    /** swap the <code>i</code>-th and the <code>j</code>-th Entry */
    public void changeEntryAt(int i, int j) {
	Entry tmp = entries[i];
	entries[i] = entries[j];
	entries[j] = tmp;
	repaint();
    }

    /**
     * Add Figure to this <code>Container.</code>
     * This is not add Component, use <code>add(Component cmp)</code> !
     */
    public FigureEntry addFigure(Figure fig) {
	ensureCapacity(ec+1);
	FigureEntry e = new FigureEntry();
	e.changeContainerChild(fig);
	entries[ec++] = e;
	repaint();
	return e;
    }

    /** insert Figure at specified position. */
    public FigureEntry insertFigure(Figure fig, int idx) {
	ensureCapacity(ec+1);
	for(int l=ec;l>idx;l--)
	    entries[l] = entries[l-1];
	entries[idx] = new FigureEntry();
	entries[idx].changeContainerChild(fig);
	ec++;
	repaint();
	return (FigureEntry)entries[idx];
    }

    /** insert Figure befor other Entry. */
    public void insertFigure(Figure fig, Updatable o) {
	// Inserts before the entry holding o, or appends when o is not a child here.
	int i = indexOf(o);
	if(i < 0)
	    addFigure(fig);
	else
	    insertFigure(fig, i);
    }

    /** remover of this <code>Container given <code>Figure</code>. */
    public void removeFigure(Figure fig) {
	remove(fig.getEntry());
    }

    /** find Entry of this <code>Container</code> containing given <code>Updatable</code>. */
    public Entry entryOf(Updatable o) {
	for(int l=0;l<ec;l++)
	    if(entries[l].obj == o)
		return entries[l];
	return null;
    }

    /** return index of Entry of this <code>Container</code> containing given <code>Figure</code>. */
    public int indexOf(Figure fig) {
	for(int l=0;l<ec;l++)
	    if(entries[l].obj == fig)
		return l;
	return -1;
    }

    /** remover of this <code>Container given <code>Updatable</code>. */
    public void remove(Updatable o) {
	remove(indexOf(o));
    }

    /** return index of Entry of this <code>Container</code> containing given <code>Updatable</code>. */
    public int indexOf(Updatable o) {
	for(int l=0;l<ec;l++)
	    if(entries[l].obj == o)
		return l;
	return -1;
    }

    private void remove(int idx) {
	if(idx < 0 || entries.length <= idx)
	    return;
	Entry e = entries[idx];
	int tempNum = ec;
	ec = idx;
	for(entries[idx]=null,idx++;idx<tempNum;idx++)
	    entries[idx-1] = entries[idx];
	entries[tempNum-1] = null;
	ec = --tempNum;
	if(e instanceof ComponentEntry) {
	    ComponentEntry ce = (ComponentEntry)e;
	    idx = cindexOf(ce);
	    tempNum = cnum;
	    for(idx++;idx<tempNum;idx++)
		centries[idx-1] = centries[idx];
	    centries[--tempNum] = null;
	    cnum = tempNum;
	}
	e.changeContainerChild(null);
	e.setName(null);
	repaint();
    }

    // create Container {{{-----------------------------------------

    /** create object from serialized data of this <code>Container.</code> */
    public void setContainerData(ContainerData cd, Library lib) {
	if(cd == null)
	    throw new IllegalArgumentException("ContainerData cannot be null");
	boolean makeTempLib = false;
	// Children are built first because setEntryFields needs their names. The script instance is
	// bound afterwards, and finishContainerData runs last.
	_setContainerData(cd, lib);
	setEntryFields();
	if(makeTempLib)
	    KWTManager.clearTemporaryLib();
	// register method
	kwtscript = null;
	KClass kc = cd.getKClass();
	if(kc != null) {
	    KScript s = kc.newInstance();
	    if(s instanceof KWTScript) {
		kwtscript = (KWTScript)s;
		kwtscript.setContainer(this);
	    }
	}
	// script
	scriptsource = cd.getScriptSource();
	// finish
	finishContainerData();
    }

    // setContainerData internal use.
    private void _setContainerData(ContainerData cd, Library lib) {
	// New children are appended after any existing ones.
	ensureCapacity(cd.entries.length + ec);
	for(int l=0;l<cd.entries.length;l++) {
	    Object obj = ((cd.entries[l])).createObject(lib);
	    if(obj instanceof Component) {
		Component c = (Component)obj;
		ComponentEntry ce = new ComponentEntry();
		ce.changeContainerChild(c);
		ce.motion = cd.entries[l].motion;
		ce.params = cd.entries[l].staticparams;
		if(RaldelinUtil.isNotEmpty(cd.entries[l].name))
		    ce.setName(cd.entries[l].name);
		// A url may only come with a child that is a Container; any other type fails the cast.
		if(RaldelinUtil.isNotEmpty(cd.entries[l].url))
		    ((Container)c).formScript = cd.entries[l].url;
		entries[ec] = ce;
		ec++;
		ensureComponentCapacity(cnum+1);
		centries[cnum] = ce;
		cnum++;
		if(obj instanceof ContainerChild) {
		    ContainerChild cobj = (ContainerChild)obj;
		    cobj.setLayerKey(cd.entries[l].layerid);
		}
	    } else if(obj instanceof Figure) {
		Figure f = (Figure)obj;
		FigureEntry fe = new FigureEntry();
		fe.changeContainerChild(f);
		fe.motion = cd.entries[l].motion;
		if(RaldelinUtil.isNotEmpty(cd.entries[l].name))
		    fe.setName(cd.entries[l].name);
		entries[ec] = fe;
		// Figure entries go into entries only, never into centries.
		if(obj instanceof ContainerChild) {
		    ContainerChild cobj = (ContainerChild)obj;
		    cobj.setLayerKey(cd.entries[l].layerid);
		}
		ec++;
	    } else
		throw new RuntimeException("unkown obj: obj="+obj);
	}
	if(cd.methods != null && cd.methods.size() > 0)
	    methods = cd.methods;
	setBuffered(cd.buffered);
	// -1 defeats the cached-frame check in setFrame, so the next update is not skipped as
	// unchanged. skipFrameTo only stores the target and stops any play.
	framepos = -1f; // forces initialize
	skipFrameTo(0f);
    }

    /**
     * Assigns each named entry of this container and its descendants to the public field of the
     * same name on the runtime class. Entries without a matching, assignable field are skipped
     * silently. Own entries come first, so a descendant with the same name overwrites the field.
     */
    void setEntryFields() {
	Class cls = getClass();
	Entry e[] = collectAllEntries();
	for(int l=0;l<e.length;l++) {
	    String name = e[l].getName();
	    if(!RaldelinUtil.isEmpty(name)) {
		try {
		    Field f = cls.getField(name);
		    f.set(this, e[l].obj);
		} catch(Exception ex) {}
	    }
	}
    }

    /** do post-task */
    protected void finishContainerData() {
    }

    // }}}--------------------------------------------------------

    // extract ContainerData {{{-------------------------------

    /**
     * creates <code>ContainerData</code> of this <code>Container.
     */
    public ContainerData extractContainerData() {
	ContainerData cdata = new ContainerData(ec);
	return extractInternalData(cdata);
    }

    /**
     * creates <code>ContainerData</code> of this <code>Container and its children's ContainerData.
     */
    public ContainerData extractContainerDataWithEmbedded() {
	ContainerData cdata = new ContainerData(ec);
	return extractInternalData(cdata);
    }

    /**
     * @return <code>KWTStruct</code> of this <code>Container</code>
     */
    public KWTStruct extractKWTStruct() {
	ContainerData cdata = new KWTStruct();
	return (KWTStruct)extractInternalData(cdata);
    }

    // extract 
    private ContainerData extractInternalData(ContainerData cdata) {
	cdata.bnd.set(bnd);
	if(creator != null && creator.classname != null && creator.classname.length() > 0)
	    cdata.setBuildClsName(creator.classname);
	cdata.buffered = buffered;
	// collect active entry
	for(int i=0;i<ec;i++) {
	    if(entries[i].obj instanceof Component) {
		Component c = (Component)entries[i].obj;
		CreatorInfo info = c.creator;
		ContainerData.Entry e;
		// Components whose creator kind is other than 1 are stored by kind and symbol. A nested
		// Container without one is stored as its own extracted data, and any other component by
		// class name.
		if(info != null && info.madeFrom != 1) {
		    e = cdata.add(info.madeFrom, info.symbol);
		} else if(c instanceof Container)
		    e = cdata.add(((Container)c).extractContainerData());
		else
		    e = cdata.add(2, c.getClass().getName());
		if(RaldelinUtil.isNotEmpty(entries[i].getName()))
		    e.name = entries[i].getName();
		e.layerid = entries[i].obj.getLayerKey();
		if(entries[i].motion != null)
		    e.motion = entries[i].motion;
		e.staticparams.clear();
		UpdatableUtil.getStaticParams(c, e.staticparams);
		if(c instanceof Container && ((Container)c).formScript != null)
		    e.url = ((Container)c).formScript;
	    } else if(entries[i].obj instanceof Figure) {
		Figure fig = (Figure)entries[i].obj;
		ContainerData.Entry e = cdata.add(fig);
		e.layerid = fig.getLayerKey();
		String name = entries[i].getName();
		if(RaldelinUtil.isNotEmpty(name))
		    e.name = name;
		e.motion = entries[i].motion;
		UpdatableUtil.getStaticParams(fig, e.staticparams);
	    } else
		throw new RuntimeException("invalid object: entries["+i+"].obj="+entries[i].obj);
	}
	if(methods != null && methods.size() > 0)
	    cdata.methods = methods;
	if(kwtscript != null)
	    cdata.setKClass(kwtscript.getKClass());
	if(scriptsource != null)
	    cdata.setScriptSource(scriptsource);
	if(cdata instanceof KWTStruct && embeddedLibrary != null)
	    ((KWTStruct)cdata).embeddedLibrary = (KWTStruct.EmbeddedLibrary)embeddedLibrary;
	return cdata;
    }

    // }}}

    // runtime support {{{--------------------------------------------------

    protected void added() {
	for(int l=0;l<cnum;l++)
	    centries[l].added();
    }

    protected void removed() {
	for(int l=0;l<cnum;l++)
	    centries[l].removed();
    }

    public void enabled() {
	for(int l=0;l<cnum;l++)
	    centries[l].enabled();
    }

    public void disabled() {
	for(int l=0;l<cnum;l++)
	    centries[l].disabled();
    }

    public void updateFrame() {
	long tick = clock.getTime();
	// schedule instruction
	if(insts != null)
	    insts.run(tick);
	// Instructions run before the frame is read, so a play or skip they start takes effect in this
	// same tick.
	float nextFrame = getFrame(tick);
	// change frame
	setFrame(nextFrame, false);
	// update child com
	for(int l=0;l<cnum;l++) {
	    ComponentEntry e = centries[l];
	    if(e != null && e.obj != null) {
		e.updateFrame();
		// If the child left the container during its own update, the lists have shifted down, so
		// the same index is examined again.
		if(e.obj == null)
		    l--;
	    }
	}
    }

    /** get Current frame */
    public float getFrame() { return framepos; }

    protected void setFrame(float f, boolean skip) {
	// needforceupdate clears the flag it reads, so a forced update applies to one call only.
	// Without it, frames within 0.001 of framepos are skipped, which is why framepos is set to -1
	// before a first skipFrameTo(0).
	boolean forceupdate = needforceupdate();
      	if(!forceupdate) {
	    // on cache?
	    if(Math.abs(f-framepos) < 0.001f)
		return;
	}
	int if1 = 0, if2 = 0;
	for(int l=0;l<ec;l++) {
	    Entry e = entries[l];
	    // The old framepos is passed so each motion can tell whether anything changes between the
	    // two frames. framepos advances only after all updates.
	    if(e != null && 
	       (forceupdate || e.needMotionUpdate(framepos, f)) )
		entries[l].updateFrame(f);
	}
	if(motions != null) {
	    int sz = motions.size();
	    // A failing runtime motion is reported, and the remaining motions in this call are
	    // skipped. framepos still advances below.
	    try {
		for(int i=0;i<sz;i++)
		    if(forceupdate || ((Motion)motions.get(i)).needMotionUpdate(framepos,f)) {
			Updatable u = (Updatable)updatables.get(i);
			((Motion)motions.get(i)).updateFrame(u, f);
			if(u instanceof Component) {
			    ((Component)u).updateMatrix();
			    ((Component)u).repaint();
			}
		    }
	    } catch(Exception ex) {
		ex.printStackTrace();
		System.err.println(" "+this);
	    }
	}
	// update current frame
	framepos = f;
	repaint();
    }

    /**
     * @param buf component to repaint; to add is OK.
     */
    public boolean needsRepaint(Component buf[], int bc[]) {
	boolean b = false;
	int oldbc = bc[0];
	// tell child components
	for(int l=0;l<cnum;l++) {
	    ComponentEntry e = centries[l];
	    if(e != null)
		b |= e.needsRepaint(buf, bc);
	}
	// tell buffer parents to repaint
	if(b && buffered) {
	    // oldbc is the position in buf before the children appended. A buffered container with a
	    // dirty child is placed there, ahead of them, and its own dirty flag is cleared because it
	    // is already listed.
	    insertBuf(oldbc, buf, bc);
	    dorepaint = false;
	    return true;
	} else
	    return super.needsRepaint(buf, bc) || b;
    }
    /**
     * Shifts buf[i..bc[0]-1] up one slot and puts this at i, so buf needs room for one more than
     * bc[0]. For example, buf [a,b] with bc 2 and i 1 becomes [a,this,b] with bc 3.
     */
    void insertBuf(int i, Component buf[], int bc[]) {
	for(int l=bc[0];l>=i+1;l--)
	    buf[l] = buf[l-1];
	buf[i] = this;
	bc[0]++;
    }

    /** set frame indicated by <code>f</code>*/
    public void setFrame(float f) { setFrame(f, true); }

    /** get frame updates by real time */
    public float getFrame(long t) {
	if(animating) {
	    // dt counts completed passes: elapsed ms times duration. With sf=0, ef=10 and speed=1,
	    // duration is 0.0001, so after 5000 ms dt is 0.5 and the frame is 5. A full pass takes
	    // 10000 ms.
	    float dt = (t-startticktime) * duration;
	    int idt = (int)dt;
	    // After the first pass, the integer part is the number of finished passes. A dt of exactly
	    // 1 still takes the else branch and lands on endframe.
	    if(dt > 1) {
		// A loopCnt of 0 never stops. Otherwise, once loopCnt passes have elapsed, the frame is
		// pinned to endframe and animeDone requests a forced update.
		if(loopCnt != 0 && loopCnt <= idt) {
		    newFrame = endframe;
		    animating = false;
		    animeDone();
		} else {
		    // Only the fractional part is used, so each loop restarts at startframe. retrace is
		    // set on the tick where the pass count changes.
		    newFrame = startframe + (dt-idt) * df;
		    retrace = (idt != prevdt);
		}
	    } else
		newFrame = startframe + dt * df;
	    prevdt = idt;
	}
	// When not animating, this is whatever skipFrameTo, play or the end of a loop last stored.
	return newFrame;
    }

    /** Requests this method among container */
    public void performMethod(KWTMethod m) {
	synchronized(KWTManager.PAINT_LOCK) {
	    if(insts == null)
		insts = new InstructionRing();
	    insts.addMethod(m);
	}
    }

    /** Requests this method among container, and waits finish */
    public void performMethodAndWait(KWTMethod m) {
	// An empty method queues nothing and returns at once.
	if(m.num == 0)
	    return;
	// Only the last instruction is awaited, since it finishes after all earlier ones.
	KWTMethod.Instruction i = m.i[m.num-1];
	performMethod(m);
	try {
	    while(true) {
		synchronized(KWTManager.PAINT_LOCK) {
		    // Waiting stops when this container is detached, the queue is gone, the instruction
		    // has left the ring, or no manager is attached.
		    if(myentry == null ||
		       insts == null ||
		       !insts.instructionRunning(i) ||
		       getKWTManager() == null)
			break;
		}
		synchronized(i) {
		    // nextInstruction notifies this object when the instruction ends. The 200 ms limit
		    // covers a notify that lands between the check and the wait. An interrupt ends the
		    // wait silently.
		    i.wait(200);
		}
	    }
	} catch(InterruptedException e) {}
    }

    /** let the <code>Container's method called <tt>name</tt> start */
    public boolean performMethod(String name) {
	KWTMethod method = getMethod(name);
	if(method == null)
	    return false;
	performMethod(method);
	return true;
    }

    /** let the <code>Container's method called <tt>name</tt> start */
    public boolean performMethodAndWait(String name) {
	KWTMethod method = getMethod(name);
	if(method == null)
	    return false;
	performMethodAndWait(method);
	return true;
    }

    /** get <code>KWTMethod named <tt>name</tt> from this <code>Container.*/
    public KWTMethod getMethod(String name) {
	// A method of the bound script takes precedence over one of the same name in methods. A new
	// wrapper is built on every call.
	if(kwtscript != null) {
	    KMethod km = kwtscript.getKClass().getKMethod(name);
	    if(km != null) {
		KWTMethod kwtm = new KWTMethod();
		kwtm.add(new KWTMethod.PerformKWTScript(kwtscript, name));
		return kwtm;
	    }
	}
	return (KWTMethod)(methods==null ? null : methods.get(name));
    }

    public boolean isMethodRunning() {
	if(insts == null) return false;
	return insts.isRunning();
    }

    /** 
     * tells this method executable.
     * KWT Container cannot execute methods when invisible.
     */
    public boolean executable(Container c) {
	// Methods start only while the container is visible and none is already running.
	if(c == null || !c.isVisible())
	    return false;
	else if(c.isMethodRunning())
	    return false;
	else
	    return true;
    }

    /** cancel all instructions */
    public void cancelMethod() {
	if(insts==null) return;
	synchronized(KWTManager.PAINT_LOCK) {
	    insts.cancel();
	}
    }

    public Hashtable getMethods() { return methods; }
    public void setMethods(Hashtable t) { methods = t; }

    /** set class for method-script */
    public void setKClass(KClass kc) {
	if(kc != null) {
	    kwtscript = (KWTScript)kc.newInstance();
	    kwtscript.setContainer(this);
	}
    }

    /** get class for method-script */
    public KClass getKClass() {
	if(kwtscript != null)
	    return kwtscript.getKClass();
	return null;
    }

    /** set abstract script for deferred interpretation */
    public void setMethodScript(String s) { scriptsource = s; }

    /** get abstract script for deferred interpretation */
    public String getMethodScript() { return scriptsource; }

    /** set <code>i</code>-th argument indicated by <code>i</code>*/
    public void setScriptArgument(int i, Object o) {
	// The array has a fixed 20 slots, so an index outside 0..19 throws.
	if(scpargs == null)
	    scpargs = new Object[20];
	scpargs[i] = o;
    }

    /** get <code>i</code>-th argument indicated by <code>i</code>*/
    public Object getScriptArgument(int i) {
	// Before any set, every index reads null.
	return (scpargs == null) ? null : scpargs[i];
    }

    /** add motion data for updatable <code>Updatable</code> */
    public void addMotion(Motion m, Updatable u) {
	// motions and updatables are parallel lists: index i of one drives index i of the other.
	if(m == null || u == null)
	    throw new NullPointerException("motion:"+m+" updatable:"+u);
	if(motions == null) {
	    motions = new ArrayList();
	    updatables = new ArrayList();
	}
	motions.add(m);
	updatables.add(u);
    }

    public void removeMotion(Updatable u) {
	if(motions == null) return;
	// Only the first motion registered for u is removed.
	int idx = updatables.indexOf(u);
	if(idx >= 0) {
	    motions.remove(idx);
	    updatables.remove(idx);
	}
    }

    /** move from current position to the assigned frame with given speed */
    public void moveFrameTo(float f, float speed) {
	if(f < 0) f = 0;
	// Starts from newFrame, the last stored target, and runs once.
	play(newFrame, f, speed, 1);
    }

    /**
     * move from current position to the assigned frame with speed 1.
     */
    public void moveFrameTo(float f) {
	moveFrameTo(f, 1f);
    }

    /**
     * skip to assigned frame.
     */
    public void skipFrameTo(float f) {
	if(f < 0) f = 0;
	newFrame = f;
	if(animating) stopPlay();
    }

    /**
     * plays from frame <code>sf</code> to <code>ef</code> with given speed,
     * <code>lpc</code> times (0 loops forever).
     */
    public void play(float sf, float ef, float speed, int lpc) {
	// Any current play is dropped, and its end is not reported through animeDone.
	if(animating)
	    stopPlay();
	animating = true;
	retrace = true;
	prevdt = 0;
	startframe = sf;
	endframe = ef;
	forward = endframe > startframe;
	loopCnt = lpc;
	df = ef - sf;
	// Speed is in frames per second: a pass of |df| frames takes |df|/(0.001*speed) ms. A
	// zero-length span divides by 1 instead, so its pass lasts 1000/speed ms.
	duration = (0.001f*speed) / ((Math.abs(df)==0f) ? 1f : Math.abs(df));
	startticktime = clock.getTime();
    }

    /**
     * plays from frame <code>sf</code> to <code>ef</code> once with speed 1.
     */
    public void play(float sf, float ef) {
	play(sf, ef, 1f, 1);
    }

    public void stopPlay() { animating = false; }
    public boolean isAnimating() { return animating; }

    private boolean needforce = false;

    /** needed to force-update animation? */
    private boolean needforceupdate() {
 	if(needforce) {
	    needforce = false;
 	    return true;
        } else
 	    return false;
    }

    /**
     * notification of ending animation.
     * requests a forced update of the next frame.
     */
    protected void animeDone() {
	// Forces the next setFrame to run even within 0.001 of the current frame, and to update every
	// entry whether or not its motion reports a change.
	needforce = true;
    }

    // }}}

    // ---------------------- event -----------------------------------

    Component getComponentAt(float x, float y, boolean choosemodal, Vector2D out) {
	if(enabled && entryenabled && visible) {
	    // Maps the point into local coordinates with the inverse matrix, so contains() and the
	    // children are tested in this container's space.
	    float tx = ((x * invmat.e1)+(y * invmat.e3) + invmat.e5);
	    float ty = ((x * invmat.e2)+(y * invmat.e4) + invmat.e6);
	    if(!contains(tx, ty)) {
		out.set(tx, ty);
		// Outside the bounds, only a modal container answers, and only when choosemodal is set.
		// out still receives the local point.
		return modal && choosemodal ? this : null;
	    } else {
		for(int l=cnum-1;l>=0;l--) {
		    ComponentEntry entry = centries[l];
		}
		// Children are tested from the last one, which is drawn on top, down to the first.
		for(int l=cnum-1;l>=0;l--) {
		    ComponentEntry e = centries[l];
		    if(e != null && e.obj != null) {
			Component c = ((Component)e.obj).getComponentAt(tx, ty, choosemodal, out);
			if(c != null)
			    return c;
		    }
		}
		// When no child is hit, this container answers only if it accepts the mouse or is a chosen
		// modal one.
		if(mouseenable) {
		    out.set(tx, ty);
		    return this;
		}
		out.set(tx, ty);
		return modal && choosemodal ? this : null;
	    }
	}
	return modal && choosemodal ? this : null;
    }

    public void paint(KWTGraphics g) {
	// Own painting comes first, then entries in order, so later entries cover earlier ones.
	super.paint(g);
	for(int l=0;l<ec;l++) {
	    Entry e = entries[l];
	    if(e != null)
		e.paint(g);
	}
    }
    
    /**
     * tells whether this or one of its children is focused.
     */
    public boolean containsFocused() {
	if(isFocused())
	    return true;
	for(int l=0;l<cnum;l++) {
	    if(centries[l].containsFocused())
		return true;
	}
	return false;
    }

    /**
     * get a component which is focused.
     */
    public Component getFocusedChild() {
	if(isFocused())
	    return this;
	for(int l=0;l<cnum;l++) {
	    Component c = centries[l].getComponent() == null ? null : 
		centries[l].getComponent().getFocusedChild();
	    if(c != null)
		return c;
	}
	return null;
    }

    // }}}-----------------------------------------------------------

    class InstructionRing {
	/**
	 * Circular queue of pending instructions. curs is the current instruction, nextpos the next
	 * free slot, and curs == nextpos means empty. A full ring (capacity - 1 pending, 99 by
	 * default) doubles its array before the next instruction is queued.
	 */
	KWTMethod.Instruction i[];
	int curs = 0;
	int nextpos = 0;
	long prevtime;
	InstructionRing() {
	    this(100);
	}
	boolean newi = true;
	int dt;
	InstructionRing(int c) {
	    i = new KWTMethod.Instruction[c];
	}
	void addMethod(KWTMethod m) {
	    for(int l=0;l<m.num;l++) {
		if((nextpos + 1) % i.length == curs) {
		    KWTMethod.Instruction[] grown = new KWTMethod.Instruction[i.length * 2];
		    int k = 0;
		    for(int p=curs;p!=nextpos;p=(p+1)%i.length)
			grown[k++] = i[p];
		    i = grown;
		    curs = 0;
		    nextpos = k;
		}
		i[nextpos] = m.i[l];
		nextpos = (nextpos + 1) % i.length;
	    }
	}
	boolean isRunning() {
	    if(curs != nextpos)
		return true;
	    else
		return false;
	}
	void cancel() {
	    // Steps over each pending instruction without running it, while still waking any waiters.
	    while( curs != nextpos )
		nextInstruction();
	}
	void run(long t) {
	    if(prevtime != 0)
		dt += (int)(t - prevtime);
	    prevtime = t;
	    while( curs != nextpos ) {
		// process runs once per instruction, when it becomes current, with dt reset to 0.
		if(newi) {
		    dt = 0;
		    i[curs].process(Container.this);
		    newi = false;
		}
		// Instructions that finish at once are chained within a single call. The first one still
		// running ends the loop until the next tick.
		if(i[curs].isRunning(Container.this, dt)) {
		    break;
		} else {
		    // end of this instruction
		    nextInstruction();
		}
	    }
	}
	void nextInstruction() {
	    // Wakes performMethodAndWait callers, then frees the slot so the ring keeps no finished
	    // instruction.
	    synchronized(i[curs]) { i[curs].notifyAll(); }
	    i[curs] = null;
	    curs = (curs+1) % i.length;
	    newi = true;
	}

	boolean instructionRunning(KWTMethod.Instruction _i) {
	    // Walks only the pending range, wrapping at the end of the array.
	    for(int l=curs;l!=nextpos;l=(l+1)%i.length)
		if(i[l] == _i) return true;
	    return false;
	}
    }

    /**
     * <code>Container.Entry</code> is used to 
     * referring to contained <code>ContainerChild</code>..
     * In this manner, it allows transparent operation.
     */
    public abstract class Entry {
	
	/** motion that controls this entry */
	public Motion motion;

	/** parameters */
	public Inttable params;

	protected ContainerChild obj;
	protected String name;

	/** return <code>ContainerChild</code> owned by this entry */
	public ContainerChild getContainerChild() { return obj; }

	void changeContainerChild(ContainerChild newc) {
	    // The old child loses its back-link to this entry.
	    if(obj != null)
		(obj).setEntry(null);
	    obj = newc;
	    if(newc != null) {
		// A child belongs to one entry at a time, so an entry elsewhere that still holds it is
		// emptied first.
		if(newc.myentry != null && newc.myentry != this)
		    newc.myentry.changeContainerChild(null);
		newc.myentry = this;
		// The newly attached child gets its motion state for the current frame at once.
		updateFrame(framepos);
	    }
	}

	/** return name associated with this entry */
	public String getName() { return name; }

	/** 
	 * named symbol of this entry.
	 * registers this entry under its name in the owner container.
	 */
	public void setName(String n) {
	    // Names are trimmed before use. nameds maps each name to one entry, so giving a second
	    // entry the same name replaces the first mapping. Empty names are never stored.
	    if(n != null)
		n = n.trim();
	    if(!RaldelinUtil.equals(n, name)) {
		if(RaldelinUtil.isNotEmpty(name))
		    nameds.remove(name);
		name = n;
		if(RaldelinUtil.isNotEmpty(name)) {
		    nameds.put(name, this);
		}
	    }
	}

	/** tell whether this entry's Motion needs an update between the two frames */
	boolean needMotionUpdate(float framepos, float f) {
	    return motion == null ? false : motion.needMotionUpdate(framepos, f);
	}

	/** set frame for assigned F. */
	void updateFrame(float f) {
	    if(motion != null)
		motion.updateFrame(obj, f);
	}

	/** return owner Container */
	public Container getOwner() { return Container.this; }

	/** paint this entry */
	abstract void paint(KWTGraphics g);

	/** notifying this entry will be removed */
	void removed() {
	    if(RaldelinUtil.isNotEmpty(name))
		nameds.remove(name);
	}

	/** return easy-usable form for debugging */
	public abstract String getDisplayName();

	public String toString() {
	    return getClass().getName()+"["+paramString()+"]";
	}

	protected String paramString() {
	    StringBuffer buf = new StringBuffer();
	    buf.append("name=").append(name);
	    return buf.toString();
	}
    }

    /**
     * <code>Component</code>'s entry
     */
    public class ComponentEntry extends Entry {

	void changeContainerChild(ContainerChild newc) {
	    // The outgoing component is told it was removed before the new one is bound.
	    Object o = obj;
	    if(o != null) {
		// move the focus to this container before the focused child goes away
		if(((Component)o).containsFocused())
		    Container.this.requestFocus();
		((Component)o).removed();
	    }
	    super.changeContainerChild(newc);
	}

	/** change component of this <code>ComponentEntry.*/
	public void changeComponent(Component newc) {
	    synchronized(KWTManager.PAINT_LOCK) {
		changeContainerChild(newc);
	    }
	}

	/** regular cast from <code>ContainerChild and <code>Component */
	public Component getComponent() { return (Component)obj; }

	void updateFrame(float f) {
	    if(obj != null) {
		super.updateFrame(f);
		((Component)obj).updateMatrix();
		(((Component)obj)).repaint();
	    }
	}

	void paint(KWTGraphics g) {
	    if(obj != null && (((Component)obj)).visible) {
		(((Component)obj)).paintComponent(g);
	    }
	}

	void added() {
	    if(obj != null)
		((Component)obj).added();
	}

	void removed() {
	    if(obj != null)
		((Component)obj).removed();
	}

	void enabled() {
	    if(obj != null)
		((Component)obj).enabled();
	}

	void disabled() {
	    // disabled is forwarded only to a child that is currently enabled.
	    if(obj != null && ((Component)obj).enabled)
		((Component)obj).disabled();
	}

	void updateFrame() {
	    if(obj == null)
		return;
	    (((Component)obj)).updateFrame();
	}

	boolean needsRepaint(Component buf[], int bc[]) {
	    if(obj != null && (((Component)obj)).needsRepaint(buf, bc))
		return true;
	    return false;
	}

	boolean containsFocused() {
	    if(obj != null && (((Component)obj)).containsFocused())
		return true;
	    return false;
	}

	/** return easy-usable form for debugging */
	public String getDisplayName() {
	    if(obj == null) return null;
	    String dname = null;
	    Component.CreatorInfo cinfo = ((Component)obj).getCreatorInfo();
	    if(cinfo != null) {
		dname = cinfo.getSymbol();
		if(dname == null && cinfo.getClassName() != null)
		    dname = "("+cinfo.getClassName()+")";
	    }
	    if(RaldelinUtil.isNotEmpty(name))
		dname = name + ":" + dname;
	    if(obj instanceof Button) {
		String label = ((Button)obj).getText();
		if(RaldelinUtil.isNotEmpty(label))
		    dname += (":"+label);
	    }
	    return dname;
	}
    }

    /** 
     * <code>Figure</code>'s entry
     */
    public class FigureEntry extends Entry {

	void paint(KWTGraphics g) {
	    if(obj != null && ((Figure)obj).visible)
		(((Figure)obj)).paint(g);
	}

	/** return <code>Figure's name */
	public String getDisplayName() {
	    if(obj == null) return null;
	    String dname;
	    if(obj instanceof ImageFigure)
		dname = ((ImageFigure)obj).getImageName();
	    else if(obj instanceof DrawingFigure) {
		dname = ((DrawingFigure)obj).getDrawingObject().getClass().getName();
		// Keeps the simple class name: "a.b.Line" gives "Line". A name without dots is kept whole,
		// since lastIndexOf returns -1.
		dname = dname.substring(dname.lastIndexOf('.')+1);
	    } else if(obj instanceof TextFigure) {
		dname = obj.getClass().getName();
		dname = dname.substring(dname.lastIndexOf('.')+1);
		dname += ": " + ((TextFigure)obj).getText();
	    } else {
		dname = obj.getClass().getName();
		dname = dname.substring(dname.lastIndexOf('.')+1);
	    }
	    if(RaldelinUtil.isNotEmpty(name))
		dname = name + ":" + dname;
	    return dname;
	}
    }

    protected Component rotateFocus() {
	// Without a tab group there is nothing to rotate.
	if(tabgroup == null) return null;
	Component next = getNextTab(0, tabgroup);
	if(next != null) {
	    next.requestFocus();
	    return next;
	}
	return super.rotateFocus();
    }
    public Component getNextTab(int ci, Object tabg) {
	// A negative ci first asks whether this container itself is a tab stop. Children are asked
	// with -1, so the search is depth-first, each parent before its children.
	if(ci < 0) {
	    if(super.getNextTab(ci, tabg) != null)
		return this;
	    ci = 0;
	}
	for(int l=ci;l<cnum;l++)
	    if(centries[l].obj != null) {
		Component c = ((Component)centries[l].obj).getNextTab(-1, tabg);
		if(c != null)
		    return c;
	    }
	return null;
    }

    /**
     * find a named containeree otherwise rapidly returns null.
     */
    public Component findComponent(String name) {
	// "/" names the root container. findFigure returns null for it.
	if("/".equals(name))
	    return (Component)getRootContainer();
	Entry e = findEntry(name);
	if(e==null || !(e.obj instanceof Component))
	    return null;
	else
	    return (Component)e.obj;
    }

    /**
     * find a named figure otherwise rapidly returns null.
     */
    public Figure findFigure(String name) {
	if("/".equals(name))
	    return null;
	Entry e = findEntry(name);
	if(e==null || !(e.obj instanceof Figure))
	    return null;
	else
	    return (Figure)e.obj;
    }

    /**
     * Splits off the first path segment after dropping leading slashes. "a/b/c" gives ["a","b/c"],
     * "//x/y" gives ["x","y"], "y" gives ["y",""], and a blank name gives ["",""].
     */
    private static String[] divide2(String name) {
	String firstName = "";
	String lastName = name.trim();
	if(lastName.length() == 0)
	   return new String[] { "", "" };
	int p;
	do {
	    p = lastName.indexOf('/');
	    if(p > 0) {
		// /foo/x/y => firstName="foo", lastName="x/y"
		firstName = lastName.substring(0,p);
		lastName = lastName.substring(p+1);
	    } else if(p == 0) {
		// //x/y => lastName="x/y"
		lastName = lastName.substring(1);
	    } else {
		// /y => firstName="y", lastName=""
		firstName = lastName;
		lastName = "";
	    }
	} while(p == 0);
	return new String[] { firstName, lastName };
    }

    /**
     * find a named ContainerChild otherwise rapidly returns null.
     * the delimiter of path is '/' (slash)
     * @return null if specified Entry is not found.
     */
    public Entry findEntry(String name) {
	String[] names = divide2(name);
	// An empty path names this container's own entry.
	if(names[0].length() == 0)
	    return getEntry();
	// A single segment is looked up only among this container's own names.
	if(names[1].length() == 0)
	    return (Entry)nameds.get(names[0]);
	if(names[0].equals("..")) {
	    if(getParent() != null)
		return getParent().findEntry(names[1]);
	    else
		return null;
	}
	if(names[0].equals("."))
	    return findEntry(names[1]);
	// A named child that is not a Container cannot hold the rest of the path.
	Entry e = (Entry)nameds.get(names[0]);
	if(e == null || !(e.obj instanceof Container))
	    return null;
	else
	    return findNamedEntry(names[1], (Container)e.obj);
    }

    /**
     * find a named containeree otherwise rapidly returns null.
     */
    public static Component findNamedComponent(String name, Container container) {
	Entry e = findNamedEntry(name, container);
	if(e == null || !(e.obj instanceof Component))
	    return null;
	else
	    return (Component)e.obj;
    }

    /**
     * find a named figure otherwise rapidly returns null.
     */
    public static Figure findNamedFigure(String name, Container container) {
	Entry e = findNamedEntry(name, container);
	if(e == null || !(e.obj instanceof Figure))
	    return null;
	else
	    return (Figure)e.obj;
    }

    /**
     * find a named ContainerChild otherwise rapidly returns null.
     * the delimiter of path is '/' (slash)
     * @return null if specified Entry is not found.
     */
    public static Entry findNamedEntry(String name, Container container) {
	// A leading slash restarts the search at the root container.
	if(name.startsWith("/"))
	    return findNamedEntry(name.substring(1), (Container)container.getRootContainer());
	String[] names = divide2(name);
	Entry e = container.findEntry(names[0]);
	if(e != null) {
	    if(names[1].length() == 0)
		return e;
	    if(e.obj instanceof Container) {
		e = findNamedEntry(names[1], (Container)e.obj);
		if(e != null) return e;
	    }
	}
	// check in all children
	int cnt = container.getComponentCount();
	// Falls back to a depth-first search of each child Container for the first segment. The first
	// child that resolves it decides the result, even if the rest of the path then fails there.
	for(int i=0;i<cnt;i++) {
	    Component c = container.componentAt(i);
	    if(c instanceof Container) {
		Entry get = findNamedEntry( names[0], (Container)c );
		if(get == null)
		    continue;
		if(names[1].length() != 0) {
		    if(get.obj instanceof Container)
			get = findNamedEntry(names[1], (Container)get.obj);
		    else
			return null;
		}
		return get;
	    } else
		continue;
	}
	return null;
    }

    /**
     * collect all existing entries in this container including child entries.
     */
    private Entry[] collectAllEntries() {
	return (Entry[])collectAllEntries(new ArrayList()).toArray(new Entry[0]);
    }

    /**
     * collect all existing entries in this container including child entries.
     */
    public ArrayList collectAllEntries(ArrayList a) {
	// Own entries come first, then those of child Containers, depth-first.
	for(int l=0;l<ec;l++)
	    a.add(entries[l]);
	for(int l=0;l<cnum;l++)
	    if(centries[l].obj instanceof Container)
		((Container)centries[l].obj).collectAllEntries(a);
	return a;
    }

    // symbol operations{{{------------------------------------------

    // mapping of string key and allocated objects
    ArrayList symbolKey = new ArrayList();
    ArrayList symbolValue = new ArrayList();

    protected Library embeddedLibrary; // embedded library

    /** clear allocated temporary symbols */
    private void clearSymbols() {
	symbolKey.clear();
	symbolValue.clear();
    }
    /** search in the allocated symbol list */
    private Object searchSymbol(String key, Class cls) {
	// A symbol matches only by key and exact class; subclasses do not match.
	int num = symbolKey.size();
	for(int i=0;i<num;i++)
	    if(((String)symbolKey.get(i)).equals(key) && 
	       symbolValue.get(i).getClass().equals(cls))
		return symbolValue.get(i);
	return null;
    }

    /**
     * request from children to get new object which is allocated shallowly but buffered in root container as symbol.
     * the request is passed up to the nearest kwt-base container.
     */
    public Object getSymbolObject(String key, Class cls) {
	// Symbols are created and cached only in a kwt-base container; any other container passes the
	// request up.
	if(creator != null && creator.kwtbase) {
	    // allocated symbol
	    Object obj = searchSymbol(key, cls);
	    if(obj != null)
		return obj;
	    // make new object and remember it
	    try {
		// A class that fails to instantiate is reported, null is returned, and nothing is cached.
		obj = cls.newInstance();
		symbolKey.add(key);
		symbolValue.add(obj);
	    } catch(Exception e) { e.printStackTrace(); }
	    return obj;
	} else {
	    // get parent object
	    Container p = ((Container)getParent());
	    if(p != null) {
		if(p.creator != null) {
		    // ask parent containers
		    if(!p.creator.kwtbase) {
			// Below a non-base parent, the key is prefixed with that parent's entry name, so "img"
			// under entry "panel" becomes "panel/img". Keys starting with "/" are left unchanged.
			Entry e = (p).getEntry();
			// complete name with the parent's entry name
			if(e.name != null && e.name.length() > 0 && 
			   !key.startsWith("/"))
			    key = e.name + "/" + key;
		    }
		    return ((Container)p).getSymbolObject(key, cls);
		}
		// A parent without creator info ends the search with null.
		return null;
	    } else
		return null;
	}
    }

    // }}}

    /** set given struct */
    public void setStruct(KWTStruct kstruct) {
	embeddedLibrary = kstruct.getLibrary();
	// Children are built while the embedded library is the temporary one, and it is cleared
	// afterwards.
	KWTManager.setTemporaryLib(embeddedLibrary);
	setCreatorInfo(new CreatorInfo(1, null, null, embeddedLibrary, true));
	// Symbols cached for a previous struct are dropped before the new children request theirs.
	clearSymbols();
	_setContainerData(kstruct, embeddedLibrary);
	// register method
	kwtscript = null;
	KClass kc = kstruct.getKClass();
	if(kc != null) {
	    KScript s = kc.newInstance();
	    if(s instanceof KWTScript) {
		kwtscript = (KWTScript)s;
		kwtscript.setContainer(this);
	    }
	}
	KWTManager.clearTemporaryLib();
	repaint();
	finishContainerData();
    }

    protected boolean processActionEvent(ActionEvent e) {
	super.processActionEvent(e);
	// The form script runs only when the superclass left the event unconsumed.
	if(!e.isConsumed())
	    doFormScript(e);
	return e.isConsumed();
    }

    protected boolean processKeyEvent(KeyEvent e) {
	final GameSetting set = GameSetting.getSetting();
	final ClientSetting cs = ClientSetting.getSetting();
	// ALT+TAB handling in fullscreen mode
	if(set.isLanguage("cn") && cs.disp.mode == 1) {
	    // This applies only with language "cn" and display mode 1. Every key event still goes on
	    // to the superclass below.
	    int c = e.getKeyCode();
	    final int ACTION = e.getID();
	    switch(ACTION) {
		
	    case 401: // key pressed
		// 18 and 9 are the AWT virtual key codes for Alt and Tab.
		if(c == 18 && !altpressed)
		    altpressed = true;
		else if(c == 9 && !tabpressed)
		    tabpressed = true;
		break;

	    case 402: // key released
		if(c == 18 && altpressed)
		    altpressed = false;
		else if(c == 9 && altpressed) {
		    // Releasing Tab while Alt is held arms the switch. It fires when Alt is released
		    // afterwards, once both keys are up.
		    tabpressed = false;
		    selectappli = true;
		}
		
		if(selectappli && !altpressed && !tabpressed) {
		    // Depending on fullscreenminimizationenabled, the window either leaves fullscreen or
		    // is minimized through a GLRunnable registered with GLRegistry.
		    selectappli = false;
		    // change to windowed mode
		    if( !set.fullscreenminimizationenabled ) {
			if(GetAmped2.getAmped2() != null)
			    GetAmped2.getAmped2().invokeChangeFullScreen(false, true);
		    } else {
			// minimize
			GLRegistry.registerProc(new MinimizeProc(true));
		    }
		}
		break;
	    }
	}
	return super.processKeyEvent(e);
    }

    /**
     * Key Events hook; does nothing by default.
     */
    public void keyEvent(KeyEvent e) {
    }
    private static class MinimizeProc implements GLRunnable {
     	boolean b;
     	MinimizeProc(boolean _b) {
     	    b = _b;
     	}
	public void run(GLGraphics g) {
	    Console.getConsole().minimize(b);
	}
    }

    private String formScript = null;

    /** get form script */
    public String getFormScript() { return formScript; }
    /** set form script */
    public void setFormScript(String script) { formScript = script; }

    public void doFormScript(ActionEvent e) {}

    Hashtable methods = null;

    /** rebuild method and register */
    protected void registerMethods(Hashtable _methods) {
	// Methods already present win, and only new keys are copied in. With no table yet, the given
	// table itself is adopted rather than copied.
	if(methods != null) {
	    Enumeration e = _methods.keys();
	    while(e.hasMoreElements()) {
		Object key = e.nextElement();
		if(!methods.containsKey(key))
		    methods.put(key, _methods.get(key));
	    }
	    return;
	}
	methods = _methods;
    }

    // for debug
    public void listEntry(PrintStream s, boolean namedOnly) { listEntry(s, "", namedOnly); }
    public void listEntry(PrintWriter s, boolean namedOnly) { listEntry(s, "", namedOnly); }

    public void listEntry(PrintStream s, String prefix, boolean namedOnly) {
	// Walks the whole array, so spare slots past ec print as null lines.
	for(int i=0;i<entries.length;i++) {
	    if(entries[i] == null) {
		s.println(prefix+"/(entry["+i+"] was null?)");
		continue;
	    }
	    String name = entries[i].getName();
	    ContainerChild c = entries[i].obj;
	    String dname = (name!=null) ? name : "( )";
	    if(!namedOnly || RaldelinUtil.isNotEmpty(name))
		s.println(listString(prefix, dname, c));
	    if(c instanceof Container)
		((Container)c).listEntry(s, prefix+"/"+dname, namedOnly);
	}
    }
    public void listEntry(PrintWriter s, String prefix, boolean namedOnly) {
	for(int i=0;i<entries.length;i++) {
	    if(entries[i] == null) {
		s.println(prefix+"/(entry["+i+"] was null?)");
		continue;
	    }
	    String name = entries[i].getName();
	    ContainerChild c = entries[i].obj;
	    String dname = (name!=null) ? name : "( )";
	    if(!namedOnly || RaldelinUtil.isNotEmpty(name))
		s.println(listString(prefix, dname, c));
	    if(c instanceof Container)
		((Container)c).listEntry(s, prefix+"/"+dname, namedOnly);
	}
    }
    private String listString(String prefix, String entryName, ContainerChild c) {
	StringBuffer buf = new StringBuffer();
	// Produces "prefix/name=ClassName@hexhash", or "=(null)" for an empty entry.
	buf.append(prefix).append('/').append(entryName).append('=');
	if(c != null) {
	    String clsName = c.getClass().getName();
	    clsName = clsName.substring(clsName.lastIndexOf('.')+1);
	    buf.append(clsName).append('@').append(Integer.toHexString(c.hashCode()));
	} else
	    buf.append("(null)");
	return buf.toString();
    }

    protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) {
	// Children are visited from the topmost down.
	for(int i=cnum-1; i>=0; i--) {
	    ComponentEntry e = centries[i];
	    if(e != null && e.obj != null) {
		Component c = e.getComponent();
		if(c.enabled && c.entryenabled && c.visible) {
		    System.err.println("target??? : "+c+", "+c.p+", "+c.bnd+", "+cclip);
		    if((c.isControllerTarget() || isControllerTarget(c))
		       && c.isEnabled() && c.isVisible()) {
			Vector2D v = c.getControlPos(Vector2DPool.get(), tmpm);
			System.err.println("target--- : "+v+", "+((Component)getRootContainer()).bnd+", "+cclip);
			// With no clip, the root container's bounds decide. Points outside are returned to
			// Vector2DPool, and the vectors added to result come from that pool.
			boolean cont = cclip==null ? getRootContainer().contains(v.x, v.y) : cclip.contains(v.x, v.y);
			if(cont) {
			    System.err.println("target!!! : "+v+", "+c);
			    result.add(v);
			} else
			    Vector2DPool.put(v);
		    }
		    // Nested children are searched whether or not this child is a target itself.
		    c.getControlComponents(result, cclip, tmpm);
		}
	    }
	}
    }

}
