/*
 * Stand-in for the database engine, which is not to be had: the functions behind the library's
 * native methods, over one in-memory SQLite database per Database. Masters and replicas meet in
 * this process; cluster nodes answer from their parameters and move no data.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PKG "com/fennorel/extremedb/"
#define CODE PKG "ReplicaConnection$ReplicaNotifying$NotificationCode"
/* Opens the definition of the function behind native method name of class cls. */
#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_fennorel_extremedb_##cls##_##name(JNIEnv *e, jobject self
/* A JNI call through e; the connection behind handle id; statements run under the engine lock. */
#define J(f, ...) (*e)->f(e __VA_OPT__(,) __VA_ARGS__)
#define CONN ((Conn *) id)
#define LOCKED(...) { pthread_mutex_lock(&lock); __VA_ARGS__; pthread_mutex_unlock(&lock); }

enum { E_NOT_FOUND = 1, E_STATE, E_TIMEOUT, E_STREAM };

typedef struct Conn Conn;

typedef struct { sqlite3 *sql; int nClasses; Conn *master; } Db;

struct Conn {
    Db *db;
    int filter;
    /* as master */
    int mode, maxReplicas, quorum, transWindow, keepAlive, lastNodeId;
    jobject handler;
    Conn *replicas;
    /* as replica */
    Conn *master, *next;
    int nodeId;
    jlong sent;
    char *address;
    jobject notify, iterator;
    /* as cluster node */
    jobjectArray nodes;
    int clusterId, config, listening, window[3];
};

typedef struct { int n; sqlite3_value *v[]; } Row;
typedef struct { int nCols, nRows; char **names; Row **rows; } Result;
typedef struct { Result *r; int pos; } Cursor;
typedef struct { jobject os; int compact, ignore; } Json;

/* A master or a replica waiting at an address for the other side. */
typedef struct Wait {
    const char *address, *cancelpoint;
    Conn *master, *replica;
    int cancelled;
    struct Wait *next;
} Wait;

/* One lock for all engine state; recursive, so that callbacks into Java may call the engine. */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_cond_t linked = PTHREAD_COND_INITIALIZER;
static Wait *waits;

static jmethodID method(JNIEnv *e, const char *cls, const char *name, const char *sig) {
    return J(GetMethodID, J(FindClass, cls), name, sig);
}

static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig) {
    return J(GetFieldID, J(GetObjectClass, o), name, sig);
}

static jint getInt(JNIEnv *e, jobject o, const char *name) {
    return J(GetIntField, o, field(e, o, name, "I"));
}

static void setInt(JNIEnv *e, jobject o, const char *name, jint v) {
    J(SetIntField, o, field(e, o, name, "I"), v);
}

static int isA(JNIEnv *e, jobject o, const char *cls) {
    return J(IsInstanceOf, o, J(FindClass, cls));
}

static jobject create(JNIEnv *e, const char *cls, const char *sig, ...) {
    va_list args;
    jclass c = J(FindClass, cls);
    va_start(args, sig);
    jobject o = J(NewObjectV, c, J(GetMethodID, c, "<init>", sig), args);
    va_end(args);
    return o;
}

static jobject constant(JNIEnv *e, const char *cls, const char *name) {
    char sig[128];
    jclass c = J(FindClass, cls);
    snprintf(sig, sizeof sig, "L%s;", cls);
    return J(GetStaticObjectField, c, J(GetStaticFieldID, c, name, sig));
}

/* A malloc'ed copy of o.toString(). */
static char *text(JNIEnv *e, jobject o) {
    jstring s = J(CallObjectMethod, o, method(e, "java/lang/Object", "toString", "()Ljava/lang/String;"));
    const char *c = J(GetStringUTFChars, s, NULL);
    char *t = strdup(c);
    J(ReleaseStringUTFChars, s, c);
    return t;
}

static void dbError(JNIEnv *e, int code, const char *description) {
    J(Throw, create(e, PKG "DatabaseError", "(ILjava/lang/String;)V", code, J(NewStringUTF, description)));
}

static void sqlError(JNIEnv *e, const char *message) {
    J(ThrowNew, J(FindClass, PKG "SqlException"), message);
}

/* The SQLite type that a parameter is stored as. */
static int kind(JNIEnv *e, jobject v) {
    if (!v)
        return SQLITE_NULL;
    if (isA(e, v, "java/lang/Float") || isA(e, v, "java/lang/Double"))
        return SQLITE_FLOAT;
    if (isA(e, v, "java/lang/Number") || isA(e, v, "java/lang/Boolean"))
        return SQLITE_INTEGER;
    return isA(e, v, "[B") ? SQLITE_BLOB : SQLITE_TEXT;
}

static int bind(JNIEnv *e, sqlite3_stmt *st, int i, jobject v) {
    switch (kind(e, v)) {
    case SQLITE_NULL:
        return sqlite3_bind_null(st, i);
    case SQLITE_FLOAT:
        return sqlite3_bind_double(st, i, J(CallDoubleMethod, v, method(e, "java/lang/Number", "doubleValue", "()D")));
    case SQLITE_INTEGER:
        return sqlite3_bind_int64(st, i, isA(e, v, "java/lang/Boolean")
            ? J(CallBooleanMethod, v, method(e, "java/lang/Boolean", "booleanValue", "()Z"))
            : J(CallLongMethod, v, method(e, "java/lang/Number", "longValue", "()J")));
    case SQLITE_BLOB: {
        jbyte *b = J(GetByteArrayElements, v, NULL);
        int rc = sqlite3_bind_blob(st, i, b, J(GetArrayLength, v), SQLITE_TRANSIENT);
        J(ReleaseByteArrayElements, v, b, JNI_ABORT);
        return rc;
    }
    }
    return sqlite3_bind_text(st, i, text(e, v), -1, free);
}

/* Runs sql with params on db, collecting the rows into r when given; SQLITE_DONE or the error. */
static int run(JNIEnv *e, sqlite3 *db, jstring sql, jobjectArray params, Result *r) {
    sqlite3_stmt *st;
    const char *s = J(GetStringUTFChars, sql, NULL);
    int rc = sqlite3_prepare_v2(db, s, -1, &st, NULL);
    J(ReleaseStringUTFChars, sql, s);
    for (int i = 0; rc == SQLITE_OK && params && i < J(GetArrayLength, params); i++)
        rc = bind(e, st, i + 1, J(GetObjectArrayElement, params, i));
    if (rc == SQLITE_OK && r) {
        r->nCols = sqlite3_column_count(st);
        r->names = malloc(r->nCols * sizeof(char *));
        for (int i = 0; i < r->nCols; i++)
            r->names[i] = strdup(sqlite3_column_name(st, i));
    }
    while (rc == SQLITE_OK || rc == SQLITE_ROW) {
        rc = st ? sqlite3_step(st) : SQLITE_DONE;
        if (rc == SQLITE_ROW && r) {
            Row *row = malloc(sizeof(Row) + r->nCols * sizeof(sqlite3_value *));
            row->n = r->nCols;
            for (int i = 0; i < row->n; i++)
                row->v[i] = sqlite3_value_dup(sqlite3_column_value(st, i));
            r->rows = realloc(r->rows, (r->nRows + 1) * sizeof(Row *));
            r->rows[r->nRows++] = row;
        }
    }
    sqlite3_finalize(st);
    return rc;
}

static void freeResult(Result *r) {
    for (int i = 0; i < r->nRows; i++) {
        for (int j = 0; j < r->rows[i]->n; j++)
            sqlite3_value_free(r->rows[i]->v[j]);
        free(r->rows[i]);
    }
    for (int i = 0; i < r->nCols; i++)
        free(r->names[i]);
    free(r->names);
    free(r->rows);
    free(r);
}

static void quote(sqlite3_str *s, const char *t) {
    sqlite3_str_appendchar(s, 1, '"');
    for (; *t; t++)
        sqlite3_str_appendf(s, *t == '"' || *t == '\\' ? "\\%c" : (unsigned char) *t < ' ' ? "\\u%04x" : "%c", *t);
    sqlite3_str_appendchar(s, 1, '"');
}

/*
 * Writes the statement and its parameters to the converter's stream as one JSON object; nonzero
 * when the stream failed and its errors are not ignored.
 */
static int convert(JNIEnv *e, Json *j, jstring sql, jobjectArray params) {
    const char *nl = j->compact ? "" : "\n  ", *sp = j->compact ? "" : " ";
    sqlite3_str *s = sqlite3_str_new(NULL);
    char *t = text(e, sql);
    sqlite3_str_appendf(s, "{%s\"sql\":%s", nl, sp);
    quote(s, t);
    free(t);
    sqlite3_str_appendf(s, ",%s\"params\":%s[", nl, sp);
    for (int i = 0; params && i < J(GetArrayLength, params); i++) {
        jobject v = J(GetObjectArrayElement, params, i);
        int k = kind(e, v);
        sqlite3_str_appendf(s, i ? ",%s" : "", sp);
        if (k == SQLITE_NULL) {
            sqlite3_str_appendall(s, "null");
        } else if (k == SQLITE_BLOB) {
            jbyte *b = J(GetByteArrayElements, v, NULL);
            sqlite3_str_appendchar(s, 1, '"');
            for (int n = 0; n < J(GetArrayLength, v); n++)
                sqlite3_str_appendf(s, "%02x", (unsigned char) b[n]);
            sqlite3_str_appendchar(s, 1, '"');
            J(ReleaseByteArrayElements, v, b, JNI_ABORT);
        } else {
            t = text(e, v);
            k == SQLITE_TEXT ? quote(s, t) : sqlite3_str_appendall(s, t);
            free(t);
        }
    }
    sqlite3_str_appendf(s, "]%s}\n", j->compact ? "" : "\n");
    int n = sqlite3_str_length(s);
    t = sqlite3_str_finish(s);
    jbyteArray bytes = J(NewByteArray, n);
    J(SetByteArrayRegion, bytes, 0, n, (jbyte *) t);
    sqlite3_free(t);
    J(CallVoidMethod, j->os, method(e, "java/io/OutputStream", "write", "([B)V"), bytes);
    if (!J(ExceptionCheck))
        return 0;
    J(ExceptionClear);
    return !j->ignore;
}

static void notify(JNIEnv *e, Conn *r, const char *code, jlong param) {
    if (r->notify)
        J(CallVoidMethod, r->notify, method(e, PKG "ReplicaConnection$ReplicaNotifying", "onNotify", "(L" CODE ";J)V"),
          constant(e, CODE, code), param);
}

/* Links replica r to master m: r's database becomes a copy of m's and r gets the next node id. */
static void join(Conn *m, Conn *r, const char *address) {
    sqlite3_backup *b = sqlite3_backup_init(r->db->sql, "main", m->db->sql, "main");
    sqlite3_backup_step(b, -1);
    sqlite3_backup_finish(b);
    Conn **p = &m->replicas;
    while (*p)
        p = &(*p)->next;
    *p = r;
    r->next = NULL;
    r->master = m;
    r->nodeId = ++m->lastNodeId;
    r->sent = 0;
    r->address = strdup(address);
}

/* Unlinks replica r from its master and tells r's callback. */
static void detach(JNIEnv *e, Conn *r) {
    Conn **p = &r->master->replicas;
    while (*p != r)
        p = &(*p)->next;
    *p = r->next;
    r->master = NULL;
    free(r->address);
    notify(e, r, "ReplicaStopped", r->nodeId);
}

/* Detaches all of master m's replicas; m is no longer its database's master. */
static void stop(JNIEnv *e, Conn *m) {
    while (m->replicas)
        detach(e, m->replicas);
    if (m->db->master == m)
        m->db->master = NULL;
}

/*
 * Called locked by master m or replica r, the other NULL: links with the other side when it
 * waits at address, else waits there for at most ms or until cancelled; true once linked.
 */
static int meet(Conn *m, Conn *r, const char *address, const char *cancelpoint, int ms) {
    for (Wait *w = waits; w; w = w->next) {
        if (!strcmp(w->address, address) && !w->cancelled && (m ? !w->master : !w->replica)) {
            if (m)
                w->master = m;
            else
                w->replica = r;
            join(w->master, w->replica, address);
            pthread_cond_broadcast(&linked);
            return 1;
        }
    }
    Wait me = {address, cancelpoint, m, r, 0, waits};
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    long long ns = t.tv_nsec + ms * 1000000LL;
    t.tv_sec += ns / 1000000000;
    t.tv_nsec = ns % 1000000000;
    waits = &me;
    while (!(me.master && me.replica) && !me.cancelled && pthread_cond_timedwait(&linked, &lock, &t) != ETIMEDOUT) {
    }
    Wait **p = &waits;
    while (*p != &me)
        p = &(*p)->next;
    *p = me.next;
    return me.master && me.replica;
}

/*
 * Runs a statement that succeeded on master m's database on each replica. A replica that fails it
 * is detached and reported to the error handler; the others pass it to their iterator.
 */
static void forward(JNIEnv *e, Conn *m, jstring sql, jobjectArray params) {
    int failed = 0;
    for (Conn *r = m->replicas, *next; r; r = next) {
        next = r->next;
        int rc = run(e, r->db->sql, sql, params, NULL);
        if (rc != SQLITE_DONE) {
            detach(e, r);
            if (m->handler)
                J(CallVoidMethod, m->handler, method(e, PKG "MasterConnection$ErrorHandler", "handler", "(II)V"), r->nodeId, rc);
            continue;
        }
        r->sent++;
        Json *j = r->iterator && r->filter && m->filter
            ? (Json *) J(GetLongField, r->iterator, field(e, r->iterator, "handle", "J")) : NULL;
        failed |= j && convert(e, j, sql, params);
    }
    if (failed)
        dbError(e, E_STREAM, "a replica's transaction stream failed");
}

static int countReplicas(Conn *m) {
    int n = 0;
    for (Conn *r = m->replicas; r; r = r->next, n++);
    return n;
}

/* Master m's replica with this node id, or NULL with DatabaseError thrown. */
static Conn *replica(JNIEnv *e, Conn *m, int nodeId) {
    Conn *r = m->replicas;
    while (r && r->nodeId != nodeId)
        r = r->next;
    if (!r)
        dbError(e, E_NOT_FOUND, "no replica with this node id");
    return r;
}

/* The connection behind a cluster node, or NULL with DatabaseError thrown when not attached. */
static Conn *node(JNIEnv *e, jlong id) {
    Conn *c = CONN;
    if (!c->nodes)
        dbError(e, E_STATE, "the node is not attached to a cluster");
    return c->nodes ? c : NULL;
}

static int within(JNIEnv *e, jintArray a, int n) {
    int ok = 1;
    jint *v = a ? J(GetIntArrayElements, a, NULL) : NULL;
    for (int i = 0; a && i < J(GetArrayLength, a); i++)
        ok &= v[i] >= 0 && v[i] < n;
    if (a)
        J(ReleaseIntArrayElements, a, v, JNI_ABORT);
    return ok;
}

/* True when every class number is one of the database's and every node id one of the cluster's. */
static jboolean spread(JNIEnv *e, jlong id, jintArray classes, jintArray nodes) {
    Conn *c = node(e, id);
    return c && within(e, classes, c->db->nClasses) && within(e, nodes, J(GetArrayLength, c->nodes));
}

FN(jlong, Database, open), jstring schema, jint nClasses) {
    Db *db = calloc(1, sizeof(Db));
    const char *s = J(GetStringUTFChars, schema, NULL);
    db->nClasses = nClasses;
    sqlite3_open(":memory:", &db->sql);
    if (sqlite3_exec(db->sql, s, NULL, NULL, NULL) != SQLITE_OK) {
        sqlError(e, sqlite3_errmsg(db->sql));
        sqlite3_close(db->sql);
        free(db);
        db = NULL;
    }
    J(ReleaseStringUTFChars, schema, s);
    return (jlong) db;
}

FN(void, Database, close), jlong id) {
    sqlite3_close_v2(((Db *) id)->sql);
    free((Db *) id);
}

FN(jlong, Connection, connect), jlong db) {
    Conn *c = calloc(1, sizeof(Conn));
    c->db = (Db *) db;
    c->filter = 1;
    return (jlong) c;
}

FN(void, Connection, disconnect), jlong id) {
    Conn *c = CONN;
    LOCKED(if (c->master) detach(e, c); stop(e, c))
    J(DeleteGlobalRef, c->handler);
    J(DeleteGlobalRef, c->notify);
    J(DeleteGlobalRef, c->iterator);
    J(DeleteGlobalRef, c->nodes);
    free(c);
}

FN(jlong, SqlLocalConnection, executeQuery), jlong id, jstring sql, jobjectArray params) {
    sqlite3 *db = CONN->db->sql;
    Result *r = calloc(1, sizeof(Result));
    LOCKED(if (run(e, db, sql, params, r) != SQLITE_DONE) { sqlError(e, sqlite3_errmsg(db)); freeResult(r); r = NULL; })
    return (jlong) r;
}

FN(jint, SqlLocalConnection, executeStatement), jlong id, jstring sql, jobjectArray params) {
    Db *db = CONN->db;
    pthread_mutex_lock(&lock);
    int before = sqlite3_total_changes(db->sql);
    if (run(e, db->sql, sql, params, NULL) != SQLITE_DONE) {
        sqlError(e, sqlite3_errmsg(db->sql));
    } else if (db->master) {
        forward(e, db->master, sql, params);
    }
    int n = sqlite3_total_changes(db->sql) - before;
    pthread_mutex_unlock(&lock);
    return n;
}

FN(jlong, SqlResultSet, openCursor), jlong id) {
    Cursor *c = calloc(1, sizeof(Cursor));
    c->r = (Result *) id;
    return (jlong) c;
}

FN(jint, SqlResultSet, getColumnNo), jlong id, jstring name) {
    Result *r = (Result *) id;
    char *s = text(e, name);
    int i = 0;
    while (i < r->nCols && sqlite3_stricmp(r->names[i], s))
        i++;
    if (i == r->nCols) {
        char *message = sqlite3_mprintf("no such column: %s", s);
        sqlError(e, message);
        sqlite3_free(message);
    }
    free(s);
    return i;
}

FN(void, SqlResultSet, close), jlong id) {
    freeResult((Result *) id);
}

FN(jboolean, SqlCursor, hasNext), jlong id) {
    Cursor *c = (Cursor *) id;
    return c->pos < c->r->nRows;
}

FN(jlong, SqlCursor, next), jlong id) {
    Cursor *c = (Cursor *) id;
    if (c->pos < c->r->nRows)
        return (jlong) c->r->rows[c->pos++];
    J(ThrowNew, J(FindClass, "java/util/NoSuchElementException"), "no more rows");
    return 0;
}

FN(void, SqlCursor, close), jlong id) {
    free((Cursor *) id);
}

static sqlite3_value *cell(JNIEnv *e, jlong id, jint col) {
    Row *row = (Row *) id;
    if (col >= 0 && col < row->n)
        return row->v[col];
    sqlError(e, "column index out of range");
    return NULL;
}

FN(jint, SqlTuple, size), jlong id) {
    return ((Row *) id)->n;
}

FN(jlong, SqlTuple, getInt), jlong id, jint col) {
    sqlite3_value *v = cell(e, id, col);
    return v ? sqlite3_value_int64(v) : 0;
}

FN(jdouble, SqlTuple, getReal), jlong id, jint col) {
    sqlite3_value *v = cell(e, id, col);
    return v ? sqlite3_value_double(v) : 0;
}

FN(jobject, SqlTuple, get), jlong id, jint col) {
    sqlite3_value *v = cell(e, id, col);
    switch (v ? sqlite3_value_type(v) : SQLITE_NULL) {
    case SQLITE_INTEGER:
        return create(e, "java/lang/Long", "(J)V", (jlong) sqlite3_value_int64(v));
    case SQLITE_FLOAT:
        return create(e, "java/lang/Double", "(D)V", sqlite3_value_double(v));
    case SQLITE_TEXT:
        return J(NewStringUTF, (const char *) sqlite3_value_text(v));
    case SQLITE_BLOB: {
        int n = sqlite3_value_bytes(v);
        jbyteArray b = J(NewByteArray, n);
        J(SetByteArrayRegion, b, 0, n, sqlite3_value_blob(v));
        return b;
    }
    }
    return NULL;
}

FN(void, MasterConnection, initParameters), jobject p) {
    setInt(e, p, "commitTimeout", 1000);
    setInt(e, p, "initialTimeout", 5000);
    setInt(e, p, "detachTimeout", 1000);
    setInt(e, p, "maxReplicas", 8);
    setInt(e, p, "quorum", 1);
}

FN(void, MasterConnection, setReplicationMode), jlong id, jobject p) {
    Conn *c = CONN;
    pthread_mutex_lock(&lock);
    c->mode = getInt(e, p, "modeFlags");
    c->maxReplicas = getInt(e, p, "maxReplicas");
    J(DeleteGlobalRef, c->handler);
    c->handler = J(NewGlobalRef, J(GetObjectField, p, field(e, p, "errorHandler", "L" PKG "MasterConnection$ErrorHandler;")));
    c->db->master = c;
    pthread_mutex_unlock(&lock);
}

FN(jint, MasterConnection, getMode), jlong id) {
    return CONN->mode;
}

FN(jboolean, MasterConnection, attachReplica), jlong id, jstring address, jint timeout) {
    Conn *m = CONN;
    char *a = text(e, address);
    int ok = 0;
    LOCKED(if (m->db->master != m) dbError(e, E_STATE, "replication mode is not set");
           else if (countReplicas(m) < m->maxReplicas) ok = meet(m, NULL, a, NULL, timeout))
    free(a);
    return ok;
}

FN(void, MasterConnection, detachReplica), jlong id, jint nodeId) {
    LOCKED(Conn *r = replica(e, CONN, nodeId); if (r) detach(e, r))
}

FN(void, MasterConnection, detachAllReplicas), jlong id) {
    LOCKED(while (CONN->replicas) detach(e, CONN->replicas))
}

FN(void, MasterConnection, stopReplication), jlong id) {
    LOCKED(stop(e, CONN))
}

FN(void, MasterConnection, releaseResources), jlong buf) {
}

FN(void, MasterConnection, setTransWindowSize), jlong id, jint transWindow) {
    CONN->transWindow = transWindow;
}

FN(void, MasterConnection, setQuorum), jlong id, jint quorum) {
    CONN->quorum = quorum;
}

FN(void, MasterConnection, keepAlive), jlong id, jint timeout) {
    CONN->keepAlive = timeout;
}

FN(void, MasterConnection, commitWindow), jlong id) {
}

FN(void, MasterConnection, transCommitSync), jlong id) {
}

FN(jint, MasterConnection, getNumberOfReplicas), jlong id) {
    int n;
    LOCKED(n = countReplicas(CONN))
    return n;
}

FN(jboolean, MasterConnection, asyncSendDataToReplicas), jlong id) {
    return CONN->replicas != NULL;
}

FN(void, MasterConnection, enableFilter), jlong id, jboolean enable) {
    CONN->filter = enable;
}

FN(jobject, MasterConnection, getReplicaAddress), jlong id, jint index) {
    jobject address = NULL;
    pthread_mutex_lock(&lock);
    Conn *r = CONN->replicas;
    for (int i = index; r && i > 0; i--)
        r = r->next;
    if (index < 0 || !r) {
        dbError(e, E_NOT_FOUND, "no replica at this index");
    } else {
        char *port = strrchr(r->address, ':'), *host = strndup(r->address, port ? port - r->address : strlen(r->address));
        address = create(e, PKG "MasterConnection$ReplicaAddress", "(Ljava/lang/String;I)V", J(NewStringUTF, host),
                         port ? atoi(port + 1) : 0);
        free(host);
    }
    pthread_mutex_unlock(&lock);
    return address;
}

FN(jobject, MasterConnection, getReplicaInfo), jlong id, jint nodeId) {
    jobject info = NULL;
    LOCKED(Conn *r = replica(e, CONN, nodeId);
           if (r) info = create(e, PKG "Database$HAChannelInfo", "(ILjava/lang/String;J)V", r->nodeId,
                                J(NewStringUTF, r->address), r->sent))
    return info;
}

FN(void, ReplicaConnection, initParameters), jobject p) {
    setInt(e, p, "commitTimeout", 1000);
    setInt(e, p, "initialTimeout", 5000);
    setInt(e, p, "waitDataTimeout", 1000);
    J(SetObjectField, p, field(e, p, "initialCommitPolicy", "L" PKG "Database$CommitPolicy;"),
      constant(e, PKG "Database$CommitPolicy", "SyncFlush"));
}

FN(jboolean, ReplicaConnection, attachMaster), jlong id, jstring address, jobject p, jint timeout) {
    Conn *r = CONN;
    jobject cancelpoint = J(GetObjectField, p, field(e, p, "cancelpointAddr", "Ljava/lang/String;"));
    char *a = text(e, address), *c = cancelpoint ? text(e, cancelpoint) : NULL;
    pthread_mutex_lock(&lock);
    if (r->master)
        detach(e, r);
    J(DeleteGlobalRef, r->notify);
    J(DeleteGlobalRef, r->iterator);
    r->notify = J(NewGlobalRef, J(GetObjectField, p, field(e, p, "notifyCallback", "L" PKG "ReplicaConnection$ReplicaNotifying;")));
    r->iterator = J(NewGlobalRef, J(GetObjectField, p, field(e, p, "iterator", "L" PKG "TransIterator$Iterator;")));
    int ok = meet(NULL, r, a, c, timeout);
    pthread_mutex_unlock(&lock);
    free(a);
    free(c);
    if (!ok) {
        notify(e, r, "ConnectFailed", 0);
        dbError(e, E_TIMEOUT, "no master at the address in time");
        return 0;
    }
    notify(e, r, "Connected", 0);
    notify(e, r, "DbLoadBegin", 0);
    notify(e, r, "DbLoadOK", 0);
    return 1;
}

FN(void, ReplicaConnection, cancel), jstring address, jint mode) {
    char *a = text(e, address);
    LOCKED(for (Wait *w = waits; w; w = w->next) w->cancelled |= w->cancelpoint && !strcmp(w->cancelpoint, a);
           pthread_cond_broadcast(&linked))
    free(a);
}

FN(void, ReplicaConnection, stopReplication), jlong id) {
    LOCKED(if (CONN->master) detach(e, CONN))
}

FN(void, ReplicaConnection, enableFilter), jlong id, jboolean enable) {
    CONN->filter = enable;
}

FN(jlong, TransIterator, createJsonConverter), jobject os, jboolean compact, jboolean ignoreStreamErrors) {
    Json *j = malloc(sizeof(Json));
    j->os = J(NewGlobalRef, os);
    j->compact = compact;
    j->ignore = ignoreStreamErrors;
    return (jlong) j;
}

FN(void, TransIterator, closeIterator), jlong handle) {
    LOCKED(J(DeleteGlobalRef, ((Json *) handle)->os); free((Json *) handle))
}

FN(void, ClusterConnection, attach), jlong id, jobject p, jobject db, jint config) {
    static const int window[3] = {1 << 20, 1000, 100};
    Conn *c = CONN;
    jobjectArray nodes = J(GetObjectField, p, field(e, p, "addresses", "[Ljava/lang/String;"));
    int nodeId = getInt(e, p, "nodeId");
    if (!nodes || nodeId < 0 || nodeId >= J(GetArrayLength, nodes)) {
        dbError(e, E_NOT_FOUND, "the node id is not one of the cluster's addresses");
        return;
    }
    J(DeleteGlobalRef, c->nodes);
    c->nodes = J(NewGlobalRef, nodes);
    c->clusterId = nodeId;
    c->config = config;
    memcpy(c->window, window, sizeof window);
}

FN(void, ClusterConnection, listen), jlong id) {
    Conn *c = node(e, id);
    if (c)
        c->listening = 1;
}

FN(void, ClusterConnection, stop), jlong id) {
    Conn *c = node(e, id);
    if (c)
        c->listening = 0;
}

FN(void, ClusterConnection, barrier), jlong id) {
    node(e, id);
}

FN(void, ClusterConnection, detach), jlong id) {
    Conn *c = node(e, id);
    if (c) {
        J(DeleteGlobalRef, c->nodes);
        c->nodes = NULL;
        c->listening = 0;
    }
}

FN(jobject, ClusterConnection, getInfo), jlong id) {
    Conn *c = node(e, id);
    return c ? create(e, PKG "Database$ClusterInfo", "(II)V", c->clusterId, J(GetArrayLength, c->nodes)) : NULL;
}

FN(jobjectArray, ClusterConnection, getActiveNodes), jlong id) {
    Conn *c = node(e, id);
    if (!c)
        return NULL;
    int n = J(GetArrayLength, c->nodes);
    jobjectArray a = J(NewObjectArray, n, J(FindClass, PKG "Database$ClusterNodeInfo"), NULL);
    for (int i = 0; i < n; i++)
        J(SetObjectArrayElement, a, i, create(e, PKG "Database$ClusterNodeInfo", "(ILjava/lang/String;)V", i,
                                              J(GetObjectArrayElement, c->nodes, i)));
    return a;
}

FN(void, ClusterConnection, setWindowParams), jlong id, jobject w) {
    Conn *c = node(e, id);
    if (c) {
        c->window[0] = getInt(e, w, "maxBytes");
        c->window[1] = getInt(e, w, "maxTransactions");
        c->window[2] = getInt(e, w, "timeout");
    }
}

FN(jobject, ClusterConnection, getWindowParams), jlong id) {
    Conn *c = node(e, id);
    return c ? create(e, PKG "Database$ClusterWindow", "(III)V", c->window[0], c->window[1], c->window[2]) : NULL;
}

FN(jboolean, ClusterConnection, scatter), jlong id, jintArray classes, jintArray nodes) {
    return spread(e, id, classes, nodes);
}

FN(jboolean, ClusterConnection, gather), jlong id, jintArray classes, jintArray nodes) {
    return spread(e, id, classes, nodes);
}
