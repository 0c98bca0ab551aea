/*
 * Gives NPC conversation scripts their command set: each public method is a call a running talk
 * script can make. Most calls forward to the attached TalkPanel for text, choices, models, camera
 * and sub-panels, or to the StageClient for stage parts. The data calls read and change a private
 * clone of the user's data along with local money, score and flag counters, and record most
 * changes in a TalkResult. Some calls instead go to the server through GetAmped2 commands and then
 * reload the clone with setData. setData has to run before any data call, and a panel has to be
 * attached before any panel call.
 */
package ga2.client.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChallengeData;
import ga2.data.DiceGameData;
import ga2.data.GuardianData;
import ga2.data.GuildBattleSetting;
import ga2.data.MixMachine;
import ga2.data.MyRoomTutorialData;
import ga2.data.NPCInfo;
import ga2.data.NPCTradeList;
import ga2.data.PlayerViewData;
import ga2.data.Present;
import ga2.data.QuestBuyData;
import ga2.data.QuestData;
import ga2.data.QuestPresentList;
import ga2.data.QuestionaryData;
import ga2.data.RankData;
import ga2.data.ShopData;
import ga2.data.ShoppingData;
import ga2.data.StyleData;
import ga2.data.TalkFlagsUpdater;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRank;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.LoungeInfo;
import ga2.data.net.TalkResult;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.GetPracticeNpcPanel;
import ga2.laf.amped2.HighlightMask;
import ga2.laf.amped2.SerialItemGetPanel;
import ga2.laf.amped2.ShutterManager;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.ChallengeRecord;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.EventStagePanel;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.StagePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.EventQueue;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KScript;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class TalkScript extends KScript {
    /**
     * Wrapper over ud.talkflags, rebuilt by every setData. setFlag and setValue write through it
     * and store it in result.flags. Before setData it is null, so the getters return false or 0
     * but the setters throw NullPointerException.
     */
    TalkFlagsUpdater flags;
    /**
     * Taken from ud.items.getParamValue() and possibly null. setParamValue creates a fresh one on
     * demand, so reads return 0 until something is written.
     */
    UserItems.ParamTalkFlags paramflags;
    /**
     * Running totals seeded from ud by setData. getScore, getTreasure and the pay methods adjust
     * them, and they back getScore(), getGameMoney() and the money display.
     */
    int score;
    int money;
    /**
     * The working copy built by setData from d.clone(). Item, quest, challenge and guardian edits
     * land here rather than on the caller's UserData.
     */
    UserData ud;
    /**
     * Created once per script and not replaced by setData, so entries recorded before a reload
     * from server data are kept.
     */
    TalkResult result = new TalkResult();
    /**
     * Event whose presents getEventTreasure, equipEventTreasure and startEventItemSelect read; -1
     * until assigned.
     */
    int eventid = -1;
    int npcid;
    int loungeid;
    /**
     * Quest used by every quest method that is passed -1 as its id. Set by initQuestTalk and
     * setQuestID.
     */
    int questid = -1;
    KClass questtalk;
    /**
     * Static, so one value is shared by every TalkScript. A quest talk method sets it through
     * setQuestTalkReturn, and questTalk and checkQuestTalk read it after panel.startTalk returns.
     */
    static boolean scriptReturn;
    TalkPanel panel;
    StageClient stage;

    /**
     * Each call replaces ud, score, money, flags and paramflags from the given data but leaves
     * result alone. A flag change made after a reload therefore stores the new updater in
     * result.flags.
     */
    void setData(int _npcid, UserData d){
        ud = (UserData)d.clone();
        score = (int)ud.info.score;
        money = ud.items.getGameMoney();
        flags = new TalkFlagsUpdater(ud.talkflags);
        paramflags = ud.items.getParamValue();
        npcid = _npcid;
        result.npcid = _npcid;
    }
    /**
     * Also links the panel back to this script through panel.scp, which the panel needs before it
     * can run script callbacks.
     */
    public void setData(int _npcid, UserData d, TalkPanel p){
        setData(_npcid, d);
        panel = p;
        panel.scp = this;
    }
    public void setTalkPanel(TalkPanel p){
        panel = p;
        panel.scp = this;
    }
    public void closeShutter(){
        closeShutter(null);
    }
    /**
     * arg is not used. prepare(-1) and close run while holding KWTManager.PAINT_LOCK, so they
     * cannot interleave with other code that holds that lock.
     */
    public void closeShutter(Object arg){
        synchronized(KWTManager.PAINT_LOCK){
            ShutterManager.getManager().prepare(-1);
            ShutterManager.getManager().close();
        }
    }
    public void openShutter(){
        synchronized(KWTManager.PAINT_LOCK){
            ShutterManager.getManager().open();
        }
    }
    /**
     * Disabling the panel moves focus to panel.con instead of leaving it on the disabled panel.
     */
    public void setEnabled(boolean b){
        synchronized(KWTManager.PAINT_LOCK){
            panel.setEnabled(b);
            if(b)
                panel.requestFocus();
            else
                panel.con.requestFocus();
        }
    }
    public int getQuestKey(Object array){
        return getQuestKey(-1, array);
    }
    /**
     * Builds a date-stamped quest key from the first row of array whose start/end pair contains
     * the current server date. Characters 2 to 7 of the row's start string are appended to the
     * quest id and parsed. For example, quest 12 with start string "XX345678" gives 12345678.
     * Passing -1 uses questid. If no row matches, or array is not an Object[][], the result is 0.
     */
    public int getQuestKey(int _questid, Object array){
        String __questid = "" + (_questid == -1 ? questid : _questid);
        if(array instanceof Object[][]){
            Object[][] da = (Object[][])array;
            for(int i=0;i<da.length;i++){
                if(isTargetDate((String)da[i][0], (String)da[i][1])){
                    // Integer.parseInt throws NumberFormatException if the concatenation is not
                    // numeric or exceeds int range, which a long quest id can cause.
                    return Integer.parseInt(__questid + ((String)da[i][0]).substring(2, 8));
                }
            }
            return 0; // 期間外
        }else{
            return 0; // エラー
        }
    }
    public void message(String text){
        message(text, true);
    }
    /**
     * With wait true, the call blocks in pagewait until the panel releases the page.
     */
    public void message(String text, boolean wait){
        panel.message(text);
        if(wait)
            pagewait();
    }
    /**
     * Waits through panel.pagewait(time) rather than the open-ended pagewait.
     */
    public void message(String text, int time){
        panel.message(text);
        panel.pagewait(time);
    }
    public void pagewait(){
        panel.pagewait();
    }
    public void hideMessage(){
        panel.hideMessage();
    }
    /**
     * Sleeps in 50 ms polls until the target time passes, so the real delay can run up to one poll
     * longer than asked. The stage clock is used when a stage is set, otherwise Clock.time(). An
     * InterruptedException ends the wait early without any signal to the caller.
     */
    public void timewait(int ms){
        try{
            // Skipping quarters the wait. For example, 2000 becomes 500.
            if(panel.tSkip)
                ms/=4;
            if(stage!=null){
                // A time scale below 1 shortens the wait further, and only on the stage clock. For
                // example, 500 at scale 0.5 becomes 250. Scales of 1 or more never lengthen it.
                if(panel.getTimeScale()<1.0)
                    ms = (int)(ms * panel.getTimeScale());
                int t = stage.getClock().getTime()+ms;
                while(stage.getClock().getTime()<t){
                    Thread.sleep(50);
                }
            }else{
                int t = Clock.time()+ms;
                while(Clock.time()<t){
                    Thread.sleep(50);
                }
            }
        }catch(InterruptedException e){
        }
    }
    public void speaker(String name){
        panel.speaker(name);
    }
    public void illust(String name){
        panel.illust(name);
    }
    public String illust(){
        return panel.illuststr;
    }
    public void showIllust(String name, boolean sizefit){
        panel.showIllust(name, sizefit);
    }
    public void showCenterMessage(String msg){
        panel.showCenterMessage(msg);
    }
    public void hideIllust(){
        panel.hideIllust();
    }
    public void showwait(){
        panel.showwait();
    }

    /**
     * The choose overloads pack their labels into an array and return panel.choose's answer.
     * paymoney and the other pay methods treat 0 as the first option.
     */
    public int choose(String s1){
        return panel.choose(new Object[] { s1 });
    }
    public int choose(String s1, String s2){
        return panel.choose(new Object[] { s1, s2 });
    }
    public int choose(String s1, String s2, String s3){
        return panel.choose(new Object[] { s1, s2, s3 });
    }
    public int choose(String s1, String s2, String s3, String s4){
        return panel.choose(new Object[] { s1, s2, s3, s4});
    }
    public int choose(String s1, String s2, String s3, String s4, String s5){
        return panel.choose(new Object[] { s1, s2, s3, s4, s5 });
    }
    public int choose(String s1, String s2, String s3, String s4, String s5, String s6){
        return panel.choose(new Object[] { s1, s2, s3, s4, s5, s6 });
    }
    public int choose(String s1, String s2, String s3, String s4, String s5, String s6, String s7){
        return panel.choose(new Object[] { s1, s2, s3, s4, s5, s6, s7 });
    }
    public int choose(String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8){
        return panel.choose(new Object[] { s1, s2, s3, s4, s5, s6, s7, s8});
    }
    public int choose(Object[] c){
        return panel.choose(c);
    }
    public void voice(int vid){
        panel.voice(vid);
    }
    public void voice(String pid, int vid){
        panel.voice(pid, vid);
    }

    public void stopVoice(){
        panel.stopVoice();
    }
    public void voice(int idx, int vid){
        panel.voice(idx, vid);
    }
    public void stopVoice(String pid){
        panel.stopVoice(pid);
    }
    public void showPanel(final String kwt, final String method){
        panel.showPanel(kwt, method);
    }
    public void playBGM(String id){
        BGMManager.playBGM(id, true);
    }
    public void emotion(int eid){
        panel.emotion(eid);
    }
    public void emotion(String pid, int eid){
        panel.emotion(pid, eid);
    }
    public void emotion(String pid, int eid, int argi){
        panel.emotion(pid, eid, argi);
    }
    public void loungeemotion(){
        panel.loungeemotion();
    }
    public void nextLoungeEmotion(int emo, Object arg){
        panel.nextLoungeEmotion(emo, arg);
    }
    public void nextLoungeEmotion(int emo, int arg){
        panel.nextLoungeEmotion(emo, Integer.valueOf(arg));
    }
    public void playerStyleEmotion(String pid){
        panel.playerStyleEmotion(pid);
    }

    /**
     * The sid is negated before it goes to the panel.
     */
    public void script(String pid, int sid){
        panel.script(pid, -sid);
    }
    public void createNPC(String pid, int npcid){
        // The model is created from the NPC table entry for npcid. Nothing here checks that the
        // entry exists.
        panel.createPlayer(pid, GameSetting.getSetting().getNPCInfo(npcid));
    }
    public void show(String pid){
        panel.show(pid);
    }
    public void removeModel(String pid){
        panel.removeModel(pid);
    }
    public void setVisible(String pid, boolean b){
        panel.setVisibleAmpedModel(pid, b);
    }
    public void setPosition(String pid, Position posi){
        panel.setPosition(pid, posi);
    }
    public Position getPosition(String pid){
        return panel.getPosition(pid);
    }
    /**
     * Takes degrees and stores radians, converted by KMath.D2R, in the Position read back from the
     * panel before writing it again.
     */
    public void setDir(String pid, float dir){
        Position pos = getPosition(pid);
        pos.dir = KMath.D2R(dir);
        panel.setPosition(pid, pos);
    }
    /**
     * move and dash, and moveTo and dashTo, differ only in the final flag passed to the panel:
     * false for a walk, true for a dash.
     */
    public void move(String pid, Vector3D ofs){
        panel.move(pid, ofs, false);
    }
    public void dash(String pid, Vector3D ofs){
        panel.move(pid, ofs, true);
    }
    public void moveTo(String pid, Vector3D pos){
        panel.moveTo(pid, pos, false);
    }
    public void dashTo(String pid, Vector3D pos){
        panel.moveTo(pid, pos, true);
    }
    public void turn(String from_id, String to_id){
        panel.turn(from_id, to_id);
    }
    public void turn(String from_id, String to_id, float dir){
        panel.turn(from_id, to_id, dir);
    }
    public void move(String from_id, String to_id, float scale){
        panel.move(from_id, to_id, scale, false);
    }

    public Vector3D moveDir(String pid, float scale, float dir, boolean move) {
        return panel.moveDir(pid, scale, dir, move, false);
    }

    public float moveDirect(String pid, Vector3D pos) {
        return panel.moveDirect(pid, pos, false);
    }

    public void dash(String from_id, String to_id, float scale){
        panel.move(from_id, to_id, scale, true);
    }
    public void playSound(int sid){
        panel.playSound(sid);
    }
    public void setTimeScale(float scale){
        panel.setTimeScale(scale);
    }
    /**
     * This and the other event camera methods do nothing when the panel has no event camerawork.
     * Each runs under PAINT_LOCK.
     */
    public void setCamera(Vector3D eye, Vector3D to){
        synchronized(KWTManager.PAINT_LOCK){
            Camerawork.Event cw = panel.getEventCamerawork();
            if(cw!=null){
                cw.set(eye, to);
            }
        }
    }
    public void unsetCamera(){
        panel.unsetCamera();
    }
    /**
     * Sets the stage connector's own camera directly, without the paint lock or a null check,
     * unlike the event camera calls.
     */
    public void setStageCamera(Vector3D eye, Vector3D to){
        panel.con.getCamera().set(eye, to);
    }
    public void lookat(Vector3D to, int ms){
        synchronized(KWTManager.PAINT_LOCK){
            Camerawork.Event cw = panel.getEventCamerawork();
            if(cw!=null){
                cw.lookat(to, ms);
            }
        }
    }
    public void cameraMoveTo(Vector3D eye, Vector3D to, int dt){
        synchronized(KWTManager.PAINT_LOCK){
            Camerawork.Event cw = panel.getEventCamerawork();
            if(cw!=null){
                cw.moveTo(eye, to, dt);
            }
        }
    }
    /**
     * Uses 1 for both the acceleration and the braking coefficient.
     */
    public void cameraMoveSet(Vector3D eye, Vector3D to, int dt){
        cameraMoveSet(eye, to, dt, 1f, 1f);
    }
    public void cameraMoveSet(Vector3D eye, Vector3D to, int dt, float accelCoefficient, float breakCoefficient){
        synchronized(KWTManager.PAINT_LOCK){
            Camerawork.Event cw = panel.getEventCamerawork();
            if(cw!=null){
                cw.moveSet(eye, to, dt, accelCoefficient, breakCoefficient);
            }
        }
    }
    public void cameraMove(Vector3D v, int dt){
        synchronized(KWTManager.PAINT_LOCK){
            Camerawork.Event cw = panel.getEventCamerawork();
            if(cw!=null){
                cw.move(v, dt);
            }
        }
    }
    /**
     * Typed wrapper for the Integer case. If array is a non-null array of another type, setArray
     * returns it unchanged and this cast throws ClassCastException.
     */
    public int[] setArray(Object array, int no, int num){
        return (int[])setArray(array, no, Integer.valueOf(num));
    }
    /**
     * Writes num at index no and returns the array to keep. Growth always builds a new array, so
     * callers must keep the return value. An index at or past the end appends exactly one slot at
     * the old length, not at no. For example, setting index 7 of {5,6} to 9 gives {5,6,9}.
     */
    public Object setArray(Object array, int no, Object num){
        // A negative index, a null num, or an array whose type does not match num all return array
        // unchanged.
        if(no<0)
            return array;
        if(num instanceof int[]){
            int[][] duble = null;
            // With no array yet, an int[] value starts a one-row table whose row width is the
            // value's length.
            if(array==null){
                duble = new int[1][((int[])num).length];
            }else{
                if(array instanceof int[][]){
                    duble = (int[][])array;
                }else{
                    return array;
                }
            }            
            // Past the end, the row references are copied into a table one row longer, and the new
            // row goes last. The preallocated rows are replaced by those references.
            if(no>=duble.length){
                int[][] old = duble;
                int[][] newlist = new int[old.length+1][old[0].length];
                for(int i=0;i<old.length;i++)
                    newlist[i] = old[i];
                newlist[old.length] = (int[])num;
                array = newlist;
            }else{
                duble[no] = (int[])num;
                array = duble;
            }
        }else if(num instanceof Integer){
            int[] single = null;
            if(array==null){
                single = new int[1];
            }else{
                if(array instanceof int[]){
                    single = (int[])array;
                }else{
                    return array;
                }
            }            
            if(no<single.length){
                single[no] = ((Integer)num).intValue();
                array = single;
            }else{
                int[] old = single;
                int[] newlist = new int[old.length+1];
                System.arraycopy(old, 0, newlist, 0, old.length);
                newlist[old.length] = ((Integer)num).intValue();
                array = newlist;
            }            
        }else if(num instanceof Object){
            Object[] single = null;
            if(array==null){
                single = new Object[1];
            }else{
                if(array instanceof Object[]){
                    single = (Object[])array;
                }else{
                    return array;
                }
            }            
            if(no<single.length){
                single[no] = num;
                array = single;
            }else{
                Object[] old = single;
                Object[] newlist = new Object[old.length+1];
                System.arraycopy(old, 0, newlist, 0, old.length);
                newlist[old.length] = num;
                array = newlist;
            }            
        }
        return array;
    }
    /**
     * Out-of-range indexes give -1 rather than an exception, so scripts can probe past the end. A
     * null array still throws.
     */
    public int getArray(int[] array, int no){
        if(no<0)
            return -1;
        if(no>=array.length)
            return -1;
        else
            return array[no];
    }
    public int[] getArray(int[][] array, int no){
        if(no<0)
            return null;
        if(no>=array.length)
            return null;
        else
            return array[no];
    }
    public int[] getArray(int[][][] array, int no1, int no2){
        if(no1<0 || no2<0)
            return null;
        // The second index is bounds-checked against the first row's length, and null comes back
        // for anything out of range.
        if(no1>=array.length || no2>=array[0].length)
            return null;
        else
            return array[no1][no2];
    }
    /**
     * Checks no2 against the length of the row it actually reads, so ragged tables are handled.
     */
    public int getArray(int[][] array, int no1, int no2){
        if(no1<0 || no2<0)
            return -1;
        if(no1>=array.length || no2>=array[no1].length)
            return -1;
        else
            return array[no1][no2];
    }
    /**
     * Anything that is not an int[][] gives -1, including null.
     */
    public int getArray(Object array, int no1, int no2){
        if(array!=null && array instanceof int[][])
            return getArray((int[][])array, no1, no2);
        else
            return -1;
    }
    /**
     * A negative index hands back the whole array. Non-Object[] input or an index past the end
     * gives null.
     */
    public Object getArray(Object array, int no){
        if(no<0)
            return array;
        if(array instanceof Object[]){
            Object[] single = (Object[])array;
            if(no>=single.length){
                return null;
            }else{
                return single[no];
            }
        }else
            return null;
    }
    /**
     * Copies the half-open range from begin up to end, or to the list's end if that comes first.
     * If end is at or before begin, the copy is an empty array. A null list or a begin past the
     * end gives null.
     */
    public static UserItems.Item[] getArray(UserItems.Item[] _list, int begin, int end) {
        if(_list == null)
            return null;
        if(begin >= _list.length)
            return null;
        ArrayList a = new ArrayList();
        for(int i=begin;i<end && i<_list.length;i++) {
            a.add(_list[i]);
        }
        UserItems.Item[] list = new UserItems.Item[a.size()];
        for(int i=0;i<list.length;i++) {
            list[i] = (UserItems.Item)a.get(i);
        }
        return list;
    }

    /**
     * Only int[], int[][] and Object[] are measured. Any other type, and null, count as 0.
     */
    public int getArrayLength(Object array){
        if(array==null)
            return 0;
        if(array instanceof int[])
            return ((int[])array).length;
        if(array instanceof int[][])
            return ((int[][])array).length;
        if(array instanceof Object[])
            return ((Object[])array).length;
        return 0;
    }
    public boolean getFlag(int id){
        boolean b = flags == null ? false : flags.getFlag(id);
        return b;
    }
    public boolean getFlag(int id, int key){
        if(flags==null)
            return false;
        if(flags.getFlag(id, key))
            return true;
        return  false;
    }
    public void setFlag(int id, boolean v){
        flags.setFlag(id, v);
        result.flags = flags;
    }
    public void setFlag(int id, int key, boolean b){
        flags.setFlag(id, key, b);
        result.flags = flags;
    }
    /**
     * Test-and-set: returns the flag's previous value and, when that was false, sets it true. The
     * first call returns false and every later call returns true.
     */
    public boolean flag(int id){
        boolean v = getFlag(id);
        if(!v)
            setFlag(id, true);
        return v;
    }
    public int getValue(int id){
        return flags==null ? 0 : flags.getValue(id);
    }
    public void setValue(int id, int v){
        flags.setValue(id, v);
        result.flags = flags;
    }

    public int getParamValue(int id) {
        return paramflags == null ? 0 : paramflags.getValue(id);
    }
    /**
     * The created or updated object is stored in result.paramflags so the change is carried with
     * the result.
     */
    public void setParamValue(int id, int v) {
        if(paramflags == null) {
            paramflags = new UserItems.ParamTalkFlags();
        }
        paramflags.setValue(id, v);
        result.paramflags = paramflags;
    }
    public void checkFlags(){
        checkFlags(ud.talkflags);
    }
    /**
     * Sends the flags as a one-way "check_mydata" command. It does nothing without a client, and
     * any exception is only printed.
     */
    public static void checkFlags(UserTalkFlags talkflags){
        if(GetAmped2.getAmped2()!=null)
            try {
                GetAmped2.getAmped2().onewayCommand(null, "check_mydata", talkflags);
            }catch(Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * A counted item whose count is 0 is treated as not held.
     */
    public boolean hasItem(int kind, int id){
        if(ud==null || ud.items == null)
            return false;
        UserItems.Item item = ud.items.getItem(kind, id);
        if(item == null || (item.hasNumber() && item.num==0))
            return false;
        return true;
    }
    /**
     * Adds nothing to ud. It only returns ud.items.isMailGetable(item), and getRandItem uses it as
     * one of its pool filters.
     */
    public boolean addItem(UserItems.TerminableItem item) {
        if(ud==null || ud.items == null)
            return false;
        return ud.items.isMailGetable(item);
    }
    public boolean hasItem(int kind, int id, int num){
        if(getHasItemNum(kind, id)>=num)
            return true;
        else
            return false;
    }
    /**
     * Only QuestItem and TerminableItem are compared against their num. A requirement of 0 with
     * none held is false, a requirement of 0 with one held is true, and any other type is false.
     */
    public boolean hasItem(Object item){
        if(item instanceof QuestData.QuestItem){
            QuestData.QuestItem qi = (QuestData.QuestItem)item;
            int num = getHasItemNum(qi.kind, qi.id);
            if(num==0 && qi.num==0)
                return false;
            if(num >= qi.num)
                return true;
            else
                return false;
        }else if(item instanceof UserItems.TerminableItem){
            UserItems.TerminableItem qi = (UserItems.TerminableItem)item;
            int num = getHasItemNum(qi.kind, qi.id);
            if(num==0 && qi.num==0)
                return false;
            if(num >= qi.num)
                return true;
            else
                return false;
        }else{
            return false;
        }
    }
    /**
     * Counts how many of an item the user holds. An uncounted item found in the list counts as 1,
     * and a missing one as 0.
     */
    public int getHasItemNum(int kind, int id){
        if(ud==null || ud.items == null)
            return 0;
        // For kinds 22 and 23, id is a unit size and the answer is the game or real money balance
        // divided by it. For example, 1050 with id 100 gives 10, and 50 with id 100 gives 0. An id
        // of 0 with a non-negative balance throws ArithmeticException.
        if(kind==22){
            return ud.items.getGameMoney()<id ? 0 : ud.items.getGameMoney()/id;
        }else if(kind==23){
            return ud.items.getRealMoney()<id ? 0 : ud.items.getRealMoney()/id;
        }else{
            UserItems.Item item = ud.items.getItem(kind, id);
            return item == null ? 0 : item.hasNumber() ? (int)item.num : 1;
        }
    }
    public int getGuildAuth(){
       return panel.getGuildAuth();
    }
    public String getGuildName(){
       return panel.getGuildName();
    }
    /**
     * A null table slot gives 0, but a bad listid or idx throws ArrayIndexOutOfBoundsException.
     */
    public int getTradeRarePoint(int listid, int idx) {
        NPCTradeList.TradeItem item = GameSetting.getSetting().npctrade[listid].item[idx];
        if(item==null)
            return 0;
        return item.rare;
    }

    public int getGameResult(){
        return panel.getGameResult();
    }
    public void showGameover(){
        panel.showGameover();
        panel.checkGameset();
    }
    public boolean isMale(String pid){
        return panel.isMale(pid);
    }
    public String getPlayerName(String pid){
        return panel.getPlayerName(pid);
    }
    public String getNpcName(int npcid){
        return GameSetting.getSetting().getNPCInfo(npcid).name;
    }
    public String getNpcName(String s, int npcid_ofs){
        return GameSetting.getSetting().getNPCInfo(NPCInfo.id(s, npcid_ofs)).name;
    }
    public boolean searchStageNPC(String path, int npcid){
        return panel.searchStageNPC(path, npcid);
    }
    public int isVisibleNPC(int npcid){
        return panel.isVisibleNPC(npcid);
    }
    public String getMaterialName(int id){
        return getItemName(12, id);
    }
    /**
     * Any exception during the lookup, for example an unknown kind or id, gives "", as does a null
     * name.
     */
    public String getItemName(int kind, int id){
        String name;
        try{
            name = GameSetting.getSetting().getAmpedItem(kind, id).getName();
        }catch(Exception e){
            name = "";
        }
        return name==null ? "" : name; 
    }
    public boolean isLanguage(String lang){
        return GameSetting.getSetting().isLanguage(lang);
    }
    public boolean isWorldmapenabled(){
        return GameSetting.getSetting().worldmapenabled;
    }
    public int getGameMoney(){
        return money;
    }
    public int getScore(){
        return score;
    }
    public String getStreetfightRankName(){
        // The rank is derived from the talk flags, not from ud.info.
        RankData.Rank r = GameSetting.getSetting().rank.getStreetFightRank(flags);
        return r != null ? r.getName() : "";
    }
    /**
     * Only marks result.getstreetrank, and only when rank equipment is enabled.
     */
    public void getStreetfightRankItem(){
        if(GameSetting.getSetting().enabledRankEquip())
            result.getstreetrank = true;
    }
    public int getNicknameTalkPattern(){
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return 0;
        try{
            // The command is expected to return an Integer. Any failure, including a cast failure,
            // is printed and gives 0.
            return ((Integer)ga.command("get_nicknametalkpt", new Object[]{})).intValue();
        }catch(Exception e){
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Rank index last confirmed by the server. It is static, so it is shared by every TalkScript,
     * and it stays -1 until the first successful read.
     */
    private static int rank = -1;
    public static int getRank_server(){
    	return rank;
    }
    /**
     * Returns null without contacting the server when r already equals the cached rank. Otherwise
     * it fetches the user's info with "get_mydata", updates the cache from it and returns it. A
     * failed fetch leaves the cache alone and returns null.
     */
    public static UserInfo checkRank_server(int r){
    	UserInfo ui = null;
    	if(r == getRank_server()){
    		return ui;
    	}
	    try{
	    	// GetAmped2.getAmped2() is not null-checked here, so calling this without a client
	    	// throws.
	    	Object o = GetAmped2.getAmped2().command("get_mydata", Integer.valueOf(0));
	        ui = (UserInfo)RaldelinUtil.argv(o, 0);
	    }catch(AmpedException ae){
	    	System.out.println("TalkScript.getRank get UserInfo fault!!!");
	    }
	    if(ui!=null)
	        rank = ui.getRank(true).idx;
        
        return ui;
    }
    /**
     * Compares the local rank with the server's. For example, local 5 with a cache of -1 triggers
     * a fetch; if the server also says 5, the cache becomes 5 and 5 is returned. If the server
     * says 4, ud.info is replaced by the server's info and 4 is returned. When no fetch was needed
     * or the fetch failed, the local rank is returned.
     */
    public int getRank(){
        int r = ud.info.getRank(true).idx;
        UserInfo ui = checkRank_server(r);
        if(ui==null){
        	return r;
        }
        if(r!=getRank_server()){
        	GameSetting.getSetting().println("TalkScript.getRank()!!!Cheat!!!"+r+", server.rank:"+ui.getRank(true).idx);
        	// The swap happens inside a synchronized block on the old info object.
        	synchronized(ud.info){
        		ud.info = ui;
        	}
        }
        return rank;
    }
    public String getNextRankName(){
        return getNextRank().getName();
    }
    /**
     * Score still missing for the next rank. At the top rank, the next rank is the last one, so
     * this can be 0 or negative.
     */
    public int getNextRankScore(){
        return (int)( getNextRank().score - ud.info.score );
    }
    private RankData.Rank getNextRank(){
        RankData rd = GameSetting.getSetting().rank;
        // Index after the current rank, clamped to the last entry. With 10 ranks and a current
        // index of 9, the check 10 > 10 fails and index 9 is used. A rankIndexOf of -1 gives index
        // 0.
        RankData.Rank nextrank = rd.rank[ rd.rank.length > rd.rankIndexOf(ud.info.score) + 1 ? rd.rankIndexOf(ud.info.score) + 1 : rd.rank.length - 1];
        return nextrank;
    }
    public boolean isGM(){
        return ud.info.isGM();
    }
    public int getEquipAccs(){
        return ud.info.accs;
    }
    public int getEpisodeRank(){
        return ud.guardian.getEpisodeRank(getRank());
    }
    public void updateServerTime(){
        GetAmped2.getAmped2().updateServerTime();
    }
    public int getTime(){
        // ServerTime.getTime() divided by 60000 and truncated to int.
        return (int)(ServerTime.getTime()/60000L);
    }
    // サーバー時間のタイムゾーンベースのGMT基準時間（分）
    public int getServerTimeZoneTime(){
        return (int)(GameSetting.getSetting().getTimeZoneTime()/60000L);
    }
    // クライアントのオフセットを無視した現地時間のGMT基準時間（分）
    public int getClientTimeZoneTime(){
        return (int)(ServerTime.getTimeZoneTime(TimeZone.getDefault())/60000L);
    }
    
    public void writeLogCache(String s){
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga!=null)
            ga.writeLogCache(s);
    }
    public int getQuestStatus(){
        return getQuestStatus(-1);
    }
    /**
     * Status codes: 0 not being challenged, 3 negative progress, 2 progress of 100 or more, 1
     * anything in between. For example, progress 40 gives 1.
     */
    public int getQuestStatus(int qid){
        if(qid==-1)
            qid = questid;
        UserQuest.Challenging c = ud.quest.getChallenging(qid);
        if(c==null)
            return 0;
        int p = c.getQuestData().getProgress(ud, c);
        return p < 0 ? 3 : p >= 100 ? 2 : 1;
    }
    public int getQuestStatusProgress(){
        return getQuestStatusProgress(-1);
    }
    public int getQuestStatusProgress(int qid){
        if(qid==-1)
            qid = questid;
        UserQuest.Challenging c = ud.quest.getChallenging(qid);
        if(c==null)
            return 0;
        // Same mapping as getQuestStatus, but with getProgress called with false as its third
        // argument.
        int p = c.getQuestData().getProgress(ud, c, false);
        return p < 0 ? 3 : p >= 100 ? 2 : 1;
    }

    public int getCollaboQuestEnd(int qid) {
        return getCollaboQuestEnd(qid, -1);
    }
    /**
     * Judges a cross-player quest from the server's shared counter. The key comes from _qKey when
     * given, otherwise from the quest's sDay. For example, quest 7 with sDay "XX123456" gives key
     * 7123456. The quest's arg must be an Object[] whose first element is a QuestItem, otherwise
     * the cast throws. An unknown quest gives -1.
     */
    public int getCollaboQuestEnd(int qid, int _qKey) {
        QuestData qData = GameSetting.getSetting().getQuest(qid);
        if(qData==null)
            return -1;

        int qKey = _qKey;
        // When there is no sDay and no key, the key stays -1 and is still sent to
        // getCollaboQuestValue.
        if(qKey == -1 && qData.sDay != null)
          qKey = Integer.parseInt( Integer.toString(qid) + qData.sDay.substring(2, 8) );

        int val = getCollaboQuestValue( qKey );
        int targetnum = ((QuestData.QuestItem)((Object[])qData.arg)[0]).targetNum;
        if(targetnum == 0)
            targetnum = qData.ordernum;  // ターゲットがいないイベントはordernum
        if(val >= targetnum)
            return 2;                     // 達成
        if(qData.sDay == null) {
            return 1;                     // イベント期間未設定未来永劫未達成
        }
        if(isQuestTerm(qid)) {
            return 1;                     // イベント期間中
        }
        return 3;                         // イベント期間外失敗
    }

    public boolean hasQuest(){
        return hasQuest(-1);
    }
    /**
     * True for any status other than 0, so failed (3) and finished (2) quests count as held.
     */
    public boolean hasQuest(int qid){
        if(qid==-1)
            qid = questid;
        if(getQuestStatus(qid)!=0)
            return true;
        return false;
    }
    public boolean clearQuest(){
        return clearQuest(-1);
    }
    public boolean clearQuest(int qid){
        if(qid==-1)
            qid = questid;
        return ud.quest.isMaster(qid);
    }
    public String getQuestName(){
        return getQuestName(-1);
    }
    public String getQuestName(int qid){
        if(qid==-1)
            qid = questid;
        QuestData quest = GameSetting.getSetting().getQuest(qid);
        if(quest==null)
            return "";
        return quest.name;
    }
    public UserItems.Item getQuestTargetItem(){
        return getQuestTargetItem(-1);
    }
    /**
     * Null when the quest's arg is not an Item. An unknown quest id throws NullPointerException,
     * because getQuest's result is used unchecked.
     */
    public UserItems.Item getQuestTargetItem(int qid){
        if(qid==-1)
            qid = questid;
        Object o = GameSetting.getSetting().getQuest(qid).arg;
        if(o instanceof UserItems.Item)
            return (UserItems.Item)o;
        return null;
    }
    public void completeQuest(int state){
        completeQuest(-1, state);
    }
    public void completeQuest(int qid, int state){
        completeQuest(qid, state, false);
    }

    /**
     * Grants a finished quest's reward. Fixed rewards are recorded in result; select-mode rewards
     * come from a picker and the server; rate-based rewards are drawn by the server. flush true
     * skips the final flushResult.
     */
    public void completeQuest(int qid, int state, boolean flush){
        if(qid==-1)
            qid = questid;
        // Only state 2 counts as success. Every other value records result.failQuest.
        if(state==2){
            UserQuest.Challenging c = ud.quest.getChallenging(qid);
            // Without a challenging entry nothing is recorded or shown.
            if(c==null)
                return;
            boolean isFlush = flush;

            QuestData d = GameSetting.getSetting().getQuest(qid);

            // result.completeQuest is recorded only for fixed rewards: no presents, or a first
            // present that is neither the select marker nor rate-based. Select and random rewards
            // are settled by the server calls below instead.
            if(d.present==null || d.present.length <=0 || (d.present[0].kind!=-1 && !d.hasPresentRate())){
                result.completeQuest(qid, c);
            }
            // Shows the score gain on the panel only. The score field and result are unchanged
            // here.
            if(d.score>0){
                getDummyScore(d.score);
            }

            if(d.present!=null && d.present.length > 0 && (d.present[0].kind==-1 || d.hasPresentRate())){
                // 第1アイテムが kind=-1 の場合はセレクトモード。
                if(d.present[0].kind==-1){
                    // selectTreasure's answer indexes d.present directly, because slot 0 is the
                    // placeholder. With four presents, picking the second shown item gives 2 and
                    // grants d.present[2]. A pick of -1, meaning nothing was chosen, grants
                    // nothing.
                    int selected = selectTreasure(d.present);
                    if(selected>=1 && selected < d.present.length){
                        getDummyTreasure(d.gm, new UserItems.Item[]{d.present[selected]});
                        GetAmped2 ga = GetAmped2.getAmped2();
                        if(ga!=null){
                            Object o = null;
                            try {
                                // The server applies the choice. The first two reply parts update
                                // the client's data, and ud is reloaded before the reply's third
                                // value is checked for the mail notice.
                                o = ga.command("get_selectitem", new int[]{qid, selected});
                            ga.updateUserData(RaldelinUtil.argv(o, 0));
                            ga.updateUserData(RaldelinUtil.argv(o, 1));
                            setData(npcid, ga.getUserData());
                            // A value of 1 means some of the reward went by mail, so a
                            // three-second notice pops up.
                            int sendmail = RaldelinUtil.argi(o, 2);
                            if(sendmail==1) {
                                AmpedPopupWindow.confiemPopupCountdown("$questshop.mail.notice", 3, panel.getKWTManager(), true);
                            }
                            }catch(AmpedException e) {
                                AmpedDialog.showErrorDialog(null, e, panel.getKWTManager());
                            }
                        }
                    }
                }else if(d.hasPresentRate()){
                    GetAmped2 ga = GetAmped2.getAmped2();
                    if(ga!=null){
                        Object o = null;
                        try {
                            // The server draws the random reward. The client data and ud are
                            // refreshed and flushed here, and isFlush stops a second flush at the
                            // end.
                            o = ga.command("get_randomitem", new Integer(qid));
                            ga.updateUserData(RaldelinUtil.argv(o, 0));
                            ga.updateUserData(RaldelinUtil.argv(o, 1));
                            setData(npcid, ga.getUserData());
                            flushResult();
                            isFlush = true;
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                        // The drawn items at reply index 2 are only displayed, because the server
                        // already granted them.
                        UserItems.Item[] r = (UserItems.Item[])RaldelinUtil.argv(o, 2);
                            getDummyTreasure(d.gm, r);
                          int sendmail = RaldelinUtil.argi(o, 3);
                          if(sendmail==1) {
                              AmpedPopupWindow.confiemPopupCountdown("$questshop.mail.notice", 3, panel.getKWTManager(), true);
                          }
                    }
                }
            }else{
                // Fixed rewards are only displayed here, and the local ud is not changed.
                if(d.gm>0 || d.present!=null){
                    getDummyTreasure(d.gm, d.present);
                }
            }
            // Runs unless the caller asked to skip flushing or the random path already flushed.
            if(!isFlush)
                flushResult();
        }else{
            result.failQuest(qid);
        }
    }
    public void challengeQuest(){
        challengeQuest(-1);
    }
    public void challengeQuest(int qid){
        if(qid==-1)
            qid = questid;
        result.challengeQuest(qid);
    }
    public void challengeQuest(int qid, int key){
        if(qid==-1)
            qid = questid;
        result.challengeQuest(qid, key);
    }
    public void addQuestProgress(int v){
        addQuestProgress(-1, v);
    }
    public void addQuestProgress(int qid, int v){
        if(qid==-1)
            qid = questid;
        addQuestProgress(qid, v, true);
    }
    public void addQuestProgress(int v, boolean showPanel){
        addQuestProgress(-1, v, showPanel);
    }
    /**
     * Adds v to the stored progress, so a negative v lowers it. The sum then goes through
     * setQuestProgress's cap.
     */
    public void addQuestProgress(int qid, int v, boolean showPanel){
        if(qid==-1)
            qid = questid;
        UserQuest.Challenging c = ud.quest.getChallenging(qid);
        if(c==null)
            return;
        setQuestProgress(qid, c.progress+v, showPanel);
    }
    public void setQuestProgress(int v){
        setQuestProgress(-1, v, true);
    }
    public void setQuestProgress(int qid, int v){
        setQuestProgress(qid, v, true);
    }
    /**
     * Caps progress at the quest's ordernum with no lower bound, records it in result, and
     * optionally shows the change. For example, with ordernum 10 and progress 8, setting 15 stores
     * 10 and shows (8, 2, 10). An unknown quest throws NullPointerException at qd.ordernum.
     */
    public void setQuestProgress(int qid, int v, boolean showPanel){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);
        UserQuest.Challenging c = ud.quest.getChallenging(qid);
        if(c==null)
            return;
        int from = c.progress;
        c.progress = Math.min(v, (int)qd.ordernum);
        result.progressQuest(qid, c.progress);
        if(showPanel)
            panel.getQuestProgress(from, c.progress - from, qd.ordernum);
    }
    public void failQuest(){
        failQuest(-1);
    }
    /**
     * Acts only on status 1. It subtracts one more than the current progress, so the stored
     * progress ends below zero. For example, progress 3 becomes -1. When the stored progress is 0,
     * the computed percentage is used instead; 40 gives -41.
     */
    public void failQuest(int qid){
        if(qid==-1)
            qid = questid;
        if(getQuestStatus(qid)!=1)
            return;
        addQuestProgress(qid, -(getQuestProgress(qid)+1), false);
    }
    public int getQuestProgress(){
        return getQuestProgress(-1);
    }
    /**
     * A nonzero stored progress wins. Otherwise the quest's computed percentage is returned.
     */
    public int getQuestProgress(int qid){
        if(qid==-1)
            qid = questid;
        UserQuest.Challenging c = ud.quest.getChallenging(qid);
        if(c==null)
            return 0;
        if(c.progress != 0)
            return c.progress;
        return c.getQuestData().getPercentage(ud, c);
    }
    public boolean isEventTerm(){
        return isEventTerm(-1);
    }
    public boolean isEventTerm(int qid){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);
        return qd.isEventTerm();
    }
    public boolean isQuestTerm(){
        return isQuestTerm(-1);
    }
    public boolean isQuestTerm(int qid){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);

        return qd.isQuestTerm();
    }
    public int getQuestionaryRankingID(){
        QuestionaryData qd = GameSetting.getSetting().getQuestionaryData();
        if(qd==null)
            return -1;
        return qd.getRankingID();
    }
    public boolean isChangeAvatar(){
        return isChangeAvatar(-1);
    }
    public boolean isChangeAvatar(int qid){
        // 操作中のプレイヤーの姿の変化をチェックする。
        if(qid==-1)
            qid = questid;
        return isChangeAvatar(qid, npcid, panel.pm.getPlayerViewData());
    }
    public boolean isChangeAvatar(int qid, String pid){
        // 指定IDのキャラの姿の変化をチェックする。
        PlayerViewModel pvm = panel.getChara(pid);
        if( pvm == null )
            return false;
        return isChangeAvatar(qid, pvm.getNPCID(), pvm.getPlayerViewData());
    }
    /**
     * Tests whether a character wears the avatar an NPC's entry defines for this quest. There are
     * six slots: head, face, body, deco, accs and skin. A -1 slot in the target is ignored. Every
     * other slot must match, and a target with no slots set counts as no change.
     */
    private boolean isChangeAvatar(int qid, int _npcid, PlayerViewData pvd){
        NPCInfo npcinfo = GameSetting.getSetting().getNPCInfo(_npcid);
        if(npcinfo==null)
            return false;
        NPCInfo.ChangeAvatarInfo avatarinfo = npcinfo.getChangeAvatar(qid);
        if( avatarinfo == null )
            return false;

        int avatar[][] = new int[2][];
        avatar[0] = new int[]{ avatarinfo.head, avatarinfo.face, avatarinfo.body ,avatarinfo.deco, avatarinfo.accs, avatarinfo.skin };
        avatar[1] = new int[]{ pvd.head, pvd.face, pvd.body, pvd.deco, pvd.accs, pvd.skin };
        int count = 0;
        for( int i = 0; i< avatar[0].length; i++  ) {
            // For example, a target of {3,-1,-1,-1,-1,-1} matches any character with head 3.
            if( avatar[0][i] == -1 ) {
                continue;
            }
            count++;

            if(avatar[0][i] != avatar[1][i])
                return false;
        }
        if( count == 0 ) {
            return false;
        }
        return true;
    }

    public String[] getEventTerm(){
        return getEventTerm(-1);
    }
    /**
     * Returns the quest's event reward window as start and end strings. Unknown quests throw.
     */
    public String[] getEventTerm(int qid){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);
        return new String[]{qd.evReward.sDay, qd.evReward.eDay};
    }

    public boolean isNewEpisodeEnabled(){
        return GameSetting.getSetting().newstoryepisodeenabled;
    }

    public boolean isPrivateEpisode(int eid){
        GuardianData.Episode ep = GameSetting.getSetting().getGuardian().getEpisode(eid);
        if(ep==null)
            return true;
        // An unknown episode already returned true above, so this only returns the episode's
        // privately flag.
        return ep ==null ? true : ep.privately;
    }
    
    public boolean isGuardMissionEnabled(){
        return GameSetting.getSetting().guardmissionenabled;
    }
    
    public int showChallengePanel(int type){
        return panel.showChallengePanel(type);
    }
    /**
     * Returns 3 in a training scene, 0 when no challenge record is pending, 1 when the pending
     * score is above 0, and 2 otherwise.
     */
    public int getChallengeStatus(){
        if(panel.con instanceof StageConnector.EventScene && ((StageConnector.EventScene)panel.con).isTraining())
            return 3;
        return StageConnector.EventScene.challengerec == null ? 0 : StageConnector.EventScene.challengerec.getScore() > 0 ? 1 : 2;
    }
    public boolean clearChallenge(int cid){
        if(ud.challenge.getRecord(cid) != null && ud.challenge.getRecord(cid).bestscore>0)
            return true;
        return false;
    }
    /**
     * Rewards and records a finished challenge. The pending record is taken and cleared from the
     * shared scene first, so a second call does nothing. The reward is paid, extra practice NPC
     * dialogs may follow, matching quests advance, and the updated record goes into result and
     * back to the connector.
     */
    public void completeChallenge(){
        ChallengeRecord rec = StageConnector.EventScene.challengerec;
        StageConnector.EventScene.challengerec = null;
        if(rec==null)
            return;
        GameSetting set = GameSetting.getSetting();
        ChallengeData d = set.challenge[rec.challengeid];
        d.cheatcheck();
        UserChallenge.Record crec = ud.challenge.getRecord(rec.challengeid);
        if(crec==null){
            crec = new UserChallenge.Record();
            crec.id = rec.challengeid;
        }
        // A missing record is created first, so the attempt count starts at 1.
        crec.challenged++;

        // Reward layout as read here: [score as Integer, money as Integer, Item[]].
        Object[] reward = d.getReward(rec.getScore(), crec);
        // Score and treasure are applied to the local totals and ud, with the panel shown, but not
        // to result's score, money or item entries. The challenge record carries them instead.
        getScore(((Integer)reward[0]).intValue(), false);
        getTreasure(((Integer)reward[1]).intValue(), (UserItems.Item[])reward[2], true, false);

        // 訓練所延長用のPracticeNPC出現
        if(set.practiceextensionenabled) {
            if(d.appearnpc != null) {
                GetPracticeNpcPanel gpnp = new GetPracticeNpcPanel();
                int[] appearnpc = gpnp.getNpcidList(d.appearnpc);
                // Steps n by 8 and asks the panel for ids n up to n+8, opening one dialog for each
                // slice that setup accepts. A fresh panel is built for each slice after the first.
                for(int n=0;n<appearnpc.length;n+=8){
                    int[] lis = gpnp.getArray(appearnpc, n, n + 8);
                    if(n!=0)
                        gpnp = new GetPracticeNpcPanel();
                    if(lis != null && gpnp.setup(lis)) {
                       AmpedDialog.showAmpedDialog(gpnp, panel.getKWTManager());
                    }
                }
            }
        }

        if(ud.quest!=null){
            for(int l=0;l<ud.quest.challenging.size();l++){
                UserQuest.Challenging c = (UserQuest.Challenging)ud.quest.challenging.get(l);
                QuestData q = set.getQuest(c.quest);
                
                if(q==null)
                    continue;
                if(c.checkFail(q.fail))
                    continue;
                int progress = c.progress;
                // 成功後のprogressUP
                if(progress< q.ordernum &&q.type==5 &&q.algo==7) {
                    // Quests of type 5, algo 7 that are below ordernum and not failed list
                    // challenge ids in arg. Finishing any listed challenge adds 1 progress,
                    // without the panel.
                    int[] challengelist = (int[])q.arg;
                    for(int i=0;i<challengelist.length;i++) {
                        if(rec.challengeid == challengelist[i]) {  // 対象の挑戦クエストか？
                            addQuestProgress(c.quest, 1, false);
                            break;
                        }
                    }
                }
            }
        }
        
        // The best score only ever rises.
        crec.bestscore = Math.max(crec.bestscore, rec.getScore());
        result.putChallenge(crec);
        result.putChallengeScore(crec, rec.getScore());
        result.clearchallenge = true;
        panel.con.updateUserData(crec);
    }
    /**
     * Counts the attempt and keeps the best score like completeChallenge, but pays nothing and
     * leaves clearchallenge unset.
     */
    public void failChallenge(){
        ChallengeRecord rec = StageConnector.EventScene.challengerec;
        StageConnector.EventScene.challengerec = null;
        if(rec==null)
            return;
        UserChallenge.Record crec = ud.challenge.getRecord(rec.challengeid);
        if(crec==null){
            crec = new UserChallenge.Record();
            crec.id = rec.challengeid;
        }
        crec.challenged++;
        crec.bestscore = Math.max(crec.bestscore, rec.getScore());
        result.putChallenge(crec);
        result.putChallengeScore(crec, rec.getScore());
        panel.con.updateUserData(crec);
    }
    public boolean isChallengeRankEnabled(){
        return GameSetting.getSetting().enabledChallengeRank();
    }
    
    public boolean isRankItemModeEnabled(){
        return GameSetting.getSetting().enabledRankEquip();
    }

    /**
     * Returns the completed ranks, or an empty array when the user has no rank data.
     */
    public RankData.Rank[] getCompleteRank() {
        GetAmped2 ga = GetAmped2.getAmped2();
        UserRank ur = ud.items.getUserRank(false);
        if(ga!=null&&ur!=null)
            ur.getChallenging(3);
        return ur != null ? ur.getComplete() : new RankData.Rank[0];
    }
    /**
     * Recording and flushing happen before the panel shows the rank.
     */
    public void completeRank(RankData.Rank r) {
        result.completeRank(r.idx);
        flushResult();
        panel.getRank(r);
    }
    public boolean hasChallengingRank() {
        UserRank ur = ud.items.getUserRank(false);
        if(ur!=null && ur.hasChallenging())
            return true;
        return false;
    }


    public void showMoney(boolean b){
        panel.showMoney(b);
    }
    /**
     * Returns 1 with nothing changed when money is short. Otherwise it deducts the amount from
     * result, the local total and ud, updates the display and returns 0. For example, with 300
     * held, paying 500 gives 1.
     */
    public int paymoney(int _money){
        if(money < _money)
            return 1;
        result.getmoney -= _money;
        money -= _money;
        ud.items.addGameMoney(-_money);
        panel.updateMoney(money);
        return 0;
    }
    /**
     * Returns choose's index, except that choosing 0 with too little money turns it into 2, and
     * nothing is deducted. Paying updates the same four places as paymoney(int).
     */
    public int paymoney(int _money, String pay, String notpay){
        int _result = choose(pay, notpay);
        if(_result==0){
            if(money < _money){
                _result = 2;
            }else{
                result.getmoney -= _money;
                money -= _money;
                ud.items.addGameMoney(-_money);
                panel.updateMoney(money);
            }
        }
        return _result;
    }
    public void getScore(int sc){
        getScore(sc, true);
    }
    /**
     * Skipped entirely when the sdoa setting is on and either there is no client or its play-time
     * rate is not 100. Zero and negative amounts are ignored. The panel animates from the old
     * score before the total rises.
     */
    public void getScore(int sc, boolean useresult){
        if(GameSetting.getSetting().sdoa && (GetAmped2.getAmped2()==null || GetAmped2.getAmped2().getPlayTimeRate()!=100))
            return;
        if(sc<=0)
            return;
        panel.getScore(score, sc);
        score += sc;
        if(useresult)
            result.getscore += sc;
    }
    /**
     * Same gates and animation as getScore, but the score and result stay unchanged.
     */
    public void getDummyScore(int sc){
        if(GameSetting.getSetting().sdoa && (GetAmped2.getAmped2()==null || GetAmped2.getAmped2().getPlayTimeRate()!=100))
            return;
        if(sc<=0)
            return;
        panel.getScore(score, sc);
    }


    public void getTreasure(int gm, UserItems.Item[] i){
        getTreasure(gm, i, true);
    }
    public void getTreasure(int gm, UserItems.Item[] i, int idx, boolean showpanel){
        getTreasure(gm, new UserItems.Item[]{i[idx]}, showpanel);
    }
    /**
     * Runs cheatcheck on the class of the script frame currently running, or, outside any frame,
     * on the panel's script class if one is set.
     */
    void cheatcheck() {
        KFrame k = KFrame.currentFrame();
        if(k!=null)
            k.getKScript().getKClass().cheatcheck();
        else {
            if(panel.scpklass!=null)
                panel.scpklass.cheatcheck();
        }
    }
    public void getTreasure(int gm, UserItems.Item[] i, boolean showpanel){
        getTreasure(gm, i, showpanel, true);
    }
    /**
     * Adds money and items to ud and the local total, optionally records them in result, and
     * optionally shows them. The check runs even for an empty reward. The sdoa gate matches
     * getScore's.
     */
    public void getTreasure(int gm, UserItems.Item[] i, boolean showpanel, boolean useresult){
        cheatcheck();

        // With gm 0 and no items, nothing happens.
        if(gm==0 && (i==null || i.length==0))
            return;
        if(GameSetting.getSetting().sdoa && (GetAmped2.getAmped2()==null || GetAmped2.getAmped2().getPlayTimeRate()!=100))
            return;
        // Items go through convertTreasure first. The converted array is what the panel shows.
        UserItems.Item[] t = UserItems.convertTreasure(i);
        if(t!=null){
            for(int l=0;l<t.length;l++){
                if(t[l]==null)
                    continue;
                try {
                    // 複数個のお金アイテムは1個ずつ追加する
                    if(t[l].isMoney() && t[l].num>1){
                        // For example, a money item with num 3 becomes three items of num 1,
                        // giving three addItem calls and three result entries.
                        for(int n=0;n<t[l].num;n++) {
                          UserItems.Item item = new UserItems.Item();
                          item.set(t[l]);
                          item.num = 1;
                          ud.items.addItem(item, false, true);
                          if(useresult)
                                result.getItem(item);
                        }
                    }else {
                        ud.items.addItem(t[l], false, true);
                        if(useresult)
                            result.getItem(t[l]);
                    }
                }catch(Exception ex){
                    // A failing item is logged and skipped, and the rest still go through.
                    System.out.println("no Valid getTreasure :"+t[l].toString());
                }
            }
        }
        // Money is added to the local total and ud even when useresult is false. Only
        // result.getmoney depends on the flag.
        if(showpanel)
            panel.getTreasure(gm, t);
        if(useresult)
            result.getmoney += gm;
        money += gm;
        ud.items.addGameMoney(gm);
    }
    public void getRndDummyTreasure(UserItems.Item[] i) {
        ArrayList itemlist = new ArrayList();
        for(int j=0;j<i.length;j++) {
            itemlist.add(i[j]);
        }
        // Shuffles the order of a new list. The caller's array keeps its order, and the items are
        // only displayed.
        Collections.shuffle(itemlist);
        getDummyTreasure((UserItems.Item[])itemlist.toArray(new UserItems.Item[0]));
    }
    public void getDummyTreasure(UserItems.Item[] i){
        getDummyTreasure(0, i);
    }
    public void getDummyTreasure(int gm, UserItems.Item[] i){
        // Display only: ud, money and result are untouched.
        panel.getTreasure(gm, UserItems.convertTreasure(i));
    }

    public void getEventTreasure(int presentindex){
        // Looks up the event's present list by index. Items go into ud, result records only the
        // index, and the panel shows them. A null list does nothing.
        UserItems.Item[] t = GameSetting.getSetting().getEventPresent(eventid, presentindex);
        if(t!=null){
            for(int l=0;l<t.length;l++){
                if(t[l]==null)
                    continue;
                try {
                    // Uses one-argument addItem, unlike getTreasure's addItem(item, false, true).
                    ud.items.addItem(t[l]);
                }catch(Exception ex){
                    System.out.println("no Valid getTreasure :"+t[l].toString());
                }
            }
            result.getEventTreasure(presentindex);
            panel.getTreasure(0, t);
        }
    }
    public void getNpcTreasure(int presentindex){
        UserItems.Item[] t = GameSetting.getSetting().getNpcPresent(npcid, presentindex);
        if(t!=null){
            for(int l=0;l<t.length;l++){
                if(t[l]==null)
                    continue;
                try {
                    ud.items.addItem(t[l]);
                }catch(Exception ex){
                    System.out.println("no Valid getTreasure :"+t[l].toString());
                }
            }
            result.getNpcTreasure(presentindex);
            panel.getTreasure(0, t);
        }
    }
    public void getQuestTreasure(int presentindex){
        UserItems.Item[] t = GameSetting.getSetting().getQuestPresent(questid, presentindex);
        if(t!=null){
            for(int l=0;l<t.length;l++){
                if(t[l]==null)
                    continue;
                try {
                    ud.items.addItem(t[l]);
                }catch(Exception ex){
                    System.out.println("no Valid getTreasure :"+t[l].toString());
                }
            }
            result.getQuestTreasure(presentindex);
            panel.getTreasure(0, t);
        }
    }
    public void getQuestionaryTreasure(int presentindex){
        UserItems.Item[] t = GameSetting.getSetting().getQuestionaryPresent(presentindex);
        if(t!=null){
            for(int l=0;l<t.length;l++){
                if(t[l]==null)
                    continue;
                try {
                    ud.items.addItem(t[l]);
                }catch(Exception ex){
                    System.out.println("no Valid getTreasure :"+t[l].toString());
                }
            }
            result.getQuestionaryTreasure(presentindex);
            panel.getTreasure(0, t);
        }
    }
    public void equipEventTreasure(int index){
        GameSetting set = GameSetting.getSetting();
        UserItems.Item[] t = set.getEventPresent(eventid, index);
        if(t==null)
            return;
        // Works on a clone of the user's info so it can compare before and after.
        UserInfo ui = ud.info.clone();
        for(int l=0;l<t.length;l++){
            // Items that are null, private, or not wearable by the current style are skipped.
            if(t[l]==null ||
                    set.isPrivately(t[l].kind,t[l].id) ||
                    !StyleData.isWearable(ui.style, t[l].kind,t[l].id) ){
                continue;
            }
            // Kinds 1, 2, 3, 4, 5 and 7 set head, face, body, deco, accs and weapon. Other kinds
            // change nothing. A later item of the same kind overwrites an earlier one.
            switch(t[l].kind){
                case 1:
                    ui.head = (short)t[l].id;
                    break;
                case 2:
                    ui.face = (short)t[l].id;
                    break;
                case 3:
                    ui.body = (short)t[l].id;
                    break;
                case 4:
                    ui.deco = (short)t[l].id;
                    break;
                case 5:
                    ui.accs = (short)t[l].id;
                    break;
                case 7:
                    ui.weapon = (short)t[l].id;
                    break;
            }
        }
        // When nothing changed, nothing is recorded or sent.
        if(ui.equals(ud.info))
            return;
        result.equipEventTreasure(index);
        PlayerModel player = panel.con.getPlayer();
        // Only the difference is sent to the player model, as event 111.
        UserInfo diff = ud.info.getDiff(ui);
        player.processUpdateUserInfo(BasicAmpedEvent.create(player.getID(), 111, diff));
    }

    /**
     * Lets the player pick one of presents 1 to n-1; index 0 is a placeholder. The answer is the
     * chosen index in the original array, or -1 if the picker closed without a choice.
     */
    int selectTreasure(UserItems.Item[] i){
        // i[0]はダミー(ランダム報酬)なので削除
        UserItems.Item[] selitem = new UserItems.Item[i.length - 1];
        System.arraycopy(i, 1, selitem, 0, selitem.length);

        int selected = -1;
        // Loops on the panel's select events. Event 1 records the current choice, and event 2
        // closes the picker and returns. Other values loop again.
        panel.startItemSelect(selitem, 1);
        while(true){
            switch(panel.getItemSelectEvent()){
                case 1:
                    // Adds 1 to turn the picker's index back into an index of the original array.
                    selected = panel.getItemSelected() + 1;
                    break;
                case 2:
                    panel.endItemSelect();
                    return selected;
            }
        }
    }

    public void removeItem(UserItems.Item i){
        // An item that is not held is ignored, with nothing recorded.
        if( !hasItem(i.kind, i.id)){
            return;
        }
        cheatcheck();
        // The loss is recorded in result before the item leaves ud.
        result.loseItem(i);
        ud.items.removeItem(i);
    }
    public void removeItem(int kind, int id){
        cheatcheck();
        // Removes every unit held, as counted by getHasItemNum.
        removeItem(kind, id, getHasItemNum(kind, id));
    }
    public void removeItem(int kind, int id, int num){
        cheatcheck();
        // A negative count logs, closes the game guard and ends the process.
        if(num<0) {
            System.out.println("removeItem num error kind:"+kind+", id:"+id+", num:"+num);
            GetAmped2.getAmped2().closeGameGuard();
            System.exit(1);
        }
        UserItems.Item i = new UserItems.Item();
        i.kind = (byte)kind;
        i.id = id;
        // num is narrowed to short, so values above 32767 wrap.
        i.num = (short)num;
        removeItem(i);
    }
    public void addEpisode(int eid){
        // Recorded only when the guardian data accepted the episode.
        if(ud.guardian.addEpisode(eid))
            result.addepisodelist = RaldelinUtil.addArray(result.addepisodelist, eid);
    }
    public void deleteEpisode(int eid){
        // Recorded only when useEpisode(eid, true) succeeded.
        if(ud.guardian.useEpisode(eid, true)){
            result.deleteepisodelist = RaldelinUtil.addArray(result.deleteepisodelist, eid);
        }
    }
    public boolean hasEpisode(int eid){
        return ud.guardian.hasEpisode(eid);
    }
    public int getEpisodePlay(int eid){
        UserGuardianData.EpisodeInfo ei = ud.guardian.getEpisodeInfo(eid, false);
        return ei==null ? 0 : ei.play;
    }
    public int getEpisodeClear(int eid){
        UserGuardianData.EpisodeInfo ei = ud.guardian.getEpisodeInfo(eid, false);
        return ei==null ? 0 : ei.clear;
    }
    public boolean extractEpisode(int eid){
        UserGuardianData.EpisodeInfo ei = ud.guardian.getEpisodeInfo(eid, false);
        return ei==null ? false : ei.extract>0;
    }
    public void setWantedLevel(int lv){
        result.wantedlevel = lv;
        ud.guardian.wantedlevel = lv;
    }
    public int getWantedLevel(){
        return ud.guardian.wantedlevel;
    }
    public int getBusteredNum(){
        return ud.guardian.bustered.size();
    }
    public int getMixselectCost(){
        // Rarity of the selected mix times the base mix cost. For example, rarity 3 with a base of
        // 100 gives 300.
        return panel.getMixselectRare() * GameSetting.getSetting().basemixcost;
    }
    public GameSetting gs(){
        return GameSetting.getSetting();
    }
    /**
     * Only checks: returns choose's index, or 2 when 0 was chosen but money is short. Nothing is
     * deducted here.
     */
    public int payMixMoney(String pay, String notpay){
        int _money = getMixselectCost();
        int _result = choose(pay, notpay);
        if(_result==0){
            if(money < _money){
                _result = 2;
            }
        }
        return _result;
    }
    public void showHelpPopup(String key){
        panel.showHelpPopup(key);
    }
    public void showDestBoard(){
        showDestBoard(true);
    }
    public void showDestBoard(boolean notdisable){
        panel.showDestBoard(notdisable);
    }
    public void hideDestBoard(){
        panel.hideDestBoard();
    }
    public void showDestBoardPlace(int index){
        showDestBoardPlace(new int[]{index});
    }
    public void showDestBoardPlace(int[] index){
        panel.showDestBoardPlace(index);
    }
    public void nextOpenDestinationBoard(){
        panel.nextOpenDestinationBoard();
    }

    public void showQuestionaryPanel() {
        panel.showQuestionaryPanel();
    }

    public boolean isVoteQuestionary() {
        return panel.isVoteQuestionary();
    }

    public void flushResult(){
        GetAmped2 ga = GetAmped2.getAmped2();
        // With the "cn" language, fresh user data is pulled from the server first. A failure is
        // printed and the flush still goes ahead.
        if(isLanguage("cn")  && ga!=null) {
            try {
            ga.updateUserData(ga.command("get_mydata", new Integer(1)));
          }catch(Exception ex) {
                ex.printStackTrace();
          }
        }
        panel.writeFlags();
    }

    public boolean presentGachaTicketEnabled() {
        // False for the languages listed, true for every other setting.
        if(isLanguage("ja") ||
                isLanguage("us") ||
                isLanguage("tw") ||
                isLanguage("id") ||
                isLanguage("eu") ||
                isLanguage("fr") ||
                isLanguage("pt-br") ||
                isLanguage("kr-2") )
            return false;
        return true;
    }

    // StageScene制御用
    public void partsAnime(String pname, float sf, float ef, float sp, boolean loop) {
        // This and the other stage part calls do nothing without a stage. The ones that return a
        // result return false then.
        if(stage!=null)
            stage.partsAnime(pname,sf,ef,sp,loop);
    }
    public void partsAnime(String pname, boolean loop) {
        if(stage!=null)
            stage.partsAnime(pname, loop);
    }
    public boolean partsAnime(String pname) {
        if(stage!=null)
            return stage.partsAnime(pname);
        return false;
    }
    public void partsScript(String pname, String scp, int argi) {
        if(stage!=null)
            stage.partsScript(pname,scp, argi);
    }
    /**
     * Uses 0 for argi.
     */
    public void partsScript(String pname, String scp) {
        partsScript(pname, scp, 0);
    }
    public boolean partsScript(String pname) {
        if(stage!=null)
            return stage.partsScript(pname);
        return false;
    }
    public void itemScript(String iname, String scp) {
        if(stage!=null)
            stage.itemScript(iname,scp);
    }
    public void partsVisible(String pname, boolean b) {
        if(stage!=null)
            stage.partsVisible(pname,b);
    }
    
    public void moveEventScene(int eid){
        panel.moveEventScene(eid);
    }
    public void connectEvent(int eid) {
        connectEvent(eid, false);
    }

    public void connectEvent(int eid, boolean isChallenge) {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga!=null)
            ga.connectEvent(eid, isChallenge);
    }
    
    public void changeStage(String stage){
        panel.changeStage(stage);
    }
    public void moveChallenge(int cid){
        panel.moveChallenge(cid);
    }
    public void moveTraining(){
        panel.moveTraining();
    }
    public void moveWorldMap(){
        panel.moveWorldMap();
    }
    public void moveMyRoom(){
        panel.moveMyRoom();
    }
    public void moveLocalMyRoom(){
        panel.moveLocalMyRoom();
    }
    public void enterTrainingRoom(){
        panel.enterTrainingRoom();
    }
    public void enterGuardianRoom(){
        panel.enterGuardianRoom();
    }
    public void moveLounge(int lid, int wmaplink){
        panel.moveLounge(lid, wmaplink);
    }
    /**
     * A lid of -1 or a missing client does nothing. Any failure while joining the lounge falls
     * back to the world map.
     */
    public void moveLoungeNow(int lid, int wmaplink){
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga!=null && lid != -1){
            try{
                LoungeInfo i = ga.getLounge(lid);
                ga.connectLounge(i, wmaplink);
                // After connecting, an exit listener is added to the new stage container.
                ga.getStageConnector().getContainer().addActionListener(new WorldMapScene.ExitRoomListener());
            }catch(Exception ex){
                ga.showWorldMap();
            }
        }
    }
    public int getDate(){
        return ServerTime.getDate();
    }
    public int getMonth(){
        return ServerTime.getMonth();
    }
    public int getDateSince2000(){
        return ServerTime.getDateSince2000();
    }
    public boolean isTargetDate(String day1, String day2){
        return ServerTime.isTargetDate(day1, day2);
    }
    /**
     * A String[][] is true when any row's range holds the date. A String[] checks only its first
     * pair. Any other type is false.
     */
    public boolean isTargetDate(Object _day){
        if(_day instanceof String[][]){
            String[][] day = (String[][])_day;
            for(int i=0;i<day.length;i++){
                if(ServerTime.isTargetDate(day[i][0], day[i][1]))
                    return true;
            }
            return false;
        }else if(_day instanceof String[]){
            String[] day = (String[])_day;
            if(ServerTime.isTargetDate(day[0], day[1]))
                return true;
        }
        return false;
    }
    
    public boolean isDemo(){
        return GetAmped2.getAmped2().demo;
    }
    public int getVersion(){
        return GameSetting.getSetting().version;
    }

    public boolean isLoginQuest(){
        return GameSetting.getSetting().loginquest;
    }
    public boolean isFirstCharaMaking(){
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return false;
        return ga.firstcharamake;
    }
    public void setFirstCharaMaking(boolean make){
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return;
        ga.firstcharamake = make;
    }
    public boolean enableSkipTutorial(){
        return GameSetting.getSetting().skiptutorial;
    }
    public void showCharacterMaking(){
        panel.showCharacterMaking();
    }
    public void showCharacterMaking2(){
        panel.showCharacterMaking2();
    }

    public void startGiveQuestItem(int[] qid){
        startGiveQuestItem(qid, 0);
    }
    /**
     * Flushes pending results before the give-item panel opens.
     */
    public void startGiveQuestItem(int[] qid, int fixeditems){
        flushResult();
        panel.startGiveQuestItem(qid, fixeditems);
    }
    public void endGiveQuestItem(){
        panel.endGiveQuestItem();
    }
    public UserItems.Item getGiveQuestItem(){
        return panel.getGiveQuestItem();
    }
    public boolean usedQuestFixedItems() {
        return panel.usedQuestFixedItems();
    }
    public UserItems.Item[] getRewardQuestItem(){
        return panel.getRewardQuestItem();
    }
    public int selectGiveQuestItem(){
        return panel.selectGiveQuestItem();
    }
    /**
     * Reloads from the client when there is one, otherwise from the stage connector. This replaces
     * the local money, score and flags too.
     */
    public void updateUserData(){
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga!=null){
            setData(npcid, ga.getUserData());
        }else{
            setData(npcid ,panel.con.getUserData());
        }
    }
    public void popupTitle(){
        panel.popupTitle();
    }
    public void setBackefx(String src){
        panel.setBackefx(src);
    }
    public void useBackefx(int sf, int ef, int spd, int lpc){
        panel.useBackefx(sf, ef, spd, lpc);
    }
    public void startFairyGacha(int list, int ill){
        panel.startFairyGacha(list, ill);
    }
    public int selectFairyGacha(){
        return panel.selectFairyGacha();
    }
    public int closeFairyGacha(){
        return panel.closeFairyGacha();
    }
    public void resetFairyGacha(){
        panel.resetFairyGacha();
    }
    public int getFairyGachaTradeNum(){
        return panel.getFairyGachaTradeNum();
    }
    public void startDiceGame(int id, int position){
        panel.startDiceGame(id, position);
    }
    public void closeDiceGame(){
        panel.closeDiceGame();
    }
    public void setDiceEnabled(boolean enable){
        // Enables and shows, or disables and hides, the whole talk panel, not only the dice.
        panel.setEnabled(enable);
        panel.setVisible(enable);
    }
    public void setUpDice(){
        panel.setUpDice();
    }
    public boolean diceRolled(){
        return panel.diceRolled();
    }
    public boolean cardClicked(){
        return panel.cardClicked();
    }
    public int getCardPick(){
       return panel.getCardPick();
    }
    public int dicePosition(){
        int playerpos=panel.dicePosition();
        return playerpos;
    }
    public boolean endRollDice(){
        return panel.endRollDice();
    }
    public void runAnimation(){
        panel.runAnimation();
    }
    public int rollDice(){
        int eyes = panel.rollDice();
        return eyes;
    }
    public int rollDice(int set){
        int eyes = panel.rollDice(set);
        return eyes;
    }
    public void spaceEffectText(){
        panel.spaceEffectText();
    }
    public int getSpaceEffect(){
        return panel.getSpaceEffect();
    }
    public int getRate(){
        return panel.getRate();
    }
    public int getCardMax(){
        return panel.getCardMax();
    }
    public String getCardType(int choice) {
        return panel.getCardType(choice);
    }
    public int getCardEffect() {
        return panel.getCardEffect();
    }
    public String getCardDummy(int choice) {
        return panel.getCardDummy(choice);
    }
    public void boredEmo(){
        panel.boredEmo();
    }
    public void getPrize(int id, int rank){
        DiceGameData dicedata = GameSetting.getSetting().dicegame[id];
        // Draws the prize for the rank from the dice game's table. Tagged with gettype 11, it is
        // then granted, recorded and shown through getTreasure. A null prize throws at the gettype
        // assignment.
        UserItems.Item prize = dicedata.prizes.getTreasureItem_(rank, -1);
        prize.gettype = 11;
        UserItems.Item[] prizes = new UserItems.Item[1];
        prizes[0]=prize;
        this.getTreasure(0, prizes);
    }
    public void startNPCTrade(int tradetype, int listid){
        panel.startNPCTrade(tradetype, listid);
    }
    public void endNPCTrade(){
        panel.endNPCTrade();
    }
    public void refreshNPCTrade() {
        panel.refreshNPCTrade();
    }
    public boolean hasTradeItem(int listid, int idx, int num){
        if(idx<0)
            return false;
        NPCTradeList.TradeItem ti = GameSetting.getSetting().npctrade[listid].item[idx];
        // Every requirement is scaled by num. For example, a requirement of 3 traded twice needs 6
        // held.
        for(int l=0;l<ti.req.length;l++){
            if(!hasItem(ti.req[l].kind, ti.req[l].id, ti.req[l].num * num))
                return false;
        }
        return true;
    }
    public boolean getableTradeItem(int listid, int idx, int num) {
        if(idx<0)
            return false;
        NPCTradeList.TradeItem ti = GameSetting.getSetting().npctrade[listid].item[idx];
        // False when the user lacks room for num times the traded item's count.
        if(ud.items.getMargin(ti.item.kind, ti.item.id) < ti.item.num * num)
            return false;
        return true;
    }
    /**
     * Trade chosen by npcTradeEvent and waiting for applyNPCTrade. It is consumed once and cleared
     * by either method.
     */
    private int[] npctraderesult;
    /**
     * Returns null when no trade is staged. With flag 0 or above, that flag's value grows by the
     * trade's rare points times the count; for example, rare 5 traded 3 times adds 15.
     */
    public UserItems.Item[] applyNPCTrade(int flag) {
        if(npctraderesult == null)
            return null;
        int listid = npctraderesult[0];
        int idx = npctraderesult[1];
        int num = npctraderesult[2];
        npctraderesult = null;
        UserItems.Item[] i;
        i = getNPCTradeItem(listid, idx, num);
        if(flag>=0) {
            setValue(flag, getValue(flag)+getTradeRarePoint(listid, idx)*num);
        }
        return i;
    }
    /**
     * For event 1, the chosen trade is checked. The result is 4 when the reward will not fit, 3
     * when the required items are missing, otherwise it is staged and 1 returned. The room check
     * runs first. Other events pass through unchanged.
     */
    public int npcTradeEvent(){
        npctraderesult = null;
        int e = panel.npcTradeEvent();
        switch(e){
            case 1:
                int[] result = panel.getNPCTradeResult();
                int listid = result[0];
                int idx = result[1];
                int num = result[2];
                // アイテムがもらえるかどうか
                if(!getableTradeItem(listid, idx, num)) {
                    // アイテムがもらえない
                    return 4;
                }
                
                // 必要なアイテムが揃っているかどうか
                if(!hasTradeItem(listid, idx, num)){
                    // アイテムが足りない場合
                    return 3;
                }
                npctraderesult = result;
        }
        return e;
    }

    public boolean isBingoEnabled() {
        return GameSetting.getSetting().new_medal;
    }

    public void startNPCMedalTrade(int listid){
        // The bingo variants replace the medal ones whenever the new medal setting is on.
        if(isBingoEnabled())
            panel.startNPCBingoTrade(listid);
        else
            panel.startNPCMedalTrade(listid);
    }
    public void endNPCMedalTrade() {
        if(isBingoEnabled())
            panel.endNPCBingoTrade();
        else
            panel.endNPCMedalTrade();
    }
    public int selectTradeMedal(int listid) {
        if(isBingoEnabled())
            return panel.selectTradeBingo(listid);
        else
            return panel.selectTradeMedal(listid);
    }
    public void startBingoGame() {
        panel.startBingoGame();
    }
    public boolean isInfoPanelTradeMedal() {
        // Always true with bingo enabled, otherwise the panel decides.
        if( !isBingoEnabled() && !panel.isInfoPanelTradeMedal())
            return false;
        return true;
    }
    public UserItems.Item[] getNPCTradeItem(int listid, int idx) {
        return getNPCTradeItem(listid, idx, 1);
    }
    public UserItems.Item[] getNPCTradeItem(int listid, int idx, int num) {
        return panel.getNPCTradeItem(listid, idx, num);
    }
    public int getNPCTradeReqMedal(int listid, int idx) {
        return panel.getNPCTradeReqMedal(listid, idx);
    }
    public int getPlayBingoNum(){
        return panel.getPlayBingoNum();
    }
    public UserItems.Item[] getMultipleBingoPrize(){
        return panel.getMultipleBingoPrize();
    }

    public int startRankChallenge(){
        return panel.startRankChallenge(true);
    }
    public int updateRankChallenge(){
        return panel.startRankChallenge(false);
    }
    public void endRankChallenge(){
        panel.endRankChallenge();
    }
    public int selectChallengeRank(){
        return panel.selectChallengeRank();
    }
    public void applyRankChallenge(int s){
        panel.applyRankChallenge(s);
        flushResult();
    }

    public void showNPCIntro() {
        panel.showNPCIntro();
    }

    public void showTutorialExit() {
        panel.showTutorialExit();
    }
    public void closeTutorialExit() {
        panel.closeTutorialExit();
    }
    public boolean isTutorialExit() {
        return panel.isTutorialExit();
    }
    public boolean isTutorialSkip() {
        return panel.isTutorialSkip();
    }

    public int getFloor() {
        // Returns -1 outside an arcade stage panel.
        if (panel.con.getStagePanel() instanceof ArcadeStagePanel) {
            ArcadeStagePanel apanel = (ArcadeStagePanel) panel.con.getStagePanel();
            return apanel.dunfloor.getFloor();
        }
        return -1;
    }
    public int getPlayFloorCount() {
        // Counts floors inclusively. Starting at 3 and now on 5 gives 3. A negative start or floor
        // gives 0. Needs a stage, or it throws.
        int s = stage.getStartFloor();
        if (s < 0)
            return 0;
        int f = getFloor();
        if (f < 0)
            return 0;
        return f - s + 1;
    }

    /**「鍛冶屋」*/
    public void startBlacksmithSelect() {
        panel.startBlacksmithSelect();
    }
    public void endBlacksmithSelect() {
        panel.endBlacksmithSelect();
    }
    public int blacksmithEvent() {
        int e = panel.blacksmithEvent();
        // Event 1 only stores the panel's result. Events 2 and 3 also flush it and refresh the
        // panel.
        switch (e) {
            case 1:
                result.blacksmith = panel.getBlacksmithResult();
                break;
            case 2:
            case 3:
                result.blacksmith = panel.getBlacksmithResult();
                flushResult();
                panel.refreshBlacksmith();
                break;
        }
        return e;
    }



    /**「合成機」*/
    public void startMixSelect() {
        panel.startMixSelect();
    }
    public void endMixSelect() {
        panel.endMixSelect();
    }
    public int mixevent() {
        return panel.mixevent();
    }
    public int showMixResult(String c1, String c2, String c3, String c4, String c5, String c6, int mixNum, int ticketNum) {
        return panel.showMixResult(c1, c2, c3, c4, c5, c6, mixNum, ticketNum);
    }

    /**「合成用アイテム錬金」*/
    public void startAlchemy() {
        panel.startAlchemy();
    }
    public void endAlchemy() {
        panel.endAlchemy();
    }
    public int alchemyevent() {
        return panel.alchemyevent();
    }
    public int showAlchemyResult(String c1, String c2) {
        // Repeats c1 as the first label.
        return showAlchemyResult(c1, c1, c2);
    }
    public int showAlchemyResult(String c0, String c1, String c2) {
        return panel.showAlchemyResult(c0, c1, c2);
    }
    public int getAlchemyCost() {
        return GameSetting.getSetting().alchemycost;
    }
    /**
     * Same choice and return values as paymoney's two-label form, but the charge changes only the
     * local total, ud and the display, not result.getmoney.
     */
    public int payAlchemyMoney(String pay, String notpay) {
        int _money = getAlchemyCost();
        int _result = choose(pay, notpay);
        if(_result==0){
            if(money < _money){
                _result = 2;
            }else{
                money -= _money;
                ud.items.addGameMoney(-_money);
                panel.updateMoney(money);
            }
        }
        return _result;
    }

    /**「アクセサリポテンシャル機能」*/
    public int getOpenPotentialCost() {
        return GameSetting.getSetting().mixmachine.getOpenPotentialCost();
    }
    public int getClosePotentialCost() {
        return GameSetting.getSetting().mixmachine.getClosePotentialCost();
    }
    public int getPotentialTicketInfo() {
        int flag = 0;
        // ORs RaldelinUtil.f(i, true) into the mask for each i from 0 to 4 whose item, kind 15
        // with id 86+i, is held.
        for(int i = 0; i<= 4; i++) {
            if( ud.items.hasItems(15, 86+i) > 0 )
                flag |= RaldelinUtil.f(i, true);
        }
        return flag;
    }
    public int getAccsPotentialExp() {
        return panel.getAccsPotentialExp();
    }
    public int getAccsPotentialPow() {
        return panel.getAccsPotentialSkillPow();
    }
    /**
     * Only checks money against the open or close cost. Nothing is deducted.
     */
    private int payAccsPotentialMoney(String pay, String notpay, boolean open) {
        MixMachine mix = GameSetting.getSetting().mixmachine;
        int _result = choose(pay, notpay);
        if(_result == 0){
            int _money = 0;
            if(open) {
                _money = mix.getOpenPotentialCost();
            }else {
                _money = mix.getClosePotentialCost();
            }
            if(money < _money) {
                _result = 2;
            }
        }
        return _result;
    }
    /**
     * Asks for confirmation. It returns 1 unless the answer is "yes", then 2 when none of the
     * ticket is held, else 0. The lookup is not null-checked, so the ticket item must be present
     * in ud.
     */
    public int useTicket(int item_id) {
        GameSetting gs = GameSetting.getSetting();
        String iname = gs.getEventItem(item_id).name;
        UserItems.Item item = ud.items.getItem(15, item_id);
        String s = GameSetting.getSetting().getLocalText( "$mixmachine.label.potential.use_ticket", iname, Short.valueOf(item.num));
        if("yes".equals(AmpedPopupWindow.confiemPopup(s, panel.getKWTManager()))){
            if((int)item.num <= 0) {
                return 2;             // アイテムがない時。
            }
            return 0; // OK
        }else {
            return 1; // CANCEL
        }
    }
    /**
     * Same flow as useTicket(int), but 2 means money is below cost.
     */
    public int useTicket(int item_id, int cost) {
        GameSetting gs = GameSetting.getSetting();
        String iname = gs.getEventItem(item_id).name;
        UserItems.Item item = ud.items.getItem(15, item_id);
        String s = GameSetting.getSetting().getLocalText( "$mixmachine.label.potential.use_ticket_w", iname, Short.valueOf(item.num),
                Integer.valueOf(cost));
        if("yes".equals(AmpedPopupWindow.confiemPopup(s, panel.getKWTManager()))){
            if(money < cost) {
                return 2; // 所持金が足りない時。
            }
            return 0; // OK
        }else {
            return 1; // CANCEL
        }
    }
    public int payOpenPotentialMoney(String pay, String notpay) {
        return payAccsPotentialMoney(pay, notpay, true);
    }
    public int payClosePotentialMoney(String pay, String notpay) {
        return payAccsPotentialMoney(pay, notpay, false);
    }
    public int showOpenPotentialResult(boolean useTicket, String c1, String c2, String c3, String c4, String c5, String c6) {
        return panel.showOpenPotentialResult(useTicket, c1, c2, c3, c4, c5, c6);
    }
    public int showClosePotentialResult(String c1) {
        return panel.showClosePotentialResult(c1);
    }
    public void startPotentialSelect() {
        panel.startPotentialSelect();
    }
    public void endPotentialSelect() {
        panel.endPotentialSelect();
    }
    public int potentialevent() {
        return panel.potentialevent();
    }
    public int showGuildGoodsList() {
        return panel.showGuildGoodsList();
    }
    public int donateGuild(int gm) {
        int result = panel.donateGuild(gm);
        // After the panel's donation, the local total is re-read from the client.
        money = GetAmped2.getAmped2().getUserItems().getGameMoney();
        return result;
    }
    public boolean shopping(int kind, int id){
        return shopping(kind, id, 1);
    }
    /**
     * Opens a purchase popup for a shop item. Counted kinds look up the entry by quantity too. A
     * missing entry or stage panel gives false.
     */
    public boolean shopping(int kind, int id, int num) {
        ShopData.Item si;
        if(UserItems.hasNumber(kind)) {
            si = GameSetting.getSetting().shoplineup.getShopItem(kind, id, num);
        }else {
            si = GameSetting.getSetting().shoplineup.getShopItem(kind, id);
        }
        if(si==null) {
            return false;
        }
        // (まとめて購入するボタンの表示有無)
        Object o = ClientSetting.getSetting().map.get( 30 );
        // Client setting 30 holds a Boolean and defaults to false.
        boolean nocart = (o instanceof Boolean) ? ((Boolean)o).booleanValue() : false;
        
        StagePanel sp = (StagePanel)panel.con.getStagePanel();
        if(sp!=null) {
            ShopData.Item[] i = si.getItems();
            int idx = 0;
            // In a lounge, the popup starts on the first variant already in the cart, else on the
            // first.
            if(sp instanceof LoungeStagePanel) {
                ShoppingData sd = ((LoungeStagePanel)sp).getShopping();
                for(int l=0;l<i.length; l++){
                    if(sd.containsCart(i[l])){
                        idx = l;
                        break;
                    }                    
                }
            }
            ShopItemPopup p = new ShopItemPopup.Builder(i,idx, i[idx].num).nocart(nocart).list(true).build();
            if(p!=null){
                p.setStagePanel(sp);
                KWTManager m = panel.getKWTManager();
                Vector2D v = LookAndFeel.getLAF().getSizeDimension();
                p.setMotion(m.getMousePosition(null,new Vector2D()), new Vector2D( (int)(v.x*0.5f), (int)(v.y*0.5f) ));
                p.show(m);
                // After a purchase, results are flushed and the money display refreshed.
                if(p.isBuyed()) {
                    flushResult();
                    panel.updateMoney(money);
                }
                return p.isBuyed();
            }
        }
        return false;
    }

    public void swapShopBuy() {
        panel.swapFront(panel.shopbuypanel);
    }
    public void showShopBuy() {
        if(panel.con.getStagePanel() instanceof LoungeStagePanel){
            LoungeStagePanel lsp = (LoungeStagePanel)panel.con.getStagePanel();
            lsp.showShopBuy();
        }else if(panel.con.getStagePanel() instanceof EventStagePanel){
            panel.showShopPanel();
        }
    }
    public void showShopBuyTooltip() {
        if(panel.con.getStagePanel() instanceof EventStagePanel){
            panel.showShopBuyTooltip();
        }
    }

    public void showShopPopup(){
        panel.showShopItemPopup();
    }
    public void closeShopPopup(){
        panel.closeShopItemPopup();
    }
    public void closeBuyPopup(){
        panel.closeBuyPopup();
    }
    public boolean isBuyed(){
        return panel.isBuyed();
    }
    public void initTop() {
        if(panel.con.getStagePanel() instanceof EventStagePanel){
            EventStagePanel esp = (EventStagePanel)panel.con.getStagePanel();
            esp.initTopPanel();
        }
    }
    public void setVisibleTop(boolean b) {
        if(panel.con.getStagePanel() instanceof EventStagePanel){
            EventStagePanel esp = (EventStagePanel)panel.con.getStagePanel();
            esp.setVisibleTopPanel(b);
        }        
    }
    public void showGacha(int[][] _info){
        showGacha(_info, -1);
    }
    public void showGacha(int[][] _info, int machineid) {
        if(panel.con.getStagePanel() instanceof LoungeStagePanel){
            LoungeStagePanel lsp = (LoungeStagePanel)panel.con.getStagePanel();
            // Picks one row of _info at index (int)rndf(_info.length). Row elements 0 and 1 go to
            // the dialog. Outside a lounge nothing happens.
            int[] info = _info[(int)rndf(_info.length)];
            lsp.showGachaDialog(info[0], info[1], machineid);
        }
    }
    public void showGachaNavi(int[][] _info, int machineid){
        panel.showGachaNavigate(_info, machineid);
    }
    public void swapGachaNavi() {
        panel.swapFront(panel.gachadialog);
    }
    public int getGachaNaviType() {
        return panel.getGachaNavigationType();
    }
    public void showGachaToolTip() {
        panel.showGachaToolTip();
    }
    public boolean playedGacha(){
        return panel.playedGacha();
    }

    public void showShopNotice(String s, int emo){
        panel.showShopNoticePanel(s, emo, panel.shopbuypanel);
    }
    public void showGachaNotice(String s, int emo){
        panel.showShopNoticePanel(s, emo, panel.gachadialog);
    }
    public void closeShopNotice(){
        panel.closeShopNoticePanel();
    }

    public boolean isObserverEnabled() {
        if(GameSetting.getSetting().observerenabled && !GameSetting.getSetting().observergmonly)
            return true;
        return false;
    }

    /**
     * The code from inputSerialCode, the server's reply from checkSerialCode, read later by
     * getSerialPresent, and the argument of the last server error.
     */
    String serialcode;
    Object[] serialupdates;
    Object errarg;
    public boolean inputSerialCode() {
        // Cleared first so a cancelled dialog reports false.
        serialcode = null;
        SerialInputDialog d = new SerialInputDialog();
        AmpedDialog.showAmpedDialog(d, panel.getKWTManager());
        serialcode = d.serialcode;
        if(serialcode!=null)
            return true;
        return false;
    }
    /**
     * Sends the stored code to the server and applies the reply. It returns 0 on success. Known
     * server error ids are mapped to codes from 0x0b upward; every other failure, a missing code
     * or no client gives 0x0a.
     */
    public int checkSerialCode() {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(serialcode!=null && ga!=null) {
            try {
             serialupdates = (Object[])ga.command("serial", serialcode);
               ga.updateUserData(serialupdates);
               panel.writeFlags();
               return 0;
              }catch(AmpedException ex) {
               ex.printStackTrace();
                 errarg = ex.getArgument();
                 if(ex.getErrorID()==101) {
                     return 0x0b;
                 }
                 if(ex.getErrorID()==102) {
                     return 0x0c;
                 }
                 if(ex.getErrorID()==102) {
                     return 0x0d;
                 }
                 if(ex.getErrorID()==103) {
                     return 0x0e;
                 }
                 if(ex.getErrorID()==98) {
                     return 0x0f;
                 }
                 if(ex.getErrorID()==104) {
                     return 0x10;
                 }
                 return 0x0a;
            }catch(Exception ex) {
                ex.printStackTrace();
                return 0x0a;
            }
        }
        return 0x0a;
    }
    /**
     * Any failure, or no client, gives -1.
     */
    public int getCollaboQuestValue(int questKey)
    {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return -1;
        try {
            return ((Integer)ga.command("get_cquestvalue", new Object[]{new Integer(questKey)})).intValue();
        }catch(Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    /**
     * A questID of -1 falls back to questid.
     */
    public void updateCollaboQuest(int useridhash, int questKey, int questID, int num, int addnum)
    {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return;
        try {
            ga.command("update_cquest", new Object[]{new Integer(useridhash), new Integer(questKey),
                    new Integer(questID == -1 ? questid : questID), new Integer(num), new Integer(addnum)});
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    public void updateCollaboQuest(int questID, int questKey)
    {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return;
        try {
            ga.command("update_cquest", new Object[]{new Integer(-1), new Integer(questKey), new Integer(questID), new Integer(0), new Integer(0)});
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    public int getCollaboQuestKey(int questID)
    {
        return getCollaboQuestKey(questID, false);
    }
    /**
     * Gets the quest's current key from the server. If none exists, or a new one is wanted and the
     * current one is finished, it builds today's key from the year, two-digit month and two-digit
     * day, takes characters 2 to 7 of that and appends them to the quest id. That key is returned
     * unless it equals the current one, which gives -2. After an exception, the server's key, or
     * -1, is returned.
     */
    public int getCollaboQuestKey(int questID, boolean newkey)
    {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga==null)
            return -1;
        questID = (questID == -1 ? questid : questID);
        int questKey = -1;
        try {
            questKey = ((Integer)ga.command("get_cquestkey", new Object[]{new Integer(questID)})).intValue();
            if( questKey == -1 || ( newkey && getCollaboQuestEnd(questID, questKey) == 2 )) {
                String s = "";
                s += ServerTime.getYear();
                // getMonth is taken as zero-based, hence the +1, and single digits are
                // zero-padded.
                s += ((ServerTime.getMonth()+1) < 10) ? "0" : "";
                s += ServerTime.getMonth() + 1;
                s += (ServerTime.getDate() < 10) ? "0" : "";
                s += ServerTime.getDate();
                int _questKey = Integer.parseInt(questID + s.substring(2, 8));
                
                if( _questKey != questKey ) {
                    return _questKey;
                }
                return -2;//期限外
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return questKey;
    }
    public void showSerialError() {
    }
    public void getSerialPresent() {
        // p[0] holds the normal reward and p[1] the serial reward.
        Present[] p = (Present[]) serialupdates[0];
        if(p[1]!=null && p[1].item.length!=0) {
            int idx0=0, idx1=0;
            int len0 = (p[0] != null && p[0].item.length > 0) ? p[0].item.length : 0;
            // The dialog holds at most 9 items, so larger rewards are paged, normal items first.
            // For example, 4 normal and 12 serial items give 16: page one shows 4 plus 5, page two
            // shows 0 plus 7.
            if(len0 + p[1].item.length > 9) {
                for(int i=0;i<len0 + p[1].item.length;i+=9 ) {
                    // 前半が通常報酬
                    UserItems.TerminableItem[] list0 = new UserItems.TerminableItem[(len0-idx0 > 9) ? 9 : len0-idx0];
                    int j=0;
                    for(;j<list0.length && idx0< len0 ;j++,idx0++) {
                        list0[j] = p[0].item[idx0];
                    }
                    // 後半がserial内容報酬。
                    UserItems.TerminableItem[] list1 = null;
                    if(j<9) {
                        list1 = new UserItems.TerminableItem[(p[1].item.length - idx1 > (9-j)) ? 9-j : p[1].item.length - idx1];
                        for(int k=0; k<list1.length && idx1<p[1].item.length; k++, idx1++) {
                            list1[k] = p[1].item[idx1];
                        }
                    }
                    Present pre0 = new Present(), pre1 = new Present();
                    // Money amounts appear only on the first page.
                    if(p[0]!=null)
                        pre0.set((i==0) ? p[0].gm : 0, (i==0) ? p[0].rm : 0, list0);
                    pre1.set((i==0) ? p[1].gm : 0, (i==0) ? p[1].rm : 0, list1);
                    SerialItemGetPanel s = new SerialItemGetPanel();
                    s.setup(new Present[]{pre0,pre1});
                    AmpedDialog.showAmpedDialog(s, panel.getKWTManager());
                }
            }else {
                SerialItemGetPanel s = new SerialItemGetPanel();
                s.setup(p);
                AmpedDialog.showAmpedDialog(s, panel.getKWTManager());
            }
        }else {
            if(p[0]==null)
                return;
            // Only the normal reward: 20 items show as pages of 9, 9 and 2, with money on the
            // first.
            if(p[0].item.length > 9) {
                for(int i=0;i<p[0].item.length;i+=9 ) {
                    UserItems.Item[] lis = getArray(p[0].item, i, i+9);
                    TreasureGetPanel2 t = new TreasureGetPanel2();
                    t.setup((i==0) ? p[0].gm : 0, (i==0) ? p[0].rm : 0, lis);
                    AmpedDialog.showAmpedDialog(t, panel.getKWTManager());
                }
            }else {
                TreasureGetPanel2 t = new TreasureGetPanel2();
                t.setup(p[0].gm, p[0].rm, p[0].item);
                AmpedDialog.showAmpedDialog(t, panel.getKWTManager());
            }
        }
    }

    /**
     * Opens the dialog centred, then reloads ud before returning the dialog's ret.
     */
    public int showHappySet(int id) {
        HappySetDialog hd = new HappySetDialog(id);
        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        hd.p.setPosition(v.x * 0.5f, v.y * 0.5f);
        hd.updateMatrix();
        hd.show(panel.getKWTManager());
        updateUserData();
        return hd.ret;
    }
    public boolean newVerHappySet() {
        // Parameter 2000 holds the version already seen and defaults to 1. A newer shop version
        // reports true.
        Number n = (Number)ud.items.getParam(2000);
        return getVerHappySet() > (n != null ? n.intValue() : 1);
    }

    public int getVerHappySet() {
        return ShopData.HappySet.ver;
    }
    /**
     * Stored in the items parameters and recorded in result.
     */
    public void setVerHappySet(int ver) {
        ud.items.putParam(2000, new Integer(ver));
        result.happysetversion = ver;
    }
    //==========================================================
    // ここにクエスト報酬系メソッド用のメソッド郡を作成する。
    //==========================================================
    public UserItems.Item[] getQuestRewardItem(int[] qid, UserItems.Item[] items){
        if(qid.length!=items.length)
            return null;
        ArrayList itemList = new ArrayList();
        for(int i=0;i<qid.length;i++){
            if(getQuestProgress(qid[i])==100){
                itemList.add(items[i]);
            }
        }
        if(itemList.size()==0)
            return null;
        UserItems.Item[] item = new UserItems.Item[itemList.size()];
        for(int i=0;i<item.length;i++){
            item[i] = new UserItems.Item();
            item[i].set((UserItems.Item)itemList.get(i));
        }
        return item;
    }
    /**
     * Converts to TerminableItems and delegates.
     */
    public UserItems.Item[] getRandItem(int num, UserItems.Item[] items){
        UserItems.TerminableItem[] _items = new UserItems.TerminableItem[items.length];
        for(int i=0;i<_items.length;i++){
            _items[i] = new UserItems.TerminableItem();
            _items[i].set(items[i]);
        }
        return getRandItem(num, _items);
    }
    /**
     * Draws num rewards. The pool keeps counted kinds, money, items not held, and items that can
     * be mailed. Each drawn entry leaves the pool, so entries are not drawn twice. An entry
     * matching a result slot's kind and id is merged into that slot, which leaves the current slot
     * null. A num larger than the pool throws IndexOutOfBoundsException.
     */
    public UserItems.TerminableItem[] getRandItem(int num, UserItems.TerminableItem[] items){
        ArrayList itemList = new ArrayList();
        for(int i=0;i<items.length;i++){
            if( UserItems.hasNumber(items[i].kind) || 
                    items[i].isMoney() ||
                    !hasItem(items[i].kind, items[i].id) ||
                    addItem(items[i])){
                itemList.add(items[i]);
            }
        }
        UserItems.TerminableItem[] item = new UserItems.TerminableItem[num];
        for(int i=0;i<item.length;i++){
            int id = (int)rndf(itemList.size());
            UserItems.TerminableItem item_ = (UserItems.TerminableItem)itemList.get(id);
            
            // 増やす物品かどうかのチェック
            boolean addItem = false;

            for(int j=0;j<item.length;j++){
                if(item[j]!=null && item[j].kind==item_.kind && item[j].id==item_.id){
                    // Merging adds the count for counted kinds, one more unit for money, and the
                    // days for timed items.
                    if(UserItems.hasNumber(item_.kind)){ // 最大個数
                        item[j].num += item_.num;
                    }else if(item_.isMoney()){ // 重複アリ
                        item[j].num++;
                    }else if(item_.usableDays!=0){
                        item[j].usableDays += item_.usableDays;
                    }
                    addItem = true;
                    break;
                }
            }
            if(!addItem){
                item[i] = new UserItems.TerminableItem();
                item[i].set(item_);
                // Money is always counted as one unit per draw.
                if(item[i].isMoney())
                    item[i].num = 1;
                itemList.remove(id);
            }
        }
        return item;
    }

    /**
     * Picks num values without replacement. For example, num 2 from {4,7,9} returns two different
     * entries. A num above the array length throws.
     */
    public int[] getRandNum(int num, int[] nums){
        ArrayList itemList = new ArrayList();
        for(int i=0;i<nums.length;i++){
            itemList.add(Integer.valueOf(nums[i]));
        }
        int[] item = new int[num];
        for(int i=0;i<item.length;i++){
            int id = (int)rndf(itemList.size());
            int n = ((Integer)itemList.get(id)).intValue();
            item[i] = n;
            itemList.remove(id);
        }
        return item;
    }

    public UserItems.Item[] getRandItem(int num, int[] per, UserItems.Item[] items){
        UserItems.TerminableItem[] _items = new UserItems.TerminableItem[items.length];
        for(int i=0;i<_items.length;i++){
            _items[i] = new UserItems.TerminableItem();
            _items[i].set(items[i]);
        }
        return getRandItem(num, per, _items);
    }
    // 重複アリ用
    public UserItems.TerminableItem[] getRandItem(int num, int[] per, UserItems.TerminableItem[] items){
        if(per.length != items.length)
            return null;
        int perSum = 0;
        ArrayList itemList = new ArrayList();
        ArrayList perList = new ArrayList();
        for(int i=0;i<items.length;i++){
            if( UserItems.hasNumber(items[i].kind) || 
                    items[i].isMoney() ||
                    !hasItem(items[i].kind, items[i].id) ||
                    addItem(items[i])){
                itemList.add(items[i]);
                perList.add(Integer.valueOf(per[i]));
                perSum += per[i];
            }
        }
        int id = 0;
        UserItems.TerminableItem[] item = new UserItems.TerminableItem[num];
        for(int i=0;i<item.length;i++){
            int rnd = (int)rndf(perSum) + 1;
            int sum = 0;
            for(int j=0;j<perList.size();j++){
                sum += ((Integer)perList.get(j)).intValue();
                if(sum >= rnd){
                    id = j;
                    break;
                }
            }
                UserItems.TerminableItem item_ = (UserItems.TerminableItem)itemList.get(id);
            
                // 増やす物品かどうかのチェック
            boolean addItem = false;
            
                for(int j=0;j<item.length;j++){
                    if(item[j]!=null && item[j].kind==item_.kind && item[j].id==item_.id){
                        if(UserItems.hasNumber(item_.kind)){ // 最大個数
                            item[j].num += item_.num;
                        }else if(item_.isMoney()){ // 重複アリ
                            item[j].num++;
                        }else if(item_.usableDays!=0){
                            item[j].usableDays += item_.usableDays;
                        }
                        addItem = true;
                        break;
                    }
                }
            
                if(!addItem){
                    item[i] = new UserItems.TerminableItem();
                    item[i].set(item_);
                    if(item[i].isMoney())
                        item[i].num = 1;
                    // Only entries that cannot stack, have no days and are not money leave the
                    // pool once drawn. Their weight comes off the total so later draws stay in
                    // range.
                    if(!item_.isMoney() && !UserItems.hasNumber(item_.kind) && item_.usableDays==0){ // 重複なし
                        int par = ((Integer)perList.get(id)).intValue();
                        perSum -= par;
                        itemList.remove(id);
                        perList.remove(id);
                    }
                }
            
        }
        return item;
    }

    public boolean checkQuestLanguage(int qid){
        GameSetting set = GameSetting.getSetting();
        QuestData qd = set.getQuest(qid);        
        if( qd != null && qd.checkLanguage() ) {
            return true;
        }
        return false;
    }

    /**
     * Resets the shared return flag and loads the quest's talk class. An unknown quest id throws.
     */
    public void initQuestTalk(int qid){
        questid = qid;
        scriptReturn = false;
        questtalk = GameSetting.getSetting().quest[questid ].getTalk();
    }
    public boolean questTalkStart(int qid){
        return questTalk(qid, "start");
    }
    public boolean questTalkEnd(int qid){
        return questTalk(qid, "end");
    }
    public boolean questTalk(int qid, String method){
        // Skipped with false under the same sdoa gate as getScore, or when the quest is not
        // available in this language.
        if(GameSetting.getSetting().sdoa && (GetAmped2.getAmped2()==null || GetAmped2.getAmped2().getPlayTimeRate()!=100))
            return false;
        if(!checkQuestLanguage(qid))
            return false;

        initQuestTalk(qid);
        panel.startTalk(questtalk, method);
        // The answer is whatever the talk method set through setQuestTalkReturn.
        return scriptReturn;
    }
    public void eventTalk(int eid, String method) {
        GameSetting set = GameSetting.getSetting();
        panel.startTalk(set.getEventScene(eid).talk, method);
    }
    public void questionaryTalk(int id, String method) {
        GameSetting set = GameSetting.getSetting();
        panel.startTalk(set.getQuestionaryData().talk, method);
    }

    /**
     * Runs "check_"+method for each quest being challenged and stops at the first that sets the
     * return flag. The language check uses questid before the loop. Each pass changes questid, so
     * it ends on the last quest tried.
     */
    public boolean checkQuestTalk(String method){
        if(method==null)
            return false;
        if(method.length()==0)
            return false;
        if(!checkQuestLanguage(questid))
            return false;
        for(int l=0;l<ud.quest.challenging.size();l++){
            UserQuest.Challenging c = (UserQuest.Challenging)ud.quest.challenging.get(l);
            initQuestTalk(c.quest);
            panel.startTalk(questtalk, "check_"+method);
            if(scriptReturn){
                return true;
            }
        }
        return false;
    }
    public void setQuestTalkReturn(boolean b){
        scriptReturn = b;
    }
    /**
     * Takes the id stored in the quest entry. A null entry leaves questid unchanged.
     */
    public void setQuestID(int id){
        GameSetting set = GameSetting.getSetting();
        if(set.quest[id] != null){
            questid = set.quest[id].getID();
        }
    }
    public boolean isQuestNpcGuide() {
        return GameSetting.getSetting().questnpcguide;
    }
    public boolean isCharamakingScene2() {
        return GameSetting.getSetting().charamakingscene2;
    }

    public void openDungeonShop() {
        panel.openDungeonShop();
    }

    public void openGlobalShop(int venderid) {
        panel.openGlobalShop(venderid);
    }
    public boolean isGlobalShopEnabled() {
        return GameSetting.getSetting().globalshopenabled;
    }

    public boolean isGlobalShopOpened(int venderid) {
        if(stage!=null && stage.isGlobalShopOpened(venderid) )
            return true;
        return false;
    }

    public void endTutorial() {
        // Notified only when ud is loaded and the settings accept the user id.
        if(ud!=null&&GameSetting.getSetting().isIDCUid(ud.userid))
            panel.notifyEndTutorial();
    }

    public boolean isFairyGachaEnabled() {
        return GameSetting.getSetting().fairygachaenabled;
    }

    /**
     * True as soon as any one requirement is held; counted kinds need a count above 0.
     */
    public boolean hasFairyGachaItems(int list) {
        UserItems.Item[] il = GameSetting.getSetting().getFairyGachaList(list).req;
        if(il==null || ud == null){
            return false;
        }
        for(int i=0;i<il.length;i++){
            if(UserItems.hasNumber(il[i].kind)){
                if(ud.items.hasItems(il[i].kind, il[i].id) > 0){
                    return true;
                }
            }else{
                if(ud.items.hasItem(il[i].kind, il[i].id)){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRankupEventEnabled(){
        return GameSetting.getSetting().everyrankupeventenabled;
    }

    public void startItemSelect(UserItems.Item[] items){
        panel.startItemSelect(items);
    }
    /**
     * Takes the first item of each of num consecutive event presents starting at pid. Missing
     * presents leave null slots.
     */
    public void startEventItemSelect(int pid, int num){
        GameSetting set = GameSetting.getSetting();
        UserItems.Item[] items = new UserItems.Item[num];
        for(int l=0;l<num;l++){
            UserItems.Item[] p = set.getEventPresent(eventid, pid+l);
            if(p==null || p.length<=0)
                continue;
            items[l] = p[0];
        }
        startItemSelect(items);
    }
    public void endItemSelect(){
        panel.endItemSelect();
    }

    /**
     * Selection captured by the last getItemSelectEvent, or -1.
     */
    private int itemselected = -1;
    /**
     * Events 1 and 2 capture the panel's selection, and any other event resets it to -1.
     */
    public int getItemSelectEvent(){
        itemselected = -1;
        int e = panel.getItemSelectEvent();
        switch(e){
            case 1:
            case 2:
                itemselected = panel.getItemSelected();
        }
        return e;
    }
    public int getItemSelected(){
        return itemselected;
    }

    public void startMyRoomSelect(int id){
        // Each room set becomes a kind-14 item with the room id. Missing sets leave null slots. An
        // unknown id does nothing.
        MyRoomTutorialData data = GameSetting.getSetting().getMyRoomTutorialData(id);
        if(data!=null){
            UserItems.Item[] items = new UserItems.Item[data.rooms.length];
            for(int l=0;l<data.rooms.length;l++){
                MyRoomTutorialData.MyRoomSet rs =  data.getRoomSet(l);
                if(rs!=null)
                    items[l] = new UserItems.Item((byte)14, rs.roomid);
            }
            panel.startItemSelect(items);
        }
    }
    public void startMyRoomTutorial(){
        panel.startMyRoomTutorial();
    }
    public void changeLocalMyRoom(int d, int i){
        panel.changeLocalMyRoom(d, i);
    }
    public void resetLocalMyRoom(){
        panel.resetLocalMyRoom();
    }
    public void getTutorialMyRoom(int id){
        result.tutorialmyroomidx = id;
    }

    public void enableMenu(boolean top, boolean stage) {
        if(panel.con.getStagePanel() instanceof StagePanel)
            ((StagePanel)panel.con.getStagePanel()).enableMenu(top, stage);
    }

    public void generateEfx(String target, String scm, String method, float x, float y, float w, float h, float s) {
        Component c = getComponent(target);
        // Only drawn when the named component is a Container.
        if(c instanceof Container)
            panel.generateEffect((Container)c, scm, method, new Rect2D(x, y, w, h), s);
    }
    public void setControllable(boolean b) {
        panel.con.getStage().setControllable(b);
    }
    public void enableControll(boolean b) {
        panel.enableControll(b);
    }
    public void setEventExitButton(String exitmethod) {
        if(GameSetting.getSetting().isEventExitEnabled())
            panel.setEventExitButton(this, exitmethod);
    }
    public boolean isNavigationEnabled() {
        return GameSetting.getSetting().navigation;
    }
    public void beginNavigation() {
        panel.beginNavigation();
    }
    public void endNavigation() {
        panel.endNavigation();
    }
    public void setNavigationExitButton(String exitmethod) {
        if(GameSetting.getSetting().isEventExitEnabled())
            panel.setNavigationExitButton(this, exitmethod);
    }

    public boolean isTeamStreetFightEnabled() {
        return GameSetting.getSetting().teamsfenabled;
    }

    public void postActionEvent(String name) {
        postActionEvent(name, "", null);
    }
    public void postActionEvent(String name, String cmd) {
        postActionEvent(name, cmd, null);
    }
    public void postActionEvent(String name, String cmd, int i) {
        postActionEvent(name, cmd, Integer.valueOf(i));
    }
    /**
     * Posts an action event with id 33024 to the named component and blocks until the event queue
     * is empty and nothing is being dispatched, polling every 100 ms. A missing name throws
     * NullPointerException.
     */
    public void postActionEvent(String name, String cmd, Object arg) {
        Component c = getComponent(name);
        if(c==null)
            throw new NullPointerException("Component not found : "+name);
        ActionEvent e = new ActionEvent(33024, 0, cmd);
        e.setArgument(arg);
        e.setSource(c);
        EventQueue q = KWTManager.getEventQueue();
        q.postEvent(e);
        while(q.peekEvent()!=null || q.dispatchRunning())
            try{ Thread.sleep(100);}catch(Exception ex){}
    }

    public void highlight(String name) {
        highlight(name, null);
    }
    public void highlight(String name, String help) {
        highlight(name, help, 3000);
    }
    /**
     * Dims the screen around the named component, optionally with help text, until the mouse wait
     * ends, then hides and removes the mask. An unknown name does nothing.
     */
    public void highlight(String name, String help, int wait) {
        Container root = (Container)panel.getRootContainer();
        Component c = getComponent(name);
        if(c==null)
            return;
        panel.playSound(1022);
        // The mask animates at 4.0 while skipping, otherwise at 1.5.
        float spd = panel.isSkipping() ? 4.0f : 1.5f;
        HighlightMask m = new HighlightMask(spd);
        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        m.setRect(0,0, v.x, v.y);
        m.setTarget(c);
        root.add(m);
        m.performMethodAndWait("show");
        if(RaldelinUtil.isNotEmpty(help) ) {
            Component h = panel.getKWTManager().createHelpComponent(c, help, 10f, 10f);
            m.add(h);
        }
        panel.mousewait(wait);
        m.performMethodAndWait("hide");
        m.disappear();
    }
    public boolean containsComponent(String name) {
        if(getComponent(name)!=null)
            return true;
        return false;
    }
    private Component getComponent(String name) {
        return Container.findNamedComponent(name, (Container)panel.getRootContainer());
    }

    public void popupImageView(String name, String path, int ofsx, int ofsy) {
        ImageViewPopup view = new ImageViewPopup(new ImageFigure(path));
        view.setEntryName(name);
        view.setOffset(ofsx, ofsy);
        view.setModal(false);
        view.show3(panel.getKWTManager());
    }

    public void showAmpedPopup(String name, String kwt, String method, int ofsx, int ofsy) {
        KWTStruct str = LookAndFeel.getLAF().getKWTStruct(kwt);
        AmpedPopupWindow p = new AmpedPopupWindow(str);
        p.setEntryName(name);
        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        // Centre of the screen plus the offsets, quantized. The popup starts and ends there.
        Vector2D pos = new Vector2D(v).scale(0.5f).add(ofsx,ofsy).quantize(1);
        p.setMotion(pos, pos);
        // When a method name is given, it runs through the popup's "show" method.
        if(RaldelinUtil.isNotEmpty(method)) {
            KWTMethod km = p.getMethod("show");
            km.performMethod(method);
        }
        p.setModal(false);
        p.show(panel.getKWTManager());
    }
    
    public void smallInfoPopup(String msg) {
        smallInfoPopup(msg, 1 );
    }
    public void smallInfoPopup(String msg, int layout) {
        AmpedPopupWindow.smallInfoPopup(msg, panel, layout );
    }
    public void smallInfoPopup(String name, String msg, int layout) {
        Component c = getComponent(name);
        // A missing component is passed on as null.
        AmpedPopupWindow.smallInfoPopup(msg, c, layout);
    }
    public void setAllwaysHelp(boolean b) {
        ClientSetting cs = ClientSetting.getSetting();
        // Saved only when the value actually changes. The save runs on its own thread so the
        // script does not wait for file I/O.
        if(cs.disp.help != b) {
          cs.disp.help = b;
            new SaveClientSettingThread(cs).start();
        }
    }
    /**
     * Writes the client settings to bin/cache/clientsetting, creating bin/cache if needed.
     * Failures are only printed.
     */
    class SaveClientSettingThread extends Thread {
        ClientSetting cs;
        SaveClientSettingThread(ClientSetting cs) {
            this.cs = cs;
        }
        public void run() {
            try {
                File current = new File("bin/cache");
                // mkdir makes only the last level, so this needs bin to exist already.
                if(!current.isDirectory())
                   current.mkdir();
                cs.save("bin/cache/clientsetting");
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void showArcadeCharaSelect() {
        panel.showArcadeCharaSelect();
        // Polls once a second through timewait, so skipping shortens the poll.
        while(!panel.isEndArcadeCharaSelect()) {
            timewait(1000);
        }
    }
    
    public void showArcadeResult() {
        panel.showArcadeResult();
        while(!panel.isEndArcadeResult()){
            timewait(1000);
        }
    }
    
    public void startBuyQuest(int type) {
        panel.startBuyQuest(type, ud);
    }
    
    public int buyQuestEvent() {
        return panel.buyQuestEvent();
    }
    
    public int[] getBuyQuestResult() {
        return panel.getBuyQuestResult();
    }
    
    /**
     * Buys the quest in res[0] and res[1] on the server. On success, the two reply parts update
     * the client's data and ud is reloaded. On failure an error dialog is shown and ud stays as it
     * was.
     */
    public void buyQuest(int[] res) {
        GetAmped2 ga = GetAmped2.getAmped2();
        if(ga == null)
            return;
        Object o = null;
        try {
            o = ga.command("buy_quest", new int[]{res[0], res[1]});
            ga.updateUserData(RaldelinUtil.argv(o,0));
            ga.updateUserData(RaldelinUtil.argv(o,1));
            setData(npcid , ga.getUserData());
        }catch(AmpedException ex) {
            AmpedDialog.showErrorDialog(null, ex, panel.getKWTManager());
        }
    }
    
    public void endBuyQuest() {
        panel.endBuyQuest();
    }

    public void startSelectQuest() {
        panel.startSelectQuest();
    }
    public int selectQuestEvent() {
        return panel.selectQuestEvent();
    }
    public void endSelectQuest() {
        panel.endSelectQuest();
    }

    /**
     * Returns 0 for the first buyable quest entry the user holds, 1 for the first held episode
     * entry, and -1 when none match. Other entry types are ignored.
     */
    public int hasBuyQuest() {
        GameSetting set = GameSetting.getSetting();
        for(int i = 0 ; i < set.questbuy.length ; i++){
            QuestBuyData data = set.getQuestBuyData(i);
            if(data != null) {
                switch(data.type) {
                    case 0:
                        if(hasQuest(data.id))
                            return 0;
                        break;
                    case 1:
                        if(hasEpisode(data.id))
                            return 1;
                        break;
                 }
            }
        }
        return -1;
    }

    /**
     * True when some episode kind 1 or 2 has no held buyable quest. Kind 0 is preset and never
     * decides; kinds 3 and up are ignored.
     */
    public boolean getQuestBuyEnabled() {
        boolean[] ret = new boolean[3];
        ret[0] = true;
        GameSetting set = GameSetting.getSetting();
        for(int i = 0; i < set.questbuy.length; i++){
            QuestBuyData q = set.getQuestBuyData(i);
            if( q != null && q.getEpisodeKind() < ret.length) {
                if( ret[q.getEpisodeKind()] == false ) {
                    if(hasQuest(q.id))
                        ret[q.getEpisodeKind()] = true;
                }
            }
        }
        for(int i = 1; i < ret.length; i++) {
            if(ret[i] == false) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasQuestItem(int tableid, int itemnum) {
        // True when itemnum meets the table's required count. An unknown table id throws.
        QuestPresentList qp = GameSetting.getSetting().questpresent[tableid];
        // 必要数が足りている。
        if( itemnum >= (int)qp.req.num )
            return true;
        else
            return false;
    }

    public int getQuestItemNum(int tableid) {
        return (int)GameSetting.getSetting().questpresent[tableid].req.num;
    }


    /**
     * Returns the id of the first entry in the purchase table whose quest is already held, or -1.
     */
    public int hasPurchasableQuest() {
        GameSetting set = GameSetting.getSetting();
        for(int i = 0 ; i < set.questbuy.length ; i++){
            QuestBuyData q = set.getQuestBuyData(i);
            if( q != null && hasQuest(q.id)) {
                return q.id;
            }
        }
        return -1;
    }

    public int getQuestOrderNum(){
        return getQuestOrderNum(-1);
    }
    public int getQuestOrderNum(int qid){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);
        if(qd==null)
            return 0;
        return qd.ordernum;
    }
    public Object getQuestArg(){
        return getQuestArg(-1);
    }
    public Object getQuestArg(int qid){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);
        if(qd==null)
            return null;
        return qd.arg;
    }
    /**
     * The quest's arg must be an Object[], or the cast throws.
     */
    public Object getQuestArg(int qid, int no){
        if(qid==-1)
            qid = questid;
        QuestData qd = GameSetting.getSetting().getQuest(qid);
        if(qd==null)
            return null;
        return ((Object[])qd.arg)[no];
    }
    /**
     * Asks the server for quest present items. The parameters are sent in a fixed order, with slot
     * 5 holding the current value of the time flag. The returned items are added to ud, ud's items
     * are sent back, and ud is reloaded. Any exception, including no client, gives null.
     */
    public UserItems.Item[] getQuestPresentItems(int num, int tableid,
            int flag_choconum, int flag_time, int flag_cacaonum) {
        try {
            GetAmped2 ga = GetAmped2.getAmped2();
            int[] tradeparam = new int[8];
            // itemTable
            tradeparam[0] = tableid;
            // 交換個数
            tradeparam[1] = num;

            // ユーザフラグ（金額）
            tradeparam[2] = flag_choconum;

            // ユーザフラグ（日時）
            tradeparam[3] = flag_time;
            
            // ユーザフラグ（元の値）
            tradeparam[4] = flag_cacaonum;
            tradeparam[5] = getValue(flag_time);

            // ロビーID
            tradeparam[6] = loungeid;
            // npcID
            tradeparam[7] = npcid;
            
            UserItems.Item[] rewardquestitem = (UserItems.Item[])ga.command("get_questpresentitem", tradeparam);
            if(rewardquestitem == null)
                return null;
            
            for(int i=0; i< rewardquestitem.length; i++){
                // addItem
                ud.items.addItem(rewardquestitem[i], false, true);
            }
            // サーバーに送る用
            ga.updateUserData(ud.items);
            // ゲーム内データ更新
            updateUserData();
            
            return rewardquestitem;
        } catch (Exception e) {
            return null;
        }
    }
    
    public UserItems.Item[] getQuestPresentItems(int tableid, int flag_gachanum) {
        try {
            GetAmped2 ga = GetAmped2.getAmped2();
            // Reads the gacha counter from a clone of the client's flags. After the reward, the
            // counter is set to -1 and sent.
            UserTalkFlags tf = ga.getUserData().talkflags.clone();
            int gachanum = tf != null ?  tf.getValue(flag_gachanum) : 0;

            int[] tradeparam = new int[5];
            // itemTable
            tradeparam[0] = tableid;
            // ガチャフラグ(ID)
            tradeparam[1] = flag_gachanum;
            // ガチャフラグ（値)
            tradeparam[2] = gachanum;
            // ロビーID
            tradeparam[3] = loungeid;
            // npcID
            tradeparam[4] = npcid;
            
            UserItems.Item[] rewardquestitem = (UserItems.Item[])ga.command("get_questpresentitem", tradeparam);
            if(rewardquestitem == null)
                return null;
            
            for(int i=0; i< rewardquestitem.length; i++){
                // addItem
                ud.items.addItem(rewardquestitem[i], false, true);
            }
            if(tf != null) {
                tf.setValue(flag_gachanum, -1);
                ga.updateUserData(tf);
            }
            // サーバーに送る用
            ga.updateUserData(ud.items);
            // ゲーム内データ更新
            updateUserData();
            
            return rewardquestitem;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Sends the give-items request, then removes num of the table's required item locally, sends
     * the items and reloads. The server command runs before the local checks, so a null here can
     * follow a successful server call. Any exception gives null.
     */
    public int[] setQuestGiveItems(int tableid, int num,
            int flag_choconum, int flag_time, int flag_cacaonum) {
        try {
            GetAmped2 ga = GetAmped2.getAmped2();
            int[] tradeparam = new int[7];
            // itemTable
            tradeparam[0] = tableid;
            // 交換個数
            tradeparam[1] = num;

            // ユーザフラグ（金額）
            tradeparam[2] = flag_choconum;

            // ユーザフラグ（日時）
            tradeparam[3] = flag_time;
            
            // ユーザフラグ（元の値）
            tradeparam[4] = flag_cacaonum;

            // ロビーID
            tradeparam[5] = loungeid;
            // npcID
            tradeparam[6] = npcid;
            System.out.println("setQuestGiveItems send command.");
            int[] result = (int[])ga.command("set_questgiveitem", tradeparam);
            if(result == null)
                return null;
            if(true) {
                QuestPresentList qp = GameSetting.getSetting().questpresent[tableid];
                UserItems.Item remitem = qp.getReqItem().clone();
                cheatcheck();
                // A negative count logs, closes the game guard and ends the process.
                if(num<0) {
                    System.out.println("removeItem num error kind:"+remitem.kind+", id:"+remitem.id+", num:"+num);
                    GetAmped2.getAmped2().closeGameGuard();
                    System.exit(1);
                }
                if( !hasItem(remitem.kind, remitem.id)){
                    return null;
                }
                remitem.num = (short)num;
                ud.items.removeItem(remitem);

                // サーバーに送る用
                ga.updateUserData(ud.items);
                // ゲーム内データ更新
                updateUserData();
            
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }
    public int getUnitProgress(){
        return getUnitProgress(-1);
    }
    public int getUnitProgress(int id){
        if(id==-1)
            id = questid;
        return GameSetting.getSetting().getUnitProgress(id);
    }

    public int getStateProgress(){
        return getStateProgress(-1);
    }
    /**
     * Maps the quest's current progress to a state through the settings.
     */
    public int getStateProgress(int id){
        if(id==-1)
            id = questid;
        return GameSetting.getSetting().getStateProgress(id, getQuestProgress(id));
    }

    public int showLoungeSelectPanel(){
        // Resets skipping before the blocking selection panel opens.
        panel.resetSkip();
        LoungeSelectPanel lsp = new LoungeSelectPanel();
        Vector2D v = new Vector2D(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
        lsp.setPosition(v.x, v.y);
        lsp.show(panel.getKWTManager());
        return lsp.getResult();
    }

    public boolean isLindaMissionEnabled() {
        return GameSetting.getSetting().lindamissionenabled;
    }
    
    public boolean isNewSpyHuntQuest(){
        return GameSetting.getSetting().new_spyhuntquest;
    }
        
    public boolean isShortNavigationEnabled() {
        return GameSetting.getSetting().shortnavi;
    }
    public boolean isChannelBBSEnabled() {
        return GameSetting.getSetting().chbbsenabled;
    }

    /**
     * Runs only in demo mode or with a negative version. It marks episodes from start to end
     * inclusive as extracted and cleared, then writes the guardian data through the server.
     */
    public boolean clearEpisodeTest(int start, int end, boolean ones) {
        if(!isDemo() && getVersion() >= 0)
            return false;
        for(int i=start; i<=end; i++) {
            ud.guardian.extractEpisode(i);
            ud.guardian.clearEpisode(i, ones);
        }
        GetAmped2 ga = GetAmped2.getAmped2();
        try {
            ga.updateUserData( ga.command("write_mydata", ud.guardian) );
            return true;
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same gate as clearEpisodeTest. It masters quests from start to end inclusive and writes the
     * quest data through the server.
     */
    public boolean addMasterTest(int start, int end) {
        if(!isDemo() && getVersion() >= 0)
            return false;
        for(int i=start; i<=end; i++) {
            ud.quest.addMaster(i);
        }
        GetAmped2 ga = GetAmped2.getAmped2();
        try {
            ga.updateUserData( ga.command("write_mydata", ud.quest) );
            return true;
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public String getBulletinProgress(int no) {
        return GuildBattleSetting.getBulletinProgress(no);
    }
}
