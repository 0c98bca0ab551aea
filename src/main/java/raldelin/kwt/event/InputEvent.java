/*
 * Abstract base for events that carry modifier-key and mouse-button flags as one bit mask, where
 * each isXDown method tests a single bit.
 */
package raldelin.kwt.event;

public abstract class InputEvent extends Event{
		public static final int SHIFT_MASK=0x01;
		public static final int CTRL_MASK=0x02;
		public static final int META_MASK=0x04;
		public static final int ALT_MASK=0x08;


		public static final int ALT_GRAPH_MASK=0x20;
		public static final int BUTTON1_MASK=0x40;
		public static final int BUTTON2_MASK=0x80;
		public static final int BUTTON3_MASK=0x100;
    public static final int BUTTON4_MASK=0x200;
		/**
		 * The button bits are stored here, but only getModifiers exposes them.
		 */
		int modifiers;
    protected InputEvent(int id, int modif){
      super(id);
      modifiers=modif;
    }
    public boolean isShiftDown(){
      // For example, modifiers 0x03 has both SHIFT_MASK and CTRL_MASK set, so isShiftDown and
      // isControlDown both return true.
      if((modifiers&SHIFT_MASK)!=0)return true;
      return false;
    }
    public boolean isControlDown(){
      if((modifiers&CTRL_MASK)!=0)return true;
      return false;
    }
    public boolean isMetaDown(){
      if((modifiers&META_MASK)!=0)return true;
      return false;
    }
    public boolean isAltDown(){
      if((modifiers&ALT_MASK)!=0)return true;
      return false;
    }
    public boolean isAltGraphDown(){
      if((modifiers&ALT_GRAPH_MASK)!=0)return true;
      return false;
    }
    public int getModifiers(){
      return modifiers;
    }
}
