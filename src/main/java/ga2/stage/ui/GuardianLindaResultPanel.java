/*
 * Shows the end-of-episode result for a guardian stage, with one card per player ranked by how
 * many enemies each player busted, plus a total score. The constructor looks up the current
 * episode, and its rule type picks one of two layout documents and also how TotalScore is
 * computed. ScoreBoard wraps each player model in a PlayerResult, sorts the players, assigns ranks
 * and binds each one to a named slot. show() then runs a background thread that reveals the cards
 * from the last rank up, then shows the total and plays the emotions.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.GuardianRecord;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

public class GuardianLindaResultPanel extends Container{
	int showtime;
	StageConnector con;
	GuardianRecord rec;
	GuardianData.Episode ep;
	ScoreBoard scoreboard;
	TotalScore totalscore;
	public GuardianLindaResultPanel(StageConnector con,GuardianRecord rec){
		this.con=con;
		this.rec=rec;
		// The episode index is masked with 0x3fffffff, which drops the top two bits of
		// currentepisode before the array lookup.
		this.ep=GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode&0x3fffffff];
		String kwtname=ep.ruletype==0?"kwtdocs/guardian_linda_result.kwt":"kwtdocs/guardian_linda_result2.kwt";
		KWTStruct struct=LookAndFeel.getLAF().getKWTStruct(kwtname);
		setStruct(struct);
		setRect(0,0,struct.bnd.w,struct.bnd.h);
		updateMatrix();
		scoreboard=new ScoreBoard();
		scoreboard.setContainer((Container)findNamedComponent("c_board",this));
		totalscore=new TotalScore();
		totalscore.setContainer((Container)findNamedComponent("c_totalscore",this));
	}
	@Override
	public void updateFrame(){
		super.updateFrame();
	}
	public void show(){
		performMethod(rec.type==0?"clear":"fail");
		showtime=Clock.time();
		BGMManager.playBGM("gameset",true);
		new Thread(){
			@Override
			public void run(){
				try{
					Thread.sleep(1800);
					int pn=con.getStage().getPlayerCount();
					// Cards are revealed from the last sorted index down to index 0, so the top
					// rank appears last, 300 ms apart.
					for(int l=pn-1;l>=0;l--){
						scoreboard.show(l);
						Thread.sleep(300);
					}
					Thread.sleep(700);
					totalscore.show();
					scoreboard.showEmotion();
					Thread.sleep(500);
					// The extra sound plays only when more than one player took part.
					if(pn>1)playSound(1101);
					Thread.sleep(2000);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	class PlayerResult{
		Container cnt;
		CharaPreviewPanel view;
		TextFigure busterd;
		int rank;
		int bnum;
		PlayerViewModel pvm;
		PlayerResult(PlayerViewModel pvm){
			this.pvm=pvm;
			bnum=0;
			// Counts the busteruid entries that match this player's useridhash, which gives the
			// number of enemies this player busted.
			for(int bst=0;bst<rec.busteruid.length;bst++){
				if(rec.busteruid[bst]==pvm.getUserInfo().useridhash){
					bnum++;
				}
			}
		}
		void setRank(int rank){
			this.rank=rank;
		}
		void setContainer(Container cnt){
			this.cnt=cnt;
			((Container)findNamedComponent("rankpanel",this.cnt)).skipFrameTo(rank);
			view=(CharaPreviewPanel)findNamedComponent("preview",this.cnt);
			((CharaPreviewPanel)view).enabled=false;
			view.setUserInfo(pvm.getUserInfo());
			view.performEmotion(-5);
			view.setVisible(true);
			busterd=(TextFigure)findNamedFigure("busterd",this.cnt);
			// The count is zero-padded to five digits, so 7 becomes 00007.
			busterd.setText(String.format("%05d",bnum));
		}
		void show(){
			cnt.performMethod("show");
			// Rank 0 (solo) and rank 1 keep the normal camera scale, and lower ranks zoom in more,
			// up to 1.5 for rank 4.
			switch(rank){
			case 0:
			case 1:
				view.setCameraScale(1f);
				break;
			case 2:view.setCameraScale(1.2f);break;
			case 3:view.setCameraScale(1.3f);break;
			case 4:view.setCameraScale(1.5f);break;
			}
		}
		void showEmotion(int emo){
			view.performEmotion(emo);
		}
	}
	class ScoreBoard{
		Container cnt;
		PlayerResult[] players;
		TextFigure time;
		void setContainer(Container cnt){
			this.cnt=cnt;
			int pnum=con.getStage().getPlayerCount();
			int cur=0;
			players=new PlayerResult[pnum];
			// Chooses the layout frame for the player count, so frame 0 is used for one player.
			cnt.skipFrameTo(pnum-1);
			AmpedModel[] models=con.getStage().getMFPlayers();
			for(int l=0;l<models.length;l++){
				// Collection stops at the first null model, and only PlayerViewModel entries
				// become results.
				if(models[l]==null)break;
				if(models[l] instanceof PlayerViewModel)players[cur++]=new PlayerResult((PlayerViewModel)models[l]);
			}
			// A bubble sort orders players by busts in descending order, swapping only on a strict
			// less-than.
			for(int k=0;k<pnum-1;k++){
				for(int l=0;l<pnum-1-k;l++){
					if(players[l].bnum<players[l+1].bnum){
						PlayerResult swap=players[l];
						players[l]=players[l+1];
						players[l+1]=swap;
					}
				}
			}
			// rank 0 means a solo play; tied players share a rank
			for(int l=0;l<pnum;l++){
				if(pnum==1)players[l].setRank(0);
				else if(l==0||players[l].bnum!=players[l-1].bnum)players[l].setRank(l+1);
				else players[l].setRank(players[l-1].rank);
				players[l].setContainer((Container)findNamedComponent("player"+l,this.cnt));
			}
			time=(TextFigure)findNamedFigure("time",cnt);
			if(time!=null)time.setText(RaldelinUtil.getTimeString(rec.playtime));
		}
		void show(int index){
			players[index].show();
		}
		void showEmotion(){
			int pnum=players.length;
			// A solo player gets a random emotion from -20 to -23.
			if(players[0].rank==0){
				players[0].showEmotion(-20-(int)(Math.random()*4));
			}else{
				for(int l=0;l<pnum;l++){
					int rank=players[l].rank;
					int emo;
					if(rank==1)emo=-27-(int)(Math.random()*2);
					else if(rank>=pnum)emo=-24;
					else emo=-20-(int)(Math.random()*4);
					players[l].showEmotion(emo);
				}
			}
		}
	}
	class TotalScore{
		Container cnt;
		TextFigure score;
		void setContainer(Container cnt){
			this.cnt=cnt;
			score=(TextFigure)findNamedFigure("score",cnt);
			setTotalScore();
		}
		void setTotalScore(){
			GameSetting set=GameSetting.getSetting();
			int total=0;
			if(ep.ruletype==1){
				for(int l=0;l<rec.enemynum;l++){
					if(rec.enemy[l]>=0){
						int sc=set.getNPCInfo(rec.enemy[l]).bonus;
						// Rule type 1 credits a bust by the local player at full bonus and any
						// other bust at 66%, as in the single-player bonus.
						if(con.getPlayer()!=null&&con.getPlayer().getUserInfo()!=null&&con.getPlayer().getUserInfo().useridhash==rec.busteruid[l])total+=sc;
						else total+=sc*66/100;
					}
				}
				total+=rec.timebonus;
				total+=rec.pickedKey*20;
				// Applies the user's bonus percentage, so a total of 1000 with a bonus of 10
				// becomes 1100, before the episode ratio and the player's own record bonus are
				// applied.
				if(con.getUserData()!=null)total=total*(100+con.getUserData().getBonusScore())/100;
				total*=ep.bonusratio;
				if(con.getPlayer()!=null)total+=con.getPlayer().rec.bonus;
			}else{
				// Other rule types just count the nonzero entries in busteruid.
				for(int l=0;l<rec.busteruid.length;l++){
					if(rec.busteruid[l]!=0)total++;
				}
			}
			score.setText(total+"");
		}
		void show(){
			performMethod("totalscore");
		}
	}
}
