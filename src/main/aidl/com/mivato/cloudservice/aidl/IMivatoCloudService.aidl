package com.mivato.cloudservice.aidl;

import com.mivato.cloudservice.aidl.IHttpCallback;

interface IMivatoCloudService {
    void join(IBinder binder, String packageName, IHttpCallback callback);
    void leave(String packageName);
}
