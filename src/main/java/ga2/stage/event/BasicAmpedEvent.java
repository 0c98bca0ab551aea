/*
 * A general-purpose amped event whose body carries an object list, a single int, or nothing. The
 * create factories set the source and event IDs plus one payload form. encodeBody and decodeBody
 * exchange that payload behind a one-byte header.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.Externalizer;

public class BasicAmpedEvent extends AmpedEvent {
    public int argi;
    public Object[] args;
    
    static public BasicAmpedEvent create(int srcid, int id){
        BasicAmpedEvent e = new BasicAmpedEvent();
        e.id=id;
        e.srcid=srcid;
        return e;
    }
    static public BasicAmpedEvent create(int srcid, int id, Object a1){
        BasicAmpedEvent e = new BasicAmpedEvent();
        e.id=id;
        e.srcid=srcid;
        e.args=new Object[]{a1};
        return e;
    }
    static public BasicAmpedEvent create(int srcid, int id, int ai){
        BasicAmpedEvent e = new BasicAmpedEvent();
        e.id=id;
        e.srcid=srcid;
        e.argi=ai;
        return e;
    }
    
    // 先頭バイト: 正なら引数の個数, -1ならargiが続く, 0なら引数なし
    @Override public void decodeBody(ObjectInput in) throws IOException, ClassNotFoundException {
        int b=in.readByte();
        if(b>0){
            Externalizer ext=Externalizer.getDefault();
            args=new Object[b];
            for(int l=0;l<args.length;l++) args[l]=ext.readObject(in);
        }
        else if(b==-1){
            argi=raldelin.io.StreamTool.readSignedPackedInt(in);
        }
    }
    
    @Override public void encodeBody(ObjectOutput out) throws IOException{
        // args wins over argi, and an argi of 0 is sent as no arguments, which reads back as 0
        // anyway. An empty args array also writes 0, so it reads back as null.
        if(args!=null){
            Externalizer ext=Externalizer.getDefault();
            out.writeByte(args.length);
            for(int l=0;l<args.length;l++) ext.writeObject(args[l],out);
        }else if(argi!=0){
            out.writeByte(-1);
            raldelin.io.StreamTool.writeSignedPackedInt(argi,out);
        }else{
            out.writeByte(0);
        }
    }
    public String toString(){
        String s = super.toString();
        return s+", argi:"+argi+", args:"+args;
    }
}
