/*
 * Turns incoming IM messages into system notifications and throttles the sound and vibration that
 * go with them. The constructor registers one notification processor for every NotificationType,
 * all sharing the system NotificationManager. showNotification and clearNotification just forward
 * to the processor for the given type. vibrate and playNotificationVoice each skip calls that
 * arrive too soon after their last success, keeping the time of that success in a field that
 * callers can also read or overwrite through the getters and setters.
 */
package com.talnetec.ixvaren.im.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.im.processor.MessageNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.ClassroomNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.MeetingNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.NoticeCenterMessagenotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.OneStepRelationNotificantionProcessor;
import com.talnetec.ixvaren.im.processor.notification.PersonalLetterNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.ServingNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.SystemMessageNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.TCourseNotificationProcessor;
import com.talnetec.ixvaren.im.processor.notification.TwoFactorAuthenticationMessageNotificationProcessor;

import java.io.IOException;
import java.util.HashMap;

public class MessageNotificationManager {
    private static MessageNotificationManager instance;

    /**
     * Keys for processorMap; the constructor registers exactly one processor for each of these
     * values.
     */
    public static enum NotificationType {
        T_COURSE,
        PL,
        SERVING,
        MEETING,
        CLASSROOM,
        SYSTEM,
        ONE_STEP_RELATION,
        NCM,
        TFAM,      //两步认证通知消息
    }

    private NotificationManager notificationManager;
    /**
     * Millisecond timestamps of the last sound played and the last vibration. Both start at 0, so
     * the first call of each passes its throttle check.
     */
    private long lastShowSoundNotificationTime;
    private long lastVibrateTime;

    private HashMap<NotificationType, MessageNotificationProcessor> processorMap;
    /**
     * Built lazily on the first sound and reused for every later one, so the ringtone source is
     * set and prepared only once.
     */
    protected MediaPlayer mp;

    private MessageNotificationManager() {
        // Every processor is given this one system service instance, so they all post to and clear
        // from the same notification area.
        notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        processorMap = new HashMap<>();
        processorMap.put(NotificationType.T_COURSE, new TCourseNotificationProcessor(notificationManager));
        processorMap.put(NotificationType.PL, new PersonalLetterNotificationProcessor(notificationManager));
        processorMap.put(NotificationType.SERVING, new ServingNotificationProcessor(notificationManager));
        processorMap.put(NotificationType.MEETING, new MeetingNotificationProcessor(notificationManager));
        processorMap.put(NotificationType.CLASSROOM, new ClassroomNotificationProcessor(notificationManager));
        processorMap.put(NotificationType.SYSTEM, new SystemMessageNotificationProcessor(notificationManager));
        processorMap.put(NotificationType.ONE_STEP_RELATION, new OneStepRelationNotificantionProcessor(notificationManager));
        processorMap.put(NotificationType.NCM, new NoticeCenterMessagenotificationProcessor(notificationManager));
        processorMap.put(NotificationType.TFAM, new TwoFactorAuthenticationMessageNotificationProcessor(notificationManager));
    }

    public static MessageNotificationManager getInstance() {
        if (instance == null) {
            instance = new MessageNotificationManager();
        }
        return instance;
    }

    public synchronized void vibrate() {
        // At most one 200 ms vibration per 3000 ms. A call 1000 ms after the last vibration
        // returns, while one exactly 3000 ms after vibrates, because the test is strict less-than.
        if (System.currentTimeMillis() - lastVibrateTime < 3000) {
            return;
        }
        Vibrator vibrator = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
        lastVibrateTime = System.currentTimeMillis();
    }

    public synchronized void playNotificationVoice() {
        // Sound is throttled to once per 10000 ms. If a sound played at time t, calls at t+4000
        // and t+9999 stay silent, and a call at t+10000 plays.
        if (System.currentTimeMillis() - lastShowSoundNotificationTime < 10000) {
            return;
        }
        try {
            if (mp == null) {
                Uri notification = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION);
                mp = new MediaPlayer();
                mp.setDataSource(App.getAppContext(), notification);
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mp.prepare();
            }
            mp.start();
            // The timestamp moves only after start returns. When one of the listed exceptions is
            // caught it stays unchanged, so the next call is not held back by the window.
            lastShowSoundNotificationTime = System.currentTimeMillis();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {

        }

    }

    public long getLastShowSoundNotificationTime() {
        return lastShowSoundNotificationTime;
    }

    /**
     * Lets callers shift the sound window, e.g. setting 0 makes the next playNotificationVoice
     * pass its time check.
     */
    public void setLastShowSoundNotificationTime(long lastShowSoundNotificationTime) {
        this.lastShowSoundNotificationTime = lastShowSoundNotificationTime;
    }

    public long getLastVibrateTime() {
        return lastVibrateTime;
    }

    /**
     * Same as above for the vibration window checked in vibrate.
     */
    public void setLastVibrateTime(long lastVibrateTime) {
        this.lastVibrateTime = lastVibrateTime;
    }

    public void showNotification(Context context, NotificationType type, Object messageModel, boolean showNotification, boolean showSoundNotification) {
        // A null type, or one with no registered processor, is silently skipped rather than
        // throwing.
        if (processorMap.containsKey(type)) {
            processorMap.get(type).showNotification(context, messageModel, showNotification, showSoundNotification);
        }
    }

    public void clearNotification(NotificationType type, int mid) {
        if (processorMap.containsKey(type)) {
            // mid is passed through unchanged; what it identifies is up to the type's processor.
            processorMap.get(type).clearNotificaton(mid);
        }
    }
}
