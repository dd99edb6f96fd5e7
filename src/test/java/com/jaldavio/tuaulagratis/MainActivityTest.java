/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the splash, the
 * WebView setup and its two clients, the notification toggle with its stored preference and daily
 * alarm, and back-key exit. Most tests call start(), which runs the whole lifecycle and caches the
 * activity and its WebView in fields that the helpers tint(), web() and snackbarText() read. The
 * first test instead steps the controller by hand so the splash can be inspected before the rest
 * of the lifecycle runs. Time moves only through idle(), so delayed posts in the activity fire at
 * exact, known points.
 */
package com.jaldavio.tuaulagratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Page the activity is expected to load first; error handling reloads it only when the failing
     * URL matches it exactly.
     */
    private static final String HOME = "https://study-portal.example";
    /**
     * Store page that the WebViewClient must hand to another app rather than load in the WebView.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.jaldavio.tuaulagratis";

    /**
     * Application context, so the preferences file and system services read here are the same ones
     * the activity used.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView wv;

    /**
     * setup() runs create, start, resume and visible in one step; this must run before web(),
     * tint() or snackbarText(), which read the cached fields.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = activity.findViewById(R.id.webview);
    }

    /**
     * Advances the main looper's clock by millis and runs everything due by then; idle(0) just
     * drains tasks that are already posted.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Initialising with a 100x100 view and parent and setting the start time to 0 makes
     * getTransformation(0, t) give the first frame, so a translation's y offset lands in matrix[5]
     * and the alpha in getAlpha().
     */
    private static Transformation atStart(Animation animation) {
        Transformation t = new Transformation();
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        animation.getTransformation(0, t);
        return t;
    }

    /**
     * Background tint of the FAB, compared against color(...) to tell which accent colour the
     * activity chose.
     */
    private int tint() {
        return ((FloatingActionButton) activity.findViewById(R.id.my_fab)).getBackgroundTintList().getDefaultColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowWebView web() {
        return shadowOf(wv);
    }

    @Test
    public void startShowsSplashHidesShareButtonAndLoadsPortal() {
        // Only create() runs here, so the splash can be checked before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.botonCompartir).getVisibility());
        Animation logo = activity.findViewById(R.id.imgSplash).getAnimation();
        assertEquals(2000, logo.getDuration());
        float[] matrix = new float[9];
        atStart(logo).getMatrix().getValues(matrix);
        // matrix[5] is the y translation: at time 0 the logo sits 200 pixels down and is fully
        // transparent.
        assertEquals(200f, matrix[5], 0.01f);
        assertEquals(0f, atStart(logo).getAlpha(), 0.01f);

        View splash = activity.findViewById(R.id.layoutSplash);
        // At 2999 ms the splash layout has no animation yet, and one more millisecond makes the
        // fade appear, pinning its start at exactly 3000 ms.
        idle(2999);
        assertNull(splash.getAnimation());
        idle(1);
        Animation fade = splash.getAnimation();
        assertTrue(fade instanceof AlphaAnimation && fade.getFillAfter());
        assertEquals(1000, fade.getDuration());
        // Alpha starts at 1 and fillAfter keeps the end state, so the splash fades out over 1000
        // ms and stays hidden.
        assertEquals(1f, atStart(fade).getAlpha(), 0.01f);

        controller.start().resume().visible();
        // With the default connectivity the network check passes and no alert dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        wv = activity.findViewById(R.id.webview);
        WebSettings settings = wv.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void startWithoutNetworkWarnsAndOkCloses() {
        // With no active network info the activity's connectivity check fails during start().
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fallo en la conexión", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted before finishing is checked.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fabTogglesNotificationsAndStoresTheChoice() {
        start();
        View fab = activity.findViewById(R.id.my_fab);

        // The default state is on, so the first click turns notifications off; 100 ms gives the
        // snackbar time to show.
        fab.performClick();
        idle(100);
        assertEquals("Notificaciones Inactivas", snackbarText());
        assertEquals(color(R.color.colorAccent2), tint());
        // The default of true means this passes only if false was actually stored; the later read
        // uses false for the same reason.
        assertFalse(app.getSharedPreferences("TuAula", Context.MODE_PRIVATE).getBoolean("Notificaciones", true));

        fab.performClick();
        idle(100);
        assertEquals("Notificaciones Activas", snackbarText());
        assertEquals(color(R.color.colorAccent), tint());
        assertTrue(app.getSharedPreferences("TuAula", Context.MODE_PRIVATE).getBoolean("Notificaciones", false));
    }

    private String snackbarText() {
        // The snackbar's text is looked up through the decor view by the support library's
        // snackbar_text id.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void startArmsDailyAlarmWhenNotificationsOn() {
        // One day in milliseconds: 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        long before = SystemClock.elapsedRealtime();
        start();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The clock may move during start(), so the trigger must lie between one day after the
        // time read before start() and one day after the current time.
        assertTrue(alarm.triggerAtTime >= before + day && alarm.triggerAtTime <= SystemClock.elapsedRealtime() + day);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(MyNotificationPublisher.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(color(R.color.colorAccent), tint());
    }

    @Test
    public void startCancelsAlarmWhenNotificationsOff() {
        // commit() writes synchronously, so the activity reads "off" when it is created.
        app.getSharedPreferences("TuAula", Context.MODE_PRIVATE).edit().putBoolean("Notificaciones", false).commit();
        // An alarm is armed with a broadcast to MyNotificationPublisher, so an empty alarm list
        // after start() shows that the activity cancelled it.
        PendingIntent armed = PendingIntent.getBroadcast(app, 0, new Intent(app, MyNotificationPublisher.class), 0);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, armed);

        start();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(color(R.color.colorAccent2), tint());
    }

    @Test
    public void linksLoadInWebViewAndStorePageOpensMarket() {
        start();
        WebViewClient client = web().getWebViewClient();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Hiding the bar and resetting the clear-cache flag ensure the assertions below reflect
        // the override call and not earlier setup.
        bar.setVisibility(View.INVISIBLE);
        ReflectionHelpers.setField(web(), "clearCacheCalled", false);

        // A link under HOME returns true and is loaded by the client into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(wv, HOME + "/user-register"));
        assertEquals(HOME + "/user-register", web().getLastLoadedUrl());
        assertTrue(web().wasClearCacheCalled());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // STORE also returns true, but it starts an activity with a market: URI instead of
        // loading, so the last loaded URL is still the register page.
        assertTrue(client.shouldOverrideUrlLoading(wv, STORE));
        assertEquals(Uri.parse("market://details?id=com.jaldavio.tuaulagratis"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(HOME + "/user-register", web().getLastLoadedUrl());
    }

    @Test
    public void storePageOpensInBrowserWhereNoAppTakesMarket() {
        start();
        // A browser is the only resolver for STORE, and checkActivities(true) makes startActivity
        // throw for intents nothing resolves, so the market intent fails and the client falls back
        // to the https address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(wv, STORE));

        assertEquals(Uri.parse(STORE), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void otherSchemesAreDropped() {
        start();

        // A mailto link is claimed (true) but is neither loaded nor passed to another activity.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:info@study-portal.example"));

        assertEquals(HOME, web().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressMovesBarAndPageFinishedHidesIt() {
        start();
        ProgressBar bar = activity.findViewById(R.id.progressBar);

        // Progress is copied straight into the bar; page finished then resets it to 0 and hides
        // it.
        web().getWebChromeClient().onProgressChanged(wv, 60);
        assertEquals(60, bar.getProgress());

        web().getWebViewClient().onPageFinished(wv, HOME);
        assertEquals(0, bar.getProgress());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void errorOnHomeReloadsItAndOtherErrorsAreLeftAlone() {
        start();
        WebViewClient client = web().getWebViewClient();
        // about:blank becomes the last loaded URL, so any later reload of HOME is visible.
        wv.loadUrl("about:blank");

        // HOME with a trailing slash is not an exact match, so this error triggers nothing.
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "host", HOME + "/");
        assertEquals("about:blank", web().getLastLoadedUrl());

        // An error on exactly HOME does not reload at once; the reload is delayed and has happened
        // by 5000 ms.
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "host", HOME);
        assertEquals("about:blank", web().getLastLoadedUrl());
        idle(5000);
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void videoPosterShowsShareButtonAndCustomViewPlaysInFullscreenDialog() {
        start();

        // Asking for the default video poster returns null and, as a side effect, shows the share
        // button.
        assertNull(web().getWebChromeClient().getDefaultVideoPoster());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.botonCompartir).getVisibility());

        View video = new View(activity);
        boolean[] hidden = {false};
        // The custom view is placed in a new dialog whose decor view becomes the video's root; the
        // callback records when the page is told that the view is gone.
        web().getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(dialog.getWindow().getDecorView(), video.getRootView());
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(hidden[0]);

        // Dismissing the dialog alone triggers the custom view callback once the looper runs.
        dialog.dismiss();
        idle(0);
        assertTrue(hidden[0]);

        // onHideCustomView dismisses whichever dialog is currently showing.
        web().getWebChromeClient().onShowCustomView(new View(activity), () -> {});
        Dialog second = ShadowDialog.getLatestDialog();
        web().getWebChromeClient().onHideCustomView();
        assertFalse(second.isShowing());
    }

    @Test
    public void appCacheQuotaIsRaisedToTwiceTheRequiredSize() {
        start();
        long[] quota = {0};

        // A required size of 3,000,000 doubles to 6,000,000; the current quota of 1,000,000 plays
        // no part.
        web().getWebChromeClient().onReachedMaxAppCacheSize(3_000_000, 1_000_000, q -> quota[0] = q);

        assertEquals(6_000_000, quota[0]);
    }

    private void back() {
        // Calls onKeyDown directly with a back-key down event, the path the activity's back
        // handling uses.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksHistoryThenTwoPressesExit() {
        start();
        // The share button is shown first so the test can see that a history step hides it.
        activity.findViewById(R.id.botonCompartir).setVisibility(View.VISIBLE);
        web().setCanGoBack(true);

        back();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(View.GONE, activity.findViewById(R.id.botonCompartir).getVisibility());

        // With no history, the first press only shows a toast, and a second press within 1999 ms
        // finishes the activity.
        web().setCanGoBack(false);
        back();
        assertEquals("Pulse de nuevo para salir", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle(1999);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondBackAfterTwoSecondsKeepsActivity() {
        start();

        back();
        // At 2000 ms the window has closed, so the second press counts as a first press again and
        // the activity stays.
        idle(2000);
        back();

        assertFalse(activity.isFinishing());
    }
}
