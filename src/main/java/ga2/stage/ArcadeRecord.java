/*
 * Holds the outcome of an arcade run, a type code plus optional area, stage and total result
 * blocks, and writes it out field by field. writeExternal writes the type as a byte, then for each
 * of the three blocks a boolean presence flag followed by that block's own fields. readExternal
 * reads the same sequence back and creates a block only when its flag is true. The nested records
 * use their own writeExternal and readExternal pairs in the same way.
 */
package ga2.stage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ArcadeRecord implements Externalizable{
	/**
	 * Values stored in type; since type is written with writeByte, only values from -128 to 127
	 * survive the round trip.
	 */
	static public int TYPE_GAMEOVER 	= 0;
	static public int TYPE_AREACLEAR 	= 1;
	static public int TYPE_STAGECLEAR 	= 2;
	static public int TYPE_GAMECLEAR 	= 3;

	public int type;
	public AreaRecord area;
	public StageRecord stage;
	public TotalRecord total;
	
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(type);
		// The flag tells readExternal whether area fields follow; the area, stage, total order
		// here must match the read order exactly.
		if(area != null){
			out.writeBoolean(true);
			area.writeExternal(out);
		}
		else{
			out.writeBoolean(false);
		}

		if(stage != null){
			out.writeBoolean(true);
			stage.writeExternal(out);
		}
		else{
			out.writeBoolean(false);
		}

		if(total != null){
			out.writeBoolean(true);
			total.writeExternal(out);
		}
		else{
			out.writeBoolean(false);
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		type = in.readByte();
		
		// When a flag is false the field is left as it was, so a freshly constructed record keeps
		// null there.
		if(in.readBoolean()){
			area = new AreaRecord();
			area.readExternal(in);
		}
		
		if(in.readBoolean()){
			stage = new StageRecord();
			stage.readExternal(in);
		}
		
		if(in.readBoolean()){
			total = new TotalRecord();
			total.readExternal(in);
		}
	}	

	static public class AreaRecord{
		public int time;
		public int timerank;
		public int life;
		public int liferank;
		public int tec;
		public int tecrank;
		public int totalrank;
		public int score;
		
		/**
		 * Ranks are written as single bytes and read back sign-extended, so they must fit in
		 * -128..127; time, life, tec and score keep full int width.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeInt(time);
			out.writeByte(timerank);
			out.writeInt(life);
			out.writeByte(liferank);
			out.writeInt(tec);
			out.writeByte(tecrank);
			out.writeByte(totalrank);
			out.writeInt(score);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			time = in.readInt();
			timerank = in.readByte();
			life = in.readInt();
			liferank = in.readByte();
			tec = in.readInt();
			tecrank = in.readByte();
			totalrank = in.readByte();
			score = in.readInt();
		}
	}
	
	static public class StageRecord{
		public int [] arearank;
		public int totalrank;
		public int score;
		
		public void writeExternal(ObjectOutput out) throws IOException{
			// The array goes through Java serialization, so a null array or one of any length
			// comes back as written.
			out.writeObject(arearank);
			out.writeByte(totalrank);
			out.writeInt(score);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			arearank = (int[])in.readObject();
			totalrank = in.readByte();
			score = in.readInt();
		}				
	}
	
	static public class TotalRecord{
		public int [] stagerank;
		public int totalrank;
		public int score;
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(stagerank);
			out.writeByte(totalrank);
			out.writeInt(score);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			stagerank = (int[])in.readObject();
			totalrank = in.readByte();
			score = in.readInt();
		}						
	}
}
