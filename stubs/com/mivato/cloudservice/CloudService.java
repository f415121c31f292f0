/*
 * Stand-in for the cloud service app's bound service, for the tests and the example only: it keeps
 * each joined package's callback and forwards a cloud message to it.
 */
package com.mivato.cloudservice;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.mivato.cloudservice.aidl.IHttpCallback;
import com.mivato.cloudservice.aidl.IMivatoCloudService;
import com.mivato.cloudservice.sdk.HMessage;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class CloudService extends Service {

    private final Map<String, IHttpCallback> mCallbacks = new ConcurrentHashMap<>();

    private final IMivatoCloudService.Stub mBinder = new IMivatoCloudService.Stub() {
        @Override
        public void join(IBinder binder, String packageName, IHttpCallback callback) {
            mCallbacks.put(packageName, callback);
        }

        @Override
        public void leave(String packageName) {
            mCallbacks.remove(packageName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Sends a cloud message to a joined package and returns its reply; null if it has not joined. */
    public HMessage send(String packageName, HMessage message) throws RemoteException {
        IHttpCallback callback = mCallbacks.get(packageName);
        return null == callback ? null : callback.onHttpMessage(message);
    }

    /** Makes the service and the board provider reachable, as installing the app would on a device. */
    public static CloudService install(Application application) {
        Intent intent = new Intent("com.mivato.cloudservice.aidl.IMivatoCloudService")
                .setPackage("com.mivato.cloudservice");
        CloudService service = Robolectric.setupService(CloudService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application.getPackageName(), CloudService.class.getName()),
                service.onBind(intent));
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        Robolectric.setupContentProvider(ProductBoardProvider.class, "com.mivato.cloudservice.provide");
        return service;
    }
}
