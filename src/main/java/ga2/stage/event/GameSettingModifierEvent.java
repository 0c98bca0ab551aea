/*
 * Carries a request, sent with id 136, to change game settings. It holds a one-byte subid, of
 * which the STYLE_ and ACCS_ constants look like the kinds, and a list of argument objects written
 * with the default Externalizer, with their count first.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GameSettingModifierEvent extends AmpedEvent {

	public static final int STYLE_STATUS = 1;
	
	public static final int STYLE_TECH = 2;
	
	public static final int ACCS_TECH = 3;
	
	public int subid;
	
	public Object[] args;
	
	public static GameSettingModifierEvent create(int srcid,int subid,Object[] args) {
		GameSettingModifierEvent e = new GameSettingModifierEvent();
		e.id = 136;
		e.subid = subid;
		e.srcid = srcid;
		e.args = args;
		return e;
	}

	@Override
	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		subid = in.readByte();
		// The count is read as a signed byte, so only counts of 1 to 127 build an array. For a
		// zero count, args is left untouched, so an empty list decodes as null.
		int length = in.readByte();
		if(length > 0){
			raldelin.io.Externalizer ext = raldelin.io.Externalizer.getDefault();
			args = new Object[length];
			for(int l=0;l<length;l++) {
				args[l] = ext.readObject(in);
			}
		}
	}

	@Override
	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeByte(subid);
		if(args != null){
			raldelin.io.Externalizer ext = raldelin.io.Externalizer.getDefault();
			out.writeByte(args.length);
			for(int l=0;l<args.length;l++) {
				ext.writeObject(args[l], out);
			}
		}
		else out.writeByte(0);
	}

}
