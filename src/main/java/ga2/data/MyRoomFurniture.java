/*
 * Describes one furniture type from the game setting: where it can be placed, its display texts,
 * resource path, footprint w by d, function code and icon effect, together with a compact binary
 * form. The FUNC_ codes reuse MyRoomData's UCC values where they coincide, and isExtUcc picks out
 * the extended image codes.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MyRoomFurniture implements Externalizable,Cloneable, AmpedItem
{
    public static final int PLACE_FLOOR = 0;
    public static final int PLACE_WALL  = 1;
    
    public static final int FUNC_UCC_IMAGE32      = MyRoomData.UCC_IMAGE32;
    public static final int FUNC_UCC_IMAGE64      = MyRoomData.UCC_IMAGE64;
    public static final int FUNC_UCC_IMAGE_EXT32  = 3;
    public static final int FUNC_UCC_IMAGE_EXT64  = MyRoomData.UCC_IMAGE_EXT ;
    /**
     * 4 | 1, so this code is 5.
     */
    public static final int FUNC_UCC_IMAGE_EXT64_32  = MyRoomData.UCC_IMAGE_EXT | 1;
    public static final int FUNC_UCC_IMAGE_EXT128_64  = 6;
    public static final int FUNC_UCC_VIDEO        = 50;
    public static final int FUNC_UCC_SYNTH        = 51;
    public static final int FUNC_UCC_MANNEQUIN    = 52;
    public static final int FUNC_VIEWIMAGE        = 100;
    public static final int FUNC_VIEWMODEL        = 101;
    
    public MyRoomFurniture()
    {
    }
    /**
     * True only for codes 3, 4, 5 and 6.
     */
    public boolean isExtUcc()
    {
        if (!(   this.func == FUNC_UCC_IMAGE_EXT32 ||
                 this.func == FUNC_UCC_IMAGE_EXT64 ||
                 this.func == FUNC_UCC_IMAGE_EXT64_32 ||
                 this.func == FUNC_UCC_IMAGE_EXT128_64) ) return false;
        return true;
    }
    public boolean privately;
    public int place;
    public String name;
    public String desc;
    public String path;
    public int w;
    public int d;
    public int func;
    public int efxicon;
    
    public int getID()
    {
        return StyleData._getID(this,GameSetting.getSetting().furniture);
    }
    public boolean isPrivately(){ return privately; };
    public String getName(){ return name; };
    public String getDesc(){ return desc; };
    /**
     * The icon path is built from the id, so id 12 gives icon/furn/12.agi.
     */
    public String getIcon(){ return "icon/furn/"+getID()+".agi"; };
    public int getIconEffect(){ return efxicon; };
    
    /**
     * Shallow copy that shares the strings; any exception yields null.
     */
    public Object clone()
    {
        try{
            return super.clone();
        }catch(Exception e){
            return null;
        }
    }
    
    /**
     * w, d, func and efxicon are single bytes, so they round-trip only within 0 to 255.
     */
    public void writeExternal(ObjectOutput out) throws IOException{
        out.writeBoolean(privately);
        out.writeByte(place);
        out.writeUTF(name);
        out.writeUTF(desc);
        out.writeUTF(path);
        out.writeByte(w);
        out.writeByte(d);
        out.writeByte(func);
        out.writeByte(efxicon);
    }
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
    {
        privately = in.readBoolean();
        // place is read as a signed byte, unlike the fields below, which are masked to 0 to 255.
        place = in.readByte();
        name = in.readUTF();
        desc = in.readUTF();
        path = in.readUTF();
        w = (in.readByte()) & 255;
        d = (in.readByte()) & 255;
        func = (in.readByte()) & 255;
        efxicon = (in.readByte()) & 255;
    }
}
