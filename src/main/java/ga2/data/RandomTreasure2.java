/*
 * Combines a tournament configuration (a RandomTreasure) and a guardian configuration behind one
 * drop cap, getmaxnum. Both share one int[] in UserItems param 20: {drops taken, treasureid,
 * fights left, score left}, so a drop of either kind redraws both targets. Tournament checks count
 * down one fight; guardian checks subtract the earned score. A stored row with another treasureid
 * is discarded and restarted.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.ServerTime;

public class RandomTreasure2 implements Externalizable{
	//id
	public int treasureid;	
	public String sDay;
	public String eDay;
	//reward count limit
	public int getmaxnum;
	//トーナメント時の設定
	public RandomTreasure tournamentdrop;
	//ガーディアン時の設定
	public RandomGuardianTreasure guardiandrop;
	
	
	/**
	 * Replays a tournament drop using status prm[0], one-based drop number prm[1] and rank prm[5].
	 * It then stores prm[1] to prm[4] as the four-element row, so those slots must follow
	 * getParam's layout.
	 */
	public UserItems updateDropInfo(UserItems items,int[] prm){//get random treasure.
		if( prm[0]==1 ){//If getting status is true...
			UserItems.TerminableItem[] t = getTreasure(prm[5], prm[1]-1);
			for(int i=0;t!=null && i<t.length;i++){
				try {
					t[i].startTime = System.currentTimeMillis();
					items.addItem(t[i]);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		items.putParam(20,new int[]{prm[1],prm[2],prm[3],prm[4]});
		return items;
	}
	
	/**
	 * Same flow as updateDropInfo, but items come from the guardian configuration.
	 */
	public UserItems updateGuardianDropInfo(UserItems items,int[] prm){//get random treasure.
		if( prm[0]==1 ){//If getting status is true...
			UserItems.TerminableItem[] t = getGuardianTreasure(prm[5], prm[1]-1);
			for(int i=0;t!=null && i<t.length;i++){
				try {
					t[i].startTime = System.currentTimeMillis();
					items.addItem(t[i]);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		items.putParam(20,new int[]{prm[1],prm[2],prm[3],prm[4]});
		return items;
	}
	
	/**
	 * Returns null when the tournament configuration has no fallback dropitem, and {items, false}
	 * when the thresholds or the cap stop the check.
	 */
	public Object[] getTreasure(String userid,UserItems items,int deadtime,int rank,int atkpt){
		if(null == tournamentdrop.dropitem){
			return null;
		}
		if(deadtime/1000 < tournamentdrop.pharmingdata.deadtime || atkpt < tournamentdrop.pharmingdata.atkpt){
			System.out.println("RandomTreasure2:pharmingAtTournament userid="+userid+", deadtime="+deadtime/1000+", atkpt="+atkpt);
			return new Object[]{items, false};
		}
		int [] prm = getParam(items, rank);
		// A row from another treasureid gets fresh counters, so a new event starts its count at
		// zero.
		if(treasureid!=prm[1]){
			prm = new int[]{0,treasureid,tournamentdrop.getFightTimes(rank,0),guardiandrop.getScore(rank, 0)};
		}
		// There is no daily reset and no unlimited value here; a getmaxnum of 0 blocks every drop.
		if(prm[0] >= getmaxnum){
			System.out.println("RandomTreasure2:GetMaxOverAtTournament userid="+userid+", prm[0]="+prm[0]);
			return new Object[]{items, false};
		}
		boolean getranditem = false;
		if(prm[2] > 0) prm[2]--;
		if(prm[2] <= 0){ 
			UserItems.TerminableItem[] t = getTreasure(rank,prm[0]);
			if(t!=null){
				for(int l=0;l<t.length;l++){
					try {
						System.out.println("RandomTreasure2:GetItemAtTournament userid="+userid+", item="+t[l].toString());
						t[l].startTime = System.currentTimeMillis();
						items.addItem(t[l]);
						getranditem = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if(getranditem) {
					// Both targets are redrawn for the next drop number, whichever kind of drop
					// occurred.
					prm[0]++;
					prm[2] = tournamentdrop.getFightTimes(rank,prm[0]);
					prm[3] = guardiandrop.getScore(rank,prm[0]);
				}
			}
		}
		items.putParam(20,prm);
		return new Object[]{items, getranditem};
	}
	
	public Object[] getTreasure(String userid,UserItems items,int deadtime,int rank,int atkpt,int getscore){
		if(null == guardiandrop.dropitem){
			return null;
		}
		if(deadtime/1000 < guardiandrop.pharmingdata.deadtime || atkpt < guardiandrop.pharmingdata.atkpt){
			System.out.println("RandomTreasure2:pharmingAtGuardian userid="+userid+", deadtime="+deadtime/1000+", atkpt="+atkpt);
			return new Object[]{items, false};
		}
		int [] prm = getParam(items, rank);
		if(treasureid!=prm[1]){
			prm = new int[]{0,treasureid,tournamentdrop.getFightTimes(rank,0),guardiandrop.getScore(rank, 0)};
		}
		
		if(prm[0] >= getmaxnum){
			System.out.println("RandomTreasure2:GetMaxOverAtGuardian userid="+userid+", prm[0]="+prm[0]);
			return new Object[]{items, false};
		}
		
		boolean getranditem = false;
		// Score is subtracted only while the target is positive. Example: target 100, score 60
		// leaves 40; another 60 leaves -20 and rolls the drop.
		if(prm[3] > 0) prm[3] -= getscore;
		if(prm[3] <= 0){ 
			UserItems.TerminableItem[] t = getGuardianTreasure(rank,prm[0]);
			if(t!=null){
				for(int l=0;l<t.length;l++){
					try {
						System.out.println("RandomTreasure2:GetItemAtGuardian userid="+userid+", item="+t[l].toString());
						t[l].startTime = System.currentTimeMillis();
						items.addItem(t[l]);
						getranditem = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if(getranditem) {
					prm[0]++;
					prm[2] = tournamentdrop.getFightTimes(rank,prm[0]);
					prm[3] = guardiandrop.getScore(rank,prm[0]);
				}
			}
		}
		items.putParam(20,prm);
		return new Object[]{items, getranditem};
	}
	
	/**
	 * Uses the DropNum's own items if set, otherwise the tournament configuration's shared
	 * dropitem; random candidates are not consulted.
	 */
	public UserItems.TerminableItem[] getTreasure(int rank,int getnum){
		if(getnum >= getmaxnum)return null;
		int idx = tournamentdrop.getDropDataIndex(rank);
		if(idx==-1)return null;
		RandomTreasure.DropNum data = tournamentdrop.dropdata[idx].getDropNum(getnum);
		if(null!=data && null!=data.dropitem){
			return data.dropitem;
		}else{
			return tournamentdrop.dropitem;
		}
	}
	
	/**
	 * Guardian counterpart of the tournament lookup, with the same cap and the same fallback
	 * order.
	 */
	public UserItems.TerminableItem[] getGuardianTreasure(int rank,int getnum){
		if(getnum >= getmaxnum)return null;
		int idx = guardiandrop.getDropDataIndex(rank);
		if(idx==-1)return null;
		RandomGuardianTreasure.DropNum data = guardiandrop.dropdata[idx].getDropNum(getnum);
		if(null!=data && null!=data.dropitem){
			return data.dropitem;
		}else{
			return guardiandrop.dropitem;
		}
	}

	/**
	 * Fresh counters are only stored when a caller later puts them back.
	 */
	private int[] getParam(UserItems items,int rank){
		int[] prm = (int[])items.getParam(20);
		if(prm==null){
			prm = new int[]{0,treasureid,tournamentdrop.getFightTimes(rank,0),guardiandrop.getScore(rank, 0)};
		}
		return prm;
	}
	
	/**
	 * A null or empty bound makes the event always active.
	 */
	public boolean isTargetDate() {
		if(sDay==null || eDay==null) return true;
		if(sDay.equals("") || eDay.equals("")) return true;
		return ServerTime.isTargetDate(sDay, eDay);
	}
	
	/**
	 * readExternal must read fields in this same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(treasureid);
		out.writeObject(sDay);
		out.writeObject(eDay);
		out.writeInt(getmaxnum);
		out.writeObject(tournamentdrop);
		out.writeObject(guardiandrop);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		treasureid = in.readInt();
		sDay = (String)in.readObject();
		eDay = (String)in.readObject();
		getmaxnum = in.readInt();
		tournamentdrop = (RandomTreasure)in.readObject();
		guardiandrop = (RandomGuardianTreasure)in.readObject();
	}
}
