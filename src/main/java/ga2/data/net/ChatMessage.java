/*
 * Carries one chat line with its type code, speaker and text, and filters the text through
 * ChatFilter whenever a constructor or factory sets it. Serialization always writes speaker, text
 * and type. It adds uidhash and name only when speaker is -1, plus guild when that message is also
 * a guild message. readExternal checks the same conditions in the same order.
 */
package ga2.data.net;

import ga2.data.ChatFilter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChatMessage implements Externalizable{
    public static final byte MSG_SAY = 0;
    public static final byte MSG_ALL = 1;
    public static final byte MSG_GUILD = 2;
    public static final byte MSG_TEAM = 3;
    public static final byte MSG_PARTY = 4;
    public static final byte MSG_CHANNEL = 5;
    public static final byte MSG_ALLCH = 6;
    public static final byte MSG_GMALLCH= 7;

    public static final byte MSG_TELL = 10;
    public static final byte MSG_INFO = 11;
    public static final byte MSG_ATTENTION = 12;
    
    public byte type;
    public int speaker;
    public String msg;
    public int uidhash;
    public String name;
    public int guild;
    
    /**
     * Externalizable needs this public no-argument constructor to rebuild instances while reading;
     * it leaves msg null and unfiltered.
     */
    public ChatMessage(){}
    public ChatMessage(byte _type, int _speaker, String _msg){
        setMsg( _type, _speaker, _msg );
    }        
    
    private void setMsg(byte _type, int _speaker, String _msg){    
        type = _type;
        speaker = _speaker;
        msg = ChatFilter.throughFilter( _msg );        
    }
    
    /**
     * Factories for system lines. speaker is 0, so the extra fields are not serialized, and
     * isInfoMsg returns true for both.
     */
    public static ChatMessage info(String _msg){
        ChatMessage m = new ChatMessage();
        m.setMsg( MSG_INFO, 0, _msg );
        return m;
    }
    public static ChatMessage attend(String _msg){
        ChatMessage m = new ChatMessage();
        m.setMsg( MSG_ATTENTION, 0, _msg );
        return m;
    }
    
    public boolean isInfoMsg(){
        if ( type == MSG_INFO || type == MSG_ATTENTION ){
            return true;
        }
        return false;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException{
        out.writeInt( speaker );
        out.writeUTF( msg );
        out.writeByte( type );
        // Reading depends on speaker, which is written first, to know whether these fields follow.
        if ( speaker == -1 ){
            out.writeInt( uidhash );
            out.writeObject( name );
            if ( type == MSG_GUILD){
                out.writeInt( guild );
            }
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
        speaker = in.readInt();
        msg = in.readUTF();
        type = in.readByte();
        if ( speaker == -1 ){
            uidhash = in.readInt();
            name = (String)in.readObject();
            if ( type == MSG_GUILD ){
                guild = in.readInt();
            }
        }
    }
    
}
