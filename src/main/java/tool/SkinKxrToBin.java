/*
 * Declares an empty class with no members.
 */
package tool;

public class SkinKxrToBin{
}
