/*
 * Holds the current bonus rates and display flag, guarded by the instance lock. seq grows on each
 * change, so a reader can detect updates by comparing it with the value it last saw.
 */
package ga2.client;

import ga2.data.net.BonusInfo;

public class BonusBoard{
	static boolean firsttime=true;

	boolean fever=false;
	boolean disp=false;
	
	int bonusScore;
	int bonusWin;
	int bonusSkill;
	int seq;

	public synchronized void set(final BonusInfo bi){
		bonusScore=bi.bonusScore;
		bonusWin=bi.bonusWin;
		bonusSkill=bi.bonusSkill;
		// All three zero turns fever off and zeroes the values; any nonzero value turns it on.
		// Starting also bumps seq, so in that case seq rises by 2.
		if(bi.bonusScore==0 && bi.bonusWin==0 && bi.bonusSkill==0)
			stop();
		else
			start();
		seq++;
	}
	
	public synchronized boolean isFever(){ return fever; }
	public synchronized boolean isDisp(){ return disp; }
	public synchronized int getSeq(){ return seq; }


	synchronized void start(){
		if(firsttime) firsttime=false;
		fever=true;
		seq++;
	}
	
	synchronized void stop(){
		fever=false;
		
		bonusScore=0;
		bonusWin=0;
		bonusSkill=0;
	}
	
	public synchronized void setDisp(boolean b){
		// Only a real change bumps seq.
		if(disp==b) return;
		disp=b;
		seq++;
	}
	
	public synchronized void clear(){
		stop();
		seq++;
	}
	
	public synchronized boolean isScoreBonus(){ if(bonusScore>0) return true; return false; }
	public synchronized boolean isWinBonus(){ if(bonusWin>0) return true; return false; }
	public synchronized boolean isSkillBonus(){ if(bonusSkill>0) return true; return false; }
	
	public synchronized int getScoreBonus(){ return bonusScore; }
	public synchronized int getWinBonus(){ return bonusWin; }
	public synchronized int getSkillBonus(){ return bonusSkill; }
	
}
