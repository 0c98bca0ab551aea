/*
 * Script event raised by a stage part, with id 61 and srcid taken from the model. The body holds
 * scpid, a signed packed argi and argv written through the default Externalizer.
 */
package ga2.stage.event;

import ga2.stage.StagePartsModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

public class StagePartsScriptEvent extends AmpedEvent {
	/** 脚本ID */
	public int scpid;
	/** 用户数字参数 */
	public int argi;
	/** 用户对象参数 */
	public Object argv;

	public static StagePartsScriptEvent create(StagePartsModel m, int scpid, int argi, Object argv) {
		StagePartsScriptEvent e = new StagePartsScriptEvent();
		e.srcid = m.getID();
		e.id = 61;
		e.scpid = scpid;
		e.argi = argi;
		e.argv = argv;
		return e;
	}

	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// scpid is stored plus one as an unsigned short, so -1 encodes as 0 and decodes back to
		// -1; values -1..65534 round-trip.
		scpid = (in.readShort() & 0xFFFF) - 1;
		argi = StreamTool.readSignedPackedInt(in);
		argv = Externalizer.getDefault().readObject(in);
	}

	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeShort(scpid + 1);
		StreamTool.writeSignedPackedInt(argi, out);
		Externalizer.getDefault().writeObject(argv, out);
	}
}
