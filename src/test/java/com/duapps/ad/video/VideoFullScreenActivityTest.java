/*
 * Exercises VideoFullScreenActivity under Robolectric with a small local file that
 * ShadowMediaPlayer reports as an 8 s clip and ShadowMediaMetadataRetriever serves a 64x36 frame
 * for at 4 s. Ad data travels as a JSON string in the adData extra, and tests read the stages the
 * activity reports from EventReporter log lines. Time moves through play, which idles the main
 * looper in 250 ms steps, and settle, which alternates short sleeps with idling so background
 * frame capture, palette and blur work can post results. The tests cover playback and countdown,
 * the end screen and its call to action, taps, cover images, mute, back presses, rotation, saved
 * state and rejected data.
 */
package com.duapps.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.video.utils.EventReporter;
import com.duapps.ad.video.views.VideoControlsView;
import com.duapps.ad.video.views.VideoPlayerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenActivityTest {

    /**
     * Length in milliseconds of the registered media; the tests play past it to reach the end
     * screen.
     */
    private static final int DURATION = 8000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    private String videoUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File video = folder.newFile("ad.mp4");
        // The file only has to exist locally; its playback comes from the media info registered
        // below, not from these bytes.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Uri uri = Uri.fromFile(video);
        videoUrl = uri.toString();
        // The same DataSource keys both the player's media info and the retriever's frame.
        DataSource source = DataSource.toDataSource(app, uri);
        // Duration of 8000 ms and a preparation delay of 0, so the player is ready as soon as it
        // is prepared.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 220));
        // The retriever takes time in microseconds, so 4000 * 1000 is 4 s, matching keyMillis in
        // adData.
        ShadowMediaMetadataRetriever.addFrame(source, 4000 * 1000L, frame);
    }

    private String adData() throws Exception {
        // keyMillis 4000 points at the registered frame; the icon URL names a file that does not
        // exist.
        return new JSONObject().put("title", "Space Run").put("description", "Run through space")
                .put("ctaText", "Install").put("iconUrl", "file:///no/icon.png")
                .put("landingUrl", "https://ads.example/space").put("videoUrl", videoUrl)
                .put("keyMillis", 4000).toString();
    }

    private ActivityController<VideoFullScreenActivity> start(String adData) {
        // skipAfterSeconds 2 sets where the countdown starts; uniqueId is set here but not by
        // every test.
        Intent intent = new Intent(app, VideoFullScreenActivity.class).putExtra("adData", adData)
                .putExtra("uniqueId", "u1").putExtra("skipAfterSeconds", 2);
        // setup runs create, start and resume, so playback starts before the test continues.
        return Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
    }

    /**
     * Moves the clock in quarter seconds, letting background work (frame capture, palette, blur)
     * catch up.
     */
    private static void play(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 250) {
            // Steps of 250 ms keep each quarter-second tick of the player separate; the 5 ms sleep
            // lets background threads run between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
    }

    private static void settle() throws InterruptedException {
        // About one second of real time, 40 rounds of 25 ms, each followed by running whatever the
        // background work has posted.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventReporter.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    private static List<String> stages() {
        List<String> stages = new ArrayList<>();
        for (String event : events()) {
            // The stage code is the second space-separated word of each log message.
            stages.add(event.split(" ")[1]);
        }
        return stages;
    }

    private static ViewGroup videoContainer(VideoFullScreenActivity activity) {
        ViewGroup root = activity.findViewById(R.id.root_container);
        // The video player container is taken to be the root's last child.
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Touches the window at the middle of target, as a finger would.
     */
    private static void tap(VideoFullScreenActivity activity, View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre of target in window coordinates.
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Dispatched to the decor view, so normal hit-testing decides which view gets the touch;
        // the up comes 50 ms after the down.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click callbacks the touch posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void playsReportsItsStagesCountsDownThenShowsTheEndScreen() throws Exception {
        VideoFullScreenActivity activity = start(adData()).get();
        settle();
        // Once set up, the activity has reported two RAC events and then two RVS events.
        assertEquals("[RAC, RAC, RVS, RVS]", stages().toString());

        // Child 2 of the container is the controls view, whose text is the seconds left.
        VideoControlsView controls = (VideoControlsView) videoContainer(activity).getChildAt(2);
        play(2000);
        int secondsLeft = Integer.parseInt(controls.getText().toString());
        // After 2 s of an 8 s clip the countdown reads 6, or 5 depending on where playback started
        // and how it rounds.
        assertTrue(secondsLeft == 5 || secondsLeft == 6);
        play(3000);
        // Three more seconds take three off the count.
        assertEquals(secondsLeft - 3, Integer.parseInt(controls.getText().toString()));
        play(DURATION);
        settle();

        List<String> stages = stages();
        assertEquals("[RAC, RAC, RVS, RVS, PKP, PKP, PKP, RVE, RVE]", stages.toString());
        // Events 4 and 6 are the first and last PKP, at a quarter and three quarters of the clip.
        assertTrue(events().get(4).contains("times=0.25"));
        assertTrue(events().get(6).contains("times=0.75"));
        // At the end the video container is hidden in favour of the end screen.
        assertEquals(View.GONE, videoContainer(activity).getVisibility());

        View cta = activity.findViewById(R.id.app_info);
        assertEquals("Space Run", text(cta, R.id.title));
        assertEquals("Run through space", text(cta, R.id.desc));
        assertEquals("Install", text(cta, R.id.button));
        assertNotNull(((ImageView) cta.findViewById(R.id.icon)).getDrawable());
        ImageView image = activity.findViewById(R.id.image);
        // A width of 64 shows the end image is the frame captured at 4 s.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ImageView blurred = activity.findViewById(R.id.blur_bg);
        assertTrue(blurred.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_corner_image).getVisibility());

        // A real touch on the call-to-action button, not performClick, so the tap goes through the
        // view tree.
        tap(activity, cta.findViewById(R.id.button));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.example/space", opened.getDataString());
        // The click is reported as RVC, the last stage logged.
        assertEquals("RVC", stages().get(stages().size() - 1));
    }

    @Test
    public void tapsOnThePlayingVideoStayOnIt() throws Exception {
        // No uniqueId, a 5 s skip countdown and FORCE_WATCHING set.
        Intent intent = new Intent(app, VideoFullScreenActivity.class).putExtra("adData", adData())
                .putExtra("skipAfterSeconds", 5).putExtra("FORCE_WATCHING", true);
        VideoFullScreenActivity activity =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup().get();
        settle();
        play(1000);

        tap(activity, activity.findViewById(R.id.close));
        tap(activity, activity.findViewById(R.id.image));
        // Neither tap, on close or on the image, finishes the activity, opens the landing page or
        // reports RVC while the video plays.
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(stages().contains("RVC"));
    }

    @Test
    public void aCoverImageTakesThePlaceOfTheVideoFrame() throws Exception {
        File cover = folder.newFile("cover.png");
        // 30 px wide, unlike the 64 px video frame, so the width tells which image is shown.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", cover);
        VideoFullScreenActivity activity = start(new JSONObject(adData())
                .put("coverImageUrl", cover.toURI().toString()).toString()).get();
        settle();

        ImageView image = activity.findViewById(R.id.image);
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void volumeButtonTogglesMuteAndItsImage() throws Exception {
        VideoFullScreenActivity activity = start(adData()).get();
        settle();
        // Child 1 of the container is the volume button.
        Button volume = (Button) videoContainer(activity).getChildAt(1);
        // Playback starts muted, as the vol_close background shows.
        assertEquals(R.drawable.vol_close, shadowOf(volume.getBackground()).getCreatedFromResId());

        tap(activity, volume);
        assertEquals(R.drawable.vol_open, shadowOf(volume.getBackground()).getCreatedFromResId());
        play(2500);
        // After 2.5 s the latest event reports muted=false, so the tap unmuted the player.
        assertTrue(events().get(events().size() - 1).contains("muted=false"));

        // A plain performClick toggles back to muted.
        volume.performClick();
        assertEquals(R.drawable.vol_close, shadowOf(volume.getBackground()).getCreatedFromResId());
    }

    @Test
    public void backWaitsForTheEndAndEndsAReplay() throws Exception {
        VideoFullScreenActivity activity = start(adData()).get();
        settle();
        activity.onBackPressed();
        // Back during first playback is ignored.
        assertFalse(activity.isFinishing());

        // Half a second past the 8 s end, so the end screen is up.
        play(DURATION + 500);
        settle();
        activity.findViewById(R.id.replay).performClick();
        assertEquals(View.VISIBLE, videoContainer(activity).getVisibility());
        play(1000);
        // During the replay back does not finish; within 500 ms it ends the replay and hides the
        // video.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        play(500);
        assertEquals(View.GONE, videoContainer(activity).getVisibility());

        // A back press on the end screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationRebuildsOneCtaAndSavedStateRestoresThePosition() throws Exception {
        ActivityController<VideoFullScreenActivity> controller = start(adData());
        VideoFullScreenActivity activity = controller.get();
        settle();
        ViewGroup content = activity.findViewById(R.id.container);

        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        // Exactly one app_info child after the change, so rotating replaces the CTA instead of
        // adding one.
        assertEquals(1, countAppInfo(content));
        // Landscape lays the CTA out horizontally, portrait vertically.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.app_info)).getOrientation());
        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(port);
        assertEquals(1, countAppInfo(content));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.app_info)).getOrientation());

        play(3000);
        // Paused before saving, so resumedPos holds the position reached, at least 2500 ms after 3
        // s of play.
        controller.pause();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        int position = saved.getInt("resumedPos");
        assertTrue(position >= 2500);
        assertEquals(2, saved.getInt("skipAfterSeconds"));

        VideoFullScreenActivity restored = Robolectric.buildActivity(VideoFullScreenActivity.class,
                new Intent(app, VideoFullScreenActivity.class)).setup(saved).get();
        settle();
        VideoPlayerView player = (VideoPlayerView) videoContainer(restored).getChildAt(0);
        // Playback resumes at or past the saved position.
        assertTrue(player.getCurrentPosition() >= position);
    }

    private static int countAppInfo(ViewGroup content) {
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Counts only direct children of the container whose id is app_info.
            count += content.getChildAt(i).getId() == R.id.app_info ? 1 : 0;
        }
        return count;
    }

    @Test
    public void dataThatIsNoAdOrAVideoNotCachedFinishes() throws Exception {
        // Text that is not JSON, JSON with no video, and a remote video URL that is not cached
        // each make the activity finish in onCreate.
        assertTrue(create("not an ad").isFinishing());
        assertTrue(create(new JSONObject().put("title", "no video").toString()).isFinishing());
        String uncached = new JSONObject(adData()).put("videoUrl", "https://ads.example/video.mp4").toString();
        assertTrue(create(uncached).isFinishing());
    }

    /**
     * Only onCreate: on a device an activity that finishes there is not resumed.
     */
    private VideoFullScreenActivity create(String adData) {
        Intent intent = new Intent(app, VideoFullScreenActivity.class).putExtra("adData", adData);
        // create alone, since an activity that finishes in onCreate is not started or resumed on a
        // device.
        return Robolectric.buildActivity(VideoFullScreenActivity.class, intent).create().get();
    }
}
