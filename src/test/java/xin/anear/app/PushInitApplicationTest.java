/*
 * Checks what the application class named in the manifest sets up at process start: the default
 * notification channel and a push device id kept in its own preferences.
 */
package xin.anear.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: process start, with the application that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class PushInitApplicationTest {

  @Test
  public void startCreatesTheDefaultChannelAndRegistersForPush() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals(PushInitApplication.class, app.getClass());

    NotificationChannel channel =
        app.getSystemService(NotificationManager.class).getNotificationChannel("chat_default");
    assertEquals("新消息", channel.getName());
    assertEquals("新消息", channel.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());

    // A non-empty device_id in anear.push shows that push registration ran during start.
    String deviceId = app.getSharedPreferences("anear.push", Context.MODE_PRIVATE)
        .getString("device_id", "");
    assertFalse(deviceId.isEmpty());
  }
}
