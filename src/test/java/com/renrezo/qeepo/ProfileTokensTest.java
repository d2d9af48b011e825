/*
 * Exercises the own-profile tab of MainActivity and the token-buying screens against the running
 * server, with real JPEG decoding under native graphics. The fields app and main are set by
 * openProfile and read by every helper, so openProfile must run before them; calling it again
 * replaces both with a fresh activity. Helpers drive the flows the user would take: edit-profile
 * picture picking and cropping in choose and cropAndSave, reading buy-token lists with button and
 * waitForList, and checking images on screen and on the server with shown and served. Server-side
 * effects are confirmed through new logins, balance queries or plain HTTP.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.codapayments.sdk.CodaSDK;
import com.codapayments.sdk.model.PayResult;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.renrezo.qeepo.fragment.CodapayPaymentFragment;
import com.renrezo.qeepo.fragment.HistoryFragment;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.SettingUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Jobs of the own profile (tab 5): balance, token history, options, edit profile, buying tokens,
 * carrier billing. Native graphics: pictures are real JPEGs, cropped and uploaded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTokensTest extends AppTestBase {

    /**
     * Kept so that a test can pause and resume the same activity, as the ended-session test does.
     */
    private ActivityController<MainActivity> app;
    private MainActivity main;

    /** Starts the app signed in and taps tab 5; waits for the balance the server sends. */
    private MainActivity openProfile() throws Exception {
        // Index 4 of the tab host is the fifth tab.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        // The balance view is empty until the server's answer arrives.
        waitUntil(() -> text(main, R.id.profile_tokenBalance).length() > 0);
        return main;
    }

    private static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        // Returns "" for a missing view, so waits can poll before the view exists without
        // throwing.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** The row views a list shows, laid out as on screen. */
    private static View row(ListView list, int position) {
        // The list is measured and laid out at a fixed 480 by 2000 pixels, because a list outside
        // a window has no children. Subtracting the first visible position turns an adapter
        // position into a child index; a row outside that height comes back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int listSize(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // -1 tells a list that is not there yet apart from an empty one.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void ownProfileShowsNameAvatarAndBalanceFromTheServer() throws Exception {
        signIn("fina@example.com", "secret3");
        openProfile();
        // Fina's seeded balance is 91 tokens.
        assertEquals("91", text(main, R.id.profile_tokenBalance));
        assertEquals("Fina Putri", text(main, R.id.profile_name));
        assertEquals("fina", text(main, R.id.profile_username));
        final ImageView avatar = (ImageView) main.findViewById(R.id.profile_imageAvatar);
        // The avatar is loaded asynchronously, and the test is done only once the loader has put
        // its rounded drawable in place.
        waitUntil(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void historyShowsWhatTheServerRecorded() throws Exception {
        Field cache = HistoryFragment.class.getDeclaredField("list"); // static: outlives other tests
        cache.setAccessible(true);
        cache.set(null, null);
        signIn("fina@example.com", "secret3");
        // Tapping the history section opens the list of token movements.
        openProfile().findViewById(R.id.LinearFragmentHistory).performClick();
        waitUntil(() -> listSize(main, android.R.id.list) > 0);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Four recorded movements, newest first.
        assertEquals(4, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("Message Aya Lestari", ((TextView) newest.findViewById(R.id.history_desc)).getText().toString());
        // The 2 tokens a message to Aya cost.
        assertEquals("2 Token", ((TextView) newest.findViewById(R.id.history_token)).getText().toString());
        assertEquals("2016-06-05 19:20:00", ((TextView) newest.findViewById(R.id.history_date)).getText().toString());
    }

    /** Opens Options through the bar icon the profile sets. */
    private void openOptions() throws Exception {
        // On the profile the bar's second text view opens Options.
        ActionBarUtils.mTextView2.performClick();
        waitUntil(() -> main.findViewById(R.id.notifications) != null);
    }

    @Test
    public void optionsKeepTheNotificationSwitchShowTheVersionAndOpenThePages() throws Exception {
        signIn("fina@example.com", "secret3");
        openProfile();
        openOptions();
        Switch notifications = (Switch) main.findViewById(R.id.notifications);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        // The toast appears at once, since the check needs no server round trip.
        assertEquals("Notification is disabled", ShadowToast.getTextOfLatestToast());
        assertEquals("1.0", text(main, R.id.option_CurrentVersion));

        String[] pages = {"privacy", "faq", "terms"};
        int[] ids = {R.id.option_privacy, R.id.option_faq, R.id.option_terms};
        for (int i = 0; i < 3; i++) {
            main.findViewById(ids[i]).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebView2Activity.class.getName(), page.getComponent().getClassName());
            // Each link page opens WebView2Activity with a fixed URL built from the page name.
            assertEquals("http://www.company.example/" + pages[i] + ".html", page.getStringExtra("url"));
            Activity web = Robolectric.buildActivity(WebView2Activity.class, page).setup().get();
            assertEquals(page.getStringExtra("url"),
                    shadowOf((WebView) web.findViewById(R.id.webView_web)).getLastLoadedUrl());
        }

        openProfile();
        openOptions();
        // After a fresh MainActivity the switch is still off, so the setting is persisted and not
        // held in the screen.
        assertTrue(!((Switch) main.findViewById(R.id.notifications)).isChecked());
    }

    /** A JPEG of the given size, as the camera or the gallery would leave it. */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // A solid-colour bitmap compressed at quality 90 gives a valid JPEG of exactly the
        // requested size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Taps a button of Edit profile, picks a new gallery picture of that size, crops and saves it. */
    private void choose(int button, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A media-store row is made first and its DATA column read back, so the JPEG lands at the
        // path the store gives for that Uri and the app can resolve the Uri to a real file.
        Uri picture = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor gallery = main.getContentResolver().query(picture, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        gallery.moveToFirst();
        writeJpeg(new File(gallery.getString(0)), width, height);
        gallery.close();

        main.findViewById(button).performClick();
        // Item 1 of the picture dialog is Choose from Library.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The app starts a chooser wrapping an ACTION_PICK intent under EXTRA_INTENT; the test
        // answers the chooser directly with the picture Uri.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        cropAndSave();
    }

    /** Runs the crop screen the fragment asked for, taps Save and hands its result back. */
    private void cropAndSave() throws Exception {
        // The crop request is started for a result, and the same request intent must be passed
        // back so the fragment can match it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), request.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, request).setup().get();
        ArrayList<View> save = new ArrayList<View>();
        // The Save button is found by its text; the first view with that text is taken.
        crop.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        // Only the result code is passed back, with no data, as the test shows the app does not
        // need any.
        shadowOf(main).receiveResult(request, shadowOf(crop).getResultCode(), null);
    }

    /** The size of the image the server serves at a path, e.g. media/avatar-3. */
    private static String served(String path) throws Exception {
        // Reads the image the server serves at that path and decodes it, so the stored size can be
        // compared with the cropped one.
        InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.HOME_URL) + path).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** What a new login of Fina's answers under a key. */
    private static String afterLogin(String key) throws Exception {
        // Each call signs in again, which also replaces the session the app uses.
        return signIn("fina@example.com", "secret3").getObject(key).toString();
    }

    private static String shown(ImageView view) {
        // Assumes the view holds a BitmapDrawable, which is what the crop and image loading set
        // here.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void editProfileUploadsACroppedAvatarAndCover() throws Exception {
        signIn("fina@example.com", "secret3");
        openProfile();
        openOptions();
        main.findViewById(R.id.option_editProfile).performClick();
        waitUntil(() -> main.findViewById(R.id.editprofile_Photo) != null);

        // Each: Choose from Library, a gallery picture, crop (avatar 1:1, cover 3:1), upload.
        choose(R.id.editprofile_Photo, 200, 120);
        // The avatar crop is 1:1, so a 200 by 120 picture becomes 120 by 120, the largest square
        // that fits.
        assertEquals("120x120", shown((ImageView) main.findViewById(R.id.imgPlaceholderPhoto)));
        // Each upload gets a new path, so that no image cache keeps the old picture; the next login names it.
        waitUntil(() -> !afterLogin("avatar_thumb").equals("media/avatar-3"));
        assertEquals("120x120", served(afterLogin("avatar_thumb")));
        choose(R.id.editprofile_Cover, 300, 200);
        // The cover crop is 3:1, so 300 by 200 becomes 300 by 100: the full width, with a height
        // of 300 / 3.
        assertEquals("300x100", shown((ImageView) main.findViewById(R.id.imgPlaceholderCover)));
        waitUntil(() -> !afterLogin("cover_image").equals("media/cover-3"));
        assertEquals("300x100", served(afterLogin("cover_image")));

        // "Save" goes back; the profile shows the new cover.
        ActionBarUtils.mTextView2.performClick();
        main.onBackPressed();
        waitUntil(() -> main.findViewById(R.id.profile_image) != null);
        // Reading the profile's cover from the view shows that the new picture replaced the old
        // one there too.
        assertEquals("300x100", shown((ImageView) main.findViewById(R.id.profile_image)));
    }

    @Test
    public void aRefusedUploadShowsTheServersMessage() throws Exception {
        signIn("fina@example.com", "secret3");
        openProfile();
        openOptions();
        main.findViewById(R.id.option_editProfile).performClick();
        waitUntil(() -> main.findViewById(R.id.editprofile_Photo) != null);
        // After the reset the app's token is no longer valid, so the upload is refused.
        server("reset"); // the session ends: the server no longer knows the token
        choose(R.id.editprofile_Photo, 200, 120);
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        // The toast carries the server's own refusal text.
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
    }

    /** A row's button of the buy-token list (channels and prices share the row layout). */
    private static Button button(Activity activity, int position) {
        // Channel rows and price rows both use the payment_channel button, so this helper serves
        // both lists.
        return (Button) row((ListView) activity.findViewById(R.id.buytoken_listView), position).findViewById(R.id.payment_channel);
    }

    /** Waits for a buy-token list whose first button reads as given. */
    private static void waitForList(final Activity activity, final String first) throws Exception {
        // Waiting for the first button's text, not only the size, tells apart the channel list and
        // a price list that has just replaced it.
        waitUntil(() -> listSize(activity, R.id.buytoken_listView) > 0 && button(activity, 0).getText().toString().equals(first));
    }

    @Test
    public void buyTokensThroughTheWebPageAndGoogleBothAnswerUnpaid() throws Exception {
        signIn("fina@example.com", "secret3");
        openProfile().findViewById(R.id.profile_buyToken).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        final BuyTokenActivity buy = Robolectric.buildActivity(BuyTokenActivity.class, open).setup().get();
        // The first list shows payment channels.
        waitForList(buy, "Credit Card/Pulsa (Tsel,Isat,XL)");
        assertEquals("Bank Transfer", button(buy, 1).getText().toString());

        // A web channel: its prices, then the payment page with the session token and the price.
        button(buy, 1).performClick();
        waitForList(buy, "100 Tokens - Rp.15,000.00");
        // Row 0 is 100 tokens for Rp.15,000.00 and row 1 is 1000 tokens for Rp.120,000.00.
        assertEquals("1000 Tokens - Rp.120,000.00", button(buy, 1).getText().toString());
        button(buy, 0).performClick();
        Intent page = shadowOf(buy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        String home = buy.getString(R.string.HOME_URL);
        assertEquals(home + "api/payment/web", page.getStringExtra("url"));
        String token = SettingUtil.getInstance(buy).getProperty("token");
        // The first price row is sent as price_id=3, next to the session token.
        assertEquals("token=" + token + "&price_id=3", page.getStringExtra("param"));
        // The payment web view is only started here; the page is then fetched directly to check
        // what the server returns.
        Robolectric.buildActivity(WebViewActivity.class, page).setup();
        HttpURLConnection post = (HttpURLConnection) new URL(page.getStringExtra("url")).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(page.getStringExtra("param").getBytes());
        // The delimiter \A matches only at the start of input, so next() returns the whole
        // response body.
        String html = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("<h2>100 Tokens</h2>") && html.contains("Payment is unavailable"));

        // The Google channel: the billing stand-in reports the purchase as not made.
        buy.onBackPressed();
        waitForList(buy, "Credit Card/Pulsa (Tsel,Isat,XL)");
        button(buy, 0).performClick();
        waitForList(buy, "100 Tokens - Rp.15,000.00");
        button(buy, 1).performClick();
        // Price row 1 of the Google channel uses SKU_GAS, which is "2".
        assertEquals("2", BuyTokenActivity.SKU_GAS);
        assertEquals("Billing service unavailable on device: not purchased.", ShadowToast.getTextOfLatestToast());

        openProfile();
        // Neither channel charged or credited anything, so the balance is still 91.
        assertEquals("91", text(main, R.id.profile_tokenBalance));
    }

    /** Text and background colour of the latest toast of the carrier-billing screens. */
    private static String latestToast() {
        TextView view = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        // The colour is printed with Integer.toHexString, the same way the expected colour is
        // built, so the two strings compare equal.
        return view.getText() + " " + Integer.toHexString(((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void carrierBillingRefusesAnEmptyPickAndAnswersUnpaid() throws Exception {
        String blue = Integer.toHexString(RuntimeEnvironment.getApplication().getResources().getColor(R.color.main_blue));
        // PaymentActivity and CodapayPaymentFragment are run through the same steps.
        for (Class<? extends Activity> screen : Arrays.asList(PaymentActivity.class, CodapayPaymentFragment.class)) {
            Activity pay = Robolectric.buildActivity(screen).setup().get();
            pay.findViewById(R.id.btn_pulsa).performClick();
            // Paying with nothing picked is refused before any payment attempt.
            assertEquals("Pick your item! " + blue, latestToast());

            ((CheckBox) row((ListView) pay.findViewById(R.id.lv_coins), 1).findViewById(R.id.cb_row_coin)).performClick();
            ShadowToast.reset();
            pay.findViewById(R.id.btn_pulsa).performClick();
            assertTrue(ShadowToast.showedToast("Transaction failed!"));
            assertEquals("Carrier billing is not available, nothing was charged. " + blue, latestToast());
            // "Tokens?" accepts Token or Tokens; the total stays 0 because the failed payment
            // added nothing.
            assertTrue(text(pay, R.id.tv_result).matches("Total Tokens?: 0"));
        }

        // Two paid purchases of 25 coins in a row add up, also on a reopened screen.
        for (Class<? extends Activity> screen : Arrays.asList(PaymentActivity.class, CodapayPaymentFragment.class)) {
            Activity pay = Robolectric.buildActivity(screen).setup().get();
            ((CheckBox) row((ListView) pay.findViewById(R.id.lv_coins), 0).findViewById(R.id.cb_row_coin)).performClick();
            for (int txn = 1; txn <= 2; txn++) {
                // Each result is queued before its click and given its own transaction number, 1
                // then 2, so the two payments are told apart.
                CodaSDK.setNextResult(new PayResult((short) 0, "OK", "", 25000, txn, "6281200000"));
                pay.findViewById(R.id.btn_pulsa).performClick();
            }
            assertTrue(text(pay, R.id.tv_result).matches("Total [Tt]okens?: 50"));
            // A newly built screen shows the same 50, which proves the total is stored outside the
            // screen.
            assertTrue(text(Robolectric.buildActivity(screen).setup().get(), R.id.tv_result).matches("Total [Tt]okens?: 50"));
        }
    }

    @Test
    public void aStorePurchaseIsCreditedOnlyOnceTheServerVerifiesIt() throws Exception {
        signIn("fina@example.com", "secret3");
        BuyTokenActivity buy = Robolectric.buildActivity(BuyTokenActivity.class).setup().get();
        waitForList(buy, "Credit Card/Pulsa (Tsel,Isat,XL)");
        button(buy, 0).performClick();
        waitForList(buy, "100 Tokens - Rp.15,000.00");

        // The first purchase is refused because the server does not accept purchases yet, so
        // nothing is credited.
        IabHelper.setNextPurchase("order-1", "purchase-1");
        button(buy, 0).performClick();
        waitUntil(() -> "Payment failed.".equals(ShadowToast.getTextOfLatestToast()));
        server("setAcceptPurchases", true);
        // The same order is offered again once the server accepts it.
        IabHelper.setNextPurchase("order-1", "purchase-1");
        button(buy, 0).performClick();
        waitUntil(() -> "Payment success.".equals(ShadowToast.getTextOfLatestToast()));
        // 91 plus the 100 tokens of price row 0 gives 191.
        assertEquals(191, new UserService(buy).getTokenBalance().getObject("token_balance"));
    }

    @Test
    public void anEndedSessionOnTheProfileLeadsBackToSignIn() throws Exception {
        signIn("fina@example.com", "secret3");
        openProfile();
        server("reset"); // the session ends while the app is away; back on the profile:
        // Pausing and resuming makes the profile reload, and the reload now meets the invalid
        // session.
        app.pause().resume();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unauthorized!,\nplease login again!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
        // Confirming the dialog returns to SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The stored session token is cleared when the user is sent back to sign in.
        assertEquals("", SettingUtil.getInstance(main).getProperty("token"));
    }
}
