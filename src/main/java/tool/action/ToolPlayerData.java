/*
 * Holds one player character's setup: a name, a group, a have-item flag, and an id and a display
 * name for each part kind, all with plain setters and getters. setUserInfo copies the name and
 * most part ids from a UserInfo. It leaves the vehicle and skin ids and every name untouched. The
 * three skills are addressed by index 0 to 2. clone makes a field-by-field copy, so the copy and
 * the original share the same String instances.
 */
package tool.action;

import ga2.data.UserInfo;

public class ToolPlayerData implements Cloneable
{
    protected String name;
    
    /**
     * Part ids are 0 until they are set.
     */
    protected int style_id;
    protected int body_id;
    protected int head_id;
    protected int face_id;
    protected int accessory_id;
    protected int skill1_id;
    protected int skill2_id;
    protected int skill3_id;
    protected int item_id;
    protected int vechile_id;
    protected int deco_id;
    protected int sprank_id;
    protected int skin_id;

    /**
     * Display names stay null until a setter is called.
     */
    protected String style_name;
    protected String body_name;
    protected String head_name;
    protected String face_name;
    protected String accessory_name;
    protected String skill1_name;
    protected String skill2_name;
    protected String skill3_name;
    protected String item_name;
    protected String vechile_name;
    protected String deco_name;
    protected String sprank_name;
    protected String skin_name;

    protected int group;
    /**
     * Stays false until setHaveItem is called; setUserInfo does not change it.
     */
    protected boolean haveitem=false;
    
    public void setHaveItem(boolean b){ haveitem=b; }
    public boolean isHaveItem(){ return haveitem; }
    public void setUserInfo( UserInfo _info )
    {
        // Reads the fields of _info directly, so a null argument throws NullPointerException.
        name =_info.name;
        style_id =_info.style;
        body_id =_info.body;
        head_id =_info.head;
        face_id =_info.face;
        accessory_id =_info.accs;
        skill1_id =_info.skill1;
        skill2_id =_info.skill2;
        skill3_id =_info.skill3;
        // The item id comes from the weapon field of UserInfo, and specialrank supplies the
        // special-rank id.
        item_id =_info.weapon;
        deco_id =_info.deco;
        sprank_id =_info.specialrank;
    }

    public void setName(String _name){ name = _name; }
    public String getName(){ return name; }
    
    public void setStyleID(int _id){ style_id = _id; }
    public int getStyleID(){ return style_id; }

    public void setBodyID(int _id){ body_id = _id; }
    public int getBodyID(){ return body_id; }

    public void setHeadID(int _id){ head_id = _id; }
    public int getHeadID(){ return head_id; }

    public void setFaceID(int _id){ face_id = _id; }
    public int getFaceID(){ return face_id; }

    public void setAccessoryID(int _id){ accessory_id = _id; }
    public int getAccessoryID(){ return accessory_id; }

    public void setSkillID(int setNo, int _id){
        // Index 0, 1 or 2 selects skill one, two or three; any other index also writes skill one,
        // so setSkillID(7, x) overwrites skill1_id.
        switch( setNo ){
        case 0: skill1_id =_id; break;
        case 1: skill2_id =_id; break;
        case 2: skill3_id =_id; break;
        default:skill1_id =_id; break;
        }
    }

    public int getSkillID(int No){
        // Unlike the setter, an index outside 0 to 2 is not mapped to skill one but returns -1.
        switch( No ){
        case 0: return skill1_id;
        case 1: return skill2_id;
        case 2: return skill3_id;
        default:return -1;
        }
    }
    public void setItemID(int _id){ item_id = _id; }
    public int getItemID(){ return item_id; }

    public void setVechileID(int _id){ vechile_id = _id; }
    public int getVechileID(){ return vechile_id; }

    public void setDecorationID(int _id){ deco_id = _id; }
    public int getDecorationID(){ return deco_id; }

    public void setSpecialRankID(int _id){ sprank_id =_id; }
    public int getSpecialRankID(){ return sprank_id; }

    public void setSkinID(int _id){ skin_id = _id; }
    public int getSkinID(){ return skin_id; }

    public void setGroup(int _group){ group =_group; }
    public int getGroup(){ return group; }

    public void setStyleName( String _name ){ style_name = _name; }
    public void setBodyName( String _name ){ body_name = _name; }
    public void setHeadName( String _name ){ head_name = _name; }
    public void setFaceName ( String _name ){ face_name  = _name; }
    public void setAccessoryName( String _name ){ accessory_name = _name; }
    public void setSkillName( int setNo, String _name ){
        // Uses the same index rule as setSkillID: anything outside 0 to 2 goes to skill one.
        switch( setNo ){
        case 0: skill1_name =_name; break;
        case 1: skill2_name =_name; break;
        case 2: skill3_name =_name; break;
        default:skill1_name =_name; break;
        }
    }

    public void setItemName( String _name ){ item_name = _name; }
    public void setVechileName( String _name ){ vechile_name  = _name; }
    public void setDecorationName( String _name ){ deco_name = _name; }
    public void setSpecialRankName( String _name ){ sprank_name = _name; }
    public void setSkinName( String _name ){ skin_name = _name; }

    public String getStyleName(){ return style_name; }
    public String getHeadName(){ return head_name; }
    public String getFaceName(){ return face_name; }
    public String getBodyName(){ return body_name; }
    public String getAccessoryName(){ return accessory_name; }
    public String getSkillName(int No){
        // An index outside 0 to 2 returns skill one's name rather than a sentinel, unlike
        // getSkillID.
        switch( No ){
        case 0: return skill1_name ;
        case 1: return skill2_name ;
        case 2: return skill3_name ;
        default:return skill1_name ;
        }
    }

    public String getItemName(){ return item_name; }
    public String getVechileName(){ return vechile_name; }
    public String getDecorationName(){ return deco_name; }
    public String getSpecialRankName(){ return sprank_name; }
    public String getSkinName(){ return skin_name; }
    
    public Object clone()
    {
        Object obj =null;
        try{
            // Object.clone copies every field directly. Because the class implements Cloneable, no
            // exception is expected here; if one were raised, the stack trace would be printed and
            // null returned.
            obj =super.clone();
        }catch( Exception e ){
            e.printStackTrace();
        }
        return obj;
    }
}
