/*
 * Stand-in for libsystemimage, the camera's native core, written from its Java callers in
 * com.zentetor.flironesdk. It is a plain replacement, not the camera maker's core: it bridges a
 * Device to its delegates, plays the simulated camera, renders frames into images and writes and
 * reads saved frames, in the simple formats below. One camera at a time, as Device keeps one.
 *
 * FRAME channel: a frame is a 16-byte header (EF BE 00 00, then little-endian u32 byte counts of
 * the thermal, visual and status parts) and those parts: width*height little-endian u16 counts,
 * a JPEG, and status text. Status text (also the whole CONFIGURATION channel) is lines name=value:
 * batteryPercentage, batteryChargingState, tuningState, automaticTuning. Commands sent to the
 * camera are the lines performTuning and automaticTuning=0|1. A FILEIO payload that is a zip is a
 * new set of camera files.
 *
 * A saved frame is a JPEG of the rendered image, then the counts, then the frame's JPEG, then a
 * trailer: u32 width, u32 height, u32 JPEG length (little-endian), u8 palette, u8 image type, TFRM.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <jpeglib.h>

#define HEADER_SIZE 16
#define TRAILER_SIZE 18

typedef struct {
    int width, height;
    unsigned char *counts; /* little-endian u16 counts, row by row */
    unsigned char *jpeg;
    size_t jpegLength;
} FrameData;

/* ---- Classes, methods and fields, cached in JNI_OnLoad ---- */

static JavaVM *vm;
static jclass clsDevice, clsFrame, clsLoadedFrame, clsRenderedImage, clsTuningState, clsChargingState,
        clsImageType, clsPalette;
static jmethodID midConnected, midDisconnected, midTuningChanged, midAutomaticChanged, midFrameReceived,
        midPercentage, midChargingState, midChargingGet, midTuningValueOf, midUpdateCameraFiles,
        midStartFrames, midStopFrames, midSendConfig, midFrameInit, midImageInit, midFrameProcessed,
        midMapPut, midOrdinal, midProtocolValue, midImageTypeGet, midPaletteValues, midGetAbsolutePath;
static jfieldID fidNativeReference, fidBackingFile, fidMetaImageType, fidMetaPalette, fidImageImageType,
        fidRenderDelegate, fidFramePalette;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

#define PKG "com/zentetor/flironesdk/"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    clsDevice = global_class(env, PKG "Device");
    clsFrame = global_class(env, PKG "Frame");
    clsLoadedFrame = global_class(env, PKG "LoadedFrame");
    clsRenderedImage = global_class(env, PKG "RenderedImage");
    clsTuningState = global_class(env, PKG "Device$TuningState");
    clsChargingState = global_class(env, PKG "Device$BatteryChargingState");
    clsImageType = global_class(env, PKG "RenderedImage$ImageType");
    clsPalette = global_class(env, PKG "RenderedImage$Palette");
    jclass delegate = (*env)->FindClass(env, PKG "Device$Delegate");
    jclass stream = (*env)->FindClass(env, PKG "Device$StreamDelegate");
    jclass power = (*env)->FindClass(env, PKG "Device$PowerUpdateDelegate");
    jclass communicator = (*env)->FindClass(env, PKG "usb/UsbCommunicator");
    jclass protocol = (*env)->FindClass(env, PKG "usb/UsbCommunicator$ProtocolType");
    jclass processor = (*env)->FindClass(env, PKG "FrameProcessor");
    jclass renderDelegate = (*env)->FindClass(env, PKG "FrameProcessor$Delegate");
    jclass map = (*env)->FindClass(env, "java/util/Map");
    jclass enumClass = (*env)->FindClass(env, "java/lang/Enum");
    jclass file = (*env)->FindClass(env, "java/io/File");

    midConnected = (*env)->GetMethodID(env, delegate, "onDeviceConnected", "(L" PKG "Device;)V");
    midDisconnected = (*env)->GetMethodID(env, delegate, "onDeviceDisconnected", "(L" PKG "Device;)V");
    midTuningChanged = (*env)->GetMethodID(env, delegate, "onTuningStateChanged", "(L" PKG "Device$TuningState;)V");
    midAutomaticChanged = (*env)->GetMethodID(env, delegate, "onAutomaticTuningChanged", "(Z)V");
    midFrameReceived = (*env)->GetMethodID(env, stream, "onFrameReceived", "(L" PKG "Frame;)V");
    midPercentage = (*env)->GetMethodID(env, power, "onBatteryPercentageReceived", "(B)V");
    midChargingState = (*env)->GetMethodID(env, power, "onBatteryChargingStateReceived", "(L" PKG "Device$BatteryChargingState;)V");
    midChargingGet = (*env)->GetStaticMethodID(env, clsChargingState, "get", "(I)L" PKG "Device$BatteryChargingState;");
    midTuningValueOf = (*env)->GetStaticMethodID(env, clsTuningState, "valueOf", "(Ljava/lang/String;)L" PKG "Device$TuningState;");
    midUpdateCameraFiles = (*env)->GetStaticMethodID(env, clsDevice, "updateCameraFiles", "([B)V");
    midStartFrames = (*env)->GetMethodID(env, communicator, "startFrames", "()V");
    midStopFrames = (*env)->GetMethodID(env, communicator, "stopFrames", "()V");
    midSendConfig = (*env)->GetMethodID(env, communicator, "sendConfigData", "([B)V");
    midProtocolValue = (*env)->GetMethodID(env, protocol, "getValue", "()B");
    midFrameInit = (*env)->GetMethodID(env, clsFrame, "<init>", "()V");
    midImageInit = (*env)->GetMethodID(env, clsRenderedImage, "<init>", "(II[BBFIL" PKG "Frame;)V");
    midFrameProcessed = (*env)->GetMethodID(env, renderDelegate, "onFrameProcessed", "(L" PKG "RenderedImage;)V");
    midMapPut = (*env)->GetMethodID(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    midOrdinal = (*env)->GetMethodID(env, enumClass, "ordinal", "()I");
    midImageTypeGet = (*env)->GetStaticMethodID(env, clsImageType, "get", "(B)L" PKG "RenderedImage$ImageType;");
    midPaletteValues = (*env)->GetStaticMethodID(env, clsPalette, "values", "()[L" PKG "RenderedImage$Palette;");
    midGetAbsolutePath = (*env)->GetMethodID(env, file, "getAbsolutePath", "()Ljava/lang/String;");
    fidNativeReference = (*env)->GetFieldID(env, clsFrame, "nativeReference", "J");
    fidBackingFile = (*env)->GetFieldID(env, clsLoadedFrame, "backingFile", "Ljava/io/File;");
    fidMetaImageType = (*env)->GetFieldID(env, clsLoadedFrame, "imageType", "L" PKG "RenderedImage$ImageType;");
    fidMetaPalette = (*env)->GetFieldID(env, clsLoadedFrame, "palette", "L" PKG "RenderedImage$Palette;");
    fidImageImageType = (*env)->GetFieldID(env, clsRenderedImage, "imageType", "L" PKG "RenderedImage$ImageType;");
    fidRenderDelegate = (*env)->GetFieldID(env, processor, "renderDelegate", "L" PKG "FrameProcessor$Delegate;");
    fidFramePalette = (*env)->GetFieldID(env, processor, "framePalette", "L" PKG "RenderedImage$Palette;");
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* ---- The core's state; coreLock guards it and is never held while Java is called ---- */

static pthread_mutex_t coreLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t simulatorWake = PTHREAD_COND_INITIALIZER;
static jobject deviceDelegate, communicator, streamDelegate, powerDelegate;
static int available;
static int thermalWidth, thermalHeight;
static int lastPercentage = -1, lastCharging = -1, lastAutomatic = -1;
static char lastTuning[32];
static unsigned char *pending;
static size_t pendingLength;

static FrameData *simulatedFrames;
static int simulatedCount, simulatedNext, simulatorRunning;
static pthread_t simulatorThread;

static int palettesAreLocked, lockedSpanKnown, lastSpanKnown;
static int lockedMin, lockedMax, lastMin, lastMax;

static void throw_new(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static void replace_ref(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
}

/* A local reference to a global slot, taken under the lock. */
static jobject take_ref(JNIEnv *env, jobject *slot) {
    pthread_mutex_lock(&coreLock);
    jobject local = *slot != NULL ? (*env)->NewLocalRef(env, *slot) : NULL;
    pthread_mutex_unlock(&coreLock);
    return local;
}

static void free_frame(FrameData *frame) {
    if (frame == NULL) return;
    free(frame->counts);
    free(frame->jpeg);
    free(frame);
}

static FrameData *copy_frame(int width, int height, const void *counts, const void *jpeg, size_t jpegLength) {
    FrameData *frame = calloc(1, sizeof(FrameData));
    frame->width = width;
    frame->height = height;
    frame->counts = malloc((size_t) width * height * 2);
    memcpy(frame->counts, counts, (size_t) width * height * 2);
    frame->jpeg = malloc(jpegLength ? jpegLength : 1);
    memcpy(frame->jpeg, jpeg, jpegLength);
    frame->jpegLength = jpegLength;
    return frame;
}

static uint32_t read_u32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

/* ---- Device bridge ---- */

static void report_available(JNIEnv *env, jobject self, int isAvailable) {
    pthread_mutex_lock(&coreLock);
    int changed = available != isAvailable;
    available = isAvailable;
    jobject delegate = deviceDelegate != NULL ? (*env)->NewLocalRef(env, deviceDelegate) : NULL;
    pthread_mutex_unlock(&coreLock);
    if (changed && delegate != NULL) {
        (*env)->CallVoidMethod(env, delegate, isAvailable ? midConnected : midDisconnected, self);
    }
}

/* Applies status text; each value that differs from the last one goes to its delegate call. */
static void apply_status(JNIEnv *env, const char *text, size_t length) {
    size_t start = 0;
    while (start < length && !(*env)->ExceptionCheck(env)) {
        size_t end = start;
        while (end < length && text[end] != '\n') end++;
        char line[96];
        size_t n = end - start < sizeof(line) - 1 ? end - start : sizeof(line) - 1;
        memcpy(line, text + start, n);
        line[n] = 0;
        if (n > 0 && line[n - 1] == '\r') line[n - 1] = 0;
        start = end + 1;
        char *value = strchr(line, '=');
        if (value == NULL) continue;
        *value++ = 0;
        int number = atoi(value);
        jobject target = NULL;
        jmethodID method = NULL;
        jvalue argument;
        pthread_mutex_lock(&coreLock);
        if (strcmp(line, "batteryPercentage") == 0 && number != lastPercentage) {
            lastPercentage = number;
            target = powerDelegate;
            method = midPercentage;
        } else if (strcmp(line, "batteryChargingState") == 0 && number != lastCharging) {
            lastCharging = number;
            target = powerDelegate;
            method = midChargingState;
        } else if (strcmp(line, "tuningState") == 0 && strcmp(value, lastTuning) != 0) {
            snprintf(lastTuning, sizeof(lastTuning), "%s", value);
            target = deviceDelegate;
            method = midTuningChanged;
        } else if (strcmp(line, "automaticTuning") == 0 && (number != 0) != lastAutomatic) {
            lastAutomatic = number != 0;
            target = deviceDelegate;
            method = midAutomaticChanged;
        }
        target = target != NULL ? (*env)->NewLocalRef(env, target) : NULL;
        pthread_mutex_unlock(&coreLock);
        if (target == NULL) continue;
        if (method == midPercentage) {
            argument.b = (jbyte) number;
        } else if (method == midChargingState) {
            argument.l = (*env)->CallStaticObjectMethod(env, clsChargingState, midChargingGet, number);
        } else if (method == midTuningChanged) {
            jstring name = (*env)->NewStringUTF(env, value);
            argument.l = (*env)->CallStaticObjectMethod(env, clsTuningState, midTuningValueOf, name);
        } else {
            argument.z = (jboolean) (number != 0);
        }
        if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethodA(env, target, method, &argument);
        (*env)->DeleteLocalRef(env, target);
    }
}

static jobject new_frame_object(JNIEnv *env, FrameData *data) {
    jobject frame = (*env)->NewObject(env, clsFrame, midFrameInit);
    if (frame == NULL) {
        free_frame(data);
        return NULL;
    }
    (*env)->SetLongField(env, frame, fidNativeReference, (jlong) (intptr_t) data);
    return frame;
}

/* Hands the frame data, as a new Frame, to the stream delegate; releases the delegate's local ref. */
static void deliver_frame(JNIEnv *env, jobject delegate, FrameData *data) {
    jobject frame = new_frame_object(env, data);
    if (frame != NULL) (*env)->CallVoidMethod(env, delegate, midFrameReceived, frame);
    (*env)->DeleteLocalRef(env, frame);
    (*env)->DeleteLocalRef(env, delegate);
}

/* Gathers FRAME channel bytes; delivers each whole frame and applies its status part. */
static void receive_frame_bytes(JNIEnv *env, const unsigned char *bytes, size_t length) {
    pthread_mutex_lock(&coreLock);
    pending = realloc(pending, pendingLength + length);
    memcpy(pending + pendingLength, bytes, length);
    pendingLength += length;
    for (;;) {
        size_t start = 0;
        while (start + 4 <= pendingLength && memcmp(pending + start, "\xEF\xBE\x00\x00", 4) != 0) start++;
        if (start + 4 > pendingLength) start = pendingLength > 3 ? pendingLength - 3 : 0;
        memmove(pending, pending + start, pendingLength - start);
        pendingLength -= start;
        if (pendingLength < HEADER_SIZE) break;
        size_t thermal = read_u32(pending + 4), visual = read_u32(pending + 8), status = read_u32(pending + 12);
        size_t total = HEADER_SIZE + thermal + visual + status;
        if (pendingLength < total) break;
        unsigned char *frame = malloc(total);
        memcpy(frame, pending, total);
        memmove(pending, pending + total, pendingLength - total);
        pendingLength -= total;
        int width = thermalWidth, height = thermalHeight;
        pthread_mutex_unlock(&coreLock);
        if (thermal == (size_t) width * height * 2 && width > 0) {
            jobject delegate = take_ref(env, &streamDelegate);
            if (delegate != NULL) {
                deliver_frame(env, delegate, copy_frame(width, height, frame + HEADER_SIZE, frame + HEADER_SIZE + thermal, visual));
            }
            apply_status(env, (const char *) frame + HEADER_SIZE + thermal + visual, status);
        }
        free(frame);
        pthread_mutex_lock(&coreLock);
        if ((*env)->ExceptionCheck(env)) break;
    }
    pthread_mutex_unlock(&coreLock);
}

static void send_command(JNIEnv *env, const char *command) {
    jobject target = take_ref(env, &communicator);
    if (target == NULL) return;
    jsize length = (jsize) strlen(command);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) command);
    (*env)->CallVoidMethod(env, target, midSendConfig, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, target);
}

static void call_communicator(JNIEnv *env, jmethodID method) {
    jobject target = take_ref(env, &communicator);
    if (target != NULL) (*env)->CallVoidMethod(env, target, method);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_initNativeBridge(JNIEnv *env, jobject self, jobject delegate) {
    pthread_mutex_lock(&coreLock);
    replace_ref(env, &deviceDelegate, delegate);
    replace_ref(env, &streamDelegate, NULL);
    replace_ref(env, &powerDelegate, NULL);
    available = 0;
    lastPercentage = lastCharging = lastAutomatic = -1;
    lastTuning[0] = 0;
    pendingLength = 0;
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_setUsbCommunicator(JNIEnv *env, jobject self, jobject usbCommunicator) {
    pthread_mutex_lock(&coreLock);
    replace_ref(env, &communicator, usbCommunicator);
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_deviceConnectionDidChange(JNIEnv *env, jobject self, jboolean isConnected) {
    report_available(env, self, isConnected);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_handleDataFromDevice(JNIEnv *env, jobject self, jbyteArray buffer, jobject type) {
    jsize length = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    switch ((*env)->CallByteMethod(env, type, midProtocolValue)) {
        case 1: /* CONFIGURATION */
            apply_status(env, (const char *) bytes, length);
            break;
        case 2: /* FILEIO */
            if (length >= 4 && memcmp(bytes, "PK\3\4", 4) == 0) {
                (*env)->CallStaticVoidMethod(env, clsDevice, midUpdateCameraFiles, buffer);
            }
            break;
        case 4: /* FRAME */
            receive_frame_bytes(env, (const unsigned char *) bytes, length);
            break;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_startFrameStream(JNIEnv *env, jobject self, jobject delegate) {
    pthread_mutex_lock(&coreLock);
    replace_ref(env, &streamDelegate, delegate);
    pthread_mutex_unlock(&coreLock);
    call_communicator(env, midStartFrames);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_stopFrameStream(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&coreLock);
    replace_ref(env, &streamDelegate, NULL);
    pthread_mutex_unlock(&coreLock);
    call_communicator(env, midStopFrames);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_setPowerUpdateDelegate(JNIEnv *env, jobject self, jobject delegate) {
    char status[80] = "";
    pthread_mutex_lock(&coreLock);
    replace_ref(env, &powerDelegate, delegate);
    if (lastPercentage >= 0) snprintf(status, sizeof(status), "batteryPercentage=%d\n", lastPercentage);
    if (lastCharging >= 0) snprintf(status + strlen(status), 40, "batteryChargingState=%d\n", lastCharging);
    lastPercentage = lastCharging = -1;
    pthread_mutex_unlock(&coreLock);
    /* The last known values are reported again at once. */
    apply_status(env, status, strlen(status));
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_performTuning(JNIEnv *env, jobject self) {
    send_command(env, "performTuning\n");
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_setAutomaticTuning(JNIEnv *env, jobject self, jboolean engage) {
    send_command(env, engage ? "automaticTuning=1\n" : "automaticTuning=0\n");
}

/* ---- Simulated camera ---- */

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_clearSimulatedFrames(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&coreLock);
    for (int i = 0; i < simulatedCount; i++) {
        free(simulatedFrames[i].counts);
        free(simulatedFrames[i].jpeg);
    }
    simulatedCount = simulatedNext = 0;
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_addSimulatedFrame(JNIEnv *env, jobject self, jbyteArray thermal, jbyteArray rgb) {
    jsize thermalLength = (*env)->GetArrayLength(env, thermal), rgbLength = (*env)->GetArrayLength(env, rgb);
    pthread_mutex_lock(&coreLock);
    int width = thermalWidth, height = thermalHeight;
    pthread_mutex_unlock(&coreLock);
    if (thermalLength != width * height * 2) {
        throw_new(env, "java/lang/IllegalArgumentException", "thermal frame data has the wrong length");
        return;
    }
    jbyte *counts = (*env)->GetByteArrayElements(env, thermal, NULL);
    jbyte *jpeg = (*env)->GetByteArrayElements(env, rgb, NULL);
    FrameData *frame = copy_frame(width, height, counts, jpeg, rgbLength);
    (*env)->ReleaseByteArrayElements(env, thermal, counts, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rgb, jpeg, JNI_ABORT);
    pthread_mutex_lock(&coreLock);
    simulatedFrames = realloc(simulatedFrames, (simulatedCount + 1) * sizeof(FrameData));
    simulatedFrames[simulatedCount++] = *frame;
    pthread_mutex_unlock(&coreLock);
    free(frame);
}

static void *simulator_loop(void *unused) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    pthread_mutex_lock(&coreLock);
    while (simulatorRunning) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 100000000L;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&simulatorWake, &coreLock, &until);
        if (!simulatorRunning || simulatedCount == 0 || streamDelegate == NULL) continue;
        FrameData *source = &simulatedFrames[simulatedNext++ % simulatedCount];
        FrameData *copy = copy_frame(source->width, source->height, source->counts, source->jpeg, source->jpegLength);
        jobject delegate = (*env)->NewLocalRef(env, streamDelegate);
        pthread_mutex_unlock(&coreLock);
        deliver_frame(env, delegate, copy);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        pthread_mutex_lock(&coreLock);
    }
    pthread_mutex_unlock(&coreLock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_startSimulator(JNIEnv *env, jobject self) {
    report_available(env, self, 1);
    pthread_mutex_lock(&coreLock);
    if (!simulatorRunning) {
        simulatorRunning = 1;
        pthread_create(&simulatorThread, NULL, simulator_loop, NULL);
    }
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_stopSimulator(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&coreLock);
    int wasRunning = simulatorRunning;
    simulatorRunning = 0;
    pthread_cond_broadcast(&simulatorWake);
    pthread_mutex_unlock(&coreLock);
    if (wasRunning) {
        if (pthread_equal(pthread_self(), simulatorThread)) pthread_detach(simulatorThread);
        else pthread_join(simulatorThread, NULL);
    }
    report_available(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_setBatteryChargePercentage(JNIEnv *env, jobject self, jfloat percent) {
    char status[40];
    snprintf(status, sizeof(status), "batteryPercentage=%d\n", (int) percent);
    apply_status(env, status, strlen(status));
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_setNativeChargeCableState(JNIEnv *env, jobject self, jboolean isConnected) {
    apply_status(env, isConnected ? "batteryChargingState=2\n" : "batteryChargingState=1\n", 23);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_usb_UsbCommunicator_sendConfigDataToSimulatedDevice(JNIEnv *env, jobject self, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    char *text = calloc(1, length + 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) text);
    char *rest = NULL;
    for (char *line = strtok_r(text, "\n", &rest); line != NULL; line = strtok_r(NULL, "\n", &rest)) {
        if (strcmp(line, "performTuning") == 0) {
            apply_status(env, "tuningState=InProgress\ntuningState=Tuned\n", 40);
        } else if (strncmp(line, "automaticTuning=", 16) == 0) {
            apply_status(env, line, strlen(line));
        }
    }
    free(text);
}

/* ---- Frames ---- */

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Frame_nativeFinalize(JNIEnv *env, jobject self) {
    free_frame((FrameData *) (intptr_t) (*env)->GetLongField(env, self, fidNativeReference));
    (*env)->SetLongField(env, self, fidNativeReference, 0);
}

/* ---- Rendering ---- */

#define TYPE_LINEAR 0x01
#define TYPE_THERMAL 0x02
#define TYPE_BLENDED 0x04
#define TYPE_JPEG 0x08
#define TYPE_ALIGNED 0x10
#define TYPE_KELVIN 0x20
#define TYPE_YCBCR 0x90

static const int imageTypes[] = {TYPE_LINEAR, TYPE_THERMAL, TYPE_BLENDED, TYPE_ALIGNED, TYPE_KELVIN, TYPE_JPEG, TYPE_YCBCR};

/* Colour stops of each palette, in RenderedImage.Palette order. */
static const unsigned char paletteStops[9][7][3] = {
        {{0, 0, 0}, {32, 0, 140}, {180, 0, 150}, {255, 90, 0}, {255, 200, 0}, {255, 255, 255}},
        {{0, 0, 0}, {255, 255, 255}},
        {{0, 0, 255}, {0, 255, 255}, {0, 255, 0}, {255, 255, 0}, {255, 0, 0}},
        {{0, 0, 0}, {0, 0, 255}, {0, 255, 0}, {255, 255, 0}, {255, 0, 0}, {255, 255, 255}},
        {{0, 0, 40}, {0, 60, 200}, {0, 200, 255}, {255, 255, 255}, {255, 180, 0}},
        {{0, 0, 0}, {120, 0, 0}, {255, 60, 0}, {255, 200, 0}, {255, 255, 200}},
        {{255, 0, 0}, {255, 255, 0}, {0, 255, 0}, {0, 255, 255}, {0, 0, 255}, {255, 0, 255}, {255, 0, 0}},
        {{0, 0, 255}, {128, 128, 128}, {255, 255, 255}},
        {{0, 0, 0}, {128, 128, 128}, {255, 0, 0}}};
static const int paletteStopCount[9] = {6, 2, 5, 6, 5, 5, 7, 3, 3};

static int count_at(const FrameData *frame, int i) {
    return frame->counts[i * 2] | (frame->counts[i * 2 + 1] << 8);
}

static unsigned char clamp_byte(float value) {
    return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) lroundf(value);
}

struct error_jump {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void error_exit(j_common_ptr info) {
    longjmp(((struct error_jump *) info->err)->jump, 1);
}

/* Decodes a JPEG to R,G,B rows, or only reads its size when pixels is 0; NULL when it is no JPEG. */
static unsigned char *decode_jpeg(const unsigned char *data, size_t length, int *width, int *height, int pixels) {
    struct jpeg_decompress_struct cinfo;
    struct error_jump jerr;
    unsigned char *volatile out = NULL;
    *width = *height = 0;
    cinfo.err = jpeg_std_error(&jerr.mgr);
    jerr.mgr.error_exit = error_exit;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(out);
        *width = *height = 0;
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, data, length);
    jpeg_read_header(&cinfo, TRUE);
    *width = cinfo.image_width;
    *height = cinfo.image_height;
    if (pixels) {
        cinfo.out_color_space = JCS_RGB;
        jpeg_start_decompress(&cinfo);
        out = malloc((size_t) cinfo.output_width * cinfo.output_height * 3);
        while (cinfo.output_scanline < cinfo.output_height) {
            JSAMPROW row = out + (size_t) cinfo.output_scanline * cinfo.output_width * 3;
            jpeg_read_scanlines(&cinfo, &row, 1);
        }
        jpeg_finish_decompress(&cinfo);
    }
    jpeg_destroy_decompress(&cinfo);
    return out;
}

/* The frame's min..max, or the locked span; lockPalettes keeps the span stretched last. */
static void thermal_span(const FrameData *frame, int *low, int *high) {
    int min = 65535, max = 0;
    for (int i = 0; i < frame->width * frame->height; i++) {
        int count = count_at(frame, i);
        if (count < min) min = count;
        if (count > max) max = count;
    }
    pthread_mutex_lock(&coreLock);
    if (palettesAreLocked && !lockedSpanKnown) {
        lockedMin = min;
        lockedMax = max;
        lockedSpanKnown = 1;
    }
    *low = lastMin = palettesAreLocked ? lockedMin : min;
    *high = lastMax = palettesAreLocked ? lockedMax : max;
    lastSpanKnown = 1;
    pthread_mutex_unlock(&coreLock);
}

static void thermal_rgba(const FrameData *frame, int palette, unsigned char *out) {
    int low, high;
    thermal_span(frame, &low, &high);
    if (palette < 0 || palette > 8) palette = 0;
    int stops = paletteStopCount[palette];
    for (int i = 0; i < frame->width * frame->height; i++) {
        float t = high > low ? (float) (count_at(frame, i) - low) / (high - low) : 0;
        t = (t < 0 ? 0 : t > 1 ? 1 : t) * (stops - 1);
        int stop = t >= stops - 1 ? stops - 2 : (int) t;
        float part = t - stop;
        for (int c = 0; c < 3; c++) {
            out[i * 4 + c] = clamp_byte(paletteStops[palette][stop][c] * (1 - part) + paletteStops[palette][stop + 1][c] * part);
        }
        out[i * 4 + 3] = 255;
    }
}

/* The frame's JPEG turned a quarter clockwise, scaled to the thermal size and moved left. */
static unsigned char *aligned_visible(const FrameData *frame, float msxDistance) {
    int width = frame->width, height = frame->height, sourceWidth, sourceHeight;
    unsigned char *out = calloc((size_t) width * height * 3, 1);
    unsigned char *source = decode_jpeg(frame->jpeg, frame->jpegLength, &sourceWidth, &sourceHeight, 1);
    if (source == NULL) return out;
    float distanceShift = msxDistance > 0 ? 4.0f / msxDistance : 0;
    int shift = distanceShift >= width ? width : (int) lroundf(distanceShift);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int alignedX = x + shift < width ? x + shift : width - 1;
            int rotatedX = alignedX * sourceHeight / width, rotatedY = y * sourceWidth / height;
            const unsigned char *pixel = source + ((size_t) (sourceHeight - 1 - rotatedX) * sourceWidth + rotatedY) * 3;
            memcpy(out + ((size_t) y * width + x) * 3, pixel, 3);
        }
    }
    free(source);
    return out;
}

static float luma(const unsigned char *rgb) {
    return 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
}

/* Renders one image type; its pixels, size and byte count go to the out parameters. */
static unsigned char *render_pixels(const FrameData *frame, int type, int palette, float emissivity, float msxDistance,
                                    int *width, int *height, size_t *size) {
    int w = *width = frame->width, h = *height = frame->height, n = w * h;
    unsigned char *out = NULL;
    *size = (size_t) n * 4;
    if (type == TYPE_LINEAR || type == TYPE_KELVIN) {
        *size = (size_t) n * 2;
        out = malloc(*size);
        memcpy(out, frame->counts, *size);
        if (type == TYPE_KELVIN) {
            double reflected = pow(293.15, 4) * (1 - emissivity);
            for (int i = 0; i < n; i++) {
                double apparent = count_at(frame, i) * 0.04, corrected = (pow(apparent, 4) - reflected) / emissivity;
                double centikelvin = corrected > 0 ? pow(corrected, 0.25) * 100 : 0;
                int value = centikelvin > 65535 ? 65535 : centikelvin > 0 ? (int) lround(centikelvin) : 0;
                out[i * 2] = value & 0xFF;
                out[i * 2 + 1] = value >> 8;
            }
        }
    } else if (type == TYPE_JPEG) {
        decode_jpeg(frame->jpeg, frame->jpegLength, width, height, 0);
        *size = frame->jpegLength;
        out = malloc(*size ? *size : 1);
        memcpy(out, frame->jpeg, *size);
    } else if (type == TYPE_THERMAL || type == TYPE_BLENDED) {
        out = malloc(*size);
        thermal_rgba(frame, palette, out);
        if (type == TYPE_BLENDED) {
            unsigned char *visible = aligned_visible(frame, msxDistance);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    const unsigned char *p = visible + ((size_t) y * w + x) * 3;
                    float around = luma(visible + ((size_t) y * w + (x > 0 ? x - 1 : x)) * 3)
                                   + luma(visible + ((size_t) y * w + (x < w - 1 ? x + 1 : x)) * 3)
                                   + luma(visible + ((size_t) (y > 0 ? y - 1 : y) * w + x) * 3)
                                   + luma(visible + ((size_t) (y < h - 1 ? y + 1 : y) * w + x) * 3);
                    float detail = luma(p) - around / 4;
                    for (int c = 0; c < 3; c++) out[(y * w + x) * 4 + c] = clamp_byte(out[(y * w + x) * 4 + c] + detail);
                }
            }
            free(visible);
        }
    } else {
        unsigned char *visible = aligned_visible(frame, msxDistance);
        out = malloc(*size);
        for (int i = 0; i < n; i++) {
            const unsigned char *p = visible + (size_t) i * 3;
            if (type == TYPE_YCBCR) {
                out[i * 4] = clamp_byte(luma(p));
                out[i * 4 + 1] = clamp_byte(128 - 0.168736f * p[0] - 0.331264f * p[1] + 0.5f * p[2]);
                out[i * 4 + 2] = clamp_byte(128 + 0.5f * p[0] - 0.418688f * p[1] - 0.081312f * p[2]);
            } else {
                memcpy(out + i * 4, p, 3);
            }
            out[i * 4 + 3] = 255;
        }
        free(visible);
    }
    return out;
}

static jobject render_image(JNIEnv *env, const FrameData *frame, int type, int palette, float emissivity, float msxDistance, jobject source) {
    int width, height;
    size_t size;
    unsigned char *pixels = render_pixels(frame, type, palette, emissivity, msxDistance, &width, &height, &size);
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (const jbyte *) pixels);
    free(pixels);
    jobject image = (*env)->NewObject(env, clsRenderedImage, midImageInit, width, height, array, (jbyte) type,
                                      emissivity, palette, source);
    (*env)->DeleteLocalRef(env, array);
    return image;
}

/* Reads a saved frame's data and trailer; NULL when the file cannot be read or has no trailer. */
static FrameData *read_saved(const char *path, unsigned char trailer[TRAILER_SIZE]) {
    FILE *file = fopen(path, "rb");
    FrameData *frame = NULL;
    if (file == NULL) return NULL;
    fseek(file, 0, SEEK_END);
    long long size = ftell(file);
    if (size >= TRAILER_SIZE && fseek(file, (long) (size - TRAILER_SIZE), SEEK_SET) == 0
        && fread(trailer, 1, TRAILER_SIZE, file) == TRAILER_SIZE && memcmp(trailer + 14, "TFRM", 4) == 0) {
        long long width = read_u32(trailer), height = read_u32(trailer + 4), jpegLength = read_u32(trailer + 8);
        long long countsAt = size - TRAILER_SIZE - jpegLength - width * height * 2;
        if (countsAt >= 0 && width > 0 && height > 0) {
            frame = calloc(1, sizeof(FrameData));
            frame->width = (int) width;
            frame->height = (int) height;
            frame->counts = malloc(width * height * 2);
            frame->jpeg = malloc(jpegLength ? jpegLength : 1);
            frame->jpegLength = jpegLength;
            fseek(file, (long) countsAt, SEEK_SET);
            if (fread(frame->counts, 1, width * height * 2, file) != (size_t) (width * height * 2)
                || fread(frame->jpeg, 1, jpegLength, file) != (size_t) jpegLength) {
                free_frame(frame);
                frame = NULL;
            }
        }
    }
    fclose(file);
    return frame;
}

static FrameData *read_saved_string(JNIEnv *env, jstring path, unsigned char trailer[TRAILER_SIZE]) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FrameData *frame = read_saved(chars, trailer);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (frame == NULL) throw_new(env, "java/lang/IllegalArgumentException", "not a saved frame");
    return frame;
}

/* A live frame's own data, or a LoadedFrame's read from its file (then *owned is set). */
static FrameData *frame_data(JNIEnv *env, jobject frame, int *owned) {
    unsigned char trailer[TRAILER_SIZE];
    *owned = 0;
    if ((*env)->IsInstanceOf(env, frame, clsLoadedFrame)) {
        jobject file = (*env)->GetObjectField(env, frame, fidBackingFile);
        jstring path = (*env)->CallObjectMethod(env, file, midGetAbsolutePath);
        *owned = 1;
        return read_saved_string(env, path, trailer);
    }
    FrameData *data = (FrameData *) (intptr_t) (*env)->GetLongField(env, frame, fidNativeReference);
    if (data == NULL) throw_new(env, "java/lang/IllegalStateException", "the frame holds no data");
    return data;
}

/* Renders every type in the mask; into the map if one is given, else to the render delegate. */
static void render_all(JNIEnv *env, jobject processor, jobject map, const FrameData *data, jobject frame,
                       jbyte types, jfloat emissivity, jfloat msxDistance) {
    jobject images[7];
    int count = 0;
    jobject framePalette = (*env)->GetObjectField(env, processor, fidFramePalette);
    int palette = framePalette != NULL ? (*env)->CallIntMethod(env, framePalette, midOrdinal) : 0;
    for (int i = 0; i < 7; i++) {
        if (((unsigned char) types & imageTypes[i]) == imageTypes[i]) {
            images[count++] = render_image(env, data, imageTypes[i], palette, emissivity, msxDistance, frame);
        }
    }
    jobject delegate = map == NULL ? (*env)->GetObjectField(env, processor, fidRenderDelegate) : NULL;
    for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
        if (map != NULL) {
            jobject key = (*env)->GetObjectField(env, images[i], fidImageImageType);
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, midMapPut, key, images[i]));
        } else if (delegate != NULL) {
            (*env)->CallVoidMethod(env, delegate, midFrameProcessed, images[i]);
        }
    }
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_setupAppCore(JNIEnv *env, jclass cls, jstring path, jint width, jint height) {
    /* The stand-in reads nothing from the camera files; it keeps the thermal size. */
    pthread_mutex_lock(&coreLock);
    thermalWidth = width;
    thermalHeight = height;
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_lockPalettes(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&coreLock);
    palettesAreLocked = 1;
    lockedSpanKnown = lastSpanKnown;
    lockedMin = lastMin;
    lockedMax = lastMax;
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_unlockPalettes(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&coreLock);
    palettesAreLocked = lockedSpanKnown = 0;
    pthread_mutex_unlock(&coreLock);
}

JNIEXPORT jboolean JNICALL Java_com_zentetor_flironesdk_FrameProcessor_palettesLocked(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&coreLock);
    jboolean locked = (jboolean) palettesAreLocked;
    pthread_mutex_unlock(&coreLock);
    return locked;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_processFrame(JNIEnv *env, jobject self, jobject frame, jbyte types, jfloat emissivity, jfloat msxDistance) {
    int owned;
    FrameData *data = frame_data(env, frame, &owned);
    if (data == NULL) return;
    render_all(env, self, NULL, data, frame, types, emissivity, msxDistance);
    if (owned) free_frame(data);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_processFrameSynchronous(JNIEnv *env, jobject self, jobject map, jobject frame, jbyte types, jfloat emissivity, jfloat msxDistance) {
    int owned;
    FrameData *data = frame_data(env, frame, &owned);
    if (data == NULL) return;
    render_all(env, self, map, data, frame, types, emissivity, msxDistance);
    if (owned) free_frame(data);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_processFrameFromFileSynchronous(JNIEnv *env, jobject self, jobject map, jstring path, jobject frame, jbyte types, jfloat emissivity, jfloat msxDistance) {
    unsigned char trailer[TRAILER_SIZE];
    FrameData *data = read_saved_string(env, path, trailer);
    if (data == NULL) return;
    render_all(env, self, map, data, frame, types, emissivity, msxDistance);
    free_frame(data);
}

/* ---- Saved frames ---- */

static void put_u32(unsigned char *p, uint32_t value) {
    for (int i = 0; i < 4; i++) p[i] = (value >> (8 * i)) & 0xFF;
}

/* A JPEG of R,G,B,A pixels; NULL if libjpeg fails. */
static unsigned char *encode_rgba(unsigned char *pixels, int width, int height, unsigned long *size) {
    struct jpeg_compress_struct cinfo;
    struct error_jump jerr;
    unsigned char *volatile jpeg = NULL;
    cinfo.err = jpeg_std_error(&jerr.mgr);
    jerr.mgr.error_exit = error_exit;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_compress(&cinfo);
        free(jpeg);
        return NULL;
    }
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, (unsigned char **) &jpeg, size);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = 4;
    cinfo.in_color_space = JCS_EXT_RGBA;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 90, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = pixels + (size_t) cinfo.next_scanline * width * 4;
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    return jpeg;
}

JNIEXPORT jint JNICALL Java_com_zentetor_flironesdk_Frame_writeFrame(JNIEnv *env, jobject self, jstring filePath, jint palette, jbyte imageType) {
    int owned, width, height;
    size_t size;
    unsigned long jpegSize = 0;
    FrameData *data = frame_data(env, self, &owned);
    if (data == NULL) return -1;
    unsigned char *pixels = render_pixels(data, (unsigned char) imageType, palette, 0.95f, 1.0f, &width, &height, &size);
    unsigned char *jpeg = encode_rgba(pixels, width, height, &jpegSize);
    free(pixels);

    unsigned char trailer[TRAILER_SIZE];
    put_u32(trailer, data->width);
    put_u32(trailer + 4, data->height);
    put_u32(trailer + 8, (uint32_t) data->jpegLength);
    trailer[12] = (unsigned char) palette;
    trailer[13] = (unsigned char) imageType;
    memcpy(trailer + 14, "TFRM", 4);
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    FILE *file = fopen(path, "wb");
    int written = file != NULL && jpeg != NULL && fwrite(jpeg, 1, jpegSize, file) == jpegSize
                  && fwrite(data->counts, 2, (size_t) data->width * data->height, file) == (size_t) data->width * data->height
                  && fwrite(data->jpeg, 1, data->jpegLength, file) == data->jpegLength
                  && fwrite(trailer, 1, TRAILER_SIZE, file) == TRAILER_SIZE;
    if (file != NULL && fclose(file) != 0) written = 0;
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    free(jpeg);
    if (owned) free_frame(data);
    if (!written) {
        throw_new(env, "java/io/IOException", "the frame file cannot be written");
        return -1;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_LoadedFrame_loadMetadata(JNIEnv *env, jobject self, jstring path) {
    unsigned char trailer[TRAILER_SIZE];
    FrameData *data = read_saved_string(env, path, trailer);
    if (data == NULL) return;
    free_frame(data);
    jobject type = (*env)->CallStaticObjectMethod(env, clsImageType, midImageTypeGet, (jbyte) trailer[13]);
    jobjectArray palettes = (*env)->CallStaticObjectMethod(env, clsPalette, midPaletteValues);
    jobject palette = trailer[12] < (*env)->GetArrayLength(env, palettes) ? (*env)->GetObjectArrayElement(env, palettes, trailer[12]) : NULL;
    (*env)->SetObjectField(env, self, fidMetaImageType, type);
    (*env)->SetObjectField(env, self, fidMetaPalette, palette);
}
