/*
 * Stand-in for the device's native key source libjeejioinput_jni.so, for the tests and the example
 * only. It reads Linux input_event records from the device named by JEEJIO_INPUT_DEVICE
 * (/dev/input/event0 when unset) and posts each key record to InputEventService as
 * (100, code, value); a device it cannot open is posted as (200, errno, 0).
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <linux/input.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

#define INPUT_EVENT_INFO 100
#define INPUT_EVENT_ERROR 200

static JavaVM *vm;
static jclass service_class;
static jfieldID native_context;
static jmethodID post_event;

static void post(JNIEnv *env, jobject ref, int what, int arg1, int arg2) {
    (*env)->CallStaticVoidMethod(env, service_class, post_event, ref, what, arg1, arg2);
}

static void *read_events(void *ref) {
    JNIEnv *env;
    struct input_event event;
    const char *device = getenv("JEEJIO_INPUT_DEVICE");
    int fd = open(device ? device : "/dev/input/event0", O_RDONLY);
    int error = errno;

    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    if (fd < 0) {
        post(env, ref, INPUT_EVENT_ERROR, error, 0);
    } else {
        while (read(fd, &event, sizeof(event)) == sizeof(event)) {
            if (event.type == EV_KEY) {
                post(env, ref, INPUT_EVENT_INFO, event.code, event.value);
            }
        }
        close(fd);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_mivato_input_InputEventService_native_1init(JNIEnv *env, jclass clazz) {
    (*env)->GetJavaVM(env, &vm);
    service_class = (*env)->NewGlobalRef(env, clazz);
    native_context = (*env)->GetFieldID(env, clazz, "mNativeContext", "J");
    post_event = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative", "(Ljava/lang/Object;III)V");
}

JNIEXPORT void JNICALL Java_mivato_input_InputEventService_native_1setup(JNIEnv *env, jobject thiz, jobject ref) {
    (*env)->SetLongField(env, thiz, native_context, (jlong) (intptr_t) (*env)->NewGlobalRef(env, ref));
}

JNIEXPORT void JNICALL Java_mivato_input_InputEventService_native_1start(JNIEnv *env, jobject thiz) {
    pthread_t thread;
    jobject ref = (jobject) (intptr_t) (*env)->GetLongField(env, thiz, native_context);

    if (pthread_create(&thread, NULL, read_events, ref) == 0) {
        pthread_detach(thread);
    }
}

JNIEXPORT void JNICALL Java_mivato_input_InputEventService_native_1finalize(JNIEnv *env, jobject thiz) {
    jobject ref = (jobject) (intptr_t) (*env)->GetLongField(env, thiz, native_context);

    if (ref) {
        (*env)->DeleteGlobalRef(env, ref);
        (*env)->SetLongField(env, thiz, native_context, 0);
    }
}
