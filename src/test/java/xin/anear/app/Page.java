package xin.anear.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The web page's side in tests: it calls the objects that the app put on the WebView, and runs
 * the scripts that the app sends in Rhino, against a document that records its CSS variables.
 */
final class Page {
  private final Scriptable scope;

  /** A page that runs {@code pageScript} first, to define its hooks. */
  Page(String pageScript) {
    // Rhino binds a context to the current thread; each enter needs its exit, hence the finally.
    Context cx = Context.enter();
    try {
      scope = cx.initStandardObjects();
      // window is the global scope itself, so window.x and a plain x are one variable; setProperty
      // stores every value as text.
      cx.evaluateString(scope, "var window = this; var css = {};"
          + "var document = {documentElement: {style: {setProperty: function(k, v) {"
          + " css[k] = String(v); }}}};" + pageScript, "page", 1, null);
    } finally {
      Context.exit();
    }
  }

  /** Runs the script and answers its value as text, as the WebView hands it back. */
  String run(String script) {
    Context cx = Context.enter();
    try {
      // Context.toString gives undefined as "undefined" and the number 100 as "100".
      return Context.toString(cx.evaluateString(scope, script, "app", 1, null));
    } finally {
      Context.exit();
    }
  }

  /** Calls a method of an object that the app put on the WebView under {@code bridge}. */
  static Object call(WebView webView, String bridge, String method, Object... args)
      throws Exception {
    Object target = shadowOf(webView).getJavascriptInterface(bridge);
    // The first public method with that name wins, inherited ones included; overloads are not told
    // apart, and the arguments must fit its parameters.
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(bridge + "." + method);
  }
}
