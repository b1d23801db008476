/*
 * Logging sink with overloads for exceptions and plain text messages.
 */
package jaltanor.bit2100.frontend;

public interface ILog
{
	public void log(Throwable t);
	
	public void log(String message);
}
