package ca.dalverix.jjjrmi.translator;

import ca.dalverix.jjjrmi.socket.InvokesMethods;

import java.util.Collection;

/**
 * An object whose client side calls go to the websockets added to it.
 */
public interface HasWebsockets
{
    Collection<InvokesMethods> getWebsockets();

    void addWebsocket(InvokesMethods websocket);

    void removeWebsocket(InvokesMethods websocket);

    /**
     * Implementations tell each websocket to forget this object.
     */
    void forget();
}
