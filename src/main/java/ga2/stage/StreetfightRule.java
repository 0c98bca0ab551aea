/*
 * Runs the streetfight rule on the stage server. Rule event 0 queues a downed player model for a
 * revival notice and credits NPC defeats to the attacker. Event 13 starts an NPC invasion preset,
 * and event 15 ends the game. Each updateRule frame sends due revival notices, copies player
 * records into per-entry rewards, and spawns the current preset's NPCs one at a time through a
 * phase state machine. getRecords combines each entry's cumulative and current-frame rewards for
 * display.
 */
package ga2.stage;

import ga2.data.StreetNPCData;
import ga2.data.StreetfightData;
import ga2.data.UserItems;
import ga2.setting.GameSetting;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.task.StreetfightTask;

import java.util.ArrayList;
import java.util.HashMap;

public class StreetfightRule extends StageRule {
    public static final int[] rankscores = new int[]{
        400, 320, 260, 220, 180, 140, 100, 60
        };


    int killlimit = 20;

    /**
     * Set by event 15; once true, processRuleEvent ignores every further event.
     */
    public boolean gameset;
    /**
     * Player models waiting for their revival panel notice; updateRule drains this list.
     */
    ArrayList torevibe = new ArrayList();

    /**
     * Both maps are keyed by the attacker's useridhash. The first holds NPC ids in defeat order,
     * the second the items those defeats dropped.
     */
    HashMap busterednpc = new HashMap(); //npcid(0-), 複数
    HashMap busternpcdropitem = new HashMap(); //直接アイテムを管理

    /**
     * Each defeat appends the NPC id, keeping repeats: defeating NPC 3 twice yields [3, 3]. The
     * presents configured for that preset and NPC are appended to the drop list, and both lists
     * are written back so that new lists are stored.
     */
    public void bustered(int uid, int npcid, int presetid) { //バスターされたNPCの種類を記憶しておく
        ArrayList npc = (ArrayList) busterednpc.get(uid);
        ArrayList dropitem = (ArrayList) busternpcdropitem.get(uid);

        if (npc == null) npc = new ArrayList();
        if (dropitem == null) dropitem = new ArrayList();

        npc.add(npcid);
        busterednpc.put(uid, npc);

        StreetfightData sd = ((StreetfightTask) server.getTask()).getData();
        UserItems.TerminableItem[] present = sd.getNPCPresent(presetid, npcid);
        if (present != null) {
            for (int n = 0; n < present.length; n ++) {
                dropitem.add(present[n]);
            }
        }

        busternpcdropitem.put(uid, dropitem);
    }

    public void processRuleEvent(int id, Object src, Object dst) {
        if (gameset) return;

        switch (id) {
        case 0 :
            if (dst instanceof PlayerModel) {
                PlayerModel d = (PlayerModel) dst;
                // The model is queued with a recovertime 3000 ms ahead. Only models with parentid
                // -1 and a non-negative NPC id credit a defeat. The credit goes to the source
                // player, or to the player that owns the item model.
                d.recovertime = d.getTime() + 3000;
                torevibe.add(dst);

                if (d.parentid == -1) {
                    if (src instanceof PlayerModel) {
                        PlayerModel s = (PlayerModel) src;
                        if (d.getNPCID() >= 0) bustered(s.getUserInfo().useridhash, d.getNPCID(), currentpresetNo);

                    } else if (src instanceof ItemModel) {
                        AmpedModel s = stage.getModel(((ItemModel) src).getParentID());
                        if ((s instanceof PlayerModel)) {
                            if (d.getNPCID() >= 0) bustered(((PlayerModel) s).getUserInfo().useridhash, d.getNPCID(), currentpresetNo);

                        }
                    }
                }
            }
            break;

        case 13 :
            // NPCs spawned by the previous invasion are removed and announced before the new
            // preset, taken from src[3], restarts the spawner at phase 0.
            if (setList != null) {
                for (int i = 0; i < setList.size(); i++) {
                    PlayerModel pm = (PlayerModel) setList.get(i);

                    server.getStage().removeModel(pm);

                    server.notifyModelRemoved(pm);
                }
                setList.clear();
            }
            presetNo = ((int[]) src)[3];
            currentpresetNo = presetNo;
            phase = 0;
            System.out.println("NPC_INVASION:" + presetNo);
            break;

        case 15:
            server.gameset();
            gameset = true;
            break;

        }
    }

    /**
     * Preset still to be spawned, or -1 when idle. currentpresetNo keeps the value after spawning
     * finishes, so later defeats look up drops for the right preset.
     */
    int presetNo = -1;
    int currentpresetNo = -1;
    /**
     * 0 loads the preset, 1 spawns one NPC, 2 waits, and 3 finishes. -1 marks a preset that does
     * not exist; no case handles it, so nothing spawns until the next event 13.
     */
    int phase;
    int setTime;
    int setCount;
    int[] npcinfo;
    StreetNPCData.NPCData[] preset;
    ArrayList setList;

    /**
     * Points added to getscore per kill.
     */
    private static final int KILL_POINT = 30;

    public void updateRule() {
        // Models that are no longer dead are removed, and l-- keeps the index on the element that
        // shifted down. Dead models past recovertime get one records panel event, and recovertime
        // is then raised to Integer.MAX_VALUE so it is not sent again.
        for (int l = 0; l < torevibe.size(); l++) {
            PlayerModel p = (PlayerModel) torevibe.get(l);
            if (!p.isDead()) {
                torevibe.remove(l);
                l--;

            } else if (p.getTime() > p.recovertime) {
                if (p.entry != null) {
                    p.entry.sendToClient(StagePanelEvent.create_4(-1, 11, getRecords()));
                }
                p.recovertime = Integer.MAX_VALUE;
            }
        }
        updateRecords();

        if (presetNo >= 0) {
            GameSetting set = GameSetting.getSetting();

            switch(phase) {
                case 0 :
                    StreetfightData sd = ((StreetfightTask) server.getTask()).getData();
                    StreetNPCData snd = set.getStreetNPCData(sd.npcset);
                    // A preset number beyond the configured set count, or missing NPC data, sets
                    // phase -1 instead of indexing out of range.
                    if (snd != null && presetNo < snd.npcset.length) {
                        preset = snd.npcset[presetNo];
                        setCount = 0;
                        phase = 1;
                    } else {
                        System.out.println("用意されていないセットが呼び出されました presetNo:" + presetNo);
                        phase = -1;
                    }
                    break;

                case 1 :
                    if (npcinfo == null) npcinfo = new int[3];
                    if (setList == null) setList = new ArrayList();

                    npcinfo[0] = preset[setCount].id;
                    npcinfo[2] = preset[setCount].HP;
                    // npcinfo and setList are reused across spawns. Every spawned model is kept in
                    // setList so the next event 13 can remove it.
                    setList.add(stage.generateEnemyModel(1, setCount, npcinfo));

                    setTime = stage.lasttime;
                    setCount ++;

                    phase = 2;
                    break;

                case 2 :
                    // The second test runs last and wins. With a three-NPC preset, spawns happen
                    // at setCount 0, 1 and 2, each at least 500 ms of stage time apart (e.g.
                    // lasttime 1000, then after 1500). Once setCount reaches 3, phase goes to 3
                    // regardless of time.
                    if (stage.lasttime > setTime + 500) phase = 1;
                    if (setCount >= preset.length) phase = 3;
                    break;

                case 3 :

                    presetNo = -1;
                    break;

            }

        }
    }

    /**
     * The array has one slot per player entry, and slots for entries whose reward is not a
     * StreetfightReward stay null. Each copy is a shallow clone of sumreward plus the current
     * reward. add replaces the copy's list references, so the lists inside sumreward are not
     * altered. The work is locked on e.reward.
     */
    public StreetfightReward[] getRecords() { //キル数などを集計して送信
        StreetfightReward[] r;

        int num = server.getPlayerEntryNum();
        r = new StreetfightReward[num];

        for (int l = 0; l < num; l++) {
            StageServerPlayerEntry e = server.playerEntryAt(l);
            if (!(e.reward instanceof StreetfightReward)) {
                continue;
            }
            synchronized (e.reward) {
                r[l] = (StreetfightReward) ((StreetfightReward) e.sumreward).clone(); //累計分
                r[l].add((StreetfightReward) e.reward); //クリアされる前のこのフレームの報酬を加算
            }
        }
        return r;
    }

    /**
     * Fields are overwritten, not accumulated. Example: record score 50 with 3 kills gives
     * getscore 50*2 + 3*30 = 190, and atkpt 257 becomes 25 through integer division. The lists are
     * set to this rule's map entries, which are null for a user with no defeats.
     */
    void updateRecords() {
        int num = server.getPlayerEntryNum();
        for (int l = 0; l < num; l++) {
            StageServerPlayerEntry e = server.playerEntryAt(l);
            if (!(e.reward instanceof StreetfightReward)) {
                continue;
            }
            PlayerModel p = e.getPlayerModel();
            StreetfightReward r = (StreetfightReward) e.reward;
            r.killpt = p.rec.killpt;
            r.diept = p.rec.diept;
            r.atkpt = p.rec.atkpt / 10;
            r.dmgpt = p.rec.dmgpt / 10;

            r.getscore = p.rec.score * 2 + r.killpt * KILL_POINT;

            r.bonus = p.rec.bonus * 2;
            r.gamemoney = p.rec.gamemoney; //=累計
            r.wpused = p.rec.wpused;

            if (busterednpc != null) r.busterednpc = (ArrayList) busterednpc.get(p.getUserInfo().useridhash);
            if (busternpcdropitem != null) r.busternpcdropitem = (ArrayList) busternpcdropitem.get(p.getUserInfo().useridhash);

        }
    }

    /**
     * Forgets both defeat lists for this user; the next defeat starts them from empty.
     */
    public void removeBusteredStreetNPC(int uid) {
        busterednpc.remove(uid);
        busternpcdropitem.remove(uid);
    }

    public StreetfightData getStreetfightData() {
        return ((StreetfightTask) server.getTask()).getData();
    }
}
