/*
 * Has a single method, so the tests and the example supply it as a lambda.
 */
package com.mivato.cloudservice.sdk;

/**
 * 接收云服务消息的回调，返回的消息作为回复交给服务端
 */
public interface ICloudMessageListener {
    HMessage onCloudMessage(HMessage message);
}
