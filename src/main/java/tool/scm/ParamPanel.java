/*
 * Edits one property value that can be any of several types. A type selector sits above an editor
 * sub-panel built for the value's kind. Each sub-panel rebuilds a new value object from its
 * widgets on every change and passes it to updateValue, which stores it in param and posts an
 * action event for this panel's listeners. register and unregister follow a generation entry's
 * view resource and queue GL jobs that load or release script models or particle models,
 * descending into nested generation parameters. menuitems is read when a generation or blade
 * editor is built, so it must be set before setValue shows one of those types.
 */
package tool.scm;

import java.util.Arrays;

import raldelin.data.BladeData;
import raldelin.data.CurveData;
import raldelin.data.KGLGenerationData;
import raldelin.data.ParticleData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.KGLModel;
import raldelin.gfx.ParticleModel;
import raldelin.io.Resource;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextInput;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TextListener;
import raldelin.util.ResourceManager;

import tool.DragField;
import tool.ELabel;
import tool.KWTApp;
import tool.ResourceField;
import tool.effect.EffectEditor;

public class ParamPanel extends Container
implements ActionListener,ItemListener{
	/**
	 * Display names for the selector, index-aligned with pclass; the extra last entry, UNKNOWN, is
	 * the index used for null values or values whose class is not in pclass.
	 */
	static String[] plabel = {
	"TEXT","NUMBER","VECTOR","BOUND","ANIMATION","GENERATION","BLADE","UNKNOWN"
	};
	/**
	 * Matched by exact class in valType, so a subclass of any of these falls through to UNKNOWN;
	 * seven entries against plabel's eight.
	 */
	static Class[] pclass = {
		String.class,Float.class,Vector3D.class,Rect3D.class,Animation.class,KGLGenerationData.class,BladeData.class
	};
	/**
	 * Its selected index always mirrors valType of the value being shown; it stays disabled while
	 * that is UNKNOWN so an unknown value cannot be overwritten by a type switch.
	 */
	ComboBox type;
	Container valpanel;
	/**
	 * Last value shown by setValue or produced by a sub-panel; getValue returns it and register in
	 * GenerationPanel casts it back.
	 */
	Object param;
	/**
	 * The editor sub-panel currently added, kept so setValue can remove it before adding the next
	 * one.
	 */
	Entry current = null;
	/**
	 * Extra part names listed after "#ROOT" in the generation and blade part combos; copied into a
	 * combo only when that panel is constructed, so later changes affect only editors built
	 * afterwards.
	 */
	Object[] menuitems = {};
	/**
	 * Target for the OPEN button; while null the button does nothing.
	 */
	EffectEditor.RootPanel eff_root;
	public ParamPanel(){
		ELabel el = new ELabel("PROPERTY TYPE:");
		el.setAlignment(3);
		el.setRect(4,0,184,24);
		this.add(el);
		type = new BasicComboBox();
		for(int l=0;l<plabel.length;l++){
			type.addItem(plabel[l]);
		}
		// Starts on UNKNOWN and disabled until setValue shows a recognised type.
		type.setSelectedIndex(plabel.length-1);
		type.setRect(148,4,124,16);
		this.add(type);
		type.setEnabled(false);
		type.addItemListener(this);
		type.addActionListener(this);
	}
	public void setEffectEditorRoot(EffectEditor.RootPanel root){
		eff_root = root;
	}
	public void setMenuItems(Object[] items){
		menuitems = items;
	}
	/**
	 * Resolves data.view to a resource and queues a GL job that registers what it holds: a
	 * KGLModel from a script's view ref, or a new ParticleModel for particle data. The jobs run
	 * later with a GLGraphics, not inside this call. Nested generation entries are registered by
	 * recursion through nextRegister, which re-enters both this monitor and PAINT_LOCK; Java locks
	 * are reentrant, so the nested calls do not block. Returns quietly on null data, an unresolved
	 * resource, or any other content type.
	 */
	public synchronized void register(KGLGenerationData data){
		if(data == null) return;
		synchronized(KWTManager.PAINT_LOCK){
			Resource r = ResourceManager.getResource(data.view);
			if(r==null) return;
			Object obj = r.getContent();
			if(obj instanceof ScriptModelData){
				final ScriptModelData s = (ScriptModelData)obj;
				// A script without a view ref is skipped entirely, including its nested
				// parameters.
				if(s.getViewRef()==null) return;
				Resource res_view = s.getViewRef();
				
				final KGLModel m = KGLModel.fromResource(res_view);
				if(m!=null){
					GLRegistry.registerProc(new GLRunnable(){
						public void run(GLGraphics g){
							m.register(g);
						}
					});
					System.out.println("ScriptData Register\t"+s.defaultview);
				}
				// Runs whether or not a model was built, so nested entries are still registered
				// when the script's own view yields no model.
				nextRegister(s);
			}else
			if(obj instanceof ParticleData){
				final ParticleData p = (ParticleData)obj;
				final ParticleModel m = new ParticleModel(p);
				GLRegistry.registerProc(new GLRunnable(){
					public void run(GLGraphics g){
						m.register(g);
					}
				});
			}
		}
	}
	@SuppressWarnings("unchecked")
	private void nextRegister(final ScriptModelData data){
		// Keys are sorted so nested registrations are queued in name order; only KGLGenerationData
		// values are followed, other parameter kinds are ignored.
		String[] s = (String[])data.params.keySet().toArray(new String[0]);
		Arrays.sort(s);
		for(int i=0;i<s.length;i++){
			Object obj = data.params.get(s[i]);
			if(obj instanceof KGLGenerationData){
				register((KGLGenerationData)obj);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void nextUnregister(final ScriptModelData data){
		// No sorting here, so nested unregistrations follow the key order of the params map.
		String[] s = (String[])data.params.keySet().toArray(new String[0]);
		for(int i=0;i<s.length;i++){
			Object obj = data.params.get(s[i]);
			if(obj instanceof KGLGenerationData){
				unregister((KGLGenerationData)obj);
			}
		}
	}

	/**
	 * Like register, this also walks the nested generation parameters.
	 */
	public void unregister(KGLGenerationData data){
		if(data == null) return;
		synchronized(KWTManager.PAINT_LOCK){
			Resource r = ResourceManager.getResource(data.view);
			if(r==null) return;
			Object obj = r.getContent();
			if(obj instanceof ScriptModelData){
				final ScriptModelData s = (ScriptModelData)obj;
				// Unlike register, the model lookup runs before the view ref is checked; the
				// nested walk below still needs a non-null view ref.
				final KGLModel m = KGLModel.fromResource(s.getViewRef());
				if(m!=null){
					GLRegistry.registerProc(new GLRunnable(){
						public void run(GLGraphics g){
							m.unregister(g);
						}
					});
					System.out.println("ScriptData UnRegister\t"+s.defaultview);
				}
				if(s.getViewRef()!=null) nextUnregister(s);
			}else if(obj instanceof ParticleData){
				final ParticleData p = (ParticleData)obj;
				final ParticleModel m = new ParticleModel(p);
				GLRegistry.registerProc(new GLRunnable(){
					public void run(GLGraphics g){
						m.unregister(g);
					}
				});
			}
		}
	}
	/**
	 * Replaces the shown editor with one for o's type and syncs the selector. For example a Float
	 * maps to index 1 and gets a FloatPanel seeded with that number. When the type is UNKNOWN no
	 * editor is added, param keeps its old value and no event is posted. Otherwise param becomes o
	 * and an action event with an empty command is posted.
	 */
	public void setValue(Object o){
		if(current!=null){
			remove(current);
			current = null;
		}
		Component c = null;
		int i = valType(o);
		type.setSelectedIndex(i);
		type.setEnabled(i<plabel.length-1);
		switch(i){
		case 0:
			c = new TextPanel((String)o);
		break;
		case 1:
			c = new FloatPanel((Float)o);
		break;
		case 2:
			c = new VectorPanel((Vector3D)o);
		break;
		case 3:
			c = new BoundPanel((Rect3D)o);
		break;
		case 4:
			c = new AnimePanel((Animation)o);
		break;
		case 5:
			c = new GenerationPanel((KGLGenerationData)o);
		break;
		case 6:
			c = new BladePanel((BladeData)o);
		break;
		}
		if(c!=null){
			// Every editor occupies the same area just below the type row.
			c.setRect(0,20,416,64);
			current = this.add(c);
			param = o;
			updateValue(o,"");
		}
	}
	/**
	 * Maps a value to its selector index by exact class. An Integer or a null both give 7, the
	 * UNKNOWN slot.
	 */
	int valType(Object o){
		if(o==null) return plabel.length-1;
		for(int l=0;l<pclass.length;l++){
			if(o.getClass().equals(pclass[l])) return l;
		}
		return plabel.length-1;
	}
	public Object getValue(){
		return param;
	}
	void updateValue(Object o){
		updateValue(o,"");
	}
	/**
	 * s becomes the action command of the posted event; only AnimePanel's GO button passes a
	 * non-empty one ("anime"). Listeners then read the new value through getValue.
	 */
	void updateValue(Object o,String s){
		param = o;
		postActionEvent(s,0);
	}
	public void paint(KWTGraphics g){
		super.paint(g);
	}
	/**
	 * A type switch discards the current value and shows a default one of the chosen type. Each
	 * case posts two events: one from setValue, then one from updateValue with a second fresh
	 * default. Choosing UNKNOWN re-shows the current param unchanged.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource() == type){
			switch(type.getSelectedIndex()){
			case 0:
				setValue("");
				updateValue("");
			break;
			case 1:
				setValue(new Float(0));
				updateValue(new Float(0));
			break;
			case 2:
				setValue(new Vector3D());
				updateValue(new Vector3D());
			break;
			case 3:
				setValue(new Rect3D());
				updateValue(new Rect3D());
			break;
			case 4:
				setValue(new Animation());
				updateValue(new Animation());
			break;
			case 5:
				setValue(new KGLGenerationData());
				updateValue(new KGLGenerationData());
			break;
			case 6:
				setValue(new BladeData());
				updateValue(new BladeData());
			break;
			default:
				setValue(param);
			break;
			}
		}
	}
	/**
	 * Posts the whole field text as a new String on every text change.
	 */
	class TextPanel extends Container
	implements TextListener{
		TextInput val;
		TextPanel(){
			this("");
		}
		TextPanel(String s){
			val = new BasicTextField(s);
			val.setRect(8,8,240,16);
			val.addTextListener(this);
			this.add(val);
		}
		public void textValueChanged(TextEvent e) {
			updateValue(val.getText());
		}
	}
	class FloatPanel extends Container
	implements ActionListener{
		FloatPanel(){
			this(new Float(0));
		}
		/**
		 * Instance field initialisers run before the constructor body, so val already exists when
		 * the constructor configures it.
		 */
		DragField val = new DragField();
		FloatPanel(Float f){
			val.setFixParam(0.005f,100,-10000,10000);
			val.setRect(8,8,128,16);
			val.setValue(f.floatValue());
			val.addActionListener(this);
			this.add(val);
		}
		/**
		 * Reads the field as a float and wraps it in a new Float each time.
		 */
		public void actionPerformed(ActionEvent e) {
			updateValue(new Float(val.getValue()));
		}
	}
	class VectorPanel extends Container
	implements ActionListener{
		DragField xval,yval,zval;
		VectorPanel(){
			this(new Vector3D());
		}
		VectorPanel(Vector3D v){
			ELabel xl = new ELabel("X");
			xl.setAlignment(3);
			xl.setRect(8,8,16,16);
			this.add(xl);
			xval = new DragField();
			xval.dynamicChange(true);
			xval.setFixParam(0.005f,100,-1000,1000);
			xval.setRect(24,8,112,16);
			xval.setValue(v.x);
			this.add(xval);
			ELabel yl = new ELabel("Y");
			yl.setAlignment(3);
			yl.setRect(8,28,16,16);
			this.add(yl);
			yval = new DragField();
			yval.dynamicChange(true);
			yval.setFixParam(0.005f,100,-1000,1000);
			yval.setRect(24,28,112,16);
			yval.setValue(v.y);
			this.add(yval);
			ELabel zl = new ELabel("Z");
			zl.setAlignment(3);
			zl.setRect(8,48,16,16);
			this.add(zl);
			zval = new DragField();
			zval.dynamicChange(true);
			zval.setFixParam(0.005f,100,-1000,1000);
			zval.setRect(24,48,112,16);
			zval.setValue(v.z);
			this.add(zval);
			xval.addActionListener(this);
			yval.addActionListener(this);
			zval.addActionListener(this);
		}
		/**
		 * Whichever axis changed, a new Vector3D is built from all three fields, so the edited
		 * value is never mutated in place.
		 */
		public void actionPerformed(ActionEvent e) {
			updateValue(new Vector3D(xval.getValue(),yval.getValue(),zval.getValue()));
		}
	}
	class BoundPanel extends Container
	implements ActionListener{
		DragField xval,yval,zval,rval,sval,tval;
		BoundPanel(){
			this(new Rect3D());
		}
		BoundPanel(Rect3D r){
			ELabel xl = new ELabel("X");
			xl.setAlignment(3);
			xl.setRect(8,8,16,16);
			this.add(xl);
			xval = new DragField();
			xval.dynamicChange(true);
			xval.setFixParam(0.005f,100,-1000,1000);
			xval.setRect(24,8,96,16);
			xval.setValue(r.x);
			this.add(xval);
			ELabel yl = new ELabel("Y");
			yl.setAlignment(3);
			yl.setRect(8,28,16,16);
			this.add(yl);
			yval = new DragField();
			yval.dynamicChange(true);
			yval.setFixParam(0.005f,100,-1000,1000);
			yval.setRect(24,28,96,16);
			yval.setValue(r.y);
			this.add(yval);
			ELabel zl = new ELabel("Z");
			zl.setAlignment(3);
			zl.setRect(8,48,16,16);
			this.add(zl);
			zval = new DragField();
			zval.dynamicChange(true);
			zval.setFixParam(0.005f,100,-1000,1000);
			zval.setRect(24,48,96,16);
			zval.setValue(r.z);
			this.add(zval);
			
			ELabel rl = new ELabel("R");
			rl.setAlignment(3);
			rl.setRect(128,8,16,16);
			this.add(rl);
			rval = new DragField();
			rval.dynamicChange(true);
			rval.setFixParam(0.005f,100,0,1000);
			rval.setRect(144,8,96,16);
			rval.setValue(r.r);
			this.add(rval);
			ELabel sl = new ELabel("S");
			sl.setAlignment(3);
			sl.setRect(128,28,16,16);
			this.add(sl);
			sval = new DragField();
			sval.dynamicChange(true);
			sval.setFixParam(0.005f,100,0,1000);
			sval.setRect(144,28,96,16);
			sval.setValue(r.s);
			this.add(sval);
			ELabel tl = new ELabel("T");
			tl.setAlignment(3);
			tl.setRect(128,48,16,16);
			this.add(tl);
			tval = new DragField();
			tval.dynamicChange(true);
			tval.setFixParam(0.005f,100,0,1000);
			tval.setRect(144,48,96,16);
			tval.setValue(r.t);
			this.add(tval);
			
			xval.addActionListener(this);
			yval.addActionListener(this);
			zval.addActionListener(this);
			rval.addActionListener(this);
			sval.addActionListener(this);
			tval.addActionListener(this);
		}
		/**
		 * Any of the six fields rebuilds a complete Rect3D in x, y, z, r, s, t order.
		 */
		public void actionPerformed(ActionEvent e) {
			updateValue(new Rect3D(xval.getValue(),yval.getValue(),zval.getValue(),rval.getValue(),sval.getValue(),tval.getValue()));
		}
	}
	class AnimePanel extends Container
	implements ActionListener{
		DragField stval,edval,spval;
		BasicCheckbox loop;
		FlatButton go;
		AnimePanel(){
			this(new Animation());
		}
		AnimePanel(Animation a){
			ELabel xl = new ELabel("ST");
			xl.setAlignment(4);
			xl.setRect(0,8,32,16);
			this.add(xl);
			stval = new DragField();
			stval.setFixParam(0.05f,10,0,1000);
			stval.setRect(32,8,64,16);
			stval.setValue(a.starttime);
			this.add(stval);
			ELabel yl = new ELabel("ED");
			yl.setAlignment(4);
			yl.setRect(0,28,32,16);
			this.add(yl);
			edval = new DragField();
			edval.setFixParam(0.05f,10,0,1000);
			edval.setRect(32,28,64,16);
			edval.setValue(a.endtime);
			this.add(edval);
			ELabel zl = new ELabel("SP");
			zl.setAlignment(4);
			zl.setRect(0,48,32,16);
			this.add(zl);
			spval = new DragField();
			spval.setFixParam(0.01f,100,-100,100);
			spval.setRect(32,48,64,16);
			spval.setValue(a.speed);
			this.add(spval);
			loop = new BasicCheckbox("LOOP");
			loop.setSelected(a.loop);
			loop.setRect(144,8,72,16);
			this.add(loop);
			go = new FlatButton("GO");
			go.setRect(144,32,72,24);
			this.add(go);
			stval.addActionListener(this);
			edval.addActionListener(this);
			spval.addActionListener(this);
			loop.addActionListener(this);
			go.addActionListener(this);
		}
		/**
		 * The loop checkbox and the GO button also land here, so each of them rebuilds the
		 * Animation from every control. A GO click is posted with command "anime" so listeners can
		 * tell it apart from an edit.
		 */
		public void actionPerformed(ActionEvent e) {
			Animation a = new Animation();
			a.set(stval.getValue(),edval.getValue(),spval.getValue(),loop.isSelected());
			updateValue(a, (e.getSource()==go)?"anime":"");
		}
	}
	class GenerationPanel extends Container
	implements ActionListener{
		ResourceField view;
		BasicComboBox parts;
		ToggleButton connect;
		FlatButton btn_open;
		DragField sval,xval,yval,zval,hval,pval,bval;
		GenerationPanel(){
			this(new KGLGenerationData());
		}
		GenerationPanel(KGLGenerationData b){
			ELabel vl = new ELabel("V");
			vl.setAlignment(3);
			vl.setRect(4,8,32,16);
			this.add(vl);
			
			// Field showing the view resource path; its text becomes KGLGenerationData.view in
			// upval.
			view = new ResourceField(KWTApp.res.getRoot(),1);
			view.setRect(16,8,200,16);
			view.setText(b.view);
			this.add(view);
			
			btn_open = new FlatButton("OPEN");
			btn_open.setRect(218, 8, 54, 16);
			btn_open.addActionListener(this);
			this.add(btn_open);
	
			parts = new BasicComboBox();
			parts.addItem("#ROOT");
			for(int l=0;l<menuitems.length;l++){
				parts.addItem(menuitems[l]);
			}
			// Combo index 0 is "#ROOT", so stored part numbers are offset by one. A stored -1
			// selects "#ROOT", a stored 0 selects the first menu item.
			parts.setSelectedIndex(b.parts+1);
			parts.setRect(16,28,80,16);
			this.add(parts);
			
			connect = new ToggleButton("C");
			connect.setSelected(b.connect);
			connect.setRect(98,28,24,16);
			this.add(connect);
			
			ELabel sl = new ELabel("SC","C21small");
			sl.setAlignment(3);
			sl.setRect(176,48,16,16);
			this.add(sl);
			sval = new DragField();
			sval.setFixParam(0.005f,100,0.01f,1000);
			sval.setRect(198,48,48,16);
			// Only sx seeds the field; upval writes the one value back to all three scale axes.
			sval.setValue(b.sx);
			sval.dynamicChange(true);
			this.add(sval);
			
			ELabel xl = new ELabel("POS","C21small");
			xl.setAlignment(3);
			xl.setRect(4,48,16,16);
			this.add(xl);
			xval = new DragField();
			xval.setFixParam(0.005f,100,-1000,1000);
			xval.setRect(32,48,48,16);
			xval.setValue(b.x);
			xval.dynamicChange(true);
			this.add(xval);
			yval = new DragField();
			
			yval.setFixParam(0.005f,100,-1000,1000);
			yval.setRect(82,48,48,16);
			yval.setValue(b.y);
			yval.dynamicChange(true);
			this.add(yval);
			zval = new DragField();
			zval.setFixParam(0.005f,100,-1000,1000);
			zval.setRect(132,48,48,16);
			zval.setValue(b.z);
			zval.dynamicChange(true);
			this.add(zval);
			ELabel hl = new ELabel("HPB","C21small");
			hl.setAlignment(3);
			hl.setRect(4,68,16,16);
			this.add(hl);
			
			// The rotation fields use the boolean DragField constructor, unlike the position
			// fields.
			hval = new DragField(true);
			hval.setFixParam(0.5f,1,-180,180);
			hval.setRect(32,68,40,16);
			hval.setValue(b.h);
			hval.dynamicChange(true);
			this.add(hval);
			pval = new DragField(true);
			pval.setFixParam(0.5f,1,-180,180);
			pval.setRect(82,68,40,16);
			pval.setValue(b.p);
			pval.dynamicChange(true);
			this.add(pval);
			bval = new DragField(true);
			bval.setFixParam(0.5f,1,-180,180);
			bval.setRect(132,68,40,16);
			bval.setValue(b.b);
			bval.dynamicChange(true);
			this.add(bval);
			
			view.addActionListener(this);
			parts.addItemListener(this);
			xval.addActionListener(this);
			yval.addActionListener(this);
			zval.addActionListener(this);
			hval.addActionListener(this);
			pval.addActionListener(this);
			bval.addActionListener(this);
			sval.addActionListener(this);
			connect.addActionListener(this);
		}
		public void itemStateChanged(ItemEvent e) {
			upval();
		}
		/**
		 * OPEN opens an external editor and does not change the value; a view change rebuilds the
		 * value and then registers its models; all other controls only rebuild the value.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == btn_open){
				if(eff_root != null){
					openWindow();
				}
			}else if(src == view){
				// upval stores the rebuilt KGLGenerationData as the value. register then looks up
				// that data's view.
				upval();
				Resource r = view.getResource();
				// An unresolved path still updates the value above but skips registration.
				if(r==null) return;
				register((KGLGenerationData)getValue());
			}else{
				upval();
			}
		}
		/**
		 * Picks the editor from the resolved resource's content type: script model or particle
		 * data. Any other type only prints a message, and a missing resource or content does
		 * nothing.
		 */
		private void openWindow(){
			Resource r = view.getResource();
			if(r==null) return;
			Object o = r.getContent();
			if(o==null) return;
			if(eff_root!=null){
				if(o instanceof ScriptModelData){
					eff_root.runScriptModelEditor(r);
				}else if(o instanceof ParticleData){
					eff_root.runParticleEditor(r);
				}else{
					System.out.println("開けない形式です");
				}
			}
		}
		/**
		 * Rebuilds a complete KGLGenerationData from every control, taking view as the field's raw
		 * text. Part numbers undo the "#ROOT" offset. For example combo index 2 stores parts 1 and
		 * "#ROOT" stores -1. The result is floored at -2, the value reached if the combo reports
		 * index -1.
		 */
		void upval(){
			KGLGenerationData b = new KGLGenerationData();
			b.view = view.getText();
			b.x = xval.getValue();
			b.y = yval.getValue();
			b.z = zval.getValue();
			float value = sval.getValue();
			b.sx = b.sy = b.sz = value;
			b.h = hval.getValue();
			b.p = pval.getValue();
			b.b = bval.getValue();
			b.parts = Math.max(-2,parts.getSelectedIndex()-1);
			b.connect = connect.isSelected();
			updateValue(b);
		}
	}
	class BladePanel extends Container
	implements ActionListener{
		/**
		 * The field b shadows the constructor's BladeData parameter b, so the widget is always
		 * reached as this.b there and in upval.
		 */
		DragField x,y,z,h,p,b,topw,toph,endw,endh,length,tcaplen,tcaph;
		BasicComboBox midtype,parts,bladetype;
		BladePanel(){
			this(new BladeData());
		}
		BladePanel(BladeData b){
			ELabel el;
			el = new ELabel("POS");
			el.setAlignment(3);
			el.setRect(2,8,16,16);
			add(el);
			x = new DragField();
			x.setFixParam(0.005f,100,-10,10);
			x.setRect(34,8,44,16);
			x.setValue(b.x);
			x.dynamicChange(true);
			add(x);
			y = new DragField();
			y.setFixParam(0.005f,100,-10,10);
			y.setRect(82,8,44,16);
			y.setValue(b.y);
			y.dynamicChange(true);
			add(y);
			z = new DragField();
			z.setFixParam(0.005f,100,-10,10);
			z.setRect(130,8,44,16);
			z.setValue(b.z);
			z.dynamicChange(true);
			add(z);
			
			el = new ELabel("HPB");
			el.setAlignment(3);
			el.setRect(2,28,16,16);
			add(el);
			h = new DragField(true);
			h.setFixParam(0.5f,1,-180,180);
			h.setRect(34,28,44,16);
			h.setValue(b.h);
			h.dynamicChange(true);
			add(h);
			p = new DragField(true);
			p.setFixParam(0.5f,1,-180,180);
			p.setRect(82,28,44,16);
			p.setValue(b.p);
			p.dynamicChange(true);
			add(p);
			this.b = new DragField(true);
			this.b.setFixParam(0.5f,1,-180,180);
			this.b.setRect(130,28,44,16);
			this.b.setValue(b.b);
			this.b.dynamicChange(true);
			add(this.b);
			
			el = new ELabel("TOP");
			el.setAlignment(3);
			el.setRect(2,48,16,16);
			add(el);
			topw = new DragField();
			topw.setFixParam(0.005f,100,0,10);
			topw.setRect(34,48,40,16);
			topw.setValue(b.topw);
			topw.dynamicChange(true);
			add(topw);
			toph = new DragField();
			toph.setFixParam(0.005f,100,0,10);
			toph.setRect(82,48,40,16);
			toph.setValue(b.toph);
			toph.dynamicChange(true);
			add(toph);
			
			el = new ELabel("END");
			el.setAlignment(3);
			el.setRect(2,68,16,16);
			add(el);
			endw = new DragField();
			endw.setFixParam(0.005f,100,0,10);
			endw.setRect(34,68,40,16);
			endw.setValue(b.endw);
			endw.dynamicChange(true);
			add(endw);
			endh = new DragField();
			endh.setFixParam(0.005f,100,0,10);
			endh.setRect(82,68,40,16);
			endh.setValue(b.endh);
			endh.dynamicChange(true);
			add(endh);
			
			el = new ELabel("LEN");
			el.setAlignment(3);
			el.setRect(2,88,88,16);
			add(el);
			length = new DragField();
			length.setFixParam(0.005f,100,0.1f,10);
			length.setRect(34,88,40,16);
			length.setValue(b.length);
			length.dynamicChange(true);
			add(length);
			
			el = new ELabel("TCAP");
			el.setAlignment(3);
			el.setRect(2,108,16,16);
			add(el);
			tcaplen = new DragField();
			tcaplen.setFixParam(0.005f,100,0,10);
			tcaplen.setRect(45,108,40,16);
			tcaplen.setValue(b.tcaplen);
			tcaplen.dynamicChange(true);
			add(tcaplen);
			el = new ELabel("H");
			el.setAlignment(3);
			el.setRect(89,108,16,16);
			add(el);
			tcaph = new DragField();
			tcaph.setFixParam(0.005f,100,0,10);
			tcaph.setRect(109,108,40,16);
			tcaph.setValue(b.tcaph);
			tcaph.dynamicChange(true);
			add(tcaph);
			
			midtype = new BasicComboBox();
			midtype.setRect(200,128,80,14);
			// midtype indexes CurveData.types in that array's order, matching the byte stored in
			// upval.
			String[] ts = CurveData.types;
			for(int l=0;l<ts.length;l++){
				midtype.addItem(ts[l]);
			}
			midtype.setSelectedIndex(b.midtype);
			add(midtype);
			
			parts = new BasicComboBox();
			parts.setRect(116,128,80,14);
			parts.addItem("#ROOT");
			for(int l=0;l<menuitems.length;l++){
				parts.addItem(menuitems[l]);
			}
			// Same "#ROOT" offset as in GenerationPanel: stored partsid -1 selects "#ROOT".
			parts.setSelectedIndex(b.partsid+1);
			add(parts);
			
			bladetype = new BasicComboBox();
			bladetype.setRect(32,128,80,14);
			// bladetype index 0 is SWORD and 1 is PUNCH, stored as that index.
			bladetype.addItem("SWORD");
			bladetype.addItem("PUNCH");
			bladetype.setSelectedIndex(b.bladetype);
			add(bladetype);
			
			parts.addItemListener(this);
			midtype.addItemListener(this);
			bladetype.addItemListener(this);
			x.addActionListener(this);
			y.addActionListener(this);
			z.addActionListener(this);
			h.addActionListener(this);
			p.addActionListener(this);
			this.b.addActionListener(this);
			topw.addActionListener(this);
			toph.addActionListener(this);
			endw.addActionListener(this);
			endh.addActionListener(this);
			length.addActionListener(this);
			tcaplen.addActionListener(this);
			tcaph.addActionListener(this);
		}
		public void itemStateChanged(ItemEvent e) {
			upval();
		}

		public void actionPerformed(ActionEvent e) {
			upval();
		}
		/**
		 * Rebuilds the whole BladeData from every control on any change. Combo indexes are
		 * narrowed to bytes, and partsid subtracts one for the "#ROOT" entry without the -2 floor
		 * used in GenerationPanel.
		 */
		void upval(){
			BladeData b = new BladeData();
			b.x = x.getValue();
			b.y = y.getValue();
			b.z = z.getValue();
			b.h = h.getValue();
			b.p = p.getValue();
			b.b = this.b.getValue();
			b.topw = topw.getValue();
			b.toph = toph.getValue();
			b.endw = endw.getValue();
			b.endh = endh.getValue();
			b.length = length.getValue();
			b.tcaplen = tcaplen.getValue();
			b.tcaph = tcaph.getValue();
			b.midtype = (byte)midtype.getSelectedIndex();
			b.partsid = (byte)(parts.getSelectedIndex()-1);
			b.bladetype = (byte)bladetype.getSelectedIndex();
			updateValue(b);
		}
	}
}
