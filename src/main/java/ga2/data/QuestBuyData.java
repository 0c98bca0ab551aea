/*
 * Describes a quest or episode offered for purchase, with its type, kind, prices, an unlock
 * condition in arg and banner data for display. As an AmpedItem it reports its name, an empty
 * description and icon, and is always private. getCondition checks the condition against a user's
 * quest and guardian data, and getEpisodeKind groups story kinds into episode kinds.
 */
package ga2.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class QuestBuyData implements java.io.Externalizable, AmpedItem {
	public static final int TYPE_QUEST=0;
	public static final int TYPE_EPISODE=1;
	public static final int KIND_NONE=0;
	public static final int KIND_STORY_1=1;
	public static final int KIND_STORY_2=2;
	public static final int KIND_STORY_3=3;
	public static final int KIND_STORY_4=4;
	public static final int KIND_STORY_5=5;
	public static final int KIND_STORY2_1=6;
	public static final int KIND_STORY2_2=7;
	public static final int KIND_STORY2_3=8;
	public static final int KIND_STORY2_4=9;
	public static final int KIND_STORY2_5=10;
	public static final int EPISODE_KIND_NONE=0;
	public static final int EPISODE_KIND_1=1;
	public static final int EPISODE_KIND_2=2;
	public static final int EPISODE_KIND_MAX=3;
	public static final int CND_QUEST_NO=0;
	public static final int CND_EPISODE_NO=1;
	
	public int type;
	public int kind;
	public int id;
	public int gmprice, rmprice;
	public Object arg;
	
	public int bannerid;	/* バナー画像の表示ID */
	public int bannernpc;	/* バナーに表示するNPC */
	public String name;		/* エピソード名 */
	
	public QuestBuyData() { }

	public int getCondition(UserData kd) {
		// arg must be an int array of length two, holding a condition type and a number; otherwise
		// there is nothing to check and -1 comes back.
		if (arg==null) return -1;
		if (!(arg instanceof int[])) return -1;
		int cond[]=(int[])arg;
		if (cond.length!=2) return -1;
		// Returns 0 when quest cond[1] is not mastered, 1 when episode cond[1] has no info or no
		// clear, and -1 when the condition is met or its type is unknown; for {1, 7} with episode
		// 7 uncleared the result is 1.
		switch(cond[0]) {
		case CND_QUEST_NO:
			if (!kd.quest.isMaster(cond[1])) return 0;
			break;
		case CND_EPISODE_NO:
			UserGuardianData.EpisodeInfo eif = kd.guardian.getEpisodeInfo(cond[1], false);
			if (eif==null || eif.clear<=0) return 1;
			break;
		}
		return -1;
	}
	
	public int getEpisodeKind() {
		// Kinds 1 to 5 map to episode kind 1, kinds 6 to 10 to episode kind 2, anything else to
		// none.
		if (kind >= KIND_STORY_1 && kind<=KIND_STORY_5) return EPISODE_KIND_1;
		else if (kind >= KIND_STORY2_1 && kind<=KIND_STORY2_5) return EPISODE_KIND_2;
		return EPISODE_KIND_NONE;
	}
		
	/**
	 * 非公開にする商品か？
	 *
	 */
	public boolean isPrivately() {				/* AmpedItem implements */
		return true;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDesc(){
		return "";
	}
	
	public String getIcon(){
		return "";
	}
	
	public int getIconEffect(){
		return 0;
	}

	public void writeExternal(ObjectOutput oo) throws IOException {
		// type and kind go out as single bytes and read back signed, so they round-trip only
		// within -128 to 127; the integers after them are packed and must be read in the same
		// order.
		oo.writeByte(type);
		oo.writeByte(kind);
		raldelin.io.StreamTool.writePackedInt(id, oo);
		raldelin.io.StreamTool.writePackedInt(gmprice, oo);
		raldelin.io.StreamTool.writePackedInt(rmprice, oo);
		oo.writeObject(arg);

		/* クライアント表示用 */
		raldelin.io.StreamTool.writePackedInt(bannerid, oo);			//	バナーに表示する画像のID
		raldelin.io.StreamTool.writePackedInt(bannernpc, oo);			//	バナーに表示するNPC
		oo.writeObject(name);			//	エピソード名
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		type = in.readByte();		kind = in.readByte();
		id = raldelin.io.StreamTool.readPackedInt(in);
		gmprice = raldelin.io.StreamTool.readPackedInt(in);
		rmprice = raldelin.io.StreamTool.readPackedInt(in);
		arg = in.readObject();
		
		/* クライアント表示用 */
		bannerid = raldelin.io.StreamTool.readPackedInt(in);		//	バナーに表示する画像のID
		bannernpc = raldelin.io.StreamTool.readPackedInt(in);		//	バナーに表示するNPC
		name = (String)in.readObject();		//	エピソード名
	}
}
