/*
 * Application subclass that sets up global services when the process starts and hands out the map
 * fragment and the analytics object to the rest of the app. onCreate sets the session's GIS mode
 * and initializes Mapbox with its token. It then starts crash reporting and builds the analytics
 * object that getAnalytics later reads through the application context. Both map helpers pick the
 * implementation from the build-time MAPS_API value, so the class lookup and the new instance
 * always agree. initLogger routes logback output to a file in Downloads and to logcat.
 */
package com.jalberix.wialon_client;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.multidex.MultiDex;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.crashlytics.android.Crashlytics;
import com.jalberix.wialon_client.analytics.AllAnalytics;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxFragment;
import com.mapbox.mapboxsdk.Mapbox;
import com.wialon.core.Session;

import io.fabric.sdk.android.Fabric;
import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.File;

import org.slf4j.LoggerFactory;

public class WialonApp extends Application {

    /**
     * Set in onCreate and read by getAnalytics, so a read made before onCreate has run returns
     * null.
     */
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        Session.getInstance().setInternalGis(BuildConfig.IS_INTERNAL_GIS);
        MapboxFragment.checkExternalServiceUri();

        // Mapbox needs its access token before any Mapbox map view is created, so it is
        // initialized at application start.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));

        Fabric.with(this, new Crashlytics());
        Sentry.init(new Uri.Builder().scheme("http")
                .encodedAuthority("SENTRY_PUBLIC_KEY:SENTRY_SECRET_KEY@sentry.example")
                .appendPath("23").build().toString(), new AndroidSentryClientFactory(this));
        analytics = AllAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here rather than in onCreate so that classes in secondary dex files can be loaded
        // before other application code runs; it needs the base context that super has just
        // attached.
        MultiDex.install(this);
    }

    // Sends log output both to a file in Downloads and to logcat
    private void initLogger() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting drops any existing appenders and configuration, so only the two appenders
        // added below receive output.
        lc.reset();

        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(lc);
        fileEncoder.setPattern("%date{ISO8601} [%thread] %-5level %logger{36}[%L:%M] - %msg%n");
        // Each encoder is started before it is handed to its appender, because logback components
        // must be started before they do any work.
        fileEncoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(lc);
        fileAppender.setFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "wialon_client_log.txt");
        fileAppender.setEncoder(fileEncoder);
        fileAppender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // Attaching both appenders to the root logger makes every logger in the app inherit them.
        Logger root = (Logger) LoggerFactory.getLogger("ROOT");
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);
    }

    public static Class getMapFragmentClass() {
        Class mapsClass;

        // Only the exact value "Mapbox" selects Mapbox; any other value, including "Google", falls
        // back to Google Maps.
        if (BuildConfig.MAPS_API.equals("Mapbox")) {
            mapsClass = MapboxFragment.class;
        } else {
            mapsClass = GoogleMapFragment.class;
        }

        return mapsClass;
    }

    public static BaseMapFragment getMapFragment() {
        BaseMapFragment mapFragment;

        // Uses the same test as getMapFragmentClass, so the instance always matches the class
        // returned there.
        if (BuildConfig.MAPS_API.equals("Mapbox")) {
            mapFragment = new MapboxFragment();
        } else {
            mapFragment = new GoogleMapFragment();
        }

        return mapFragment;
    }

    public static WialonApp get(Context context){
        // The cast throws ClassCastException if the application context is not a WialonApp.
        return (WialonApp) context.getApplicationContext();
    }

    public static Analytics getAnalytics(Context context) {
        return WialonApp.get(context).analytics;
    }
}
