/*
 * Matching event type for room, team, layout, guild and voice-chat traffic. It uses one event id,
 * 85, and carries the specific action in subid. Static factories build the event with no argument,
 * with an int in argi, or with one object wrapped in args; the create overloads only forward to
 * them and return the base type. On the wire, subid is written as one byte ahead of the base body
 * and read back in the same order.
 */
package ga2.stage.event;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
マッチング関係でよく使うイベント
*/
public class MatchingEvent extends BasicAmpedEvent{
    /**
     * Values for subid. subid is sent with writeByte and read back with a sign-extending readByte,
     * so any new value must stay between 0 and 127 to come back unchanged. The numbering has gaps,
     * but no two names share a value.
     */
    public static final int MATCHING_READY = 0;
    public static final int MATCHING_REJECT = 1;
    public static final int MATCHING_NOTEAM = 2;

    public static final int MATCHING_TEAM1 = 3;
    public static final int MATCHING_TEAM2 = 4;
    public static final int MATCHING_TEAM_RANDOM = 5;

    public static final int MATCHING_STARTEDIT = 10;
    public static final int MATCHING_ENDEDIT = 11;

    public static final int MATCHING_GETMASTER = 12;

    public static final int MATCHING_GAMESTARTABLE = 15;
    public static final int MATCHING_GAMESTART = 16;
    public static final int MATCHING_GAMESTARTCANCEL = 17;
    public static final int MATCHING_TOURSETTING = 18;
    public static final int MATCHING_EPISODELIST = 19;
    public static final int MATCHING_PRELOAD_STOP = 20;
    public static final int MATCHING_PRELOADEND = 21;

    public static final int MATCHING_KICK = 30;
    public static final int MATCHING_ROOMINFOCHANGE = 31;
    public static final int MATCHING_GAMESTARTREQ = 32;
    public static final int MATCHING_EPISODECHANGE = 33;
    public static final int MATCHING_CHANGEMASTERREQ = 34;
    public static final int MATCHING_MROOMINFOCHANGE = 35;  //模擬戦の部屋の情報を変えました
    public static final int MATCHING_MEMBERALLREADY = 36; //全員のレディ待ち
    public static final int MATCHING_ROOMENTRY = 37;  //部屋に入っています
    public static final int MATCHING_ROOMREJECT = 38; //部屋のエントリーを拒否しました。
    public static final int MATCHING_AUTOMATCH_WAITSTART = 39; //自動マッチング　ルームでゲーム開始待ち

    public static final int MATCHING_STREETFIGHT = 50;
    public static final int MATCHING_STREETFIGHT_REQ = 51;//　データ要求
    public static final int MATCHING_STREETFIGHT_RECORD = 52;
    public static final int MATCHING_STREETFIGHT_EQUIP = 53;

    public static final int MATCHING_COMMENT = 60;
    public static final int MATCHING_ADDLAYOUT = 61;
    public static final int MATCHING_SETLAYOUT = 62;
    public static final int MATCHING_REMOVELAYOUT = 63;
    public static final int MATCHING_CLEARLAYOUT = 64;
    public static final int MATCHING_COMMENT_REQ = 65;
    public static final int MATCHING_COMMENT_RET = 66;
    public static final int MATCHING_SETTING = 67;
    public static final int MATCHING_FRIENDLIST_REQ = 68;
    public static final int MATCHING_FRIENDLIST_RET = 69;
    public static final int MATCHING_CHANGEROOM = 70;
    public static final int MATCHING_OWNERDATA = 71;
    public static final int MATCHING_OWNERDATA_REQ = 72;
    public static final int MATCHING_DELETECOMMENT = 73;  //メディア＿コメントを削除した
    public static final int MATCHING_UCC = 74;
    public static final int MATCHING_UCCPICTURE_REQ = 75;
    
    public static final int MATCHING_GUILDUPDATE_REQ = 80;//ギルドのデータ更新

    public static final int MATCHING_GUILDLAYOUT  = 81 ;  //ギルドのマイページの画像

    public static final int MATCHING_GUILDROOMLEVEL = 82 ;  //ギルドの部屋のレベルなどの状態を変更しました
    public static final int MATCHING_CHANGE_NPC = 90;  //ルームのNPCの数を変更


    public static final int MATCHING_INVOKEEPISODE = 100;
    public static final int MATCHING_INVOKEGAMESET = 101;


    public static final int MATCHING_INVOKEREWARDKEY = 102;//キー取得後の処理



    public static final int MATCHING_CHANGE_EQUIP = 110;//部屋の中の装備を交換
    
    public static final int MATCHING_DUNGEONSHOP = 111;//ダンジョンショップ

    public static final int MATCHING_VC_ENTER = 120;
    public static final int MATCHING_VC_LEAVE = 121;
    public static final int MATCHING_VC_ALLINFO = 122;
    public static final int MATCHING_VC_CLOSE = 123;




    /**
     * Selects the action from the constants above; it is the only state this class adds to the
     * base event.
     */
    public int subid;




    // UCC events are sent as fragments
    public boolean isFragmentEvent()
    {
        if( subid == MATCHING_UCC )
            return true;
        else
            return false;
    }   
    /**
     * Base factory the other factories build on: it fixes the event id at 85 and sets only srcid
     * and subid.
     */
    public static MatchingEvent create_2(int srcid, int subid)
    {
        MatchingEvent e = new MatchingEvent();
        e.srcid = srcid;
        e.id = 85;
        e.subid = subid;
        return e;
    }

    /**
     * Same as create_2, with the int argument placed in argi.
     */
    public static MatchingEvent create_3(int srcid, int subid, int parami)
    {
        MatchingEvent e = create_2(srcid, subid);
        e.argi = parami;
        return e;
    }



  
    /**
     * Wraps the single object in a new one-element args array; a null paramv still gives an array
     * of length one.
     */
    public static MatchingEvent create_4(int srcid, int subid, Object paramv)
    {
        MatchingEvent e = create_2(srcid, subid);
        e.args = new Object[] { paramv };
        return e;
    }
    
        /**
         * Reads subid before the base body, the reverse of LoungeEvent's order. encodeBody writes
         * it first, and swapping either side alone would shift every field that follows.
         */
        public void decodeBody(ObjectInput in) throws IOException, ClassNotFoundException {
        subid = in.readByte();
        super.decodeBody(in);
        
      }
       public void encodeBody(ObjectOutput out) throws IOException {
        out.writeByte(subid);
        super.encodeBody(out);       
        
      }
    public String paramString() {
        return "id=" + id + " subid=" + subid  ;
    }

    /**
     * Returns the base type, so callers that need subid or isFragmentEvent must cast the result or
     * use create_2, create_3 or create_4 directly.
     */
    public static BasicAmpedEvent create(int srcid, int subid, Object paramv)
    {
        return create_4(srcid, subid, paramv);
    }

    public static BasicAmpedEvent create(int srcid, int subid, int parami)
    {
        return create_3(srcid, subid, parami);
    }

    public static BasicAmpedEvent create(int srcid, int subid)
    {
        return create_2(srcid, subid);
    }
    
}
