/*
 * The parts of OLE automation that the runtime calls on an IDispatch object: the VARIANT and
 * DISPPARAMS layouts, the vtable slots and their signatures. OLE strings are 16-bit; a BSTR is one
 * preceded by its 4-byte byte length.
 */
#ifndef OLE_H
#define OLE_H

#include <stdint.h>

#define VT_I4 3
#define VT_R8 5
#define VT_BSTR 8
#define VT_BOOL 11
#define VT_I8 20
#define DISPATCH_METHOD 1
#define DISP_E_MEMBERNOTFOUND ((int32_t) 0x80020003)
#define DISP_E_TYPEMISMATCH ((int32_t) 0x80020005)
#define DISP_E_UNKNOWNNAME ((int32_t) 0x80020006)
#define DISP_E_BADPARAMCOUNT ((int32_t) 0x8002000E)

/* vtable slots of IDispatch */
enum { SLOT_ADDREF = 1, SLOT_RELEASE = 2, SLOT_GETIDSOFNAMES = 5, SLOT_INVOKE = 6 };

typedef struct {
	uint16_t vt, reserved1, reserved2, reserved3;
	union {
		int32_t lVal;
		int64_t llVal;
		int16_t boolVal;
		double dblVal;
		uint16_t *bstrVal;
		void *record[2];
	} u;
} VARIANT;

typedef struct {
	VARIANT *rgvarg;
	int32_t *rgdispidNamedArgs;
	uint32_t cArgs, cNamedArgs;
} DISPPARAMS;

typedef void (*vslot)(void);
typedef uint32_t (*RefFn)(void *self);
typedef int32_t (*GetIDsOfNamesFn)(void *self, const void *riid, uint16_t **names, uint32_t count,
		uint32_t lcid, int32_t *ids);
typedef int32_t (*InvokeFn)(void *self, int32_t id, const void *riid, uint32_t lcid, uint16_t flags,
		DISPPARAMS *params, VARIANT *result, void *excepInfo, uint32_t *argErr);

#endif
