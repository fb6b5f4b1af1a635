/*
 * Loads one key-press sample into a SoundPool on a background thread and plays it at the
 * configured volume. playKeySound does nothing until onLoadComplete has stored the sample id.
 * prepare with a volume of zero or less skips loading entirely, which leaves the keyboard silent.
 */
package com.misarel.safekb.keyboard;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.misarel.safekb.R;

public class KeySoundPlayer implements SoundPool.OnLoadCompleteListener {
    public SoundPool soundPool;

    /**
     * -1 means no sample has been loaded yet.
     */
    public int loadedSoundId = -1;

    public float volume = 0;

    /**
     * 预加载声音资源
     */
    public void prepare(final Context appContext, final float volume) {
        if (volume <= 0) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                loadSound(appContext, volume);
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    private void loadSound(Context context, float volume) {
        if (volume <= 0) return;
        this.volume = volume;
        // The pool allows up to 10 simultaneous streams on the system audio stream.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        this.soundPool.setOnLoadCompleteListener(this);
        this.soundPool.load(context, R.raw.misarel_kb_voice_key_press, 1);
    }

    /**
     * 监听声音资源加载完成事件
     */
    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        if (this.soundPool == null) return;
        this.loadedSoundId = sampleId;
    }

    /**
     * 键盘窗口关闭时候，释放声音池
     */
    public void release() {
        if (this.soundPool == null) return;
        this.soundPool.release();
    }

    /**
     * 播放音效
     */
    public void playKeySound() {
        if (this.loadedSoundId == -1 || this.soundPool == null) return;

        // Both channels use the same volume, with priority 0, no looping and normal playback rate.
        this.soundPool.play(this.loadedSoundId, this.volume, this.volume, 0, 0, 1F);
    }

}
