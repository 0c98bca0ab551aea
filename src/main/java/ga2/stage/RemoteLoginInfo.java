/*
 * Carries a player's login details to a stage server, written and read in one fixed order: three
 * plain ints, two packed signed ints, the test flag, an optional navigation block and a guard mode
 * byte.
 */
package ga2.stage;

import ga2.data.UserNavigation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class RemoteLoginInfo implements Externalizable {
    public int entryid;
    public int uid, conid;
    public int stageserverid;
    public int roompasswd;
    public int guardmode;
    public boolean testlogin;
    
    public UserNavigation navi;
    
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(entryid);
        out.writeInt(uid);
        out.writeInt(conid);
        
        StreamTool.writeSignedPackedInt(stageserverid, out);
        StreamTool.writeSignedPackedInt(roompasswd, out);
        
        out.writeBoolean(testlogin);
        
        // A presence boolean precedes navi so the reader knows whether a navigation block follows;
        // when it is false, readExternal leaves navi as it was.
        if(navi != null){
            out.writeBoolean(true);
            navi.writeExternal(out);
        }else{
            out.writeBoolean(false);
        }

        out.writeByte(guardmode);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        entryid = in.readInt();
        uid = in.readInt();
        conid = in.readInt();
        
        stageserverid = StreamTool.readSignedPackedInt(in);
        roompasswd = StreamTool.readSignedPackedInt(in);
        testlogin = in.readBoolean();

        if(in.readBoolean()){
            navi = new UserNavigation();
            navi.readExternal(in);
        }
        // Read as a signed byte, so guardmode round-trips only within -128 to 127.
        guardmode = in.readByte();
    }
}
