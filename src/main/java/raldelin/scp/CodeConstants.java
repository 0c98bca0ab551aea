package raldelin.scp;

/**
 * A constant definition of the byte code.
 */
public interface CodeConstants{
	public static final int
	I_NOP             =   0,
	I_ACONST_NULL     =   1,
	I_ICONST_M1       =   2,
	I_ICONST_0        =   3,
	I_ICONST_1        =   4,
	I_ICONST_2        =   5,
	I_ICONST_3        =   6,
	I_ICONST_4        =   7,
	I_ICONST_5        =   8,
	I_FCONST_0        =   11,
	I_FCONST_1        =   12,

	I_FCONST_2        =   13,
	I_BIPUSH          =   16,  // signed byte
	I_SIPUSH          =   17,  // signed short
	I_LDC             =   18,  // constant pool index byte
	I_LDC_W           =   19,  // constant pool index short
	I_ILOAD           =   21,  // local byte  
	I_FLOAD           =   23,  // local byte  
	I_ALOAD           =   25,  // local byte
	I_ILOAD_0         =   26,
	I_ILOAD_1         =   27,
	I_ILOAD_2         =   28,
	I_ILOAD_3         =   29,
	I_FLOAD_0         =   34,
	I_FLOAD_1         =   35,
	I_FLOAD_2         =   36,
	I_FLOAD_3         =   37,  
	I_ALOAD_0         =   42,
	I_ALOAD_1         =   43,
	I_ALOAD_2         =   44,
	I_ALOAD_3         =   45,  
	I_IALOAD          =   46,
	I_FALOAD          =   48,

	I_AALOAD          =   50,            
	I_BALOAD          =   51,             
	I_CALOAD          =   52,             
	I_SALOAD          =   53,             
	I_ISTORE          =   54,  // local byte
	I_FSTORE          =   56,  // local byte
	I_ASTORE          =   58,  // local byte

	I_ISTORE_0        =   59,
	I_ISTORE_1        =   60,
	I_ISTORE_2        =   61,
	I_ISTORE_3        =   62,
	I_FSTORE_0        =   67,
	I_FSTORE_1        =   68,
	I_FSTORE_2        =   69,
	I_FSTORE_3        =   70,
	I_ASTORE_0        =   75,
	I_ASTORE_1        =   76,
	I_ASTORE_2        =   77,
	I_ASTORE_3        =   78,
	I_IASTORE         =   79,
	I_FASTORE         =   81,

	I_AASTORE         =   83,            
	I_BASTORE         =   84,            
	I_CASTORE         =   85,            
	I_SASTORE         =   86,            
	I_POP             =   87,
	I_DUP             =   89,

	I_IADD            =   96,
	I_FADD            =   98,
	I_ISUB            =  100,
	I_FSUB            =  102,
	I_IMUL            =  104,
	I_FMUL            =  106,
	I_IDIV            =  108,
	I_FDIV            =  110,
	I_IREM            =  112,
	I_FREM            =  114,
	I_INEG            =  116,
	I_FNEG            =  118,
	I_ISHL            =  120,           
	I_ISHR            =  122,
	I_IUSHR           =  124,
	I_IAND            =  126,
	I_IOR             =  128,
	I_IXOR            =  130,           
	I_IINC            =  132,  // local byte, const byte

	I_I2F             =  134,           
	I_F2I             =  139,           
	I_I2C             =  145,
	I_I2B             =  146,           
	I_I2S             =  147,

	I_FCMPL           =  149,
	I_IFEQ            =  153,   // signed offset byte
	I_IFNE            =  154,   // signed offset byte
	I_IFLT            =  155,   // signed offset byte
	I_IFGE            =  156,   // signed offset byte
	I_IFGT            =  157,   // signed offset byte
	I_IFLE            =  158,   // signed offset byte
	I_IF_ICMPEQ       =  159,   // signed offset byte
	I_IF_ICMPNE       =  160,   // signed offset byte
	I_IF_ICMPLT       =  161,   // signed offset byte
	I_IF_ICMPGE       =  162,   // signed offset byte
	I_IF_ICMPGT       =  163,   // signed offset byte
	I_IF_ICMPLE       =  164,   // signed offset byte
	I_IF_ACMPEQ       =  165,   // signed offset byte
	I_IF_ACMPNE       =  166,   // signed offset byte
	I_GOTO            =  167,   // signed offset byte
	I_JSR             =  168,   // signed offset byte
	I_RET             =  169,   // local byte 
	I_TABLESWITCH     =  170,   // unsigned offset byte 
	I_LOOKUPSWITCH    =  171,   // unsigned offset byte

	I_IRETURN         =  172,
	I_FRETURN         =  174,
	I_ARETURN         =  176,
	I_RETURN          =  177,

	// kfield resolving is required
	I_GETSTATIC       =  178,   // constant pool index short
	I_PUTSTATIC       =  179,   // constant pool index short
	I_GETFIELD        =  180,   // constant pool index short
	I_PUTFIELD        =  181,   // constant pool index short

	// kmethod resolving is required
	I_INVOKEVIRTUAL   =  182,   // constant pool index short, local byte
	I_INVOKESTATIC    =  184,   // constant pool index short, local byte

	I_ARRAYLENGTH     =  190,

	I_INSTANCEOF      =  193,
	I_MONITORENTER    =  194,
	I_MONITOREXIT     =  195,
	I_IFNULL          =  198,   // signed offset byte
	I_IFNONNULL       =  199,   // signed offset byte
	I_GOTO_W          =  200,   // signed offset byte
	I_JSR_W           =  201,   // signed offset short

	I_GETKFIELD       =  203,   // parent index, constant pool index short
	I_PUTKFIELD       =  204,   // parent index, constant pool index short
	I_KINVOKE         =  205,   // kmethod resolving is not required, local byte
	I_KINVOKESCP      =  206,   // object reference, local byte, name short
	I_KINVOKENEW      =  207,   // resolving is not required, local byte

	I_NOT             =  208,

	// MACRO fusion
	I_ISCOR           =  209,   // if t==true goto v2
	I_ISCAND          =  210,   // if t==false goto v2
	I_ICMP_EQ         =  211,   // if(v1 == v2) t=true; else t=false
	I_ICMP_GT         =  212,   // if(v1 >  v2) t=true; else t=false
	I_ICMP_GE         =  213,   // if(v1 >= v2) t=true; else t=false

	I_FCMP_EQ         =  217,   // if(v1 == v2) t=true; else t=false
	I_FCMP_GT         =  218,   // if(v1 >  v2) t=true; else t=false
	I_FCMP_GE         =  219,   // if(v1 >= v2) t=true; else t=false

	I_ACMP_EQ         =  223,   // if(v1 == v2) t=true; else t=false

	I_STADD           =  224,   // String.append for 2 strings

	I_I2ST            =  225,   // Integer to String
	I_F2ST            =  227,   // Float to String

	I_VALOAD          =  229,   // vec[i]
	I_VASTORE         =  230,   // vec[i]=n;

	I_ONSIGNAL        =  231,   // signal(args)

	SIG_INTERRUPT     =    0,
	SIG_APPERROR      =    1,
	SIG_RUNERROR      =    2;
}
