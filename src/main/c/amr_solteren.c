/*
 * JNI glue behind solteren.amr.AmrEncoder and solteren.amr.AmrDecoder, over the AMR-NB codec of
 * libopencore-amrnb. A frame is 160 samples of 8 kHz speech; a stored frame is at most 32 bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

/* AmrEncoder holds no handle, so its one encoder lives here. */
static void *encoder;

JNIEXPORT void JNICALL Java_solteren_amr_AmrEncoder_init(JNIEnv *env, jclass cls, jint dtx)
{
	encoder = Encoder_Interface_init(dtx);
}

JNIEXPORT void JNICALL Java_solteren_amr_AmrEncoder_exit(JNIEnv *env, jclass cls)
{
	Encoder_Interface_exit(encoder);
	encoder = NULL;
}

JNIEXPORT jint JNICALL Java_solteren_amr_AmrEncoder_encode(JNIEnv *env, jclass cls, jint mode, jshortArray lin, jbyteArray encoded)
{
	short speech[160];
	unsigned char out[32];
	(*env)->GetShortArrayRegion(env, lin, 0, 160, speech);
	if ((*env)->ExceptionCheck(env)) return 0;
	int bytes = Encoder_Interface_Encode(encoder, (enum Mode) mode, speech, out, 0);
	(*env)->SetByteArrayRegion(env, encoded, 0, bytes, (jbyte *) out);
	return bytes;
}

JNIEXPORT jlong JNICALL Java_solteren_amr_AmrDecoder_init(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_solteren_amr_AmrDecoder_exit(JNIEnv *env, jclass cls, jlong decoder)
{
	Decoder_Interface_exit((void *) (intptr_t) decoder);
}

JNIEXPORT void JNICALL Java_solteren_amr_AmrDecoder_decode(JNIEnv *env, jclass cls, jlong decoder, jbyteArray in, jshortArray lin)
{
	short speech[160];
	jbyte *frame = (*env)->GetByteArrayElements(env, in, NULL);
	Decoder_Interface_Decode((void *) (intptr_t) decoder, (unsigned char *) frame, speech, 0);
	(*env)->ReleaseByteArrayElements(env, in, frame, JNI_ABORT);
	(*env)->SetShortArrayRegion(env, lin, 0, 160, speech);
}
