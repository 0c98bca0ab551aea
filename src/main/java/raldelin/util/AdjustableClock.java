package raldelin.util;

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
/**
 * アダプタブルクロック
 *
 * 親となるクロックに対して任意のオフセットとスケールを加えたクロックを作る
 *
 */
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
public class AdjustableClock extends Clock {
  Clock parent;
  private volatile double magnification = 1.0;
  private volatile int offset;
  private volatile long offsetParent;

  public AdjustableClock() {
  }

  public AdjustableClock(Clock baseClock) {// マスタークロック
    this.parent = baseClock;
  }

  public void set(AdjustableClock c) {
    this.parent = c.parent;
    this.magnification = c.magnification;
    this.offset = c.offset;
    this.offsetParent = c.offsetParent;
  }

  /**
   * このクラスをスケールする対象の親クロックを返す。
   */
  public Clock getBaseClock() {
    return parent;
  }

  /**
   * Parent time elapsed since the anchor, scaled, truncated to int, plus offset.
   */
  public int getTime() {
    double dt = (parent.getTime() - offsetParent) * magnification;
    return ((int)dt) + offset;
  }

  public double getTimeScale() {
    return magnification;
  }

  public void setTimeScale(double mag) {
    // The current time is captured with the old scale before the scale changes, so the time does
    // not jump. With parent 1000 and scale 1 the time is 1000; after setTimeScale(2), parent 1100
    // gives 1000 + 200 = 1200.
    offset = getTime();
    offsetParent = (long)parent.getTime();
    magnification = mag;
  }

  /**
   * True when offs is at least 60 parent ticks ahead of the elapsed parent time. Magnification is
   * not applied here.
   */
  public boolean checkDelay(int offs) {
    int ofs = offs - offset;
    int pofs = (int)(parent.getTime() - offsetParent);
    int delay = ofs - pofs;

    boolean check = delay >= 60;

    return check;
  }

  public void setTimeOffset(int offs) {
    offset = offs;
    offsetParent = (long)parent.getTime();
  }

  public void stepOffset(int t) {
    offset += t;
  }
}
