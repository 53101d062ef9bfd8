/*
 * Gives the thread uncaught-exception handler contract its own named type, adding no methods.
 */
package norrolio.common.logger.faults;

public interface LoggedExceptionHandler extends Thread.UncaughtExceptionHandler
{
}
