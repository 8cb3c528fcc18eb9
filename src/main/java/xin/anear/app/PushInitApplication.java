/*
 * Runs at process start to prepare push delivery: it creates the default chat notification
 * channel, then reads the push SDK credentials from a bundled asset, initialises the SDK and
 * registers the device. On successful registration the SDK's device id is saved in private shared
 * preferences. Missing credentials or any SDK error only log, and the app starts normally.
 */
package xin.anear.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class PushInitApplication extends Application {

  private static final String TAG = "ANearPush";

  private static final String API_BASE = "https://service.example";
  private static final String REPORT_PATH = "";

  private static final String PREFS = "anear.push";
  private static final String PREF_DEVICE_ID = "device_id";
  private static final String EMAS_JSON_NAME = "aliyun-emas-services.json";

  /**
   * Fixed channel created at startup with default importance, separate from the keep-alive
   * service's channel, whose id comes from the caller.
   */
  private static final String CHANNEL_ID = "chat_default";
  private static final String CHANNEL_NAME = "新消息";
  private static final String CHANNEL_DESC = "新消息";

  @Override
  public void onCreate() {
    super.onCreate();
    ensureNotificationChannel(this);
    initEmasPush(this);
  }

  private void ensureNotificationChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    Object o = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (!(o instanceof NotificationManager)) return;
    NotificationManager nm = (NotificationManager) o;
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
    ch.setDescription(CHANNEL_DESC);
    nm.createNotificationChannel(ch);
  }

  private void initEmasPush(final Application app) {
    String[] keys = readEmasKeys(app);
    // null covers a missing asset, bad JSON and an empty key or secret alike.
    if (keys == null) {
      Log.i(TAG, "EMAS 凭据不可用（那份 json 不在或没有推送项）：跳过初始化，App 照常起"
          + "（接口 " + API_BASE + "，上报 "
          + (REPORT_PATH.isEmpty() ? "关" : "开") + "）");
      return;
    }
    try {
      PushInitConfig cfg = new PushInitConfig.Builder()
          .application(app)
          .appKey(keys[0])
          .appSecret(keys[1])
          .build();
      PushServiceFactory.init(cfg);

      final CloudPushService push = PushServiceFactory.getCloudPushService();
      // Registration completes asynchronously; the device id is read only inside onSuccess.
      push.register(app, new CommonCallback() {
        @Override
        public void onSuccess(String response) {
          storeDeviceId(app, push.getDeviceId());
        }
        @Override
        public void onFailed(String errorCode, String errorMessage) {
          Log.w(TAG, "EMAS 注册失败 code=" + errorCode);
        }
      });
    } catch (Throwable t) {
      Log.w(TAG, "EMAS 初始化异常：" + t.getClass().getSimpleName());
    }
  }

  private String[] readEmasKeys(Context ctx) {
    try {
      InputStream in = ctx.getAssets().open(EMAS_JSON_NAME);
      BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) sb.append(line).append('\n');
      r.close();
      JSONObject root = new JSONObject(sb.toString());
      // Keys are read as flat names containing a dot under config, e.g. a config object with an
      // emas.appKey member, not as nested objects; an absent config object counts as empty.
      JSONObject config = root.optJSONObject("config");
      if (config == null) config = new JSONObject();
      String key = config.optString("emas.appKey", "");
      String sec = config.optString("emas.appSecret", "");
      if (key.isEmpty() || sec.isEmpty()) return null;
      return new String[] { key, sec };
    } catch (Throwable t) {
      return null;
    }
  }

  private void storeDeviceId(Context ctx, String deviceId) {
    // Null or empty ids are not stored, so an earlier saved id stays in place; apply writes in the
    // background.
    if (deviceId == null || deviceId.isEmpty()) return;
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(PREF_DEVICE_ID, deviceId).apply();
  }

}
