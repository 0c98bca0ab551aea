/*
 * Runs a widget toolkit drawn with GL: static code loads one shared resource library, fonts and
 * help factories, and each manager instance turns console input for one root container into
 * component events. initKWT must run before any manager is built, and the constructor throws if it
 * has not. After setRootContainer, process is called once per frame. It reads the pointer and
 * console events, turns them into press, release, move, enter/exit and drag-and-drop events on the
 * shared static queue, then handles resize, tooltips and painting under PAINT_LOCK. The scratch
 * vector v2_1 and matrix m_1 are reused across methods, so one call can overwrite values another
 * caller is still holding.
 */
package raldelin.kwt;

import java.util.ArrayList;

import raldelin.app.Console;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.PBuffer;
import raldelin.gfx.font.SystemFont;
import raldelin.io.Resource;
import raldelin.kwt.basic.BasicHelpFactory;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DragSourceEvent;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.dnd.FileDragSource;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.FocusEvent;
import raldelin.kwt.event.ModalMouseEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.Clock;

public class KWTManager {
    /**
     * Held by process around resizing, frame update and painting; it is public so outside code can
     * hold it to keep out of a frame in progress.
     */
    public final static Object PAINT_LOCK = new Object();
    /**
     * Static, so a single lock covers focus and drag-component changes across every manager.
     */
    static Object forcusChangeMutex = new Object();
    /**
     * Shared by all managers and advanced by each process call; help delays and the stale-event
     * cutoff are measured in its units.
     */
    static KWTClock clock = new KWTClock(Clock.getClock());
    /**
     * Every manager posts into this one static queue instead of calling components directly.
     */
    static EventQueue eventqueue = new EventQueue();
    /**
     * Assigned only by initKWT; the constructor's null test on it enforces the initialisation
     * order.
     */
    static ResourceLibrary library;

    /**
     * KWTの初期化。
     * まずはじめにこのメソッドを呼ぶ必要があります。
     */
    public static void initKWT(KWTInfo info) {
        Resource r = null;
        Class c = KWTManager.class;
        try {
            // A missing resource root throws here, so the catch below reports it and ends the
            // process with status 1.
            r = Resource.fromClass(c, "raldelin/kwt/basic");
            if (r == null) {
                throw new NullPointerException("kwt resource root not found.");
            }
            library = new ResourceLibrary();
            library.addResource(r);
            // The fonts named in ifonts are activated first so that the SystemFont objects built
            // in the next loop can find them.
            for (int l = 0; l < info.ifonts.size(); l++) {
                SystemFont.activateFont((String) info.ifonts.get(l));
            }
            for (int l = 0; l < info.fonts.size(); l++) {
                KWTInfo.Font fi = (KWTInfo.Font) info.fonts.get(l);
                SystemFont f =
                        new SystemFont(fi.font, fi.size, fi.flags, fi.bufsize, fi.texformat, fi.leadingoffs);
                if (fi.alt != null) {
                    // The fallback font reuses the primary size and flags, with zero for the
                    // remaining two arguments.
                    f.setAltFont(fi.alt, fi.size, fi.flags, 0, 0);
                }
                f.setOffsets(fi.hoffset, fi.ascoffset, fi.dscoffset, fi.advoffset);
                // Pre-caching both strings readies the space, the letters, the digits and the
                // listed punctuation before anything is first drawn.
                f.preCache(cachestr1);
                f.preCache(cachestr2);
                library.addFont(fi.name, f);
            }
            // refresh runs after every font has been added; the default cursor is then fetched
            // from the library by the name "defcursor".
            library.refresh();
            KWTCursor.DEFAULT_CURSOR = library.getCursor("defcursor");
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("KWTManager initialization fault...");
            System.exit(1);
        }
        // This sits outside the try block, so each call of initKWT registers one more
        // BasicHelpFactory.
        KWTManager.addHelpFactory(new BasicHelpFactory());
    }

    /**
     * While set, this library replaces the base library in getLibrary; getBaseLibrary ignores it.
     */
    static Library temporaryLib = null;
    /**
     * Counts as active only while it has a parent, as isFrontEnabled checks.
     */
    public Component frontofdialog;

    public static void setTemporaryLib(Library lib) {
        temporaryLib = lib;
    }

    public static void clearTemporaryLib() {
        temporaryLib = null;
    }

    public static Library getLibrary() {
        if (temporaryLib != null) {
            return temporaryLib;
        }
        return library;
    }

    public static Library getBaseLibrary() {
        return library;
    }

    private Console cons;
    Container root;
    /**
     * Target for events that are not mouse, drop or application events; when it is null,
     * deliverEvent sends them to root.
     */
    Component keyEventFocusedComponent;
    /**
     * The component that last received an enter event from moveCheck; it is never left pointing at
     * a disabled component.
     */
    Component entered;
    /**
     * Topmost component under the pointer as of the last updateMouse; it supplies the cursor and
     * is the start point for hasModal.
     */
    Component cursortarget;
    /**
     * Captured by the first button press and then given drag and release events until the button
     * in dragbtn is released.
     */
    Component dragcomp;
    int dragbtn;
    /**
     * Screen position of the latest press, used for the six-pixel drag threshold.
     */
    int downx, downy;
    /**
     * Press point in the pressed component's local coordinates, passed to the drag drawable to
     * place its image.
     */
    float dsoffsx, dsoffsy;
    /**
     * Set on each press and cleared after one drag-start attempt, so a single press tries to start
     * a drag at most once.
     */
    boolean dndcheck;
    /**
     * Non-null while a drag-and-drop is active; pointer motion then tracks drop targets instead of
     * sending drag events.
     */
    DragSource dragsource;
    Component dropcomp;
    DropTarget droptarget;
    /**
     * Modifier bits as of the previous updateMouse; comparing them with the new bits is how button
     * presses and releases are found.
     */
    int modifiers;
    int mousex, mousey;
    /**
     * Position at the previous updateMouse; motion handling runs only when the pointer has moved
     * from it.
     */
    int oldmousex, oldmousey;
    boolean mousein;
    // GL_COLOR_BUFFER_BIT
    int clearflag = 16384;
    float ccr, ccg, ccb, cca;
    boolean dorepaint;
    /**
     * Set by the resize application event and acted on inside the next process, under PAINT_LOCK.
     */
    private boolean doresize;

    ArrayList aplistener = new ArrayList();

    /**
     * Filled by root.needsRepaint with the components that must render offscreen this frame, with
     * the count in bc[0]; it holds 20 entries.
     */
    private final Component[] buf = new Component[20];

    /**
     * Two uses: the pointer x and y from the console, then the count of entries in buf.
     */
    private final int[] bc = new int[2];

    int width, height;

    private final KWTMatrix m_1 = new KWTMatrix();

    private final Vector2D v2_1 = new Vector2D();
    private final Rect2D r_1 = new Rect2D();

    float scalex = 1, scaley = 1;
    private KWTGraphics kwtg;
    static String cachestr1 = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static String cachestr2 = "abcdefghijklmnopqrstuvwxyz;:[]{}()#$%&=-~^|";
    /**
     * Pointer state as drawn by the last paint; process compares it with the current state to see
     * if the cursor must be redrawn, and the -1 start differs from any on-screen position.
     */
    boolean cursorin = false;
    float cursorx = -1, cursory = -1;

    /**
     * Zero, the default, draws the software cursor in paint.
     */
    int cursormode;
    Object helpval = null;
    long helpshow;
    Component helpcomp = null;
    PBuffer pbuf;

    /**
     * Sets dorepaint so that the first process call always paints.
     */
    public KWTManager() {
        if (library == null) {
            throw new IllegalStateException("call initKWT() first.");
        }
        cons = Console.getConsole();
        clock.update();
        dorepaint = true;
        cons.setInputMethodActiveMode();
    }

    /**
     * @return KWTGraphics
     */
    public KWTGraphics getKWTGraphics() {
        // Stays null until the first process call creates it.
        return kwtg;
    }

    /**
     * Only stores the size; the root container is resized only through the resize application
     * event in process.
     */
    public void setCanvasSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMouseIn() {
        return mousein;
    }

    public void setRootContainer(Container c) {
        root = c;
        // The manager is attached before added() runs, so code reached from added() can already
        // reach this manager.
        c.manager = this;
        c.added();
        c.requestFocus();
    }

    public boolean isFrontEnabled() {
        if (frontofdialog != null && frontofdialog.getParent() != null) {
            return true;
        }
        return false;
    }

    public boolean containsFront(Container.Entry e) {
        // True only when frontofdialog is a Container that holds entry e.
        if (frontofdialog instanceof Container) {
            if (((Container) frontofdialog).indexOf(e) >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public Container getRootContainer() {
        return root;
    }

    public static Clock getClock() {
        return clock;
    }

    /**
     * 背景クリアのためのフラグを設定します。メインウインドウ背景に何も描画しない場合は0にします。
     * 
     * @param f GL_COLOR_BUFFER_BIT、GL_DEPTH_BUFFER_BIT、GL_STENCIL_BUFFER_BITのOR
     */
    public void setBufferClearFlag(int f) {
        clearflag = f;
    }

    /**
     * 背景クリアカラーを設定します
     * 
     * @param r r <= 1.0
     * @param g g <= 1.0
     * @param b b <= 1.0
     * @param a a <= 1.0
     */
    public void setBufferClearColor(float r, float g, float b, float a) {
        ccr = r;
        ccg = g;
        ccb = b;
        cca = a;
    }

    public void repaint() {
        dorepaint = true;
    }

    public void addApplicationListener(ApplicationListener l) {
        aplistener.add(l);
    }

    public void removeApplicationListener(ApplicationListener l) {
        aplistener.remove(l);
    }

    int jju = 0;
    long timer = 0;
    int adjusttime = 10;

    /**
     * KWTを一単位進めます
     */
    public void process() {
        // Created lazily, so it is built on whichever thread first calls process.
        if (kwtg == null) {
            kwtg = new KWTGraphics();
        }

        // t is read before clock.update, so deliverEvent drops events created more than 500 clock
        // units before the previous tick.
        int t = clock.getTime();
        clock.update();
        cons.update();
        Event e;

        cons.getMousePos(bc);
        mousex = bc[0];
        mousey = bc[1];

        // While the queue is dispatching, no console events are read and the pointer state is not
        // updated this frame.
        if (!eventqueue.dispatchRunning()) {
            synchronized (this) {
                updateMouse(mousex, mousey);
                while ((e = cons.peekEvent()) != null) {
                    deliverEvent(e, t - 500);
                }
            }
        }

        synchronized (PAINT_LOCK) {
            // The new size comes from the console's screen size, not from values given to
            // setCanvasSize.
            if (doresize) {
                int[] i = new int[2];
                cons.getScreenSize(i);
                width = i[0];
                height = i[1];
                root.setRect(0, 0, width, height);
                doresize = false;
            }

            // Registry update, help update and frame update all run before the repaint test, so
            // changes they make can trigger a repaint in this same frame.
            GLRegistry.update(kwtg);
            updateHelp();
            root.updateFrame();

            // Resets the count that needsRepaint fills, after bc held pointer coordinates above.
            bc[0] = 0;
            boolean dr = dorepaint;
            // Cleared before painting, so a repaint() called during painting schedules another
            // frame.
            dorepaint = false;
            KWTCursor curs = cursortarget != null ? cursortarget.getCursor() : null;
            if (curs == null) {
                curs = KWTCursor.DEFAULT_CURSOR;
            }
            // A moved pointer alone forces a repaint so the cursor is redrawn; for example, going
            // from (10,10) to (11,10) while inside the window gives mousex != cursorx.
            if (root.needsRepaint(buf, bc) || dr || curs.needsRepaint() || cursorin != mousein
                    || (mousein && (mousex != cursorx || mousey != cursory))) {
                paint(kwtg, curs, buf, bc[0]);
                // Clears the used slots so the buffer keeps no references to components between
                // frames.
                for (int l = bc[0] - 1; l >= 0; l--) {
                    buf[l] = null;
                }
            }
        }
    }

    /**
     * Renders offscreen components first, then sets the viewport, projection and clear again for
     * the screen, because offscreen rendering may have changed them. It then draws root, the
     * tooltip, the drag image and the software cursor, and swaps buffers; an exception is printed
     * and skips the swap.
     */
    public void paint(KWTGraphics kwtg, KWTCursor curs, Component[] buf, int bc) {
        try {
            // GL_BLEND, GL_CULL_FACE
            kwtg.kglSetEnable(3042, false);
            kwtg.kglSetEnable(2884, false);
            kwtg.kglDeviceSize(getWidth(), getHeight());
            kwtg.kglViewport(0, 0, getWidth(), getHeight());
            kwtg.kwtOrtho(0, 0, width, height);
            // The clear before offscreen rendering happens only when at least one component needs
            // it.
            if (bc > 0) {
                if (clearflag != 0) {
                    kwtg.kglClearColor(ccr, ccg, ccb, cca);
                    kwtg.kglClear(clearflag);
                }
                for (int l = 0; l < bc; l++) {
                    buf[l].paintToBuffer(kwtg);
                }
            }
            kwtg.kglDeviceSize(getWidth(), getHeight());
            kwtg.kglViewport(0, 0, getWidth(), getHeight());
            kwtg.kwtOrtho(0, 0, width, height);
            if (clearflag != 0) {
                kwtg.kglClearColor(ccr, ccg, ccb, cca);
                kwtg.kglClear(clearflag);
            }
            root.paintComponent(kwtg);

            if (helpcomp != null) {
                helpcomp.paintComponent(kwtg);
            }
            if (dragsource != null) {
                DragSourceDrawable dsd = dragsource.getDragSourceDrawable();
                // A drag whose drawable is a component no longer attached to a manager is
                // cancelled here, together with its drop target.
                if (dsd instanceof Component && ((Component) dsd).getKWTManager() == null) {
                    dragsource = null;
                    droptarget = null;
                    dropcomp = null;
                } else {
                    // The drag image sits at the pointer, offset by bounds computed from the press
                    // point within the source component.
                    dsd.getDragSourceBounds(dsoffsx, dsoffsy, r_1);
                    kwtg.kglPushMatrix();
                    kwtg.kglTranslate(mousex + r_1.x, mousey + r_1.y, 0);
                    dsd.paintDragSource(kwtg);
                    kwtg.kglPopMatrix();
                }
            }
            // モード0のときはソフトウェアカーソルを描画
            if (cursormode == 0 && mousein && curs != null) {
                curs.paint(mousex, mousey, kwtg);
            }
            // Records what was drawn so that the next process can tell whether the cursor has
            // changed.
            cursorx = mousex;
            cursory = mousey;
            cursorin = mousein;
            cons.swapBuffers();
        } catch (Exception e) {
            System.err.println("An Exception occured at KWTManager.draw()!!");
            e.printStackTrace();
        }
    }

    /**
     * イベントを各コンポーネントに配信します。<br>
     * 通常は直接呼ばれることはありません。
     * 
     * @param e Event
     */
    public void deliverEvent(Event e, long time) {
        // Events created before the cutoff are dropped without being delivered.
        if (e.getCreatedTime() < time) {
            return;
        }

        Component f = keyEventFocusedComponent != null ? keyEventFocusedComponent : (Component) root;
        if (e instanceof MouseEvent) {
            switch (e.getID()) {
                case 506: // マウスが入った
                    mousein = true;
                    break;
                case 507: // マウスが出た
                    mousein = false;
                    break;
                default:
                    MouseEvent me = (MouseEvent) e;
                    Vector2D v = v2_1;
                    // Console mouse events other than enter and exit are retargeted to the
                    // component under their point, with coordinates rewritten into that
                    // component's local space; with no component there the event is dropped.
                    Component target = root.getComponentAt(me.getX(), me.getY(), false, v);
                    if (target != null) {
                        me.setSource(target);
                        me.setPos((int) v.x, (int) v.y);
                        eventqueue.postEvent(me);
                    }
                    break;
            }
        } else if (e instanceof DropTargetEvent) {
            DropTargetEvent de = (DropTargetEvent) e;
            // Modifiers are read fresh here because drop events arrive outside updateMouse.
            modifiers = cons.getModifiers();
            switch (de.getID()) {
                case 3000: // ドラッグが入った
                    mousein = true;
                    dsoffsx = 0;
                    dsoffsy = 0;
                    dndcheck = false;
                    // An external drag becomes the reused file drag source only when no internal
                    // drag or pressed component is active.
                    if (dragsource == null && dragcomp == null) {
                        dragsource = getFileDragSource(de.getData());
                    }
                    break;
                case 3003: // ドロップ
                    if(dragsource != null) {
                        Vector2D v = v2_1;
                        int x = de.getX();
                        int y = de.getY();
                        Component target = root.getComponentAt(x, y, true, v);
                        // A modal target hit outside its own bounds gets no drop.
                        boolean isoutofmodal = target != null && target.isModal() && !target.contains(v.x, v.y);
                        Component dc = (target == null || isoutofmodal) ? null : getDropComponent(target, x, y);
                        DropTarget dt = dc == null ? null : dc.getDropTarget();
                        if (dt != null) {
                            eventqueue.postEvent(createDropTargetEvent(dc, 3003, v.x, v.y, modifiers,
                                    dragsource));
                        }
                        dragsource = null;
                        repaint();
                    }
                    break;
                case 3001: // ドラッグが出た
                    // Only a drag that came from outside, the file drag source, is cancelled when
                    // it leaves the window; an internal drag carries on.
                    if (dragsource != null && dragsource == fds) {
                        if (droptarget != null) {
                            eventqueue.postEvent(createDropTargetEvent(dropcomp, 3001, -1, -1, modifiers,
                                    dragsource));
                        }
                        dragsource = null;
                        droptarget = null;
                        dropcomp = null;
                        repaint();
                    }
                    break;
                default:
                    break;
            }
        } else if (e instanceof ApplicationEvent) {
            switch (e.getID()) {
                case 2100: // 再描画
                    repaint();
                    break;
                case 2101: // 終了
                case 2102:
                case 2103:
                    // These events are wrapped in a timer event so that listeners run during queue
                    // dispatch, not inside process.
                    eventqueue.postEvent(//
                            new TimerEvent(0, e) {
                                public void timerInvoked(TimerEvent e) {
                                    ApplicationEvent ae = (ApplicationEvent) e.getArgument();
                                    // Listeners are asked newest first, and the first one that
                                    // consumes the event stops the rest; an unconsumed 2101 then
                                    // exits the JVM, while 2102 and 2103 only reach listeners.
                                    for (int l = aplistener.size() - 1; l >= 0; l--) {
                                        ApplicationListener al =
                                                (ApplicationListener) aplistener.get(l);
                                        al.performApplicationEvent(ae);
                                        if (ae.isConsumed()) {
                                            return;
                                        }
                                    }
                                    if (ae.getID() == 2101) {
                                        System.out.println("KWTManager.QUIT");
                                        System.exit(0);
                                    }
                                }
                            });
                    break;
                case 2104: // リサイズ
                    // The resize itself is done later in process under PAINT_LOCK.
                    doresize = true;
                    break;
            }
        } else {
            // Other events go to the focused component, or to root when nothing has focus, and
            // only while that component is enabled.
            if (f != null && f.isEnabled()) {
                e.setSource(f);
                eventqueue.postEvent(e);
            }
        }
    }

    FileDragSource fds;

    /**
     * One file drag source is kept per manager and reused, with its data replaced on each call.
     */
    FileDragSource getFileDragSource(Object o) {
        if (fds == null) {
            fds = new FileDragSource();
        }
        fds.setDragSourceData(o);
        return fds;
    }

    private void updateMouse(int x, int y) {
        // With PS4_CONTROL set, the modifiers read as zero, so this loop detects no button
        // changes.
        final int mod = PS4_CONTROL ? 0 : cons.getModifiers();
        Vector2D v = v2_1;
        KWTMatrix m = m_1.init();

        Component target = root.getComponentAt(x, y, true, v);
        // True when the hit component is modal but the point lies outside it; such hits get modal
        // event IDs, cannot capture the drag and get no enter event.
        boolean isoutofmodal = target != null && target.isModal() && !target.contains(v.x, v.y);
        cursortarget = target;

        // マウスボタン4つ分の押下状態の変化を調べる
        for (int l = 0; l < 4; l++) {
            // Masks 64, 128, 256 and 512 cover four buttons; a button changed when its bit differs
            // from the previous modifiers.
            int mask = 64 << l;
            int bmod = mod & mask;
            if (bmod != (modifiers & mask)) {
                // On a press the first pressed button captures dragcomp; the event carries that
                // button's bit plus the low six bits of mod, so mod = 64|1 gives 65.
                if (bmod != 0) {
                    downx = x;
                    downy = y;
                    dndcheck = true;
                    if (dragcomp == null) {
                        dragcomp = isoutofmodal ? null : target;
                        dragbtn = bmod;
                    }
                    if (target != null) {
                        dsoffsx = v.x;
                        dsoffsy = v.y;
                        eventqueue.postEvent(createMouseEvent(target, 501, v,
                                bmod | mod & 0x3f, isoutofmodal));
                    }
                } else {
                    // A release during a drag-and-drop drops onto the nearest accepting component
                    // under the pointer and ends the drag.
                    if (dragsource != null) {
                        Component dc =
                                (target == null || isoutofmodal) ? null : getDropComponent(target, x, y);
                        DropTarget dt = dc == null ? null : dc.getDropTarget();
                        if (dt != null) {
                            eventqueue.postEvent(createDropTargetEvent(dc, 3003, v.x,
                                    v.y, mod, dragsource));
                        }
                        dragsource = null;
                        repaint();
                    }

                    if (dragcomp != null) {
                        // The release goes to the captured component in its own coordinates, even
                        // if the pointer has left it.
                        v.set(x, y).transform(dragcomp.getInvGlobalMatrix(m.init()));
                        eventqueue.postEvent(createMouseEvent(dragcomp, 502, v, modifiers
                                & mask, false));

                        // Capture ends only when the released button is the one that captured;
                        // pressing 64, then 128, then releasing 128 keeps dragcomp, and releasing
                        // 64 clears it.
                        if ((modifiers & mask) == dragbtn) {
                            dragcomp = null;
                        }
                    }
                }
            }
        }
        if (x != oldmousex || y != oldmousey) {
            // d is the larger axis distance from the press point: down at (100,100) and now at
            // (103,106) gives 6.
            float d = Math.max(Math.abs(downx - x), Math.abs(downy - y));
            if (dragsource != null) {
                Component dc =
                        (target == null || isoutofmodal) ? null : getDropComponent(target, x, y);
                DropTarget dt = dc == null ? null : dc.getDropTarget();
                // A change of accepting target sends exit to the old one and enter to the new one;
                // staying on the same target sends 3002 to it.
                if (dt != droptarget) {
                    if (droptarget != null) {
                        eventqueue.postEvent(createDropTargetEvent(dropcomp, 3001, -1, -1, mod,
                                dragsource));
                    }
                    if (dt != null) {
                        eventqueue.postEvent(createDropTargetEvent(dc, 3000, v.x, v.y, mod,
                                dragsource));
                    }
                    droptarget = dt;
                    dropcomp = dc;
                } else {
                    if (droptarget != null) {
                        eventqueue.postEvent(createDropTargetEvent(dropcomp, 3002, v.x, v.y, mod,
                                dragsource));
                    }
                }
            } else if (dragcomp != null) {
                // 押下位置から6ピクセル以上動いたらドラッグ開始を試みる
                if (dndcheck && d >= 6) {
                    v.set(downx, downy).transform(dragcomp.getInvGlobalMatrix(m.init()));
                    DragSource ds = dragcomp.getDragSource();
                    DragSourceEvent dse =
                            new DragSourceEvent(3100, mod, (int)v.x, (int)v.y, cons
                                    .getDnDAction(mod));
                    if (ds != null && ds.acceptDrag(dse)) {
                        dragsource = ds;
                        dropcomp = null;
                        droptarget = null;
                    }
                    dndcheck = false;
                } else {
                    v.set(mousex, mousey).transform(dragcomp.getInvGlobalMatrix(m.init()));
                    // Below the threshold, or after the one attempt, motion goes to the captured
                    // component with the previous frame's modifiers.
                    eventqueue.postEvent(createMouseEvent(dragcomp, 504, v, modifiers, false));
                }
            } else {
                if (target != null) {
                    // With no press captured, motion goes to the component under the pointer.
                    eventqueue.postEvent(createMouseEvent(target, 503, v, modifiers, isoutofmodal));
                }
            }
        }
        if (dragcomp != null && dragsource != null) {
            // During a drag-and-drop, enter/exit tracking stays on the captured component instead
            // of following the pointer.
            target = dragcomp;
        }
        moveCheck(isoutofmodal ? null : target, x, y);
        // Updated only at the end so that the button loop above compared against the previous
        // frame.
        modifiers = mod;
        oldmousex = x;
        oldmousey = y;
    }

    private final KWTMatrix mcm = new KWTMatrix();
    private final Vector2D mcv = new Vector2D();

    private void moveCheck(Component toenter, float mx, float my) {
        // Exit and enter are posted only when the target changes, exit first; a disabled target
        // gets no enter and leaves entered as null.
        if (entered != toenter) {
            KWTMatrix m = mcm;
            Vector2D _v = mcv;
            if (entered != null && entered.isEnabled()) {
                _v.set(mx, my).transform(entered.getInvGlobalMatrix(m.init()));
                eventqueue.postEvent(createMouseEvent(entered, 507, _v, modifiers, false));
            }
            boolean b = toenter == null ? false : toenter.isEnabled();
            if (b) {
                _v.set(mx, my).transform(toenter.getInvGlobalMatrix(m.init()));
                eventqueue.postEvent(createMouseEvent(toenter, 506, _v, modifiers, false));
            }
            entered = b ? toenter : null;
        }
    }

    private MouseEvent createMouseEvent(Component comp, int newid, Vector2D v, int mod,
                                        boolean isoutofmodal) {
        if (isoutofmodal) {
            // Hits outside a modal component are given the matching modal ID so receivers can tell
            // them apart.
            newid = ModalMouseEvent.getModalID(newid);
        }
        // Coordinates are truncated to int.
        MouseEvent rt = new MouseEvent(newid, mod, (int)v.x, (int)v.y, 0, false, 0);
        rt.setSource(comp);
        return rt;
    }

    /**
     * Walks from `dc` up through its parents until one has a drop target that accepts a 3000
     * event, and returns null if none does. This shares `v2_1` and `m_1` with the callers, so
     * afterwards the caller's vector holds the point in the coordinates of the last component tried.
     * `dragsource` must be non-null, because `createDropTargetEvent` reads its data.
     */
    Component getDropComponent(Component dc, float x, float y) {
        Vector2D v = v2_1;
        KWTMatrix m = m_1;
        v.set(x, y).transform(dc.getInvGlobalMatrix(m.init()));
        while (dc != null && (dc.getDropTarget() == null || (!dc.getDropTarget().acceptDrop(//
                                createDropTargetEvent(dc, 3000, v.x, v.y, modifiers, dragsource))))) {
            dc = dc.getParent();
            if (dc != null) {
                v.set(x, y).transform(dc.getInvGlobalMatrix(m.init()));
            }
        }
        return dc;
    }

    DropTargetEvent createDropTargetEvent(Object comp, int id, float x, float y, int modif,
                                          DragSource src) {
        DropTargetEvent dte =
                new DropTargetEvent(id, cons.getDnDAction(modif), (int)x, (int)y, src.getDragSourceData());
        dte.setSource(comp);
        return dte;
    }

    boolean changeKeyEventFocus(Component c) {
        synchronized (forcusChangeMutex) {
            // The old component gets its focus-lost event and is marked unfocused before the new
            // one gains focus; the flags change at once while the events are queued.
            if (keyEventFocusedComponent != null) {
                // フォーカス喪失
                FocusEvent e = new FocusEvent(12289);
                e.setSource(keyEventFocusedComponent);
                eventqueue.postEvent(e);
                keyEventFocusedComponent.setFocused(false);
            }
            keyEventFocusedComponent = c;
            if (c != null) {
                // フォーカス取得
                FocusEvent e = new FocusEvent(12288);
                e.setSource(c);
                eventqueue.postEvent(e);
                keyEventFocusedComponent.setFocused(true);
            } else {
                // With no focused component, input methods are turned off; the method always
                // returns true.
                enableInputMethods(false);
            }
        }
        return true;
    }

    void changeDragComponent(Component c) {
        synchronized (forcusChangeMutex) {
            dragcomp = c;
        }
    }

    /**
     * マウスでドラッグ中のコンポーネントを返します。
     * 
     * @return Component
     */
    public Component getDraggingComponent() {
        return dragcomp;
    }

    /**
     * マウスがあるコンポーネントを返します。
     * 
     * @return Component
     */
    public Component getMouseTarget() {
        return entered;
    }

    /**
     * フォーカスが当たっているコンポーネントを返します。
     * 
     * @return Component
     */
    public Component getFocusedComponent() {
        return keyEventFocusedComponent;
    }

    KWTMatrix mmm = new KWTMatrix();

    /**
     * 指定した座標系のマウス座標を返します。
     * 
     * @param c Component nullの場合は絶対座標
     * @param out Vector2D マウス座標を出力するベクトル
     * @return Vector2D
     */
    public Vector2D getMousePosition(Component c, Vector2D out) {
        out.set(mousex, mousey);
        if (c == null) {
            return out;
        }
        // The last pointer position from process is mapped through c's inverse global matrix into
        // c's local coordinates.
        c.getInvGlobalMatrix(mmm.init());
        mmm.transform(out);
        return out;
    }

    /**
     * 現在のマウスやキーの押下状態などを表す修飾子を返します。
     * 
     * @return int
     */
    public int getModifires() {
        return modifiers;
    }

    /**
     * イベントキューを返します。
     * 
     * @return EventQueue
     */
    public static EventQueue getEventQueue() {
        return eventqueue;
    }

    Object _entered = null;
    long helpcheck = 0;

    public void updateHelp() {
        // Runs at most once per 100 clock units, as helpcheck is pushed forward at the end of each
        // run.
        int t = clock.getTime();
        if (t < helpcheck) {
            return;
        }
        Object hv;
        // No help is shown while either of the first two button bits (0xc0) is held or when no
        // component is entered.
        if ((modifiers & 0xc0) != 0
                || entered == null) {
            hv = null;
        } else {
            getMousePosition(entered, v2_1);
            if (!entered.getSelfCreateHelp()) {
                hv = entered.getHelpValue(v2_1.x, v2_1.y);
            } else {
                hv = null;
            }
        }
        if (hv == null) {
            helpcomp = null;
        } else if (!hv.equals(helpval) || _entered == null || !_entered.equals(entered)) {
            helpcomp = null;
            helpshow = t + 100;
        } else {
            if (t > helpshow) {
                if (helpcomp == null) {
                    helpcomp = createHelpComponent(entered, hv, mousex, mousey);
                    repaint();
                    if (helpcomp == null) {
                        // When no help component can be built, the delay is pushed far ahead so
                        // that the same value is not retried at every check.
                        helpshow = t + 1000000;
                    }
                }
            }
        }
        _entered = entered;
        helpval = hv;
        helpcheck = t + 100;
    }

    public Component createHelpComponent(Component c, Object v, float x, float y) {
        // The component's own createHelp is tried first, then the registered factories.
        Component hc = c.createHelp(v);
        if (hc == null) {
            hc = KWTManager.createHelp(v);
            if (hc == null) {
                return null;
            }
        }
        // The x and y parameters are overwritten by the global position of the component's help
        // offset.
        Vector2D p = c.getGlobalPosition(c.getHelpOffset(v2_1));

        x = p.x;
        y = p.y;
        // Centres the help on that point and keeps its right edge on screen; p.x=700, w=200,
        // width=800 gives min(600, 600) = 600.
        x = (int) Math.min(x - hc.bnd.w * 0.5f, width - hc.bnd.w);
        if (y + hc.bnd.h > height) {
            y = height - hc.bnd.h;
        }
        // Subtracting the bounds origin places the top-left of the bounds at the computed point.
        hc.p.setPosition((int) x - hc.bnd.x, (int) y - hc.bnd.y);
        hc.updateMatrix();

        return hc;
    }

    static ArrayList helpfactories;

    public static Component createHelp(Object o) {
        if (helpfactories != null) {
            // Factories are tried newest first, and the first non-null result wins.
            for (int l = helpfactories.size() - 1; l >= 0; l--) {
                HelpFactory f = (HelpFactory) helpfactories.get(l);
                Component h = f.createHelp(o);
                if (h != null) {
                    return h;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public static void addHelpFactory(HelpFactory f) {
        if (helpfactories == null) {
            helpfactories = new ArrayList();
        }
        helpfactories.add(f);
    }

    /**
     * カーソルの位置を変更します。
     * マウスで操作中にカーソル位置を変更した場合などに使用してください。
     * 
     * @param x float
     * @param y float
     */
    public void setCursorPos(final float x, final float y) {
        // Moves the system pointer; mousex and mousey follow only at the next process.
        cons.setMousePos((int) x, (int) y);
    }

    public Vector2D getCursorPos(Vector2D v) {
        // Returns the position drawn by the last paint, not the latest reading.
        return v.set(cursorx, cursory);
    }

    /**
     * マウスカーソルの表示モードを設定します。
     * 
     * 0 : KWTのソフトウェアカーソルを描画し、システムカーソルは隠す
     * 1 : システムカーソルを表示し、ソフトウェアカーソルは描画しない
     * 
     * @param mode int
     */
    public void setCursorMode(final int mode) {
        // With PS4_CONTROL set, the request is ignored and cursormode stays as it was.
        if (PS4_CONTROL){
        }else {
        // Deferred through GLRegistry, so cursormode and the system cursor's visibility change
        // only when the procedure runs.
        GLRegistry.registerProc(new GLRunnable() {
            public void run(GLGraphics g) {
                cursormode = mode;
                cons.setCursorVisible(mode == 1);
            }
        });
        }
    }

    class EnableIM implements GLRunnable {
        boolean b;

        public void run(GLGraphics g) {
            cons.enableInputMethods(b);
        }
    }

    /**
     * One shared instance, so its field holds the most recently requested value when the procedure
     * runs.
     */
    EnableIM enableim = new EnableIM();

    public void enableInputMethods(boolean b) {
        enableim.b = b;
        GLRegistry.registerProc(enableim);
    }

    class SetCandidateLoc implements GLRunnable {
        int x, y;

        public void run(GLGraphics g) {
            cons.setCandidateLocation(x, y);
        }
    }

    /**
     * Shared like enableim; the latest x and y set are the ones applied when the procedure runs.
     */
    SetCandidateLoc setcandidate = new SetCandidateLoc();

    public void setCandidateLocation(int x, int y) {
        setcandidate.x = x;
        setcandidate.y = y;
        GLRegistry.registerProc(setcandidate);
    }


    protected void resized(ApplicationEvent e) {
    }

    public static boolean PS4_CONTROL = false;
    public static boolean GA2_CONTROL = false;
    public static boolean isPS4Control(){
        // True only with PS4_CONTROL on and GA2_CONTROL off.
        if((PS4_CONTROL ==true) && (GA2_CONTROL == false)){
            return true;
        }
        return false;
    }

    public Component getCursorTarget() {
        return cursortarget;
    }

    public boolean hasModal() {
        if (cursortarget != null) {
            // Walks from the pointer's component up through its parents; any modal ancestor
            // counts.
            for (Component c = cursortarget; c != null; c = c.getParent()) {
                if (c.isModal()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
