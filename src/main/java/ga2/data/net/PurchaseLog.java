/*
 * Records one money transaction: the channel, the time, the user, a command code, the item, the
 * quantity, the prices, and the user's balances read from a UserItems instance. Every public
 * constructor funnels into the private one, which captures the time and the balances.
 * Serialization writes the fields in a fixed order that readExternal mirrors.
 */
package ga2.data.net;

import ga2.data.ShopData;
import ga2.data.UserItems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PurchaseLog implements Externalizable
{
    /**
     * Command codes stored in command; they are serialized as a single byte.
     */
    public static final int CMD_BUY = 0;
    public static final int CMD_SELL = 1;
    public static final int CMD_PRESENT = 2;
    public static final int CMD_GACHA = 3;
    public static final int CMD_VIPPOINT = 4;
    public static final int CMD_TUNEUP = 5;
    public static final int CMD_HAPPYSET = 6;
    public static final int CMD_STREETSHOP_BUY = 7;
    public static final int CMD_UPSKINTICKET = 8;
    public static final int CMD_ALCHEMY = 9;
    public static final int CMD_GLOBALSHOP_BUY = 10;
    public static final int CMD_DUNGEONSHOP_BUY = 11;
    public static final int CMD_QUEST_BUY = 12;
    public static final int CMD_NPCTRADE_BUY = 13;

    public int chid;
    public long time;
    public String userid;
    public int command;
    public int itemkind;
    public int itemid;
    public int itempieces;
    public String itemname;
    public int gmprice;
    public int rmprice;
    public int freermprice;
    public int gm;
    public int rm;
    public int freerm;
    public int vipprice;

    public PurchaseLog() {}
    /**
     * Takes the name, kind and id from the ShopData item.
     */
    public PurchaseLog(int ch, String uid, UserItems items, int cmd, ShopData.Item si, int num, int _gmprice, int _rmprice, int _vipprice, int oldfrm) {
        this(ch, uid, items, cmd, si.getName(), si.kind, si.id, num, _gmprice, _rmprice, _vipprice, oldfrm);
    }
    public PurchaseLog(int ch, String uid, UserItems items, int cmd, UserItems.Item ui, int num, int _gmprice, int _rmprice, int _vipprice, int oldfrm) {
        this(ch, uid, items, cmd, ui.getName(), ui.kind, ui.id, num, _gmprice, _rmprice, _vipprice, oldfrm);
    }
    public PurchaseLog(int ch, String uid, UserItems items, int cmd, String name, int kind, int id, int num, int _gmprice, int _rmprice, int oldfrm) {
        // This overload records a vipprice of 0.
        this(ch, uid, items, cmd, name, kind, id, num, _gmprice, _rmprice, 0, oldfrm);
    }
    private PurchaseLog(int ch, String uid, UserItems items, int cmd, String name, int kind, int id, int num, int _gmprice, int _rmprice, int _vipprice, int oldfrm) {
        chid = ch;
        // Milliseconds since the epoch, taken when the record is built.
        time = System.currentTimeMillis();
        userid = uid;
        command = cmd;
        itemkind = kind;
        itemid = id;
        // Names longer than 32 characters are cut to the first 32; null is kept as null.
        if (name != null && name.length() > 32) itemname = name.substring(0, 32);
        else itemname = name;
        gmprice = _gmprice;
        rmprice = _rmprice;
        // Derived by UserItems from the real-money price and the caller's oldfrm value.
        freermprice = items.getDiffFreeRealMoney(_rmprice, oldfrm);
        vipprice = _vipprice;
        // The quantity is recorded only for kinds where UserItems.hasNumber is true; every other
        // kind records 1.
        if (UserItems.hasNumber(kind)) itempieces = num;
        else itempieces = 1;
        // The balances are read from items at construction, so they reflect whatever items holds
        // at that moment.
        gm = items.getGameMoney();
        rm = items.getRealMoney();
        freerm = items.getFreeRealMoney();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // chid, command and itemkind are written as bytes and read back signed, so values above
        // 127 come back negative. vipprice is written before freermprice, and readExternal follows
        // that order.
        out.writeByte(chid);
        out.writeLong(time);
        out.writeObject(userid);
        out.writeByte(command);
        out.writeByte(itemkind);
        out.writeInt(itemid);
        out.writeInt(itempieces);
        out.writeObject(itemname);
        out.writeInt(gmprice);
        out.writeInt(rmprice);
        out.writeInt(gm);
        out.writeInt(rm);
        out.writeInt(vipprice);
        out.writeInt(freermprice);
        out.writeInt(freerm);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        chid = in.readByte();
        time = in.readLong();
        userid = (String)in.readObject();
        command = in.readByte();
        itemkind = in.readByte();
        itemid = in.readInt();
        itempieces = in.readInt();
        itemname = (String)in.readObject();
        gmprice = in.readInt();
        rmprice = in.readInt();
        gm = in.readInt();
        rm = in.readInt();
        vipprice = in.readInt();
        freermprice = in.readInt();
        freerm = in.readInt();
    }
}
