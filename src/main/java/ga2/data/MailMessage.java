/*
 * Models a mail message whose optional attachment is kept as text in presents. The attachment is a
 * run of groups in parentheses. Money appears as (GM,n) or (RM,n), and items as
 * (kind,id,num[,days]), optionally preceded by a price token such as 120G; a leading 'r' marks
 * payback. The set and add methods build this text, getPresents parses it into a Present using the
 * game's item settings, checkPresentItems validates it, and getSomePresents extracts chosen items
 * with new counts.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import raldelin.io.StreamTool;

/**
 * メールメッセージ
 */
public class MailMessage implements Externalizable, Cloneable
{
	/** メールID */
	public int seq;
	/** 発信元 */
	public int from;
	/** 送り先 */
	public int to;
	/** 送信時間 */
	public long time;
	/** メッセージ本文 */
	public String message = "";
	/** 添付プレゼント */
	public String presents = "";
	/** 開封済みであるか */
	public boolean present_opened;
	/** 参照 */
	public Object ref;

	
	//System からのメールの判定用
	/** システムメールナンバー */
	public static final int SYSTEM_MAIL_NO = -1;
	/** 友人IDの削除申請通知 */
	public static final int SYSTEM_MAIL_REMOVE_FRIEND = 0;

	/**
	 * クローン
	 * @return オブジェクト
	 */
	@Override
	public Object clone()
	{
		try
		{
			// Makes a shallow field copy through Object.clone, so the strings and ref are shared
			// with the copy.
			return super.clone();
		}
		catch (Exception e) //CloneNotSupportedException
		{
		}
		return null;
	}

	/**
	 * システムメッセージか否か（SYSTEM_MAIL_NOなら否）
	 * @return システムメッセージナンバー 
	 */
	public int isSystemMail()
	{
		// Only an attachment text exactly equal to "command remove_friend" counts as a system
		// mail. Every other text, and null, reports SYSTEM_MAIL_NO.
		if(presents != null)
		{
			if(presents.equals("command remove_friend"))
			{
				return SYSTEM_MAIL_REMOVE_FRIEND;
			}
		}
		return SYSTEM_MAIL_NO;
	}
	
	/**
	 * アイテムをメールに添付する
	 * @param i アイテム
	 * @param gmprice G建て価格
	 * @param rmprice R建て価格
	 */
	public void setItemPresent(UserItems.Item i, int gmprice, int rmprice)
	{
		if(i == null)
			return;
		int usable = 0;
		// A usable-days value is passed on only for terminable items whose isTerminable is true.
		// All other items pass 0, which leaves out the days field.
		if(i instanceof UserItems.TerminableItem && ((UserItems.TerminableItem)i).isTerminable())
			usable = ((UserItems.TerminableItem)i).usableDays;
		setItemPresent(i.kind, i.id, i.num, usable, gmprice, rmprice);
	}

	/**
	 * アイテムをメールに添付する
	 * @param i アイテム
	 * @param num 数
	 * @param gmprice G建て価格
	 * @param rmprice R建て価格
	 */
	public void setItemPresent(ShopData.Item i, int num, int gmprice, int rmprice)
	{
		if(i == null)
			return;
		int usable = i.isTerminable() ? i.usableDays : 0;
		setItemPresent(i.kind, i.id, num, usable, gmprice, rmprice);
	}

	/**
	 * アイテムをメールに添付する
	 * @param kind 種別
	 * @param id ID
	 * @param num 個数
	 * @param gmprice G建て価格
	 * @param rmprice R建て価格
	 */
	public void setItemPresent(int kind, int id, int num, int gmprice, int rmprice)
	{
		setItemPresent(kind, id, num, 0, gmprice, rmprice);
	}
	
	/**
	 * アイテムをメールに添付する
	 * @param kind 種別
	 * @param id ID
	 * @param num 個数
	 * @param days 利用可能日
	 * @param gmprice gmPrice
	 * @param rmprice rmPrice
	 */
	private void setItemPresent(int kind, int id, int num, int days, int gmprice, int rmprice)
	{
		// Replaces any existing attachment. A positive R price takes precedence over the G price.
		// For example, kind 3, id 7, num 2, days 0, gmprice 100 and rmprice 0 give "(100G,3,7,2)".
		StringBuffer sb = new StringBuffer("(");
		if(rmprice > 0)
		{
			sb.append(rmprice);
			sb.append('R');
		}
		else
		{
			sb.append(gmprice);
			sb.append('G');
		}
		sb.append(',');
		sb.append(kind);
		sb.append(',');
		sb.append(id);
		sb.append(',');
		sb.append(num);
		if(days > 0)
		{
			sb.append(',');
			sb.append(days);
		}
		sb.append(')');
		presents = sb.toString();
	}

	/**
	 * アイテムをメールに添付する
	 * @param kind アイテム種別
	 * @param id ID
	 * @param num アイテム個数
	 * @param days 有効日数
	 * @param skill1 スキル１
	 * @param skill2 スキル２
	 * @param skill3 スキル３
	 */
	public void addItemPresent(int kind, int id, int num, int days, int skill1, int skill2, int skill3)
	{
		// Appends a new group without a price to the existing text, so several items can be
		// attached. Fields that are zero are left out. For example, kind 3, id 7, num 1, days 0
		// and skill2 5 give "(3,7,1,5SK2)".
		StringBuffer sb = new StringBuffer(presents);
		sb.append('(');
		sb.append(kind);
		sb.append(',');
		sb.append(id);
		sb.append(',');
		sb.append(num);
		if(days > 0)
		{
			sb.append(',');
			sb.append(days);
		}
		if(skill1 > 0)
		{
			sb.append(',');
			sb.append(skill1);
			sb.append("SK1");
		}
		if(skill2 > 0)
		{
			sb.append(',');
			sb.append(skill2);
			sb.append("SK2");
		}
		if(skill3 > 0)
		{
			sb.append(',');
			sb.append(skill3);
			sb.append("SK3");
		}
		sb.append(')');
		presents = sb.toString();
	}
	/**
	 * アイテムをメールに添付する
	 * @param kind アイテム種別
	 * @param id ID
	 * @param num アイテム個数
	 * @param days 有効日数
	 */
	public void addItemPresent(int kind, int id, int num, int days)
	{
  		addItemPresent(kind, id, num, days, 0, 0, 0);
	}
	
	/**
	 * アイテムを追加添付する
	 * @param i 追加するアイテム
	 */
	public void addItemPresent(UserItems.Item i)
	{
		if(i == null)
			return;
		int usable = 0;
		if(i instanceof UserItems.TerminableItem && ((UserItems.TerminableItem)i).isTerminable())
			usable = ((UserItems.TerminableItem)i).usableDays;
		addItemPresent(i.kind, i.id, i.num, usable);
	}

	/**
	 * お金を添付する
	 * @param price プライス
	 * @param payback 戻すべきか否か
	 */
	public void setMoneyPresent(Present.ItemPrice price, boolean payback)
	{
		// Clears the attachment first. A price that is not positive, or a priceType other than 0
		// (G money) or 1 (R money), leaves the attachment empty.
		presents = "";
		if(price.price > 0)
		{
			switch(price.priceType)
			{
			case 0:
				setMoneyPresent(price.price, 0, payback);
				break;
			case 1:
				setMoneyPresent(0, price.price, payback);
				break;
			}
		}
	}
	
	/**
	 * お金を添付する
	 * @param gm GM
	 * @param rm RM
	 * @param payback 戻すべきか否か
	 */
	public void setMoneyPresent(int gm, int rm, boolean payback)
	{
		// A positive rm takes precedence over gm. For example, gm 500, rm 0 and payback true give
		// "r(GM,500)".
		StringBuffer sb = new StringBuffer();
		if(payback)
			sb.append('r');
		sb.append('(');
		if(rm > 0)
		{
			sb.append("RM,");
			sb.append(rm);
		}
		else
		{
			sb.append("GM,");
			sb.append(gm);
		}
		sb.append(')');
		presents = sb.toString();
	}

	/**
	 * 未開封ならプレゼントを取得する
	 * @return プレゼント
	 */
	public Present getPresents()
	{
		// An opened mail yields null no matter what its text holds.
		if(present_opened)
			return null;
		return getPresents(presents, time);
	}

	/**
	 * プレゼントテーブルを引数のプレゼントを主に、ほかに時間を取得する
	 * @param presents プレゼント物
	 * @param time 時間
	 * @return プレゼント
	 */
	public static Present getPresents(String presents, long time) {
                return getPresents(presents,time,0);
        }


	/**
	 * プレゼントテーブルを引数のプレゼントを主に、ほかに時間を取得する
	 * @param presents プレゼント物
	 * @param time 時間
	 * @param starttime スタートタイム（商品有効化のスタート）
	 * @return プレゼント
	 */
	public static Present getPresents(String presents, long time, long starttime)
	{
		// Empty text gives null. A null text throws here, before the try block is reached.
		if(presents.length() == 0)
			return null;
		try
		{
			// Payback is read from the first character only. The scan below searches for '(' and
			// so steps over the 'r' without special handling.
			boolean payback = presents.charAt(0) == 'r';
			
			ArrayList list = new ArrayList();
			ArrayList priceList = new ArrayList();
			
			int i = 0, score = 0, gm = 0, rm = 0;
			for (;i < presents.length();)
			{
				// Each pass takes the text between the next '(' and the next ')' after position i.
				// Parsing stops when either one is missing, so any text after the last complete
				// group is ignored.
				int i0 = presents.indexOf('(', i);
				int i1 = presents.indexOf(')', i);
				
				if(i0 < 0 || i1 < 0)
					break;

				StringTokenizer st = new StringTokenizer(presents.substring(i0 + 1, i1), ",");
				String s1 = st.nextToken();
				// The second token is a number in every group form. For money and score groups it
				// is an amount that adds up across groups, so "(GM,100)(GM,50)" gives gm 150.
				int id = Integer.parseInt(st.nextToken());
				
				if(s1.equalsIgnoreCase("GM"))
				{
					gm += id;
				}
				else
				if(s1.equalsIgnoreCase("RM"))
				{
					rm += id;
				}
				else
				if(s1.equalsIgnoreCase("SCORE"))
				{
					score += id;
				}
				else
				{
					int kind = -1;
                                        // A 0G price is treated as no price: the second token
                                        // becomes the kind and the third the id. So "(0G,3,7,2)"
                                        // is read the same way as "(3,7,2)".
                                        if(s1.equalsIgnoreCase("0G")&& s1.length()==2)
                                        {
				  	// 0G価格は価格なしとして読み直す
					    s1 =String.valueOf(id);
		                            id = Integer.parseInt(st.nextToken());
                                        }

					Present.ItemPrice price = null;
					boolean vend = false;
					if(s1.equalsIgnoreCase("VEND"))
					{
						kind = 15;
						vend = true;
					}
					else
					{
						// A first token ending in G or R is a price. Its digits become the price,
						// the second token becomes the kind and the third token the id. Any other
						// first token is the kind itself.
						char tail = s1.charAt(s1.length() - 1);
						if(tail == 'G' || tail == 'R')
						{
							price = new Present.ItemPrice();
							price.priceType = tail == 'R' ? 1 : 0;
							price.price = Integer.parseInt(s1.substring(0, s1.length() - 1));
							kind = id;
							id = Integer.parseInt(st.nextToken());
						}	else	kind = Integer.parseInt(s1);
					}
					// Groups whose kind and id are unknown to the game settings are skipped, as
					// are VEND groups whose item does not carry RotenTicketData. A skipped group
					// adds nothing to either list.
					AmpedItem ai = GameSetting.getSetting().getAmpedItem(kind, id);
					boolean venditem = (kind == 15 && ai != null && ((EventItem)ai).arg instanceof EventItem.RotenTicketData);
					if(ai == null || vend && !venditem)
					{
						i = i1 + 1;
						continue;
					}
					
					UserItems.TerminableItem uii = new UserItems.TerminableItem((byte)kind, id);
					// The item takes the mail's send time as its get time. Kinds for which
					// hasNumber is true start with a num of 1.
					uii.gettype = 8; 
					uii.gettime = time;
                                        if(UserItems.hasNumber(kind))
					    uii.num = 1;
					
					
					if(venditem)
					{
						EventItem.RotenTicketData rtd = (EventItem.RotenTicketData)((EventItem)ai).arg;
                                                // A vend ticket's optional third token is its usable
                                                // days, which default to 1, and its start time comes
                                                // from starttime. Indefinite tickets set neither.
                                                if (!rtd.indefinite) {
        						if(st.hasMoreTokens())
        							uii.usableDays = Integer.parseInt(st.nextToken());
        						else
        							uii.usableDays = 1;
       						uii.startTime = starttime;
                                                }
					}
					else
					{
						
						// For other items the third token is the count, which is applied only to
						// counted kinds, and a fourth token gives the usable days.
						if(st.hasMoreTokens())
						{
							int numh = Integer.parseInt(st.nextToken());

                                        		if(UserItems.hasNumber(kind))
							  uii.num = (short)numh;
							if(st.hasMoreTokens())
							{
								uii.usableDays = Integer.parseInt(st.nextToken());
							}
						}
					}
					
					list.add(uii);
					// priceList gets one entry per item, null when the item has no price, so
					// itemPrice[k] lines up with item[k].
					priceList.add(price);
				}
				i = i1 + 1;
			}
			Present p = new Present();
			p.payback = payback;
			p.item = (UserItems.TerminableItem[])list.toArray(new UserItems.TerminableItem[list.size()]);
			p.itemPrice = (Present.ItemPrice[])priceList.toArray(new Present.ItemPrice[priceList.size()]);
			
			p.score = score;
			p.gm = gm;
			p.rm = rm;
			return p;
		}
		catch(Exception e)
		{
			// A malformed group, such as a token that is not a number or a missing token, makes
			// the whole result null rather than a partial Present.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Follows the same grammar as getPresents but rejects where that method would skip. It returns
	 * true for null or empty text. It returns false for payback text, unknown items, VEND groups
	 * without a ticket, extra tokens, or any parse error.
	 */
	public static boolean checkPresentItems(String presents)
	{
		if(presents == null)
			return true;
		if(presents.length() == 0)
			return true;
		
		try
		{
			if(presents.charAt(0) == 'r')
				return false;
			for (int i = 0; i < presents.length();)
			{
				int i0 = presents.indexOf('(', i);
				int i1 = presents.indexOf(')', i);
				// Unmatched parentheses end the check as valid, so any text after the last
				// complete group is not examined.
				if(i0 < 0 || i1 < 0)
					return true;
				StringTokenizer st = new StringTokenizer(presents.substring(i0 + 1, i1), ",");
				String s1 = st.nextToken();
				int id = Integer.parseInt(st.nextToken());
				// Money and score groups must have exactly two tokens.
				if(s1.equalsIgnoreCase("GM") || s1.equalsIgnoreCase("RM") || s1.equalsIgnoreCase("SCORE"))
				{
					if(st.hasMoreTokens())
						return false;
				}
				else
				{
					int kind = -1;
					boolean vend = false;
					if(s1.equalsIgnoreCase("VEND"))
					{
						kind = 15;
						vend = true;
					}
					else
					{
						char tail = s1.charAt(s1.length() - 1);
						if(tail == 'G' || tail == 'R')
						{
							Integer.parseInt(s1.substring(0, s1.length() - 1));
							kind = id;
							id = Integer.parseInt(st.nextToken());
						}
						else
							kind = Integer.parseInt(s1);
					}
					AmpedItem ai = GameSetting.getSetting().getAmpedItem(kind, id);
					boolean venditem = (kind == 15 && ai != null && ((EventItem)ai).arg instanceof EventItem.RotenTicketData);
					if(ai == null || vend && !venditem)
						return false;
					
					if(venditem)
					{
						// A ticket group may have at most one more token, its days. Other items
						// may have at most two more, the count and the days.
						if(st.hasMoreTokens())	//有効日数
						{
							Integer.parseInt(st.nextToken());
							if(st.hasMoreTokens())
								return false;
						}
					}
					else					//数＋有効日
					{
						if(st.hasMoreTokens())
						{
							Integer.parseInt(st.nextToken());
							if(st.hasMoreTokens())
							{
								Integer.parseInt(st.nextToken());
								if(st.hasMoreTokens())
									return false;
							}
						}
					}
				}
				i = i1 + 1;
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Selects items from the attachment text s. getpresentid holds pairs of item position and new
	 * count; for example {0,3,2,1} asks for the first item with count 3 and the third item with
	 * count 1. Positions count only item groups. At most 20 groups are visited, and the loop stops
	 * early once every requested position is found or fewer than 5 characters remain. The result
	 * contains only the chosen groups.
	 */
	public static String getSomePresents(int[] getpresentid, String s)
	{
		HashMap map = new HashMap();
		
		// Pairs are read two values at a time, so an array of odd length throws on its last
		// element. A later pair with the same position replaces an earlier one.
		for(int i = 0; i < getpresentid.length; i += 2)
			map.put(getpresentid[i], getpresentid[i + 1]);
        
		String src = s;
		String presents = "";
		int presentidx = 0;

		for(int n = 0; !map.isEmpty() && n < 20 && s.length() >= 5; n++ )
		{
            // Takes the leading group up to and including its ')' and removes it from s. A "(0G,"
            // prefix is cut off so the group reads as having no price.
            String tmp = s.substring(0, s.indexOf(")") + 1);
           if(tmp.indexOf("(0G,") == 0)
            tmp = "(" + tmp.substring(4, tmp.length());
            s = s.substring(s.indexOf(")") + 1, s.length());
			int kind = -1;
			String price = "";
			if(tmp.length() > 0)
            {
				// Money and score groups get kinds 22 and 23 so they are skipped and do not advance
				// presentidx.
				if(tmp.substring(1, tmp.indexOf(",")).indexOf("GM") != -1)	//GM賞金
					kind = 22;
				else
				if(tmp.substring(1, tmp.indexOf(",")).indexOf("RM") != -1)	//RM賞金
					kind = 23;
				else
				if(tmp.substring(1, tmp.indexOf(",")).equalsIgnoreCase("SCORE"))
					kind = 22;
				else
				if(tmp.substring(1, tmp.indexOf(",")).indexOf("G") != -1)
				{
					// A first token containing G is treated as a G price. The text up to and
					// including "G," is kept in price, and the kind is read from what follows.
					String prefix = tmp.substring(0, tmp.indexOf("G,") + 2);
					if(!prefix.equals("(0G,")) //余計なので除外
					{
						price = prefix;
						tmp = tmp.substring(tmp.indexOf("G,") + 2);
		                kind = Integer.parseInt(tmp.substring(0, tmp.indexOf(",")));
					}
				}
				else
				if(tmp.substring(1, tmp.indexOf(",")).indexOf("R") != -1)
				{
					price = tmp.substring(0, tmp.indexOf("R,") + 2);
					tmp = tmp.substring(tmp.indexOf("R,") + 2);
	                kind = Integer.parseInt(tmp.substring(0, tmp.indexOf(",")));
				}
				else
				if(tmp.substring(1, tmp.indexOf(",")).equalsIgnoreCase("VEND"))
					kind = 15;
				else
	                kind = Integer.parseInt(tmp.substring(1, tmp.indexOf(",")));
            }

			Object o = null;
            // Every item group advances presentidx, whether or not it was requested. Removing a
            // found position from the map lets the loop end as soon as all requested positions
            // have been seen.
            if(kind < 0 || kind == 22 || kind == 23)
			{
				//添付ナシまたは賞金アイテムなので無視
			}
			else
			{
				o = map.get(presentidx);
				if(o != null)
					map.remove(presentidx);
		    	presentidx++;
			}
			if(o != null)
			{
				if(kind != -1)
				{
               // Only counted kinds are written out; a requested item of another kind is omitted.
               // A vend ticket's third token is its days, so its group is copied unchanged.
               if(tmp.substring(1, tmp.indexOf(",")).equalsIgnoreCase("VEND"))
                  presents += tmp;
               else
               if(UserItems.hasNumber(kind)){
					  int num = ((Integer)o).intValue();
					  presents += price;
					  boolean isshort = false;
					  // Copies the kind and id parts and then appends the new count, so
					  // "(100G,3,7,2)" with count 5 becomes "(100G,3,7,5)". Any days field after
					  // the count is dropped. A group with no count part, such as "(3,7)", is
					  // copied unchanged without the new count.
					  for(int l = 0; l < 2; l++)
					  {
						  int idx = tmp.indexOf(",") + 1;
						  if(idx <= 0)
						  {
							  idx = tmp.indexOf(")");
							  isshort = true;
						  }
						  presents += tmp.substring(0, idx);
						  tmp = tmp.substring(idx, tmp.length());
					  }
					  if(!isshort)
						  presents += num;
					  presents += tmp.substring(tmp.indexOf(")"), tmp.length());
               }
				}
			}
		}
		
		// Positions still in the map mean the text held fewer item groups than were requested.
		// This is logged, and the groups collected so far are still returned.
		if(!map.isEmpty())
		{
			String str = "";
			for(int l = 0; l < getpresentid.length; l++)
				str += "" + getpresentid[l] + ",";
			System.out.println("getSomePresents MapIsNotEmpty!!! s=" + src + " getpresentid=" + str);
			return presents;
		}
		return presents;
	}
	
	/**
	 * When a client is present, receive without send hides mail from this user, and send without
	 * receive keeps only mail from this user. present keeps only unopened mail whose attachment
	 * parses. friend drops mail with from == 0 and keeps only mail whose other party is a friend.
	 * With no client, only the present condition applies.
	 */
	public boolean filter(boolean receive, boolean send, boolean present, boolean friend)
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		boolean b = true;
		if(amped != null)
		{
			if(receive)
			{
				if(!send && amped.getUserInfo().useridhash == from)
					b = false;
			}
			else
			{
				if(send && amped.getUserInfo().useridhash != from)
					b = false;
			}
		}
		if(present && getPresents() == null)
			b = false;
		if(amped != null && friend)
		{
			if(from == 0)
				b = false;
			else
			{
				// The other party is the recipient when this user sent the mail, and the sender
				// otherwise.
				int aite = amped.getUserInfo().useridhash == from ? to : from;
				if(!amped.getUserData().relations.isFriend(aite))
				{
					b = false;
				}
			}
		}
		return b;
	}
	
	/**
	 * Null or empty s matches everything. The message and name are lowercased but s is not, so s
	 * must already be lower case for its letters to match. The date is matched as given.
	 */
	public boolean textfilter(String s, String name, String date)
	{
		if(s == null || s.length() == 0)
			return true;
		if(message.toLowerCase().indexOf(s) >= 0)
			return true;
		if(name != null && name.toLowerCase().indexOf(s) >= 0)
			return true;
		if(date.indexOf(s) >= 0)
			return true;
		return false;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// seq uses StreamTool's packed int encoding while the other fields are fixed-width, and
		// readExternal must read them in exactly this order.
		StreamTool.writePackedInt(seq, out);
		out.writeInt(from);
		out.writeInt(to);
		out.writeLong(time);
		out.writeUTF(message);
		out.writeUTF(presents);
		out.writeBoolean(present_opened);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		seq = StreamTool.readPackedInt(in);
		from = in.readInt();
		to = in.readInt();
		time = in.readLong();
		message = in.readUTF();
		presents = in.readUTF();
		present_opened = in.readBoolean();
	}
}
