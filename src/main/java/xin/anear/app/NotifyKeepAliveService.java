/*
 * Runs a foreground service that holds an ongoing low-priority notification while the app is in
 * the background. Callers use the static start and stop helpers: start packs channel id, channel
 * name, title and body into an intent, and onStartCommand reads them back through str, creates the
 * channel if needed, builds the notification and promotes the service to the foreground. A missing
 * channel id or any failure on that path stops the service instead of leaving it running without a
 * notification.
 */
package xin.anear.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class NotifyKeepAliveService extends Service {

  private static final String TAG = "ANearKeepAlive";

  /**
   * A fixed id, so each start replaces the same notification rather than adding another.
   */
  private static final int NOTIFICATION_ID = 19276;

  public static final String ACTION_START = "xin.anear.app.KEEPALIVE_START";
  public static final String ACTION_STOP = "xin.anear.app.KEEPALIVE_STOP";
  public static final String EXTRA_CHANNEL_ID = "channel_id";
  public static final String EXTRA_CHANNEL_NAME = "channel_name";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_BODY = "body";

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // stop() below uses stopService, so this branch serves only intents that carry ACTION_STOP
    // explicitly.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String channelId = str(intent, EXTRA_CHANNEL_ID);
    String channelName = str(intent, EXTRA_CHANNEL_NAME);
    String title = str(intent, EXTRA_TITLE);
    String body = str(intent, EXTRA_BODY);

    // A restart after START_STICKY delivers a null intent, so str yields empty strings and the
    // service stops here.
    if (channelId.isEmpty()) {
      Log.w(TAG, "没拿到渠道 id（应由调用方从 app.config.json 传进来）⇒ 不起常驻通知");
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      ensureChannel(channelId, channelName);
      Notification n = buildNotification(channelId, title, body);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From API 34 a foreground service must declare a type, here data sync; on API 29 to 33, 0
        // declares no specific type.
        int fgsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            : 0;
        startForeground(NOTIFICATION_ID, n, fgsType);
      } else {
        startForeground(NOTIFICATION_ID, n);
      }
      // START_STICKY asks the system to recreate the service if it is killed.
      return START_STICKY;
    } catch (Throwable t) {
      Log.w(TAG, "常驻通知没起来（App 照常跑，只是后台可能收不到）："
          + t.getClass().getSimpleName());
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  /**
   * Null intents and missing extras both become empty strings, and values are trimmed, so later
   * checks only test isEmpty.
   */
  private static String str(Intent intent, String key) {
    if (intent == null) return "";
    String v = intent.getStringExtra(key);
    return v == null ? "" : v.trim();
  }

  private void ensureChannel(String channelId, String channelName) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // An existing channel is left untouched, so a changed name takes no effect after the first
    // creation.
    if (nm.getNotificationChannel(channelId) != null) return;
    NotificationChannel ch = new NotificationChannel(channelId,
        channelName.isEmpty() ? "新消息" : channelName,
        NotificationManager.IMPORTANCE_LOW);
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }

  private Notification buildNotification(String channelId, String title, String body) {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      b = new Notification.Builder(this, channelId);
    } else {
      b = new Notification.Builder(this);
    }
    Intent open = new Intent(this, MainActivity.class);
    // Tapping the notification brings the existing MainActivity back to the front; FLAG_IMMUTABLE
    // is required for PendingIntents from API 31.
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    b.setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(title.isEmpty() ? "近心" : title)
        .setContentText(body.isEmpty() ? "正在看着新消息" : body)
        .setOngoing(true)
        .setShowWhen(false)
        .setContentIntent(pi);
    // Priority matters only below API 26; newer versions use the channel importance.
    b.setPriority(Notification.PRIORITY_LOW);
    return b.build();
  }

  public static void start(Context ctx, String channelId, String channelName,
                           String title, String body) {
    // A null or blank channel id is dropped here, so onStartCommand's empty-id branch is reached
    // by other starters or sticky restarts.
    if (ctx == null || channelId == null || channelId.trim().isEmpty()) return;
    try {
      Intent i = new Intent(ctx, NotifyKeepAliveService.class);
      i.setAction(ACTION_START);
      i.putExtra(EXTRA_CHANNEL_ID, channelId.trim());
      i.putExtra(EXTRA_CHANNEL_NAME, channelName == null ? "" : channelName);
      i.putExtra(EXTRA_TITLE, title == null ? "" : title);
      i.putExtra(EXTRA_BODY, body == null ? "" : body);
      // From API 26 this goes through startForegroundService, which obliges onStartCommand to call
      // startForeground promptly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ctx.startForegroundService(i);
      } else {
        ctx.startService(i);
      }
    } catch (Throwable t) {
      Log.w(TAG, "起常驻通知失败：" + t.getClass().getSimpleName());
    }
  }

  public static void stop(Context ctx) {
    if (ctx == null) return;
    try {
      ctx.stopService(new Intent(ctx, NotifyKeepAliveService.class));
    } catch (Throwable t) {
      Log.w(TAG, "收常驻通知失败：" + t.getClass().getSimpleName());
    }
  }
}
