/*
 * A table of style elements stored under the IDs below. Each getter casts the entry stored under
 * its ID. The public fields are never read by the getters, which look only in the inherited table.
 */
package raldelin.kwt;

import raldelin.util.Inttable;

/**
IDごとにスタイル要素を保持するテーブル。
*/
public class KWTStyle extends Inttable{

    public static final int
        ID_FILL         = 0x01,
        ID_STROKESET    = 0x02,
        ID_TEXTSTYLE    = 0x03,
        ID_TEXTCOLOR    = 0x04;


    public Fill
        fill;

    public StrokeSet
        strokeset;

    public TextStyle
        textstyle;

    public KWTColor
        textcolor;


    public KWTStyle(){
        super();
    }

    public Fill getFill(){
        return (Fill)get(ID_FILL);
    }

    public StrokeSet getStrokeSet(){
        return (StrokeSet)get(ID_STROKESET);
    }

    public TextStyle getTextStyle(){
        return (TextStyle)get(ID_TEXTSTYLE);
    }

    public KWTColor getTextColor(){
        return (KWTColor)get(ID_TEXTCOLOR);
    }

}
