/*
 * Stand-in for the app's native library libopus_jni, which is not in the tree: the JNI bridge that
 * cc.axyz.obrolio.audio.OpusEncoder and OpusDecoder load. It wraps Debian's libopus for 16 kHz mono
 * speech, the format the app records and plays. Built for the host by the pom (gcc, -lopus).
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

#define RATE 16000
#define CHANNELS 1
#define MAX_PACKET 4000
#define MAX_SAMPLES 5760

JNIEXPORT jlong JNICALL Java_cc_axyz_obrolio_audio_OpusEncoder_nativeCreate(JNIEnv *env, jobject self) {
    int err;
    OpusEncoder *enc = opus_encoder_create(RATE, CHANNELS, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) enc : 0;
}

JNIEXPORT jbyteArray JNICALL Java_cc_axyz_obrolio_audio_OpusEncoder_nativeEncode(JNIEnv *env, jobject self,
                                                                                jlong handle, jbyteArray pcm) {
    jsize len = (*env)->GetArrayLength(env, pcm);
    jbyte *samples = (*env)->GetByteArrayElements(env, pcm, NULL);
    unsigned char packet[MAX_PACKET];
    opus_int32 n = opus_encode((OpusEncoder *) (intptr_t) handle, (const opus_int16 *) samples,
                               len / 2 / CHANNELS, packet, MAX_PACKET);
    (*env)->ReleaseByteArrayElements(env, pcm, samples, JNI_ABORT);
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) packet);
    return out;
}

JNIEXPORT void JNICALL Java_cc_axyz_obrolio_audio_OpusEncoder_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_cc_axyz_obrolio_audio_OpusDecoder_nativeCreate(JNIEnv *env, jobject self) {
    int err;
    OpusDecoder *dec = opus_decoder_create(RATE, CHANNELS, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

JNIEXPORT jbyteArray JNICALL Java_cc_axyz_obrolio_audio_OpusDecoder_nativeDecode(JNIEnv *env, jobject self,
                                                                                jlong handle, jbyteArray data) {
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    opus_int16 pcm[MAX_SAMPLES * CHANNELS];
    int n = opus_decode((OpusDecoder *) (intptr_t) handle, (const unsigned char *) bytes, len, pcm, MAX_SAMPLES, 0);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n * CHANNELS * 2);
    (*env)->SetByteArrayRegion(env, out, 0, n * CHANNELS * 2, (const jbyte *) pcm);
    return out;
}

JNIEXPORT void JNICALL Java_cc_axyz_obrolio_audio_OpusDecoder_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}
