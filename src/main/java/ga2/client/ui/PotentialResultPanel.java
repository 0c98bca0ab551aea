/*
 * Shows the outcome of a potential operation on one accessory. The constructor loads the result
 * layout, wires the close button, adds an item description area and binds a single result slot to
 * the "f0" container. setResults hands the whole argument bundle to that slot. The slot fills in
 * the before and after levels, equips and describes the item, plays the level and change bars and
 * sets the skill help. Closing plays a sound, waits for the blink and then ends the parent dialog.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.SkillData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemDescription;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

public class PotentialResultPanel extends MixResultPanel {
	EquipButton accs;
	protected ItemDescription desc;
	
	public PotentialResultPanel() {
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/potentialresult.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

	    buttonClose = (Container)findNamedComponent("close",this);
	    buttonClose.addActionListener(this);
	    accs = (EquipButton)findNamedComponent("accs",this);
	    desc = new ItemDescription();
	    desc.setRect(10, 130, bnd.w-20, bnd.h-180);
	    add(desc);
	    // Only slot 0 of res is filled here, so setResults must not run before this constructor
	    // has finished.
	    res[0] = new ResultPotential();
    	res[0].setContainer((Container)findNamedComponent("f0",this));
	}
	
	public void setResults(Object r_) {
		res[0].setResult(r_);
	}

	public void actionPerformed(ActionEvent e_) {
		if(e_.getSource() == buttonClose) {
			// The listener is removed before the blocking blink, so later clicks on close no
			// longer reach this handler.
			buttonClose.removeActionListener(this);
			playSound(1004);
			// The blink finishes before the dialog ends; the parent must be an AmpedDialog or the
			// cast below throws.
			buttonClose.performMethodAndWait("blink");
			((AmpedDialog)getParent()).end();
		}
	}
	
	class ResultPotential extends Result {
		float add;
		Container add_bar,l_bar;
		
		ResultPotential() {
		}
		
		void setContainer(Container c) {
			super.setContainer(c);
			add_bar = (Container)bar.findComponent("add");
			l_bar = (Container)bar.findComponent("l_bar");
			System.out.println("bar:"+bar+", add_bar:"+add_bar+", l_bar:"+l_bar);
		}
		
		void setResult(Object r_) {
			// The bundle holds the base result at index 0, the integer change at index 1 and the
			// item at index 2.
			super.setResult(RaldelinUtil.argv(r_,0));
			add = RaldelinUtil.argi(r_,1);
    		((TextFigure)cnt.findFigure("lv_bef")).setText(Integer.toString(res.force));
    		((TextFigure)cnt.findFigure("lv_aft")).setText(Integer.toString((int)(res.force+add)));
		    UserItems.Item item = (UserItems.Item)RaldelinUtil.argv(r_,2);
		    accs.setItems(item,GetAmped2.getAmped2().getUserItems().getItemList(5,false),null);
		    accs.getIconBoard().equip(item);
		    desc.setItem(item);
			bar.play(0,0,10,1);
			// The level bar frame is half of force, capped at 10: force 12 gives frame 6, and
			// force 30 gives 10.
			l_bar.skipFrameTo(Math.min(10, res.force*0.5f));
			System.out.println("l_bar:"+(res.force*0.5f));
		    
			// A zero change hides the change bar and skips the animation and placement below.
			boolean up = add != 0f;
			add_bar.setVisible(up);
			if(up) {
				// animation starts at frame 0 for a gain, frame 30 for a loss
				float base = add > 0 ? 0 : 30;
				if(base == 0f)
					cnt.performMethod("fade");
				else
					cnt.performMethod("fade_f");
				// A change of 5 or more plays at speed 2; smaller or negative changes play at 0.5.
				float speed = add >= 5f ? 2f : 0.5f;
				// The bar plays from base to base plus half the change: a change of 4 runs frames
				// 0 to 2, and a change of -4 runs 30 to 28.
				add_bar.play(base,base+add/2f,speed,1);
				// A gain places the bar at force times 8.6; a loss moves it 171 further left, so
				// force 10 gives 86 or -85.
				if(base == 0f)
					add_bar.setPosition(res.force*8.6f,0);
				else
					add_bar.setPosition(-30f*5.7f+res.force*8.6f,0);
			}
			
			SkillData sd = GameSetting.getSetting().getSkill(res.skill);
			findNamedComponent("c_skill",cnt).setHelpValue(sd);

			System.out.println("force:"+res.force+", add:"+add+", x:"+(res.force*8.6f));
		}
	}
}
