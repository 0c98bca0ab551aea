/*
 * Player ring-out event with id 76 carrying HP and a script, given either by numeric ID or, when
 * that ID is 0, by name. Since hasPosition is true, the position block follows the body.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PlayerRingoutEvent extends PlayerEvent {
	public int HP;
	public int scpid;
	public String scp;

	PlayerRingoutEvent() {}
	PlayerRingoutEvent(PlayerModel p) {
		super(p);
	}
	public static PlayerRingoutEvent create(PlayerModel p, int hp, int scpid) {
		PlayerRingoutEvent e = new PlayerRingoutEvent(p);
		e.id = 76;
		e.HP = hp;
		e.scpid = scpid;
		return e;
	}
	public static PlayerRingoutEvent create(PlayerModel p, int hp, String scp) {
		PlayerRingoutEvent e = create(p, hp, 0);
		e.scp = scp;
		return e;
	}

	protected void decodeBody2(ObjectInput in) throws IOException,
			ClassNotFoundException {
		HP = in.readShort() & 0xFFFF;
		scpid = in.readShort();
		// HP reads back as 0..65535 while scpid stays signed; the name string is present only when
		// scpid is 0, which the String overload of create guarantees.
		if (scpid == 0) scp = (String)in.readObject();
	}

	protected void encodeBody2(ObjectOutput out) throws IOException {
		out.writeShort(HP);
		out.writeShort(scpid);
		if (scpid == 0) out.writeObject(scp);
	}

	public boolean hasPosition() {
		return true;
	}
}
