/*
 * Stand-in for libsipCore, the native SIP stack behind com.bw.sip.SipCore, which can't be had.
 * It implements SipCore's native methods and sends the callbacks a SIP stack would (the ordinals
 * of SipCore's enums), with no network: an outgoing call rings and is answered, register0 brings
 * one incoming call (from CALLER), hold/unhold and handover answer at once. A callee "000"
 * followed by a SIP code from 400 to 699 (e.g. 000486) gets that final response instead.
 * Callbacks come from one event thread, in order, except init0's and handover0's, which come
 * synchronously. Built by the Maven build with gcc into target/native/libsipCore.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

enum { CM, CALL, SIP, VQC, REL };
/* ECallState ordinals */
enum { CALLING, HANGUP, INCOMING, EARLY, CONNECTING, CONFIRMED, HOLDING, HOLD, UNHOLDING, DISCONNECTED,
	HANDING_OVER, HANDOVER_DONE };
enum { IDLE, OUT, IN, TALK, HELD };
#define CALLER "+447700900456"

typedef struct ev { long long due; int kind, value, gen; struct ev *next; } ev;

static JavaVM *jvm;
static jobject core;
static jmethodID mids[5];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static ev *queue;
static int gen, state, incoming, handovers, account, port, crypted, started;
static long long call_ms, talk_ms, end_ms;
static char number[64], call_id[128], server[96];

static long long now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static void emit(JNIEnv *env, int kind, int value) {
	if (kind == REL)
		(*env)->CallVoidMethod(env, core, mids[REL], (jboolean) value);
	else
		(*env)->CallVoidMethod(env, core, mids[kind], (jint) value);
}

/* Queues a callback of the current call; mu held. */
static void push(int kind, int value, int delay) {
	ev *e = malloc(sizeof *e), **p = &queue;
	e->due = now_ms() + delay;
	e->kind = kind;
	e->value = value;
	e->gen = gen;
	while (*p && (*p)->due <= e->due)
		p = &(*p)->next;
	e->next = *p;
	*p = e;
	pthread_cond_signal(&cv);
}

/* The call state follows the callbacks as they are delivered; mu held. */
static void delivered(ev *e) {
	if (e->kind != CALL)
		return;
	switch (e->value) {
	case INCOMING: state = IN; break;
	case CONFIRMED: if (!talk_ms) talk_ms = now_ms(); state = TALK; break;
	case HOLD: state = HELD; break;
	case DISCONNECTED: if (state != IDLE) end_ms = now_ms(); state = IDLE; break;
	}
}

static void *run(void *arg) {
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
	pthread_mutex_lock(&mu);
	for (;;) {
		if (!queue) {
			pthread_cond_wait(&cv, &mu);
			continue;
		}
		if (queue->due > now_ms()) {
			struct timespec ts = { queue->due / 1000, (queue->due % 1000) * 1000000 };
			pthread_cond_timedwait(&cv, &mu, &ts);
			continue;
		}
		ev *e = queue;
		queue = e->next;
		int live = e->gen == gen;
		if (live)
			delivered(e);
		pthread_mutex_unlock(&mu);
		if (live) {
			emit(env, e->kind, e->value);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
		}
		free(e);
		pthread_mutex_lock(&mu);
	}
	return NULL;
}

/* Forgets the call and its pending callbacks; mu held. */
static void drop(void) {
	gen++;
	state = IDLE;
	while (queue) {
		ev *e = queue;
		queue = e->next;
		free(e);
	}
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL Java_com_bw_sip_SipCore_init0(JNIEnv *env, jobject thiz, jobject settings) {
	pthread_mutex_lock(&mu);
	if (!core) {
		jclass c = (*env)->GetObjectClass(env, thiz);
		core = (*env)->NewGlobalRef(env, thiz);
		mids[CM] = (*env)->GetMethodID(env, c, "onNativeCallManagerState", "(I)V");
		mids[CALL] = (*env)->GetMethodID(env, c, "onNativeCallEvent", "(I)V");
		mids[SIP] = (*env)->GetMethodID(env, c, "onNativeSipStatus", "(I)V");
		mids[VQC] = (*env)->GetMethodID(env, c, "onNativeVQCEvent", "(I)V");
		mids[REL] = (*env)->GetMethodID(env, c, "onNativeReleasableState", "(Z)V");
	}
	if (!started) {
		pthread_t t;
		if (!pthread_create(&t, NULL, run, NULL)) {
			started = 1;
			pthread_detach(t);
		}
	}
	drop();
	account = 0;
	if (settings) {
		jclass c = (*env)->GetObjectClass(env, settings);
		jstring host = (*env)->GetObjectField(env, settings, (*env)->GetFieldID(env, c, "server", "Ljava/lang/String;"));
		port = (*env)->GetIntField(env, settings, (*env)->GetFieldID(env, c, "port", "I"));
		crypted = (*env)->GetBooleanField(env, settings, (*env)->GetFieldID(env, c, "useTls", "Z"))
				&& (*env)->GetBooleanField(env, settings, (*env)->GetFieldID(env, c, "useSrtp", "Z"));
		if (host) {
			const char *s = (*env)->GetStringUTFChars(env, host, NULL);
			snprintf(server, sizeof server, "%s", s);
			(*env)->ReleaseStringUTFChars(env, host, s);
			account = 1;
		}
	}
	int ok = account;
	pthread_mutex_unlock(&mu);
	/* Not releasable while set up; an uninitialised stack (no settings) reports no state. */
	emit(env, REL, 0);
	if (ok) {
		emit(env, CM, 1);
		emit(env, CM, 2);
	}
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_destroy0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	drop();
	pthread_mutex_unlock(&mu);
}

/* Starts a session of the given direction; mu held. */
static void begin(int in, const char *callee) {
	gen++;
	incoming = in;
	handovers = 0;
	call_ms = now_ms();
	talk_ms = end_ms = 0;
	snprintf(number, sizeof number, "%s", callee);
	snprintf(call_id, sizeof call_id, "%08x%04x@%s", (unsigned) call_ms, gen & 0xffff, server);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_call0(JNIEnv *env, jobject thiz, jstring callee) {
	const char *s = (*env)->GetStringUTFChars(env, callee, NULL);
	pthread_mutex_lock(&mu);
	begin(0, s);
	(*env)->ReleaseStringUTFChars(env, callee, s);
	state = OUT;
	int code = 0;
	if (strlen(number) == 6 && !strncmp(number, "000", 3))
		code = atoi(number + 3);
	push(REL, 0, 0);
	push(CALL, CALLING, 0);
	if (!account) {
		push(CALL, DISCONNECTED, 100);
		push(REL, 1, 100);
	} else if (code >= 400 && code < 700) {
		push(SIP, 100, 50);
		push(SIP, code, 300);
		push(CALL, DISCONNECTED, 300);
		push(REL, 1, 300);
	} else {
		push(SIP, 100, 50);
		push(CALL, EARLY, 300);
		push(SIP, 180, 300);
		push(CALL, CONNECTING, 1300);
		push(SIP, 200, 1400);
		push(CALL, CONFIRMED, 1400);
		push(VQC, 0, 1500);
	}
	pthread_mutex_unlock(&mu);
}

/* Ends the session at once: later callbacks of the call are dropped; mu held. */
static void end(int hangup, int code) {
	gen++;
	state = IDLE;
	end_ms = now_ms();
	if (hangup)
		push(CALL, HANGUP, 0);
	if (code)
		push(SIP, code, 0);
	push(CALL, DISCONNECTED, 0);
	push(REL, 1, 0);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_hangup0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (state != IDLE)
		end(1, 0);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_register0(JNIEnv *env, jobject thiz, jboolean start) {
	pthread_mutex_lock(&mu);
	if (!start) {
		push(CM, 2, 0);
	} else if (account) {
		/* registered, then the remote party's INVITE; it gives up (487) after 30 s unanswered */
		begin(1, CALLER);
		push(CM, 3, 0);
		push(CM, 4, 200);
		push(CALL, INCOMING, 500);
		push(SIP, 487, 30500);
		push(CALL, DISCONNECTED, 30500);
		push(REL, 1, 30500);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_accept0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (state == IN) {
		gen++;
		push(CALL, CONNECTING, 0);
		push(SIP, 200, 100);
		push(CALL, CONFIRMED, 100);
		push(VQC, 0, 200);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_refuse0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (state == IN)
		end(0, 0);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_hold0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (state == TALK) {
		push(CALL, HOLDING, 0);
		push(CALL, HOLD, 100);
	} else {
		push(CALL, state == HELD ? HOLD : CONFIRMED, 0);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_unhold0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (state == HELD) {
		push(CALL, UNHOLDING, 0);
		push(CALL, CONFIRMED, 100);
	} else {
		push(CALL, state == TALK ? CONFIRMED : HOLD, 0);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_handover0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	int live = state == TALK || state == HELD;
	if (live)
		handovers++;
	pthread_mutex_unlock(&mu);
	if (live) {
		emit(env, CALL, HANDING_OVER);
		if (!(*env)->ExceptionCheck(env))
			emit(env, CALL, HANDOVER_DONE);
	}
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_playDtmf0(JNIEnv *env, jobject thiz, jchar digit) {
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_setSpeakerLevel0(JNIEnv *env, jobject thiz, jfloat level) {
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_setMicroLevel0(JNIEnv *env, jobject thiz, jfloat level) {
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_muteSpeaker0(JNIEnv *env, jobject thiz, jboolean muted) {
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_muteMicro0(JNIEnv *env, jobject thiz, jboolean muted) {
}

static void set(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), args);
	va_end(args);
}

JNIEXPORT void JNICALL Java_com_bw_sip_SipCore_fillCallSummary0(JNIEnv *env, jobject thiz, jobject summary) {
	pthread_mutex_lock(&mu);
	long long start = talk_ms ? talk_ms : call_ms, end = end_ms ? end_ms : now_ms();
	int in = incoming, ho = handovers, p = port, enc = crypted, talked = talk_ms != 0;
	char num[64], id[128];
	snprintf(num, sizeof num, "%s", number);
	snprintf(id, sizeof id, "%s", call_id);
	pthread_mutex_unlock(&mu);
	set(env, summary, "setIncoming", "(Z)V", (jboolean) in);
	set(env, summary, "setStartTimestamp", "(J)V", (jlong) start);
	set(env, summary, "setEndTimestamp", "(J)V", (jlong) end);
	set(env, summary, "setSipCallId", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, id));
	set(env, summary, "setNumber", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, num));
	set(env, summary, "setCodecs", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "PCMA/8000"));
	set(env, summary, "setPacketLoss", "(I)V", (jint) 0);
	set(env, summary, "setNumberOfSuccessfulHandoversToWifi", "(I)V", (jint) 0);
	set(env, summary, "setNumberOfFailedHandoversToWifi", "(I)V", (jint) 0);
	set(env, summary, "setSipServerPort", "(I)V", (jint) p);
	set(env, summary, "setCrypted", "(Z)V", (jboolean) enc);
	set(env, summary, "setVQCUnknownDuration", "(J)V", (jlong) 0);
	set(env, summary, "setVQCGreenDuration", "(J)V", (jlong) (talked ? end - start : 0));
	set(env, summary, "setVQCOrangeDuration", "(J)V", (jlong) 0);
	set(env, summary, "setVQCRedDuration", "(J)V", (jlong) 0);
	if (ho)
		set(env, summary, "setNumberOfSuccessfulHandoversToGsm", "(I)V", (jint) ho);
}

JNIEXPORT jstring JNICALL Java_com_bw_sip_SipCore_getRemoteNumber0(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	jstring s = number[0] ? (*env)->NewStringUTF(env, number) : NULL;
	pthread_mutex_unlock(&mu);
	return s;
}
