/*
 * Declares an empty data class with no fields or methods.
 */
package ga2.data;

public class ReplayData {
}
