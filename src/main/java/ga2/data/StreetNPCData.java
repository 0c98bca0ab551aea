/*
 * Holds NPC presets as rows of NPCData. Each entry has an id, an HP value and an optional item
 * reward. The reward can be returned as is or only after a random roll against a drop rate.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StreetNPCData implements Externalizable {

	public NPCData[][] npcset;

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(npcset);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		npcset = (NPCData[][])in.readObject();
	}

	public static class NPCData implements Externalizable {

		public int id;
		public int HP;
		/**
		 * Percentage from 0 to 100; the default of 100 makes every random roll succeed.
		 */
		public float busterdroprate=100f;
		public Object busterreward;

		public NPCData() {
		}

		public NPCData(int id_) {
			id = id_;
		}

		public NPCData(int id_, int HP_) {
			id = id_;
			HP = HP_;
		}

		public UserItems.TerminableItem[] getBusterReward(boolean random) {
			if (random) {
				// With busterdroprate 25, Math.random()*100 is at most 25 about a quarter of the
				// time; otherwise null is returned.
				if (!(Math.random()*100<=busterdroprate)) return null;
			}
			// busterreward must hold a TerminableItem array or null, or this cast fails.
			return (UserItems.TerminableItem[])busterreward;
		}

		public UserItems.TerminableItem item() {
			UserItems.TerminableItem i = new UserItems.TerminableItem();
			i.gettype = 22;
			return i;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(id);
			out.writeShort(HP);
			out.writeObject(busterreward);
			out.writeFloat(busterdroprate);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			id = in.readShort();
			// id is read back signed and HP is masked to 0..65535; writeExternal must write the
			// fields in this same order.
			HP = in.readShort() & 0xffff;
			busterreward = in.readObject();
			busterdroprate = in.readFloat();
		}

	}

}
