/*
 * Asks an item to run a script method, given by its index, with an int argument and an object
 * argument. It is sent either from one item model or, with source -1, with a two-row table of
 * items. The script index and argi also shape the event's random seed.
 */
package ga2.stage.event;

import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;
import raldelin.scp.KMethod;

public class ItemScriptEvent extends AmpedEvent {

	public int scpid;
	
	public int argi;
	
	public Object argv;
	
	public int[][] items;
	
	/**
	 * Returns null when the model has no method with that name; otherwise uses the method's index.
	 */
	public static ItemScriptEvent create(ItemModel m,String scm,int argi,Object argv) {
		KMethod km = m.getKMethod(scm);
		if(km==null) return null;
		return create(m,km.idx,argi,argv);
	}
	
	public static ItemScriptEvent create(ItemModel m,int scpid,int argi,Object argv) {
		ItemScriptEvent e = new ItemScriptEvent();
		e.srcid = m.getID();
		e.id = 67;
		e.scpid = scpid;
		e.argi = argi;
		e.argv = argv;
		return e;
	}
	
	public static ItemScriptEvent create(
			int[][] items,
			int scpid,
			int argi,
			Object argv) {
		ItemScriptEvent e = new ItemScriptEvent();
		e.srcid = -1;
		e.id = 67;
		e.scpid = scpid;
		e.argi = argi;
		e.argv = argv;
		// Copies both rows into a new 2-by-n array so later changes to the caller's table do not
		// reach the event.
		e.items = new int[2][items[0].length];
		System.arraycopy(items[0], 0, e.items[0], 0, items[0].length);
		System.arraycopy(items[1], 0, e.items[1], 0, items[0].length);
		return e;
	}
	
	@Override
	public int getEvRandomSeed() {
		// Mixes the base seed with the script and argument; for example, base 7, scpid 3 and argi
		// 2 give 23.
		return super.getEvRandomSeed() * scpid + argi;
	}
	
	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Sent shifted up by one as an unsigned short, so scpid -1 travels as 0 and decodes back
		// to -1; valid range -1 to 65534.
		scpid = (in.readShort() & 0xffff) -1;
		argi = StreamTool.readSignedPackedInt(in);
		argv = Externalizer.getDefault().readObject(in);
		// Relies on srcid being decoded before the body. The items table is on the wire only for
		// the source -1 form.
		if(srcid == -1) items = (int[][])Externalizer.getDefault().readObject(in);
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeShort(scpid+1);
		StreamTool.writeSignedPackedInt(argi, out);
		Externalizer.getDefault().writeObject(argv, out);
		if(srcid == -1) Externalizer.getDefault().writeObject(items, out);
	}

}
