package com.igexin.base.core.task.net.socket;

/**
 * What a tracked SocketTask does when no reply comes by its deadline. A cancelled (answered) task
 * never times out and never sets the next alarm.
 */
public interface TimeoutHandler {
    void onTimeout(SocketTask task);

    default boolean isTimedOut(long now, SocketTask task) {
        return !task.isCancelled() && now >= task.deadline();
    }

    default long getRemainingTime(long now, SocketTask task) {
        // MAX_VALUE keeps a cancelled task from ever setting the alarm; a negative result means
        // overdue.
        return task.isCancelled() ? Long.MAX_VALUE : task.deadline() - now;
    }
}
