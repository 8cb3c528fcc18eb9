package xin.anear.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its host here, and prints what came up. Run it with
 * {@code mvn -q test -Dtest=AppLauncher}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  /** The device's part: an installed WebView, new enough for Capacitor's version check. */
  static void markWebViewInstalled() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** Launches the activity that the manifest names for the launcher, as the home screen does. */
  @SuppressWarnings("unchecked")
  static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    // Comes first, so the WebView is in place before the activity's setup runs.
    markWebViewInstalled();
    Context app = RuntimeEnvironment.getApplication();
    // Null if the manifest names no launcher activity, and the next line then throws
    // NullPointerException.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The cast is unchecked: a class that is not an Activity gets past it and fails only when it
    // is used.
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup() runs create, start, postCreate, resume and visible, as a real launch would.
    return Robolectric.buildActivity(launcher, intent).setup();
  }

  @Test
  public void start() throws Exception {
    Activity activity = launch().get();
    // Assumes the launcher is MainActivity; any other class throws ClassCastException here.
    WebView webView = ((MainActivity) activity).getBridge().getWebView();
    System.out.println("application: " + activity.getApplication().getClass().getName());
    System.out.println("activity: " + activity.getClass().getName());
    System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    for (String bridge : new String[] {"anearSave", "anearUpdate", "anearKeep"}) {
      boolean on = shadowOf(webView).getJavascriptInterface(bridge) != null;
      System.out.println("bridge " + bridge + ": " + (on ? "on the WebView" : "missing"));
    }
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    for (NotificationChannel ch : nm.getNotificationChannels()) {
      System.out.println("notification channel: " + ch.getId() + " (" + ch.getName() + ")");
    }
  }
}
