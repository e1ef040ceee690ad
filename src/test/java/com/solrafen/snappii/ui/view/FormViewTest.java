/*
 * Drives the demo app's forms through FormView the way a user would, covering defaults, formulas,
 * clear and reset, required checks, navigation buttons and login-dependent buttons. It also covers
 * video id parsing, table-row subforms, the audio player's states and submitting to the backend.
 * Navigation is observed through a LocalBroadcastManager receiver, registered in setUp for
 * SnappiiActionBroadcastReceiver.INTENT_ACTION, that appends every intent to navigations. Tests
 * idle the main looper before reading that list. Forms are shown from the shared form manager's
 * current form value, so pushes and pops change what the next showForm builds.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.broadcastreceiver.SnappiiActionBroadcastReceiver;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.VideoButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The demo app's forms as FormView builds, computes, checks, navigates and submits them. */
@RunWith(RobolectricTestRunner.class)
public class FormViewTest {
    private Activity activity;
    private final List<Intent> navigations = new ArrayList<Intent>();
    /**
     * Intents are kept in arrival order, so the last element is the most recent navigation.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            navigations.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The help form's audio player prepares its file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = ViewsTestSupport.startWithDemoConfig();
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                new IntentFilter(SnappiiActionBroadcastReceiver.INTENT_ACTION));
    }

    /** LocalBroadcastManager outlives the test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    private FormView showRoot(String formId) {
        // Sets the form as the root on the shared form manager, then builds a FormView from the
        // manager's current value, so later navigation starts from this form.
        SnappiiApplication.getFormManager().setRootForm(new SFormValue(formId));
        return ViewsTestSupport.showForm(activity, SnappiiApplication.getFormManager().getCurrentFormValue());
    }

    private static String text(FormView form, String controlId) {
        // Reads from the form's value model rather than the widget, so assertions see what
        // formulas and listeners stored.
        return form.getValue().getValueByControlId(controlId).getTextValue();
    }

    @Test
    public void defaultsAndFormulasFillTheValuesClearEmptiesAndResetRestores() {
        FormView form = showRoot("orderForm");
        // quantity starts at its configured default of "1".
        assertEquals("1", text(form, "quantity"));
        ((TextView) ViewsTestSupport.find(form, "price")).setText("2.5");
        ViewsTestSupport.find(form, "calcTotal").performClick();
        // Price 2.5 × quantity 1 gives a total of 2.5.
        assertEquals("2.5", ((TextView) ViewsTestSupport.find(form, "total")).getText().toString());
        ((TextView) ViewsTestSupport.find(form, "quantity")).setText("3");
        // After quantity becomes 3, total is 2.5 × 3 = 7.5 in the value model, with no second
        // click on calcTotal.
        assertEquals("7.5", text(form, "total"));

        ViewsTestSupport.find(form, "delivery").performClick();
        // Toggling delivery and then clearing leaves quantity empty, but delivery reads "No"
        // rather than an empty string.
        form.clear();
        assertEquals("", text(form, "quantity"));
        assertEquals("No", text(form, "delivery"));
        // reset brings back the default "1" that clear removed.
        form.reset();
        assertEquals("1", text(form, "quantity"));
    }

    @Test
    public void aRequiredInputLeftEmptyStopsTheSubmitWithAMessage() {
        FormView form = showRoot("orderForm");
        form.submit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert message ends with the label of the empty required input, "Your name".
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Your name"));
    }

    @Test
    public void buttonsRunTheirActionsAndLoginButtonsFollowTheUser() {
        FormView order = showRoot("orderForm");
        ViewsTestSupport.find(order, "helpForm").performClick();
        // Local broadcasts reach the receiver only once the main looper runs.
        ShadowLooper.idleMainLooper();
        Intent pushed = navigations.get(navigations.size() - 1);
        assertEquals("helpForm", pushed.getStringExtra(SnappiiActionBroadcastReceiver.CONTROL_ID));
        assertEquals(SnappiiActionBroadcastReceiver.FORWARD, pushed.getIntExtra(SnappiiActionBroadcastReceiver.NAVIGATION_DIRECTION, 0));

        FormView help = ViewsTestSupport.showForm(activity, SnappiiApplication.getFormManager().getCurrentFormValue());
        ViewsTestSupport.find(help, "helpVideo").performClick();
        // The video button starts an activity whose data is a YouTube watch URL.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.youtube.com/watch?v="));
        // popForm returns true here, broadcasts a BACK navigation, and makes the same order value
        // object current again.
        assertTrue(SnappiiApplication.getFormManager().popForm());
        ShadowLooper.idleMainLooper();
        assertEquals(SnappiiActionBroadcastReceiver.BACK,
                navigations.get(navigations.size() - 1).getIntExtra(SnappiiActionBroadcastReceiver.NAVIGATION_DIRECTION, 0));
        assertSame(order.getValue(), SnappiiApplication.getFormManager().getCurrentFormValue());

        FormView more = showRoot("moreForm");
        assertNotNull(ViewsTestSupport.find(more, "loginButton"));
        assertNull(ViewsTestSupport.find(more, "logoutButton"));
        UserLoginInfo user = new UserLoginInfo();
        // Once a user with id 7 is set, showing moreForm again swaps the login button for the
        // logout button.
        user.setId(7);
        SnappiiApplication.getInstance().setUserInfo(user);
        more = showRoot("moreForm");
        assertNull(ViewsTestSupport.find(more, "loginButton"));
        assertNotNull(ViewsTestSupport.find(more, "logoutButton"));
    }

    @Test
    public void aVideoLinkWithoutAVParameterGivesNoId() {
        // The id is taken from the v query parameter up to the next "&". A youtu.be path link has
        // no v parameter, so it yields null, and getYoutubeId then returns "".
        assertEquals("Demo1001vid", VideoButton.getVideoIdFromUrl("http://m.youtube.com/watch?v=Demo1001vid&feature=x"));
        assertNull(VideoButton.getVideoIdFromUrl("https://youtu.be/Demo1001vid"));
        VideoButton video = new VideoButton("helpVideo");
        video.setUrlFieldValue("https://youtu.be/Demo1001vid");
        assertEquals("", video.getYoutubeId());
    }

    @Test
    public void aTableRowFormGivesItsValuesBackToTheTable() {
        FormView order = showRoot("orderForm");
        STableInputView table = ViewsTestSupport.find(order, "items");
        ((Button) table.getChildAt(table.getChildCount() - 1)).performClick();
        ShadowLooper.idleMainLooper();

        FormView row = ViewsTestSupport.showForm(activity, SnappiiApplication.getFormManager().getCurrentFormValue());
        ((TextView) ViewsTestSupport.find(row, "itemName")).setText("Cake");
        // Submitting the row form broadcasts a navigation whose control id is the parent orderForm
        // and whose extras carry the row's value.
        row.submit();
        ShadowLooper.idleMainLooper();
        Intent back = navigations.get(navigations.size() - 1);
        assertEquals("orderForm", back.getStringExtra(SnappiiActionBroadcastReceiver.CONTROL_ID));

        order = ViewsTestSupport.showForm(activity, SnappiiApplication.getFormManager().getCurrentFormValue());
        // The returned form value and start extras are applied to the re-shown order form, and the
        // table gains exactly one row.
        order.setFormResult((SFormValue) back.getSerializableExtra(SnappiiActionBroadcastReceiver.RESULT_FORM_VALUE),
                back.getBundleExtra(SnappiiActionBroadcastReceiver.RETURNED_START_EXTRAS));
        List<SFormValue> rows = ((STableInputValue) order.getValue().getValueByControlId("items")).getRows();
        assertEquals(1, rows.size());
        assertEquals("Cake", rows.get(0).getValueByControlId("itemName").getTextValue());
    }

    private static SAudioValue track(String path) {
        SAudioValue track = new SAudioValue("helpAudio");
        track.setPath(path);
        track.setEmpty(false);
        return track;
    }

    @Test
    public void theAudioPlayersControlsWorkOnlyWhileATrackIsPrepared() {
        // A track takes 100 ms to prepare; a missing file cannot be the player's source; calls in a wrong state fail as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        // EMULATE makes MediaPlayer calls in a wrong state fail as they would on a device.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Setting this URL as a source throws IOException, so that track never gets prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8642/files/missing.mp3"), new IOException("Not found"));
        SAudioPLayerView player = ViewsTestSupport.find(showRoot("helpForm"), "helpAudio");
        ToggleButton play = (ToggleButton) player.findViewById(R.id.play_pause_button);
        // After the 100 ms preparation, the help track is ready and play is enabled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(play.isEnabled());
        SAudioValue help = player.getValue();

        player.setValue(track("http://127.0.0.1:8642/files/missing.mp3"));
        // A source that fails to load leaves play disabled.
        assertFalse(play.isEnabled());
        player.setValue(help);
        // Going back to the help track prepares it again, and play works only after another 100
        // ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        play.performClick();
        assertTrue(play.isChecked());
        player.setValue(track("http://127.0.0.1:8642/files/other.mp3"));
        // Switching tracks during playback disables play until the new track is prepared.
        assertFalse(play.isEnabled());
    }

    @Test
    public void submittingSendsTheOrderAndThenClearsTheForm() throws Exception {
        // Submitting sends the order over HTTP, so the stub backend must be running.
        Waiting.startBackend();
        final FormView form = showRoot("orderForm");
        ((TextView) ViewsTestSupport.find(form, "customer")).setText("Ann");
        form.submit();
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("order is sent"));
        // Pressing OK on the "order is sent" dialog is what clears the form, which the test then
        // waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waiting.until(() -> "".equals(text(form, "customer")));
    }
}
