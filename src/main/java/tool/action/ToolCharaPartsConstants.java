/*
 * Integer codes for thirteen kinds of character part, numbered 0 to 12, which implementing classes
 * can use unqualified.
 */
package tool.action;

public interface ToolCharaPartsConstants{

    public final static int TYPE_STYLE_PARTS = 0;
    public final static int TYPE_FACE_PARTS = 1;
    public final static int TYPE_BODY_PARTS = 2;
    public final static int TYPE_HEAD_PARTS = 3;
    public final static int TYPE_ACCESSORY_PARTS = 4;
    public final static int TYPE_SKILL1_PARTS = 5;
    public final static int TYPE_SKILL2_PARTS = 6;
    public final static int TYPE_WEAPON_PARTS = 7;
    public final static int TYPE_VEHCLE_PARTS = 8;
    public final static int TYPE_DECORATION_PARTS = 9;
    public final static int TYPE_SKILL3_PARTS = 10;
    public final static int TYPE_SPRANK_PARTS = 11;
    public final static int TYPE_SKIN_PARTS = 12;

}
