/*
 * Gives a smaller set of syntax-tree node kinds the ids 0 to 47, and jjtNodeName holds 48 display
 * names indexed by those ids. The constant names match KcTreeConstants but the numbers differ, so
 * a kind's id is only meaningful with the interface that defined it. The array order must stay
 * aligned with the ids, so adding a kind means renumbering the later constants and inserting its
 * name at the same position.
 */
package raldelin.tool.scp;

public interface KotoricTreeConstants
{
  /**
   * Declaration kinds start at 1 here, two lower than in KcTreeConstants.
   */
  public int JJTCODETREE = 0;
  public int JJTEXTENDSDECLARATION = 1;
  public int JJTIMPORTDECLARATION = 2;
  public int JJTCONSTANTSDECLARATION = 3;
  public int JJTVARLISTDECLARATION = 4;
  public int JJTVARDECLARATION = 5;
  public int JJTTYPE = 6;

  public int JJTPRIMITIVETYPE = 7;
  public int JJTRESULTTYPE = 8;
  public int JJTMETHODDECLARATION = 9;
  public int JJTFORMALPARAMETER = 10;
  public int JJTNAME = 11;
  public int JJTVOID = 12;

  /**
   * The assignment and expression ids, from 13 up to 33, keep the relative order used in
   * KcTreeConstants, offset by two.
   */
  public int JJTASSIGNEXPRESSION = 13;
  public int JJTASSIGNMENTOPERATOR = 14;

  public int JJTCONDITIONALEXPRESSION = 15;
  public int JJTCONDITIONALOREXPRESSION = 16;
  public int JJTCONDITIONALANDEXPRESSION = 17;
  public int JJTINCLUSIVEOREXPRESSION = 18;
  public int JJTEXCLUSIVEOREXPRESSION = 19;
  public int JJTANDEXPRESSION = 20;
  public int JJTEQUALITYEXPRESSION = 21;
  public int JJTRELATIONALEXPRESSION = 22;
  public int JJTSHIFTEXPRESSION = 23;
  public int JJTADDITIVEEXPRESSION = 24;
  public int JJTMULTIPLICATIVEEXPRESSION = 25;

  public int JJTUNARYEXPRESSION = 26;
  public int JJTCAST = 27;
  public int JJTPRIMARYEXPRESSION = 28;
  public int JJTCOMPPREFIX = 29;
  public int JJTINCDECPREFIX = 30;
  public int JJTARRAYEXPRESSION = 31;
  public int JJTLITERAL = 32;
  public int JJTARGUMENTS = 33;
  public int JJTLABELEDSTATEMENT = 34;
  public int JJTBLOCK = 35;
  public int JJTSTATEMENTEXPRESSION = 36;

  /**
   * After switch at 37 the offset from KcTreeConstants becomes three, because there is no kind
   * between switch and if here.
   */
  public int JJTSWITCHSTATEMENT = 37;
  public int JJTIFSTATEMENT = 38;
  public int JJTWHILESTATEMENT = 39;
  public int JJTDOSTATEMENT = 40;
  public int JJTFORSTATEMENT = 41;
  public int JJTFORPREEXPRESSION = 42;
  public int JJTFORPOSTEXPRESSION = 43;
  public int JJTFORBODYSTATEMENT = 44;
  public int JJTBREAKSTATEMENT = 45;
  public int JJTCONTINUESTATEMENT = 46;
  /**
   * Return is the last kind here; KcTreeConstants goes on past it with further statement and
   * object kinds.
   */
  public int JJTRETURNSTATEMENT = 47;

  /**
   * Indexed by the ids above, so jjtNodeName[JJTRETURNSTATEMENT] is "ReturnStatement" and
   * jjtNodeName[12] is the lowercase "void".
   */
  public String[] jjtNodeName = {
    "CodeTree",
    "ExtendsDeclaration",
    "ImportDeclaration",
    "ConstantsDeclaration",
    "VarListDeclaration",
    "VarDeclaration",
    "Type",
    "PrimitiveType",
    "ResultType",
    "MethodDeclaration",
    "FormalParameter",
    "Name",
    "void",
    "AssignExpression",
    "AssignmentOperator",
    "ConditionalExpression",
    "ConditionalOrExpression",
    "ConditionalAndExpression",
    "InclusiveOrExpression",
    "ExclusiveOrExpression",
    "AndExpression",
    "EqualityExpression",
    "RelationalExpression",
    "ShiftExpression",
    "AdditiveExpression",
    "MultiplicativeExpression",
    "UnaryExpression",
    "Cast",
    "PrimaryExpression",
    "CompPrefix",
    "IncDecPrefix",
    "ArrayExpression",
    "Literal",
    "Arguments",
    "LabeledStatement",
    "Block",
    "StatementExpression",
    "SwitchStatement",
    "IfStatement",
    "WhileStatement",
    "DoStatement",
    "ForStatement",
    "ForPreExpression",
    "ForPostExpression",
    "ForBodyStatement",
    "BreakStatement",
    "ContinueStatement",
    "ReturnStatement",
    };
}
