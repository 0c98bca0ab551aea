package raldelin.tool.scp;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parser of the Kc language: script classes (CodeTree) and object/config text (ObjectRead).
 * Builds the SimpleNode trees that CodeBuilder, KcMethod and ObjectReader walk. Expression nodes
 * are made only when they have more than one child; a binary node holds its operands as children
 * and the operator tokens between them as tokens.
 */
public class Kc implements KcConstants, KcTreeConstants {
	private static final HashMap<String, Integer> words = new HashMap<String, Integer>();
	static {
		for (int i = 9; i < tokenImage.length; i++) {
			String s = tokenImage[i];
			if (s.charAt(0) == '"') {
				words.put(s.substring(1, s.length() - 1), new Integer(i));
			}
		}
	}

	/** Binary levels from the loosest: node id, then the operator kinds of that level. */
	private static final int[][] binary = {
		{JJTCONDITIONALOREXPRESSION, SC_OR},
		{JJTCONDITIONALANDEXPRESSION, SC_AND},
		{JJTINCLUSIVEOREXPRESSION, BIT_OR},
		{JJTEXCLUSIVEOREXPRESSION, XOR},
		{JJTANDEXPRESSION, BIT_AND},
		{JJTEQUALITYEXPRESSION, EQ, NE},
		{JJTRELATIONALEXPRESSION, LT, GT, LE, GE},
		{JJTSHIFTEXPRESSION, LSHIFT, RSIGNEDSHIFT, RUNSIGNEDSHIFT},
		{JJTADDITIVEEXPRESSION, PLUS, MINUS},
		{JJTMULTIPLICATIVEEXPRESSION, STAR, SLASH, REM},
	};

	private Reader input;
	private ArrayList<Token> tokens;
	private int pos;

	private String src;
	private int p, line, column, lastLine, lastColumn;

	public Kc(Reader r) {
		input = r;
	}

	/** Parses a script class; the root node has id JJTCODETREE. */
	public SimpleNode CodeTree() throws ParseException {
		tokenize();
		SimpleNode n = node(JJTCODETREE, la(0));
		while (la(0).kind != EOF) {
			add(n, ClassMember());
		}
		return n;
	}

	/**
	 * Parses an object description; the root node has id JJTOBJECTREAD. Child 0 is the class name
	 * written as [name] at the top, then imports, constants and statements in source order.
	 */
	public SimpleNode ObjectRead() throws ParseException {
		tokenize();
		SimpleNode n = node(JJTOBJECTREAD, la(0));
		expect(LBRACKET);
		add(n, Name());
		expect(RBRACKET);
		while (la(0).kind != EOF) {
			switch (la(0).kind) {
			case IMPORT:
				add(n, ImportDeclaration());
				break;
			case CONSTANTS:
				add(n, Declaration(JJTCONSTANTSDECLARATION));
				break;
			default:
				add(n, Statement());
			}
		}
		return n;
	}

	// declarations

	private SimpleNode ClassMember() throws ParseException {
		Token t = la(0);
		switch (t.kind) {
		case EXTENDS:
			return Declaration(JJTEXTENDSDECLARATION);
		case IMPORT:
			return ImportDeclaration();
		case CONSTANTS:
			return Declaration(JJTCONSTANTSDECLARATION);
		case VOID:
			next();
			return MethodDeclaration(t, node(JJTRESULTTYPE, t));
		}
		SimpleNode type = Type();
		if (la(0).kind == IDENTIFIER && la(1).kind == LPAREN) {
			type.id = JJTRESULTTYPE;
			return MethodDeclaration(t, type);
		}
		SimpleNode n = VarListDeclaration(t, type);
		expect(SEMICOLON);
		return n;
	}

	/** keyword Name ; */
	private SimpleNode Declaration(int id) throws ParseException {
		SimpleNode n = node(id, next());
		add(n, Name());
		expect(SEMICOLON);
		return n;
	}

	/** import a.b; or import a.b.*; the node keeps only the package or class name. */
	private SimpleNode ImportDeclaration() throws ParseException {
		SimpleNode n = node(JJTIMPORTDECLARATION, next());
		add(n, Name());
		if (accept(DOT)) {
			expect(STAR);
		}
		expect(SEMICOLON);
		return n;
	}

	/** Children: the result type, the formal parameters, then the body block unless it is ";". */
	private SimpleNode MethodDeclaration(Token first, SimpleNode type) throws ParseException {
		SimpleNode n = node(JJTMETHODDECLARATION, first);
		n.addToken(expect(IDENTIFIER));
		add(n, type);
		expect(LPAREN);
		if (la(0).kind != RPAREN) {
			do {
				SimpleNode f = node(JJTFORMALPARAMETER, la(0));
				add(f, Type());
				f.addToken(expect(IDENTIFIER));
				f.arraydim += dims();
				add(n, f);
			} while (accept(COMMA));
		}
		expect(RPAREN);
		if (!accept(SEMICOLON)) {
			add(n, Block());
		}
		return n;
	}

	/** Child 0 is the type, then one VarDeclaration per declared name. */
	private SimpleNode VarListDeclaration(Token first, SimpleNode type) throws ParseException {
		SimpleNode n = node(JJTVARLISTDECLARATION, first);
		add(n, type);
		do {
			Token t = expect(IDENTIFIER);
			SimpleNode v = node(JJTVARDECLARATION, t);
			v.addToken(t);
			v.arraydim = dims();
			if (accept(ASSIGN)) {
				add(v, Expression());
			}
			add(n, v);
		} while (accept(COMMA));
		return n;
	}

	private SimpleNode Type() throws ParseException {
		SimpleNode n = node(JJTTYPE, la(0));
		TypeBody(n);
		return n;
	}

	/** Adds a PrimitiveType or a Name to n and counts the [] after it in n.arraydim. */
	private void TypeBody(SimpleNode n) throws ParseException {
		Token t = la(0);
		if (t.kind >= INT && t.kind <= BOOLEAN) {
			SimpleNode pt = node(JJTPRIMITIVETYPE, next());
			pt.addToken(t);
			add(n, pt);
		} else {
			SimpleNode name = node(JJTNAME, t);
			name.addToken(expect(IDENTIFIER));
			moreNames(name);
			add(n, name);
		}
		n.arraydim += dims();
	}

	private int dims() throws ParseException {
		int d = 0;
		while (accept(LBRACKET)) {
			expect(RBRACKET);
			d++;
		}
		return d;
	}

	/** this or an identifier, then .identifier as long as they follow. */
	private SimpleNode Name() throws ParseException {
		Token t = la(0);
		SimpleNode n = node(JJTNAME, t);
		n.addToken(t.kind == THIS ? next() : expect(IDENTIFIER));
		moreNames(n);
		return n;
	}

	private void moreNames(SimpleNode n) {
		while (la(0).kind == DOT && la(1).kind == IDENTIFIER) {
			next();
			n.addToken(next());
		}
	}

	// statements

	private SimpleNode Statement() throws ParseException {
		Token t = la(0);
		SimpleNode n;
		switch (t.kind) {
		case SEMICOLON:
			next();
			return node(JJTBLOCK, t);
		case LBRACE:
			return Block();
		case IF:
			next();
			n = node(JJTIFSTATEMENT, t);
			add(n, Condition());
			add(n, Statement());
			if (accept(ELSE)) {
				add(n, Statement());
			}
			return n;
		case WHILE:
			next();
			n = node(JJTWHILESTATEMENT, t);
			add(n, Condition());
			add(n, Statement());
			return n;
		case FOR:
			return ForStatement();
		case SWITCH:
			return SwitchStatement();
		case BREAK:
		case CONTINUE:
			next();
			n = node(t.kind == BREAK ? JJTBREAKSTATEMENT : JJTCONTINUESTATEMENT, t);
			if (la(0).kind == IDENTIFIER) {
				n.addToken(next());
			}
			expect(SEMICOLON);
			return n;
		case RETURN:
			next();
			n = node(JJTRETURNSTATEMENT, t);
			if (la(0).kind != SEMICOLON) {
				add(n, Expression());
			}
			expect(SEMICOLON);
			return n;
		case GOTO:
			next();
			n = node(JJTGOTOSTATEMENT, t);
			n.addToken(expect(IDENTIFIER));
			expect(SEMICOLON);
			return n;
		case ON:
			// on <signal> goto <label>;
			next();
			n = node(JJTONSTATEMENT, t);
			n.addToken(expect(IDENTIFIER));
			expect(GOTO);
			n.addToken(expect(IDENTIFIER));
			expect(SEMICOLON);
			return n;
		case IDENTIFIER:
			if (la(1).kind == COLON) {
				next();
				next();
				n = node(JJTLABELEDSTATEMENT, t);
				n.addToken(t);
				return n;
			}
			if (!declarationAhead()) {
				break;
			}
		case INT:
		case SHORT:
		case BYTE:
		case CHAR:
		case FLOAT:
		case BOOLEAN:
			n = VarListDeclaration(t, Type());
			expect(SEMICOLON);
			return n;
		}
		n = StatementExpression();
		expect(SEMICOLON);
		return n;
	}

	/** At an identifier: a type name, optional [], then another identifier. */
	private boolean declarationAhead() {
		int k = 1;
		while (la(k).kind == DOT && la(k + 1).kind == IDENTIFIER) {
			k += 2;
		}
		while (la(k).kind == LBRACKET && la(k + 1).kind == RBRACKET) {
			k += 2;
		}
		return la(k).kind == IDENTIFIER;
	}

	private SimpleNode Condition() throws ParseException {
		expect(LPAREN);
		SimpleNode n = Expression();
		expect(RPAREN);
		return n;
	}

	private SimpleNode Block() throws ParseException {
		SimpleNode n = node(JJTBLOCK, expect(LBRACE));
		while (!accept(RBRACE)) {
			add(n, Statement());
		}
		return n;
	}

	/**
	 * Children, each only when present: ForPreExpression, the condition, ForPostExpression, and
	 * ForBodyStatement holding the body.
	 */
	private SimpleNode ForStatement() throws ParseException {
		SimpleNode n = node(JJTFORSTATEMENT, next());
		expect(LPAREN);
		if (la(0).kind != SEMICOLON) {
			add(n, StatementExpressions(JJTFORPREEXPRESSION));
		}
		expect(SEMICOLON);
		if (la(0).kind != SEMICOLON) {
			add(n, Expression());
		}
		expect(SEMICOLON);
		if (la(0).kind != RPAREN) {
			add(n, StatementExpressions(JJTFORPOSTEXPRESSION));
		}
		expect(RPAREN);
		SimpleNode body = node(JJTFORBODYSTATEMENT, la(0));
		add(body, Statement());
		add(n, body);
		return n;
	}

	private SimpleNode StatementExpressions(int id) throws ParseException {
		SimpleNode n = node(id, la(0));
		do {
			add(n, StatementExpression());
		} while (accept(COMMA));
		return n;
	}

	/**
	 * Child 0 is the selector. The body is flat: a case label adds its expression, default adds a
	 * Default node, and statements follow in place.
	 */
	private SimpleNode SwitchStatement() throws ParseException {
		SimpleNode n = node(JJTSWITCHSTATEMENT, next());
		add(n, Condition());
		expect(LBRACE);
		while (!accept(RBRACE)) {
			Token t = la(0);
			if (accept(CASE)) {
				add(n, Expression());
				expect(COLON);
			} else if (accept(_DEFAULT)) {
				expect(COLON);
				add(n, node(JJTDEFAULT, t));
			} else {
				add(n, Statement());
			}
		}
		return n;
	}

	/** Children: the expression, or for an assignment the target, the operator and the value. */
	private SimpleNode StatementExpression() throws ParseException {
		SimpleNode n = node(JJTSTATEMENTEXPRESSION, la(0));
		add(n, ConditionalExpression());
		if (assignAhead()) {
			add(n, AssignmentOperator());
			add(n, Expression());
		}
		return n;
	}

	// expressions

	private SimpleNode Expression() throws ParseException {
		Token t = la(0);
		SimpleNode left = ConditionalExpression();
		if (!assignAhead()) {
			return left;
		}
		SimpleNode n = node(JJTASSIGNEXPRESSION, t);
		add(n, left);
		add(n, AssignmentOperator());
		add(n, Expression());
		return n;
	}

	private boolean assignAhead() {
		int k = la(0).kind;
		return k == ASSIGN || (k >= PLUSASSIGN && k <= RUNSIGNEDSHIFTASSIGN);
	}

	private SimpleNode AssignmentOperator() {
		Token t = next();
		SimpleNode n = node(JJTASSIGNMENTOPERATOR, t);
		n.addToken(t);
		return n;
	}

	private SimpleNode ConditionalExpression() throws ParseException {
		Token t = la(0);
		SimpleNode c = BinaryExpression(0);
		if (!accept(HOOK)) {
			return c;
		}
		SimpleNode n = node(JJTCONDITIONALEXPRESSION, t);
		add(n, c);
		add(n, Expression());
		expect(COLON);
		add(n, ConditionalExpression());
		return n;
	}

	private SimpleNode BinaryExpression(int level) throws ParseException {
		if (level == binary.length) {
			return UnaryExpression();
		}
		Token t = la(0);
		SimpleNode left = BinaryExpression(level + 1);
		SimpleNode n = null;
		while (isOperator(la(0).kind, binary[level])) {
			if (n == null) {
				n = node(binary[level][0], t);
				add(n, left);
			}
			n.addToken(next());
			add(n, BinaryExpression(level + 1));
		}
		return n != null ? n : left;
	}

	private static boolean isOperator(int kind, int[] level) {
		for (int i = 1; i < level.length; i++) {
			if (level[i] == kind) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One UnaryExpression per operator: [Cast, operand], [CompPrefix, operand],
	 * [IncDecPrefix, operand] or, for a postfix ++/--, [operand, IncDecPrefix].
	 */
	private SimpleNode UnaryExpression() throws ParseException {
		Token t = la(0);
		SimpleNode n = node(JJTUNARYEXPRESSION, t);
		switch (t.kind) {
		case PLUS:
		case MINUS:
		case BANG:
		case TILDE:
			add(n, Prefix(JJTCOMPPREFIX));
			add(n, UnaryExpression());
			return n;
		case INCR:
		case DECR:
			add(n, Prefix(JJTINCDECPREFIX));
			add(n, UnaryExpression());
			return n;
		case LPAREN:
			if (castAhead()) {
				SimpleNode c = node(JJTCAST, next());
				TypeBody(c);
				expect(RPAREN);
				add(n, c);
				add(n, UnaryExpression());
				return n;
			}
		}
		SimpleNode e = PrimaryExpression();
		if (la(0).kind != INCR && la(0).kind != DECR) {
			return e;
		}
		add(n, e);
		add(n, Prefix(JJTINCDECPREFIX));
		return n;
	}

	private SimpleNode Prefix(int id) {
		Token t = next();
		SimpleNode n = node(id, t);
		n.addToken(t);
		return n;
	}

	/**
	 * At "(": a primitive type, a name followed by [], or a name followed by ")" and the start of
	 * an operand other than + or -.
	 */
	private boolean castAhead() {
		int kind = la(1).kind;
		if (kind >= INT && kind <= BOOLEAN) {
			return true;
		}
		if (kind != IDENTIFIER) {
			return false;
		}
		int k = 2;
		while (la(k).kind == DOT && la(k + 1).kind == IDENTIFIER) {
			k += 2;
		}
		if (la(k).kind == LBRACKET) {
			return la(k + 1).kind == RBRACKET;
		}
		if (la(k).kind != RPAREN) {
			return false;
		}
		switch (la(k + 1).kind) {
		case TILDE:
		case BANG:
		case LPAREN:
		case IDENTIFIER:
		case THIS:
		case INTEGER_LITERAL:
		case FLOATING_POINT_LITERAL:
		case CHARACTER_LITERAL:
		case STRING_LITERAL:
		case TRUE:
		case FALSE:
		case NULL:
			return true;
		}
		return false;
	}

	/**
	 * A literal, a name, a parenthesised expression, an embedded object or a compiled class,
	 * followed by any number of Arguments, ArrayExpression or .name parts.
	 */
	private SimpleNode PrimaryExpression() throws ParseException {
		Token t = la(0);
		SimpleNode prefix;
		switch (t.kind) {
		case INTEGER_LITERAL:
		case FLOATING_POINT_LITERAL:
		case CHARACTER_LITERAL:
		case STRING_LITERAL:
		case TRUE:
		case FALSE:
		case NULL:
			prefix = node(JJTLITERAL, next());
			prefix.addToken(t);
			break;
		case IDENTIFIER:
		case THIS:
			prefix = Name();
			break;
		case LPAREN:
			prefix = Condition();
			break;
		case HASH:
			prefix = EmbededObject();
			break;
		case COMPILE:
			prefix = Compile();
			break;
		default:
			throw error("an expression");
		}
		SimpleNode n = null;
		while (true) {
			SimpleNode s;
			Token st = la(0);
			if (st.kind == LPAREN) {
				s = Arguments();
			} else if (st.kind == LBRACKET) {
				next();
				s = node(JJTARRAYEXPRESSION, st);
				add(s, Expression());
				expect(RBRACKET);
			} else if (st.kind == DOT) {
				next();
				s = node(JJTNAME, la(0));
				s.addToken(expect(IDENTIFIER));
				moreNames(s);
			} else {
				break;
			}
			if (n == null) {
				n = node(JJTPRIMARYEXPRESSION, t);
				add(n, prefix);
			}
			add(n, s);
		}
		return n != null ? n : prefix;
	}

	private SimpleNode Arguments() throws ParseException {
		SimpleNode n = node(JJTARGUMENTS, expect(LPAREN));
		if (la(0).kind != RPAREN) {
			do {
				add(n, Expression());
			} while (accept(COMMA));
		}
		expect(RPAREN);
		return n;
	}

	/**
	 * #(a, b, ...) gives [Arguments], an array. #Name(args) { statements } gives
	 * [Name, Arguments, statements...], an object made by a constructor or method and then set up
	 * by the statements; the block is optional.
	 */
	private SimpleNode EmbededObject() throws ParseException {
		SimpleNode n = node(JJTEMBEDEDOBJECT, next());
		if (la(0).kind == LPAREN) {
			add(n, Arguments());
			return n;
		}
		add(n, Name());
		add(n, Arguments());
		if (accept(LBRACE)) {
			while (!accept(RBRACE)) {
				add(n, Statement());
			}
		}
		return n;
	}

	/** compile Name { class body } gives [Name, EmbededCodeTree]; the builders use child 1. */
	private SimpleNode Compile() throws ParseException {
		SimpleNode n = node(JJTCOMPILE, next());
		add(n, Name());
		SimpleNode tree = node(JJTEMBEDEDCODETREE, expect(LBRACE));
		while (!accept(RBRACE)) {
			add(tree, ClassMember());
		}
		add(n, tree);
		return n;
	}

	// tree and token helpers

	private SimpleNode node(int id, Token t) {
		SimpleNode n = new SimpleNode(this, id);
		n.s_line = t.beginLine;
		n.s_column = t.beginColumn;
		return n;
	}

	private static void add(SimpleNode parent, SimpleNode child) {
		child.jjtSetParent(parent);
		parent.jjtAddChild(child, parent.jjtGetNumChildren());
	}

	private Token la(int k) {
		int i = pos + k;
		return tokens.get(i < tokens.size() ? i : tokens.size() - 1);
	}

	private Token next() {
		Token t = la(0);
		if (t.kind != EOF) {
			pos++;
		}
		return t;
	}

	private boolean accept(int kind) {
		if (la(0).kind != kind) {
			return false;
		}
		next();
		return true;
	}

	private Token expect(int kind) throws ParseException {
		if (la(0).kind != kind) {
			throw error(tokenImage[kind]);
		}
		return next();
	}

	private ParseException error(String expected) {
		Token t = la(0);
		return new ParseException("Encountered " + (t.kind == EOF ? "<EOF>" : "\"" + t.image + "\"")
			+ " at line " + t.beginLine + ", column " + t.beginColumn + ". Was expecting "
			+ expected + ".", t);
	}

	// lexer

	/** Reads the whole input and splits it into tokens; whitespace and comments are dropped. */
	private void tokenize() throws ParseException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			for (int len; (len = input.read(buf)) > 0;) {
				sb.append(buf, 0, len);
			}
		} catch (IOException e) {
			throw new ParseException(e.toString(), null);
		}
		src = sb.toString();
		p = 0;
		line = 1;
		column = 1;
		pos = 0;
		tokens = new ArrayList<Token>();
		Token prev = null;
		while (true) {
			skip();
			Token t = new Token();
			t.beginLine = line;
			t.beginColumn = column;
			int start = p;
			t.kind = p < src.length() ? scan() : EOF;
			t.image = src.substring(start, p);
			t.endLine = p > start ? lastLine : line;
			t.endColumn = p > start ? lastColumn : column;
			if (prev != null) {
				prev.next = t;
			}
			tokens.add(t);
			prev = t;
			if (t.kind == EOF) {
				return;
			}
		}
	}

	/** Character k places ahead, or \uffff past the end. */
	private char ch(int k) {
		return p + k < src.length() ? src.charAt(p + k) : '\uffff';
	}

	private void advance() {
		lastLine = line;
		lastColumn = column;
		if (src.charAt(p++) == '\n') {
			line++;
			column = 1;
		} else {
			column++;
		}
	}

	private void skip() throws ParseException {
		while (p < src.length()) {
			char c = ch(0);
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				advance();
			} else if (c == '/' && ch(1) == '/') {
				while (p < src.length() && ch(0) != '\n' && ch(0) != '\r') {
					advance();
				}
			} else if (c == '/' && ch(1) == '*') {
				int l = line, col = column;
				advance();
				advance();
				while (!(ch(0) == '*' && ch(1) == '/')) {
					if (p >= src.length()) {
						throw lexicalError("unterminated comment", l, col);
					}
					advance();
				}
				advance();
				advance();
			} else {
				return;
			}
		}
	}

	private int scan() throws ParseException {
		int l = line, col = column;
		char c = ch(0);
		if (Character.isJavaIdentifierStart(c)) {
			int start = p;
			do {
				advance();
			} while (Character.isJavaIdentifierPart(ch(0)));
			Integer kw = words.get(src.substring(start, p));
			return kw != null ? kw.intValue() : IDENTIFIER;
		}
		if (isDigit(c) || (c == '.' && isDigit(ch(1)))) {
			return number();
		}
		if (c == '"' || c == '\'') {
			advance();
			int n = 0;
			while (ch(0) != c) {
				if (p >= src.length() || ch(0) == '\n' || ch(0) == '\r') {
					throw lexicalError("unterminated literal", l, col);
				}
				if (ch(0) == '\\') {
					advance();
					if (p >= src.length()) {
						throw lexicalError("unterminated literal", l, col);
					}
				}
				advance();
				n++;
			}
			advance();
			if (c == '\'' && n != 1) {
				throw lexicalError("bad character literal", l, col);
			}
			return c == '"' ? STRING_LITERAL : CHARACTER_LITERAL;
		}
		// longest operator first
		for (int len = 4; len > 0; len--) {
			if (p + len <= src.length()) {
				Integer kind = words.get(src.substring(p, p + len));
				if (kind != null && kind.intValue() >= HASH) {
					for (int i = 0; i < len; i++) {
						advance();
					}
					return kind.intValue();
				}
			}
		}
		throw lexicalError("unexpected character \"" + c + "\"", l, col);
	}

	/** Decimal or 0x hex integers; floats with a point, an exponent or an f/d suffix. */
	private int number() {
		if (ch(0) == '0' && ch(1) == 'x' && isHex(ch(2))) {
			advance();
			advance();
			while (isHex(ch(0))) {
				advance();
			}
			return INTEGER_LITERAL;
		}
		boolean isfloat = false;
		while (isDigit(ch(0))) {
			advance();
		}
		if (ch(0) == '.') {
			isfloat = true;
			advance();
			while (isDigit(ch(0))) {
				advance();
			}
		}
		char e = ch(0);
		if ((e == 'e' || e == 'E')
			&& (isDigit(ch(1)) || ((ch(1) == '+' || ch(1) == '-') && isDigit(ch(2))))) {
			isfloat = true;
			advance();
			advance();
			while (isDigit(ch(0))) {
				advance();
			}
		}
		e = ch(0);
		if (e == 'f' || e == 'F' || e == 'd' || e == 'D') {
			isfloat = true;
			advance();
		}
		return isfloat ? FLOATING_POINT_LITERAL : INTEGER_LITERAL;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isHex(char c) {
		return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private ParseException lexicalError(String what, int l, int col) {
		Token t = new Token();
		t.beginLine = l;
		t.beginColumn = col;
		return new ParseException("Lexical error at line " + l + ", column " + col + ": " + what
			+ ".", t);
	}
}
