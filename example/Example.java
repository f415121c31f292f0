import android.app.Application;
import android.os.Looper;

import com.mivato.cloudservice.CloudService;
import com.mivato.cloudservice.sdk.HMessage;
import com.mivato.cloudservice.sdk.MivatoCloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

import mivato.input.InputEventService;
import mivato.input.KeyDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's start: an app that registers with the cloud service, answers its messages, reads
 * the product board and listens to key events, run under Robolectric as the Android host.
 * Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned service is the object the loop below sends through; it finds the joined
        // callback by package name.
        CloudService cloud = CloudService.install(app);

        // The reply for "hello" is "Got 5 characters: hello".
        MivatoCloudService.registerClient(app, message -> new HMessage("Got " + message.getBody().length() + " characters: " + message.getBody()));
        // Idling runs the service-connection callback queued on the main looper, so the client has
        // joined before the first send.
        shadowOf(Looper.getMainLooper()).idle();
        for (String body : new String[] {"hello", "what is the weather"}) {
            System.out.println("cloud message \"" + body + "\", reply \"" + cloud.send(app.getPackageName(), new HMessage(body)).getBody() + "\"");
        }
        // The tests expect Build.BOARD once install has set up the provider.
        System.out.println("product board: " + MivatoCloudService.getProductBoard(app));
        MivatoCloudService.unregisterClient();

        // Each pair is {key code, state}, where 1 gives a key down and 0 a key up, so these four
        // records should produce the four callbacks the loop waits for.
        KeyDevice.write(new int[] {30, 1}, new int[] {30, 0}, new int[] {115, 1}, new int[] {115, 0});
        // A one-element array lets the anonymous listener change a count that the method declares.
        int[] received = {0};
        InputEventService.OnInputEventListener listener = new InputEventService.OnInputEventListener() {
            @Override
            public void onKeyDown(int code) {
                System.out.println("key down " + code);
                received[0]++;
            }

            @Override
            public void onKeyUp(int code) {
                System.out.println("key up " + code);
                received[0]++;
            }
        };
        // Registration takes a WeakReference, and the same reference object is passed later to
        // unregister.
        WeakReference<InputEventService.OnInputEventListener> ref = new WeakReference<>(listener);
        InputEventService keys = InputEventService.getInputEventService(app);
        keys.registerEventListener(ref);
        // Each round waits at most 20 ms, so the wait is bounded at about 2 seconds, and idling
        // runs the key callbacks queued on the main looper.
        for (int i = 0; i < 100 && received[0] < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        keys.unRegisterEventListener(ref);
    }
}
