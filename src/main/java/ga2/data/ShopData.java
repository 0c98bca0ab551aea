/*
 * Holds the catalogue of shop items shown in shop menus, with per-item pricing, alternative price
 * options, purchase-state checks and a compact externalized form. ShopData gathers Item entries
 * through addItem or rangeItems, adjusts each one's price with the shop-wide rate, add and minimum
 * settings, and stores it in a growable array; finish then compacts that array, dropping null
 * slots and entries the game setting cannot resolve. An Item may carry PriceData options, which
 * getItem(pid) and getItems expand into single-price Item copies numbered from 1, with the base
 * price at 0. HappySet bundles a price with nested arrays of user items. Price settings must be
 * made before items are added, because the adjustment happens only at insertion.
 */
package ga2.data;

import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * 
 * <p>
 * <h1>Description:</h1>
 * shopmenu clrshopに表示させるｱｲﾃﾑﾃﾞｰﾀ｡
 * </p>
 */
public class ShopData implements ShopConstants, Externalizable, Cloneable
{
    /**
     * Bundle offer: a price, a one-per-person flag, an optional code and a jagged array of user
     * items, with a deep clone and a field-by-field equals.
     */
    public static class HappySet implements Externalizable, Cloneable
    {
        /**
         * Static, so every HappySet shares one value; each readExternal call overwrites it with
         * the short read from the stream.
         */
        public static int ver;
        public int price;
        public boolean oneperperson;
        public UserItems.Item[][] bag;
        public String wpgcode;

        /**
         * Factory for a fresh empty user item; it does not touch the bag.
         */
        public UserItems.Item item(){return new UserItems.Item();}

        public HappySet clone()
        {
            try
            {
                // Object.clone copies price, flag and code; the bag is then rebuilt below so the
                // copy shares no arrays or items with this set.
                HappySet o = (HappySet) super.clone();
                if (bag != null)
                {
                    o.bag = new UserItems.Item[bag.length][];
                    for (int i = 0; i < bag.length; i++)
                    {
                        UserItems.Item[] b = bag[i];
                        // Null rows stay null in the copy; every element of a non-null row is
                        // cloned, and an exception there is caught below, making the whole clone
                        // return null.
                        if (b != null)
                        {
                            o.bag[i] = new UserItems.Item[b.length];
                            for (int j = 0; j < b.length; j++)
                                o.bag[i][j] = b[j].clone();
                        }
                    }
                }
                return o;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof HappySet))
                return false;
            HappySet hs = (HappySet) o;
            if (hs.price != price)
                return false;
            if (hs.oneperperson != oneperperson)
                return false;
            if (!RaldelinUtil.equals(hs.wpgcode, wpgcode))
                return false;
            // Two null bags are equal; a null bag never equals a non-null one.
            if (hs.bag == null)
            {
                if (bag == null)
                    return true;
                return false;
            }
            if (bag == null)
                return false;
            if (hs.bag.length != bag.length)
                return false;
            // Rows are compared one by one through the utility equals helper, after the row counts
            // have matched.
            for (int i = 0; i < hs.bag.length; i++)
                if (!RaldelinUtil.equals(hs.bag[i], bag[i]))
                    return false;
            return true;
        }

        public void writeExternal(ObjectOutput out) throws IOException
        {
            // The field order here must match readExternal exactly: price, flag, bag, version
            // short, code.
            out.writeInt(price);
            out.writeBoolean(oneperperson);
            out.writeObject(bag);
            out.writeShort(ver);
            out.writeObject(wpgcode);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            price = in.readInt();
            oneperperson = in.readBoolean();
            bag = (UserItems.Item[][]) in.readObject();
            ver = in.readShort();
            wpgcode = (String) in.readObject();
        }
    }

    /**
     * 
     * <p>
     * <h1>Description:</h1>
     * ｼｮｯﾌﾟの商品
     * </p>
     */
    public static class Item implements Externalizable, Cloneable
    {
        /**
         * Grouping key used by getItemFromCategory to pick the nth entry of a category.
         */
        public byte category;
        public byte kind;
        /**
         * Written as a short, so ids above 32767 come back negative after a round trip.
         */
        public int id;
        /**
         * Quantity of the offer; it is serialized only when UserItems.hasNumber(kind) holds,
         * otherwise it reads back as 0, and getPrice(n) scales by n/num.
         */
        public short num;
        public int gmprice; // GM購入ゴールド
        public int rmprice; // rm購入ｺｲﾝ
        public int vipprice; // vip購入でのゴールド
        public int sellprice; // GM売却ゴールド
        /**
         * Serialized as one byte, so only the low 8 bits survive, and readByte sign-extends values
         * 128 to 255 into negatives; the three rank fields follow the same byte rule.
         */
        public int flag;
        public int reqrank;
        public int showrank;
        public int presentrank;
        public String preview;
        /**
         * A positive value makes the item terminable; it is serialized only for kinds accepted by
         * isAddPriceItem.
         */
        public int usableDays;
        /**
         * Alternative price options; getPriceNum and getItems stop at the first null entry.
         */
        public PriceData[] pricedata;
        public String wpgcode;

        public boolean equals(Object o)
        {
            if (equals_(o))
                return true;
            return false;
        }

        /**
         * Compares the scalar fields first and then preview and the pricedata array through the
         * utility equals helper.
         */
        public boolean equals_(Object o)
        {
            if (!(o instanceof Item))
                return false;
            Item i = (Item) o;
            if (i.category != category)
                return false;
            if (i.kind != kind)
                return false;
            if (i.id != id)
                return false;
            if (i.num != num)
                return false;
            if (i.gmprice != gmprice)
                return false;
            if (i.rmprice != rmprice)
                return false;
            if (i.vipprice != vipprice)
                return false;
            if (i.sellprice != sellprice)
                return false;
            if (i.flag != flag)
                return false;
            if (i.reqrank != reqrank)
                return false;
            if (i.showrank != showrank)
                return false;
            if (i.presentrank != presentrank)
                return false;
            if (i.usableDays != usableDays)
                return false;
            if (!RaldelinUtil.equals(i.preview, preview))
                return false;
            if (!RaldelinUtil.equals(i.pricedata, pricedata))
                return false;
            return true;
        }

        public Item clone()
        {
            try
            {
                // The shallow copy shares strings; pricedata gets a new array with each non-null
                // option cloned, so changing an option price on the copy leaves this item alone.
                Item o = (Item) super.clone();
                if (pricedata != null)
                {
                    o.pricedata = new PriceData[pricedata.length];
                    for (int i = 0; i < pricedata.length; i++)
                        if (pricedata[i] != null)
                            o.pricedata[i] = (PriceData) pricedata[i].clone();
                }
                return o;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        public PriceData price(){return new PriceData();}
        /**
         * Kinds not accepted by isAddPriceItem ignore the call; others get the option appended
         * through the utility addArray helper, which yields a new array.
         */
        public void addPrice(PriceData prc)
        {
            if(!isAddPriceItem())
                return;
            this.pricedata = (PriceData[]) RaldelinUtil.addArray(pricedata, prc);
        }

        public int getPriceNum()
        {
            // Starts at 1 for the base price, then counts leading non-null options; pricedata {a,
            // b, null, c} gives 3, because the loop stops at the null.
            int c = 1;
            if (pricedata != null)
            {
                for (int l = 0; l < pricedata.length && pricedata[l] != null; l++, c++);
            }
            return c;
        }

        /**
         * pid 0 returns this object itself, not a copy; pid 1..length returns a clone carrying
         * that option's days, prices and code; a null option or an out-of-range pid returns null.
         */
        public Item getItem(int pid)
        {
            Item ret = null;
            if (pid == 0)
                ret = this;
            else if (pricedata != null && pid > 0 && pid <= pricedata.length)
            {
                PriceData p = pricedata[pid - 1];
                if (p != null)
                {
                    ret = clone();
                    ret.usableDays = p.usableDays;
                    ret.gmprice = p.gmprice;
                    ret.rmprice = p.rmprice;
                    ret.vipprice = p.vipprice;
                    // Cleared so that the derived copy is a single-price item and its own
                    // getPriceNum returns 1; num, sellprice and the ranks still come from the
                    // base.
                    ret.pricedata = null;
                    ret.wpgcode=p.wpgcode;
                };
            }
            return ret;
        }

        public Item[] getItems()
        {
            // Because getPriceNum counts only leading non-null options, every slot here gets a
            // non-null item, and slot 0 is this object itself.
            Item[] ret = new Item[getPriceNum()];
            for (int l = 0; l < ret.length; l++)
                ret[l] = getItem(l);
            return ret;
        }

        public boolean isTerminable()
        {
            if (usableDays > 0)
                return true;
            return false;
        }

        public boolean isPrivately()
        {
            // Delegates entirely to the game setting, keyed by kind and id.
            return GameSetting.getSetting().isPrivately(kind, id);
        }

        /**
         * True only for kinds 0, 5 and 25; this decides both whether addPrice accepts options and
         * whether usableDays and pricedata are serialized.
         */
        public boolean isAddPriceItem()
        {
            if(kind != 5
            && kind != 25
            && kind != 0)
                return false;
            return true;
        }
        public boolean isConcurrentItem()
        {
            // True only for kinds 0 and 5.
            if(kind != 5
            && kind != 0)
                return false;
            return true;
        }

        public String getName()
        {
            // Terminable items get a localized usable-days suffix appended to the base name.
            String name = GameSetting.getSetting().getAmpedItem(kind, id).getName();
            if (isTerminable())
                name += GameSetting.getSetting().getLocalText("$useritem.usabledays", Integer.valueOf(usableDays));
            return name;
        }

        public int getID()
        {
            return getID(false);
        }

        public int getID(boolean present)
        {
            return getID(present,false);
        }
        public int getID(boolean present,boolean navi)
        {
            // Chooses the index table: neither flag uses shop, present alone uses presentshop, and
            // navi uses shoptutorial whatever present is.
            if(!present && !navi)
                return FluidSetting.getSetting().shop.getIndex(kind, id, num);
            else if(!navi)
                return FluidSetting.getSetting().presentshop.getIndex(kind, id, num);
            else
                return FluidSetting.getSetting().shoptutorial.getIndex(kind, id, num);
        }

        public int getMoneyType()
        {
            // Gold takes precedence: 0 when gmprice is positive, else 1 when rmprice is positive,
            // else 2, even if vipprice is also 0; PriceData checks rmprice first instead.
            if (gmprice > 0)
                return 0;
            else if (rmprice > 0)
                return 1;
            else
                return 2;
        }

        /**
         * メニューに表示するための値のみを返します。 基本的には購入に成功する値かALL-0である事を想定しています。
         */
        public int getPrice()
        {
            if (gmprice > 0)
                return gmprice;
            else if (rmprice > 0)
                return rmprice;
            else
                return vipprice;
        }

        public int getPriceGM()
        {
            return gmprice;
        }

        public int getPriceRM()
        {
            return rmprice;
        }

        public int getPrice(int n)
        {
            // The per-unit price is p/num scaled by n with integer division, so price 100 for num
            // 3 and n 2 gives 200/3 = 66; with num 0 the full price is returned whatever n is.
            int p = getPrice();
            // n 0 with num 1 keeps the full price; with any other positive num, n 0 scales to 0.
            if (n == 0 && num == 1)
                return p;
            if (num > 0)
                p = (p * n) / num;
            return p;
        }

        public int getPrice(int n, float couponrate)
        {
            // Same scaling as getPrice(n), then the coupon rate is applied and the result is
            // floored at 1; price 100, num 1, n 1 at rate 0.85 gives 85, while a scaled 0 still
            // yields 1.
            int p = getPrice();
            if (n == 0 && num == 1)
                return Math.max(1, (int) (p * couponrate));
            if (num > 0)
                p = (p * n) / num;
            return Math.max(1, (int) (p * couponrate));
        }

        public int getSellPrice(int n)
        {
            // With num 0 the whole sell price is returned and n is ignored.
            if (num == 0)
                return getSellPrice();
            // The per-unit sell price is floored at 1 before multiplying, so sell price 10 for num
            // 20 gives 1 per unit rather than 0, and n 5 yields 5.
            return Math.max(1, getSellPrice() / num) * n;
        }

        public int getSellPrice()
        {
            // When a gold price exists, the sell price is capped at it; sellprice 500 with gmprice
            // 300 returns 300.
            if (gmprice > 0 && sellprice > gmprice)
                return gmprice;
            return sellprice;
        }

        /**
         * Returns true when the funds are insufficient, that is when the price exceeds the
         * matching balance, and false when the buyer can afford it; the currency follows the same
         * precedence as getMoneyType.
         */
        public boolean priceCheck(int n, int gold, int Coin, int vipgp)
        {
            // Offers with num 0, or kinds without a quantity, compare the whole stored price;
            // numbered offers compare the price scaled by getPrice(n).
            if (num == 0 || !UserItems.hasNumber(kind))
            {
                if (gmprice > 0)
                {
                    if (gmprice > gold)
                        return true;
                    return false;
                }
                else if (rmprice > 0)
                {
                    if (rmprice > Coin)
                        return true;
                    return false;
                }
                else
                {
                    if (vipprice > vipgp)
                        return true;
                    return false;
                }
            }
            else
            {
                int price = getPrice(n);
                if (gmprice > 0)
                {
                    if (price > gold)
                        return true;
                    return false;
                }
                else if (rmprice > 0)
                {
                    if (price > Coin)
                        return true;
                    return false;
                }
                else
                {
                    if (price > vipgp)
                        return true;
                    return false;
                }
            }
        }

        public int getMedalGMPrice(int viplevel)
        {
            // Takes 10% off per VIP level and truncates the product, so level 3 on 1000 gives
            // about 700; level 10 or higher makes the result 0 or negative.
            return (int) (gmprice * (1 - (viplevel * 0.1f)));
        }

        /**
         * @param dest
         *            購入先のユーザーアイテム
         * @param rank
         *            指定ﾗﾝｸ
         * @param shopping
         *            shoppingData
         * @param checkcart
         *            ショッピングカートにあるか判定する必要があるとき
         * @return
         *  0は購入可能、1は購入不可、2はユーザーアイテムなし
         * 3はショッピングカートに存在、4は試着中、5はランク不足
         * 7はスロットがいっぱいで購入不可能 8は同じものを持っているため購入不可 9はカートに追加不可
         */
        public int getState(final UserItems dest, final int rank, final ShoppingData shopping
        ,boolean checkcart)
        {
            // A missing user item set returns 2 before any other check.
            if (dest == null)
                return 2;
            // For kind 10 the check depends on the ETC item's func code; func values not listed
            // fall through to the rank and cart checks.
            if(kind==10){
            	ETCItem ei=GameSetting.getSetting().getETCItem(id);
            	switch(ei.func){
	            	case 3:
	                case 4:
            		case 16:
	                    // Returns 7 once the kind-9 count has reached the user's skin stock.
	                    if( dest.getKindNum(9) >= dest.getSkinStock())
                            return 7;
						break;	
            		case 7:{
            			// Parameter 1 is read as an int array holding a date code at index 0 and a
            			// count at index 1; if that date falls in the current year and month and
            			// the count has reached arg index 1 of the ETC item, purchase is refused
            			// with 1.
            			int[]p=(int[]) dest.getParam(1);
            			if(p!=null){
            				if(ServerTime.getYearOfDateSince2000(p[0])==ServerTime.getYear() && ServerTime.getMonthOfDateSince2000(p[0])==ServerTime.getMonth() 
            						&&p[1]>=RaldelinUtil.argi(ei.arg,1)){
            					return 1;
            				}
            			}
            		}break;
            		case 8:
	            		if(dest.isSkinStockLimit())
	            			return 1;
            			break;
            		case 14:{
            			int tid=RaldelinUtil.argi(ei.arg,0);
            			EventItem.RotenTicketData rtd=(EventItem.RotenTicketData)GameSetting.getSetting().getEventItem(tid).arg;
        				// An indefinite ticket is refused with 1 when the user already holds event
        				// item kind 15 with that id.
        				if(rtd.indefinite){
        					if(dest.hasItem(15,tid))
        						return 1;
        				}else{
        					long remaining=dest.getRotenTicketRemain(tid,ServerTime.getTime());
        					// A timed ticket is refused with 7 when its remaining time already
        					// exceeds (50 - arg1) days; arg1 = 20 gives 30 days = 2,592,000,000
        					// ms, which is past the int range, hence the long literal.
        					if(remaining>(50-RaldelinUtil.argi(ei.arg,1))*24*60*60*1000L){
        						return 7;
        					}
        				}    
            		}break;
            		case 19:
            			if(dest.isPracticeNpcLimit())
	            			return 1;
	        			break;
            		case 21:
            			if(dest.isEquipSlotLimit())
            				return 1;
            			break;
            	}
            }
            else if (kind == 9) // 着せかえだけｼﾘｱﾙ好き
            {
                // Already owning the same kind-9 id returns 8 before any capacity check.
                UserItems.Item uii =  dest.getItem(kind, id);
                if(uii != null)
                    return 8;
                // With a cart check, 7 means the item is not in the cart and cannot be added to
                // it; without one, the kind-9 count is compared against the skin stock directly.
                if(checkcart && shopping != null)
                {
                    if(! shopping.containsCart(this, false) && ! shopping.enableAddToCart(this, num, dest))
                        return 7;
                }
                else if (dest.getKindNum(9) >= dest.getSkinStock())
                    return 7;
            }else if(kind==21){
            	if(checkcart && shopping != null)
                {
                    if(! shopping.containsCart(this, false) && ! shopping.enableAddToCart(this, num, dest))
                        return 7;
                }
            	// The first pack member the user cannot get decides the result: 7 for numbered
            	// kinds, 8 otherwise.
            	ShopItemPackData ip =FluidSetting.getSetting().getItemPack(id);
                for(int l=0;l<ip.itemlist.length;l++){
                	Item i=ip.itemlist[l];
                	if(!dest.isGetable(i.kind, i.id, i.num)){
                		return UserItems.hasNumber(i.kind)?7:8;                		                		
                	}
                }
            }else if(kind==26){
            	ShopAutoSetItemPackData aip=FluidSetting.getSetting().getAutoSetItemPack(id);
            	int overnum,purchased;
            	overnum=purchased=0;
            	// Ungettable members are tallied as over quantity when numbered and as already
            	// owned otherwise.
            	for(int l=0;l<aip.itemlist.length;l++){
                	Item i=aip.itemlist[l];
                	if(!dest.isGetable(i.kind, i.id, i.num)){
                		if(UserItems.hasNumber(i.kind)){
                			overnum++;
                		}else{
                			purchased++;
                		}
                	}
                }            	
            	// Refused when fewer gettable members remain than the pack's selectnum; 5 members
            	// with selectnum 3, one over and two owned leave 2 < 3 and return 8, since ties
            	// and owned majorities give 8.
            	if(aip.selectnum>(aip.itemlist.length-(overnum+purchased))){
            		return overnum>purchased?7:8;
            	}
            }else if(kind == 25)
            {
                NPCItem npc = GameSetting.getSetting().getNPCItem(id);
                // 最大延長日数範囲外の場合は購入不可
                UserPracticeData upd = (UserPracticeData)dest.params.get(12);
                if(upd != null && upd.npcusabletime != null)
                {
                    // A usable time of -1 returns 1 with no extension arithmetic.
                    if(upd.getNpcUsableTime(npc.npcid) == -1) // 常時
                        return 1;
                    PracticeData pd = GameSetting.getSetting().getPractice();
                    // Server time is converted to seconds before it is compared with the stored
                    // usable time and the extension limits.
                    long nowtime = ServerTime.getTime() / 1000;
                    long addtime = pd.getNpcExtendTime(usableDays);
                    long maxtime = pd.getNpcExtendMaxTime();
                    int idx = upd.getNpcidIndex(npc.npcid);
                    Object o = upd.npcusabletime.get(idx);
                    if (o != null)
                    {
                        long npcusabletime = (Long) o;
                        if (pd.overNpcExtendMaxTime(idx, addtime, nowtime, maxtime, npcusabletime))
                            return 7;
                    }
                }
            }
            else
            {
                // All other kinds use the generic gettable check: 7 for numbered kinds, 8
                // otherwise.
                if (!dest.isGetable(kind, id, num))
                {
                    if(UserItems.hasNumber(kind))
                        return 7;
                    else
                        return 8;
                }
            }
            // The rank check runs after the kind checks, so a kind refusal is reported ahead of a
            // rank shortage.
            if(reqrank > rank)
                return 5;
            if (shopping != null)
            {
                // The cart capacity refusal (9) comes first, then trying on (4) takes precedence
                // over being in the cart (3).
                if(! shopping.containsCart(this, false)
                    && ! shopping.enableAddToCart(this, num, dest))
                    return 9;
                if (shopping.isTrying(this))
                    return 4;
                else if (shopping.containsCart(this))
                    return 3;
            }
            return 0;
        }

        public void writeExternal(ObjectOutput out) throws IOException
        {
            // Compact format: the fields present depend on kind, so kind must be written before
            // them and readExternal must keep the same order.
            out.writeByte(category);
            out.writeByte(kind);
            out.writeShort(id);
            // num is present only for numbered kinds; prices are written as packed ints.
            if(UserItems.hasNumber(kind))
                out.writeShort(num);
            StreamTool.writePackedInt(gmprice, out);
            StreamTool.writePackedInt(rmprice, out);
            StreamTool.writePackedInt(vipprice, out);
            StreamTool.writePackedInt(sellprice, out);
            // Ranks and flag are written as single bytes; values outside the byte range are
            // truncated.
            out.writeByte(reqrank);
            out.writeByte(showrank);
            out.writeByte(presentrank);
            out.writeByte(flag);
            out.writeObject(preview);
            // usableDays and pricedata exist in the stream only for add-price kinds.
            if(isAddPriceItem()){
	            StreamTool.writePackedInt(usableDays, out);
	            out.writeObject(pricedata);
            }
            out.writeObject(wpgcode);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            category = in.readByte();
            // kind has to be read before num and pricedata, because it decides whether those
            // fields are present in the stream.
            kind = in.readByte();
            id = in.readShort();
            if(UserItems.hasNumber(kind))
                num = in.readShort();
            gmprice = StreamTool.readPackedInt(in);
            rmprice = StreamTool.readPackedInt(in);
            vipprice = StreamTool.readPackedInt(in);
            sellprice = StreamTool.readPackedInt(in);
            reqrank = in.readByte();
            showrank = in.readByte();
            presentrank = in.readByte();
            flag = in.readByte();
            preview = (String) in.readObject();
            if(this.isAddPriceItem()){
	            usableDays = StreamTool.readPackedInt(in);
	            pricedata = (PriceData[]) in.readObject();
            }
            wpgcode = (String) in.readObject();
        }
    }

    /**
     * Default minimum prices used when no minimum is given to the setters.
     */
    static int MINPRICE_RM = 1;
    static int MINPRICE_GM = 1;
    /**
     * Template whose clone is handed out by item(); null means item() builds a blank Item.
     */
    private Item preset;

    /**
     * Grows in blocks of 20 through ensureCapacity; slots from nextidx onward are null until
     * finish trims them.
     */
    public Item item[] = new Item[0];
    /**
     * Next free slot in item; addItem and rangeItems advance it.
     */
    public int nextidx;
    private float rmrate = 1;
    private float gmrate = 1;
    private int rmadd = 0;
    private int gmadd = 0;
    private int rmmin = MINPRICE_RM;
    private int gmmin = MINPRICE_GM;
    /**
     * Bundle offers; serialized and compared alongside item, and unaffected by price adjustment.
     */
    public HappySet[] happyset;

    public ShopData()
    {
        resetPriceRate();
    }

    public void preset(Item i)
    {
        preset = i;
    }

    public void resetPriceRate()
    {
        // Restores the identity adjustment: rate 1, add 0 and the default minimum for both
        // currencies.
        gmrate = 1;
        rmrate = 1;
        rmadd = 0;
        gmadd = 0;
        rmmin = MINPRICE_RM;
        gmmin = MINPRICE_GM;
    }

    public void setPriceRateRM(float rate)
    {
        setPriceRateRM(rate, 0);
    }

    public void setPriceRateRM(float rate, int add)
    {
        setPriceRateRM(rate, add, MINPRICE_RM);
    }

    public void setPriceRateRM(float rate, int add, int min)
    {
        // Affects only items added later; prices already stored keep their adjusted values.
        rmrate = rate;
        rmadd = add;
        rmmin = min;
    }

    public void setPriceRateGM(float rate)
    {
        setPriceRateGM(rate, 0);
    }

    public void setPriceRateGM(float rate, int add)
    {
        setPriceRateGM(rate, add, MINPRICE_GM);
    }

    public void setPriceRateGM(float rate, int add, int min)
    {
        // Like the coin setter, this changes the gold adjustment only for items added afterwards.
        gmrate = rate;
        gmadd = add;
        gmmin = min;
    }

    public Item cleanitem()
    {
        return new Item();
    }

    public Item item()
    {
        // Each call returns an independent copy, so editing one item never changes the template.
        final Item i = preset == null?new Item():preset.clone();
        return i;
    }

    public Item getItem(int i)
    {
        // Out-of-range indexes, negatives included, return null instead of throwing.
        return i >= 0 && i < item.length?item[i]:null;
    }

    public Item getItem(int kind, int id)
    {
        // Returns the first entry matching kind and id; num is not considered.
        for (int l = 0; l < item.length; l++)
            if (item[l] != null && item[l].kind == kind && item[l].id == id)
                return item[l];
        return null;
    }

    public Item getItem(int kind, int id, int num)
    {
        for (int l = 0; l < item.length; l++)
            if (item[l] != null && item[l].kind == kind && item[l].id == id
                && item[l].num == num)
                return item[l];
        return null;
    }

    public Item getItem(int kind, int id, String wpgcode)
    {
        // For each entry the base item is tried first, then its price options from 1 upward; a
        // matched option is a fresh copy, so editing it leaves the stored entry unchanged.
        for (int l = 0; l < item.length; l++){
            if (item[l] != null) {
            	if(item[l].kind == kind && item[l].id == id 
                  		&&RaldelinUtil.equals(item[l].wpgcode, wpgcode)){
            		return item[l];
            	}else if(item[l].pricedata != null){
            		for(int m =1;m <= item[l].pricedata.length;m++){
            			Item pi = item[l].getItem(m);
            			if(pi != null && pi.kind == kind && pi.id == id
                      		&&RaldelinUtil.equals(pi.wpgcode, wpgcode))
                  		{
                      		return pi;
            			}
                	}
            	}
        	}
        }
        return null;
    }

    public Item getItemFromCategory(int category, int n)
    {
        // n is zero-based and counts only entries of that category, in array order.
        int no = 0;
        for (int i = 0; i < item.length; i++)
            if (item[i] != null && item[i].category == category)
            {
                if (no == n)
                    return item[i];
                no++;
            }
        return null;
    }

    public boolean containsKind(int kind)
    {
        for (int l = 0; l < item.length; l++)
            if (item[l] != null && item[l].kind == kind)
                return true;
        return false;
    }

    public Item getSellSkinItem(int id)
    {
        // Builds a standalone sell-only item with default sell price 100, replaced by the sell
        // price of the first stored entry of kind 10 and id 27 when one exists.
        Item i = new Item();
        i.category = 8;
        i.kind = 9;
        i.id = id;
        i.sellprice = 100;
        for (int l = 0; l < item.length; l++)
            if (item[l] != null)
            {
                if (item[l].kind == 10 && item[l].id == 27)
                {
                    i.sellprice = item[l].getSellPrice();
                    break;
                }
            }
        return i;
    }

    public int getIndex(int kind, int id, int num)
    {
        // num matters only for numbered kinds; -1 means no match.
        for (int l = 0; l < item.length; l++)
            if (item[l] != null && item[l].kind == kind && item[l].id == id
                && (!UserItems.hasNumber(item[l].kind) || item[l].num == num))
                return l;
        return -1;
    }

    private void priceRateSetting(Item i)
    {
        // Only the currency picked by getMoneyType is adjusted, so VIP prices never change; each
        // non-null option is then adjusted by its own money type.
        switch (i.getMoneyType())
        {
            case 0:
                i.gmprice = sumPrice(i.gmprice, gmrate, gmadd, gmmin);
                break;
            case 1:
                i.rmprice = sumPrice(i.rmprice, rmrate, rmadd, rmmin);
                break;
        }
        if(i.pricedata != null)
        {
            PriceData[] p = i.pricedata;
            for(int l = 0 ; l < p.length ; l++) {
                if(p[l] != null)
                    priceRateSetting(p[l]);
            }
            return;
        }
    }

    private void priceRateSetting(PriceData p)
    {
        switch (p.getMoneyType())
        {
            case 0:
                p.gmprice = sumPrice(p.gmprice, gmrate, gmadd, gmmin);
                break;
            case 1:
                p.rmprice = sumPrice(p.rmprice, rmrate, rmadd, rmmin);
                break;
        }
    }

    /**
     * Prices at or below min are returned unchanged; otherwise the rated price is truncated to a
     * multiple of the step chosen by min's magnitude, add is added, and the result is floored at
     * min.
     */
    private int sumPrice(int price, float rate, int add, int min)
    {
        if (min >= price)
            return price;
        int mv = 1;
        if (min < 10)
            mv = 1;
        else if (min < 100)
            mv = 10;
        else if (min < 1000)
            mv = 100;
        else if (min < 10000)
            mv = 1000;
        else
            mv = 10000;
        // With min 500 the step is 100, so price 1234 at rate 0.9 gives 1110.6 / 100 = 11.106,
        // truncated to 1100, plus add.
        float f = price * rate / mv;
        int p = ((int) f * mv) + add;
        return Math.max(min, p);
    }

    public void addItem(Item i)
    {
        // The adjustment mutates the caller's object in place, and the same reference is then
        // stored.
        priceRateSetting(i);
        ensureCapacity(nextidx + 1);
        item[nextidx++] = i;
    }

    public void rangeItems(int num, Item i)
    {
        // The template is adjusted once and then cloned num times with consecutive ids from i.id;
        // the template itself is not stored, but its prices are changed.
        priceRateSetting(i);
        ensureCapacity(nextidx + num);
        for (int l = 0; l < num; l++)
        {
            Item i2 = i.clone();
            i2.id = i.id + l;
            item[nextidx++] = i2;
        }
    }

    void ensureCapacity(int c)
    {
        // The new size is the next multiple of 20 above c: c 5 gives 20, while c 20 and c 21 both
        // give 40.
        if (item.length < c)
        {
            Item[] old = item;
            item = new Item[(c / 20 + 1) * 20];
            System.arraycopy(old, 0, item, 0, old.length);
        }
    }

    public void finish()
    {
        GameSetting set = GameSetting.getSetting();
        int nc = 0;
        // Each removal shifts the tail left by one, nulls the last live slot and steps l back so
        // the shifted-in entry is checked too; [A, null, B, null] ends as [A, B] with nc 2.
        for (int l = 0; l < item.length - nc; l++)
        {
            // Entries whose kind and id the game setting cannot resolve are dropped like null
            // slots.
            if (item[l] == null || set.getAmpedItem(item[l].kind, item[l].id) == null)
            {
                nc++;
                for (int k = l; k < item.length - nc; k++)
                    item[k] = item[k + 1];
                item[item.length - nc] = null;
                l--;
            }
        }
        // The array is trimmed to the surviving entries, so spare capacity from ensureCapacity is
        // dropped as well.
        if (nc > 0)
        {
            Item[] old = item;
            item = new Item[old.length - nc];
            System.arraycopy(old, 0, item, 0, item.length);
        }
    }

    public ShopData clone()
    {
        try
        {
            // Both arrays are rebuilt and their elements cloned, so the copy shares no Item or
            // HappySet objects; rates, preset and nextidx are copied as they are.
            ShopData sd = (ShopData) super.clone();
            if (item != null)
            {
                sd.item = new Item[item.length];
                for (int i = 0; i < item.length; i++)
                    sd.item[i] = item[i].clone();
            }
            if (happyset != null)
            {
                sd.happyset = new HappySet[happyset.length];
                for (int i = 0; i < happyset.length; i++)
                {
                    if (happyset[i] != null)
                        sd.happyset[i] = happyset[i].clone();
                }
            }
            return sd;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ShopData))
            return false;
        ShopData sd = (ShopData) o;
        // Only the item and happyset arrays are compared; price settings, preset and nextidx do
        // not affect equality.
        if (!RaldelinUtil.equals(sd.item, item))
            return false;
        if (!RaldelinUtil.equals(sd.happyset, happyset))
            return false;
        return true;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Only the two arrays are serialized; price settings and preset are not part of the
        // stream.
        GameSetting.writeArray(item, out);
        out.writeObject(happyset);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        item = (Item[]) GameSetting.readArray(Item.class, in);
        happyset = (HappySet[]) in.readObject();
    }
    
    /**
     * One alternative price for an Item: usable days, the three prices and a code.
     */
    public static class PriceData implements Externalizable, Cloneable{
    	public int usableDays;
        public int gmprice; // GM購入ゴールド
        public int rmprice; // rm購入ｺｲﾝ
        public int vipprice; // vip購入でのゴールド
        public String wpgcode;
        
    	public boolean isTerminable()
        {
            if (usableDays > 0)
                return true;
            return false;
        }
    	
    	public int getMoneyType()
        {
    		// Coin takes precedence here, unlike Item: gmprice 100 with rmprice 5 gives 1 here but
    		// 0 on an Item.
    		if (rmprice > 0)
                return 1;
    		else if (gmprice > 0)
                return 0;
            else
            	return 2;
        }
    	
        /**
         * メニューに表示するための値のみを返します。 基本的には購入に成功する値かALL-0である事を想定しています。
         */
        public int getPrice()
        {
            if (rmprice > 0)
                return rmprice;
        	else if (gmprice > 0)
                return gmprice;
            else
                return vipprice;
        }
    	
        public boolean equals(Object o)
        {
        	if (!(o instanceof PriceData))
                return false;
        	PriceData pd = (PriceData) o;
        	if (pd.usableDays != usableDays)
                return false;
            if (pd.gmprice != gmprice)
                return false;
            if (pd.rmprice != rmprice)
                return false;
            if (pd.vipprice != vipprice)
                return false;
            if (!RaldelinUtil.equals(pd.wpgcode, wpgcode))
                return false;
            return true;
        }
        
        public Object clone()
        {
        	try
            {
        		// A shallow copy is a full copy here, since all fields are primitives or an
        		// immutable string; any failure returns null.
        		return super.clone();
        	}catch (Exception e)
            {
        		return null;
        	}
        }
        
        public void writeExternal(ObjectOutput out) throws IOException
        {
        	// The field order must match readExternal: days, gold, coin and VIP as packed ints,
        	// then the code.
        	StreamTool.writePackedInt(usableDays, out);
        	StreamTool.writePackedInt(gmprice, out);
        	StreamTool.writePackedInt(rmprice, out);
            StreamTool.writePackedInt(vipprice, out);
            out.writeObject(wpgcode);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
        	usableDays = StreamTool.readPackedInt(in);
        	gmprice = StreamTool.readPackedInt(in);
        	rmprice = StreamTool.readPackedInt(in);
        	vipprice = StreamTool.readPackedInt(in);
        	wpgcode = (String) in.readObject();
        }

    }

}
