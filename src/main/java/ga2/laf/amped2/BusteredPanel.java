/*
 * Builds a vertical reward panel listing the NPCs gained from a guardian reward. setup stacks a
 * title label, one row per new face and a close button, using py as a running vertical cursor, and
 * then sizes the panel to fit. Each row is a Container built from the "e:item" panel template and
 * filled with the NPC's name, rank, score and face preview. py is never reset, so setup is meant
 * to run once per panel. Pressing close ends the parent dialog when the parent is an AmpedDialog.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.data.NPCInfo;
import ga2.gfx.FacePreview;
import ga2.setting.GameSetting;
import ga2.stage.GuardianReward;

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
import raldelin.util.RaldelinUtil;

public class BusteredPanel extends Container {
	/**
	 * Indexed by wanted rank plus one, so rank -1 shows "O", rank 0 shows "F" and rank 7 shows
	 * "X"; ranks outside -1..7 fall off the table.
	 */
	public final static String[] ranklabel = {
	"O","F","E","D","C","B","A","S","X",
	};

	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(
	"kwtdocs/menu_guardianinfo2.kwt");
	ContainerData mcd = srt.getLibrary().getPanel("e:item");
	/**
	 * Vertical layout cursor in pixels: each add method places its item at py and then advances py
	 * past it.
	 */
	int py;
	
	Texture rborder = KWTManager.getLibrary().getImage("rborder");
	Texture r02 = KWTManager.getLibrary().getImage("r02");

	AmpedButton2 close;

	public void setup(GuardianReward r) {
		py += 4;
		addLabel( GameSetting.getSetting().getLocalText("$maddogget.title") );
		// Only the first newfacenum entries of newface are read.
		for (int l = 0; l < r.newfacenum; l++) addBustered(r.newface[l]);
		py += 2;

		close = new AmpedButton2();
		close.setIcon("$kwtamped2/btn_close.agi");
		close.setShadow(false);
		// The button sits 6 px below the last row, and the panel height of py+50 leaves room for
		// its 40 px plus a margin.
		close.setRect(84, py+6, 128, 40);
		close.addActionListener(this);
		add(close);

		setRect(0, 0, 300, py+50);
		playSound(1032);
	}

	void addLabel(String s) {
		ImageFigure i = new ImageFigure();
		i.setBlend(1);
		i.setColor(new KWTColor(-0x4c));
		i.setImageName("labelbar");
		i.setRect(14, py+16, 228, 10);
		addFigure(i);

		TextFigure t = new TextFigure(s);
		t.setTextStyle(new TextStyle("title",new GLFontLayout(1,1,0,-5,0),null),KWTManager.getLibrary());
		t.setAlignment(6);
		t.setRect(22,py,40,28);
		addFigure(t);
		// The label uses 36 px: its 28-px text box plus a gap.
		py += 36;
		
	}
	void addBustered(int npcid) {
		Bustered b = new Bustered(npcid);
		b.cnt.setPosition(30,py);
		add(b.cnt);
		py += b.cnt.bnd.h;
	}
	public void paint(KWTGraphics g) {

		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		g.kglColor1ui( 0x3e71a4ff );
		// The tinted border is inset 22 px on each side and 34 px from the top, so a 300-wide
		// panel gets a 256-wide border.
		rborder.draw( 22, 34, bnd.w-44, bnd.h-82, g);
		g.kglSetEnable(3042, false);

		super.paint(g);
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == close) {
			Component p = getParent();
			if (p instanceof AmpedDialog) ((AmpedDialog)p).end();
		}
	}

	class Bustered {
		Container cnt;
		KGLCanvas face;
		TextFigure rank;
		TextFigure name;
		TextFigure score;

		FacePreview preview;
		int npcid;
		NPCInfo ni;
		Bustered(int npcid) {
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
			cnt = new Container();
			cnt.setContainerData(mcd,srt.getLibrary());
			// Copying the template bounds gives the row the height that addBustered adds to py.
			cnt.bnd.set(mcd.bnd);
			face = (KGLCanvas) findNamedComponent("face",cnt);
			rank = (TextFigure) findNamedFigure("rank",cnt);
			name = (TextFigure) findNamedFigure("name",cnt);
			score = (TextFigure) findNamedFigure("score",cnt);

			name.setText(ni.name);
			rank.setText(GameSetting.getSetting().getLocalText("$menu.wantedlist.label.class",ranklabel[NPCInfo.getWantedRank(npcid)+1]));
			score.setText(RaldelinUtil.getScoreString(ni.bonus));
			cnt.setEnabled(true);
			cnt.skipFrameTo(0);

			preview = new FacePreview(ni);
			preview.setColor(-1);
			preview.setRenderType(131119);
			face.setKGL(preview);
		}
	
	}
}
