/*
 * Holds three strings, written and read with writeObject in the same fixed order, so a null field
 * round-trips as null.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OfficialWebsiteData implements Externalizable
{
  public String userid;
  public String banner;
  public String link;
  
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(userid);
    out.writeObject(banner);
    out.writeObject(link);
  } 
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    userid = (String)in.readObject();
    banner = (String)in.readObject();
    link = (String)in.readObject();
  }
}
