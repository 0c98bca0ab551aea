/*
 * Describes a questionnaire: ranking entries with a period, a talk script, a private flag,
 * selection counts, the choices as kind and ID pairs, and talk presents. isTerm and getRankingID
 * find a ranking whose period is current, the getItemList variants turn choices into user items
 * while leaving out private ones, and getIndexList and getSelectList convert between chosen items,
 * choice indices and kind-ID pairs. readExternal must read the fields in the order writeExternal
 * writes them.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.scp.KClass;
import raldelin.util.ServerTime;

public class QuestionaryData implements java.io.Externalizable {
  public static class RankingData implements java.io.Externalizable {
    int rankid;
    String period[];
    
    public RankingData() { }
    public RankingData(int r, String p[]) {
      rankid = r;
      period = p;
    }
    public void writeExternal(ObjectOutput oo) throws IOException {
      oo.writeInt(rankid);
      oo.writeObject(period);
    }
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
      rankid = in.readInt();
      period = (String[])in.readObject();
    }
  }
  
  public static class Info implements java.io.Externalizable {
    byte kind;
    int id;
    
    public Info() { }
    public Info(byte k, int i) {
      kind = k;
      id = i;
    }
    public void writeExternal(ObjectOutput oo) throws IOException {
      oo.writeByte(kind);
      oo.writeInt(id);
    }
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
      kind = in.readByte();
      id = in.readInt();
    }
  }
  
  public RankingData ranking[];
  public KClass talk;
  public boolean privately;
  public int selectnum[];
  public Info choiceinfo[];
  public Object talkpresent[];
  
  public QuestionaryData() { }
  
  public boolean isTerm(int rank) {
    // A private questionnaire never reports an active ranking.
    if (privately) return false;
    if ((ranking == null)) return false;
	
    for(int i = 0; i < ranking.length; i++){
      // Only the first entry whose rankid matches is checked; both period strings must be set and
      // non-empty before ServerTime.isTargetDate decides.
      if(ranking[i] != null && rank == ranking[i].rankid){
        if(ranking[i] == null || ranking[i].period[0] == null || ranking[i].period[1] == null) return false;
        if(ranking[i].period[0].equals("") || ranking[i].period[1].equals("")) return false;
        return ServerTime.isTargetDate(ranking[i].period[0], ranking[i].period[1]);
        
      }
    }

    return false;
   
  }
  
  public RankingData ranking(int rankid, String period[]) {
    return new RankingData(rankid, period);
  }
  
  public Info info(byte kind, int id) {
    return new Info(kind, id);
  }
  public Info accs(int id) {
    // Builds a choice with its kind fixed to 5.
    return info((byte)5, id);
  }
  public UserItems.Item[] getStyle() {
    GameSetting set = GameSetting.getSetting();
    ArrayList a = new ArrayList();
    // The style index becomes the item id; null and private styles are skipped.
    for(int i = 0; i < set.style.length; i++){
      if ((set.style[i] != null) && (!set.style[i].isPrivately())) {
        a.add(new UserItems.Item((byte)0, i));
      }
    }
    UserItems.Item list[] = new UserItems.Item[a.size() + 1];
    // Slot 0 always holds kind 0 with id -1 ahead of the listed styles; styles A, null, private B,
    // C give ids -1, 0, 3.
    list[0] = new UserItems.Item((byte)0, -1);
    for(int i = 0; i < a.size(); i++){
      list[i + 1] = (UserItems.Item)a.get(i);
    }
    return list;
  }
  public UserItems.Item[] getItemList() {
    GameSetting set = GameSetting.getSetting();
    ArrayList a = new ArrayList();
    for(int i = 0; i < choiceinfo.length; i++){
      // Private choices are left out and logged to standard output.
      if (!set.isPrivately(choiceinfo[i].kind, choiceinfo[i].id)) {

        a.add(new UserItems.Item(choiceinfo[i].kind, choiceinfo[i].id));
      }
      else{
        System.out.println("Questionary:isPrivately("+choiceinfo[i].kind+","+choiceinfo[i].id+")=true!!!");
      }
    }
    UserItems.Item list[] = new UserItems.Item[a.size()];
    for(int i = 0; i < list.length; i++){
      list[i] = (UserItems.Item)a.get(i);
    }
    return list;
  }

  public UserItems.Item[] getItemList(String filter, ArrayList removeitem, int styleid) {
    GameSetting set = GameSetting.getSetting();
    ArrayList a = new ArrayList();
    for(int i = 0; i < choiceinfo.length; i++){
		AmpedItem ai = set.getAmpedItem(choiceinfo[i].kind, choiceinfo[i].id);
		// A choice passes the name filter when the filter is null or empty, the item has no
		// AmpedItem data, or its name contains the filter text.
		boolean add = (filter == null || filter.equals("") || ai == null || ai.getName().indexOf(filter) >= 0);
		// Removal uses ArrayList.indexOf, so matching relies on UserItems.Item's equals.
		add = add && (removeitem.indexOf( new UserItems.Item(choiceinfo[i].kind, choiceinfo[i].id)) < 0 );
		// A style ID of -1 skips the wearability check, which applies only to accessories.
		if( styleid != -1 && ai instanceof AccessoryData ) {
			add &= ((AccessoryData) ai).isWearable(styleid);
		}

		if ( add ) {
			if (!set.isPrivately(choiceinfo[i].kind, choiceinfo[i].id)) {

				a.add(new UserItems.Item(choiceinfo[i].kind, choiceinfo[i].id));
			}
			else{
				System.out.println("Questionary:isPrivately("+choiceinfo[i].kind+","+choiceinfo[i].id+")=true!!!");
			}
		}
    }
    UserItems.Item list[] = new UserItems.Item[a.size()];
	for(int i = 0; i < list.length; i++){
		list[i] = (UserItems.Item)a.get(i);
	}
	return list;
  }

  public int getRankingID() {
    if (privately) return -1;
    // Returns the first ranking ID whose period is current, or -1 when none is.
    for(int i = 0; i < ranking.length; i++){
      if (isTerm(ranking[i].rankid)) return ranking[i].rankid;
    }
  
    return -1;
  }
    
  public ArrayList getIndexList(ArrayList list) {
    ArrayList a = new ArrayList();
    for(int n = 0; n < list.size(); n++){
      UserItems.Item item = (UserItems.Item)list.get(n);
      for(int i = 0; i < choiceinfo.length; i++){
        // Each listed item maps to the index of the first choice with the same kind and ID.
        if ((item.kind != choiceinfo[i].kind) || (item.id != choiceinfo[i].id)) {
          continue;
        }
        a.add(Integer.valueOf(i));
        break;
      }
    }
    // Any item without a matching choice makes the whole result null.
    if (list.size() != a.size()) {
      return null;
    }
    return a;
  }
  public ArrayList getSelectList(ArrayList idx) throws Exception {
    ArrayList a = new ArrayList();
    for(int n = 0; n < idx.size(); n++){
      int i = ((Integer)idx.get(n)).intValue();
      // An index outside the choice array raises an exception rather than being skipped.
      if ((i < 0) || (i >= choiceinfo.length)) throw new Exception("[Questionary error] Index over!!:" + i);
      a.add(new int[]{
                  choiceinfo[i].kind, choiceinfo[i].id
                });
    }
    return a;
  }


  public void writeExternal(ObjectOutput oo) throws IOException {
    oo.writeObject(ranking);
    oo.writeObject(talk);
    oo.writeBoolean(privately);
    oo.writeObject(selectnum);
    oo.writeObject(choiceinfo);
    oo.writeObject(talkpresent);
  }
  public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
    ranking = (RankingData[])in.readObject();
    talk = (KClass)in.readObject();
    privately = in.readBoolean();
    selectnum = (int[])in.readObject();
    choiceinfo = (Info[])in.readObject();
    talkpresent = (Object[])in.readObject();
  }
}
