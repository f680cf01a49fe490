/*
 * Stand-in for the game's native engine (libFatApp.so). The real engine is a C++ game that is not
 * part of this project. This library implements every native method that the Java side calls, so
 * that the Java side runs as a whole: it logs each call with android.util.Log under the tag
 * "FatAppEngine", answers queries with the plainest values, and plays the engine's part in
 * start-up (it reports its initialisation through NativeGateway.postInitialisationOnMainThread
 * when the game thread first takes it to run level 0, and asks for audio focus when the game
 * runs, at run level 1). It plays no game and draws nothing.
 *
 * Log lines read "<Class>.<method>(<arguments>)", each argument as Java's String.valueOf prints
 * it and arrays as java.util.Arrays.deepToString prints them.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "FatAppEngine"
#define LINE 4096

static int gInitialised = 0;

static void logLine(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, log);
}

static void logCall(JNIEnv *env, const char *fmt, ...)
{
	char line[LINE];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	logLine(env, line);
}

/* Copies a Java string into out, as modified UTF-8. */
static void copyString(JNIEnv *env, jstring s, char *out, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	(*env)->DeleteLocalRef(env, s);
}

/* String.valueOf(obj), or Arrays.deepToString / Arrays.toString for arrays. */
static void text(JNIEnv *env, jobject obj, char *out, size_t size)
{
	jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
	jclass objects = (*env)->FindClass(env, "[Ljava/lang/Object;");
	jclass ints = (*env)->FindClass(env, "[I");
	jstring s;

	if (obj == NULL) {
		snprintf(out, size, "null");
		return;
	}
	if ((*env)->IsInstanceOf(env, obj, objects)) {
		jmethodID m = (*env)->GetStaticMethodID(env, arrays, "deepToString", "([Ljava/lang/Object;)Ljava/lang/String;");
		s = (jstring)(*env)->CallStaticObjectMethod(env, arrays, m, obj);
	} else if ((*env)->IsInstanceOf(env, obj, ints)) {
		jmethodID m = (*env)->GetStaticMethodID(env, arrays, "toString", "([I)Ljava/lang/String;");
		s = (jstring)(*env)->CallStaticObjectMethod(env, arrays, m, obj);
	} else {
		jclass string = (*env)->FindClass(env, "java/lang/String");
		jmethodID m = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
		s = (jstring)(*env)->CallStaticObjectMethod(env, string, m, obj);
	}
	copyString(env, s, out, size);
}

/* String.valueOf(double) and String.valueOf(float), so numbers read as Java prints them. */
static void doubleText(JNIEnv *env, jdouble d, char *out, size_t size)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetStaticMethodID(env, string, "valueOf", "(D)Ljava/lang/String;");
	copyString(env, (jstring)(*env)->CallStaticObjectMethod(env, string, m, d), out, size);
}

static void floatText(JNIEnv *env, jfloat f, char *out, size_t size)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetStaticMethodID(env, string, "valueOf", "(F)Ljava/lang/String;");
	copyString(env, (jstring)(*env)->CallStaticObjectMethod(env, string, m, f), out, size);
}

#define BOOL(b) ((b) ? "true" : "false")

/* ---- Start-up and run levels ---- */

JNIEXPORT void JNICALL Java_com_welletec_android_library_FatAppGameThread_nativeRunLevel(JNIEnv *env, jclass cls, jint level)
{
	logCall(env, "FatAppGameThread.nativeRunLevel(%d)", level);
	if (level == 0 && !gInitialised) {
		jclass gateway = (*env)->FindClass(env, "com/welletec/android/library/NativeGateway");
		jmethodID post = (*env)->GetStaticMethodID(env, gateway, "postInitialisationOnMainThread", "(Z)V");
		gInitialised = 1;
		(*env)->CallStaticVoidMethod(env, gateway, post, JNI_TRUE);
	} else if (level == 1) {
		/* The running game asks for audio focus: FatApp.gAudioFocus.requestAudioFocus() */
		jclass fatApp = (*env)->FindClass(env, "com/welletec/android/library/FatApp");
		jfieldID field = (*env)->GetStaticFieldID(env, fatApp, "gAudioFocus", "Lcom/welletec/android/library/AudioFocus;");
		jobject focus = (*env)->GetStaticObjectField(env, fatApp, field);
		jclass audioFocus = (*env)->FindClass(env, "com/welletec/android/library/AudioFocus");
		(*env)->CallVoidMethod(env, focus, (*env)->GetMethodID(env, audioFocus, "requestAudioFocus", "()V"));
	}
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_FatApp_mainThreadActivityReady(JNIEnv *env, jclass cls)
{
	logCall(env, "FatApp.mainThreadActivityReady()");
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_FatApp_FlushRenderThreadQueue(JNIEnv *env, jclass cls)
{
	logCall(env, "FatApp.FlushRenderThreadQueue()");
}

/* ---- Gateway ---- */

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_nativeActivityCreate(JNIEnv *env, jclass cls, jclass gateway, jobject context)
{
	char a[LINE / 2], b[LINE / 2];
	text(env, gateway, a, sizeof a);
	text(env, context, b, sizeof b);
	logCall(env, "Gateway.nativeActivityCreate(%s, %s)", a, b);
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_mainThreadPauseResume(JNIEnv *env, jclass cls, jboolean resume)
{
	logCall(env, "Gateway.mainThreadPauseResume(%s)", BOOL(resume));
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_inputBackButtonPress(JNIEnv *env, jclass cls, jdouble seconds)
{
	char a[64];
	doubleText(env, seconds, a, sizeof a);
	logCall(env, "Gateway.inputBackButtonPress(%s)", a);
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_inputOptionsButtonPress(JNIEnv *env, jclass cls, jdouble seconds)
{
	char a[64];
	doubleText(env, seconds, a, sizeof a);
	logCall(env, "Gateway.inputOptionsButtonPress(%s)", a);
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_inputLocalNotificationAction(JNIEnv *env, jclass cls, jstring tag, jstring identifier, jboolean launched)
{
	char a[LINE / 3], b[LINE / 3];
	text(env, tag, a, sizeof a);
	text(env, identifier, b, sizeof b);
	logCall(env, "Gateway.inputLocalNotificationAction(%s, %s, %s)", a, b, BOOL(launched));
}

JNIEXPORT jboolean JNICALL Java_com_welletec_android_library_Gateway_onRenderDrawFrame(JNIEnv *env, jclass cls)
{
	logCall(env, "Gateway.onRenderDrawFrame()");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_onRenderSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
	logCall(env, "Gateway.onRenderSurfaceChanged(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_onRenderSurfaceCreated(JNIEnv *env, jclass cls)
{
	logCall(env, "Gateway.onRenderSurfaceCreated()");
}

/* ---- Input ---- */

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_00024InputForwarder_forwardClearTouchCount(JNIEnv *env, jobject self)
{
	logCall(env, "InputForwarder.forwardClearTouchCount()");
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_00024InputForwarder_forwardTouchEvent(JNIEnv *env, jobject self,
		jdouble time, jint id, jint stage, jfloat x, jfloat y, jfloat prevX, jfloat prevY)
{
	char t[64], a[64], b[64], c[64], d[64];
	doubleText(env, time, t, sizeof t);
	floatText(env, x, a, sizeof a);
	floatText(env, y, b, sizeof b);
	floatText(env, prevX, c, sizeof c);
	floatText(env, prevY, d, sizeof d);
	logCall(env, "InputForwarder.forwardTouchEvent(%s, %d, %d, %s, %s, %s, %s)", t, id, stage, a, b, c, d);
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_00024InputForwarder_forwardAccelerometerUpdate(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat z)
{
	char a[64], b[64], c[64];
	floatText(env, x, a, sizeof a);
	floatText(env, y, b, sizeof b);
	floatText(env, z, c, sizeof c);
	logCall(env, "InputForwarder.forwardAccelerometerUpdate(%s, %s, %s)", a, b, c);
}

JNIEXPORT void JNICALL Java_com_welletec_android_library_Gateway_00024InputForwarder_forwardAskForReviewResponse(JNIEnv *env, jobject self, jint response)
{
	logCall(env, "InputForwarder.forwardAskForReviewResponse(%d)", response);
}

/* ---- Process ---- */

JNIEXPORT jobjectArray JNICALL Java_com_welletec_fatappframework_FatAppProcess_b(JNIEnv *env, jobject self, jintArray keys)
{
	char a[LINE / 2];
	jclass string = (*env)->FindClass(env, "java/lang/String");
	text(env, keys, a, sizeof a);
	logCall(env, "FatAppProcess.b(%s)", a);
	/* The engine configures nothing: every key gives null. */
	return (*env)->NewObjectArray(env, (*env)->GetArrayLength(env, keys), string, NULL);
}

JNIEXPORT void JNICALL Java_com_welletec_fatappframework_FatAppProcess_e(JNIEnv *env, jclass cls)
{
	logCall(env, "FatAppProcess.e()");
}

JNIEXPORT void JNICALL Java_com_welletec_fatappframework_FatAppProcess_h(JNIEnv *env, jclass cls, jobject r)
{
	char a[LINE / 2];
	text(env, r, a, sizeof a);
	logCall(env, "FatAppProcess.h(%s)", a);
}

JNIEXPORT void JNICALL Java_com_welletec_fatappframework_FatAppProcess_c(JNIEnv *env, jclass cls, jlong cb)
{
	logCall(env, "FatAppProcess.c(%lld)", (long long)cb);
}

/* ---- Downloads ---- */

JNIEXPORT void JNICALL Java_com_welletec_fatappframework_FatAppDownload_downloadCompleted(JNIEnv *env, jclass cls,
		jint handle, jintArray sizes, jobjectArray slices)
{
	char body[LINE / 2];
	size_t used = 0;
	jint total = 0;
	jsize n = (*env)->GetArrayLength(env, sizes);
	jint *lengths = (*env)->GetIntArrayElements(env, sizes, NULL);
	jsize i;

	for (i = 0; i < n; i++) {
		jbyteArray slice = (jbyteArray)(*env)->GetObjectArrayElement(env, slices, i);
		jint length = lengths[i];
		jint copy = length;
		if (copy > (jint)(sizeof body - 1 - used)) {
			copy = (jint)(sizeof body - 1 - used);
		}
		if (copy > 0) {
			(*env)->GetByteArrayRegion(env, slice, 0, copy, (jbyte *)(body + used));
			used += copy;
		}
		total += length;
		(*env)->DeleteLocalRef(env, slice);
	}
	body[used] = 0;
	(*env)->ReleaseIntArrayElements(env, sizes, lengths, JNI_ABORT);
	logCall(env, "FatAppDownload.downloadCompleted(%d, %d): %s", handle, total, body);
}

JNIEXPORT void JNICALL Java_com_welletec_fatappframework_FatAppDownload_downloadFailed(JNIEnv *env, jclass cls, jint handle)
{
	logCall(env, "FatAppDownload.downloadFailed(%d)", handle);
}

/* ---- Billing ---- */

JNIEXPORT void JNICALL Java_com_welletec_android_library_c_12_a(JNIEnv *env, jobject self, jint token, jobject data, jboolean status)
{
	char a[LINE - 64];
	text(env, data, a, sizeof a);
	logCall(env, "c_2.a(%d, %s, %s)", token, a, BOOL(status));
}

JNIEXPORT jstring JNICALL Java_com_welletec_android_library_c_12_b(JNIEnv *env, jobject self)
{
	logCall(env, "c_2.b()");
	return (*env)->NewStringUTF(env, "");
}

/* ---- Music ---- */

JNIEXPORT void JNICALL Java_com_welletec_android_library_MusicPlayer_onPlaybackComplete(JNIEnv *env, jobject self, jlong identity)
{
	logCall(env, "MusicPlayer.onPlaybackComplete(%lld)", (long long)identity);
}

/* ---- Ads ---- */

JNIEXPORT jobjectArray JNICALL Java_com_welletec_android_modules_AdModule_c(JNIEnv *env, jobject self, jint code, jobjectArray params)
{
	char a[LINE - 64];
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jobjectArray answer = NULL;

	text(env, params, a, sizeof a);
	logCall(env, "AdModule.c(%d, %s)", code, a);

	if (code == 5) {
		/* kResponseGetOfferWallCurrency: no currency */
		answer = (*env)->NewObjectArray(env, 1, object, (*env)->NewStringUTF(env, ""));
	} else if (code == 6 || code == 7) {
		/* kResponseIsVideoCurrencyPremium, kResponseIsIdle: false */
		jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
		jfieldID no = (*env)->GetStaticFieldID(env, boolean, "FALSE", "Ljava/lang/Boolean;");
		answer = (*env)->NewObjectArray(env, 1, object, (*env)->GetStaticObjectField(env, boolean, no));
	}
	return answer;
}
