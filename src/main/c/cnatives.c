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
				jint w = c == 'C' ? J(CallIntMethod, s, M.fieldCharSet, f) : c ? JSIZE(c) : 0, n = 1;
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
				size = size > w * n ? size : w * n;
				align = align > (w < pack ? w : pack) ? align : (w < pack ? w : pack);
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

JNIEXPORT jint JNICALL Java_com_obrovan_jni_marshal_Marshal_sizeOf__Ljava_lang_Object_2(JNIEnv *env, jclass cls,
		jobject o)
{
	char *sig, c;
	jint r = -1;

	if (!nonNull(env, o, "object"))
		return -1;
	if (J(IsInstanceOf, o, classes[C_STRUCT]))
		return layout(env, o, NULL, 0);
	if ((c = arrayCode(env, o)))
		return J(GetArrayLength, o) * JSIZE(c);
	sig = jsig(env, J(GetObjectClass, o));
	if ((c = boxed(sig)))
		r = JSIZE(c);
	else
		fail(env, IAE, "Cannot take the size of %s", sig);
	free(sig);
	return r;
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
