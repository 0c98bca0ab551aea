/*
 * Builds the file path where a user's character snapshot is stored, hashing the user id (plus an
 * optional salt) and spreading files over nested directories derived from that hash; the settings
 * themselves travel through Externalizable. getPath computes the hash once and asks
 * getDirectoryName for each directory level, so both switch on the same hashtype and must agree on
 * it.
 */
package ga2.server.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.RaldelinUtil;

//キャラクタースナップショットのハッシュ設定と記録ファイルの場所の設定
public class CharacterSnapshotSetting implements Externalizable{
	public static final int HASHTYPE_NAMEHASH = 0, HASHTYPE_MD5 = 1;
	public int hashtype = HASHTYPE_NAMEHASH;
	public String uidsalt = "";
	public String path = "/usr/local/charashot/";
	public int depth = 1;
	public boolean dirautomake = false;
	
	/**
	 * The ext argument is appended verbatim after the hash, so it must carry its own separator.
	 */
	public String getPath(String userid, String ext)throws Exception{
		String plain = userid;
		String hashstr;
		int hash = 0;
		if(RaldelinUtil.isNotEmpty(uidsalt)){
			plain += uidsalt;
		}
		switch(hashtype){
			case HASHTYPE_NAMEHASH:
				hash = RaldelinUtil.getNameHash(plain);
				hashstr = hash+"";
				break;
			case HASHTYPE_MD5:
				hashstr = RaldelinUtil.getHexMD5(plain);
				break;
			default: throw new IllegalStateException("illegal hashtype");
		}
		
		StringBuffer sb = new StringBuffer(path);
		if (!path.endsWith("/")) sb.append('/');
		// Example with HASHTYPE_NAMEHASH, hash 12345 and depth 2: level 0 gives 12345/1%20 = 5 and
		// level 1 gives 12345/20%20 = 17, so the path is path + "5/17/12345" + ext.
		for(int i=0;i<depth;i++){
			sb.append(getDirectoryName(hash,hashstr,i));
			sb.append('/');
		}
		sb.append(hashstr);
		sb.append(ext);
		return sb.toString();
	}
	
	private String getDirectoryName(int hash, String hashstr, int depth){
		String dir;
		switch(hashtype){
			case HASHTYPE_NAMEHASH:
				int div = 1;
				for(int i=0;i<depth;i++)div *= 20;
				// Each level takes the next base-20 digit of the absolute hash, counting from the
				// lowest digit.
				dir = Math.abs(hash)/div%20+"";
				break;
			case HASHTYPE_MD5:
				// For MD5, level i is the i-th hex character, so hashstr "3fa…" with depth 2
				// yields "3/f/".
				dir = hashstr.charAt(depth)+"";
				break;
			default: throw new IllegalStateException("illegal hashtype");
		}
		return dir;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(hashtype);
		out.writeObject(uidsalt);
		out.writeByte(depth);
		out.writeObject(path);
		out.writeByte((dirautomake)? 1:0);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		// Masking with 0xff reads the bytes back as 0–255, so hashtype and depth survive only if
		// they fit in one unsigned byte; the read order must match writeExternal.
		hashtype = in.readByte() & 0xff;
		uidsalt = (String)in.readObject();
		depth = in.readByte() & 0xff;
		path = (String)in.readObject();
		dirautomake = (in.readByte() & 1) != 0;
	}

}
