package com.mivato.cloudservice.aidl;

import com.mivato.cloudservice.sdk.HMessage;

interface IHttpCallback {
    HMessage onHttpMessage(in HMessage message);
}
