/*
 * Holds a client's name, its secure flag and a numeric connection state that subclasses move
 * through with setState.
 */
package com.quanoria.uv.client.connection;

/**
 * Connection state of a client: 0 created, 1 handshaking, 2 connecting, 3 connected, 4 closing,
 * 5 closed.
 */
public abstract class BaseClient {

    private final String name;
    protected final boolean secure;
    /**
     * Volatile so getState on another thread sees the latest value; setState accepts any int and
     * checks no order of states.
     */
    private volatile int state;

    protected BaseClient(final String name, final boolean secure) {
        this.name = name;
        this.secure = secure;
    }

    public String getName() {
        return this.name;
    }

    public int getState() {
        return this.state;
    }

    protected void setState(final int state) {
        this.state = state;
    }
}
