/*
 * Holds quest reward pools, each PrizeData being a list of items with a draw weight, plus an item
 * required to order the quest and timing values. getRandItem gathers one pool or all pools through
 * getPrizeItems, drops items the user already owns unless they stack or extend, then draws by
 * weight, merging repeats and removing one-off items from the pool once drawn. Externalization
 * writes prize, req and the three integers, and readExternal must match that order.
 */
package ga2.data;

import java.util.ArrayList;

import raldelin.scp.KScript;

public class QuestPresentList implements java.io.Externalizable {
   
// prize data class //
  public static class PrizeData implements java.io.Externalizable {

    /**
     * A reward item with a draw weight; rate is written after the base item's fields.
     */
    public static class Item extends UserItems.TerminableItem {
      public int rate;
      public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
        super.readExternal(in);
        rate = in.readInt();
      }
      public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
        super.writeExternal(out);
        out.writeInt( rate );
      }
    }
    public Item item[];

    public PrizeData() { }
    
    public Item item() {
      return new Item();
    }

    public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
      item = (Item[])in.readObject();
    }
    public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
      out.writeObject( item );
    }
  }

// quest present list class //
  public PrizeData prize[];
  public UserItems.Item req;
  public int changearraynum=20;	//	1ランク抽選された後に何個までのランク抽選を行われないようにするか
  public int staticwaittime=10;
  public int activewaittime=5;
    
  public QuestPresentList() { }

  public PrizeData prize() {
    return new PrizeData();
  }
  public UserItems.Item item() {
    return new UserItems.Item();
  }
  
  /**
	* クエスト報酬アイテムを抽選して返す<br>
	* 配列全てから抽選する場合-1を渡す
	* @param kd ユーザーデータ
	* @param length 抽選する個数
	* @param array 抽選対象の報酬配列番号
	* @return 抽選されたアイテム
	*/
 public UserItems.Item[] getRandItem(UserData kd, int length, int array) {
	PrizeData.Item prize_data[] = getPrizeItems(array);
	// A missing pool is treated as empty, which gives an empty result.
	if (prize_data == null) {
		prize_data = new PrizeData.Item[0];
	}
	int max = 0;
	ArrayList<PrizeData.Item> a_prize = new ArrayList<PrizeData.Item>();
	ArrayList<Integer> a_rate = new ArrayList<Integer>();

    // 所有しているアイテムは排除する、消費系は追加する
	for (int i=0; i < prize_data.length; ++i) {
		// A candidate stays in when its kind keeps a count, when it is kind 22 or 23, when the
		// user lacks the item, or when the user holds a terminable copy and the prize is
		// terminable too.
		if (UserItems.hasNumber(prize_data[i].kind) || prize_data[i].kind == 22 || prize_data[i].kind == 23 || ( !hasItem(kd, prize_data[i].kind, prize_data[i].id) || ( hasTarminableItem(kd, prize_data[i].kind, prize_data[i].id) && prize_data[i].isTerminable() ))) {
			a_prize.add(prize_data[i]);
			a_rate.add(prize_data[i].rate);
			max += prize_data[i].rate;
		}
	}

	int time = 0;
	UserItems.Item item[] = new UserItems.Item[length];
	for (int i=0; i < item.length; ++i) {
		// Drawing stops early once the pool is empty, so the result may be shorter than length.
		if (a_prize.isEmpty()) {
			break;
		}
		int r = (int)KScript.rndf(max);
		int total = 0;
		// Picks the first entry whose running total reaches r; with rates 10, 30, 60 and r of 25,
		// totals 10 then 40 select index 1.
		for (int j=0; j<a_rate.size(); ++j) {
			total += a_rate.get(j);
			if(total >= r) {
				time = j;
				break;
			}
		}
		
		PrizeData.Item item_ = a_prize.get(time);
		boolean f = false;
		boolean ifnum = item_.kind == 22 || item_.kind == 23;
		// すでに抽選された物内にあるか？
		for (int j=0; j < item.length; ++j) {
			if(item[j] == null) {
				continue;
			}
			// 消費系アイテムは合算する
			if (ifnum && item[j].kind == item_.kind) {
				item[j].id += item_.id;
				f = true;
				break;
			}
			if (item[j].kind == item_.kind && item[j].id == item_.id) {
				// 期限付きアイテムは加算する
				if ( item_ instanceof PrizeData.Item && item[j] instanceof PrizeData.Item && ((PrizeData.Item)item_).isTerminable() && ((PrizeData.Item)item[j]).isTerminable() ) {
					((PrizeData.Item)item[j]).usableDays += ((PrizeData.Item)item_).usableDays;
					f = true;
					break;
				} else {
					item[j].num += item_.num;
					f = true;
					break;
				}
			}
		}
		if (!f) {
			// A merged draw leaves its slot null; those gaps are removed after the loop.
			item[i] = new PrizeData.Item();
			((PrizeData.Item)item[i]).set(item_);
			// 消費系アイテムと期限付きアイテムは複数プレゼント可
			if (!ifnum && !UserItems.hasNumber(item_.kind) && ( !(item_ instanceof PrizeData.Item) || !((PrizeData.Item)item_).isTerminable() )) {
				int sum = a_rate.get(time);
				max -= sum;
				a_prize.remove(time);
				a_rate.remove(time);
			}
		}
	}

	ArrayList<UserItems.Item> _item = new ArrayList<UserItems.Item>();
	for(int i=0; i < item.length; ++i)
	{
		if(item[i] != null)
		{
			_item.add(item[i]);
		}
	}
	item = new UserItems.Item[_item.size()];
	for(int i=0; i < item.length; ++i)
	{
		item[i] = _item.get(i);
	}

    return item;
	}

	/**
	* クエスト報酬として渡されるアイテムを取得する。
	* @return クエスト報酬として渡されるアイテム
	*/
	PrizeData.Item[] getPrizeItems()
	{
		return getPrizeItems(-1);
	}

	/**
	* クエスト報酬として渡されるアイテムを取得する。<br>
	* 配列全て対象の場合-1を渡す
	* @param array
	* @return クエスト報酬として渡されるアイテム
	*/
	PrizeData.Item[] getPrizeItems(int array)
	{
		if(prize == null)
		{
			return null;
		}

		PrizeData.Item data[] = null;

		ArrayList<PrizeData.Item> items = new ArrayList<PrizeData.Item>();

		// With a specific index only that pool is used, and a null pool or item list yields null;
		// -1 collects every pool in order, skipping null items.
		if(array != -1) {
			if(prize[array] != null && prize[array].item != null) {
				for (int j=0; j < prize[array  ].item.length; ++j) {
					if(prize[array  ].item[j] == null) {
						continue;
					}
					items.add(prize[array  ].item[j]);
				}
				data = items.toArray(new PrizeData.Item[0]);
				items = null;
			}
		} else {
			for (int i=0; i < prize.length; ++i) {
				if(prize[i].item == null)
				{
					continue;
				}
				for (int j=0; j < prize[i].item.length; ++j) {
					if(prize[i].item[j] == null) {
						continue;
					}
					items.add(prize[i].item[j]);
				}
			}
			data = items.toArray(new PrizeData.Item[0]);
			items = null;
		}

		return data;
	}

	boolean hasItem(UserData kd, int kind, int id) {
		if(kd == null || kd.items == null) {
			return false;
		}
		UserItems.Item item = kd.items.getItem(kind, id);
		// A counted item with zero left is treated as not owned.
		if(item == null || item.hasNumber() && item.num==0) {
			return false;
		}
		return true;
	}

	boolean hasTarminableItem(UserData kd, int kind, int id) {
		if(kd == null || kd.items == null) {
			return false;
		}
		UserItems.Item item = kd.items.getTerminableItem(kind, id);
		if( item == null ) {
			return false;
		}
		return true;
	}

	/**
	* クエスト発注時に必要なアイテムを取得する。
	* @return クエスト発注時に必要なアイテム
	*/
	public UserItems.Item getReqItem()
	{
		return req;
	}

	public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
		prize = (PrizeData[])in.readObject();
		req = (UserItems.Item)in.readObject();
		changearraynum = in.readInt();
		staticwaittime = in.readInt();
		activewaittime = in.readInt();
	}
 
	public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
		out.writeObject( prize );
		out.writeObject( req );
		out.writeInt( changearraynum );		
		out.writeInt( staticwaittime );		
		out.writeInt( activewaittime );		
	}
}
