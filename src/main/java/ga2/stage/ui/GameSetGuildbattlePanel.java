/*
 * Guild-battle result screen. showFinalRecord builds the result dialog and works out the winning
 * team from the final record. It fills both teams' totals and per-player rows, and takes the
 * character preview and guild name and icon from each team's first listed player. It then stores
 * phase 5 with a 15-second deadline. It sets winner, l_result, l_guild and r_guild, which
 * actionSetResult and actionSetEmotion read, so those must run after it.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildData;
import ga2.data.UserInfo;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.SkinIcon;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.TournamentRecord;

import raldelin.geom.Vector2D;
import raldelin.gfx.KGLModel;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

public class GameSetGuildbattlePanel extends GameSetPanel{
	public GameSetGuildbattlePanel(StageConnector c,TournamentRecord r){
		super(c,r);
	}

	/** リザルトデータ表示画面 **/
	Container l_result;
	CharaPreviewPanel t1preview;										//	ランキング一位プレヴュー
	CharaPreviewPanel t2preview;
	Container l_guild;													//  左チームギルド
	Container r_guild;													//	右チームギルド
	
	/**
	 * 1 or 2 names the winning group; actionSetResult treats -1 as a draw and actionSetEmotion
	 * treats any other value as one.
	 */
	int winner = -1;

	void showStageResult(){
		showPrizeRecord();
	}
	
	void showFinalRecord(){
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/result_guildbattle.kwt");
		Container c = srt.createContainer(srt.getLibrary());
		c.skipFrameTo(0);
		c.setMouseAccessible(false);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		// Centres the dialog horizontally on the screen size and pins it to the top edge.
		c.setPosition(v.x*0.5f-c.bnd.w/2,0);
		result =  c;
		t1preview = (CharaPreviewPanel)findNamedComponent("t1preview",c);
		t1preview.getStage().setStageMode(9);
		t2preview = (CharaPreviewPanel)findNamedComponent("t2preview",c);
		t2preview.getStage().setStageMode(9);
		
		l_result = (Container)findNamedComponent("result",c);
		
		(next = (Container)findNamedComponent("exit",c)).addActionListener(this);
		
		// red is true when the local player is in group 1; any other group is handled as the
		// right-hand side.
		boolean red = con.getPlayer().getGroup() == 1;				//	自機が左にくるのか右にくるのか	 

		float rf = 0;
		float cf = red ? 1 : 2;

		winner = TournamentRecord.getWinTeam(record.finalrecord);

		// rf selects the resimg frame: 0 with no winner, 1 when the local player's side won, 2
		// otherwise; for example, a group 2 player with winner 2 gets rf 1.
		if (winner == 1) rf = red ? 1 : 2;
		else if (winner == 2) rf = red ? 2 : 1;

		((Container)l_result.findComponent("resimg")).skipFrameTo(rf);
	 	
	 	result.setText("t1point/total",Integer.toString(TournamentRecord.getTeamScore(1,record.finalrecord)));
	 	result.setText("t1point/kill",Integer.toString(TournamentRecord.getTeamKill(1,record.finalrecord)));
		result.setText("t2point/total",Integer.toString(TournamentRecord.getTeamScore(2,record.finalrecord)));
	 	result.setText("t2point/kill",Integer.toString(TournamentRecord.getTeamKill(2,record.finalrecord)));
		
		//	ランカーリスト作成
		PlayerInfo[] t1Players = new PlayerInfo[10];
		PlayerInfo[] t2Players = new PlayerInfo[10];

		// Each team's rows fill in finalrecord order, so these counters name the next free row p0,
		// p1, and so on in that team's list.
		int t1Index = 0;
		int t2Index = 0;

		GetAmped2 ga2 = GetAmped2.getAmped2();
		
	 	for(int i=0; i < record.finalrecord.length ; i++){
		 	PlayerModel pm  =	con.getStage().getPlayerForEntryID(record.finalrecord[i].entryid);
			// A player who has left has no model; the row still shows from the record's group.
			switch(pm != null ? pm.getGroup() : record.finalrecord[i].group){
				case 1: 
				 	t1Players[t1Index] = new PlayerInfo();
				 	// The rank passed is i, the position in the whole finalrecord, so the rank
				 	// shown is i+1 across both teams; the third record entry shows 3 even if it is
				 	// team 2's first.
				 	t1Players[t1Index].setContainer(i,(Container)findNamedComponent("t1list/p"+t1Index,c));
					t1Players[t1Index].setRecord(i);
					// The team's first entry in finalrecord, if still on the stage, supplies the
					// character preview and the guild name and icon.
					if (t1Index == 0 && pm != null)
					{
						
						
						t1preview.setUserInfo(pm.getUserInfo());
						
						// The guild comes from the UserInfo that GetAmped2 returns for the model's
						// useridhash, not from the model's own user info object.
						UserInfo ui = ga2.getUserInfo(pm.getUserInfo().useridhash);
						GuildData gd = ga2.getGuildData(ui.guild);
						l_guild = (Container)findNamedComponent("l_guild",c);
						l_guild.setText("guildname",gd.name);
						((SkinIcon)findNamedComponent("guildicon",l_guild)).setSkinID(gd.iconid);
					}
					t1Index++;
					break;
				case 2: 
				 	t2Players[t2Index] = new PlayerInfo();
				 	t2Players[t2Index].setContainer(i,(Container)findNamedComponent("t2list/p"+t2Index,c));
				 	t2Players[t2Index].setRecord(i);
					if (t2Index == 0 && pm != null)
					{
						
						t2preview.setUserInfo(pm.getUserInfo());
						
						UserInfo ui = ga2.getUserInfo(pm.getUserInfo().useridhash);
						GuildData gd = ga2.getGuildData(ui.guild);
						r_guild = (Container)findNamedComponent("r_guild",c);
						r_guild.setText("guildname",gd.name);
						((SkinIcon)findNamedComponent("guildicon",r_guild)).setSkinID(gd.iconid);
					}
					t2Index++;
					break;
			}
	 	}
		c.performMethod("show");
		add(c);
		
		// Phase 5 and a deadline 15000 ms after Clock.time() are stored in the inherited phase and
		// nexttime fields.
		phase = 5;
		nexttime = Clock.time() + 15000;
	}
	
	//	SetResult
	void actionSetResult(){		
		
		// The local player's group decides the win, lose or draw state of l_result; the guild
		// panels follow winner alone.
		int g =con.getPlayer().getGroup();
		 	
	 	if (g == winner)
	 	{
			((KGLCanvas)l_result.findComponent("efx0")).startScript("start");
			((KGLCanvas)l_result.findComponent("efx1")).startScript("start");
			l_result.performMethod("win");
	 	}else if (winner == -1){
	 		l_result.performMethod("draw");
	 		l_guild.performMethod("draw");
	 		r_guild.performMethod("draw");
	 	}
	 	else
	 	{
	 		l_result.performMethod("lose");
	 	}
	 	
	 	if (winner == 1)
	 	{
	 		l_guild.performMethod("win");
	 		r_guild.performMethod("lose");
	 	}
	 	
	 	if (winner == 2)
	 	{
	 		l_guild.performMethod("lose");
	 		r_guild.performMethod("win");
	 	}
	 	
	 	
	}

	//	SetEmotion
	void actionSetEmotion(){	
			//	勝ち・負け・引き分けのエモーションID
			int	win		=	-650;
			int	lose	=	-651;
			int	draw	=	-652;
			if (winner == 1)
		 	{
				t1preview.performEmotion(win);
				t2preview.performEmotion(lose);
		 	}else if (winner == 2){
			 	t1preview.performEmotion(lose);
				t2preview.performEmotion(win);
		 	}else{
				t1preview.performEmotion(draw);
				t2preview.performEmotion(draw);
		 	}		
	}
	
	
	
	/**
	 * One row of a team list: setContainer binds the row's figures and writes its rank, and
	 * setRecord fills them from finalrecord[num].
	 */
	class PlayerInfo
	{
	 	Container cnt;
	 	TextFigure name;
	 	KGLCanvas face;
	 	TextFigure kill;
	 	TextFigure die;
	 	TextFigure prize_score;
	 	TextFigure total_score;
	 	void setContainer(int _rank,Container c)
		{
			cnt = c;
			TextFigure rank = (TextFigure)findNamedFigure("rank",c);
			name = (TextFigure)findNamedFigure("name",c);
			face = (KGLCanvas)findNamedComponent("face",c);
			kill = (TextFigure)findNamedFigure("kill",c);
			die = (TextFigure)findNamedFigure("die",c);
			// The prize score figure is the one named "core_score".
			prize_score = (TextFigure)findNamedFigure("core_score",c);
			total_score = (TextFigure)findNamedFigure("total_score",c);

		 	
		 	rank.setText(Integer.toString(_rank+1));
		}
	 	void setRecord(int num)
	 	{
	 		TournamentRecord.Player player = record.finalrecord[num];

	 		// A null record entry clears the face and disables the row.
	 		if ( player != null ) {
		 		PlayerViewModel pvm = (PlayerViewModel)con.getStage().getPlayerForEntryID(player.entryid);
		 		// A player no longer on the stage shows "???" and keeps the row's existing face,
		 		// but kill, death and score values still come from the record.
		 		if (pvm != null) {
			 	 	name.setText(pvm.getName());
			 	 	name.reduceStrWidth();
			 	 	face.setKGL(new FacePreview(pvm));
			 	 } else {
			 	 	name.setText("???");
			 	 }
			 	kill.setText(Integer.toString(player.killpt));
			 	die.setText(Integer.toString(player.diept));

				int sc = 0;

				// Sums every prize entry with this entryid; entries of 100 and 50 show 150, and
				// none shows 0.
				for ( int i=0; i < record.prize.length; i++ ) {
					if ( record.prize[i].entryid == player.entryid ) {
						sc += record.prize[i].score;
					}
				}
				
				prize_score.setText(Integer.toString(sc));
			 	total_score.setText(Integer.toString(player.score));
			 	
			 	// The local player's row gets the "me" state so it stands out from the others.
			 	cnt.performMethod(player.entryid == con.getPlayer().getEntryID() ? "me" : "enable");
	 		} else {
	 			face.setKGL((KGLModel)null);
			 	cnt.performMethod("disable");
	 		}
	 	}
	}

}
