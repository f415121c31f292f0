package com.mivato.cloudservice.sdk;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;

import com.mivato.cloudservice.CloudService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MivatoCloudServiceTest {

    /**
     * Prefixing "re " lets a test tell which listener answered: "hi" comes back as "re hi".
     */
    private static final ICloudMessageListener ECHO = message -> new HMessage("re " + message.getBody());

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudService cloud;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HMessage send(String body) throws RemoteException {
        return cloud.send(app.getPackageName(), new HMessage(body));
    }

    private void connect(ICloudMessageListener listener) {
        cloud = CloudService.install(app);
        MivatoCloudService.registerClient(app, listener);
        idle();
    }

    @After
    public void tearDown() {
        // The first idle lets any connection still in flight finish before unregistering, and the
        // second runs whatever the unregister queued.
        idle();
        MivatoCloudService.unregisterClient();
        idle();
    }

    @Test
    public void registerClientBindsAndJoins() throws Exception {
        connect(ECHO);

        assertNotNull(MivatoCloudService.getmMivatoCloudService());
        assertEquals("re hi", send("hi").getBody());
    }

    @Test
    public void registerClientRules() throws Exception {
        // A null application is expected to throw before any binding starts.
        assertThrows(NullPointerException.class, () -> MivatoCloudService.registerClient(null, ECHO));

        connect(ECHO);
        // A second registration while one is active is expected to be ignored, so the reply still
        // comes from ECHO and not "second".
        MivatoCloudService.registerClient(app, message -> new HMessage("second"));
        idle();
        assertEquals("re hi", send("hi").getBody());
    }

    @Test
    public void replyRules() throws Exception {
        connect(message -> new HMessage(message.getBody()));
        // The listener echoes its input, so a body of exactly MAXSIZE characters comes back whole,
        // while MAXSIZE + 1 characters gives a null reply.
        assertEquals(MivatoCloudService.MAXSIZE, send("x".repeat(MivatoCloudService.MAXSIZE)).getBody().length());
        assertNull(send("x".repeat(MivatoCloudService.MAXSIZE + 1)));

        MivatoCloudService.unregisterClient();
        idle();
        // A null listener still connects but is expected to produce no reply.
        connect(null);
        assertNull(send("hi"));
    }

    @Test
    public void unregisterClientLeavesUnbindsAndAllowsRegisterAgain() throws Exception {
        connect(ECHO);
        // Unregistering right after connecting is expected to clear the instance, leave the
        // service so send gives null, and record one unbind, and a fresh registration then works
        // again.
        MivatoCloudService.unregisterClient();

        assertNull(MivatoCloudService.getmMivatoCloudService());
        assertNull(send("hi"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        idle();
        MivatoCloudService.registerClient(app, ECHO);
        idle();
        assertEquals("re hi", send("hi").getBody());
    }

    @Test
    public void unregisterClientRules() throws Exception {
        // Unregistering with nothing registered must not throw.
        MivatoCloudService.unregisterClient();

        cloud = CloudService.install(app);
        MivatoCloudService.registerClient(app, ECHO);
        // The unregister happens before the idle, so before the connection callback has run; the
        // test expects that callback to still join afterwards and answer "re hi".
        MivatoCloudService.unregisterClient();
        idle();
        assertEquals("re hi", send("hi").getBody());
    }

    @Test
    public void disconnectAllowsRegisterAgain() throws Exception {
        connect(ECHO);
        // Calling onServiceDisconnected directly stands for the service dropping. The client is
        // expected to clear its instance and unbind, so that a new listener answering "again" can
        // register.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);

        assertNull(MivatoCloudService.getmMivatoCloudService());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        MivatoCloudService.registerClient(app, message -> new HMessage("again"));
        idle();
        assertEquals("again", send("hi").getBody());
    }

    @Test
    public void getProductBoardAsksTheProvider() {
        // Without install, no provider answers, and the expected board is the empty string.
        assertEquals("", MivatoCloudService.getProductBoard(app));

        CloudService.install(app);
        assertEquals(Build.BOARD, MivatoCloudService.getProductBoard(app));
    }
}
