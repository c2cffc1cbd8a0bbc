/*
 * Runs as a short-lived hop for a notification tap. onCreate hands the payload to
 * DeeplinkNavigatorPlugin's static sendPushPayload and, unless the plugin reports the foreground
 * state, starts the app's launch activity. onResume then clears notifications and finishes. App
 * state comes from the plugin's static field, which the plugin's own lifecycle callbacks keep
 * current.
 */
package jp.co.fenrovex.plugin.deeplink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards this activity's launch-intent extras to the plugin as a push payload, with the current
 * app state, then dismisses the app's notifications and closes itself.
 */
public class DeeplinkNavigatorActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Map<String, Object> params = new HashMap<String, Object>();

    Bundle extras = getIntent().getExtras();
    // Without extras the map stays empty, so the payload sent below carries only the plugin's type
    // key and no appState.
    if(extras != null) {
      if(DeeplinkNavigatorPlugin.getAppState() == null) {
        params.put("appState", DeeplinkNavigatorPlugin.APP_STATE_BACKGROUND);
      } else {
        // 0 = background, 1 = foreground, 2 = not foreground
        switch (DeeplinkNavigatorPlugin.getAppState()) {
          case 0:
            params.put("appState", DeeplinkNavigatorPlugin.APP_STATE_BACKGROUND);
            break;
          case 1:
            params.put("appState", DeeplinkNavigatorPlugin.APP_STATE_FOREGROUND);
            break;
          case 2:
            params.put("appState", DeeplinkNavigatorPlugin.APP_STATE_NOT_FOREGROUND);
            break;
        }
      }

      for (String key : extras.keySet()) {
        // Each extra is read as a string; Bundle.getString yields null for extras of any other
        // type.
        params.put(key, extras.getString(key));
      }
    }

    DeeplinkNavigatorPlugin.sendPushPayload(params);

    // The relaunch is skipped only when the state equals foreground (1); background (0) or not
    // foreground (2) both bring the app's launch activity up.
    if(!DeeplinkNavigatorPlugin.getAppState().equals(DeeplinkNavigatorPlugin.APP_STATE_FOREGROUND)) {
      forceMainActivityReload();
    }
  }

  private void forceMainActivityReload() {
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
    if(launchIntent!=null) {
      // SINGLE_TOP reuses the launch activity when it already sits on top instead of stacking a
      // new copy.
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    startActivity(launchIntent);
  }

  @Override
  protected void onResume() {
    super.onResume();

    NotificationManager notificationManager = (NotificationManager) getSystemService(
      Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
    finish();
  }
}
