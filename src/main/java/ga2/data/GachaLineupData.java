/*
 * Decides whether a card id counts as a gacha placement, using a list of ids, an enabled flag and
 * a data version. With the feature off or no list, every id counts; otherwise only ids absent from
 * the list do. writeExternal and readExternal move the same fields in the same order after a
 * packed format number.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class GachaLineupData implements Externalizable{
	/**
	 * フォーマット変更時にversionをあげる。
	 */
	private static final int FORMAT_VERSION = 0;

	// データバージョン
	long version;
	// 配置リスト
	int[] gachaList;
	// 機能を使用中かどうか
	boolean enabled;
	
	public void setGachaList( int[] list ){
		this.gachaList = list;
	}
	
	/** 
	 * 指定したカードの配置がガチャ用かどうか
	 */
	
	public boolean isGachaPlaced( int id ){
		if (!enabled)	return true;
		
		if( gachaList == null )	return true;
	
		// Linear scan; a match returns false, so listed ids are the ones excluded from gacha
		// placement.
		for( int i = 0;i < gachaList.length;i++ ){
			if( gachaList[i] == id  ){
				return false;
			}
		}
		return true;
	}
	/**
	 * データのバージョンを設定する。
	 */
	public void setVersion( long time )	{ version = time; }
	public long getVersion()			{ return version; }
	public void setEnabled(boolean _enabled){ enabled = _enabled; }
	public boolean isEnabled()			{ return enabled; }
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int i=0;
		StreamTool.writePackedInt(FORMAT_VERSION, out);	// format version
		out.writeLong(version);
		out.writeByte(enabled ? 1 : 0);
		if( gachaList != null ){
			StreamTool.writePackedInt(gachaList.length, out);
			for( i = 0;i < gachaList.length;i++ ){
				StreamTool.writePackedInt(gachaList[i], out);
			}
		}else{
			// A null list is written as length 0, and readExternal turns 0 back into null, so an
			// empty array also reloads as null.
			StreamTool.writePackedInt(0, out);	// gachaList.length
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		int i=0;
		// The format number is read only to keep the stream aligned; its value is not checked.
		StreamTool.readPackedInt(in);	// format version
		this.version = in.readLong();
		this.enabled = (in.readByte() == 1);
		int num = StreamTool.readPackedInt(in);
		if( num != 0 ){
			gachaList = new int[num];
			for( i = 0;i < num;i++ ){
				gachaList[i] = StreamTool.readPackedInt(in);
			}
		}else{
			gachaList = null;
		}
	}
}
