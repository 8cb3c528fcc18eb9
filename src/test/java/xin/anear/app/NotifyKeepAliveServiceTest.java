/*
 * Checks the keep-alive service that the page drives through anearKeep. Start only records a
 * service intent, which the test hands to a fresh service as the system would; stop records a
 * stop. The service must go to the foreground with one ongoing notification on a low-importance
 * channel, start nothing for a blank channel id, and stop itself on the stop action or on a
 * restart with a null intent.
 */
package xin.anear.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/** J7: the page keeps the app alive through {@code anearKeep}. */
@RunWith(RobolectricTestRunner.class)
public class NotifyKeepAliveServiceTest {
  private Application app;
  private WebView webView;

  @Before
  public void launch() throws Exception {
    webView = ((MainActivity) AppLauncher.launch().get()).getBridge().getWebView();
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void startRunsTheServiceInTheForegroundWithOneOngoingNotification() throws Exception {
    // The channel id is padded with spaces and the name, title and body are empty. The
    // notification shows the trimmed id and non-empty texts, so blank values fall back to the
    // app's own.
    assertEquals("ok", Page.call(webView, "anearKeep", "start", " keep ", "", "", ""));
    // The bridge call only records the start intent; nothing runs until startCommand below.
    Intent started = shadowOf(app).getNextStartedService();
    ShadowService service = shadowOf(startCommand(started));

    assertEquals(19276, service.getLastForegroundNotificationId());
    Notification n = service.getLastForegroundNotification();
    assertEquals("keep", n.getChannelId());
    // The ongoing flag means the user cannot swipe the notification away.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("近心", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("正在看着新消息", n.extras.getString(Notification.EXTRA_TEXT));
    // Tapping the notification opens the main activity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    NotificationChannel channel =
        app.getSystemService(NotificationManager.class).getNotificationChannel("keep");
    assertEquals("新消息", channel.getName());
    // Low importance and no badge keep the ongoing notification quiet.
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    assertFalse(channel.canShowBadge());
  }

  @Test
  public void blankChannelIdStartsNothing() throws Exception {
    // A blank channel id still answers ok but records no start.
    assertEquals("ok", Page.call(webView, "anearKeep", "start", "  ", "name", "title", "body"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void stopActionAndARestartWithNoChannelStopTheService() {
    Intent stop = new Intent(app, NotifyKeepAliveService.class)
        .setAction(NotifyKeepAliveService.ACTION_STOP);
    assertTrue(shadowOf(startCommand(stop)).isStoppedBySelf());

    NotifyKeepAliveService restarted = Robolectric.setupService(NotifyKeepAliveService.class);
    // A null intent, as after the system recreates a killed service, answers not sticky and the
    // service stops itself at once.
    assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(restarted).isStoppedBySelf());
  }

  @Test
  public void stopStopsTheService() throws Exception {
    assertEquals("ok", Page.call(webView, "anearKeep", "stop"));
    assertEquals(NotifyKeepAliveService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /** What the system does with a start intent: creates the service and hands it the intent. */
  private static NotifyKeepAliveService startCommand(Intent intent) {
    // Flags 0 and start id 1, as for a first start.
    return Robolectric.buildService(NotifyKeepAliveService.class, intent).create().startCommand(0, 1).get();
  }
}
