/*
 * Keeps key frames sorted by time, each with one Key per registered PID, and works out parameter
 * values for any time between them. Editing starts with setFrame, which finds or inserts a key
 * frame and stores its index in framePos. setParam, setPower, setTween, getParams and removeParam
 * then act on that frame. Inserting or removing frames and setting or clearing values relinks the
 * prev/next/Transitor of nearby Keys, so a PID with no value at a frame carries the last earlier
 * value. Playback goes through updateFrame: frameidx maps the integer part of a time to a key
 * frame, frameiw turns the offset into a 0..1 weight, and apply pushes the values to an Updatable.
 * Arrays grow by half when full, and serialization writes only values, times, powers and tween
 * flags, then rebuilds the links on reading.
 */
package raldelin.kwt;

import raldelin.io.RaldelinExternalizer;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

/**
 * パラメータの時間変化を格納するクラス.
 *
 * 各キーフレームのパラメータ値を保持し, 指定された時間に応じて
 * 補間した値を Updatable に設定する.
 */
public
class Motion implements java.io.Externalizable, Cloneable {
    
    /** Java シリアライズ識別用 */
    static final public int serialVersionUID = 1;

    /** 空のパラメータ. パラメータが未設定を示す. */
    static final public NilObject NIL = new NilObject();

    /** キーフレームにより指定できるパラメータの最大数. 
     *  動的に変更する.
     */
    private int paramSize = 10;

    /** 各パラメータに対応している PID の配列.
     *  pidTab[n] が keys[][n] および currParam[n] に対応.
     */
    private int[] pidTab = new int[paramSize];

    /** パラメータに実装されている PID の数. */
    private int pidCnt = 0;

    /** パラメータの現在値 */
    private Object[] currParam = new Object[paramSize];

    /** パラメータの変化を示す現在の時間 */
    private float currTime; 

    /** キーフレーム配列の容量. 動的に変更する. */
    private int frameSize = 5; 

    /** 各キーフレームのフレーム (時間)位置. */
    private float[] frameNo = new float[frameSize]; 

    /** キーフレームに含まれるパラメータ (PID => (Parameter => Transitor))
     */
    private Key[][] keys = new Key[frameSize][]; 

    /** 実装されているキーフレームの数. */
    private int frameCnt = 0;

    /** キーフレーム間の間隔の逆数 */
    private float[] frameiw = new float[frameSize];

    /** フレーム位置からキーフレーム位置を取り出すための配列 */
    private int[] frameidx;

    /** frameidx 配列の現在の長さ.  */
    private int frameidxMax = 10;

    /** キーフレーム間のパワーを操作する変数 */
    private float[] pow = new float[frameSize];

    /** キーフレーム間を接続するかしないかを決める変数 */
    private boolean[] tween = new boolean[frameSize];

    /** キーフレーム設定する時の現在のフレーム. */
    private float currFrame;

    /** キーフレームの格納位置. keys 配列の位置との対応を求めるため. */
    private int framePos = -1;

    /** コンストラクタ.
     * 10PID の値を動かすモーションを 
     * 生成する.
     */
    public Motion() {
        // Until key frames exist and updateFrameidx rebuilds this table, every time maps to key
        // frame index 0.
        frameidx = new int[frameidxMax];
        for (int i=0; i<frameidxMax; i++) frameidx[i] = 0;
    }

    /** コンストラクタ.
     * @param pnum 生成するモーションが動かすパラメータ数
     */
    public Motion(int pnum) {
        // this() runs first and builds frameidx. The parameter arrays from the field initializers
        // are then replaced with ones of size pnum, raised to at least 2, so pnum 0 gives 2 slots.
        this();
        paramSize = (pnum<2) ? 2 : pnum;
        pidTab = new int[paramSize];
        currParam = new Object[paramSize];
    }

    /** このモーションが格納しているキーフレーム数を返す. 
     *  getKeyFrameTimeTable の戻り値の配列の要素数に一致する.
     *  @return Motionに記録されているキーフレームの数
     *  @see Motion#getKeyFrameTimeTable
     */
    public int getFrameCount(){
        return frameCnt;
    }

    /** 指定された時間のパラメータを計算して target に設定するメソッド
     * @param target モーションを適用する対象
     * @param time モーション変化させる時間
     * @see Motion#apply
     */
    public void updateFrame(Updatable target, float time) {

        // Negative times clamp to 0. The key frame comes from frameidx by the integer part of
        // time, and times past the table use its last entry. The weight is the offset from that
        // key frame scaled by frameiw. With key frames at 0 and 10 and time 4, frameidx[4] is 0,
        // frameiw[0] is 0.1 and w is 0.4. On the last key frame frameiw is 0, so w is 0 and apply
        // sets the held values unchanged.
        if (time < 0) time = 0;

        // 時刻に含まれるフレームのインデックス(キーフレーム番号ではない)
        int ipos = (((int)time) < frameidxMax) ?
                frameidx[(int)time] : frameidx[frameidxMax - 1];

        // フレーム内の重み.0から1
        float w = (time - frameNo[ipos]) * frameiw[ipos];

        // この apply() 呼び出しで対象にパラメータを設定.
        apply(target, ipos, w);
        currTime = time;
    }

    /**
     * モーションの更新が必要かを, 更新を行なう前に知るためのメソッド
     * @param time1 前の時間
     * @param time2 次の時間
     * @return もし実際に更新が行なわれるならtrue
     */
    public boolean needMotionUpdate(float time1, float time2) {

        // Both times are clamped to 0 and mapped to key frame indices the same way updateFrame
        // maps them.
        int if1 = (int)time1;
        if (if1 < 0) if1 = 0;
        int if2 = (int)time2;
        if (if2 < 0) if2 = 0;
        if1 = if1<frameidxMax ? frameidx[if1] : frameidx[frameidxMax-1];
        if2 = if2<frameidxMax ? frameidx[if2] : frameidx[frameidxMax-1];

        // In an interpolated segment any change of time alters the output. Only a move of less
        // than 0.0005 inside one segment counts as no update, and a move into another segment
        // always needs one.
        if (tween[if1]) {
            if (if1 == if2) {
                if (Math.abs(time2 - time1) < 0.0005f) return false;
                return true;
            }
            return true;
        }
        else if (if1 != if2 || time1 == -1) {
            return true;
        }
        return false; 
    }

    /** モーションをセットする.
     *  引数にある値をFrameNoと解釈し、そのフレームにおける値を
     *  設定する
     *  @param fno セットするフレーム
     *  @param power パワー
     */
    public void setFrame(float fno, float power) {
        // Negative frame numbers clamp to 0 with a message. getFrameIndex inserts the key frame if
        // it is absent and gives a new one power 1 and tween true, so the power given here is
        // stored over that default.
        if (fno < 0) {
            fno = 0;
            System.out.println(
                "Motion::setFrame: time < 0.  0 assumed");
        }
        currFrame = fno;
        framePos = getFrameIndex(fno);
        pow[framePos] = power;
    }

    /** モーションをセットする.
     *  引数にある値をFrameNoと解釈し、そのフレームにおける値を
     *  設定する
     *  @param fno セットするフレーム
     *  @param step true なら補間を行わない
     */
    public void setFrame(float fno, boolean step) {
        if (fno < 0) {
            fno = 0;
            System.out.println(
                "Motion::setFrame: time < 0.  0 assumed");
        }
        currFrame = fno;
        framePos = getFrameIndex(fno);
        // step true makes apply set this key frame's values without interpolating until the next
        // key frame.
        if (step) {
            tween[framePos] = false;
        }
        else {
            tween[framePos] = true;
        }
    }
    

    /** キーフレームをセットする.
     *  引数にある値をフレーム番号として、モーションに記録する
     *  @param fno セットするフレーム番号
     */
    public void setFrame(float fno) {
        // The key frame is created when absent. Afterwards the current-frame methods such as
        // setParam, setPower and setTween act on framePos.
        if (fno < 0) {
            fno = 0;
            System.out.println(
                "Motion::setFrame: time < 0.  0 assumed");
        }
        currFrame = fno;
        framePos = getFrameIndex(fno);
    }

    /**
     * The index where the key frames at or after fno begin. frameidx gives the last key frame of
     * fno's whole frame; earlier ones there may be at or past fno.
     */
    private int keyIndexFrom(float fno) {
        // With key frames at 3.2, 3.7 and 5, frameidx[3] is 1. For fno 3.2 the loop steps back to
        // 0 because frameNo[0] >= 3.2, and for 3.5 it stays at 1. Callers then scan forward while
        // fno >= frameNo[ipos].
        int ipos = ((int) fno < frameidxMax) ? frameidx[(int)fno] : frameidx[frameidxMax - 1];
        while (ipos > 0 && frameNo[ipos-1] >= fno) --ipos;
        return ipos;
    }

    /** キーフレームの存在を確認する.
     *  @param fno 確認するフレーム
     *  @return そのフレームが存在するか
     */
    public boolean existFrame(float fno) {
        if (fno < 0) return false;

        // The scan stops at the first key frame later than fno, since frameNo is sorted, so only
        // an exact time match returns true.
        int ipos = keyIndexFrom(fno);

        for (;ipos<frameCnt && fno >= frameNo[ipos]; ++ipos)
            if (fno == frameNo[ipos]) return true;
        return false;
    }

    /** 指定フレームの次のキーフレームを返す
     * @param from 基準フレーム
     * @return 次のフレーム
     */
    public float nextFrame(float from) {
        // Negative times return -1. If from is in or past the last key frame's segment, the result
        // wraps to the first key frame. With key frames 0, 4 and 10, from 12 gives 0, from 5 gives
        // 10, and from 4 gives 10 because a key frame at from itself is skipped.
        if (from < 0) return -1;
        int ipos = ((int) from < frameidxMax) ?
                        frameidx[(int)from] : frameidx[frameidxMax - 1];

        if (frameCnt - 1 <= ipos) return frameNo[0];
        if (from < frameNo[ipos]) return frameNo[ipos];
        return frameNo[ipos + 1];
    }

    /** キーフレームを設定した時のパワーを設定する
     *  @param power 設定するパワー
     */
    public void setPower(float power) {
        // framePos is -1 until setFrame selects a key frame, and again after removeKeyFrame. The
        // call then only prints a stack trace and leaves every power unchanged. apply raises the
        // segment weight to this power.
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return;
        }

        pow[framePos] = power;
    }

    /** キーフレームに設定されたパワーを取得する
     *  @return キーフレームに設定されたパワー
     */
    public float getPower() {
        // With no key frame selected, this returns 0.
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return 0.0f;
        }
        
        return pow[framePos];
    }

    /** キーフレームを設定した時の補間をするかを設定する
     *  @param value 設定する補間
     */
    public void setTween(boolean value) {
        // false makes apply and needMotionUpdate treat the segment after this key frame as a step,
        // holding its values until the next key frame.
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return;
        }

        tween[framePos] = value;
    }

    /** キーフレームに設定された補間を取得する
     *  @return キーフレームに設定された補間
     */
    public boolean getTween() {
        // With no key frame selected, this returns false.
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return false;
        }
        
        return tween[framePos];
    }

    /**
     * モーション中のKeyFrameの配列を取得する
     * @return モーション中のKeyFrameの配列
     * @see Motion#nextFrame
     */
    public float[] getKeyFrameTimeTable() {
        // A new array holding only the used times, so later edits to the motion do not change it.
        float keyframe[] = new float[frameCnt];
        for(int i=0; i<frameCnt; ++i)
            keyframe[i] = frameNo[i];
        return keyframe;
    }

    /**
     * 現在のParamTableを出力するメソッド
     * @return このモーションが対応しているParamTable
     * @see Motion#makeSubMotion
     */
    public int[] getParamTable(){
        // Copies only the pidCnt registered PIDs, unlike getPids, which returns the whole internal
        // array with its unused slots.
        int[] params = new int[pidCnt];
        for(int i=0; i<pidCnt;++i)
            params[i] = pidTab[i];
        return params;
    }

    /** 同じキーフレーム構成を持ち, パラメータが空のモーションを作る
     * @param pnum 生成するモーションが動かすパラメータ数
     */
    public Motion makeSubMotion(int pnum) {
        // The new motion starts with no PIDs, but frameNo, frameiw, frameidx, pow and tween are
        // shared by reference. A power or tween changed in place through either motion is seen by
        // the other.
        Motion subMotion = new Motion(pnum);
        subMotion.frameSize = frameSize;
        subMotion.frameNo = frameNo;
        subMotion.frameCnt = frameCnt;
        subMotion.keys = 
            new Key[frameSize][];
        // Each existing key frame gets a fresh row of empty Keys sized for the new parameter
        // count. Rows past frameCnt stay null until getFrameIndex fills them.
        for (int i=0; i<frameCnt; ++i) {
            subMotion.keys[i] = 
                new Key[subMotion.paramSize];
            for (int k=0; k<subMotion.paramSize; k++) 
                subMotion.keys[i][k] = new Key();
        }
        subMotion.frameidxMax = frameidxMax;
        subMotion.frameiw = frameiw;
        subMotion.frameidx = frameidx;
        subMotion.pow = pow;
        subMotion.tween = tween;

        return subMotion;
    }

    /** PIDの配列を渡すと、そのPIDのパラメータだけを持つ
     *  モーションを作る
     *  @param ptab 取り出すParamのPIDの配列
     */
    public Motion copySubMotion(int[] ptab) {
        // The frame arrays are shared by reference and the Key rows are rebuilt, exactly as in
        // makeSubMotion.
        Motion subMotion = new Motion(ptab.length);
        subMotion.frameSize = frameSize;
        subMotion.frameNo = frameNo;
        subMotion.frameCnt = frameCnt;
        subMotion.keys =
            new Key[frameSize][];
        for (int i=0; i<frameCnt; ++i) {
            subMotion.keys[i] =
                new Key[subMotion.paramSize];
            for (int k=0; k<subMotion.paramSize; k++)
                subMotion.keys[i][k] = new Key();
        }
        subMotion.frameidxMax = frameidxMax;
        subMotion.frameiw = frameiw;
        subMotion.frameidx = frameidx;
        subMotion.pow = pow;
        subMotion.tween = tween;
        
        // Keys of matching PIDs are copied by reference in ptab order, so both motions share those
        // Key objects and their values. PIDs of ptab that this motion lacks are skipped. With
        // pidTab {3, 7} and ptab {7, 9}, the result has one PID, 7, in slot 0.
        int n = 0;
        for (int i=0; i<ptab.length; i++) {
            for (int j=0; j<pidCnt; j++) {
                if (pidTab[j] == ptab[i]) {
                    subMotion.pidTab[n] = ptab[i];
                    for (int k=0; k<frameCnt; k++) {
                        subMotion.keys[k][n] = keys[k][j];
                    }
                    n++;
                }
            }
        }
        subMotion.pidCnt = n;

        return subMotion;
    }

    /** キーフレームの変更に伴い
     *  フレーム位置テーブルの更新
     */
    private void updateFrameidx() {

        // With no key frames the table is left as it is.
        if (frameCnt == 0) return;

        // 必要な配列の長さを得る
        int fmax = (int) frameNo[frameCnt - 1];

        // 配列を越える場合は、配列を新しく作る
        if (fmax >= frameidxMax) {
            // The table grows to 1.5 times the last key frame's integer part, at least 4, so that
            // frame's entry fits. A last key frame at 20 with a 10-entry table gives 30 entries.
            // The old contents are dropped because every entry is rewritten below.
            frameidxMax = fmax + (fmax >> 1);
            if (frameidxMax < 4) frameidxMax = 4;
            frameidx = new int[frameidxMax];
        }

        // Integer frames before the first key frame map to index 0.
        int prevFno = (int) frameNo[0], nextFno = 0;
        for (int j=0; j < prevFno; j++)
            frameidx[j] = 0;

        // 各フレーム位置に直前のキーフレームの位置を設定
        for (int i=1; i<frameCnt; i++) {
            // Each integer from the floor of key frame i-1 up to, but not including, the floor of
            // key frame i maps to i-1. When several key frames share one integer part, the entry
            // holds the last of them, and keyIndexFrom walks back from there. With key frames 0, 4
            // and 10, entries 0..3 hold 0 and 4..9 hold 1.
            nextFno = (int) frameNo[i];
            for (int j=prevFno; j<nextFno; j++) {
                frameidx[j] = i-1;
            }
            prevFno = nextFno;
        }

        // 配列の長さいっぱいまでフレーム到達位置設定
        for (int i=nextFno; i<frameidxMax; i++) {
            // Entries from the last key frame's integer part to the table end map to the last key
            // frame. In the example above the table grows to 15, so entries 10..14 hold 2.
            frameidx[i] = frameCnt-1;
        }
    }

    /** PIDをpidTabから探し, なければ追加して, pidTabの中の位置を返す
     *  @param pid 探すPID
     *  @return PIDテーブルの中の位置
     */
    private int getPos(int pid) {

        // A PID is appended below only after this search finds no match.
        for (int i=0; i < pidCnt; i++) {
            if (pid == pidTab[i]) {
                return i;
            }
        }

        // pid が見つからないで, パラメータ数に空きがあれば
        if (pidCnt < paramSize) {
            // Rows built by this class hold a Key in every slot up to paramSize, so taking a free
            // slot needs no other change.
            pidTab[pidCnt] = pid;
            return pidCnt++;
        }

        // pid が見つからないで, パラメータ数を越えた, 
        // キーフレームのパラメータ構造を全面的に変更する

        // 配列の最大サイズを増やす
        int oldParamSize = paramSize;
        // The PID table is full, so paramSize grows by half with a minimum of 4: 10 becomes 15,
        // and 2 becomes 4.
        paramSize += (paramSize >> 1);
        if (paramSize < 4) paramSize = 4;

        int[] temp = new int[paramSize];
        Object[] tempParam = new Object[paramSize];

        // これまでのPIDを新しいPID配列にセット
        for (int i=0; i<pidCnt; i++) {
            // Current values move with their slots, so getParam keeps working for existing PIDs.
            temp[i] = pidTab[i];
            tempParam[i] = currParam[i];
        }

        // PID配列を新しい配列にとりこむ
        pidTab = temp;
        pidTab[pidCnt] = pid;
    
        // パラメータの現在値の配列を差し替え
        currParam = tempParam;

        // 記録されているキーフレームのパラメータを更新
        for (int i=0; i < frameCnt; i++) {
            // Each key frame row is widened. Existing Keys keep their slots and links, and new
            // slots get empty Keys with NIL param, prev and next, so the new PID has no value
            // anywhere. Only rows below frameCnt are widened, and getFrameIndex builds later rows
            // at the new size.
            Key[] tempKeys = new Key[paramSize];
            for (int j=0; j < oldParamSize; j++)
                tempKeys[j] = keys[i][j];
            for (int j=oldParamSize; j < paramSize; ++j)
                tempKeys[j] = new Key();
            keys[i] = tempKeys;
        }
        // The new PID takes the first unused slot, pidCnt.
        return pidCnt++;
    }

    /** 指定されたフレームの位置からキーフレームの配列の中の位置を返す.
     *  キーフレームがなければ追加する.
     *  @param fno 探すフレーム
     *  @return キーフレームの配列の中の位置
     */
    private int getFrameIndex(float fno) {
        // The scan ends at the first key frame later than fno. That is the insertion point that
        // keeps frameNo sorted, and an equal time returns the existing index, so times are never
        // duplicated.
        int ipos = keyIndexFrom(fno);

        // 重複の確認
        for(; ipos<frameCnt && fno >= frameNo[ipos]; ++ipos)
            if(fno == frameNo[ipos]) return ipos;

        // With room, the five per-frame arrays shift up by one, starting from the end so nothing
        // is overwritten before it is copied.
        if (frameCnt < frameSize) {
            int j;
            for (j=frameCnt; j>ipos; --j) {
                frameNo[j] = frameNo[j-1];
                keys[j] = keys[j-1];
                frameiw[j] = frameiw[j-1];
                pow[j] = pow[j-1];
                tween[j] = tween[j-1];
            }
            frameNo[ipos] = fno;
            keys[ipos] = new Key[paramSize];
            for (int k=0; k < paramSize; k++)
                keys[ipos][k] = new Key();
        }
        else {
            // 配列の大きさを増やす
            frameSize += (frameSize>>1);
            // Without room, every per-frame array grows by half with a minimum of 4 (5 becomes 7).
            // Entries are copied around the new frame at ipos.
            if (frameSize < 4) frameSize = 4;

            // 新しい配列を作る
            float[] tempNo = new float[frameSize];
            float[] tempiw = new float[frameSize];
            float[] temppow = new float[frameSize];
            boolean[] temptween = new boolean[frameSize];
            int[] tempaction = new int[frameSize];
            Key[][] tempKeys = new Key[frameSize][];

            // 設定位置までコピーする
            for (int j=0; j < ipos; ++j) {
                tempNo[j] = frameNo[j];
                tempKeys[j] = keys[j];
                tempiw[j] = frameiw[j];
                temppow[j] = pow[j];
                temptween[j] = tween[j];
            }

            // 新しく追加するキーフレームを設定する
            tempNo[ipos] = fno;
            tempKeys[ipos] = new Key[paramSize];
            for (int k=0; k<paramSize; ++k)
                tempKeys[ipos][k] = new Key();

            // 残りのフレームを1つ後ろにずらしてコピーする
            for (int j=ipos; j < frameCnt; ++j) {
                tempNo[j+1] = frameNo[j];
                tempKeys[j+1] = keys[j];
                tempiw[j+1] = frameiw[j];
                temppow[j+1] = pow[j];
                temptween[j+1] = tween[j];
            }

            frameNo = tempNo;
            keys = tempKeys;
            frameiw = tempiw;
            tween = temptween;
            pow = temppow;
        }

        ++frameCnt;

        // 等速運動のための t→[0..1] 値の換算.
        if (ipos>0) {
            // frameiw is recomputed for the frame before and for the new frame, and a new last
            // frame gets 0. With key frames 0 and 10, inserting 4 gives ipos 1, frameiw[0] 0.25
            // and frameiw[1] 1/6.
            frameiw[ipos-1] = 1/(frameNo[ipos] - frameNo[ipos-1]);
        }
        frameiw[ipos] = (ipos < frameCnt-1)
            ? 1/(frameNo[ipos+1] - frameNo[ipos]) : 0;

        for (int i=0; i < pidCnt; ++i) {
            // The new Keys have no param, so each takes as prev the previous frame's param, or
            // that frame's inherited prev. The previous frame's segment now ends at an empty Key,
            // so its next and Transitor are cleared and it holds its value up to the new frame.
            if (ipos > 0) {
                // 直前のキーフレームの値を prev にする.
                keys[ipos][i].prev =
                    (keys[ipos-1][i].param != NIL ?
                        keys[ipos-1][i].param : keys[ipos-1][i].prev);
                // 直前のキーフレームの next と補間を解除する.
                keys[ipos-1][i].next = NIL;
                keys[ipos-1][i].trns = null;
            }

            // The new frame interpolates from its inherited value toward the next frame's param.
            // With no inherited value it gets no Transitor.
            if (ipos < frameCnt-1) {
                // 次のキーフレームの値を next にし,
                // prev があれば補間を設定する.
                keys[ipos][i].next = keys[ipos+1][i].param;
                if (keys[ipos][i].prev != NIL) {
                    keys[ipos][i].trns = Transitor.
                        chooseTransitor(keys[ipos][i].prev, 
                                        keys[ipos][i].next);
                }
                else {
                    keys[ipos][i].trns = null;
                }
            }
            else {
                // 最後のキーフレームなので next と補間はない.
                keys[ipos][i].next = NIL;
                keys[ipos][i].trns = null;
            }
        }

        // New key frames start with power 1, a linear weight, and interpolation on. frameidx is
        // rebuilt last because it reads the shifted frameNo.
        pow[ipos] = 1;
        tween[ipos] = true;

        updateFrameidx();

        return ipos;
    }

    /** キーフレームのパラメータの取得
     * @return このモーションのキーフレームの各パラメータ
     */
    public Key[][] getKeys() {
        // Returns the internal array, with rows by key frame and columns by PID slot. Rows past
        // getFrameCount and slots past the registered PIDs are unused. Writes through it skip the
        // relinking that setParam does.
        return keys;
    }

    /** PID Table の取得.
     * 各キーフレームのパラメータの数は PID Table と対応する.
     * @return PIDの配列
     */
    public int[] getPids() {
        // This is the internal array. Its length is the capacity, and only the first entries, as
        // many as getParamTable returns, are registered PIDs.
        return pidTab;
    }
    
    /**
     * 現在のキーフレームに設定されたパラメータのInttableを返す
     * @return 現在のキーフレームのInttable
     */
    public Inttable getParams() {
        // Only PIDs with their own value at this key frame are returned; inherited values are left
        // out.
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return null;
        }

        Inttable it = new Inttable();
        for (int i=0; i<pidCnt; ++i) {
            if (keys[framePos][i].param != NIL)
                it.put(pidTab[i], keys[framePos][i].param);
        }

        return it;
    }

    /**
     * 現在のキーフレームからパラメータを削除する
     * @param pid 削除する PID
     */
    public void removeParam(int pid) {
        // getPos registers an unknown pid, so removing it adds a PID with no values. After the
        // value is set to NIL, updateKeys relinks every frame, so later frames again inherit the
        // earlier value.
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return;
        }

        int pidPos = getPos(pid);
        keys[framePos][pidPos].param = NIL;
        updateKeys();
    }

    /**
     * Inttable のパラメータを現在のキーフレームに設定する
     * @param table 設定するパラメータ
     * @see raldelin.kwt.Motion#getParams
     */
    public void setParams(Inttable table) {
        // The local array shadows the keys field. Each PID goes through setParam on the selected
        // key frame, so setFrame must be called first.
        int[] keys = new int[table.size()];
        table.keys(keys);

        for (int l=0; l<keys.length; l++) {
            setParam(keys[l], table.get(keys[l]));
        }
    }

    /**
     * 現在のキーフレームに PID に対応したパラメータ値を設定する
     * 
     * @param pid 設定する PID
     * @param value 設定する値
     */
    public void setParam(int pid, Object value) {
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return;
        }

        // A new pid is registered here, which may widen every key row.
        int pidPos = getPos(pid);

        // 現在のフレームに値を設定
        keys[framePos][pidPos].param = value;

        // 手前のフレームとの補間を設定する
        if (framePos > 0) {
            // The previous segment now ends at value. Its Transitor starts from this frame's prev,
            // the value the previous frame holds or inherits.
            keys[framePos-1][pidPos].next = keys[framePos][pidPos].param;
            Object obj = keys[framePos][pidPos].prev;
            if (obj != NIL) {
                keys[framePos-1][pidPos].trns = Transitor.
                    chooseTransitor(obj, value);
            }
            else {
                keys[framePos-1][pidPos].trns = null;
            }
        }

        // nextフレームとの補間を設定する
        if (framePos < frameCnt-1) {
            // The next segment runs from value toward the next frame's own param. If that frame
            // has none, there is no Transitor and apply holds value.
            keys[framePos][pidPos].next = keys[framePos+1][pidPos].param;
            if (keys[framePos][pidPos].next != NIL) {
                keys[framePos][pidPos].trns = Transitor.
                    chooseTransitor(value, keys[framePos][pidPos].next);
            }
            else {
                keys[framePos][pidPos].trns = null;
            }
        }
        else {
            // 最後のフレームなので次との補間はない.
            keys[framePos][pidPos].next = NIL;
            keys[framePos][pidPos].trns = null;
        }

        // 後のフレームに対して prev を設定する
        for (int i=framePos+1; 
                (i < frameCnt && 
                 keys[i][pidPos].param == NIL); 
                ++i)
        {
            // value is carried as prev into the following frames that have no value of their own,
            // stopping at the first frame that has one.
            keys[i][pidPos].prev = keys[framePos][pidPos].param;
        }
    }

    /**
     * 現在参照しているフレームに PID に対応した
     * Param が実装されているかを返す
     * @param pid 確認する PID
     * @return Paramが実装されているか
     */
    public boolean existParam(int pid) {
        // An unknown PID returns false before the framePos check and, unlike in removeParam, is
        // not registered.
        int pos = -1;
        for (int i=0; i < pidCnt; i++) {
            if (pid == pidTab[i]) {
                pos = i;
                break;
            }
        }
        if (pos == -1) return false;
    
        if (framePos == -1) {
            System.out.println("KeyFrame position invalid");
            Thread.dumpStack();
            return false;
        }

        if (keys[framePos][pos].param != NIL) return true;

        return false;
    }

    /** PID に対応したパラメータの現在値を返す. */
    public Object getParam(int pid) {
        // Returns the value apply last set, not a key frame value. It is null for an unknown PID
        // or one never applied.
        for (int i=0; i<pidCnt; ++i) {
            if (pid == pidTab[i]) return currParam[i];
        }

        return null;
    }

    /** 指定キーフレームと重みでモーションを適用. */
    public void apply(Updatable target, int fno, float w) {

        // 補間する.
        // 重みにこのフレームのパワーを適用.
        if (w != 0 && tween[fno]) {
            // The power reshapes the weight: w 0.5 with power 2 becomes 0.25, so the change starts
            // slowly, while power 1 keeps it linear.
            if (pow[fno] != 1) w = (float) Math.pow(w, pow[fno]);
            for (int i=0; i<pidCnt; ++i) {
                // Without a Transitor, the value is this frame's own param or else its inherited
                // prev. A PID with neither is skipped and the target keeps its value.
                if(keys[fno][i].trns == null) {
                    // 補間関数がない場合は param または prev の
                    // 値をそのまま適用する.
                    if(keys[fno][i].param != NIL ||
                       keys[fno][i].prev != NIL) {
                      currParam[i] = (keys[fno][i].param != NIL) ?
                        keys[fno][i].param : keys[fno][i].prev; 
                        target.setParam(pidTab[i], currParam[i]);
                    }
                }
                else {
                    // Key.apply interpolates from param, or from prev, toward next by w.
                    currParam[i] = keys[fno][i].apply(w);
                    target.setParam(pidTab[i], currParam[i]);
                }
            }
        }
        else {
            // w==0 または補間しないとき紙芝居的に値をセットする.
            for (int i=0; i<pidCnt; ++i) {
                // When w is 0, as at a segment start or on the last key frame, or when tween is
                // off, each PID gets its held value.
                if (keys[fno][i].param != NIL ||
                    keys[fno][i].prev != NIL) {
                  currParam[i] = (keys[fno][i].param != NIL) ?
                    keys[fno][i].param : keys[fno][i].prev; 
                    target.setParam(pidTab[i], currParam[i]);
                }
            }
        }
    }

    /**
     * キーフレームを削除するメソッド
     * @param fno 削除するフレーム
     */
    public void removeKeyFrame(float fno) {

        // 1：消す位置の発見
        // この位置にデータが格納されている
        int ipos = keyIndexFrom(fno);

        // 位置が見つからないなら何もしない.
        if (frameCnt == 0 || frameNo[ipos] != fno) {
            // The time must match exactly. With no key frames, frameCnt == 0 short-circuits before
            // frameNo is read.
            System.out.println("Motion: remove frame: " + fno + " not found");
            return;
        }

        // 2: 参照する位置から要素を詰める 
        --frameCnt;
        // Later entries shift down by one. The slot at the old last index keeps a copy, but
        // frameCnt now excludes it.
        for (int i=ipos; i < frameCnt; ++i) {
            frameNo[i] = frameNo[i+1];
            keys[i] = keys[i+1];
            frameiw[i] = frameiw[i+1];
            pow[i] = pow[i+1];
            tween[i] = tween[i+1];
        }

        // 3. 詰められた場所のprev, 1つ手前のnextと
        // 時間変数/Transitorを更新する
        if (ipos > 0) {
            int k = ipos-1; // 操作するのは手前のframe.
            if (ipos < frameCnt) {// 後ろは有効なキーフレーム
                // The frame moved into ipos now follows k. With key frames 0, 4 and 10, removing 4
                // gives frameiw[0] 0.1, and each PID's prev becomes k's own or inherited value
                // while k's segment now ends at the moved frame's param.
                frameiw[ipos-1] = 1/(frameNo[ipos] - frameNo[ipos-1]);
                for (int j=0; j < pidCnt; ++j) {
                    // 詰められた位置のprevを
                    // 1つ手前のキーフレームの値とする.
                    keys[ipos][j].prev = keys[k][j].param;
                    if (keys[ipos][j].prev == NIL) {
                        keys[ipos][j].prev = keys[k][j].prev;
                    }
                    keys[k][j].next = keys[ipos][j].param;
                    if (keys[k][j].next != NIL) {
                        keys[k][j].trns = Transitor.chooseTransitor(
                            keys[ipos][j].prev, keys[k][j].next);
                    }
                    else {
                        keys[k][j].trns = null;
                    }
                }
            }
            else {
                // The removed frame was the last, so k becomes last, with weight 0 and no next
                // segment.
                frameiw[ipos-1] = 0;
                for (int j=0; j<pidCnt; ++j) {
                    keys[k][j].next = NIL;
                    keys[k][j].trns = null;
                }
            }
        }

        // The index table is rebuilt and the selection cleared because indices have shifted, and
        // an old framePos could name another frame.
        updateFrameidx();

        // 4.念のため.
        framePos = -1;
    }

    /**
     * 指定したモーションの各キーフレームから
     * Pidが0のパラメータを削除する
     * @param m 対象のモーション
     */
    static public void removePlaceParam(Motion m) {
        // A null motion is ignored. Each key frame in turn is selected and PID 0 is cleared,
        // registering PID 0 if unknown, and each clear reruns updateKeys over all frames. The
        // motion is left with its last key frame selected.
        if(m == null) return;
        float[] frames = m.getKeyFrameTimeTable();
        for(int i=0; i<frames.length; ++i) {
            m.setFrame(frames[i]);
            m.removeParam(0);
        }
    }

    /** モーションのキーフレーム時点のパラメータと補間関数を
     *  保持するキーフレームのデータ構造.
     */
    public class Key implements java.io.Externalizable, Cloneable
    {
        /** このキーフレームのパラメータ値. */
        Object param = NIL;

        /** param の次のキーフレームが実装されている場合の関数値. */
        Object next = NIL;
         
        /** param の前のキーフレームが実装されている場合の関数値. */
        Object prev = NIL;

        /** param, next/prev の補間関数値. */
        Transitor trns;

        /** このパラメータの値を計算して返す. */
        public Object apply(float w) {
            // With no Transitor, the own value or the inherited one is returned after a message.
            if (trns == null) {
                System.out.println("- null transit");
                return param != NIL ? param : prev;
            }

            // キャストエラー時は補間せずに値を返す.
            try {
                // A ClassCastException from values the Transitor cannot handle makes this return
                // the start value, so the parameter holds instead of interpolating.
                return trns.transit(
                    ((param != NIL) ? param : prev), next, w);
            } catch (java.lang.ClassCastException e) {
                System.out.println("transitor:"+trns+
                                   " p1:"+((param != NIL) ? param : prev)+" p2:"+next);
                return (param != NIL) ? param : prev;
            }
        }

        /** このパラメータ値の String 表現. */
        @Override
        public String toString() {
            // String concatenation gives "null" for a null param.
            return param + "";
        }

        /** RaldelinExternalizer によるモーションパラメータの書き出し. */
        public void writeExternal(java.io.ObjectOutput out)
            throws java.io.IOException {
            // Only param is written. prev, next and trns are rebuilt by Motion.readExternal
            // through updateKeys.
            RaldelinExternalizer.getExternalizer().writeObject(param, out);
        }

        /** RaldelinExternalizer によるモーションパラメータの読み込み. */
        public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException, ClassNotFoundException{
            param = RaldelinExternalizer.getExternalizer().readObject(in);
        }

        /**
         * @return Keyの複製
         */
        @Override
        public Object clone() {
            // Only param is copied; links and Transitor are not. new Key() here belongs to the
            // same enclosing Motion as this Key.
            Key k = new Key();
            k.param = param;
            return k;
        }
    }   // class Key

    /** モーションの書き出し. */
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException {

        // Written in order: PID count, PIDs, frame count, times, powers, tween bytes, then each
        // frame's params in PID order. Counts and PIDs go out as shorts, so values outside
        // -32768..32767 do not read back the same.
        out.writeShort(pidCnt);
        // PID Table
        for (int i=0; i<pidCnt; i++) {
            out.writeShort(pidTab[i]);
        }
        // FrameNo.
        out.writeShort(frameCnt);
        for (int i=0; i<frameCnt; i++) {
            out.writeFloat(frameNo[i]);
        }
        // Power
        for (int i=0; i<frameCnt; i++) {
            out.writeFloat(pow[i]);
        }
        // Tween
        for (int i=0; i<frameCnt; i++) {
            // Each tween flag is written as one byte, 1 or 0.
            if (tween[i]) out.writeByte(1);
            else out.writeByte(0);
        }
        // Key value
        for (int i=0; i<frameCnt; i++) {
            for (int j=0; j<pidCnt; j++) {
                // Params are written frame by frame, pidCnt per frame, matching the read loop in
                // readExternal.
                keys[i][j].writeExternal(out);
            }
        }
    }

    /** モーションの読み込み. */
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException{

        // まず pidCnt, pidTab を設定して paramSize を設定する.
        paramSize = pidCnt = in.readShort();
        // paramSize equals the PID count exactly, so the next new PID widens every row. With zero
        // PIDs, the growth in getPos gives 4.
        pidTab = new int[paramSize];
        currParam = new Object[paramSize];
        // PID Table
        for (int i=0; i<pidCnt; i++) {
            pidTab[i] = in.readShort();
        }
        // FrameNo. 0..frameCnt はソート済み
        // 次に frameCnt, frameNo を設定して frameSize を設定する.
        frameSize = frameCnt = in.readShort();
        // Capacity is at least 4 even for zero or few frames, so getFrameIndex has room to insert.
        if (frameSize < 4) frameSize = 4;
        frameNo = new float[frameSize];
        frameiw = new float[frameSize];
        pow = new float[frameSize];
        tween = new boolean[frameSize];
        for (int i=0; i<frameCnt; i++) {
            frameNo[i] = in.readFloat();
        }
        // Power
        for (int i=0; i<frameCnt; i++) {
            pow[i] = in.readFloat();
        }
        // Tween
        for (int i=0; i<frameCnt; i++) {
            int v = in.readByte();
            tween[i] = (v==0) ? false : true;
        }

        // frameidxMax 参照表を更新
        if (frameCnt == 0) frameidxMax = 10;
        else frameidxMax = (int) frameNo[frameCnt-1] + 1;
        // updateFrameidx() を考えると先に作っておかねば
        frameidx = new int[frameidxMax];
        // The table holds the last key frame's integer part plus one entries, so updateFrameidx
        // fills it without growing. A last key frame at 12 gives 13 entries.
        for (int i=0; i<frameidxMax; i++) frameidx[i] = 0;

        // キーフレーム構造を設定.
        keys = new Key[frameSize][];
        // Rows past frameCnt stay null. New Keys start with NIL prev and next until updateKeys
        // links them.
        for (int i=0; i<frameCnt; i++) {
            keys[i] = new Key[paramSize];
            for (int j=0; j<pidCnt; j++) {
                keys[i][j] = new Key();
                keys[i][j].readExternal(in); // param
                // keys[i][j] は next/prevを持たないので, 
                // FrameNo. が確定すれば補完関数を設定できる.
            }
        }
        // 現在管理している位置参照表を更新
        updateFrameidx();
        // データが読み込めたところで補完処理をする
        for (int i=0; i<frameCnt-1; i++) {
            // 等速運動のための t→[0..1] 値の換算.
            frameiw[i] = 1/(frameNo[i+1] - frameNo[i]);
        }
        // The last key frame has no next segment, so its weight is always 0.
        if (frameCnt != 0) {
            frameiw[frameCnt-1] = 0; //最後のフレーム
        }

        // prev, param の値でTransitorを決定する.
        updateKeys();
    } // readExternal()

    /**
     * keys[][] の prev/next/trns を更新する. 
     */
    private void updateKeys() {
        // Forward pass: each frame's next is the following frame's param, and its start is its own
        // param or inherited prev. A Transitor exists only when both are set, and the start is
        // carried on as the following frame's prev. With A at frame 0, nothing at 1 and B at 2,
        // frame 0 holds A, frame 1 inherits A and interpolates A to B, and frame 2 gets prev A.
        if (frameCnt == 0) return;
        int ido = frameCnt-1;
        for (int i=0; i < (ido); ++i) {
            int iNext = i+1;
            for (int j=0; j<pidCnt; ++j) {
                // keys[i][j] の next を更新する.
                keys[i][j].next = keys[iNext][j].param;
                Object obj = keys[i][j].param;
                if (obj == NIL) {
                    obj = keys[i][j].prev;
                }
                keys[i][j].trns = ((obj==NIL)||(keys[i][j].next==NIL)) ? null :
                    Transitor.chooseTransitor(obj, keys[i][j].next);
                // keys[iNext][j] の prev を更新する.
                keys[iNext][j].prev = obj;
            }
        }
        // The first frame inherits nothing, and the last has no next segment.
        for (int j=0; j<pidCnt; ++j) {
            keys[0][j].prev = NIL;
            keys[ido][j].next = NIL;
            keys[ido][j].trns = null;
        }
    } // updateKeys()

    /** このモーションの複製を返す. */
    @Override
    public Object clone() {
        // The copy is produced by RaldelinUtil.byteClone from this motion.
        Motion m = (Motion)RaldelinUtil.byteClone(this);
        return m;
    }

    /** toString. */
    @Override
    public String toString() {
        // Shows the class name with the current frame and position.
        return getClass().getName() + "[" + paramString() + "]";
    }

    /** 現在のフレームと位置の String 表現. */
    private String paramString() {
        return "currFrame=" + currFrame +
        ",framePos=" + framePos;
    }
    
    /** パラメータ内容を標準エラー出力に出す. */
    public void dump() {
        // Sends the dump to standard error.
        dump(System.err);
    }

    /** パラメータ内容を指定された Stream に出す. */
    public void dump(java.io.PrintStream stream) {
        stream.println(paramString());
        // Walks the whole capacity, including unused frame slots. Every PID slot of each non-null
        // row is printed, registered or not.
        for (int i=0; i<frameSize; i++) {
            stream.println("  frameNo[" + i + "]=" + frameNo[i]);
            if (keys[i] != null) {
                for (int j=0; j<paramSize; j++) {
                    stream.println("    pidTab[" + j + "]=" + pidTab[j] + ", " +
                                               keys[i][j]);
                }
            }
        }
    }
}
