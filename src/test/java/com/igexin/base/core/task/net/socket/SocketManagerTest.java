/*
 * Drives the SocketManager singleton against a PushServer on a local free port. Connection changes
 * and received frames from the ConnectionController listener go into a queue as strings, and each
 * test reads them in order with next(). Timeout alarms are fired through Robolectric's shadow
 * AlarmManager. Because the manager and controller are shared singletons, tearDown brings the link
 * down and clears the config before the next test.
 */
package com.igexin.base.core.task.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.igexin.base.core.config.SdkConfig;
import com.igexin.base.core.task.ChannelConfig;
import com.igexin.base.core.task.TaskService;
import com.igexin.push.core.controller.ConnectionController;
import com.igexin.stub.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
    /**
     * A singleton: its connection and task state outlive each test instance.
     */
    private final SocketManager manager = SocketManager.getInstance();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Records the data of a task whose timeout handler runs, so tests can tell which task timed
     * out.
     */
    private final TimeoutHandler onTimeout = task -> events.add("timeout:" + task.data);
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into the SDK config.
        server = new PushServer(0);
        SdkConfig.socketHost = "127.0.0.1";
        SdkConfig.socketPort = server.getPort();
        SdkConfig.alarmExtraDelay = 0L;
        TaskService.getInstance().init(RuntimeEnvironment.getApplication());
        ConnectionController.getInstance().setListener(new ConnectionController.Listener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                events.add(connected ? "connected" : "disconnected");
            }

            @Override
            public void onReceive(Object frame) {
                // Frames arrive as byte arrays and are recorded as UTF-8 text.
                events.add(new String((byte[]) frame, StandardCharsets.UTF_8));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (ConnectionController.getInstance().isConnected()) {
            manager.sendDisconnect();
            // Waiting for the event means the next test starts with the link fully down.
            assertEquals("disconnected", next());
        }
        // Undoes a config set by setConfigAppliesToTheLiveLink.
        manager.setConfig(null);
        server.close();
    }

    private String next() throws InterruptedException {
        // Returns null after 5 seconds, so a missing event fails the assertion instead of hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** Waits, as long as next() does, for what the socket threads do. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms match next()'s 5 seconds; the final assertion reports a condition
        // that never came true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void connect() throws InterruptedException {
        manager.sendConnect();
        assertEquals("connected", next());
    }

    @Test
    public void connectThenSendGetsTheReply() throws Exception {
        connect();
        // A task with 0 and no timeout handler must end cancelled without leaving a timer entry,
        // as checked below.
        SocketTask task = new SocketTask("hello", 0, null);
        manager.addSocketTask(task);
        assertEquals("re:hello", next());
        // The reply may come in before the writer has handed the written task on.
        await(task::isCancelled);
        assertTrue(manager.timerTasks.isEmpty());
    }

    @Test
    public void receivesUnaskedFramesUntilTheServerCloses() throws Exception {
        connect();
        server.send("news");
        assertEquals("news", next());
        // Dropping the client connections on the server side must surface as a disconnect.
        server.closeClients();
        assertEquals("disconnected", next());
    }

    @Test
    public void unansweredTaskTimesOutBehindAnAnsweredOne() throws Exception {
        // Asked again, TaskService keeps one receiver: a second would drop the unanswered task early.
        TaskService.getInstance().init(RuntimeEnvironment.getApplication());
        connect();
        SocketTask answered = new SocketTask("a", 1, onTimeout);
        SocketTask unanswered = new SocketTask("noreply", 3, onTimeout);
        manager.addSocketTask(answered);
        manager.addSocketTask(unanswered);
        assertEquals("re:a", next());
        answered.cancel();
        // Both written tasks stay tracked, even the answered one after cancel, until an alarm
        // removes them.
        await(() -> manager.timerTasks.size() == 2);
        // First alarm, at the answered task's deadline: it is dropped, and the link stays up.
        fireAlarm();
        assertEquals(1, manager.timerTasks.size());
        // The cancelled task's handler is not run, so no "timeout:a" event and no disconnect
        // arrive.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        // The next alarm is at the unanswered task's own deadline, not one timeout after the first.
        fireAlarm();
        assertEquals("timeout:noreply", next());
        // A real timeout also takes the link down.
        assertEquals("disconnected", next());
    }

    private void fireAlarm() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Waits until the alarm is due so the manager sees the deadline passed; Math.max keeps a
        // late alarm from giving Thread.sleep a negative value.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        alarms.fireAlarm(alarm);
        // Runs the work the alarm posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectCancelsTasksAndAConnectFollows() throws Exception {
        connect();
        SocketTask tracked = new SocketTask("noreply", 30, onTimeout);
        manager.addSocketTask(tracked);
        await(() -> !manager.timerTasks.isEmpty());
        manager.sendDisconnect();
        assertEquals("disconnected", next());
        // The disconnect cancels the task that was still waiting and clears its timer.
        assertTrue(tracked.isCancelled());
        assertTrue(manager.timerTasks.isEmpty());

        SocketTask queued = new SocketTask("queued", 0, null);
        manager.addSocketTask(queued);
        // The link is already down here, and this disconnect emits no event, since connect()
        // expects "connected" next.
        manager.sendDisconnect();
        connect();
        // A task queued while down is cancelled by the disconnect, not sent after reconnecting.
        assertTrue(queued.isCancelled());
        manager.addSocketTask(new SocketTask("hello", 0, null));
        assertEquals("re:hello", next());
    }

    @Test
    public void setConfigAppliesToTheLiveLink() throws Exception {
        connect();
        ChannelConfig small = new ChannelConfig();
        small.maxFrameLength = 4;
        manager.setConfig(small);
        // The read already waiting took the old config; the next one takes the new.
        server.send("ok");
        assertEquals("ok", next());
        // These 16 bytes exceed the new limit of 4, so the link closes.
        server.send("longer than four");
        assertEquals("disconnected", next());
    }

    @Test
    public void refusedConnectionEndsDisconnected() throws Exception {
        server.close();
        manager.sendConnect();
        // A refused connection is reported as a disconnect, never as "connected".
        assertEquals("disconnected", next());
        assertFalse(ConnectionController.getInstance().isConnected());
    }
}
