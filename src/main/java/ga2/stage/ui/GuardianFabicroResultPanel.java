/*
 * Builds a result screen from a layout document and fills in each figure from the guardian record.
 * Each part is set up in the constructor, and the timed reveal happens later in show(). Five inner
 * helpers each bind to one named sub-container, write their text once in setContainer, and expose
 * a show() that only triggers that part's animation. TotalScore reads the busterBonus field that
 * BusterBonus accumulates, so BusterBonus must be set up first. show() starts a background thread
 * that reveals the parts one after another with fixed pauses.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.LookAndFeel;
import ga2.setting.GameSetting;
import ga2.stage.GuardianRecord;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

public class GuardianFabicroResultPanel extends Container{
	int showtime;
	StageConnector con;
	GuardianRecord rec;
	PickedKeyBoard keyboard;
	TotalKey totalkey;
	Rank rank;
	PlayTime playtime;
	BusterBonus busterbonus;
	TotalScore totalscore;
	/**
	 * Running sum of enemy bonuses, filled by BusterBonus.setBonus and read by
	 * TotalScore.setTotalScore; with zero bonus nothing is added.
	 */
	private int busterBonus;
	public GuardianFabicroResultPanel(StageConnector con,GuardianRecord rec){
		this.con=con;
		this.rec=rec;
		KWTStruct struct=LookAndFeel.getLAF().getKWTStruct("kwtdocs/guardian_fabicro_result.kwt");
		setStruct(struct);
		setRect(0,0,struct.bnd.w,struct.bnd.h);
		updateMatrix();
		keyboard=new PickedKeyBoard();
		keyboard.setContainer((Container)findNamedComponent("c_board",this));
		totalkey=new TotalKey();
		totalkey.setContainer((Container)findNamedComponent("c_totalkey",this));
		rank=new Rank();
		rank.setContainer((Container)findNamedComponent("c_rank",this));
		playtime=new PlayTime();
		playtime.setContainer((Container)findNamedComponent("c_time",this));
		busterbonus=new BusterBonus();
		busterbonus.setContainer((Container)findNamedComponent("c_bonus",this));
		totalscore=new TotalScore();
		// Must come after busterbonus.setContainer, since setTotalScore adds busterBonus, which is
		// still zero before that.
		totalscore.setContainer((Container)findNamedComponent("c_totalscore",this));
	}
	@Override
	public void updateFrame(){
		super.updateFrame();
	}
	public void show(){
		// A record type of 0 plays the "clear" animation and any other value plays "fail".
		performMethod(rec.type==0?"clear":"fail");
		showtime=Clock.time();
		BGMManager.playBGM("gameset",true);
		new Thread(){
			@Override
			public void run(){
				try{
					Thread.sleep(1800);
					int time;
					while((time=keyboard.show())!=-1)Thread.sleep(time);
					totalkey.show();
					Thread.sleep(1500);
					rank.show();
					Thread.sleep(1000);
					playtime.show();
					Thread.sleep(400);
					busterbonus.show();
					Thread.sleep(1200);
					totalscore.show();
					Thread.sleep(4000);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	class PickedKeyBoard{
		Container cnt;
		int num;
		/**
		 * MAX of 60 gives (60+9)/10 = 6 boards of ten slots each.
		 */
		final int MAX=60;
		Container[] board=new Container[(MAX+9)/10];
		void setContainer(Container cnt){
			this.cnt=cnt;
			num=1;
			int count=0;
			for(int l=0;l<board.length;l++){
				board[count]=new Container();
				board[count]=(Container)findNamedComponent("board"+l,this.cnt);
				// Each board starts the "preview" script on its key0 to key4 children.
				for(int n=0;n<5;n++){
					Container key=(Container)findNamedComponent("key"+n,board[count]);
					((KGLCanvas)findNamedComponent("preview",key)).startScript("preview");
				}
				count++;
			}
		}
		int show(){
			// Returns -1 when no keys were picked, after the last picked key, or past MAX.
			if(rec.pickedKey==0||num>rec.pickedKey||num>MAX)return -1;
			// Maps num to a 1..10 slot on a board, for example num 10 gives slot 10 on board 0 and
			// num 11 gives slot 1 on board 1.
			int shownum=num%10==0?10:num%10;
			int n=num/10;
			int boardnum=shownum==10?n-1:n;
			board[boardnum].performMethod("show"+shownum);
			num++;
			return 70;
		}
	}
	class TotalKey{
		Container cnt;
		TextFigure total;
		void setContainer(Container cnt){
			this.cnt=cnt;
			total=(TextFigure)findNamedFigure("total",cnt);
			setTotal();
		}
		void setTotal(){
			total.setText(rec.pickedKey+"");
		}
		void show(){
			performMethod("totalkey");
		}
	}
	class Rank{
		Container cnt;
		Container rank;
		void setContainer(Container cnt){
			this.cnt=cnt;
			rank=(Container)findNamedComponent("rank",cnt);
			setRank();
		}
		void setRank(){
			// Jumps the rank graphic to the frame index that getResultRank(1) returns.
			rank.skipFrameTo(rec.getResultRank(1));
		}
		void show(){
			performMethod("rank");
		}
	}
	class PlayTime{
		Container cnt;
		TextFigure time;
		void setContainer(Container cnt){
			this.cnt=cnt;
			time=(TextFigure)findNamedFigure("time",cnt);
			setTime();
		}
		void setTime(){
			// For example, playtime 3725000 ms is 3725 s, which gives hours 1, minutes 2 and
			// seconds 5, shown as 1'02"05.
			int sec=rec.playtime/1000;
			String timeText=(int)(sec/3600.)+"";
			int n=(int)(sec/60.)%60;
			timeText+="'"+(n<10?"0"+n:n);
			n=sec%60;
			timeText+="\""+(n<10?"0"+n:n);
			time.setText(timeText);
		}
		void show(){
			performMethod("time");
		}
	}
	class BusterBonus{
		Container cnt;
		TextFigure bonus;
		void setContainer(Container cnt){
			this.cnt=cnt;
			bonus=(TextFigure)findNamedFigure("bonus",cnt);
			setBonus();
		}
		void setBonus(){
			int myuid=con.getUserData().info.useridhash;
			GameSetting set=GameSetting.getSetting();
			for(int l=0;l<rec.enemynum;l++){
				// Negative entries in rec.enemy are skipped and add no bonus.
				if(rec.enemy[l]>=0){
					int sc=set.getNPCInfo(rec.enemy[l]).bonus;
					// enemies busted by other players count at 66%
					if(myuid==rec.busteruid[l])busterBonus+=sc;
					else busterBonus+=sc*66/100;
				}
			}
			bonus.setText(busterBonus+"");
		}
		void show(){
			performMethod("bonus");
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
			int sc=busterBonus;
			sc+=rec.timebonus;
			// Each picked key is worth 20, so 3 keys add 60 on top of the buster and time bonuses.
			sc+=rec.pickedKey*20;
			score.setText(sc+"");
		}
		void show(){
			performMethod("totalscore");
		}
	}
}
