/*
 * Checked error for a failed server exchange, carrying a message or a cause.
 */
package br.com.velrelia.muambatracker.api;

public final class ConnectionException extends Exception
{
	public ConnectionException(String message)
	{
		super(message);
	}
	
	public ConnectionException(Throwable cause)
	{
		super(cause);
	}
}
