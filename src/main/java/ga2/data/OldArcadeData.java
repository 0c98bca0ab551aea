/*
 * Describes an arcade setup: a name, three matching-stage paths, a list of stage paths, player
 * limits and a description. getTest builds one fixed sample, and the stream stores the strings as
 * objects but the player limits as single bytes.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OldArcadeData implements Externalizable
{
  public String name;
  public String matching;
  public String gameovermatching;
  public String clearmatching;
  public String[] stage;
  public int minplayers;
  public int maxplayers;
  public String desc;

  public static OldArcadeData getTest()
  {
    // The three matching fields share one path, and only one stage is listed.
    OldArcadeData data = new OldArcadeData();
    data.name = "a";
    data.desc = "b";
    data.matching = "/stage/mroom1/mroom.sd2";
    data.gameovermatching = "/stage/mroom1/mroom.sd2";
    data.clearmatching = "/stage/mroom1/mroom.sd2";
    data.stage = new String[]{ "/stage/zinja/zinjaroad.sd2" };
    data.minplayers = 1;
    data.maxplayers = 8;
    return data;
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(name);
    out.writeObject(matching);
    out.writeObject(gameovermatching);
    out.writeObject(clearmatching);
    out.writeObject(stage);
    // Bytes are read back signed, so the player limits round-trip only in -128..127.
    out.writeByte(minplayers);
    out.writeByte(maxplayers);
    // desc is written last, after the player limits, and readExternal keeps that same order.
    out.writeObject(desc);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    name = (String)in.readObject();
    matching = (String)in.readObject();
    gameovermatching = (String)in.readObject();
    clearmatching = (String)in.readObject();
    stage = (String[])in.readObject();
    minplayers = in.readByte();
    maxplayers = in.readByte();
    desc = (String)in.readObject();
  }
}
