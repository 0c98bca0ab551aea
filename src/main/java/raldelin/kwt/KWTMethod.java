/*
 * Records a sequence of steps for a UI Container, such as frame jumps, animated moves and plays,
 * pauses, sounds, visibility, enable and focus changes, and method or script calls. Builder
 * methods append an Instruction to a fixed-size array and most return this for chaining; getNum
 * and getInstruction hand the steps back in order. Each Instruction acts once through process and
 * is then polled through isRunning to learn whether it is still going. The list externalizes as a
 * count byte, then for each step a type tag byte and that step's own fields. readExternal rebuilds
 * the matching subclass from the tag.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.scp.KFrame;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;

public class KWTMethod implements Externalizable {

	public static final int serialVersionUID=1;

	/**
	 * Number of filled slots, which is also the index the next append writes to.
	 */
	int num;
	Instruction[] i;

	public KWTMethod(){
		this(10);
	}

	/**
	 * Capacity is fixed at c; appending one more step than that throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public KWTMethod(int c) {
		i = new Instruction[c];
	}

	public KWTMethod skipTo(float frame){
		i[num++] = new Skip(frame);
		return this;
	}

	public KWTMethod moveTo(float frame, float spd, boolean wait) {
		i[num++] = new Move(frame, spd, wait);
		return this;
	}

	public KWTMethod play(float sf, float ef, float spd, int loop, boolean wait) {
		i[num++] = new Play(sf, ef, spd, loop, wait);
		return this;
	}

	public KWTMethod wait(int time) {
		i[num++] = new Wait(time);
		return this;
	}
	public KWTMethod disappear() {
		return disappear(false);
	}
	public KWTMethod disappear(boolean b) {
		i[num++] = new Disappear(b);
		return this;
	}

	public void add(Instruction in){
		i[num++]=in;
	}

	public KWTMethod playSound(String s,float vol,float pitch) {
		i[num++] = new PlaySound(s,vol,pitch);
		return this;
	}
	/**
	 * Passes a null target name, so PerformMethod runs the method on the very container it is
	 * processed with.
	 */
	public KWTMethod performMethod(String method) {
		i[num++] = new PerformMethod(null,method);
		return this;
	}
	public KWTMethod setVisible(boolean b) {
		i[num++] = new SetVisible(b);
		return this;
	}
	public KWTMethod setEnable(boolean b) {
		i[num++] = new SetEnable(b);
		return this;
	}
	public KWTMethod requestFocus(String name) {
		i[num++] = new RequestFocus(name);
		return this;
	}

	public int getNum() {
		return num;
	}

	public Instruction getInstruction(int n) {
		return i[n];
	}

	/**
	 * process is the one-shot action. isRunning is the poll, returning true while the step is
	 * still in progress. Of the subclasses shown, only Wait reads dt.
	 */
	public static abstract class Instruction implements Externalizable{
		public abstract void process(Container c);
		public abstract boolean isRunning(Container c,int dt);
		public abstract void readExternal(ObjectInput in) throws IOException, ClassNotFoundException;
		public abstract void writeExternal(ObjectOutput out) throws IOException;
	}
	/**
	 * Jumps the container's frame at once and never reports itself as running.
	 */
	public static class Skip extends Instruction {
		float frame;
		public Skip(){
		}
		public Skip(float f){
			frame=f;
		}
		public float getFrame() {
			return frame;
		}
		public void setFrame(float frame) {
			this.frame = frame;
		}
		public void process(Container c) {
			c.skipFrameTo(frame);
		}
		public boolean isRunning(Container c, int dt) {
			return false;
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			frame=in.readFloat();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeFloat(frame);
		}
	}
	public static class Move extends Instruction {
		float frame;
		float spd=1;
		boolean wait=true;
		public Move(){
		}
		public Move(float f,float s,boolean w){
			frame=f;
			spd=s;
			wait=w;
		}
		public float getFrame() {
			return frame;
		}
		public void setFrame(float frame) {
			this.frame = frame;
		}
		public float getSpeed() {
			return spd;
		}
		public void setSpeed(float spd) {
			this.spd = spd;
		}
		public boolean isWait() {
			return wait;
		}
		public void setWait(boolean wait) {
			this.wait = wait;
		}
		public void process(Container c) {
			c.moveFrameTo(frame,spd);
		}
		/**
		 * With wait false the step ends at once; otherwise it lasts as long as the container
		 * reports it is animating.
		 */
		public boolean isRunning(Container c, int dt) {
			return wait? c.isAnimating():false;
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			frame=in.readFloat();
			spd=in.readFloat();
			wait=in.readBoolean();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeFloat(frame);
			out.writeFloat(spd);
			out.writeBoolean(wait);
		}
	}
	public static class Play extends Instruction {
		float sf;
		float ef;
		float spd=1;
		int loop=1;
		boolean wait=true;
		public Play(){
		}
		public Play(float s,float e,float sp,int l,boolean w){
			sf=s;
			ef=e;
			spd=sp;
			loop=l;
			wait=w;
		}
		public float getStart() {
			return sf;
		}
		public void setStart(float sf) {
			this.sf = sf;
		}
		public float getEnd() {
			return ef;
		}
		public void setEnd(float ef) {
			this.ef = ef;
		}
		public float getSpeed() {
			return spd;
		}
		public void setSpeed(float spd) {
			this.spd = spd;
		}
		public int getLoop() {
			return loop;
		}
		public void setLoop(int loop) {
			this.loop = loop;
		}
		public boolean isWait() {
			return wait;
		}
		public void setWait(boolean wait) {
			this.wait = wait;
		}

		public void process(Container c) {
			c.play(sf,ef,spd,loop);
		}
		/**
		 * Same rule as Move: with wait it lasts while the container animates.
		 */
		public boolean isRunning(Container c, int dt) {
			return wait ? c.isAnimating():false;
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			sf=in.readFloat();
			ef=in.readFloat();
			spd=in.readFloat();
			loop=in.readInt();
			wait=in.readBoolean();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeFloat(sf);
			out.writeFloat(ef);
			out.writeFloat(spd);
			out.writeInt(loop);
			out.writeBoolean(wait);
		}
	}
	public static class Wait extends Instruction {
		int time;
		public Wait(){
		}
		public Wait(int t){
			time=t;
		}
		public int getTime() {
			return time;
		}
		public void setTime(int time) {
			this.time = time;
		}
		public void process(Container c) {
		}
		/**
		 * Running while dt is at most time, e.g. with time=500 it is still running at dt=500 and
		 * ends at dt=501.
		 */
		public boolean isRunning(Container c, int dt) {
			if (dt<=time) {
				return true;
			}
			return false;
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			time=in.readInt();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(time);
		}
	}
	public static class PlaySound extends Instruction {
		public String name="";
		public float vol=1;
		public float pitch=1;
		public PlaySound(){
		}
		public PlaySound(String s,float v,float p){
			name=s;
			vol=v;
			pitch=p;
		}
		public void process(Container c) {
			c.playSound(name,vol,pitch);
		}
		public boolean isRunning(Container c, int dt) {
			return false;
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.name=in.readUTF();
			vol=in.readFloat();
			pitch=in.readFloat();
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(name);
			out.writeFloat(vol);
			out.writeFloat(pitch);
		}
	}
	public static class Disappear extends Instruction {
		public boolean removeentry = false;
		public Disappear(){}
		public Disappear(boolean b){
			removeentry=b;
		}
		/**
		 * With removeentry false, c.getEntry() must be a Container.ComponentEntry, or the cast
		 * throws ClassCastException. Its component is then set to null instead of c.disappear()
		 * being called.
		 */
		public void process(Container c) {
			if (removeentry) {
				c.disappear();
			} else {
				Container.ComponentEntry cd=(Container.ComponentEntry)c.getEntry();
				cd.changeComponent(null);
			}
		}
		public boolean isRunning(Container c, int dt) {
			return false;
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			removeentry=in.readBoolean();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(removeentry);
		}
	}
	public static class PostCommand extends Instruction {
		public String cmd="";
		public PostCommand(){
		}
		public PostCommand(String s){
			cmd=s;
		}
		public void process(Container c) {
			c.postActionEvent(cmd, 0);
		}
		public boolean isRunning(Container c, int dt) {
			return false;
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			cmd=in.readUTF();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(cmd);
		}
	}
	public static class PerformMethod extends Instruction {
		public String name,method=""; //nameはないかも
		Container playcnt;
		public PerformMethod(){
		}
		public PerformMethod(String n,String m){
			name=n;
			method=m;
		}
		/**
		 * Target choice: a null or empty name uses c, and a found Container is used. A found
		 * non-Container makes the step do nothing. A name that finds nothing falls back to c with
		 * method set to "", and that value stays in the field for any later run.
		 */
		public void process(Container c) {
			if (name!=null && name.length()!=0) {
				Component cc=c.findComponent(name);
				if (cc==null) {
					playcnt=c;
					method="";
				} else if (cc instanceof Container) {
					playcnt=(Container)cc;
				} else {
					return;
				}
			} else {
				playcnt=c;
			}
			playcnt.performMethod(method);
		}
		public boolean isRunning(Container c, int dt) {
			return false;
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			boolean b=in.readBoolean();
			if(b) this.name=in.readUTF();
			method=in.readUTF();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// writeUTF cannot take null, so a presence flag comes before the name. On read, a
			// false flag leaves name as it was.
			if(name!=null){
				out.writeBoolean(true);
				out.writeUTF(name);
			}else{
				out.writeBoolean(false);
			}
			out.writeUTF(method);
		}
	}
	public static class PerformKWTScript extends Instruction {
		public KScript ks;
		public String name;
		public KFrame kframe;
		int time;
		public PerformKWTScript(){
		}
		public PerformKWTScript(KScript s,String n){
			ks=s;
			name=n;
		}
		/**
		 * If no method has that name, kframe keeps its current value. time is stamped from the
		 * container's clock so the first poll measures from here.
		 */
		public void process(Container c) {
			KMethod km = ks.getKClass().getKMethod(name);
			if(km!=null) kframe = KFrame.start(ks,km);
			time = c.getClock().getTime();
		}
		public boolean isRunning(Container c, int dt) {
			if(kframe==null) return false;
			// Feeds the frame only the clock time elapsed since the previous poll, then runs it
			// and repaints. The step keeps running while exec returns a frame other than null or
			// STOPPED.
			int t=c.getClock().getTime();
			kframe.addDt(t-time);
			time=t;
			KFrame kf = KFrame.exec(kframe);
			c.repaint();
			if(kf != null && kf!=KFrame.STOPPED){
				kframe = kf;
				return true;
			}
			return false;
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			//なし
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			//なし
		}
	}
	public static class SetVisible extends Instruction {
		boolean visible;
		public SetVisible() {
		}
		public SetVisible(boolean b) {
			visible = b;
		}

		@Override
		public void process(Container c) {
			c.setVisible(visible);
		}

		@Override
		public boolean isRunning(Container c, int dt) {
			return false;
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			visible=in.readBoolean();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(visible);
		}
	}
	public static class SetEnable extends Instruction {
		boolean enable;
		public SetEnable() {
		}
		public SetEnable(boolean b) {
			enable = b;
		}
		@Override
		public void process(Container c) {
			c.setEnabled(enable);			
		}

		@Override
		public boolean isRunning(Container c, int dt) {
			return false;
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			this.enable = in.readBoolean();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(enable);
		}	
	}
	public static class RequestFocus extends Instruction {
		String name;
		public RequestFocus() {
		}
		public RequestFocus(String name) {
			this.name = name;
		}
		
		@Override
		public boolean isRunning(Container c, int dt) {
			return false;
		}

		@Override
		public void process(Container c) {
			if (name!=null) {
				Component co=c.findComponent(name);
				if (co!=null) {
					co.requestFocus();
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			// Uses readObject and writeObject instead of UTF, so a null name survives the round
			// trip.
			name=(String)in.readObject();
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name);
		}
		
	}
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The array is sized to exactly num, so any later append on a read method throws. Each
		// entry is a type tag byte followed by that instruction's fields.
		num=in.readByte();
		i=new Instruction[num];
		for(int idx=0;idx<num;idx++){
			byte flag=in.readByte();
			// Tags 1 to 11 must stay in step with the instanceof chain in writeExternal, or steps
			// come back as the wrong subclass.
			switch(flag){
				case 1:i[idx]=new Skip(); break;
				case 2:i[idx]=new Move(); break;
				case 3:i[idx]=new Play(); break;
				case 4:i[idx]=new Wait(); break;
				case 5:i[idx]=new PlaySound(); break;
				case 6:i[idx]=new Disappear(); break;
				case 7:i[idx]=new PostCommand(); break;
				case 8:i[idx]=new PerformMethod(); break;
				case 9:i[idx]=new SetVisible(); break;
				case 10:i[idx]=new SetEnable(); break;
				case 11:i[idx]=new RequestFocus();break;
			}
			i[idx].readExternal(in);
		}
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(num);
		for(int idx=0;idx<num;idx++){
			Instruction in=i[idx];
			// Subclasses are tested in this order, and each one gets the tag that readExternal
			// maps back to it.
			if(in instanceof Skip){
				out.writeByte(1);
			}else if(in instanceof Move){
				out.writeByte(2);
			}else if(in instanceof Play){
				out.writeByte(3);
			}else if(in instanceof Wait){
				out.writeByte(4);
			}else if(in instanceof PlaySound){
				out.writeByte(5);
			}else if(in instanceof Disappear){
				out.writeByte(6);
			}else if(in instanceof PostCommand){
				out.writeByte(7);
			}else if(in instanceof PerformMethod){
				out.writeByte(8);
			}else if(in instanceof SetVisible){
				out.writeByte(9);
			}else if(in instanceof SetEnable){
				out.writeByte(10);
			}else if(in instanceof RequestFocus){
				out.writeByte(11);
			}
			in.writeExternal(out);
		}
	}
}
