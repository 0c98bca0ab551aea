/*
 * Auto-match entry dialog set up under the "guildbattle" key.
 */
package ga2.client.ui;

public class GuildBattleEntryDialog extends ga2.client.ui.AutoMatchEntryDialog{
	
	public GuildBattleEntryDialog(){
		super("guildbattle");
  }
	
}
