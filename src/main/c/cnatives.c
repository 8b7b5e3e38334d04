/*
 * cnatives: the native half of com.obrovan.jni. It keeps the storage of IntPtr, lays out CStructure
 * instances, copies for Marshal, and binds Java native methods to C functions, to vtable slots and
 * to IDispatch members through libffi closures.
 */
#define _POSIX_C_SOURCE 200809L

#include <dlfcn.h>
#include <ffi.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "ole.h"
#include "com_obrovan_jni_CCallback.h"
#include "com_obrovan_jni_CNativeInterface.h"
#include "com_obrovan_jni_CNativeLibrary.h"
#include "com_obrovan_jni_IntPtr.h"
#include "com_obrovan_jni_marshal_Marshal.h"

/* calls JNI function f on env */
#define J(f, ...) (*env)->f(env, __VA_ARGS__)

#define IAE "java/lang/IllegalArgumentException"
#define NPE "java/lang/NullPointerException"

/* the signature letters of the primitives, and their sizes in Java */
static const char PRIMS[] = "ZBCSIJFD";
#define JSIZE(c) ("\1\1\2\2\4\10\4\10"[strchr(PRIMS, c) - PRIMS])

/* charset kinds: 1 UTF-8, 2 UTF-16, 4 UTF-32, and a BSTR, UTF-16 after its 4-byte byte length */
#define KIND_BSTR 3
#define WIDTH(kind) ((kind) == KIND_BSTR ? 2 : (kind))

static JavaVM *jvm;

/* the classes and members that the runtime reads, looked up once when it is loaded */
enum { C_STRING, C_STRUCT, C_INTPTR, C_CALLBACK, C_IFACE, C_LIBRARY, C_PARAMINFO, C_FUNCTION, C_CLASS,
	C_METHOD, C_FIELD, C_ENUM, NCLASSES };
static const char *const classNames[NCLASSES] = { "java/lang/String", "com/obrovan/jni/CStructure",
	"com/obrovan/jni/IntPtr", "com/obrovan/jni/CCallback", "com/obrovan/jni/CNativeInterface",
	"com/obrovan/jni/CNativeLibrary", "com/obrovan/jni/ParameterInfo", "com/obrovan/jni/annotation/Function",
	"java/lang/Class", "java/lang/reflect/Method", "java/lang/reflect/Field", "java/lang/Enum" };
static jclass classes[NCLASSES];
static struct {
	jfieldID ipPeer, ipData, ipRelease, cbPeer, ifPeer, pack, isInput, isOutput, nativeType;
} F;
static struct {
	jmethodID fieldNumber, fields, fieldCharSet, getLibPeer, addLibPeer, className, paramTypes, returnType,
		methodName, declaringClass, getAnnotation, returnNative, fieldType, ordinal;
} M;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Raises a Java exception of class cls with a formatted message. */
static void fail(JNIEnv *env, const char *cls, const char *fmt, ...)
{
	char msg[512];
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	J(ThrowNew, J(FindClass, cls), msg);
}

/* The JNI signature of class c ("I", "[I", "Ljava/lang/String;"), to be freed. */
static char *jsig(JNIEnv *env, jclass c)
{
	static const char *const names[] = { "boolean", "byte", "char", "short", "int", "long", "float", "double",
		"void" };
	jstring js = J(CallObjectMethod, c, M.className);
	const char *n = J(GetStringUTFChars, js, NULL);
	char *s = malloc(strlen(n) + 3), *p;

	sprintf(s, n[0] == '[' ? "%s" : "L%s;", n);
	for (p = s; *p; p++)
		if (*p == '.')
			*p = '/';
	for (int i = 0; i < 9; i++)
		if (!strcmp(n, names[i]))
			sprintf(s, "%c", "ZBCSIJFDV"[i]);
	J(ReleaseStringUTFChars, js, n);
	J(DeleteLocalRef, js);
	return s;
}

/* The letter of a primitive signature, else 0. */
static char prim(const char *sig)
{
	return sig[0] && !sig[1] && strchr(PRIMS, sig[0]) ? sig[0] : 0;
}

/* The primitive letter of a wrapper class signature, else 0. */
static char boxed(const char *sig)
{
	static const char *const boxes[] = { "Boolean;", "Byte;", "Character;", "Short;", "Integer;", "Long;",
		"Float;", "Double;" };

	for (int i = 0; i < 8; i++)
		if (!strncmp(sig, "Ljava/lang/", 11) && !strcmp(sig + 11, boxes[i]))
			return PRIMS[i];
	return 0;
}

/* The element letter of o when it is a primitive array, else 0. */
static char arrayCode(JNIEnv *env, jobject o)
{
	jclass cls = J(GetObjectClass, o);
	char *sig = jsig(env, cls), c = sig[0] == '[' ? prim(sig + 1) : 0;

	free(sig);
	J(DeleteLocalRef, cls);
	return c;
}

/* Fails with NullPointerException when o is null; returns whether it is not. */
static int nonNull(JNIEnv *env, jobject o, const char *what)
{
	if (!o)
		fail(env, NPE, "%s is null", what);
	return o != NULL;
}

static ffi_type *ffiType(char c)
{
	switch (c) {
	case 'Z': return &ffi_type_uint8;
	case 'B': return &ffi_type_sint8;
	case 'C': return &ffi_type_uint16;
	case 'S': return &ffi_type_sint16;
	case 'I': return &ffi_type_sint32;
	case 'J': return &ffi_type_sint64;
	case 'F': return &ffi_type_float;
	case 'D': return &ffi_type_double;
	case 'V': return &ffi_type_void;
	}
	return &ffi_type_pointer;
}

/* Reads an unsigned value of w bytes (1, 2 or 4). */
static uint32_t rd(const unsigned char *s, int w)
{
	uint16_t h;
	uint32_t v;

	if (w == 1)
		return *s;
	if (w == 2) {
		memcpy(&h, s, 2);
		return h;
	}
	memcpy(&v, s, 4);
	return v;
}

/* Writes v in w bytes (1, 2 or 4). */
static void wr(unsigned char *d, int w, uint32_t v)
{
	uint8_t b = v;
	uint16_t h = v;

	memcpy(d, w == 1 ? (void *) &b : w == 2 ? (void *) &h : (void *) &v, w);
}

/* Copies n elements of width sw into width dw; only chars change width, as the charset asks. */
static void conv(unsigned char *d, int dw, const unsigned char *s, int sw, jsize n)
{
	if (dw == sw)
		memcpy(d, s, (size_t) n * dw);
	else
		for (jsize i = 0; i < n; i++)
			wr(d + (size_t) i * dw, dw, rd(s + (size_t) i * sw, sw));
}

/* The charset kind of a parameter from its NativeType ordinal and the function's encoding. */
static int strKind(jint nativeType, jint encoding)
{
	switch (nativeType) {
	case 1: case 4: return 2;	/* LPCWStr, LPWStr */
	case 2: case 5: return 4;	/* LPCWStr4, LPWStr4 */
	case 3: case 6: return 1;	/* LPCStr, LPStr */
	case 7: return KIND_BSTR;
	}
	return encoding;	/* AsAny and the deprecated constants */
}

/* A NUL-terminated native copy of s in the kind, always after a 4-byte byte length; free it with strFree. */
static void *strNew(JNIEnv *env, jstring s, int kind)
{
	jsize n = J(GetStringLength, s);
	const jchar *c = J(GetStringChars, s, NULL);
	unsigned char *buf = malloc(8 + (size_t) n * 4), *d = buf + 4;
	int w = WIDTH(kind), m;
	uint32_t u;

	for (jsize i = 0; i < n; i++) {
		u = c[i];
		if (w != 2 && u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		if (w > 1) {
			wr(d, w, u);
			d += w;
		} else if (u < 0x80) {
			*d++ = u;
		} else {
			m = u < 0x800 ? 1 : u < 0x10000 ? 2 : 3;
			*d++ = (uint8_t) (0xF0 << (3 - m)) | u >> 6 * m;
			while (m--)
				*d++ = 0x80 | (u >> 6 * m & 0x3F);
		}
	}
	wr(d, w, 0);
	wr(buf, 4, d - buf - 4);
	J(ReleaseStringChars, s, c);
	return buf + 4;
}

static void strFree(void *p)
{
	if (p)
		free((unsigned char *) p - 4);
}

/* A Java string from native chars of the kind; NULL gives null. A BSTR's length is its prefix, others end at NUL. */
static jstring strFrom(JNIEnv *env, const void *p, int kind)
{
	const unsigned char *s = p;
	int w = WIDTH(kind), m;
	size_t n = 0, k = 0;
	jchar *o;
	jstring r;
	uint32_t u;

	if (!p)
		return NULL;
	if (kind == KIND_BSTR)
		n = rd(s - 4, 4) / 2;
	else
		while (rd(s + n * w, w))
			n++;
	o = malloc(4 * n + 2);
	for (size_t i = 0; i < n;) {
		u = rd(s + i++ * w, w);
		if (w == 1 && u >= 0xC0) {
			m = u >= 0xF0 ? 3 : u >= 0xE0 ? 2 : 1;
			for (u &= 0x3F >> m; m-- && i < n && (s[i] & 0xC0) == 0x80;)
				u = u << 6 | (s[i++] & 0x3F);
		}
		if (u > 0xFFFF) {
			o[k++] = 0xD800 + ((u - 0x10000) >> 10 & 0x3FF);
			u = 0xDC00 + (u & 0x3FF);
		}
		o[k++] = u;
	}
	r = J(NewString, o, k);
	free(o);
	return r;
}

/*
 * IntPtr storage. peer is an index into this table, since a pointer does not fit in an int; slot 0
 * stays unused. Release() runs on the finalizer thread, hence the lock.
 */
static struct store {
	unsigned char *p;
	size_t n;
} *stores;
static jint nStores;

/*
 * The storage of IntPtr ip, its size before in *size; with resize >= 0 it is then made that many
 * bytes long. NULL with an exception pending when ip is null or released.
 */
static unsigned char *ipAt(JNIEnv *env, jobject ip, long resize, size_t *size)
{
	unsigned char *p = NULL;
	jint h;

	if (!nonNull(env, ip, "IntPtr"))
		return NULL;
	h = J(GetIntField, ip, F.ipPeer);
	pthread_mutex_lock(&lock);
	if (h > 0 && h < nStores && stores[h].p) {
		if (size)
			*size = stores[h].n;
		if (resize >= 0) {
			stores[h].p = realloc(stores[h].p, resize ? resize : 1);
			stores[h].n = resize;
		}
		p = stores[h].p;
	}
	pthread_mutex_unlock(&lock);
	if (!p)
		fail(env, "java/lang/IllegalStateException", "IntPtr storage is released");
	return p;
}

/* Sets IntPtr.data to the first int of the storage, 0 when it holds fewer than 4 bytes. */
static void ipRefresh(JNIEnv *env, jobject ip)
{
	size_t n;
	jint v = 0;
	unsigned char *p = ipAt(env, ip, -1, &n);

	if (p && n >= 4)
		memcpy(&v, p, 4);
	if (p)
		J(SetIntField, ip, F.ipData, v);
}

static jint ipInit(JNIEnv *env, jobject self, jint v)
{
	jint h = 1;

	pthread_mutex_lock(&lock);
	while (h < nStores && stores[h].p)
		h++;
	if (h >= nStores) {
		stores = realloc(stores, (h + 16) * sizeof *stores);
		memset(stores + nStores, 0, (h + 16 - nStores) * sizeof *stores);
		nStores = h + 16;
	}
	stores[h].p = malloc(4);
	stores[h].n = 4;
	memcpy(stores[h].p, &v, 4);
	pthread_mutex_unlock(&lock);
	J(SetIntField, self, F.ipData, v);
	return h;
}

JNIEXPORT jint JNICALL Java_com_obrovan_jni_IntPtr_initialize__(JNIEnv *env, jobject self)
{
	return ipInit(env, self, 0);
}

JNIEXPORT jint JNICALL Java_com_obrovan_jni_IntPtr_initialize__I(JNIEnv *env, jobject self, jint v)
{
	return ipInit(env, self, v);
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_IntPtr_Release(JNIEnv *env, jobject self)
{
	jint h = J(GetIntField, self, F.ipPeer);

	if (!J(GetBooleanField, self, F.ipRelease))
		return;
	J(SetBooleanField, self, F.ipRelease, JNI_FALSE);
	pthread_mutex_lock(&lock);
	if (h > 0 && h < nStores) {
		free(stores[h].p);
		stores[h].p = NULL;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_obrovan_jni_IntPtr_dataSize(JNIEnv *env, jobject self)
{
	size_t n = 0;

	ipAt(env, self, -1, &n);
	return (jint) n;
}

static jvalue getField(JNIEnv *env, jobject o, jfieldID f, char c)
{
	jvalue v;

	v.j = 0;
	switch (c) {
	case 'Z': v.z = J(GetBooleanField, o, f); break;
	case 'B': v.b = J(GetByteField, o, f); break;
	case 'C': v.c = J(GetCharField, o, f); break;
	case 'S': v.s = J(GetShortField, o, f); break;
	case 'I': v.i = J(GetIntField, o, f); break;
	case 'J': v.j = J(GetLongField, o, f); break;
	case 'F': v.f = J(GetFloatField, o, f); break;
	case 'D': v.d = J(GetDoubleField, o, f); break;
	}
	return v;
}

static void setField(JNIEnv *env, jobject o, jfieldID f, char c, jvalue v)
{
	switch (c) {
	case 'Z': J(SetBooleanField, o, f, v.z); break;
	case 'B': J(SetByteField, o, f, v.b); break;
	case 'C': J(SetCharField, o, f, v.c); break;
	case 'S': J(SetShortField, o, f, v.s); break;
	case 'I': J(SetIntField, o, f, v.i); break;
	case 'J': J(SetLongField, o, f, v.j); break;
	case 'F': J(SetFloatField, o, f, v.f); break;
	case 'D': J(SetDoubleField, o, f, v.d); break;
	}
}

/*
 * Copies field id of structure s, n elements of letter c and native width w, between the structure
 * and p: into p, or from p into the field when back. a is the array of an array field.
 */
static void copyField(JNIEnv *env, jobject s, jfieldID id, char c, jarray a, unsigned char *p, int w, jint n,
		int back)
{
	jvalue v;
	unsigned char *raw;

	if (!a && !back)
		v = getField(env, s, id, c);
	/* a scalar lies at the start of the jvalue, as an array's elements do in the array */
	raw = a ? J(GetPrimitiveArrayCritical, a, NULL) : (unsigned char *) &v;
	if (back)
		conv(raw, JSIZE(c), p, w, n);
	else
		conv(p, w, raw, JSIZE(c), n);
	if (a)
		J(ReleasePrimitiveArrayCritical, a, raw, back ? 0 : JNI_ABORT);
	else if (back)
		setField(env, s, id, c, v);
}

/*
 * Lays out structure s: its fields by ordinal, those of one ordinal overlapping, each aligned to the
 * smaller of its own size and pack. With buf, it also copies every field into buf, or back from it
 * when back. Returns the size, or -1 with an exception pending.
 */
static jint layout(JNIEnv *env, jobject s, unsigned char *buf, int back)
{
	jint pack = J(GetIntField, s, F.pack), count = J(CallIntMethod, s, M.fieldNumber), off = 0, maxAlign = 1;

	for (jint i = 0; i < count; i++) {
		jobjectArray fs = J(CallObjectMethod, s, M.fields, i);
		jint size = 0, align = 1;

		for (int pass = 0; pass < (buf ? 2 : 1); pass++) {
			for (jsize kk = 0, nf = J(GetArrayLength, fs); kk < nf; kk++) {
				/* overlapping fields are written last to first, so that the first one holds, as the
				 * initializer of a C union sets its first member */
				jsize k = pass && !back ? nf - 1 - kk : kk;
				jobject f = J(GetObjectArrayElement, fs, k), t = J(CallObjectMethod, f, M.fieldType);
				char *sig = jsig(env, t), isArray = sig[0] == '[', c = prim(sig + isArray);
				jfieldID id = J(FromReflectedField, f);
				jint w = c == 'C' ? J(CallIntMethod, s, M.fieldCharSet, f) : c ? JSIZE(c) : 0, n, fieldAlign;
				jarray a = c && isArray ? J(GetObjectField, s, id) : NULL;

				if (!c)
					fail(env, IAE, "Cannot lay out a field of type %s", sig);
				else if (isArray && !a)
					fail(env, IAE, "Array field of type %s is null", sig);
				free(sig);
				if ((*env)->ExceptionCheck(env))
					return -1;
				n = a ? J(GetArrayLength, a) : 1;
				if (pass)
					copyField(env, s, id, c, a, buf + off, w, n, back);
				fieldAlign = w < pack ? w : pack;
				size = size > w * n ? size : w * n;
				align = align > fieldAlign ? align : fieldAlign;
				J(DeleteLocalRef, f);
				J(DeleteLocalRef, t);
				J(DeleteLocalRef, a);
			}
			if (!pass)
				off = (off + align - 1) / align * align;
		}
		J(DeleteLocalRef, fs);
		off += size;
		maxAlign = maxAlign > align ? maxAlign : align;
	}
	return (off + maxAlign - 1) / maxAlign * maxAlign;
}

/* Marshal: elements [start, start + len) of primitive array a become the storage of ip. */
static void toIntPtr(JNIEnv *env, jarray a, jint start, jobject ip, jint len)
{
	jsize n;
	int w;
	unsigned char *d, *raw;

	if (!nonNull(env, a, "array"))
		return;
	n = J(GetArrayLength, a);
	w = JSIZE(arrayCode(env, a));
	if (start < 0 || len < 0 || start > n - len) {
		fail(env, "java/lang/ArrayIndexOutOfBoundsException", "[%d, %d) is out of an array of %d", start,
				start + len, n);
		return;
	}
	if (!(d = ipAt(env, ip, (long) len * w, NULL)))
		return;
	raw = J(GetPrimitiveArrayCritical, a, NULL);
	memcpy(d, raw + (size_t) start * w, (size_t) len * w);
	J(ReleasePrimitiveArrayCritical, a, raw, JNI_ABORT);
	ipRefresh(env, ip);
}

/* Marshal: elements [start, start + len) of primitive array a take the first len of ip's storage. */
static void fromIntPtr(JNIEnv *env, jobject ip, jarray a, jint start, jint len)
{
	size_t size;
	jsize n;
	int w;
	unsigned char *s = ipAt(env, ip, -1, &size), *raw;

	if (!s || !nonNull(env, a, "array"))
		return;
	n = J(GetArrayLength, a);
	w = JSIZE(arrayCode(env, a));
	if (start < 0 || len < 0 || start > n - len || (size_t) len * w > size) {
		fail(env, "java/lang/IndexOutOfBoundsException", "[%d, %d) of an array of %d from %zu bytes", start,
				start + len, n, size);
		return;
	}
	raw = J(GetPrimitiveArrayCritical, a, NULL);
	memcpy(raw + (size_t) start * w, s, (size_t) len * w);
	J(ReleasePrimitiveArrayCritical, a, raw, 0);
}

/* Marshal: structure s becomes the storage of ip, or is added at its end when append. */
static void structToIntPtr(JNIEnv *env, jobject s, jobject ip, int append)
{
	size_t old = 0;
	jint n;
	unsigned char *p;

	if (!nonNull(env, s, "structure") || (n = layout(env, s, NULL, 0)) < 0 || !ipAt(env, ip, -1, &old))
		return;
	if (!append)
		old = 0;
	if (!(p = ipAt(env, ip, old + n, NULL)))
		return;
	memset(p + old, 0, n);
	layout(env, s, p + old, 0);
	ipRefresh(env, ip);
}

#define TO_INTPTR(T) JNIEXPORT void JNICALL Java_com_obrovan_jni_marshal_Marshal_copy___3##T##ILcom_obrovan_jni_IntPtr_2I( \
		JNIEnv *env, jclass cls, jarray a, jint start, jobject ip, jint len) { toIntPtr(env, a, start, ip, len); }
#define FROM_INTPTR(T) JNIEXPORT void JNICALL Java_com_obrovan_jni_marshal_Marshal_copy__Lcom_obrovan_jni_IntPtr_2_3##T##II( \
		JNIEnv *env, jclass cls, jobject ip, jarray a, jint start, jint len) { fromIntPtr(env, ip, a, start, len); }
TO_INTPTR(Z) TO_INTPTR(B) TO_INTPTR(C) TO_INTPTR(F) TO_INTPTR(D) TO_INTPTR(I) TO_INTPTR(J)
FROM_INTPTR(Z) FROM_INTPTR(B) FROM_INTPTR(C) FROM_INTPTR(S) FROM_INTPTR(F) FROM_INTPTR(D) FROM_INTPTR(I) FROM_INTPTR(J)

JNIEXPORT void JNICALL Java_com_obrovan_jni_marshal_Marshal_copy__Lcom_obrovan_jni_CStructure_2Lcom_obrovan_jni_IntPtr_2(
		JNIEnv *env, jclass cls, jobject s, jobject ip)
{
	structToIntPtr(env, s, ip, 0);
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_marshal_Marshal_append(JNIEnv *env, jclass cls, jobject s, jobject ip)
{
	structToIntPtr(env, s, ip, 1);
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_marshal_Marshal_copy__Lcom_obrovan_jni_IntPtr_2Lcom_obrovan_jni_CStructure_2(
		JNIEnv *env, jclass cls, jobject ip, jobject s)
{
	size_t size;
	jint n;
	unsigned char *p = ipAt(env, ip, -1, &size);

	if (!p || !nonNull(env, s, "structure") || (n = layout(env, s, NULL, 0)) < 0)
		return;
	if ((size_t) n > size)
		fail(env, "java/lang/IndexOutOfBoundsException", "The structure needs %d bytes, the storage holds %zu",
				n, size);
	else
		layout(env, s, p, 1);
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_marshal_Marshal_copy__Ljava_lang_Object_2Lcom_obrovan_jni_IntPtr_2(
		JNIEnv *env, jclass cls, jobject o, jobject ip)
{
	char *sig, c, name[2] = { 0 };
	jvalue v;
	unsigned char *p;

	if (!nonNull(env, o, "source"))
		return;
	if (J(IsInstanceOf, o, classes[C_STRUCT])) {
		structToIntPtr(env, o, ip, 0);
		return;
	}
	if (arrayCode(env, o)) {
		toIntPtr(env, o, 0, ip, J(GetArrayLength, o));
		return;
	}
	cls = J(GetObjectClass, o);
	sig = jsig(env, cls);
	if ((name[0] = c = boxed(sig))) {
		v = getField(env, o, J(GetFieldID, cls, "value", name), c);
		if ((p = ipAt(env, ip, JSIZE(c), NULL))) {
			memcpy(p, &v, JSIZE(c));
			ipRefresh(env, ip);
		}
	} else {
		fail(env, IAE, "Cannot copy %s", sig);
	}
	free(sig);
}

JNIEXPORT jint JNICALL Java_com_obrovan_jni_marshal_Marshal_sizeOf__Ljava_lang_Class_2(JNIEnv *env, jclass self,
		jclass cls)
{
	char *sig, c;
	jint r = -1;
	jmethodID init;
	jobject o;

	if (!nonNull(env, cls, "class"))
		return -1;
	sig = jsig(env, cls);
	c = prim(sig) ? prim(sig) : boxed(sig);
	if (c) {
		r = JSIZE(c);
	} else if (J(IsAssignableFrom, cls, classes[C_STRUCT])) {
		/* the layout of an instance made with the no-argument constructor */
		if ((init = J(GetMethodID, cls, "<init>", "()V")) && (o = J(NewObject, cls, init)))
			r = layout(env, o, NULL, 0);
	} else {
		fail(env, IAE, "Cannot take the size of %s", sig);
	}
	free(sig);
	return r;
}

JNIEXPORT jint JNICALL Java_com_obrovan_jni_marshal_Marshal_sizeOf__Ljava_lang_Object_2(JNIEnv *env, jclass cls,
		jobject o)
{
	char c;

	if (!nonNull(env, o, "object"))
		return -1;
	if (J(IsInstanceOf, o, classes[C_STRUCT]))
		return layout(env, o, NULL, 0);
	if ((c = arrayCode(env, o)))
		return J(GetArrayLength, o) * JSIZE(c);
	/* a boxed primitive, by its class */
	return Java_com_obrovan_jni_marshal_Marshal_sizeOf__Ljava_lang_Class_2(env, cls, J(GetObjectClass, o));
}

/* What a binding reaches: a C function, a vtable slot, an IDispatch member, or a callback's method. */
enum { LIBRARY, VTABLE, DISPATCH, CALLBACK };

/* One bound method or callback: its signature, what it reaches, and the closure that stands for it. */
struct binding {
	struct binding *next;
	jmethodID method;
	int kind;
	void (*fn)(void);	/* LIBRARY: the C function */
	jint ordinal, dispId;
	jchar *dispName;	/* DISPATCH: the name, NUL-terminated, when dispId < 0 */
	jobject target;	/* CALLBACK: weak reference to the CCallback */
	jint encoding;
	char rcode;	/* result: a primitive letter, 'V', or 'L' for String */
	int rkind;	/* charset kind of a String result */
	ffi_cif jcif, ncif;	/* the closure's signature, and the C function's */
	ffi_closure *closure;
	void *code;
	ffi_type **types;	/* JNIEnv *, jclass or jobject, then the parameters */
	int n;
	/* a parameter: a primitive letter, 'L' for String or 'O' for another class */
	struct param {
		char code, in, out, kind;
	} p[];
};

/* the bindings registered on classes; one registration serves every later bindMethodsOf */
static struct binding *bindings;

static void drop(JNIEnv *env, struct binding *b)
{
	if (b->closure)
		ffi_closure_free(b->closure);
	if (b->target)
		J(DeleteWeakGlobalRef, b->target);
	free(b->types);
	free(b->dispName);
	free(b);
}

static ffi_abi abiOf(jint convention)
{
#if defined(__i386__)
	if (convention == 0)
		return FFI_STDCALL;
#endif
	return FFI_DEFAULT_ABI;
}

/*
 * Reads the signature and ParameterInfos of Java method member into a new binding of the kind, and
 * its JNI descriptor into *desc. NULL with an exception pending when a type can't be marshaled.
 */
static struct binding *parse(JNIEnv *env, jobject member, jobjectArray infos, jint encoding, int kind, char **desc)
{
	jobjectArray types = J(CallObjectMethod, member, M.paramTypes);
	jsize n = J(GetArrayLength, types);
	struct binding *b = calloc(1, sizeof *b + n * sizeof(struct param));
	char *d = calloc(1, 3), *sig, c;
	jobject t, info, nt, ann;

	b->n = n;
	b->kind = kind;
	b->encoding = encoding;
	b->method = J(FromReflectedMethod, member);
	b->types = malloc((n + 2) * sizeof(ffi_type *));
	b->types[0] = b->types[1] = &ffi_type_pointer;
	strcpy(d, "(");
	for (jsize i = 0; i <= n; i++) {
		t = i < n ? J(GetObjectArrayElement, types, i) : J(CallObjectMethod, member, M.returnType);
		sig = jsig(env, t);
		c = sig[0] == 'V' || prim(sig) ? sig[0] : strcmp(sig, "Ljava/lang/String;") ? 'O' : 'L';
		if (!strchr(i == n ? "VZBCSIJFDL" : kind == DISPATCH ? "ZIJDL" : kind == CALLBACK ? "ZBCSIJFDL" : "ZBCSIJFDLO", c)) {
			fail(env, IAE, "Cannot marshal %s %s", i == n ? "a result of type" : "a parameter of type", sig);
			free(sig);
			free(d);
			drop(env, b);
			return NULL;
		}
		d = realloc(d, strlen(d) + strlen(sig) + 2);
		strcat(strcat(d, i == n ? ")" : ""), sig);
		free(sig);
		if (i == n) {
			b->rcode = c;
		} else {
			b->types[i + 2] = ffiType(c);
			b->p[i].code = c;
			info = J(GetObjectArrayElement, infos, i);
			b->p[i].in = J(GetBooleanField, info, F.isInput);
			b->p[i].out = J(GetBooleanField, info, F.isOutput);
			nt = J(GetObjectField, info, F.nativeType);
			b->p[i].kind = strKind(nt ? J(CallIntMethod, nt, M.ordinal) : 0, encoding);
		}
	}
	ann = J(CallObjectMethod, member, M.getAnnotation, classes[C_FUNCTION]);
	b->rkind = ann ? strKind(J(CallIntMethod, J(CallObjectMethod, ann, M.returnNative), M.ordinal), encoding) : encoding;
	*desc = d;
	return b;
}

/* Prepares b's closure signature over its last n types, and the closure that runs fun. */
static void closeOver(struct binding *b, ffi_abi abi, int n, void (*fun)(ffi_cif *, void *, void **, void *))
{
	ffi_prep_cif(&b->jcif, abi, n, ffiType(b->rcode), b->types + b->n + 2 - n);
	b->closure = ffi_closure_alloc(sizeof(ffi_closure), &b->code);
	ffi_prep_closure_loc(b->closure, &b->jcif, fun, b, b->code);
}

/* A reference argument turned into a C one, kept for the copy back. */
struct arg {
	jobject o;
	void *p;
	char what;	/* 'L' String, 'T' structure, 'P' IntPtr, an array's element letter, or 0 */
	int w;
};

/* Converts a reference argument by its runtime class. NULL, with an exception pending, when it can't. */
static void *argIn(JNIEnv *env, struct arg *a, jobject o, const struct param *p, jint encoding)
{
	jint n;
	char c, *sig;
	unsigned char *raw;

	a->o = o;
	if (!o)
		return NULL;
	if (J(IsInstanceOf, o, classes[C_STRING])) {
		a->what = 'L';
		return a->p = strNew(env, o, p->kind);
	}
	if (J(IsInstanceOf, o, classes[C_STRUCT])) {
		if ((n = layout(env, o, NULL, 0)) < 0)
			return NULL;
		a->what = 'T';
		a->p = calloc(1, n + 1);
		if (p->in)
			layout(env, o, a->p, 0);
		return a->p;
	}
	if (J(IsInstanceOf, o, classes[C_INTPTR])) {
		a->what = 'P';
		return ipAt(env, o, -1, NULL);
	}
	if (J(IsInstanceOf, o, classes[C_CALLBACK])) {
		struct binding *cb = (struct binding *) (intptr_t) J(GetLongField, o, F.cbPeer);
		return cb ? cb->code : NULL;
	}
	if (J(IsInstanceOf, o, classes[C_IFACE]))
		return (void *) (intptr_t) J(GetLongField, o, F.ifPeer);
	if ((c = arrayCode(env, o))) {
		/* a char[] takes the width of the function's charset */
		n = J(GetArrayLength, o);
		a->what = c;
		a->w = c == 'C' ? encoding : JSIZE(c);
		a->p = calloc(1, (size_t) n * a->w + 1);
		if (p->in) {
			raw = J(GetPrimitiveArrayCritical, o, NULL);
			conv(a->p, a->w, raw, JSIZE(c), n);
			J(ReleasePrimitiveArrayCritical, o, raw, JNI_ABORT);
		}
		return a->p;
	}
	sig = jsig(env, J(GetObjectClass, o));
	fail(env, IAE, "Cannot marshal %s", sig);
	free(sig);
	return NULL;
}

/* Copies an argument back into its Java object when back, and frees its C copy. */
static void argOut(JNIEnv *env, struct arg *a, int back)
{
	jint n;
	unsigned char *raw;

	if (a->what == 'L') {
		strFree(a->p);
		return;
	}
	if (back && a->what == 'T')
		layout(env, a->o, a->p, 1);
	else if (back && a->what == 'P')
		ipRefresh(env, a->o);
	else if (back && a->what) {
		n = J(GetArrayLength, a->o);
		raw = J(GetPrimitiveArrayCritical, a->o, NULL);
		conv(raw, JSIZE(a->what), a->p, a->w, n);
		J(ReleasePrimitiveArrayCritical, a->o, raw, 0);
	}
	if (a->what != 'P')
		free(a->p);
}

/* Writes a result of letter c, from i or d, where a closure returns it. */
static void putResult(void *ret, char c, int64_t i, double d)
{
	switch (c) {
	case 'Z': *(ffi_arg *) ret = i != 0; break;
	case 'C': *(ffi_arg *) ret = (uint16_t) i; break;
	case 'B': *(ffi_sarg *) ret = (int8_t) i; break;
	case 'S': *(ffi_sarg *) ret = (int16_t) i; break;
	case 'I': *(ffi_sarg *) ret = (int32_t) i; break;
	case 'J': *(int64_t *) ret = i; break;
	case 'F': *(float *) ret = (float) d; break;
	case 'D': *(double *) ret = d; break;
	}
}

static void dispatch(JNIEnv *env, struct binding *b, jobject self, void **args, void *ret);

/* The native code of a bound method. It arrives as (JNIEnv *, jclass or jobject, Java arguments...). */
static void call(ffi_cif *cif, void *ret, void **args, void *data)
{
	struct binding *b = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	int n = b->n, k = b->kind == VTABLE, ok = 1, i;
	void *av[n + 1], *ptr[n + 1], *result = NULL;
	struct arg a[n + 1];
	void (*fn)(void) = b->fn;

	if (b->kind == DISPATCH) {
		dispatch(env, b, *(jobject *) args[1], args, ret);
		return;
	}
	memset(a, 0, sizeof a);
	if (k) {
		/* the interface pointer of the object the call is made on, and its vtable slot */
		ptr[0] = (void *) (intptr_t) J(GetLongField, *(jobject *) args[1], F.ifPeer);
		av[0] = &ptr[0];
		if ((ok = nonNull(env, ptr[0], "Interface pointer")))
			fn = (*(vslot **) ptr[0])[b->ordinal];
	}
	for (i = 0; i < n && ok; i++) {
		if (strchr("LO", b->p[i].code)) {
			ptr[i + k] = argIn(env, &a[i], *(jobject *) args[i + 2], &b->p[i], b->encoding);
			av[i + k] = &ptr[i + k];
			ok = !(*env)->ExceptionCheck(env);
		} else {
			av[i + k] = args[i + 2];
		}
	}
	if (ok)
		ffi_call(&b->ncif, fn, b->rcode == 'L' ? (void *) &result : ret, av);
	/* a String result may point into an argument, so it is read before they are freed */
	if (b->rcode == 'L')
		*(jstring *) ret = ok ? strFrom(env, result, b->rkind) : NULL;
	for (i = 0; i < n; i++)
		argOut(env, &a[i], ok && b->p[i].out);
}

/* Whether member is bound already. */
static int bound(JNIEnv *env, jobject member)
{
	jmethodID m = J(FromReflectedMethod, member);
	struct binding *b;

	pthread_mutex_lock(&lock);
	for (b = bindings; b && b->method != m; b = b->next)
		;
	pthread_mutex_unlock(&lock);
	return b != NULL;
}

/* Makes the closure of b and registers it as the native code of member on its declaring class. */
static void enroll(JNIEnv *env, struct binding *b, jobject member, jint convention, char *desc)
{
	jstring name = J(CallObjectMethod, member, M.methodName);
	JNINativeMethod m;

	if (b->kind != DISPATCH)
		ffi_prep_cif(&b->ncif, abiOf(convention), b->n + (b->kind == VTABLE), ffiType(b->rcode),
				b->types + (b->kind == VTABLE ? 1 : 2));
	closeOver(b, FFI_DEFAULT_ABI, b->n + 2, call);
	m.name = (char *) J(GetStringUTFChars, name, NULL);
	m.signature = desc;
	m.fnPtr = b->code;
	if (J(RegisterNatives, J(CallObjectMethod, member, M.declaringClass), &m, 1) == 0) {
		pthread_mutex_lock(&lock);
		b->next = bindings;
		bindings = b;
		pthread_mutex_unlock(&lock);
	} else {
		drop(env, b);
	}
	J(ReleaseStringUTFChars, name, m.name);
	free(desc);
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_CNativeLibrary_lateBinding(JNIEnv *env, jclass self, jclass cls,
		jstring lib, jstring entry, jobject member, jint convention, jobjectArray infos, jint encoding)
{
	jstring name = J(GetStringLength, entry) ? entry : J(CallObjectMethod, member, M.methodName);
	void *h, *fn;
	const char *s, *e;
	struct binding *b;
	char *desc;

	if (bound(env, member))
		return;
	if (!(h = (void *) (intptr_t) J(CallStaticLongMethod, classes[C_LIBRARY], M.getLibPeer, lib))) {
		s = J(GetStringUTFChars, lib, NULL);
		h = dlopen(s, RTLD_NOW);
		J(ReleaseStringUTFChars, lib, s);
		if (!h) {
			fail(env, "java/lang/UnsatisfiedLinkError", "%s", dlerror());
			return;
		}
		J(CallStaticVoidMethod, classes[C_LIBRARY], M.addLibPeer, lib, (jlong) (intptr_t) h);
	}
	s = J(GetStringUTFChars, name, NULL);
	dlerror();
	if (!(fn = dlsym(h, s)))
		fail(env, "java/lang/UnsatisfiedLinkError", "%s", (e = dlerror()) ? e : s);
	J(ReleaseStringUTFChars, name, s);
	if (fn && (b = parse(env, member, infos, encoding, LIBRARY, &desc))) {
		b->fn = (void (*)(void)) fn;
		enroll(env, b, member, convention, desc);
	}
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_CNativeInterface_lateBinding(JNIEnv *env, jobject self,
		jstring dispName, jint dispId, jint ordinal, jobject member, jint convention, jobjectArray infos,
		jint encoding)
{
	struct binding *b;
	char *desc;
	jsize n;

	if (bound(env, member) || !(b = parse(env, member, infos, encoding, ordinal >= 0 ? VTABLE : DISPATCH, &desc)))
		return;
	b->ordinal = ordinal;
	b->dispId = dispId;
	if (ordinal < 0 && dispId < 0) {
		n = J(GetStringLength, dispName);
		b->dispName = calloc(n + 1, sizeof(jchar));
		J(GetStringRegion, dispName, 0, n, b->dispName);
	}
	enroll(env, b, member, convention, desc);
}

static const unsigned char IID_NULL[16];

/*
 * Calls member b of the IDispatch object that self wraps: GetIDsOfNames gives its id unless it has
 * one, then Invoke runs it with the arguments as VARIANTs in reverse order.
 */
static void dispatch(JNIEnv *env, struct binding *b, jobject self, void **args, void *ret)
{
	void *obj = (void *) (intptr_t) J(GetLongField, self, F.ifPeer);
	int n = b->n;
	VARIANT v[n + 1], r;
	DISPPARAMS params = { v, NULL, n, 0 };
	int32_t id = b->dispId, hr = 0;
	int64_t i;
	vslot *vt;

	if (b->rcode == 'L')
		*(jstring *) ret = NULL;
	if (!nonNull(env, obj, "Interface pointer"))
		return;
	vt = *(vslot **) obj;
	memset(v, 0, sizeof v);
	memset(&r, 0, sizeof r);
	if (id < 0)
		hr = ((GetIDsOfNamesFn) vt[SLOT_GETIDSOFNAMES])(obj, IID_NULL, &b->dispName, 1, 0, &id);
	for (int k = 0; k < n; k++) {
		VARIANT *x = &v[n - 1 - k];
		void *a = args[k + 2];

		switch (b->p[k].code) {
		case 'Z': x->vt = VT_BOOL; x->u.boolVal = *(jboolean *) a ? -1 : 0; break;
		case 'I': x->vt = VT_I4; x->u.lVal = *(jint *) a; break;
		case 'J': x->vt = VT_I8; x->u.llVal = *(jlong *) a; break;
		case 'D': x->vt = VT_R8; x->u.dblVal = *(jdouble *) a; break;
		default:
			x->vt = VT_BSTR;
			x->u.bstrVal = *(jstring *) a ? strNew(env, *(jstring *) a, KIND_BSTR) : NULL;
		}
	}
	if (hr >= 0)
		hr = ((InvokeFn) vt[SLOT_INVOKE])(obj, id, IID_NULL, 0, DISPATCH_METHOD, &params, &r, NULL, NULL);
	for (int k = 0; k < n; k++)
		if (v[k].vt == VT_BSTR)
			strFree(v[k].u.bstrVal);
	if (hr < 0) {
		fail(env, "java/lang/RuntimeException", "HRESULT 0x%08X", (unsigned) hr);
		return;
	}
	if (b->rcode == 'L' && r.vt == VT_BSTR)
		*(jstring *) ret = strFrom(env, r.u.bstrVal, KIND_BSTR);
	i = r.vt == VT_I8 ? r.u.llVal : r.vt == VT_R8 ? (int64_t) r.u.dblVal : r.vt == VT_BOOL ? r.u.boolVal
			: r.vt == VT_I4 ? r.u.lVal : 0;
	putResult(ret, b->rcode, i, r.vt == VT_R8 ? r.u.dblVal : i);
	if (r.vt == VT_BSTR)
		strFree(r.u.bstrVal);
}

/* The C function of a CCallback: calls its Java method, attaching the thread when the JVM does not know it. */
static void callback(ffi_cif *cif, void *ret, void **args, void *data)
{
	struct binding *b = data;
	JNIEnv *env;
	int attached = (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED;
	jvalue a[b->n + 1];
	int64_t i = 0;
	double d = 0;
	jobject o;
	jmethodID m = b->method;

	if (attached && (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != JNI_OK)
		return;
	J(PushLocalFrame, b->n + 8);
	for (int k = 0; k < b->n; k++) {
		if (b->p[k].code == 'L')
			a[k].l = strFrom(env, *(void **) args[k], b->p[k].kind);
		else
			memcpy(&a[k], args[k], JSIZE(b->p[k].code));
	}
	if ((o = J(NewLocalRef, b->target))) {
		switch (b->rcode) {
		case 'V': J(CallVoidMethodA, o, m, a); break;
		case 'Z': i = J(CallBooleanMethodA, o, m, a); break;
		case 'B': i = J(CallByteMethodA, o, m, a); break;
		case 'C': i = J(CallCharMethodA, o, m, a); break;
		case 'S': i = J(CallShortMethodA, o, m, a); break;
		case 'I': i = J(CallIntMethodA, o, m, a); break;
		case 'J': i = J(CallLongMethodA, o, m, a); break;
		case 'F': d = J(CallFloatMethodA, o, m, a); break;
		case 'D': d = J(CallDoubleMethodA, o, m, a); break;
		}
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		i = 0;
		d = 0;
	}
	putResult(ret, b->rcode, i, d);
	J(PopLocalFrame, NULL);
	if (attached)
		(*jvm)->DetachCurrentThread(jvm);
}

JNIEXPORT jlong JNICALL Java_com_obrovan_jni_CCallback_createCallback(JNIEnv *env, jobject self, jobject member,
		jint convention, jobjectArray infos, jint encoding)
{
	char *desc;
	struct binding *b = parse(env, member, infos, encoding, CALLBACK, &desc);

	if (!b)
		return 0;
	free(desc);
	/* weak, so that the CCallback's own finalize() can release it */
	b->target = J(NewWeakGlobalRef, self);
	closeOver(b, abiOf(convention), b->n, callback);
	return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL Java_com_obrovan_jni_CCallback_destroyCallback(JNIEnv *env, jobject self, jlong peer)
{
	drop(env, (struct binding *) (intptr_t) peer);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;

#define FIELD(v, c, n, s) if (!(F.v = J(GetFieldID, classes[c], n, s))) return JNI_ERR
#define METHOD(v, c, n, s) if (!(M.v = J(GetMethodID, classes[c], n, s))) return JNI_ERR
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	for (int i = 0; i < NCLASSES; i++) {
		jclass c = J(FindClass, classNames[i]);
		if (!c)
			return JNI_ERR;
		classes[i] = J(NewGlobalRef, c);
	}
	FIELD(ipPeer, C_INTPTR, "peer", "I");
	FIELD(ipData, C_INTPTR, "data", "I");
	FIELD(ipRelease, C_INTPTR, "toRelease", "Z");
	FIELD(cbPeer, C_CALLBACK, "peer", "J");
	FIELD(ifPeer, C_IFACE, "peer", "J");
	FIELD(pack, C_STRUCT, "memberAlignment", "I");
	FIELD(isInput, C_PARAMINFO, "isInput", "Z");
	FIELD(isOutput, C_PARAMINFO, "isOutput", "Z");
	FIELD(nativeType, C_PARAMINFO, "nativeType", "Lcom/obrovan/jni/annotation/NativeType;");
	METHOD(fieldNumber, C_STRUCT, "getFieldNumber", "()I");
	METHOD(fields, C_STRUCT, "getFields", "(I)[Ljava/lang/Object;");
	METHOD(fieldCharSet, C_STRUCT, "getFieldCharSet", "(Ljava/lang/reflect/Field;)I");
	METHOD(className, C_CLASS, "getName", "()Ljava/lang/String;");
	METHOD(paramTypes, C_METHOD, "getParameterTypes", "()[Ljava/lang/Class;");
	METHOD(returnType, C_METHOD, "getReturnType", "()Ljava/lang/Class;");
	METHOD(methodName, C_METHOD, "getName", "()Ljava/lang/String;");
	METHOD(declaringClass, C_METHOD, "getDeclaringClass", "()Ljava/lang/Class;");
	METHOD(getAnnotation, C_METHOD, "getAnnotation", "(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
	METHOD(returnNative, C_FUNCTION, "returnType", "()Lcom/obrovan/jni/annotation/NativeType;");
	METHOD(fieldType, C_FIELD, "getType", "()Ljava/lang/Class;");
	METHOD(ordinal, C_ENUM, "ordinal", "()I");
	M.getLibPeer = J(GetStaticMethodID, classes[C_LIBRARY], "getLibPeer", "(Ljava/lang/String;)J");
	M.addLibPeer = J(GetStaticMethodID, classes[C_LIBRARY], "addLibPeer", "(Ljava/lang/String;J)V");
	return M.getLibPeer && M.addLibPeer ? JNI_VERSION_1_6 : JNI_ERR;
}
