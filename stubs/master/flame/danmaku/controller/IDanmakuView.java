/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
    void prepare(BaseDanmakuParser parser, DanmakuContext context);

    boolean isPrepared();

    void start();

    void start(long position);

    void pause();

    boolean isPaused();

    void resume();

    void seekTo(Long ms);

    void release();

    void enableDanmakuDrawingCache(boolean enable);

    void addDanmaku(BaseDanmaku item);

    void clearDanmakusOnScreen();

    long getCurrentTime();

    void setCallback(DrawHandler.Callback callback);

    void setVisibility(int visibility);
}
