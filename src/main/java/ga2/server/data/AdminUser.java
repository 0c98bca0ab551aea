/*
 * Holds one admin account's name, passwd and auth value as public fields.
 */
package ga2.server.data;

public class AdminUser{
	public String name, passwd;
	public int auth;
}
