/*
 * Holds a font name, a font layout and an optional text effect with its value. getFont looks the
 * font up in a library and falls back to "gothic". writeExternal and readExternal use a compact
 * stream in a fixed order: name, layout, effect byte, then a payload whose shape depends on the
 * effect.
 */
package raldelin.kwt;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.io.Externalizer;
import raldelin.io.RaldelinExternalizer;

/*
 * Font Style for KWT
 */

public class TextStyle implements java.io.Externalizable, Cloneable{

static public final int serialVersionUID=1;

public String fontname;
public GLFontLayout layout;

/**
 * One of the EFFECT_ codes; efxval must match it, a Vector2D for shadow and a KWTColor for border,
 * because writeExternal casts it by this code.
 */
public byte efx;
public Object efxval;

public static final byte EFFECT_NONE =0;
public static final byte EFFECT_SHADOW =1;
public static final byte EFFECT_BEVEL1 =2;
public static final byte EFFECT_BEVEL2 =3;
public static final byte EFFECT_BORDER =4;
public static final byte EFFECT_BOLD =5;

//--------------------------------------------------------------------------

public TextStyle(){
  fontname="gothic";
}

public TextStyle(String _fontname){
  fontname=_fontname;
}

/**
 * The effect is inferred from the value's type: a Vector2D gives shadow, a KWTColor gives border,
 * and anything else, null included, leaves efx at EFFECT_NONE.
 */
public TextStyle(String _fontname, GLFontLayout alayout, Object effectvalue){
  fontname=_fontname;
  layout=alayout;
  efxval=effectvalue;
  if(efxval instanceof Vector2D){
    efx=EFFECT_SHADOW;
  }else if(efxval instanceof KWTColor){
    efx=EFFECT_BORDER;
  }
}

/**
 * Copies references, so layout and efxval end up shared with s.
 */
public void set(TextStyle s){
  fontname=s.fontname;
  layout=s.layout;
  efx=s.efx;
  efxval=s.efxval;
}

/**
 * Shallow copy; returns null if cloning fails.
 */
public Object clone(){
  try{
    return super.clone();
  }catch(Exception e){
    return null;
  }
}

/**
 * A null lib means the manager's library; an unknown name falls back to "gothic", which may itself
 * give null.
 */
public GLFont getFont(Library lib){
  if(lib==null){
    lib=KWTManager.getLibrary();
  }
  GLFont font=lib.getFont(fontname);
  return (font!=null)?font:lib.getFont("gothic");
}

//--------------------------------------------------------------------------

public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException{
  Externalizer ext=RaldelinExternalizer.getExternalizer();
  out.writeUTF(fontname);
  ext.writeObject(layout, out);
  // a shadow without an offset vector is written as no effect
  if(efx==EFFECT_SHADOW && !(efxval instanceof Vector2D)){
    // The field itself is changed, so the style stays at EFFECT_NONE after being written.
    efx=EFFECT_NONE;
  }
  out.writeByte(efx);
  switch(efx){
  case EFFECT_NONE: break;
  case EFFECT_SHADOW:
    ((Vector2D)efxval).writeExternal(out); break;
  case EFFECT_BEVEL1:
  case EFFECT_BEVEL2:
    // Bevels carry no value, but two floats are still written so the stream matches the two reads
    // in readExternal.
    out.writeFloat(0);
    out.writeFloat(0);
    break;
  case EFFECT_BORDER:
    // Bold and any unlisted code write nothing after the effect byte.
    out.writeInt(((KWTColor)efxval).getInt()); break;
  }
}

public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException{
  Externalizer ext=RaldelinExternalizer.getExternalizer();
  fontname=in.readUTF();
  layout=(GLFontLayout)ext.readObject(in);
  // Fields are read in the same order writeExternal writes them; any change to one side must be
  // made to the other.
  efx=in.readByte();
  // effect code 25 is read as a shadow
  if(efx==25){
    efx=EFFECT_SHADOW;
  }
  switch(efx){
  case EFFECT_NONE: break;
  case EFFECT_SHADOW:
    Vector2D v2=new Vector2D();
    v2.readExternal(in);
    efxval=v2;
    break;
  case EFFECT_BEVEL1:
  case EFFECT_BEVEL2:
    // The two bevel floats are read and discarded, and efxval keeps whatever it held before.
    in.readFloat();
    in.readFloat();
    break;
  case EFFECT_BORDER:
    efxval=new KWTColor(in.readInt()); break;
  }
}

//--------------------------------------------------------------------------

}
