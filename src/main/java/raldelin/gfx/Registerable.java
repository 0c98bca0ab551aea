package raldelin.gfx;

///////////////////////////////////////////////////////////////////////////////////////////////////
//
// GLGraphics管理の対象としてフレームバッファやモデルなどのCPU/GPUメモリを消費するインスタンスに
// 実装されるインターフェースです。
//
public interface Registerable{
//---- メソッド --------------------------------------------------------------------------
	
	// 【機能】
	// GPUメモリにこのインスタンスを登録します。
	//  返り値:TRUE 実体化と(またはメモリ内でのフィールドの)初期化に成功
	//         FALSE メモリの確保に失敗
	public boolean register(GLGraphics g);
	
	// 【機能】
	// GPUメモリからこのインスタンスを削除します。
	// (register()を呼び出さずにunregister()は呼ばれないことが保障される)
	public void unregister(GLGraphics g);
	
	// 【機能】
	// GPUメモリからこのインスタンスを削除し、GPUメモリのデータをこのインスタンスに取り込みます。
	public void extract(GLGraphics g);
	
	// 【機能】
	// このインスタンスが消費しているメモリ量を取得します。
	public int getUsingVRAM();
	
}
