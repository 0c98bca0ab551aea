/*
 * Configures NPCs for a room: NPC caps per player count, a pool of NPC definitions with HP and
 * buster rewards, and weighted sets that choose which NPCs appear. getNPC picks a set whose player
 * range fits and resolves its indexes into npcinfo. All parts serialize in a fixed order.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.scp.KScript;

public class UnitedfightNPCData implements Externalizable{
	
	public int interval;
	public GenerateNumData[] npcnum;
	public float npcbonusrate = 1;
	public NPCInfo[] npcinfo; //predefined npc info
	public NPCData[] npcset;
	
	/**
	 * This is a weighted pick among sets whose player range fits. When none fit, or the roll never
	 * drops below zero, set 0 is used. npcindex values index into npcinfo.
	 */
	public NPCInfo[] getNPC(int playernum){
		int max = 0;
		int i;
		for (i = 0; i < npcset.length; i++) {
			if(npcset[i].inPlayerRange(playernum)){
				max += npcset[i].rate;
			}
		}
		// With two fitting sets of rate 3 and 1, max is 4. A roll of 3 gives 3 - 3 = 0, which is
		// not below zero, then -1 on the second set, so the second set is chosen.
		int roll = (int) KScript.rndf(max);
		int idx = 0;
		// weighted pick among the sets that fit the player count
		for (i = 0; i < npcset.length; i++) {
			if(npcset[i].inPlayerRange(playernum)){
				if ((roll -= npcset[i].rate) < 0) {
					idx = i;
					break;
				}
			}
		}
		// Each npcindex value must be a valid index into npcinfo. The array is new, but it holds
		// the shared NPCInfo objects.
		NPCInfo[] select = new NPCInfo[npcset[idx].npcindex.length];
		for(i = 0; i < npcset[idx].npcindex.length; i++){
			select[i] = npcinfo[npcset[idx].npcindex[i]];
		}
		return select;
	}
	
	public GenerateNumData generatenpc(int player, int npc){
		return new GenerateNumData(player, npc);
	}
	/**
	 * Needs an exact playernum match. With no match the player count itself is returned, so 4
	 * players with no entry give 4.
	 */
	public int getNpcMax(int roomplayernum){
		for (int i = 0; i < npcnum.length; i++) {
			if (npcnum[i].playernum == roomplayernum) {
				return npcnum[i].npcmax;
			}
		}
		return roomplayernum;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		
		out.writeInt(interval);
		out.writeObject(npcnum);
	    out.writeFloat(npcbonusrate);
		out.writeObject(npcinfo);
		out.writeObject(npcset);
	}
	
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		interval = in.readInt();
		npcnum = (GenerateNumData[]) in.readObject();
		npcbonusrate = in.readFloat();
		npcinfo = (NPCInfo[]) in.readObject();
		npcset = (NPCData[]) in.readObject();
	}
	
	public static class NPCInfo implements Externalizable {
		public int id; // npcid
    	public int HP;
    	public float busterdroprate = 100;
    	/**
    	 * Holds an Object that getBusterReward casts to UserItems.TerminableItem[].
    	 */
    	public Object busterreward;//buster reward
		
    	public NPCInfo(){
    	}
    	
		public NPCInfo(int npcId) {
			id = npcId;
		}
		public NPCInfo(int npcId, int hp) {
			id = npcId;
			HP = hp;
		}
		
		/**
		 * When random is false the reward is returned with no roll. Otherwise a value in 0 to 100
		 * is compared with busterdroprate, so 100 always drops and 25 drops about one time in
		 * four.
		 */
		public UserItems.TerminableItem[] getBusterReward(boolean random) {
			if (!random || Math.random() * 100 <= busterdroprate) {
				return (UserItems.TerminableItem[]) busterreward;
			}
			return null;
		}
		public UserItems.TerminableItem item() {
			UserItems.TerminableItem i = new UserItems.TerminableItem();
			// Only gettype is set, to 23.
			i.gettype = 23;
			return i;
		}
		
		/**
		 * busterreward is written before busterdroprate. HP is read back unsigned, while id is
		 * read signed.
		 */
		public void writeExternal(ObjectOutput out)
				throws IOException {
			out.writeShort(id);
			out.writeShort(HP);
			out.writeObject(busterreward);
			out.writeFloat(busterdroprate);
		}
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			id = in.readShort();
			HP = in.readShort() & 0xFFFF;
			busterreward = in.readObject();
			busterdroprate = in.readFloat();	
		}
	}
	public static class NPCData implements Externalizable {
		public int rate;
		public int[] npcindex;
		public int[] reqplayernum;

    	public NPCData(){
    	}
    	
		/**
		 * The range is inclusive from reqplayernum[0] to reqplayernum[1], so the array needs at
		 * least two elements.
		 */
		public boolean inPlayerRange(int num) {
			if(num >= reqplayernum[0] && num <= reqplayernum[1]){
				return true;
			}
			return false;
		}
		
		public void writeExternal(ObjectOutput out)
				throws IOException {
			out.writeInt(rate);
			out.writeObject(npcindex);
			out.writeObject(reqplayernum);
		}
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			rate = in.readInt();
			npcindex = (int[]) in.readObject();
			reqplayernum = (int[]) in.readObject();
		}
	}
	public static class GenerateNumData implements Externalizable {
		public int playernum;
		public int npcmax;
		
    	public GenerateNumData(){
    	}
    	public GenerateNumData(int player, int npc){
    		playernum = player;
    		npcmax = npc;
    	}
		
		public void writeExternal(ObjectOutput out)
				throws IOException {
			out.writeInt(playernum);
			out.writeInt(npcmax);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			playernum = in.readInt();
			npcmax = in.readInt();
		}
	}
	
}
