/*
 * Holds one player's streetfight tallies: a long score, integer counters, and lists of defeated
 * NPC ids and their drop items. add() sums the counters of another reward into this one and takes
 * over its lists. clear() resets counters but keeps identity fields. The class serializes through
 * Externalizable with fixed field widths, and orders instances by score.
 */
package ga2.stage;

import ga2.data.StreetfightData;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;

/**
 * Natural order is ascending score.
 */
public class StreetfightReward implements Externalizable, Comparable, Cloneable {
    public int loungeid;
    public int subroomid;

    public int entryid;

    public long score;
    public int getscore;
    public int bonus;
    public int gamemoney;
    public int killpt;
    public int diept;
    public int atkpt;
    public int dmgpt;
    public int wpused;
    public int straight;

    //以下にはリストを用いておくけど、シリアライズは別の処理(非externalize)
    public ArrayList busterednpc = new ArrayList();
    public ArrayList busternpcdropitem = new ArrayList();

    /**
     * Object.clone copies field references, so the clone shares both lists with this instance. It
     * returns null if cloning throws.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Besides the ids, score and loungeid are kept. Lists are emptied in place, which also empties
     * them in any clone sharing them.
     */
    public void clear() { //エントリIDなどは直さない
        getscore = 0;
        bonus = 0;
        gamemoney = 0;
        killpt = 0;
        diept = 0;
        atkpt = 0;
        dmgpt = 0;
        wpused = 0;
        straight = 0;
        if (busterednpc != null) {
            busterednpc.clear();
        }
        if (busternpcdropitem != null) {
            busternpcdropitem.clear();
        }
    }

    /**
     * Only the eight counters are summed; score and straight are not touched. Lists are replaced
     * by reference rather than merged, and only when the other reward's list is non-null.
     */
    public void add(StreetfightReward reward) { //スコアは加算し、リストは最新のものに反映
        getscore += reward.getscore;
        bonus += reward.bonus;
        gamemoney += reward.gamemoney;
        killpt += reward.killpt;
        diept += reward.diept;
        atkpt += reward.atkpt;
        dmgpt += reward.dmgpt;
        wpused += reward.wpused;
        //こっちだけc-overwriteにする

        if (reward.busterednpc != null) {
            busterednpc = reward.busterednpc;
        }
        if (reward.busternpcdropitem != null) {
            busternpcdropitem = reward.busternpcdropitem;
        }
    }

    /**
     * Field widths: loungeid, subroomid and straight as one byte; gamemoney, atkpt, dmgpt and
     * wpused as a short. Larger values are truncated. For example, a gamemoney of 70000 reads back
     * as 70000 & 0xffff = 4464.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(loungeid);
        out.writeByte(subroomid);
        out.writeInt(entryid);
        StreamTool.writeSignedPackedLong(score, out);
        out.writeInt(getscore);
        out.writeInt(bonus);

        out.writeShort(gamemoney);
        out.writeInt(killpt);
        out.writeInt(diept);
        out.writeShort(atkpt);
        out.writeShort(dmgpt);
        out.writeShort(wpused);
        out.writeByte(straight);

        out.writeObject(busterednpc);
        out.writeObject(busternpcdropitem);

    }
    /**
     * Must read in exactly the order writeExternal writes. gamemoney (0–65535) and straight
     * (0–255) come back unsigned. loungeid, subroomid, atkpt, dmgpt and wpused come back
     * sign-extended, so a loungeid of 200 reads as -56.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        loungeid = in.readByte();
        subroomid = in.readByte();
        entryid = in.readInt();
        score = StreamTool.readSignedPackedLong(in);
        getscore = in.readInt();
        bonus = in.readInt();

        gamemoney = in.readShort() & 0xffff;
        killpt = in.readInt();
        diept = in.readInt();
        atkpt = in.readShort();
        dmgpt = in.readShort();

        wpused = in.readShort();
        straight = in.readByte() & 0xff;

        busterednpc = (ArrayList) in.readObject();
        busternpcdropitem = (ArrayList) in.readObject();
    }

    /**
     * Throws ClassCastException if o is not a StreetfightReward.
     */
    public int compareTo(Object o) {
        long s = ((StreetfightReward) o).score;
        return score < s ? -1 : (score == s ? 0 : 1);
    }

    /**
     * The parameter shadows the getscore field. The result is true only when the lounge setting
     * for loungeid is a StreetfightData and the value reaches its needgetbonus threshold.
     */
    public boolean isGetBonus(int getscore) {
        Object o = GameSetting.getSetting().getLounge(loungeid);
        if (o != null && o instanceof StreetfightData) {
            if (getscore >= ((StreetfightData) o).needgetbonus) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Same as isGetBonus, but tested against needgetmoney.
     */
    public boolean isGetMoney(int getscore) {
        Object o = GameSetting.getSetting().getLounge(loungeid);
        if (o != null && o instanceof StreetfightData) {
            if (getscore >= ((StreetfightData) o).needgetmoney) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
