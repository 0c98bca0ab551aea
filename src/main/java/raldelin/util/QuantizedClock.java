package raldelin.util;

/** 量子化時計 */
public class QuantizedClock extends Clock {

	Clock parent;
	int offset;
	int qtime;
	
	/** コンストラクタ
	 * @param parentclock = 親時計
	 */
	public QuantizedClock(Clock parentclock) {
		this.parent = parentclock;
	}

	/** 親時計を取得する */
	public Clock getParentClock() {
		return parent;
	}
	
	/** 量子化時刻を設定する
	 * @param quantum = 量子化時間[ms] 0 の場合量子化をおこなわない
	 */
	public void setQuantize(int quantum) {
		qtime = quantum;
		offset = parent.getTime();
	}
	
	/** 量子化時刻を取得する
	 * @return 量子化時刻[ms]
	 */
	public int getTime() {
		// Snaps down to the last whole quantum since setQuantize. With offset 1000, qtime 100 and
		// parent 1250, this gives 1200.
		return qtime == 0 ? parent.getTime() :
			(parent.getTime() - offset) / qtime * qtime + offset;
	}

}
