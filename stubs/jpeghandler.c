/*
 * Stand-in for libjpeghandler, the native JPEG encoder behind com.fentavia.webcam.video.JpegHandler,
 * written from its Java caller over libjpeg. initRgb / initYuv remember the frame size and quality
 * for that input kind and return a frame buffer for the caller to fill (R,G,B bytes, or NV21: a Y
 * plane, then interleaved V,U at half resolution); encodeRGB24 / encodeYUV420SP return a baseline
 * JPEG of such a frame.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

typedef struct {
    int width, height, quality, ready;
} Setup;

static Setup rgbSetup, yuvSetup;

struct error_jump {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void error_exit(j_common_ptr info) {
    longjmp(((struct error_jump *) info->err)->jump, 1);
}

static void throw_new(JNIEnv *env, const char *className, const char *message) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static jbyteArray init(JNIEnv *env, Setup *setup, jint width, jint height, jint quality, jsize size) {
    setup->width = width;
    setup->height = height;
    setup->quality = quality;
    setup->ready = 1;
    return (*env)->NewByteArray(env, size);
}

JNIEXPORT jbyteArray JNICALL Java_com_fentavia_webcam_video_JpegHandler_initRgb(JNIEnv *env, jobject self, jint width, jint height, jint quality) {
    return init(env, &rgbSetup, width, height, quality, width * height * 3);
}

JNIEXPORT jbyteArray JNICALL Java_com_fentavia_webcam_video_JpegHandler_initYuv(JNIEnv *env, jobject self, jint width, jint height, jint quality) {
    return init(env, &yuvSetup, width, height, quality, width * height * 3 / 2);
}

/* Encodes one frame; yuv selects NV21 input, which is handed to libjpeg as Y, Cb, Cr rows. */
static jbyteArray encode(JNIEnv *env, const Setup *setup, jbyteArray image, int yuv) {
    if (!setup->ready) {
        throw_new(env, "java/lang/IllegalStateException", "encoder is not initialised");
        return NULL;
    }
    int w = setup->width, h = setup->height;
    jsize needed = yuv ? w * h * 3 / 2 : w * h * 3;
    if (image == NULL || (*env)->GetArrayLength(env, image) < needed) {
        throw_new(env, "java/lang/IllegalArgumentException", "image is shorter than the frame");
        return NULL;
    }
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    const unsigned char *src = (const unsigned char *) pixels;
    unsigned char *row = malloc((size_t) w * 3);
    unsigned char *out = NULL;
    unsigned long outSize = 0;
    struct jpeg_compress_struct cinfo;
    struct error_jump jerr;
    jbyteArray result = NULL;

    cinfo.err = jpeg_std_error(&jerr.mgr);
    jerr.mgr.error_exit = error_exit;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_compress(&cinfo);
        free(row);
        free(out);
        (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
        throw_new(env, "java/lang/IllegalStateException", "JPEG encoding failed");
        return NULL;
    }
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, &out, &outSize);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = 3;
    cinfo.in_color_space = yuv ? JCS_YCbCr : JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, setup->quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        int y = cinfo.next_scanline;
        const unsigned char *line = row;
        if (yuv) {
            const unsigned char *vu = src + w * h + (y / 2) * w;
            for (int x = 0; x < w; x++) {
                row[x * 3] = src[y * w + x];
                row[x * 3 + 1] = vu[(x & ~1) + 1];
                row[x * 3 + 2] = vu[x & ~1];
            }
        } else {
            line = src + (size_t) y * w * 3;
        }
        JSAMPROW rows[1] = {(JSAMPROW) line};
        jpeg_write_scanlines(&cinfo, rows, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    free(row);
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);

    result = (*env)->NewByteArray(env, (jsize) outSize);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) outSize, (jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_fentavia_webcam_video_JpegHandler_encodeRGB24(JNIEnv *env, jobject self, jbyteArray image) {
    return encode(env, &rgbSetup, image, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_fentavia_webcam_video_JpegHandler_encodeYUV420SP(JNIEnv *env, jobject self, jbyteArray image) {
    return encode(env, &yuvSetup, image, 1);
}
