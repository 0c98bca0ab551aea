/*
 * Groups three effect names for stepping, landing and braking, with read and write methods that
 * handle them in the same fixed order.
 */
package ga2.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StepEffectData {

	public String step;
	public String land;
	public String brake;

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(step);
		out.writeObject(land);
		out.writeObject(brake);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		step  = (String)in.readObject();
		land  = (String)in.readObject();
		brake = (String)in.readObject();
	}

}
