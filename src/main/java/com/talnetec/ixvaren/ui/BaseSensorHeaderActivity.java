/*
 * Like BaseSensorActivity, but built on the header screen base. While ZYAudioPlayer is playing,
 * the proximity sensor moves playback to the voice-call stream when something is near and back to
 * the music stream when nothing is. Each move stops playback and starts it again on the new
 * stream. The listener is active only between onResume and onPause, and onPause also resets the
 * player.
 */
package com.talnetec.ixvaren.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;

public class BaseSensorHeaderActivity extends BaseHeaderActivity implements SensorEventListener {
    protected SensorManager mSensorManager;
    protected Sensor mSensor;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events do nothing while no audio is playing.
        if (!ZYAudioPlayer.isPlaying()) {
            return;
        }

        float distance = event.values[0];
        // A distance below the maximum range means an object, such as an ear, is close. Requiring
        // the opposite stream type avoids restarting playback on repeated readings.
        if (distance >= mSensor.getMaximumRange() && ZYAudioPlayer.getStreamType() == AudioManager.STREAM_VOICE_CALL) {
            App.Logger.d("onSensorChanged", "正常模式");
            ZYAudioPlayer.getInstance().stopPlay();
            ZYAudioPlayer.setStreamType(AudioManager.STREAM_MUSIC);
            ZYAudioPlayer.getInstance().startPlay();
        } else if (distance < mSensor.getMaximumRange() && ZYAudioPlayer.getStreamType() == AudioManager.STREAM_MUSIC) {
            App.Logger.d("onSensorChanged", "听筒模式");
            ZYAudioPlayer.getInstance().stopPlay();
            ZYAudioPlayer.setStreamType(AudioManager.STREAM_VOICE_CALL);
            ZYAudioPlayer.getInstance().startPlay();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);

        ZYAudioPlayer.getInstance().resetPlayer();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Fetched lazily on the first resume, then reused.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }
}
