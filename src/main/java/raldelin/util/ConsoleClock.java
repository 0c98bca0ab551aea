package raldelin.util;

import raldelin.app.Console;

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
/**
 * コンソールのミリ秒クロック
 *
 * コンソールネイティブクロックを使用する
 *
 */
///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
class ConsoleClock extends Clock {
  private Console c;
  private long offs;

  ConsoleClock() {
    c = Console.getConsole();
    // Times count from construction, so getTime starts near 0.
    offs = c.getTimeMillis();
  }

  public final int getTime() {
    // The int cast wraps negative after 2^31 ms, about 24.8 days.
    return (int)(c.getTimeMillis() - offs);
  }
}
