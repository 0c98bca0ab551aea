/*
 * Lists the object model resources in the "data" child of the stage's resource and lets the user
 * create or delete them by name. updateDataList rebuilds the list and disables the panel when the
 * stage has no resource; newData and deleteData change the resources and then call it again.
 * Picking a list item copies its name into the text field and, when the property panel's
 * parts-data field is enabled, assigns that name to the current entry's data.
 */
package tool.stage;

import ga2.data.AmpedStageData;

import raldelin.data.ScriptModelData;
import raldelin.io.FileResource;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

import tool.ELabel;

/**
 * オブジェクトモデルの管理パネル
 */
public class ObjectDataPanel extends Container {
	AmpedStageEditor editor;
	BasicScrollPane objdataspane;	//データリスト
	BasicListPanel objdatas;
	BasicTextField objdataname;	//データ名設定
	FlatButton newdata, deletedata;	//オブジェクトデータ新規追加・オブジェクトデータ削除

	ObjectDataPanel(AmpedStageEditor e) {
		editor=e;

		ELabel lb=new ELabel("DATA LIST:");
		lb.setRect(8,8, 100,18);
		add(lb);

		objdataspane=new BasicScrollPane(true, false);
		objdataspane.setRect(8,28, 152,140);
		objdatas=new BasicListPanel(Resource.class.getName());
		objdataspane.setContent(objdatas);
		add(objdataspane);

		objdataname=new BasicTextField();
		objdataname.setRect(8, 172,110,18);
		add(objdataname);
		newdata=new FlatButton("NEW"); newdata.setRect(122, 172,40,18); add(newdata);
		deletedata=new FlatButton("Delete"); deletedata.setRect(164, 172,50,18); add(deletedata);

		objdatas.addItemListener(this); objdatas.addActionListener(this); objdatas.addMouseListener(this);
		newdata.addActionListener(this);
		deletedata.addActionListener(this);
	}

	void updateData() {
		updateDataList();
	}

	/**
	 * Handles three cases: with no stage resource it empties the list and disables the panel, with
	 * no data child it empties the list but keeps the panel enabled, and otherwise it shows one
	 * row per child resource.
	 */
	void updateDataList() {
		AmpedStageData data=editor.data;
		Resource r=data.getResource();
		if(r==null) {	//リソース未設定
			objdatas.removeAllItems();
			objdatas.revalidate();
			setEnabled(false);
			return;
		}

		setEnabled(true);

		r=r.getResource("data");
		if(r==null) {	//データなし
			objdatas.removeAllItems();
			objdatas.revalidate();
			return;
		}
		r.sync(1);	//データ取得

		Resource list[]=r.getList();
		objdatas.removeAllItems();
		for(int l=0;l<list.length;l++) {
			objdatas.addItem(list[l]);
		}
		objdatas.revalidate();
	}

	void selectData(int i) {
	}

	/**
	 * Frames the whole panel using its own bounds, bnd.w and bnd.h.
	 */
	public void paint(KWTGraphics g) {
		g.setStroke(editor.bstroke, null);
		g.drawRect(0,0 , bnd.w,bnd.h, 2);
		super.paint(g);
	}

	/**
	 * A list event takes the name from the selected item, cast to FileResource; NEW and Delete act
	 * on whatever name is in the text field.
	 */
	public void actionPerformed(ActionEvent e) {
		synchronized(KWTManager.PAINT_LOCK) {
			Object src=e.getSource();
			if(src==objdatas && objdatas.getSelectedItem()!=null) {
				String name=((FileResource) ((BasicListPanel)src).getSelectedItem()).getName();
				objdataname.setText(name);

				if(editor.lp.prop.partsdata.isEnabled()) {	//内容が編集可能
					editor.lp.prop.partsdata.setText(name);
					// Writes the name into the entry first, then lets the property panel apply it
					// through changeData.
					editor.lp.prop.entry.data=name;
					editor.lp.prop.changeData();
				}
			}
			if(src==newdata) newData(objdataname.getText());
			if(src==deletedata) deleteData(objdataname.getText());
		}
	}

	/**
	 * A click only copies the name into the text field and, unlike a list action, leaves the
	 * entry's data unchanged.
	 */
	public void mouseClicked(MouseEvent e) {
		Object src=e.getSource();
		if(src==objdatas) {
			Object item=((BasicListPanel)src).getSelectedItem();
			if(item==null) return;
			String name=((FileResource) item).getName();
			objdataname.setText(name);
		}
	}
	/**
	 * Ignores empty names. A name without a dot gets ".scm", so "rock" becomes "rock.scm" while
	 * "rock.dat" stays as typed; an existing name leaves everything unchanged.
	 */
	void newData(String s) {
		if(s.length()==0) return;

		//拡張子が指定されていなければ自動で付与
		if(s.indexOf('.')<0) {
			s=s.concat(".scm");
		}

		AmpedStageData data=editor.data;
		Resource r=null;
		Resource datadir=data.getResource().getResource("data");
		if(datadir!=null) {
			r=datadir.getResource(s);
			if(r!=null) return;	//すでに存在する
		}
		else {
			// Creates the data folder when it is missing so the first model can be stored.
			datadir=data.getResource().create("data", null);
		}

		ScriptModelData sm=new ScriptModelData();
		// New models start with bounds (0, 0, 0, 0.5, 0.5, 0.5).
		sm.bounds.set(0, 0, 0, 0.5f, 0.5f, 0.5f);
		datadir.create(s, sm);

		updateDataList();

		// After the refresh, the last row of the list is selected.
		objdatas.setSelectedIndex(objdatas.getItemSize()-1);
		selectData(objdatas.getItemSize()-1);
	}

	/**
	 * Applies the same name rules as newData. A name with no matching resource deletes nothing but
	 * still refreshes the list, and a successful deletion clears the text field.
	 */
	void deleteData(String s) {
		if(s.length()==0) return;
		//拡張子が指定されていなければ自動で付与
		if(s.indexOf('.')<0) {
			s=s.concat(".scm");
		}

		AmpedStageData data=editor.data;
		Resource r=null;
		Resource datadir=data.getResource().getResource("data");
		if(datadir!=null) {
			r=datadir.getResource(s);
			if(r!=null) {
				r.delete();
				objdataname.setText("");
			}
		}

		updateDataList();

		objdatas.setSelectedIndex(objdatas.getItemSize()-1);
		selectData(objdatas.getItemSize()-1);
	}
}
