/*
 * Sets the three skill slots of an accessory. The constructor builds the list of selectable
 * skills, loads the layout, then loads the user's accessories and selects one. Selecting an
 * accessory resets each Skill slot to the accessory's tune-up values. Picking a skill in a slot
 * updates that slot and OK's enabled state. OK sends the accessory id and the three skill ids,
 * then reloads from the reply.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.SkillData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import java.util.ArrayList;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.Event;
import raldelin.util.RaldelinUtil;

/* サービス用スキルレベル設定ダイアログ */

public class GMSetSkillPanel extends AmpedPopupWindow{

	KWTStruct srt;
	Container ok, cancel;
	EquipButton accs;
	UserItems.Item sel;
	Skill[] skill;
	UserItems.Item[] skillitems;
	
	GMSetSkillPanel(UserItems items,int accs){
		// Must run first, because Skill.init, reached through setUserItems, hands skillitems to
		// each slot's button.
		createSkillItems();
		
		LookAndFeel laf=LookAndFeel.getLAF();
		
		srt=laf.getKWTStruct("kwtdocs/dlg/gm_setskill.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
		
		// Needs accs and skill, which finishContainerData assigns from the loaded layout.
		setUserItems(items,accs);
	}
	
	void createSkillItems(){
		ArrayList<UserItems.Item> a=new ArrayList<UserItems.Item>();
		SkillData[] s=GameSetting.getSetting().skill;
        // Id 0 is listed first; set shows no icon for ids of 0 or less.
        a.add(new UserItems.Item((byte)6,0));
		for(int l=0;l<s.length;l++){
			if(s[l]!=null)
				a.add(new UserItems.Item((byte)6,l));
		}
		skillitems=a.toArray(new UserItems.Item[a.size()]);
	}
	
	protected void finishContainerData(){
		ok=(Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		cancel=(Container)findNamedComponent("cancel",this);
		cancel.addActionListener(this);
		accs=(EquipButton)findNamedComponent("accs",this);
		accs.addActionListener(this);
		
		skill=new Skill[3];
		for(int l=0;l<3;l++){
			skill[l]=new Skill((Container)findNamedComponent("skill"+l,this));
		}
	}
	
	protected void actionComponent(Component c){
	}

	protected boolean checkEnd(Event e){
		return (e.getID()==16385);
	}
	
	void setUserItems(UserItems items,int select){
		UserItems.Item s=items.getItem(5,select);
		accs.setItems(s,items.getList(5),null);
		selectAccs(s);
	}
	
	void selectAccs(UserItems.Item i){
		// An accessory id of 0 or less counts as none: OK stays off and the slot containers are
		// disabled.
		sel=(i!=null&&i.id>0)?i:null;
		accs.setEquipItem(i);
		for(int l=0;l<skill.length;l++){
			// Slot l starts from the accessory's tune-up value l, or 0 with no accessory, as both
			// its loaded and its current value.
			skill[l].init(i!=null?i.getTuneUp(l):0);
		}
	}
	
	void updateEnable(){
		// Runs after every slot change, so after selectAccs it reflects all three slots.
		ok.setEnabled(sel!=null&&isChanged());
		for(int l=0;l<skill.length;l++){
			skill[l].cnt.setEnabled(sel!=null);
		}
	}
	
	boolean isChanged(){
		for(int l=0;l<skill.length;l++){
			if(skill[l].isChanged())return true;
		}
		return false;
	}
	
	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		
		if(src==accs){
			String cmd=e.getActionCommand();
			
			if("select".equals(cmd)){
				selectAccs((UserItems.Item)e.getArgument());
			}
		}else if(src==ok){
			if(sel!=null&&isChanged()){
				GetAmped2 ga2=GetAmped2.getAmped2();
				Object o;
				try{
					o=ga2.command("gm_set_skill",new int[]{sel.id,skill[0].get(),skill[1].get(),skill[2].get()});
				}catch(AmpedException ec){
					// A failed command leaves the dialog and the choices not yet sent as they are.
					return;
				}
				// Reloading from the reply re-inits every slot, so before equals after again and
				// OK turns off.
				this.setUserItems((UserItems)RaldelinUtil.argv(o,0),sel.id);
				ga2.updateUserData(o);
				StageConnector con=ga2.getStageConnector();
				// The reply's second value is sent as event 110 only when a stage is connected and
				// this accessory is the one the user has on.
				if(con!=null&&sel.id==ga2.getUserInfo().accs){
					con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(),110,RaldelinUtil.argv(o,1)));
				}
				playSound(oksound);
			}
		}else if(src==cancel){
			end();
		}
	}
	
	class Skill implements ActionListener{
		Container cnt;
		EquipButton btn;
		ImageFigure lv;
		TextFigure name;

		int before;
		int after;
		
		Skill(Container cnt){
			this.cnt=cnt;
			btn=(EquipButton)findNamedComponent("btn",cnt);
			btn.popuppos=1+2;
			btn.popupposy=1+1;
			lv=(ImageFigure)findNamedFigure("lv",cnt);
			name=(TextFigure)findNamedFigure("name",cnt);
			btn.addActionListener(this);
		}
		
		boolean isChanged(){
			if(before!=after)return true;
			return false;
		}
		
		int get(){
			return after;
		}
		
		void init(int id){
			before=id;
			btn.setItems(null,skillitems,null);
			set(id);
		}
		
		void set(int id){
			after=id;
			btn.setEquipItem(id>0?new UserItems.Item((byte)6,id):null);
			
			SkillData s=GameSetting.getSetting().getSkill(id);
			if(s!=null){
				name.setText(s.getName());
				name.reduceStrWidth();
				setLevel(s.skilllevel);
			}else{
				name.setText("");
				lv.setImageName(null);
			}
			
			// Frame 1 marks a slot whose value differs from the loaded one.
			cnt.skipFrameTo(isChanged()?1:0);
			updateEnable();
		}
		
		void setLevel(byte slv){
			// Level 0 shows image skilllv1; the level colour tints both the image and the name.
			lv.setImageName("skilllv"+(slv+1));
			KWTColor c=new KWTColor(SkillData.getLevelColor(slv));
			lv.setColor(c);
			name.setColor(c);
		}
		
		public void actionPerformed(ActionEvent e){
			String cmd=e.getActionCommand();
			
			if("select".equals(cmd)){
				UserItems.Item s=(UserItems.Item)e.getArgument();
				// A null selection is ignored. The update runs under PAINT_LOCK so painting never
				// sees a half-updated slot.
				if(s!=null){
					synchronized(KWTManager.PAINT_LOCK){
						set(s.id);
					}
				}
			}
		}
	}
}
