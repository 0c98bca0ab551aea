/*
 * Holds a collision mesh of triangle and quadrangle faces, each tagged with an integer type and a
 * 32-bit mask. It answers segment, sphere and height queries by visiting every face whose mask
 * passes a coarse test against the query's mask, then running the face's own exact test.
 * updateBounds must run whenever the faces change: it derives the per-face masks and the overall
 * bounds from the face extents, and for meshes with usetree it also fills an octree keyed by face
 * index. Serialization stores only the face count and the faces, and readExternal rebuilds masks,
 * bounds and the tree itself.
 */
package raldelin.data.map;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.CollisionModel;
import raldelin.geom.Mask3D;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quadrangle;
import raldelin.geom.Rect3D;
import raldelin.geom.Triangle;
import raldelin.geom.Vector3D;
import raldelin.util.OctTree;

public class CollisionParts extends CollisionModel implements Externalizable {

	public static final long serialVersionUID = 1L;

    /**
     * Values kept in the low two bits of each serialized face byte; the face type sits in the bits
     * above them.
     */
    public static final byte FACE_TRIANGLE = 0;
    public static final byte FACE_QUADRANGLE = 1;

    /**
     * Shared empty model: facenum is 0 and the arrays are null, so every query loop runs zero
     * times.
     */
    public static final CollisionParts NIL = new CollisionParts();

    public int facenum;

	protected int[] types;
    protected Polygon[] faces;

    /**
     * One mask per face, written by updateBounds relative to the whole mesh extent; the array must
     * already have facenum slots when updateBounds runs.
     */
    protected int[] masks;

    /**
     * After updateBounds this holds per-axis midpoints and half-widths of the mesh extent (or the
     * octree root's bounds), not raw minima and maxima.
     */
    public final Rect3D bounds = new Rect3D();
    protected boolean usetree;
    protected CollisionTree tree;

    public CollisionParts(){

    }

    /**
     * Deep-copies each face by its concrete class, so the copy can be transformed without moving
     * the source; if cloning the octree throws, the copy runs without a tree.
     */
    public CollisionParts(CollisionParts c){
        facenum = c.facenum;
        faces = new Polygon[facenum];
        types = new int[facenum];
        for(int l=0;l<facenum;l++){
            types[l] = c.types[l];
            if(c.faces[l] instanceof Quadrangle){
                faces[l] = new Quadrangle((Quadrangle)c.faces[l]);
            }else{
                faces[l] = new Triangle((Triangle)c.faces[l]);
            }
        }
        usetree = c.usetree;
        try{
            tree = c.tree!=null?(CollisionTree)c.tree.clone():null;
        }catch(Exception e){
            usetree = false;
        }
        masks = c.masks!=null?c.masks.clone():null;
        bounds.set(c.bounds);
    }

    /**
     * out must already hold facenum allocated faces, as a copy made with the copy constructor
     * does; its masks and bounds are then rebuilt from the moved faces.
     */
    public CollisionParts transform(Matrix m, CollisionParts out){
        for(int l=0;l<facenum;l++)faces[l].transform(m,out.faces[l]);
        out.updateBounds();
        return out;
    }

    //----------------------------------------------------------------------

    public float check(Vector3D q, Vector3D w){
    	// The query mask ANDed with each face mask must pass checkMask32 before the exact face
    	// test is run, so most faces are skipped cheaply.
    	final int mask = Mask3D.getMask32(bounds,q,w);
    	// 100 marks no hit; a face result of 100 or more leaves t at 100 and so also reports -1.
    	float t = 100;
    	float r;
    	for(int l=0;l<facenum;l++){
            if(Mask3D.checkMask32(mask&masks[l])){
            	if((r=faces[l].check(q,w))>=0)t=Math.min(t,r);
            }
    	}
    	return t==100?-1:t;
    }

    @Override
    public float check(Vector3D q, Vector3D w, Vector3D result, int[] type){
    	final int mask = Mask3D.getMask32(bounds,q,w);
    	
    	final float wx = w.x;
    	final float wy = w.y;
    	final float wz = w.z;
    	
    	float t = 100;
    	int tp = -1;
    	float r;
    	for(int l=0;l<facenum;l++){
            if(Mask3D.checkMask32(mask&masks[l])){
            	// Each hit adds its correction to w in place, so later faces are tested against
            	// the already adjusted vector and the corrections accumulate.
            	if((r=faces[l].check(q,w,result))>=0){
            		t=Math.min(t,r);
            		w.add(result);
            		tp = types[l];
            	}
            }
    	}
    	
    	// result becomes the total shift from the original w, and w is restored. type receives the
    	// type of the last face in array order that hit, which need not be the face giving the
    	// smallest t.
    	if(t!=100){
            result.set(w.x-wx,w.y-wy,w.z-wz);
            w.set(wx,wy,wz);
            if(type!=null)type[0] = tp;
        	return t;
    	}else{
    		return -1;
    	}
    }

    @Override
    public float check(Vector3D q, float r, boolean hemi, Vector3D result, int[] type){
    	// Same accumulate-and-restore scheme as the segment check, but the corrections move the
    	// centre q; hemi is passed to both the mask and the face tests.
    	final int mask = Mask3D.getMask32(bounds,q,r,hemi);
    	
    	final float qx = q.x;
    	final float qy = q.y;
    	final float qz = q.z;
    	
    	float t = 100;
    	int tp = -1;
    	float d;
    	for(int l=0;l<facenum;l++){
            if(Mask3D.checkMask32(mask&masks[l])){
            	if((d=faces[l].check(q,r,hemi,result))>=0){
            		t=Math.min(t,d);
            		q.add(result);
            		tp = types[l];
            	}
            }
    	}
    	
    	if(t!=100){
            result.set(q.x-qx,q.y-qy,q.z-qz);
            q.set(qx,qy,qz);
	        if(type!=null)type[0] = tp;
	    	return t;
    	}else{
    		return -1;
    	}
    }
    
    @Override
    public float check(Vector3D q, float r, float h, Vector3D result, int[] type){
    	Mask3D.getMask32(bounds,q,r,h);
    	final float qx = q.x;
    	final float qy = q.y;
    	final float qz = q.z;
    	float t = 100;
    	int tp = -1;
    	if(t!=100){
            result.set(q.x-qx,q.y-qy,q.z-qz);
            q.set(qx,qy,qz);
	        if(type!=null)type[0] = tp;
	    	return t;
    	}else{
    		return -1;
    	}
    }
    
    //----------------------------------------------------------------------

    @Override
	public float getHeight(float x, float z, float miny, float maxy, float ny, Vector3D neww, int[] type){
    	// The query is a vertical segment at (x, z): its centre y is the middle of miny..maxy and
    	// its half-height is half their gap. For example, miny 0 and maxy 10 give centre 5 and
    	// half-height 5, with zero width.
    	final int mask = Mask3D.getMask32(bounds, x, (miny+maxy)*0.5f, z, 0, (maxy-miny)*0.5f, 0);

    	float rety = -1000000;
    	float ry;
    	int tp = -1;
        for(int l=0;l<facenum;l++){
        	// Faces whose vy component is below ny are dropped before the mask test.
        	if(faces[l].vy<ny)continue;
            if(Mask3D.checkMask32(mask&masks[l]) && (ry=faces[l].getHeight(x,z))>=miny && ry<=maxy){
            	// Keeps the highest height inside miny..maxy, and -1000000 is returned when none
            	// qualifies. neww and type follow the last qualifying face in array order.
            	rety = Math.max(rety,ry);
                neww.set(faces[l].vx,faces[l].vy,faces[l].vz);
            	tp = types[l];
            }
        }
        if(type!=null)type[0] = tp;
        return rety;
	}

    //----------------------------------------------------------------------

	public void updateBounds(){
    	// An empty mesh returns here without touching masks or the tree.
    	if(facenum==0){
    		bounds.set(0,0,0,-1000,-1000,-1000);
    		return;    		
    	}

    	// The first three values are seeded high and the last three low, so the faces' extents
    	// replace them; afterwards x, y, z are minima and r, s, t are maxima.
    	faces[0].getMinMax(bounds.set(10000,10000,10000,-10000,-10000,-10000));

        for(int l=1;l<facenum;l++){
            faces[l].getMinMax(bounds);
        }

        // Copied out because the loops below reuse bounds as scratch for each face's rectangle.
        final float x = bounds.x;
        final float r = bounds.r;
        final float y = bounds.y;
        final float s = bounds.s;
        final float z = bounds.z;
        final float t = bounds.t;

        if(usetree){
            if(tree==null)tree = new CollisionTree();
            else tree.clear();

        	tree.getRootNode().setBounds(
                (x+r)*0.5f,(y+s)*0.5f,(z+t)*0.5f,
                (r-x)*0.5f,(s-y)*0.5f,(t-z)*0.5f
        	);

            for(int l=0;l<facenum;l++){
                // getRect writes the face's box into bounds, which is then both masked against the
                // mesh extent and inserted into the tree under face index l.
                masks[l] = Mask3D.getMask32(x,y,z,r,s,t,faces[l].getRect(bounds));
                tree.put(l,bounds);
            }

            // Replaces the last face's scratch box with the root node's bounds.
            bounds.set(tree.getRootNode().getBounds());

        }else{
            for(int l=0;l<facenum;l++){
                masks[l] = Mask3D.getMask32(x,y,z,r,s,t,faces[l].getRect(bounds));
            }

            // Midpoint and half-width per axis: for example, x from -2 to 6 gives 2 and 4.
            bounds.set(
            	(x+r)*0.5f,(y+s)*0.5f,(z+t)*0.5f,
                (r-x)*0.5f,(s-y)*0.5f,(t-z)*0.5f
            );
        }
    }

    //----------------------------------------------------------------------

    @Override
	public void writeExternal(ObjectOutput out) throws IOException{
        out.writeShort(facenum);

        for(int l=0;l<facenum;l++){
            if(faces[l] instanceof Triangle){
                // The type is shifted above the two kind bits, and writeByte keeps only the low 8
                // bits, so only types 0 to 63 round-trip. For example, type 5 writes 20 as a
                // triangle and 21 as a quadrangle.
                out.writeByte((types[l]<<2) | FACE_TRIANGLE);
            }else{
                out.writeByte((types[l]<<2) | FACE_QUADRANGLE);
            }
            ((Externalizable)faces[l]).writeExternal(out);
        }

    }

    @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
        // Masks, bounds and tree are not stored; they are rebuilt after all faces are read.
        facenum = in.readShort();
        types = new int[facenum];
        faces = new Polygon[facenum];
        for(int l=0;l<facenum;l++){
        	byte b =in.readByte();
            switch(b&3){
            case 0: faces[l] = new Triangle(); break;
            case 1: faces[l] = new Quadrangle(); break;
            }
            ((Externalizable)faces[l]).readExternal(in);
            // The 0xff mask undoes the sign extension of the byte, so the shift yields 0..63.
            types[l] = (b&0xff)>>2;
        }

        // masks must exist before updateBounds fills them; meshes of 40 or more faces also get the
        // octree.
        masks = new int[facenum];
        usetree = facenum>=40;
        updateBounds();
    }

    //----------------------------------------------------------------------

    protected class CollisionTree extends OctTree{
		@Override
		public Rect3D getIDBounds(int id, Rect3D r){
			// Tree ids are face indices, so a node's box is read from the enclosing mesh's face
			// array.
			return faces[id].getRect(r);
		}
    }

}
