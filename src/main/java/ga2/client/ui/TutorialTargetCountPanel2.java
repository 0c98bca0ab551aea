/*
 * A tutorial HUD panel that counts kills or target hits as a two-digit number against a two-digit
 * goal and marks the goal as complete once it is reached. `init` stores both goals, with -1
 * meaning that counter is off. `setNpc` plays the good/bad mark and passes valid hits to
 * `updateDefeat`, which swaps the digit images and sets `clear`. `hide` respects `clear`, which
 * stays set until the next `init`. The constructor looks up every named part, so `init` and the
 * rest work only after that lookup.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;

import raldelin.geom.KMath;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTStruct;

public class TutorialTargetCountPanel2 extends Container{
	private KWTStruct	targetCountStr;
	private KGLCanvas	mark;
	private int		npcmax;
	private int		targetmax;
	private int		dfttype;
	private boolean	clear;

	//キル数
	private Container	defeat;
	private Container	complete;
	private Container[]	numcnt;
	private ImageFigure	numimg1;
	private ImageFigure	numimg2;
	private ImageFigure	maximg1;
	private ImageFigure	maximg2;

	public TutorialTargetCountPanel2() {
		super();
		initActionPanel();
	}

	public void initActionPanel() {
		targetCountStr = LookAndFeel.getLAF().getKWTStruct(
				"kwtdocs/tutorial_target_count2.kwt");
		setStruct(targetCountStr);

		mark	= (KGLCanvas)findNamedComponent("mark", this);

		defeat		= (Container)findNamedComponent("defeat", this);
		complete	= (Container)findNamedComponent("complete", this);

		numcnt		= new Container[5];
		numcnt[0]	= (Container)findNamedComponent("num1", this);
		numcnt[1]	= (Container)findNamedComponent("num2", this);
		numcnt[2]	= (Container)findNamedComponent("maxnum1", this);
		numcnt[3]	= (Container)findNamedComponent("maxnum2", this);
		numcnt[4]	= (Container)findNamedComponent("line", this);
		numimg1	= (ImageFigure)findNamedFigure("numimg1", this);
		numimg2	= (ImageFigure)findNamedFigure("numimg2", this);
		maximg1	= (ImageFigure)findNamedFigure("maximg1", this);
		maximg2	= (ImageFigure)findNamedFigure("maximg2", this);

		bnd.set(targetCountStr.bnd);

		updateMatrix();
	}

	public void init(int npc, int target) {
		npcmax		= npc;
		targetmax	= target;
		clear		= false;

		// The mark and digits show when either goal is active, but `defeat` shows only for an NPC
		// goal.
		mark.setVisible(npcmax != -1 || targetmax != -1);
		defeat.setVisible(npcmax != -1);
		for(int l = 0; l < numcnt.length; l ++)
			numcnt[l].setVisible(npcmax != -1 || targetmax != -1);
		
		initDefeat();
	}	//init()

	public void setNpc(int num, boolean valid) {
		mark.setKGL("efx/mark/goodBadMarkEfx.scm");
		mark.startScript(valid? "good" : "bad");
		updateDefeat(num, valid);
	}

	public void showMark(boolean valid) {
		mark.setKGL("efx/mark/goodBadMarkEfx.scm");
		mark.startScript(valid? "good" : "bad");
	}

	public void hide() {
		// Nothing runs when both goals are off, or after the goal was reached, so the completion
		// animation is not replaced.
		if(targetmax == -1 && npcmax == -1) return;
		if(clear) return;
		// `dfttype` picks a block of 50 in the play ranges; with `dfttype` 2 this plays 125 to
		// 130.
		defeat.play(dfttype * 50 + 25, dfttype * 50 + 30, 50, 1);
		for(int l = 0; l < numcnt.length; l ++)
			numcnt[l].play(35, 40, 50, 1);
	}

	void initDefeat() {
		if(npcmax == -1 && targetmax == -1) return;
		// The intro always uses block 2, so `defeat` starts at 100 plus a random offset from
		// `KMath.rndi(10)` and ends at 120.
		dfttype = 2;
		defeat.play(dfttype * 50 + KMath.rndi(10), dfttype * 50 + 20, 50, 1);
		for(int l = 0; l < numcnt.length; l ++)
			numcnt[l].play(KMath.rndi(10), 23, 50, 1);
		// The shown count resets to 00 while the goal digits come from the active goal.
		numimg1.setImageName("res:/kwtamped2/common/images/dfn_" + 0 + ".agi");
		numimg2.setImageName("res:/kwtamped2/common/images/dfn_" + 0 + ".agi");
		// The NPC goal wins when both are set; for a goal of 12, `maximg1` gets digit 2 and
		// `maximg2` gets digit 1.
		int max = npcmax == -1 ? targetmax : npcmax;
		maximg1.setImageName("res:/kwtamped2/common/images/dfn_" + max % 10 + ".agi");
		maximg2.setImageName("res:/kwtamped2/common/images/dfn_" + max / 10 + ".agi");
	}

	void updateDefeat(int num, boolean valid) {
		// Invalid hits leave the count and animations unchanged; only the mark played in `setNpc`
		// reacts to them.
		if(!valid) return;
		if(npcmax == -1 && targetmax == -1) return;
		// A random block from `KMath.rndi(2)` varies which defeat animation plays on each hit.
		dfttype = KMath.rndi(2);
		defeat.play(dfttype * 50 + 35, dfttype * 50 + 45, 50, 1);
		numcnt[0].play(15, 23, 50, 1);
		// The tens digit animates only from 10 upward, since below that it stays 0.
		if(num / 10 != 0) numcnt[1].play(15, 23, 50, 1);
		numimg1.setImageName("res:/kwtamped2/common/images/dfn_" + num % 10 + ".agi");
		numimg2.setImageName("res:/kwtamped2/common/images/dfn_" + num / 10 + ".agi");

		// Either active goal can complete; for example, with `npcmax` 5 a count of 5 sets `clear`.
		if((npcmax != -1 && num >= npcmax) || (targetmax != -1 && num >= targetmax)) {
			clear = true;
			complete.play(0, 30, 20, 1);
			defeat.play(dfttype * 50 + 10, dfttype * 50 + 30, 50, 1);
			numcnt[0].play(50, 63, 50, 1);
			// Below 10 the tens digit plays the same 30 to 40 range as the goal digits instead of
			// the count animation.
			if(num / 10 != 0)
				numcnt[1].play(50, 63, 50, 1);
			else
				numcnt[1].play(30, 40, 50, 1);
			for(int l = 2; l < numcnt.length; l ++)
				numcnt[l].play(30, 40, 50, 1);
		}
	}

}
