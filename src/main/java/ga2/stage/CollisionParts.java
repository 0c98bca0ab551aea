/*
 * Holds the collision polygons of one object, built either as triangles from a model resource or
 * as quads around a box. orgpols keeps the untransformed shapes, and pols receives them
 * transformed by the current matrix. update(Matrix) stores a new matrix, recomputes the world
 * bounds and marks the polygons dirty; the costly retransform waits until updateCollision or
 * getPolygons runs. A setup call must come first so that the arrays exist.
 */
package ga2.stage;

import java.util.ArrayList;

import raldelin.data.ModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quadrangle;
import raldelin.geom.Rect3D;
import raldelin.geom.Triangle;
import raldelin.geom.Vector3D;
import raldelin.io.Resource;

public class CollisionParts {
	final Matrix mat = new Matrix();
	/**
	 * bounds is boundbody carried through mat; boundbody is set only by setup(Resource), not by
	 * the box setup.
	 */
	final Rect3D bounds = new Rect3D();
	final Rect3D boundbody = new Rect3D();
	boolean needscolupdate;

	int num;
	Polygon[] pols;
	Polygon[] orgpols;
	
	public void setup(Resource r) {
		ModelData md = (ModelData)r.getContent();
		num = 0;
		// First counts the triangles so that both arrays can be sized exactly.
		for(int l = 0; l < md.facenum; l++) {
			num += md.face[l].num;
		}
		if(num > 0) {
			pols = new Polygon[num];
			orgpols = new Polygon[num];
		
			int c = 0;
			for(int l = 0; l < md.facenum; l++) {
				ModelData.Face f = md.face[l];
				for(int j = 0; j < f.num; j++) {
					Triangle t = new Triangle();
					// Each slot gets two separate objects, so transforming into pols never changes
					// orgpols.
					pols[c] = f.toTriangle(md, j, mat, t);
					orgpols[c] = new Triangle(t);
					c++;
				}
			}
		}
		
		md.getBounds(boundbody);
	}
	
	/**
	 * Treats the rect as centre x,y,z with half-extents r,s,t; e.g. x=0, r=2 spans -2 to 2. Type 1
	 * leaves out the two y faces (4 quads), type 2 adds the six faces again with reversed vertex
	 * order (12), and any other type gives 6.
	 */
	public void setup(int coltype, Rect3D r) {
		ArrayList list = new ArrayList();
		float x1 = r.x - r.r;
		float y1 = r.y - r.s;
		float z1 = r.z - r.t;
		float x2 = r.x + r.r;
		float y2 = r.y + r.s;
		float z2 = r.z + r.t;
		if(coltype != 1) {
			list.add(new Quadrangle(
				x1,y1,z2,
				x2,y1,z2,
				x2,y1,z1,
				x1,y1,z1));
			list.add(new Quadrangle(
				x1,y2,z1,
				x2,y2,z1,
				x2,y2,z2,
				x1,y2,z2));
		}
		list.add(new Quadrangle(
			x1,y1,z1,
			x1,y2,z1,
			x1,y2,z2,
			x1,y1,z2));
		list.add(new Quadrangle(
			x2,y1,z2,
			x2,y2,z2,
			x2,y2,z1,
			x2,y1,z1));
		list.add(new Quadrangle(
			x1,y1,z1,
			x2,y1,z1,
			x2,y2,z1,
			x1,y2,z1));
		list.add(new Quadrangle(
			x1,y2,z2,
			x2,y2,z2,
			x2,y1,z2,
			x1,y1,z2));

		if(coltype == 2) {
			list.add(new Quadrangle(
				x1,y1,z2,
				x1,y1,z1,
				x2,y1,z1,
				x2,y1,z2));
			list.add(new Quadrangle(
				x1,y2,z1,
				x1,y2,z2,
				x2,y2,z2,
				x2,y2,z1));
			list.add(new Quadrangle(
				x1,y1,z1,
				x1,y1,z2,
				x1,y2,z2,
				x1,y2,z1));
			list.add(new Quadrangle(
				x2,y1,z2,
				x2,y1,z1,
				x2,y2,z1,
				x2,y2,z2));
			list.add(new Quadrangle(
				x1,y1,z1,
				x1,y2,z1,
				x2,y2,z1,
				x2,y1,z1));
			list.add(new Quadrangle(
				x1,y2,z2,
				x1,y1,z2,
				x2,y1,z2,
				x2,y2,z2));
		}
		num = list.size();
		pols = new Polygon[num];
		orgpols = new Polygon[num];
		
		for(int l = 0; l < num; l++) {
			pols[l] = (Quadrangle)list.get(l);
			orgpols[l] = new Quadrangle((Quadrangle)pols[l]);
		}
	}
	
	/**
	 * Only a different matrix triggers work, so calling this each frame with an unchanged matrix
	 * costs one comparison.
	 */
	public void update(Matrix m) {
		if(!mat.equals(m)) {
			mat.set(m);
			boundbody.transform1(mat, bounds);
			needscolupdate = true;
		}
	}

	public void updateCollision() {
		if(!needscolupdate) {
			return;
		}
		
		int n = num;
		for(int l = 0; l < n; l++) {
			orgpols[l].transform(mat,pols[l]);
		}
	
		needscolupdate = false;
	}
	
	final Rect3D r_1   = new Rect3D();

	/**
	 * Both overloads ignore r and v, copy all polygons into out from offs, and return the next
	 * free index; e.g. offs 5 with 6 polygons fills 5 to 10 and returns 11, so out must be large
	 * enough. Shared references are stored, not copies.
	 */
	int getPolygons(Rect3D r, Polygon[] out, int offs) {
		updateCollision();
		
		int n = num;
		for(int l = 0; l < n; l++) {
			out[offs++] = pols[l];
		}
		
		return offs;
	}	

	int getPolygons(Rect3D r, Vector3D v, Polygon[] out, int offs) {
		updateCollision();
		
		int n = num;
		for(int l = 0; l < n; l++) {
			out[offs++] = pols[l];
		}
		
		return offs;
	}	
}
