/*
 * Practice stage rule: rule event 15 calls server.gameset() once and sets gameset, after which
 * every event is ignored. getUserItems returns the user items of the entry's player, or null when
 * the player or its entry is missing.
 */
package ga2.stage;

import ga2.data.UserItems;

public class PracticeRule extends StageRule {
    public boolean gameset;
    
    public void processRuleEvent(int id, Object src, Object dst){
        if(gameset) return;
    
        switch(id){
        case 0:
            boolean isPlayer = (dst instanceof PlayerModel);
            break;
            
        case 15:
            server.gameset();
            gameset = true;
            break;
        }
    }

    public UserItems getUserItems(int eid){
        PlayerModel pm = stage.getPlayerForEntryID(eid);
        if(pm == null) return null;
        if(pm.entry != null){
            return pm.entry.useritems;
        }
        return null;
    }

    public void updateRule(){
    }
}
