/*
 * Checks the about screen by reaching it as a user would. The setup clicks the main screen's about
 * button, checks the slide-in enter animation and that the started intent names ActivityAbout,
 * then builds the about activity from that same intent. Each test works on that activity: the
 * title bar's one child and the back key must each finish it, and every link button must start a
 * view intent whose data is the expected address.
 */
package tw.com.teltenix.rs232toble;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about screen, opened from the main screen's about button.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {
    private ActivityAbout about;

    @Before
    public void openFromTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_about).performClick();
        assertEquals(R.anim.slide_in_from_right_to_left, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent hands the about screen whatever the main screen put
        // into it.
        about = Robolectric.buildActivity(ActivityAbout.class, started).setup().get();
    }

    @Test
    public void theTitleBarKeepsOnlyTheHomeButtonWhichCloses() {
        LinearLayout titleBar = about.findViewById(R.id.layout_title_bar);
        assertEquals(1, titleBar.getChildCount());
        // The one child left in the title bar is clicked as the home button; it must finish the
        // screen and set the slide-out exit animation.
        titleBar.getChildAt(0).performClick();
        assertTrue(about.isFinishing());
        assertEquals(R.anim.slide_out_from_left_to_right, shadowOf(about).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void backCloses() {
        about.onBackPressed();
        // The back press may finish the activity through posted work, so the main looper is
        // drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.isFinishing());
    }

    @Test
    public void eachLinkButtonViewsItsAddress() {
        assertViews(R.id.button_fanspage, "https://www.facebook.com/ExamplePage");
        assertViews(R.id.button_twitter, "https://twitter.com/example_account");
        assertViews(R.id.button_google, "https://plus.google.com/000000000000000000000");
    }

    /**
     * Clicks one button and checks the next started intent. Both sides go through Uri.parse, so
     * they are compared as Uri objects.
     */
    private void assertViews(int button, String address) {
        about.findViewById(button).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(address), started.getData());
    }
}
