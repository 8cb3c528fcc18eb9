/*
 * Drives the launched main activity under Robolectric and checks what it hands the page: the
 * loaded URL and bridges, window insets and keyboard height sent as scripts, Back sent to the page
 * as a question, and the app version. Each test starts from launch(), which keeps the controller,
 * activity and WebView, and adds a Back callback that counts what the activity passes on. The
 * scripts the activity evaluates are read back from the shadow WebView and run in a Page, whose
 * css map shows the variables they set.
 */
package xin.anear.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * At xxhdpi the density is 3, so each expected dp value is the pixel inset divided by 3: 96 px on
 * top gives 32 dp and 30 px on the left gives 10 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {
  /** Status bar 96 px, navigation bar 48 px, gesture area 60 px and a 30 px cutout on the left. */
  private static final WindowInsets INSETS = new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 96, 0, 0))
      .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
      .setInsets(WindowInsets.Type.systemGestures(), Insets.of(0, 0, 0, 60))
      .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
      .build();

  private ActivityController<? extends Activity> controller;
  private MainActivity activity;
  private WebView webView;
  private int systemBacks;

  @Before
  public void launch() throws Exception {
    // Uses the launcher path, which goes through setup(), so the activity is visible and its
    // window can receive insets.
    controller = AppLauncher.launch();
    activity = (MainActivity) controller.get();
    webView = activity.getBridge().getWebView();
    // What reaches the system's Back, once the activity passes it on.
    activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        systemBacks++;
      }
    });
  }

  // J2: the main screen.

  @Test
  public void mainScreenLoadsThePageFromAssetsWithTheBridgesOnIt() throws Exception {
    // The app loads its own origin, and the WebView client serves what is behind it, so the page
    // never needs a network.
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    WebResourceResponse page =
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get("https://localhost/"));
    // The served body is read as UTF-8 text and must contain the page's heading.
    assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<h1>近心</h1>"));
    for (String bridge : new String[] {"anearSave", "anearUpdate", "anearKeep"}) {
      assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
    }
  }

  // J3: insets to the page.

  @Test
  public void insetsReachThePageInDp() {
    // The window draws edge to edge, which leaves the insets to the app to pass on.
    assertFalse(activity.getWindow().decorFitsSystemWindows());
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(INSETS);
    // An empty page: running the pushed script fills its css map.
    Page page = new Page("");
    page.run(lastScript());
    assertEquals("32.00px", page.run("css['--safe-top']"));
    // The larger of the navigation bar and the gesture area.
    assertEquals("20.00px", page.run("css['--safe-bottom']"));
    assertEquals("10.00px", page.run("css['--safe-left']"));
    assertEquals("0.00px", page.run("css['--safe-right']"));
    // The same value also lands on a window object as a plain number, which Rhino prints without
    // decimals.
    assertEquals("32", page.run("window.__ANEAR_INSETS__.top"));

    // With no status bar inset, the top is the status bar's height: 24 dp.
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(WindowInsets.CONSUMED);
    // Running the newest script on the same page overwrites the earlier variables.
    page.run(lastScript());
    assertEquals("24.00px", page.run("css['--safe-top']"));
  }

  @Test
  public void keyboardHeightGoesToKbOrToThePageHook() {
    // An IME inset of 300 px is 100 dp at density 3; it is sent together with the other insets.
    activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder(INSETS)
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    Page plain = new Page("");
    plain.run(lastScript());
    // With no hook defined, the keyboard height becomes the --kb variable and a number on window.
    assertEquals("100px", plain.run("css['--kb']"));
    assertEquals("100", plain.run("window.__ANEAR_IME__"));

    Page hooked = new Page("var got; window.__anearIme = function(px) { got = px; };");
    hooked.run(lastScript());
    assertEquals("100", hooked.run("got"));
    // When the page defines the hook, the height goes only to the hook and --kb is never set, so
    // the css lookup yields undefined.
    assertEquals("undefined", hooked.run("css['--kb']"));
  }

  @Test
  public void sameInsetsPushNothingWhileResumeFocusAndTimersResendTheLast() {
    View decor = activity.getWindow().getDecorView();
    decor.dispatchApplyWindowInsets(INSETS);
    String pushed = lastScript();
    decor.dispatchApplyWindowInsets(INSETS);
    // Each push formats a new script, so a push shows as another object.
    assertSame(pushed, lastScript());

    // Within 400 ms a timer pushes the last insets again, and so do a focus gain and a pause
    // followed by a resume.
    idle(400);
    pushed = assertResent(pushed);
    activity.onWindowFocusChanged(true);
    pushed = assertResent(pushed);
    controller.pause().resume();
    assertResent(pushed);
  }

  @Test
  public void nothingIsPushedBeforeTheFirstInsets() {
    // This activity is built by hand instead of through launch(), so the WebView package has to be
    // set first.
    AppLauncher.markWebViewInstalled();
    // The chain stops before visible(), so the window never gets insets.
    MainActivity hidden = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    hidden.onWindowFocusChanged(true);
    // Neither focus nor six seconds of timers may send a script while no insets have arrived.
    idle(6000);
    assertNull(shadowOf(hidden.getBridge().getWebView()).getLastEvaluatedJavascript());
  }

  // J4: Back.

  @Test
  public void backThatThePageKeepsStaysInTheActivity() {
    // A hook that answers the boolean true keeps the Back, and the 800 ms wait running out
    // afterwards must not pass it on either.
    pressBack().accept(new Page("window.__anearBack = function() { return true; };"));
    assertEquals(0, systemBacks);
    idle(800);
    assertEquals(0, systemBacks);
  }

  @Test
  public void anyOtherAnswerGoesToSystemBack() {
    // The string 'true' is not the boolean true, so this Back goes on to the system.
    pressBack().accept(new Page("window.__anearBack = function() { return 'true'; };"));
    assertEquals(1, systemBacks);
  }

  @Test
  public void noAnswerWithin800msGoesToSystemBackOnce() {
    // The page's answer is held back so that it can run after the timeout.
    Consumer<Page> lateAnswer = pressBack();
    idle(799);
    assertEquals(0, systemBacks);
    // At exactly 800 ms the fallback sends Back once.
    idle(1);
    assertEquals(1, systemBacks);
    // An answer that arrives after the timeout, from a page with no hook, adds no second Back.
    lateAnswer.accept(new Page(""));
    assertEquals(1, systemBacks);
  }

  @Test
  public void secondBackWhileAskingGoesToSystemBackAtOnce() {
    // The first press asks the page and waits; the second press, before any answer, goes to the
    // system at once.
    activity.onBackPressed();
    activity.onBackPressed();
    assertEquals(1, systemBacks);
  }

  // J6: the version to the page.

  @Test
  public void versionReachesThePage() throws Exception {
    // Called by reflection on the anearUpdate object, as the page would call it.
    assertEquals(1, Page.call(webView, "anearUpdate", "appVersionCode"));
    assertEquals("1.0", Page.call(webView, "anearUpdate", "appVersionName"));
  }

  private String lastScript() {
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /**
   * A resend is a new object with the same text. It returns that object so the next check compares
   * against the newest push.
   */
  private String assertResent(String before) {
    assertNotSame(before, lastScript());
    assertEquals(before, lastScript());
    return lastScript();
  }

  /**
   * Presses Back. The page given later runs the script that Back sent, and the WebView hands its
   * answer back.
   */
  private Consumer<Page> pressBack() {
    // Back evaluates a script with a callback, and both are captured right away, before any later
    // script replaces them.
    activity.onBackPressed();
    String script = lastScript();
    ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
    // Running the script in the given page and feeding its text to the callback plays the
    // WebView's part.
    return page -> callback.onReceiveValue(page.run(script));
  }

  private static void idle(long millis) {
    // Advances the main looper's clock and runs every posted task that falls due within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static WebResourceRequest get(String url) {
    // A main-frame GET with no headers is enough for the client to look up the URL.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }
}
