/*
 * Builds one log record for a user action. The constructor stamps the channel, time, user and
 * action. setRecord captures the user's balances and deltas from a UserData, and the chaining
 * setters append short text fragments to items. Each setter returns this, so calls can be chained,
 * and fragments are joined in call order with no separator unless setItemsString is given one.
 * writeExternal and readExternal carry every field in one fixed order.
 */
package ga2.data.net;

import ga2.data.UserData;
import ga2.data.UserItems.Item;
import ga2.data.UserItems.TerminableItem;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

public class UserLog
    implements java.io.Externalizable, Cloneable
{
    
    public int chid;
    /**
     * Creation time in epoch milliseconds, taken from the clock by the four-argument constructor;
     * it stays zero for the no-argument constructor until readExternal fills it.
     */
    public long time;
    public String userid;
    public String action;
    public String subinfo;
    public long score;
    public int gm;      // 請求元のユーザのゲーム内通貨
    public int rm;      // server側有料通貨
    public int freerm;  // server側無料通貨
    public int addscore;
    public int addgm;
    public int addrm;
    public int addfreerm;
    /**
     * Free-form log text grown by the set* methods below; it is null until the first fragment is
     * appended, and later fragments are concatenated onto it.
     */
    public String items;
    public UserLog() { }
    public UserLog(final int ch, final String uid, final String act, final String sub) {
        chid = ch;
        time = System.currentTimeMillis();
        userid = uid;
        action = act;
        subinfo = sub;
        // subinfo is capped at 12 characters; longer input is cut to its first 12, and the full
        // value is printed to stdout along with the other identifying fields.
        if (sub != null && sub.length() > 12) {
            subinfo = sub.substring(0, 12);
            System.out.println("UserLog tooManyLength subinfo:"+sub+", chid:"+ch+", time:"+time+", userid:"+uid+", action:"+action);
        }
    }
    
    /**
     * Copies the user's current score and three balances from ud and stores the deltas asc, agm
     * and arm as given, while addfreerm is worked out by ud.items from arm and oldfrm.
     */
    public UserLog setRecord(final UserData ud, final int asc, final int agm, final int arm, final int oldfrm) {
        score = ud.info.score;
        gm = ud.items.getGameMoney();
        rm = ud.items.getRealMoney();
        freerm = ud.items.getFreeRealMoney();
        
        addscore = asc;
        addgm = agm;
        addrm = arm;
        addfreerm = ud.items.getDiffFreeRealMoney(arm, oldfrm);
        
        return this;
    }

    /**
     * Shallow copy through Object.clone; every field is a primitive or an immutable String, so the
     * copy can be changed without touching the original.
     */
    @Override
    public UserLog clone() {
        try {
            return (UserLog)super.clone();
        } catch(CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; InternalError reports that
            // impossible state.
            throw new InternalError(e.toString());
        }
    }

    //  Itemログ用
    public UserLog setItems(List list, final boolean use) {
        // Each List overload copies the list into an Item array and forwards it; every element
        // must be an Item, or toArray throws ArrayStoreException.
        return setItems((Item[])list.toArray(new Item[list.size()]), 0, list.size(), use, null);
    }

    public UserLog setItems(List list, final boolean use, final UserData data)
    {
        return setItems((Item[])list.toArray(new Item[list.size()]), 0, list.size(), use, data);    
    }
    
    public UserLog setItems(List list, final int s, final int n, final boolean use)
    {
        return setItems((Item[])list.toArray(new Item[list.size()]), s, n, use);            
    }
    
    public UserLog setItems(List list, final int s, final int n, final boolean use, final UserData data)
    {
        return setItems((Item[])list.toArray(new Item[list.size()]), s, n, use, data);            
    }

    public UserLog setItems(final Item[] arr, final boolean use)
    {
        return setItems(arr, 0, arr.length, use);
    }

    public UserLog setItems(final Item[] arr, final boolean use, final UserData data)
    {
        return setItems(arr, 0, arr.length, use, data);
    }

    public UserLog setItems(final Item[] arr, final int s, final int n, final boolean use)
    {
        return setItems(arr, s, n, use, null);
    }
    /**
     * Appends one parenthesised entry per item from index s up to s+n, clamped to the array end; a
     * null arr or an s at or past its length appends nothing. An entry holds kind and id, then the
     * count when present, then for a terminable item its days. For example, use=true on kind 7, id
     * 1234, num 3, while data holds 5 of it, gives -(7,1234,3):5.
     */
    public UserLog setItems(final Item[] arr, final int s, final int n, final boolean use, final UserData data)
    {
        // '-' when use is true and '+' otherwise; the per-item check below can replace it.
        final char prefix = use ? '-' : '+';
        if (arr != null && arr.length > s) {
            final int tooth = Math.min(arr.length, s+n);
            // Capacity guess of 20 characters per entry; it only sizes the buffer.
            final StringBuilder sb = new StringBuilder((tooth-s)*20);
            
            for (int l = s; l < tooth; l++) {
                // Items whose gettype is 19 are marked 'L' instead of the +/- prefix, whatever use
                // says.
                if (arr[l].gettype == 19) {
                    sb.append('L');
                } else {
                    sb.append(prefix);
                }
                
                sb.append('(');
                sb.append(arr[l].kind).append(',').append(arr[l].id);
                // The count is written for items that carry a number and for money items.
                if (arr[l].hasNumber() || arr[l].isMoney()) {
                    sb.append(',').append(arr[l].num);
                }
                if (arr[l] instanceof TerminableItem && ((TerminableItem)arr[l]).isTerminable()) {
                    final int day = ((TerminableItem)arr[l]).usableDays;
                    // A terminable item without its own count gets a placeholder count of 1 before
                    // its days.
                    if (!arr[l].hasNumber()) {
                        sb.append(',').append('1');
                    }
                    sb.append(',').append(day);
                }
                sb.append(')');
                
                // When data is given, each non-money entry gets the holding read from data at call
                // time after a colon: the held count for numbered items (-1 if not held), or 1 or
                // 0 for whether an unnumbered item is held.
                if (data != null && !arr[l].isMoney()) {
                    int snum;
                    if (arr[l].hasNumber()) {
                        final Item uii = data.items.getItem(arr[l].kind, arr[l].id);
                        if (uii != null) {
                            snum = uii.num;
                        } else {
                            snum = -1;
                        }
                    } else {  // NumberがないItemはuse時には消え、buy時は増える
                        if (data.items.hasItem(arr[l].kind, arr[l].id)) {
                            snum = 1;
                        } else {
                            snum = 0;
                        }
                    }
                    sb.append(":"+snum);
                }
            }
            
            if (items == null) {
                items = sb.toString();
            } else {
                items += sb.toString();
            }
        }
        return this;
    }

    /**
     * Appends the host address text straight onto items with no separator; a null sock, or one
     * that is not an InetSocketAddress, leaves items unchanged.
     */
    public UserLog setIP(SocketAddress sock)
    {
        if (sock instanceof InetSocketAddress) {
            final InetSocketAddress ia = (InetSocketAddress) sock;

            final String ip = ia.getAddress().getHostAddress();

            if(this.items == null){
                this.items = (ip);
            }else{
                this.items += ip;
            }

        }
        return this;
    }

    public UserLog setItemsString(final String str)
    {
        return setItemsString(str, "");
    }

    /**
     * Puts sepa only between existing text and str, so the first fragment never gets one; a null
     * str does nothing and a null sepa counts as empty.
     */
    public UserLog setItemsString(final String str, String sepa)
    {
        if (str != null) {
            if (items == null) {
                items = str;
            } else {
                items += (sepa != null ? sepa : "") + str;
            }
        }
        return this;
    }

    /**
     * Client text goes into the same items string, with no separator.
     */
    public UserLog setClient(final String str) {
        return setItemsString(str);
    }

    public UserLog decWeapon(final int wid, final int num) {
        return decWeapon(wid, num, null);
    }

    /**
     * Logs a weapon as a kind-7 item with the given count, using the '-' prefix; a zero id or zero
     * count logs nothing. num is narrowed to short, so it must fit in -32768..32767 to be logged
     * as given.
     */
    public UserLog decWeapon(final int wid, final int num, final UserData data) {
        if (wid != 0 && num != 0) {
            final Item i = new Item((byte) 7, wid);
            i.num = (short)num;
            setItems(new Item[] { i }, 0, 1, true, data);
        }

        return this;
    }

    /**
     * Appends (5,id), then each nonzero tune-up from slots 0 to 2 in brackets. For example, id 40
     * with tune-ups 3, 0 and 7 gives (5,40)[3][7]. A null accessory or id 0 appends nothing.
     */
    public UserLog setAccsSkill(final Item accs) {
        if (accs != null && accs.id != 0) {
            final StringBuilder sb = new StringBuilder(25).append('(').append(5).append(',').append(accs.id).append(')');
            if (accs.getTuneUp(0) != 0) {
                sb.append('[').append(accs.getTuneUp(0)).append(']');
            }
            if (accs.getTuneUp(1) != 0) {
                sb.append('[').append(accs.getTuneUp(1)).append(']');
            }
            if (accs.getTuneUp(2) != 0) {
                sb.append('[').append(accs.getTuneUp(2)).append(']');
            }
            
            if (items == null) {
                items = sb.toString();
            } else {
                items += sb.toString();
            }
        }
        return this;
    }

    /**
     * Uses the same (5,id) head and adds [skill,pow] only when the potential skill is nonzero and
     * its power is positive; otherwise only the head is logged.
     */
    public UserLog setAccsPotentialSkill(final Item accs) {
        if (accs != null && accs.id != 0) {
            final StringBuilder sb = new StringBuilder(25).append('(').append(5).append(',').append(accs.id).append(')');
            if (accs.getPotentialSkill() != 0 && accs.getPotentialSkillPow() > 0) {
                sb.append('[').append(accs.getPotentialSkill()).append(',').append(accs.getPotentialSkillPow()).append(']');
            }
        
            if (items == null) {
                items = sb.toString();
            } else {
                items += sb.toString();
            }
        }
        return this;
    }

    // (kind,id)[skill]{value} の順
    public UserLog setSkillEx(final Item accs, final int skill, final int value) {
        // skill must be positive, and value is always written, even when zero: id 40, skill 2,
        // value 0 gives (5,40)[2]{0}.
        if (accs != null && accs.id != 0 && skill > 0) {
            final StringBuilder sb = new StringBuilder(20).append('(').append(5).append(',').append(accs.id).append(')')
                .append('[').append(skill).append(']')
                .append('{').append(value).append('}');

            if (items == null) {
                items = sb.toString();
            } else {
                items += sb.toString();
            }
        }
        return this;
    }
    
    /**
     * The field order here must match readExternal exactly; freerm and addfreerm come last, after
     * items. chid goes out as one byte, so only values 0 to 255 survive the round trip.
     */
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        out.writeByte(chid);
        out.writeLong(time);
        out.writeObject(userid);
        out.writeObject(action);
        out.writeObject(subinfo);
        out.writeLong(score);
        out.writeInt(gm);
        out.writeInt(rm);
        out.writeInt(addscore);
        out.writeInt(addgm);
        out.writeInt(addrm);
        out.writeObject(items);
        out.writeInt(freerm);
        out.writeInt(addfreerm);
    }
    
    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
        // The mask reads the byte unsigned, giving 0..255.
        chid = in.readByte() & 0xff;
        time = in.readLong();
        userid = (String)in.readObject();
        action = (String)in.readObject();
        subinfo = (String)in.readObject();
        score = in.readLong();
        gm = in.readInt();
        rm = in.readInt();
        addscore = in.readInt();
        addgm = in.readInt();
        addrm = in.readInt();
        items = (String)in.readObject();
        freerm = in.readInt();
        addfreerm = in.readInt();
    }
}
