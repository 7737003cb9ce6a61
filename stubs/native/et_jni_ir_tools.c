/*
 * Stand-in for the IR module's native library et_jni_ir_tools (libet_jni_ir_tools.so), which no
 * registry serves. It implements the one native method that et/song/jni/ir/ETIR.java declares:
 * StudyKeyCode hands back the first len bytes of the buffer it is given, the key code as the
 * stand-in device (et.song.jni.io.ETIO) delivered it.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux"
 *            -o libet_jni_ir_tools.so et_jni_ir_tools.c
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_et_song_jni_ir_ETIR_StudyKeyCode(JNIEnv *env, jclass clazz, jbyteArray bytes, jint len)
{
	jsize size;
	jbyteArray code;
	jbyte *data;

	(void) clazz;
	if (bytes == NULL)
		return NULL;

	size = (*env)->GetArrayLength(env, bytes);
	if (len < 0)
		len = 0;
	if (len > size)
		len = size;

	code = (*env)->NewByteArray(env, len);
	if (code == NULL)
		return NULL; /* OutOfMemoryError is pending */

	data = (*env)->GetByteArrayElements(env, bytes, NULL);
	if (data == NULL)
		return NULL;
	(*env)->SetByteArrayRegion(env, code, 0, len, data);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);

	return code;
}
