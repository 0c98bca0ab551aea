/*
 * Runs a desktop editor for curve effects. A Panel lays out a preview canvas and parameter
 * widgets. setData copies a CurveData into every widget and builds a CurveModel for preview.
 * Widget events write values back into the same CurveData. Most edits go through updateParams,
 * which updates the existing model in place. Changes to view resources or motion type go through
 * remake, which builds a new model. Every method that changes data or the model holds
 * KWTManager.PAINT_LOCK, so painting never sees a half-applied edit.
 */
package tool;

import raldelin.data.CurveData;
import raldelin.geom.Vector3D;
import raldelin.gfx.CurveModel;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Slider;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicSlider;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.AdjustmentListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;

/**
 * Supplies the window title, the 696x480 size and the root container to the KWTApp base.
 */
public class CurveModelEditor extends KWTApp{

	protected String getTitle(){ return "CurveModel Editor";}

	protected int getWidth(){ return 696;}

	protected int getHeight(){ return 480;}
	
	protected Container createRoot() {
		return new Panel();
	}

	
	/**
	 * Holds the editing state and acts as its own listener for every widget. data is the record
	 * being edited. model is its preview. Both are replaced together in setData and remake.
	 */
	public static class Panel extends Container
		implements GLConstants, ActionListener, ItemListener, AdjustmentListener{

		/**
		 * The record under edit, shared by every handler; setData replaces it and the other
		 * handlers edit its fields in place.
		 */
		CurveData data;
		/**
		 * The preview built from data. remake replaces it; updateParams only updates it. The GL
		 * runnables read this field when they run, not when they are created.
		 */
		CurveModel model;

		KGLModelCanvas kc;
		ResourceField file;
		FlatButton save;
		
		FlatButton start;
		FlatButton end;
		
		DragField length;
		DragField growspd;
		DragField spd1;
		DragField spd2;
		DragField tension;
		ComboBox mottype;
		
		ResourceField topview;
		DragField topw;
		DragField toph;
		BasicCheckbox billtop;
		
		ResourceField endview;
		DragField endw;
		DragField endh;
		BasicCheckbox billend;
		
		ResourceField midview;
		ComboBox type;
		BasicCheckbox billmid;
		DragField midspace;
		
		BasicCheckbox doubleside;
		BasicCheckbox reverse;
		
		BasicCheckbox tcap;
		DragField tcapw;
		DragField tcaph;
		DragField tcaplen;

		BasicCheckbox ecap;
		DragField ecapw;
		DragField ecaph;
		DragField ecaplen;
		
		BasicCheckbox topcon;
		BasicCheckbox endcon;
		
		ColorButton topc;
		ColorButton endc;
		
		Slider pow;
		
		ComboBox blend;
		
		/**
		 * Builds every widget first and then attaches the listeners. It ends with setData on
		 * CurveData.getTest(), which needs all widgets to exist, so it must stay last.
		 */
		Panel(){
			setRect(0, 0, 800, 480);
			kc = new KGLModelCanvas();
			kc.setRect(8, 56, 360, 340);
			add(kc);

			ELabel l;

			l = new ELabel("FILE");
			l.setRect(16, 16, 160, 16);
			add(l);

			file = new ResourceField(res.getRoot(), 1);
			file.setRect(80, 16, 184, 16);
			add(file);
			
			save = new FlatButton("SAVE");
			save.setRect(272, 16, 88, 16);
			add(save);
			
			
			start = new FlatButton("START");
			start.setRect(88, 408, 104, 16);
			add(start);
			
			end = new FlatButton("END");
			end.setRect(200, 408, 104, 16);
			add(end);

			
			l = new ELabel("MOTION TYPE");
			l.setRect(392, 8, 160, 16);
			add(l);
			
			mottype = new BasicComboBox();
			// The item order is the index stored in data.motiontype, so setData and updateParams
			// depend on it and new types must be appended.
			mottype.addItem("BASIC");mottype.addItem("BLADE");mottype.addItem("FOLLOW");mottype.addItem("LASER");
			mottype.setRect(520, 8, 80, 14);
			add(mottype);

			l = new ELabel("LENGTH");
			l.setRect(392, 24, 160, 16);
			add(l);
			
			length = new DragField();
			length.setFixParam(0.05f, 10, 0.1f, 100);
			length.setRect(520, 24, 64, 14);
			add(length);

			l = new ELabel("GROW SPEED");
			l.setRect(392, 40, 160, 14);
			add(l);
			
			growspd = new DragField();
			growspd.setFixParam(0.05f, 10, 0.1f, 500);
			growspd.setRect(520, 40, 64, 14);
			add(growspd);

			l = new ELabel("SPEED");
			l.setRect(392, 56, 160, 14);
			add(l);
			
			spd1 = new DragField();
			spd1.setFixParam(0.05f, 10, 0.1f, 500);
			spd1.setRect(520, 56, 64, 14);
			add(spd1);
			
			spd2 = new DragField();
			spd2.setFixParam(0.05f, 10, 0.1f, 500);
			spd2.setRect(592, 56, 64, 14);
			add(spd2);

			l = new ELabel("TENSION");
			l.setRect(392, 72, 160, 14);
			add(l);
			
			tension = new DragField();
			tension.setFixParam(0.01f, 50, 0.1f, 1);
			tension.setRect(520, 72, 64, 14);
			add(tension);

			l = new ELabel("TOP");
			l.setRect(384, 104, 160, 16);
			add(l);
			l = new ELabel("VIEW");
			l.setRect(392, 120, 160, 16);
			add(l);
			
			topview = new ResourceField(res.getRoot(), 1);
			topview.setRect(464, 120, 200, 16);
			add(topview);

			l = new ELabel("SIZE");
			l.setRect(392, 144, 160, 16);
			add(l);

			topw = new DragField();
			topw.setFixParam(0.002f, 100, 0, 10);
			topw.setRect(464, 144, 64, 16);
			add(topw);
			toph = new DragField();
			toph.setFixParam(0.002f, 100, 0, 10);
			toph.setRect(536, 144, 64, 16);
			add(toph);
			billtop = new BasicCheckbox("BILL");
			billtop.setRect(608, 144, 64, 16);
			add(billtop);

			tcap = new BasicCheckbox("CAP");
			tcap.setRect(392, 168, 64, 16);
			add(tcap);
			tcapw = new DragField();
			tcapw.setFixParam(0.002f, 100, 0, 10);
			tcapw.setRect(464, 168, 64, 16);
			add(tcapw);
			tcaph = new DragField();
			tcaph.setFixParam(0.002f, 100, 0, 10);
			tcaph.setRect(536, 168, 64, 16);
			add(tcaph);
			tcaplen = new DragField();
			tcaplen.setFixParam(0.002f, 100, 0, 10);
			tcaplen.setRect(608, 168, 64, 16);
			add(tcaplen);
			
			l = new ELabel("END");
			l.setRect(384, 200, 160, 16);
			add(l);
			l = new ELabel("VIEW");
			l.setRect(392, 216, 160, 16);
			add(l);

			endview = new ResourceField(res.getRoot(), 1);
			endview.setRect(464, 216, 200, 16);
			add(endview);

			l = new ELabel("SIZE");
			l.setRect(392, 240, 160, 16);
			add(l);

			endw = new DragField();
			endw.setFixParam(0.002f, 100, 0, 10);
			endw.setRect(464, 240, 64, 16);
			add(endw);
			endh = new DragField();
			endh.setFixParam(0.002f, 100, 0, 10);
			endh.setRect(536, 240, 64, 16);
			add(endh);
			billend = new BasicCheckbox("BILL");
			billend.setRect(608, 240, 64, 16);
			add(billend);

			ecap = new BasicCheckbox("CAP");
			ecap.setRect(392, 264, 64, 16);
			add(ecap);
			ecapw = new DragField();
			ecapw.setFixParam(0.002f, 100, 0, 10);
			ecapw.setRect(464, 264, 64, 16);
			add(ecapw);
			ecaph = new DragField();
			ecaph.setFixParam(0.002f, 100, 0, 10);
			ecaph.setRect(536, 264, 64, 16);
			add(ecaph);
			ecaplen = new DragField();
			ecaplen.setFixParam(0.002f, 100, 0, 10);
			ecaplen.setRect(608, 264, 64, 16);
			add(ecaplen);
			
			l = new ELabel("MIDDLE");
			l.setRect(384, 292, 160, 16);
			add(l);
			
			l = new ELabel("VIEW");
			l.setRect(392, 308, 160, 16);
			add(l);
			
			midview = new ResourceField(res.getRoot(), 1);
			midview.setRect(464, 308, 200, 16);
			add(midview);

			l = new ELabel("TYPE");
			l.setRect(392, 332, 160, 16);
			add(l);
			
			type = new BasicComboBox();
			type.setRect(464, 332, 128, 16);
			// Filling the combo from CurveData.types keeps its indexes equal to data.midtype,
			// which setData and updateParams pass straight through.
			for(String s : CurveData.types)
				type.addItem(s);
			add(type);
			
			billmid = new BasicCheckbox("BILL");
			billmid.setRect(600, 332, 64, 16);
			add(billmid);

			l = new ELabel("SPACE");
			l.setRect(392, 356, 160, 16);
			add(l);
			
			midspace = new DragField();
			midspace.setFixParam(0.05f, 10, 0.1f, 100);
			midspace.setRect(464, 356, 64, 16);
			add(midspace);

			doubleside = new BasicCheckbox("DBL");
			doubleside.setRect(540, 356, 56, 16);
			add(doubleside);

			reverse = new BasicCheckbox("REV");
			reverse.setRect(604, 356, 56, 16);
			add(reverse);

			l = new ELabel("COLOR");
			l.setRect(392, 400, 160, 16);
			add(l);
			// No listener branch reads topcon or endcon. paint copies their state into data on
			// each repaint.
			topcon = new BasicCheckbox("");
			topcon.setRect(472, 400, 16, 16);
			add(topcon);
			// The colour buttons get no listener. paint copies their r, g, b and a into data.
			topc = new ColorButton(true);
			topc.setRect(488, 400, 16, 16);
			add(topc);
			endcon = new BasicCheckbox("");
			endcon.setRect(520, 400, 16, 16);
			add(endcon);
			endc = new ColorButton(true);
			endc.setRect(536, 400, 16, 16);
			add(endc);
			
			pow = new BasicSlider(1, 0, 10, 5);
			pow.setRect(556, 400, 60, 16);
			add(pow);

			l = new ELabel("BLEND");
			l.setRect(392, 432, 160, 16);
			add(l);
			
			blend = new BasicComboBox();
			blend.setRect(464, 432, 144, 16);
			// These indexes are stored in data.blend and passed to model.setBlend, so the order
			// must not change.
			blend.addItem("OFF");
			blend.addItem("BLEND");
			blend.addItem("ADD");
			blend.addItem("MULT");
			add(blend);
			
			// file loads a new record. The view fields rebuild the model. Most other widgets only
			// update parameters. mottype, type and blend send item events, and pow sends
			// adjustment events.
			file.addActionListener(this);
			save.addActionListener(this);
			
			start.addActionListener(this);
			end.addActionListener(this);
			
			mottype.addItemListener(this);
			length.addActionListener(this);
			growspd.addActionListener(this);
			spd1.addActionListener(this);
			spd2.addActionListener(this);
			tension.addActionListener(this);
			doubleside.addActionListener(this);
			reverse.addActionListener(this);
			
			topview.addActionListener(this);
			topw.addActionListener(this);
			toph.addActionListener(this);
			billtop.addActionListener(this);

			endview.addActionListener(this);
			endw.addActionListener(this);
			endh.addActionListener(this);
			billend.addActionListener(this);
			
			type.addItemListener(this);
			billmid.addActionListener(this);
			midview.addActionListener(this);
			midspace.addActionListener(this);
			topcon.addActionListener(this);
			endcon.addActionListener(this);
			
			pow.addAdjustmentListener(this);
			blend.addItemListener(this);
			
			tcap.addActionListener(this);
			tcapw.addActionListener(this);
			tcaph.addActionListener(this);
			tcaplen.addActionListener(this);

			ecap.addActionListener(this);
			ecapw.addActionListener(this);
			ecaph.addActionListener(this);
			ecaplen.addActionListener(this);
			
			kc.setRotation(2);
			setData(CurveData.getTest());
		}

		/**
		 * Suggests the current file's directory and name when one is set. It reads the selection
		 * right after show returns. It writes the chosen path into the file field before saving,
		 * so the field shows the new path even if saveResource throws. That exception is only
		 * printed.
		 */
		public void saveData(){
			ArchiveDialog dialog = new BasicArchiveDialog("SAVE CURVE", res.getRoot(), 0);
			dialog.setBranch(".crv");
			if(file.getResource() != null){
				dialog.setDir(file.getResource());
				dialog.setFile(file.getResource().getName());
			}
			dialog.show((Container)getRootContainer(), null);
			// Saves only when both a directory and a file were chosen, so a cancelled dialog
			// leaves everything unchanged.
			if(null != dialog.getSelectedDir() && null != dialog.getSelectedFile()){
				file.setText(dialog.getSelectedDir().getPath() + "/" + dialog.getSelectedFile());
				file.updateLayout();
				try {
					dialog.saveResource(data);
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		}

		/**
		 * Loads a record into the editor in three steps: copy each field into its widget, build a
		 * new CurveModel, then hand it to the canvas and restart motion. curve must not be null,
		 * because its fields are read at once. Colours go into the buttons as RGBA float arrays.
		 */
		void setData(CurveData curve){
			synchronized(KWTManager.PAINT_LOCK){
				data = curve;

				mottype.setSelectedIndex(data.motiontype);
				length.setValue(data.length);
				growspd.setValue(data.growspd);
				spd1.setValue(data.spd0);
				spd2.setValue(data.spd1);
				tension.setValue(data.tension);
				topview.setText(data.topview);
				topw.setValue(data.topw);
				toph.setValue(data.toph);
				endview.setText(data.endview);
				endw.setValue(data.endw);
				endh.setValue(data.endh);
				midview.setText(data.midview);
				type.setSelectedIndex(data.midtype);
				midspace.setValue(data.midspace);
				billtop.setSelected(data.billtop);
				billmid.setSelected(data.billmid);
				billend.setSelected(data.billend);
				doubleside.setSelected(data.doubleside);
				reverse.setSelected(data.reverse);

				topc.setColor(new float[]{data.topr, data.topg, data.topb, data.topa});
				endc.setColor(new float[]{data.endr, data.endg, data.endb, data.enda});
				topcon.setSelected(data.topc);
				endcon.setSelected(data.endc);
				
				blend.setSelectedIndex(data.blend);
				pow.setValue(data.ipow);
				
				tcap.setSelected(data.tcap);
				tcapw.setValue(data.tcapw);
				tcaph.setValue(data.tcaph);
				tcaplen.setValue(data.tcaplen);		
				
				ecap.setSelected(data.ecap);
				ecapw.setValue(data.ecapw);
				ecaph.setValue(data.ecaph);
				ecaplen.setValue(data.ecaplen);
				
				model = new CurveModel(data);
				// Queues GL registration rather than calling it here. The runnable reads the model
				// field when it runs, so it registers whichever model is current at that moment.
				GLRegistry.registerProc(new GLRunnable(){
					public void run(GLGraphics g){
						model.register(g);
					}
				});

				kc.model.setModel(model);
				updateModelPos();
				// startMotion locks PAINT_LOCK again while this method already holds it. Java
				// monitors are reentrant, so this nesting is fine.
				startMotion();
			}
		}

		/**
		 * Puts the pivot halfway along the curve on the negative z axis, so the preview turns
		 * about its middle. For example, length 4 gives a pivot at z = -2. updateParams calls this
		 * again because length can change.
		 */
		void updateModelPos(){
			kc.model.pivot = new Vector3D(0, 0, -data.length * 0.5f);
		}
		
		/**
		 * Clears with a fixed background colour, each channel scaled from 0–255 into 0–1 (103/255
		 * ≈ 0.40). It calls drawBack, then the child widgets. After painting, it copies colours
		 * and colour toggles from the widgets into data, so colour edits reach data only on a
		 * repaint and do not update the model by themselves.
		 */
		public void paint(KWTGraphics g) {
			g.kglClearColor(103.0f/255, 98.0f/255, 82.0f/255, 1);
			g.kglClear(16640);
			drawBack(g);

			super.paint(g);
			if(data != null){
				data.topr = topc.r;
				data.topg = topc.g;
				data.topb = topc.b;
				data.topa = topc.a;
				data.endr = endc.r;
				data.endg = endc.g;
				data.endb = endc.b;
				data.enda = endc.a;
				data.topc = topcon.isSelected();
				data.endc = endcon.isSelected();
			}
		}
		
		/**
		 * Empty hook called after the clear and before the children paint, for subclasses to draw
		 * a backdrop.
		 */
		public void drawBack(KWTGraphics g){}

		/**
		 * Restarts the preview motion under the paint lock. setData, remake and updateParams all
		 * end with it, so any edit replays the motion from the start.
		 */
		void startMotion(){
			synchronized(KWTManager.PAINT_LOCK){
				model.startMotion();
			}
		}

		void endMotion(){
			synchronized(KWTManager.PAINT_LOCK){
				model.endMotion();
			}
		}
		
		/**
		 * Dispatches on the identity of the event source. A file event needs a loaded resource
		 * whose content is a CurveData, because of the cast.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == file){
				setData((CurveData)file.getResource().getContent()); 
			}else if(e.getSource() == save){
				saveData();
			}else if(e.getSource() == start)
				startMotion();
			else if(e.getSource() == end)
				endMotion();
			else if(e.getSource() == mottype
					|| e.getSource() == length
					|| e.getSource() == growspd
					|| e.getSource() == midspace
					|| e.getSource() == tension
					|| e.getSource() == spd1
					|| e.getSource() == spd2
					|| e.getSource() == topw
					|| e.getSource() == toph
					|| e.getSource() == endw
					|| e.getSource() == endh
					|| e.getSource() == doubleside
					|| e.getSource() == billtop
					|| e.getSource() == billend
					|| e.getSource() == billmid
					|| e.getSource() == reverse
					|| e.getSource() == tcap
					|| e.getSource() == tcapw
					|| e.getSource() == tcaph
					|| e.getSource() == tcaplen
					|| e.getSource() == ecap
					|| e.getSource() == ecapw
					|| e.getSource() == ecaph
					|| e.getSource() == ecaplen)
				updateParams();
			else if(e.getSource() == topview){
				// A view change needs data.updateResource and then a full remake, not
				// updateParams. The model is rebuilt from data rather than patched.
				data.topview = topview.getText();
				data.updateResource();
				remake();
			}else if(e.getSource() == endview){
				data.endview = endview.getText();
				data.updateResource();
				remake();
			}else if(e.getSource() == midview){
				data.midview = midview.getText();
				data.updateResource();
				remake();
			}
		}

		/**
		 * type and blend only update parameters. A motion type change also rebuilds the model, so
		 * it restarts motion twice: once in updateParams and once in remake.
		 */
		public void itemStateChanged(ItemEvent e) {
			if(e.getSource() == type || e.getSource() == blend){
				updateParams();
			}else if(e.getSource() == mottype){
				updateParams();
				remake();
			}
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			if(e.getSource() == pow){
				updateParams();
			}
		}
		
		/**
		 * Same model rebuild as the end of setData, but it keeps the current data and leaves the
		 * widgets alone.
		 */
		void remake(){
			synchronized(KWTManager.PAINT_LOCK){
				model = new CurveModel(data);
				GLRegistry.registerProc(new GLRunnable(){
					public void run(GLGraphics g){
						model.register(g);
					}
				});

				kc.model.setModel(model);
				updateModelPos();
				startMotion();
			}
		}
		
		/**
		 * Copies every numeric, toggle and combo widget into data, then refreshes the model. View
		 * texts and colours are not read here; the view branches of actionPerformed and paint
		 * handle those.
		 */
		void updateParams(){
			synchronized(KWTManager.PAINT_LOCK){
				data.motiontype = mottype.getSelectedIndex();
				data.length = length.getValue();
				data.growspd = growspd.getValue();
				data.spd0 = spd1.getValue();
				data.spd1 = spd2.getValue();
				data.tension = tension.getValue();
				data.midspace = midspace.getValue();
				data.midtype = type.getSelectedIndex();
				
				data.topw = topw.getValue();
				data.toph = toph.getValue();
	
				data.endw = endw.getValue();
				data.endh = endh.getValue();
				
				data.billtop = billtop.isSelected();
				data.billend = billend.isSelected();
				data.billmid = billmid.isSelected();
				data.doubleside = doubleside.isSelected();
				data.reverse = reverse.isSelected();
				
				data.blend = blend.getSelectedIndex();
				
				data.tcap = tcap.isSelected();
				data.tcapw = tcapw.getValue();
				data.tcaph = tcaph.getValue();
				data.tcaplen = tcaplen.getValue();
	
				data.ecap = ecap.isSelected();
				data.ecapw = ecapw.getValue();
				data.ecaph = ecaph.getValue();
				data.ecaplen = ecaplen.getValue();
	
				data.ipow = pow.getValue();
				
				// data.updateParams runs only after all fields are written, and before the model's
				// setBlend and updatePoints calls, so the model is refreshed from a fully updated
				// record.
				data.updateParams();
				updateModelPos();
				model.setBlend(data.blend);
				model.updatePoints();
				startMotion();
			}
		}
	}	
}
