/*
 * Hosts the study portal in a full-screen WebView behind a splash animation, and manages a daily
 * reminder alarm whose on/off state lives in shared preferences. onCreate checks connectivity,
 * plays the splash, reads the stored setting to arm or cancel the alarm, and wires the floating
 * button that flips and saves that setting. It then configures the WebView and its two clients.
 * The WebView client keeps navigation in-app, sends this app's store link to the store, and hides
 * the progress bar that the chrome client fills. Back keys walk WebView history first and need a
 * second press within 2 s to leave, while the alarm broadcasts to MyNotificationPublisher, which
 * reads the same preference.
 */
package com.jaldavio.tuaulagratis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;

public class MainActivity extends Activity  {
    ProgressBar progressBar;
    Activity activity;
    private WebView wv;
    private ProgressDialog progDailog;
    /**
     * Delay in ms, 3000, from onCreate until the splash layout starts its 1 s fade-out; the logo
     * animation inside takes 2000 ms, so it ends about 1 s before the fade begins.
     */
    private  final int SPLASH_DISPLAY_LENGTH = 3000;
    /**
     * Set by the first back press at the root page and cleared 2000 ms later; a second press while
     * it is true exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Share bar, hidden at start; the chrome client's video poster callback shows it, and back
     * navigation in the WebView hides it again.
     */
    LinearLayout btnCompartir;
    /**
     * Mirrors the stored Notificaciones preference so the floating button knows which way to flip;
     * set from leeNotificaciones in onCreate before the click listener can run.
     */
    boolean notifiActivas=true;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_main);
        btnCompartir = findViewById(R.id.botonCompartir);
        btnCompartir.setVisibility(View.GONE);
         // With no active connected network the dialog's Ok finishes the activity, but onCreate
         // does not return here, so the splash and WebView setup below still run behind the
         // dialog.
         if(!isNetworkAvailable()){

            new AlertDialog.Builder(this)
                    .setTitle("Fallo en la conexión")
                    .setMessage("Hay problemas para acceder a internet, por favor revise es estado de los datos.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }


        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = this;
        progressBar = findViewById(R.id.progressBar);

        wv = findViewById(R.id.webview);

        //Mostrar animacion de inicio
        ImageView logo = findViewById(R.id.imgSplash);
        // true makes both child animations share the set's interpolator; the logo rises 200 px
        // into place while fading from alpha 0 to 1, both over 2000 ms.
        AnimationSet s = new AnimationSet(true);


        Animation translate = new TranslateAnimation(0, 0, 200, 0);
        translate.setDuration(2000);
        translate.setRepeatMode(Animation.REVERSE);
        s.addAnimation(translate);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(2000);


        s.addAnimation(fadeIn);
        logo.startAnimation(s);



        // Runs on the main thread after SPLASH_DISPLAY_LENGTH ms; fillAfter keeps the splash at
        // alpha 0 once the 1000 ms fade ends, though its visibility is left unchanged.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {


                RelativeLayout openingLayout = findViewById(R.id.layoutSplash);

                AlphaAnimation fadeOutAnim = new AlphaAnimation(1,0);
                fadeOutAnim.setDuration(1000);
                fadeOutAnim.setFillAfter(true);

                openingLayout.startAnimation(fadeOutAnim);
            }
        }, SPLASH_DISPLAY_LENGTH);


        //Mostar notificaciones
        final FloatingActionButton my_fab  = findViewById(R.id.my_fab);

        // The preference defaults to true, so a first launch arms the alarm. The cancel builds the
        // same broadcast PendingIntent as scheduleNotification, so it removes the armed alarm;
        // scheduling again replaces it, pushing the next reminder a full day past this launch.
        if(!leeNotificaciones()) {

            notifiActivas = false;
            cancelNotification(this);
            my_fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent2)));
        }else{
            notifiActivas = true;
            scheduleNotification(getApplicationContext(), 5000 , 0);
            my_fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        }

        // The toggle only updates the flag, the colour and the stored preference; the alarm keeps
        // running, and the receiver reads the preference when it fires to decide whether to post.
        my_fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               if(notifiActivas) {
                   notifiActivas = false ;
                   Snackbar.make(view, "Notificaciones Inactivas", Snackbar.LENGTH_LONG)
                           .show();
                   my_fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent2)));
                   salvaNotificaciones(false);
               }
               else {
                   notifiActivas = true ;
                   Snackbar.make(view, "Notificaciones Activas", Snackbar.LENGTH_LONG)
                           .show();
                   my_fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                   salvaNotificaciones(true);
               }
            }
        });


        // Several settings are set more than once below, and each call overwrites the previous
        // one, so only the last value of each counts; for example, cache mode ends as LOAD_DEFAULT
        // and scrollbars as inside overlay.
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically (true);
        settings.setAllowFileAccess (true);

        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setAppCacheEnabled(true);

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);

        // 8 * 1024 * 1024 = 8,388,608 bytes for the application cache, stored under the app's
        // cache directory set just below.
        wv.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);

        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        wv.getSettings().setAppCachePath(appCachePath);

        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAppCacheEnabled(true);


        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Clears the disk cache (true includes disk files), back history, SSL choices, form data
        // and find-in-page matches before the first load, so each launch starts from a fresh
        // state.
        wv.clearCache(true);
        wv.clearHistory();

        wv.clearSslPreferences();
        wv.clearFormData();
        wv.clearMatches();

        // Loads the portal home without a trailing slash, the exact URL that onReceivedError
        // retries.
        wv.loadUrl("https://study-portal.example");

        wv.setWebViewClient(new WebViewClient() {

            // Returning true for every URL means the WebView never navigates by itself: http and
            // https pages are loaded explicitly, this app's store page goes to an external
            // activity, and any other scheme is dropped.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Home and registration links wipe the cache first, so those pages are fetched
                // fresh; both home forms, with and without a trailing slash, are matched below.
                if (url.startsWith("https://study-portal.example/user-register")) {

                    wv.clearCache(true);
                }


                if (url.equals("https://study-portal.example/")) {

                    wv.clearCache(true);
                }

                if (url.equals("https://study-portal.example")) {

                    wv.clearCache(true);
                }

                // The bar is shown only for pages the WebView loads, as it is hidden only in
                // onPageFinished.
                String appPackageName = getPackageName();
                // For this app's package name, a link to its store details page opens through the
                // market scheme; if no installed app handles that, ActivityNotFoundException
                // brings the same page up through the https URL instead.
                if (url.startsWith("https://play.google.com/store/apps/details?id="+appPackageName)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));


                    } catch (ActivityNotFoundException anfe) {

                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                    }

                }
                else if (url.startsWith("http:") || url.startsWith("https:")) {
                    progressBar.setVisibility(View.VISIBLE);
                    view.loadUrl(url);

                }


                return true;

            }


            // Resets the bar to 0 so the next load starts empty, then hides it; onProgressChanged
            // fills it in between.
            public void onPageFinished(WebView view, String url){
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }

            // Only the exact home URL without a trailing slash is reloaded. Each failure reported
            // for it triggers another load 5 s later, so an offline start doesn't reload in a tight loop.
            public void onReceivedError  (WebView view, int errorCode, String description, String failingUrl) {
                if("https://study-portal.example".equals(failingUrl))
                {
                wv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wv.loadUrl("https://study-portal.example");
                    }
                }, 5000);
                }
            };

        });




        wv.setWebChromeClient(new WebChromeClient() {
            // Holds the dialog made in onShowCustomView so onHideCustomView can dismiss it; null
            // until the first fullscreen request.
            Dialog fullscreenDialog;


            // Invoked by the WebView when it wants a video poster; returning null supplies no
            // image, and the side effect reveals the share bar.
            public Bitmap getDefaultVideoPoster() {
                super.getDefaultVideoPoster();
                btnCompartir.setVisibility(View.VISIBLE);

                Log.d("vplayyyyyyyy","jhkjhalkjsd hlkja hdflkjahsdlkjf haslkdjfhlaksjhflkjasdf");

                return null;
            }


            // Places the video view in a full-screen dialog with a transparent background.
            // Dismissing the dialog, for instance with back, reports onCustomViewHidden so the
            // WebView leaves fullscreen.
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                fullscreenDialog = new Dialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                view.setBackgroundColor(Color.TRANSPARENT);
                fullscreenDialog.setContentView(view);
                fullscreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onCustomViewHidden();
                    }
                });
                fullscreenDialog.show();
            }


            // The page can leave fullscreen itself; the WebView then asks for the dialog to go.
            public void onHideCustomView() {
                super.onHideCustomView();
                if (fullscreenDialog != null) {
                    fullscreenDialog.dismiss();
                }
            }

            // progress runs from 0 to 100 and maps directly onto the bar.
            public void onProgressChanged(WebView view, int progress) {

                progressBar.setProgress(progress);

            }

            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
            {
                // Grants twice the space asked for; a request of 10 MB sets the quota to 20 MB,
                // leaving room before the next request.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

        });

    }



    /**
     * Only ACTION_DOWN back presses are handled here; every other key goes to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Steps back in WebView history and hides the share bar shown for a video
                    // page; true is returned so the activity stays.
                    if(wv.canGoBack()) {
                        wv.goBack();
                        btnCompartir.setVisibility(View.GONE);
                    }

                    else {
                        // Example: a press at 0 s sets the flag and shows the toast; a press at
                        // 1.5 s exits, while one at 2.5 s finds the flag cleared and shows the
                        // toast again.
                        if (doubleBackToExitPressedOnce) {
                            super.onBackPressed();
                            finish();
                            return true;

                        }

                        this.doubleBackToExitPressedOnce = true;
                        Toast.makeText(this, "Pulse de nuevo para salir", Toast.LENGTH_SHORT).show();

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                doubleBackToExitPressedOnce = false;
                            }
                        }, 2000);
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }



    //Lee si las notificaciones estan activas
    public boolean leeNotificaciones(){
        // File TuAula, key Notificaciones, default true, so notifications count as on until
        // salvaNotificaciones stores false; MyNotificationPublisher reads the same key.
        SharedPreferences prefs =
                getSharedPreferences("TuAula",  this.MODE_PRIVATE);
        return prefs.getBoolean("Notificaciones", true);

    }

    public void salvaNotificaciones(boolean activas){
        SharedPreferences.Editor editor =
                getSharedPreferences("TuAula",  this.MODE_PRIVATE).edit();
        editor.putBoolean("Notificaciones", activas );
        // commit writes synchronously, so the new value is on disk before the next alarm's
        // receiver reads it.
        editor.commit();

    }


    /**
     * The intent has the same component, request code 0 and no extras as in scheduleNotification,
     * so the PendingIntents match and cancel removes that alarm.
     */
    public void cancelNotification(Context ctx) {

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(ctx, MyNotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, notificationIntent, 0);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Arms the reminder broadcast to MyNotificationPublisher; since the PendingIntent is the same
     * each time, set replaces any pending alarm for it, so at most one is queued.
     */
    public void  scheduleNotification(Context ctx, long delay, int notificationId) {

        Intent notificationIntent = new Intent(ctx, MyNotificationPublisher.class);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, notificationIntent, 0);
        // One-shot alarm INTERVAL_DAY = 86,400,000 ms ahead on the elapsed clock. The clock keeps
        // counting during sleep, and the alarm wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
