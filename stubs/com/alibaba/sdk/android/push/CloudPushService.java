// Stand-in for the EMAS push SDK (not served by any registry reachable here): only what
// PushInitApplication calls.
package com.alibaba.sdk.android.push;

import android.content.Context;

/** Registers this device for push. */
public interface CloudPushService {
  void register(Context context, CommonCallback callback);

  /** The id that a successful register gave this install, or null before one. */
  String getDeviceId();
}
