/*
 * Stand-in for the maker's console utility, which no package registry serves: receives the
 * messages that Console passes on.
 */
package ca.dalverix.utility.console;

public interface LogHandler
{
    /**
     * @param level 0 (most verbose) to 4 (error)
     */
    void consoleLog(int level, Object data);
}
