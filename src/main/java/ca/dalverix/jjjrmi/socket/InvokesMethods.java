package ca.dalverix.jjjrmi.socket;

/**
 * A websocket connection as the generated classes see it; the program that uses them implements
 * it and hands it in with addWebsocket.
 */
public interface InvokesMethods
{
    /**
     * Calls the method of this name with these arguments on the client's copy of the object.
     */
    void invokeClientMethod(Object object, String methodName, Object[] args);

    /**
     * The client no longer needs the object.
     */
    void forget(Object object);
}
