/*
 * Edits beat tags and loop points for one audio file. open loads the file through VorbisTool and
 * builds a SoundSource and a Sound for playback. It then decodes a KDJInfo from the first comment
 * entry that starts with "kdj=", and saveData encodes the info back into that entry and writes the
 * file. Canvas draws the waveform with the cursor, the loop brackets and each tag's beat grid, and
 * turns clicks and drags into cursor moves or tag moves. TagPanel rows and KDJParamPanel edit the
 * same info object. The inner classes read the outer fields info, ss, curs and wavescale directly,
 * and tag changes run under KWTManager.PAINT_LOCK.
 */
package tool.kdj;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KeyStroke;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuItem;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicMenuBar;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.tool.VorbisTool;

import tool.ComponentList;
import tool.KWTApp;

public class KDJTrackMarker extends KWTApp {
    VorbisTool vt;
    SoundSource ss;
    Sound snd;
    KDJInfo info;
    /**
     * Index of the comment entry that holds the "kdj=" data, or -1 when the file had none.
     * saveData uses it to choose between overwriting that entry and appending a new one.
     */
    int infoidx = -1;
    
    /**
     * Replaced by the first program argument in arguments, opened at the end of init, and used
     * again by saveData as the path to write.
     */
    String filename = "newfile.ogg";

    BasicMenuBar menubar;

    Menu filemenu;
    
    BasicScrollPane canvaspane;
    Canvas canvas;
    InfoPanel infop;
    KDJParamPanel paramp;
    BasicScrollPane taglistpane;
    ComponentList taglist;
    
    /**
     * Width multiplier of the canvas relative to the window width. zoom doubles or halves it and
     * keeps it between 1 and 64.
     */
    float wavescale = 1.0f;

    /**
     * Cursor position as a sample index from WaveMonitor.getCurs. It is the playback start for
     * space and the position of a tag added with enter.
     */
    int curs;
    
    @Override
    public void init(){
        canvaspane = new BasicScrollPane(
            false, true
        );
        canvas = new Canvas();
        canvaspane.setContent(canvas);
        add(canvaspane);
        canvaspane.setBuffered(true);
        
        infop = new InfoPanel();
        add(infop);
        
        paramp = new KDJParamPanel();
        add(paramp);
        
        taglistpane = new BasicScrollPane(true, false);
        add(taglistpane);
        taglist = new ComponentList();
        taglist.setCellHeight(24);
        taglistpane.setContent(taglist);
        
        
        TextFigure f;
        
        // Column headers sit just above taglistpane (y 388), at roughly the x offsets of each
        // TagPanel's pos, bpm and beat fields.
        f = new TextFigure("TAG POSITION");
        f.setRect(40, 374, 64, 16);
        addFigure(f);
        
        f = new TextFigure("BPM");
        f.setRect(160, 374, 64, 16);
        addFigure(f);
        
        f = new TextFigure("BEAT");
        f.setRect(228, 374, 64, 16);
        addFigure(f);
        
        
        menubar = new BasicMenuBar();
        // Sized from the fixed getWidth for now; updateLayout later stretches it to the real
        // bounds.
        menubar.setRect(0, 0, getWidth(), 16);
        
        filemenu = new Menu("FILE");
        // 79 = 'O', 83 = 'S'
        filemenu.addItem(new MenuItem(
            "OPEN", KeyStroke.getCommandKeyStroke(79)
        ));
        filemenu.addSeparator();
        filemenu.addItem(new MenuItem(
            "SAVE", KeyStroke.getCommandKeyStroke(83, 2)
        ));
        filemenu.addSeparator();
        // Menu picks arrive in actionPerformed, which passes them to processFileMenu to be told
        // apart by label.
        filemenu.addActionListener(this);
        
        menubar.addItem(filemenu);
        add(menubar);
        // Lets the menu bar see key events, so the command keystrokes of its items can fire.
        addKeyListener(menubar);

        // open comes last because it writes into canvas.monitor, paramp and taglist, which must
        // already exist.
        setRect(0, 0, 800, 600);
        open(filename);
    }
    
    /**
     * Replaces the decoder, sound and tag data with those of the given file. A file that can't be
     * opened or read throws, so the tool stops instead of running with fields left null or
     * half-set.
     */
    void open(String file){
        try {
            filename = file;
            
            // A new VorbisTool is made for each open, so no decoder state from an earlier file
            // remains.
            vt = new VorbisTool();
            System.out.println("open...");
            vt.open(new File(file));
            System.out.println("ok!! "+vt.getCommentVendor());
            
            ss = vt.toSoundSource();
            ss.initContext();
            snd = ss.createSound();
            
            info = new KDJInfo();
            // The loop end defaults to the whole sound; info.decode below may overwrite it when
            // the file carries tag data.
            info.loopend = ss.getPCMLength();
            int num = vt.getCommentNum();
            // Only the first "kdj=" entry is used. Its index is kept so saving replaces that entry
            // instead of adding a duplicate.
            for(int i = 0 ; i < num ; i++){
                String s = new String(vt.getCommentAt(i));
                if(s.startsWith("kdj=")){
                    infoidx = i;
                    info.decode(s.substring(4));
                    break;
                }
            }
            
            // Resets the monitor's sample range to the whole new sound before the panels refresh
            // from info.
            canvas.monitor.setSoundSource(ss);
            paramp.updateData();
            updateTagList();
        } catch(Exception e){
            throw new RuntimeException("can't open " + file, e);
        }
    }
    
    @Override
    protected boolean arguments(String[] args){
        // Only the first argument is read, as the file to open.
        filename = args[0]; return true;
    }
    
    @Override
    public String getTitle(){
        return "KDJ TrackMarker";
    }
    
    @Override
    public boolean isResizable(){return true;}
    
    @Override
    protected int getWidth(){
        return 800;
    }

    @Override
    protected int getHeight(){
        return 600;
    }
    
    @Override
    protected Container createRoot(){
        return this;
    }

    @Override
    protected void startProc(){
        getKWTManager().setBufferClearColor(0.22f, 0.22f, 0.22f, 1.0f);
    }

    @Override
    public void updateLayout(){
        // The canvas is wavescale times the window width while the pane keeps the window width, so
        // zooming becomes horizontal scrolling. For example, an 800-pixel window at scale 4 gives
        // a 3200-pixel canvas.
        canvas.setRect(0, 0, bnd.w * wavescale, 300);
        canvaspane.setRect(0, 40, bnd.w, 300);
        infop.setRect(bnd.w - 600, 16, 600, 20);
        paramp.setRect(8, 348, bnd.w - 16, 20);
        // The tag list fills the space from y 388 down to 8 pixels above the bottom edge.
        taglistpane.setRect(8, 388, 500, bnd.h - 396);
        menubar.setRect(0, 0, bnd.w, 16);
    }
    
    /**
     * Throws away every row and builds one fresh TagPanel per tag in the current list order. The
     * new rows take their field text from the tags.
     */
    void updateTagList(){
        ArrayList tags = info.tags;
        taglist.clear();
        for(int i = 0 ; i < tags.size() ; i++){
            KDJInfo.Tag t = (KDJInfo.Tag)tags.get(i);
            TagPanel p = new TagPanel(this, t);
            taglist.addList(p);
        }
        taglist.revalidate();
        repaint();
    }
    
    /**
     * Keeps the existing rows instead of rebuilding them. Each row's position field is refreshed
     * first, so a tag moved by dragging shows its new value. Tags and panels are then sorted by
     * the same ordering, because TagPanel.compareTo delegates to the tag, which keeps row i
     * matched to tag i.
     */
    void sortTagList(){
        ArrayList tags = info.tags;
        ArrayList panels = new ArrayList();
        for(int i = 0 ; i < taglist.getComponentCount() ; i++){
            TagPanel tp = (TagPanel)taglist.componentAt(i);
            tp.pos.setText(Integer.toString(tp.tag.pos));
            panels.add(tp);
        }
        taglist.clear();
        Collections.sort(tags);
        Collections.sort(panels);
        for(int i = 0 ; i < panels.size(); i++)
            taglist.addList((Component)panels.get(i));
        repaint();
    }
    
    /**
     * New tags start at 120 BPM with beat 16. Sorting right away keeps getTagIndex and the
     * next-tag grid ends in Canvas.paint correct.
     */
    void addTag(int pos){
        KDJInfo.Tag t = new KDJInfo.Tag();
        t.pos = pos;
        t.bpm = 120.0f;
        t.beat = 16;
        info.tags.add(t);
        Collections.sort(info.tags);
        updateTagList();
        canvas.repaint();
    }
    
    @Override
    protected boolean processKeyEvent(KeyEvent e){
        // 401 = key pressed
        if(e.getID() == 401) pressed(e);
        // The event still goes to the superclass after handling, so the menu keystrokes keep
        // working.
        return super.processKeyEvent(e);
    }
    
    void pressed(KeyEvent e){
        int c = e.getKeyCode();
        switch(c){
            case 81: canvas.zoom( 1); break; // Q
            case 87: canvas.zoom(-1); break; // W
            case 32: { // space: play from cursor
                snd.setParamv(1012, new int[]{curs});
                snd.play(false);
                } break;
            case 27: { // escape
                snd.stop();
                } break;
            case 10: { // enter: add a tag at cursor
                // info.tags is changed under the same lock that mouse handling and TagPanel edits
                // use.
                synchronized(KWTManager.PAINT_LOCK){
                    addTag(curs);
                }
                } break;
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e){
        Object src = e.getSource();
        if(src == filemenu) processFileMenu(e);
    }
    
    void processFileMenu(ActionEvent e){
        MenuItem item = (MenuItem)e.getArgument();
        String s = item.getLabel();
        if(s.equals("OPEN")){
            
        } else if(s.equals("SAVE")){
            saveData();
        }
    }
    
    void saveData(){
        // The "kdj=" prefix is what open searches for when the file is loaded again.
        String s = "kdj=" + info.encode();
        // With no existing entry, the comment count before appending is stored as infoidx, so
        // later saves overwrite that entry.
        if(infoidx < 0){ infoidx = vt.getCommentNum(); vt.addComment(s.getBytes()); }
        else            vt.setCommentAt(infoidx, s.getBytes());
        try {
            vt.save(filename);
            System.out.println("vt saved : " + filename);
            System.out.println("comment : ["+s+"] at"+infoidx);
        } catch(Exception e){
            // Save errors are only printed, so editing goes on with the data still in memory.
            e.printStackTrace();
        }
    }
    
    /**
     * Status strip that shows the sample under the mouse, the index of the tag that owns it and
     * the beat count within that tag, plus zoom buttons.
     */
    class InfoPanel extends Container {
        TextFigure pos;
        TextFigure tag;
        TextFigure beat;
        
        BasicButton zoomin;
        BasicButton zoomout;
        
        InfoPanel(){
            TextFigure f;
            
            f = new TextFigure("POS:");
            f.setAlignment(0);
            f.setRect(200, 2, 64, 16);
            addFigure(f);
            
            pos = new TextFigure("0");
            pos.setAlignment(0);
            pos.setRect(264, 2, 72, 16);
            addFigure(pos);
            
            f = new TextFigure("TAG:");
            f.setAlignment(0);
            f.setRect(352, 2, 64, 16);
            addFigure(f);
            
            tag = new TextFigure("-");
            tag.setAlignment(0);
            tag.setRect(416, 2, 72, 16);
            addFigure(tag);
            
            f = new TextFigure("BEAT:");
            f.setAlignment(0);
            f.setRect(500, 2, 64, 16);
            addFigure(f);
            
            beat = new TextFigure("-");
            beat.setAlignment(0);
            beat.setRect(564, 2, 72, 16);
            addFigure(beat);
            
            zoomin = new BasicButton("+");
            zoomin.setRect(64, 2, 32, 16);
            add(zoomin);
            zoomout = new BasicButton("-");
            zoomout.setRect(100, 2, 32, 16);
            add(zoomout);
            
            zoomin.addActionListener(this);
            zoomout.addActionListener(this);
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            Object src = e.getSource();
            if(src == zoomin) canvas.zoom(1);
            else if(src == zoomout) canvas.zoom(-1);
        }
        
        /**
         * Walks backward and returns the last tag whose position is strictly below x, or -1. With
         * tags at 0, 1000 and 5000, x = 3000 gives 1. x = 0 gives -1, because a tag does not own
         * its own first sample.
         */
        int getTagIndex(int x){
            ArrayList tags = info.tags;
            // tags are sorted by position; the last one before x owns it
            for(int i = tags.size() - 1 ; i >= 0 ; i--){
                KDJInfo.Tag t = (KDJInfo.Tag)tags.get(i);
                if(t.pos < x) return i;
            }
            return -1;
        }
        
        void moved(int x){
            pos.setText(
                 Integer.toString(canvas.monitor.getCurs(x))
            );
            int c = canvas.monitor.getCurs(x);
            int i = getTagIndex(c);
            if(i >= 0){
                KDJInfo.Tag t = (KDJInfo.Tag)info.tags.get(i);
                tag.setText(Integer.toString(i));
                // The beat count is measured from the owning tag's start at that tag's BPM. It is
                // shown rounded down to a quarter beat: 3.6 becomes (int)14.4 = 14, and 14 / 4 =
                // 3.5.
                double bc = ss.getBeatCount(c - t.pos, t.bpm);
                beat.setText(Float.toString((int)(bc * 4) / 4.0f));
            } else {
                tag.setText("-");
                beat.setText("-");
            }
        }
    }
    
    /**
     * Holds the WaveMonitor that fills it and paints the cursor, the loop brackets and the tags on
     * top of the waveform.
     */
    class Canvas extends Container {
        WaveMonitor monitor = new WaveMonitor();
        int dragmode;
        KDJInfo.Tag dragtag;
        
        Canvas(){
            add(monitor);
        }
        
        @Override
        public void updateLayout(){
            monitor.setRect(0, 0, bnd.w, bnd.h);
        }
        
        @Override
        public void paint(KWTGraphics g){
            super.paint(g);
            g.setFill(0xffffffff);
            g.fillRect(monitor.getX(curs), 0, 1, bnd.h, 0);
            
            float x;
            // Loop start is drawn as top and bottom corner pieces that open to the right of x.
            // Loop end, below, uses mirrored pieces that open to the left.
            x = monitor.getX(info.loopstart);
            g.setFill(0xffff00ff);
            g.fillRect(x-4, 0, 16, 6, 0);
            g.fillRect(x-4, 0, 6, 16, 0);
            g.fillRect(x-4, bnd.h-6, 16, 6, 0);
            g.fillRect(x-4, bnd.h-16, 6, 16, 0);
            
            x = monitor.getX(info.loopend);
            g.setFill(0x00ffffff);
            g.fillRect(x-14, 0, 16, 6, 0);
            g.fillRect(x-2, 0, 6, 16, 0);
            g.fillRect(x-14, bnd.h-6, 16, 6, 0);
            g.fillRect(x-2, bnd.h-16, 6, 16, 0);
            
            
            // 3042 = GL_BLEND
            g.kglSetEnable(3042, true);
            g.kglSetBlend(1);
            
            ArrayList tags = info.tags;
            for(int i = 0 ; i < tags.size() ; i++){
                int tagend;
                // Each tag's grid runs up to the next tag's position, and the last tag's grid runs
                // to the end of the sound. This depends on info.tags being sorted.
                if(i >= tags.size() - 1){
                    tagend = ss.getPCMLength();
                } else {
                    tagend = ((KDJInfo.Tag)tags.get(i+1)).pos;
                }
                drawTag( (KDJInfo.Tag)tags.get(i),
                        tagend, g
                );
            }
            
            g.kglSetEnable(3042, false);
        }
        
        /**
         * Draws an 8x8 handle at the top and a 2-pixel line at the tag, then a grid line every
         * beat length from one beat after the tag up to tagend. The position is summed as a
         * double, so rounding does not pile up over beats. For example, a tag at 1000 with a
         * 500-sample beat and tagend 2600 gets lines at 1500, 2000 and 2500.
         */
        void drawTag(KDJInfo.Tag tag, int tagend, KWTGraphics g){
            float x = monitor.getX(tag.pos);
            // The tag being dragged is drawn in a brighter fill.
            g.setFill(tag == dragtag ? 0xffffffc0 : 0x99ffdd90);
            g.fillRect(x-1, 0, 8, 8, 0);
            g.fillRect(x-1, 8, 2, bnd.h-8, 0);
            
            double d = ss.getBeatPCMLength(tag.bpm);
            double pos = tag.pos + d;
            while(pos < tagend){
                x = monitor.getX((int)pos);
                g.setFill(0x70a00870);
                g.fillRect(x, 8, 1, bnd.h-16, 0);
                pos += d;
            }
        }
        
        @Override
        protected boolean processMouseEvent(MouseEvent e){
            // Held across the whole handler so tag moves and re-sorts never run while a paint
            // walks the tag list.
            synchronized(KWTManager.PAINT_LOCK){
                switch(e.getID()){
                    case 501: // pressed
                        requestFocus();
                        checkdrag(e.getX(), e.getY());
                        // A press on a tag handle only starts the drag. Any other press falls
                        // through to the drag case with dragmode 0, which moves the cursor to the
                        // press point.
                        if(dragmode != 0){
                            repaint();
                            break;
                        }
                        // no tag hit: move the cursor like a drag
                    case 504: // dragged
                        switch(dragmode){
                            case 0:
                                curs = monitor.getCurs(e.getX());
                                infop.moved(e.getX());
                                break;
                            case 1:
                                dragtag.pos = monitor.getCurs(e.getX());
                                // Re-sorting on every drag step lets a tag pass its neighbours
                                // while list order, row order and grid ends stay consistent.
                                sortTagList();
                                break;
                        }
                        repaint();
                        break;
                    case 502: // released
                        // Clearing dragtag removes the highlight. dragmode is set again by
                        // checkdrag on the next press.
                        dragtag = null;
                        repaint();
                        break;
                    case 503: // moved
                        infop.moved(e.getX());
                        break;
                }
                return super.processMouseEvent(e);
            }
        }
        
        /**
         * Keeps the sample under the mouse at the same screen offset while zooming. Example: at
         * scale 1 with the mouse at 300 and the view at 0, dx = 300. After zooming in to scale 2
         * the view scrolls to 2 * 300 - 300 = 300, so the point now at 600 stays 300 pixels into
         * the view.
         */
        void zoom(int dir){
            synchronized(KWTManager.PAINT_LOCK){
                Vector2D v = new Vector2D();
                float x = getMousePosition(v).x;
                Rect2D r = canvas.getVisibleRect();
                float dx = x - r.x;
                x /= wavescale;
                if(dir > 0){
                    System.out.println("++");
                    wavescale = Math.min(64, wavescale * 2);
                } else {
                    System.out.println("--");
                    wavescale = Math.max(1, wavescale / 2);
                }
                // The outer class's bounds are used here, since the canvas's own bnd holds the
                // scaled width.
                canvas.setRect(0, 0, KDJTrackMarker.this.bnd.w * wavescale, 300);
                canvas.revalidate();
                // At scale 1 the canvas is no wider than the pane, so there is nothing to scroll.
                if(wavescale > 1)
                    canvas.scrollRectToVisible(x * wavescale - dx, 0, r.w, 0);
            }
        }
        
        /**
         * Hit-tests the 8x8 handles at the top edge only. When handles overlap, the first tag in
         * list order wins.
         */
        void checkdrag(int x, int y){
            dragmode = 0;
            dragtag = null;
            ArrayList tags = info.tags;
            for(int i = 0 ; i < tags.size() ; i++){
                KDJInfo.Tag tag = (KDJInfo.Tag)tags.get(i);
                float tx = monitor.getX(tag.pos);
                if(x >= tx && x < (tx+8) && y >= 0 && y < 8){
                    dragtag = tag;
                    dragmode = 1;
                    return;
                }
            }
        }
    }
    
    /**
     * Editable loop start, loop end and beat offset, written straight into info.
     */
    class KDJParamPanel extends Container {
        BasicTextField lpst;
        BasicTextField lpen;
        BasicTextField beatoffs;
        
        KDJParamPanel(){
            TextFigure f;
            
            f = new TextFigure("LOOP:");
            f.setRect(0, 0, 64, 16);
            addFigure(f);
            lpst = new BasicTextField();
            lpst.setRect(56, 0, 80, 16);
            add(lpst);
            f = new TextFigure("-");
            f.setRect(140, 0, 16, 16);
            addFigure(f);
            lpen = new BasicTextField();
            lpen.setRect(156, 0, 80, 16);
            add(lpen);
            
            f = new TextFigure("MIXIN BEATOFFSET:");
            f.setRect(260, 0, 80, 16);
            addFigure(f);
            beatoffs = new BasicTextField();
            beatoffs.setRect(380, 0, 32, 16);
            add(beatoffs);
            
            lpst.addActionListener(this);
            lpen.addActionListener(this);
            beatoffs.addActionListener(this);
        }
        
        void updateData(){
            lpst.setText(Integer.toString(info.loopstart));
            lpen.setText(Integer.toString(info.loopend));
            beatoffs.setText(Integer.toString(info.beatoffs));
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            Object src = e.getSource();
            try {
                if(src == lpst){
                    info.loopstart = Integer.parseInt(lpst.getText());
                } else if(src == lpen){
                    info.loopend = Integer.parseInt(lpen.getText());
                } else if(src == beatoffs){
                    info.beatoffs = Integer.parseInt(beatoffs.getText());
                }
            } catch(NumberFormatException ex){
                updateData();
            }
        }
    }
}
