package raldelin.kwt;

/**
 * パラメータが未設定であることを示すオブジェクト
 * @see Motion
 */
public class NilObject {
}
