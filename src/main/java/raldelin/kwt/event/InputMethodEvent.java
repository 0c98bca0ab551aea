/*
 * Event from an input method giving the composed text, per-character highlight codes, how many
 * characters are committed and the caret position.
 */
package raldelin.kwt.event;

public class InputMethodEvent extends Event{
  public static final int TEXT_CHANGED=1100;
  public static final int RAW_TEXT=1;
  public static final int CONVERTED_TEXT=2;

  public static final int UNSELECTED_RAW_TEXT_HIGHLIGHT=17;
  public static final int SELECTED_RAW_TEXT_HIGHLIGHT=33;
  public static final int UNSELECTED_CONVERTED_TEXT_HIGHLIGHT=18;
  public static final int SELECTED_CONVERTED_TEXT_HIGHLIGHT=34;

  private transient String text;
  /**
   * Stores the caller's array as given, without a copy, so later changes by the caller show
   * through getHighlights.
   */
  private transient int[] highlights;
  private transient int commited;
  private transient int caretPosition;
  public InputMethodEvent(int id,String t,int[] h,int c,int caret){
    super(id);
    text=t;
    highlights=h;
    commited=c;
    caretPosition=caret;
  }
  public int getCommitedLength(){
    return commited;
  }
  public int getCaretPosition(){
    return caretPosition;
  }
  public String getText(){
    return text;
  }
  public int[] getHighlights(){
    return highlights;
  }
  /**
   * Has no bounds check: an index outside the array throws ArrayIndexOutOfBoundsException, and a
   * null array throws NullPointerException.
   */
  public int getHighlightAt(int i){
    return highlights[i];
  }
}
