/*
 * Checks the replay and live player screens by reaching the Android MediaPlayer inside each
 * IjkVideoView, whose media is registered with ShadowMediaPlayer before the screen is built. The
 * replay screen takes its URL and title from the intent. The live screen plays the URL derived
 * from a backend-created live, and a live whose URL fails to open shows the error prompt instead.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.media.player.videoview.IjkVideoView;

/** Watching a live stream and playing a replay, through the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    static MediaPlayer player(IjkVideoView view) {
        // The view's player wraps a framework MediaPlayer in a field named player. Reaching it by
        // reflection lets the shadow report its data source and state, and LiveRoomTest relies on
        // this too.
        return ReflectionHelpers.getField(view.getMediaPlayer(), "player");
    }

    @Test
    public void replayPlaysTheRecapUrlUnderItsTitle() throws Exception {
        String url = "http://127.0.0.1:8080/upload/graphs.mp4";
        // Registered before the screen exists: one minute of media with zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // what TempLiveVideoAdapter gives for a replay
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra("url", url).putExtra("title", "Recorded lecture on graphs");
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        // Idling runs the queued prepare and start steps, so the player is started before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Recorded lecture on graphs", ((TextView) activity.findViewById(R.id.tv_header_center)).getText().toString());
        MediaPlayer mp = player(activity.findViewById(R.id.videoview));
        assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
    }

    @Test
    public void liveStreamIsPulledFromThePublishAddressAndAnUnreachableOneIsTold() throws Exception {
        SignIn.seedUser();
        JsonObject live = AppsHandlers.of(hosts.backend()).putLive(2, "Live lesson on trees", 3, "");
        LiveVideoInfo info = new Gson().fromJson(live, LiveVideoInfo.class);
        // The screen is expected to play the base URL joined to the publish name with a slash.
        String url = info.getBaseUrl() + "/" + info.getPublishName();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoPlayActivity1.class).putExtra("live_video_info", info);
        LiveVideoPlayActivity1 activity = Robolectric.buildActivity(LiveVideoPlayActivity1.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Live lesson on trees", ((TextView) activity.findViewById(R.id.tv_header_center)).getText().toString());
        MediaPlayer mp = player(activity.findViewById(R.id.videoview));
        assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        // A started stream keeps the prompt hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_prompt_view).getVisibility());

        // a stream the player cannot open
        info = new Gson().fromJson(AppsHandlers.of(hosts.backend()).putLive(2, "Another live lesson", 3, ""), LiveVideoInfo.class);
        // The shadow player throws IOException when this URL is opened, which drives the screen's
        // error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(info.getBaseUrl() + "/" + info.getPublishName()), new IOException("unreachable"));
        LiveVideoPlayActivity1 failed = Robolectric.buildActivity(LiveVideoPlayActivity1.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveVideoPlayActivity1.class).putExtra("live_video_info", info)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.ll_prompt_view).getVisibility());
        // The prompt shows the play-error text rather than a generic message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.live_play_error),
                ((TextView) failed.findViewById(R.id.tv_error_prompt)).getText().toString());
    }
}
