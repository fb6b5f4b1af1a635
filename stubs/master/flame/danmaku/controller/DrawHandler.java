/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {
    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
