/*
 * Holds tutorial room sets and loose furniture ids, grants their items to a UserItems inventory,
 * and copies a room set's preset layouts into a MyRoomData. Both granting and placing skip entries
 * that GameSetting.isPrivately marks private.
 */
package ga2.data;

import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MyRoomTutorialData implements Externalizable
{
  public static final int TUTORIAL = 0, INITIALROOM = 1;
  public MyRoomSet[] rooms;
  public int[] furnitures;
  public MyRoomTutorialData.MyRoomSet getRoomSet(int i)
  {
    // Returns null instead of throwing when the index is out of range or rooms is unset.
    return i<0||rooms==null||i>=rooms.length ? null : rooms[i];
  }
  public void addItemsTo(UserItems items,int num,byte gettype,long gettime)
  { if(items==null) return;
  	if(rooms!=null)
  	{ for(MyRoomSet rs:rooms)
  		if(rs!=null) rs.addItemsTo(items,1,gettype,gettime);
  	}
  	if(furnitures!=null)
  	{ for(int f:furnitures) addItemTo(items,(byte)13,f,num,gettype,gettime);
  	}
  }
  /**
   * Items that are private in the settings or refused by isGetable are skipped, and an
   * AmpedException is swallowed so the remaining items are still granted.
   */
  private static void addItemTo(UserItems items,byte kind,int id,int num,byte type,long time)
  {
    if(GameSetting.getSetting().isPrivately(kind,id)) return;
    UserItems.Item i = new UserItems.Item(kind,id,num,type,time,0);
    if(items.isGetable(i))
    try { items.addItem(i); } catch (AmpedException e) {}
  }
  public void writeExternal(ObjectOutput out) throws IOException
  { out.writeObject(rooms);
  	out.writeObject(furnitures);
  }
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  { rooms = (MyRoomSet[])in.readObject();
  	furnitures = (int[])in.readObject();
  }
  public static class MyRoomSet implements Externalizable
  { public int roomid;
    public MyRoomData.Layout[] preset;
    public void addItemsTo(UserItems items,int num,byte gettype,long gettime)
    { MyRoomTutorialData.addItemTo(items,(byte)14,roomid,0,gettype,gettime);
      if(preset!=null)
    	for(MyRoomData.Layout lo:preset) if(lo!=null) addItemTo(items,(byte)13,lo.fid,num,gettype,gettime);
    }
    public void placeTo(MyRoomData mrd)
    {
    	if(mrd==null) return;
      mrd.myroomid = roomid;
      // Old layouts are dropped first, and each kept preset is cloned so that edits to the room
      // leave the preset unchanged.
      mrd.layouts.clear();
      if(preset!=null)
      { GameSetting set = GameSetting.getSetting();
        for(MyRoomData.Layout lo:preset)
          if(lo!=null&&!set.isPrivately(13,lo.fid))
            mrd.layouts.add(lo.clone());
      }
    }
    public void writeExternal(ObjectOutput out) throws IOException
    { out.writeShort(roomid);
      out.writeObject(preset);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    { roomid = in.readShort()&0xFFFF;
      preset = (MyRoomData.Layout[])in.readObject();
    }
  }
}
