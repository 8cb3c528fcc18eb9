/*
 * Hosts the Capacitor web view and adds native glue around it: it reads system-bar, cutout,
 * gesture and keyboard insets and writes them into the page as CSS variables and window globals.
 * It asks the page whether it wants to handle Back before falling back to the system. It also
 * exposes three JavaScript interfaces, for image saving, the installed version and keep-alive
 * notification control. Insets flow from the decor-view listener into the last* fields, and
 * pushInsets turns those fields into a script; it sends nothing until the listener has run once.
 * Each interface is attached once, guarded by a ready flag, and retried from onResume and
 * pushInsets until the bridge's web view exists.
 */
package xin.anear.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

  private static final String TAG = "ANearInsets";

  /**
   * Delays in milliseconds after onCreate at which the insets script is sent again; each repush
   * does nothing until insets are known.
   */
  private static final int[] REPUSH_DELAYS_MS = new int[] { 400, 1200, 2500, 5000 };

  /**
   * How long Back waits for the page's answer before taking the system action anyway.
   */
  private static final long BACK_ANSWER_TIMEOUT_MS = 800;

  /**
   * Yields true only when the page defines __anearBack and it returns exactly true; a missing hook
   * or a thrown error yields false, which means the system handles Back.
   */
  private static final String BACK_JS =
      "(function(){try{return (window.__anearBack&&window.__anearBack())===true}catch(e){return false}})()";

  /**
   * Last insets in raw pixels; -1 means no inset pass has run yet, which pushInsets checks through
   * lastTop.
   */
  private int lastTop = -1, lastBottom = -1, lastLeft = -1, lastRight = -1;
  private int lastIme = -1;

  /**
   * True while a page answer to Back is pending; a second Back in that window goes straight to the
   * system, and the pending answer is then ignored.
   */
  private boolean backAsking = false;

  /**
   * Set on the UI thread once the anearSave interface is attached, so later install calls return
   * early.
   */
  private boolean saverReady = false;

  private boolean updateReady = false;

  private boolean keepAliveReady = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A failure in any step is logged and the activity still starts, but the steps after the
    // failing one are skipped until onResume retries the bridges.
    try {
      installEdgeToEdge();
      scheduleRepush();
      installImageSaver();
      installUpdateBridge();
      installNotifyKeepAlive();
    } catch (Throwable t) {
      Log.w(TAG, "全面屏装配失败（App 照常起）：" + t.getClass().getSimpleName());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each step is wrapped separately so one failure does not stop the others; the install calls
    // attach any interface that could not be attached earlier because the web view did not exist
    // yet.
    try { pushInsets(true); } catch (Throwable t) {
      Log.w(TAG, "补发 insets 失败：" + t.getClass().getSimpleName());
    }
    try { installImageSaver(); } catch (Throwable t) {
      Log.w(TAG, "挂保存桥失败：" + t.getClass().getSimpleName());
    }
    try { installUpdateBridge(); } catch (Throwable t) {
      Log.w(TAG, "挂版本桥失败：" + t.getClass().getSimpleName());
    }
    try { installNotifyKeepAlive(); } catch (Throwable t) {
      Log.w(TAG, "挂常驻通知桥失败：" + t.getClass().getSimpleName());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only regaining focus triggers a resend.
    if (!hasFocus) return;
    try { pushInsets(true); } catch (Throwable t) {
      Log.w(TAG, "补发 insets 失败：" + t.getClass().getSimpleName());
    }
  }

  @Override
  public void onBackPressed() {
    final WebView wv = (getBridge() == null) ? null : getBridge().getWebView();
    // With no web view, or on a second Back while the first is still waiting, the system handles
    // it at once; clearing backAsking makes the pending answer and timeout do nothing.
    if (wv == null || backAsking) {
      backAsking = false;
      systemBack();
      return;
    }
    backAsking = true;
    // Fires after 800 ms if the page has not answered, so a page that never replies cannot swallow
    // Back.
    final Runnable timeout = () -> {
      if (backAsking) {
        backAsking = false;
        systemBack();
      }
    };
    wv.postDelayed(timeout, BACK_ANSWER_TIMEOUT_MS);
    try {
      // evaluateJavascript hands back the JSON form of the result, so a page that handled Back
      // yields the string true; anything else, including null, leads to the system action. The
      // callback and the timeout both check and clear backAsking, so whichever runs first wins.
      wv.evaluateJavascript(BACK_JS, value -> {
        if (!backAsking) return;
        backAsking = false;
        wv.removeCallbacks(timeout);
        if ("true".equals(value)) return;
        systemBack();
      });
    } catch (Throwable t) {
      backAsking = false;
      wv.removeCallbacks(timeout);
      Log.w(TAG, "问页面能不能回退失败（按系统默认返回）：" + t.getClass().getSimpleName());
      systemBack();
    }
  }

  /**
   * Calls the inherited handler directly, bypassing the page query in this class's override.
   */
  private void systemBack() {
    super.onBackPressed();
  }

  private void installEdgeToEdge() {
    // The WindowInsets.Type API used below needs API 30; older versions keep the default fitted
    // layout and never set lastTop, so pushInsets stays silent there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

    getWindow().setDecorFitsSystemWindows(false);

    View decor = getWindow().getDecorView();
    decor.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets gest = insets.getInsets(WindowInsets.Type.systemGestures());

      // Takes the larger of the bar and gesture insets, e.g. a 0 px navigation bar with a 48 px
      // gesture area gives bottom 48.
      int bottom = Math.max(bars.bottom, gest.bottom);
      // The status-bar dimen acts as a floor for top when the bar inset reports less.
      int top = Math.max(bars.top, statusBarHeightPx());
      Insets imeIns = insets.getInsets(WindowInsets.Type.ime());

      // Skips the push when nothing changed; the insets are returned unconsumed so child views
      // still receive them.
      if (top == lastTop && bottom == lastBottom && bars.left == lastLeft && bars.right == lastRight
          && imeIns.bottom == lastIme) return insets;
      lastTop = top;
      lastBottom = bottom;
      lastLeft = bars.left;
      lastRight = bars.right;
      lastIme = imeIns.bottom;

      pushInsets(false);
      return insets;
    });
    decor.requestApplyInsets();
  }

  /**
   * Looks up the platform status_bar_height dimen by name; a missing resource or any error yields
   * 0, which leaves top at the bar inset.
   */
  private int statusBarHeightPx() {
    try {
      int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
      return (id > 0) ? getResources().getDimensionPixelSize(id) : 0;
    } catch (Throwable ignored) { return 0; }
  }

  private void scheduleRepush() {
    if (getWindow() == null) return;
    View decor = getWindow().getDecorView();
    for (int delay : REPUSH_DELAYS_MS) {
      decor.postDelayed(() -> { try { pushInsets(true); } catch (Throwable ignored) {} }, delay);
    }
  }

  private void pushInsets(boolean isRepush) {
    // Nothing to send until the insets listener has stored values; lastTop stays -1 before then
    // and on devices below API 30.
    if (lastTop < 0) return;
    // Each push also retries attaching the save interface.
    try { installImageSaver(); } catch (Throwable ignored) {}
    // Pixels are divided by density to get CSS pixels, e.g. 96 px at density 3.0 becomes 32.00px.
    // Locale.US keeps a dot as decimal separator so the generated script parses under any device
    // locale.
    float d = getResources().getDisplayMetrics().density;
    String imeJs = "";
    if (lastIme >= 0) {
      float imeDp = lastIme / d;
      // The keyboard height goes into a window global and to __anearIme when the page defines it;
      // otherwise it is written to the --kb CSS variable.
      imeJs = String.format(Locale.US,
          "(function(){"
            + "var px=%.2f;"
            + "window.__ANEAR_IME__=px;"
            + "if(typeof window.__anearIme==='function'){window.__anearIme(px);return;}"
            + "var r=document.documentElement;if(r){r.style.setProperty('--kb',px+'px');}"
          + "})();", imeDp);
    }
    // Sets four --safe-* CSS variables and mirrors the same values in window.__ANEAR_INSETS__; the
    // keyboard script is appended so both run in one evaluation.
    String js = String.format(Locale.US,
        "(function(){var r=document.documentElement;if(!r)return;"
      + "r.style.setProperty('--safe-top','%.2fpx');"
      + "r.style.setProperty('--safe-bottom','%.2fpx');"
      + "r.style.setProperty('--safe-left','%.2fpx');"
      + "r.style.setProperty('--safe-right','%.2fpx');"
      + "window.__ANEAR_INSETS__={top:%.2f,bottom:%.2f,left:%.2f,right:%.2f};"
      + "})();",
      lastTop / d, lastBottom / d, lastLeft / d, lastRight / d,
      lastTop / d, lastBottom / d, lastLeft / d, lastRight / d) + imeJs;

    // WebView calls must run on the UI thread, so posting there lets any caller use this method;
    // errors are dropped because later triggers send the same values again.
    runOnUiThread(() -> {
      try {
        if (getBridge() != null && getBridge().getWebView() != null) {
          getBridge().getWebView().evaluateJavascript(js, null);
        }
      } catch (Exception ignored) {}
    });
  }

  /**
   * Exposes the installed package version to the page as anearUpdate; returns early when already
   * attached or when the bridge has no web view yet, in which case a later onResume retries.
   */
  private void installUpdateBridge() {
    if (updateReady) return;
    if (getBridge() == null || getBridge().getWebView() == null) return;
    final WebView wv = getBridge().getWebView();
    runOnUiThread(() -> {
      try {
        wv.addJavascriptInterface(new Object() {
          @JavascriptInterface
          public int appVersionCode() {
            try {
              PackageInfo pi = getPackageManager()
                  .getPackageInfo(getPackageName(), 0);
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode exists from API 28 and the cast keeps its low 32 bits; any
                // lookup failure reaches the page as -1.
                return (int) pi.getLongVersionCode();
              }
              return pi.versionCode;
            } catch (Throwable t) {
              Log.w(TAG, "读不到已安装的 versionCode：" + t.getClass().getSimpleName());
              return -1;
            }
          }

          @JavascriptInterface
          public String appVersionName() {
            try {
              PackageInfo pi = getPackageManager()
                  .getPackageInfo(getPackageName(), 0);
              // String.valueOf turns a null versionName into the text null; a failed lookup
              // returns an empty string.
              return String.valueOf(pi.versionName);
            } catch (Throwable t) { return ""; }
          }
        }, "anearUpdate");
        updateReady = true;
      } catch (Throwable t) {
        Log.w(TAG, "版本桥没挂上（页面会走网页版那一支）："
            + t.getClass().getSimpleName());
      }
    });
  }

  /**
   * Exposes start and stop of the keep-alive service to the page as anearKeep, with the same
   * attach-once flag pattern as the other bridges.
   */
  private void installNotifyKeepAlive() {
    if (keepAliveReady) return;
    if (getBridge() == null || getBridge().getWebView() == null) return;
    final WebView wv = getBridge().getWebView();
    runOnUiThread(() -> {
      try {
        wv.addJavascriptInterface(new Object() {
          @JavascriptInterface
          public String start(String channelId, String channelName,
                              String title, String body) {
            // Returns ok even when start drops a blank channel id or fails, since
            // NotifyKeepAliveService.start reports nothing back.
            NotifyKeepAliveService.start(MainActivity.this,
                channelId, channelName, title, body);
            return "ok";
          }

          @JavascriptInterface
          public String stop() {
            NotifyKeepAliveService.stop(MainActivity.this);
            return "ok";
          }
        }, "anearKeep");
        keepAliveReady = true;
      } catch (Throwable t) {
        Log.w(TAG, "常驻通知桥没挂上（后台可能收不到通知）："
            + t.getClass().getSimpleName());
      }
    });
  }

  /**
   * Exposes saveImage to the page as anearSave; the returned string tells the page which copies
   * were written.
   */
  private void installImageSaver() {
    if (saverReady) return;
    if (getBridge() == null || getBridge().getWebView() == null) return;
    final WebView wv = getBridge().getWebView();
    runOnUiThread(() -> {
      try {
        wv.addJavascriptInterface(new Object() {
          @JavascriptInterface
          public String saveImage(String dataUrl, String fileName) {
            return saveImageEverywhere(MainActivity.this, dataUrl, fileName);
          }
        }, "anearSave");
        saverReady = true;
      } catch (Throwable t) {
        Log.w(TAG, "保存桥没挂上（页面会走兜底文案）：" + t.getClass().getSimpleName());
      }
    });
  }

  /**
   * Writes the image to an app-private Pictures folder and to the shared gallery, then reports the
   * best outcome: ok when the gallery copy succeeded, ok:app when only the private copy exists,
   * otherwise the gallery's own code. Bad input returns unsupported or error:<type> before
   * anything is written.
   */
  private static String saveImageEverywhere(Context ctx, String dataUrl, String fileName) {
    if (ctx == null || dataUrl == null) return "unsupported";
    byte[] bytes;
    String mime;
    String name;
    try {
      if (!dataUrl.startsWith("data:image/")) return "unsupported";
      int comma = dataUrl.indexOf(',');
      if (comma < 0) return "unsupported";
      // For data:image/png;base64,<payload> the meta part is image/png;base64 and mime becomes
      // image/png; data URLs without base64 in the meta are rejected.
      String meta = dataUrl.substring("data:".length(), comma);
      if (!meta.contains("base64")) return "unsupported";
      mime = meta.split(";")[0];
      bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
      if (bytes == null || bytes.length == 0) return "error:empty";
      // A blank or missing name falls back to anear.png; a repeated name overwrites the earlier
      // private copy.
      name = (fileName == null || fileName.trim().isEmpty()) ? "anear.png" : fileName.trim();
    } catch (Throwable t) {
      return "error:" + t.getClass().getSimpleName();
    }

    boolean inApp = false;
    try {
      File dir = new File(ctx.getExternalFilesDir(null), "Pictures");
      if (!dir.exists()) dir.mkdirs();
      File target = new File(dir, name);
      // Canonical paths resolve .. segments, so a name such as ../x.png lands outside the folder
      // and is rejected here; the gallery copy is still attempted.
      String base = dir.getCanonicalPath() + File.separator;
      if (!target.getCanonicalPath().startsWith(base)) {
        throw new IOException("file name outside Pictures");
      }
      FileOutputStream fos = new FileOutputStream(target);
      try {
        fos.write(bytes);
        fos.flush();
      } finally {
        try { fos.close(); } catch (Throwable ignored) {}
      }
      // The private copy counts only when the written file is non-empty.
      inApp = target.length() > 0;
    } catch (Throwable t) {
      Log.w(TAG, "应用内那份没写成：" + t.getClass().getSimpleName());
    }

    // The gallery attempt runs whatever happened to the private copy.
    String gallery = saveImageToGallery(ctx, bytes, mime, name);
    if ("ok".equals(gallery)) return "ok";

    if (inApp) return "ok:app";
    return gallery;
  }

  /**
   * Inserts a pending MediaStore entry under Pictures/近心, writes the bytes, then clears IS_PENDING
   * so the image becomes visible. Below API 29 it returns unsupported, leaving only the private
   * copy; a SecurityException maps to denied.
   */
  private static String saveImageToGallery(Context ctx, byte[] bytes, String mime, String name) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return "unsupported";
      }
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      values.put(MediaStore.Images.Media.MIME_TYPE, mime);
      values.put(MediaStore.Images.Media.RELATIVE_PATH,
          Environment.DIRECTORY_PICTURES + "/近心");
      values.put(MediaStore.Images.Media.IS_PENDING, 1);
      Uri uri = ctx.getContentResolver().insert(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) return "error:insert";
      OutputStream os = null;
      boolean written = false;
      try {
        os = ctx.getContentResolver().openOutputStream(uri);
        if (os == null) return "error:stream";
        os.write(bytes);
        os.flush();
        written = true;
      } finally {
        if (os != null) { try { os.close(); } catch (Throwable ignored) {} }
        // A failed write drops the pending entry, so no hidden empty item is left in the gallery.
        if (!written) {
          try { ctx.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
        }
      }
      ContentValues done = new ContentValues();
      done.put(MediaStore.Images.Media.IS_PENDING, 0);
      ctx.getContentResolver().update(uri, done, null, null);
      return "ok";
    } catch (SecurityException se) {
      return "denied";
    } catch (Throwable t) {
      return "error:" + t.getClass().getSimpleName();
    }
  }
}
