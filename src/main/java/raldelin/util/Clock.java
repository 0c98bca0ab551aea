package raldelin.util;

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
/**
 * クロック
 *
 * システム共通のクロック取得
 */
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
public abstract class Clock {
  private static Clock sysclock;
  static {
    // The clock is chosen once, when Clock loads. Names that match neither prefix get JavaClock.
    String os = System.getProperty("os.name");
    
    if (os.startsWith("Windo") || 
        os.startsWith("MacOSX")) {
      sysclock = new ConsoleClock();
    } else {
      sysclock = new JavaClock();
    }
  }
  
  abstract public int getTime();

  /**
   * システム共通のクロックを返す
   */
  public static Clock getClock() {
	  return sysclock;
  }
  
  /**
   * シンプルヘルパ
   */
  public static int time() {
    return sysclock.getTime();
  }
}
