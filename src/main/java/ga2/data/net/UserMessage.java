/*
 * Carries an event id and one payload object across an object stream; only eid and o are
 * serialized, in that order, so from keeps its default after readExternal.
 */
package ga2.data.net;

import java.io.IOException;

public class UserMessage
    implements java.io.Externalizable
{
    public int eid;
    public Object o;
    public int from;
    
    public UserMessage() { }
    public UserMessage(final int e, final Object _o) {
        eid = e;
        o = _o;
    }
    
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        out.writeInt(eid);
        out.writeObject(o);
    }
    
    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
        eid = in.readInt();
        o = in.readObject();
    }
}
