/*
 * Keeps a local copy of one shared object's properties and talks to the server only through
 * messages: outgoing ones are built by send and handed to the ChangeListener, and incoming ones go
 * to applyMessage. flush compares the local data against a snapshot of what was last synced, so
 * callers change the map from getData and then flush. The version from the last applied message is
 * stamped on everything sent afterwards.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.chunk.NetStatus;
import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.SharedObjectMessage.SharedObjectEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client side of one remote shared object. Event types: 1 use, 2 release, 3 request change,
 * 4 change, 5 success, 6 send message, 7 status, 8 clear, 9 remove, 10 request remove, 11 use
 * success. Local property changes are sent by {@link #flush()}; messages from the server update
 * the data and reach the handler.
 */
public final class SharedObjectSession {

    /**
     * Receives each outgoing message built by send; without one, nothing is sent at all.
     */
    public interface ChangeListener {
        void onMessage(SharedObjectMessage message);
    }

    private final String name;
    private final boolean persistent;
    private final Object client;
    private final NetConnectionHandler handler;
    private final ChangeListener changeListener;
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();
    /**
     * Values as last sent or received, which flush compares data against.
     */
    private final Map<String, Object> synced = new HashMap<String, Object>();
    private IMethodInvoker methodInvoker;
    private int version;

    public SharedObjectSession(final String name, final boolean persistent, final NetConnectionHandler handler, final ChangeListener changeListener) {
        // Sessions made by name have no client, so server-sent method calls are not run on
        // anything.
        this(name, persistent, null, handler, changeListener);
    }

    public SharedObjectSession(final ISharedObject sharedObject, final NetConnectionHandler handler, final ChangeListener changeListener) {
        this(sharedObject.getName(), false, sharedObject, handler, changeListener);
    }

    private SharedObjectSession(final String name, final boolean persistent, final Object client, final NetConnectionHandler handler,
            final ChangeListener changeListener) {
        this.name = name;
        this.persistent = persistent;
        this.client = client;
        this.handler = handler;
        this.changeListener = changeListener;
    }

    public String getName() {
        return this.name;
    }

    public void setMethodInvoker(final IMethodInvoker methodInvoker) {
        this.methodInvoker = methodInvoker;
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    public int getSize() {
        return this.data.size();
    }

    public void sendConnect() {
        send(new SharedObjectEvent(1));
    }

    public void sendInvoke(final String method, final Object[] args) {
        send(new SharedObjectEvent(6, method, args));
    }

    /** Sends the properties changed or removed since the last flush. */
    public synchronized void flush() {
        final List<SharedObjectEvent> events = new ArrayList<SharedObjectEvent>();
        for (final Map.Entry<String, Object> e : this.data.entrySet()) {
            final Object old = this.synced.get(e.getKey());
            // A key counts as changed when it is new or its value differs by equals, with null
            // handled on either side; e.g. synced {a=1} and data {a=1, b=null} sends only b.
            if (!this.synced.containsKey(e.getKey()) || (old == null ? e.getValue() != null : !old.equals(e.getValue()))) {
                events.add(new SharedObjectEvent(3, e.getKey(), e.getValue()));
            }
        }
        for (final String key : this.synced.keySet()) {
            if (!this.data.containsKey(key)) {
                // Keys present at the last sync but now gone are sent as remove requests.
                events.add(new SharedObjectEvent(10, key, null));
            }
        }
        // With nothing changed, the snapshot is left as it is and no message goes out.
        if (events.isEmpty()) {
            return;
        }
        // The snapshot now matches data, so a repeat flush sends nothing unless data changes
        // again.
        this.synced.clear();
        this.synced.putAll(this.data);
        send(events.toArray(new SharedObjectEvent[events.size()]));
    }

    public void close() {
        send(new SharedObjectEvent(2));
    }

    @SuppressWarnings("unchecked")
    public synchronized void applyMessage(final SharedObjectMessage message) {
        this.version = message.version;
        final Map<String, Object> changes = new LinkedHashMap<String, Object>();
        for (final SharedObjectEvent event : message.events) {
            switch (event.type) {
            case 4:
                // A change with no name and a map value carries several properties at once and is
                // merged whole.
                if (event.name == null && event.value instanceof Map) {
                    changes.putAll((Map<String, Object>) event.value);
                } else {
                    changes.put(event.name, event.value);
                }
                break;
            case 6:
                if (this.methodInvoker != null && this.client != null) {
                    // A value that is not an Object[] becomes a one-element array, so a single
                    // argument, even null, is still passed.
                    this.methodInvoker.invoke(this.client, event.name, null, event.value instanceof Object[] ? (Object[]) event.value : new Object[] {event.value});
                }
                break;
            case 7:
                this.handler.onNetStatus(NetStatus.status(event.name, String.valueOf(event.value)));
                break;
            case 8:
                this.data.clear();
                this.synced.clear();
                break;
            case 9:
                this.data.remove(event.name);
                this.synced.remove(event.name);
                break;
            case 11:
                this.handler.onNetStatus(NetStatus.status("SharedObject.Connect.Success", this.name));
                break;
            default:
                break;
            }
        }
        // Changes are applied only after every event is read, so a clear or remove later in the
        // same message does not drop them; they also go into synced, so flush does not echo them
        // back.
        if (!changes.isEmpty()) {
            this.data.putAll(changes);
            this.synced.putAll(changes);
            // The handler gets one onSync call per message, holding just the changed properties.
            this.handler.onData("onSync", changes);
        }
    }

    private void send(final SharedObjectEvent... events) {
        if (this.changeListener == null) {
            return;
        }
        final SharedObjectMessage message = new SharedObjectMessage(this.name, this.version, this.persistent);
        for (final SharedObjectEvent event : events) {
            message.events.add(event);
        }
        this.changeListener.onMessage(message);
    }
}
