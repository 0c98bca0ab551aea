/*
 * Records changes to dialogue flags and values as an overlay on a base UserTalkFlags. Reads see
 * pending changes first and fall back to the base. Setters store an entry only when the new value
 * differs from what a read would return. setTo copies all recorded entries onto a target, and
 * getUpdateStrings renders them as length-limited text. Serialization carries the three tables but
 * not the base.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;

public final class TalkFlagsUpdater implements TalkFlags, Externalizable {

	/**
	 * Transient, so after deserialization through the no-arg constructor the base is a fresh
	 * UserTalkFlags, not the one used when writing.
	 */
	private final transient UserTalkFlags original;

	/**
	 * flagtable maps id to Boolean, vflagtable maps id to an Inttable of key to Boolean, and
	 * valuetable maps id to Integer.
	 */
	private Inttable flagtable;
	private Inttable vflagtable;
	private Inttable valuetable;

	public TalkFlagsUpdater() {
		flagtable = new Inttable();
		vflagtable = new Inttable();
		valuetable = new Inttable();
		original = new UserTalkFlags();
	}

	public TalkFlagsUpdater(UserTalkFlags original_) {
		if (original_==null) original_ = new UserTalkFlags();
		flagtable = new Inttable();
		vflagtable = new Inttable();
		valuetable = new Inttable();
		original = original_;
	}

	public boolean isValid(UserTalkFlags old) {
		if (old!=null) return true;
		return false;
	}


	/**
	 * Applies plain flags, then keyed flags, then values, changing the target in place.
	 */
	public void setTo(UserTalkFlags flags) {
		if (flags==null) throw new IllegalArgumentException("flags must not be null");
		{
			Inttable.Iterator itr = flagtable.iterator();
			while (itr.next()) {
				flags.setFlag(itr.key(),((Boolean)itr.value()).booleanValue());
			}
		}
		{
			Inttable.Iterator itr = vflagtable.iterator();
			while (itr.next()) {
				Inttable.Iterator i = ((Inttable)itr.value()).iterator();
				while (i.next()) {
					flags.setFlag(itr.key(),i.key(),((Boolean)i.value()).booleanValue());
				}
			}
		}
		{
			Inttable.Iterator itr = valuetable.iterator();
			while (itr.next()) {
				flags.setValue(itr.key(),((Integer)itr.value()).intValue());
			}
		}
	}

	/**
	 * Tokens look like (id,T), (id-key,F) and (id,value). The last buffer is always added, so the
	 * result holds at least one string.
	 */
	public String[] getUpdateStrings(int len) {
		ArrayList<String> a = new ArrayList<String>();
		StringBuilder sb = new StringBuilder(len);
		{
			Inttable.Iterator itr = flagtable.iterator();
			while (itr.next()) {
				addstr(sb,"("+itr.key()+","+(((Boolean)itr.value()).booleanValue()?"T":"F")+")",len,a);
			}
		}
		{
			Inttable.Iterator itr = vflagtable.iterator();
			while (itr.next()) {
				Inttable.Iterator i = ((Inttable)itr.value()).iterator();
				while (i.next()) {
					addstr(sb,"("+itr.key()+"-"+i.key()+","+(((Boolean)i.value()).booleanValue()?"T":"F")+")",len,a);
				}
			}
		}
		{
			Inttable.Iterator itr = valuetable.iterator();
			while (itr.next()) {
				addstr(sb,"("+itr.key()+","+((Integer)itr.value()).intValue()+")",len,a);
			}
		}
		a.add(sb.toString());
		return a.toArray(new String[a.size()]);
	}

	private static void addstr(StringBuilder sb,String s,int l,ArrayList<String> a) {
		// Flushes before appending when the token would overflow. With len 10, (1,T) and (2,F) fit
		// together at exactly 10, and a third token starts a new string. A single token longer
		// than len is still kept whole.
		if (sb.length()+s.length()>l) {
			a.add(sb.toString());
			sb.setLength(0);
		}
		sb.append(s);
	}

	public boolean isEmpty() {
		if (!flagtable.isEmpty()) return false;
		if (!vflagtable.isEmpty()) return false;
		if (!valuetable.isEmpty()) return false;
		return true;
	}


	public boolean getFlag(int id) {
		if (flagtable.containsKey(id)) {
			return ((Boolean)flagtable.get(id)).booleanValue();
		} else {
			return original.getFlag(id);
		}
	}

	public void setFlag(int id, boolean b) {
		// Entries are never removed: setting a changed flag back to its base value overwrites the
		// entry instead of dropping it, so isEmpty stays false.
		if (getFlag(id)!=b) flagtable.put(id, b);
	}

	public boolean getFlag(int id, int key) {
		if (vflagtable.containsKey(id)) {
			Inttable t = (Inttable)vflagtable.get(id);
			if (t.containsKey(key)) {
				return ((Boolean)t.get(key)).booleanValue();
			}
		}
		// Falls through to the base when either the id or the key is not recorded.
		return original.getFlag(id, key);
	}

	public void setFlag(int id, int key, boolean b) {
		if (getFlag(id,key)!=b) {
			Inttable t;
			if (vflagtable.containsKey(id)) {
				t = (Inttable)vflagtable.get(id);
			} else {
				// The inner table is created only once a keyed flag actually changes.
				t = new Inttable();
				vflagtable.put(id, t);
			}
			t.put(key, b);
		}
	}


	public int getValue(int id) {
		if (valuetable.containsKey(id)) {
			return ((Integer)valuetable.get(id)).intValue();
		}
		return original.getValue(id);
	}

	public void setValue(int id, int v) {
		if (getValue(id)!=v) valuetable.put(id, v);
	}


	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		flagtable = (Inttable)in.readObject();
		vflagtable = (Inttable)in.readObject();
		valuetable = (Inttable)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(flagtable);
		out.writeObject(vflagtable);
		out.writeObject(valuetable);
	}

}
