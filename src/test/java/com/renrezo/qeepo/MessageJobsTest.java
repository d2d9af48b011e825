/*
 * Drives the fan's and the artist's message screens of MainActivity end to end under Robolectric.
 * Each test signs in as one of two seeded users and checks results both in the views and back from
 * the server through UserService and ArtistService. Screens are reached through openTab4,
 * fanThread or artistDetail, and every read waits with row or waitUntil because lists and details
 * fill in asynchronously. Questions and replies are composed in PostMediaInMessageActivity or
 * PostMediaInMessageArtistActivity. Their result is handed back to MainActivity with receiveResult
 * so that the thread or detail reloads.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.ByteArrayBody;
import com.parse.entity.mime.content.StringBody;
import com.renrezo.qeepo.fragment.AnsweredFragment;
import com.renrezo.qeepo.fragment.MessageForUserFragment;
import com.renrezo.qeepo.fragment.UnansweredFragment;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Fan messages (tab 4 for a fan) and the artist's message centre (tab 4 for an artist). */
public class MessageJobsTest extends AppTestBase {

    /**
     * Runs before every test, so no test sees a list loaded by an earlier one.
     */
    @Before
    public void clearCaches() throws Exception {
        // Each of these fragments keeps a field named list; setting it through a null receiver
        // works only because the field is static, and nulling it forces the next visit to fetch
        // from the server again.
        for (Class<?> c : new Class<?>[]{MessageForUserFragment.class, UnansweredFragment.class, AnsweredFragment.class}) {
            Field f = c.getDeclaredField("list");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Registers MediaScanner under the "media" authority, so resolver calls the camera path
        // makes to that authority reach it instead of failing for lack of a provider.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
    }

    /** Stands in for the device's media scanner, which Android asks when a camera is handed a file: Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call the same way: arg is taken as a file path and returned as a file Uri
         * under EXTRA_STREAM, whatever the method name.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining operations are no-ops returning null or 0; only call is needed here.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds a fresh MainActivity and selects tab index 3, the fourth tab, which is the inbox for
     * a fan and the message centre for an artist.
     */
    private static MainActivity openTab4() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        return main;
    }

    /** The row at position of the list on show, once it holds count rows. */
    private static View row(final Activity screen, final int listId, final int count, int position) throws Exception {
        // Both counts must match: an adapter can report the rows before the list has laid them
        // out, and getChildAt would then return null. For example, row(main, list, 2, 0) waits
        // until two rows exist and returns the top one.
        waitUntil(() -> {
            ListView lv = (ListView) screen.findViewById(listId);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == count && lv.getChildCount() == count;
        });
        return ((ListView) screen.findViewById(listId)).getChildAt(position);
    }

    /**
     * Casts without checking, so an id that is not a TextView throws ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Fina's thread with Aya, reached from tab 4. */
    private static MainActivity fanThread() throws Exception {
        // Fina's inbox holds a single artist row, and opening it shows a thread of two messages;
        // both waits must pass before the thread is usable.
        signIn("fina@example.com", "secret3");
        MainActivity main = openTab4();
        row(main, android.R.id.list, 1, 0).performClick();
        row(main, R.id.detailMessageUser_listView, 2, 0);
        return main;
    }

    /** Waits for a dialog saying message and presses its OK. */
    private static void confirm(final String message) throws Exception {
        // String.valueOf turns a dialog without a message into "null", so such a dialog never
        // matches and the wait keeps going.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the OK click posted, such as finishing the
        // activity, before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the indicator from the message's direct parent view, so the row layout must keep the
     * message text and the indicator under the same parent with a ColorDrawable background.
     */
    private static int flag(TextView message) {
        View row = (View) message.getParent();
        return ((ColorDrawable) row.findViewById(R.id.layoutDetailMessage_indicator).getBackground()).getColor();
    }

    /**
     * Asks the server rather than the screen, so the charge is checked where it is recorded.
     */
    private static int balance(Activity activity) throws Exception {
        return (Integer) new UserService(activity).getTokenBalance().getObject("token_balance");
    }

    /** Picks an item of the attach chooser and hands back the capture intent it started. */
    private static Intent attach(Activity screen, int item) {
        // The chooser is opened through the static attach view of ActionBarUtils, which the
        // posting activity must have set up. Item 0 leads to a camera with an output file and then
        // a crop, item 1 to a camera for video, item 2 to the gallery, and item 3 to
        // AudioRecordActivity.
        ActionBarUtils.attach.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static File output(Intent capture) {
        // The capture intent names the file it will write under MediaStore.EXTRA_OUTPUT; the test
        // writes that file itself in place of a camera.
        return new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates missing parent folders first, because the capture path may point into a folder
        // that does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    @Test
    public void fanInboxListsArtistsAndOpensTheThread() throws Exception {
        signIn("fina@example.com", "secret3");
        MainActivity main = openTab4();
        View aya = row(main, android.R.id.list, 1, 0);
        assertEquals("Aya Lestari", text(aya, R.id.layoutMessageUser_name));
        // Two questions to Aya, of which one is answered.
        assertEquals("2", text(aya, R.id.layoutMessageUser_infoQ));
        assertEquals("1", text(aya, R.id.layoutMessageUser_infoA));
        assertEquals("A long train ride through Java.", text(aya, R.id.layoutMessageUser_answer));
        aya.performClick();
        assertEquals("Will you play in Surabaya?", text(row(main, R.id.detailMessageUser_listView, 2, 0), R.id.layoutDetailMessage_message));
        assertEquals("Aya Lestari", text(main, R.id.detailMessageUser_name));
    }

    @Test
    public void threadTellsAnsweredApartAndOffersInfoAndCompose() throws Exception {
        MainActivity main = fanThread();
        TextView open = (TextView) row(main, R.id.detailMessageUser_listView, 2, 0).findViewById(R.id.layoutDetailMessage_message);
        TextView answered = (TextView) row(main, R.id.detailMessageUser_listView, 2, 1).findViewById(R.id.layoutDetailMessage_message);
        assertEquals("What inspired your new single?", answered.getText().toString());
        // An open question is shown in bold with a red indicator, an answered one in normal weight
        // with a green one.
        assertEquals(Typeface.BOLD, open.getTypeface().getStyle());
        // A TextView that never had a typeface set reports null, which also counts as normal.
        assertTrue(answered.getTypeface() == null || answered.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(main.getResources().getColor(R.color.indicator_red), flag(open));
        assertEquals(main.getResources().getColor(R.color.indicator_green), flag(answered));

        // Menu item 2 opens the artist's summary. On the fan side it sends no type_info, while the
        // artist side sends 0 to show the asker instead.
        shadowOf(main).clickMenuItem(2);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(SummaryArtistActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Aya Lestari", ((CommonModel) info.getSerializableExtra("item")).getProperty("name"));
        assertEquals("aya", ((CommonModel) info.getSerializableExtra("item")).getProperty("username"));
        assertFalse(info.hasExtra("type_info"));

        shadowOf(main).clickMenuItem(3);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PostMediaInMessageActivity.class.getName(), ask.getComponent().getClassName());
        // The compose screen learns which artist to write to only from this extra.
        assertEquals("1", ask.getStringExtra("idArtis"));
    }

    @Test
    public void aPhotoQuestionIsStoredChargedAndShownInTheThread() throws Exception {
        MainActivity main = fanThread();
        shadowOf(main).clickMenuItem(3);
        Intent ask = shadowOf(main).getNextStartedActivity();
        PostMediaInMessageActivity post = Robolectric.buildActivity(PostMediaInMessageActivity.class, ask).setup().get();
        ((EditText) post.findViewById(R.id.postMedia_textView)).setText("Which camera was that?");
        Intent camera = attach(post, 0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real JPEG is written so that decoding the camera file succeeds.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        write(output(camera), jpeg.toByteArray());
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(post).getNextStartedActivity();
        // The crop screen's result carries no data; the activity relies on the file it already
        // knows.
        shadowOf(post).receiveResult(crop, Activity.RESULT_OK, null);

        ActionBarUtils.mTextView2.performClick();
        confirm("Message sent");
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        assertTrue(post.isFinishing());
        // Fina starts at 91 tokens, so 89 means the photo question cost 2 tokens.
        assertEquals(89, balance(post));

        // Handing the compose result back reloads the thread, which grows from 2 to 3 rows with
        // the new question on top.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent());
        View mine = row(main, R.id.detailMessageUser_listView, 3, 0);
        assertEquals("Which camera was that?", text(mine, R.id.layoutDetailMessage_message));
        mine.performClick();
        waitUntil(() -> main.findViewById(R.id.layout_question_media) != null
                && main.findViewById(R.id.layout_question_media).getVisibility() == View.VISIBLE);
        // A photo question shows its media but hides the video play button.
        assertEquals(View.GONE, main.findViewById(R.id.btn_question_play_video).getVisibility());
    }

    @Test
    public void videoAndVoiceGoAsFilesAndRefusalsShowTheServersMessage() throws Exception {
        MainActivity main = fanThread();
        shadowOf(main).clickMenuItem(3);
        Intent ask = shadowOf(main).getNextStartedActivity();
        PostMediaInMessageActivity post = Robolectric.buildActivity(PostMediaInMessageActivity.class, ask).setup().get();

        ActionBarUtils.mTextView2.performClick();
        // The refusal text ends with a space and a newline; the comparison must include them.
        waitUntil(() -> "Message can't be blank \n".equals(ShadowToast.getTextOfLatestToast()));
        // A cancelled photo or video leaves a text message (refused here as blank).
        for (int item : new int[]{0, 1}) {
            shadowOf(post).receiveResult(attach(post, item), Activity.RESULT_CANCELED, null);
            // Clearing the toast record lets each pass wait for a fresh refusal, not the previous
            // one.
            ShadowToast.reset();
            ActionBarUtils.mTextView2.performClick();
            waitUntil(() -> "Message can't be blank \n".equals(ShadowToast.getTextOfLatestToast()));
        }

        Intent recorder = attach(post, 3);
        assertEquals(AudioRecordActivity.class.getName(), recorder.getComponent().getClassName());
        // An empty recording at the recorder's fixed path must be refused before anything is sent.
        write(new File(Environment.getExternalStorageDirectory(), "qeepo/voice/record.aac"), new byte[0]);
        shadowOf(post).receiveResult(recorder, Activity.RESULT_OK, null);
        ActionBarUtils.mTextView2.performClick();
        waitUntil(() -> "The audio file is empty \n".equals(ShadowToast.getTextOfLatestToast()));
        // Still 91: a refused voice message is not charged.
        assertEquals(91, balance(post));

        Intent camera = attach(post, 1);
        // Four bytes are enough; only a non-empty file is needed here.
        write(output(camera), new byte[]{0, 0, 0, 24});
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        ActionBarUtils.mTextView2.performClick();
        confirm("Message sent");
        // One charge of 2 tokens, taken by the video alone.
        assertEquals(89, balance(post));

        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent());
        row(main, R.id.detailMessageUser_listView, 3, 0).performClick();
        waitUntil(() -> main.findViewById(R.id.btn_question_play_video) != null
                && main.findViewById(R.id.btn_question_play_video).isShown());
        main.findViewById(R.id.btn_question_play_video).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        // The player activity is ExoPlayerActivityTest, and the link points into the server's
        // media folder.
        assertEquals(ExoPlayerActivityTest.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("link").startsWith(main.getString(R.string.HOME_URL) + "media/"));
    }

    @Test
    public void messageDetailShowsTheAnswerAndPlaysItsAudioInPlace() throws Exception {
        signIn("aya@example.com", "secret1");
        // Posts a voice reply to question 31 as Aya before the fan looks, so the thread's first
        // question now has an audio answer.
        MultipartEntity reply = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        reply.addPart("audio", new ByteArrayBody(new byte[]{0, 0, 0, 24}, "audio/mp4", "record.aac"));
        reply.addPart("body", new StringBody("Listen!", Charset.defaultCharset()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A status_code of 1 means the server stored the reply.
        assertEquals(1, new ArtistService(activity).postMessageForArtisVoice(reply, "31").getObject("status_code"));

        final MainActivity main = fanThread();
        row(main, R.id.detailMessageUser_listView, 2, 0).performClick();
        waitUntil(() -> main.findViewById(R.id.layout_answer_audio) != null
                && main.findViewById(R.id.layout_answer_audio).isShown());
        assertEquals("Will you play in Surabaya?", text(main, R.id.tv_question_text));
        assertEquals("Listen!", text(main, R.id.tv_answer_text));

        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected so that the test can inspect the one it
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Any source reports a 1000 ms duration with no preparation delay, so playback starts as
        // soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        main.findViewById(R.id.btn_answer_play_audio).performClick();
        waitUntil(() -> !players.isEmpty() && players.get(0).isPlaying());
        String audio = new ArtistService(main).getDetailMessage("31").getProperty("answer_audio");
        // The player is fed the server's relative answer_audio path joined to HOME_URL.
        assertEquals(DataSource.toDataSource(main.getString(R.string.HOME_URL) + audio), shadowOf(players.get(0)).getDataSource());
        assertFalse(main.findViewById(R.id.audio_answer_visualizer_normal).isShown());
        // No activity was started: the audio plays inside the detail, not in a separate player.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed(); // leaving the message releases its player
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state a released player reaches, showing that leaving the detail released it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The artist's answered question plays in place too, and leaving it releases the player.
        signIn("aya@example.com", "secret1");
        final MainActivity centre = openTab4();
        waitUntil(() -> centre.findViewById(R.id.messageArtist_btnAnswered) != null);
        centre.findViewById(R.id.messageArtist_btnAnswered).performClick();
        // Aya's answered list now holds two rows, because the voice reply moved question 31 there.
        row(centre, android.R.id.list, 2, 0).performClick();
        waitUntil(() -> centre.findViewById(R.id.layout_answer_audio) != null
                && centre.findViewById(R.id.layout_answer_audio).isShown());
        // Empties the list so players.get(0) is the player created by this click, not the fan's.
        players.clear();
        centre.findViewById(R.id.btn_answer_play_audio).performClick();
        waitUntil(() -> !players.isEmpty() && players.get(0).isPlaying());
        centre.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** Aya's message centre with its one unanswered question opened. */
    private static MainActivity artistDetail() throws Exception {
        signIn("aya@example.com", "secret1");
        final MainActivity main = openTab4();
        row(main, android.R.id.list, 1, 0).performClick();
        // The question text loads asynchronously, so the wait checks the content, not just that
        // the view exists.
        waitUntil(() -> main.findViewById(R.id.tv_question_text) != null && "Will you play in Surabaya?".equals(text(main, R.id.tv_question_text)));
        return main;
    }

    @Test
    public void artistMessageCentreListsUnansweredThenAnswered() throws Exception {
        signIn("aya@example.com", "secret1");
        final MainActivity main = openTab4();
        View open = row(main, android.R.id.list, 1, 0);
        assertEquals("Will you play in Surabaya?", text(open, R.id.layoutMessageUnanswered_body));
        assertEquals("Fina Putri", text(open, R.id.layoutMessageUnanswered_username));

        main.findViewById(R.id.messageArtist_btnAnswered).performClick();
        waitUntil(() -> "What inspired your new single?".equals(text(row(main, android.R.id.list, 1, 0), R.id.layoutMessageUnanswered_body)));
        row(main, android.R.id.list, 1, 0).performClick();
        waitUntil(() -> main.findViewById(R.id.tv_answer_text) != null
                && "A long train ride through Java.".equals(text(main, R.id.tv_answer_text)));
        // An answered question keeps the info item 2 but offers no reply item 3.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(2));
        assertNull(shadowOf(main).getOptionsMenu().findItem(3));
    }

    @Test
    public void replyIsStoredAndMovesTheQuestionToAnswered() throws Exception {
        final MainActivity main = artistDetail();
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(3));
        shadowOf(main).clickMenuItem(3);
        Intent answer = shadowOf(main).getNextStartedActivity();
        // The reply screen is told which question it answers only through idMessage.
        assertEquals("31", answer.getStringExtra("idMessage"));
        PostMediaInMessageArtistActivity post = Robolectric.buildActivity(PostMediaInMessageArtistActivity.class, answer).setup().get();
        assertEquals("Reply", ActionBarUtils.mTextView2.getText().toString());
        ((EditText) post.findViewById(R.id.postMedia_textView)).setText("Yes, in August!");
        // A picture the gallery has no path for, then a cancelled camera: the reply goes as text.
        shadowOf(post).receiveResult(attach(post, 2), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(post.getCacheDir(), "photo.jpg"))));
        // The picked file was never written, so it cannot be used, and a cancelled camera adds
        // nothing either.
        shadowOf(post).receiveResult(attach(post, 0), Activity.RESULT_CANCELED, null);
        ActionBarUtils.mTextView2.performClick();
        confirm("Answer sent");
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        shadowOf(main).receiveResult(answer, Activity.RESULT_OK, new Intent());
        waitUntil(() -> "Yes, in August!".equals(text(main, R.id.tv_answer_text)));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.messageArtist_btnAnswered).performClick();
        // The answered list now holds two rows, with the question just replied to at the top.
        assertEquals("Will you play in Surabaya?", text(row(main, android.R.id.list, 2, 0), R.id.layoutMessageUnanswered_body));
    }

    @Test
    public void setOffensiveFlagsTheQuestionAndInfoShowsTheAsker() throws Exception {
        MainActivity main = artistDetail();
        main.findViewById(R.id.detailMsgArtis_btnOffensive).performClick();
        confirm("Set Offensive?");
        waitUntil(() -> "Success!".equals(ShadowToast.getTextOfLatestToast()));
        // A question flagged as offensive leaves the unanswered list, which was its only entry.
        assertTrue(((List<?>) new ArtistService(main).getUnanswerMessageByArtist().getObject("result")).isEmpty());

        shadowOf(main).clickMenuItem(2);
        Intent info = shadowOf(main).getNextStartedActivity();
        // On the artist side type_info is 0, and the summary then shows the asker and the
        // question.
        assertEquals(0, info.getIntExtra("type_info", -1));
        SummaryArtistActivity summary = Robolectric.buildActivity(SummaryArtistActivity.class, info).setup().get();
        assertEquals("Fina Putri", text(summary, R.id.summary_name));
        assertEquals("Will you play in Surabaya?", text(summary, R.id.summary_text));

        // Leaving the answered question before the server replies still flags it, without a crash.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.messageArtist_btnAnswered).performClick();
        row(main, android.R.id.list, 1, 0).performClick();
        waitUntil(() -> main.findViewById(R.id.tv_answer_text) != null
                && "A long train ride through Java.".equals(text(main, R.id.tv_answer_text)));
        main.findViewById(R.id.detailMsgArtis_btnOffensive).performClick();
        // Reads the running server object from system properties and its private store field by
        // reflection.
        Object server = System.getProperties().get("qeepo.stubserver");
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        // The dialog is confirmed and the user leaves while this thread holds the store's monitor.
        // The sleep gives the request time to start before the back press.
        synchronized (store.get(server)) { // the server answers only once the user has left
            confirm("Set Offensive?");
            Thread.sleep(200);
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This runnable runs only after every task queued earlier on AsyncTask's serial executor
        // has finished, so awaiting the latch waits out the app's background work still pending
        // there.
        CountDownLatch replied = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(replied::countDown);
        replied.await();
        shadowOf(Looper.getMainLooper()).idle();
        // The answered question is gone from the server's list even though its screen closed
        // first.
        assertTrue(((List<?>) new ArtistService(main).getAnsweredMessageByArtist().getObject("result")).isEmpty());
    }
}
