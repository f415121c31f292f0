/*
 * Binds the calling app to a remote cloud service over AIDL and relays HTTP-style messages from
 * that service to one app listener. registerClient creates a single instance, and its constructor
 * starts the bind. When the system calls onServiceConnected, the binder is wrapped as the service
 * interface and stored in a static field, and join hands the service the package name and the
 * callback stub. Each incoming message passes through the callback to the listener, whose reply is
 * returned unless its body exceeds MAXSIZE. unregisterClient calls leave and unbinds, but only
 * once the connection has arrived; a disconnection clears the same static state.
 */
package com.mivato.cloudservice.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mivato.cloudservice.aidl.IHttpCallback;
import com.mivato.cloudservice.aidl.IMivatoCloudService;

public class MivatoCloudService {

    private static final String TAG = "MivatoCloudClient";

    private static final String SERVICE_ACTION = "com.mivato.cloudservice.aidl.IMivatoCloudService";
    private static final String SERVICE_PACKAGE = "com.mivato.cloudservice";
    /**
     * Holds the single registered client; while it is non-null, another registerClient keeps the
     * first context and listener and does not bind again.
     */
    private static MivatoCloudService sInstance = null;
    /**
     * 连接成功后得到的云服务AIDL接口
     */
    private static IMivatoCloudService mMivatoCloudService = null;

    /**
     * Returns null until onServiceConnected has run, and null again after unregistering or a
     * disconnection.
     */
    public static IMivatoCloudService getmMivatoCloudService() {
        return mMivatoCloudService;
    }

    private Context mContext = null;
    private ICloudMessageListener mListener = null;
    private String mPackageName = null;

    /**
     * 限制数据大小不应该超过200KB
     */
    public static final int MAXSIZE = 200 * 1024;

    public static final String SDK_VERSION = "1.1.1";

    /**
     * 注册云服务
     *
     * @param context  应用上下文 禁止传入null
     * @param listener 接收消息回调 可以传入null表示不需要接收,但是禁止在回调中执行耗时任务
     */
    public static void registerClient(Context context, ICloudMessageListener listener) {
        if (null == context) {
            throw new NullPointerException("The context parameter cannot be null!");
        }

        // Only the first call creates the instance and starts the bind; later calls just log the
        // version, so switching to a new listener needs unregisterClient first.
        if (null == sInstance) {
            sInstance = new MivatoCloudService(context, listener);
        }

        Log.i(TAG, SDK_VERSION);
    }

    /**
     * 注销云服务：通知服务端离开并解绑服务，然后释放所有引用
     * 服务尚未连接时不做任何处理
     */
    public static void unregisterClient() {
        if (null == sInstance) {
            Log.w(TAG, "Unregister failed: MivatoCloudService is not register.");
            return;
        }

        // Binding is asynchronous, so between registerClient and onServiceConnected this branch
        // returns and leaves the instance and the binding in place.
        if (null == mMivatoCloudService) {
            Log.e(TAG, "[" + sInstance.mPackageName + "]"
                    + " Unregister failed: Mivato cloud service is not connected!");
            return;
        }

        try {
            mMivatoCloudService.leave(sInstance.mPackageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // leave is sent before unbinding so the service can still drop this package over the live
        // connection; a RemoteException from leave does not prevent the unbind.
        sInstance.mContext.unbindService(sInstance.mServiceConnection);
        Log.i(TAG, "[" + sInstance.mPackageName + "] Mivato cloud service success unregistered.");

        sInstance.mListener = null;
        sInstance.mContext = null;
        sInstance = null;
        mMivatoCloudService = null;
    }

    /**
     * 启动绑定关系
     *
     * @param context  应用上下文
     * @param listener 接收消息回调
     */
    private MivatoCloudService(Context context, ICloudMessageListener listener) {
        mContext = context;
        mListener = listener;
        // The package name identifies this client in join and leave and tags every log line.
        mPackageName = context.getPackageName();
        //实例化一个Intent设置需要连接的服务action
        Intent intent = new Intent(SERVICE_ACTION);
        //设置service所在的app的包名，使用显式意图绑定
        intent.setPackage(SERVICE_PACKAGE);
        //以BIND_AUTO_CREATE方式绑定云服务
        if (mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "[" + mPackageName + "] Mivato cloud service bind success.");
        } else {
            Log.e(TAG, "[" + mPackageName + "] Mivato cloud service bind failed!");
        }
    }

    /**
     * 与云服务的绑定连接回调
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "[" + mPackageName + "] Mivato cloud service connected.");
            //将服务端返回的Binder转换成接口对象
            mMivatoCloudService = IMivatoCloudService.Stub.asInterface(binder);
            //注册回调
            try {
                // join receives the same binder that was just wrapped, together with the package
                // name and the callback stub through which the service later calls onHttpMessage.
                mMivatoCloudService.join(binder, mPackageName, mCloudCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "[" + mPackageName + "] Mivato cloud service disconnected.");
            // Clears the same state as unregisterClient, but without calling leave. It unbinds, so
            // that the dead binding does not reconnect and join again beside a later registerClient.
            mContext.unbindService(this);
            mListener = null;
            mContext = null;
            sInstance = null;
            mMivatoCloudService = null;
        }
    };

    /**
     * 交给服务端的回调接口对象
     */
    private IHttpCallback mCloudCallback = new IHttpCallback.Stub() {
        @Override
        public HMessage onHttpMessage(HMessage message) {
            //转交给监听者处理，回复内容超过MAXSIZE时丢弃
            if (null == mListener) {
                Log.w(TAG, "[" + mPackageName + "] ICloudMessageListener is unregister.");
                // With no listener registered, the service receives a null reply.
                return null;
            }
            // The reply goes back unchanged when it is null, has a null body, or has a body of at
            // most MAXSIZE bytes in the default charset; a 300 KB body, for example, is logged and
            // replaced by null.
            HMessage reply = mListener.onCloudMessage(message);
            if (reply != null && reply.getBody() != null) {
                if (reply.getBody().getBytes().length > MAXSIZE) {
                    Log.e(TAG, "Size should be less than 204800B");
                    return null;
                }
            }
            return reply;
        }
    };

    public static String getProductBoard(Context context) {

        String productBoard = "";
        try {
            Uri uri = Uri.parse("content://com.mivato.cloudservice.provide");
            // If the provider call fails or returns no Bundle, the exception is caught and the
            // empty default is returned, as it also is when the key is absent.
            Bundle bundle = context.getContentResolver().call(uri, "getProductBoard", null, null);
            productBoard = bundle.getString("ProductBoard", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productBoard;
    }
}
