/*
 * The native library that the tests call: plain C functions on numbers, strings, arrays, a structure,
 * function pointers and an interface object.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "ole.h"

int add(int a, int b)
{
	return a + b;
}

double scale(double x, double k)
{
	return x * k;
}

/* the length of s in chars of width w (1, 2 or 4), up to its NUL */
int units(const void *s, int w)
{
	int n = 0;
	uint32_t c;

	do {
		c = 0;
		memcpy(&c, (const char *) s + n++ * w, w);
	} while (c);
	return n - 1;
}

/* the byte length that precedes a BSTR */
int bstr_bytes(const uint16_t *s)
{
	uint32_t n;

	memcpy(&n, (const char *) s - 4, 4);
	return n;
}

const void *echo(const void *s)
{
	return s;
}

const char *greeting(void)
{
	return "h\xc3\xa9llo";
}

void bump(int *a, int n)
{
	for (int i = 0; i < n; i++)
		a[i] += i + 1;
}

struct point {
	int x;
	double y;
	char tag[4];
};

void move(struct point *p, int dx)
{
	p->x += dx;
	p->y *= 2;
	p->tag[0] = 'M';
}

/* folds 1..n through f: r = f(r, i) */
int apply(int (*f)(int, int), int n)
{
	int r = 0;

	for (int i = 1; i <= n; i++)
		r = f(r, i);
	return r;
}

int with_string(int (*f)(const char *))
{
	return f("callback");
}

struct job {
	int (*f)(int, int);
	int result;
};

static void *run(void *p)
{
	struct job *j = p;

	j->result = j->f(20, 22);
	return NULL;
}

/* calls f(20, 22) on a new thread and waits for it */
int on_thread(int (*f)(int, int))
{
	struct job j = { f, 0 };
	pthread_t t;

	pthread_create(&t, NULL, run, &j);
	pthread_join(t, NULL);
	return j.result;
}

/*
 * An interface object with a plain vtable: 1 AddRef, 2 Release, 3 Add, which adds to its total and
 * returns it. It is never freed, so that a wrapper's late finalize() still finds it.
 */
struct counter {
	vslot *vtbl;
	uint32_t refs;
	int total;
};

static uint32_t counterAddRef(struct counter *c)
{
	return ++c->refs;
}

static uint32_t counterRelease(struct counter *c)
{
	return --c->refs;
}

static int counterAdd(struct counter *c, int v)
{
	return c->total += v;
}

void *counter_new(int start)
{
	static vslot vtbl[] = { NULL, (vslot) counterAddRef, (vslot) counterRelease, (vslot) counterAdd };
	struct counter *c = malloc(sizeof *c);

	c->vtbl = vtbl;
	c->refs = 1;
	c->total = start;
	return c;
}
