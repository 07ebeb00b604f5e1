/*
 * Native side of TurboJpegEncoder (library myJNI): encodes one RGBA_8888 frame to JPEG with
 * libjpeg-turbo's TurboJPEG API.
 */
#include <jni.h>
#include <turbojpeg.h>

/*
 * format 0 is RGBA_8888, 4 bytes a pixel, pitch bytes a row (row padding included). The JPEG is
 * written to jpeg_bits from offset 0 and its length returned; -1 on an encoder error, an unknown
 * format, or a JPEG longer than jpeg_bits.
 */
JNIEXPORT jint JNICALL Java_com_example_luke_t6dongle_TurboJpegEncoder_JpegturboEncode(
        JNIEnv *env, jobject thiz, jint width, jint height, jint pitch, jint format,
        jbyteArray rgb_bits, jbyteArray jpeg_bits, jint quality)
{
    unsigned char *jpeg = NULL;
    unsigned long jpeg_size = 0;
    jint result = -1;
    tjhandle handle;
    jbyte *rgb;
    int status;

    if (format != 0 || (*env)->GetArrayLength(env, rgb_bits) < (jsize)pitch * (height - 1) + width * 4)
        return -1;
    handle = tjInitCompress();
    if (handle == NULL)
        return -1;
    rgb = (*env)->GetByteArrayElements(env, rgb_bits, NULL);
    status = tjCompress2(handle, (unsigned char *)rgb, width, pitch, height, TJPF_RGBA,
                         &jpeg, &jpeg_size, TJSAMP_420, quality, TJFLAG_FASTDCT);
    (*env)->ReleaseByteArrayElements(env, rgb_bits, rgb, JNI_ABORT);
    if (status == 0 && jpeg_size <= (unsigned long)(*env)->GetArrayLength(env, jpeg_bits)) {
        (*env)->SetByteArrayRegion(env, jpeg_bits, 0, (jsize)jpeg_size, (const jbyte *)jpeg);
        result = (jint)jpeg_size;
    }
    tjFree(jpeg);
    tjDestroy(handle);
    return result;
}
