/*
 * Implements AmpedItem for a point reward. Its name, description and icon text are looked up from
 * localized settings keys built from the point type, with the point amount passed in as the
 * argument.
 */
package ga2.data;

import ga2.setting.GameSetting;

public class PointItem
implements AmpedItem{
	public static final int ID_GM = 0; //ゲーム
	public static final int ID_RM = 1; //チャージ
	public int type;
	public int point;
	String name;
	String desc;
	String icon;

	/**
	 * The no-argument form leaves type and point at 0 and name, desc and icon null.
	 */
	public PointItem(){}
	public PointItem(int i,int p){
		type=i;
		point=p;
		name=GameSetting.getSetting().getLocalText("$pointitem"+i+".name",p+"");
		desc=GameSetting.getSetting().getLocalText("$pointitem"+i+".desc",p+"");
		icon=GameSetting.getSetting().getLocalText("$pointitem"+i+".icon",p+"");
	}
		public boolean isPrivately(){
		return false;
	}

	public String getName(){return name;}
	public String getDesc(){return desc;}
	public String getIcon(){return icon;}
	public int getIconEffect(){return 0;}

}
