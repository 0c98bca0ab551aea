/*
 * Records timestamped game events and replays them in order. addRecord appends records in call
 * order, and nextEvent moves a shared cursor forward only once the next record's time has been
 * reached, so records must be added in time order. reset rewinds the cursor, and moveStage jumps
 * it to the nearest stage setup event in either direction. The serialized form holds the room
 * info, the players, the begin time, a packed record count with each record, and then the
 * tournament record.
 */
package ga2.data;

import ga2.data.net.GameRoomInfo;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.TournamentRecord;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.StageSetupEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;

public class PlaybackRecord implements Externalizable{
	public GameRoomInfo roominfo;
	public UserInfo[] players;
	public int begintime;
	public ArrayList records=new ArrayList();
	public TournamentRecord rec;
	int curs;

	/**
	 * Two records count as equal when their room info and begin time match. Players and events are
	 * ignored.
	 */
	public boolean equals(Object o){
		if(o==this)return true;
		if(!(o instanceof PlaybackRecord))return false;
		PlaybackRecord r=(PlaybackRecord)o;
		if(!roominfo.equals(r.roominfo) || begintime!=r.begintime)return false;
		return true;
	}

	public void setPlayers(StageServerPlayerEntry[] e){
	}

	public void addRecord(AmpedEvent e,int t){
		Record r=new Record();
		r.time=t;
		r.e=e;
records.add(r);
	}

	public void reset(){
curs=0;
	}

	/**
	 * Returns at most one event per call, so callers repeat the call until it returns null. With
	 * records at times 10 and 10 and time 12, the first two calls return the two events and the
	 * third returns null.
	 */
	public AmpedEvent nextEvent(int time){
		if(curs>=records.size())return null;
		Record r=(Record)records.get(curs);
		if(r.time<=time){
			curs++;
			return r.e;
		}
		return null;
	}

	public boolean done(){
		if(curs>=records.size())return true;
		return false;
	}

	/**
	 * Steps from curs+i by i, so the sign of i sets the direction. The cursor is set to the setup
	 * event's index, so the next nextEvent returns that event again. When nothing is found it
	 * returns null and leaves the cursor where it was.
	 */
	public StageSetupEvent moveStage(int i){
		if(i==0)return null;
		int startCurs=curs;
		for(int l=curs+i;l>=0 && l<records.size();){
			Record r=(Record)records.get(l);
			// 101: stage setup event
			if(r.e.id==101){
				StageSetupEvent sse=(StageSetupEvent)r.e;
				curs=l;
				return sse;
			}
			l+=i;
		}
		return null;
	}

	public void writeExternal(ObjectOutput out)throws IOException{
		out.writeObject(roominfo);
		out.writeObject(players);
		StreamTool.writePackedInt(begintime,out);
		// The count goes first so readExternal knows how many records to read and can presize the
		// list.
		StreamTool.writePackedInt(records.size(),out);
		for(int l=0;l<records.size();l++){
			((Record)records.get(l)).writeExternal(out);
		}
		out.writeObject(rec);
	}
	public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
		roominfo=(GameRoomInfo)in.readObject();
		players=(UserInfo[])in.readObject();
		begintime=StreamTool.readPackedInt(in);
		int size=StreamTool.readPackedInt(in);
		records.ensureCapacity(size);
		for(int l=0;l<size;l++){
			Record r=new Record();
			r.readExternal(in);
			records.add(r);
		}
		rec=(TournamentRecord)in.readObject();
	}

	public void dump(){
		int bef=0;
		for(int l=0;l<records.size();l++){
			Record rec=(Record)records.get(l);
			System.out.println(l+" ofs:"+(rec.time-bef)+", "+rec);
			bef=rec.time;
		}
	}

	/**
	 * Not Externalizable itself. It is written inline by PlaybackRecord with no class header,
	 * using a packed time followed by the event's own encoding.
	 */
	public static class Record{
		int time;
		AmpedEvent e;

		public void writeExternal(ObjectOutput out)throws IOException{
			StreamTool.writePackedInt(time,out);
			e.encode(out);
		}
		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
			time=StreamTool.readPackedInt(in);
			e=AmpedEvent.decode(in);
		}

		public String toString(){
			return "time:"+time+" e:"+(e==null?(Object)e:e.toString());
		}
	}
}
