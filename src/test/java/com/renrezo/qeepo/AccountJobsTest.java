/*
 * Runs the account screens end to end under Robolectric against the stub server, clicking real
 * views and checking toasts, dialogs, started intents and stored settings. The app's network work
 * finishes on other threads and posts back to the main looper, so each action is followed by
 * waitUntil from AppTestBase. signIn leaves a token in the settings, and startMain, clickTab and
 * openOptions need that token, so those tests sign in first. Before each wait that looks for a
 * non-null toast, ShadowToast is reset so an older toast cannot end the wait early.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.renrezo.qeepo.fragment.FollowingFragment;
import com.renrezo.qeepo.fragment.InspiratorListFragment;
import com.renrezo.qeepo.fragment.MessageForArtistFragment;
import com.renrezo.qeepo.fragment.MessageForUserFragment;
import com.renrezo.qeepo.fragment.OptionFragment;
import com.renrezo.qeepo.fragment.ProfileFragment;
import com.renrezo.qeepo.fragment.TimelineFragment;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.SettingUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;

/**
 * Start, sign-up, login, the tabs, logging in again, logout and password change, run from the
 * screens. Robolectric's own TabHost stand-in draws no tab bar and skips the first tab's start, so
 * the shadows below leave the platform's TabHost in place.
 */
@Config(shadows = {AccountJobsTest.PlatformTabHost.class, AccountJobsTest.PlatformTabSpec.class})
public class AccountJobsTest extends AppTestBase {

    // With no methods declared, every TabHost call reaches the real framework code instead of
    // Robolectric's replacement.
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    // Empty for the same reason as PlatformTabHost: TabSpec calls run the platform's own code.
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    // The activity is built but never set up; it only serves as the Context that
    // SettingUtil.getInstance takes.
    private static SettingUtil settings() {
        return SettingUtil.getInstance(Robolectric.buildActivity(SplashScreenActivity.class).get());
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // ProgressDialog is a subclass of AlertDialog and can be the latest dialog while a request
    // runs, so the wait skips it and returns only a real alert. It fails after the 15 second limit
    // in waitUntil if none appears.
    private static AlertDialog waitForDialog() throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) throws Exception {
        // The condition of true makes waitUntil idle the main looper exactly once, so work the
        // button's click handler posted has run before the caller checks results.
        dialog.getButton(button).performClick();
        waitUntil(() -> true);
    }

    /** Logs in on LoginActivity: the activity it starts, or null once it shows a toast. */
    private static Intent logIn(String email, String password) throws Exception {
        // Without this reset, a toast from an earlier login would end the wait below at once.
        ShadowToast.reset();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_btnLogin).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second call on the same activity would
        // return null.
        return shadowOf(login).getNextStartedActivity();
    }

    private static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One looper pass lets work posted during setup, such as the first tab's start, run before
        // the caller looks at the screen.
        waitUntil(() -> true);
        return main;
    }

    private static void clickTab(MainActivity main, int index) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        waitUntil(() -> true);
    }

    /** The fragment whose view is on top of the tab content: what the user sees. */
    private static Fragment shown(MainActivity main) {
        ViewGroup content = (ViewGroup) main.findViewById(R.id.main_tabcontent);
        // The last child of a ViewGroup is drawn last, so it is the one on top.
        View top = content.getChildAt(content.getChildCount() - 1);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by view identity; null entries in the manager's list are
            // skipped.
            if (f != null && f.getView() == top) return f;
        }
        return null;
    }

    /** Profile tab, then its bar icon: the options screen. */
    private static MainActivity openOptions() throws Exception {
        MainActivity main = startMain();
        // Tab index 4 is the profile tab; mTextView2 is the bar view its click handler opens the
        // options from.
        clickTab(main, 4);
        ActionBarUtils.mTextView2.performClick();
        waitUntil(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_tabcontent) instanceof OptionFragment);
        return main;
    }

    @Test
    public void splashOffersLoginAndSignUpAndATokenOpensTheTabs() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.splash_btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.findViewById(R.id.splash_btnSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(splash.isFinishing());

        // Logged in, then the app restarts: the token comes back from the settings file.
        signIn("fina@example.com", "secret3");
        // Nulling the static settingUtil field drops the cached instance, so the new splash must
        // read the token back from what signIn stored.
        Field instance = SettingUtil.class.getDeclaredField("settingUtil");
        instance.setAccessible(true);
        instance.set(null, null);
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A splash that finds a token moves on to MainActivity and finishes itself; without a
        // token it stayed open above.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signUpChecksBothStepsRegistersAndReturnsToTheSplash() throws Exception {
        SignUpActivity first = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        EditText email = (EditText) first.findViewById(R.id.signUp1_email);
        // Three submits cover the three branches of the email check: empty, no valid form
        // ("nina@example" has no dot after the at sign) and valid.
        first.findViewById(R.id.signUp1_btnNext).performClick();
        assertEquals("Email can't be blank!", email.getError().toString());
        email.setText("nina@example");
        first.findViewById(R.id.signUp1_btnNext).performClick();
        assertEquals("Email not valid!", email.getError().toString());
        email.setText("fina@example.com");
        first.findViewById(R.id.signUp1_btnNext).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        // The email typed on step one travels to the detail screen as the "email" extra.
        assertEquals("fina@example.com", next.getStringExtra("email"));

        SignUpDetailActivity detail = Robolectric.buildActivity(SignUpDetailActivity.class, next).setup().get();
        detail.findViewById(R.id.signUp_btnSubmit).performClick();
        // Every missing field adds one line that starts with a space and ends with " \n", in the
        // order fullname, birthday, password.
        assertEquals(" Fullname can't be blank \n Birthday can't be blank \n Password can't be blank \n",
                ShadowToast.getTextOfLatestToast());
        type(detail, R.id.signup_fullname, "Nina Sari");
        type(detail, R.id.signup_password, "secret9");
        detail.findViewById(R.id.signup_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the field shows "1990/03/05".
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        assertEquals("1990/03/05", ((EditText) detail.findViewById(R.id.signup_birthday)).getText().toString());

        // The server refuses a taken email with its own words; the form stays.
        ShadowToast.reset();
        detail.findViewById(R.id.signUp_btnSubmit).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Email has already been taken \n", ShadowToast.getTextOfLatestToast());

        // The detail screen has its own email field, filled from the extra; changing it to an
        // address not yet taken is what lets the sign-up through.
        type(detail, R.id.signup_email, "nina@example.com");
        detail.findViewById(R.id.signUp_btnSubmit).performClick();
        AlertDialog done = waitForDialog();
        assertEquals("Sign up success!", shadowOf(done).getMessage().toString());
        assertEquals("nina@example.com", settings().getProperty("email"));
        assertTrue(settings().getProperty("token").length() > 0);
        press(done, DialogInterface.BUTTON_POSITIVE);
        Intent splash = shadowOf(detail).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // assertEquals on the whole flag set means no flag other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, splash.getFlags());

        assertEquals(MainActivity.class.getName(), logIn("nina@example.com", "secret9").getComponent().getClassName());
    }

    @Test
    public void loginShowsTheServersErrorOrStoresTheUserAndOpensTheTabs() throws Exception {
        // A refused login shows a toast and starts nothing, so logIn returns null and the token
        // keeps its empty value.
        assertNull(logIn("bima@example.com", "wrong"));
        assertEquals("Invalid email or password \n", ShadowToast.getTextOfLatestToast());
        assertEquals("", settings().getProperty("token"));

        Intent main = logIn("bima@example.com", "secret2");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
        assertEquals("Bima Pratama", settings().getProperty("name"));
        // Settings hold strings only, so the server's numeric id and boolean flag come back as "2"
        // and "true".
        assertEquals("2", settings().getProperty("user_id"));
        assertEquals("true", settings().getProperty("is_artist"));
        assertTrue(settings().getProperty("token").length() > 0);
    }

    @Test
    public void theFiveTabsOpenTheirScreensAndTab4FollowsTheRole() throws Exception {
        signIn("fina@example.com", "secret3");
        MainActivity main = startMain();
        // Both the first tab and Home are added at start; Home lies on top and hides the other.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.main_tabcontent)).getChildCount());
        assertTrue(shown(main) instanceof TimelineFragment);
        // Home must be opaque because the first tab's view lies under it; a see-through background
        // would show both screens at once.
        assertEquals(PixelFormat.OPAQUE, shown(main).getView().getBackground().getOpacity());

        // screens[i] is the fragment tab i must show.
        Class<?>[] screens = {InspiratorListFragment.class, FollowingFragment.class, TimelineFragment.class,
                MessageForUserFragment.class, ProfileFragment.class};
        for (int tab = 0; tab < 5; tab++) {
            clickTab(main, tab);
            assertEquals(screens[tab], shown(main).getClass());
            assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_tabcontent)).getChildCount());
            for (int other = 0; other < 5; other++) { // only this tab's icon shows its "_selected" picture
                View tabView = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(other);
                StateListDrawable icon = (StateListDrawable) ((ImageView) tabView.findViewById(android.R.id.icon)).getDrawable();
                // Each tab icon is a StateListDrawable whose state 0 is taken as the selected
                // picture and state 1 as the plain one; only the clicked tab may show state 0.
                assertSame(icon.getStateDrawable(other == tab ? 0 : 1), icon.getCurrent());
            }
        }

        // A second signIn as a different account overwrites the same settings keys, so the new
        // MainActivity reads the other role and tab index 3 shows the artist message screen.
        signIn("aya@example.com", "secret1");
        main = startMain();
        clickTab(main, 3);
        assertTrue(shown(main) instanceof MessageForArtistFragment);
    }

    @Test
    public void anExpiredTokenAsksToLogInAgainAndRestartsAtTheSplash() throws Exception {
        signIn("fina@example.com", "secret3");
        // The stub server does not accept this token, so the first request MainActivity makes is
        // answered as unauthorized.
        settings().setProperty("token", "expired");
        MainActivity main = startMain();
        AlertDialog dialog = waitForDialog();
        assertEquals("Unauthorized!,\nplease login again!", shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Confirming resets the user settings to guest values: empty token, "Guest" username and
        // an empty is_artist.
        assertEquals("", settings().getProperty("token"));
        assertEquals("Guest", settings().getProperty("username"));
        assertEquals("", settings().getProperty("is_artist"));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // CLEAR_TASK together with NEW_TASK drops MainActivity from the back stack, so Back from
        // the splash cannot return to the logged-out tabs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }

    @Test
    public void logoutFromTheOptionsAsksThenResetsAndRestartsAtTheSplash() throws Exception {
        signIn("fina@example.com", "secret3");
        MainActivity main = openOptions();
        // The back-style bar moves its title's text 40dp left, which must stay where it is drawn.
        View title = ActionBarUtils.mTitleTextView;
        assertEquals("Options", ActionBarUtils.mTitleTextView.getText().toString());
        boolean clipped = ((ViewGroup) title.getParent()).getClipChildren();
        // If the parent clips its children, the text start (left plus padding) must not fall left
        // of the title's own left edge; otherwise it must not fall left of the parent. Example: a
        // left of 10 with a padding of -80 gives -70 and fails either way.
        assertTrue(title.getLeft() + title.getPaddingLeft() >= (clipped ? title.getLeft() : 0));

        main.findViewById(R.id.option_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logout?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels: the token stays and nothing is started.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings().getProperty("token").length() > 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.option_logout).performClick();
        // A second click opens a fresh dialog, and this time the positive button logs out.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", settings().getProperty("token"));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOneThenLoginNeedsTheNewOne() throws Exception {
        signIn("fina@example.com", "secret3");
        MainActivity main = openOptions();
        main.findViewById(R.id.changePassword).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        // Only the current password is wrong here; new and confirm already match, so the server's
        // refusal of the current one is the sole reason for the toast.
        type(change, R.id.changePassword_current, "secret0");
        type(change, R.id.changePassword_new, "newpass3");
        type(change, R.id.changePassword_confirm, "newpass3");
        change.findViewById(R.id.changePassword_btnSave).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Current password is incorrect. ", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        ShadowToast.reset();
        // The new and confirm fields keep "newpass3" from the first try; only the current password
        // is typed again.
        type(change, R.id.changePassword_current, "secret3");
        change.findViewById(R.id.changePassword_btnSave).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        // The old password no longer logs in and the new one does, which shows the change reached
        // the server.
        assertNull(logIn("fina@example.com", "secret3"));
        assertEquals(MainActivity.class.getName(), logIn("fina@example.com", "newpass3").getComponent().getClassName());
    }

    @Test
    public void withTheServerDownLoginSaysSoAndPasswordChangeFails() throws Exception {
        signIn("fina@example.com", "secret3");
        // Stopping the server leaves its port closed, so every request from here on fails to
        // connect.
        server("stop");
        System.getProperties().remove("qeepo.stubserver"); // the next test starts a fresh one

        assertNull(logIn("fina@example.com", "secret3"));
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Built without an intent; only the current password is filled in.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.changePassword_current, "secret3");
        change.findViewById(R.id.changePassword_btnSave).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Change password failed, please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
    }
}
