/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_TOP = 5;

    public final int type;
    /** ms from the start of the video */
    public long time;
    public CharSequence text;
    public int padding;
    public byte priority;
    public boolean isLive;
    public float textSize;
    public int textColor;

    public BaseDanmaku(int type) {
        this.type = type;
    }
}
