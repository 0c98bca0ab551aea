/*
 * Externalizable type with no fields whose read and write methods transfer nothing, so its stream
 * form is empty.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AutoMatchData implements Externalizable {
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
	}
	public void writeExternal(ObjectOutput oo) throws IOException {
	}
}
