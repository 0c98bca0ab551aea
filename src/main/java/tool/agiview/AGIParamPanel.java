/*
 * Edits one typed property value: the type combo shows which of seven known classes the value is,
 * and a matching sub-panel of fields edits it. Every edit in a sub-panel builds a fresh value
 * object from all its fields, stores it in param and posts an action event, so the parent reads
 * the result through getValue. Picking a type in the combo replaces the value with a new default
 * of that type. The class also resolves a KGLGenerationData's view path and queues GL registration
 * or unregistration of the model it names, walking nested generation entries of script models, all
 * under KWTManager.PAINT_LOCK.
 */
package tool.agiview;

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

//プロパティ表示クラス
public class AGIParamPanel extends Container implements ActionListener, ItemListener {
	/**
	 * Index order must match pclass and the switch cases in setValue and itemStateChanged; the
	 * last entry has no class counterpart, so plabel.length-1 (7) is the fallback index for null
	 * or unmatched values.
	 */
	static String plabel[] = {
//		 0       1        2        3         4          5           6      7
		"TEXT","NUMBER","VECTOR","BOUND","ANIMATION","GENERATION","BLADE","UNKNOWN"
	};

	/**
	 * valType compares with exact class equality, so a subclass of any of these, or a Double
	 * instead of a Float, falls through to UNKNOWN.
	 */
	static Class pclass[] = {
		String.class,
		Float.class,
		Vector3D.class,
		Rect3D.class,
		Animation.class,
		KGLGenerationData.class,
		BladeData.class,
	};

	ComboBox	type;
	Container	valpanel;
	/**
	 * Last value shown or posted; getValue returns it, and GenerationPanel casts it back to
	 * KGLGenerationData after upval has set it.
	 */
	Object		param;
	/**
	 * Entry of the sub-panel now shown; setValue removes it before adding another, so at most one
	 * value panel is present.
	 */
	Container.Entry current = null;

	/**
	 * Read only when a GenerationPanel or BladePanel is constructed, so setMenuItems must come
	 * before setValue for the items to appear; while empty, the parts combos hold only "#ROOT".
	 */
	Object[] menuitems = new Object[0];

	/**
	 * Stays null until setEffectEditorRoot; while null the OPEN button in GenerationPanel does
	 * nothing.
	 */
	EffectEditor.RootPanel eff_root;

	public AGIParamPanel() {
		ELabel	el = new ELabel("PROPERTY TYPE:");

		el.setAlignment(3);
		el.setRect(4,0,184,24);
		add(el);

		type = new BasicComboBox();
			for (int l=0; l<plabel.length; l++) {
				type.addItem(plabel[l]);
			}
			// Starts on UNKNOWN and disabled; setValue enables the combo once it receives a value
			// of a known class.
			type.setSelectedIndex(plabel.length-1);
			type.setRect(148,4,124,16);
		add(type);
			type.setEnabled(false);
		// The listener is attached after the initial selection, so that selection reaches no
		// itemStateChanged here.
		type.addItemListener(this);
	}

	public void setEffectEditorRoot(EffectEditor.RootPanel root) {
		eff_root = root;
	}

	//パーツ名メニューの登録
	public void setMenuItems(Object[] i) {
		menuitems = i;
	}

	/**
	 * Locks this object and then PAINT_LOCK; nested calls through nextRegister re-enter both locks
	 * on the same thread. No GL call happens here: each model's register runs later inside a
	 * GLRunnable queued with GLRegistry.registerProc.
	 */
	public synchronized void register(final KGLGenerationData d) {
		if (d==null)	return;

		synchronized (KWTManager.PAINT_LOCK) {
			final Resource r	= ResourceManager.getResource(d.view);
			Object obj			= r.getContent();

			if (obj instanceof ScriptModelData) {
				final ScriptModelData s = (ScriptModelData)obj;
				
				// A script model with no view reference returns here, so none of its nested
				// generation entries are registered either.
				if(s.getViewRef()==null)return;
					Resource res_view = s.getViewRef();	            
                    final KGLModel m = KGLModel.fromResource(res_view);
				if (m!=null) {
					GLRegistry.registerProc(new GLRunnable() {
						public void run(GLGraphics g) {
							m.register(g);
						}
					});
					System.out.println("ScriptData Register\t"+s.defaultview);
				}

				// Nested entries are walked even when fromResource gave no model, as long as the
				// view reference exists.
				nextRegister(s);
			} else if (obj instanceof ParticleData) {
				ParticleData p = (ParticleData)obj;
				final ParticleModel m = new ParticleModel(p);

				GLRegistry.registerProc(new GLRunnable() {
					public void run(GLGraphics g) {
						m.register(g);
					}
				});
			}
		}//synchronized
	}

	/**
	 * Keys are sorted so nested generations register in key order, e.g. params "wing" and "body"
	 * register "body" first. Values that are not KGLGenerationData are skipped; each match
	 * re-enters register, so nesting depth sets the recursion depth.
	 */
	private void nextRegister(ScriptModelData data) {
		String s[] = (String[])data.params.keySet().toArray(new String[0]);
		Arrays.sort(s);

		for (int i=0; i<s.length; i++) {
			Object obj = data.params.get(s[i]);
			if (obj instanceof KGLGenerationData) {
				register((KGLGenerationData)obj);
			}
		}
	}

	/**
	 * Unlike nextRegister, keys are not sorted, so order follows the key set's iteration order.
	 */
	private void nextUnregister(ScriptModelData data) {
		String s[] = (String[])data.params.keySet().toArray(new String[0]);

		for (int i=0; i<s.length; i++) {
			Object obj = data.params.get(s[i]);
			if (obj instanceof KGLGenerationData) {
				unregister((KGLGenerationData)obj);
			}
		}
	}

	/**
	 * Like register, this also walks generation entries nested in a script model's params.
	 * It does not lock this object.
	 */
	public void unregister(final KGLGenerationData d) {
		if (d==null)	return;

		// Holds only PAINT_LOCK, so it can run while another thread is inside register waiting for
		// that lock.
		synchronized (KWTManager.PAINT_LOCK) {

			Resource r			= ResourceManager.getResource(d.view);
			Object obj			= r.getContent();

			if (obj instanceof ScriptModelData) {
				final ScriptModelData s = (ScriptModelData)obj;
				// fromResource is called before the view reference is checked, unlike register
				// which returns first when it is null.
				final KGLModel m = KGLModel.fromResource(s.getViewRef());

				if (m!=null) {
					// Unregistration is queued through the same registerProc call as registration;
					// only the runnable body differs.
					GLRegistry.registerProc(new GLRunnable() {
						public void run(GLGraphics g) {
							m.unregister(g);
						}
					});
					System.out.println("ScriptData UnRegister\t"+s.defaultview);
				}
				// Same condition as register's early return, so nested entries are unregistered
				// exactly when register would have walked them.
				if (s.getViewRef()!=null)	nextUnregister(s);

			} else if (obj instanceof ParticleData) {
				ParticleData p = (ParticleData)obj;
				// A new ParticleModel is built from the data to queue its unregister, as register
				// did for its register.
				final ParticleModel m = new ParticleModel(p);

				GLRegistry.registerProc(new GLRunnable() {
					public void run(GLGraphics g) {
						m.unregister(g);
					}
				});
			}
		}//synchronized
	}

	/**
	 * For a known class this removes the old panel, builds the matching sub-panel, stores the
	 * value and posts an event with an empty command. For null or an unmatched class the old panel
	 * is still removed and the combo disabled, but param is left unchanged and no event is posted.
	 * Example: setValue(new Float(2)) gives index 1, a FloatPanel showing 2, and param set to that
	 * Float.
	 */
	public void setValue(Object o) {
		if (current!=null) {	//以前のオブジェクトを削除する
			remove(current);
			current = null;
		}

		Component c = null;
		int i		= valType(o);
		type.setSelectedIndex(i);

		type.setEnabled(i < plabel.length-1);
		switch (i) {
			// The casts hold because valType matched the exact class for each index.
			case 0: c = new TextPanel((String)o); break;
			case 1: c = new FloatPanel((Float)o); break;
			case 2: c = new VectorPanel((Vector3D)o); break;
			case 3: c = new BoundPanel((Rect3D)o); break;
			case 4: c = new AnimePanel((Animation)o); break;
			case 5: c = new GenerationPanel((KGLGenerationData)o); break;
			case 6: c = new BladePanel((BladeData)o); break;

			default:	break;
		}

		if (c!=null) {
			// Placed below the type row, which occupies the top 20 pixels.
			c.setRect(0,20,416,64);
			current	= add(c);
			param	= o;
			updateValue(o,"");
		}
	}

	/**
	 * Example: a Vector3D returns 2; null, a Double, or a Vector3D subclass returns 7.
	 */
	int valType(Object o) {
		if (o==null)	return plabel.length-1;
		for (int l=0; l<pclass.length; l++) {
			if (o.getClass().equals(pclass[l]))	return l;
		}
		return plabel.length-1;
	}

	public Object getValue() {
		return param;
	}

	void updateValue(Object o) {
		updateValue(o,"");
	}

	//親Containerにプロパティが変更された事を通知する
	void updateValue(Object o,String command) {
		// param is set before the event is posted, so a listener calling getValue during the event
		// sees the new value.
		param = o;
		postActionEvent(command, 0);
	}

	public void paint(KWTGraphics g) {
		super.paint(g);
	}

	/**
	 * Each known case posts two events: setValue posts one with the default its panel was built
	 * from, then updateValue posts a second, separately built default, which is what param holds
	 * afterwards.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource()==type) {
			switch (type.getSelectedIndex()) {
				case 0: setValue("");			updateValue(""); break;
				case 1: setValue(new Float(0));	updateValue(new Float(0)); break;						//VALUE
				case 2: setValue(new Vector3D());	updateValue(new Vector3D()); break;				//VECTOR
				case 3: setValue(new Rect3D());		updateValue(new Rect3D()); break;				//BOUND
				case 4: setValue(new Animation());	updateValue(new Animation()); break;			//ANIMATION
				case 5: setValue(new KGLGenerationData());	updateValue(new KGLGenerationData()); break;//GENERATION
				case 6: setValue(new BladeData());		updateValue(new BladeData()); break;		//BLADE

				// Choosing UNKNOWN rebuilds the panel from the current param; if param itself is
				// of an unknown class, only the removal happens.
				default:	setValue(param); break;
			}
		}
	}

	//テキスト値表示用
	class TextPanel extends Container implements TextListener {
		TextInput val;

		TextPanel() {
			this("");
		}

		TextPanel(String s) {
			val = new BasicTextField(s);
			val.setRect(8,8,240,16);
			val.addTextListener(this);
			add(val);
		}

		/**
		 * Every text change posts the whole current string, not the change.
		 */
		public void textValueChanged(TextEvent e) {
			updateValue(val.getText());
		}
	}

	//小数表示用
	class FloatPanel extends Container implements ActionListener {
		FloatPanel() {
			this(new Float(0));
		}

		DragField	val = new DragField();

		FloatPanel(Float f) {
			val.setFixParam(0.005f,100,-10000,10000);
			val.setRect(8,8,128,16);
			val.setValue(f.floatValue());
			val.addActionListener(this);
			add(val);
		}

		public void actionPerformed(ActionEvent e) {
			// Each edit posts a new Float.
			updateValue(new Float(val.getValue()));
		}
	}

	//ベクトル表示用
	class VectorPanel extends Container implements ActionListener {
		VectorPanel() {
			this(new Vector3D());
		}

		DragField xval, yval, zval;

		VectorPanel(Vector3D v) {
			ELabel xl = new ELabel("X");
			xl.setAlignment(3);
			xl.setRect(8,8,16,16);
			add(xl);
			xval = new DragField();
			xval.dynamicChange(true);
			xval.setFixParam(0.005f,100,-1000,1000);
			xval.setRect(24,8,112,16);
			xval.setValue(v.x);
			add(xval);

			ELabel yl = new ELabel("Y");
			yl.setAlignment(3);
			yl.setRect(8,28,16,16);
			add(yl);
			yval = new DragField();
			yval.dynamicChange(true);
			yval.setFixParam(0.005f,100,-1000,1000);
			yval.setRect(24,28,112,16);
			yval.setValue(v.y);
			add(yval);

			ELabel zl = new ELabel("Z");
			zl.setAlignment(3);
			zl.setRect(8,48,16,16);
			add(zl);
			zval = new DragField();
			zval.dynamicChange(true);
			zval.setFixParam(0.005f,100,-1000,1000);
			zval.setRect(24,48,112,16);
			zval.setValue(v.z);
			add(zval);

			// Listeners are attached after all three fields hold their initial values, so anything
			// the fields raise while being filled reaches no listener here.
			xval.addActionListener(this);
			yval.addActionListener(this);
			zval.addActionListener(this);
		}

		/**
		 * Any one field changing posts a new Vector3D built from all three fields.
		 */
		public void actionPerformed(ActionEvent e) {
			updateValue(new Vector3D(
				xval.getValue(),
				yval.getValue(),
				zval.getValue()
			));
		}
	}

	//矩形情報用
	class BoundPanel extends Container implements ActionListener {
		BoundPanel() {
			this(new Rect3D());
		}

		DragField xval, yval, zval;
		DragField rval, sval, tval;

		BoundPanel(Rect3D r) {
			ELabel xl = new ELabel("X");
			xl.setAlignment(3);
			xl.setRect(8,8,16,16);
			add(xl);
			xval = new DragField();
			xval.dynamicChange(true);
			xval.setFixParam(0.005f,100,-1000,1000);
			xval.setRect(24,8,96,16);
			xval.setValue(r.x);
			add(xval);

			ELabel yl = new ELabel("Y");
			yl.setAlignment(3);
			yl.setRect(8,28,16,16);
			add(yl);
			yval = new DragField();
			yval.dynamicChange(true);
			yval.setFixParam(0.005f,100,-1000,1000);
			yval.setRect(24,28,96,16);
			yval.setValue(r.y);
			add(yval);

			ELabel zl = new ELabel("Z");
			zl.setAlignment(3);
			zl.setRect(8,48,16,16);
			add(zl);
			zval = new DragField();
			zval.dynamicChange(true);
			zval.setFixParam(0.005f,100,-1000,1000);
			zval.setRect(24,48,96,16);
			zval.setValue(r.z);
			add(zval);

			ELabel rl = new ELabel("R");
			rl.setAlignment(3);
			rl.setRect(128,8,16,16);
			add(rl);
			rval = new DragField();
			rval.dynamicChange(true);
			rval.setFixParam(0.005f,100,0,1000);
			rval.setRect(144,8,96,16);
			rval.setValue(r.r);
			add(rval);

			ELabel sl = new ELabel("S");
			sl.setAlignment(3);
			sl.setRect(128,28,16,16);
			add(sl);
			sval = new DragField();
			sval.dynamicChange(true);
			sval.setFixParam(0.005f,100,0,1000);
			sval.setRect(144,28,96,16);
			sval.setValue(r.s);
			add(sval);

			ELabel tl = new ELabel("T");
			tl.setAlignment(3);
			tl.setRect(128,48,16,16);
			add(tl);
			tval = new DragField();
			tval.dynamicChange(true);
			tval.setFixParam(0.005f,100,0,1000);
			tval.setRect(144,48,96,16);
			tval.setValue(r.t);
			add(tval);

			xval.addActionListener(this);
			yval.addActionListener(this);
			zval.addActionListener(this);
			rval.addActionListener(this);
			sval.addActionListener(this);
			tval.addActionListener(this);
		}

		/**
		 * Arguments follow the constructor order x, y, z, r, s, t; any one field changing posts
		 * all six.
		 */
		public void actionPerformed(ActionEvent e) {
			updateValue(new Rect3D(
				xval.getValue(),
				yval.getValue(),
				zval.getValue(),
				rval.getValue(),
				sval.getValue(),
				tval.getValue()
			));
		}
	}

	//アニメーション情報用
	class AnimePanel extends Container implements ActionListener {
		AnimePanel() {
			this(new Animation());
		}

		DragField	stval, edval, spval;
		BasicCheckbox loop;

		FlatButton	go;

		AnimePanel(Animation a) {
			ELabel xl = new ELabel("ST");
			xl.setAlignment(4);
			xl.setRect(0,8,32,16);
			add(xl);
			stval = new DragField();
			stval.setFixParam(0.05f,10, 0,1000);
			stval.setRect(32,8,64,16);
			stval.setValue(a.starttime);
			add(stval);

			ELabel yl = new ELabel("ED");
			yl.setAlignment(4);
			yl.setRect(0,28,32,16);
			add(yl);
			edval = new DragField();
			edval.setFixParam(0.05f,10, 0,1000);
			edval.setRect(32,28,64,16);
			edval.setValue(a.endtime);
			add(edval);

			ELabel zl = new ELabel("SP");
			zl.setAlignment(4);
			zl.setRect(0,48,32,16);
			add(zl);
			spval = new DragField();
			spval.setFixParam(0.01f,100,-100,100);
			spval.setRect(32,48,64,16);
			spval.setValue(a.speed);
			add(spval);

			loop = new BasicCheckbox("LOOP");
			loop.setSelected(a.loop);
			loop.setRect(144,8,72,16);
			add(loop);

			go = new FlatButton("GO");
			go.setRect(144,32,72,24);
			add(go);

			stval.addActionListener(this);
			edval.addActionListener(this);
			spval.addActionListener(this);
			// The checkbox and the GO button share this listener, so toggling LOOP also posts a
			// full Animation.
			loop.addActionListener(this);
			go.addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			Animation a = new Animation();
			a.set(stval.getValue(),edval.getValue(),spval.getValue(),loop.isSelected());
			// GO posts the current values with command "anime", letting the parent tell a play
			// request from a plain edit, which carries "".
			updateValue(a,e.getSource()==go ? "anime":"");
		}
	}

	//生成情報用
	class GenerationPanel extends Container implements ActionListener {
		GenerationPanel() {
			this(new KGLGenerationData());
		}

		ResourceField	view;
		BasicComboBox	parts;
		ToggleButton	connect;
		FlatButton	btn_open;
		DragField	sval;
		DragField	xval, yval, zval;
		DragField	hval, pval, bval;

		GenerationPanel(KGLGenerationData b) {
			ELabel vl = new ELabel("V");
			vl.setAlignment(3);
			vl.setRect(4,8,32,16);
			add(vl);

			//view文字列フィールド
			view  = new ResourceField(KWTApp.res.getRoot(), 1);
			view .setRect(16,8,200,16);
			view .setText(b.view);
			add(view);

			btn_open = new FlatButton("OPEN");
			btn_open.setRect(218,8,54,16);
			btn_open.addActionListener(this);
			add(btn_open);

			parts = new BasicComboBox();
			parts.addItem("#ROOT");
			for (int l=0; l<menuitems.length; l++)	parts.addItem(menuitems[l]);
			// Slot 0 is "#ROOT", so the stored index is shifted by one: parts = -1 selects
			// "#ROOT", parts = 0 selects the first menu item.
			parts.setSelectedIndex(b.parts+1);
			parts.setRect(16,28,80,16);
			add(parts);

			connect = new ToggleButton("C");
			connect.setSelected(b.connect);
			connect.setRect(98,28,24,16);
			add(connect);

			ELabel sl = new ELabel("SC", "C21small");
			sl.setAlignment(3);
			sl.setRect(176,48,16,16);
			add(sl);
			sval = new DragField();
			sval.setFixParam(0.005f,100,0.01f,1000);
			sval.setRect(198,48,48,16);
			// Only sx is shown; upval writes this one value to sx, sy and sz, so a non-uniform
			// scale becomes uniform on the first edit.
			sval.setValue(b.sx);
			sval.dynamicChange(true);
			add(sval);

			ELabel xl = new ELabel("POS", "C21small");
			xl.setAlignment(3);
			xl.setRect(4,48,16,16);
			add(xl);
			xval = new DragField();
			xval.setFixParam(0.005f,100,-1000,1000);
			xval.setRect(32,48,48,16);
			xval.setValue(b.x);
			xval.dynamicChange(true);
			add(xval);

			yval = new DragField();
			yval.setFixParam(0.005f,100,-1000,1000);
			yval.setRect(82,48,48,16);
			yval.setValue(b.y);
			yval.dynamicChange(true);
			add(yval);

			zval = new DragField();
			zval.setFixParam(0.005f,100,-1000,1000);
			zval.setRect(132,48,48,16);
			zval.setValue(b.z);
			zval.dynamicChange(true);
			add(zval);

			ELabel hl = new ELabel("HPB", "C21small");
			hl.setAlignment(3);
			hl.setRect(4,68,16,16);
			add(hl);
			hval = new DragField(true);
			hval.setFixParam(0.5f,1,-180,180);
			hval.setRect(32,68,40,16);
			hval.setValue(b.h);
			hval.dynamicChange(true);
			add(hval);

			pval = new DragField(true);
			pval.setFixParam(0.5f,1,-180,180);
			pval.setRect(82,68,40,16);
			pval.setValue(b.p);
			pval.dynamicChange(true);
			add(pval);

			bval = new DragField(true);
			bval.setFixParam(0.5f,1,-180,180);
			bval.setRect(132,68,40,16);
			bval.setValue(b.b);
			bval.dynamicChange(true);
			add(bval);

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

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			//Resource Edit!
			if (src==btn_open) {
				// OPEN needs an effect editor root; without one the click is ignored.
				if( eff_root != null)
					openWindow();
			} else if (src==view) {
				// upval runs first so the parent has the new view path before the referenced model
				// is registered. The model is registered from the value upval just posted.
				upval();
				Resource r = view.getResource();
				// When the path does not resolve, the new text has still been posted by upval;
				// only registration is skipped.
				if (r == null)
					return;
				register((KGLGenerationData)param);
			} else {
				upval();
			}
		}
		/**
		 * Chooses an editor by the resource content's class; other content classes only print a
		 * message, and a null resource or content does nothing.
		 */
		private void openWindow() {
			Resource r = view.getResource();
			if (r == null)
				return;
			Object o = r.getContent();
			if (o != null && eff_root != null) {
				if (o instanceof ScriptModelData) {
					eff_root.runScriptModelEditor(r);
				} else if (o instanceof ParticleData) {
					eff_root.runParticleEditor(r);
				} else {
					System.out.println("開けない形式です");
				}
			}
		}
		/**
		 * Rebuilds a whole KGLGenerationData from every field on each edit; any of its fields not
		 * set here keep the defaults of a new instance.
		 */
		void upval() {
			KGLGenerationData b = new KGLGenerationData();

			b.view		= view.getText();
			b.x			= xval.getValue();
			b.y			= yval.getValue();
			b.z			= zval.getValue();
			b.sx		= b.sy = b.sz = sval.getValue();
			b.h			= hval.getValue();
			b.p			= pval.getValue();
			b.b			= bval.getValue();
			// Undoes the slot-0 shift: "#ROOT" (index 0) gives -1, the first menu item gives 0,
			// and no selection (index -1) gives -2, the floor set by max.
			b.parts	    = Math.max(-2, parts.getSelectedIndex()-1);
			b.connect	= connect.isSelected();

			updateValue(b);
		}
	}

	//ブレード情報用
	class BladePanel extends Container implements ActionListener {
		BladePanel() {
			this(new BladeData());
		}

		DragField	x, y, z;
		DragField	h, p, b;
		DragField	topw, toph;
		DragField	endw, endh;
		DragField	length, tcaplen, tcaph;

		BasicComboBox	midtype;
		BasicComboBox	parts;
		BasicComboBox	bladetype;

		BladePanel(BladeData i) {
			ELabel xl = new ELabel("POS");
			xl.setAlignment(3);
			xl.setRect(2,8,16,16);
			add(xl);
			x = new DragField();
			x.setFixParam(0.005f,100,-10,10);
			x.setRect(34,8,44,16);
			x.setValue(i.x);
			x.dynamicChange(true);
			add(x);

			y = new DragField();
			y.setFixParam(0.005f,100,-10,10);
			y.setRect(82,8,44,16);
			y.setValue(i.y);
			y.dynamicChange(true);
			add(y);

			z = new DragField();
			z.setFixParam(0.005f,100,-10,10);
			z.setRect(130,8,44,16);
			z.setValue(i.z);
			z.dynamicChange(true);
			add(z);

			xl = new ELabel("HPB");
			xl.setAlignment(3);
			xl.setRect(2,28,16,16);
			add(xl);
			h = new DragField(true);
			h.setFixParam(0.5f,1,-180,180);
			h.setRect(34,28,44,16);
			h.setValue(i.h);
			h.dynamicChange(true);
			add(h);

			p = new DragField(true);
			p.setFixParam(0.5f,1,-180,180);
			p.setRect(82,28,44,16);
			p.setValue(i.p);
			p.dynamicChange(true);
			add(p);

			b = new DragField(true);
			b.setFixParam(0.5f,1,-180,180);
			b.setRect(130,28,44,16);
			b.setValue(i.b);
			b.dynamicChange(true);
			add(b);

			xl = new ELabel("TOP");
			xl.setAlignment(3);
			xl.setRect(2,48,16,16);
			add(xl);
			topw = new DragField();
			topw.setFixParam(0.005f,100,0,10);
			topw.setRect(34,48,40,16);
			topw.setValue(i.topw);
			topw.dynamicChange(true);
			add(topw);

			toph = new DragField();
			toph.setFixParam(0.005f,100,0,10);
			toph.setRect(82,48,40,16);
			toph.setValue(i.toph);
			toph.dynamicChange(true);
			add(toph);

			xl = new ELabel("END");
			xl.setAlignment(3);
			xl.setRect(2,68,16,16);
			add(xl);
			endw = new DragField();
			endw.setFixParam(0.005f,100,0,10);
			endw.setRect(34,68,40,16);
			endw.setValue(i.endw);
			endw.dynamicChange(true);
			add(endw);

			endh = new DragField();
			endh.setFixParam(0.005f,100,0,10);
			endh.setRect(82,68,40,16);
			endh.setValue(i.endh);
			endh.dynamicChange(true);
			add(endh);

			xl = new ELabel("LEN");
			xl.setAlignment(3);
			xl.setRect(2,88,88,16);
			add(xl);
			length = new DragField();
			length.setFixParam(0.005f,100,0.1f,10);
			length.setRect(34,88,40,16);
			length.setValue(i.length);
			length.dynamicChange(true);
			add(length);

			xl = new ELabel("TCAP");
			xl.setAlignment(3);
			xl.setRect(2,108,16,16);
			add(xl);
			tcaplen = new DragField();
			tcaplen.setFixParam(0.005f,100,0,10);
			tcaplen.setRect(45,108,40,16);
			tcaplen.setValue(i.tcaplen);
			tcaplen.dynamicChange(true);
			add(tcaplen);

			xl = new ELabel("H");
			xl.setAlignment(3);
			xl.setRect(89,108,16,16);
			add(xl);
			tcaph = new DragField();
			tcaph.setFixParam(0.005f,100,0,10);
			tcaph.setRect(109,108,40,16);
			tcaph.setValue(i.tcaph);
			tcaph.dynamicChange(true);
			add(tcaph);

			midtype	= new BasicComboBox();
			midtype.setRect(200,128,80,14);
				String ts[] = CurveData.types;
				for (int l=0; l<ts.length; l++)	midtype.addItem(ts[l]);
				// No offset here: the combo index is the midtype value, in the order of
				// CurveData.types.
				midtype.setSelectedIndex(i.midtype);
			add(midtype);

			parts = new BasicComboBox();
			parts.setRect(116,128,80,14);
				parts.addItem("#ROOT");
				for (int l=0; l<menuitems.length; l++)	parts.addItem(menuitems[l]);
				// Shifted by one for "#ROOT", as in GenerationPanel.
				parts.setSelectedIndex(i.partsid+1);
			add(parts);

			bladetype = new BasicComboBox();
			bladetype.setRect(32,128,80,14);
			bladetype.addItem("SWORD");
			bladetype.addItem("PUNCH");
			// Index 0 is SWORD and 1 is PUNCH.
			bladetype.setSelectedIndex(i.bladetype);
			add(bladetype);

			parts.addItemListener(this);
			midtype.addItemListener(this);
			bladetype.addItemListener(this);

			x.addActionListener(this);
			y.addActionListener(this);
			z.addActionListener(this);
			h.addActionListener(this);
			p.addActionListener(this);
			b.addActionListener(this);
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
		 * Rebuilds a whole BladeData from every field and combo on each change, so one edit posts
		 * all values.
		 */
		void upval() {
			BladeData i = new BladeData();

			i.x			= x.getValue();
			i.y			= y.getValue();
			i.z			= z.getValue();
			i.h			= h.getValue();
			i.p			= p.getValue();
			i.b			= b.getValue();
			i.topw		= topw.getValue();
			i.toph		= toph.getValue();
			i.endw	    = endw.getValue();
			i.endh	    = endh.getValue();
			i.length    = length.getValue();
			i.tcaplen	= tcaplen.getValue();
			i.tcaph		= tcaph.getValue();
			i.midtype	= (byte)midtype.getSelectedIndex();
			// "#ROOT" (index 0) gives -1 and no selection gives -2, with no floor; the byte cast
			// wraps above 128, e.g. index 130 gives 129, stored as -127.
			i.partsid	= (byte)(parts.getSelectedIndex()-1);
			i.bladetype	= (byte)bladetype.getSelectedIndex();

			updateValue(i);
		}
	}
}
