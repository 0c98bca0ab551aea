/*
 * Describes one script field by two constant-pool indices, its name and type descriptor; read
 * resolves both against the owning class's pool and takes the first type the descriptor yields,
 * while write stores only the indices.
 */
package raldelin.scp;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class KField{
	public String name;
	public Class type;
	public int fnameid;
	public int ftypeid;

	public int typeid;

	public String toString(){
		return name;
	}

	public void read(final KClass kc,final ObjectInput in)throws IOException{
		fnameid = in.readShort()&0xffff;
		ftypeid = in.readShort()&0xffff;

		name = utf(kc,fnameid);
		type = CPValue.getParameterTypes(utf(kc,ftypeid))[0];
		typeid = CPValue.getTypeID(type);
	}

	/**
	 * Throws InvalidObjectException for an index past the pool or not on a UTF entry.
	 */
	private static String utf(final KClass kc,final int id)throws IOException{
		if(id >= kc.consts.length || !(kc.consts[id] instanceof CPValue.UTF)){
			throw new InvalidObjectException("constant pool index "+id);
		}
		return ((CPValue.UTF)kc.consts[id]).s;
	}

	public void write(final ObjectOutput out)throws IOException{
		out.writeShort(fnameid);
		out.writeShort(ftypeid);
	}
}
