/*
 * Drives MainActivity and its child screens through Robolectric, checking each timeline job
 * against the stub server. home() signs in, builds MainActivity into the shared main field and
 * waits for the Home list. Most assertions then go through row(), which scrolls a ListView until
 * the cell with a given caption is laid out. Actions run on background fetches, so tests poll with
 * waitUntil and re-fetch rows after each change, because cells are rebuilt. The compose, attach
 * and sendAndConfirm helpers chain together to post from PostMediaActivity. They rely on main
 * having been set by home() first.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrezo.qeepo.fragment.ProfileArtistFragment;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import eu.janmuller.android.simplecropimage.CropImage;

/** Jobs B1–B9: timelines, likes, unlocking, media, deleting, comments and posting, from MainActivity. */
public class TimelineJobsTest extends AppTestBase {

    /**
     * The fixed start of the unlock dialog's message; confirm() appends the cost, e.g. "20 token".
     */
    private static final String UNLOCK = "Untuk bisa melihat content dari motivator ini, dibutuhkan ";
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    /**
     * Set by home(); shownFragment, balance and compose all read it, so home() must run first. A
     * second home() call replaces it.
     */
    private MainActivity main;

    /** Signs in, starts MainActivity and returns the Home timeline's list (tab 3) once page 1 shows. */
    private ListView home(String email, String password) throws Exception {
        signIn(email, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return list(main.getSupportFragmentManager().findFragmentByTag("tab3"));
    }

    private static ListView list(Fragment timeline) throws Exception {
        // The list is the first child of the container view, not the container itself.
        final ListView lv = (ListView) ((ViewGroup) timeline.getView().findViewById(R.id.timelineArtist_list)).getChildAt(0);
        // The adapter is only set once the first page has arrived, so an adapter present means
        // page 1 has loaded.
        waitUntil(() -> lv.getAdapter() != null);
        return lv;
    }

    /** Scrolls to the row (the cell after each section header) showing this caption; null if none. */
    private static View row(ListView lv, String caption) {
        // Post cells sit at odd positions, each after its header. A list of 20 entries therefore
        // holds 10 posts, at positions 1, 3 and so on up to 19.
        for (int p = 1; p < lv.getAdapter().getCount(); p += 2) {
            lv.setSelection(p);
            // Lets the scroll and layout run, so the selected position has a child view to read.
            idle();
            // Children are indexed from the first visible position. With position 7 selected and
            // position 6 first visible, the cell is child 1.
            View v = lv.getChildAt(p - lv.getFirstVisiblePosition());
            if (caption.equals(text(v, R.id.layoutTimelineArtist_caption))) return v;
        }
        // A null result lets callers wait for a deleted post's row to vanish.
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View v, int id) {
        // Reads which drawable resource the icon was made from, so like and dislike state can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The pull gesture ends in an animation Robolectric does not draw: call the listener it calls. */
    private static void pullToRefresh(Fragment timeline) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the support library has no field of this
        // name, so the test depends on that private field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(timeline.getView().findViewById(R.id.swipe_container))).onRefresh();
    }

    private Fragment shownFragment() {
        idle();
        // Runs pending fragment transactions first, so a fragment just opened by a click is the
        // one returned.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_tabcontent);
    }

    private static Object artistOf(Fragment profile) {
        assertTrue(profile instanceof ProfileArtistFragment);
        // The profile gets its artist as a serialized CommonModel under "Item". Its "id" is the
        // artist's user id.
        return ((CommonModel) profile.getArguments().getSerializable("Item")).getObject("id");
    }

    private int balance() throws Exception {
        return (Integer) new UserService(main).getTokenBalance().getObject("token_balance");
    }

    private static void confirm(String message) {
        // Takes the most recent dialog and checks its exact message before pressing OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void homeTimelineShowsArtistsPagesRefreshesAndEmpties() throws Exception {
        final ListView lv = home("fina@example.com", "secret3");
        Fragment timeline = main.getSupportFragmentManager().findFragmentByTag("tab3");
        // 20 entries means 10 posts, matching the 10 that the first timeline page returns.
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("Bima Pratama", text(lv.getChildAt(0), R.id.layoutTimelineArtist_name));
        View studio = row(lv, "Studio day");
        assertEquals("Aya Lestari", text(studio, R.id.layoutTimelineArtist_name));
        assertEquals("2", text(studio, R.id.layoutTimelineArtist_likeCounter));

        // Selecting the last entry makes the list fetch page 2. That page adds 2 posts, so 20 + 4
        // = 24 entries.
        lv.setSelection(19);
        waitUntil(() -> lv.getAdapter().getCount() == 24);
        pullToRefresh(timeline);
        // A refresh drops back to page 1 only, giving 20 entries again.
        waitUntil(() -> lv.getAdapter().getCount() == 20);

        ArtistService service = new ArtistService(main);
        // Deletes every post of both artists this user sees. The test signs in as each artist so
        // that each deleteWall is made by the post's owner.
        for (String[] artist : new String[][]{{"aya@example.com", "secret1"}, {"bima@example.com", "secret2"}}) {
            int id = (Integer) signIn(artist[0], artist[1]).getObject("user_id");
            for (Object post : (List<?>) service.getTimelineArtistList(id, 1).getObject("result")) {
                service.deleteWall(((CommonModel) post).getObject("wall_id").toString());
            }
        }
        // Fina is signed in again so the refreshed timeline is fetched as the viewer.
        signIn("fina@example.com", "secret3");
        pullToRefresh(timeline);
        waitUntil(() -> lv.getAdapter().getCount() == 0);
        // An empty result shows the empty-list text instead of rows.
        assertTrue(shown(timeline.getView(), R.id.timelineArtist_txtEmptyList));
    }

    @Test
    public void artistTimelineUnlocksAndOpensThatArtist() throws Exception {
        // Tapping the artist's name opens that artist's profile in the main tab area.
        row(home("fina@example.com", "secret3"), "Thank you Jakarta!").findViewById(R.id.layoutTimelineArtist_name).performClick();
        Fragment profile = shownFragment();
        assertEquals(2, artistOf(profile));
        assertEquals("bima", ((CommonModel) profile.getArguments().getSerializable("Item")).getProperty("username")); // the info sheet's line
        // The profile's timeline button replaces the profile with that artist's own timeline.
        profile.getView().findViewById(R.id.profileArtist_timeline).performClick();
        final ListView lv = list(shownFragment());
        // 10 entries are 5 posts, and every cell at an odd position must belong to this artist.
        assertEquals(10, lv.getAdapter().getCount());
        for (int p = 1; p < 10; p += 2) {
            // Calls getView directly with no convertView, so cells can be read without scrolling.
            assertEquals("Bima Pratama", text(lv.getAdapter().getView(p, null, lv), R.id.layoutTimelineArtist_name));
        }

        row(lv, "New kit").findViewById(R.id.layoutTimelineArtist_mainimage).performClick();
        confirm(UNLOCK + "20 token");
        // Unlocking New kit also unlocks Groove loop, whose video icon then shows. The unlock
        // therefore covers the artist, not one post.
        waitUntil(() -> !shown(row(lv, "New kit"), R.id.layoutTimelineArtist_lock));
        assertTrue(shown(row(lv, "Groove loop"), R.id.layoutTimelineArtist_videoIcon));
        // 71 is the balance after one 20-token unlock.
        assertEquals(71, balance());

        row(lv, "Groove loop").findViewById(R.id.layoutTimelineArtist_name).performClick();
        // The name on a post inside an artist timeline opens that same artist's profile again.
        assertEquals(2, artistOf(shownFragment()));
    }

    @Test
    public void likeAndDislikeFollowTheServersCounts() throws Exception {
        final ListView lv = home("fina@example.com", "secret3");
        View solo = row(lv, "Solo from last night");
        solo.findViewById(R.id.timelineArtist_like).performClick();
        // The counters come back from the server, so the test waits for the new count rather than
        // reading it at once.
        waitUntil(() -> text(row(lv, "Solo from last night"), R.id.layoutTimelineArtist_likeCounter).equals("1"));
        // Rows are fetched again because the cell was rebuilt after the update.
        solo = row(lv, "Solo from last night");
        assertEquals(R.drawable.btn_likeon, icon(solo, R.id.timelineArtist_like));

        solo.findViewById(R.id.timelineArtist_dislike).performClick();
        waitUntil(() -> text(row(lv, "Solo from last night"), R.id.layoutTimelineArtist_dislikeCounter).equals("1"));
        solo = row(lv, "Solo from last night");
        // A dislike withdraws the earlier like: its count drops to 0 and the like icon turns off.
        assertEquals("0", text(solo, R.id.layoutTimelineArtist_likeCounter));
        assertEquals(R.drawable.btn_likeoff, icon(solo, R.id.timelineArtist_like));
        assertEquals(R.drawable.btn_dislikeon, icon(solo, R.id.timelineArtist_dislike));
    }

    @Test
    public void unlockSpendsTheArtistsTokensOrStaysLocked() throws Exception {
        final ListView lv = home("fina@example.com", "secret3");
        assertTrue(shown(row(lv, "New kit"), R.id.layoutTimelineArtist_lock));
        // Tapping the lock, not only the image, asks for the unlock.
        row(lv, "Groove loop").findViewById(R.id.layoutTimelineArtist_lock).performClick();
        confirm(UNLOCK + "20 token");
        waitUntil(() -> !shown(row(lv, "Groove loop"), R.id.layoutTimelineArtist_lock));
        // Unlocking one post unlocks the other locked post of the same artist too.
        assertFalse(shown(row(lv, "New kit"), R.id.layoutTimelineArtist_lock));
        assertEquals(71, balance());

        // Starts a second MainActivity as a poorer user; main now points to it.
        ListView poor = home("budi@example.com", "secret4");
        row(poor, "Backstage, fans only").findViewById(R.id.layoutTimelineArtist_mainimage).performClick();
        confirm(UNLOCK + "5 token");
        // A refusal changes nothing on screen, so there is no condition to wait for, only a fixed
        // pause.
        Thread.sleep(1000); // give the refusal time to come back
        idle();
        assertTrue(shown(row(poor, "Backstage, fans only"), R.id.layoutTimelineArtist_lock));
        // The unlock costs 5 tokens and the user holds 3, so it is refused and the balance stays
        // at 3.
        assertEquals(3, balance());
    }

    @Test
    public void videoAndVoiceMemoOpenTheServedMedia() throws Exception {
        ListView lv = home("fina@example.com", "secret3");
        row(lv, "Solo from last night").findViewById(R.id.layoutTimelineArtist_mainimage).performClick();
        // getNextStartedActivity consumes the intent, so each tap is checked against the activity
        // it started.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertServed(video, ExoPlayerActivityTest.class, "video/");
        ExoPlayerActivityTest player = Robolectric.buildActivity(ExoPlayerActivityTest.class, video).setup().get();
        // The player screen must load exactly the link it was given.
        assertEquals(video.getStringExtra("link"), shadowOf((VideoView) player.findViewById(R.id.exoPlayer_video)).getVideoURIString());

        row(lv, "Acoustic demo").findViewById(R.id.layoutTimelineArtist_videoIcon).performClick();
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertServed(audio, AudioPlayerActivity.class, "audio/");
        // Robolectric's ShadowMediaPlayer only prepares data sources registered with addMediaInfo.
        // Here the source gets a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getStringExtra("link")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioPlayerActivity audioPlayer = Robolectric.buildActivity(AudioPlayerActivity.class, audio).setup().get();
        idle();
        // A "Pause" label means playback started on its own after setup.
        assertEquals("Pause", ((Button) audioPlayer.findViewById(R.id.audioPlayer_btnPlay)).getText().toString());
    }

    private static void assertServed(Intent intent, Class<?> player, String type) throws Exception {
        assertEquals(player.getName(), intent.getComponent().getClassName());
        String link = intent.getStringExtra("link");
        // The link must point under the app's HOME_URL media path. The link text is the failure
        // message.
        assertTrue(link, link.startsWith(RuntimeEnvironment.getApplication().getString(R.string.HOME_URL) + "media/"));
        // Fetches the link for real, so the server must serve it with a 200 status and the
        // expected content type.
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith(type));
        c.disconnect();
    }

    @Test
    public void artistDeletesOwnPostsInBothTimelines() throws Exception {
        final ListView lv = home("aya@example.com", "secret1");
        // The trash button shows only on the signed-in artist's own posts.
        assertFalse(shown(row(lv, "Thank you Jakarta!"), R.id.timelineArtist_trash));
        row(lv, "Summer tour poster").findViewById(R.id.timelineArtist_trash).performClick();
        // row() returns null once the post is gone from the list.
        waitUntil(() -> row(lv, "Summer tour poster") == null);

        row(lv, "Studio day").findViewById(R.id.layoutTimelineArtist_name).performClick();
        shownFragment().getView().findViewById(R.id.profileArtist_timeline).performClick();
        final ListView own = list(shownFragment());
        row(own, "Studio day").findViewById(R.id.timelineArtist_trash).performClick();
        waitUntil(() -> row(own, "Studio day") == null);
        // After two deletes, the server lists 5 posts on page 1 for artist 1.
        assertEquals(5, ((List<?>) new ArtistService(main).getTimelineArtistList(1, 1).getObject("result")).size());
    }

    @Test
    public void recycledRowsKeepOnlyTheirOwnControls() throws Exception {
        ListView lv = home("aya@example.com", "secret1");
        ListAdapter adapter = lv.getAdapter();
        // Each pair renders one post into a cell recycled from another. Here the trash button must
        // appear even though the earlier row had it hidden.
        View cell = adapter.getView(position(lv, "Summer tour poster"), adapter.getView(position(lv, "Thank you Jakarta!"), null, lv), lv);
        assertTrue(shown(cell, R.id.timelineArtist_trash));

        cell = adapter.getView(position(lv, "Solo from last night"), adapter.getView(position(lv, "Acoustic demo"), null, lv), lv);
        cell.findViewById(R.id.layoutTimelineArtist_videoIcon).performClick();
        // The recycled cell must not keep the previous row's media tap: no activity may start.
        assertNull(shadowOf(main).getNextStartedActivity());

        cell = adapter.getView(position(lv, "New kit"), adapter.getView(position(lv, "Groove loop"), null, lv), lv);
        cell.findViewById(R.id.layoutTimelineArtist_lock).performClick();
        // The lock tap must not carry over either. No dialog has appeared in this test, so null
        // proves none opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static int position(ListView lv, String caption) {
        return lv.getPositionForView(row(lv, caption));
    }

    @Test
    public void commentsPageOlderAndPostANewOne() throws Exception {
        signIn("fina@example.com", "secret3");
        // main does not exist yet, so a throwaway activity serves as the service's context.
        ArtistService service = new ArtistService(Robolectric.buildActivity(Activity.class).setup().get());
        // Posts 11 comments on wall "11", the wall shown under Studio day below.
        for (int i = 1; i <= 11; i++) {
            CommonModel comment = new CommonModel();
            comment.setProperty("content", "Comment " + i);
            service.postCommentWall(comment, "11");
        }
        row(home("fina@example.com", "secret3"), "Studio day").findViewById(R.id.timelineArtist_comment).performClick();
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView lv = (ListView) comments.findViewById(R.id.listview);
        // 11 entries are a header row at position 0 and the newest 10 comments. Comment 2 is first
        // and Comment 11 is last.
        waitUntil(() -> lv.getAdapter().getCount() == 11);
        assertEquals("Comment 2", comment(lv, 1, R.id.tv_comment_content));
        assertEquals("Comment 11", comment(lv, 10, R.id.tv_comment_content));
        assertEquals("Fina Putri", comment(lv, 10, R.id.tv_comment_name));

        View header = lv.getAdapter().getView(0, null, lv);
        header.performClick();
        // A second tap while the page loads must not fetch the older page twice; otherwise the
        // count would pass 14.
        header.performClick(); // a second tap while the page loads
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown); // runs once the fetches queued before it are done
        // Blocks the test thread until the queued fetches are done. Their results still need the
        // main looper, hence the waitUntil.
        loaded.await();
        waitUntil(() -> lv.getAdapter().getCount() == 14);
        // The header row disappears once no older comments remain, so position 0 is a comment
        // again.
        assertEquals(0, lv.getHeaderViewsCount());
        assertEquals("Can't wait!", comment(lv, 0, R.id.tv_comment_content));

        comments.findViewById(R.id.btn_send).performClick();
        // Sending an empty box opens a dialog instead of posting.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Comment can't be blank", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        final EditText box = (EditText) comments.findViewById(R.id.et_comment);
        box.setText("Lovely light");
        comments.findViewById(R.id.btn_send).performClick();
        // The box is cleared after a successful send, and the new comment is added at the end.
        waitUntil(() -> box.length() == 0 && "Lovely light".equals(comment(lv, lv.getAdapter().getCount() - 1, R.id.tv_comment_content)));
    }

    private static String comment(ListView lv, int position, int id) {
        return text(lv.getAdapter().getView(position, null, lv), id);
    }

    /** Opens PostMediaActivity from the artist's quick button, with the attach permissions granted. */
    private PostMediaActivity compose(String caption) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        View quickButton = main.getSupportActionBar().getCustomView().findViewById(R.id.layoutActionbar_quickButton);
        // The quick button must be visible for the signed-in artist, or the tap below would do
        // nothing.
        assertEquals(View.VISIBLE, quickButton.getVisibility());
        quickButton.performClick();
        // Builds the screen from the intent the quick button started, so it receives the same
        // extras.
        PostMediaActivity post = Robolectric.buildActivity(PostMediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) post.findViewById(R.id.postMedia_textView)).setText(caption);
        return post;
    }

    /** Taps attach, picks a chooser item and returns the intent the screen started. */
    private static Intent attach(PostMediaActivity post, int item) {
        ActionBarUtils.attach.performClick();
        // The chooser item index picks the source. Item 2 is the library pick and item 3 the voice
        // memo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(post).getNextStartedActivity();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** A file the test writes, handed back as the library picker would. */
    private static Intent pick(String name, byte[] bytes) throws Exception {
        // The file goes to the app's cache directory and returns as a file Uri in the result's
        // data.
        return new Intent().setData(Uri.fromFile(write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), bytes)));
    }

    private static void send() {
        // Clearing toasts first stops a toast left from an earlier step from satisfying the
        // caller's wait.
        ShadowToast.reset();
        ActionBarUtils.mTextView2.performClick();
    }

    private static void sendAndConfirm(PostMediaActivity post) throws Exception {
        // Remembers the current dialog, so the wait below only ends on a new one and not on the
        // last post's "Posted".
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        send();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Posted", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK on "Posted" closes the posting screen.
        assertTrue(post.isFinishing());
    }

    @Test
    public void artistPostsTextPhotoVideoAndVoiceMemo() throws Exception {
        final ListView lv = home("aya@example.com", "secret1");
        sendAndConfirm(compose("Just words"));
        // A cancelled library pick or voice memo leaves a text post.
        for (int item : new int[]{2, 3}) {
            PostMediaActivity post = compose("Nothing taken " + item);
            shadowOf(post).receiveResult(attach(post, item), Activity.RESULT_CANCELED, null);
            sendAndConfirm(post);
        }

        PostMediaActivity post = compose("A photo");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a real 300×200 JPEG, so the crop screen has an image to open.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(post).receiveResult(attach(post, 2), Activity.RESULT_OK, pick("photo.jpg", jpeg.toByteArray()));
        // Picking a photo leads to the crop screen instead of attaching the image at once.
        Intent crop = shadowOf(post).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) screen.getChildAt(1)).getChildAt(1).performClick(); // Save
        // Hands the cropper's own result code back to the posting screen as the crop's result.
        shadowOf(post).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        sendAndConfirm(post);

        post = compose("A video");
        // A picked video is attached directly, without cropping.
        shadowOf(post).receiveResult(attach(post, 2), Activity.RESULT_OK, pick("clip.mp4", VIDEO));
        sendAndConfirm(post);

        post = compose("A voice memo");
        Intent record = attach(post, 3);
        AudioRecordActivity recorder = Robolectric.buildActivity(AudioRecordActivity.class, record).setup().get();
        recorder.findViewById(R.id.audioRecord_btnRecord).performClick();
        recorder.findViewById(R.id.audioRecord_btnStop).performClick();
        // The test writes this file itself before returning the recorder's result.
        write(new File(Environment.getExternalStorageDirectory() + "/qeepo/voice/record.aac"), new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50});
        shadowOf(post).receiveResult(record, shadowOf(recorder).getResultCode(), null);
        sendAndConfirm(post);

        pullToRefresh(main.getSupportFragmentManager().findFragmentByTag("tab3"));
        // The voice memo was posted last, so it must be the newest post at position 1 after the
        // refresh.
        waitUntil(() -> "A voice memo".equals(text(lv.getAdapter().getView(1, null, lv), R.id.layoutTimelineArtist_caption)));
        assertTrue(shown(row(lv, "A voice memo"), R.id.layoutTimelineArtist_fragmentVisualizer));
        assertTrue(shown(row(lv, "A video"), R.id.layoutTimelineArtist_videoIcon));
        assertTrue(shown(row(lv, "A photo"), R.id.layoutTimelineArtist_mainimage));
        // Text-only posts, including those whose pick was cancelled, show the text separator
        // instead of media.
        assertTrue(shown(row(lv, "Just words"), R.id.text_separator));
        assertTrue(shown(row(lv, "Nothing taken 3"), R.id.text_separator));
    }

    @Test
    public void refusedAndUnsupportedPostsSayWhy() throws Exception {
        home("aya@example.com", "secret1");
        PostMediaActivity post = compose("");
        send();
        // The toast text must match exactly, trailing space and newline included.
        waitUntil(() -> "Caption can't be blank \n".equals(ShadowToast.getTextOfLatestToast()));

        final String unsupported = "Unsupported file to attach, please chooses jpg,png,mp4 & 3gp format only!";
        shadowOf(post).receiveResult(attach(post, 2), Activity.RESULT_OK, pick("notes.txt", "hello".getBytes()));
        // An unsupported file is rejected as soon as it is picked.
        assertEquals(unsupported, ShadowToast.getTextOfLatestToast());
        send();
        // Sending afterwards shows the same message, so the rejected file still blocks the post.
        waitUntil(() -> unsupported.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) post.findViewById(R.id.postMedia_textView)).setText("From the library");
        // Picking a supported video replaces the rejected attachment.
        shadowOf(post).receiveResult(attach(post, 2), Activity.RESULT_OK, pick("clip.mp4", VIDEO));
        sendAndConfirm(post);
        List<?> posts = (List<?>) new ArtistService(post).getTimelineArtistList(1, 1).getObject("result");
        // The newest of artist 1's 8 posts must be the video just posted.
        assertEquals(8, posts.size());
        assertEquals("WallVideo", ((CommonModel) posts.get(0)).getProperty("wall_type"));
    }
}
