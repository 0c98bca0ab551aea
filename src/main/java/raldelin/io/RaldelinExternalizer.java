/*
 * Defines integer tags for raldelin data, geometry, animation and kwt classes, registers them with
 * the Externalizer base class, and exposes one shared instance. All registration happens in the
 * constructor, so the mapping is complete as soon as the static instance exists. Each class is
 * registered with a null third argument except NilObject. NilObject's IOUnit writes no payload and
 * always reads back Motion.NIL.
 */
package raldelin.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.BladeData;
import raldelin.data.CurveData;
import raldelin.data.KGLGenerationData;
import raldelin.data.ModelData;
import raldelin.data.MorphData;
import raldelin.data.MotionData;
import raldelin.data.ParticleData;
import raldelin.data.ScriptModelData;
import raldelin.data.SkinData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.kwt.Circle;
import raldelin.kwt.ContainerData;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.DrawingPath;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.KWTURL;
import raldelin.kwt.Motion;
import raldelin.kwt.NilObject;
import raldelin.kwt.ParamList;
import raldelin.kwt.Place;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.StrokeSet;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.VectorFigure;
import raldelin.kwt.net.CacheData;

/**
 * raldelin のクラスのための Externalizer.
 * オブジェクトの種類ごとにtagを登録します.
 */
public class RaldelinExternalizer extends Externalizer
{
  /**
   * These values are the tags that register pairs with each class; every number in this list is
   * distinct, so no two classes registered below share a tag.
   */
  static public final int VALUE_NIL                = 20; // Nil
  
  static public final int VALUE_PLACE              = 24; // raldelin.kwt.Place
  static public final int VALUE_VECTOR2D           = 25; // raldelin.geom.Vector2D
  static public final int VALUE_RECT2D             = 26; // raldelin.geom.Rect2D
  static public final int VALUE_COLOR              = 27; // raldelin.kwt.KWTColor
  static public final int VALUE_FILL               = 28; // raldelin.kwt.Fill
  static public final int VALUE_STROKE             = 29; // raldelin.kwt.Stroke
  static public final int VALUE_STROKESET          = 30; // raldelin.kwt.StrokeSet
  static public final int VALUE_DRAWINGFIGURE      = 31; // raldelin.kwt.DrawingFigure
  static public final int VALUE_TEXTFIGURE         = 32; // raldelin.kwt.TextFigure
  static public final int VALUE_IMAGEFIGURE        = 33; // raldelin.kwt.ImageFigure
  static public final int VALUE_FONT               = 34;
  static public final int VALUE_IMAGE              = 35;
  static public final int VALUE_SYMBOL             = 36;
  static public final int VALUE_SOUND              = 37;
  static public final int VALUE_COMPONENT          = 38;
  static public final int VALUE_RECTANGLE          = 39; // kwt.Rectangle
  static public final int VALUE_CIRCLE             = 40; // kwt.Circle
  static public final int VALUE_DRAINGPATH         = 41; // kwt.DrawingPath
  static public final int VALUE_TEXTSTYLE          = 42; // kwt.TextStyle
  static public final int VALUE_PARAMLIST          = 43; // kwt.ParamList
  static public final int VALUE_KWTMATRIX          = 44; // kwt.KWTMatrix
  static public final int VALUE_VECTOR3D           = 45; // raldelin.geom.Vector3D
  static public final int VALUE_KWTURL             = 46; // kwt.KWTURL
  static public final int VALUE_CACHEDATA          = 47; // kwt.net.CacheData
  static public final int VALUE_CACHEITAB          = 48;
  static public final int VALUE_RECT3D             = 49; // raldelin.geom.Rect3D
  static public final int VALUE_MATRIX             = 50; // raldelin.geom.Matrix
  
  static public final int VALUE_CONTAINERDATA      = 55; // kwt.ContainerData
  static public final int VALUE_KWTSTRUCTHOLDER    = 56; // kwt.KWTStructHolder
  static public final int VALUE_VECTORFIGURE       = 57; // kwt.VectorFigure
  
  static public final int VALUE_STAGEDATA          = 60;
  
  static public final int VALUE_MODELDATA          = 61; // raldelin.data.ModelData
  static public final int VALUE_PARTICLEDATA       = 62; // raldelin.data.ParticleData
  static public final int VALUE_MOTIONDATA         = 63; // raldelin.data.MotionData
  static public final int VALUE_SKINDATA           = 64; // raldelin.data.SkinData
  static public final int VALUE_MORPHDATA          = 65; // raldelin.data.MorphData
  static public final int VALUE_CURVEDATA          = 66; // raldelin.data.CurveData
  static public final int VALUE_BLADEDATA          = 67; // raldelin.data.BladeData
  static public final int VALUE_KGLGENERATIONDATA  = 68; // raldelin.data.KGLGenerationData
  static public final int VALUE_ANIMATION          = 69; // raldelin.gfx.Animation
  static public final int VALUE_MAPPARTSSET        = 70;
  static public final int VALUE_SCRIPTMODELDATA    = 71; // raldelin.data.ScriptModelData
  
  static public final int VALUE_SOUNDSOURCEMANAGER_SOUNDPARAM = 80;
  
  /**
   * Created during class initialization, so the registrations run once and every caller of
   * getExternalizer shares them.
   */
  static RaldelinExternalizer ext = new RaldelinExternalizer();
  
  /**
   * Returns the shared instance typed as the base class; it is never null once this class is
   * initialized.
   */
  public static Externalizer getExternalizer(){
    return ext;
  }
  
  /**
   * Protected, so subclasses can build on these registrations while other callers use the shared
   * instance.
   */
  protected RaldelinExternalizer(){
    // Pairs tag 20 with NilIOUnit, whose write and read both leave the stream untouched and so
    // stay in step with each other.
    register(VALUE_NIL      , NilObject.class, new NilIOUnit());
    
    // Registration order does not follow the tag numbers; for example STROKESET (30) is registered
    // after IMAGEFIGURE (33).
    register(VALUE_PLACE       , Place              .class,     null);
    register(VALUE_VECTOR2D    , Vector2D           .class,     null);
    register(VALUE_RECT2D      , Rect2D             .class,     null);
    register(VALUE_COLOR       , KWTColor           .class,     null);
    register(VALUE_FILL        , Fill               .class,     null);
    register(VALUE_STROKE      , Stroke             .class,     null);
    register(VALUE_DRAWINGFIGURE, DrawingFigure.class,     null);
    register(VALUE_TEXTFIGURE    , TextFigure.class,     null);
    register(VALUE_IMAGEFIGURE  , ImageFigure.class,     null);
    register(VALUE_STROKESET   , StrokeSet          .class,     null);
    register(VALUE_RECTANGLE   , Rectangle          .class,     null);
    register(VALUE_CIRCLE      , Circle             .class,     null);
    register(VALUE_DRAINGPATH  , DrawingPath        .class,     null);
    register(VALUE_TEXTSTYLE   , TextStyle          .class,     null);
    register(VALUE_PARAMLIST   , ParamList          .class,     null);
    register(VALUE_KWTMATRIX   , KWTMatrix          .class,     null);
    register(VALUE_VECTOR3D    , Vector3D           .class,     null);
    register(VALUE_KWTURL      , KWTURL             .class,     null);
    register(VALUE_CACHEDATA   , CacheData.class,     null);
    register(VALUE_RECT3D      , Rect3D          .class,     null);
    register(VALUE_MATRIX      , Matrix          .class,     null);

    register(VALUE_CONTAINERDATA    , ContainerData         .class,     null);
    register(VALUE_KWTSTRUCTHOLDER  , KWTStructHolder       .class,     null);
    register(VALUE_VECTORFIGURE     , VectorFigure          .class,     null);
    
    register(VALUE_MODELDATA        , ModelData          .class,     null);
    register(VALUE_PARTICLEDATA     , ParticleData       .class,     null);
    register(VALUE_MOTIONDATA       , MotionData         .class,     null);
    register(VALUE_SKINDATA         , SkinData         .class,     null);
    register(VALUE_MORPHDATA        , MorphData      .class,     null);
    register(VALUE_CURVEDATA        , CurveData     .class,     null);
    register(VALUE_BLADEDATA        , BladeData     .class,     null);
    register(VALUE_KGLGENERATIONDATA, KGLGenerationData     .class,     null);
    register(VALUE_ANIMATION        , Animation.class,     null);
    register(VALUE_SCRIPTMODELDATA  , ScriptModelData           .class,     null);
  }
  
//==============================================================================
// Adapter Classes

  class NilIOUnit extends IOUnit
  {
    /**
     * Writes no bytes for the value, so the matching read must consume none.
     */
    public void writeObject(Object o, ObjectOutput out) throws IOException{}

    /**
     * Ignores in and returns the same Motion.NIL object every time, so every nil value reads back
     * as that one instance, whatever object was written.
     */
    public Object readObject(ObjectInput in) throws IOException, ClassNotFoundException{
      return Motion.NIL;
    }
  }

}
