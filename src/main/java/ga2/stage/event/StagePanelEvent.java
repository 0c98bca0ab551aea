/*
 * Stage panel event with id 86 whose subid selects one of the STAGEPANEL_ constants and which
 * carries the inherited argi and args. The body is a subid byte followed by the BasicAmpedEvent
 * body. The helpers build on each other: create_3 is create_2 with argi 0, and create_4 adds a
 * one-element args array. The public create overloads forward to these helpers.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StagePanelEvent extends BasicAmpedEvent {
	/** 表示STAGEPANEL事件的具体内容 */
	public int subid;
	public static StagePanelEvent create_2(int srcid, int subid, int parami){
		StagePanelEvent e = new StagePanelEvent();
		e.srcid = srcid;
		e.id = 86;
		e.subid = subid;
		e.argi=parami;
		return e;
	}
	public static StagePanelEvent create_3(int srcid, int subid){
		return create_2(srcid,subid,0);
	}
	/**
	 * args always wraps paramv in a new one-element array, so even a null paramv yields args of
	 * length 1.
	 */
	public static StagePanelEvent create_4(int srcid, int subid, Object paramv){
		StagePanelEvent e=create_3(srcid,subid);
		e.args=new Object[]{paramv};
		return e;
	}

	/**
	 * An int third argument binds to the int overload, which sets argi. An Integer object binds
	 * here instead, because Java prefers reference widening to unboxing; for example, create(1, 2,
	 * Integer.valueOf(5)) gives args [5] and argi 0.
	 */
	public static BasicAmpedEvent create(int srcid, int subid, Object paramv) {
			return create_4(srcid, subid, paramv);
	}
	public static BasicAmpedEvent create(int srcid, int subid) {
			return create_3(srcid, subid);
	}
	public static BasicAmpedEvent create(int srcid, int subid, int argi) {
			return create_2(srcid, subid, argi);
	}
	public static StagePanelEvent create(int srcid, int subid,int argi, Object paramv) {
	StagePanelEvent e = create_2(srcid, subid, argi);
	e.args=new Object[]{paramv};
	return e;
}

	public static final int STAGEPANEL_WIPE = 0;
	public static final int STAGEPANEL_READY = 1;
	public static final int STAGEPANEL_FIGHT = 2;
	public static final int STAGEPANEL_GAMESET = 3;
	public static final int STAGEPANEL_GUARDIAN_TRANSFEREE_CONTACT = 4;
	public static final int STAGEPANEL_GUARDIAN_CONTINUE_CHECK = 6;
	public static final int STAGEPANEL_GUARDIAN_CLEAR = 7;
	public static final int STAGEPANEL_GUARDIAN_GAMEOVER = 8;
	public static final int STAGEPANEL_STREETFIGHT_ENTER = 9;
	public static final int STAGEPANEL_STREETFIGHT_RECORD = 10;
	public static final int STAGEPANEL_STREETFIGHT_EQUIP = 11;
	public static final int STAGEPANEL_GUARDIAN_WARNING = 12;
	public static final int STAGEPANEL_GUARDIAN_SPELL_GAUGE = 13;
	/**
	 * Same value as STAGEPANEL_GUARDIAN_SPELL_GAUGE, so receivers cannot tell the two apart.
	 */
	public static final int STAGEPANEL_GUARDIAN_ENERGY_GAUGE = STAGEPANEL_GUARDIAN_SPELL_GAUGE;
	public static final int STAGEPANEL_CHALLENGE_CLEAR = 15;
	public static final int STAGEPANEL_CHALLENGE_GAMEOVER = 16;
	public static final int STAGEPANEL_CHALLENGE_TIMER = 18;
	public static final int STAGEPANEL_CHALLENGE_TIMEUP = 19;
	public static final int STAGEPANEL_TALK = 17;
	public static final int STAGEPANEL_DUEL_GAMESET = 20;
	public static final int STAGEPANEL_TUTORIAL_TARGET_HELP = 21;
	public static final int STAGEPANEL_WIPE_CLOSE = 22;
	public static final int STAGEPANEL_WIPE_OPEN = 23;
	public static final int STAGEPANEL_SHAREDHP = 24;
	public static final int STAGEPANEL_SHAREDHP_DAMAGE = 25;
	public static final int STAGEPANEL_TSF_POINT = 26;
	public static final int STAGEPANEL_TSF_GAMESET = 27;
	public static final int STAGEPANEL_TSF_RECORD = 28;
	public static final int STAGEPANEL_DUNGEONSHOP = 30;
	public static final int STAGEPANEL_TOURTEAMMOVEROOM = 31;
	public static final int STAGEPANEL_TOURMOVEROOM = 32;
	public static final int STAGEPANEL_GUARDIAN_TIMER = 33;
	public static final int STAGEPANEL_GUARDIAN_TIMER_VISIBLE = 34;
	public static final int STAGEPANEL_DOGFIGHT_RECORD = 35;
	public static final int STAGEPANEL_DOGFIGHT_GETPOINT = 36;
	public static final int STAGEPANEL_AUTOMATCH_MOVELOBBY = 37;
	public static final int STAGEPANEL_GUARDIAN_VISIBLE_UI = 38;

	public void decodeBody(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// readByte sign-extends, so only subid values 0..127 round-trip; every constant here lies
		// within 0..38.
		subid = in.readByte();
		super.decodeBody(in);
	}

	public void encodeBody(ObjectOutput out) throws IOException {
		out.writeByte(subid);
		// On a StackOverflowError from the inherited body encoding, the event is printed and the
		// error rethrown; by then the subid byte has already been written.
		try{
		super.encodeBody(out);
		}catch(StackOverflowError error){
			printStagePanelEvent();
			throw error;
		}
	}

	/**
	 * Describes only args[0]: a double[] as bracketed values each followed by a comma, a HashMap
	 * as (key,value), pairs in the map's iteration order, and anything else by its class.
	 */
	private void printStagePanelEvent() {
		String s="";
		if(args==null){
			s="null";
		}else if(args[0] instanceof double[]){
			double[] d=(double[])args[0];		
			s="[";
			int len2=d.length;
			for(int i=0;i<len2;i++){
				s+=d[i]+",";
			}
			s+="]";
		}else if(args[0] instanceof HashMap){
			HashMap map=(HashMap)args[0];
			Iterator itr=map.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry e=(Map.Entry)itr.next();
				s+="("+e.getKey()+","+e.getValue()+"),";
			}
		}else{
			s=args[0].getClass()+"";
		}
		System.out.println("ERROR!!StagePanelEvent.encodeBody:srcid=" + srcid + ",id="+id +",subid="+subid+",argi="+argi+",args="+s);

	}

	public String paramString() {
		return "id=" + id + " subid=" + subid;
	}

}
