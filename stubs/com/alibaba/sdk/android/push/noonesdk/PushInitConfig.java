// Stand-in for the EMAS push SDK (not served by any registry reachable here): only what
// PushInitApplication calls.
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

/** The application and the EMAS app's key and secret that push is set up with. */
public final class PushInitConfig {
  final Application application;
  final String appKey;
  final String appSecret;

  private PushInitConfig(Builder b) {
    application = b.application;
    appKey = b.appKey;
    appSecret = b.appSecret;
  }

  public static final class Builder {
    private Application application;
    private String appKey;
    private String appSecret;

    public Builder application(Application application) {
      this.application = application;
      return this;
    }

    public Builder appKey(String appKey) {
      this.appKey = appKey;
      return this;
    }

    public Builder appSecret(String appSecret) {
      this.appSecret = appSecret;
      return this;
    }

    public PushInitConfig build() {
      return new PushInitConfig(this);
    }
  }
}
