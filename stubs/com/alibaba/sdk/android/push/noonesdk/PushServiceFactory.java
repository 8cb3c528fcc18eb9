// Stand-in for the EMAS push SDK (not served by any registry reachable here): only what
// PushInitApplication calls. It reaches no server: a register with a config that has a key and a
// secret gives this install a random device id, kept in its own preferences.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public final class PushServiceFactory {
  private static final String PREFS = "emas.push.stub";
  private static final String KEY_DEVICE_ID = "device_id";

  private static PushInitConfig config;
  private static String deviceId;

  private static final CloudPushService SERVICE = new CloudPushService() {
    @Override
    public void register(Context context, CommonCallback callback) {
      if (config == null) {
        callback.onFailed("not_initialized", "PushServiceFactory.init was not called");
        return;
      }
      if (isBlank(config.appKey) || isBlank(config.appSecret)) {
        callback.onFailed("no_app_key", "appKey or appSecret is blank");
        return;
      }
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String id = prefs.getString(KEY_DEVICE_ID, null);
      if (id == null) {
        id = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString(KEY_DEVICE_ID, id).apply();
      }
      deviceId = id;
      callback.onSuccess(id);
    }

    @Override
    public String getDeviceId() {
      return deviceId;
    }
  };

  private PushServiceFactory() {}

  public static void init(PushInitConfig cfg) {
    config = cfg;
  }

  public static CloudPushService getCloudPushService() {
    return SERVICE;
  }

  private static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }
}
