/*
 * Describes an official character skin with a name, description, resource path and flags, and
 * resolves the path to either a language-specific directory or a preset skin directory. Its id is
 * its position in the settings' officialskins collection. The two booleans share one flag byte in
 * the stream.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OfficialSkinData implements Externalizable,Cloneable,AmpedItem
{
  
  public int efxicon;
  public boolean privately;
  public boolean localskin;
  
  public String  name = "";               // スキンの名前
  public String  desc = "";               // スキンの説明

  public String path = "";

  public int getID()
  { return StyleData._getID(this,GameSetting.getSetting().officialskins); }
  
  public Object clone()
  {
    try{
      OfficialSkinData i = (OfficialSkinData)super.clone();
      return i;
    } catch(Exception e) { return null; }
  }

  public String getPath()
  {
    // With path "a" and localskin set, the result is "/lang/" plus the current language plus
    // "/skin/a"; otherwise it is "/chara/presetskin/a". A null or empty path gives null.
    if(path!=null&&!path.equals(""))
    { if(localskin)
        return new StringBuilder("/lang/").append(GameSetting.getSetting().language).append("/skin/").append(path).toString();
      else
        return new StringBuilder("/chara/presetskin/").append(path).toString();
    }
    else return null;
  }

  public boolean isPrivately()
  {
    return privately;
  }

  public String getName()
  {
    return name;
  }

  public String getDesc()
  {
    return desc;
  }

  public int getIconEffect()
  {
    return this.efxicon;
  }

  public String getIcon()
  {
    return "/icon/etc/skin.agi";
  }


  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Bit 0 holds privately and bit 1 holds localskin, so both set gives 3.
    int flag = (privately?1:0)|(localskin?2:0);
    out.writeByte(flag);
    out.writeUTF(name);
    out.writeUTF(desc);
    out.writeUTF(path);
    out.writeByte(this.efxicon);
  }

  public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
  {
    int flag = in.readByte()&0xFF;
    this.privately = (flag&1)!=0;
    this.localskin = (flag&2)!=0;
    this.name = in.readUTF();
    this.desc = in.readUTF();
    this.path = in.readUTF();
    // efxicon is one unsigned byte, so it round-trips only in 0..255.
    this.efxicon = in.readByte()&0xFF;
  }
}
