/*
 * Describes a hit effect: the names of the script models shown for hits, guards and bodies, a
 * scale, three sound ids and drop counts and rates. The model names are serialized, while the
 * loaded ScriptModelData objects sit in transient fields and are fetched lazily from
 * ResourceManager on the first getter call.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.ScriptModelData;
import raldelin.util.ResourceManager;

public class HitEffectData implements Externalizable, Cloneable {
	//image data
	public String hitscm;
	public String guardscm;
	public String bodyscm;
	public String bodyguardscm;
	public String script;
	public String bodyscript;
	public float scale = 1.0f;
	//hit sound data
	public int hitsnd;
	public int guardsnd;
	public int downsnd;
	//dropitem data
	public int gemnum;
	public int gemrate;
	public int coinnum;
	public int coinrate;
	transient ScriptModelData hitsmd;
	transient ScriptModelData guardsmd;
	transient ScriptModelData bodysmd;
	transient ScriptModelData bodyguardsmd;
	/**
	 * super.clone copies fields shallowly, so a clone shares any model already cached here; null
	 * is returned if cloning fails.
	 */
	public Object clone() { try { return super.clone(); } catch (Exception e) { return null; } }
	public ScriptModelData getHitScriptModelData() {
		// A null result is not cached, so a missing resource is looked up again on every call. The
		// body getter skips the lookup entirely while bodyscm is null.
		if(hitsmd == null) hitsmd = (ScriptModelData)ResourceManager.getContent(hitscm);
		return hitsmd;
	}
	public ScriptModelData getBodyModelData() {
		if(bodysmd == null && bodyscm!=null) bodysmd = (ScriptModelData)ResourceManager.getContent(bodyscm);
		return bodysmd;
	}
	public ScriptModelData getGuardScriptModelData() {
		// When guardscm is null the hit model's name is used instead, so guards reuse the hit
		// model.
		if(guardsmd == null) guardsmd = (ScriptModelData)ResourceManager.getContent(guardscm==null?hitscm:guardscm);
		return guardsmd;
	}
	public ScriptModelData getBodyGuardScriptModelData() {
		if(bodyguardsmd == null) bodyguardsmd = (ScriptModelData)ResourceManager.getContent(bodyguardscm);
		return bodyguardsmd;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.hitscm);
		out.writeObject(this.guardscm);
		out.writeObject(this.bodyscm);
		out.writeObject(this.bodyguardscm);
		out.writeObject(this.script);
		out.writeObject(this.bodyscript);
		out.writeFloat(this.scale);
		// Sound ids are shifted by one so -1 is written as 0; readExternal masks to 0..65535 and
		// subtracts one, so ids in -1..65534 survive, e.g. -1 becomes 0 and reads back as -1.
		out.writeShort(this.hitsnd + 1);
		out.writeShort(this.guardsnd + 1);
		out.writeShort(this.downsnd + 1);
		// Drop counts and rates are single signed bytes, so only -128..127 round-trip.
		out.writeByte(this.gemnum);
		out.writeByte(this.gemrate);
		out.writeByte(this.coinnum);
		out.writeByte(this.coinrate);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.hitscm			= (String)in.readObject();
		this.guardscm		= (String)in.readObject();
		this.bodyscm		= (String)in.readObject();
		this.bodyguardscm	= (String)in.readObject();
		this.script			= (String)in.readObject();
		this.bodyscript		= (String)in.readObject();
		this.scale			= in.readFloat();
		this.hitsnd			= (((int)in.readShort()) & 0xffff) - 1;
		this.guardsnd		= (((int)in.readShort()) & 0xffff) - 1;
		this.downsnd		= (((int)in.readShort()) & 0xffff) - 1;
		this.gemnum			= (int)in.readByte();
		this.gemrate		= (int)in.readByte();
		this.coinnum		= (int)in.readByte();
		this.coinrate		= (int)in.readByte();
	}
}
