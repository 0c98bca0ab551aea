package raldelin.util;

/**
 * 引数がおかしいよ！
 */
public class ArgumentException extends RuntimeException {
  /**
   * Unchecked, so methods that throw it need no throws clause.
   */
  public ArgumentException() {
  }

  public ArgumentException(String s) {
    super(s);
  }
}
