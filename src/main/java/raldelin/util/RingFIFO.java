/*
 * Fixed-capacity first-in first-out queue over an array, with separate read and write indexes that
 * wrap to zero at the end. size counts the stored items, so full and empty can be told apart even
 * when both indexes are equal. A put on a full buffer or a read on an empty one prints a message
 * to standard error instead of throwing.
 */
package raldelin.util;

/**
 * リングバッファ。
 * 満杯のときの put() は要素を捨てます。
 */
public class RingFIFO {
        private int        maxsize;
        private int        readPos;
        private int        writePos;
        /**
         * Number of stored items, from 0 to maxsize; readPos plus size, wrapped at maxsize, equals
         * writePos.
         */
        private int        size;
        private Object[] buf;

        /**
         * コンストラクタ。
         * @param aMaxSize 配列サイズ。
         */
        public RingFIFO(int aMaxSize) {
                maxsize = aMaxSize;
                buf = new Object[maxsize];
        }

        public boolean isFull(){
        	if (size ==maxsize ){
        		return true;
        	}
        	return false;
        }
        public int size()
        {
        	return size;
        }
        
        /**
         * 配列サイズを取得。
         * @return 配列サイズ。
         */
        public int getMaxSize() {
                return maxsize;
        }
        
        /**
         * Items are drained in FIFO order into the front of the new array, so readPos becomes 0.
         * Example: capacity 4 holding 3 items from readPos 2, resized to 6, puts them at slots 0
         * to 2 and sets writePos to 3. When the items exactly fill the new array, writePos wraps
         * to 0. Shrinking below the item count throws.
         */
        public void setMaxSize(int newSize) {
                if (newSize < size) throw new RuntimeException("tisa sugi");
                Object[] newbuf = new Object[newSize];
                int currentSize = size;
                for (int i = 0; i < currentSize; i++){
                        newbuf[i] = get();
                }
                buf = newbuf;
                maxsize = newSize;
                size = currentSize;
                readPos = 0;
                // 満杯の場合は先頭に戻す
                writePos = currentSize < newSize ? currentSize : 0;
        }

        /**
         * 保存。
         * @param item 保存オブジェクト。
         */
        public void put(Object item) {
                // When the buffer is full, the new item is dropped and the oldest item is kept.
                if (size < maxsize) {
                        buf[writePos++] = item;
                        if (writePos == maxsize) writePos = 0;
                        ++size;
                } else {
                        System.err.println("[RingFIFO#put] buffer overflow");
                }
        }

        /**
         * バッファからの取得。
         * なかったら null
         * @return 取得したオブジェクト。
         */
        public Object get() {
                // A null result can mean the buffer was empty or that a null item was stored.
                Object ret = null;
                if (size > 0) {
                        ret = buf[readPos++];
                        if (readPos==maxsize) readPos = 0;
                        --size;
                } else {
                        System.err.println("[RingFIFO#get] buffer empty");
                }
                return ret;
        }
        
       /**
        * バッファ位置を変えずに、バッファの要素を取得する。
        * @return データ
        */
       public Object getOnly() {
               // Peeks at the oldest item without moving readPos or changing size.
               if (size > 0) {
                       return buf[readPos];
               } else {
                       System.err.println("[RingFIFO#getOnly] out of range");
                       return null;
               }
       }
}
