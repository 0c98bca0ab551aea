/*
 * One shared auto-match entry info window for guild battles, created lazily under the
 * "guildbattle" key.
 */
package ga2.client.ui;

import raldelin.util.RaldelinUtil;

public class GuildBattleEntryInfoWindow extends AutoMatchEntryInfoWindow{
	private static GuildBattleEntryInfoWindow guildbattleentryinfowindow=null;
	public GuildBattleEntryInfoWindow(){
		super("guildbattle");
	}

	/**
	 * Builds the instance on first call and returns that same instance on every later call.
	 */
	public static GuildBattleEntryInfoWindow create_2(){
		if(guildbattleentryinfowindow==null){
			guildbattleentryinfowindow=new GuildBattleEntryInfoWindow();
		}
		return guildbattleentryinfowindow;
	}
  @Override
	protected void updateMatchNum(Object o){
    // Passes only RaldelinUtil.argv(o,0) to the base handler, not the whole object o.
    super.updateMatchNum(RaldelinUtil.argv(o,0));
  }
  
  /**
   * Returns the shared guild battle window, typed as the base window class.
   */
  public static AutoMatchEntryInfoWindow create(){
  	return create_2();
  }
}
