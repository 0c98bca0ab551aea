/*
 * Stretches its host script model `m` into a line from a start point toward a target player on
 * every update. The line takes its origin from the start point plus the parent offset. It takes
 * its length from the Z scale and its direction from an aimed rotation. It is shown only while
 * both players are visible and within the draw length. The effect keeps running until its time
 * runs out, end is called, or a player is missing or dead. finish then starts the "effect_end"
 * script.
 */
package ga2.gfx;

import ga2.stage.PlayerModel;

import raldelin.geom.KMath;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;

public class LineEffect extends KGLScriptModel.EffectExtension
{
	public static final int ROTTYPE_0	=0;
	public static final int ROTTYPE_1	=1;
	
	private final Vector3D target=new Vector3D();
	private final Vector3D start=new Vector3D();
	private final Vector3D scale=new Vector3D(1,1,1);
	private PlayerModel tarmodel;
	private PlayerModel mymodel;
	private final Vector3D tm_offset=new Vector3D();
	private final Vector3D pm_offset=new Vector3D();
	private final Quaternion baserot=new Quaternion();
	private int time;
	private float w;
	private int rottype;
	private boolean end;
	/**
	 * A negative value means the line is shown at any length.
	 */
	float drawlen=-1;
	/**
	 * cnt counts updates modulo interval; each time it wraps to 0 both players are fetched again
	 * from their stages.
	 */
	int cnt=0,interval=25;

	private final Vector3D v3_1=new Vector3D();
	private final Vector3D v3_2=new Vector3D();
	private final Quaternion q_1=new Quaternion();
	
	public LineEffect()
	{
		
	}
	
	/**
	 * Takes the host's current position and rotation as the start. Offsets, scale, draw length,
	 * interval and the end flag are not reset here.
	 */
	@Override
	public void init()
	{
		start.set(m.pos);
		target.set(start);
		baserot.set(m.rot);
		time=0;
		w=0;
		rottype=ROTTYPE_0;
		tarmodel=null;
		mymodel=null;
	}
	/**
	 * Non-positive values are ignored; while time is 0, w never grows and only the other
	 * conditions end the effect.
	 */
	public void setTime(int t)
	{
		if(t<=0)return;
		this.time=t;
	}
	/**
	 * An id of -1 leaves the current target as it is.
	 */
	public void setTarget(int tid)
	{
		if(tid!=-1)
		{
			tarmodel=m.getPlayerModelFromKGL(tid);
		}
	}
	public void setTarget(PlayerModel pm)
	{
		if(pm!=null)
		{
			tarmodel=pm;
		}
	}
	/**
	 * -1 is ignored; scale.z multiplies the line length written to the host's Z scale.
	 */
	public void setScale(float sc)
	{
		if(sc!=-1)
		{
			scale.set(sc,sc,sc);
		}
	}
	public void setParent(int pid)
	{
		if(pid!=-1)
		{
			mymodel=m.getPlayerModelFromKGL(pid);
		}
	}
	public void setParent(PlayerModel pm)
	{
		if(pm!=null)
		{
			mymodel=pm;
		}
	}
	public void setTargetOffset(Vector3D v)
	{
		if(v==null)return;
		tm_offset.set(v);
	}
	public void setParentOffset(Vector3D v)
	{
		if(v==null)return;
		pm_offset.set(v);
	}
	public void setDrawLength(float len)
	{
		drawlen=len;
	}
	public void end()
	{ // invoke effect quit
		end=true;
	}
	public void setInterval(int num)
	{
		if(num>0){interval=num;}
	}

	@Override
	public int updateEffect()
	{
		// Progress grows by accuracyTime/time each update; for example 16 and 160 add 0.1, so w
		// reaches 1 after ten updates.
		if(time>0)w+=1.0f*accuracyTime/time;
		// #0 set target position relative to parent-model
		v3_1.set(tarmodel!=null?tarmodel.pos:target).sub(mymodel!=null?mymodel.pos:start);
		// #1 sub offset
		v3_2.set(tm_offset).slopeY(KMath.R2D(KMath.getDir(v3_1))).scale(-1);
		// Only the horizontal part of the offset is rotated; its y is kept as given.
		v3_2.y=tm_offset.y;
		v3_1.add(v3_2);
		// #2 calculate matrix
		Vector3D p=new Vector3D();
		p.set(start);
		if(pm_offset!=null)
		{
			v3_2.set(pm_offset).slopeY(KMath.R2D(KMath.getDir(v3_1)));
			v3_2.y=pm_offset.y;
			p.add(v3_2);
		}
		m.pos.set(p);
		// Z scale equals the line length times scale.z; a length of 4 with scale.z 0.5 gives 2,
		// while X and Y stay the same.
		m.scale.set(m.scale.x,m.scale.y,v3_1.length()*scale.z);
		if (tarmodel != null && tarmodel.isVisible() && mymodel != null && mymodel.isVisible()
				&& ((drawlen < 0) || (v3_1.length() < drawlen)))
		{
			m.setVisible(true);
		}else
		{
			m.setVisible(false);
		}
		if(mymodel!=null)
		{
			// The vector is turned by the parent's facing before the rotation is aimed along it.
			v3_1.slopeY2(KMath.R2D(mymodel.dir));
		}
		KMath.aimQuaternion(v3_1.normalize(),q_1);
		m.rot.set(q_1);
		m.updateMatrix();
		m.updateBounds();
		cnt=(cnt+1)%interval;
		// Returns -1 while the effect should continue and 0 once progress reaches 1, end was
		// called, or either player is missing or dead.
		if(!(w>=1)&&!end&&tarmodel!=null&&!tarmodel.isDead()&&mymodel!=null&&!mymodel.isDead())
		{
			if(cnt==0)
			{ // periodically re-fetch both models from their stage
				tarmodel=(PlayerModel)tarmodel.getStage().getModel(tarmodel.getID());
				mymodel=(PlayerModel)mymodel.getStage().getModel(mymodel.getID());
			}
			return -1;
		}
		return 0;
	}

	@Override
	public void finish()
	{
		if(m!=null)
		{
			m.startScript("effect_end");
		}
	}

}
