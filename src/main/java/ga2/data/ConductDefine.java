/*
 * Holds one AI behaviour definition for a model driven by a CtrManager. The definition has scalar
 * settings, a list of operation packs and a list of branches. Each pack is an ordered list of
 * Operation steps. Each step is a small phase machine that execute drives one call at a time, and
 * the definition moves to the next step when the current one reports phase -1. startOperation
 * binds the CtrManager, clears the pack selection and starts every branch. After that,
 * checkOperationStart or a branch picks the pack that runs. checkBranch walks the branches in
 * insertion order. Each branch runs only when its chain of AND-linked Condition objects passes.
 * Every part is written with Externalizable, and each readExternal must read fields in the order
 * its writeExternal wrote them.
 */
package ga2.data;

import ga2.stage.AmpedModel;
import ga2.stage.GuardianRule;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.ai.CtrManager;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerScriptEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.io.StreamTool;

public class ConductDefine implements Externalizable, Cloneable {
	/**
	 * Negative integer codes, each written as -(tens*10 + units). For example, EM_S010 is -(11*10
	 * + 0) = -110.
	 */
	static public final int EM_L001 = -(5*10 +1);
	static public final int EM_L002 = -(5*10 +2);
	static public final int EM_L003 = -(5*10 +3);
	static public final int EM_L004 = -(5*10 +4);
	static public final int EM_L005 = -(5*10 +5);
	static public final int EM_L006 = -(5*10 +6);
	static public final int EM_L007 = -(5*10 +7);
	static public final int EM_L008 = -(41*10 +1);
	static public final int EM_L009 = -(5*10 +9);
	static public final int EM_L010 = -(6*10 +0);
	static public final int EM_L011 = -(6*10 +1);
	static public final int EM_L012 = -(6*10 +2);
	static public final int EM_S001 = -(10*10 +1);
	static public final int EM_S002 = -(10*10 +2);
	static public final int EM_S003 = -(10*10 +3);
	static public final int EM_S004 = -(10*10 +4);
	static public final int EM_S005 = -(10*10 +5);
	static public final int EM_S006 = -(10*10 +6);
	static public final int EM_S007 = -(10*10 +7);
	static public final int EM_S008 = -(10*10 +8);
	static public final int EM_S009 = -(10*10 +9);
	static public final int EM_S010 = -(11*10 +0);
	static public final int EM_S011 = -(11*10 +1);
	static public final int EM_S012 = -(11*10 +2);
	static public final int EM_S013 = -(11*10 +3);
	static public final int EM_S014 = -(11*10 +4);
	static public final int EM_S015 = -(11*10 +5);
	static public final int EM_S016 = -(11*10 +6);
	static public final int EM_S017 = -(11*10 +7);
	static public final int EM_S018 = -(11*10 +8);
	static public final int EM_S021 = -(12*10 +1);
	static public final int EM_S022 = -(12*10 +2);
	static public final int EM_A001 = -(20*10 +1);
	static public final int EM_A002 = -(20*10 +2);
	static public final int EM_A003 = -(20*10 +1);
	static public final int EM_A004 = -(20*10 +1);
	static public final int EM_A005 = -(20*10 +5);
	static public final int EM_A006 = -(20*10 +6);
	static public final int EM_A007 = -(20*10 +7);
	static public final int EM_A008 = -(20*10 +8);
	static public final int EM_A009 = -(20*10 +9);
	static public final int EM_A010 = -(21*10 +0);
	static public final int EM_A011 = -(21*10 +1);
	static public final int EM_A012 = -(21*10 +2);
	static public final int EM_A013 = -(21*10 +3);
	static public final int EM_A014 = -(21*10 +4);
	static public final int EM_E001 = -(30*10 +1);
	static public final int EM_E002 = -(30*10 +2);
	static public final int EM_E003 = -(30*10 +3);
	static public final int EM_E004 = -(30*10 +4);
	static public final int EM_E005 = -(30*10 +5);
	static public final int EM_E006 = -(30*10 +6);
	static public final int EM_D001 = -(35*10 +1);
	static public final int EM_D002 = -(35*10 +2);
	static public final int EM_D003 = -(35*10 +3);
	static public final int EM_D004 = -(35*10 +5);

	/**
	 * Small positive codes from 1 to 7.
	 */
	static public final int SE_NEAR = 1;
	static public final int SE_HP_MANY = 2;
	static public final int SE_HP_LOW = 3;
	static public final int SE_NAME = 4;
	static public final int SE_SOME = 5;
	static public final int SE_LEAVE = 6;
	static public final int SE_MEMBER = 7;

	/**
	 * A Condition chain that gates an action. Call co(...) before start or check, because both
	 * dereference the condition. When execute returns true, checkBranch stops scanning the
	 * remaining branches.
	 */
	static abstract public class Branch implements Externalizable, Cloneable{
		/**
		 * Set by start so subclasses can keep it. The execute method also receives the same
		 * manager as its argument.
		 */
		protected CtrManager ai;
		
		private Condition co;

		abstract protected boolean execute(CtrManager ai);

		/**
		 * execute runs only when the whole AND chain passes, so the action's side effects happen
		 * only then.
		 */
		public boolean check(CtrManager ai) {
			if(!co.checkExec(ai)) return false;
			return execute(ai);
		}
		
		/**
		 * Starting the condition resets perCheck along the whole chain, so conditions that fired
		 * once can fire again.
		 */
		public void start(CtrManager ai_) {
			ai = ai_;
			co.start(ai);
		}

		/**
		 * Returns the condition it was given rather than the branch, so a call such as
		 * branchConduct(3).co(checkHP(0.5f)).and(checkNear(100)) builds the chain fluently.
		 */
		public ConductDefine.Condition co(ConductDefine.Condition co_) {
			co = co_;
			return co;
		}
		
		/**
		 * Object.clone copies the fields shallowly, and the head condition is then replaced by its
		 * own clone. Condition.clone copies only that head object, so any conditions linked behind
		 * it stay shared with the original. Any exception yields null.
		 */
		public Branch clone() {
			try {
				Branch br = (Branch)super.clone();
				br.co = co.clone();
				return br;
			} catch(Exception e) {
				return null;
			}
		}

		/**
		 * Subclasses call this first and then append their own fields. The ai field is not
		 * written, so a deserialized branch needs start before it is used.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(co);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			co = (Condition)in.readObject();
		}
	}

	/**
	 * One link in an AND chain. checkExec tests this link and then delegates to the next one. The
	 * id field holds one of the C codes below.
	 */
	static abstract public class Condition implements Externalizable, Cloneable {
		public int id;
		public boolean perCheck;			//trueの間checkExecは常にfalseを返す
		public boolean anytimeCheck;		//待機フラッシュがかかっている時でもチェックしたい時にtrue
		/**
		 * The next link in the chain. A null value ends the chain.
		 */
		private Condition co;

		public Condition() {}
		public Condition(int id_) {id = id_;}

		/**
		 * Recurses down the chain. Subclasses that override start must call super.start, or the
		 * perCheck reset and the later links would be skipped.
		 */
		public void start(CtrManager ai) {
			perCheck = false;
			if(co != null) co.start(ai);
		}

		abstract protected boolean check(CtrManager ai);
		/**
		 * Links after a failing link are never evaluated. Their check methods do not run, so the
		 * edge-detecting state in conditions such as Damage or PassHP updates only when every
		 * earlier link passed.
		 */
		public boolean checkExec(CtrManager ai) {
			if(perCheck) return false;
			boolean ret;
			// During a standby damage flush, only links with anytimeCheck set are tested. The
			// others count as failing for that call, without calling check.
			if(ai.standbyDamageFlush()) {
				if(anytimeCheck) ret = check(ai);
				else ret = false;
			}
			else ret = check(ai);
			// The result of this link is replaced by the rest of the chain, which gives the AND.
			// For example, a.and(b) passes only when both a.check and b.checkExec return true.
			if(ret) {
				if(co != null) ret = co.checkExec(ai);
			}
			return ret;
		}
		
		/**
		 * CheckWaitTime uses this to set perCheck only when no link follows it.
		 */
		public boolean isAnd() {
			if(co != null) return true;
			else return false;
		}

		/**
		 * Returns the new link, so a.and(b).and(c) builds a, then b, then c. Calling and twice on
		 * the same link replaces its successor.
		 */
		public Condition and(Condition co_) {
			co = co_;
			return co;
		}

		/**
		 * A shallow copy: the co link is the same object in the copy.
		 */
		public Condition clone() {
			try {
				return (Condition)super.clone();
			} catch(Exception e) {
				return null;
			}
		}
	
		/**
		 * The next link is written recursively with writeObject, and a null link round-trips as
		 * null. perCheck and anytimeCheck are not written. Deserialization calls the public no-arg
		 * constructor, and the constructors of CheckHP, PassHP, Damage and CheckRecoveredHP set
		 * anytimeCheck there again.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(id);
			out.writeObject(co);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			id = in.readInt();
			co = (Condition)in.readObject();
		}
	}
	/**
	 * A single step in a pack. start resets the phase to 0, and each execute call advances the
	 * subclass's own phases. ConductDefine.execute moves to the next step once isEnd sees phase
	 * -1.
	 */
	static abstract public class Operation implements Externalizable, Cloneable {
		public boolean lock = false;		//trueにすると次の行動が選択されない
		/**
		 * 0 means freshly started and -1 means ended. Other values belong to the subclass. The
		 * phase is not serialized, and setOperation restarts it through start.
		 */
		protected int phase;

		public void start() { phase = 0; }
		abstract public void execute(CtrManager ai);
		public boolean isEnd() { return phase == -1; };
		public boolean isLock() { return lock; }
		/**
		 * Returns this so a step can be locked inline when it is passed to set or pack. While a
		 * locked step is current, checkBranch evaluates no branches.
		 */
		public Operation lock() { lock = true; return this; }
		public Operation clone() {
			try {
				return (Operation)super.clone();
			} catch(Exception e) {
				return null;
			}
		}
		/**
		 * Only lock is persisted. Runtime fields such as phase and timers are rebuilt by start and
		 * by phase 0.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(lock);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			lock = in.readBoolean();
		}
	}

	/**
	 * writeExternal stores search, move, attack, guard and guard_sp with writeByte, which keeps
	 * only the low 8 bits. readByte sign-extends, so a value such as 200 reads back as -56.
	 */
	public int search;
	static public final int MV_ABOUT_WALK = 1;
	static public final int MV_ABOUT_DASH = 2;
	static public final int MV_ABOUT_JUMP = 3;
	static public final int MV_AROUND_DASH = 4;
	static public final int MV_AROUND_JUMP = 5;
	static public final int MV_LEAVE_WALK = 6;
	static public final int MV_LEAVE_DASH = 7;
	static public final int MV_LEAVE_JUMP = 8;
	static public final int MV_APPROACH_WALK = 9;
	static public final int MV_APPROACH_DASH = 10;
	static public final int MV_APPROACH_JUMP = 11;
	static public final int MV_ZIGZAG = 12;
	static public final int MV_TARGET_OFS = 13;
	static public final int MV_AMBUSH = 14;
	static public final int MV_AMBUSH_AREA = 15;
	static public final int MV_APPROACH_WALK_WITHOUT_JUMP = 16;
	static public final int MV_ABOUT_WALK_WITHOUT_JUMP = 17;
	static public final int MV_AROUND_WALK = 18;
	static public final int MV_AROUND_WALK_WITHOUT_JUMP = 19;
	static public final int MV_LEAVE_WALK_WITHOUT_JUMP = 20;
	static public final int MV_APPROACH_DASH_WITHOUT_JUMP = 21;
	static public final int MV_ABOUT_DASH_WITHOUT_JUMP = 22;
	static public final int MV_AROUND_DASH_WITHOUT_JUMP = 23;
	static public final int MV_LEAVE_DASH_WITHOUT_JUMP = 24;
	static public final int MV_APPROACH_POINT = 25;
	static public final int MV_APPROACH_POINT_WITHOUT_JUMP = 26;
	public Object searchArg;
	/**
	 * When both move and attack are zero, checkOperationStart selects pack 0.
	 */
	public int move;
	public Object moveArg;
	static public final int AT_SPOT = 1;
	static public final int AT_SPOT_SELECT = 2;
	static public final int AT_ON_SITE = 3;
	static public final int AT_ON_SITE_RUSH = 4;
	static public final int AT_FIT = 5;
	static public final int AT_FIT_SELECT = 6;
	public int attack;
	public Object attackArg;
	static public final int GD_ALLROUND = 1;
	static public final int GD_FRONT = 2;
	static public final int GD_AIR = 3;
	public int guard;
	static public final int GDSP_G = 0;
	static public final int GDSP_P = 1;
	static public final int GDSP_C = 2;
	static public final int GDSP_GP = 3;
	static public final int GDSP_GC = 4;
	static public final int GDSP_PC = 5;
	static public final int GDSP_GPC = 6;
	public int guard_sp;
	public Object guardArg;
	/**
	 * Both floats default to 0 and round-trip through writeFloat and readFloat.
	 */
	public float gdr_pg = 0;
	public float gdr_counter = 0;
	public boolean last_half;
	/**
	 * Set by startOperation and used by execute and checkBranch. It is not serialized, and clone
	 * copies the reference.
	 */
	public CtrManager ai;

	/**
	 * With operationPackNo set to -1, operation() returns null, so setOperation(0) falls through
	 * to stopOperation and nothing runs until a pack is chosen. branch_ must be non-null here.
	 */
	public void startOperation(CtrManager ai_) {
		ai = ai_;
		operationPackNo = -1;
		setOperation(0);
		for(int i = 0; i < branch_.size(); i++) {
			Branch br = (Branch)branch_.get(i);
			br.start(ai);
		}
	}

	/**
	 * 255 is past the end of any pack with fewer than 256 steps, so operation() returns null and
	 * execute does nothing. operationPackNo is kept, so checkOperationStart still declines.
	 */
	public void stopOperation() {
		operationNo = 255;
	}
	
	/**
	 * With a pack of three steps, setOperation(2) starts the last step. setOperation(3) finds no
	 * step and calls stopOperation.
	 */
	public void setOperation(int no) {
		operationNo = no;
		Operation op = operation();
		if(op != null) op.start();
		else stopOperation();
	}
	
	/**
	 * Moving past the last step stops the pack rather than wrapping. To repeat a pack, end it with
	 * a LoopOperation.
	 */
	private void nextOperation() {
		setOperation(operationNo + 1);
	}
	
	/**
	 * no must be a valid index into operation_, because operation() indexes the array directly.
	 * The pack always restarts at step 0, even if it was already selected.
	 */
	public void setOperationPackNo(int no) {
		operationPackNo = no;
		setOperation(0);
	}
	
	/**
	 * Acts only when no pack has been chosen since startOperation. operation_ must already hold at
	 * least one pack, because setOperationPackNo(0) leads to operation() reading operation_[0].
	 */
	public boolean checkOperationStart() {
		if(operationPackNo >= 0) return false;
		if(move == 0 && attack == 0) {
			setOperationPackNo(0);
			return true;
		}
		return false;
	}

	/**
	 * The step that nextOperation starts gets its first execute call on the next tick, not in this
	 * one.
	 */
	public void execute() {
		Operation op = operation();
		if(op == null) return;
		op.execute(ai);
		// op is the step captured before the call. A step such as LoopOperation can move
		// operationNo while it runs without ending itself, and this test then leaves the new
		// position alone.
		if(op.isEnd()) nextOperation();
	}

	/**
	 * Returns true only when a branch's execute returns true. Among the branches here, only
	 * BranchConduct and BranchStep can do that, so BranchOperation and BranchOperationStop never
	 * end the scan.
	 */
	public boolean checkBranch() {
		Operation op = operation();
		// A current step with lock set blocks every branch. The branches run normally when no step
		// is current.
		if(op == null || !op.isLock()) {
			// The current operation is stopped before branches are evaluated, so a branch that
			// selects a pack starts it from step 0.
			if(ai.standbyDamageFlush()) stopOperation();
			// Branches run in insertion order. A later branch can override a pack chosen by an
			// earlier one, because BranchOperation returns false.
			for(int i = 0; i < branch_.size(); i++) {
				Branch br = (Branch)branch_.get(i);
				if(br.check(ai)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Each call grows the array by one through a copy and makes op the first step of the new last
	 * pack. For example, set(A); pack(B); set(C) gives packs [A, B] and [C].
	 */
	public void set(Operation op) {
		if(operation_ == null) operation_ = new ArrayList[1];
		else {
			ArrayList newlist[] = new ArrayList[operation_.length + 1];
			System.arraycopy(operation_, 0, newlist, 0, operation_.length);
			operation_ = newlist;
		}
		operation_[operation_.length-1] = new ArrayList();
		operation_[operation_.length-1].add(op);
	}
	
	/**
	 * Appends to the most recently created pack, so set must have been called at least once.
	 */
	public void pack(Operation op) {
		operation_[operation_.length-1].add(op);
	}
	
	/**
	 * -1 means no pack is selected. WaitOperationEnd reads this field and the next one on another
	 * ConductDefine through nested-class access.
	 */
	private int operationPackNo;
	/**
	 * The step index within the current pack. stopOperation sets it to 255. Neither index is
	 * serialized.
	 */
	private int operationNo;
	public ArrayList operation_[];
	/**
	 * Returns null both when no pack is selected and when the index is past the end of the pack.
	 */
	public Operation operation() {
		if(operationPackNo < 0) return null;
		// A pack with no steps, or a stopped pack, lands here.
		if(operation_[operationPackNo].size() <= operationNo) return null;
		return (Operation)operation_[operationPackNo].get(operationNo);
	}

	/**
	 * Static factories build Operation steps to pass to set or pack, for example
	 * set(waitTime(2000)); pack(chatSet("...")).
	 */
	static public ChatSet chatSet(Speach spc_) {
		return new ChatSet(spc_);
	}

	static public ChatSet chatSet(String mes_) {
		return new ChatSet(new Speach(mes_));
	}

	static public ChatSet chatSet(String mes_, int face_) {
		return new ChatSet(new Speach(mes_, -1, face_));
	}

	static public ChatSet chatSet(String mes_, int face_, int snd) {
		return new ChatSet(new Speach(mes_, -1, face_, snd));
	}

	static public ChatSetEscape chatSetEscape(String mes_, int face_) {
		return new ChatSetEscape(new Speach(mes_, -1, face_));
	}

	static public ChatSetBase chatSetBase(int speach_) {
		return new ChatSetBase(speach_);
	}

	static public ChatSetBaseEscape chatSetBaseEscape(int speach_) {
		return new ChatSetBaseEscape(speach_);
	}

	static public MotionSet motionSet(int motion_) {
		return new MotionSet(motion_);
	}

	static public MotionSetEnd motionSetEnd(int motion_) {
		return new MotionSetEnd(motion_);
	}

	static public MotionSetEnd motionSetEnd(int motion_, boolean enforcerun) {
		return new MotionSetEnd(motion_, enforcerun);
	}

	static public PlayerScriptSetEnd playerScriptSetEnd(String method) {
		return new PlayerScriptSetEnd(method);
	}

	static public PlayerScriptSetEnd playerScriptSetEnd(int scpno) {
		return new PlayerScriptSetEnd(scpno);
	}

	static public PlayerScriptSet playerScriptSet(String method) {
		return new PlayerScriptSet(method);
	}

	static public AvoidAttackSet avoidAttackSet() {
		return new AvoidAttackSet();
	}

	static public WaitTime waitTime(int time_) {
		return new WaitTime(time_);
	}

	static public WaitOperationEnd waitOperationEnd() {
		return new WaitOperationEnd();
	}

	static public WaitDown waitDown() {
		return new WaitDown();
	}

	static public WaitDownTarget waitDownTarget() {
		return new WaitDownTarget();
	}

	static public WaitDeadEnd waitDeadEnd() {
		return new WaitDeadEnd();
	}

	static public CheckTimeNear checkTimeNear(int time_, float length_) {
		return new CheckTimeNear(time_, length_);
	}

	static public Escape escape(int motion_) {
		return new Escape(motion_);
	}

	static public LoopOperation loopOperation(int startOperationNo_) {
		return new LoopOperation(startOperationNo_);
	}

	static public ChangeOperation changeOperation(int no_) {
		return new ChangeOperation(no_);
	}

	static public ChangeConduct changeConduct(int no_) {
		return new ChangeConduct(no_);
	}

	static public ChangeStep changeStep(int step_) {
		return new ChangeStep(step_);
	}

	/**
	 * Sends a Speach and then each one linked from it, one per call. Successive sends are at least
	 * 1500 time units apart, and the step ends after the last link is sent.
	 */
	static public class ChatSet extends Operation{
		protected Speach spc;
		/**
		 * The time of the last send. Phase 0 resets it to 0, so the first send happens once
		 * getTime reaches 1500.
		 */
		private int speachTime;
		/**
		 * The next speech in the linked chain. Null means the chain starts from spc.
		 */
		private Speach spcNext;
		
		public ChatSet() {
		}
		
		public ChatSet(Speach spc_) {
			spc = spc_;
		}

		/**
		 * Phase 0 runs only once, so the timer and chain position reset only when start reruns the
		 * step.
		 */
		public void execute(CtrManager ai) {
			if(phase == 0) {
				speachTime = 0;
				spcNext = null;
				phase = 1;
			}
			if(setSpeach(ai)) phase = -1;
		}
		
		/**
		 * Trace with spc = A linked to B: the first call sends A at time 5000 and returns false.
		 * Calls before 6500 return false. The call at 6500 or later sends B, finds no further link
		 * and returns true.
		 */
		protected boolean setSpeach(CtrManager ai) {
			if(ai.attach().getNPCID() < 0) return true;	//プレイヤーの場合は無視
			else if(speachTime + 1500 > ai.getTime()) return false;
			
			// Under a GuardianRule, this waits while isSpeakTime reports true. Otherwise it claims
			// the slot with setSpeakTime before it sends.
			if(ai.getStage().rule instanceof GuardianRule) {
				GuardianRule rule = (GuardianRule)ai.getStage().rule;
				if(rule.isSpeakTime()) {
					return false;
				}
				else {
					rule.setSpeakTime();
				}
			}

			// The chain position advances only after a successful send, so a blocked call retries
			// the same speech later.
			Speach s = spcNext == null ? spc : spcNext;
			
			s.sendEvent(ai.attach().getNPCID(), ai.attach().getGroup(), ai.getStage());

			speachTime = ai.getTime();
			spcNext = s.link;
			return spcNext == null;
		}
		/**
		 * Only the start of the chain is persisted. speachTime and spcNext are rebuilt in phase 0.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(spc);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			spc = (Speach)in.readObject();
		}
	}

	static public class ChatSetEscape extends ChatSet {
		
		public ChatSetEscape() {
		}
		
		public ChatSetEscape(Speach spc_) {
			super(spc_);
		}

		/**
		 * Sends a BasicAmpedEvent after the chat ends. Because ConductDefine.execute advances as
		 * soon as phase is -1, the event goes out once in normal flow.
		 */
		public void execute(CtrManager ai) {
			super.execute(ai);
			if(phase == -1) {
				ai.getStage().sendEvent(BasicAmpedEvent.create(ai.attach().getID(), 98, 0));
			}
		}

	}

	/**
	 * Calls avoidAttack(10000) and ends in the same call.
	 */
	static public class AvoidAttackSet extends Operation {
		public void execute(CtrManager ai) {
			ai.attach().avoidAttack(10000);
			phase = -1;
		}
	}
	
	/**
	 * Holds an index into ai.npcInfo.escapeSpeach instead of a Speach. The speech is resolved on
	 * the first execute.
	 */
	static public class ChatSetBase extends ChatSet {
		int speach;
		public ChatSetBase() {
		}
		public ChatSetBase(int speach_) {
			speach = speach_;
		}
		public void execute(CtrManager ai) {
			// After resolving once, spc is cached, so later runs and ChatSet.writeExternal use the
			// resolved speech. speach must be a valid index into escapeSpeach.
			if(spc == null) spc = ai.npcInfo.escapeSpeach[speach];
			super.execute(ai);
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(speach);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			speach = in.readInt();
		}
	}

	/**
	 * Same behaviour as ChatSetBase, and sends the same BasicAmpedEvent as ChatSetEscape when the
	 * chat ends.
	 */
	static public class ChatSetBaseEscape extends ChatSetBase {
		
		public ChatSetBaseEscape() {
		}
	
		public ChatSetBaseEscape(int speach_) {
			super(speach_);
		}

		public void execute(CtrManager ai) {
			super.execute(ai);
			if(phase == -1) {
				ai.getStage().sendEvent(BasicAmpedEvent.create(ai.attach().getID(), 98, 0));
			}
		}
	}

	/**
	 * Queues an emotion event on the attached model and ends without waiting for the motion to
	 * finish.
	 */
	static public class MotionSet extends Operation {
		protected int motion;

		public MotionSet() {}
		public MotionSet(int motion_) {
			motion = motion_;
		}

		/**
		 * Phases other than 0 do nothing. Once ended, the step is moved past by
		 * ConductDefine.execute.
		 */
		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				// While the standby flush is set, each call leaves phase at 0 and retries on the
				// next tick.
				if(ai.standbyFlush()) break;
				{
					PlayerEvent pe = null;
					pe = PlayerEmotionEvent.create(ai.attach(), motion);
					ai.addSequenceEvent(pe, 0);
					ai.setSequenceEvent();
					phase = -1;
				}
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(motion);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			motion = in.readInt();
		}
	}

	/**
	 * Queues an emotion and then waits until it finishes. With enforcerun set, the standby-flush
	 * gate in phase 0 is skipped. startTime is not serialized.
	 */
	static public class MotionSetEnd extends MotionSet {
		private int startTime;
		private boolean enforcerun;
		
		public MotionSetEnd() {}

		public MotionSetEnd(int motion_) {
			super(motion_);
		}

		public MotionSetEnd(int motion_, boolean enforcerun_) {
			super(motion_);
			this.enforcerun = enforcerun_;
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				// Without enforcerun this waits like MotionSet. With it, the motion is queued even
				// while a flush is active.
				if(!this.enforcerun && ai.standbyFlush()) break;
				{
					PlayerEvent pe = null;
					pe = PlayerEmotionEvent.create(ai.attach(), motion);
					ai.addSequenceEvent(pe, 0);
					ai.setSequenceEvent();
					
					// Sets the flush right after queuing. Phase 1 then waits for this flush to
					// clear.
					ai.setStandbyFlush();
					ai.restartAiSequential();
					startTime = ai.getTime();
					phase = 1;
				}
			// Phase 0 has no break, so the end test also runs in the same call that queued the
			// motion.
			case 1:
				// Ends once the standby flush has cleared, or while state is 1 more than 2000
				// time units after the emotion was queued. For example, queued at 10000 with state
				// 1, it ends on the first tick after 12000.
				if(!ai.standbyFlush() || (startTime + 2000 < ai.getTime() && ai.attach().state == 1)) {
					phase = -1;
				}
				break;
			}
		}
	
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeBoolean(enforcerun);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			enforcerun = in.readBoolean();
		}
	}
	
	/**
	 * Sends a PlayerScriptEvent and ends in the same call, without waiting for the script.
	 */
	static public class PlayerScriptSet extends Operation {
		int no;
		String methodName;
		
		public PlayerScriptSet() {}

		public PlayerScriptSet(int _no) {
			no = _no;
		}

		public PlayerScriptSet(String method) {
			methodName = method;
		}

		/**
		 * A non-null methodName takes priority and is resolved through getKMethodID. Otherwise the
		 * stored number is used.
		 */
		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				{
					PlayerEvent pe = null;
					if(methodName != null) {
						pe = PlayerScriptEvent.create(ai.attach(), ai.attach().getKMethodID(methodName), 0, null);
					}
					else {
						pe = PlayerScriptEvent.create(ai.attach(), no, 0, null);
					}
					ai.addSequenceEvent(pe, 0);
					ai.setSequenceEvent();
					ai.setStandbyFlush();
					ai.restartAiSequential();
					phase = -1;
				}
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			// writeShort keeps only 16 bits and readShort sign-extends, so a script number must
			// lie in -32768..32767 to round-trip.
			out.writeShort(no);
			out.writeObject(methodName);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			no = in.readShort();
			methodName = (String)in.readObject();
		}
	}	
	

	/**
	 * Same send as PlayerScriptSet, then waits until the model has no running KFrame and the
	 * standby flush has cleared.
	 */
	static public class PlayerScriptSetEnd extends Operation {
		int no;
		String methodName;
		
		public PlayerScriptSetEnd() {}

		public PlayerScriptSetEnd(int _no) {
			no = _no;
		}

		public PlayerScriptSetEnd(String method) {
			methodName = method;
		}

		/**
		 * Phase 0 falls through into phase 1, so a script that finishes immediately can end the
		 * step in the same call.
		 */
		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				{
					PlayerEvent pe = null;
					if(methodName != null) {
						pe = PlayerScriptEvent.create(ai.attach(), ai.attach().getKMethodID(methodName), 0, null);
					}
					else {
						pe = PlayerScriptEvent.create(ai.attach(), no, 0, null);
					}
					ai.addSequenceEvent(pe, 0);
					ai.setSequenceEvent();
					ai.setStandbyFlush();
					ai.restartAiSequential();
					phase = 1;
				}
			case 1:
				// Both tests must hold. A finished script with the flush still set keeps the step
				// waiting.
				if(ai.attach().getRunningKFrame() == null && !ai.standbyFlush()) {
					phase = -1;
				}
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeShort(no);
			out.writeObject(methodName);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			no = in.readShort();
			methodName = (String)in.readObject();
		}
	}	

	/**
	 * Waits a fixed span of getTime units. The deadline is not serialized and is taken again in
	 * phase 0.
	 */
	static public class WaitTime extends Operation {
		protected int waitTime;
		protected int checkTime;

		public WaitTime() {}
		public WaitTime(int waitTime_) {
			waitTime = waitTime_;
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				// The phase-0 call only records the deadline, so the step always takes at least
				// two calls.
				checkTime = ai.getTime() + waitTime;
				phase = 1;
				break;
			case 1:
				// The comparison is strict. With waitTime 3000 started at 10000, the deadline is
				// 13000, and the step ends on the first call that sees 13001 or later.
				if(checkTime < ai.getTime()) phase = -1;
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(waitTime);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			waitTime = in.readInt();
		}
	}

	/**
	 * Searches for a target on every call until one exists, then ends on the following call.
	 */
	static public class WaitOperation extends Operation {
		protected long operateID;
		
		public WaitOperation() {}
		public WaitOperation(long operateID_) {
			operateID = operateID_;
		}
		
		/**
		 * operateID round-trips through serialization, but this method does not read it.
		 */
		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				if(ai.target() == null) {
					ai.search();
					break;
				}
				
				((CtrManager)ai.target().ctr).conduct().operation();
				phase = 1;
				break;
			case 1:
				phase = -1;
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeLong(operateID);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			operateID = in.readLong();
		}
	}

	/**
	 * Waits until the target's own conduct changes. It takes a snapshot of the target's step,
	 * conduct number, pack and operation index, then ends when any of them differs. These private
	 * fields shadow the outer ones, so co.operationPackNo below refers to the target's definition.
	 */
	static public class WaitOperationEnd extends WaitOperation {
		private int conductStep;
		private int conductNo;
		private int operationPackNo;
		private int operationNo;

		public WaitOperationEnd() {
			super(0L);
		}
		
		/**
		 * If no target is found even after a search, the step ends at once.
		 */
		public void execute(CtrManager ai) {
			if(ai.target() == null) {
				ai.search();
				if(ai.target() == null) {
					phase = -1;
					return;
				}
			}
			// The target's definition is looked up again on every call. A target that changes
			// between calls is compared against the old snapshot.
			ConductDefine co = ((CtrManager)ai.target().ctr).conduct();
			Operation op = co.operation();
			// While the target has no current operation, for example after stopOperation, the call
			// returns without progress. The step keeps waiting until the target runs a step again.
			if(op == null) return;
			switch(phase) {
			case 0:
				// Phase 0 only takes the snapshot. Changes are detected from the next call on.
				conductStep = ((CtrManager)ai.target().ctr).conductStep();
				conductNo = ((CtrManager)ai.target().ctr).conductNo();
				operationPackNo = co.operationPackNo;
				operationNo = co.operationNo;
				phase = 1;
				break;
			case 1:
				if(((CtrManager)ai.target().ctr).conductStep() != conductStep) {
					phase = -1;
				}
				else if(((CtrManager)ai.target().ctr).conductNo() != conductNo) {
					phase = -1;
				}
				else if(co.operationPackNo != operationPackNo) {
					phase = -1;
				}
				else if(co.operationNo != operationNo) {
					phase = -1;
				}
				break;
			}
		}
	}
	
	/**
	 * WaitDown ends when the attached model is down. WaitDownTarget ends when the target is down
	 * or there is no target. WaitDeadEnd ends when the model is down, or when ringoutcheck is
	 * false and the model is not vanished.
	 */
	static public class WaitDown extends Operation {
		public void execute(CtrManager ai) {
			if(ai.attach().isDown()) phase = -1;
		}
	}
	
	static public class WaitDownTarget extends Operation {
		public void execute(CtrManager ai) {
			if(ai.target() == null) phase = -1;
			else if(ai.target().isDown()) phase = -1;
		}
	}
	
	static public class WaitDeadEnd extends Operation {
		public void execute(CtrManager ai) {
			if(ai.attach().isDown() || (!ai.attach().ringoutcheck && !ai.attach().isVanished())) phase = -1;
		}
	}

	/**
	 * The timing matches WaitTime: a deadline is taken in phase 0, and the step ends once getTime
	 * strictly passes it. length round-trips through serialization, but this method does not read
	 * it.
	 */
	static public class CheckTimeNear extends Operation {
		private int waitTime;
		private float length;
		private int checkTime;

		public CheckTimeNear() {}
		public CheckTimeNear(int time_, float length_) {
			waitTime = time_;
			length = length_;
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				checkTime = ai.getTime() + waitTime;
				phase = 1;
				break;
			case 1:
				if(checkTime < ai.getTime()) phase = -1;
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(waitTime);
			out.writeFloat(length);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			waitTime = in.readInt();
			length = in.readFloat();
		}
	}
	
	/**
	 * Waits for bit 0 of the attached model's state, then queues the emotion and sets the standby
	 * flush.
	 */
	static public class Escape extends MotionSet {
		
		public Escape() {}
		
		public Escape(int motion_) {
			super(motion_);
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				// Updates the sequential AI on every waiting call, so the state it reads is
				// refreshed before the test.
				ai.sequentialUpdate();
				// For example, state 2 keeps waiting and state 3 proceeds, since only the lowest
				// bit is tested.
				if((ai.attach().state & 1) == 0) break;
				{
					PlayerEvent pe = null;
					pe = PlayerEmotionEvent.create(ai.attach(), motion);
					ai.addSequenceEvent(pe, 0);
					ai.setSequenceEvent();

					ai.setStandbyFlush();
					phase = 1;
				}
				break;
			}
		}
	}

	/**
	 * Jumps the current pack back to another step. For example, the pack [WaitTime, MotionSet,
	 * LoopOperation(0)] repeats the wait and the motion.
	 */
	static public class LoopOperation extends Operation {
		private int startOperationNo;

		public LoopOperation(){}
		public LoopOperation(int startOperationNo_) {
			startOperationNo = startOperationNo_;
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				// setOperation starts the target step right away. This step then moves itself to
				// phase 1, so the isEnd test in ConductDefine.execute does not skip past the jump.
				// If startOperationNo is past the end of the pack, the pack stops.
				ai.conduct().setOperation(startOperationNo);
				phase = 1;
			}
		}
	
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(startOperationNo);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			startOperationNo = in.readInt();
		}
	}
	
	/**
	 * Holds a number for its subclasses and only moves from phase 0 to 1.
	 */
	static public class ChangeOperation extends Operation {
		protected int no;
		
		public ChangeOperation() {}
		public ChangeOperation(int no_) {
			no = no_;
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				phase = 1;
				break;
			}
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(no);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			no = in.readInt();
		}
	}
	
	/**
	 * Calls setConductNo once. Phase 1 keeps later calls from repeating it.
	 */
	static public class ChangeConduct extends ChangeOperation {

		public ChangeConduct() {}
		public ChangeConduct(int no_) {
			super(no_);
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				ai.setConductNo(no);
				phase = 1;
				break;
			}
		}
	}
	
	/**
	 * Calls setConductStep once with the stored number. Phase 1 keeps later calls from repeating
	 * it.
	 */
	static public class ChangeStep extends ChangeOperation {
		
		public ChangeStep() {}
		public ChangeStep(int step_) {
			super(step_);
		}

		public void execute(CtrManager ai) {
			switch(phase) {
			case 0:
				ai.setConductStep(no);
				phase = 1;
				break;
			}
		}
	}

	/**
	 * These factories create a branch, append it to branch_ and return it, so co(...) can attach
	 * its condition. The call order is the evaluation order.
	 */
	public Branch branchOperation(int no) {
		return branch(new BranchOperation(no));
	}
	
	public Branch branchOperationStop() {
		return branch(new BranchOperationStop());
	}
	
	public Branch branchConduct(int no) {
		return branch(new BranchConduct(no));
	}
	
	public Branch branchConduct(int no, float per) {
		return branch(new BranchConduct(no, per));
	}
	
	public Branch branchStep(int no) {
		return branch(new BranchStep(no));
	}
	
	/**
	 * Selects a pack and returns false, so checkBranch keeps scanning.
	 */
	static public class BranchOperation extends Branch {
		int no;
		
		public BranchOperation() {}
		public BranchOperation(int no_) {
			no = no_;
		}
	
		/**
		 * Runs each time its condition passes. A condition that stays true restarts the pack at
		 * step 0 on every check.
		 */
		public boolean execute(CtrManager ai) {
			ai.conduct().setOperationPackNo(no);
			return false;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(no);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			no = in.readInt();
		}
	}

	/**
	 * Stops the current operation and returns false, so later branches are still evaluated.
	 */
	static public class BranchOperationStop extends Branch {
		
		public boolean execute(CtrManager ai) {
			ai.conduct().stopOperation();
			return false;
		}
	}

	/**
	 * Changes the conduct number with probability per and returns true to end the branch scan.
	 */
	static public class BranchConduct extends BranchOperation {
		float per;
		
		public BranchConduct() {
		}
		
		public BranchConduct(int no_, float per_) {
			super(no_);
			per = per_;
		}
		
		public BranchConduct(int no_) {
			this(no_, 1f);
		}
	
		/**
		 * The branch passes when per is at least the value KMath.rndf returns. For example, with
		 * per 0.3, a draw of 0.25 passes and 0.4 fails. The one-argument constructor uses per 1.
		 */
		public boolean execute(CtrManager ai) {
			if(per >= KMath.rndf()) {
				ai.setConductNo(no);
				return true;
			}
			return false;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeFloat(per);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			per = in.readFloat();
		}
	}

	/**
	 * Uses the same random gate as BranchConduct, but changes the conduct step instead.
	 */
	static public class BranchStep extends BranchConduct {

		public BranchStep() {}
		public BranchStep(int no_) {
			super(no_);
		}
	
		public boolean execute(CtrManager ai) {
			if(per >= KMath.rndf()) {
				ai.setConductStep(no);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Evaluated, cloned and serialized in insertion order.
	 */
	public ArrayList branch_ = new ArrayList();
	
	/**
	 * Returns the same branch so the caller can chain co(...).
	 */
	public Branch branch(Branch br) {
		if(branch_ == null) branch_ = new ArrayList();
		branch_.add(br);
		return br;
	}

	/**
	 * Ids stored in Condition.id. Each condition subclass passes one; CheckEscape replaces C02
	 * with C20, and CheckLeave replaces C17 with C18.
	 */
	static public final int C01 = 1;
	static public final int C02 = 2;
	static public final int C03 = 3;
	static public final int C04 = 4;
	static public final int C11 = 11;
	static public final int C12 = 12;
	static public final int C13 = 13;
	static public final int C14 = 14;
	static public final int C15 = 15;
	static public final int C16 = 16;
	static public final int C17 = 17;
	static public final int C18 = 18;
	static public final int C19 = 19;
	static public final int C20 = 20;
	static public final int C21 = 21;
	static public final int C22 = 22;
	static public final int C23 = 23;
	static public final int C26 = 26;
	static public final int C27 = 27;
	static public final int C28 = 28;
	static public final int C29 = 29;
	static public final int C30 = 30;
	static public final int C31 = 31;
	static public final int C32 = 32;
	static public final int C33 = 33;
	static public final int C34 = 34;
	static public final int C35 = 35;
	static public final int C36 = 36;
	static public final int C37 = 37;
	
	/**
	 * These instance factories do not touch the definition's state. They return unlinked
	 * conditions, which can be chained with and and attached through Branch.co.
	 */
	public Condition checkDown() {
		return new CheckDown();
	}
	
	public Condition checkDownTarget() {
		return new CheckDownTarget();
	}
	
	public Condition checkEscape(int time) {
		return new CheckEscape(time);
	}
	
	public Condition checkWaitTime(int waitTime_) {
		return new CheckWaitTime(waitTime_);
	}
	
	public Condition checkSinglePlay() {
		return new CheckSinglePlay();
	}
	
	public Condition checkMultiPlay() {
		return new CheckMultiPlay();
	}
	
	public Condition checkDead(String name_) {
		return new CheckDead(name_);
	}
	
	public Condition checkHP(float per) {
		return new CheckHP(per);
	}
	
	public Condition checkHP(float per, boolean more) {
		return new CheckHP(per, more);
	}
	public Condition passHP(float per) {
		return new PassHP(per);
	}
	
	public Condition attackEnd() {
		return new AttackEnd();
	}
	
	public Condition attackWhiff() {
		return new AttackWhiff();
	}
	
	public Condition attackHit() {
		return new ConductDefine.AttackHit();
	}
	
	public Condition damage() {
		return new Damage();
	}

	public Condition damageFree() {
		return new DamageFree();
	}

	public Condition getAttacked() {
		return new GetAttacked();
	}

	public Condition checkNear(float length_) {
		return new CheckNear(length_);
	}
	
	public Condition checkLeave(float length_) {
		return new CheckLeave(length_);
	}
	
	public Condition checkFirstAttackTarget() {
		return new CheckFirstAttackTarget();
	}
	
	public Condition checkFirstAttackTarget(int inRange) {		
		return new CheckFirstAttackTarget(inRange);
	}
	
	public Condition checkNotAttackTarget() {
		return new CheckNotAttackTarget();
	}
	
	public Condition checkCounter() {
		return new CheckCounter();
	}
	
	public Condition specialEnd() {
		return new SpecialEnd();
	}
	
	public Condition targetSameArea() {
		return new TargetSameArea();
	}
	
	public Condition targetOtherArea() {
		return new TargetOtherArea();
	}
	
	public Condition itemDestroyed(String itemName) {
		return new ItemDestroyed(itemName);
	}
	
	public Condition checkRecoveredHP() {
		return new CheckRecoveredHP();
	}

	public Condition checkRecoveredHP(int recovered) {
		return new CheckRecoveredHP(recovered);
	}
	
	public Condition checkTargetHP(float per) {
		return new CheckTargetHP(per);
	}
	
	public Condition checkTargetHP(float per, String name) {
		return new CheckTargetHP(per, name);
	}
	
	public Condition checkTargetHP(float per, int npcid) {
		return new CheckTargetHP(per, npcid);
	}
	
	/**
	 * True once a delay has passed since start. When no link follows it, it fires once and then
	 * sets perCheck, so checkExec returns false until the next start.
	 */
	static public class CheckWaitTime extends Condition {
		protected int waitTime;
		protected int checkTime;

		public CheckWaitTime() {
			super(C02);
		}
		public CheckWaitTime(int waitTime_) {
			this();
			// The argument is multiplied by 1000 here only. readExternal restores the already
			// multiplied value, and the no-arg constructor used for deserialization leaves it
			// alone.
			waitTime = waitTime_*1000;
		}
		/**
		 * With checkWaitTime(5) started at time 20000, the deadline is 25000.
		 */
		public void start(CtrManager ai_) {
			super.start(ai_);
			checkTime = ai_.getTime() + waitTime;
		}

		/**
		 * The comparison is strict, so in the example the first true result comes at 25001 or
		 * later.
		 */
		public boolean check(CtrManager ai) {
			boolean ret = checkTime < ai.getTime();
			// As a middle link, the latch is skipped, so the wait can pass again on later checks
			// until the links after it also pass.
			if(ret && !isAnd()) perCheck = true;
			return ret;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(waitTime);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			waitTime = in.readInt();
		}
	}

	/**
	 * Measures the delay from ai.getStartTime() instead of from start. It passes only under a
	 * GuardianRule, and never when rule.ep.noescape is set or the model's group is 4.
	 */
	static public class CheckEscape extends CheckWaitTime {
		
		public CheckEscape() {
			id = ConductDefine.C20;
		}
		
		public CheckEscape(int waitTime_) {
			super(waitTime_);
			id = ConductDefine.C20;
		}

		/**
		 * super.start is still needed for the perCheck reset and the chain. Its deadline is then
		 * overwritten.
		 */
		public void start(CtrManager ai) {
			super.start(ai);
			// Time that passed before this start counts toward the wait. If the start time plus
			// the delay is already past, the condition can pass on the first check.
			checkTime = ai.getStartTime() + waitTime;
		}

		/**
		 * Any other rule yields false, and the latch in CheckWaitTime is never reached.
		 */
		public boolean check(CtrManager ai) {
			if(ai.attach().getStage().rule instanceof GuardianRule) {
				GuardianRule rule = (GuardianRule)ai.attach().getStage().rule;
				if(rule.ep.noescape) return false;
				if(ai.attach().getGroup() == 4) return false;
				return super.check(ai);
			}
			else return false;
		}
	}

	/**
	 * Sets perCheck on its first evaluation whatever the result. The player count is therefore
	 * tested once per start, and a branch gated by it can fire at most once.
	 */
	static public class CheckSinglePlay extends Condition {

		public CheckSinglePlay() {
			super(C03);
		}

		/**
		 * During a damage flush this check is not called, so the latch waits for the first
		 * evaluation outside a flush.
		 */
		public boolean check(CtrManager ai) {
			perCheck = true;
			return ai.getStage().getPlayerCount() == 1;
		}
	}

	/**
	 * Same one-shot latch as CheckSinglePlay, but true when more than one player is present.
	 */
	static public class CheckMultiPlay extends Condition {

		public CheckMultiPlay() {
			super(C04);
		}

		public boolean check(CtrManager ai) {
			perCheck = true;
			return ai.getStage().getPlayerCount() > 1;
		}
	}

	/**
	 * checkName round-trips through serialization, and check returns false.
	 */
	static public class CheckDead extends Condition {
		private String checkName;

		public CheckDead() {
			super(C12);
		}

		public CheckDead(String name_) {
			this();
			checkName = name_;
		}

		public boolean check(CtrManager ai) {
			return false;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(checkName);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			checkName = (String)in.readObject();
		}
	}

	/**
	 * True while the current target is down. False while there is no target.
	 */
	static public class CheckDownTarget extends Condition {

		public CheckDownTarget() {
			super(C15);
		}

		public boolean check(CtrManager ai) {
			if(ai.target() == null) return false;
			return ai.target().isDown();
		}
	}

	/**
	 * Compares the model's HP against npcInfo.HP * per * 10. With anytimeCheck set, it is
	 * evaluated during damage flushes too.
	 */
	static public class CheckHP extends Condition {
		private float per;
		private boolean more;

		public CheckHP() {
			super(C11);
			anytimeCheck = true;
		}

		public CheckHP(float per_) {
			this();
			per = per_;
			more = false;
		}

		public CheckHP(float per_, boolean more_) {
			this();
			per = per_;
			more = more_;
		}

		/**
		 * With npcInfo.HP 50 and per 0.3, the threshold is 150. With more false, HP 149 passes and
		 * 150 fails. With more true, only HP above 150 passes.
		 */
		public boolean check(CtrManager ai) {
			if(!more) {
				if(ai.attach().HP < ai.npcInfo.HP*per*10.0F) return true;
				return false;
			} else {
				if(ai.attach().HP > ai.npcInfo.HP*per*10.0F) return true;
				return false;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeFloat(per);
			out.writeBoolean(more);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			per = in.readFloat();
			more = in.readBoolean();
		}
	}

	/**
	 * Fires on the call where the HP ratio crosses downward through per. prevPer is not serialized
	 * and starts at 0, so with a positive per the first evaluation only records the ratio.
	 */
	static public class PassHP extends Condition {
		private float per;
		private float prevPer;

		public PassHP() {
			super(C32);
			anytimeCheck = true;
		}

		public PassHP(float _per) {
			this();
			per = _per;
		}

		/**
		 * The ratio is HP / (npcInfo.HP * 10), computed in float.
		 */
		public boolean check(CtrManager ai) {
			float nowPer = (float)ai.attach().HP/(ai.npcInfo.HP*10);
			// With npcInfo.HP 50 the divisor is 500. For per 0.5, a previous HP of 260 (0.52)
			// followed by 240 (0.48) returns true once. A later 230 returns false.
			if( prevPer >= per && nowPer < per ){
				prevPer = nowPer;
				return true;
			}
			else {
				prevPer = nowPer;
				return false;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeFloat(per);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			per = in.readFloat();
		}
	}

	/**
	 * Rising edge of isDown: true only on the first evaluation that sees the model down. It
	 * returns false while the model stays down, and re-arms once it is seen up.
	 */
	static public class CheckDown extends Condition {
		boolean down = false;
		public CheckDown() {
			super(C16);
		}

		/**
		 * While down was already set, down is refreshed from isDown and false is returned. The
		 * next true result needs a call that sees the model up in between.
		 */
		public boolean check(CtrManager ai) {
			if(down) {
				down = ai.attach().isDown();
				return false;
			}
			return down = ai.attach().isDown();
		}
	}

	/**
	 * Falling edge of ai.isAttacked(): true on the call where it changes from true to false.
	 */
	static public class AttackEnd extends Condition {
		boolean attacked;
		public AttackEnd() {
			super(C21);
		}

		/**
		 * Since the edge is detected between evaluations, a rise and fall between two evaluations
		 * goes unseen.
		 */
		public boolean check(CtrManager ai) {
			if(attacked) {
				attacked = ai.isAttacked();
				if(!attacked) return true;
			}
			else {
				attacked = ai.isAttacked();
			}
			return false;
		}
	}

	static public class AttackWhiff extends Condition {
		public AttackWhiff() {
			super(C22);
		}

		public boolean check(CtrManager ai) {
			return false;
		}
	}

	static public class AttackHit extends Condition {
		public AttackHit() {
			super(C23);
		}

		public boolean check(CtrManager ai) {
			return false;
		}
	}

	/**
	 * True when HP dropped since the previous evaluation. With anytimeCheck set, it is tracked
	 * during damage flushes too.
	 */
	static public class Damage extends Condition {
		private int hp = -1;
		public Damage() {
			super(C26);
			anytimeCheck = true;
		}

		/**
		 * For example, HP going from 300 to 280 returns true. A repeat of 280, or a rise, returns
		 * false.
		 */
		public boolean check(CtrManager ai) {
			int prevHP = hp;
			hp = ai.attach().HP;
			// -1 marks that no reading exists yet, so the first evaluation only records HP.
			if(prevHP == -1) return false;
			if(prevHP > hp) return true;
			return false;
		}
	}

	static public class DamageFree extends Condition {
		public DamageFree() {
			super(C27);
		}

		public boolean check(CtrManager ai) {
			return false;
		}
	}

	static public class GetAttacked extends Condition {
		public GetAttacked() {
			super(C30);
		}

		public boolean check(CtrManager ai) {
			return ai.isGetAttacked();
		}
	}

	/**
	 * Stores the squared radius so it can be compared with Vector3D.lengthSq without a square
	 * root. The serialized value is already squared.
	 */
	static public class CheckNear extends Condition {
		protected float lengthsq;

		public CheckNear() {
			super(C17);
		}

		public CheckNear(float length_) {
			this();
			// length 100 stores 10000.
			lengthsq = length_*length_;
		}

		public boolean check(CtrManager ai) {
			if(ai.target() == null) return false;
			// The comparison is inclusive: in the example, a target exactly 100 away passes.
			// Without a target the check is false.
			if(lengthsq >= Vector3D.lengthSq(ai.attach().pos, ai.target().pos)) return true;
			return false;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeFloat(lengthsq);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			lengthsq = in.readFloat();
		}
	}
	
	/**
	 * The inverse of CheckNear. It is true when there is no target, when the target is dead, or
	 * when the target is strictly farther than the radius.
	 */
	static public class CheckLeave extends CheckNear {
		public CheckLeave() {
			id = C18;
		}

		public CheckLeave(float length_) {
			super(length_);
			id = C18;
		}

		/**
		 * A missing target counts as left, unlike CheckNear, which returns false for it.
		 */
		public boolean check(CtrManager ai) {
			if(ai.target() == null || ai.target().isDead()) return true;
			if(lengthsq < Vector3D.lengthSq(ai.attach().pos, ai.target().pos)) return true;
			return false;
		}
	}

	/**
	 * True when both headings lie within range degrees of the direction between the two models and
	 * the target reports isFirstAttack. The default range is 180.
	 */
	static public class CheckFirstAttackTarget extends Condition {
		int range;
		
		public CheckFirstAttackTarget() {
			super(C19);
			range = 180;
		}

		public CheckFirstAttackTarget(int inRange) {
			super(C19);
			range = inRange;
		}

		/**
		 * False while the attached model has a current tech, so the check is skipped mid-attack.
		 */
		public boolean check(CtrManager ai) {
			if(ai.target() == null) return false;
			if(ai.attach().getCurrentTech() != null) return false;
			// A fresh vector is allocated on each evaluation to receive the difference between the
			// positions.
			Vector3D vDifference = new Vector3D(0, 0, 0);
			Vector3D.velocity(ai.target().pos, ai.attach().pos, vDifference);
			int straitDig = (int)Math.toDegrees(KMath.getDir(vDifference));
			// The attached model's heading is turned by 180 degrees and brought back into range
			// only when it exceeds 360.
			int attachDig = (int)Math.toDegrees(ai.attach().dir) + 180;
			if(attachDig > 360) attachDig -= 360;
			int targetDig = (int)Math.toDegrees(ai.target().dir);
			// The window is tested on plain integer degrees. For example, with straitDig 90 and
			// range 30, both headings must lie within 60..120.
			if(attachDig >= straitDig-range && attachDig <= straitDig+range &&
				 targetDig >= straitDig-range && targetDig <= straitDig+range &&
				 ai.target().isFirstAttack()) return true;
			return false;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeInt(range);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			range = in.readInt();
		}
	}

	/**
	 * True when a target exists and has no current tech.
	 */
	static public class CheckNotAttackTarget extends Condition {
		public CheckNotAttackTarget() {
			super(C28);
		}

		/**
		 * False while there is no target.
		 */
		public boolean check(CtrManager ai) {
			if(ai.target() == null) return false;
			if(ai.target().getCurrentTech() == null) return true;
			return false;
		}
	}

	static public class CheckCounter extends Condition {
		public CheckCounter() {
			super(C29);
		}

		public boolean check(CtrManager ai) {
			return ai.isCounter();
		}
	}

	/**
	 * SpecialEnd is true while the attached model is not special; CheckCounter and GetAttacked
	 * pass ai.isCounter() and ai.isGetAttacked() through.
	 */
	static public class SpecialEnd extends Condition {
		public SpecialEnd() {
			super(C31);
		}

		public boolean check(CtrManager ai) {
			return !ai.attach().isSpecial();
		}
	}

	/**
	 * Equal area numbers pass, including the case where both are -1.
	 */
	static public class TargetSameArea extends Condition {
		public TargetSameArea() {
			super(C33);
		}

		public boolean check(CtrManager ai) {
			if(ai.getAreaNo() == ai.getTargetAreaNo()) return true;
			return false;
		}
	}

	/**
	 * Unlike TargetSameArea, an own area of -1 never passes.
	 */
	static public class TargetOtherArea extends Condition {
		public TargetOtherArea() {
			super(C34);
		}

		public boolean check(CtrManager ai) {
			// For example, own area 2 with target area 5 passes, and own area -1 with target area
			// 5 fails.
			if(ai.getAreaNo() != -1 && ai.getAreaNo() != ai.getTargetAreaNo()) return true;
			return false;
		}
	}

	/**
	 * True when the named item is missing or has no HP left. The looked-up model is cached and is
	 * not serialized.
	 */
	public static class ItemDestroyed extends Condition {
		String itemName;
		ItemModel item;

		public ItemDestroyed() {
			super(C35);
			itemName = "";
		}
		public ItemDestroyed(String _itemName) {
			super(C35);
			itemName = _itemName;
		}

		/**
		 * The lookup repeats on every call until a model of type ItemModel is found. Another model
		 * type under the name is not cached.
		 */
		public boolean check(CtrManager ai){
			if(item == null) {
				Stage stage = ai.attach().getStage();
				AmpedModel model = stage.getModel(itemName);
				if(model instanceof ItemModel){
					item = (ItemModel)model;
				}
			}

			// A name that resolves to nothing counts as destroyed, so the condition passes at
			// once.
			if( item == null || item.HP <= 0 )
				return true;

			return false;
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(itemName);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			itemName = (String) in.readObject();
		}
	}

	/**
	 * Passes through the result of applyStatusModifier on a PlayerModel. With anytimeCheck set, it
	 * runs during damage flushes too.
	 */
	public static class CheckRecoveredHP extends Condition {
		PlayerModel p;
		int maxrecovered;

		public CheckRecoveredHP() {
			super(C36);
			anytimeCheck = true;
		}
		public CheckRecoveredHP(int recovered) {
			super(C36);
			anytimeCheck = true;
			maxrecovered = recovered;
		}
		/**
		 * A limit of 0, or a model that is not a PlayerModel, gives false before any modifier
		 * call.
		 */
		public boolean check(CtrManager ai){
			if(maxrecovered == 0) return false;
			if(ai.attach() instanceof PlayerModel) {
				p = (PlayerModel)ai.attach();
			} else return false;
			// applyStatusModifier is called on every evaluation that reaches this line, and its
			// return value is the condition's result.
			return p.applyStatusModifier(38, 1, new int[]{maxrecovered});
		}
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			StreamTool.writePackedInt(maxrecovered,out);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			maxrecovered = (int)StreamTool.readPackedInt(in);
		}
	}
	
	/**
	 * Compares some model's HP with per * MAXHP. Unlike CheckHP, there is no factor of 10 here.
	 * npcid -1 means that no NPC id was given.
	 */
	public static class CheckTargetHP extends Condition {
		private float per;
		private String name;
		private int npcid = -1;
		
		public CheckTargetHP() {
			super(C37);
		}
		public CheckTargetHP(float per_) {
			super(C37);
			per = per_;
		}
		public CheckTargetHP(float per_, String name_) {
			super(C37);
			per = per_;
			name = name_;
		}
		public CheckTargetHP(float per_, int npcid_) {
			super(C37);
			per = per_;
			npcid = npcid_;
		}

		/**
		 * The subject is chosen in priority order. The name "p" selects players, another name
		 * selects a user, then npcid, and otherwise the current target. With MAXHP 400 and per
		 * 0.25, HP 100 or less passes.
		 */
		public boolean check(CtrManager ai) {
			if(name != null && name.equals("p")){
				AmpedModel[] am = ai.getStage().getMFPlayers();
				// The scan stops at the first null entry. Any player with NPC id -1 at or under
				// the threshold makes the condition true.
				for(int i = 0; i < am.length && am[i] != null; i++){
					if(am[i] instanceof PlayerModel && ((PlayerModel)am[i]).getNPCID() == -1){
						if(((PlayerModel)am[i]).HP <= ((PlayerModel)am[i]).getStagePlayData().MAXHP*per)
							return true;
					}
				}
				return false;
			}
			// A name that matches no user falls through to the npcid and target tests rather than
			// returning false.
			if(name != null && ai.getStage().getPlayerForUserName(name) != null){
				PlayerModel p = ai.getStage().getPlayerForUserName(name);
				if(p.HP <= p.getStagePlayData().MAXHP*per)
					return true;
				return false;
			}
			// The model from getNPCModel is cast to PlayerModel.
			if(npcid != -1 && ai.getStage().getNPCModel(npcid) != null){
				PlayerModel p = (PlayerModel)ai.getStage().getNPCModel(npcid);
				if(p.HP <= p.getStagePlayData().MAXHP*per)
					return true;
				return false;
			}
			// The current target is used only when no name or npcid has picked a subject.
			if(ai.target() == null) return false;
			if(ai.target().HP <= ai.target().getStagePlayData().MAXHP*per )
				return true;
			return false;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeFloat(per);
			out.writeObject(name);
			StreamTool.writeSignedPackedInt(npcid,out);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			per = in.readFloat();
			name = (String)in.readObject();
			npcid = (int)StreamTool.readSignedPackedInt(in);
		}
	}
	
	/**
	 * Rebuilds the packs through set and pack with cloned steps, which keeps the pack layout. It
	 * also builds a new branch list of cloned branches. The pack and step indices and ai are
	 * copied as they are. Any exception yields null.
	 */
	public ConductDefine clone() {
		try {
			ConductDefine co = (ConductDefine)super.clone();
			if(operation_ != null) {
				// Cleared first so set starts a new array instead of growing the shared one.
				co.operation_ = null;
				for(int i = 0; i < operation_.length; i++) {
					for(int l = 0; l < operation_[i].size(); l++) {
						Operation op = ((Operation)operation_[i].get(l)).clone();
						if(l == 0) co.set(op);
						else co.pack(op);
					}
				}
			}
			// A new list, so adding branches to the clone leaves the original's list unchanged.
			co.branch_ = new ArrayList();
			for(int i = 0; i < branch_.size(); i++) {
				Branch br = ((Branch)branch_.get(i)).clone();
				co.branch(br);
			}
			return co;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * The layout is: scalars, then the pack count, then each pack's size followed by its steps,
	 * then the branch count and the branches. For example, packs [A, B] and [C] write 2, 2, A, B,
	 * 1, C.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// search, move, attack, guard and guard_sp are written with writeByte, so each keeps only
		// 8 bits.
		out.writeByte(search);
		out.writeObject(searchArg);
		out.writeByte(move);
		out.writeObject(moveArg);
		out.writeByte(attack);
		out.writeObject(attackArg);
		out.writeByte(guard);
		out.writeByte(guard_sp);
		out.writeObject(guardArg);
		out.writeFloat(gdr_pg);
		out.writeFloat(gdr_counter);
		out.writeBoolean(last_half);
		
		// A null operation_ is written as zero packs. On reading, zero packs leaves operation_
		// null.
		if(operation_ != null) {
			out.writeInt(operation_.length);
			for(int i = 0; i < operation_.length; i++) {
				out.writeInt(operation_[i].size());
				for(int l = 0; l < operation_[i].size(); l++) {
					out.writeObject((Operation)operation_[i].get(l));
				}
			}
		}
		else {
			out.writeInt(0);
		}
		out.writeInt(branch_.size());
		for(int i = 0; i < branch_.size(); i++) {
			out.writeObject((Branch)branch_.get(i));
		}
	}
	
	/**
	 * Must mirror writeExternal field for field. The runtime ai and the pack and step indices are
	 * not restored, so startOperation is needed before use.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// readByte sign-extends the stored byte.
		search = in.readByte();
		searchArg = in.readObject();
		move = in.readByte();
		moveArg = in.readObject();
		attack = in.readByte();
		attackArg = in.readObject();
		guard = in.readByte();
		guard_sp = in.readByte();
		guardArg = in.readObject();
		gdr_pg = in.readFloat();
		gdr_counter = in.readFloat();
		last_half = in.readBoolean();

		// Each pack is rebuilt with set for its first step and pack for the rest, so pack indices
		// match the written order.
		int num = in.readInt();
		for(int i = 0; i < num; i++) {
			int n = in.readInt();
			for(int l = 0; l < n; l++) {
				Operation op = (Operation)in.readObject();
				if(l == 0) {
					set(op);
				}
				else {
					pack(op);
				}
			}
		}
		num = in.readInt();
		// Branches are appended to branch_, which the field initializer has already created during
		// deserialization.
		for(int i = 0; i < num; i++) {
			Branch br = (Branch)in.readObject();
			branch(br);
		}
	}

}
