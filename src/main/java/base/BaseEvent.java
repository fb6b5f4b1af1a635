/*
 * Holds a single long requester id, set at construction or later through the setter; the
 * no-argument constructor leaves it zero.
 */
package base;

public class BaseEvent {
    protected long requesterId;

    public BaseEvent()
    {}

    public BaseEvent(long requesterId)
    {
        this.requesterId = requesterId;
    }

    public long getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(long requesterId) {
        this.requesterId = requesterId;
    }
}
