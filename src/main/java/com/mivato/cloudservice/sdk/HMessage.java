/*
 * Carries one string body between an app and the cloud service as a Parcelable. writeToParcel
 * writes only the body, and CREATOR reads it back in the same order into a new message.
 */
package com.mivato.cloudservice.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 云服务与应用之间传递的消息
 */
public class HMessage implements Parcelable {

    private final String mBody;

    public HMessage(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null body is written as a null string, and readString returns it as null.
        dest.writeString(mBody);
    }

    public static final Creator<HMessage> CREATOR = new Creator<HMessage>() {
        @Override
        public HMessage createFromParcel(Parcel in) {
            return new HMessage(in.readString());
        }

        @Override
        public HMessage[] newArray(int size) {
            return new HMessage[size];
        }
    };
}
