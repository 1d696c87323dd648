/*
 * Builds each Wi-Fi dialog wrapper on a main activity, shows it, and reads the appcompat
 * AlertDialog back from ShadowDialog. For the connect dialog it checks the title, the security
 * text, both button labels, and that getInputPassword returns what was typed into the shown field.
 * For the signal dialog it checks the title, the spinner's color filter and the list rows. Both
 * tests then cancel the dialog to see the shared listener run, and show a second create() to check
 * that the title carries into the new dialog.
 */
package tw.com.teltenix.rs232toble.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.teltenix.rs232toble.MainActivity;
import tw.com.teltenix.rs232toble.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two Wi-Fi dialogs, shown from an activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDialogsTest {
    private Activity activity;
    /**
     * A one-element array lets the anonymous listener record a cancel. JUnit makes a new instance
     * for each test, so the flag starts false every time.
     */
    private final boolean[] cancelled = {false};
    private final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) { cancelled[0] = true; }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void connectWifiShowsTitleSecurityButtonsAndTypedPassword() {
        ConnectWifiAlertDialog dialog = new ConnectWifiAlertDialog(activity, "Home", "WPA2 PSK");
        // The positive label is passed as text and the negative as a string resource, both with a
        // null listener.
        dialog.setPositivieButton("Connect", null).setNegativeButton(android.R.string.cancel, null);
        dialog.setOnCancelListenrer(onCancel);
        dialog.show();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home", text(shown.findViewById(R.id.text_title)));
        assertEquals("WPA2 PSK", text(shown.findViewById(R.id.text_security)));
        assertEquals("Connect", text(shown.getButton(AlertDialog.BUTTON_POSITIVE)));
        // The negative label is compared with the resource resolved through the activity.
        assertEquals(activity.getString(android.R.string.cancel), text(shown.getButton(AlertDialog.BUTTON_NEGATIVE)));

        ((EditText) shown.findViewById(R.id.input_password)).setText("secret");
        // The text typed into the shown dialog's field is read back through the wrapper.
        assertEquals("secret", dialog.getInputPassword());
        assertCancelRunsTheListener(shown);
        // A second create puts the same layout into a new dialog.
        dialog.create().show();
        assertEquals("Home", text(ShadowDialog.getLatestDialog().findViewById(R.id.text_title)));
    }

    @Test
    public void selectWifiSignalShowsTitleTintedSpinnerAndRows() {
        SelectWifiSignalAlertDialog dialog = new SelectWifiSignalAlertDialog(activity, "Choose Wi-Fi");
        dialog.setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"Home", "Office"}));
        dialog.setOnCancelListenrer(onCancel);
        dialog.show();
        // Draining the main looper lets the list lay out its rows before they are counted as
        // children.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose Wi-Fi", text(shown.findViewById(R.id.text_title)));
        ProgressBar spinner = shown.findViewById(R.id.progress_bar);
        // The spinner's current indeterminate drawable must carry an SRC_IN filter of the theme
        // color. PorterDuffColorFilter is compared by value, so a new instance can stand for the
        // expected one.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.base_theme_color), PorterDuff.Mode.SRC_IN),
                spinner.getIndeterminateDrawable().getCurrent().getColorFilter());
        ListView rows = shown.findViewById(R.id.list_wifi);
        // Both adapter rows are laid out as children, and row 1 shows "Office".
        assertEquals(2, rows.getChildCount());
        assertEquals("Office", text(rows.getChildAt(1)));
        assertCancelRunsTheListener(shown);
        dialog.create().show();
        assertEquals("Choose Wi-Fi", text(ShadowDialog.getLatestDialog().findViewById(R.id.text_title)));
    }

    /**
     * cancel, unlike dismiss, runs the cancel listener, and it does so through a posted message,
     * so the looper is drained before checking the flag.
     */
    private void assertCancelRunsTheListener(AlertDialog shown) {
        shown.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
