/*
 * Stand-in for an OLE automation object, which these machines can't have: an object whose vtable is
 * laid out as IDispatch's. GetIDsOfNames looks a name up among its methods, whatever its case, and
 * Invoke runs them: Add (id 1) sums its numbers, Concat (id 2) joins its strings in argument order.
 * AddRef and Release count references. The slots that nothing calls (QueryInterface,
 * GetTypeInfoCount, GetTypeInfo) stay empty. dispatch_new() makes one.
 */
#include <stdlib.h>
#include <string.h>

#include "ole.h"

struct dispatch {
	vslot *vtbl;
	uint32_t refs;
};

static const char *const names[] = { "Add", "Concat" };

static uint32_t addRef(struct dispatch *d)
{
	return ++d->refs;
}

static uint32_t release(struct dispatch *d)
{
	return --d->refs;
}

static int32_t getIDsOfNames(void *self, const void *riid, uint16_t **n, uint32_t count, uint32_t lcid, int32_t *ids)
{
	int32_t hr = 0;

	for (uint32_t i = 0; i < count; i++) {
		ids[i] = -1;
		for (int k = 0; k < 2; k++) {
			const char *s = names[k];
			const uint16_t *w = n[i];

			while (*s && (*w | 0x20) == (*s | 0x20)) {
				s++;
				w++;
			}
			if (!*s && !*w)
				ids[i] = k + 1;
		}
		if (ids[i] < 0)
			hr = DISP_E_UNKNOWNNAME;
	}
	return hr;
}

static uint32_t bstrBytes(const uint16_t *s)
{
	return s ? ((const uint32_t *) s)[-1] : 0;
}

static int32_t invoke(void *self, int32_t id, const void *riid, uint32_t lcid, uint16_t flags, DISPPARAMS *p,
		VARIANT *result, void *excepInfo, uint32_t *argErr)
{
	double sum = 0;
	int real = 0;
	uint32_t len = 0, i;
	char *s, *d;

	if (id == 1) {
		for (i = 0; i < p->cArgs; i++) {
			VARIANT *v = &p->rgvarg[i];

			if (v->vt == VT_I4)
				sum += v->u.lVal;
			else if (v->vt == VT_I8)
				sum += v->u.llVal;
			else if (v->vt == VT_R8 && (real = 1))
				sum += v->u.dblVal;
			else
				return DISP_E_TYPEMISMATCH;
		}
		result->vt = real ? VT_R8 : VT_I8;
		if (real)
			result->u.dblVal = sum;
		else
			result->u.llVal = (int64_t) sum;
		return 0;
	}
	if (id != 2)
		return DISP_E_MEMBERNOTFOUND;
	for (i = 0; i < p->cArgs; i++) {
		if (p->rgvarg[i].vt != VT_BSTR)
			return DISP_E_TYPEMISMATCH;
		len += bstrBytes(p->rgvarg[i].u.bstrVal);
	}
	s = malloc(len + 6);
	memcpy(s, &len, 4);
	/* the arguments come last to first */
	for (d = s + 4, i = p->cArgs; i-- > 0; d += bstrBytes(p->rgvarg[i].u.bstrVal))
		memcpy(d, p->rgvarg[i].u.bstrVal, bstrBytes(p->rgvarg[i].u.bstrVal));
	memset(d, 0, 2);
	result->vt = VT_BSTR;
	result->u.bstrVal = (uint16_t *) (s + 4);
	return 0;
}

void *dispatch_new(void)
{
	static vslot vtbl[] = { NULL, (vslot) addRef, (vslot) release, NULL, NULL, (vslot) getIDsOfNames,
		(vslot) invoke };
	struct dispatch *d = malloc(sizeof *d);

	d->vtbl = vtbl;
	d->refs = 1;
	return d;
}
