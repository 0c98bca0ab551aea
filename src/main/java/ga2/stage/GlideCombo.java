/*
 * Accumulates glide points for a combo of hits and reports when the total crosses into a new
 * level. addGlidePoint adds points per hit and resets the 3000 ms timer; finishGlideCombo clears
 * the combo and adds its points to the player's record.
 */
package ga2.stage;

import ga2.data.TechData;

public class GlideCombo{
	
	private static final int[][] standglidept=new int[][]{
		{10},
		{15,15,10,10,5}
	},dashglidept=new int[][]{
		{15,10},
		{20,15,10,5}
	},jumpglidept=new int[][]{
		{30,20,15,10},
		{40,20,15,10,5}
	};
	public int time,point,glidetype,hits,level,hitnum,dashhitnum,jumhitnum;
    public boolean specialhit;
	
	/**
	 * Example: 75 points lie in 70 to 119, giving level 2.
	 */
	public static int getLevel(int gp){
		if(gp<30) return 0;
		if(gp<70) return 1;
		if(gp<120) return 2;
		if(gp<180) return 3;
		if(gp<240) return 4;
		if(gp<320) return 5;
		return 6;
	}
	int addGlidePoint(TechData tec,int hsflag){
		int gp=0;
        // A defence adds 5 points without counting a hit or checking the level; with no hits yet,
        // the points restart from 0 first.
        if(PlayerModel.isDefent(hsflag)){gp=5;
            if(hits==0){
                time=3000;
                point=0;
            }else{
                time=Math.min(3000,time+500);
            }
            point+=gp;
            return 0;
        }
        hits++;
		time=3000;
		int num=0;
		int[] gps;
		// Jump-type state bits share one hit counter; each count indexes the first row of its
		// table, the last entry repeating. Example: the third dash hit has num 2, giving entry 1
		// of {15,10}, so 10.
		if((tec.states&0x110)!=0){
			num=jumhitnum++;
			gps=jumpglidept[0];
		}else if((tec.states&0x200)!=0){
			num=jumhitnum++;
			gps=jumpglidept[0];
		}else if((tec.states&0x400)!=0){
			num=jumhitnum++;
			gps=jumpglidept[0];
		}else if((tec.states&8)!=0){
			num=dashhitnum++;
			gps=dashglidept[0];
		}else{
			num=hitnum++;
			gps=standglidept[0];
		}
		gp=gps[Math.min(num,gps.length-1)];
		if(hits==5) gp+=10;
		else if(hits==10) gp+=20;
		if(hsflag==3){
			gp+=30;
			glidetype=Math.max(glidetype,3);
		}
		if((tec.requires&0x2000)!=0){
			gp+=10;
			glidetype=Math.max(glidetype,2);
		}else if((tec.requires&0x4000)!=0){
			gp+=12;
			glidetype=Math.max(glidetype,2);
		}else if((tec.requires&0x8000)!=0){
			gp+=15;
			glidetype=Math.max(glidetype,2);
		}
		point+=gp;
		int nlv=getLevel(point);
		// Returns the new level only when it changes, otherwise 0.
		if(nlv!=level){
			level=nlv;
			return nlv;
		}
		return 0;
	}
    void finishGlideCombo(PlayerModel p){
		time=0;
		int gp=point;
		int sp=0;
		point=0;
		glidetype=0;
		jumhitnum=0;
		dashhitnum=0;
		hitnum=0;
		
        // Points reach the record only if the combo had hits.
        if(hits==0) return;
		hits=0;
		
		p.rec.score+=sp;
		p.rec.glidept+=gp;
	}
}
