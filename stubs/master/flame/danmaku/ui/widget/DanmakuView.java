/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
    private static final long TICK_MS = 100;
    /**
     * This stub keeps at most the five newest danmaku on screen and draws them as still lines
     * stacked at the left edge; the library scrolls or pins them by type.
     */
    private static final int LINES_ON_SCREEN = 5;

    private final Danmakus pending = new Danmakus();
    private final List<BaseDanmaku> onScreen = new ArrayList<>();
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback callback;
    private boolean prepared;
    private boolean paused = true;
    /** uptime at which timer.currMillisecond was 0, while playing */
    private long baseUptime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (paused) return;
            timer.currMillisecond = SystemClock.uptimeMillis() - baseUptime;
            List<BaseDanmaku> items = pending.getItems();
            while (!items.isEmpty() && items.get(0).time <= timer.currMillisecond) {
                BaseDanmaku shown = items.remove(0);
                onScreen.add(shown);
                if (onScreen.size() > LINES_ON_SCREEN) onScreen.remove(0);
                if (callback != null) callback.danmakuShown(shown);
            }
            if (callback != null) callback.updateTimer(timer);
            invalidate();
            postDelayed(this, TICK_MS);
        }
    };

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        // The context is ignored here, so its style and text scale have no effect, unlike the
        // library, which lays danmaku out by it.
        for (BaseDanmaku item : parser.getDanmakus().getItems()) pending.addItem(item);
        prepared = true;
        if (callback != null) callback.prepared();
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void start() {
        start(0);
    }

    @Override
    public void start(long position) {
        timer.currMillisecond = position;
        resume();
    }

    @Override
    public void pause() {
        paused = true;
        removeCallbacks(tick);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void resume() {
        if (!prepared) return;
        paused = false;
        baseUptime = SystemClock.uptimeMillis() - timer.currMillisecond;
        removeCallbacks(tick);
        post(tick);
    }

    @Override
    public void seekTo(Long ms) {
        timer.currMillisecond = ms;
        baseUptime = SystemClock.uptimeMillis() - ms;
    }

    @Override
    public void release() {
        pause();
        prepared = false;
        pending.getItems().clear();
        onScreen.clear();
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    @Override
    public void addDanmaku(BaseDanmaku item) {
        pending.addItem(item);
    }

    @Override
    public void clearDanmakusOnScreen() {
        onScreen.clear();
        invalidate();
    }

    @Override
    public long getCurrentTime() {
        return timer.currMillisecond;
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = 0;
        for (BaseDanmaku item : onScreen) {
            paint.setColor(item.textColor);
            paint.setTextSize(item.textSize);
            y += item.textSize + item.padding;
            canvas.drawText(item.text.toString(), item.padding, y, paint);
        }
    }
}
