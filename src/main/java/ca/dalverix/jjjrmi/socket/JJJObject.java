package ca.dalverix.jjjrmi.socket;

import ca.dalverix.jjjrmi.annotations.Transient;
import ca.dalverix.jjjrmi.translator.HasWebsockets;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class of shared objects; keeps the websockets that its client side calls go to.
 */
public class JJJObject implements HasWebsockets
{
    @Transient
    private final ArrayList<InvokesMethods> websockets = new ArrayList<>();

    @Override
    public Collection<InvokesMethods> getWebsockets()
    {
        // The list itself is returned, not a copy, so callers see later changes.
        return websockets;
    }

    @Override
    public void addWebsocket(InvokesMethods websocket)
    {
        // Duplicates are kept, so each copy is invoked, and remove drops only one of them.
        websockets.add(websocket);
    }

    @Override
    public void removeWebsocket(InvokesMethods websocket)
    {
        websockets.remove(websocket);
    }

    @Override
    public void forget()
    {
        websockets.forEach(s -> s.forget(this));
    }
}
