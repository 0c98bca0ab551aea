/*
 * Holds two serialized lists: IP entries, each an address string with group and area ids, and
 * login entries, each a name with an entrance id. info and linfo build single entries without
 * touching either list. Serialization writes list and then login as whole array objects.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SDOAIPData implements Externalizable {

	public IPInfo[] list;
	public LoginInfo[] login;


	public static class IPInfo implements Externalizable{
		public IPInfo(){}
		/**
		 * The constructor takes groupid before areaid, while the stream order is areaid first,
		 * then groupid.
		 */
		public IPInfo(String _ip,int _groupid,int _areaid) {
			ip=_ip;
			areaid=_areaid;
			groupid=_groupid;
		}
		public String ip;
		public int areaid;
		public int groupid;
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// The string goes through writeObject and readObject rather than UTF, so a null
			// address survives a round trip.
			ip=(String)in.readObject();
			// Read as signed shorts, so only ids from -32768 to 32767 are kept.
			areaid=in.readShort();
			groupid=in.readShort();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(ip);
			out.writeShort(areaid);
			out.writeShort(groupid);
		}
	}
	public IPInfo info(String _ip, int _groupid, int _areaid) {
		return new IPInfo(_ip,  _groupid, _areaid);
	}

	public static  class LoginInfo implements Externalizable{
		public LoginInfo(){}
		public LoginInfo(String _name,int _entranceid) {
			name=_name;
			entranceid=_entranceid;
		}
		public String name;
		public int entranceid;
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			name=(String)in.readObject();
			// Only entrance ids from -32768 to 32767 survive the short encoding.
			entranceid=in.readShort();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name);
			out.writeShort(entranceid);
		}
	}
	public LoginInfo linfo(String _name, int _entranceid) {
		return new LoginInfo(_name, _entranceid);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		list=(IPInfo[])in.readObject();
		login=(LoginInfo[])in.readObject();
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(list);
		out.writeObject(login);
	}
}
