/*
 * Walks the bytecode of each method in a KClass, decoding one instruction at a time while tracking
 * the operand stack as a string of one-letter type codes. The per-method loop hands each offset to
 * the opcode switch, which picks a decoder by operand layout. Each decoder records operands in the
 * shared operands array, runs updateStack against the opcode's signature from codeop, lays out a
 * row in printBuffer by column, and returns the instruction length so the loop can advance. Both
 * lookup tables are filled once in the static initializer before any instance exists.
 */
package raldelin.tool.scp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import raldelin.scp.CPValue;
import raldelin.scp.CodeConstants;
import raldelin.scp.KClass;
import raldelin.scp.KField;
import raldelin.scp.KMethod;

/**
 * Each instance is bound to one KClass, whose consts, fields and methods resolve operand indexes;
 * operands, operandCount and printBuffer are per-instance state reused by every instruction.
 */
public class Kp implements KcConstants, CodeConstants, KcTreeConstants {

  /**
   * codename maps an opcode to its mnemonic and codeop to its stack signature; both are indexed by
   * the unsigned opcode (0-255) and hold null where nothing was assigned.
   */
  private static String[] codename = new String[256], codeop;

  public static String getCodeName(int c) { return codename[c]; }
  public static String getCodeOp  (int c) { return codeop[c]; }

  KClass klass;
  /**
   * Operands decoded for the current instruction, in byte order; updateStack reads slot 0 for '<'
   * and '>' and pops from the end for '@' and '%'.
   */
  private int[] operands = new int[10];
  private int operandCount;

  public Kp(KClass c) {
    klass = c;
  }

  public void disassemble() {
    for(int l=0; l<klass.methods.length; l++) {
      disassemble(klass.methods[l]);
    }
  }

  /**
   * The type-stack buffer is fresh per method and carried across all its instructions, so each row
   * shows the stack after that instruction; progress relies on every decoder returning a length of
   * at least 1.
   */
  public void disassemble(KMethod km) {
    int idx = 0;
    int len   = km.code.length;
    byte[] bytes = km.code;
    System.out.println("method :"+km.name);
    StringBuffer stack = new StringBuffer();
    while(idx < len) {
      idx += disassemble(bytes, idx, stack);
    }
    System.out.println();
  }

  // returns the length of the instruction at idx
  private int disassemble(byte[] bytes, int idx, StringBuffer stack) {

    // Masked so the opcode is 0-255 despite signed bytes; 0xB8 would otherwise be -72 and fall
    // outside the tables.
    int code   = bytes[idx] & 0xff;
    String op = codeop[code];
    int codelen = 0;

    // Reset per instruction so operands left from the previous one are never consumed.
    operandCount = 0;
    switch(code) {
    // Opcodes 0 and 170 only advance one byte: no row is laid out and the type stack is left as it
    // was.
    case 0:
    case 170:
      codelen = 1;
      break;

    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 11:
    case 12:
    case 13:
      codelen = print(code, idx, stack);
      break;

    // 16 carries a signed one-byte immediate, 17 a signed two-byte one.
    case 16:
      codelen = printb(bytes, idx, stack);
      break;

    case 17:
      codelen = prints(bytes, idx, stack);
      break;

    // 18 and 19 index the constant pool with a one- or two-byte unsigned index; their '@'
    // signature then pushes I, F or A by the constant's class.
    case 18:
      codelen = printc(bytes, idx, 1, stack);
      break;

    case 19:
      codelen = printc(bytes, idx, 2, stack);
      break;

    case 21:
    case 23:
    case 25:
      codelen = printb(bytes, idx, stack);
      break;

    case 26:
    case 27:
    case 28:
    case 29:
    case 34:
    case 35:
    case 36:
    case 37:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 48:
    case 50:
    case 51:
    case 52:
    case 53:
    case 229:
      codelen = print(code, idx, stack);
      break;

    case 54:
    case 56:
    case 58:
      codelen = printb(bytes, idx, stack);
      break;

    case 59:
    case 60:
    case 61:
    case 62:
    case 67:
    case 68:
    case 69:
    case 70:
    case 75:
    case 76:
    case 77:
    case 78:
    case 79:
    case 81:
    case 83:
    case 84:
    case 85:
    case 86:
    case 87:
    case 89:
    case 96:
    case 98:
    case 100:
    case 102:
    case 104:
    case 106:
    case 108:
    case 110:
    case 112:
    case 114:
    case 116:
    case 118:
    case 120:
    case 122:
    case 124:
    case 126:
    case 128:
    case 130:
    case 230:
      codelen = print(code, idx, stack);
      break;

    case 132:
      codelen = printbb(bytes, idx, stack);
      break;

    case 134:
    case 139:
    case 145:
    case 146:
    case 147:
      codelen = print(code, idx, stack);
      break;

    case 149:
      codelen = print(code, idx, stack);
      break;

    // Two-byte signed offsets relative to this instruction's own offset.
    case 153:
    case 154:
    case 155:
    case 156:
    case 157:
    case 158:
    case 159:
    case 160:
    case 161:
    case 162:
    case 163:
    case 164:
    case 165:
    case 166:
    case 198:
    case 199:
      codelen = printj(bytes, idx, 2, stack);
      break;

    case 167:
      codelen = printj(bytes, idx, 1, stack);
      break;
    case 168:
      codelen = printj(bytes, idx, 1, stack);
      break;

    case 169:
      codelen = print(code, idx, stack);
      break;

    // Variable length: the decoder computes it from the entry count.
    case 171:
      codelen = printlus(bytes, idx, stack);
      break;

    case 172:
    case 174:
    case 176:
    case 177:
      codelen = print(code, idx, stack);
      break;

    // Two-byte constant-pool index: 178-181 are resolved as fields through '@', 182 and 184 as
    // methods through '<'.
    case 178:
    case 179:
    case 180:
    case 181:
    case 182:
      codelen = printc(bytes, idx, 2, stack);
      break;

    case 184:
      codelen = printc(bytes, idx, 2, stack);
      break;

    case 190:
    case 193:
    case 194:
    case 195:
      codelen = print(code, idx, stack);
      break;

    case 200:
      codelen = printj(bytes, idx, 2, stack);
      break;

    case 201:
      codelen = printj(bytes, idx, 2, stack);
      break;

    // 203/204 carry a one-byte index into klass.fields and 205 a two-byte index into
    // klass.methods, matching '%' and '>' in their signatures.
    case 203:
    case 204:
      codelen = printkf(bytes, idx, stack);
      break;

    case 205:
      codelen = printkm(bytes, idx, stack);
      break;

    case 206:
    case 207:
      codelen = printc(bytes, idx, 2, stack);
      break;

    case 208:
    case 209:
    case 210:
      codelen = print(code, idx, stack);
      break;

    case 211:
    case 212:
    case 213:
    case 217:
    case 218:
    case 219:
    case 223:
      codelen = print(code, idx, stack);
      break;

    case 224:
    case 225:
    case 227:
      codelen = print(code, idx, stack);
      break;

    case 231:
      codelen = printsig(bytes, idx, stack);
      break;

    // The message embeds codeop[code], which is null when the opcode has no signature.
    default:
      throw new RuntimeException("code error "+op);
    }
    return codelen;
  }


  /**
   * The stack is updated before the row is laid out, and any mismatch is thrown only afterwards,
   * so the failing instruction's row reflects the partially updated stack; every decoder below
   * keeps this order.
   */
  private int print(int code, int idx, StringBuffer stack) {
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 1;  // codelen
  }

  private int printb(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // Not masked, so the byte is sign-extended: 0xFF reads as -1.
    int  b      = operands[operandCount++] = bytes[idx+1];
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, b)
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 2; // codelen
  }

  private int prints(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // The short cast sign-extends the big-endian pair: 0xFF 0xFE gives -2.
    int  b      = operands[operandCount++] = (short)(((bytes[idx+1] & 0xff)<<8) | (bytes[idx+2] & 0xff));
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, b)
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 3; // codelen
  }

  private int printc(byte[] bytes, int idx, int width, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // Unsigned index, printed with the constant it names; the pair 0x01 0x00 gives 256.
    int  b      = operands[operandCount++] = (width ==1) ? (int)(bytes[idx+1]& 0xff):
                                                           (((bytes[idx+1]& 0xff)<<8) | (bytes[idx+2]& 0xff));
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, ""+b+"("+klass.consts[b]+")")
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 1+width; // codelen
  }

  private int printj(byte[] bytes, int idx, int width, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // In the two-byte form the short cast sign-extends the high byte and the low byte is ORed in:
    // 0xFF 0xF0 gives -16, so a branch at offset 40 shows target 24 (b+idx).
    int  b      = operands[operandCount++] = (width ==1) ? (int)(bytes[idx+2]):
    		((short)((bytes[idx+1]& 0xff)<<8) | (bytes[idx+2]& 0xff));
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, b+idx)
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 1+width; // codelen
  }

  private int printbb(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // Both bytes are read unsigned; signature "/" leaves the stack alone.
    int b1      = operands[operandCount++] = bytes[idx+1] & 0xff;
    int b2      = operands[operandCount++] = bytes[idx+2] & 0xff;
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, b1)
      .setPrint(25, b2)
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 3; // codelen
  }

  private int printkf(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // Unsigned byte index into klass.fields, consumed by '%' in updateStack.
    int b       = operands[operandCount++] = bytes[idx+1] & 0xff;
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, ""+b+"("+klass.fields[b]+")")
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 2; // codelen
  }

  private int printkm(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // Unsigned two-byte index into klass.methods, consumed by '>' in updateStack.
    int b       = operands[operandCount++] = ((bytes[idx+1] & 0xff)<<8) | (bytes[idx+2] & 0xff);
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, ""+b+"("+klass.methods[b].name+")")
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 3; // codelen
  }

  private int printlus(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // After the opcode: a two-byte count num, num six-byte entries, then a two-byte default
    // offset; num=2 gives length 3+12+2=17.
    int num     = ((bytes[idx+1] & 0xff)<<8) | (bytes[idx+2] & 0xff);
    // updateStack is not called here, so the stack shown is the one left by the previous
    // instruction.
    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(60, "| "+stack)
      .finishPrint();

    // each entry: 4-byte key, 2-byte offset
    for(int l=0; l<num; l++) {
      // Entry l starts after the three-byte header at a six-byte stride: a four-byte key, then an
      // unsigned offset relative to idx.
      int _idx = idx+3+l*6;
      int  i = ((bytes[_idx++] & 0xff)<<24) | ((bytes[_idx++] & 0xff)<<16)
        |((bytes[_idx++] & 0xff)<<8) | (bytes[_idx++] & 0xff);
      int  j = ((bytes[_idx++] & 0xff)<<8) | (bytes[_idx++] & 0xff);
      setPrint( 5, i).setPrint(15, ": "+(j+idx)).finishPrint();
    }
    // The default offset follows the last entry.
    int j = ((bytes[idx+3+num*6] & 0xff)<<8) | (bytes[idx+3+num*6+1] & 0xff);
    setPrint( 5, "default").setPrint(15, ": "+(j+idx)).finishPrint();
    return 3+num*6+2; // codelen
  }

  private int printsig(byte[] bytes, int idx, StringBuffer stack) {
    int code   = bytes[idx] & 0xff;
    // Signed two-byte value then unsigned byte; total length 4, and signature "/" leaves the stack
    // alone.
    int b1      = operands[operandCount++] = (short)(((bytes[idx+1]& 0xff)<<8) | (bytes[idx+2]& 0xff));
    int b2      = operands[operandCount++] = (bytes[idx+3]& 0xff);
    String op     = codeop[code];
    RuntimeException e = null;
    e = updateStack(op, stack);

    setPrint( 1, idx)
      .setPrint( 5, codename[code])
      .setPrint(20, b1)
      .setPrint(25, b2)
      .setPrint(60, "| "+stack)
      .finishPrint();
    if(e != null) throw e;
    return 4; // codelen
  }


  /**
   * Row template of 65 spaces, written at fixed columns: offset 1, mnemonic 5, operands 20 and 25,
   * stack 60.
   */
  StringBuffer printBuffer = new StringBuffer("                                                                 ");

  private Kp setPrint(int idx, String s) {
    // Overwrites exactly s.length() characters so later columns keep their positions; text longer
    // than the gap to the next column is partly overwritten by it.
    printBuffer.replace(idx, idx+s.length(), s);
    return this;
  }
  private Kp setPrint(int idx, int i) {
    String s = Integer.toString(i);
    printBuffer.replace(idx, idx+s.length(), s);
    return this;
  }
  private void finishPrint() {
    // A new blank template is allocated so the next row starts empty.
    printBuffer = new StringBuffer("                                                                 ");
  }




  // disassembleメソッドのサブルーチン
  private RuntimeException updateStack(String op, StringBuffer stack) {
    // In a signature, characters left of '/' are popped and those right of it pushed: I, F and A
    // are types, '-' matches anything, '#' stands for the type resolved by '@', '%', '<' or '>',
    // and '+' repeats the top. Returns null on success, otherwise an exception for the first
    // mismatch, with the stack already changed up to that point.
    int len = op.length();
    int stkc= 0;
    char ret  = 'X'; //  return type
    char sym, sc; // symbol
    int l =0;
    // pop stack of operand.
    while(op.charAt(l) != '/') { if(op.charAt(l) != '@' && op.charAt(l) != '%') stkc++; l++; }
    // Pop slots are counted before '/', skipping '@' and '%' which name operands, not stack
    // entries; stkc is the index of the deepest popped slot.
    stkc = stack.length() - stkc;
    // Each matched slot is deleted at stkc, so the next expected one slides into that index: "AI"
    // with "AI/I" deletes A, then I, and the push phase appends I, leaving "I".
    for(l=0; l<len; l++) {
      sym = op.charAt(l);
      // pop stack
      if(sym == '/') { l++; break; }
      else if(sym == '<') { // INVOKE_XXX
        // The index in operands slot 0 must name a CPValue.JMethod; its reflected signature
        // replaces the table's pop list.
        CPValue v = klass.consts[operands[0] & 0xffff];
        if(!(v instanceof CPValue.JMethod)) { return new RuntimeException("not method "+v); }
        CPValue.JMethod m = (CPValue.JMethod)v;

        ret = CodeWriter.vidxc(m.m.getReturnType());

        Class[] t = m.m.getParameterTypes();

        // Static calls have no receiver; instance calls need an 'A' just below the arguments, then
        // arguments are matched first to last, so an instance method taking (int, float) needs
        // "AIF" on top.
        if((m.m.getModifiers() & Modifier.STATIC) != 0) { // is static function
          stkc = stack.length() - t.length;
        } else {
          stkc = stack.length() - t.length -1;
          if(stack.charAt(stkc) != 'A') { return new RuntimeException("invalid opstack state ["+stack.charAt(stkc)+"] - [A] "+l); }
          stack.deleteCharAt(stkc);
        }
        for(int j=0; j<t.length; j++) {
          sym = CodeWriter.vidxc(t[j]);
          sc = stack.charAt(stkc);
          if(sc != sym) { return new RuntimeException("invalid opstack state ["+sc+"] - ["+sym+"]"); }
          stack.deleteCharAt(stkc);
        }
        // Skips '<' and '/' so the push phase starts at the pushed types; the loop increment does
        // not run after break.
        l+=2;
        break;
      } else if(sym == '>') {
        // A method of this KClass always has a receiver, so the same checks run against km.argtype
        // and km.rettype.
        KMethod km = klass.methods[operands[0] & 0xffff];
        ret = CodeWriter.vidxc(km.rettype);

        Class[] t = km.argtype;
        stkc = stack.length() - t.length -1;
        if(stack.charAt(stkc) != 'A') { return new RuntimeException("invalid opstack state ["+stack.charAt(stkc)+"] - [A] "+l); }
        stack.deleteCharAt(stkc);

        for(int j=0; j<t.length; j++) {
          sym = CodeWriter.vidxc(t[j]);
          sc = stack.charAt(stkc);
          if(sc != sym) { return new RuntimeException("invalid opstack state ["+sc+"] - ["+sym+"]"); }
          stack.deleteCharAt(stkc);
        }
        l+=2;
        break;

      } else if(sym == '@') {
        // Consumes the last operand as a field reference and sets ret to the field's type, so in
        // "@#/" the '#' pops one value of that type.
        CPValue v = klass.consts[operands[--operandCount] & 0xffff];
        if(!(v instanceof CPValue.JField)) { return new RuntimeException("not field "+v); }
        CPValue.JField jf = (CPValue.JField)v;
        sym = CodeWriter.vidxc(jf.f.getType());
        ret = sym;
      } else if(sym == '%') {
        // Local field indexes are one byte, hence the 0xff mask.
        KField field = klass.fields[operands[--operandCount] & 0xff];
        sym = CodeWriter.vidxc(field.type);
        ret = sym;
      } else {
        // still input token
        if(sym == '#') sym = ret;
        // Anything but the '-' wildcard must match exactly; if the stack is shorter than the pop
        // list, stkc is negative and charAt throws instead of an exception being returned.
        sc = stack.charAt(stkc);
        if(sc != sym && sym != '-') return
          new RuntimeException("invalid opstack state ["+sc+"] - ["+sym+"] "+l);
        stack.deleteCharAt(stkc);
      }
    }

    // push stack
    for(; l<len; l++) {
      // Here '@' classifies a loaded constant: CPValue.Int pushes I, CPValue.Float F, anything
      // else A; '+' copies the top, so "/+" on "AI" gives "AII".
      sym = op.charAt(l);
      if(sym == '@') {
        CPValue v = klass.consts[operands[--operandCount] & 0xffff];
        if(v instanceof CPValue.Int) sym = 'I';
        else if(v instanceof CPValue.Float) sym = 'F';
        else sym = 'A';
      } else if(sym == '#') sym = ret;
      else if(sym == '+') sym = stack.charAt(stack.length()-1);
      stack.append(sym);
    }
    return null;
  }


  static {
    // Each declared CodeConstants field named I_* supplies an opcode value, and its name minus the
    // prefix becomes the mnemonic; fields that fail getInt or fall outside 0-255 are skipped by
    // the empty catch.
    Field[] cat = CodeConstants.class.getDeclaredFields();
    for(int l=0; l<cat.length; l++) {
      try {
        if(cat[l].getName().startsWith("I_")) {
          codename[cat[l].getInt(null)] = cat[l].getName().substring(2);
        }
      } catch(Exception e) {
      }
    }

    // operand stack signature per opcode: popped types "/" pushed types
    String sigs[] = new String[256];
    sigs[0]   ="/";
    sigs[1]   ="/A";
    sigs[2]   ="/I";
    sigs[3]   ="/I";
    sigs[4]   ="/I";
    sigs[5]   ="/I";
    sigs[6]   ="/I";
    sigs[7]   ="/I";
    sigs[8]   ="/I";
    sigs[11]  ="/F";
    sigs[12]  ="/F";
    sigs[13]  ="/F";
    sigs[16]  ="/I";
    sigs[17]  ="/I";
    sigs[18]  ="/@";
    sigs[19]  ="/@";
    sigs[21]  ="/I";
    sigs[23]  ="/F";
    sigs[25]  ="/A";
    sigs[26]  ="/I";
    sigs[27]  ="/I";
    sigs[28]  ="/I";
    sigs[29]  ="/I";
    sigs[34]  ="/F";
    sigs[35]  ="/F";
    sigs[36]  ="/F";
    sigs[37]  ="/F";
    sigs[42]  ="/A";
    sigs[43]  ="/A";
    sigs[44]  ="/A";
    sigs[45]  ="/A";
    sigs[46]  ="AI/I";
    sigs[48]  ="AI/F";
    sigs[50]  ="AI/A";
    sigs[51]  ="AI/I";
    sigs[52]  ="AI/I";
    sigs[53]  ="AI/I";
    sigs[54]  ="I/";
    sigs[56]  ="F/";
    sigs[58]  ="A/";
    sigs[59]  ="I/";
    sigs[60]  ="I/";
    sigs[61]  ="I/";
    sigs[62]  ="I/";
    sigs[67]  ="F/";
    sigs[68]  ="F/";
    sigs[69]  ="F/";
    sigs[70]  ="F/";
    sigs[75]  ="A/";
    sigs[76]  ="A/";
    sigs[77]  ="A/";
    sigs[78]  ="A/";
    sigs[79]  ="AII/";
    sigs[81]  ="AIF/";
    sigs[83]  ="AIA/";
    sigs[84]  ="AII/";
    sigs[85]  ="AII/";
    sigs[86]  ="AII/";
    sigs[87]  ="-/";
    sigs[89]  ="/+";
    sigs[96]  ="II/I";
    sigs[98]  ="FF/F";
    sigs[100] ="II/I";
    sigs[102] ="FF/F";
    sigs[104] ="II/I";
    sigs[106] ="FF/F";
    sigs[108] ="II/I";
    sigs[110] ="FF/F";
    sigs[112] ="II/I";
    sigs[114] ="FF/F";
    sigs[116] ="I/I";
    sigs[118] ="F/F";
    sigs[120] ="II/I";
    sigs[122] ="II/I";
    sigs[124] ="II/I";
    sigs[126] ="II/I";
    sigs[128] ="II/I";
    sigs[130] ="II/I";
    sigs[132] ="/";
    sigs[134] ="I/F";
    sigs[139] ="F/I";
    sigs[145] ="I/I";
    sigs[146] ="I/I";
    sigs[147] ="I/I";
    sigs[149] ="FF/I";
    sigs[153] = "I/";
    sigs[154] = "I/";
    sigs[155] = "I/";
    sigs[156] = "I/";
    sigs[157] = "I/";
    sigs[158] = "I/";
    sigs[159] = "II/";
    sigs[160] = "II/";
    sigs[161] = "II/";
    sigs[162] = "II/";
    sigs[163] = "II/";
    sigs[164] = "II/";
    sigs[165] = "AA/";
    sigs[166] = "AA/";
    sigs[167] ="/";
    sigs[168] ="/I";
    sigs[169] ="I/";
    sigs[170] ="I/";
    sigs[171] ="I/";
    sigs[172] ="I/";
    sigs[174] ="F/";
    sigs[176] ="A/";
    sigs[177] ="/";
    sigs[178] ="@/#";
    sigs[179] ="@#/";
    sigs[180] ="A@/#";
    sigs[181] ="A@#/";
    sigs[182] ="</#";
    sigs[184] ="</#";
    sigs[190] ="A/I";
    sigs[193] ="AA/I";
    sigs[194] ="A/A";
    sigs[195] ="A/";
    sigs[198] ="A/";
    sigs[199] ="A/";
    sigs[200] ="/";
    sigs[201] ="/I";
    sigs[203] ="%/#";
    sigs[204] ="%#/";
    sigs[205] =">/#";
    sigs[207] =">/";
    sigs[208] ="I/I";
    sigs[209] ="II/I";
    sigs[210] ="II/I";
    sigs[211] ="II/I";
    sigs[212] ="II/I";
    sigs[213] ="II/I";
    sigs[217] ="FF/I";
    sigs[218] ="FF/I";
    sigs[219] ="FF/I";
    sigs[223] ="AA/I";
    sigs[224] ="AA/A";
    sigs[225] ="I/A";
    sigs[227] ="F/A";
    sigs[229] ="AI/I";
    sigs[230] ="AII/";
    sigs[231] ="/";
    // Assigned only after every entry is set.
    codeop = sigs;
  }

}
