package com.igexin.base.core.task.net.socket;

import java.util.Comparator;

/**
 * Orders tracked SocketTasks by deadline, earliest first, so the head is the next one due.
 */
final class TaskDelayComparator implements Comparator {
    TaskDelayComparator(SocketManager manager) {
    }

    @Override
    public int compare(Object a, Object b) {
        // Long.compare avoids the overflow that subtracting two deadlines could give.
        return Long.compare(((SocketTask) a).deadline(), ((SocketTask) b).deadline());
    }
}
