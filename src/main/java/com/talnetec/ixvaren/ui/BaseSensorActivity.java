/*
 * Switches ZYAudioPlayer between speaker and earpiece output using the proximity sensor, but only
 * while audio is playing. When something is near, playback restarts on the voice-call stream, and
 * when nothing is near it restarts on the music stream. The sensor is registered in onResume and
 * unregistered in onPause, which also resets the player.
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

public class BaseSensorActivity extends BaseActivity implements SensorEventListener {
    protected SensorManager mSensorManager;
    protected Sensor mSensor;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!ZYAudioPlayer.isPlaying()) {
            return;
        }

        float distance = event.values[0];
        // A reading at or above the sensor's maximum range counts as nothing near. For example, a
        // sensor with a maximum of 5 that reads 5 switches to music. The stream-type checks make
        // each switch happen once per change rather than on every event.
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

        // Resetting the player here stops audio when the screen loses focus.
        ZYAudioPlayer.getInstance().resetPlayer();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The manager and sensor are looked up once and kept for later resumes.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }
}
