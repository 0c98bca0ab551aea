/*
 * Carries a stage's start-up settings as an event whose body is written by encodeBody and read
 * back by decodeBody in exactly the same field order. Any field that is added, removed or
 * reordered in one method must be mirrored in the other, or every later field is misread. Scalars
 * travel as single bytes or StreamTool packed ints, arrays, room info and the BGM id use standard
 * object serialization, and the stage data and each object go through the default Externalizer.
 */
package ga2.stage.event;

import ga2.data.net.GameRoomInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Vector3D;
import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

/**
 * ステージ開始を通知するイベントです.
 */
public class StageSetupEvent
	extends AmpedEvent
{
	/** ステージモード. */
	public int stagemode;
	/** チームバトル. */
	public boolean teambattle;

	/** ステージ設定データ. */
	public Object stagedata;
	/** ステージインデックス. */
	public int stageidx;
	/** サバイバル合計時間. */
	public int time;
	/** オブジェクト数. */
	public int objnum;
	/** オブジェクト配列. */
	public AmpedProperty[] objs;
	/** 衝突グループ. */
	public long[] groupcollision;
	/** ステージレイヤー. */
	public int stagelayer;
	/** 操作可能フラグ. */
	public boolean controllable;
	/** カウントダウン開始時間. */
	public int countdownstart;
	/** 時間制限. */
	public int timelimit;
	/** 進捗フェーズ. */
	public int phase;
	/** エピソードリスト. */
	public int[] episodelist;
	/** 現在のエピソード. */
	public int currentepisode;
	/** ルーム情報. */
	public GameRoomInfo roominfo;
	/** ゲージ増分. */
	public int enemygauge;
	/** ゲージMAX. */
	public int maxenemygauge;
	/** 開始カメラ位置. */
	public Vector3D ceye;
	/** 開始カメラ位置2. */
	public Vector3D cto;
	/**
	 * Sent with writeObject and read with readObject, so a null value round-trips as null.
	 */
	public String bgmid;
	/** 機能制限フラグ. */
	public int globalshopflag;

	/** 引き継ぐステージイベント. */
	public AmpedEvent[] stageevent;
	
	/**
	 * Grows the array by exactly one slot on each call, copying the old entries, so n calls cost
	 * O(n²) copies in total. The first call creates a one-element array, and a null e is stored
	 * like any other value.
	 */
	public void addStageEvent(AmpedEvent e)
	{
		if (stageevent == null)
		{
			stageevent = new AmpedEvent[1];
		}
		else
		{
			AmpedEvent[] newe = new AmpedEvent[stageevent.length+1];
			System.arraycopy(stageevent, 0, newe, 0, stageevent.length);
			stageevent = newe;
		}
		
		// Both branches leave the new slot at the last index, so e always lands at the end.
		stageevent[stageevent.length-1] = e;
	}
	
	public boolean isFragmentEvent()
	{
		return true;
	}
	
	public boolean isEnsureEvent()
	{
		return true;
	}
	
	public void decodeBody(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		Externalizer ext = Externalizer.getDefault();
		
		// readByte sign-extends, so stagemode round-trips only for -128..127. stageidx is masked
		// and comes back as 0..255.
		stagemode = in.readByte();
		teambattle = in.readBoolean();
		stagedata = ext.readObject(in);
		stageidx = in.readByte()&0x00ff;
		time = StreamTool.readPackedInt(in);
		// A flag byte in which only bit 0 (controllable) is used, and any other bits are ignored
		// on read.
		int n = in.readByte()&0x0ff;
		controllable = (n&0x01)!=0;
		// Each of these ints must use the same StreamTool variant as its matching write call,
		// signed or unsigned, or the decoded value is wrong.
		countdownstart = StreamTool.readSignedPackedInt(in);
		timelimit = StreamTool.readPackedInt(in);
		phase = StreamTool.readSignedPackedInt(in);
		episodelist = (int[])in.readObject();
		currentepisode = StreamTool.readPackedInt(in);
		roominfo = (GameRoomInfo)in.readObject();
		groupcollision = (long[])in.readObject();
		// Unmasked, so like stagemode it comes back in -128..127.
		stagelayer = in.readByte();
		enemygauge = StreamTool.readPackedInt(in);
		maxenemygauge = StreamTool.readPackedInt(in);

		// The array is sized from the decoded count, so objs.length always equals objnum after
		// decoding.
		objnum = StreamTool.readPackedInt(in);
		objs = new AmpedProperty[objnum];
		for (int i = 0; i < objnum; i++)
		{
			objs[i] = (AmpedProperty)ext.readObject(in);
		}
		
		// The camera positions are present only when the flag is true. On false, ceye and cto are
		// left untouched rather than cleared.
		if (in.readBoolean())
		{
			ceye = new Vector3D();
			ceye.readExternal(in);
			cto = new Vector3D();
			cto.readExternal(in);			
		}
		
		bgmid = (String)in.readObject();
		globalshopflag = StreamTool.readPackedInt(in);
	}
	
	public void encodeBody(ObjectOutput out)
		throws IOException
	{
		Externalizer ext = Externalizer.getDefault();
		
		out.writeByte(stagemode);
		out.writeBoolean(teambattle);
		ext.writeObject(stagedata, out);
		out.writeByte(stageidx);
		StreamTool.writePackedInt(time, out);
		int n = 0;
		if (controllable) n |= 0x01;
		out.writeByte(n);
		StreamTool.writeSignedPackedInt(countdownstart, out);
		StreamTool.writePackedInt(timelimit,out);
		StreamTool.writeSignedPackedInt(phase,out);
		out.writeObject(episodelist);
		StreamTool.writePackedInt(currentepisode,out);
		out.writeObject(roominfo);
		out.writeObject(groupcollision);
		out.writeByte(stagelayer);
		StreamTool.writePackedInt(enemygauge,out);
		StreamTool.writePackedInt(maxenemygauge,out);
		// objs must hold at least objnum entries, or the loop throws
		// ArrayIndexOutOfBoundsException.
		StreamTool.writePackedInt(objnum,out);
		for (int i = 0; i < objnum; i++)
		{
			ext.writeObject(objs[i], out);
		}
		
		// Both positions are sent together. If only one of them is set, neither is written.
		if (ceye!=null&&cto!=null)
		{
			out.writeBoolean(true);
			
			ceye.writeExternal(out);
			cto.writeExternal(out);
		}
		else out.writeBoolean(false);
		
		out.writeObject(bgmid);
		StreamTool.writePackedInt(globalshopflag,out);
	}
	
	public String paramString()
	{
		return "id="+id+",mode"+stagemode+",time="+time;
	}
}
