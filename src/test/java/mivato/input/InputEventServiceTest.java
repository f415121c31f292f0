/*
 * Tests key dispatch in InputEventService. KeyDevice writes the records, and each test registers a
 * Recorder through its WeakReference. The test polls the main looper until the expected number of
 * callbacks arrives, then unregisters. The tests check order and state handling, that unregistered
 * listeners stop receiving, removal during dispatch, and the child-lock, work-mode and factory
 * filters.
 */
package mivato.input;

import android.app.Application;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InputEventServiceTest {

	/**
	 * Logs each callback as "down N" or "up N". Its ref is built once, so registering and
	 * unregistering use the same object. With once set, it unregisters itself on its first key
	 * down.
	 */
	private class Recorder implements InputEventService.OnInputEventListener {
		final List<String> keys = new ArrayList<>();
		final WeakReference<InputEventService.OnInputEventListener> ref = new WeakReference<>(this);
		boolean once;

		@Override
		public void onKeyDown(int code) {
			keys.add("down " + code);
			if (once) {
				service.unRegisterEventListener(ref);
			}
		}

		@Override
		public void onKeyUp(int code) {
			keys.add("up " + code);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final InputEventService service = InputEventService.getInputEventService(app);
	private final Recorder first = new Recorder();
	private final Recorder second = new Recorder();

	/** Registers the recorder, which starts the native source, and unregisters it once it holds the expected keys. */
	private List<String> listen(Recorder recorder, int expected) throws InterruptedException {
		recorder.keys.clear();
		service.registerEventListener(recorder.ref);
		int waits = 0;
		// The wait is bounded at 50 rounds of 100 ms. With expected 0 the do loop still runs once,
		// which gives events that should be filtered out one round to show up.
		do {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		} while (recorder.keys.size() < expected && ++waits < 50);
		service.unRegisterEventListener(recorder.ref);
		return recorder.keys;
	}

	@Test
	public void keyDownsAndUpsReachListenerInOrder() throws Exception {
		// State 2, a Linux key repeat, is expected to produce no callback, so four records give
		// three entries.
		KeyDevice.write(new int[] {30, 1}, new int[] {30, 0}, new int[] {30, 2}, new int[] {31, 1});

		assertEquals(List.of("down 30", "up 30", "down 31"), listen(first, 3));
	}

	@Test
	public void unregisteredListenerGetsNoMoreEvents() throws Exception {
		KeyDevice.write(new int[] {30, 1}, new int[] {30, 0});
		listen(first, 2);

		// The second listener receives both keys, while the first, already unregistered, still
		// holds only its earlier two.
		assertEquals(2, listen(second, 2).size());
		assertEquals(2, first.keys.size());
	}

	@Test
	public void listenersMayUnregisterThemselvesDuringDispatch() throws Exception {
		KeyDevice.write(new int[] {30, 1});
		// Both recorders unregister themselves on the single key down, and both still receive it
		// once, so removal during dispatch does not skip the other listener.
		first.once = second.once = true;
		service.registerEventListener(second.ref);

		assertEquals(List.of("down 30"), listen(first, 1));
		assertEquals(List.of("down 30"), second.keys);
	}

	@Test
	public void filters() throws Exception {
		KeyDevice.write(new int[] {115, 1}, new int[] {30, 1});
		// With child_lock set to 1, no key reaches the listener.
		Settings.System.putInt(app.getContentResolver(), "child_lock", 1);
		assertEquals(List.of(), listen(first, 0));

		Settings.System.putInt(app.getContentResolver(), "child_lock", 0);
		// A non-default work mode (the default is 0) drops 115 but still passes 30.
		SystemProperties.set("sys.workmode", "1");
		assertEquals(List.of("down 30"), listen(first, 1));

		// With sys.factory set to 1, 115 gets through again even though sys.workmode is still 1.
		SystemProperties.set("sys.factory", "1");
		assertEquals(List.of("down 115", "down 30"), listen(first, 2));
	}
}
