/*
 * Declares a public class with no members.
 */
package raldelin.net;

public class P2PSTUNServer
{
}
