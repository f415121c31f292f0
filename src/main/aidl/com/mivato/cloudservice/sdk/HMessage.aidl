package com.mivato.cloudservice.sdk;

parcelable HMessage;
