/*
 * Carries a lounge notification: a kind in subid and a lounge identifier as raw bytes, built by
 * static factories that fix the event id at 168. There are two wire forms. readExternal and
 * writeExternal carry the whole event, including the inherited id, srcid, argi and args.
 * decodeBody and encodeBody append only subid and loungeid after the base body. In each pair the
 * reader must take the fields in exactly the order the writer puts them out.
 */
package ga2.stage.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class LoungeEvent extends BasicAmpedEvent implements Externalizable{

    
    
    
    public static final int LOUNGE_GLSHOPOPEN = 1;  //種類１　経験値ショップを開きました

    public static final int LOUNGE_GLSHOPCLOSE = 2;  

    public byte[] loungeid;
    
    public int subid;
    
    /**
     * Stores the caller's loungeid array itself, so later changes to that array show in the event.
     */
    public static LoungeEvent create(int srcid,int subid,byte[] loungeid)
    {
        LoungeEvent e = new LoungeEvent();
        e.srcid = srcid;
        e.id = 168;
        e.subid = subid;
        e.loungeid = loungeid;
        
        return e;
    }
    
    
    public static LoungeEvent create(int srcid,int subid,byte[] loungeid,int parami)
    {
        LoungeEvent e =create( srcid, subid,loungeid);
        e.argi = parami;
        return e;
    }    
   

    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = StreamTool.readPackedInt(in);
        // srcid is written plus one, so an id of -1 goes out as 0; subtracting one here restores
        // it.
        srcid = StreamTool.readPackedInt(in) - 1;
        argi = StreamTool.readSignedPackedInt(in);
        args = (Object[])in.readObject();
        
        // subid travels as one byte that readByte sign-extends, so only values from -128 to 127
        // come back unchanged.
        subid = (int)in.readByte();
        loungeid = (byte[])in.readObject();

    
    }
    
    

    public void writeExternal(ObjectOutput out) throws IOException {
        StreamTool.writePackedInt(id, out);
        StreamTool.writePackedInt(srcid + 1, out);
        StreamTool.writeSignedPackedInt(argi, out);
        out.writeObject(args);
        out.writeByte(subid);
        out.writeObject( loungeid);
    
    }
    
    
      public void decodeBody(ObjectInput in) throws IOException, ClassNotFoundException {
        super.decodeBody(in);
 
        subid = (int)in.readByte();
        loungeid = (byte[])in.readObject();
     
      }
       public void encodeBody(ObjectOutput out) throws IOException {
        super.encodeBody(out);       
       
        out.writeByte(subid);
        out.writeObject(  loungeid );
               
      }
    public String paramString() {
        return "id=" + id + " subid=" + subid + " loungeid=" + loungeid  ;
    }
    
}
