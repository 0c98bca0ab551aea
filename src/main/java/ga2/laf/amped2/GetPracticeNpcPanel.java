/*
 * Builds the body of a dialog that lists the NPCs gained in practice. setup adds a title label,
 * then one row per NPC built from a panel template and stacked by the running py cursor. It
 * finishes with a close button and sizes the panel to fit. The list helpers turn parallel enemy
 * and owner-uid arrays into a de-duplicated id list and a matching count list, and can slice
 * either one. Pressing close ends the parent AmpedDialog.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.data.NPCInfo;
import ga2.data.PracticeData;
import ga2.gfx.FacePreview;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ActionEvent;

public class GetPracticeNpcPanel extends Container {

	/**
	 * Layout document and row template, fetched once per instance when the fields are initialised;
	 * every Bustered row copies mcd.
	 */
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_guardianinfo2.kwt");
	ContainerData mcd = srt.getLibrary().getPanel("e:practiceitem");

	Texture rborder = KWTManager.getLibrary().getImage("rborder");
	Texture r02 = KWTManager.getLibrary().getImage("r02");

	AmpedButton2 close;
	/**
	 * Vertical cursor: each added part advances it, and setup uses the final value to place the
	 * close button and set the panel height.
	 */
	int py;

	/**
	 * Gives every NPC a count of 1.
	 */
	public boolean setup(int[] enemy) {
		int[] num = new int[enemy.length];
		for (int i = 0; i < num.length; ++i) {
			num[i] = 1;
		}
		return setup(enemy, num);
	}

	/**
	 * num must be at least as long as id. py is never reset, so a second call stacks below the
	 * first.
	 */
	public boolean setup(int[] id, int[] num) {
		py += 4;
		addLabel(GameSetting.getSetting().getLocalText("$practicenpcget.title"));
		// With no ids it returns before the close button and setRect, leaving only the title.
		if (id.length == 0) return false;
		for (int i = 0; i < id.length; ++i) addBustered(id[i], num[i]);
		py += 2;

		close = new AmpedButton2();
		close.setIcon("$kwtamped2/btn_close.agi");
		close.setShadow(false);
		// Places the button 6 px below the last row; the panel ends 50 px below py, which covers
		// the button's 6 px gap and 40 px height plus 4 px.
		close.setRect(109, py + 6, 128, 40);
		close.addActionListener(this);
		add(close);

		setRect(0, 0, 350, py + 50);

		playSound(1032);

		return true;
	}

	/**
	 * The zero-filled uid array matches myuid 0, so every enemy counts as the caller's.
	 */
	public int[] getNpcidList(int[] enemy) {
		return getNpcidList(enemy.length, new int[enemy.length], enemy, 0);
	}
	/**
	 * Keeps enemy[i] only where busteruid[i] equals myuid and the NPC is not excluded, in
	 * first-seen order with duplicates dropped; returns null instead of an empty array. With enemy
	 * {7,3,7}, uids {5,5,2} and myuid 5 the result is {7,3}.
	 */
	public int[] getNpcidList(int enemynum, int[] busteruid, int[] enemy, int myuid) {
		ArrayList id = new ArrayList();
		PracticeData data = GameSetting.getSetting().getPractice();
		for (int i = 0; i < enemynum; ++i) {
			if (busteruid[i] != myuid) continue;
			if (data.isExcludeNpc(enemy[i])) continue;
			int idx = id.indexOf(enemy[i]);
			if (idx == -1) id.add(enemy[i]);
		}
	
		if (id.size() == 0) return null;

		int[] list = new int[id.size()];
		for (int i = 0; i < list.length; ++i) list[i] = ((Integer)id.get(i)).intValue();
		return list;
	}

	public int[] getNpcnumList(int[] enemy) {
		return getNpcnumList(enemy.length, new int[enemy.length], enemy, 0);
	}
	/**
	 * Same filter and order as getNpcidList, so index i here counts the id at index i there: enemy
	 * {7,3,7}, all owned, gives {2,1}.
	 */
	public int[] getNpcnumList(int enemynum, int[] busteruid, int[] enemy, int myuid) {
		ArrayList id = new ArrayList();
		ArrayList num = new ArrayList();
		PracticeData data = GameSetting.getSetting().getPractice();
		for (int i = 0; i < enemynum; ++i) {
			if (busteruid[i] != myuid) continue;
			if (data.isExcludeNpc(enemy[i])) continue;
			int idx = id.indexOf(enemy[i]);
			if (idx == -1) {
				id.add(enemy[i]);
				num.add(1);
			} else {
				num.set(idx, ((Integer)num.get(idx)).intValue() + 1);
			}
		}
	
		if (id.size() == 0) return null;

		int[] list = new int[num.size()];
		for (int i = 0; i < list.length; ++i) list[i] = ((Integer)num.get(i)).intValue();
		return list;
	}

	/**
	 * Copies _list from begin up to end, clipped to the array length; null for a null list or a
	 * begin past the end, and an empty array when end is not above begin.
	 */
	public int[] getArray(int[] _list, int begin, int end) {
		if (_list == null) return null;
		if (begin >= _list.length) return null;
		ArrayList a = new ArrayList();
		for (int i = begin; i < end && i < _list.length; ++i) {
			a.add(_list[i]);
		}
		int[] list = new int[a.size()];
		for (int i = 0; i < list.length; ++i) list[i] = ((Integer)a.get(i)).intValue();
		return list;
	}

	/**
	 * Bar sits 16 px below the cursor and text starts at it; the label takes 36 px.
	 */
	void addLabel(String s) {
		ImageFigure i = new ImageFigure();
		i.setBlend(1);
		i.setColor(new KWTColor(0xffffffb4));
		i.setImageName("labelbar");
		i.setRect(14, py + 16, 228, 10);
		addFigure(i);

		TextFigure t = new TextFigure(s);
		t.setTextStyle(new TextStyle("title", new GLFontLayout(1, 1, 0, -5, 0), null), KWTManager.getLibrary());
		t.setAlignment(6);
		t.setRect(22, py, 40, 28);
		addFigure(t);

		py += 36;
	}

	/**
	 * The day argument is the NPC's count, shown through the day-limit text. Each row is placed at
	 * x 55 and advances py by its template height.
	 */
	void addBustered(int npcid, int day) {
		Bustered b = new Bustered(npcid, day);
		b.cnt.setPosition(55, py);
		add(b.cnt);
		py += ((Container)b.cnt).bnd.h;
	}

	class Bustered {
		Container cnt;
		KGLCanvas face;
		TextFigure name;
		TextFigure day;
		FacePreview preview;

		Bustered(int npcid, int _day) {
			GameSetting set = GameSetting.getSetting();
			NPCInfo ni = set.getNPCInfo(npcid);

			cnt = new Container();
			cnt.setContainerData(mcd, srt.getLibrary());
			// Copies the template bounds so addBustered can read the row height.
			cnt.bnd.set(mcd.bnd);
			face = (KGLCanvas)findNamedComponent("face", cnt);
			name = (TextFigure)findNamedFigure("name", cnt);
			day = (TextFigure)findNamedFigure("day", cnt);
			name.setText(ni.name);
			day.setText(set.getLocalText("$training.limit.day", _day));
			cnt.setEnabled(true);
			cnt.skipFrameTo(0);

			preview = new FacePreview(ni);
			preview.setColor(0xffffffff);
			preview.setRenderType(131119);
			face.setKGL(preview);
		}
	}

	/**
	 * Draws the tinted border box, inset 22 px on each side, 34 px from the top and 48 px from the
	 * bottom, before the children so they paint over it.
	 */
	public void paint(KWTGraphics g) {
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		g.kglColor1ui(0x3e71a4ff);
		rborder.draw(22, 34, bnd.w - 44, bnd.h - 82, g);
		g.kglSetEnable(3042, false);
		super.paint(g);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == close) {
			Component p = getParent();
			if (p instanceof AmpedDialog) {
				((AmpedDialog)p).end();
			}
		}
	}
}
