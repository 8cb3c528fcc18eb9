// Stand-in for the EMAS push SDK (not served by any registry reachable here): only what
// PushInitApplication calls.
package com.alibaba.sdk.android.push;

/** Answers a push call. */
public interface CommonCallback {
  void onSuccess(String response);

  void onFailed(String errorCode, String errorMessage);
}
