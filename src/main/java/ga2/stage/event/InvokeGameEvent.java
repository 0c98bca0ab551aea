/*
 * Carries the start of a game: a game object, the server id and the entered users, sent with Java
 * object serialization, followed by four bonus values. create sets the source to -1 and copies the
 * bonuses from StageServer, while serverid and entry stay null until the caller sets them.
 */
package ga2.stage.event;

import ga2.data.UserData;
import ga2.stage.StageServer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class InvokeGameEvent extends AmpedEvent {

	public Object game;
	
	public String serverid;
	
	public UserData[] entry;
	
	public int bonus_star;
	
	public int bonus_score;
	
	public int bonus_gm;
	
	public int bonus_skill;
	
	public static InvokeGameEvent create(Object g) {
		InvokeGameEvent e = new InvokeGameEvent();
		e.srcid = -1;
		e.id = 145;
		e.game = g;
		e.bonus_star = StageServer.BONUS_STAR;
		e.bonus_score = StageServer.BONUS_SCORE;
		e.bonus_gm = StageServer.BONUS_GM;
		e.bonus_skill = StageServer.BONUS_SKILL;
		return e;
	}

	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		game = in.readObject();
		// The casts throw ClassCastException if the stream holds other types in these slots.
		serverid = (String)in.readObject();
		entry = (UserData[])in.readObject();
		bonus_star = in.readShort();
		bonus_score = in.readShort();
		bonus_gm = in.readShort();
		// The skill bonus is sent as one byte and the others as shorts, so on decode they come
		// back in the ranges -128 to 127 and -32768 to 32767.
		bonus_skill = in.readByte();
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeObject(game);
		out.writeObject(serverid);
		out.writeObject(entry);
		out.writeShort(bonus_star);
		out.writeShort(bonus_score);
		out.writeShort(bonus_gm);
		out.writeByte(bonus_skill);
	}

}
