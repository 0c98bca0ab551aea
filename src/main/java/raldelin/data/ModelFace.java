/*
 * Holds one surface of a model: triangles stored as vertex-index triples into ModelData's point
 * array, plus material flags, color and lighting coefficients. setup() refreshes the min/max index
 * range whenever idx changes, and both set() and readExternal call it. A face can turn any of its
 * triangles into a transformed Triangle without allocating, hands out its indices as a cached
 * GLArray, and serializes to a compact form with quantized colors.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Triangle;
import raldelin.gfx.GLArray;

public class ModelFace implements java.io.Externalizable {
   public static final long serialVersionUID = 1L;
   public int num;// 面の数
   public short[] idx;// 座標番号3つの繰り返し
   public String texture;// テクスチャファイル名
   public short min, max;// 頂点インデックスの最小値・最大値
   public boolean smooth;
   public boolean doubleside;// 裏面も描画する
   public boolean alphatest;// アルファテストを行う
   public float R,G,B,A;
   public float diff,diffr,diffg,diffb;
   public float lumi,lumir,lumig,lumib;
   public float spec,specr,specg,specb;
   public float glos;
   
   public String getSurfName()
   {
      if (texture!=null && texture.length()>=4)
         return texture.substring(texture.lastIndexOf('/')+1,texture.length()-4) + code();
      return ""+code();
   }
   
   int code()
   {
      // Packs tenths of diff, lumi and spec into the ones, tens and hundreds digits: diff 0.5,
      // lumi 0.2, spec 0.3 gives 5+20+300 = 325.
      return (int)(diff*10) + ((int)(lumi*10))*10 + ((int)(spec*10))*100;
   }
   transient GLArray idxarray;

   public GLArray getIndexPointer() {
      // Built on first use and reused; being transient, it is rebuilt after deserialization. The
      // size num*3*2 is the byte count of the short indices.
      if (idxarray == null)
         idxarray = new GLArray(32887, num*3*2, idx);
      return idxarray;
   }

   public void set(ModelFace f)
   {
      num = f.num;
      min = f.min;
      max = f.max;
      // Cloned so later edits to either face's indices do not affect the other.
      idx = f.idx.clone();
      texture = f.texture;
      smooth = f.smooth;
      doubleside = f.doubleside;
      alphatest = f.alphatest;
      R=f.R;
      G=f.G;
      B=f.B;
      A=f.A;
      diff = f.diff;
      diffr = f.diffr;
      diffg = f.diffg;
      diffb = f.diffb;
      lumi = f.lumi;
      lumir = f.lumir;
      lumig = f.lumig;
      lumib = f.lumib;
      spec = f.spec;
      specr = f.specr;
      specg = f.specg;
      specb = f.specb;
      glos = f.glos;
      setup();
   }

   public void setup()
   {
      if (num == 0){
         min = max = 0;
      }
      else{
         // Starting values that the loop narrows over all num*3 indices.
         min = 30000;
         max = -30000;
         for (int l=0,n = num*3 ; l<n ; l++){
            min = (short)Math.min(min,idx[l]);
            max = (short)Math.max(max,idx[l]);
         }
      }
   }

   /**
    * Triangleのインスタンスを生成せずに変換のみを行う
    */
   public Triangle toTriangle(ModelData md, int i, Matrix m, Triangle t)
   {
      // Triangle i uses idx entries 3i to 3i+2. The passed Triangle is filled and transformed in
      // place, then returned.
      ModelData.Point p1 = md.pts[idx[i*3]];
      ModelData.Point p2 = md.pts[idx[i*3+1]];
      ModelData.Point p3 = md.pts[idx[i*3+2]];

      t.p1x = p1.x;
      t.p1y = p1.y;
      t.p1z = p1.z;
      t.p2x = p2.x;
      t.p2y = p2.y;
      t.p2z = p2.z;
      t.p3x = p3.x;
      t.p3y = p3.y;
      t.p3z = p3.z;
      t.transform(m, t);
      return t;
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException
   {
      out.writeShort(num);
      // Layout: face count, 3*num indices, texture, one flag byte (bits 1, 2, 4), RGBA scaled to
      // 0-255, diff/lumi/spec as percents, then glos.
      for (int l=0,n=num*3; l<n; l++)
         out.writeShort(idx[l]);
      out.writeObject(texture);
      out.writeByte((byte)((smooth?1:0)|(doubleside?2:0)|(alphatest?4:0)));
      out.writeByte((byte)(255*R));
      out.writeByte((byte)(255*G));
      out.writeByte((byte)(255*B));
      out.writeByte((byte)(255*A));
      out.writeByte((byte)(100*diff));
      out.writeByte((byte)(100*lumi));
      out.writeByte((byte)(100*spec));
      out.writeByte((byte)(glos));
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      num = in.readShort();
      idx = new short[num*3];
      for (int l=0,n=num*3; l<n; l++) idx[l] = in.readShort();
      texture = (String)in.readObject();
      byte b = in.readByte();
      smooth = ((b&1)!=0);
      doubleside = ((b&2)!=0);
      alphatest = ((b&4)!=0);
      // The &255 reads the byte as unsigned, so a stored 255 becomes 1.0.
      R = (in.readByte()&255)/255f;
      G = (in.readByte()&255)/255f;
      B = (in.readByte()&255)/255f;
      A = (in.readByte()&255)/255f;
      diff = (in.readByte()&255)*.01f;
      lumi = (in.readByte()&255)*.01f;
      spec = (in.readByte()&255)*.01f;
      glos = (in.readByte()&255);
      spec=0;
      // Per-channel terms are not stored but derived: R 0.5 with diff 0.8 gives diffr 0.4.
      diffr = R*diff;
      diffg = G*diff;
      diffb = B*diff;
      lumir = R*lumi;
      lumig = G*lumi;
      lumib = B*lumi;
      specr = R*spec;
      specg = G*spec;
      specb = B*spec;
      // min and max are not stored, so they are recomputed here.
      setup();
   }
}
