/*
 * Runs script methods compiled to a JVM-like bytecode. Each frame holds one method, its program
 * counter, 25 local slots per kind, and three parallel 30-slot operand stacks (int, float, object)
 * sharing one depth. Frames form a chain: prev points to the callee and next to the caller. The
 * static exec(KFrame) always runs the innermost frame for a shared instruction budget, then either
 * copies a return value back to the caller or jumps to a signal handler found by signal(). Frames
 * are drawn from a static pool by start(), and a thread-local records which frame is executing so
 * Java code called through reflection can reach it.
 */
package raldelin.scp;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

/**
 * New instances come only from popFrame, when the pool is empty, or from the STOPPED marker;
 * callers obtain frames through start().
 */
public class KFrame implements CodeConstants
{
    /**
     * Marker returned by exec when the running frame's script was cleared during its slice; it is
     * distinct from null, which exec returns when the chain has finished.
     */
    public final static KFrame STOPPED = new KFrame();

    // operand format per opcode: '1' signed byte, '2' signed short, '3' unsigned byte,
    // '4' unsigned short, '5' two signed bytes, '6' signed short + unsigned byte,
    // '7' lookup switch, anything else no operand
    private final static String op = "00000000000000001234X3X3X3000000000000000000000X0X00003X3X3000000000000000000000X0X00000X0XXXXXX0X0X0X0X0X0X0X0X0X0X0X0X0X0X0X0X0X0X5X0XXXX0XXXXX000X0XXX22222222222222110670X0X0044444X4XXXXX0XX400XX2222X334??000000000000000000X0X006";
    /**
     * Shared boxes passed to reflective calls for boolean arguments, so no Boolean is allocated
     * per call.
     */
    private static final Boolean boolFalse = new Boolean(false);
    private static final Boolean boolTrue = new Boolean(true);
    /**
     * Holds the Byte for each value -128..127 at index value+128: index 0 holds -128 and index 128
     * holds 0.
     */
    private static final Byte[] byteCache = new Byte[256];
    static {
	for(int l=0; l<256; l++) byteCache[l] = new Byte((byte)(l-128));
    }
    /**
     * Zero-length argument array shared by all frames, since an empty array is never written.
     */
    private static final Object[] noArgs = new Object[0];
    /**
     * The two stopper instances hold no state of their own; they read and write the passcnt,
     * passtime and accumtime fields of the frame passed in, so one instance serves every frame.
     */
    private final static PassOnce passOnce = new PassOnce();
    private final static PassTime passForTime = new PassTime();

    /**
     * exec turns codes 3..5 into sigtable indexes 0..2 by subtracting SIGNAL_INTTERUPT.
     */
    public final static int SIGNAL_RETURN = 1;
    public final static int SIGNAL_MONITOR = 2;
    public final static int SIGNAL_INTTERUPT = 3;
    public final static int SIGNAL_APPERROR = 4;
    public final static int SIGNAL_RUNERROR = 5;

    // Frame Buffers
    private static KFrame[] framebuf = new KFrame[300];
    /**
     * Number of pooled frames; framebuf[0..fbcurs-1] are the ones popFrame can hand out.
     */
    private static int fbcurs;
    /**
     * Frames queued by clear() when their gabage flag is set; moveGabages moves them into framebuf
     * at the end of an exec slice.
     */
    private static KFrame[] gabagebuf = new KFrame[300];
    private static int gbcurs;

    /**
     * Moves size = min(gbcurs, 300 - fbcurs) queued frames into the pool: the first size pool
     * entries are copied up by size, the queued frames go into slots 0..size-1, and fbcurs grows
     * by size. Example: fbcurs 5, gbcurs 3 gives size 3, and fbcurs becomes 8. gbcurs is reset to
     * zero whatever size was.
     */
    private static synchronized void moveGabages() {
	int size = Math.min(gbcurs, 300 - fbcurs);
	System.arraycopy(framebuf, 0, framebuf, size, size);
	System.arraycopy(gabagebuf, 0, framebuf, 0, size);
	fbcurs+=size;
	gbcurs=0;
    }

    /**
     * Hands out the last pooled frame and nulls its slot, or builds a new frame when the pool is
     * empty; it locks the same class monitor as clear's queueing block.
     */
    private static synchronized KFrame popFrame() {
	if(fbcurs == 0) return new KFrame();
	KFrame f = framebuf[--fbcurs];
	framebuf[fbcurs] = null;
	return f;
    }
    

    // KScript Context Thread
    private static ThreadLocal running = new ThreadLocal();

    /**
     * Returns the frame exec set for this thread; exec sets it back to null between slices.
     */
    public static KFrame currentFrame() { return (KFrame)running.get(); }

    /**
     * Looks the method up by name in the script's class; when it is not found start returns null.
     */
    public static KFrame start(KScript s, String methodname) {
	return start(s, s.kc.getKMethod(methodname));
    }

    /**
     * The frame returned has an empty stack, no handlers, and the script in alv[0]; the caller
     * fills arguments with the argN methods and then passes the frame to exec.
     */
    public static KFrame start(KScript s, KMethod method) {
	if(method == null) return null;
	KFrame f = popFrame();
	f.set(s, method);
	f.mname = method.name;
	return f;
    }

    /**
     * One call shares a budget of 1000 counts across every frame it runs. It returns STOPPED, null
     * when the chain ends or the caller's stack is full, or a frame to pass back to exec later
     * when the budget runs out or a stopper suspends.
     */
    public static KFrame exec(KFrame f) {
	int count = 1000;
	while(true) {
	    // A script call (opcode 205) or callFrame links a new frame as prev, so the frame to run
	    // is always the one with no prev.
	    if(f.prev != null) {
		f = f.prev;
		continue;
	    }
	    // Set before running so Java methods invoked by reflection find this frame through
	    // currentFrame.
	    running.set(f);
	    if(f.scp != null) {
		// A non-null sync makes the whole slice hold that object's monitor.
		if(f.sync != null) { // be synchronized
		    synchronized(f.sync) {
			count = f.exec(count);
		    }
		} else {
		    count = f.exec(count);
		}
		running.set(null);

		// scp is null after the slice only if the frame was cleared while it ran, for instance by
		// stopAll from invoked Java code.
		if(f.scp == null) {
		    f.clear();
		    return KFrame.STOPPED;
		}
	    } else {
		// A frame without a script is treated as having returned, so its caller resumes.
		f.signal = SIGNAL_RETURN;
		System.out.println("WARNING : running null KFrame... "+f+" next: "+f.next);
	    }

	    // If the slice ended at a call, prev is set again and nothing is handled here; the loop
	    // descends into the new callee.
	    if(f.prev == null) { // the top frame
		if(f.signal != 0) {
		    KFrame end=f;
		    int sig=f.signal;
		    f.signal=0;
		    switch(sig) {
		    case SIGNAL_RETURN:
			f = f.next;
			if(f==null) {
			    end.clear();
			    return null;
			}
			// The caller already holds 30 values, the stack capacity, so there is no slot for the
			// return value.
			if(f.dstk >=30) return null; // full stack
			
			// Carries the callee's time back so the time it accumulated counts for the caller.
			f.time = end.time;

			// Return opcodes leave the value on top of all three parallel stacks, so copying the
			// top slot of each moves the value whatever its kind; for example ireturn with 7 on
			// top pushes 7 onto the caller. A frame attached by callFrame returns nothing.
			if(!end.calledframe) {
			    f.istk[f.dstk] = end.istk[end.dstk-1];
			    f.fstk[f.dstk] = end.fstk[end.dstk-1];
			    f.astk[f.dstk] = end.astk[end.dstk-1];
			    f.dstk++;
			}
			// Unlinking the finished callee makes the caller the innermost frame again.
			f.prev = null;
			
			// clear
			end.clear();
			break;
		    case SIGNAL_INTTERUPT:
		    case SIGNAL_APPERROR:
		    case SIGNAL_RUNERROR:
			// Codes 3, 4 and 5 select handler slots 0, 1 and 2. When no frame in the chain has a
			// handler, f keeps running at its saved pc, since its signal was already reset to 0.
			KFrame sf = f.signal(sig - SIGNAL_INTTERUPT);
			if(sf!=null)
			    f = sf;
			break;
		    }
		}
	    }
	    // With the budget spent, queued frames are moved into the pool and the current frame is
	    // returned so the caller can resume it with another exec call.
	    if(count <= 0) {
		moveGabages();
		return f;
	    }
	}
    }

    public String toString() {
	return super.toString()+"["+mname+"] : "+scp+"."+m;
    }

    /**
     * prev links to the callee being run on this frame's behalf and next links to the caller; the
     * innermost frame has prev null.
     */
    KFrame prev, next;

    /**
     * Walks from this frame outwards through next to the first frame whose sigtable slot is not
     * -1. Frames strictly between this one and that frame are cleared. The handler's frame gets an
     * empty stack, no stopper and no callee, and its pc jumps to the handler. Returns null for a
     * slot outside 0..2 or when no frame has a handler.
     */
    public KFrame signal(int sig) {
	if(sig<0 || sig >= 3) return null;
	KFrame f=this;
	int depth = 0;
	do {
	    if(f.sigtable[sig] >= 0) {
		if(f != this) {
		    KFrame c=next;
		    while(c!=f && c!=null) {
			KFrame x=c.next;
			c.clear();
			c=x;
		    }
		}
		f.prev=null;
		f.dstk=0;
		f.stopper=null;
		f.pc = f.sigtable[sig];
		return f;
	    }
	    f=f.next;
	    depth++;
	} while(f!=null);
	return null;
    }

    /**
     * Interrupts the chain: it runs the interrupt handler found by signal(0) for one slice of up
     * to 1000 instructions, then searches on from that frame's caller, giving each further handler
     * one slice, and finally clears the last frame reached and this one.
     */
    public void stopAll() {
	if(scp == null || m==null) return;
	// The interrupted flag makes a second call, for example from handler code, return at once;
	// clear() resets it.
	if(interrupted) return;
	interrupted = true;

	KFrame f = this;
	KFrame prev=f.prev;
	f = signal(0);
	if(f != null && f.m != null) {
	    running.set(f);
	    f.exec(1000);
	    while(f.next != null) {
		f = f.next.signal(0);
		if(f==null||f.m==null) break;
		running.set(f);
		f.exec(1000);
	    }	
	    running.set(null);
	} else {
	    f = next;
	}
	if(f!=null) {
	    f.clear();
	    KFrame x = f;
	    f=f.next;
	    x.next = null;
	}
	clear();
    }

    /**
     * Does the same as stopAll but starts the handler search at the innermost frame of the chain,
     * reached by following prev, and clears that frame at the end instead of this one.
     */
    public void stopAll_() {
	if(scp == null || m==null) return;
	if(interrupted) return;
	interrupted = true;

	KFrame f;
	for(f = this; f.prev != null; f = f.prev);
	KFrame f0 = f;

	f = f.signal(0);
	if(f != null && f.m != null) {
	    running.set(f);
	    f.exec(1000);
	    while(f.next != null) {
		f = f.next.signal(0);
		if(f==null||f.m==null) break;
		running.set(f);
		f.exec(1000);
	    }	
	    running.set(null);
	} else {
	    f = next;
	}
	if(f!=null) {
	    f.clear();
	    KFrame x = f;
	    f=f.next;
	    x.next = null;
	}
	f0.clear();
    }

    /**
     * Attaches f as callee of this chain's innermost frame, so the next exec runs f first.
     * calledframe makes exec discard f's return value.
     */
    public void callFrame(KFrame f) {
	KFrame kf;
	for(kf = this; kf.prev != null; kf=kf.prev);
	kf.prev = f;
	f.next = kf;
	f.calledframe = true;
    }


    /**
     * When gabage is set, the frame is only queued for the pool and keeps its contents. Otherwise
     * its object references and links are dropped; the int and float slots stay as they are, and
     * the frame is not put back in the pool here.
     */
    void         clear() {
	synchronized(KFrame.class) {
	    if(gabage) {
		gabage = true;
		gabagebuf[gbcurs++] = this;
		return;
	    }
	}

	scp = null;
	m = null;
	next = null;
	prev = null;
	for(int l=0; l<25; l++) alv[l] = null;
	for(int l=0; l<30; l++) astk[l] = null;
	sync	= null;
	stopper = null;
	interrupted = false;
	calledframe = false;
    }

    KScript		scp;			// current script
    KMethod		m;			// current method

    /**
     * Copy of the method name kept for toString after clear() sets m to null.
     */
    String mname;

    // Program Counter
    int				pc;


    // Local Variables
    int[]                   ilv = new int[25];
    /**
     * Locals are indexed by slot number in each kind's own array, so int slot 1 and float slot 1
     * are separate.
     */
    float[]                 flv = new float[25];
    Object[]                alv = new Object[25];

    // Operand stacks
    int[]                istk = new int[30];
    /**
     * The three stacks are parallel: one depth indexes all of them, and each instruction reads
     * only the kind it expects.
     */
    float[]              fstk = new float[30];
    Object[]             astk = new Object[30];
    /**
     * Saved depth; exec(int) works on a local copy and writes it back when the loop ends and
     * before putfield and invokevirtual make reflective calls.
     */
    int                 dstk;	// stack depth

    // for synchronized method
    Object sync;

    // local signal
    FrameStopper stopper;

    // signal
    int signal;
    /**
     * Handler pcs for interrupt, application error and run error; -1 means none. set() fills them
     * with -1, and opcode 231 sets them.
     */
    final int[] sigtable = new int[3];

    /**
     * Marks a frame attached by callFrame, whose return value exec does not push onto the caller.
     */
    boolean calledframe;

    // sleep time
    private int time;
    /**
     * Time reported through addDt and setDt and not yet folded into time; PassTime consumes it in
     * steps of passtime.
     */
    private int accumtime;

    // interrupted?
    boolean interrupted;


    /**
     * Preallocates argument arrays of lengths 1..8 (oarrays[l] has length l+1) for getArgArray to
     * reuse.
     */
    private KFrame() {
	for(int l=0; l<oarrays.length; l++) {
	    oarrays[l] = new Object[l+1];
	}
    }

    /**
     * Resets the state a run depends on; alv[0] gets the script, so aload_0 yields it unless arg1a
     * or arg2a overwrite that slot.
     */
    private void set(KScript s, KMethod method) {
	scp = s;

	m=method;
	next=null;
	prev=null;
	signal = 0;
	sigtable[0] = sigtable[1] = sigtable[2] = -1;
	dstk = 0;

	pc = 0;
	sync=null;
	stopper = null;
	alv[0] = s;
	time = 0;
	accumtime = 0;
	calledframe = false;
    }

    public KScript getKScript() { return scp; }
    public KMethod	getKMethod()		{ return (m); }

    /**
     * These setters write from slot 0 and return the frame for chaining. The second arg3f overload
     * takes four values.
     */
    public KFrame arg1i(int v) { ilv[0] = v; return this; }
    public KFrame arg2i(int v1, int v2) { ilv[0] = v1; ilv[1] = v2; return this; }
    public KFrame arg3i(int v1, int v2, int v3) { ilv[0] = v1; ilv[1] = v2; ilv[2] = v3; return this; }
    public KFrame arg4i(int v1, int v2, int v3, int v4) { ilv[0] = v1; ilv[1] = v2; ilv[2] = v3; ilv[3] = v4; return this; }
    public KFrame arg1f(float v) { flv[0] = v; return this; }
    public KFrame arg2f(float v1, float v2) { flv[0] = v1; flv[1] = v2; return this; }
    public KFrame arg3f(float v1, float v2, float v3) { flv[0] = v1; flv[1] = v2; flv[2] = v3; return this; }
    public KFrame arg3f(float v1, float v2, float v3, float v4) { flv[0] = v1; flv[1] = v2; flv[2] = v3; flv[3] = v4; return this; }
    public KFrame arg1a(Object v) { alv[0] = v; return this; }
    public KFrame arg2a(Object v1, Object v2) { alv[0] = v1; alv[1] = v2; return this; }

    public void setTime(int t) {
	time = t;
    }

    /**
     * addDt adds to the pending time, while setDt replaces it.
     */
    public void addDt(int dt) {
	accumtime += dt;
    }

    public void setDt(int dt) {
	accumtime = dt;
    }

    public int getRealTime() { return time; }
    public int getAccumTime() { return accumtime; }

    /**
     * Runs this frame until the budget, a signal, the end of code, a script call or a stopper ends
     * it. The pre-decrement lets count 1000 run at most 999 instructions. It returns the remaining
     * budget, and 0 when suspended or when the frame was cleared during a reflective call.
     */
    int exec(int count) {
	// A stopper that still wants to wait ends the slice with 0 before any instruction runs. Once
	// it lets go, pending time is folded into time, except for PassTime, which already did its own
	// accounting.
	if(stopper != null) {
	    if(stopper.stopping(this)) return 0;
	    if(!(stopper instanceof PassTime)) {
		time += accumtime;
		accumtime = 0;
	    }
	    stopper = null;
	}
        // Fields are copied into locals for the loop and written back at its end.
        int sp = dstk;
        int i, err;
	int i0 = 0, i1 = 0;
	int opcode=0;
        Object o;
	float f0f;
	int locpc	 = pc;
	final byte[] code	 = m.code;
	final CPValue[] consts  = scp.kc.consts;
	final int[] ilocals	= ilv;
	final float[] flocals	= flv;
	final Object[] alocals	= alv;
	final int[] istack	= istk;
	final float[] fstack	= fstk;
	final Object[] astack	= astk;
	boolean running = true;
	KField[] kfields = scp.kc.fields;
	Variable[] variables = scp.val;

	mainloop:
	while(running && (--count)>0 && signal == 0 && locpc < code.length) {
	    try {
		opcode = code[locpc]&0xff;
	
		// The op table gives each opcode's operand format; i0 and i1 receive the operands, and
		// locpc is moved past the whole instruction before it executes, so later branches subtract
		// the instruction length from their offset.
		switch(op.charAt(opcode)-'0') {
		case 1: i0 = code[locpc+1];
			locpc+=2; break;
		case 2: i0 = (short)((code[locpc+1]&0xff)<<8 | (code[locpc+2]&0xff));
			locpc+=3; break;
		case 3: i0 = code[locpc+1]&0xff; locpc+=2; break;
		case 4: i0 = (code[locpc+1]&0xff)<<8 | (code[locpc+2]&0xff);
			locpc+=3; break;
		case 5: i0=code[locpc+1];i1=code[locpc+2];
			locpc+=3; break;
		case 6: i0=(short)((code[locpc+1]&0xff)<<8 | (code[locpc+2]&0xff));i1=(code[locpc+3]&0xff);
			locpc+=4; break;
		// Pops the key and jumps to the matching entry's pc or to the default pc from the method's
		// precomputed table; continue skips the opcode switch because the jump is already done.
		case 7: KMethod.LookupTable lt = m.getLookupTable(locpc);
			sp--;
			i0 = istack[sp];
			locpc = lt.defaultpc;
			for(int l=0; l<lt.num; l++) {
				if(i0 == lt.val[l]) { locpc = lt.pc[l]; break; }
			}
			continue;
		// Formats without an operand are one byte long.
		default: locpc++; break;
		}
		switch(opcode) {
                case 1: astack[sp++] = null; break;		// aconst_null
                case 2:						// iconst_m1 .. iconst_5
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                        // Opcode 2 gives 2 - 3 = -1 and opcode 8 gives 5.
                        istack[sp++] = opcode-3; break;
                case 11:					// fconst_0 .. fconst_2
                case 12:
                case 13: fstack[sp++] = opcode-11; break;
                case 16 :					// bipush
                case 17 : istack[sp++] = i0; break;		// sipush
                case 18:					// ldc
                case 19 :					// ldc_w
                        // The constant's kind picks the stack it goes to; a constant of any other
                        // kind pushes nothing.
                        o = consts[i0];
                        if(o instanceof CPValue.Int) istack[sp++] = ((CPValue.Int)o).i;
                        else if(o instanceof CPValue.Float) fstack[sp++] = ((CPValue.Float)o).f;
                        else if(o instanceof CPValue.UTF) astack[sp++] = ((CPValue.UTF)o).s;
                        else if(o instanceof CPValue.Embeded) astack[sp++] = ((CPValue.Embeded)o).o;
                        break;
                case 21: istack[sp++] = ilocals[i0]; break;	// iload
                case 23: fstack[sp++] = flocals[i0]; break;	// fload
                case 25: astack[sp++] = alocals[i0]; break;	// aload
                case 26:					// iload_0 .. iload_3
                case 27:
                case 28:
                case 29:
                        istack[sp++] = ilocals[opcode-26];
                        break;
                case 34:					// fload_0 .. fload_3
                case 35:
                case 36:
                case 37:
                        fstack[sp++] = flocals[opcode-34]; break;
                case 42:					// aload_0 .. aload_3
                case 43:
                case 44:
                case 45:
                        astack[sp++] = alocals[opcode-42];
                        break;
                // The index is popped and the array slot below it is overwritten by the element.
                // On a failed check the result is 0 and, for int arrays only, signal takes the
                // negative check code, which ends the loop.
                case 46: sp--;					// iaload
                	if((err=acheck(astack[sp-1], int[].class, istack[sp])) == 0)
                	    istack[sp-1] = ((int[])astack[sp-1])[istack[sp]];
                	else {
                	    istack[sp-1] = 0;
                	    signal = err;
                	}
                	break;
                // The other array loads yield 0 or null on a failed check without raising a
                // signal.
                case 48: sp--;					// faload
                	if((err=acheck(astack[sp-1], float[].class, istack[sp])) == 0)
                	    fstack[sp-1] = ((float[])astack[sp-1])[istack[sp]];
                	else fstack[sp-1] = 0;
                	break;
                case 50: sp--;					// aaload
                	if((err=aacheck(astack[sp-1], istack[sp])) == 0)
                	    astack[sp-1] = ((Object[])astack[sp-1])[istack[sp]];
                	else astack[sp-1] = null;
                	break;
                case 51: sp--;					// baload
                	if((err=acheck(astack[sp-1], byte[].class, istack[sp])) == 0)
                	    istack[sp-1] = ((byte[])astack[sp-1])[istack[sp]];
                	else istack[sp-1] = 0;
                	break;
                case 52: sp--;					// caload
                	if((err=acheck(astack[sp-1], char[].class, istack[sp])) == 0)
                	    istack[sp-1] = ((char[])astack[sp-1])[istack[sp]];
                	else istack[sp-1] = 0;
                	break;
                case 53: sp--;					// saload
                	if((err=acheck(astack[sp-1], short[].class, istack[sp])) == 0)
                	    istack[sp-1] = ((short[])astack[sp-1])[istack[sp]];
                	else istack[sp-1] = 0;
                	break;
                case 54: sp--; ilocals[i0] = istack[sp]; break;	// istore
                case 56: sp--; flocals[i0] = fstack[sp]; break;	// fstore
                case 58: sp--; alocals[i0] = astack[sp]; break;	// astore
                case 59:					// istore_0 .. istore_3
                case 60:
                case 61:
                case 62:
                        sp--; 
                        ilocals[opcode-59] = istack[sp]; break;
                case 67:					// fstore_0 .. fstore_3
                case 68:
                case 69:
                case 70:
                        sp--;
                        flocals[opcode-67] = fstack[sp]; break;
                case 75:					// astore_0 .. astore_3
                case 76:
                case 77:
                case 78:
                        sp--; alocals[opcode-75] = astack[sp]; break;
		// An array store takes the array, the index and the value: the array slot goes too.
                case 79:	sp-=2;				// iastore
                	if((err=acheck(astack[sp-1], int[].class, istack[sp])) == 0)
                	    ((int[])astack[sp-1])[istack[sp]] = istack[sp+1];
                	sp--; break;
                case 81:	sp-=2;				// fastore
                	if((err=acheck(astack[sp-1], float[].class, istack[sp])) == 0)
                	    ((float[])astack[sp-1])[istack[sp]] = fstack[sp+1];
                	sp--; break;
                case 83: sp-=2;					// aastore
                	// aascheck also rejects a value the array's component type cannot hold.
                	if((err=aascheck(astack[sp-1], istack[sp], astack[sp+1])) == 0)
                	    ((Object[])astack[sp-1])[istack[sp]] = astack[sp+1];
                	sp--; break;
                case 84: sp-=2;					// bastore
                	if((err=acheck(astack[sp-1], byte[].class, istack[sp])) == 0)
                	    ((byte[])astack[sp-1])[istack[sp]] = (byte)istack[sp+1];
                	sp--; break;
                case 85: sp-=2;					// castore
                	if((err=acheck(astack[sp-1], char[].class, istack[sp])) == 0)
                	    ((char[])astack[sp-1])[istack[sp]] = (char)istack[sp+1];
                	sp--; break;
                case 86: sp-=2;					// sastore
                	if((err=acheck(astack[sp-1], short[].class, istack[sp])) == 0)
                	    ((short[])astack[sp-1])[istack[sp]] = (short)istack[sp+1];
                	sp--; break;
                case 87: --sp; break;				// pop
		// All three kinds are copied because the stacks carry no record of which kind holds the
		// top value.
		case 89: istack[sp] = istack[sp-1];		// dup
				fstack[sp] = fstack[sp-1];
				astack[sp] = astack[sp-1];
				sp++;
				break;
                case 96: istack[sp-2] = istack[sp-2] + istack[sp-1]; sp--; break;	// iadd
                case 98:fstack[sp-2] = fstack[sp-2] + fstack[sp-1]; sp--; break;	// fadd
                case 100:istack[sp-2] = istack[sp-2] - istack[sp-1]; sp--; break;	// isub
                case 102:fstack[sp-2] = fstack[sp-2] - fstack[sp-1]; sp--; break;	// fsub
                case 104:istack[sp-2] = istack[sp-2] * istack[sp-1]; sp--; break;	// imul
		case 106:fstack[sp-2] = fstack[sp-2] * fstack[sp-1]; sp--; break;	// fmul
		case 108:							// idiv
		    // An int division by zero throws ArithmeticException, which the catch below logs
		    // before ending the slice.
		    istack[sp-2] = istack[sp-2] / istack[sp-1]; sp--;
		    break;
		case 110:fstack[sp-2] = fstack[sp-2] / fstack[sp-1]; sp--; break;	// fdiv
		case 112: istack[sp-2] = istack[sp-2] % istack[sp-1]; sp--; break;	// irem
		case 114: fstack[sp-2] = fstack[sp-2] % fstack[sp-1]; sp--; break;	// frem
		case 116: istack[sp-1] *= -1; break;					// ineg
		case 118:	fstack[sp-1] *= -1; break;				// fneg
		case 120: istack[sp-2] = istack[sp-2] << istack[sp-1]; sp--; break;	// ishl
		case 122:								// ishr
			istack[sp-2] = istack[sp-2] >> istack[sp-1]; sp--; break;
		case 124:								// iushr
			istack[sp-2] = istack[sp-2] >>> istack[sp-1]; sp--; break;
		case 126: istack[sp-2] = istack[sp-2] & istack[sp-1]; sp--; break;	// iand
		case 128 :istack[sp-2] = istack[sp-2] | istack[sp-1]; sp--; break;	// ior
		case 130: istack[sp-2] = istack[sp-2] ^ istack[sp-1]; sp--; break;	// ixor
		// i0 is the local index and i1 the signed increment from format 5.
		case 132: ilocals[i0] += i1; break;					// iinc
		case 134: fstack[sp-1] = istack[sp-1]; break;				// i2f
		case 139: istack[sp-1] = (int)fstack[sp-1]; break;			// f2i
		case 145: istack[sp-1] = (char)istack[sp-1]; break;			// i2c
		case 146: istack[sp-1] = (byte)istack[sp-1]; break;			// i2b
		case 147: istack[sp-1] = (short)istack[sp-1]; break;			// i2s
		case 149:								// fcmpg
			sp--;
			// Compares through the difference; a NaN difference fails both tests and gives 1.
			f0f = fstack[sp-1] - fstack[sp];
			istack[sp-1] = (f0f==0.0f) ? 0 : ((f0f < 0.0f) ? -1 : 1);
			break;
		// i0 is relative to the branch's first byte, while locpc already points 3 bytes further.
		case 153: sp--;  if(istack[sp]==0) locpc += i0-3; break;		// ifeq
		case 154: sp--; if(istack[sp]!=0) locpc += i0-3; break;		// ifne
		case 155: sp--; if(istack[sp]<0) locpc += i0-3; break;			// iflt
		case 156: sp--; if(istack[sp]>=0) locpc += i0-3; break;		// ifge
		case 157: sp--; if(istack[sp]>0) locpc += i0-3; break;			// ifgt
		case 158: sp--; if(istack[sp]<=0) locpc += i0-3; break;		// ifle
		case 159: sp-=2; if(istack[sp]==istack[sp+1]) locpc += i0-3; break;	// if_icmpeq
		case 160: sp-=2; if(istack[sp]!=istack[sp+1]) locpc += i0-3; break;	// if_icmpne
		case 161: sp-=2; if(istack[sp]<istack[sp+1]) locpc += i0-3; break;	// if_icmplt
		case 162: sp-=2; if(istack[sp]>=istack[sp+1]) locpc += i0-3; break;	// if_icmpge
		case 163: sp-=2; if(istack[sp]>istack[sp+1]) locpc += i0-3; break;	// if_icmpgt
		case 164: sp-=2; if(istack[sp]<=istack[sp+1]) locpc += i0-3; break;	// if_icmple
		case 165: sp-=2; if(astack[sp]==astack[sp+1]) locpc += i0-3; break;	// if_acmpeq
		case 166: sp-=2; if(astack[sp]!=astack[sp+1]) locpc += i0-3; break;	// if_acmpne
		case 167: locpc += i0-2; break;					// goto
		case 168: istack[sp++] = locpc; locpc += i0-2;				// jsr
			break;
		// Pops the return address that jsr pushed on the int stack.
		case 169:								// ret
			sp--;
			locpc = istack[sp];
			break;
		case 172:								// ireturn
		case 174:								// freturn
		case 176:								// areturn
		    // The value stays on top of the stack for the static exec to copy into the caller.
		    running = false;
		    signal = SIGNAL_RETURN;
		    break;
		case 177:								// return
		    // Pushes zeros in every kind so the caller's copy picks up a neutral value.
		    istack[sp] = 0;
		    fstack[sp] = 0.0f;
		    astack[sp] = null;
		    sp++;
		    running = false;
		    signal = SIGNAL_RETURN;
		    break;
		case 178:								// getstatic
		    CPValue.JField jf = (CPValue.JField)consts[i0];
		    // All three slots are zeroed first, so a null field or an unhandled typeid leaves 0,
		    // 0.0 or null. Typeid 0 is int, 2 float, 4 object, and 5 boolean stored as 1 or 0.
		    istack[sp] = 0;
		    fstack[sp] = 0.0f;
		    astack[sp] = null;
		    sp++;
		    if(jf != null) {
			switch(jf.typeid) {
			case 0:
			    istack[sp-1] = jf.f.getInt(null); break;
			case 2:
			    fstack[sp-1] = jf.f.getFloat(null); break;
			case 4:
			    astack[sp-1] = jf.f.get(null); break;
			case 5:
			    istack[sp-1] = (jf.f.getBoolean(null))?1:0; break;
			default: break;
			}
		    }
		    break;
		case 179:								// putstatic
		    sp--;
		    // An index out of range or a constant that is not a field makes the popped value be
		    // dropped.
		    jf = (i0 >= 0 && i0 < consts.length && (consts[i0] instanceof CPValue.JField))
				?(CPValue.JField)consts[i0] : null;
		    if(jf != null) {
			switch(jf.typeid) {
			case 0:
			    jf.f.setInt(null, istack[sp]); break;
			case 2:
			    jf.f.setFloat(null, fstack[sp]); break;
			case 4:
			    jf.f.set(null, astack[sp]); break;
			default: break;
			}
		    }
		    break;
		case 180:								// getfield
		    // The object slot is replaced by the field value; a null object or field leaves zeros.
		    o = astack[sp-1];
		    jf = (CPValue.JField)consts[i0];
		    istack[sp-1] = 0;
		    fstack[sp-1] = 0.0f;
		    astack[sp-1] = null;
		    if(jf==null || o==null) {
			break;
		    }
		    switch(jf.typeid) {
		    case 0: istack[sp-1] = jf.f.getInt(o); break;
		    case 2: fstack[sp-1] = jf.f.getFloat(o); break;
		    case 4: astack[sp-1] = jf.f.get(o); break;
		    case 5: istack[sp-1] = (jf.f.getBoolean(o))?1:0; break;
		    default: break;
		    }
		    break;
		case 181:								// putfield
		    sp-=2;
		    o = astack[sp];
		    jf = (i0 >= 0 && i0 < consts.length && (consts[i0] instanceof CPValue.JField))
				?(CPValue.JField)consts[i0] : null;
		    // Saved before the reflective set so the frame's state already reflects this
		    // instruction.
		    pc = locpc; dstk = sp;
		    if(jf != null && o != null) {
			switch(jf.typeid) {
			case 0: jf.f.setInt(o, istack[sp+1]); break;
			case 2: jf.f.setFloat(o, fstack[sp+1]); break;
			case 4: jf.f.set(o, astack[sp+1]); break;
			case 5: jf.f.setBoolean(o, istack[sp+1]!=0); break;
			default: break;
			}
		    }
		    break;
		case 182:								// invokevirtual
		    // Pops arglen arguments; the receiver at sp-1 is later replaced by the result. When
		    // the Java method was not resolved, the slice stops with the arguments already popped.
		    CPValue.JMethod jm = (CPValue.JMethod)consts[i0];
		    int arglen = jm.argid.length;
		    sp -= arglen;
		    if(jm.m==null){
			System.err.println("KFrame running error : method[ "
			    + jm.getMethodName(m.getKClass())
			    + " ] not found.");
			System.err.println("KFrame terminated : "+this);
			running=false;
			break;
		    }
		    // For lengths up to 8 the array belongs to this frame and is overwritten by its next
		    // call with the same length.
		    Object[] args = getArgArray(jm.argid.length);
		    Object obj = astack[sp-1];
		    // With a null receiver the call is skipped and the null stays as the result.
		    if(obj == null) break;
		    for(i = 0; i<arglen; i++) {
			switch(jm.argid[i]) {
			case 0:
			    // getNumber picks the smallest box, for example 5 as Byte, 300 as Short and 70000
			    // as Integer; Method.invoke widens these for int or float parameters.
			    args[i]=getNumber(istack[sp+i]);
			    break;
			case 2:
			    args[i]=getNumber(fstack[sp+i]); break;
			case 4:
			    args[i]=astack[sp+i]; break;
			case 5:
			    args[i]=(istack[sp+i]==0) ? boolFalse : boolTrue;
			    break;
			default: break;
			}
		    }

		    // Saved before the call because invoked code may read this frame or attach a callee
		    // with callFrame.
		    pc = locpc; dstk = sp; 
		    switch(jm.retid) {
		    case 0:
			istack[sp-1] = ((Number)jm.m.invoke(obj, args)).intValue(); break;
		    case 2:
			fstack[sp-1] = ((Number)jm.m.invoke(obj, args)).floatValue(); break;
		    case 4:
			astack[sp-1] = jm.m.invoke(obj, args); break;
		    case 5:
			istack[sp-1] = ((Boolean)jm.m.invoke(obj, args)).booleanValue()?1:0; break;
		    default:
			astack[sp-1] = jm.m.invoke(obj, args); break;
		    }

		    // If the invoked code attached a callee, the result slot is dropped and the slice ends
		    // so exec runs that frame next.
		    if(prev != null) {
			sp--;
			running=false;
		    }

		    // A stopper set by the invoked code (setPass, setPassTime, setStopper) that wants to
		    // wait zeroes the budget, which ends this slice and the static exec call.
		    if(stopper != null) {
			if(stopper.stopping(this)) {
			    count = 0;
			    running = false;
			} else
			    stopper = null;
		    }
		    // scp is null only if the invoked code cleared this frame; it returns at once without
		    // writing pc or dstk back.
		    if(scp == null) {
			return 0;
		    }
		    // Restored because the invoked code may have run other frames on this thread, changing
		    // the thread-local.
		    KFrame.running.set(this);
		    break;
		case 184:								// invokestatic
		    // There is no receiver slot, so the result is pushed at the position where the first
		    // argument was.
		    jm = (CPValue.JMethod)consts[i0];
		    args = getArgArray(jm.argid.length);
		    arglen = args.length;
		    sp -= arglen;
		    for(i = 0; i<arglen; i++) {
			switch(jm.argid[i]) {
			case 0:
			    args[i]=getNumber(istack[sp+i]);
			    break;
			case 2:
			    args[i]=getNumber(fstack[sp+i]); break;
			case 4:
			    args[i]=astack[sp+i]; break;
			case 5:
			    args[i]= (istack[sp+i] == 0) ? boolFalse : boolTrue;
			    break;
			default: break;
			}
		    }

		    switch(jm.retid) {
		    case 0:
			istack[sp] = ((Number)jm.m.invoke(null, args)).intValue(); break;
		    case 2:
			fstack[sp] = ((Number)jm.m.invoke(null, args)).floatValue(); break;
		    case 4:
			astack[sp] = jm.m.invoke(null, args); break;
		    case 5:
			istack[sp] = ((Boolean)jm.m.invoke(null, args)).booleanValue()?1:0; 
			break;
		    default:
			astack[sp] = jm.m.invoke(null, args); break;
		    }
		    sp++;
			
		    if(prev != null)		{ sp--; running=false; }
		    // Here running stays true, but a zero budget makes the next loop test fail because the
		    // pre-decrement gives -1.
		    if(stopper != null) {
			if(stopper.stopping(this)) {
			    count = 0; 
			}
			else
			    stopper = null;
		    }
		    if(scp == null) {
			return 0;
		    }
		    KFrame.running.set(this);
		    break;
		case 190:								// arraylength
		    o=astack[sp-1];
		    // null and non-array objects both give length 0.
		    istack[sp-1] = (o==null || !o.getClass().isArray()) ? 0 : Array.getLength(o);
		    break;
		case 198:								// ifnull
		    sp--;  if(astack[sp]==null) locpc += i0-3; break;
		case 199:								// ifnonnull
		    sp--;  if(astack[sp]!=null) locpc += i0-3; break;
		case 200: locpc += i0-3; break;					// goto_w
		case 201: istack[sp++] = locpc; locpc += i0-3;				// jsr_w
			break;
		case 203:	// load script static field
		    // The script field's typeid selects which member of the matching Variable is read or
		    // written.
		    KField kf = kfields[i0];
		    switch(kf.typeid) {
		    case 0:
			istack[sp++] = variables[i0].i;
			break;
		    case 2:
			fstack[sp++] = variables[i0].f; break;
		    case 4:
			astack[sp++] = variables[i0].o; break;
		    default: break;
		    }
		    break;
		case 204:	// store script static field
		    kf = kfields[i0];
		    switch(kf.typeid) {
		    case 0:
			variables[i0].i = istack[--sp];
			break;
		    case 2:
			variables[i0].f = fstack[--sp];
			break;
		    case 4:
			variables[i0].o = astack[--sp];
			break;
		    default: break;
		    }
		    break;
		case 205:	// call script method in a new frame
			// Calls script method i0 in a new frame that starts at the caller's time. Arguments
			// are copied to the callee's locals from slot 1, leaving slot 0 for the script.
			KMethod km = scp.kc.methods[i0];
			arglen = km.argc;
			sp -= arglen;
			
			KFrame newkf = start(scp, km);
			
			newkf.setTime(time);

			for(i=0; i<arglen; i++) {
			    switch(km.argid[i]) {
			    case 0:
				newkf.ilv[i+1] = istack[sp+i];
				break;
			    case 2:
				newkf.flv[i+1] = fstack[sp+i];
				break;
			    case 4:
				newkf.alv[i+1] = astack[sp+i];
				break;
			    default: break;
			    }
			}

			// When the object slot below the arguments is null the call is skipped and the new
			// frame is left unlinked. Otherwise that slot is popped, the frames are linked, and
			// the slice ends so exec runs the callee and later pushes its return value here.
			if(astack[sp-1] == null) break;

			sp--;
			newkf.next = this;
			prev = newkf;
			break mainloop;
		// Logical results are 1 or 0 on the int stack.
		case 208:	// logical not
			istack[sp-1] = (istack[sp-1] != 0) ? 0 : 1;
			break;
		case 209:	// logical or
			istack[sp-2] = (istack[sp-1] == 0 && istack[sp-2] == 0) ? 0 : 1;
			sp--;
			break;
		case 210:	// logical and
			istack[sp-2] = (istack[sp-1] != 0 && istack[sp-2] != 0) ? 1 : 0;
			sp--;
			break;
		// Comparisons push 1 or 0; opcodes 217..219 compare floats but write the result into the
		// int stack at sp-2.
		case 211: istack[sp-2] = (istack[sp-2] == istack[sp-1]) ? 1 : 0; sp--; break;
		case 212: istack[sp-2] = (istack[sp-2] > istack[sp-1]) ? 1 : 0; sp--; break;
		case 213: istack[sp-2] = (istack[sp-2] >= istack[sp-1]) ? 1 : 0; sp--; break;
		case 217: istack[sp-2] = (fstack[sp-2] == fstack[sp-1]) ? 1 : 0; sp--; break;
		case 218: istack[sp-2] = (fstack[sp-2] > fstack[sp-1]) ? 1 : 0; sp--; break;
		case 219: istack[sp-2] = (fstack[sp-2] >= fstack[sp-1]) ? 1 : 0; sp--; break;
		case 223: istack[sp-2] = (astack[sp-2] == astack[sp-1]) ? 1 : 0; sp--; break;
		case 224:	// string concatenation
			sp--;
			// StringBuffer.append writes "null" for a null operand.
			astack[sp-1] = new StringBuffer().append(astack[sp-1]).append(astack[sp]).toString();
			break;
		case 225: astack[sp-1] = Integer.toString(istack[sp-1]); break;
		case 227: astack[sp-1] = Float.toString(fstack[sp-1]); break;
		case 229: sp--;	// boolean array load
			if((err=acheck(astack[sp-1], boolean[].class, istack[sp])) == 0)
			    istack[sp-1] = ((boolean[])astack[sp-1])[istack[sp]] ? 1 : 0;
			else istack[sp-1] = 0;
			break;
		case 230: sp-=2;	// boolean array store
			if((err=acheck(astack[sp-1], boolean[].class, istack[sp])) == 0)
			    ((boolean[])astack[sp-1])[istack[sp]] = istack[sp+1] != 0;
			sp--; break;
		case 231:	// set signal handler pc
			// i1 is the handler slot (0..2) and i0 the handler pc, both decoded from format 6.
			sigtable[i1] = i0; break;
		default:
			break;
	        }
	    } catch (Exception e) {
		    // Any exception is logged with the call chain outwards through next, and the slice
		    // ends; pc and dstk are still written back below.
		    System.err.println("KScript runtime error method : "+m.name+"  "+scp.getKClass().getResource());
		    System.err.println("KScript : "+scp);
		    System.err.println(e+" code:"+opcode+" pc:"+locpc);
		    System.err.println("stack :"+sp);
		    System.err.println("sigtable : "+sigtable[0]+", "+sigtable[1]+", "+sigtable[2]);
		    System.err.println("call history :");
	    	    KFrame f = this;
	            while(f.next != null) {
	        	f=f.next;
	        	if(f.m == null)
	        	    System.err.println(" : no method  pc"+":"+f.pc);
	        	else
	        	    System.err.println(" : "+f.m.name+"  pc"+":"+f.pc);
	    	    }
		    
		    // For reflective calls, the exception thrown by the invoked method is printed as well.
		    if(e instanceof InvocationTargetException) {
			InvocationTargetException ite = (InvocationTargetException)e;
			ite.printStackTrace();
			System.err.println(" NESTED ERROR : ");
			ite.getTargetException().printStackTrace();
		    } else 
			e.printStackTrace();
		    running = false;
	    }
	}
	// Lets the next slice resume at this pc and depth.
	pc = locpc; // Restore persistent fields
	dstk = sp;

	return count;
    }

    /**
     * Returns -1 for null, -2 when the object's class is not exactly c, -3 for an index at or past
     * the end, and 0 otherwise.
     */
    private static int acheck(Object o, Class c, int idx) {
	return (o==null) ? -1
	    : (c != o.getClass()) ? -2
	    : (idx >= Array.getLength(o) ? -3 : 0);
    }

    /**
     * Accepts any Object[] subtype and returns the same codes as acheck.
     */
    private static int aacheck(Object o, int idx) {
	return (o==null) ? -1
	    : (!(o instanceof Object[])) ? -2
	    : (idx >= Array.getLength(o) ? -3 : 0);
    }

    /**
     * Adds -4 when a non-null value cannot be assigned to the array's component type; null is
     * always storable.
     */
    private static int aascheck(Object o, int idx, Object toset) {
	return (o==null) ? -1
	    : (!(o instanceof Object[])) ? -2
	    : (idx >= Array.getLength(o)) ? -3 :
	    ((toset!=null && !o.getClass().getComponentType().isAssignableFrom(toset.getClass())) ? -4 : 0);
    }

    /**
     * Example: -5 gives byteCache[123], 1000 gives a Short, 100000 gives an Integer.
     */
    private static Number getNumber(int x) {
	if(x >= -128 && x <= 127) return byteCache[x+128];
	if(x >= -32768 && x <= 32767) return new Short((short)x);
	return new Integer(x);
    }

    /**
     * Whole floats are boxed as integer types, so 3.0f becomes Byte 3 while 2.5f stays a Float.
     */
    private static Number getNumber(float x) {
	return (x == (int)x) ? getNumber((int)x) : new Float(x);
    }

    /**
     * Length 0 gives the shared empty array, 1..8 this frame's preallocated array, and more a
     * fresh array.
     */
    private Object[] getArgArray(int len) {
	final Object[][] objs = this.oarrays;
	return len==0 ? noArgs : (len <=8 ? objs[len-1] : new Object[len]);
    }

    Object[][] oarrays = new Object[8][];

    public void setStopper(FrameStopper s) { stopper = s; }
    int passcnt, passtime;
    /**
     * With passcnt 1 the first check returns true (0 >= 0) and suspends, and the second returns
     * false, so the frame sits out exactly one slice.
     */
    void setPass() {
	passcnt = 1;
	stopper = passOnce;
    }

    /**
     * The frame waits until at least t units have been reported through addDt or setDt.
     */
    void setPassTime(int t) {
	passtime = t;
	stopper = passForTime;
    }

    boolean gabage;

    static class PassOnce implements FrameStopper {
	public boolean stopping(KFrame f) {
	    if(--f.passcnt >= 0) return true;
	    return false;
	}
    }

    /**
     * Example: passtime 100 and accumtime 130 add 100 to time, leave 30 pending, and let the frame
     * resume; with accumtime 60 it keeps waiting.
     */
    static class PassTime implements FrameStopper {
	public boolean stopping(KFrame f) {
	    if(f.accumtime >= f.passtime) {
		f.time = f.time + f.passtime;
		f.accumtime = f.accumtime - f.passtime;
		return false;
	    }
	    return true;
	}
    }
}
