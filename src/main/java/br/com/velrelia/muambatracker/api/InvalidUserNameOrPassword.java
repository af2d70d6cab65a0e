/*
 * Checked error for HTTP 401 or missing stored credentials.
 */
package br.com.velrelia.muambatracker.api;

public final class InvalidUserNameOrPassword extends Exception
{
	public InvalidUserNameOrPassword()
	{
		super("User name or password not defined");
	}
}
