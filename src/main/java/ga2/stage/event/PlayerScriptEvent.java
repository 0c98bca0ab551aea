/*
 * Player event that triggers a script with an integer argument and an object argument. The body
 * holds scpid as a signed short, argi as a signed packed int and argv through the default
 * Externalizer, followed by the position block.
 */
package ga2.stage.event;

import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

public class PlayerScriptEvent extends PlayerEvent {
	/** 脚本ID */
	public int scpid;
	/** 用户数字参数 */
	public int argi;
	/** 用户对象参数 */
	public Object argv;

	public static PlayerScriptEvent create(PlayerModel m, int scpid, int argi, Object argv) {
		PlayerScriptEvent e = new PlayerScriptEvent(m);
		e.id = 56;
		e.scpid = scpid;
		e.argi = argi;
		e.argv = argv;
		return e;
	}
	/**
	 * 默认参数创建
	 */
	public static PlayerScriptEvent create(PlayerModel m, int id) {
		// Unlike the four-argument create, the caller chooses the event id here, and scpid and
		// argi stay 0 with argv null.
		PlayerScriptEvent e = new PlayerScriptEvent(m);
		e.id = id;
		return e;
	}

	public PlayerScriptEvent() {
	}

	public PlayerScriptEvent(PlayerModel m) {
		super(m);
	}

	protected void decodeBody2(ObjectInput in) throws IOException,
			ClassNotFoundException {
		scpid = in.readShort();
		argi = StreamTool.readSignedPackedInt(in);
		argv = Externalizer.getDefault().readObject(in);
	}

	protected void encodeBody2(ObjectOutput out) throws IOException {
		out.writeShort(scpid);
		StreamTool.writeSignedPackedInt(argi, out);
		Externalizer.getDefault().writeObject(argv, out);
	}

	public boolean hasPosition() {
		return true;
	}
}
