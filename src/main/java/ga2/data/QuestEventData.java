/*
 * Holds a quest event's name, description, validity period, quest IDs and start day, and builds a
 * localized period string.
 */
package ga2.data;

public class QuestEventData implements java.io.Externalizable
{
	public static final int WINGDAM_FALL	= 0;

	public String name;		// イベントの名前
	public String desc;		// イベントの説明タイトル
	public String period[];	// イベントの有効期間
	public int qid[];		// イベントに含まれているクエスト
	public String startday;	// 配布の有効期間

	public String getPeriod()
	{
		String period_str1 = "";
		String period_str2 = "";
		// Each period string needs at least eight characters; the first eight are split
		// four-two-two with slashes, so "ABCDEFGH" becomes "ABCD/EF/GH".
		period_str1 = period[0].substring(0,4)+"/"+period[0].substring(4,6)+"/"+period[0].substring(6,8);
		if ( period.length >= 2 ) {
			period_str2 = period[1].substring(0,4)+"/"+period[1].substring(4,6)+"/"+period[1].substring(6,8);
		}
		// The second date stays empty when period has one entry; both dates fill the two arguments
		// of the localized "$quest.ranking.event.list.period" format.
		return (String.format(ga2.setting.GameSetting.getSetting().getLocalText("$quest.ranking.event.list.period"), period_str1, period_str2));
	}

	public QuestEventData(){}	
	public void readExternal( java.io.ObjectInput in ) throws java.io.IOException,ClassNotFoundException {
		name = (String)in.readObject();
		desc = (String)in.readObject();
		period = (String[])in.readObject();
		qid = (int[])in.readObject();
		startday = (String)in.readObject();
	}
	public void writeExternal( java.io.ObjectOutput out ) throws java.io.IOException{
		out.writeObject( name );
		out.writeObject( desc );
		out.writeObject( period );
		out.writeObject( qid );
		out.writeObject( startday );
	}
}
