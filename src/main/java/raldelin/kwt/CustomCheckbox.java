/*
 * Extends a checkbox with a second table of action methods that is used while the box is selected.
 * performMethod, performMethodAndWait and hasMethod each choose between that table and the normal
 * one by the current selection state. finishContainerData fills both tables from the named
 * methods, and names ending in "_sel" override only the selected table. setSelected runs a method
 * on every change of state, and an optional drag-select parameter lets drag events select or
 * toggle the box.
 */
package raldelin.kwt;

import raldelin.kwt.event.MouseEvent;

/** 選択時に、選択用のアクションメソッドを持つチェックボックス
 * 実行したいアクションメソッドのXMLにおいて、アクションメソッド名の末尾に「_sel」とつけると選択（点灯）状態でのアクションメソッドとすることができる。
 */
public class CustomCheckbox extends Checkbox {
	//カスタム用拡張パラメータID
	public static final int PARAM_DRAGSELECT	= 22;

	/**
	 * Descriptor appended after the inherited ones by getParamDescList. It exposes isDragSelect as
	 * parameter 22, stored as a one-element boolean array.
	 */
	private static final ParamDesc[] paramDescs = {
		new ParamDesc("DRAG SELECT", PARAM_DRAGSELECT, 3, true, true),
	};

	//selectedに対しての、各状態に対するアクションメソッド
	final KWTMethod[]	selectionMethods;

	/**
	 * Set through parameter 22. When true, processMouseEvent lets qualifying drag events change
	 * the selection.
	 */
	private boolean	isDragSelect = false;

	public CustomCheckbox() {
		super();
		//初期ステートはoff
		setMethod(0, new KWTMethod().skipTo(0.0f));
		setMethod(5, new KWTMethod().skipTo(1.0f));
		setMethod(2, new KWTMethod().skipTo(3.0f));
		setMethod(4, new KWTMethod().skipTo(0.0f));


		// アクションメソッドの初期化
		selectionMethods = new KWTMethod[13];
		// Selected-state defaults mirror the unselected ones ten frames later: slots 0, 5, 2 and 4
		// jump to 10, 11, 13 and 10 instead of 0, 1, 3 and 0. The table has 13 slots, so valid ids
		// are 0 to 12.
		setSelectionMethod(0, new KWTMethod().skipTo(10.0f));
		setSelectionMethod(5, new KWTMethod().skipTo(11.0f));
		setSelectionMethod(2, new KWTMethod().skipTo(13.0f));
		setSelectionMethod(4, new KWTMethod().skipTo(10.0f));
	}

	@Override
	protected void finishContainerData() {
		// The parent's setup runs first, so the assignments below come after whatever it
		// installed.
		super.finishContainerData();

		KWTMethod m;
		// enter, press and blink go into both tables. The "_sel" lookups that follow then replace
		// only the selected entry, so a "_sel" method wins when both names exist.
		if( (m = getMethod("enter")) != null){
			setMethod(5, m);
			setSelectionMethod(5, m);
		}
		if( (m = getMethod("press")) != null){
			setMethod(3, m);
			setSelectionMethod(3, m);
		}
		if( (m = getMethod("blink")) != null){
			setMethod(7, m);
			setSelectionMethod(7, m);
		}
		if( (m = getMethod("enter_sel")) != null){
			setSelectionMethod(5, m);
		}
		if( (m = getMethod("press_sel")) != null){
			setSelectionMethod(3, m);
		}
		if( (m = getMethod("blink_sel")) != null){
			setSelectionMethod(7, m);
		}
	}

	public void setSelectionMethod(int id, KWTMethod m) {
		// There is no bounds check: an id outside 0 to 12 throws ArrayIndexOutOfBoundsException.
		selectionMethods[id] = m;
	}
	@Override
	public boolean performMethodAndWait(int id) {
		//サウンド再生
		if (sndplayed==false && sounds[id] > 0) {
			playSound(sounds[id]);
			sndplayed = true;
		}

		// The table is chosen by the current state: selectionMethods when selected, methods
		// otherwise.
		if(isSelected()) {
			if (selectionMethods[id] != null) {
				performMethodAndWait(selectionMethods[id]);
				sndplayed = false;
				return true;
			}
		}
		else {
			if (methods[id] != null) {
				performMethodAndWait(methods[id]);
				sndplayed = false;
				return true;
			}
		}
		return false;
	}
	//指定のIDのアクションメソッドを実行
	@Override
	public boolean performMethod(int id) {
		// A selected checkbox never falls back to the superclass table, even when its selection
		// slot is empty. In that case the call returns false.
		if (isSelected()) {
			return performSelectionMethod(id);
		}

		return super.performMethod(id);
	}
	protected boolean performSelectionMethod(int id) {
		if (hasSelectionMethod(id)) {
			performMethod(selectionMethods[id]);

			return true;
		}
		return false;
	}

	//指定のIDのアクションメソッドが存在するかをチェック
	@Override
	public boolean hasMethod(int id) {
		if (isSelected()) {
			return hasSelectionMethod(id);
		}

		return super.hasMethod(id);
	}
	protected boolean hasSelectionMethod(int id) {
		if (selectionMethods[id] != null) return true;

		return false;
	}

	@Override
	public void setSelected(boolean b) {
		// old is read before the superclass changes the state, so that a real change can be
		// detected. performMethod then dispatches on the new state, so the method comes from the
		// table that matches b.
		boolean old = isSelected();
		super.setSelected(b);

		//選択状態が変わったとき、ロールオーバ中なら5番、そうでなければ6番のメソッドを実行
		//実行できなければデフォルトのアクションメソッドを実行
		if (b != old) {
			boolean f;

			// For example, selecting the box while the pointer is over it runs selection slot 5.
			// If that slot is empty, performMethod(0) runs selection slot 0, which jumps to frame
			// 10 by default.
			if (rollover)
				{if (performMethod(5)) f = false;
				else f = true;}
			else
				{if (performMethod(6)) f = false;
				else f = true;}

			if (f) performMethod(0);
		}
	}


	/**
	 * The text is drawn before super.paint, so anything the parent paints appears on top of it.
	 */
	@Override
	public void paint(KWTGraphics g) {
		//テキスト描画
		drawText(g);
		//画像描画
		super.paint(g);
	}


	@Override
	public int getParamDescList(ParamDesc buf[]) {
		int c = super.getParamDescList(buf);
		for(int i=0;i<paramDescs.length;i++) buf[c++] = paramDescs[i];
		return c;
	}

	@Override
	public void setParam(int id, Object o) {
		switch(id) {
		case PARAM_DRAGSELECT:
			// The value arrives as a one-element boolean array, the same shape that getParam
			// returns.
			isDragSelect	= ((boolean[])o)[0];
			break;

		default:
			super.setParam(id, o);
			break;
		}
	}

	@Override
	public Object getParam(int id) {
		switch(id) {
		case PARAM_DRAGSELECT:
			return new boolean[]{ isDragSelect };

		default:
			return super.getParam(id);
		}
	}




	@Override
	protected boolean processMouseEvent(MouseEvent e) {
		Object src = e.getSource();
		if(src == this) {
			switch(e.getID()) {
			case 506:
				{
					// 修飾キー(0x40)が押されている時だけドラッグ選択する
					int m = e.getModifiers() & 0x40;
					if(isDragSelect == true && m != 0) {
						// The group is looked up from grouplabel the first time it is needed and
						// kept in group for later events.
						if(this.group == null && this.grouplabel != null && this.grouplabel.length() > 0) {
							this.group = (CheckboxGroup)getSymbolObject(this.grouplabel, CheckboxGroup.class);
						}

						// In a group the box is only ever set to selected, and an action is posted
						// only when that changes its state. Without a group, each qualifying drag
						// event toggles the state and always posts an action.
						if(this.group != null) {
							boolean b = this.selected;
							setSelected(true);
							if(b == false) {
								postActionEvent(getActionCommand(), e.getModifiers());
							}
						}
						else {
							setSelected(!isSelected());//選択状態を反転する

							postActionEvent(getActionCommand(), e.getModifiers());
						}
					}
				}
				break;
			}
		}
		// Every event still goes to the superclass, including one that has just changed the
		// selection.
		return super.processMouseEvent(e);
	}

	@Override
	public boolean isControllerTarget() {
		boolean	target;

		// Only enabled and visible are checked; selection and drag-select play no part.
		target = (this.isEnabled() && this.isVisible());
		return target;
	}
}
