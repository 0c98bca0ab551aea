/*
 * Compiles one method body, given as a parse tree of SimpleNode, into the byte code stored in its
 * KMethod, checking types as it goes. Two passes meet on each node. getExpressionClass and its
 * helpers work out a node's type, cache it in exptype, and may attach the chosen method or
 * embedded object to userdata. The proc methods then emit opcodes through CodeWriter and rely on
 * those types and attachments. Conditions become lists of jump operands that are patched once
 * targets are known; loops and switches share a stack of LoopTable entries for break and continue,
 * and labels keep a map of known positions plus a list of pending jumps. procMethod drives the
 * whole method and records the code and local count, and local slot 0 always holds this.
 */
package raldelin.tool.scp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import raldelin.scp.CPValue;
import raldelin.scp.CodeConstants;
import raldelin.scp.KClass;
import raldelin.scp.KField;
import raldelin.scp.KMethod;

/**
 * One instance compiles one KMethod; cb, the owning CodeBuilder, and the buffer helpers such as
 * codeSize, singleCode, addS, setS and insertCode are inherited from CodeWriter, and every
 * position passed to setS is an offset into this method's code.
 */
public class KcMethod extends CodeWriter implements KcConstants,CodeConstants,KcTreeConstants{
	/** position in CodeBuilder.methods */
	int idx;
	/**
	 * Target of compilation: procMethod writes code and localnum into it, and its rettype, retid
	 * and argtype drive return checks and calls to this method.
	 */
	KMethod km;
	/**
	 * Body tree; a null body compiles to a single return.
	 */
	SimpleNode mnode;
	/**
	 * Next free local slot; slot 0 is this, so it starts at 1 and ends up as km.localnum. Each
	 * declared local takes one slot whatever its type.
	 */
	int nextlid=1;
	/**
	 * Locals by slot index, at most 50 including this; getLocalVar scans only the first nextlid
	 * entries.
	 */
	LocalVar[] lvars=new LocalVar[50];

	/**
	 * Label name to absolute code position, filled in when the label statement is reached.
	 */
	HashMap<String,Integer> labels=new HashMap<String,Integer>();
	/**
	 * Jumps written before their label was known, waiting for resolveLabel to patch them.
	 */
	ArrayList<LabelSet> labelreg=new ArrayList<>();

	/**
	 * Reads embedded objects (node 55) during the type pass, relative to the script class.
	 */
	ObjectReader oreader;

	/**
	 * Sets up slot 0 as this with the script class as its type, so names that are neither locals
	 * nor script fields fall back to members of that class.
	 */
	public KcMethod(CodeBuilder b,KMethod m,SimpleNode n){
		km=m;
		cb=b;
		lvars[0]=new LocalVar();
		lvars[0].name="this";
		lvars[0].type=cb.scpclass.c;
		mnode=n;

		oreader=new ObjectReader();
		oreader.helper=b.helper;
		oreader.baseclass=b.scpclass.c;
	}

	void procFieldVarDeclaration(int id,SimpleNode n){
		// Compiles the initializer of field id if the declaration node has one: the value is
		// checked for assignability, converted to the field's type and stored with storeKField.
		// Without a child nothing is emitted.
		KField f=cb.fields[id];

		if(n.jjtGetNumChildren()>=1){
			SimpleNode exp=(SimpleNode)n.jjtGetChild(0);
			Class ec=getExpressionClass(exp);
			boolean ok=assignable(ec,f.type);
			if(!ok)
				throw new CompileError("type mismatch"+n.getErrorLocation(),exp);
			procNumericOrExpression(exp,f.type);
			storeKField(id);
		}
	}

	void procMethod(){
		if(mnode!=null)
			procStatement(mnode);
		// A void method always ends with a plain return (177); otherwise one is appended unless the
		// last byte is a return opcode, so execution cannot run off the end. An empty body becomes
		// a single return.
		if(codeSize()==0||km.rettype==void.class)
			singleCode(177);
		else
			switch(codeAt(codeSize()-1)){
			case 172://ireturn
			case 174://freturn
			case 176://areturn
			case 177://return
				break;
			default:
				singleCode(177);
			}
		// localnum is read only after compiling, so it also counts the hidden temporaries that
		// procUnary defines.
		km.code=getCode();
		km.localnum=nextlid;
	}

// statement

	private void procStatement(SimpleNode n){
		// Dispatch on node id; an id with no case emits nothing and raises no error.
		switch(n.id){
		// A block: children compiled in order.
		case 37:
			for(int l=0;l<n.jjtGetNumChildren();l++)
				procStatement((SimpleNode)n.jjtGetChild(l));
			break;
		case 38:
			procStatementExpression(n);
			break;
		case 6:
		case 7:
			procLocalVarDeclaration(n);
			break;
		// A label names the current position for goto and on, and also the next loop or switch,
		// because pushLoop takes currentlabel; it stays set until that pushLoop clears it.
		case 36:
			currentlabel=n.getImage(0).trim();
			resolveLabel(currentlabel,codeSize());
			break;

		case 39:
			procSwitchStatement(n);
			break;
		case 41:
			procIfStatement(n);
			break;
		case 42:
			procWhileStatement(n);
			break;
		case 44:
			procForStatement(n);
			break;
		// break and continue carry an optional label token; without one the innermost entry is
		// used.
		case 48:
			addBreak(n.tokenSize()==0?null:n.getImage(0));
			break;
		case 49:
			addContinue(n.tokenSize()==0?null:n.getImage(0));
			break;
		case 50:
			procReturnStatement(n);
			break;

		case 53:
			procGotoStatement(n);
			break;
		case 54:
			procOnStatement(n);
			break;
		}
	}

	/**
	 * Child 0 is the type and every later child a declarator. The array depth is the larger of the
	 * type's and the declarator's, so both bracket placements give the same type; the descriptor
	 * text is turned into a Class through CPValue.getParameterTypes.
	 */
	void procLocalVarDeclaration(SimpleNode n){
		SimpleNode typen=(SimpleNode)n.jjtGetChild(0);

		for(int l=1;l<n.jjtGetNumChildren();l++){
			SimpleNode var=(SimpleNode)n.jjtGetChild(l);
			String ftype=cb.getClassDesc(typen,Math.max(typen.arraydim,var.arraydim),
				new StringBuffer()).toString();
			String name=var.getImage(0);
			Class c=CPValue.getParameterTypes(ftype)[0];

			// The slot is defined before the initializer is compiled, so the initializer can
			// already find the name.
			LocalVar v=defineLocalVar(name,c);

			if(var.jjtGetNumChildren()>0){
				SimpleNode exp=(SimpleNode)var.jjtGetChild(0);
				Class ec=getExpressionClass(exp);
				boolean ok=assignable(ec,c);
				if(!ok)
					throw new CompileError("type mismatch"+n.getErrorLocation(),exp);
				procNumericOrExpression(exp,c);
				storeLocal(v);
			}
		}
	}

	private void procStatementExpression(SimpleNode n){
		// Three children mean target, operator and value, compiled as an assignment that leaves
		// nothing on the stack. A primary such as a call, or an increment or decrement, leaves a
		// value that 87 pops.
		int num=n.jjtGetNumChildren();
		SimpleNode n1=(SimpleNode)n.jjtGetChild(0);
		if(num==3){
			if(n1.id==28)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			procAssign(n,false);
		}else if(n1.id==30){
			procPrimary(n1);
			singleCode(87);//_pop;
		}else if(n1.id==28){
			// A unary node starting with a cast (29) or a prefix operator (31) is rejected, so
			// only the increment and decrement forms stand as statements.
			if(((SimpleNode)n1.jjtGetChild(0)).id==31)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			if(((SimpleNode)n1.jjtGetChild(0)).id==29)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			procUnary(n1);
			singleCode(87);//_pop;
		}else
			throw new CompileError("not a expression"+n.getErrorLocation(),n);
	}

	void procIfStatement(SimpleNode n){
		// The condition is compiled with thengoto false: its false jumps (ngs) go to the else part
		// or the end, the true path falls into the then part, and any true jumps made inside (oks)
		// are sent to the then start.
		SimpleNode exp=(SimpleNode)n.jjtGetChild(0);
		SimpleNode thenst=(SimpleNode)n.jjtGetChild(1);
		SimpleNode elsest=(SimpleNode)(n.jjtGetNumChildren()>2?n.jjtGetChild(2):null);

		ArrayList<Integer> oks=new ArrayList<>();
		ArrayList<Integer> ngs=new ArrayList<>();
		procIf(exp,false,oks,ngs);

		int thengoto=codeSize();
		procStatement(thenst);
		int elsegoto;
		if(elsest!=null){
			// The then part ends with a goto over the else part, patched once the else code is
			// emitted.
			beginCode(200);//_goto
			int skiptoend=codeSize();
			addS(0);
			endCode();

			elsegoto=codeSize();
			procStatement(elsest);

			setS(skiptoend,codeSize()-skiptoend+1);
		}else{
			elsegoto=codeSize();
		}
		for(int l=0;l<oks.size();l++){
			int i=((Integer)oks.get(l)).intValue();
			// Each recorded position is a two-byte operand right after a one-byte opcode, so
			// target-i+1 is the distance from the opcode: opcode at 10, operand at 11, target 20
			// gives 9.
			setS(i,thengoto-i+1);
		}
		for(int l=0;l<ngs.size();l++){
			int i=((Integer)ngs.get(l)).intValue();
			setS(i,elsegoto-i+1);
		}
	}

	void procIf(SimpleNode n,boolean thengoto,ArrayList<Integer> oks,ArrayList<Integer> ngs){
		// Emits conditional jumps for a boolean tree. thengoto true means jump when the condition
		// holds and fall through when not; false means the reverse. Positions of unpatched jump
		// operands go into oks (taken on true) and ngs (taken on false), and the caller patches
		// them.
		switch(n.id){
		// Every operand but the last jumps on true to the shared oks, and its false jumps are
		// patched to the start of the next operand, so the node holds if any operand is true.
		case 18:{
			ArrayList<Integer> aok=new ArrayList<>();
			ArrayList<Integer> ang=new ArrayList<>();
			int len=n.jjtGetNumChildren();
			for(int l=0;l<len-1;l++){
				procIf((SimpleNode)n.jjtGetChild(l),true,aok,ang);
				oks.addAll(aok);
				int ngjump=codeSize();
				for(int j=0;j<ang.size();j++){
					int i=((Integer)ang.get(j)).intValue();
					setS(i,ngjump-i+1);
				}
				aok.clear();
				ang.clear();
			}
			// The last operand jumps as the caller asks (thengoto), so the other result falls
			// through past the emitted code.
			procIf((SimpleNode)n.jjtGetChild(len-1),thengoto,aok,ang);
			oks.addAll(aok);
			ngs.addAll(ang);
		}break;

		// Mirror of 18: every operand but the last jumps on false to ngs, and its true jumps land
		// on the next operand, so every operand must hold.
		case 19:{
			ArrayList<Integer> aok=new ArrayList<>();
			ArrayList<Integer> ang=new ArrayList<>();
			int len=n.jjtGetNumChildren();
			for(int l=0;l<len-1;l++){
				procIf((SimpleNode)n.jjtGetChild(l),false,aok,ang);
				ngs.addAll(ang);
				int okjump=codeSize();
				for(int j=0;j<aok.size();j++){
					int i=((Integer)aok.get(j)).intValue();
					setS(i,okjump-i+1);
				}
				aok.clear();
				ang.clear();
			}
			procIf((SimpleNode)n.jjtGetChild(len-1),thengoto,aok,ang);
			oks.addAll(aok);
			ngs.addAll(ang);
		}break;

		case 23:
		case 24:{
			// Comparison: both sides are converted to their common type, then one branch opcode is
			// chosen by token kind and thengoto.
			SimpleNode n0=(SimpleNode)n.jjtGetChild(0);
			SimpleNode n1=(SimpleNode)n.jjtGetChild(1);
			Class c=CodeBuilder.getPriorityClass(
				getExpressionClass(n0),
				getExpressionClass(n1));
			if(c==Error.class)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			int vid=vidx(c);
			procNumericOrExpression(n0,c);
			procNumericOrExpression(n1,c);

			int inst=0;
			switch(vid){
			case 0://int
				// Kinds 69 and 76, 70 and 77, 75 and 78 use the same two opcodes in swapped order,
				// so each pair of kinds is one test and its opposite.
				switch(n.getToken(0).kind){
				case 69:inst=thengoto?0xa3:0xa4;break;
				case 70:inst=thengoto?0xa1:0xa2;break;
				case 75:inst=thengoto?0x9f:0xa0;break;
				case 76:inst=thengoto?0xa4:0xa3;break;
				case 77:inst=thengoto?0xa2:0xa1;break;
				case 78:inst=thengoto?0xa0:0x9f;break;
				}break;
			case 2://float
				// 0x95 is emitted first, and the branch then comes from the same 0x99 to 0x9e
				// range that the boolean case below uses on a single value.
				singleCode(0x95);
				switch(n.getToken(0).kind){
				case 69:inst=thengoto?0x9d:0x9e;break;
				case 70:inst=thengoto?0x9b:0x9c;break;
				case 75:inst=thengoto?0x99:0x9a;break;
				case 76:inst=thengoto?0x9e:0x9d;break;
				case 77:inst=thengoto?0x9c:0x9b;break;
				case 78:inst=thengoto?0x9a:0x99;break;
				}break;
			case 4://reference
				// References allow only kinds 75 and 78; any other kind is a compile error.
				switch(n.getToken(0).kind){
				case 75:inst=thengoto?0xa5:0xa6;break;
				case 78:inst=thengoto?0xa6:0xa5;break;
				default:throw new CompileError("syntax error"+n.getErrorLocation(),n);
				}
			}

			singleCode(inst);

			// The operand position is taken after the opcode, which is what the +1 in the patch
			// code expects.
			if(thengoto)oks.add(new Integer(codeSize()));
			else ngs.add(new Integer(codeSize()));

			addS(0);
		}break;

		default:{
			// Any other node must be boolean; 0x99 (ifeq, as procConditional labels it) is used
			// when jumping on false and 0x9a when jumping on true.
			Class c=getExpressionClass(n);
			if(assignable(c,boolean.class))
				procNumericOrExpression(n,boolean.class);
			else
				throw new CompileError("type mismatch"+n.getErrorLocation(),n);
			singleCode(thengoto?0x9a:0x99);

			if(thengoto)oks.add(new Integer(codeSize()));
			else ngs.add(new Integer(codeSize()));

			addS(0);
		}}
	}

	void procForStatement(SimpleNode n){
		// Children are sorted by id: 45 holds init statements, 46 update statements, 47 the body,
		// and anything else is the condition; each may be missing.
		SimpleNode pre=null,exp=null,post=null,body=null;
		for(int l=0;l<n.jjtGetNumChildren();l++){
			SimpleNode s=(SimpleNode)n.jjtGetChild(l);
			if(s.id==45)pre=s;
			else if(s.id==46)post=s;
			else if(s.id==47)body=s;
			else exp=s;
		}

		// The entry is opened before the init part, so a label in front of the for applies to it;
		// breaks and continues recorded in the body are patched by finishLoop below.
		pushLoop();

		if(pre!=null)
			for(int l=0;l<pre.jjtGetNumChildren();l++)
				procStatementExpression((SimpleNode)pre.jjtGetChild(l));

		// The loop is laid out as body, post statements, condition. This first jump goes to the
		// condition at contc; continue goes to the post statements at postc.
		beginCode(200);//_goto
		int entry=codeSize();
		addS(0);
		endCode();
		int loopc=codeSize();

		if(body!=null)
			procStatement((SimpleNode)body.jjtGetChild(0));

		int postc=codeSize();
		if(post!=null)
			for(int l=0;l<post.jjtGetNumChildren();l++)
				procStatementExpression((SimpleNode)post.jjtGetChild(l));

		int contc=codeSize();
		setS(entry,contc-entry+1);
		// The condition jumps back to the body start on true and falls out of the loop on false;
		// its false jumps are patched to just after it.
		if(exp!=null){
			ArrayList<Integer> oks=new ArrayList<>();
			ArrayList<Integer> ngs=new ArrayList<>();
			procIf(exp,true,oks,ngs);

			int elsegoto=codeSize();
			int thengoto=loopc;
			for(int l=0;l<oks.size();l++){
				int i=((Integer)oks.get(l)).intValue();
				setS(i,thengoto-i+1);
			}
			for(int l=0;l<ngs.size();l++){
				int i=((Integer)ngs.get(l)).intValue();
				setS(i,elsegoto-i+1);
			}
		}else{//loop forever
			// No condition: an unconditional goto back to the body start, its offset taken from
			// the operand position as elsewhere.
			beginCode(200);//_goto
			addS(loopc-codeSize()+1);
			endCode();
		}

		// continue goes to the update statements, break to the first byte after the loop.
		finishLoop(postc,codeSize());
	}

	void procWhileStatement(SimpleNode n){
		// Laid out like the for loop: entry jump, body, condition that jumps back on true.
		SimpleNode exp=(SimpleNode)n.jjtGetChild(0);
		SimpleNode body=(SimpleNode)n.jjtGetChild(1);

		pushLoop();
		// The entry jump is emitted as a continue of this loop, so finishLoop patches it to the
		// condition together with the body's own continues.
		addContinue(null);
		int loopc=codeSize();

		procStatement(body);

		int contc=codeSize();

		ArrayList<Integer> oks=new ArrayList<>();
		ArrayList<Integer> ngs=new ArrayList<>();
		procIf(exp,true,oks,ngs);

		int elsegoto=codeSize();
		int thengoto=loopc;

		for(int l=0;l<oks.size();l++){
			int i=((Integer)oks.get(l)).intValue();
			setS(i,thengoto-i+1);
		}
		for(int l=0;l<ngs.size();l++){
			int i=((Integer)ngs.get(l)).intValue();
			setS(i,elsegoto-i+1);
		}

		finishLoop(contc,codeSize());
	}

	void procSwitchStatement(SimpleNode n){
		// Only selectors with vidx 0 are accepted. The selector is compiled first, then the body
		// children are grouped into SwitchCase entries before any case code is emitted.
		SimpleNode exp=(SimpleNode)n.jjtGetChild(0);
		if(vidx(getExpressionClass(exp))!=0)
			throw new CompileError("invalid type"+n.getErrorLocation()+" : "+getExpressionClass(exp),n);
		procExpression(exp);

		int numcase=0;
		ArrayList<SwitchCase> cases=new ArrayList<>();

		SwitchCase c=new SwitchCase();
		cases.add(c);

		// Labels met while the current group has no statements join it, so case 1: case 2: share
		// one entry, while a label after statements opens a new group. Statements always go to the
		// current group and groups are emitted in order, so falling through from one to the next
		// works.
		for(int idx=1;idx<n.jjtGetNumChildren();idx++){
			SimpleNode cn=(SimpleNode)n.jjtGetChild(idx);
			switch(cn.id){
			case 36:
				throw new CompileError("invalid case label"+n.getErrorLocation()+" : "+cn.getImage(0),cn);

			case 40:
				if(c.numstats>0)
					cases.add(c=new SwitchCase());
				c.isdefault=true;
				break;
			case 34:{
				// A case label must be a plain int literal (token kind 48) or a name that the
				// helper resolves to an int constant field.
				Token t=cn.getToken(0);
				if(t.kind!=48)
					throw new CompileError("case label must be an integer."+n.getErrorLocation(),cn);
				int i=Integer.parseInt(t.image);
				if(c.numstats==0)
					c.addCase(i);
				else
					cases.add(c=new SwitchCase().addCase(i));
				// numcase counts keys over all groups and becomes the key count written after the
				// lookupswitch opcode.
				numcase++;
			}break;
			case 13:
				Field fl=cb.helper.getConstField(cn.getImage(0));
				if(fl==null||vidx(fl.getType())!=0)
					throw new CompileError("invalid case label"
						+n.getErrorLocation()+" : "+cn.getImage(0),cn);

				try{
					// getInt with a null object reads a static field; any reflection failure
					// becomes a compile error.
					int i=fl.getInt(null);
					if(c.numstats==0)
						c.addCase(i);
					else
						cases.add(c=new SwitchCase().addCase(i));
					numcase++;
				}catch(Exception e){
					throw new CompileError("invalid case label"
						+n.getErrorLocation()+" : "+cn.getImage(0),cn);
				}
				break;
			default:
				c.addStat(cn);
			}
		}

		// Registered like a loop, so break lands after the switch. An unlabeled continue inside it
		// skips this entry and binds to the enclosing loop.
		pushLoop();
		loops.get(loops.size()-1).isswitch=true;
		procLookupSwitch(cases.toArray(new SwitchCase[cases.size()]),numcase);
		finishLoop(codeSize(),codeSize());
	}

	private void procLookupSwitch(SwitchCase[] table,int numcase){
		// Layout: opcode 0xab, a two-byte key count, then for each key an int key and a two-byte
		// offset, then the two-byte default offset. These offsets are relative to the opcode at
		// beginpc, unlike the operand-based +1 offsets used by goto and branches.
		int defaultpc=0;
		int beginpc=codeSize();

		beginCode(0xab);//lookupswitch
		addS(numcase);
		for(int l=0;l<table.length;l++){
			for(int i=0;i<table[l].numcases;i++){
				addI(table[l].cases[i]);
				table[l].casepc[i]=codeSize();
				addS(0);
			}
		}
		defaultpc=codeSize();
		addS(0);
		endCode();

		boolean hasdefault=false;
		// Each group's keys point at the group's first statement byte.
		for(int l=0;l<table.length;l++){
			SwitchCase sc=table[l];
			int pc=codeSize();
			for(int i=0;i<sc.numcases;i++)
				setS(sc.casepc[i],pc-beginpc);
			// The default offset points at the default group; with none, it points past the last
			// group.
			if(sc.isdefault){
				setS(defaultpc,pc-beginpc);
				hasdefault=true;
			}
			for(int i=0;i<sc.numstats;i++)
				procStatement(sc.stats[i]);
		}
		if(!hasdefault)
			setS(defaultpc,codeSize()-beginpc);
	}

	/**
	 * One group of case labels sharing statements; cases, stats and casepc each hold at most 100
	 * entries, and casepc[i] is where the offset for cases[i] was written.
	 */
	static class SwitchCase{
		int numcases=0;
		int[] cases=new int[100];
		int numstats=0;
		SimpleNode[] stats=new SimpleNode[100];
		int pc;
		int[] casepc=new int[100];
		boolean isdefault=false;

		SwitchCase addCase(int i){
			cases[numcases++]=i;
			return this;
		}

		SwitchCase addStat(SimpleNode n){
			stats[numstats++]=n;
			return this;
		}
	}

	void procReturnStatement(SimpleNode n){
		// With a value, the expression's vidx must equal retid exactly, so an int expression in a
		// float method is rejected rather than widened; the value still goes through
		// procNumericOrExpression with the declared type, which inlines constants.
		int retid=km.retid;
		SimpleNode exp=n.jjtGetNumChildren()>0?(SimpleNode)n.jjtGetChild(0):null;
		Class expc=(exp!=null)?getExpressionClass(exp):void.class;
		int expid=vidx(expc);
		if(km.rettype==void.class){
			if(expc!=void.class)
				throw new CompileError("invalid return type"+n.getErrorLocation()+" : "+getExpressionClass(exp),n);
			singleCode(177);
			return;
		}else
			if(retid!=expid)
				throw new CompileError("invalid return type"
				+n.getErrorLocation()+" : "+getExpressionClass(exp),n);

		procNumericOrExpression(exp,km.rettype);
		switch(retid){
		case 0://int
			singleCode(172);break;
		case 2://float
			singleCode(174);break;
		case 4://object
			singleCode(176);break;
		default:throw new CompileError("no return instraction?"
			+n.getErrorLocation()+" : "+getExpressionClass(exp),n);
		}
	}

	void procGotoStatement(SimpleNode n){
		// A backward jump gets its offset now; a forward one registers its operand position with
		// offs 1 and resolveLabel writes target-pos+1. Label at 5 and operand at 21 give
		// 5-21+1=-15, the distance from the opcode at 20.
		String label=n.getImage(0);
		beginCode(200);//_goto
		int gotopc=getLabelPC(label);
		if(gotopc>=0){
			addS(gotopc-codeSize()+1);
		}else{
			registerForLabel(label,codeSize(),n,1);
			addS(0);
		}
		endCode();
	}

	/**
	 * Emits 0xe7 with a two-byte target and a one-byte signal code from 0 to 2. A known label is
	 * written as its absolute pc. An unknown one is registered with offs
	 * -10000, which resolveLabel fills with the label's absolute pc.
	 */
	void procOnStatement(SimpleNode n){
		String type=n.getImage(0);
		String label=n.getImage(1);
		int tc;
		// Signal names map to codes 0, 1 and 2; any other name is a compile error.
		if(type.equals("interrupt"))tc=0;
		else if(type.equals("apperror"))tc=1;
		else if(type.equals("runerror"))tc=2;
		else throw new CompileError("invalid signal type"
			+n.getErrorLocation()+" : "+type,n);

		beginCode(0xe7);//_on
		int gotopc=getLabelPC(label);
		if(gotopc>=0){
			addS(gotopc);
		}else{
			registerForLabel(label,codeSize(),n,-10000);
			addS(0);
		}
		addB(tc);
		endCode();
	}

// expression

	private void procNumericOrExpression(SimpleNode n,Class type){
		// Used wherever a value of a known target type is needed. If the helper folds n to a
		// constant that procNumeric can emit for the type, only that constant is pushed; otherwise
		// n is compiled and cast from its own type. The cast's boolean result is not checked here,
		// so callers check assignability first.
		Class c0=getExpressionClass(n);
		Object o=cb.helper.getNumeric(n);
		if(o==null||!procNumeric(o,type)){
			procExpression(n);
			cast(c0,type);
		}
	}

	private VariableType procExpression(SimpleNode n){
		// Pushes the value of n. A VariableType comes back only for names and primaries,
		// describing where the value came from so an assignment or increment can store back to it;
		// every other form returns null and cannot be a target.
		switch(n.id){
		case 28:
			procUnary(n);
			return null;
		case 30:
			return procPrimary(n);
		case 13:
			try{
				return procName(n.getTokens(),null);
			}catch(NoSuchFieldException e){
				throw new CompileError(n.getErrorLocation()+e.getMessage(),n);
			}
		case 15:
			procAssign(n,true);return null;
		case 17:
			procConditional(n);return null;
		case 34:
			procLiteral(n);
			return null;
		// The object was read into userdata by getExpressionClass; this emits it as a constant, so
		// the type pass must have run on this node first.
		case 55:
		{
			addConstants(new CPValue.Embeded(n.userdata));
			return null;
		}
		default:
		{
			procComputive(n);
			return null;
		}
		}
	}

	void procAssign(SimpleNode n,boolean push){
		// Compiles target op value. push true duplicates the result before the store so it stays
		// on the stack. Compound forms load the target, push the value, apply postinst and store;
		// plain = with a bare name resolves the location without loading it.
		VariableType t=null;
		SimpleNode n0=(SimpleNode)n.jjtGetChild(0);
		SimpleNode n1=(SimpleNode)n.jjtGetChild(1);
		SimpleNode n2=(SimpleNode)n.jjtGetChild(2);

		int assignkind=n1.getToken(0).kind;
		boolean nopop=false;

		//simplize
		if(assignkind==68&&n0.id==13){
			nopop=true;
			try{
				t=procName(n0.getTokens(),null,true);
			}catch(NoSuchFieldException e){
				throw new CompileError("field not found"+n.getErrorLocation()+" : "+n0.concatTokens("."),n);
			}
		}else
			t=procExpression(n0);

		// The VM has no dup2 or dup_x2 to keep the array and the index below a loaded or pushed
		// value, so an array element takes only a plain assignment statement, its load dropped.
		if(t!=null&&t.type==3){
			if(assignkind!=68||push)
				t=null;
			else{
				removeCode(t.option1);
				t.option1=-1;
				nopop=true;
			}
		}

		if(t==null)
			throw new CompileError("cannot assign"+n.getErrorLocation(),n);

		Class c0=getExpressionClass(n0);
		Class c2=getExpressionClass(n2);

		if(!assignable(c2,c0)){
			n2.dump("");
			throw new CompileError("type mismatch"
				+n.getErrorLocation()+" : "+c2+" to "+c0,n);
		}

		// vid selects typed opcodes: operators built as base plus vid work for int (0) and float
		// (2) only, while the fixed opcodes accept int only.
		int vid=vidx(c0);

		int preinst=-1,postinst=-1;
		boolean err;

		switch(assignkind){
		case 104:
			postinst=0x7c;
			err=(vid!=0);
			break;
		case 103:
			postinst=0x7a;
			err=(vid!=0);
			break;
		case 102:
			postinst=0x78;
			err=(vid!=0);
			break;
		case 101:
			postinst=0x70+vid;
			err=(vid!=0)&&(vid!=2);
			break;
		case 100:
			postinst=0x82;
			err=(vid!=0);
			break;
		case 99:
			postinst=0x80;
			err=(vid!=0);
			break;
		case 98:
			postinst=0x7e;
			err=(vid!=0);
			break;
		case 97:
			postinst=0x6c+vid;
			err=(vid!=0)&&(vid!=2);
			break;
		case 96:
			postinst=0x68+vid;
			err=(vid!=0)&&(vid!=2);
			break;
		case 95:
			postinst=0x64+vid;
			err=(vid!=0)&&(vid!=2);
			break;
		case 94:
			postinst=0x60+vid;
			err=(vid!=0)&&(vid!=2);
			break;
		case 68:
			// Plain = through procExpression leaves the old value loaded; 87 pops it, leaving any
			// object reference below it for the store.
			preinst=nopop?-1:87;//pop
			err=false;
			break;
		default:
			throw new CompileError("invalid assign code"
				+n.getErrorLocation()+" :"+n1.getToken(0),n);
		}

		if(err)
			throw new CompileError("type mismatch"+n.getErrorLocation(),n);

		if(preinst!=-1)
			singleCode(preinst);

		// The right-hand side is inlined as a constant when possible, otherwise compiled and cast
		// to the target's type.
		Object o=cb.helper.getNumeric(n2);
		if(o!=null&&procNumeric(o,c0)){
			if(postinst!=-1)
				singleCode(postinst);

		}else{
			procExpression(n2);

			cast(c2,c0);

			if(postinst!=-1)
				singleCode(postinst);
		}

		if(push)singleCode(89);//dup

		storeVariable(t);
	}

	void procComputive(SimpleNode n){
		// Children and operator tokens alternate (child 0, token 0, child 1, and so on) and are
		// evaluated left to right. All operands are first folded into one common type c through
		// getPriorityClass, and each operand is converted to c before its operator runs.
		Class c=getExpressionClass((SimpleNode)n.jjtGetChild(0));

		for(int l=0;l<n.tokenSize();l++){
			c=CodeWriter.getPriorityClass(c,
				getExpressionClass((SimpleNode)n.jjtGetChild(l+1)));

			if(c==Error.class)
				throw new CompileError("computation type mismatch"
					+n.getErrorLocation(),n);
		}

		int vid=vidx(c);
		// String gives vid 128, so kind 83 emits 0x60+128=0xe0; among the other kinds only 75 and
		// 78 skip the type check.
		if(c==String.class)
			vid=128;//strings use their own opcode range

		procNumericOrExpression((SimpleNode)n.jjtGetChild(0),c);

		for(int l=0;l<n.tokenSize();l++){
			int inst=0,inst2=-1;
			boolean err=false;

			// Kinds 70, 76 and 78 emit the opcode of kinds 77, 69 and 75 followed by 0xd0, the
			// opcode that unary kind 71 emits alone. The base moves by 3 per vid: float (2) with
			// kind 75 gives 0xd3+6=0xd9.
			switch(n.getToken(l).kind){
			case 69:
				inst=0xd4+vid*3;
				err=(vid!=0)&&(vid!=2);
				break;
			case 70:
				inst=0xd5+vid*3;
				inst2=0xd0;
				err=(vid!=0)&&(vid!=2);
				break;
			case 75:
				inst=0xd3+vid*3;
				break;
			case 76:
				inst=0xd4+vid*3;
				inst2=0xd0;
				err=(vid!=0)&&(vid!=2);
				break;
			case 77:
				inst=0xd5+vid*3;
				err=(vid!=0)&&(vid!=2);
				break;
			case 78:
				inst=0xd3+vid*3;
				inst2=0xd0;
				break;
			case 79:
				inst=0xd1;
				err=(vid!=0);
				break;
			case 80:
				inst=0xd2;
				err=(vid!=0);
				break;
			case 83:
				inst=0x60+vid;
				err=(vid!=0)&&(vid!=2)&&(vid!=128);
				break;
			case 84:
				inst=0x64+vid;
				err=(vid!=0)&&(vid!=2);
				break;
			case 85:
				inst=0x68+vid;
				err=(vid!=0)&&(vid!=2);
				break;
			case 86:
				inst=0x6c+vid;
				err=(vid!=0)&&(vid!=2);
				break;
			case 87:
				inst=0x7e;
				err=(vid!=0);
				break;
			case 88:
				inst=0x80;
				err=(vid!=0);
				break;
			case 89:
				inst=0x82;
				err=(vid!=0);
				break;
			case 90:
				inst=0x70+vid;
				err=(vid!=0)&&(vid!=2);
				break;
			case 91:
				inst=0x78;
				err=(vid!=0);
				break;
			case 92:
				inst=0x7a;
				err=(vid!=0);
				break;
			case 93:
				inst=0x7c;
				err=(vid!=0);
				break;
			default:
				throw new CompileError("invalid computation code"
					+n.getErrorLocation()+" : "+n.getToken(l).image,n);
			}

			if(err)throw new CompileError("computation type mismatch"
				+n.getErrorLocation(),n);

			procNumericOrExpression((SimpleNode)n.jjtGetChild(l+1),c);

			singleCode(inst);
			if(inst2!=-1)
				singleCode(inst2);
		}
	}

	void procLiteral(SimpleNode n){
		// String literals lose their surrounding quotes with no escape processing. Hex int
		// literals must start with lowercase 0x; any other text goes to Integer.parseInt, which
		// throws NumberFormatException on bad input.
		Token t=n.getToken(0);
		switch(t.kind){
		case 55://STRINGLITERAL
			addConstants(CPValue.makeUTF(t.image.substring(1,t.image.length()-1)));
			break;
		case 54://CHARLITERAL
			addILoad(charLiteralValue(t.image));
			break;
		case 48://INTLITERAL
			if(t.image.startsWith("0x"))
				addILoad(Integer.parseInt(t.image.substring(2),16));
			else
				addILoad(Integer.parseInt(t.image));
			break;
		case 52://FLOATLITERAL
			addFLoad(Float.parseFloat(t.image));
			break;
		case 30://_TRUE
			singleCode(4);//const1
			break;
		case 26://_NULL
			singleCode(1);//const_null
			break;
		case 20://_FALSE
			singleCode(3);//const0
			break;
		}
	}

	private static int charLiteralValue(String s){
		// s includes its quotes, so character 1 is the value unless it is a backslash. An octal
		// escape parses everything between the backslash and the closing quote in base 8, so
		// '\101' gives 65; any other escaped character, such as a quote or backslash, stands for
		// itself.
		char ch=s.charAt(1);
		if(ch!='\\')
			return ch;
		ch=s.charAt(2);
		switch(ch){
		case 'n':return '\n';
		case 't':return '\t';
		case 'b':return '\b';
		case 'r':return '\r';
		case 'f':return '\f';
		}
		if(ch>='0'&&ch<='7')
			return Integer.parseInt(s.substring(2,s.length()-1),8);
		return ch;
	}

	private VariableType procName(ArrayList tokens,Class c)throws NoSuchFieldException{
		// Reading form: every part of the name is loaded.
		return procName(tokens,c,false);
	}

	private VariableType procName(ArrayList tokens,Class c,boolean forassign)throws NoSuchFieldException{
		// Resolves a dotted name, emits loads along it and returns the location of its last part.
		// With c null the first token is tried as a local, then as a script field, then, for a
		// lone name being read, as an int or float constant field or a static field of the script
		// class, else as a field of this. A longer name whose first token names a class reads
		// static fields of that class, and later parts are public fields of the previous part's
		// type.
		int idx=0,len=tokens.size();
		VariableType t=new VariableType();

		if(c==null){
			c=cb.scpclass.c;

			LocalVar lv=getLocalVar(((Token)tokens.get(0)).image);
			if(lv!=null){
				c=lv.type;
				t.set(2,lv.idx,-1,lv);
				// Assigning to a bare local or script field needs no load; the returned location
				// is enough.
				if(forassign&&len<=1) 
					return t;
				loadLocal(lv);
				idx++;
			}else{
				int f=cb.getKFieldIndex(((Token)tokens.get(0)).image);
				if(f>=0){
					c=cb.fields[f].type;
					t.set(1,f,codeSize(),cb.fields[f]);
					if(forassign&&len<=1) 
						return t;
					loadKField(f);
					idx++;
				}else{
					if(len==1&&!forassign){
						Field fl=cb.helper.getConstField(((Token)tokens.get(0)).image);
						try{
							if(fl!=null)
							switch(vidx(fl.getType())){
							case 0://int
								// A constant is pushed as a value and null returned, so it can be
								// neither assigned nor incremented.
								addILoad(fl.getInt(null));return null;
							case 2://float
								addFLoad(fl.getFloat(null));return null;
							}
						}catch(Exception e){}
						try{
							fl=cb.scpclass.c.getField(((Token)tokens.get(0)).image);
							// Bit 8 of the modifiers is Modifier.STATIC.
							boolean isstatic=(fl.getModifiers()&8)!=0;
							if(fl!=null&&isstatic){
								int jfid=cb.getJFieldIndex(fl);
								loadJField(isstatic,jfid);
								return t;
							}
						}catch(Exception e){}
						loadLocal(lvars[0]);
					}else{
						c=null;
						StringBuffer sb=new StringBuffer(10);
						sb.append(((Token)tokens.get(0)).image);
						// scls is only the class named by the first token; the loop stops at the
						// first longer prefix that is not a class and starts field access there.
						// If every prefix is a class, or a lone class name is an assignment
						// target, the name is rejected.
						Class scls=cb.helper.findClass(((Token)tokens.get(0)).image);
						for(int l=1;l<len;l++){
							sb.append('.').append(((Token)tokens.get(l)).image);
							Class found=cb.helper.findClass(sb.toString());
							if(scls!=null&&found==null){
								c=scls;
								idx=l;
								scls=null;
								break;
							}
						}
						if(scls!=null)
							throw new NoSuchFieldException(" can't proc a class as a field : "+scls);
						if(c!=null)
							System.out.println("static "+c+" "+scls+" "+len+" "+forassign);
						// No class prefix: the name is read from fields of this.
						if(c==null){
							loadLocal(lvars[0]);
							c=cb.scpclass.c;
						}
					}
				}
			}
		}
		while(idx<len){
			// Each step finds a public field by reflection, and a missing one throws
			// NoSuchFieldException to the caller. A static field is read without an object (type
			// 4), an instance field from the value below it (type 0).
			Field f=c.getField(((Token)tokens.get(idx++)).image);
			boolean isstatic=(f.getModifiers()&8)!=0;
			int jfid=cb.getJFieldIndex(f);
			c=f.getType();
			// For assignment the last field is only recorded, with option2 -1; reads record the
			// load position in option2 so that storeVariable can insert a dup there for a compound
			// assignment to an instance field.
			if(forassign){
				t.set(isstatic?4:0,jfid,-1,cb.consts[jfid]);
				if(idx<len)
					loadJField(isstatic,jfid);
			}else{
				t.set(isstatic?4:0,jfid,codeSize(),cb.consts[jfid]);
				loadJField(isstatic,jfid);
			}
		}
		return t;
	}

	private void procUnary(SimpleNode n){
		// Handles a cast (29) of a value, a prefix operator (31), or an increment or decrement
		// (32) before or after its operand, with a cast allowed in front of the last two. The
		// result is finally cast to the node's own type from getUnaryClass.
		int len=n.jjtGetNumChildren();
		if(len>=4)
			throw new CompileError("syntax error"+n.getErrorLocation(),n);

		Class castto=getExpressionClass(n);
		SimpleNode n1=(SimpleNode)n.jjtGetChild(0);
		SimpleNode n2=(SimpleNode)n.jjtGetChild(1);

		if(n1.id==29){
			if(len==2){
				Class c=getExpressionClass(n2);
				procExpression(n2);
				if(!cast(c,castto))
					throw new CompileError("invalid cast"+n.getErrorLocation(),n);
				return;
			}
			// Cast in front of an operator form: the pair after it is compiled as usual and the
			// cast is applied at the end.
			n1=n2;
			n2=(SimpleNode)n.jjtGetChild(2);
		}

		if(n1.id==31){
			if(n2==null)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);

			int kind=n1.getToken(0).kind;
			int vid=vidx(getExpressionClass(n2));
			// Kinds 71 and 72 take only vid 0, kind 84 also takes float, and vid 4 and above are
			// always rejected.
			if(vid>=4||((kind==71||kind==72)&&vid>=2)) 
				throw new CompileError("syntax error"+n.getErrorLocation(),n);
			if(vid==1||vid==3)
				throw new CompileError("type[long,double] not supported"+n.getErrorLocation(),n);

			procExpression(n2);

			int op1=-1,op2=-1;
			switch(kind){
			case 71:
				op1=0xd0;
				break;
			case 72:
				op1=0x02;
				op2=0x82;
				break;
			case 84://MINUS:
				// 0x74+vid gives 0x74 for int and 0x76 for float.
				op1=0x74+vid;
				break;
			}
			if(op1>=0)singleCode(op1);
			if(op2>=0)singleCode(op2);
		}else{
			// pre is true when the operator follows the operand; then the value left on the stack
			// is the one read before the change, otherwise it is the changed one.
			boolean pre=false;
			SimpleNode exp,incdec;
			if(n1.id==32){
				exp=n2;
				incdec=n1;
			}else{
				exp=n1;
				incdec=n2;
				pre=true;
			}

			if(exp.id==32)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);

			int add=(incdec.getToken(0).kind==81)?1:-1;

			// An int local named alone is changed in place by 0x84 with a slot byte and a delta
			// byte of 1 or -1, loaded before or after as pre requires, so the stack holds nothing
			// else.
			if(exp.id==13
					&&exp.getTokens()!=null&&exp.getTokens().size()==1){
				LocalVar lvar=getLocalVar(exp.getImage(0));
				if(lvar!=null&&vidx(lvar.type)==0){
					if(pre)loadLocal(lvar);
					beginCode(0x84).addB(lvar.idx).addB(add).endCode();
					if(!pre)loadLocal(lvar);
					return;
				}
			}

			VariableType t=null;
			t=procExpression(exp);
			if(t==null||t.type==3)
				throw new CompileError("syntax error"+n.getErrorLocation(),n);

			// The VM has no dup_x1 to leave a copy below an object's reference, so for an object's
			// field the copy waits in a hidden local (its name no source can use) until the store.
			LocalVar tmp=null;
			if(t.type==0&&(tmp=getLocalVar(" "+t.vid))==null)
				tmp=defineLocalVar(" "+t.vid,t.vid==2?float.class:int.class);

			// With a copy kept, pre stores the old value and the other form the new one after the
			// add; storeVariable then consumes object and value, and loadLocal pushes the copy
			// back. Without a copy, the dup simply stays beneath the stored value.
			if(pre)singleCode(89);//dup
			if(pre&&tmp!=null)storeLocal(tmp);

			if(t.vid==0)//int
				addILoad(add).singleCode(96);//iadd
			else if(t.vid==2)//float
				addFLoad(add).singleCode(98);//fadd
			else
				throw new CompileError("type[long,double] not supported"+n.getErrorLocation(),n);

			if(!pre)singleCode(89);
			if(!pre&&tmp!=null)storeLocal(tmp);

			storeVariable(t);
			if(tmp!=null)loadLocal(tmp);

			// The final cast converts from the operand's type.
			n2=exp;
		}

		Class c=getExpressionClass(n2);
		if(!cast(c,castto))
			throw new CompileError("invalid cast"+n.getErrorLocation(),n);
	}

	private VariableType procPrimary(SimpleNode n){
		// Walks the children left to right, each step acting on the value left by the previous
		// one, with c tracking that value's type. A trailing call yields null, so a call result
		// cannot be a target.
		Class c=null;
		VariableType t=null;
		SimpleNode child=null,prev=null;

		for(int l=0;l<n.jjtGetNumChildren();l++){
			child=(SimpleNode)n.jjtGetChild(l);
			switch(child.id){
			case 30://bypass
				t=procPrimary(child);
				break;
			case 33:
				// Array index: a name just before it is loaded here, then the index. The element
				// location records in option1 the position of the element load opcode, which
				// procAssign removes and storeVariable uses for an inserted dup.
				if(prev.id==13){
					try{
						t=procName(prev.getTokens(),c);
						c=getNameClass(prev.getTokens(),c);
					}catch(NoSuchFieldException e){
						throw new CompileError(n.getErrorLocation()+e.getMessage(),n);
					}
				}
				procExpression((SimpleNode)child.jjtGetChild(0));
				if(t!=null)t.option2=codeSize();
				c=c.getComponentType();
				t=new VariableType();
				t.set(3,codeSize(),-1,c);

				// Element load opcode by component type; anything not listed, references included,
				// uses 50.
				if(c==int.class)
					singleCode(46);
				else if(c==float.class)
					singleCode(48);
				else if(c==byte.class)
					singleCode(51);
				else if(c==char.class)
					singleCode(52);
				else if(c==short.class)
					singleCode(53);
				else if(c==boolean.class)
					singleCode(229);
				else
					singleCode(50);
				break;
			case 35:
			{
				if(prev==null||prev.id!=13)
					throw new CompileError("syntax error"+n.getErrorLocation(),n);

				ArrayList tokens=(ArrayList)prev.getTokens().clone();
				tokens.remove(tokens.size()-1);
				// The type pass attaches the resolved method to child.userdata, so it is run here
				// if it has not run yet.
				if(n.exptype==null)
					getExpressionClass(n);

				if(child.userdata instanceof CPValue.JMethod){
					CPValue.JMethod jm=(CPValue.JMethod)child.userdata;
					boolean isstatic=(jm.m.getModifiers()&8)!=0;
					// An instance call with no receiver path loads this when it is the primary's
					// first step; a receiver path is loaded through procName. Static calls load no
					// receiver.
					if(!isstatic){
						if(tokens.size()==0){
							if(l<=1){
								c=cb.scpclass.c;
								loadLocal(lvars[0]);
							}
						}else{
							try{
								procName(tokens,c);
								c=getNameClass(tokens,c);
							}catch(NoSuchFieldException fe){
								throw new CompileError("field not found"
									+n.getErrorLocation()+" : "+prev,prev);
							}
						}
					}

					Class[] mtypes=jm.m.getParameterTypes();
					int argc=child.jjtGetNumChildren();
					// Arguments are converted to the parameter types in order.
					for(int j=0;j<argc;j++)
						procNumericOrExpression((SimpleNode)child.jjtGetChild(j),mtypes[j]);
					// 0xb8 for static and 0xb6 for instance calls, followed by the constant-pool
					// index of the method.
					beginCode(isstatic?0xb8:0xb6).addS(cb.getCPIndex(jm)).endCode();
					c=jm.m.getReturnType();
				}else if(child.userdata instanceof KcMethod){
					c=cb.scpclass.c;
					loadLocal(lvars[0]);

					KcMethod kcm=(KcMethod)child.userdata;
					int argc=child.jjtGetNumChildren();
					for(int j=0;j<argc;j++)
						procNumericOrExpression((SimpleNode)child.jjtGetChild(j),kcm.km.argtype[j]);

					beginCode(0xcd).addS(kcm.idx).endCode();
					c=kcm.km.rettype;
				}
				t=null;
			}break;
			}
			prev=child;
		}

		// A trailing name is a field path on the value built so far, or an ordinary name when
		// nothing came before it (c null).
		if(child.id==13){
			try{
				t=procName(child.getTokens(),c);
			}catch(NoSuchFieldException e){
				throw new CompileError(n.getErrorLocation()+e,child);
			}
		}

		return t;
	}

	void procConditional(SimpleNode n){
		// Layout: condition, ifeq to the second value, first value, goto past the end; both values
		// are converted to the node's common type.
		SimpleNode exp=(SimpleNode)n.jjtGetChild(0);
		SimpleNode n1=(SimpleNode)n.jjtGetChild(1);
		SimpleNode n2=(SimpleNode)n.jjtGetChild(2);
		Class c=getExpressionClass(n);

		procExpression(exp);
		singleCode(0x99);//ifeq
		int g0=codeSize();
		addS(0);

		procNumericOrExpression(n1,c);
		singleCode(200);//goto
		int g1=codeSize();
		addS(0);

		singleCode(87);//pop
		setS(g0,codeSize()-g0+1);

		procNumericOrExpression(n2,c);
		setS(g1,codeSize()-g1+1);
	}

	private Class getExpressionClass(SimpleNode n){
		// Returns a node's type and caches it in exptype. A null result, as for the null literal,
		// fails the cache check, so such nodes are recomputed on each call.
		if(n.exptype!=null)
			return n.exptype;

		Class c;
		switch(n.id){
		case 30:
			c=getPrimaryClass(n);break;
		case 13:
			c=getNameClass(n.getTokens(),null);
			if(c==null)
				throw new CompileError("no name"+n.getErrorLocation()+" : "+n.concatTokens("."),n);
			break;
		case 28:
			c=getUnaryClass(n);break;
		case 34:
			c=getLiteralClass(n);break;
		case 15:
			c=getExpressionClass((SimpleNode)n.jjtGetChild(0));break;
		case 17:
			c=getConditionalClass(n);break;
		case 55:
			// The embedded object is kept in userdata for procExpression; its runtime class is the
			// type, and a null object gives no type.
			try{
				Object o=oreader.getEmbededObject(oreader,n);
				c=(o==null)?null:o.getClass();
				n.userdata=o;
			}catch(Exception e){
				e.printStackTrace();
				throw new CompileError("Error at ObjectReader"+n.getErrorLocation()+" : "+e,n);
			}break;
		// Node 56 always has type KClass.
		case 56:
			c=KClass.class;break;
		default:
			c=getComputiveClass(n);break;
		}
		n.exptype=c;
		return c;
	}

	private Class getLiteralClass(SimpleNode n){
		// The null literal has no class and returns null, which assignable accepts for any
		// reference target.
		Token t=n.getToken(0);
		switch(t.kind){
		case 54:return char.class;
		case 52:return float.class;
		case 48:return int.class;
		case 55:return String.class;
		case 26:return null;
		case 20:return boolean.class;
		case 30:return boolean.class;
		}
		throw new CompileError("invalid literal"+n.getErrorLocation(),n);
	}

	private Class getNameClass(ArrayList tokens,Class c){
		// Type-only twin of procName, following the same lookup order without emitting code. A
		// name made only of class names returns that class, and a missing field gives null rather
		// than an exception.
		int idx=0,len=tokens.size();

		if(c==null){
			c=cb.scpclass.c;

			LocalVar lv=getLocalVar(((Token)tokens.get(0)).image);
			if(lv!=null){
				c=lv.type;
				idx++;
			}else{
				int f=cb.getKFieldIndex(((Token)tokens.get(0)).image);
				if(f>=0){
					c=cb.fields[f].type;
					idx++;
				}else{
					if(len==1){
						Field fl=cb.helper.getConstField(((Token)tokens.get(0)).image);
						if(fl!=null)
							return fl.getType();
					}
					StringBuffer sb=new StringBuffer(10);
					sb.append(((Token)tokens.get(0)).image);
					Class scls=cb.helper.findClass(((Token)tokens.get(0)).image);
					for(int l=1;l<len;l++){
						sb.append('.').append(((Token)tokens.get(l)).image);
						Class found=cb.helper.findClass(sb.toString());
						if(scls!=null&&found==null){
							c=scls;
							idx=l;
							scls=null;
							break;
						}
					}
					if(scls!=null)
						return scls;
				}
			}
		}
		while(idx<len){
			try{
				Field f=c.getField(((Token)tokens.get(idx++)).image);
				c=f.getType();
			}catch(NoSuchFieldException fe){
				return null;
			}
		}
		return c;
	}

	private Class getUnaryClass(SimpleNode n){
		// The first child decides: a cast gives its target type, a prefix operator defers to the
		// next child, an increment or decrement token first gives int, and an operand gives its
		// own type, so x++ keeps the type of x.
		for(int l=0;l<n.jjtGetNumChildren();l++){
			SimpleNode c=(SimpleNode)n.jjtGetChild(l);
			switch(c.id){
			case 29:
				String type=cb.getClassDesc(c,c.arraydim,
					new StringBuffer()).toString();
				return CPValue.getParameterTypes(type)[0];
			case 31:break;
			case 32:return int.class;
			default:return getExpressionClass(c);
			}
		}
		throw new CompileError("invalid unary expression"
			+n.getErrorLocation(),n);
	}

	private Class getPrimaryClass(SimpleNode n){
		// Mirrors procPrimary step by step and, for each call, picks the method and stores it in
		// child.userdata for code generation.
		Class c=null;
		SimpleNode child=null,prev=null;

		for(int l=0;l<n.jjtGetNumChildren();l++){
			child=(SimpleNode)n.jjtGetChild(l);
			switch(child.id){
			case 30:
				c=getExpressionClass(child);//bypass get
				break;
			case 33:
				if(prev.id==13)
					c=getNameClass(prev.getTokens(),c);
				if(c.isArray())
					c=c.getComponentType();
				else
					throw new CompileError("not array"+n.getErrorLocation(),n);
				break;
			case 35:
			{
				if(prev==null||prev.id!=13)throw new CompileError("syntax error"+n.getErrorLocation(),n);
				boolean searchkm=false;
				ArrayList tokens=(ArrayList)prev.getTokens().clone();
				Token functoken=(Token)tokens.remove(tokens.size()-1);
				if(tokens.size()==0){
					if(l<=1){
						searchkm=true;
						c=cb.scpclass.c;
					}
				}else{
					// With a receiver path, script methods are searched only when this is the
					// first call and the path's first token has kind 29.
					searchkm=(l<=1)&&(((Token)tokens.get(0)).kind==29);
					c=getNameClass(tokens,c);
					if(c==null)throw new CompileError("name not found"+n.getErrorLocation()+" : "+n.concatTokens("."),n);
				}
				Class[] argtype=new Class[child.jjtGetNumChildren()];
				for(int j=0;j<argtype.length;j++)
					argtype[j]=getExpressionClass((SimpleNode)child.jjtGetChild(j));

				// Script methods win over Java methods with the same name and argument types.
				if(searchkm){
					int kmid=cb.getKMethodIndex(functoken.image,argtype);
					if(kmid>=0){
						KcMethod kcm=(KcMethod)cb.methods.get(kmid);
						c=kcm.km.rettype;
						child.userdata=kcm;
						break;
					}
				}

				int mid=cb.getJMethodIndex(c,functoken.image,argtype);
				if(mid>=0){
					CPValue.JMethod jm=(CPValue.JMethod)cb.consts[mid];
					child.userdata=jm;
					c=jm.m.getReturnType();
				}else
					throw new CompileError("method not found"
						+n.getErrorLocation()+" : "+n.jjtGetChild(0).toString(),n);
			}break;
			}

			prev=child;
		}

		if(child.id==13)
			c=getNameClass(child.getTokens(),c);

		return c;
	}

	private Class getComputiveClass(SimpleNode n){
		// Folds operand types left to right. Kinds 69, 70, 75 to 78, 79 and 80 need a primitive
		// type and make the result boolean; 84 to 86 and 90 need a primitive; 87 to 89, 91 and 92
		// need int or long. Kind 83 is not checked here, which lets String operands through.
		Class c=getExpressionClass((SimpleNode)n.jjtGetChild(0));

		for(int l=0;l<n.tokenSize();l++){
			Class c1=getExpressionClass((SimpleNode)n.jjtGetChild(l+1));
			c=CodeWriter.getPriorityClass(c,c1);

			switch(n.getToken(l).kind){
			case 69:
			case 70:
			case 75:
			case 76:
			case 77:
			case 78:
				if(!c.isPrimitive())
					throw new CompileError("syntax error"+n.getErrorLocation(),n);
				c=boolean.class;
				break;
			case 79:
			case 80:
				if(!c.isPrimitive())
					throw new CompileError("syntax error"+n.getErrorLocation(),n);
				c=boolean.class;
				break;
			case 84:
			case 85:
			case 86:
			case 90:
				if(!c.isPrimitive())
					throw new CompileError("syntax error"+n.getErrorLocation(),n);
				break;
			case 87:
			case 88:
			case 89:
			case 91:
			case 92:
				if((c!=int.class)&&(c!=long.class))
					throw new CompileError("syntax error"+n.getErrorLocation(),n);
				break;
			}
		}
		return c;
	}

	private Class getConditionalClass(SimpleNode n){
		// The type of the two branch values, combined by the same priority rule as binary
		// operators.
		Class c1=getExpressionClass((SimpleNode)n.jjtGetChild(1));
		Class c2=getExpressionClass((SimpleNode)n.jjtGetChild(2));
		Class c=CodeWriter.getPriorityClass(c1,c2);
		return c;
	}

	private LocalVar getLocalVar(String name){
		// Linear search from slot 0, so this is also found by name; the first match wins, so a
		// second declaration of a name cannot be reached by that name.
		for(int l=0;l<nextlid;l++)
			if(name.equals(lvars[l].name))
				return lvars[l];
		return null;
	}

	LocalVar defineLocalVar(String name,Class type){
		// Takes the next slot; names are not checked for duplicates.
		LocalVar lv=new LocalVar();
		lv.name=name;
		lv.type=type;
		lv.idx=nextlid;
		lvars[nextlid++]=lv;
		return lv;
	}

	private void loadLocal(LocalVar lv){
		// Slots 0 to 3 use one-byte forms, four per type: float (vid 2) in slot 1 gives
		// 0x1a+1+8=0x23. Higher slots use 0x15+vid followed by a slot byte.
		int offs=vidx(lv.type);
		if(lv.idx<=3)
			singleCode(0x1a+lv.idx+offs*4);
		else
			beginCode(0x15+offs).addB(lv.idx).endCode();
	}
	private void storeLocal(LocalVar lv){
		// Same scheme with bases 0x3b and 0x36.
		int offs=vidx(lv.type);
		if(lv.idx<=3)
			singleCode(0x3b+lv.idx+offs*4);
		else
			beginCode(0x36+offs).addB(lv.idx).endCode();
	}

	private void loadKField(int id){
		// Script fields use their own opcodes, 0xcb to read and 0xcc to write, with a one-byte
		// index.
		beginCode(0xcb).addB(id,false).endCode();
	}
	private void storeKField(int id){
		beginCode(0xcc).addB(id,false).endCode();
	}
	private void loadJField(boolean isstatic,int id){
		// Java fields: 0xb2 for static and 0xb4 for instance reads, with a two-byte constant
		// index.
		beginCode(isstatic?0xb2:0xb4).addS(id,false).endCode();
	}
	private void storeJField(int id){
		beginCode(0xb5).addS(id,false).endCode();
	}

	private void storeVariable(VariableType t){
		// Stores the top of the stack to location t: type 2 is a local, 1 a script field, 0 a Java
		// instance field, 4 a static field (opcode 179) and 3 an array element. For 0 and 3, dups
		// are inserted into code already emitted at the recorded positions.
		switch(t.type){
		case 2:
			storeLocal((LocalVar)t.ref);
			break;
		case 1:
			storeKField(t.option1);
			break;
		case 0:
			if(t.option2>=0)
				insertCode(t.option2,89);//dup
			storeJField(t.option1);
			break;
		case 4:
			beginCode(179).addS(t.option1,false).endCode();
			break;
		case 3:
		{
			if(t.option2>=0)
				insertCode(t.option2,89);//dup
			if(t.option1>=0)
				insertCode(t.option1,89);//dup
			Class c=(Class)t.ref;
			if(c==int.class)
				singleCode(79);//iastore
			else if(c==float.class)
				singleCode(81);//fastore
			else if(c==byte.class)
				singleCode(84);//bastore
			else if(c==char.class)
				singleCode(85);//castore
			else if(c==short.class)
				singleCode(86);//sastore
			else if(c==boolean.class)
				singleCode(230);
			else
				singleCode(83);//aastore
		}break;
		}
	}

	/**
	 * Returns false for other targets so the caller compiles the expression. With a String target,
	 * an o that is not a String also returns false.
	 */
	private boolean procNumeric(Object o,Class tocast){
		// A String target accepts only String constants; int and float targets take any Number
		// through intValue or floatValue.
		if(tocast==String.class){
			if(!(o instanceof String))
				return false;
			addConstants(CPValue.makeUTF(((String)o)));
			return true;
		}else if(tocast==int.class){
			addILoad(((Number)o).intValue());
			return true;
		}else if(tocast==float.class){
			addFLoad(((Number)o).floatValue());
			return true;
		}else
			return false;
	}

// misc

	boolean assignable(Class<?> c0,Class<?> c1){
		// Whether a value of c0 may be stored in c1 without a cast: void never, null into any
		// reference, a subclass into a superclass, and among primitives only when pid does not go
		// down; pid 5 and 7 are excluded on either side.
		if(c0==void.class||c1==void.class)
			return false;
		if(!c1.isPrimitive()&&c0==null)	return true;
		if(c1.isAssignableFrom(c0))
			return true;
		if(c0.isPrimitive()!=c1.isPrimitive())return false;
		int pid0=CodeBuilder.pid(c0);
		int pid1=CodeBuilder.pid(c1);
		if(pid0==5||pid0==7||pid1==5||pid1==7) return false;
		if(pid1<pid0)
			return false;
		return true;
	}

	boolean cast(Class<?> c0,Class<?> c1){
		// Emits the conversion from c0 to c1 and reports whether one exists. Reference casts in
		// either direction emit nothing; a String target converts boolean and int-like values with
		// 0xe1 and float with 0xe3; equal pids need no code.
		if(c0==void.class||c1==void.class)
			return false;
		if(!c1.isPrimitive()&&c0==null)	return true;
		if(c1.isAssignableFrom(c0)||c0.isAssignableFrom(c1))
			return true;

		if(c1==String.class){
			if(c0==boolean.class||c0==byte.class||c0==short.class||c0==int.class)
				singleCode(0xe1);
			else if(c0==float.class)
				singleCode(0xe3);
			else return false;
			return true;
		}

		if(c0.isPrimitive()&&c1.isPrimitive()){
			int pid0=CodeBuilder.pid(c0);
			int pid1=CodeBuilder.pid(c1);

			if(pid0==5||pid0==7||pid1==5||pid1==7) return false;

			if(pid0==pid1) return true;
			switch(pid1){
			// Target pid 0: 0xd0 twice, preceded by 0x8b when the source is pid 6.
			case 0:
				if(pid0==6)
					singleCode(0x8b);
				singleCode(0xd0);
				singleCode(0xd0);
				break;
			case 6:
				singleCode(0x86);
				return true;
			case 1:
			case 2:
			case 3:
			case 4:

				// Narrowing runs 148+pid1-4 for pid1 below 4, after f2i when pid0 is 6; pid1 1
				// (char) gives 145 (i2c). Widening emits nothing.
				if(pid1<pid0){
					if(pid0==6)
						singleCode(0x8b);
					if(pid1<4)
						singleCode(148+pid1-4);
				}
				return true;
			default:
				return false;	
			}
			return false;
		}else
			return false;
	}

	/**
	 * Open loops and switches, innermost last.
	 */
	private ArrayList<LoopTable> loops=new ArrayList<>();
	/**
	 * Set by a label statement and consumed by the next pushLoop.
	 */
	private String currentlabel;

	private void pushLoop(){
		// Opens an entry named by the pending label, if any, and clears the label so it names only
		// one loop or switch.
		loops.add(new LoopTable(currentlabel));
		currentlabel=null;
	}

	private void addBreak(String label){
		// Emits a goto and records its operand for finishLoop; a labeled break searches outward by
		// name.
		beginCode(200);
		LoopTable t=getLoop(label);
		t.jbreak[t.bc++]=codeSize();
		addS(0);
		endCode();
	}

	private void addContinue(String label){
		beginCode(200);
		LoopTable t=getLoop(label);
		// A labeled continue goes to that label's entry even when it is a switch.
		for(int l=loops.size()-2;label==null&&t.isswitch&&l>=0;l--)
			t=loops.get(l);
		t.jcont[t.cc++]=codeSize();
		addS(0);
		endCode();
	}

	private void finishLoop(int cgoto,int bgoto){
		// Pops the innermost entry and points its continues at cgoto and its breaks at bgoto, with
		// the same +1 from operand to opcode.
		LoopTable t=loops.remove(loops.size()-1);
		for(int l=0;l<t.cc;l++)
			setS(t.jcont[l],cgoto-t.jcont[l]+1);
		for(int l=0;l<t.bc;l++)
			setS(t.jbreak[l],bgoto-t.jbreak[l]+1);
	}

	private LoopTable getLoop(String label){
		// Unlabeled gets the innermost entry, and with none open, get on the empty list throws; an
		// unknown label throws RuntimeException.
		if(label==null)
			return (LoopTable)loops.get(loops.size()-1);
		for(int l=loops.size()-1;l>=0;l--){
			LoopTable lt=(LoopTable)loops.get(l);
			if(label.equals(lt.label))
				return lt;
		}
		throw new RuntimeException("label not found : "+label);
	}

	private class LoopTable{
		/**
		 * Holds at most 100 breaks and 100 continues.
		 */
		String label;
		int[] jbreak=new int[100];
		int bc=0;
		int[] jcont=new int[100];
		int cc=0;
		boolean isswitch=false;

		LoopTable(String l){
			label=l;
		}
	}

// label

	int getLabelPC(String s){
		// -1 for a label not yet reached.
		if(labels==null)return -1;
		Number n=(Number)labels.get(s);
		return n!=null?n.intValue():-1;
	}

	void registerForLabel(String s,int pc,SimpleNode n,int offs){
		// offs is added to target-pc for relative jumps; a value below -1000 marks an absolute
		// target instead.
		if(labelreg==null)
			labelreg=new ArrayList<>();
		labelreg.add(new LabelSet(s,pc,n,offs));
	}

	void resolveLabel(String s,int tosetpc){
		// Records the label and patches every pending jump to it, removing each patched entry; l--
		// keeps the index on the element that moved into the freed place.
		if(labels==null)
			labels=new HashMap<>();
		labels.put(s,new Integer(tosetpc));
		if(labelreg==null)return;
		for(int l=0;l<labelreg.size();l++){
			LabelSet set=(LabelSet)labelreg.get(l);
			if(set.name.equals(s)){
				if(set.offs<-1000){//absolute jump
					setS(set.pc,tosetpc);
				}else{
					int gotopc=tosetpc;
					setS(set.pc,gotopc-set.pc+set.offs);
				}
				labelreg.remove(l);l--;
			}
		}
	}

	private static class LabelSet{
		String name;
		int pc;
		SimpleNode n;
		int offs;

		LabelSet(String s,int i,SimpleNode o,int of){name=s;pc=i;n=o;offs=of;}
	}
}
