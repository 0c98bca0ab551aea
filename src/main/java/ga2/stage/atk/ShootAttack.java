/*
 * Configures a projectile attack and simulates its flight step by step. ShootAttack holds the
 * launch velocity, lifetime in milliseconds, motion type, gravity, bounce settings and packed
 * Bezier anchors. Context.start maps these through the launching matrix into world space. Each
 * updateAttack advances elapsed time, asks getPos for the new point, sweeps the step against stage
 * polygons and then models, and lets finishUpdate move pos and pick a status code. Parameters are
 * serialized as fixed-point shorts scaled by 1000.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class ShootAttack extends AttackParam{
	/**
	 * Velocity is in launcher-local space; time is the lifetime in milliseconds, compared against
	 * the accumulated cdt.
	 */
	public float vx,vy,vz,time;
	public int movetype;
	public float g,a;
	/**
	 * Ten floats per segment: outgoing control of the previous anchor (0-2), incoming control
	 * (3-5), anchor position (6-8), cumulative end time in seconds (9).
	 */
	public float[] b;
	public int bndnum=0;
	public float bndk=.3f,bndy=3f,bndg=16f;
	public boolean disable_hitscp_wall;
	public boolean init_pos_enabled;
	public boolean checkpos_middle_enabled;
	public ShootAttack(){
		autokill=false;
		pierceobj=false;
		piercemap=false;
		constraint=false;
	}
	public ShootAttack(float sz,float tm,float x,float y,float z){
		this();
		vx=x;vy=y;vz=z;
		size=sz;time=tm;
	}
	/**
	 * bAnchor counts anchors including the launch point, so 3 anchors give 20 floats for two
	 * segments; zero or less leaves b null.
	 */
	public ShootAttack(float sz,float tm,int bAnchor){
		this(sz,tm,0,0,0);
		if(bAnchor>0)
			b=new float[(bAnchor-1)*10];
	}
	public void bound(int num){
		bound(num,.3f,3,16);
	}
	public void bound(int num,float k,float y,float g){
		bndnum=num;
		bndk=k;
		bndy=y;
		bndg=g;
	}
	/**
	 * For num 2 with a 20-float b, this writes b[13..18] and b[19]=b[9]+t/1000, then skips p2
	 * because tt reaches 20.
	 */
	public void setBezierAnchor(int num,Vector3D p0,Vector3D p1,Vector3D p2,int t){
		if(num<0||num>b.length/10)return;
		if(num==0){
			b[0]=p2.x;
			b[1]=p2.y;
			b[2]=p2.z;
		}else{
			float t0=0;
			if(num>1)
				t0=b[num*10-11];
			int tt=num*10-7;
			b[tt++]=p0.x;b[tt++]=p0.y;b[tt++]=p0.z;
			b[tt++]=p1.x;b[tt++]=p1.y;b[tt++]=p1.z;
			b[tt++]=t0+t/1000f;
			if(tt<b.length){
				b[tt++]=p2.x;b[tt++]=p2.y;b[tt++]=p2.z;
			}
		}
	}
	Vector3D v1=new Vector3D(),v2=new Vector3D();
	/**
	 * Places the incoming handle l0 behind and the outgoing handle l1 ahead of v0 along r's local
	 * x axis, reusing the v1 and v2 fields.
	 */
	public void setBezierAnchor(int num,Vector3D v0,Quaternion r,float l0,float l1,int t){
		Matrix mat;
		if(r!=null)mat=r.toMatrix();
		else mat=new Matrix();
		v1.set(-l0,0,0).transform0(mat).add(v0);
		v2.set( l1,0,0).transform0(mat).add(v0);
		setBezierAnchor(num,v1,v0,v2,t);
	}
	public AttackContext getContext(){return new Context();}
	public class Context extends AttackContext{
		Matrix pmat;
		Quaternion rot=new Quaternion();
		float x0,y0,z0,cdt;
		final Vector3D vec=new Vector3D(),vTmp1=new Vector3D(),vTmp2=new Vector3D(),vTmp3=new Vector3D(),vTmp4=new Vector3D();
		final Rect3D hitRegion=new Rect3D();
		public void start(Attack a,AmpedModel p,Matrix mat,Vector3D lpos){
			// A zero velocity gets a tiny z component so normalize and aimQuaternion have a
			// direction; this writes the shared parameter itself.
			if(vx==0&&vy==0&&vz==0)
				vz=.0001f;
			attack=a;
			parent=p;
			// x0..z0 is the trajectory origin, while pos starts at the matrix origin, so the first
			// step's displacement covers the gap.
			pos.set(lpos).transform(mat);
			x0=pos.x;y0=pos.y;z0=pos.z;
			pos.set(0,0,0).transform(mat);
			if(init_pos_enabled)
				pos.set(x0,y0,z0);
			// Aims opposite the world velocity; rottype 2 flattens the aim to the horizontal
			// plane.
			vec.set(-vx,-vy,-vz).transform0(mat);
			if(rottype==2)vec.y=0;
			KMath.aimQuaternion(vec.normalize(), rot);
			vec.set(vx,vy,vz).transform0(mat).scale(1f/(float)Math.sqrt(mat.abs()));
			cdt=0;first=true;
			
			int i;
			if(b!=null&&b.length>0){
				// Anchor 0 is the launch point, so there is one more anchor than stored segments.
				int anum=1+b.length/10;
				bezierA=new Vector3D[anum];
				bezierC=new Vector3D[anum][2];
				bezierT=new float[anum];
				bezierT[0]=0;
				bezierA[0]=new Vector3D(lpos);
				bezierA[0].transform(mat);
				for(i=0;i<anum-1;i++){
					int bi=i*10;
					bezierC[i][1]=new Vector3D(b[bi+0],b[bi+1],b[bi+2]);
					bezierC[i+1][0]=new Vector3D(b[bi+3],b[bi+4],b[bi+5]);
					bezierA[i+1]=new Vector3D(b[bi+6],b[bi+7],b[bi+8]);
					bezierT[i+1]=b[bi+9];
					bezierC[i][1].transform(mat);
					bezierC[i+1][0].transform(mat);
					bezierA[i+1].transform(mat);
				}
			}
		}
		/**
		 * Returns the nearest damaging model distance within hitLen; without pierceobj it stops at
		 * the first model that takes damage.
		 */
		protected float checkObj(Vector3D nextpos,Vector3D adjust){
			float tobj=hitLen;
			AmpedModel[] m=parent.getStage().getModels(hitRect,adjust);
			for(int i=0;i<m.length&&m[i]!=null;i++){
				if(!getAttackParam().selfhit&&m[i]==parent)continue;
				if(isSource(m[i]))continue;
				if(isPierced(m[i].getID()))continue;
				float r=m[i].check(hitRect,adjust,hitResult,2);
				if(r<0||r>hitLen)
					continue;
				if(giveDamage(m[i],getAttackParam(),pos,vec,getAttackSource())){
					if(r<tobj){
						tobj=r;
						hitModel=m[i];
					}
					if(!getAttackParam().pierceobj)break;
				}
			}
			return tobj;
		}
		Vector3D[] bezierA;
		Vector3D[][] bezierC;
		float[] bezierT;
		int bnd;
		float px,py,pz,pvx,pvy,pvz;
		boolean first;
		AmpedModel hitmdl;
		/**
		 * Phase boundaries in seconds for movetype 1.
		 */
		static final float T0=.3f,T1=.9f;
		public Vector3D getPos(float t,float dt,Vector3D dst){
			// Once the shot has bounced, it flies ballistically under bndg from the bounce point,
			// whatever the movetype.
			if(bnd>0){
				dst.set(vec).scale(t).add(x0,y0,z0);
				dst.y-=.5f*bndg*t*t;
			}else switch(movetype){
			case 0:
				// With vec=(0,0,10), a=0, g=9.8 and t=1, the offset from the origin is
				// (0,-4.9,10).
				dst.set(vec).scale(t+a*t*t).add(x0,y0,z0);
				dst.y-=.5f*g*t*t;
				break;
			case 1:
				// Straight flight until T0, then a quadratic curve that turns toward
				// parent.envbox, then a straight line using the last curve point and velocity.
				if(t<T0){
					dst.set(vec).scale(t).add(x0,y0,z0);
				}else if(t<T1){
					dst.set(vec).scale(T1).add(x0,y0,z0);
					vTmp2.set(parent.envbox.x,parent.envbox.y,parent.envbox.z).sub(dst);
					vTmp2.scale(vec.length()/vTmp2.length());
					pvx=vTmp2.x;pvy=vTmp2.y;pvz=vTmp2.z;
					dst.set(vec).scale(.17999999f);
					vTmp2.scale(.17999999f).add(dst);
					// bt maps t from 0.3..0.9 onto 0..1.
					float bt=(t-T0)*1.6666667f,cx,cy,cz;
					cx=2*dst.x*bt*(1-bt)+vTmp2.x*bt*bt;
					cy=2*dst.y*bt*(1-bt)+vTmp2.y*bt*bt;
					cz=2*dst.z*bt*(1-bt)+vTmp2.z*bt*bt;
					dst.set(vec).scale(T0).add(x0,y0,z0).add(cx,cy,cz);
					// The final phase continues from the px..pvz values stored here on the last
					// middle-phase call.
					px=dst.x;py=dst.y;pz=dst.z;
				}else{
					dst.set(pvx,pvy,pvz).scale(t-T1).add(px,py,pz);
				}
				break;
			case 2:
				if(bezierA==null)break;
				int l;for(l=0;l<bezierA.length;l++)if(t<bezierT[l])break;
				if(l<bezierA.length){
					int i=l-1;
					// With bezierT={0,1,3} and t=2, l is 2, i is 1, and t1 is 0.5.
					float t1=(t-bezierT[i])/(bezierT[l]-bezierT[i]);
					float t2=t1*t1,t3=t2*t1;
					float u1=1-t1,u2=u1*u1;
					vTmp2.set(bezierC[i][1]).sub(bezierA[i]);
					vTmp3.set(bezierC[l][0]).sub(bezierA[i]);
					vTmp4.set(bezierA[l]).sub(bezierA[i]);
					// Cubic Bezier evaluated relative to bezierA[i], so the start term drops out.
					dst.x=3*u2*t1*vTmp2.x+3*u1*t2*vTmp3.x+t3*vTmp4.x;
					dst.y=3*u2*t1*vTmp2.y+3*u1*t2*vTmp3.y+t3*vTmp4.y;
					dst.z=3*u2*t1*vTmp2.z+3*u1*t2*vTmp3.z+t3*vTmp4.z;
					dst.add(bezierA[i]);
				}else
					dst.set(bezierA[bezierA.length-1]);
				break;
			}
			return dst;
		}
		public int updateAttack(int dt){
			Vector3D v=vTmp1;
			float sz=size,rx=0,ry=0,rz=0;
			// Clamps the step so cdt never passes time: with time 1000, cdt 980 and dt 33, fdt is
			// 20.
			float fdt=Math.min(dt,time-cdt);
			cdt+=fdt;
			getPos(cdt*.001f,fdt*.001f,v);
			v.sub(pos);
			hitRegion.set(pos.x,pos.y,pos.z,sz,sz,sz);
			// 100000 means no hit; a hit value is a fraction of the step v.
			float t=100000;
			float r;
			if(!piercemap){
				vTmp3.set(pos);
				if(checkpos_middle_enabled)
					vTmp3.add(0,0.5f*sz,0);
				t=checkStage(hitRegion,vTmp3,v,vTmp2,t);
				rx=vTmp2.x;ry=vTmp2.y;rz=vTmp2.z;
			}
			boolean hitobj=false;
			// Models are not checked on the first update.
			if(!first){
				if((r=checkModels(hitRegion,v,vTmp2,t))>=0){
					t=r;hitobj=true;
					guard=checkGuard();
				}
			}
			// finishUpdate returns 4 for a wall hit, 2 for a model hit and 3 for expiry.
			int i;i=finishUpdate(t,hitobj,v,vTmp2);
			// Reflects the direction about the wall normal as d-2(d·n)n; d=(0,-1,0) with n=(0,1,0)
			// becomes (0,1,0). cdt resets so getPos restarts from the bounce point.
			if(i==4&&bnd<bndnum){
				bnd++;
				x0=pos.x;y0=pos.y;z0=pos.z;
				float spd=first?Vector3D.length(vx,vy,vz)*bndk
				                 :v.length()/(fdt*.001f)*bndk;
				vec.set(v).normalize();
				vTmp2.set(rx,ry,rz).normalize().scale(-2*vec.dot(vTmp2));
				vec.add(vTmp2).scale(spd);
				vec.y+=bndy;
				cdt=0;
				if(vec.y>.5f)i=6;
			}
			if(i==4&&rottype==3){
				v.y=0;v.normalize().scale(-1);
				KMath.aimQuaternion(v,rot);
			}
			// rottype 1 faces opposite the step direction on every update.
			if(rottype==1){
				KMath.aimQuaternion(v.normalize().scale(-1),rot);
			}
			first=false;
			return i;
		}
		/**
		 * Derives the attacker id from source, else parent, using the owner id for items. A step
		 * longer than size is swept for the earliest hit fraction. Otherwise a static overlap of
		 * radius size counts only when its normal opposes motion, giving t=0. ret ends holding the
		 * chosen normal, or zero.
		 */
		float checkStage(Rect3D reg,Vector3D q,Vector3D w,Vector3D ret,float t){
			int l;
			int attacker=-1;
			if(source!=null) {
				if (source instanceof ItemModel) {
					attacker = ((ItemModel) source).getParentID();
				} else {
					attacker = source.getID();
				}
			}else if(parent!=null) {
				if (parent instanceof ItemModel) {
					attacker = ((ItemModel) parent).getParentID();
				} else {
					attacker = parent.getID();
				}
			}
			Polygon[] p=parent.getStage().getStagePolygons(reg,w,true,attacker);
			float wsize=w.lengthSq();
			float rx=0,ry=0,rz=0,r;
			if(size*size<wsize){
				for(l=0;p[l]!=null;l++)
					if((r=p[l].check(q,w,ret))>=0&&r<t){
						t=r;
						rx=ret.x;ry=ret.y;rz=ret.z;
					}
			}else for(l=0;p[l]!=null;l++)
				if((r=p[l].check(q,size,false,ret))>=0)
					if(ret.dot(w)<0){
						t=0;rx=ret.x;ry=ret.y;rz=ret.z;
					}
			ret.set(rx,ry,rz);
			return t;
		}
		float checkModels(Rect3D q,Vector3D w,Vector3D ret,float t0){
			if(noattack)return -1;
			hitmdl=null;
			float t=t0,r;
			AmpedModel[] m=parent.getStage().getModels(q,w);
			for(int l=0;l<m.length&&m[l]!=null;l++){
				// Equivalent to selfhit or the model not being the attacker.
				if(!(getAttackParam().selfhit||(!getAttackParam().selfhit&&!isAttacker(m[l]))))continue;
				if(isSource(m[l]))continue;
				if((r=m[l].check(q,w,ret,2))<0||r>t)continue;
				refineAttackVec(m[l],w,ret);
				if(giveDamage(m[l],getAttackParam(),pos,ret,getAttackSource())&&(!pierceobj)){
					t=r;hitmdl=m[l];
					break;
				}
			}
			// Stays -1 when every candidate is pierced or spared, because t only changes on a
			// damaging hit without pierceobj.
			return t<t0?t:-1;
		}
		/**
		 * The hit counts as guarded only when the model's running frame method is one of the three
		 * named guard methods.
		 */
		boolean checkGuard(){
			if(hitmdl==null)return false;
			if(hitmdl.getRunningKFrame()==null)return false;
			if(hitmdl.getRunningKFrame().getKMethod()==null)return false;
			String m=hitmdl.getRunningKFrame().getKMethod().name;
			if(m==null)return false;
			if(!m.equals("guard0")&&!m.equals("guard1")&&!m.equals("xcguard"))return false;
			return true;
		}
		void refineAttackVec(AmpedModel m,Vector3D w,Vector3D ret){
			if(noadjustdir){
				ret.set(w).normalize();
				return;
			}
			// f is five times the horizontal distance, so the added bias has length 0.2: a target
			// 10 units along x adds (0.2,0,0).
			float f=vTmp2.set(m.envbox.x,0,m.envbox.z).sub(pos.x,0,pos.z).length()*5;
			if(f!=0)ret.set(w).normalize().add((m.envbox.x-pos.x)/f,0,(m.envbox.z-pos.z)/f).normalize();
			else ret.set(w).normalize();
		}
		int finishUpdate(float t,boolean hitobj,Vector3D v,Vector3D ref){
			if(t<100000){
				if(!hitobj){
					// Unless disable_hitscp_wall is set, the parent gets the "hit_b0" notice and
					// pos moves to the contact point; otherwise pos stays put, and both paths
					// return 4.
					if(!((ShootAttack)getAttackParam()).disable_hitscp_wall) {
						parent.attackHit(null, getAttackParam(), 0, "hit_b0", 0);
						pos.add(v.x * t, v.y * t, v.z * t);
					}
					return 4;
				}else{
					pos.add(v.x*t,v.y*t,v.z*t);
					return 2;
				}
			}
			pos.add(v);
			if(cdt>=time)return 3;
			if(hitobj)return 1;
			return 0;
		}
		public void attacked(AmpedModel m,int d,String hs,int hsflag){}
		public void attackHit(AmpedModel m,int d,String hs,int hsflag) {}
		public Matrix getMatrix(Matrix mat){return mat.init().translate(pos).rotate(rot);}
		public AttackParam getAttackParam(){return ShootAttack.this;}
	}
	/**
	 * Scaled values beyond ±32.767 wrap in a short; for example, vx=2.5 is stored as 2500.
	 */
	public void writeExternal(ObjectOutput o)throws IOException{
		super.writeExternal(o);
		o.writeShort((int)(size*1000));
		o.writeShort((int)(vx*1000));
		o.writeShort((int)(vy*1000));
		o.writeShort((int)(vz*1000));
		o.writeShort((int)(time));
		o.writeByte(movetype);
		o.writeShort((int)(g*1000));
		o.writeShort((int)(a*1000));
		o.writeObject(b);
		o.writeByte(bndnum);
		o.writeShort((int)(bndk*1000));
		o.writeShort((int)(bndy*1000));
		o.writeShort((int)(bndg*1000));
		int b=0;
		//per bits 0=disable_hitscp_wall, 1=init_pos_enabled, 2=checkpos_middle_enabled
		if(disable_hitscp_wall)b|=0b1;
		if(init_pos_enabled)b|=0b10;
		if(checkpos_middle_enabled)b|=0b100;
		o.writeByte(b);
		// Zero padding that readExternal reads back and discards.
		o.writeByte(0);o.writeShort(0);o.writeInt(0);
	}
	public void readExternal(ObjectInput i)throws IOException,ClassNotFoundException{
		super.readExternal(i);
		size=i.readShort()*0.001f;
		vx=i.readShort()*0.001f;
		vy=i.readShort()*0.001f;
		vz=i.readShort()*0.001f;
		// Masked as unsigned, so time reads back in the range 0..65535 milliseconds.
		time=i.readShort()&0xFFFF;
		movetype=i.readByte();
		g=i.readShort()*0.001f;
		a=i.readShort()*0.001f;
		b=(float[])i.readObject();
		bndnum=i.readByte();
		bndk=i.readShort()*0.001f;
		bndy=i.readShort()*0.001f;
		bndg=i.readShort()*0.001f;
		int b = i.readByte();
		disable_hitscp_wall = (b & 0b1) != 0;
		init_pos_enabled = (b & 0b10) != 0;
		checkpos_middle_enabled = (b & 0b100) != 0;
		i.readByte();i.readShort();i.readInt();
	}
}
