/*
 * Describes one room stage from the game setting: display data, resource path, player and
 * per-level furniture limits, and the floor and wall geometry used for placement. GuidePlane is a
 * horizontal rectangle that a ray can hit or a point can lie over, and WallPlane wraps a vertical
 * Quadrangle for the same ray test. getLandHeight takes the height of the first floor rectangle
 * under a position. When a stream gives no entries, the arrays fall back to shared empty or
 * default constants.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Quadrangle;
import raldelin.geom.Vector3D;
import raldelin.util.ResourceManager;

public class MyRoomStage implements Externalizable,Cloneable,AmpedItem
{
    /**
     * Shared defaults, which clone tests by identity; the one-entry limit array gives 8 pieces of
     * furniture at every level.
     */
    private static final GuidePlane[] EMPTY_PLANES = new GuidePlane[0];
    private static final WallPlane[] EMPTY_WALLS = new WallPlane[0];
    private static final int[] DEFAULT_MAX_FURNITURES = new int[]{ 8 };

    public MyRoomStage()
    {
    }
    
    /**
     * Horizontal rectangle at height y covering x to x+w and z to z+d.
     */
    public static class GuidePlane{
        public GuidePlane(float px,float py,float pz,float pw,float pd)
        {
            this.x = px;
            this.y = py;
            this.z = pz;
            this.w = pw;
            this.d = pd;
        }
        public GuidePlane()
        {
        }
        public float x,z,w,d;
        public float y;
        
        public float check(Vector3D q, Vector3D w,Vector3D out)
        {
            return check(x,y,z,this.w,d, q,w,out);
        }
        /**
         * Intersects the ray q + t*w with the plane y = py, writes the hit point into out and
         * returns t. A ray with w.y of 0 never meets the plane, and a hit outside the rectangle is
         * rejected; both cases return -10000. With q.y 5, w.y -1 and py 0, t is 5 and out is q +
         * 5w.
         */
        public static float check(float px,float py,float pz,float pw,float pd, Vector3D q, Vector3D w,Vector3D out)
        {
            if (w.y == 0) return (-10000f);
            float t = (py - q.y) / w.y;
            out.set(w).scale(t).add(q);
            if (out.x<px || out.x>px+pw || out.z<pz || out.z>pz+pd){
                return (-10000f);
            }
            return t;
        }
        
        /**
         * Only x and z are tested, so a point at any height over the rectangle counts; a null
         * point never does.
         */
        boolean checkland(Vector3D p)
        {
            if (p == null) return false;
            if (p.x<x || p.x>x+w || p.z<z || p.z>z+d){
                return false;
            }
            return true;
        }
    }
    public static class WallPlane{
        public final Quadrangle quad = new Quadrangle();
        
        public WallPlane(){}
        /**
         * Builds a vertical quad that spans from the first corner column to the second and from
         * height y1 to y2 at each end.
         */
        public WallPlane(float x1,float y1,float z1,
                         float x2,float y2,float z2)
        {
            quad.set(
                x1,y1,z1,
                x1,y2,z1,
                x2,y2,z2,
                x2,y1,z2);
        }
        
        /**
         * When quad.check returns 0 or more, out is set to the hit point q + f*w; otherwise out is
         * not recomputed here.
         */
        public float check(Vector3D q, Vector3D w,Vector3D out)
        {
            float f = quad.check(q,w,out);
            if (f >= 0)
            {
                out.set(w).scale(f).add(q);
            }
            return f;
        }
    }
    
    public boolean privately;
    public String name;
    public String desc;
    public String path;
    public int maxplayers = 3;
    public int[] maxfurnitures = DEFAULT_MAX_FURNITURES;
    
    public GuidePlane[] plane = EMPTY_PLANES;
    public WallPlane[] wall = EMPTY_WALLS;
    public int efxicon;
    
    public int getID()
    {
        return StyleData._getID(this,GameSetting.getSetting().myroom);
    }
    public boolean isPrivately(){ return privately; };
    public String getName(){ return name; };
    public String getDesc(){ return desc; };
    public String getIcon(){ return "icon/myroom/"+getID()+".agi"; };
    public int getIconEffect(){ return efxicon; };
    public AmpedStageData getAmpedStageData()
    {
        return (AmpedStageData)ResourceManager.getContent(path);
    }
    public String getPreview(){ return "icon/myroom/"+getID()+"p.agi"; };
    
    /**
     * Levels past the end use the last entry, so with limits {8, 12, 16} level 5 gives 16.
     */
    public int getMyRoomMaxFurnitures(int level)
    {
        if (level >= maxfurnitures.length) level = maxfurnitures.length-1;
        return maxfurnitures[level];
    }
    
    /**
     * plane is copied into a new array unless it is the shared empty one; the GuidePlane objects,
     * wall and maxfurnitures stay shared with the original.
     */
    public Object clone()
    {
        try{
            MyRoomStage s = (MyRoomStage)super.clone();
            s.plane = plane == EMPTY_PLANES ? EMPTY_PLANES : (GuidePlane[])(plane.clone());
            return s;
        }catch(Exception e){
            return null;
        }
    }
    
    public void writeExternal(ObjectOutput out) throws IOException{
        out.writeBoolean(privately);
        out.writeUTF(name);
        out.writeUTF(desc);
        out.writeUTF(path);
        out.writeByte(maxplayers);
        // Each array is prefixed by a one-byte count.
        out.writeByte(maxfurnitures.length);
        for(int l=0;l<maxfurnitures.length;l++) out.writeInt(maxfurnitures[l]);
        out.writeByte(plane.length);
        for (int l=0;l<plane.length;l++){
            out.writeFloat(plane[l].x);
            out.writeFloat(plane[l].y);
            out.writeFloat(plane[l].z);
            out.writeFloat(plane[l].w);
            out.writeFloat(plane[l].d);
        }
        out.writeByte(wall.length);
        for (int l=0;l<wall.length;l++){
            wall[l].quad.writeExternal(out);
        }
        out.writeByte(efxicon);
    }
    public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
    {
        privately = in.readBoolean();
        name = in.readUTF();
        desc = in.readUTF();
        path = in.readUTF();
        maxplayers = in.readByte();
        // Counts are read as signed bytes, so up to 127 entries come back, and a count of zero or
        // less selects the shared default.
        int num = in.readByte();
        if (num > 0){
            maxfurnitures = new int[num];
            for(int l=0;l<num;l++) maxfurnitures[l] = in.readInt();
        }else maxfurnitures = DEFAULT_MAX_FURNITURES;
        
        num = in.readByte();
        if (num > 0){
            plane = new GuidePlane[num];
            for (int l=0;l<num;l++){
                plane[l] = new GuidePlane(
                    in.readFloat(),in.readFloat(),in.readFloat(),in.readFloat(),in.readFloat()
                );
            }
        }else plane = EMPTY_PLANES;
        
        num = in.readByte();
        if (num > 0){
            wall = new WallPlane[num];
            for (int l=0;l<num;l++){
                wall[l] = new WallPlane();
                wall[l].quad.readExternal(in);
            }
        }else wall = EMPTY_WALLS;
        efxicon = (in.readByte()) & 255;
    }
    
    /**
     * Returns the y of the first guide plane whose x-z rectangle contains ppos, or 0 when none
     * does or ppos is null.
     */
    public float getLandHeight(Vector3D ppos)
    {
        for (int i=0;i<plane.length;i++)
        {
            if (plane[i].checkland(ppos))
            {
                return plane[i].y;
            }
        }
        return 0.0f;
    }

}
