/*
 * Builds the layout sheet's "envelope" edits. One kind changes the class a panel is built from.
 * The other wraps the current selection in a new container that is turned into a CustomButton,
 * CustomCheckbox or plain Container. The wrappers all follow the same steps: record the selection
 * bounds, copy and remove the selection, create the container at those bounds, make it the sheet
 * target, and paste the copy back inside it. A CustomButton also gets state methods added to its
 * method table and script, and that script is compiled into its KClass.
 */
package tool.builder;

import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Library;
import raldelin.kwt.ResourceLibrary;
import raldelin.kwt.StretchyImageFigure;
import raldelin.scp.KClass;
import raldelin.scp.KWTScript;
import raldelin.tool.scp.CodeBuilder;

import tool.builder.ui.TextInputDialog;
import tool.builder.undo.OP_SetEnvelope;
import tool.builder.undo.Operation;

/*
 * Envelope operations of the layouting sheet.
 */
public  class	BuilderEnvelope
{
	LayoutingSheet sheet;

	public  BuilderEnvelope(LayoutingSheet s){
		// The CodeBuilder call is static, so it sets the default class for every later CodeBuilder
		// compile, not just for this instance.
		sheet=s;
		//default KWTScript 
		CodeBuilder.setDefaultClass(KWTScript.class); 
	}

	/**
	 * set envelope of the panel.
	 * the class name is asked by a dialog.
	 */
	public void setEnvelope(Component pane) {
		Component.CreatorInfo cinfo = pane.getCreatorInfo();
		String name = cinfo.getClassName();
		// A panel with no recorded class name is offered BorderPanel as the starting text of the
		// dialog.
		if (name == null||name.length()==0) {
			name = "raldelin.kwt.BorderPanel";
		}
		TextInputDialog tin=new TextInputDialog(300,300,
						"ENTER UI NAME :",
						"OK",
						"Cancel",
						name
		);
		if (sheet.parent == null) {
			sheet.parent = sheet.getParent();
		}
		sheet.parent.add(tin);
		name=tin.getText();    
		// A null name or an unchanged name does nothing, so no undo entry is recorded and the
		// sheet is not marked dirty.
		if ( name != null && !name.equals(cinfo.getClassName()) ) {
			Container dummy = null;
			try {
				// The name is accepted only if the class loads, has a usable no-argument
				// constructor and yields a Container. Any exception or a non-Container result
				// leaves the creator info untouched and shows a message.
				Class cls = Class.forName(name);
				if (cls != null) {
					Object ob = cls.newInstance();
					if (ob instanceof Container) dummy = (Container)ob;
				}
			} catch(Exception e) {
				e.printStackTrace();
				dummy = null;
			}
			if (dummy == null) {
				sheet.messageBox("invalid envelope name : "+name, 1);
				System.out.println("invalid envelope name : "+name);
				return;
			}

			String oldName = cinfo.getClassName(); //undoの項目

			cinfo.setClassName(name);
			cinfo.setModeFrom(1);
			cinfo.setSymbol(null);

			// When the pane is the canvas itself, only the creator info changes: no component is
			// rebuilt and the undo buffer is left alone.
			if(pane!=sheet.canvas){
				//undo
				Operation undoOp = new OP_SetEnvelope(sheet,pane,oldName);
				//エントリを再構築する為
				Component c=sheet.selected.duplicate(pane);
				c.setLayerKey(sheet.getSelectLayerID());

				Container.ComponentEntry e = (Container.ComponentEntry) pane.getEntry();
				sheet.selected.deselectInternal();
				e.changeComponent(c);
				sheet.selected.selectInternal(c.getParent(),c);
				sheet.selected.added(c);
				//redo 
				Operation redoOp = new OP_SetEnvelope(sheet,c,name);
				sheet.want_repaint();
				// The buffer is cleared first, so this step holds exactly one undo/redo pair. Undo
				// restores oldName on the original pane, and redo reapplies the new name to the
				// rebuilt component c.
				sheet.undobuf.clearOperations();
				sheet.undobuf.addUndoOperation(undoOp);
				sheet.undobuf.addRedoOperation(redoOp);
				sheet.undobuf.store();
			}
			sheet.setDirty();
		}
	}

	/**
	 * set envelope of the panel.
	 */
	public void setEnvelope(Component pane, String name) {
		Component.CreatorInfo cinfo = pane.getCreatorInfo();

		// Same flow as the dialog version, but the name comes from the caller and no default is
		// substituted for an empty class name.
		if ( name != null && !name.equals(cinfo.getClassName()) ) {
			Container dummy = null;
			try {
				Class cls = Class.forName(name);
				if (cls != null) {
					Object ob = cls.newInstance();
					if (ob instanceof Container) dummy = (Container)ob;
				}
			} catch(Exception e) {
				e.printStackTrace();
				dummy = null;
			}
			if (dummy == null) {
				sheet.messageBox("invalid envelope name : "+name, 1);
				System.out.println("invalid envelope name : "+name);
				return;
			}

			String oldName = cinfo.getClassName(); //undoの項目
			cinfo.setClassName(name);
			cinfo.setModeFrom(1);
			cinfo.setSymbol(null);

			if(pane!=sheet.canvas){
				//undo
				Operation undoOp = new OP_SetEnvelope(sheet,pane,oldName);
				//エントリを再構築する為
				Component c=sheet.selected.duplicate(pane);
				c.setLayerKey(sheet.getSelectLayerID());

				Container.ComponentEntry e = (Container.ComponentEntry) pane.getEntry();
				sheet.selected.deselectInternal();
				e.changeComponent(c);
				c.setLayerKey(sheet.getSelectLayerID());
				sheet.selected.selectInternal(c.getParent(),c);
				sheet.selected.added(c);
				//redo 
				Operation redoOp = new OP_SetEnvelope(sheet,c,name);
				sheet.want_repaint();
				sheet.undobuf.clearOperations();
				sheet.undobuf.addUndoOperation(undoOp);
				sheet.undobuf.addRedoOperation(redoOp);
				sheet.undobuf.store();
			}
			sheet.setDirty();
		}
	}

	/**
	 * 選択物を CustomButton のコンテナで覆い、状態ごとのメソッドを自動で書き込む
	 */
	public void setEnvelopeCustomButton() {
		// The names and source bodies are parallel arrays matched by index, so "release" pairs
		// with skipTo(5).
		String[] name = {"def", "enter", "press", "disable", "release", };
		String[] source = {
			"\tskipTo(0);\n",
			"\tskipTo(1);\n",
			"\tskipTo(2);\n",
			"\tskipTo(3);\n",
			"\tskipTo(5);\n",
		};
		sheet.selected.saveUndoParams(); //undo
		Rect2D rect=sheet.getSlectionObjectRectAll();

		// The selection is copied before it is removed. doPasteToEnvClass later pastes that copy
		// into the new container at the original rect.
		sheet.selected.doCopy();
		sheet.selected.remove();
		Library lib = KWTManager.getLibrary();
		ContainerData cd = (ContainerData) lib.getPanel("BorderFrame");
		Container c = cd.createContainer(lib)  ;
		c.setCreatorInfo(new Component.CreatorInfo(
					3,
					"BorderFrame", 
					cd.getBuildClsName(),
					lib)
		);
		Component comp=c;

		//パネルのサイズ調整
		comp.setRect(0,0,rect.w,rect.h);
		//パネルの位置調整
		sheet.selected.placeComponent(rect.x,rect.y,comp); //xywh
		sheet.selected.curradded(comp);
		sheet.selected.setTarget(c);

		// c is not the canvas, so this rebuilds the component and replaces the undo buffer
		// contents with the envelope pair.
		setEnvelope(c, "raldelin.kwt.CustomButton");

		sheet.selected.editPanel();

		// The rebuilt CustomButton is read back from sheet.target after editPanel, because the
		// earlier reference c points at the replaced component.
		Container cc = sheet.target;

		setAutoMethod(cc, name, source);

		sheet.selected.doPasteToEnvClass(rect);
		sheet.selected.popCanvas();
		sheet.selected.setTarget(cc);
		sheet.selected.setEditPanelTarget(cc);
		sheet.selected.setKWTScriptPanelTarget(cc);
	}

	/**
	 * 選択中のイメージパーツを同じ位置・サイズ・画像の StretchyImage に置き換える
	 */
	public void setEnvelopeStretchyImageFigure() {
		Figure f=null;
		Object o=sheet.selected.getSelected();
		Rect2D rect=sheet.getSlectionObjectRectAll();
		if(o instanceof StretchyImageFigure){
			System.out.println("すでにStretchyImageです");
			return;
		}else if(o instanceof ImageFigure){
			ImageFigure imgf=(ImageFigure)o;
			String setname=imgf.getImageName().trim();
			//元の imgf はここで消える

			sheet.selected.remove();

			ResourceLibrary rlib =
				(ResourceLibrary)KWTManager.getBaseLibrary();
			if( rlib.getFigure("StretchyImage")!=null){
				try{
					f=((Library.FigureClass) rlib.getFigure("StretchyImage")).createFigure();
					if(f instanceof StretchyImageFigure){
						StretchyImageFigure simgf=(StretchyImageFigure)f;

						// The replacement keeps the old bounds and the trimmed image name.
						simgf.setRect(rect.x,rect.y,rect.w,rect.h);
						sheet.selected.placeFigure(rect.x,rect.y,simgf);
						simgf.setImageName(setname);
						sheet.selected.curradded(simgf);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				System.out.println("StretchyImageがみつかりません");
			}

		}else{
			System.out.println("ストレッチイメージにできるのはImageだけです");
			return ;
		}
	}


	/**
	 * 選択物を空の Container で覆う
	 */
	public void setEnvelopeContainer() {
		sheet.selected.saveUndoParams();
		Rect2D rect=sheet.getSlectionObjectRectAll();

		sheet.selected.doCopy();
		sheet.selected.remove();
		Library lib = KWTManager.getLibrary();
		ContainerData cd = (ContainerData) lib.getPanel("Container");
		Container c = cd.createContainer(lib)  ;
		c.setCreatorInfo(new Component.CreatorInfo(
					3,
					"Container", 
					cd.getBuildClsName(),
					lib)
		);
		Component comp=c;

		//コンテナをからっぽに
		int num=c.getEntryCount();
		for(int i = 0;i < num;i++){
			c.remove(c.entryAt(0));
		}


		//パネルのサイズ調整
		comp.setRect(0,0,rect.w,rect.h);
		//パネルの位置調整
		sheet.selected.placeComponent(rect.x,rect.y,comp); //xywh
		//undo
		sheet.selected.curradded(comp);


		//キャンバスをこのコンテナに
		sheet.selected.setTarget(c);

		sheet.selected.doPasteToEnvClass(rect);
		sheet.selected.editPanel();
	}



	/**
	 * 枠のない CustomCheckbox で選択物を覆う
	 */
	public void setEnvelopeCustomCheckbox() {
		sheet.selected.saveUndoParams(); //undo
		Rect2D rect=sheet.getSlectionObjectRectAll();

		sheet.selected.doCopy();
		sheet.selected.remove();
		Library lib = KWTManager.getLibrary();
		ContainerData cd = (ContainerData) lib.getPanel("Container");
		Container c = cd.createContainer(lib)  ;
		c.setCreatorInfo(new Component.CreatorInfo(
					3,
					"Container", 
					cd.getBuildClsName(),
					lib)
		);
		Component comp=c;

		//コンテナをからっぽに
		int num=c.getEntryCount();
		for(int i = 0;i < num;i++){
			c.remove(c.entryAt(0));
		}


		//パネルのサイズ調整
		comp.setRect(0,0,rect.w,rect.h);
		//パネルの位置調整
		sheet.selected.placeComponent(rect.x,rect.y,comp); //xywh
		//undo
		sheet.selected.curradded(comp);


		//キャンバスをこのコンテナに
		sheet.selected.setTarget(c);

		// Same wrapping as setEnvelopeContainer, then the class is switched to CustomCheckbox. No
		// methods are generated and the edit and script panels are not retargeted.
		setEnvelope(c, "raldelin.kwt.CustomCheckbox");

		sheet.selected.editPanel();

		Container cc = sheet.target;

		sheet.selected.doPasteToEnvClass(rect);
		sheet.selected.popCanvas();
		sheet.selected.setTarget(cc);
	}


	//コンテナに足りないメソッドとそのスクリプトを追加してコンパイルする
	private void setAutoMethod(Container c, String[] name, String[] source) {
		Hashtable methodtable = c.getMethods();
		KClass     targetcls = c.getKClass();
		if (methodtable == null) {
			methodtable = new Hashtable();
		}

		// Existing entries are kept. Only missing names get a new KWTMethod, which is set with
		// skipTo and the array index: "def" gets 0 and "release" gets 4.
		for (int i = 0; i < name.length; i++) {
			if (!methodtable.containsKey(name[i])) {
				KWTMethod km = new KWTMethod();
				km.skipTo(i);
				methodtable.put(name[i], km);
			}
		}
		c.setMethods(methodtable);

		String targetscript;
		// Without a compiled class, the script starts from just the extends line. Otherwise the
		// container's current script is extended.
		if (targetcls == null) {
			targetscript = new String("");
			targetscript += "extends raldelin.scp.KWTScript;\n\n";
		} else {
			targetscript = c.getMethodScript();
		}

		for (int i = 0; i < name.length; i++) {
			if (targetcls != null) {
				//同名メソッドが無ければ書き加える
				boolean found = false;
				// A method is appended only if the compiled class has no method of that name. For
				// example, "def" adds "void def(){\n\tskipTo(0);\n}\n\n".
				for (int j = 0; j < targetcls.methods.length; j++) {
					if (name[i].equals(targetcls.methods[j].name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					targetscript += "void "+name[i]+"(){\n";
					targetscript += source[i];
					targetscript += "}\n\n";
				}
			} else {
				targetscript += "void "+name[i]+"(){\n";
				targetscript += source[i];
				targetscript += "}\n\n";
			}
		}
		c.setMethodScript(targetscript);
		// A failed or empty compile yields null, and that null is stored as the container's
		// KClass.
		KClass cls = compile(targetscript);
		c.setKClass(cls);
	}

	// if KClass == null, compile failed.
	private KClass compile(String s) {
		// Whitespace-only source returns null without calling CodeBuilder.
		if (s.trim().length() == 0) {
			System.out.println("no source...");
			return null;
		} else {
			KClass kclass = CodeBuilder.compile(s);
			if (kclass != null) {
				System.out.println("compile done.. "+kclass);
				return kclass;
			}
		}

		return null;
	}

}
