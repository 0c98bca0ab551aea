/*
 * Carries one int array, written and read back as a single serialized object, so a null array
 * round-trips as null.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LanData implements Externalizable
{
	public int playnpc[];
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		playnpc = (int[])in.readObject();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(playnpc);
	}
}
