/*
 * Drives the motivator and fans tabs, an artist's profile and its photo and video albums against
 * the stub server, checking rows, follow icons, dialogs, toasts and push channels. openTab creates
 * the MainActivity stored in main, which shown, back, text and shownList all read, so every test
 * opens a tab before using them. Some steps change server state behind the screen with
 * ArtistService or UserService, so the UI acts on data that no longer matches what it shows.
 * Static list caches in the two list fragments are cleared before each test so rows loaded earlier
 * cannot leak into the next.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.renrezo.qeepo.fragment.DetailProfileArtistFragment;
import com.renrezo.qeepo.fragment.FollowingFragment;
import com.renrezo.qeepo.fragment.InspiratorListFragment;
import com.renrezo.qeepo.fragment.ProfileArtistFragment;
import com.renrezo.qeepo.fragment.TimelineFragment;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs C1–C8: the motivator and fans tabs, an artist's profile and albums, against the stub server. */
public class ArtistJobsTest extends AppTestBase {

    /**
     * Null until openTab runs.
     */
    private MainActivity main;

    @Before
    public void clearListCaches() throws Exception {
        for (Class<?> c : new Class<?>[]{InspiratorListFragment.class, FollowingFragment.class}) {
            // Each fragment class keeps its rows in a static list field that outlives the
            // activity.
            java.lang.reflect.Field list = c.getDeclaredField("list");
            list.setAccessible(true);
            list.set(null, null);
        }
    }

    /** Starts MainActivity and picks a tab as the user would; waits for its list's rows. */
    private AbsListView openTab(int tab, final int listId) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        return shownList(listId);
    }

    private AbsListView shownList(final int listId) throws Exception {
        waitUntil(() -> {
            AbsListView l = (AbsListView) main.findViewById(listId);
            // The wait ends once every adapter row has a view, so this needs lists short enough to
            // fit on the screen; an empty adapter with no children passes at once.
            return l != null && l.getAdapter() != null && l.getChildCount() == l.getAdapter().getCount();
        });
        return (AbsListView) main.findViewById(listId);
    }

    private Fragment shown() {
        // Idling first commits pending fragment transactions, so the fragment returned is the one
        // now in the tab content.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_tabcontent);
    }

    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private int icon(View row) {
        // Reports which drawable resource the follow button's image was created from: btn_follow
        // or btn_unfollow.
        return shadowOf(((ImageView) row.findViewById(R.id.layoutAllArtist_follow)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the image view shows a picture fetched from the server (not the loading colour or the fail art). */
    private void waitForImage(final ImageView view) throws Exception {
        // A fetch that never succeeds leaves the colour or the fail art in place and ends in
        // waitUntil's timeout.
        waitUntil(() -> {
            Drawable d = view.getDrawable();
            return d != null && !(d instanceof ColorDrawable) && shadowOf(d).getCreatedFromResId() != R.drawable.missing;
        });
    }

    /**
     * Checks the dialog's title and message before accepting with the positive button.
     */
    private void confirm(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void waitForToast(final String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Object channels() {
        // Push channels stored on the current Parse installation; the app keeps one channel per
        // followed artist, named after the artist with the space removed.
        return ParseInstallation.getCurrentInstallation().get("channels");
    }

    /** Opens the first followed artist's profile from the fans tab and waits for the server's counts. */
    private void openProfile(String email, String password) throws Exception {
        signIn(email, password);
        openTab(1, android.R.id.list).getChildAt(0).performClick();
        // An empty fans text means the server's counts have not yet come back.
        waitUntil(() -> main.findViewById(R.id.profileArtist_fans) != null
                && text(R.id.profileArtist_fans).length() > 0);
    }

    /**
     * Unfollows on the server behind the UI, so the screens still show the artist as followed; a
     * status_code of 1 is what the server returns on success.
     */
    private void unfollowOnTheServer(int artistId) throws Exception {
        CommonModel artist = new CommonModel();
        artist.setProperty("user_id", artistId);
        assertEquals(1, new ArtistService(Robolectric.buildActivity(Activity.class).get()).postUnFollow(artist).getObject("status_code"));
    }

    @Test
    public void motivatorListFollowsAfterConfirmingTheCostAndUnfollows() throws Exception {
        // A stale channel is seeded first; after the list loads only the followed artist's channel
        // remains, so loading the list replaces the channels rather than adding to them.
        ParseInstallation.getCurrentInstallation().put("channels", new ArrayList<Object>(Arrays.asList("Gone")));
        signIn("fina@example.com", "secret3");
        AbsListView list = openTab(0, android.R.id.list);
        View aya = list.getChildAt(0), bima = list.getChildAt(1);
        assertEquals("Aya Lestari", text(aya, R.id.layoutAllArtist_name));
        assertEquals("Bima Pratama", text(bima, R.id.layoutAllArtist_name));
        waitForImage((ImageView) bima.findViewById(R.id.layoutAllArtist_image));
        assertEquals(R.drawable.btn_unfollow, icon(aya));
        assertEquals(R.drawable.btn_follow, icon(bima));
        assertEquals(Arrays.asList("AyaLestari"), channels());

        bima.performClick();
        // Following an artist who costs tokens asks first and names the price of 10 tokens.
        confirm("Follow Bima Pratama?", "Follow artis diperlukan 10 token.");
        waitForToast("Success to follow");
        assertEquals(R.drawable.btn_unfollow, icon(bima));
        assertEquals(Arrays.asList("AyaLestari", "BimaPratama"), channels());
        // The balance is read from the server after the paid follow.
        assertEquals(81, new UserService(main).getTokenBalance().getObject("token_balance"));

        bima.performClick();
        confirm("Unfollow Bima Pratama?", "Semua pesan anda akan terhapus.");
        waitForToast("Success to unfollow");
        assertEquals(R.drawable.btn_follow, icon(bima));
        assertEquals(Arrays.asList("AyaLestari"), channels());
        // After the unfollow the server's following list is back to one artist.
        assertEquals(1, ((List<?>) new ArtistService(main).getFollowingArtistList(new CommonModel()).getObject("result")).size());
    }

    @Test
    public void aFreeFollowNeedsNoConfirmationAndARefusedFollowShowsTheServersError() throws Exception {
        signIn("budi@example.com", "secret4");
        // Artist 1 is unfollowed on the server before the tab opens, so the list starts with both
        // artists unfollowed and no channels.
        unfollowOnTheServer(1);
        AbsListView list = openTab(0, android.R.id.list);
        View aya = list.getChildAt(0), bima = list.getChildAt(1);
        assertEquals(R.drawable.btn_follow, icon(aya));
        assertEquals(Arrays.asList(), channels());

        aya.performClick();
        waitForToast("Success to follow");
        // The free follow went straight through: no alert dialog was shown at any point in this
        // test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.drawable.btn_unfollow, icon(aya));
        assertEquals(Arrays.asList("AyaLestari"), channels());

        bima.performClick();
        confirm("Follow Bima Pratama?", "Follow artis diperlukan 10 token.");
        // The server's refusal text is shown as is; the icon and channels stay unchanged because
        // the follow did not happen.
        waitForToast("Not enough tokens \n");
        assertEquals(R.drawable.btn_follow, icon(bima));
        assertEquals(Arrays.asList("AyaLestari"), channels());
    }

    @Test
    public void anUnfollowTheServerRefusesLeavesTheArtistFollowed() throws Exception {
        signIn("fina@example.com", "secret3");
        AbsListView list = openTab(0, android.R.id.list);
        // The unfollow happens after the rows are drawn, so the row still shows the unfollow icon
        // while the server no longer has the follow and refuses the one the UI sends.
        unfollowOnTheServer(1);
        View aya = list.getChildAt(0);
        aya.performClick();
        confirm("Unfollow Aya Lestari?", "Semua pesan anda akan terhapus.");
        waitForToast("Fail to unfollow, please try again!");
        assertEquals(R.drawable.btn_unfollow, icon(aya));
        assertEquals(Arrays.asList("AyaLestari"), channels());
    }

    @Test
    public void fansListShowsFollowedArtistsAndOpensTheProfile() throws Exception {
        signIn("fina@example.com", "secret3");
        AbsListView list = openTab(1, android.R.id.list);
        assertEquals(1, list.getCount());
        View aya = list.getChildAt(0);
        assertEquals("Aya Lestari", text(aya, R.id.layoutFollowing_name));
        assertEquals(View.VISIBLE, aya.findViewById(R.id.layoutFollowing_imgStar).getVisibility());
        // The empty text is hidden whenever the list has rows.
        assertEquals(View.GONE, main.findViewById(R.id.tv_empty).getVisibility());
        waitForImage((ImageView) aya.findViewById(R.id.layoutFollowing_image));

        aya.performClick();
        assertTrue(shown() instanceof ProfileArtistFragment);
    }

    @Test
    public void anEmptyFansListShowsItsTextAlsoWhenTheTabIsOpenedAgain() throws Exception {
        signIn("bima@example.com", "secret2");
        openTab(1, android.R.id.list);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("You are not following anyone yet.", text(R.id.tv_empty));

        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // Switching away and back makes the tab's view be built again; the check after it shows
        // the empty text is restored, not only set on first load.
        tabs.setCurrentTab(0);
        shownList(android.R.id.list);
        tabs.setCurrentTab(1);
        shown();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void artistProfileShowsTheServersCountsAndOpensItsScreens() throws Exception {
        openProfile("fina@example.com", "secret3");
        assertEquals("Aya Lestari", text(R.id.profileArtist_name));
        assertEquals("Fans : 2", text(R.id.profileArtist_fans));
        assertEquals("Subscriber : 1", text(R.id.profileArtist_subscriber));
        waitForImage((ImageView) main.findViewById(R.id.profileArtist_image));

        main.findViewById(R.id.profileArtist_profile).performClick();
        // The adapter is taken from the fragment's view while the details fragment is on top; its
        // first group, "Genre", has "Pop" as its first child.
        ExpandableListAdapter details = ((ExpandableListView) shown().getView()
                .findViewById(R.id.detailProfileArtist_lvExp)).getExpandableListAdapter();
        assertTrue(shown() instanceof DetailProfileArtistFragment);
        assertEquals(3, details.getGroupCount());
        assertEquals("Genre", details.getGroup(0));
        assertEquals("Pop", details.getChild(0, 0));
        back();

        main.findViewById(R.id.profileArtist_timeline).performClick();
        assertTrue(shown() instanceof TimelineFragment);
        back();

        // The third menu item starts the summary screen; type_info of 1 is what MainActivity
        // passes, and the default of 0 would show a missing extra.
        shadowOf(main).clickMenuItem(2);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(1, info.getIntExtra("type_info", 0));
        SummaryArtistActivity summary = Robolectric.buildActivity(SummaryArtistActivity.class, info).setup().get();
        assertEquals("Aya Lestari", text(summary.getWindow().getDecorView(), R.id.summary_name));
    }

    @Test
    public void albumsOpenTheirGridThenThePhotoPagerOrTheVideoPlayer() throws Exception {
        openProfile("fina@example.com", "secret3");
        main.findViewById(R.id.profileArtist_photo).performClick();
        AbsListView albums = shownList(R.id.albumProtoArtist_list);
        assertEquals("Photos June 2016", text(albums.getChildAt(0), R.id.layoutAlbumPhotoArtist_caption));
        View may = albums.getChildAt(1);
        assertEquals("(2)", text(may, R.id.layoutAlbumPhotoArtist_totalData));
        waitForImage((ImageView) may.findViewById(R.id.layoutAlbumPhotoArtist_image));

        may.performClick();
        // The grid of the second album, whose "(2)" label matches its two rows.
        AbsListView grid = shownList(R.id.detailalbumProtoArtist_list);
        assertEquals(2, grid.getCount());
        grid.getChildAt(1).performClick();
        Intent photo = shadowOf(main).getNextStartedActivity();
        AlbumViewPagerActivity pager = Robolectric.buildActivity(AlbumViewPagerActivity.class, photo).setup().get();
        // The pager opens at the clicked item, so a click on row 1 shows page 1.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.albumViewPager_pager)).getCurrentItem());
        // Both back presses go to MainActivity: the first leaves the grid, the second the album
        // list, returning to the profile.
        back();
        back();

        main.findViewById(R.id.profileArtist_video).performClick();
        albums = shownList(R.id.albumProtoArtist_list);
        assertEquals("Videos May 2016", text(albums.getChildAt(0), R.id.layoutAlbumPhotoArtist_caption));
        assertEquals("(1)", text(albums.getChildAt(0), R.id.layoutAlbumPhotoArtist_totalData));
        albums.getChildAt(0).performClick();
        shownList(R.id.detailalbumProtoArtist_list).getChildAt(0).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoPlayerActivityTest.class.getName(), video.getComponent().getClassName());
        String link = video.getStringExtra("link");
        // The video link points at the stub server, so the request below really reaches it and
        // must answer 200.
        assertTrue(link.startsWith(main.getString(R.string.HOME_URL)));
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
    }
}
