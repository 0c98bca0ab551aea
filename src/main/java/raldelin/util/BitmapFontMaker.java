package raldelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.img.ArrayGLImage;

public class BitmapFontMaker {
  public static BitmapFontData convert(File f) throws IOException {
    return convert(new PropertyReader(new FileInputStream(f)));
  }

  public static BitmapFontData convert(PropertyReader pr)
      throws IOException {
    BitmapFontData fd = new BitmapFontData();

    // The array has 100 fixed slots, and the loop below reads bmp1 to bmp99, so every bitmap fits.
    fd.bitmap = new BitmapFontData.Bitmap[100];
    fd.widthmap = new Inttable();

    fd.fontsize = Integer.parseInt(pr.get("font.size", "12"));
    fd.height = Integer.parseInt(pr.get("font.height", "14"));
    int baseline =
        Integer.parseInt(pr.get("font.baseline", "10"));
    int stdw = Integer.parseInt(pr.get("font.stdw", "10"));
    int ascent =
        Integer.parseInt(pr.get("font.ascent", "10"));
    int descent =
        Integer.parseInt(pr.get("font.descent", "2"));
    int lsb = Integer.parseInt(pr.get("font.lsb", "0"));

    // bmpN.file - bmpN.chr
    for (int l = 1; l < 100; l++) {
      String header = "bmp" + l + ".";
      String file = pr.get(header + "file");
      // Numbers with no file entry are skipped, so the numbering may have gaps.
      if (file == null) {
        continue;
      }
      BitmapFontData.Bitmap bmp = new BitmapFontData.Bitmap();

      file = file.trim();

      // The pixel format goes to TextureMaker with a leading '-', which gives "-alpha" by default.
      String pix = "-" + pr.get(header + "pix", "alpha");
      TextureMaker texmaker = new TextureMaker(file, pix);
      bmp.set((ArrayGLImage)texmaker.getGLImage());

      // chr and size each need two comma-separated values. A missing key gives an empty array, and
      // the indexing below throws.
      String[] chrs = csvToStringArray(pr.get(header + "chr"));
      bmp.beginchr = Integer.parseInt(chrs[0]);
      bmp.endchr = Integer.parseInt(chrs[1]);

      String[] sizes = csvToStringArray(pr.get(header + "size"));
      bmp.chrw = Integer.parseInt(sizes[0]);
      bmp.chrh = Integer.parseInt(sizes[1]);

      bmp.baseline = baseline;
      bmp.stdw = stdw;

      bmp.ascent = ascent;
      bmp.descent = descent;
      // fd.lsb is assigned only here, so it keeps its default when no bitmap is defined.
      fd.lsb = lsb;

      // bitmap data set		
      fd.bitmap[fd.bmnum++] = bmp;
    }
    // wN = first char, last char, width  (e.g. "A,Z,56")
    for (int l = 1; l < 1000; l++) {
      String reg = pr.get("w" + l);
      if (reg == null) {
        continue;
      }
      String[] rs = csvToStringArray(reg);
      // Only the first character of each bound is used. A later range overwrites an earlier one.
      int s = rs[0].charAt(0);
      int e = rs[1].charAt(0);
      Integer w = Integer.valueOf(rs[2]);

      for (int i = s; i <= e; i++) {
        fd.widthmap.put(i, w);
      }
    }
    // per-character width (e.g. "A=23")
    for (int l = 0; l < fd.bmnum; l++) {
      BitmapFontData.Bitmap bmp = fd.bitmap[l];
      for (int i = bmp.beginchr; i <= bmp.endchr; i++) {
        String s = pr.get(new String(new char[] { (char)i }));
        if (s == null) {// if request octal code
          // The fallback key is a backslash plus a 3-digit octal code: 'A' (65) gives "\101" and
          // code 10 gives "\012".
          s = pr.get("\\"
              + leftPad(Integer.toString(i, 8), 3, '0'));
        }
        if (s == null) {
          continue;
        }
        Integer w = Integer.valueOf(s);

        fd.widthmap.put(i, w);
      }
    }
    return fd;
  }

  public static void main(String[] args) throws IOException {

    BitmapFontData fd = convert(new File(args[0]));

    System.out.println("fontdesc : " + args[0]);
    System.out.println(fd + "");

    RaldelinUtil.write("./" + RaldelinUtil.getFileName(args[0]) + ".bmpf", fd);

    System.exit(0);
  }

  public static String[] csvToStringArray(String csv) {
    Vector v = new Vector();
    // null gives an empty array. StringTokenizer drops empty fields, so "a,,b" yields two tokens.
    if (csv != null) {
      StringTokenizer st = new StringTokenizer(csv, ",");
      while (st.hasMoreTokens()) {
        v.add(st.nextToken().trim());
      }
    }
    return (String[])v.toArray(new String[v.size()]);
  }

  /**
   * Left pad a string with a specified character.
   * 
   * @param s  the String to pad out, null treated as empty
   * @param size  the size to pad to
   * @param padChar  the character to pad with
   * @return left padded String or original String if no padding is necessary
   */
  public static String leftPad(String s, int size, char padChar) {
    if (s == null) {
      s = "";
    }
    int slen = s.length();
    if (slen < size) {
      StringBuffer buf = new StringBuffer(size);
      int pad = size - slen;
      for (int i = pad; i > 0; i--) {
        buf.append(padChar);
      }
      buf.append(s);
      return buf.toString();
    }
    return s;
  }
}
