/*
 * Menu panel for editing the player's comment and eight chat shortcuts, each a message plus an
 * emotion item. setUserData works on a clone of UserData and keeps backups of its info and
 * shortcuts. Comment edits go into ui as they are typed, and closing rebuilds the shortcuts from
 * the widgets, compares both parts with the backups and sends only what changed: through the
 * "write_mydata" command when a GetAmped2 instance exists, otherwise through the StageConnector.
 * showing records the focused component so closing can restore it.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChatFilter;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems.Item;
import ga2.data.UserShortcuts;
import ga2.laf.amped2.EquipButton;
import ga2.stage.StageConnector;

import java.util.ArrayList;
import java.util.List;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextArea;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.TextEvent;

public class PlayerChatPanel extends Container implements StageMenuHandler.Menu{

	StageConnector		con;

	UserData	ud;
	UserInfo			ui;
	UserShortcuts	us;

	UserInfo			uibackup;
	UserShortcuts	usbackup;

	/**
	 * One per key container f1 to f8.
	 */
	Shortcut[]		ss			= new Shortcut[8];

	TextArea			comment;

	Component			prevfocus;

	public PlayerChatPanel(){
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playerchat2.kwt");
		this.setStruct(srt);
		bnd.set(srt.bnd);

		(comment = (TextArea)findNamedComponent("comment", this)).addTextListener(this);

		for(int i = 0; i < 8; i++){
			ss[i] = new Shortcut();
			ss[i].setContainer(i, (Container)findNamedComponent("f" + (i + 1), this));
			// Slots 0 and 4 get popupposy 0, the rest 2; slots 4 to 7 get popuppos 4, slots 0 to 3
			// get 3.
			if(i == 0 || i == 4){
				ss[i].emo.popupposy = 0;
			}else{
				ss[i].emo.popupposy = 2;
			}
			if(i > 3){
				ss[i].emo.popuppos  = 4;
			}else{
				ss[i].emo.popuppos  = 3;
			}
		}
	}
	public void setStageConnector(StageConnector c){
		con = c;
	}

	public void setUserData(UserData d){
		this.ud		= (UserData) d.clone();
		this.ui		= ud.info;
		this.us		= ud.shortcuts;
		// Backups are taken before any edit; closing compares against them to decide what to send.
		uibackup	= (UserInfo) ui.clone();
		usbackup	= (UserShortcuts) us.clone();

		comment.setText(ui.comment);
		// Emotion choices are the owned items of kinds 8 and 18.
		Item[] emolist = ud.items.getList(new int[]{8, 18});

		if(us.chatsc == null){
			// The loop below dereferences us.chatsc, so this call has to leave it non-null.
			us.getDefaultChatShortcut(8, ud.items);
		}

		for(int i = 0; i < 8; i++){
			// Slots beyond the stored array get null; with 5 entries, slots 5 to 7 are cleared.
			ss[i].setShortcut(emolist, i >= us.chatsc.length ? null : us.chatsc[i]);
		}
	}

	public void textValueChanged(TextEvent e){
		Object src = e.getSource();
		if(src == comment){
			ui.comment = ChatFilter.throughFilter(comment.getText());
		}
	}


	public void showing(){
		// con must be set through setStageConnector before the panel is shown.
		prevfocus = con.getContainer().getKWTManager().getFocusedComponent();
	}

	public void closing()
		throws Exception
	{
    	// Focus goes back only when it currently sits inside this panel.
    	if (prevfocus != null && containsFocused()){
			prevfocus.requestFocus();
		}

    	UserShortcuts.ChatShortcut[] cs = new UserShortcuts.ChatShortcut[8];
    	for(int i = 0; i < 8; i++){
    		cs[i] = ss[i].toChatShortcut();
    	}
    	// Replaced before the comparison, so shortcut edits count as a change.
    	us.chatsc = cs;

    	final boolean	uichanged		= !(uibackup.equals(ui));
    	final boolean	uschanged		= !(usbackup.equals(us));
		if(!uichanged && !uschanged)	return;

    	final GetAmped2 amped = GetAmped2.getAmped2();
    	if(amped != null){
			final List	arg		= new ArrayList();
			// Only the changed objects are sent; if only the comment changed, arg holds just ui.
			if(uichanged)	arg.add(ui);
			if(uschanged)	arg.add(us);

			System.out.println("PC " + uichanged);
			amped.updateUserData(amped.command("write_mydata", arg.toArray()));
    	}else{
    		// On this path both ui and us are sent whenever either changed.
    		if(con != null){
    			con.updateUserData(ui);
    			con.updateUserData(us);
    		}
    	}
	}

	public TextInput getMsg(int id){
		// The null check does not guard the index; an id outside 0 to 7 throws.
		return ss[id] != null ? ss[id].msg : null;
	}

	class Shortcut implements ActionListener{
		Container	cnt;
		TextArea		msg;
		EquipButton	emo;

		void setContainer(int idx, Container c){
			// Label keys run from key1 to key8.
			c.setText("f", "$menu.playerchat.key" + (idx + 1));
			((TextFigure)findNamedFigure("f", c)).reduceStrWidth();
			msg = (TextArea)findNamedComponent("msg", c);
			(emo = (EquipButton)findNamedComponent("emo", c)).addActionListener(this);
		}
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == emo){
				if("select".equals(e.getActionCommand())){
					Item i = (Item)e.getArgument();
					emo.setEquipItem(i);
				}
			}
		}

		void setShortcut(Item[] emolist, UserShortcuts.ChatShortcut c){
			if(c != null && c.msg != null){
				msg.setText(c.msg);
			}
			Item[] list = new Item[emolist.length + 1];
			// A kind 8, id 0 item is placed first, ahead of the owned emotions.
			list[0] = new Item((byte)8, 0);
			System.arraycopy(emolist, 0, list, 1, emolist.length);
			// With no stored shortcut the button starts with no current item.
			Item now = (c == null ? null : ud.items.getItem(c.getEmoKind(), c.getEmoID()));
			emo.setItems(
					now,
					list,
					null);
		}
		UserShortcuts.ChatShortcut toChatShortcut(){
			// An empty message with no emotion yields null, and that slot is stored as null.
			if(msg.getText().length() == 0 && emo.getCurrentItem() == null){
				return null;
			}
			UserShortcuts.ChatShortcut c = new UserShortcuts.ChatShortcut();
			c.msg = msg.getText();
			c.setEmotion(emo.getCurrentItem());

			return c;
		}
	}
}
