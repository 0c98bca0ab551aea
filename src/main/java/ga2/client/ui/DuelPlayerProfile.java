/*
 * Shows a player's profile in a window: name, score, character preview, rank icons, duel
 * statistics and up to ten recent duel log rows. The constructor loads the layout and picks either
 * the new or the old rank figures, depending on enabledRankEquip. setUserProfile fills the fields
 * and, when duel data has a log, sends an asynchronous duel_getlognames request. Its
 * DuelLogInfoHandler later fills and reveals the history rows under the paint lock. getDuelName
 * separately classifies a player's bet statistics.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.RankData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public class DuelPlayerProfile extends Window{
	/**
	 * Initialised as a field, so it is ready before the constructor body calls setStruct.
	 */
	KWTStruct srt= LookAndFeel.getLAF().getKWTStruct("kwtdocs/duelplayerinfo2.kwt");
	private CharaPreviewPanel preview;
	private TextFigure name;
	private TextFigure score;
	private TextFigure[] pinfo;
	private ImageFigure rank;
	private ImageFigure scrank;
	private TextFigure rankname;
	private Container[] history;
	private ImageFigure gtype;

	public DuelPlayerProfile() {
		setStruct(srt);
        bnd.set(srt.bnd);
        updateMatrix();
        preview= (CharaPreviewPanel)findNamedComponent("preview", this);
        name= (TextFigure)findNamedFigure("name", this);
        // In old-rank mode scrank stays null, so setUserProfile must see the same setting value
        // and only touch scrank in new-rank mode.
        if(GameSetting.getSetting().enabledRankEquip()){
            findNamedComponent("newrank", this).setVisible(true);
            findNamedComponent("oldrank", this).setVisible(false);
            score= (TextFigure)findNamedFigure("score", this);
            rank= (ImageFigure)findNamedFigure("rank", this);
            scrank= (ImageFigure)findNamedFigure("scrank", this);
            rankname= (TextFigure)findNamedFigure("rankname", this);
        }else{
            findNamedComponent("newrank", this).setVisible(false);
            findNamedComponent("oldrank", this).setVisible(true);
            score= (TextFigure)findNamedFigure("o_score", this);
            rank= (ImageFigure)findNamedFigure("o_rank", this);
            rankname= (TextFigure)findNamedFigure("o_rankname", this);
        }
        // Six info slots start empty; setUserProfile fills only indices 0 to 4.
        pinfo= new TextFigure[6];
        for(int i=0; i < pinfo.length; ++i){
        	pinfo[i]=(TextFigure)findNamedFigure("i"+i, this);
        	pinfo[i].setText("");
        }
        // All ten history rows start hidden and are revealed only by the log-name handler.
        history=new Container[10];
        for(int i=0; i < history.length; ++i){
        	history[i]=(Container)findNamedComponent("h"+i, this);
        	history[i].setVisible(false);
        }
        gtype= (ImageFigure)findNamedFigure("gtype", this);

        startmethod="show";
        opensid= 1031;
	}
	
	/**
	 * Wins are half of winpt in game record 5, and losses are exp minus that half; winpt=41 and
	 * exp=30 give w=20 and l=10 by integer division.
	 */
	void setUserProfile(UserInfo ui, UserDuelData duel, UserRecords rec, int guardmode){
		UserRecords.Record gr = null;
		if(rec != null && rec.gamerec != null)
			gr = (UserRecords.Record)rec.gamerec.get(5);
		int w = gr == null ? 0 : gr.winpt/2;
		int l = gr == null ? 0 : gr.exp - gr.winpt/2;
        name.setText(ui.name);
        score.setText(RaldelinUtil.getScoreString(ui.score));
        preview.setUserInfo(ui);
        RankData.Rank rankdata= ui.getRank();
        if(GameSetting.getSetting().enabledRankEquip()){
            rank.setTexture(rankdata.getIconTex());
            scrank.setTexture(ui.getRank(true).getSmallIconTex());
        }else{
            rank.setTexture(rankdata.getSmallIconTex());
        }
        rankname.setText(rankdata.getName());
        rankname.reduceStrWidth();
        // Duel statistics are written only when both duel and rec are present; otherwise the info
        // slots keep their previous text.
        if(duel != null && rec != null){
	        GameSetting set= GameSetting.getSetting();
	        pinfo[0].setText(""+(duel == null ? 0 : duel.rating));
	        pinfo[1].setText(set.rank.getDuelClass(duel == null ? 0 : duel.cls).name);
	        pinfo[2].setText(""+(duel == null ? 0 : duel.winstreak));
	        pinfo[3].setText(""+w);
	        pinfo[4].setText(""+l);
	        ((Container)findNamedComponent("bettitle", this)).setVisible(false);
	        GetAmped2 amped=GetAmped2.getAmped2();
	        if(duel.log != null){
	        	// Collects the opponent ids from the log so the server can return their names; the
	        	// handler keeps this duel to match the names back to rows.
	        	int[] logids = new int[duel.log.length];
	        	for(int i=0; i < duel.log.length; ++i){
	        		logids[i] = duel.log[i].userid;
	        	}
	        	amped.onewayCommand(new DuelLogInfoHandler(duel), "duel_getlognames", logids);
	        }
        }
		setGuard(guardmode);
	}
	/**
	 * Mode -1 clears the guard image, mode 0 selects the "a" icon, and any other mode selects the
	 * "m" icon.
	 */
	void setGuard(int guardmode){
		if(gtype == null)	return;
		gtype.setImageName(guardmode != -1 ? 
			"$kwtamped2/guard_s"+(guardmode == 0? "a":"m")+".agi" : null);
	}

	private class DuelLogInfoHandler implements Terminal.OnewayHandler {
		final UserDuelData duel;
		private DuelLogInfoHandler(UserDuelData d){duel = d;}
	    public void handleOnewayReturn(int command, Object obj){
	    	// The reply must be an Object[] whose first element is a String[] of names and whose
	    	// second is a parallel int[] of user ids.
	    	if(obj == null || !(obj instanceof Object[]))
	    		return;
	    	Object[] oo=(Object[])obj;
	    	if(obj == null || !(oo[0] instanceof String[]) || !(oo[1] instanceof int[]))
	    		return;
	    	String[] names=(String[])oo[0];
	    	int[] uids=(int[])oo[1];
			GameSetting set= GameSetting.getSetting();
			// Figures are changed under the paint lock so drawing never sees a half-updated row.
			synchronized(KWTManager.PAINT_LOCK){
		    	for(int i=0; i < history.length; ++i){
		    		// Only rows that are still hidden are filled, and rows past the end of the log
		    		// stay hidden.
		    		if(!history[i].isVisible()){
		    			if(duel == null || duel.log == null || i >= duel.log.length){
		    				history[i].setVisible(false);
		    				continue;
		    			}
		    			boolean f = false;
		    			int j;
		    			// Searches for the log entry's user id; j then indexes the parallel names
		    			// array.
		    			for(j = 0; j < uids.length; ++j){
		    				if(uids[j] == duel.log[i].userid){
		    					f = true;
		    					break;
		    				}
		    			}
		    			// A row is shown only if a name came back for that opponent.
		    			if(names == null || !f ||
		    					names[j] == null){
		    				history[i].setVisible(false);
		    				continue;
		    			}
			    		((TextFigure)DuelBattlePanel
			    				.findNamedFigure("c"+i, DuelPlayerProfile.this))
			    		.setText(
			    			set.rank.getDuelClass(duel.log[i].cls).name);
			    		TextFigure n=(TextFigure)DuelBattlePanel
			    			.findNamedFigure("n"+i, DuelPlayerProfile.this);
			    		n.setText(names[j]);
			    		n.reduceStrWidth();
			    		// A win value of 0 selects frame 1, 1 selects frame 0, and anything else
			    		// selects frame 2.
			    		int frame=duel.log[i].win==0?1:
			    						(duel.log[i].win==1?0:2);
			    		((Container)DuelBattlePanel
			    				.findNamedComponent("r"+i, DuelPlayerProfile.this))
			    			.skipFrameTo(frame);
			    		// Official duels move the whole row to frame 1.0.
			    		if(duel.log[i].official){
			    			history[i].skipFrameTo(1.0f);
			    		}
			    		history[i].setVisible(true);
			    	}
		    	}
			}
	    }
	}


	// Picks a category index (0-8) from the player's bet statistics.
	public int getDuelName(UserDuelData ud){
	    if(ud == null){
	        return 0;
	    }
	    float all, win, challenge, score;
	    all=ud.betgames;
	    win=ud.betwin;
	    challenge=ud.challengenum;
	    score=ud.wincash;
	    // Fewer than ten bet games always yields category 0.
	    if(all < 10){
	        return 0;
	    }
	    // Average winnings per bet game decide first: 1500 over 10 games is 150, so the result is
	    // 1.
	    if(score/all>100){
	        return 1;
	    }
	    if(score/all<-100){
	        return 2;
	    }
	    // When challenges exceed half the bet games, win-rate thresholds of 0.6 and 0.2 pick 3 to
	    // 5; otherwise thresholds of 0.8 and 0.4 pick 6 to 8. With 20 games, 12 challenges and 13
	    // wins, the rate is 0.65, so the result is 3.
	    if(all/2<challenge){
	        // Float division of wins over games; all is at least 10 here.
	        if(win/all>0.6){
	            return 3;
	        }
	        if(win/all<0.2){
	            return 4;
	        }
	        return 5;
	    }
	    if(win/all>0.8){
	        return 6;
	    }
	    if(win/all<0.4){
	        return 7;
	    }
	    return 8;
	}

	/**
	 * Events reaching this window are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
	}

}
