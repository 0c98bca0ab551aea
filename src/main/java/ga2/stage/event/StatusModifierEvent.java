/*
 * Builds and serializes a timed status change for one player. create fills in event id 114, the
 * source player's ID, the change id, the ability bonus and the duration. encodeBody and decodeBody
 * then write and read the three body fields in the same order.
 */
package ga2.stage.event;

import ga2.data.AbilityData;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * ステータス変化イベントです.
 */
public class StatusModifierEvent extends AmpedEvent
{
	public static StatusModifierEvent create(PlayerModel pm,int mid,AbilityData a,int sec)
	{
		StatusModifierEvent ev = new StatusModifierEvent();
		ev.id = 114;
		ev.srcid = pm.getID();

		ev.mid = mid;
		ev.a = a;
		ev.sec = sec;
		
		return ev;
	}
	
	/** ステータス変化ID. */
	public int mid;
	/** 加算アビリティ. */
	public AbilityData a;
	/** 時間. 送信時は+1して1バイトで書き込みます. */
	public int sec;
	
	public void decodeBody(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Masked, so mid round-trips as 0..255.
		mid = in.readByte()&0x00ff;
		a = new AbilityData();
		a.readExternal(in);
		sec = (in.readByte()&0x00ff)-1;
	}
	
	public void encodeBody(ObjectOutput out)
		throws IOException
	{
		out.writeByte(mid);
		a.writeExternal(out);
		// Stored as sec+1 in one byte, so sec round-trips for -1..254. For example, 30 is written
		// as 31 and read back as 30.
		out.writeByte(sec+1);
	}
}
