/*
 * Stage panel that records which NPC was last clicked or hovered: it reads the npc value from the
 * PlayerViewModel carried by "click" and "oncursor" action events, then passes each event on to
 * StagePanel. The constructor sizes the panel and places the connector's stage canvas.
 * initTopPanel loads the lounge layout, wires the top panel, adds a shop menu container and hides
 * parts according to settings. setVisibleTopPanel shows or hides the top panel, that container and
 * help together, and does nothing until initTopPanel has set both.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.TopPanel;
import ga2.data.PlayTimeLimit;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;

public class EventStagePanel extends StagePanel
{
	/**
	 * Stays -1 until a matching event arrives, then keeps the last npc value; nothing here resets
	 * it.
	 */
	public int					clicknpcid		= -1;						//	クリックＩＤ
	public int					oncursornpcid	= -1;						//	オンカーソルＩＤ
	
	/**
	 * modelClick runs first, so the ids are updated whatever the superclass does with the event.
	 */
	protected boolean processActionEvent(ActionEvent e){
		modelClick(e);
		return super.processActionEvent(e);
	}
	
	public void modelClick(ActionEvent e)
	{
		if ("click".equals(e.getActionCommand()))
		{
			if (e.getArgument() instanceof PlayerViewModel)
			{
				clicknpcid = ((PlayerViewModel)e.getArgument()).getStagePlayData().npc;
			}
		}
		if ("oncursor".equals(e.getActionCommand()))
		{
			if (e.getArgument() instanceof PlayerViewModel)
			{
				oncursornpcid = ((PlayerViewModel)e.getArgument()).getStagePlayData().npc;
			}
		}
	}

	public EventStagePanel(StageConnector c,float cw,float ch)
	{
		super(c);
		setRect(0,0,cw,ch);

		placeStageCanvas(con.getStageCanvas());
		
	}

	Container menucnt,presentmenu,skinbbsmenu,shopmenu,exit;
	public void initTopPanel()
	{
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/stage_lounge2.kwt");
		setStruct(srt);
		toppanel = (TopPanel)findNamedComponent("toppanel",this);
		toppanel.setTopMenuType(0);
		toppanel.setGetAmped2(GetAmped2.getAmped2());
		toppanel.setStageConnector(con);
		
		// The "e:menu_shop" panel is built by hand from the layout library, given its library
		// bounds and made to ignore the mouse; it is kept as menucnt so it is shown and hidden
		// with the top panel.
		ContainerData mscd = srt.getLibrary().getPanel("e:menu_shop");
		Container msc = new Container();
		msc.setContainerData(mscd,srt.getLibrary());
		msc.bnd.set(mscd.bnd);
		msc.updateMatrix();
		msc.setMouseAccessible(false);
		add(msc);
		menucnt = msc;
		
		GameSetting set = GameSetting.getSetting();
			presentmenu = findMenu("presentmenu","$topmenu.help.present","[F5]","present");
			skinbbsmenu = findMenu("skinbbsmenu","$topmenu.help.skinbbs","[F6]","bbsskin");
			shopmenu = findMenu("shopmenu","$topmenu.help.shop","","");
			exit = findMenu("exit","$topmenu.help.exitlobby","[ESC]","moveworldmap");
		if(presentmenu != null){
			if (FluidSetting.getSetting().presentenabled ==false)
				presentmenu.setVisible(false);
		}
		if(skinbbsmenu != null){
			if (set.skinbbsenabled == false)
				skinbbsmenu.setVisible(false);
		}
		if(shopmenu != null){
			if (set.destselection == true)
				shopmenu.setVisible(false);
		}
		if(exit != null){
			if (set.worldmapenabled == false)
				exit.setVisible(false);
		}
			
			
		toppanel.showPlayTime(PlayTimeLimit.getFlag(1)); 
		// Server time shows only in lounge mode outside the matching room; when it is hidden, the
		// top menu offset becomes 1.
		boolean servertimeenabled = set.showservertime && stage.isLoungeMode() && !stage.isMachingRoomMode();
		toppanel.showServerTime(servertimeenabled);
		toppanel.showChannelInfo(set.showchannelinfo);
		toppanel.setTopMenuTypeOffset(servertimeenabled ? 0 : 1);

		// The menu container and help start hidden until setVisibleTopPanel(true).
		menucnt.setVisible(false);
		showHelp(false);
	}
	public void setVisibleTopPanel(boolean b){
		if (toppanel == null || menucnt == null) return;
		toppanel.performMethod(b ? "showTop" : "hideTop");
		menucnt.setVisible(b);
		showHelp(b);
	}
	
	

}
