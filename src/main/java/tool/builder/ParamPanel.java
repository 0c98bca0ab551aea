/*
 * Builds the editing panel for the current layout selection: a scrolling list of parameter rows, a
 * keyframe toolbar on top, and a side area that swaps between an envelope editor (creator class
 * name and bounds) and a form editor (name and script). setUpdatable and resetUpdatable rebuild
 * the rows from the selection's parameter descriptors, and each row writes edits back through the
 * shared LayoutingSheet.Selected, which setSelectedModel must supply before rows or toolbar
 * actions run. Frame changes travel from the KeyFrameBar through TimeLineModel into
 * MotionPanel.fnoChanged, which moves the selection to that frame and updates the toolbar. Child
 * swaps and list rebuilds run under KWTManager.PAINT_LOCK.
 */
package tool.builder;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicScrollTextArea;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.TextEvent;
import raldelin.util.Inttable;

import tool.ComponentList;
import tool.DragField;
import tool.builder.param.ParamBody;
import tool.motion.KeyFrameBar;
import tool.motion.KeyFrameMaster;

public class ParamPanel extends Container{
    KWTBuilder builder;
    KWTManager kwtmanager;
    BasicScrollPane sp;
    ComponentList list;
    /**
     * The selection whose parameters are listed; rows read their values from it.
     */
    Updatable val;
    /**
     * Motion of the selection, or null when it has none; rows only mark parameters as keyed when
     * this is non-null.
     */
    Motion motion;
    MotionPanel motionPanel;
    FormPanel formPanel;
    EnvelopePanel envpanel;
    /**
     * Shared selection model that rows, the toolbar and the envelope editor all write into.
     */
    LayoutingSheet.Selected selected;
    
    /**
     * Created inside the MotionPanel constructor, so it is only usable once motionPanel exists.
     */
    private TimeLineModel timeLineModel;
    
    public void setSelectedModel(LayoutingSheet.Selected selected){
        this.selected = selected;
    }
    
    /**
     * The constructor attaches only envpanel, so formPanel stays detached until setFormPanel is
     * called; the remove and add share the paint lock so painting never runs between them.
     */
    public void setEnvelopePanel(){
        synchronized(KWTManager.PAINT_LOCK){
            remove(formPanel);
            add(envpanel);
        }
    }
    public void setFormPanel(){
        synchronized(KWTManager.PAINT_LOCK){
            remove(envpanel);
            add(formPanel);
        }
    }

    /**
     * The cursor takes the truncated frame (12.7 becomes 12) while the model keeps the float;
     * setCurrentFno also refreshes the toolbar controls.
     */
    public void setTimeLineBarFrame(float frame){
        motionPanel.keyFrameBar.setCursor((int)frame);
        timeLineModel.setCurrentFno(frame);
    }
    
    /**
     * Keyframe toolbar. comp and motion are set by select, and while either is null most actions
     * return early. keyButton's action command switches between setlabel and dellabel as the
     * current frame is or is not a keyframe, so one button both creates and removes.
     */
    public class MotionPanel extends Container{
        KeyFrameBar keyFrameBar;
        BasicCheckbox tweencheck;
        DragField power;
        FlatButton keyButton;
        FlatButton moveButton;
        FlatButton nextButton;
        Updatable comp;
        Motion motion;
        /**
         * Clipboard for copy and paste of one keyframe: its parameters, power and tween; select
         * and deselect discard it.
         */
        Inttable clipKeyFrame;
        float clipPower;
        boolean clipTween;
        final String setlabel = "KeyFrame";
        final String dellabel = "Remove";
        final String twlabel = "tween";
        final String movelabel = "Move";
        final String nextlabel = "Next";
        TextFigure powlabel;
        /**
         * Frame the toolbar is showing; TimeLineModel keeps its own copy, and the two are kept in
         * step by fnoChanged and nextFno.
         */
        float current=0;
        
        public MotionPanel(){

            timeLineModel = new TimeLineModel();
            keyFrameBar = new KeyFrameBar(timeLineModel);
            keyFrameBar.addActionListener(new KeyFrameActionListener());
            add(keyFrameBar);
            
            tweencheck = new BasicCheckbox("TWEEN");
            add(tweencheck);
            
            powlabel = new TextFigure("POW");
            powlabel.setFont(KWTManager.getLibrary().getFont("C21wide"));
            addFigure(powlabel);
            power = new DragField(false);
            power.setFixParam(0.1f, 50, 0f, 120f);
            power.setValue(0.0f);
            power.setRect(32,6,40,18);
            power.dynamicChange(false);
            add(power);
            keyButton = new FlatButton(setlabel);
            add(keyButton);            
            moveButton = new FlatButton(movelabel);
            add(moveButton);            
            nextButton = new FlatButton(nextlabel);
            add(nextButton);
            tweencheck.addActionListener(this);
            tweencheck.setActionCommand(twlabel);
            // The power field gets no action command, so its events reach the final else branch of
            // actionPerformed.
            power.addActionListener(this);
            keyButton.addActionListener(this);
            keyButton.setActionCommand(setlabel);
            moveButton.addActionListener(this);
            moveButton.setActionCommand(movelabel);
            nextButton.addActionListener(this);
            nextButton.setActionCommand(nextlabel);
            clipKeyFrame=null;
        }
        /**
         * Positions hang off half the width; with bnd.w = 800, hwidth is 400, the bar spans 4 to
         * 531, tweencheck starts at 533, the POW label at 603, power at 643, keyButton at 703,
         * moveButton at 785 and nextButton at 852.
         */
        public void updateLayout(){
            float hwidth = bnd.w/2;
            keyFrameBar.setRect(4,4,hwidth+127,18);
            
            tweencheck.setRect(hwidth+40+93,4,70,18);
            powlabel.setRect(hwidth+40+123+40,10,30,18);
            power.setRect(hwidth+40+123+80,4,50,18);
            keyButton.setRect(hwidth+40+123+140,4,75,18);
            moveButton.setRect(hwidth+40+123+222,4,60,18);
            nextButton.setRect(hwidth+40+123+289,4,60,18);
        }

        boolean iskeyframe(float fno){
            if(comp==null || motion==null)return false;
            return motion.existFrame(fno);
        }


        /**
         * On a keyframe the selection moves to that keyframe, the button turns into Remove and
         * tween and power are enabled with the motion's values; otherwise the selection moves to a
         * plain frame, the button reads KeyFrame and both controls are disabled.
         */
        public void fnoChanged(float fno){
            current=fno;
            if(iskeyframe(fno)){
                selected.setKeyFrame(fno);
                keyButton.setText(dellabel);
                keyButton.setActionCommand(dellabel);
                tweencheck.setEnabled(true);
                tweencheck.setSelected(motion.getTween());
                power.setValue(motion.getPower());
                power.setEnabled(true);
            }else{
                selected.setFrame(fno);
                keyButton.setText(setlabel);
                keyButton.setActionCommand(setlabel);
                tweencheck.setSelected(false);
                tweencheck.setEnabled(false);
                power.setEnabled(false);
            }
        }

        /**
         * motion.nextFrame returns a negative number when there is no later frame; then -1 is
         * returned and nothing changes. Otherwise it repeats the keyframe branch of fnoChanged and
         * also moves the bar cursor.
         */
        public float nextFno(){
            if(comp==null || motion==null)return -1;
            float fno = motion.nextFrame(current);
            if(0f<=fno){
                current = fno;
                keyFrameBar.setCursor((int)fno);
                selected.setKeyFrame(fno);
                keyButton.setText(dellabel);
                keyButton.setActionCommand(dellabel);
                tweencheck.setEnabled(true);
                tweencheck.setSelected(motion.getTween());
                power.setValue(motion.getPower());
                power.setEnabled(true);
                return fno;
            }
            return -1;
        }
        
        /**
         * fnoChanged runs after the keyframe is set, so the button flips to Remove; updateScale
         * then pushes the new key times to the bar.
         */
        public void createKeyFrame(float fno){
            if(comp==null ||motion==null)return;
            selected.setKeyFrame(fno);
            fnoChanged(fno);
            updateScale();
        }
        
        public void deleteKeyFrame(float fno){
            if(comp==null || motion==null)return;
            // With fewer than two frames the removal is refused, so the last keyframe can never be
            // deleted.
            if(motion.getFrameCount()<2)return;
            selected.removeKeyFrame(fno);
            fnoChanged(fno);
            updateScale();
        }
        
        /**
         * Copies only from an existing keyframe; motion.setFrame positions the motion before its
         * params, power and tween are read.
         */
        void copyKeyFrame(float fno){
            if(comp==null || motion==null)return;
            if(!motion.existFrame(fno))return;
            motion.setFrame(fno);
            clipKeyFrame=motion.getParams();
            clipPower = motion.getPower();
            clipTween = motion.getTween();
        }


        void pasteKeyFrame(float fno){
            if(comp==null || motion==null)return;
            if(clipKeyFrame==null)return;
            motion.setFrame(fno);
            
            // keys fills pid with the clipboard's parameter ids and returns how many, which bounds
            // the loop that writes each value into the motion at fno.
            int[] pid = new int[clipKeyFrame.size()];
            int pc = clipKeyFrame.keys(pid);
            
            for(int i=0; i<pc; i++){
                motion.setParam(pid[i], clipKeyFrame.get(pid[i]));
            }
            
            motion.setPower(clipPower);
            motion.setTween(clipTween);
            fnoChanged(fno);
            updateScale();
        }

        boolean clipExist(){
            if(clipKeyFrame!=null)return true;
            return false;
        }
        /**
         * For a ContainerChild the motion is re-read from its entry before refreshing; other
         * selections keep the cached motion.
         */
        public void updateScaleDeep(){
            if(comp!=null){
                if(comp instanceof ContainerChild){
                    motion = ((ContainerChild)comp).getEntry().motion;
                }
            }
            updateScale();

        }
        
        /**
         * Hands the key time table to the model so hasKey can mark keyframes on the bar.
         */
        public void updateScale(){
            if(comp==null || motion==null){
                return;
            }
            float[] keytable= motion.getKeyFrameTimeTable();
            timeLineModel.setKeyFrames(keytable);
            timeLineModel.setFno(current);
        }
        
        public void select(Updatable v, Motion m){
            // Selecting the same object again does nothing, keeping the frame and clipboard.
            if(comp==v)return;
            comp = v;
            motion = m;
            // clean resets the model's frame to 0, but current is kept, so a new selection opens
            // at the frame the toolbar was already on.
            timeLineModel.clean();
            if(comp==null)return;
            fnoChanged(current);
            updateScale();
            clipKeyFrame = null;
        }
        public void deselect(){
            comp=null;
            motion=null;
            timeLineModel.clean();
            clipKeyFrame = null;
        }
        /**
         * Unlike deselect, this also returns to frame 0 and resets the button to KeyFrame.
         */
        public void clear(){
            deselect();
            current=0;
            keyButton.setText(setlabel);
            keyButton.setActionCommand(setlabel);
            clipKeyFrame = null;
        }

        public void actionPerformed(ActionEvent e){
            String cmd = e.getActionCommand();
            // Create and remove act on the model's current frame, not on this panel's current
            // field.
            if(setlabel.equals(cmd)){
                createKeyFrame(timeLineModel.getCurrentFno());
            }else if(dellabel.equals(cmd)){
                deleteKeyFrame(timeLineModel.getCurrentFno());
            }else if(twlabel.equals(cmd)){
                selected.setTween(tweencheck.isSelected());
            }else if(movelabel.equals(cmd)){
                showMotionMovePanel();
            }else if(nextlabel.equals(cmd)){
                timeLineModel.setNextFno();
            }else{
                selected.setPower(power.getValue());
            }
            e.consume();
        }
        
        /**
         * Opens the builder's shared move panel only while it is hidden, passing a start and end
         * frame ordered so start is not after end, then shows it through the builder's manager.
         */
        private void showMotionMovePanel(){
            if(!builder.root.motionMovePanel.isVisible()){
                int sf = 0;
                int ef = 10;
                int nowf = keyFrameBar.getFrame();

                if(sf==0 && ef==0){
                    builder.root.motionMovePanel.setStartFrame(nowf);
                    builder.root.motionMovePanel.setEndFrame(nowf);
                }else if(sf>ef){
                    builder.root.motionMovePanel.setStartFrame(ef);
                    builder.root.motionMovePanel.setEndFrame(sf);
                }else{
                    builder.root.motionMovePanel.setStartFrame(sf);
                    builder.root.motionMovePanel.setEndFrame(ef);
                }
                builder.root.motionMovePanel.setVisible(true);
                builder.root.motionMovePanel.show(builder.kwtmanager);
            }
        }
    }

    /**
     * Edits the selected component's creator class name and bounds; bounds are pushed to the
     * selection only when a drag field reports "released", and the class name on the text field's
     * action.
     */
    public class EnvelopePanel extends Container{
        ContainerData cd;
        Component comp;

        BasicTextField envclass;
        DragField bndx,bndy,bndw,bndh;

        EnvelopePanel(){
            TextFigure tf = new TextFigure("ENVCLASS:");
            tf.setAlignment(3);
            tf.setRect(10,12,60,14);
            addFigure(tf);

            envclass = new BasicTextField();
            envclass.setRect(70,12,70,14);
            add(envclass);

            tf = new TextFigure("BOUNDS:");
            tf.setAlignment(3);
            tf.setRect(10,32,60,14);
            addFigure(tf);

            tf = new TextFigure("X");
            tf.setAlignment(3);
            tf.setRect(70,32,60,14);
            addFigure(tf);
            // X and Y accept -1000 to 1000, W and H 1 to 3000.
            bndx = createDragField(80,32,52,14,-1000,1000);

            tf = new TextFigure("Y");
            tf.setAlignment(3);
            tf.setRect(144,32,60,14);
            addFigure(tf);
            bndy = createDragField(154,32,52,14,-1000,1000);

            tf = new TextFigure("W");
            tf.setAlignment(3);
            tf.setRect(70,48,60,14);
            addFigure(tf);
            bndw = createDragField(80,48,52,14, 1,3000);

            tf = new TextFigure("H");
            tf.setAlignment(3);
            tf.setRect(144,48,60,14);
            addFigure(tf);
            bndh = createDragField(154,48,52,14, 1,3000);

            bndx.addActionListener(this);
            bndy.addActionListener(this);
            bndw.addActionListener(this);
            bndh.addActionListener(this);
            envclass.addActionListener(this);
        }

        /**
         * A missing creator info or class name shows an empty field; comp is kept so a typed class
         * name can be written back later.
         */
        public void select(Component c, Rect2D b){
            comp = c;
            Component.CreatorInfo ci = c.getCreatorInfo();
            if(ci!=null && ci.getClassName()!=null){
                envclass.setText(ci.getClassName());
            }else{
                envclass.setText("");
            }
            bndx.setValue(b.x);
            bndy.setValue(b.y);
            bndw.setValue(b.w);
            bndh.setValue(b.h);
        }

        /**
         * The field is added to this panel here, so callers only keep the returned reference.
         */
        DragField createDragField(float x, float y, float w, float h, int min, int max){
            DragField f = new DragField(true);
            f.setFixParam(0.5f,1,min, max);
            f.setRect(x,y,w,h);
            add(f);
            return f;
        }

        public void actionPerformed(ActionEvent e){
            Object s = e.getSource();
            // Any one bounds field rebuilds the whole rectangle from the current values of all
            // four.
            if(s==bndx||s==bndy||s==bndw||s==bndh){
                if("released".equals(e.getActionCommand())){
                    selected.setBoundsRect(new Rect2D(bndx.getValue(),
                                                      bndy.getValue(),
                                                      bndw.getValue(),
                                                      bndh.getValue()));
                }
            }else if(s==envclass){
                // The typed class name is written straight into the component's creator info,
                // when it has one.
                Component.CreatorInfo ci = comp.getCreatorInfo();
                if(ci!=null)
                    ci.setClassName(envclass.getText());
            }
        }
    }

    /**
     * Edits the selected child's name and, for containers, its form script; changes are written on
     * every text change. Fields start disabled until select is called.
     */
    public class FormPanel extends Container{
        ContainerChild comp;
        BasicTextField fname;
        BasicScrollTextArea scriptArea;
        
        public FormPanel(){
            TextFigure tname = new TextFigure("NAME:");
            tname.setRect(10,12,60,14);

            TextFigure tscript = new TextFigure("SCRIPT:");
            tscript.setRect(10,36,60,14);
            
            fname = new BasicTextField();
            fname.setRect(70,12,70,14);

            scriptArea = new BasicScrollTextArea(true,true);
            scriptArea.setRect(70,36,140,112);
            
            addFigure(tname);
            addFigure(tscript);
            add(fname);
            add(scriptArea);
            
            fname.addTextListener(this);
            scriptArea.addTextListener(this);
            fname.addActionListener(this);
            scriptArea.addActionListener(this);
            
            setAllEnabled(false);
        }

        /**
         * Name edits go to the child's entry when it has one. For a Container with no script yet,
         * a script is seeded first: empty text becomes "ECHO required", selected so the next
         * typing replaces it. A script-area change then stores the current text.
         */
        public void textValueChanged(TextEvent e){
            if(e.getSource()==fname){
                if(comp.getEntry()!=null)
                    comp.getEntry().setName(fname.getText());
            }else if(comp instanceof Container){
                if(((Container)comp).getFormScript()==null){
                    String scriptStr = scriptArea.getText();
                    if(scriptStr.length()==0){
                        scriptStr = "ECHO required";
                        scriptArea.setText(scriptStr);
                        scriptArea.selectAll();
                    }
                    ((Container)comp).setFormScript(scriptStr);
                }
                if(e.getSource()==scriptArea){
                    ((Container)comp).setFormScript(scriptArea.getText());
                }
            }
            e.consume();
        }
        /**
         * Action events are only consumed; saving happens in textValueChanged.
         */
        public void actionPerformed(ActionEvent e){
            e.getSource();
            e.consume();
        }
        void clean(){
            fname.setText("");
            scriptArea.setText("");
        }
        void getValues(){
            if(comp.getEntry()!=null)
                fname.setText(comp.getEntry().getName());
            if(comp instanceof Container){
                scriptArea.setText(((Container)comp).getFormScript());
            }
        }
        private void setAllEnabled(boolean enable){
            fname.setEnabled(enable);
            scriptArea.setEditable(enable);
        }
        /**
         * Fields are cleared first, so a null comp leaves them blank; values are loaded and
         * enabled only for a non-null comp.
         */
        public void updated(){
            clean();
            if(comp!=null){
                getValues();
                setAllEnabled(true);
            }
        }
        public void select(ContainerChild c){
            comp = c;
            updated();
            // Figure children have no script, so the script area is hidden for them.
            if(c instanceof raldelin.kwt.Figure){
                scriptArea.setVisible(false);
            }else{
                scriptArea.setVisible(true);
            }
        }
        /**
         * Keeps the given child but blanks and disables the fields.
         */
        public void deselect(ContainerChild c){
            comp = c;
            clean();
            setAllEnabled(false);
        }
        public void clear(ContainerChild c){
            deselect(c);
        }
    }
    
    /**
     * Rows are 28 high with no margin; the form editor is created here but stays detached until
     * setFormPanel.
     */
    public ParamPanel(KWTBuilder b){
        builder=b;
        list = new ComponentList();
        list.setCellHeight(28);
        list.setCellMargin(0);
        sp = new BasicScrollPane(true, false);
        sp.setBackFill(CosmicStyle.gray2fill);
        sp.setContent(list);
        add(sp);

        motionPanel = new MotionPanel();
        add(motionPanel);

        formPanel = new FormPanel();
        envpanel= new EnvelopePanel();
        add(envpanel);
    }

    public void updateLayout(){
        // The scroll pane sits 157 above the bottom edge; the form and envelope editors share one
        // rectangle because only one is attached at a time.
        sp.setRect(226, bnd.h-157, 670,152);
        motionPanel.setRect(0,4,bnd.w,28);
        formPanel.setRect(0,36,220,190);
        envpanel.setRect(0,36,220,190);
    }

    /**
     * Fills the background, then draws strips behind the toolbar (y 4, height 28) and the area
     * below it, before super.paint draws the children on top.
     */
    public void paint(KWTGraphics g){
        g.setFill(0.40392157f,0.38431373f,0.32156864f,1.00f);
        g.fillRect(0,0,bnd.w,bnd.h,0);
        g.setFill(KWTBuilder.pbackfill);


        float dx = 4;
        float w = bnd.w-8;
        g.fillRect(dx,4,w,28, 4);
        g.fillRect(dx,36,w,158, 4);
        super.paint(g);
    }

    /**
     * Only the parameter list is rebuilt here; the toolbar is selected separately through
     * motionPanel.
     */
    public void setUpdatable(Updatable v, Motion m){
        val = v;
        motion= m;
        synchronized(KWTManager.PAINT_LOCK){
            updateList();
        }
    }
    
    public void resetUpdatable(){
        val = null;
        motion=null;
        motionPanel.deselect();
        synchronized(KWTManager.PAINT_LOCK){
            updateList();
        }
    }

    /**
     * Rebuilds every row from scratch. When the selection is a Container whose creator info names
     * a class, that class is instantiated by reflection with its no-arg constructor; any exception
     * leaves v as the selection itself.
     */
    void updateList(){
        Updatable v = val;
        if(val instanceof Container){
            raldelin.kwt.Component.CreatorInfo ci = ((raldelin.kwt.Component)val).getCreatorInfo();
            if(ci!=null && ci.getClassName()!=null){
                try{
                    v = (Updatable)Class.forName(ci.getClassName()).newInstance();
                }catch(Exception e){
                }
            }
        }
        // getParamDescList fills the 30-slot array and returns the count; one row is added per
        // descriptor, sized to its body's height.
        raldelin.kwt.ParamDesc[] d = new raldelin.kwt.ParamDesc[30];
        int c = v==null?0:(val.getParamDescList(d));
        list.clear();
        for(int l=0;l<c;l++){
            ParamC pc = new ParamC();
            pc.setDesc(d[l]);
            list.addList(pc,pc.body.getHeight());
        }
        list.revalidate();
    }

    /**
     * Refreshes the existing rows in place without rebuilding; the descriptor count decides how
     * many leading rows are updated, and non-ParamC entries are skipped.
     */
    void updateParams(){
        raldelin.kwt.ParamDesc[] d = new raldelin.kwt.ParamDesc[30];
        int c = val==null?0:(val.getParamDescList(d));
        for(int l=0;l<c;l++){
            Component pc = list.componentAt(l);
            if(pc!=null && pc instanceof ParamC)
                ((ParamC)pc).update();
        }
    }

    /**
     * One parameter row: a name, a key toggle marking the parameter as keyed in the motion, and a
     * body editor chosen by ParamBody from the descriptor. Columns are name 8 to 120, key 126 to
     * 140 and body 150 to 654, which the dividers at 120 and 148 in paint separate.
     */
    public class ParamC extends Container{
        ParamDesc desc;
        ToggleButton key;
        TextFigure name;
        Fill dgray = new Fill(20, 20, 20, 255);
        ParamBody body;
        
        ParamC(){
            // The name is a figure this row paints itself in paint, not a child.
            name = new TextFigure("UNCO");
            name.setAlignment(3);
            key = new ToggleButton("");
            add(key);
            key.addActionListener(this);
        }

        public void setDesc(ParamDesc d){
            desc = d;
	    name.setText(d.getName());
            // The previous body is removed before a new one is created, so calling setDesc again
            // replaces the editor.
            if(body!=null)remove(body.getEntry());
            body = ParamBody.createParamBody(this, d);
            body.setParam(val);
            // Static parameters cannot be keyed, so their toggle is off and disabled; others are
            // on when a motion exists and the selection already holds the parameter.
            if(d.isStatic()){
                key.setSelected(false);
                key.setEnabled(false);
            }else{
                if(motion!=null && selected.existParam(d.getParamID())){
                    key.setSelected(true);
                }else{
                    key.setSelected(false);
                }
                key.setEnabled(true);
            }
            int h = body.getHeight();
            setRect(0,0,680,h);
            name.setRect(8,0,112,h);
            body.setRect(150,0,504,h);
            // The 14-pixel toggle is centred vertically; with h = 28 it sits at y 7.
            key.setRect(126,(h-14)/2,14,14);
            add(body);
        }
        public void update(){
            body.setParam(val);
            body.repaint();
            if(desc.isStatic()){
                key.setSelected(false);
                key.setEnabled(false);
            }else{
                // Unlike setDesc, the toggle is on only while the selection is on a keyframe and
                // the motion itself holds the parameter.
                if(selected.onKeyFrame() && motion!=null 
                   && motion.existParam(desc.getParamID())){
                    key.setSelected(true);
                }else{
                    key.setSelected(false);
                }
                key.setEnabled(true);
            }
            repaint();
        }

        public void actionPerformed(ActionEvent e){
            if(e.getSource()==key){
                // Turning the toggle on writes the body's current value into the selection;
                // turning it off removes the parameter.
                if(key.isSelected()){
                    updateParam();
                }else{
                    selected.removeParam(desc.getParamID());
                }                    
            }
            e.consume();
        }
        public void paint(KWTGraphics g){
            name.paint(g);
            g.setFill(dgray);
            g.fillRect(0,bnd.h,bnd.w,1,0);
            g.fillRect(120,0,1,bnd.h,0);
            g.fillRect(148,0,1,bnd.h,0);
            super.paint(g);
        }
        public void updateParam(){
            // The canvas is repainted only when the body reports that the parameter changed.
            if(body.updateParam(selected)){
                builder.repaintCanvas();
            }
        }
        public void updateParam(boolean updateMotion){
            if(body.updateParam(selected,updateMotion)){
                builder.repaintCanvas();
            }
        }
        public Updatable getUpdatable(){
            return (Updatable)selected.getSelected();
        }
        public LayoutingSheet.Selected getSelected(){
            return selected;
        }
        public KWTBuilder getKWTBuilder(){
            return builder;
        }
    }
    
    
    /**
     * Supplies the current frame and key times to the KeyFrameBar. setFno only stores a frame,
     * while setCurrentFno also refreshes the toolbar; negative frames are ignored by both.
     */
    private class TimeLineModel implements KeyFrameMaster{
        float[] empty = new float[0];
        float[] keyFrames = empty;
        float current=0;
        
        void setKeyFrames(float[] keyFrames){
            this.keyFrames=keyFrames;
        }
        
        float getCurrentFno(){
            return current;
        }
        
        public void setFno(float fno){
            if(fno>=0){
                current = fno;
            }
        }

        private void setCurrentFno(float fno){
            if(fno>=0){
                current = fno;
            }
            // Runs even for a negative frame, refreshing the toolbar at the unchanged frame.
            motionPanel.fnoChanged(current);
        }

        private void setNextFno(){
            // nextFno already moves the cursor and controls; a result of -1 leaves the frame
            // unchanged.
            float nf = motionPanel.nextFno();
            if(0f<=nf){
                current = nf;
            }
        }
        
        void clean(){
            current=0;
            keyFrames = empty;
        }
        
        /**
         * The int is promoted to float, so only whole-number key times match; with keys {0, 2.5,
         * 10}, hasKey(10) is true and hasKey(2) false.
         */
        public boolean hasKey(int time){

            for(int i=0;i<keyFrames.length;i++){
                if(time==keyFrames[i]) return true;
            }
            
            return false;
        }
        
    }

    /**
     * Bar clicks go through setCurrentFno so the toolbar follows the bar.
     */
    private class KeyFrameActionListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            timeLineModel.setCurrentFno(((KeyFrameBar)e.getSource()).getFrame());
        }
    }

}
