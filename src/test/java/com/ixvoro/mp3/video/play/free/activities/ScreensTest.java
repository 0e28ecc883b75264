/*
 * Tests three screens separately. ContactActivity checks its three fields, posts them to the
 * servers and answers with a dialog. PlayVideoActivity starts a MediaPlayer on the link extra and
 * shows a toast when the source fails to load. PlaystoreChecker shows a single notice. The play
 * helper builds the player for one link, then idles the looper so prepare and start complete.
 */
package com.ixvoro.mp3.video.play.free.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixvoro.mp3.video.play.free.AppTestBase;
import com.ixvoro.mp3.video.play.free.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.setupActivity;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.util.DataSource.toDataSource;

/** The contact form, the video player and the store notice. */
public class ScreensTest extends AppTestBase {
    /**
     * The error text set on each empty field.
     */
    static final String REQUIRED = "This field is required";

    static String dialog() {
        // Reads the visible text of the most recently shown dialog through shownTexts.
        return shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void contactFormChecksItsFieldsAndPostsTheMessage() {
        Activity a = setupActivity(ContactActivity.class);
        EditText name = a.findViewById(R.id.edittext_name), email = a.findViewById(R.id.edittext_email),
                message = a.findViewById(R.id.edittext_message);
        View send = a.findViewById(R.id.button_submit_message);
        // With every field empty, all three get the error and focus goes to email; as fields are
        // filled, focus moves to message and then to name.
        send.performClick();
        for (EditText e : new EditText[]{name, email, message}) {
            assertEquals(REQUIRED, String.valueOf(e.getError()));
        }
        assertTrue(email.isFocused());
        email.setText("ann@mail.example");
        send.performClick();
        assertNull(email.getError());
        assertEquals(REQUIRED, String.valueOf(name.getError()));
        assertTrue(message.isFocused());
        message.setText("Hello");
        send.performClick();
        assertNull(message.getError());
        assertTrue(name.isFocused());
        // No dialog appears until all three fields pass, so nothing has been posted yet.
        assertNull(ShadowDialog.getLatestDialog());
        name.setText("Ann");
        send.performClick();
        waitFor(() -> dialog().contains("Thank you for your feedback!"));
        // contacts() lists the received posts, and the first one must carry the three field
        // values.
        Map<String, String> post = servers.contacts().get(0);
        assertEquals("Ann", post.get("name"));
        assertEquals("ann@mail.example", post.get("email"));
        assertEquals("Hello", post.get("message"));
        // Queues a 500 reply for the next /youtube.php request, the contact post here; the form
        // then shows the server error and contacts stays at one entry.
        servers.failNext("/youtube.php", 500, "");
        send.performClick();
        waitFor(() -> dialog().contains("Server error. Please try again later."));
        assertEquals(1, servers.contacts().size());
    }

    static void play(String link) {
        buildActivity(PlayVideoActivity.class, new Intent().putExtra("extraLink", link)).setup();
        idleMainLooper();
    }

    @Test
    public void playerStartsTheGivenLinkAndToastsABadOne() {
        // A one-element array lets the lambda keep the shadow of each player the activity creates.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = s);
        String link = "http://api.media.example/files/v.mp4";
        // Registers the link as playable, with a duration of 1000 ms and no preparation delay, so
        // prepare succeeds without a network.
        ShadowMediaPlayer.addMediaInfo(toDataSource(link), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(link);
        assertEquals(STARTED, player[0].getState());
        assertEquals(toDataSource(link), player[0].getDataSource());
        // A null link leaves the new player IDLE and shows no toast.
        play(null);
        assertEquals(IDLE, player[0].getState());
        assertNull(ShadowToast.getTextOfLatestToast());
        // addException makes setting this data source throw an IOException, which the activity
        // reports with the toast.
        ShadowMediaPlayer.addException(toDataSource("file:///gone.mp4"), new IOException());
        play("file:///gone.mp4");
        assertEquals("This video cannot be played", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playstoreCheckerShowsItsNotice() {
        // The notice must be the only visible text under the content view.
        assertEquals("Please install this app from Google Play.\n",
                shownTexts(setupActivity(PlaystoreChecker.class).findViewById(android.R.id.content)));
    }
}
