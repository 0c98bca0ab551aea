package raldelin.tool.scp;

/**
 * Token kinds of the Kc language. The code compares kinds by number, so these values are fixed.
 * Kinds without a constant here are unused.
 */
public interface KcConstants {
	int EOF = 0;
	int SINGLE_LINE_COMMENT = 6;
	int FORMAL_COMMENT = 7;
	int MULTI_LINE_COMMENT = 8;
	int BREAK = 9;
	int CASE = 10;
	int COMPILE = 12;
	int CONSTANTS = 13;
	int CONTINUE = 14;
	int _DEFAULT = 15;
	int ELSE = 17;
	int EXTENDS = 18;
	int FOR = 19;
	int FALSE = 20;
	int GOTO = 21;
	int IF = 22;
	int IMPORT = 23;
	int NULL = 26;
	int ON = 27;
	int RETURN = 28;
	int THIS = 29;
	int TRUE = 30;
	int SWITCH = 31;
	int INT = 34;
	int SHORT = 35;
	int BYTE = 36;
	int CHAR = 37;
	int FLOAT = 38;
	int BOOLEAN = 39;
	int VOID = 40;
	int WHILE = 41;
	int HASH = 45;
	int INTEGER_LITERAL = 48;
	int DECIMAL_LITERAL = 49;
	int HEX_LITERAL = 50;
	int OCTAL_LITERAL = 51;
	int FLOATING_POINT_LITERAL = 52;
	int EXPONENT = 53;
	int CHARACTER_LITERAL = 54;
	int STRING_LITERAL = 55;
	int IDENTIFIER = 56;
	int LETTER = 57;
	int DIGIT = 58;
	int LPAREN = 59;
	int RPAREN = 60;
	int LBRACE = 61;
	int RBRACE = 62;
	int LBRACKET = 63;
	int RBRACKET = 64;
	int SEMICOLON = 65;
	int COMMA = 66;
	int DOT = 67;
	int ASSIGN = 68;
	int GT = 69;
	int LT = 70;
	int BANG = 71;
	int TILDE = 72;
	int HOOK = 73;
	int COLON = 74;
	int EQ = 75;
	int LE = 76;
	int GE = 77;
	int NE = 78;
	int SC_OR = 79;
	int SC_AND = 80;
	int INCR = 81;
	int DECR = 82;
	int PLUS = 83;
	int MINUS = 84;
	int STAR = 85;
	int SLASH = 86;
	int BIT_AND = 87;
	int BIT_OR = 88;
	int XOR = 89;
	int REM = 90;
	int LSHIFT = 91;
	int RSIGNEDSHIFT = 92;
	int RUNSIGNEDSHIFT = 93;
	int PLUSASSIGN = 94;
	int MINUSASSIGN = 95;
	int STARASSIGN = 96;
	int SLASHASSIGN = 97;
	int ANDASSIGN = 98;
	int ORASSIGN = 99;
	int XORASSIGN = 100;
	int REMASSIGN = 101;
	int LSHIFTASSIGN = 102;
	int RSIGNEDSHIFTASSIGN = 103;
	int RUNSIGNEDSHIFTASSIGN = 104;

	int DEFAULT = 0;

	String[] tokenImage = {
		"<EOF>",
		"\" \"",
		"\"\\t\"",
		"\"\\n\"",
		"\"\\r\"",
		"\"\\f\"",
		"<SINGLE_LINE_COMMENT>",
		"<FORMAL_COMMENT>",
		"<MULTI_LINE_COMMENT>",
		"\"break\"",
		"\"case\"",
		"<unused 11>",
		"\"compile\"",
		"\"constants\"",
		"\"continue\"",
		"\"default\"",
		"<unused 16>",
		"\"else\"",
		"\"extends\"",
		"\"for\"",
		"\"false\"",
		"\"goto\"",
		"\"if\"",
		"\"import\"",
		"<unused 24>",
		"<unused 25>",
		"\"null\"",
		"\"on\"",
		"\"return\"",
		"\"this\"",
		"\"true\"",
		"\"switch\"",
		"<unused 32>",
		"<unused 33>",
		"\"int\"",
		"\"short\"",
		"\"byte\"",
		"\"char\"",
		"\"float\"",
		"\"boolean\"",
		"\"void\"",
		"\"while\"",
		"<unused 42>",
		"<unused 43>",
		"<unused 44>",
		"\"#\"",
		"<unused 46>",
		"<unused 47>",
		"<INTEGER_LITERAL>",
		"<DECIMAL_LITERAL>",
		"<HEX_LITERAL>",
		"<OCTAL_LITERAL>",
		"<FLOATING_POINT_LITERAL>",
		"<EXPONENT>",
		"<CHARACTER_LITERAL>",
		"<STRING_LITERAL>",
		"<IDENTIFIER>",
		"<LETTER>",
		"<DIGIT>",
		"\"(\"",
		"\")\"",
		"\"{\"",
		"\"}\"",
		"\"[\"",
		"\"]\"",
		"\";\"",
		"\",\"",
		"\".\"",
		"\"=\"",
		"\">\"",
		"\"<\"",
		"\"!\"",
		"\"~\"",
		"\"?\"",
		"\":\"",
		"\"==\"",
		"\"<=\"",
		"\">=\"",
		"\"!=\"",
		"\"||\"",
		"\"&&\"",
		"\"++\"",
		"\"--\"",
		"\"+\"",
		"\"-\"",
		"\"*\"",
		"\"/\"",
		"\"&\"",
		"\"|\"",
		"\"^\"",
		"\"%\"",
		"\"<<\"",
		"\">>\"",
		"\">>>\"",
		"\"+=\"",
		"\"-=\"",
		"\"*=\"",
		"\"/=\"",
		"\"&=\"",
		"\"|=\"",
		"\"^=\"",
		"\"%=\"",
		"\"<<=\"",
		"\">>=\"",
		"\">>>=\"",
	};
}
