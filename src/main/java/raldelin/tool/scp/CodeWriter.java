/*
 * Builds a growing array of code bytes and their operands, and picks the shortest encoding for int
 * and float constants. Values that fit no short form go to a constant-pool index that cb supplies.
 * Each append calls _cap first. insertCode and removeCode shift later bytes, setS patches two
 * bytes in place, and getCode returns a copy cut to size. The static vidx, vidxc and
 * getPriorityClass group Java classes for type checking, and the implemented interfaces bring
 * their constants into scope without qualification.
 */
package raldelin.tool.scp;

import raldelin.scp.CPValue;
import raldelin.scp.CodeConstants;

public class CodeWriter implements KcConstants, CodeConstants, KcTreeConstants {
    /**
     * Used only by addConstants to get constant-pool indexes, so it must be set before any call
     * reaches that method.
     */
    CodeBuilder cb;
    /**
     * Only the first size bytes are meaningful; anything past size is spare capacity.
     */
    private byte code[] = new byte[50];
    private int size;

    ///////////////////////////////////////// code
    private void _cap(int capacity) {
        // Grows when the request reaches the current length, by at least 50: with length 50, a
        // request of 51 gives 100 and a request of 200 gives exactly 200.
        if (capacity >= code.length) {
            capacity = capacity > code.length + 50 ? capacity : (code.length + 50);
            byte nc[] = new byte[capacity];
            System.arraycopy(code, 0, nc, 0, code.length);
            code = nc;
        }
    }

    CodeWriter beginCode(int c) {
        _cap(size + 1);
        code[size++] = (byte) c;
        return this;
    }

    CodeWriter endCode() {
        return this;
    }

    CodeWriter insertCode(int pos, int c) {
        _cap(size + 1);
        // Moves bytes pos..size-1 up by one, so pos must lie in 0..size, and any offset saved
        // beyond pos now points one byte later.
        System.arraycopy(code, pos, code, pos + 1, size - pos);
        code[pos] = (byte) c;
        size++;
        return this;
    }

    /**
     * Drops the byte at pos, the reverse of insertCode.
     */
    CodeWriter removeCode(int pos) {
        System.arraycopy(code, pos + 1, code, pos, size - pos - 1);
        size--;
        return this;
    }

    CodeWriter singleCode(int c) {
        return beginCode(c).endCode();
    }

    CodeWriter addB(int b) {
        return addB(b, true);
    }

    /**
     * Stores only the low 8 bits, so 300 is written as 44 and -1 as 0xFF.
     */
    CodeWriter addB(int b, boolean check) {
        _cap(size + 1);
        code[size++] = (byte) b;
        return this;
    }

    CodeWriter addS(int s) {
        return addS(s, true);
    }

    CodeWriter addS(int s, boolean check) {
        _cap(size + 2);
        // Big-endian order: 1000 is written as 0x03 then 0xE8.
        code[size++] = (byte) (s >>> 8);
        code[size++] = (byte) s;
        return this;
    }

    /**
     * Overwrites two bytes that were already written, such as a placeholder from addS, and leaves
     * size unchanged.
     */
    CodeWriter setS(int pos, int s) {
        code[pos] = (byte) (s >>> 8);
        code[pos + 1] = (byte) s;
        return this;
    }

    CodeWriter addI(int i) {
        _cap(size + 4);
        code[size++] = (byte) (i >>> 24);
        code[size++] = (byte) (i >>> 16);
        code[size++] = (byte) (i >>> 8);
        code[size++] = (byte) i;
        return this;
    }

    CodeWriter addILoad(int i) {
        // Chooses the shortest form by range. For example, 5 gives the single code 8, -1 gives 2,
        // 100 gives 16 plus one byte, 1000 gives 17 plus two bytes, and 40000 goes to the constant
        // pool.
        if (i >= -1 && i <= 5) {
            singleCode(3 + i);
        } else if (i >= -128 && i <= 127) {
            beginCode(16).addB(i).endCode();
        } else if (i >= -32768 && i <= 32767) {
            beginCode(17).addS(i).endCode();
        } else {
            addConstants(CPValue.makeInt(i));
        }
        return this;
    }

    CodeWriter addFLoad(float f) {
        // Comparing bits matches only positive zero; -0.0f has different bits and so goes to the
        // constant pool.
        if (Float.floatToIntBits(f) == 0) {
            singleCode(11);
        } else if (f == 1.0f) {
            singleCode(12);
        } else if (f == 2.0f) {
            singleCode(13);
        } else {
            addConstants(CPValue.makeFloat(f));
        }
        return this;
    }

    CodeWriter addConstants(CPValue v) {
        int idx = cb.getCPIndex(v);
        // Indexes below 256 take a one-byte operand and larger ones take two, so index 300 writes
        // 19, 1, 44.
        if (idx < 256) {
            beginCode(18).addB(idx, false).endCode();
        } else {
            beginCode(19).addS(idx, false).endCode();
        }
        return this;
    }

    int codeAt(int pos) {
        // Masks to 0..255 because the array holds signed bytes.
        return code[pos] & 0xff;
    }

    int codeSize() {
        return size;
    }

    public byte[] getCode() {
        byte c[] = new byte[size];
        System.arraycopy(code, 0, c, 0, size);
        return c;
    }
    ///////////////////////////////////////// type check

    static char vidxc(Class c) {
        // Only index 0 and float get their own letters; long, double and reference types all give
        // 'A'.
        switch (vidx(c)) {
            case 0:
                return 'I';
            case 2:
                return 'F';
            default:
                return 'A';
        }
    }

    /**
     * Groups int, short, char, byte and boolean as 0, then long as 1, float as 2, double as 3, and
     * anything else as 4.
     */
    static int vidx(Class c) {
        if (c == int.class || c == short.class || c == char.class
                || c == byte.class || c == boolean.class) {
            return 0;
        } else if (c == long.class) {
            return 1;
        } else if (c == float.class) {
            return 2;
        } else if (c == double.class) {
            return 3;
        } else {
            return 4;
        }
    }

    static Class getPriorityClass(Class o1, Class o2) {
        // A null argument gives Error.class, and any pair containing String gives String.
        // Otherwise the wider numeric type wins and short, char and byte widen to int, so (byte,
        // short) gives int and (int, float) gives float. Other pairs, such as two different
        // non-String reference types, give Error.class.
        if (o1 == null || o2 == null) {
            return Error.class;
        } else if (o1 == String.class && !o2.isPrimitive() ||
                o2 == String.class && !o1.isPrimitive()) {
            return String.class;
        } else if (o1 == o2) {
            return o1;
        } else if (o1 == String.class || o2 == String.class) {
            return String.class;
        } else if (o1 == double.class || o2 == double.class) {
            return double.class;
        } else if (o1 == float.class || o2 == float.class) {
            return float.class;
        } else if (o1 == long.class || o2 == long.class) {
            return long.class;
        } else if (o1 == int.class || o2 == int.class) {
            return int.class;
        } else if (o1 == short.class || o2 == short.class) {
            return int.class;
        } else if (o1 == char.class || o2 == char.class) {
            return int.class;
        } else if (o1 == byte.class || o2 == byte.class) {
            return int.class;
        } else if (o1 == boolean.class && o2 == boolean.class) {
            return int.class;
        } else {
            return Error.class;
        }
    }
}
