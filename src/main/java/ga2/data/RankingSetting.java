/*
 * Holds the ranking settings: minimum scores for the total and guild rankings, weekly list sizes,
 * and named total and weekly ranking entries, where each weekly entry also carries a prize array.
 * Every class serializes its fields in a fixed order that its readExternal mirrors.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RankingSetting implements Externalizable{
	/**
	 * These defaults apply until readExternal overwrites them.
	 */
	public int totalranking_minscore=10000;
	public int guildranking_minscore=10000;
	public int weeklyranking_listsize=1000;
	public int weeklyguildranking_listsize=500;
	
	public static class Total implements Externalizable{
		public String name="";
		public String shortname="";
		public String desc="";

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(name);
			out.writeUTF(shortname);
			out.writeUTF(desc);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			name=in.readUTF();
			shortname=in.readUTF();
			desc=in.readUTF();
		}
	}
	public static class Weekly implements Externalizable{
		public String name="";
		public String shortname="";
		public String desc="";
		public Present[] prizes;

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(name);
			out.writeUTF(shortname);
			out.writeUTF(desc);
			// The prize array goes out as one object and may be null.
			out.writeObject(prizes);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			name=in.readUTF();
			shortname=in.readUTF();
			desc=in.readUTF();
			prizes=(Present[])in.readObject();
		}
	}
	public Total[] total;
	public Weekly[] weekly;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(totalranking_minscore);
		out.writeInt(guildranking_minscore);
		out.writeInt(weeklyranking_listsize);
		out.writeInt(weeklyguildranking_listsize);
		// Both arrays go out as whole objects after the four ints, so a null array comes back as
		// null.
		out.writeObject(total);
		out.writeObject(weekly);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		totalranking_minscore = in.readInt();
		guildranking_minscore = in.readInt();
		weeklyranking_listsize = in.readInt();
		weeklyguildranking_listsize = in.readInt();
		total=(Total[])in.readObject();
		weekly=(Weekly[])in.readObject();
	}
}
