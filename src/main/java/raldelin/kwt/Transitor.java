/*
 * Abstract interpolator that maps a from value, a to value and a rate to an in-between value.
 * chooseTransitor picks an implementation from the source value's runtime type, and it hands out
 * one static instance per kind to every caller.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.kwt.transit.ColorTransitor;
import raldelin.kwt.transit.FillTransitor;
import raldelin.kwt.transit.FloatArrayTransitor;
import raldelin.kwt.transit.IntArrayTransitor;
import raldelin.kwt.transit.PlaceTransitor;
import raldelin.kwt.transit.Rect2DTransitor;
import raldelin.kwt.transit.StepTransitor;
import raldelin.kwt.transit.StrokeSetTransitor;
import raldelin.kwt.transit.StrokeTransitor;

/*
 * トランジション用の「当て割」をするクラス
 */

abstract public class Transitor{

/**
 * Each kind is created once and shared by all callers of chooseTransitor.
 */
private static final PlaceTransitor       placet    =new PlaceTransitor();
private static final ColorTransitor       colort    =new ColorTransitor();
private static final Rect2DTransitor      rectt     =new Rect2DTransitor();
private static final FloatArrayTransitor  floatat   =new FloatArrayTransitor();
private static final IntArrayTransitor    intat     =new IntArrayTransitor();
private static final FillTransitor        fillt     =new FillTransitor();
private static final StepTransitor        stept     =new StepTransitor();
private static final StrokeTransitor      stroket   =new StrokeTransitor();
private static final StrokeSetTransitor   strokesett=new StrokeSetTransitor();

public abstract Object transit(Object from, Object to, float rate);

/**
 * Dispatch looks only at src. tgt matters only when it is null or Motion.NIL, which, like a null
 * src or an unmatched type, falls through to the step transitor.
 */
static public Transitor chooseTransitor(Object src, Object tgt){
  if(src==null || tgt==null || tgt==Motion.NIL){
    return stept;
  }
  if(src instanceof Place){
    return placet;
  }
  if(src instanceof KWTColor){
    return colort;
  }
  if(src instanceof Rect2D){
    return rectt;
  }
  if(src instanceof float[]){
    return floatat;
  }
  if(src instanceof int[]){
    return intat;
  }
  if(src instanceof Fill){
    return fillt;
  }
  if(src instanceof Stroke){
    return stroket;
  }
  if(src instanceof StrokeSet){
    return strokesett;
  }
  return stept;
}

}
