/*
 * Checks the app's UserService and ArtistService calls directly against the stub server, with no
 * screens involved. Each service is built on a Robolectric activity and returns a CommonModel that
 * the tests read by key. A status_code of 0 marks a refusal and 1 marks success, as the assertions
 * show. Which account is signed in, set through signIn, decides what the timeline and follow calls
 * return.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.service.UserService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The app's own services against the stub server: what each job's call rests on. */
public class StubServerTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity to serve as
     * the services' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private CommonModel login(String email, String password) throws Exception {
        CommonModel params = new CommonModel();
        params.setProperty("email", email);
        params.setProperty("password", password);
        return new UserService(activity).login(params);
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        CommonModel refused = login("fina@example.com", "wrong");
        assertEquals(0, refused.getObject("status_code"));
        assertTrue(refused.getProperty("errors").length() > 0);

        // A successful login nests the account under "user" rather than returning it at the top
        // level.
        CommonModel user = (CommonModel) login("fina@example.com", "secret3").getObject("user");
        assertEquals(3, user.getObject("user_id"));
        assertEquals(false, user.getObject("is_artist"));
    }

    @Test
    public void timelinePagesAndAnUnknownTokenIsUnauthorized() throws Exception {
        ArtistService service = new ArtistService(activity);
        CommonModel page = service.getTimelineList(1);
        assertEquals(0, page.getObject("status_code"));
        // No signIn has happened yet in this test, so the request carries no known token.
        assertEquals("Unauthorized", page.getProperty("errors").trim());

        signIn("fina@example.com", "secret3");
        // The first page holds 10 posts and the second holds the remaining 2, so the timeline has
        // 12 posts in all.
        assertEquals(10, ((List<?>) service.getTimelineList(1).getObject("result")).size());
        assertEquals(2, ((List<?>) service.getTimelineList(2).getObject("result")).size());
    }

    @Test
    public void followSpendsTokensAndNeedsEnough() throws Exception {
        ArtistService service = new ArtistService(activity);
        CommonModel artist = new CommonModel();
        artist.setProperty("user_id", 2);

        signIn("budi@example.com", "secret4");
        // This account is refused, which matches the test's name: a follow needs enough tokens.
        assertEquals(0, service.postFollow(artist).getObject("status_code"));

        signIn("fina@example.com", "secret3");
        assertEquals(1, service.postFollow(artist).getObject("status_code"));
        assertEquals(81, new UserService(activity).getTokenBalance().getObject("token_balance"));
        // A second follow of the same artist is refused, while the first one succeeded.
        assertEquals(0, service.postFollow(artist).getObject("status_code"));
    }
}
