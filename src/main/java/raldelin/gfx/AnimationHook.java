/*
 * Single-method callback that receives an AnimationHookMethod and returns a boolean.
 */
package raldelin.gfx;

import raldelin.data.AnimationHookMethod;

public interface AnimationHook{boolean animationHookedOn(AnimationHookMethod m);}
