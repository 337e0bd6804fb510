/*
 * Drives MakerVideoPlayer end to end in Robolectric. configure sets the static options, media
 * gives ShadowMediaPlayer a duration for each URL, play opens a VideoPlayerDialog, and surface
 * hands the player a texture so playback can start. Main-thread time is moved with idle. The
 * report URLs point at a real local HttpServer whose hits are counted; those requests run on other
 * threads, so await polls for them. The Unity messages to VideoPlayerKeepAlive are read back in
 * order to check the Play, Pause, StartPlayback and EndPlayback sequence.
 */
package com.evtetec.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.evtetec.starts.AppTestSupport;
import com.evtetec.starts.PluginActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MakerVideoPlayerTest {
    /**
     * These strings serve as the ad tag and as the keys for the media registered through media().
     */
    private static final String CONTENT = "http://127.0.0.1/content.mp4", AD = "http://127.0.0.1/ad.mp4";
    /**
     * A concurrent map, because the server's handler threads write to it while the test thread
     * reads.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private PluginActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
            // Status 204 with length -1 sends no body, so each report finishes as soon as it is
            // counted.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        String bi = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        MakerVideoPlayer.init(activity);
        MakerVideoPlayer.setLogInfo(bi + "/adPlay", bi + "/adsDone", bi + "/videoPlay");
        shadowOf(audio()).setIsMusicActive(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        AppTestSupport.resetStatics();
    }

    @Test
    public void officialContentPlaysFullScreenAndReportsToUnity() {
        configure(true, true, AD, "Loading", 5f); // official: no ad and no loading wait
        media(CONTENT, 10500);
        MakerVideoPlayer.play(CONTENT);
        VideoPlayerDialog dialog = (VideoPlayerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        VideoPlayer player = find(dialog, VideoPlayer.class);
        surface(player);
        // idle(0) runs only the work that is due now, so the steps posted after the surface
        // appears run without moving the clock.
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals(List.of("Play()", "StartPlayback()"), unity());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio()).getLastAudioFocusRequest().durationHint);
        // The report is sent off the main thread, so the test polls for it instead of idling.
        await(() -> hits.containsKey("/videoPlay"));

        VideoPlayerControls controls = find(dialog, VideoPlayerControls.class);
        // After 2500 ms of playback without a touch the controls are hidden; tapping their parent
        // shows them again.
        idle(2500);
        assertEquals(View.GONE, controls.getVisibility());
        ((View) controls.getParent()).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        SeekBar bar = find(controls, SeekBar.class);
        // Down and up at 75% of the bar's width seek to about 7875 ms of the 10500, which the
        // check accepts as anything above 7000.
        touch(bar, MotionEvent.ACTION_DOWN, 0.75f);
        touch(bar, MotionEvent.ACTION_UP, 0.75f);
        idle(0);
        assertTrue(player.isPlaying() && bar.getProgress() > 7000);
        assertEquals(bar.getProgress(), player.getCurrentPosition());

        // SCREEN_OFF must pause playback.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertFalse(player.isPlaying());
        // Losing window focus must give up audio focus, which abandoned() detects through the
        // listener planted here.
        markAbandon();
        dialog.onWindowFocusChanged(false);
        assertTrue(abandoned());
        dialog.onWindowFocusChanged(true);
        // The first ImageButton found in the controls resumes playback.
        find(controls, ImageButton.class).performClick();
        assertTrue(player.isPlaying());
        markAbandon();
        // From about 7875 ms, 4000 ms more passes the 10500 ms end, so the dialog closes and audio
        // focus is given up.
        idle(4000);
        assertFalse(dialog.isShowing());
        assertTrue(abandoned());
        assertEquals(List.of("Play()", "StartPlayback()", "Pause()", "Pause()", "Play()", "Pause()", "Pause()", "EndPlayback(94)"), unity());
        // The content view is reported once, even though playback was paused and resumed.
        assertEquals(Integer.valueOf(1), hits.get("/videoPlay"));
    }

    @Test
    public void preRollAdPlaysFirstAndDialogClosesOnlyWhenContentAndAdsAreDone() {
        configure(false, true, AD, "", 0f);
        media(AD, 3000);
        media(CONTENT, 5500);
        MakerVideoPlayer.play(CONTENT);
        VideoPlayerDialog dialog = (VideoPlayerDialog) ShadowDialog.getLatestDialog();
        VideoPlayer player = find(dialog, VideoPlayer.class);
        idle(0); // the ad request is answered
        surface(player);
        idle(0);
        assertTrue(player.isPlaying());
        // The ad plays first, and it is the 3000 ms media.
        assertEquals(3000, player.getDuration());
        await(() -> hits.containsKey("/adPlay"));
        idle(3000); // the ad's end is not the end of playback
        assertTrue(dialog.isShowing());
        assertFalse(hits.containsKey("/adsDone"));
        surface(player); // the surface went with the ad's completion
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals(5500, player.getDuration());
        // The content starts from 0 after the ad.
        assertEquals(0, player.getCurrentPosition());
        // Idling the full 5500 ms ends the content; 5000 of 5500 is 90.9%, reported truncated as
        // 90.
        idle(5500);
        assertFalse(dialog.isShowing());
        assertEquals("EndPlayback(90)", last(unity())); // content's controls: 5000 of 5500 ms
        await(() -> hits.containsKey("/adsDone"));
        assertEquals(Integer.valueOf(1), hits.get("/adPlay"));
    }

    @Test
    public void adMediaErrorFallsBackToContent() {
        configure(false, true, AD, "", 0f);
        // The error fires 500 ms into the ad; playback must move on to the content and finish
        // normally.
        media(AD, 3000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media(CONTENT, 2500);
        MakerVideoPlayer.play(CONTENT);
        VideoPlayerDialog dialog = (VideoPlayerDialog) ShadowDialog.getLatestDialog();
        VideoPlayer player = find(dialog, VideoPlayer.class);
        idle(0);
        surface(player);
        // By 1000 ms the ad's error has passed and the 2500 ms content is playing.
        idle(1000);
        assertTrue(player.isPlaying());
        assertEquals(2500, player.getDuration());
        assertTrue(dialog.isShowing());
        idle(2500);
        assertFalse(dialog.isShowing());
        assertTrue(last(unity()).startsWith("EndPlayback("));
    }

    @Test
    public void closingDuringThePreRollAdReportsNoContentViewed() {
        configure(false, true, AD, "", 0f);
        media(AD, 3000);
        MakerVideoPlayer.play(CONTENT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle(0);
        surface(find(dialog, VideoPlayer.class));
        idle(1000);
        // Pressing back during the ad ends the session with 0 percent of the content viewed.
        dialog.onBackPressed();
        idle(0);
        assertEquals("EndPlayback(0)", last(unity()));
    }

    @Test
    public void adManagerHearsNoAnswerAfterDestroyAndContentEndNeedsNoAdRequest() {
        // Built directly, outside the dialog, so destroy can run before the ad answer arrives; the
        // idle that follows must deliver nothing that throws.
        VideoPlayerController controller = new VideoPlayerController(activity);
        controller.setAdConfig(new HashMap<>(Map.of("adTagURL", AD, "adContainer", new FrameLayout(activity))));
        controller.start();
        controller.destroy(); // before the ad request is answered
        idle(0);

        controller = new VideoPlayerController(activity);
        // With an empty tag no ad is requested, so the content completes without any ad step.
        controller.setAdConfig(new HashMap<>(Map.of("adTagURL", "")));
        controller.start(); // no tag: content at once
        controller.contentComplete();
        controller.destroy();
    }

    @Test
    public void contentStartsOnlyWhenLoadingTimeIsOver() {
        configure(false, false, AD, "Loading", 1f); // ads off: content only, behind the loading text
        media(CONTENT, 1000);
        long start = System.nanoTime();
        MakerVideoPlayer.play(CONTENT);
        VideoPlayer player = find(ShadowDialog.getLatestDialog(), VideoPlayer.class);
        surface(player);
        // Five seconds of looper time do not end the loading wait, because it is measured in real
        // time, so playback has not begun.
        idle(5000);
        assertFalse(player.isPlaying());
        assertEquals(List.of("StartPlayback()"), unity());
        // await sleeps in real time and idles the looper until playback starts.
        await(player::isPlaying);
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        assertEquals("Play()", last(unity()));
    }

    @Test
    public void endedPercentIsTheControlsLastProgress() {
        // Official content with ads off and no loading text, so the content starts at once.
        configure(true, false, "", "", 0f);
        media(CONTENT, 3000);
        MakerVideoPlayer.play(CONTENT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        surface(find(dialog, VideoPlayer.class));
        idle(1500); // the player is at 50%, the seek bar was last set at 1000 ms
        dialog.onBackPressed();
        idle(0);
        assertFalse(dialog.isShowing());
        // 1000 of 3000 ms truncates to 33, so the reported percent follows the seek bar's last
        // update rather than the player's position.
        assertEquals("EndPlayback(33)", last(unity()));
    }

    /**
     * Sets all five static options, so each test starts from a known configuration.
     */
    private static void configure(boolean official, boolean ads, String tag, String text, float seconds) {
        MakerVideoPlayer.setIsOfficial(official);
        MakerVideoPlayer.setEnableAds(ads);
        MakerVideoPlayer.setAdTagURL(tag);
        MakerVideoPlayer.setLoadingText(text);
        MakerVideoPlayer.setLoadingTextTime(seconds);
    }

    private static ShadowMediaPlayer.MediaInfo media(String url, int durationMs) {
        // The 0 is the preparation delay, so prepare completes without moving the clock.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    private AudioManager audio() {
        return activity.getSystemService(AudioManager.class);
    }

    private void markAbandon() {
        // The shadow's private field is written directly with a non-null listener, so abandoned()
        // turns true only after the player's next abandon call replaces it.
        ReflectionHelpers.setField(shadowOf(audio()), "lastAbandonedAudioFocusListener", (AudioManager.OnAudioFocusChangeListener) f -> {});
    }

    private boolean abandoned() {
        return shadowOf(audio()).getLastAbandonedAudioFocusListener() == null;
    }

    private static void touch(View view, int action, float fraction) {
        // The touch lands at the given fraction of the view's width, centred vertically, with down
        // time and event time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() * fraction, view.getHeight() / 2f, 0));
    }

    private static void surface(VideoPlayer player) {
        // Robolectric draws no real surface, so the texture is set and the listener called by
        // hand; this is the step that lets the player start.
        SurfaceTexture texture = new SurfaceTexture(0);
        player.setSurfaceTexture(texture);
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
    }

    private static void idle(long ms) {
        // idleFor runs the tasks due within ms of simulated time and moves the clock forward; 0
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier condition) {
        // Allows 10 s of real time; each pass sleeps 10 ms and drains the main looper, so
        // callbacks posted from background threads run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check makes a timeout fail the test.
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> unity() {
        return AppTestSupport.unityMessages("VideoPlayerKeepAlive.");
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private static <T> T find(Dialog dialog, Class<T> type) {
        // The search starts at the decor view, so any view inside the dialog can be found.
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first, and the first match wins; null comes back when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
