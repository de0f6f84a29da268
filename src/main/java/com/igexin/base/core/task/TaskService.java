package com.igexin.base.core.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.igexin.base.core.task.net.socket.SocketManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the push tasks, each on a pool thread of its own, and keeps the one timeout alarm of
 * SocketManager on the platform's AlarmManager.
 */
public final class TaskService {
    /**
     * The package name is appended, so each app listens only for its own alarm action.
     */
    private static final String ALARM_ACTION = "com.igexin.socket.ALARM.";
    private static TaskService instance;
    /**
     * A cached pool starts a new thread for each task unless an idle one is free, with no upper
     * limit.
     */
    private final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    private Context context;
    private PendingIntent alarmIntent;

    private TaskService() {
    }

    public static synchronized TaskService getInstance() {
        if (instance == null) {
            instance = new TaskService();
        }
        return instance;
    }

    /**
     * Must run before the first tracked task: registers the receiver that hands the alarm to
     * SocketManager.onTimeout, once per app, as a second one would hand each alarm on twice.
     */
    public synchronized void init(Context context) {
        // A second call with the same application context returns here, so the receiver is
        // registered only once.
        if (context.getApplicationContext() == this.context) {
            return;
        }
        this.context = context.getApplicationContext();
        String action = ALARM_ACTION + this.context.getPackageName();
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the export flag can be passed. Not exported means only this app's broadcasts
        // reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(new AlarmReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(new AlarmReceiver(), filter);
        }
        Intent intent = new Intent(action).setPackage(this.context.getPackageName());
        // Request code 0 and a single action give one PendingIntent, so each setAlarm replaces the
        // last alarm instead of adding one.
        this.alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The connect and channel tasks block for the life of the socket, so each gets its own thread
     * at once; every caller asks for that.
     */
    public void submit(Runnable task, boolean now) {
        // now is ignored. Every task runs as soon as a pool thread takes it.
        this.pool.execute(task);
    }

    /**
     * Drops the task if it is still queued; a running or unknown task is left alone.
     */
    public void remove(Object task) {
        this.pool.getQueue().remove(task);
    }

    /**
     * One alarm slot: a new alarm replaces the one before. A time in the past, or a negative one,
     * fires at once.
     */
    public synchronized void setAlarm(long atMillis) {
        // Needs init first, since context and alarmIntent come from it. RTC_WAKEUP takes
        // wall-clock milliseconds and wakes the device.
        AlarmManager alarms = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, atMillis, this.alarmIntent);
    }

    public synchronized void cancelAlarm() {
        // Before init there is no alarm to cancel.
        if (this.alarmIntent != null) {
            ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(this.alarmIntent);
        }
    }

    static final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The timeout is handed on with this receiver's class name as its source.
            SocketManager.getInstance().onTimeout(AlarmReceiver.class.getName());
        }
    }
}
