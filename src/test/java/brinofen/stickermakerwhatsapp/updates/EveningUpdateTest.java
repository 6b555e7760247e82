/*
 * Follows the daily evening alarm through the app. Starting the main screen schedules a repeating
 * alarm aimed at EveningAlarmReceiver, and firing it posts the day's update as a notification.
 * Opening the main screen with that notification's intent shows the update dialog, whose primary
 * button opens a web page. Each stage waits with waitFor for the previous stage's background work.
 */
package brinofen.stickermakerwhatsapp.updates;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import brinofen.stickermakerwhatsapp.R;
import brinofen.stickermakerwhatsapp.image_editor.receivers.EveningAlarmReceiver;

import static brinofen.stickermakerwhatsapp.TestFbbApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EveningUpdateTest {

    @Test
    public void theDailyEveningAlarmNotifiesTheDaysUpdateWhoseActionRunsFromTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Updates.grantStorage();
        Updates.startMain(null);
        // The first notification is the cue that start-up work has run, including the scheduling
        // of the alarm read below.
        waitFor(() -> !Updates.notifications().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar firstAlarm = Calendar.getInstance();
        firstAlarm.setTimeInMillis(alarm.getTriggerAtMs());
        // The first trigger is at 19:00 local time and still ahead of now, so it is the coming
        // evening, not one already past.
        assertEquals(19, firstAlarm.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(EveningAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sending the alarm's saved PendingIntent delivers it as if the alarm had gone off.
        alarm.operation.send();
        // The wait ends once the first listed notification carries the tips title.
        waitFor(() -> "Sticker tips".equals(Updates.notifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        Notification notification = Updates.notifications().get(0);

        // Restarting the main screen with the notification's saved content intent acts as a tap on
        // the notification.
        Updates.startMain(shadowOf(notification.contentIntent).getSavedIntent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sticker tips", ((TextView) dialog.findViewById(R.id.tvErpUpdateTitle)).getText().toString());
        // This update's primary action opens its link with ACTION_VIEW, which is read back as the
        // next started activity.
        dialog.findViewById(R.id.btnErpUpdatePrimaryAction).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://stickers.example.com/tips"), browser.getData());
    }
}
