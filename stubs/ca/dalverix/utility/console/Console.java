/*
 * Stand-in for the maker's console utility, which no package registry serves. Messages carry a
 * level from 0 (most verbose) to 4 (error); those at or above 2 - verbosity go to the last pushed
 * handler that is not yet removed, or to standard output when there is none.
 */
package ca.dalverix.utility.console;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Console
{
    private static final Deque<LogHandler> handlers = new ArrayDeque<>();
    private static int verbosity = 0;

    private Console()
    {
    }

    public static synchronized void pushHandler(LogHandler handler)
    {
        handlers.push(handler);
    }

    public static synchronized void removeHandler(LogHandler handler)
    {
        handlers.remove(handler);
    }

    public static synchronized void setLevel(int level)
    {
        verbosity = level;
    }

    public static void log(Object data)
    {
        log(2, data);
    }

    public static synchronized void log(int level, Object data)
    {
        if (level < 2 - verbosity)
        {
            return;
        }
        if (handlers.isEmpty())
        {
            System.out.println(data);
        }
        else
        {
            handlers.peek().consoleLog(level, data);
        }
    }

    /**
     * Logs the message after the name of the method that called this one.
     */
    public static void logMethod(int level, Object data)
    {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        log(level, caller.getClassName() + "." + caller.getMethodName() + ": " + data);
    }
}
