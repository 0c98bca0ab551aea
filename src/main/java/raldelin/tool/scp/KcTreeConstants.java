/*
 * Assigns each syntax-tree node kind an int id from 0 to 56, and jjtNodeName gives each kind's
 * display name, looked up by that id. The array order must match the ids exactly: 57 names for 57
 * ids, so inserting a kind means renumbering every later constant and keeping the name at the same
 * position. CodeWriter implements this interface, so these ids are visible there without
 * qualification.
 */
package raldelin.tool.scp;

public interface KcTreeConstants
{
  /**
   * Ids 0 to 2 are kinds that KotoricTreeConstants does not have, so from here on the same names
   * carry different numbers in the two interfaces.
   */
  public int JJTCODETREE = 0;
  public int JJTOBJECTREAD = 1;
  public int JJTEMBEDEDCODETREE = 2;

  /**
   * JJTEXTENDSDECLARATION is 3 here but 1 in KotoricTreeConstants, so an id must be looked up in
   * the table of the interface that produced it.
   */
  public int JJTEXTENDSDECLARATION = 3;
  public int JJTIMPORTDECLARATION = 4;
  public int JJTCONSTANTSDECLARATION = 5;
  public int JJTVARLISTDECLARATION = 6;
  public int JJTVARDECLARATION = 7;
  public int JJTTYPE = 8;

  public int JJTPRIMITIVETYPE = 9;
  public int JJTRESULTTYPE = 10;
  public int JJTMETHODDECLARATION = 11;
  public int JJTFORMALPARAMETER = 12;
  public int JJTNAME = 13;
  public int JJTVOID = 14;

  /**
   * The assignment ids come directly before the chain of expression kinds that starts at 17.
   */
  public int JJTASSIGNEXPRESSION = 15;
  public int JJTASSIGNMENTOPERATOR = 16;

  /**
   * Ids 17 to 27 run in sequence from conditional down to multiplicative expression.
   */
  public int JJTCONDITIONALEXPRESSION = 17;
  public int JJTCONDITIONALOREXPRESSION = 18;
  public int JJTCONDITIONALANDEXPRESSION = 19;
  public int JJTINCLUSIVEOREXPRESSION = 20;
  public int JJTEXCLUSIVEOREXPRESSION = 21;
  public int JJTANDEXPRESSION = 22;
  public int JJTEQUALITYEXPRESSION = 23;
  public int JJTRELATIONALEXPRESSION = 24;
  public int JJTSHIFTEXPRESSION = 25;
  public int JJTADDITIVEEXPRESSION = 26;
  public int JJTMULTIPLICATIVEEXPRESSION = 27;

  public int JJTUNARYEXPRESSION = 28;
  public int JJTCAST = 29;
  public int JJTPRIMARYEXPRESSION = 30;
  public int JJTCOMPPREFIX = 31;
  public int JJTINCDECPREFIX = 32;
  public int JJTARRAYEXPRESSION = 33;
  public int JJTLITERAL = 34;
  public int JJTARGUMENTS = 35;
  public int JJTLABELEDSTATEMENT = 36;
  public int JJTBLOCK = 37;
  public int JJTSTATEMENTEXPRESSION = 38;

  /**
   * Id 40 falls between switch and if; KotoricTreeConstants has no kind at this position, so its
   * if and later ids are smaller by more than two.
   */
  public int JJTSWITCHSTATEMENT = 39;
  public int JJTDEFAULT = 40;
  public int JJTIFSTATEMENT = 41;
  public int JJTWHILESTATEMENT = 42;
  public int JJTDOSTATEMENT = 43;
  public int JJTFORSTATEMENT = 44;
  public int JJTFORPREEXPRESSION = 45;
  public int JJTFORPOSTEXPRESSION = 46;
  public int JJTFORBODYSTATEMENT = 47;
  public int JJTBREAKSTATEMENT = 48;
  public int JJTCONTINUESTATEMENT = 49;
  public int JJTRETURNSTATEMENT = 50;
  /**
   * Ids 51 to 56 have no counterpart in KotoricTreeConstants.
   */
  public int JJTMONITORSTATEMENT = 51;
  public int JJTTRYSTATEMENT = 52;
  public int JJTGOTOSTATEMENT = 53;
  public int JJTONSTATEMENT = 54;

  public int JJTEMBEDEDOBJECT = 55;
  public int JJTCOMPILE = 56;

  /**
   * Indexed by the ids above, so jjtNodeName[JJTBLOCK] is "Block"; entry 14 is the lowercase
   * "void".
   */
  public String[] jjtNodeName = {
    "CodeTree",
    "ObjectRead",
    "EmbededCodeTree",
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
    "Default",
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
    "MonitorStatement",
    "TryStatement",
    "GotoStatement",
    "OnStatement",
    "EmbededObject",
    "Compile",
  };
}
