/*
 * Checks the welcome screen. It shows the app's name, colors, icon and privacy texts, and Start
 * stores the acceptance and opens MainActivity only once both the privacy box and the terms box
 * are ticked. Once acceptance is stored, the boxes are skipped. Some tests only create the
 * activity, so the fade-in has not run yet, and then advance the main looper to see what the fade
 * triggers.
 */
package com.welvelio.adsplugin.ads.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.galvarex.spidersolitaire.game.MainActivity;
import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.views.ClickableUrlSpan;
import com.welvelio.adsplugin.views.widget.checkbox.SmoothCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The same context the activity reads preferences and strings from, used here to check stored
     * acceptance.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through setup, so it is created, started, resumed and visible.
     */
    private WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @Test
    public void showsTheAppsWelcomeConfig() {
        WelcomeActivity activity = start();
        TextView name = activity.findViewById(R.id.tv_app_name);
        assertEquals("Spider Solitaire", name.getText().toString());
        // The name, text color, background color and logo all come from the game module's own
        // resources.
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        assertEquals(app.getResources().getColor(com.galvarex.spidersolitaire.game.R.color.background_color),
                ((ColorDrawable) activity.findViewById(R.id.rl_root).getBackground()).getColor());
        assertEquals(com.galvarex.spidersolitaire.game.R.mipmap.app_icon,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.iv_logo)).getDrawable()).getCreatedFromResId());
        // The privacy block is shown because nothing has been accepted yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_rl).getVisibility());
    }

    @Test
    public void linksOpenThroughClickableUrlSpans() {
        WelcomeActivity activity = start();
        TextView statement = activity.findViewById(R.id.privacy_content);
        // The statement text carries two link spans.
        ClickableUrlSpan[] spans = ((Spanned) statement.getText()).getSpans(0, statement.length(), ClickableUrlSpan.class);
        assertEquals(2, spans.length);
        TextView privacy = activity.findViewById(R.id.check_textprivacy);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableUrlSpan.class)[0].onClick(privacy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/privacy", intent.getDataString());
    }

    @Test
    public void startNeedsBothBoxesTickedThenStoresAcceptance() {
        WelcomeActivity activity = start();
        SmoothCheckBox privacy = activity.findViewById(R.id.privacy_check);
        SmoothCheckBox term = activity.findViewById(R.id.term_check);
        View startButton = activity.findViewById(R.id.start_btn);

        // With neither box ticked, Start shows two toasts and the screen stays open.
        startButton.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        privacy.performClick();
        assertTrue(privacy.isChecked());
        // With only the privacy box ticked, one more toast asks the user to agree to the terms.
        startButton.performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.adsplugin_agree_term), ShadowToast.getTextOfLatestToast());

        // Two clicks leave the terms box unticked again, and the third click ticks it.
        term.performClick();
        term.performClick();
        assertFalse(term.isChecked());
        term.performClick();
        // Lets the check animation run, then drawing the box into a bitmap runs its drawing code
        // in the ticked state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        term.draw(new Canvas(bitmap));
        // With both boxes ticked, Start saves the acceptance flag, opens MainActivity and
        // finishes.
        startButton.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("adsplugin_privacy_accepted", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startBeforeTheFadeEndsOpensTheMainScreenOnce() {
        // Only create is run, so the fade-in is still pending when Start is pressed.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        activity.findViewById(R.id.privacy_check).performClick();
        activity.findViewById(R.id.term_check).performClick();
        activity.findViewById(R.id.start_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the fade's time has passed, no second launch follows the one Start made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onceAcceptedTheScreenHidesTheBoxesAndGoesOnAfterTheFadeIn() {
        // With acceptance already stored, the boxes are hidden and MainActivity opens only after
        // the fade-in, not at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adsplugin_privacy_accepted", true).commit();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        assertEquals(View.GONE, activity.findViewById(R.id.privacy_rl).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
