/*
 * Builds the end-of-stage result screen from a KWT layout and reveals its sections one at a time
 * on a background thread. The constructor loads the layout, sizes the panel to it and binds the
 * inner helper objects to named subcontainers. show() starts the clear or fail animation, then the
 * thread shows the NPC tiles, the total count, the optional rank, the buster bonus, the optional
 * energy bonus and the total score, with fixed sleeps in between. BusterBonus writes the shared
 * busterBonus field and TotalScore reads it, so the buster bonus must be shown before the total
 * score; the thread's order ensures this.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.GuardianRecord;
import ga2.stage.StageConnector;

import java.util.ArrayList;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

public class GuardianPonseResultPanel extends Container{
	int showtime;
	StageConnector con;
	GuardianRecord rec;
	TotalScore	totalscore;
	Rank 		rank;
	BusterBonus busterbonus;
	EnergyBonus energybonus;
	TotalNpcNum totalnpcnum;
	NpcBoard 	npcboard;
	/**
	 * Chooses the buster bonus formula, whether an energy bonus section exists and whether the
	 * continue penalty is passed to the total score script.
	 */
	boolean		defense;
	/**
	 * Accumulator shared by BusterBonus.setBonus and TotalScore.setTotalScore; the clear branches
	 * add to it rather than replace it.
	 */
	private int busterBonus;
	
	/**
	 * Defaults to showing the rank and to non-defense mode.
	 */
	public GuardianPonseResultPanel(StageConnector c,GuardianRecord r){
		this(c,r,true);
	}
	
	public GuardianPonseResultPanel(StageConnector c,GuardianRecord r,boolean setrank){
		this(c, r, setrank, false);
	}
	
	public GuardianPonseResultPanel(StageConnector c,GuardianRecord r,boolean setrank,boolean _defense){
		con=c;
		rec=r;
		defense = _defense;
		KWTStruct str=LookAndFeel.getLAF().getKWTStruct("kwtdocs/guardian_ponse_result.kwt");
		setStruct(str);
		setRect(0, 0, str.bnd.w,str.bnd.h);
		updateMatrix();
		
		npcboard = new NpcBoard();
		npcboard.setContainer((Container)findNamedComponent("c_board", this));
		
		totalnpcnum = new TotalNpcNum();
		totalnpcnum.setContainer((Container)findNamedComponent("c_totalnpc",this));
		
		// Unlike the other sections, the buster bonus binds its container only when shown.
		busterbonus = new BusterBonus();
		// Only defense mode gets an energy bonus, and its constructor binds the container and
		// makes it visible at once.
		if(defense)
			energybonus = new EnergyBonus();
		
		if(setrank){
			rank = new Rank();
			rank.setContainer((Container)findNamedComponent("c_rank",this));
		}
		
		totalscore = new TotalScore();
		
	}
	
	public void updateFrame(){
		super.updateFrame();
	}
	
	public void show(){
		// rec.type 0 plays "clear"; any other value plays "fail".
		performMethod(rec.type==0?"clear":"fail");
		showtime = Clock.time();
		
		BGMManager.playBGM("gameset", true);
		new Thread(){
			public void run(){
				try {
					Thread.sleep(1800);
					
					// Shows one NPC tile per pass and waits 200 ms after each, stopping when show
					// returns -1; three distinct NPC ids take 600 ms.
					for(int i=0;true;i++){
						int time = npcboard.show(i);
						if(time==-1) break;
						Thread.sleep(time);
					}
					
					totalnpcnum.show();
					Thread.sleep(1500);
					if(rank!=null){
						rank.show();
						Thread.sleep(1000);
					}
					busterbonus.show();
					Thread.sleep(1200);
					if(energybonus!=null){
						energybonus.show(); 
						Thread.sleep(1800);
					}
					totalscore.show();
					
					Thread.sleep(4000);
					
				} catch (Exception e) {e.printStackTrace();}
			}
		}.start();
	}
	
	class NpcBoard{
		Container cnt;
		/**
		 * At most 21 tiles; NPC ids beyond the 21st get no tile.
		 */
		Container[] npcinfo=new Container[21];
		
		void setContainer(Container c){
			this.cnt	 = c;
			
			// Collects distinct absolute enemy ids in order of first appearance, so an id and its
			// negative share a tile; enemy {5,-5,7} gives ids [5,7] and counts [2,1].
			ArrayList npcidlist = new ArrayList();
			for(int i=0;i<rec.enemynum;i++){
				if(!npcidlist.contains(Math.abs(rec.enemy[i])))
					npcidlist.add(Math.abs(rec.enemy[i]));
			}
			
			int npcnumlist[] = new int[npcidlist.size()];
			for(int i=0;i<rec.enemynum;i++){
				for(int l=0;l<npcidlist.size();l++){
					if(Math.abs(rec.enemy[i])==((Integer)npcidlist.get(l)).intValue()){
						npcnumlist[l]++;
						break;
					}
				}
			}
			
			for(int i=0;i<npcidlist.size() && i<npcinfo.length;i++){
				npcinfo[i] = new Container();
				npcinfo[i] = (Container)findNamedComponent("npcinfo"+i, cnt);
				
				int npcid = Math.abs(((Integer)npcidlist.get(i)).intValue());
				
				CharaPreviewPanel prev = (CharaPreviewPanel)findNamedComponent("preview", npcinfo[i]);
				prev.setEnabled(false);
				prev.setNPCID(npcid);
				
				float npcscale = GameSetting.getSetting().getNPCInfo(npcid).npcstyle.scale;
				// A style scale of exactly 1 is replaced by a 0.7 camera scale; any other scale is
				// used unchanged.
				float camerascale = npcscale==1 ? 0.7f : npcscale;
				
				prev.setCameraScale(camerascale);
				
				((TextFigure)findNamedFigure("num", npcinfo[i])).setText(npcnumlist[i]+"");
			}
			
		}
		
		int show(int infonum){
			// Stops at the first unbound slot, so the tiles appear in slot order with no gaps.
			if(infonum>=npcinfo.length || npcinfo[infonum]==null) return -1;
			
			npcinfo[infonum].performMethod("show");
			return 200;
		}
	}
	
	class TotalNpcNum{
		Container cnt;
		
		TextFigure total;
		
		void setContainer(Container c){
			this.cnt  	   = c;
			
			total	  = (TextFigure)findNamedFigure("total", c);
			
			setTotal();
		}
		
		void setTotal(){
			// Counts every enemy entry, negative ids included.
			total.setText(rec.enemynum+"");
		}
		
		void show(){
			performMethod("totalnpc");
		}
	}
	
	class Rank{
		Container cnt;
		Container rank;
		
		void setContainer(Container c){
			this.cnt  	   = c;
			this.rank      = (Container)findNamedComponent("rank",c);
			
			setRank();
		}
		
		void setRank(){
			// Masks off the top two bits of the current episode before indexing, so the 0x40000000
			// flag set by the room panel does not affect the lookup.
			GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[con.getStage().currentepisode & 0x3FFFFFFF];
			rank.skipFrameTo(rec.getResultRank(ep.kind));
		}
		
		void show(){
			performMethod("rank");
		}
	}
	
	class BusterBonus{
		String 	name = "bonus";
		Container cnt;
		TextFigure bonus;
		
		public BusterBonus(){}
		
		void setContainer(){
			this.cnt  	   = (Container)findNamedComponent("c_bonus",GuardianPonseResultPanel.this);
			this.bonus     = (TextFigure)findNamedFigure("bonus", cnt);
		}
		
		void setBonus(){
			// Outside defense, each non-negative enemy entry adds its NPC bonus in full if this
			// user busted it, else 66% with integer division: a bonus of 100 adds 100 or 66.
			if(!defense){
				int myuid = con.getUserData().info.useridhash;
				GameSetting set = GameSetting.getSetting();
			for(int l=0;l<rec.enemynum;l++){
				if(rec.enemy[l]>=0){
					int sc = set.getNPCInfo(rec.enemy[l]).bonus;
					if(myuid==rec.busteruid[l])
						busterBonus += sc;
					else
						busterBonus += sc*66/100;
				}
			}
			}else{
				// On a defense clear, each non-negative entry adds its bonus scaled by its buster
				// rate percent: bonus 150 at rate 40 adds 60.
				if(rec.type==0){
					GameSetting set = GameSetting.getSetting();
					for(int l=0;l<rec.enemynum;l++){
						if(rec.enemy[l]>=0){
							int bonus = set.getNPCInfo(rec.enemy[l]).bonus;
							bonus *= rec.buster_rate[l];
							bonus /= 100;
							busterBonus += bonus;
						}
					}
				}else{
					// A failed defense replaces the accumulator with 66% of the record score.
					busterBonus = rec.score*66/100;
				}
			}
			
			bonus.setText(busterBonus+"");
		}
		
		void show(){
			setContainer();
			setBonus();
			performMethod(name);
		}
	}
	
	/**
	 * Overrides both binding and value, so the inherited show() displays rec.timebonus under
	 * "energy_bonus" and never touches busterBonus.
	 */
	class EnergyBonus extends BusterBonus{
		
		public EnergyBonus(){
			super();
			this.name 	 = "energy_bonus";
			
			setContainer();
			
			this.cnt	.setVisible(true);
		}
		
		void setContainer(){
			this.cnt  	   = (Container)findNamedComponent("c_energy_bonus",GuardianPonseResultPanel.this);
			this.bonus     = (TextFigure)findNamedFigure("bonus", cnt);
		}
		
		void setBonus(){
			int sc = rec.timebonus;
			
			bonus.setText(sc+"");
		}
	}
	
	class TotalScore{
		Container cnt;
		TextFigure score;
		
		public TotalScore(){
			setContainer((Container)findNamedComponent("c_totalscore",GuardianPonseResultPanel.this));
		}
		
		void setContainer(Container c){
			this.cnt	   = c;
			this.score     = (TextFigure)findNamedFigure("score", c);
		}
		
		void setTotalScore(){
			// The time bonus is always added, even outside defense mode where no energy section is
			// shown.
			int sc = busterBonus;
			sc += rec.timebonus;
			
			// With continues in defense mode, the script gets the count, the raw sum and the sum
			// less 10% per continue: 1000 with 2 continues gives 800. The text figure still shows
			// the unreduced sum.
			if(defense && rec.continueCount>0){
				setScriptArgument(0, rec.continueCount);
				setScriptArgument(1, sc);
				setScriptArgument(2, (int)(sc*(1.0f-0.1f*rec.continueCount)));
			}
			
			score.setText(sc+"");
		}
		
		void show(){
			setTotalScore();
			
			performMethod("totalscore");
		}
	}
}
