/*
 * Implemented by content that decides scroll amounts itself; ScrollPane.setContent hands such
 * content to both scrollbars.
 */
package raldelin.kwt;

/**
 * スクロールインターフェース
 * <p>
 * スクロールの単位をどのように変化させるかというインターフェースの定義
 * スクロールの移動量ごとに変わる場合や絶対値で変わるなど、理解しやすい動きが必要になる。
 * そのときの処理方法を考える。
 * </p>
 */

public interface Scrollable {
    /**
     * スクロール量を返す
     */
    public abstract int getScrollTrack(Scrollbar scrollbar, int value);
    public abstract int getScrollUnitInc(Scrollbar scrollbar, int value);
    public abstract int getScrollBlockInc(Scrollbar scrollbar, int value);
}
