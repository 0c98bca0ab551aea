/*
 * Modal dialog that edits a user's restriction mask of twelve bit flags. The constructor ticks
 * check_0 to check_11 from the bits of the given mask. OK rebuilds the mask from the ticks, sends
 * it with the user's entry id as a one-way gm_restrict command and closes; cancel only closes.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.UserInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;

public class GMRestrictPanel extends AmpedPopupWindow{

	UserInfo ui;
	short restrict;
	
	KWTStruct srt;
	
	TextFigure name;
	Container ok, cancel;
	Component[] check=new Component[RESTRICT_NUM];
	
	private static final int RESTRICT_NUM=12;
	/**
	 * Entry i is bit 1<<i, matching check_i.
	 */
	int[] restrictList={0x0001,0x0002,0x0004,0x0008,
						0x0010,0x0020,0x0040,0x0080,
						0x0100,0x0200,0x0400,0x0800};		
	
	GMRestrictPanel(UserInfo _ui,short _restrict,UserInfo gm){
		ui=_ui;
		restrict=_restrict;
		setModal(true);
		
		LookAndFeel laf=LookAndFeel.getLAF();
		
		srt=laf.getKWTStruct("kwtdocs/dlg/gm_restrict2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		p.setPosition(laf.getSizeDimension().x*0.5f,laf.getSizeDimension().y*0.5f);
		updateMatrix();
		
		name=(TextFigure)findNamedFigure("name",this);
		name.setText(ui.name);
		
		ok=(Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		cancel=(Container)findNamedComponent("cancel",this);
		cancel.addActionListener(this);
		
		for(int i=0;i<RESTRICT_NUM;i++){
			check[i]=findNamedComponent("check_"+i,this);
			if((restrict&restrictList[i])!=0){
				((Selectable)check[i]).setSelected(true);
			}
			else{
				((Selectable)check[i]).setSelected(false);
			}
		}
		
		GameSetting set=GameSetting.getSetting();
		if(set.assistDisabled(gm,2)){
			// The index is the bit position, taken from the binary string length: 0x0001 gives
			// "1", index 0, and 0x0020 gives "100000", index 5. These two boxes ignore the mouse
			// but keep their state, so OK sends them unchanged.
			check[Integer.toBinaryString(0x0001).length()-1].setMouseAccessible(false);
			check[Integer.toBinaryString(0x0020).length()-1].setMouseAccessible(false);
		}
	}

	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		GetAmped2 ga2=GetAmped2.getAmped2();
		if(src==ok){
 			// The mask starts empty, so only boxes ticked now are sent; all twelve bits fit in the
 			// short.
 			short newrst=0;
			for(int i=0;i<RESTRICT_NUM;i++){
				if(((Selectable)check[i]).isSelected())
					newrst|=restrictList[i];
			}
			restrict=newrst;
			ga2.onewayCommand(null,"gm_restrict",new Object[]{ui.entryid, restrict});
			end();
		}else if(src==cancel){
			end();
		}
	}
	
	protected boolean checkEnd(Event e){
		switch(e.getID()){
		case 16385:
			return true;
		default:
			return false;
		}
	}
}
