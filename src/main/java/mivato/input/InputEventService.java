/*
 * Delivers key events produced by a native input library to registered listeners on a Looper
 * thread. Loading the class loads the JNI library and runs native_init, and the singleton
 * constructor chooses a handler looper and passes a weak reference to itself to native_setup.
 * Native code calls postEventFromNative, which posts a message to that handler. handleMessage
 * snapshots the listener set, drops events while a child-lock setting is on, filters some key
 * codes outside the default work mode, and calls onKeyUp or onKeyDown on each live listener.
 * Adding the first listener to an empty set triggers native_start.
 */
package mivato.input;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.ArraySet;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import mivato.workmode.WorkMode;

public class InputEventService {
	private static final String TAG = "MivatoInputEventService";

	// Input event message and key states
	private static final int INPUT_EVENT_INFO 		= 100;
	/**
	 * Values of arg2 in an INPUT_EVENT_INFO message; they select onKeyDown or onKeyUp.
	 */
	private static final int INPUT_EVENT_KEY_DOWN 	= 1;
	private static final int INPUT_EVENT_KEY_UP 	= 0;

	// Error manage
	private static final int INPUT_EVENT_ERROR      = 200;

	private static InputEventService mInstance = null;
	private EventHandler mEventHandler;
	private Context mContext;
	/**
	 * Listeners are held weakly, and entries whose referent has been collected are removed during
	 * dispatch. The set's class object serves as the lock for each synchronized access.
	 */
	private ArraySet<WeakReference<OnInputEventListener>> mListenerSet;

	public long mNativeContext;
	static {
		Log.d(TAG, "System load jni so");
		System.loadLibrary("jeejioinput_jni");
		// Runs once, when the class is first loaded, before any instance calls native_setup.
		native_init();
	}
	
	public void registerEventListener(WeakReference<OnInputEventListener> listener) {
		if (listener.get() == null) {
			return ;
		}
		
		// native_start runs each time a listener is added to an empty set, including after all
		// earlier listeners were removed.
		synchronized (mListenerSet.getClass()) {
			if (0 == mListenerSet.size()) {
				native_start();
			}
			mListenerSet.add(listener);
		}
	}
	
	public void unRegisterEventListener(WeakReference<OnInputEventListener> listener) {
		if (listener.get() == null || 0 == mListenerSet.size()){
			return ;
		}
		
		synchronized (mListenerSet.getClass()) {
			// ArraySet matches by equals, and WeakReference keeps identity equality, so removal
			// only takes effect with the same WeakReference object that was registered.
			mListenerSet.remove(listener);
		}
	}

	public interface OnInputEventListener {
		void onKeyUp(int code);
		void onKeyDown(int code);
	}

	/**
	 * Only the first context is kept; later calls return the same instance whatever context they
	 * pass.
	 */
	public static synchronized InputEventService getInputEventService(Context context) {
		if (null == mInstance) {
			mInstance = new InputEventService(context);
		}
		return mInstance;
	}

	private InputEventService(Context context) {
		Log.w(TAG, "InputEventService");
		Looper looper;
		mContext = context;
		// The handler runs on the constructing thread's looper if it has one, otherwise on the
		// main looper; with neither, postEventFromNative drops every event.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		mListenerSet = new ArraySet<WeakReference<OnInputEventListener>>();
		// Native code gets only a weak reference, so it does not keep this object alive, and
		// postEventFromNative ignores events once the reference is cleared.
		native_setup(new WeakReference<InputEventService>(this));
	}

	@Override
	protected void finalize() throws  Throwable {
		super.finalize();
		mListenerSet.clear();
		native_finalize();
	}

	private class EventHandler extends Handler {
		private final InputEventService mInputEventService;

		public EventHandler(InputEventService service, Looper looper) {
			super(looper);
			mInputEventService = service;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A nonzero sys.factory property turns off the work-mode key filtering below.
			int testKey = SystemProperties.getInt("sys.factory", 0);
			Log.w(TAG, "testKey = " + testKey + ", code = " + msg.arg1);

			ArraySet<WeakReference<OnInputEventListener>> ls;

			synchronized (mListenerSet.getClass()) {
				// When the child_lock system setting is 1, or no listener is registered, the
				// message is dropped before any listener sees it.
				int locked = Settings.System.getInt(mContext.getContentResolver(), "child_lock", 0);
				if (mListenerSet.size() <= 0 || locked == 1) {
					return ;
				}
				// Iteration runs over a copy outside the lock; removals go to the live set under it.
				ls = new ArraySet<WeakReference<OnInputEventListener>>(mListenerSet);
			}

			if (msg.what == INPUT_EVENT_INFO) {
				OnInputEventListener listener;
				WeakReference<OnInputEventListener> l;
				Iterator<WeakReference<OnInputEventListener>> iterator;
				switch (msg.arg2) {
				case INPUT_EVENT_KEY_UP:
					// Outside the default work mode, the listed codes are dropped unless the
					// factory property is set; for example, code 114 with testKey 0 in a
					// non-default mode never reaches listeners.
					if (!WorkMode.isDefaultWorkMode() && testKey == 0 && (
							msg.arg1 == 1000 ||
							msg.arg1 == 167 /*KEY_RECORD*/ ||
							msg.arg1 == 114 /*KEY_VOLUMEDOWN*/ ||
							msg.arg1 == 115 /*KEY_VOLUMEUP*/ ||
							msg.arg1 == 48  /*KEY_B*/ )) {
						Log.w(TAG, "input_event_key_up:Current mode is speech, disable " + msg.arg1);
						return ;
					}

					iterator = ls.iterator();
					while (iterator.hasNext()) {
						l = iterator.next();
						// A cleared reference is removed from the live set rather than from the
						// copy being iterated, so the iteration is not disturbed.
						if (l.get() == null) {
							synchronized (mListenerSet.getClass()) {
								mListenerSet.remove(l);
							}
							continue;
						}
						listener = l.get();
						listener.onKeyUp(msg.arg1);
					}

					break;
				case INPUT_EVENT_KEY_DOWN:
					// Applies the same work-mode filter as the key-up case.
					if (!WorkMode.isDefaultWorkMode() && testKey == 0 && (
							msg.arg1 == 1000 ||
							msg.arg1 == 167 /*KEY_RECORD*/ ||
							msg.arg1 == 114 /*KEY_VOLUMEDOWN*/ ||
							msg.arg1 == 115 /*KEY_VOLUMEUP*/ ||
							msg.arg1 == 48  /*KEY_B*/ )) {
						Log.w(TAG, "input_event_key_down:Current mode is speech, disable " + msg.arg1);
						return ;
					}

					iterator = ls.iterator();
					while (iterator.hasNext()) {
						l = iterator.next();
						if (l.get() == null) {
							synchronized (mListenerSet.getClass()) {
								mListenerSet.remove(l);
							}
							continue;
						}
						listener = l.get();
						listener.onKeyDown(msg.arg1);
					}
					break;

				default:
					Log.d(TAG, "Unknow input event info " + msg.arg2);
					break;
				}
				return;
			} else if (msg.what == INPUT_EVENT_ERROR) {
				Log.e(TAG, "Input event error" + msg.arg1);
			} else {
				Log.e(TAG, "Unknown message type " + msg.what);
			}
			return;
		}
	}

	private static void postEventFromNative(Object ref,
											int what, int arg1, int arg2) {
		// ref is the WeakReference that was passed to native_setup; if it has been cleared, the
		// service is gone and the event is dropped.
		InputEventService inputEventService = (InputEventService) ((WeakReference) ref).get();
		if (null == inputEventService) {
			return;
		}

		if (inputEventService.mEventHandler != null) {
			// what, arg1 and arg2 become the message type, key code and key state that
			// handleMessage reads.
			Message m = inputEventService.mEventHandler.obtainMessage(what, arg1, arg2);
			inputEventService.mEventHandler.sendMessage(m);
		}
	}
	private final native void native_setup(Object inputEvent);
	private static final native void native_init();
	private final native void native_start();
	private final native void native_finalize();
}
