/*
 * Defines read and write access to dialogue state: plain flags by id, flags by id and key, and
 * integer values by id.
 */
package ga2.data;

public interface TalkFlags {

	public boolean getFlag(int id);
	public void setFlag(int id,boolean b);
	public boolean getFlag(int id,int key);
	public void setFlag(int id,int key,boolean b);

	public int getValue(int id);
	public void setValue(int id,int v);

}
