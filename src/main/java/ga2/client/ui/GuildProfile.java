/*
 * Shows a popup with a guild's name, score, comment, icon and member list. The popup moves from
 * the cursor position to the clipped centre of the screen. Clicking a member opens that player's
 * profile.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildInfo;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerProfile;
import ga2.laf.amped2.SkinIcon;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

/**
 * names:<p>
 * name:[TextFigure] - the title text<p>
 * comment:[TextFigure] - comment text<p>
 * score:[TextFigure] - score<p>
 * scroll:[ScrollPane]- guild member list<p>
 * 
 */
public class GuildProfile extends AmpedPopupWindow{
	KWTStruct srt;
	GuildInfo ginfo;
	TextFigure name, score, comment;
	SkinIcon icon1, icon2;
	ScrollPane scroll;
	PlayerNameList members;
	
	/**
	 * show guild profile popup
	 */
	public static void showGuildProfile(UserData ud, GuildInfo gi, KWTManager manager){
		// The popup starts at the cursor and moves to the screen centre, clipped so that it fits
		// within the screen size.
		GuildProfile gp = new GuildProfile(ud, gi);
        //start position
		Vector2D v0 = manager.getCursorPos(new Vector2D());
        //destination position
        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        gp.setMotion(
        		v0,
        		gp.clipPosition(new Vector2D((int)(v.x * 0.5f), (int)(v.y*0.5f)), v));
        gp.show(manager);
	}
	
	public GuildProfile(UserData ud, GuildInfo gi) {
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/guildprofile2.kwt"));
		setGuildInfo(ud, gi);
	}

	/**
	 * The constructor's setGuildInfo call uses these fields, so they must already be assigned by
	 * the time it runs.
	 */
	protected void finishContainerData(){
		name = (TextFigure)findNamedFigure("name", this);
		score = (TextFigure)findNamedFigure("score", this);
		comment = (TextFigure)findNamedFigure("comment", this);
		icon1 = (SkinIcon)findNamedComponent("icon1", this);
		icon2 = (SkinIcon)findNamedComponent("icon2", this);
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		members = new PlayerNameList();
		scroll.setContent(members);
		
		members.addActionListener(this);
	}
	
	public void setGuildInfo(UserData ud, GuildInfo gi){
		ginfo = gi;
		name.setText(gi.name);
		score.setText(RaldelinUtil.getScoreString(gi.score));
		comment.setText(gi.comment);
		
		members.setMyUserInfo(ud.info);
		members.setUserRelations(ud.relations);
		GetAmped2 amped = GetAmped2.getAmped2();
		// The fetched list is read by position, so it must hold one UserInfo for each member id,
		// in the same order.
		ArrayList userInfos = amped.getUserInfoList(gi.members);
		for(int idx=0;idx<gi.members.length;idx++){
				UserInfo ui = (UserInfo)userInfos.get(idx);
				members.addPlayer(ui);
		}
		
		icon1.setSkinID(gi.iconid);
		icon2.setSkinID(gi.iconid);
	}
	
	/**
	 * A member click opens that player's profile and consumes the event; other sources are
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == members){
			UserInfo ui = members.getSelectedUserInfo();
			PlayerProfile.showPlayerProfile(ui,getKWTManager());
			e.consume();
		}
	}
}
