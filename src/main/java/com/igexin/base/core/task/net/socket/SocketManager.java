/*
 * Keeps one process-wide TCP link. A connect task hands over a socket, and setupSocket wraps its
 * streams in an input channel and an output channel, both run through TaskService; closeAll,
 * disconnect and resetConnections take that state down again. Outgoing SocketTasks wait in
 * pendingTasks, which is guarded by taskLock, and taskAvailable is signalled on each offer. Tasks
 * with a timeout are held in timerTasks, a list sorted by the comparator under the static LOCK,
 * while one TaskService alarm covers them. onTimeout handles that alarm, fires at most one expired
 * task per call and rearms for the rest. Connect and disconnect requests go to SocketHandler as
 * message codes.
 */
package com.igexin.base.core.task.net.socket;

import android.os.Message;

import com.igexin.base.core.config.SdkConfig;
import com.igexin.base.core.log.Logger;
import com.igexin.base.core.task.ChannelConfig;
import com.igexin.base.core.task.ChannelFactory;
import com.igexin.base.core.task.TaskService;
import com.igexin.push.core.controller.ConnectionController;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SocketManager {
    private static SocketManager instance;
    /**
     * Guards timerTasks and nextAlarmDelay in addTimerTask, cancelAllAlarms and onTimeout; it is a
     * separate monitor from the one the synchronized instance methods use.
     */
    private static final Object LOCK;
    public Lock taskLock;

    /**
     * Signalled with signalAll, under taskLock, each time addSocketTask queues a task.
     */
    public Condition taskAvailable;
    /**
     * Tasks queued by addSocketTask; cancelAllAlarms cancels and clears them.
     */
    public ConcurrentLinkedQueue pendingTasks;
    public List timerTasks;
    /**
     * Milliseconds. After addTimerTask it holds the head's full timeout; inside onTimeout it holds
     * the smallest remaining time, with -1 meaning none found yet.
     */
    private long nextAlarmDelay;
    private final Comparator comparator;
    private Socket socket;
    ConnectTask connectTask;
    OutputChannel outputChannel;
    private ChannelFactory factory;
    InputChannel inputChannel;
    private ChannelConfig config;
    /**
     * Lets disconnect act once per connect cycle until reconnectTcp clears it.
     */
    boolean disconnecting;
    SocketHandler handler;

    static {
        LOCK = new Object();
    }

    /**
     * Private, so getInstance is the only way to get one; the comparator and the handler both
     * receive this manager.
     */
    private SocketManager() {
        this.taskLock = new ReentrantLock();
        this.taskAvailable = this.taskLock.newCondition();
        this.pendingTasks = new ConcurrentLinkedQueue();
        this.timerTasks = new ArrayList();
        this.comparator = new TaskDelayComparator(this);
        this.handler = new SocketHandler(this);
    }

    /**
     * Creates the instance lazily on first call; the class-level lock stops two threads from each
     * building one.
     */
    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * Closes the socket if the connect task was stopped while connecting, so a late socket is never
     * attached. Any failure while opening the streams turns into a disconnect message.
     * Package-private: ConnectCallback calls it with the connected socket.
     */
    void setupSocket(Socket socket) {
        try {
            if (this.connectTask.isStopped()) {
                socket.close();
                return;
            }
            this.socket = socket;
            this.factory = new ChannelFactory();
            // Input starts before output. If startOutput throws, the input channel is already
            // submitted, and the catch only sends the disconnect message.
            this.startInput(socket);
            this.startOutput(socket);
        } catch (Exception e) {
            Logger.log("2.8SocketManager|" + e.toString());
            this.sendDisconnect();
        }

    }

    /**
     * Only tasks with a positive timeout and a handler are tracked; any other task is cancelled at
     * once. The list is kept sorted by the comparator, and the delay is taken from the head.
     * Package-private: OutputChannelCallback calls it once the task is written.
     */
    void addTimerTask(SocketTask delayTask) {
        // A zero or negative timeout, or a null handler, sends the task to the cancel branch
        // instead of the list.
        if (delayTask.timeoutSeconds > 0L && delayTask.timeoutHandler != null) {
            long now = System.currentTimeMillis();
            delayTask.setStartTime(now);
            synchronized (LOCK) {
                this.timerTasks.add(delayTask);
                Collections.sort(this.timerTasks, this.comparator);
                // This is the head's whole timeout converted, not the time it has left; for
                // example 30 s becomes 30000 ms.
                this.nextAlarmDelay = TimeUnit.SECONDS.toMillis(((SocketTask) this.timerTasks
                        .get(0)).timeoutSeconds);
                // The alarm is set only when this add took the list from empty to one entry.
                // Example: now = 1000 with a 30000 ms delay arms the alarm at 31000 plus the extra
                // delay. With more entries, the alarm already set is left alone.
                if (this.nextAlarmDelay > 0L && this.timerTasks.size() == 1) {
                    Logger.log("SocketManager|add : " + delayTask.toString() + " --- "
                            + delayTask.data.getClass().getSimpleName() + " set alarm delay = "
                            + (this.nextAlarmDelay + SdkConfig.alarmExtraDelay));
                    TaskService.getInstance().setAlarm(now + this.nextAlarmDelay + SdkConfig.alarmExtraDelay);
                }
            }
        } else {
            delayTask.cancel();
        }

    }

    /**
     * The channel shares the current config and the factory made in setupSocket, and its callback
     * holds this manager.
     */
    private void startInput(Socket socket) throws IOException {
        this.inputChannel = new InputChannel(new InputStreamWrapper(socket.getInputStream()), this.config,
                this.factory);
        this.inputChannel.setCallback(new InputChannelCallback(this));
        TaskService.getInstance().submit(this.inputChannel, true);
    }

    private void startOutput(Socket socket) throws IOException {
        this.outputChannel = new OutputChannel(new OutputStreamWrapper(socket.getOutputStream()),
                this.config, this.factory);
        this.outputChannel.setCallback(new OutputChannelCallback(this));
        TaskService.getInstance().submit(this.outputChannel, true);
    }

    final void reconnectTcp() {
        Logger.log("SocketManager | tcp is disconnect, wake up, reconnect tcp");
        // A new connect cycle: the next disconnect resets and notifies again.
        this.disconnecting = false;
        // This replaces the previous task; setupSocket checks the stopped flag of this new task.
        this.connectTask = new ConnectTask(new ConnectCallback(this));
        TaskService.getInstance().submit(this.connectTask, true);
    }

    final void closeAll() {
        // The channels stop before anything closes the socket (the connect task's stop closes it
        // too), so the read or write that the close breaks reports no error and sends no
        // disconnect that outlives this link.
        if (this.inputChannel != null) {
            this.inputChannel.stop();
        }

        if (this.outputChannel != null) {
            this.outputChannel.stop();
        }

        if (this.connectTask != null) {
            this.connectTask.stop();
        }

        // Output closes before input, and each failure is swallowed so the later closes still run.
        if (this.outputChannel != null) {
            if (this.outputChannel.outputStream != null) {
                try {
                    this.outputChannel.outputStream.close();
                } catch (Exception ignored) {
                    ;
                }
            }
        }

        if (this.inputChannel != null) {
            if (this.inputChannel.inputStream != null) {
                try {
                    this.inputChannel.inputStream.close();
                } catch (Exception ignored) {
                    ;
                }
            }
        }

        // The socket closes last and is skipped if it is already closed.
        if (this.socket != null) {
            try {
                if (!this.socket.isClosed()) {
                    this.socket.close();
                }
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Only the first call in a cycle drops the references and reports the link as not connected to
     * ConnectionController.
     */
    final void disconnect() {
        if (!this.disconnecting) {
            this.disconnecting = true;
            this.resetConnections();
            ConnectionController.getInstance().setConnected(false);
        }

    }

    /**
     * Only drops references and closes nothing. Nulling the channels' stream fields as well means
     * a later closeAll finds no stream through them.
     */
    private void resetConnections() {
        if (this.outputChannel != null) {
            this.outputChannel.outputStream = null;
            this.outputChannel = null;
        }

        if (this.inputChannel != null) {
            this.inputChannel.inputStream = null;
            this.inputChannel = null;
        }

        this.connectTask = null;
        this.socket = null;
        this.factory = null;
    }

    /**
     * True when each of the three parts is either absent or finished, so it is true right after
     * resetConnections.
     */
    final boolean isIdle() {
        return (this.connectTask == null || this.connectTask.finished)
                && (this.inputChannel == null || this.inputChannel.finished)
                && (this.outputChannel == null || this.outputChannel.finished);
    }

    /**
     * False once resetConnections has nulled the socket or once the socket is closed.
     */
    final boolean isConnected() {
        return this.socket != null && !this.socket.isClosed();
    }

    /**
     * Cancels the alarm first, then every timer task under LOCK, then every pending task, leaving
     * both collections empty.
     */
    final void cancelAllAlarms() {
        TaskService.getInstance().cancelAlarm();
        Logger.log("SocketManager|cancel alrm +++");
        synchronized (LOCK) {
            if (!this.timerTasks.isEmpty()) {
                Iterator iterator = this.timerTasks.iterator();

                while (iterator.hasNext()) {
                    SocketTask delayTask = (SocketTask) iterator.next();
                    delayTask.cancel();
                }

                this.timerTasks.clear();
            }
        }

        if (!instance.pendingTasks.isEmpty()) {
            Iterator pendingIterator = instance.pendingTasks.iterator();

            while (pendingIterator.hasNext()) {
                SocketTask task = (SocketTask) pendingIterator.next();
                task.cancel();
            }

            instance.pendingTasks.clear();
        }

    }

    /**
     * lock() sits inside the try, so the finally may reach unlock without holding the lock; that
     * unlock is wrapped in its own catch for that reason.
     */
    public void addSocketTask(SocketTask socketTask) {
        try {
            this.taskLock.lock();
            this.pendingTasks.offer(socketTask);
            this.taskAvailable.signalAll();
        } catch (Exception e) {
            Logger.log("SocketManager|add socket task : " + e.toString());
        } finally {
            try {
                this.taskLock.unlock();
            } catch (Exception ignored) {
                ;
            }

        }

    }

    /**
     * Stored for channels that startInput and startOutput build later, and pushed straight into
     * channels that are already running.
     */
    public void setConfig(ChannelConfig config) {
        this.config = config;
        if (this.inputChannel != null) {
            this.inputChannel.config = config;
        }

        if (this.outputChannel != null) {
            this.outputChannel.config = config;
        }

    }

    public void onTimeout(String className) {
        long currentTime = System.currentTimeMillis();
        synchronized (LOCK) {
            boolean hasExpired = false;
            // Unset, so the head's full timeout left by addTimerTask cannot win the minimum below.
            this.nextAlarmDelay = -1L;
            Logger.log("2.8SocketManager|class : " + className + " arrive---");
            Iterator iterator = this.timerTasks.iterator();

            while (iterator.hasNext()) {
                SocketTask task = (SocketTask) iterator.next();
                // The scan follows the list order. The first expired task is cancelled, its
                // handler is told, it is removed, and the loop stops, so later entries are not
                // examined and do not count toward the minimum.
                if (task.timeoutHandler.isTimedOut(currentTime, task)) {
                    task.cancel();
                    task.timeoutHandler.onTimeout(task);
                    hasExpired = true;

                    iterator.remove();
                    break;
                }

                // keep the shortest remaining time as the next alarm delay
                long taskTime = task.timeoutHandler.getRemainingTime(currentTime, task);
                if (this.nextAlarmDelay < 0L || this.nextAlarmDelay > taskTime) {
                    this.nextAlarmDelay = taskTime;
                }
            }

            // The old alarm is cancelled on every path; only the branch with no expiry may arm a
            // new one.
            TaskService.getInstance().cancelAlarm();
            if (hasExpired) {
                Logger.log("2.8SocketManager|remove timer task, time out");
                // This sends message 4, the same as sendDisconnect, and sets no new alarm.
                this.onAlarmTimeout();
            } else {
                long remainingTasks;
                // When nothing has expired, the head entry is still cancelled and removed from
                // TaskService and from the list. Example: remaining times of 5000 and 20000 ms
                // give a minimum of 5000; one task is left, so the alarm is set to currentTime +
                // 5000 + the extra delay.
                if (this.timerTasks.size() > 0) {
                    SocketTask nextTask = (SocketTask) this.timerTasks.get(0);
                    nextTask.cancel();
                    TaskService.getInstance().remove(nextTask);
                    this.timerTasks.remove(nextTask);
                    Logger.log("2.8SocketManager|remove : " + nextTask.toString() + " -- "
                            + nextTask.data.getClass().getSimpleName());
                }

                remainingTasks = this.timerTasks.size();
                Logger.log("2.8SocketManager" + "remove timer task, timerTask size = " + remainingTasks);
                // An empty list, or a minimum that is not positive, leaves no alarm armed.
                if (remainingTasks > 0L && this.nextAlarmDelay > 0L) {
                    Logger.log("SocketManager|time task list not empty, set alarm delay = "
                            + this.nextAlarmDelay);
                    TaskService.getInstance().setAlarm(currentTime + this.nextAlarmDelay + SdkConfig.alarmExtraDelay);
                }
            }
        }
    }

    /**
     * Sends code 5 with the boolean boxed in obj.
     */
    public synchronized void sendFlag(boolean ready) {
        Message msg = Message.obtain();
        msg.obj = ready;
        msg.what = 5;
        this.handler.sendMessage(msg);
    }

    public synchronized void sendDisconnect() {
        this.handler.sendEmptyMessage(4);
    }

    /**
     * Sends code 0. Unlike the disconnect senders, this method is not synchronized.
     */
    public void sendConnect() {
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Sends the same code 4 as sendDisconnect; only the log line differs.
     */
    public synchronized void onAlarmTimeout() {
        Logger.log("SocketManager|alarm timeout, disconnect tcp #########");
        this.handler.sendEmptyMessage(4);
    }
}
