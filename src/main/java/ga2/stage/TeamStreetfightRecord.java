/*
 * Holds a match type and each team's point, kill and core-break totals, copied per group from
 * TeamStreetfightRule.TeamData and serialized in a compact fixed layout.
 */
package ga2.stage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TeamStreetfightRecord implements Externalizable {
	
	public int type;
	public TeamRecord team1 = new TeamRecord();
	public TeamRecord team2 = new TeamRecord();
	
	public void setTeamRecord(TeamStreetfightRule.TeamData data){
		// Null data, or a group other than 1 or 2, leaves both records unchanged.
		if(data == null)
			return;
		if(data.group == 1){
			team1.point = data.point;
			team1.kill = data.kill;
			team1.coreBreak = data.coreBreak;
		}else if(data.group == 2){
			team2.point = data.point;
			team2.kill = data.kill;
			team2.coreBreak = data.coreBreak;
		}
	}
	
	/**
	 * Layout is a byte type followed by each team as short point, short kill, byte coreBreak.
	 * readExternal must keep this order, and values beyond a short or byte are truncated and come
	 * back sign-extended.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(type);
		team1.writeExternal(out);
		team2.writeExternal(out);
	}
	
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		type = in.readByte();
		team1.readExternal(in);
		team2.readExternal(in);
	}
	
	public static class TeamRecord implements Externalizable {
		public int point;
		public int kill;
		public int coreBreak;
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(point);
			out.writeShort(kill);
			out.writeByte(coreBreak);
		}
		
		public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
			point = in.readShort();
			kill = in.readShort();
			coreBreak = in.readByte();
		}
	}
}
