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
import android.webkit.WebChromeClient;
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

    private static final String HOME = "https://study-portal.example";
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.jaldavio.tuaulagratis";

    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Transformation at(Animation animation, long millis) {
        Transformation t = new Transformation();
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        animation.getTransformation(millis, t);
        return t;
    }

    private static float translationY(Transformation t) {
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[5];
    }

    private static int tint(MainActivity activity) {
        return ((FloatingActionButton) activity.findViewById(R.id.my_fab)).getBackgroundTintList().getDefaultColor();
    }

    private static int color(MainActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static ShadowWebView shadowWeb(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    @Test
    public void startShowsSplashHidesShareButtonAndLoadsPortal() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.botonCompartir).getVisibility());

        Animation logo = activity.findViewById(R.id.imgSplash).getAnimation();
        assertEquals(200f, translationY(at(logo, 0)), 0.01f);
        assertEquals(0f, at(logo, 0).getAlpha(), 0.01f);
        assertEquals(0f, translationY(at(logo, 2000)), 0.01f);
        assertEquals(1f, at(logo, 2000).getAlpha(), 0.01f);

        View splash = activity.findViewById(R.id.layoutSplash);
        idle(2999);
        assertNull(splash.getAnimation());
        idle(1);
        Animation fade = splash.getAnimation();
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(1000, fade.getDuration());
        assertTrue(fade.getFillAfter());
        assertEquals(0f, at(fade, 1000).getAlpha(), 0.01f);

        controller.start().resume().visible();

        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertEquals(View.SCROLLBARS_INSIDE_OVERLAY, webView(activity).getScrollBarStyle());
        assertEquals(HOME, shadowWeb(activity).getLastLoadedUrl());
    }

    @Test
    public void startWithoutNetworkWarnsAndOkCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fallo en la conexión", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fabTogglesNotificationsAndStoresTheChoice() {
        MainActivity activity = start();
        View fab = activity.findViewById(R.id.my_fab);

        fab.performClick();
        idle(100);
        assertEquals("Notificaciones Inactivas", snackbarText(activity));
        assertEquals(color(activity, R.color.colorAccent2), tint(activity));
        assertFalse(app.getSharedPreferences("TuAula", Context.MODE_PRIVATE).getBoolean("Notificaciones", true));

        fab.performClick();
        idle(100);
        assertEquals("Notificaciones Activas", snackbarText(activity));
        assertEquals(color(activity, R.color.colorAccent), tint(activity));
        assertTrue(app.getSharedPreferences("TuAula", Context.MODE_PRIVATE).getBoolean("Notificaciones", false));
    }

    private static String snackbarText(MainActivity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void startArmsDailyAlarmWhenNotificationsOn() {
        long day = 24 * 60 * 60 * 1000L;
        long before = SystemClock.elapsedRealtime();
        MainActivity activity = start();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + day && alarm.triggerAtTime <= SystemClock.elapsedRealtime() + day);
        assertEquals(0, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(MyNotificationPublisher.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(color(activity, R.color.colorAccent), tint(activity));
    }

    @Test
    public void startCancelsAlarmWhenNotificationsOff() {
        app.getSharedPreferences("TuAula", Context.MODE_PRIVATE).edit().putBoolean("Notificaciones", false).commit();
        PendingIntent armed = PendingIntent.getBroadcast(app, 0, new Intent(app, MyNotificationPublisher.class), 0);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, armed);

        MainActivity activity = start();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(color(activity, R.color.colorAccent2), tint(activity));
    }

    @Test
    public void linksLoadInWebViewAndStorePageOpensMarket() {
        MainActivity activity = start();
        WebView wv = webView(activity);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        bar.setVisibility(View.INVISIBLE);

        ReflectionHelpers.setField(shadowOf(wv), "clearCacheCalled", false);
        assertTrue(client.shouldOverrideUrlLoading(wv, HOME + "/user-register"));
        assertEquals(HOME + "/user-register", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertEquals(View.VISIBLE, bar.getVisibility());

        ReflectionHelpers.setField(shadowOf(wv), "clearCacheCalled", false);
        assertTrue(client.shouldOverrideUrlLoading(wv, HOME + "/cursos"));
        assertEquals(HOME + "/cursos", shadowOf(wv).getLastLoadedUrl());
        assertFalse(shadowOf(wv).wasClearCacheCalled());

        assertTrue(client.shouldOverrideUrlLoading(wv, STORE));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.jaldavio.tuaulagratis"), market.getData());
        assertEquals(HOME + "/cursos", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void storePageOpensInBrowserWhereNoAppTakesMarket() {
        MainActivity activity = start();
        WebView wv = webView(activity);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, STORE));

        assertEquals(Uri.parse(STORE), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void otherSchemesAreDropped() {
        MainActivity activity = start();
        WebView wv = webView(activity);

        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:info@study-portal.example"));

        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressMovesBarAndPageFinishedHidesIt() {
        MainActivity activity = start();
        WebView wv = webView(activity);
        ProgressBar bar = activity.findViewById(R.id.progressBar);

        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 60);
        assertEquals(60, bar.getProgress());

        shadowOf(wv).getWebViewClient().onPageFinished(wv, HOME);
        assertEquals(0, bar.getProgress());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void errorOnHomeReloadsItAndOtherErrorsAreLeftAlone() {
        MainActivity activity = start();
        WebView wv = webView(activity);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        wv.loadUrl("about:blank");
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "host", HOME + "/");
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());

        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "host", HOME);
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void videoPosterShowsShareButtonAndCustomViewPlaysInFullscreenDialog() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowWeb(activity).getWebChromeClient();

        assertNull(chrome.getDefaultVideoPoster());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.botonCompartir).getVisibility());

        View video = new View(activity);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(dialog.getWindow().getDecorView(), video.getRootView());
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(hidden[0]);

        dialog.dismiss();
        idle(0);
        assertTrue(hidden[0]);
    }

    @Test
    public void appCacheQuotaIsRaisedToTwiceTheRequiredSize() {
        MainActivity activity = start();
        long[] quota = {0};

        shadowWeb(activity).getWebChromeClient().onReachedMaxAppCacheSize(3_000_000, 1_000_000, q -> quota[0] = q);

        assertEquals(6_000_000, quota[0]);
    }

    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksHistoryThenTwoPressesExit() {
        MainActivity activity = start();
        activity.findViewById(R.id.botonCompartir).setVisibility(View.VISIBLE);
        shadowWeb(activity).setCanGoBack(true);

        back(activity);
        assertEquals(1, shadowWeb(activity).getGoBackInvocations());
        assertEquals(View.GONE, activity.findViewById(R.id.botonCompartir).getVisibility());

        shadowWeb(activity).setCanGoBack(false);
        back(activity);
        assertEquals("Pulse de nuevo para salir", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle(1999);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondBackAfterTwoSecondsKeepsActivity() {
        MainActivity activity = start();

        back(activity);
        idle(2000);
        back(activity);

        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
