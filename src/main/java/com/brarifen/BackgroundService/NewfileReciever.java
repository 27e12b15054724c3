/*
 * Runs a foreground service that keeps four RecursiveFileObserver watchers on the WhatsApp and
 * WhatsApp Business voice-note and status folders under external storage. When a file is moved
 * into a watched tree, the observer copies it to a backup folder, subject to saved preferences;
 * the listeners passed in here do nothing. onCreate posts the ongoing notification. Each
 * onStartCommand builds only the watchers whose field is still null, each on its own thread. If a
 * watcher fails to start, it clears its field and calls onStartCommand again. onTaskRemoved sets
 * an alarm that starts the service again.
 */
package com.brarifen.BackgroundService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.R;

import java.io.File;

import storage.StoragePaths;

import compat.NotificationChannelFactory;

public class NewfileReciever extends Service {

    /**
     * Each field stays null until its start method runs, and is reset to null when its
     * startWatching throws. onStartCommand keys off null, so these fields are the only record of
     * which watchers still need building.
     */
    private RecursiveFileObserver statusWatcher, voiceNotesWatcher, businessStatusWatcher, businessVoiceNotesWatcher;
    private NotificationManager nm;

    /**
     * Must run after onCreate has set nm, because the channel lookup below uses it. On pre-O
     * devices the builder without a channel is used.
     */
    private Notification createForegroundNotification() {
        String CHANNEL_ID = "foreground_channel_id";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing, so later calls reuse the existing one and
            // its importance, vibration and lockscreen settings.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = NotificationChannelFactory.create(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                nm.createNotificationChannel(channel);
            }
        }

        Intent mainIntent = new Intent(this, SplashActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tapping the notification opens SplashActivity in a fresh task. The IMMUTABLE flag is
        // required for PendingIntents on API 31 and above.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setContentTitle("WDelete Pro")
                .setContentText("WDelete Pro service is running")
                .setSmallIcon(R.drawable.ic_launcher)
                .setCategory("service")
                .setOnlyAlertOnce(true).setOngoing(true).setPriority(Notification.PRIORITY_MIN)
                .setAutoCancel(true)
                .setContentIntent(pendingNotificationIntent);

        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        return mBuilder.build();
    }

    /**
     * Builds the status watcher at once, so that the next start command finds the field set, and
     * starts it on its own thread, because startWatching walks the whole directory tree. On any
     * exception the field is reset to null so that onStartCommand, called with the same arguments,
     * tries this watcher again.
     */
    private void startStatusWatcher(String path, final Intent intent, final int flags, final int startId) {
        statusWatcher = new RecursiveFileObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new RecursiveFileObserver.FileEventListener() {
            @Override
            public void onFileEvent(int event, File file) {
            }
        });
        // The catch runs on this worker thread. Its call to the synchronized onStartCommand waits
        // for the service lock and then rebuilds only the watchers whose fields are null.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    statusWatcher.startWatching();
                } catch (Exception e) {
                    statusWatcher = null;
                    onStartCommand(intent, flags, startId);
                }
            }
        });
        thread.start();
    }

    /**
     * Follows the same build, thread and retry steps as startStatusWatcher, for the WhatsApp
     * voice-notes path.
     */
    private void startVoiceNotesWatcher(String path, final Intent intent, final int flags, final int startId) {
        voiceNotesWatcher = new RecursiveFileObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new RecursiveFileObserver.FileEventListener() {
            @Override
            public void onFileEvent(int event, File file) {
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    voiceNotesWatcher.startWatching();
                } catch (Exception e) {
                    voiceNotesWatcher = null;
                    onStartCommand(intent, flags, startId);
                }
            }
        });
        thread.start();
    }

    /**
     * Same steps as startStatusWatcher, for the business status path.
     */
    private void startBusinessStatusWatcher(String path, final Intent intent, final int flags, final int startId) {
        businessStatusWatcher = new RecursiveFileObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new RecursiveFileObserver.FileEventListener() {
            @Override
            public void onFileEvent(int event, File file) {
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    businessStatusWatcher.startWatching();
                } catch (Exception e) {
                    businessStatusWatcher = null;
                    onStartCommand(intent, flags, startId);
                }
            }
        });
        thread.start();
    }


    /**
     * Same steps as startStatusWatcher, for the business voice-notes path.
     */
    private void startBusinessVoiceNotesWatcher(String path, final Intent intent, final int flags, final int startId) {
        businessVoiceNotesWatcher = new RecursiveFileObserver(NewfileReciever.this, Environment.getExternalStorageDirectory() + path, new RecursiveFileObserver.FileEventListener() {
            @Override
            public void onFileEvent(int event, File file) {
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    businessVoiceNotesWatcher.startWatching();
                } catch (Exception e) {
                    businessVoiceNotesWatcher = null;
                    onStartCommand(intent, flags, startId);
                }
            }
        });
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below API 26, nm stays null and no foreground notification is posted.
        // createForegroundNotification is called only inside this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(99988303, createForegroundNotification());
            } else {
                // From API 33 the call also names the special-use foreground service type; below
                // that, the two-argument form is used.
                startForeground(99988303, createForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }

        }
    }

    @Override
    public void onDestroy() {
        // A restarted service builds its watchers again in onStartCommand.
        for (RecursiveFileObserver watcher : new RecursiveFileObserver[]{statusWatcher, voiceNotesWatcher, businessStatusWatcher, businessVoiceNotesWatcher})
            if (watcher != null) watcher.stopWatching();
        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // These base paths are appended to the external storage directory inside each start
        // method. For example, the status watcher roots at that directory plus whatsApp_path plus
        // "/WhatsApp/Media/.Statuses".
        String whatsApp_path = StoragePaths.getWhatsAppBasePath();
        String WAB_path = StoragePaths.getBusinessBasePath();

        // The null checks let repeated start commands and the failure retries reuse running
        // watchers instead of stacking duplicates on the same tree.
        if (voiceNotesWatcher == null) {
            startVoiceNotesWatcher(whatsApp_path + "/WhatsApp/Media/WhatsApp Voice Notes", intent, flags, startId);
        }
        if (statusWatcher == null) {
            startStatusWatcher(whatsApp_path + "/WhatsApp/Media/.Statuses", intent, flags, startId);
        }
        if (businessVoiceNotesWatcher == null) {
            startBusinessVoiceNotesWatcher(WAB_path + "/WhatsApp Business/Media/WhatsApp Business Voice Notes", intent, flags, startId);
        }
        if (businessStatusWatcher == null) {
            startBusinessStatusWatcher(WAB_path + "/WhatsApp Business/Media/.Statuses", intent, flags, startId);
        }

        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent. The intent is only passed along to the retry calls.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Request code 1 with FLAG_ONE_SHOT gives a single-use restart intent. The wakeup alarm
        // fires 5000 ms, or 5 seconds, after the task is removed, counted on the elapsed-realtime
        // clock so it still fires if the device is asleep.
        Intent restartServiceIntent = new Intent(getApplicationContext(), NewfileReciever.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }


}
