/*
 * libdalrodex_pubkit: the kit's native reporter.
 *
 * The start gives it the private and public files paths and the reporter id. Every report call
 * appends one line to REPORT_FILE_NAME in the private files path:
 *     <reporter id> TAB <call name> [TAB <argument>]...
 * with the arguments as given; a key/value array gives one "key=value" field per pair. Tabs,
 * newlines and backslashes inside a value are written as \t, \n, \r and \\. Before a private path
 * is given no line is written; custom variables and flows work all the same.
 * The reporting server the lines would be sent to is not part of this library.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define REPORT_FILE_NAME "dalrodex_report.log"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static char *g_private_path;
static char *g_public_path;
static char *g_reporter_id;

struct variable {
    char *key;
    char *value;
};

static struct variable *g_variables;
static int g_variable_count;

struct flow_type {
    char *type;
    int param_count;
    char **param_keys;
    int *param_values;
};

static struct flow_type *g_flow_types;
static int g_flow_type_count;

static unsigned long g_flow_counter;

/* ---- strings ---- */

static char *dup_str(const char *s)
{
    char *copy;
    if (s == NULL)
        return NULL;
    copy = malloc(strlen(s) + 1);
    if (copy != NULL)
        strcpy(copy, s);
    return copy;
}

/* A malloc'd copy of a Java string, or NULL for a null string. */
static char *dup_jstring(JNIEnv *env, jstring js)
{
    const char *chars;
    char *copy;
    if (js == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, js, NULL);
    if (chars == NULL)
        return NULL;
    copy = dup_str(chars);
    (*env)->ReleaseStringUTFChars(env, js, chars);
    return copy;
}

static void replace_str(char **slot, char *value)
{
    free(*slot);
    *slot = value;
}

/* ---- one report line ---- */

struct line {
    char *text;
    size_t length;
    size_t capacity;
};

static void line_append(struct line *l, const char *s, size_t n)
{
    if (l->length + n + 1 > l->capacity) {
        size_t capacity = l->capacity == 0 ? 128 : l->capacity;
        char *text;
        while (l->length + n + 1 > capacity)
            capacity *= 2;
        text = realloc(l->text, capacity);
        if (text == NULL)
            return;
        l->text = text;
        l->capacity = capacity;
    }
    memcpy(l->text + l->length, s, n);
    l->length += n;
    l->text[l->length] = '\0';
}

/* Appends a value, escaped so that it stays inside its field and its line. */
static void line_value(struct line *l, const char *s)
{
    if (s == NULL)
        s = "null";
    for (; *s != '\0'; s++) {
        switch (*s) {
        case '\t': line_append(l, "\\t", 2); break;
        case '\n': line_append(l, "\\n", 2); break;
        case '\r': line_append(l, "\\r", 2); break;
        case '\\': line_append(l, "\\\\", 2); break;
        default: line_append(l, s, 1); break;
        }
    }
}

static void line_field(struct line *l, const char *s)
{
    line_append(l, "\t", 1);
    line_value(l, s);
}

static void line_jstring(struct line *l, JNIEnv *env, jstring js)
{
    char *s = dup_jstring(env, js);
    line_field(l, s);
    free(s);
}

static void line_int(struct line *l, long long value)
{
    char number[32];
    snprintf(number, sizeof number, "%lld", value);
    line_field(l, number);
}

static void line_double(struct line *l, double value)
{
    char number[40];
    snprintf(number, sizeof number, "%.15g", value);
    line_field(l, number);
}

static void line_boolean(struct line *l, jboolean value)
{
    line_field(l, value ? "true" : "false");
}

/* One "key=value" field per pair, for the first count pairs of the two arrays. */
static void line_double_pairs(struct line *l, JNIEnv *env, jint count, jobjectArray keys, jdoubleArray values)
{
    jint i, n;
    jdouble *numbers;
    if (keys == NULL || values == NULL)
        return;
    n = count;
    if (n > (*env)->GetArrayLength(env, keys))
        n = (*env)->GetArrayLength(env, keys);
    if (n > (*env)->GetArrayLength(env, values))
        n = (*env)->GetArrayLength(env, values);
    numbers = (*env)->GetDoubleArrayElements(env, values, NULL);
    if (numbers == NULL)
        return;
    for (i = 0; i < n; i++) {
        jstring key = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        char *k = dup_jstring(env, key);
        char number[40];
        snprintf(number, sizeof number, "%.15g", numbers[i]);
        line_append(l, "\t", 1);
        line_value(l, k);
        line_append(l, "=", 1);
        line_value(l, number);
        free(k);
        (*env)->DeleteLocalRef(env, key);
    }
    (*env)->ReleaseDoubleArrayElements(env, values, numbers, JNI_ABORT);
}

/* Starts a line for the call: the reporter id and the call's name. */
static void line_start(struct line *l, const char *call)
{
    l->text = NULL;
    l->length = 0;
    l->capacity = 0;
    pthread_mutex_lock(&g_lock);
    line_value(l, g_reporter_id);
    pthread_mutex_unlock(&g_lock);
    line_field(l, call);
}

/* Appends the line to the report file, if the start has given a private path, and frees it. */
static void line_write(struct line *l)
{
    pthread_mutex_lock(&g_lock);
    if (g_private_path != NULL && l->text != NULL) {
        size_t size = strlen(g_private_path) + sizeof "/" REPORT_FILE_NAME;
        char *path = malloc(size);
        if (path != NULL) {
            FILE *file;
            snprintf(path, size, "%s/%s", g_private_path, REPORT_FILE_NAME);
            file = fopen(path, "a");
            if (file != NULL) {
                fputs(l->text, file);
                fputc('\n', file);
                fclose(file);
            }
            free(path);
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(l->text);
    l->text = NULL;
}

/* A call with no arguments. */
static void report_plain(const char *call)
{
    struct line l;
    line_start(&l, call);
    line_write(&l);
}

/* A call with one string argument. */
static void report_string(JNIEnv *env, const char *call, jstring value)
{
    struct line l;
    line_start(&l, call);
    line_jstring(&l, env, value);
    line_write(&l);
}

static void report_level(JNIEnv *env, const char *call, jstring levelName, jint paramCount,
                         jobjectArray paramKeys, jdoubleArray paramVals)
{
    struct line l;
    line_start(&l, call);
    line_jstring(&l, env, levelName);
    line_double_pairs(&l, env, paramCount, paramKeys, paramVals);
    line_write(&l);
}

/* ---- DalrodexStartup ---- */

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_DalrodexStartup_setPrivateFilesPath(JNIEnv *env, jobject self, jstring path)
{
    char *value = dup_jstring(env, path);
    pthread_mutex_lock(&g_lock);
    replace_str(&g_private_path, value);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_DalrodexStartup_setPublicFilesPath(JNIEnv *env, jobject self, jstring path)
{
    char *value = dup_jstring(env, path);
    pthread_mutex_lock(&g_lock);
    replace_str(&g_public_path, value);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_DalrodexStartup_initReport(JNIEnv *env, jobject self, jstring id)
{
    char *value = dup_jstring(env, id);
    pthread_mutex_lock(&g_lock);
    replace_str(&g_reporter_id, value);
    pthread_mutex_unlock(&g_lock);
}

/* ---- DalrodexActivityLifeCycle: the launch reporter ---- */

JNIEXPORT void JNICALL
Java_com_dalrodex_publishingkit_DalrodexActivityLifeCycle_launchReporter_1onCreate(JNIEnv *env, jobject self,
                                                                                  jstring properties)
{
    report_string(env, "launchReporter_onCreate", properties);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_publishingkit_DalrodexActivityLifeCycle_launchReporter_1onResume(JNIEnv *env, jobject self)
{
    report_plain("launchReporter_onResume");
}

JNIEXPORT void JNICALL
Java_com_dalrodex_publishingkit_DalrodexActivityLifeCycle_launchReporter_1onPause(JNIEnv *env, jobject self)
{
    report_plain("launchReporter_onPause");
}

/* ---- AutomatedEventLoger: purchases ---- */

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_AutomatedEventLoger_logPurchaseStarted(JNIEnv *env, jobject self, jstring productId,
                                                                      jboolean isTestPurchase)
{
    struct line l;
    line_start(&l, "logPurchaseStarted");
    line_jstring(&l, env, productId);
    line_boolean(&l, isTestPurchase);
    line_write(&l);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_AutomatedEventLoger_logPurchaseSuccess(JNIEnv *env, jobject self, jstring productId,
                                                                      jstring productTitle, jstring productPrice,
                                                                      jstring productCurrencyCode, jlong priceAmount,
                                                                      jstring purchaseData, jboolean isTestPurchase)
{
    struct line l;
    line_start(&l, "logPurchaseSuccess");
    line_jstring(&l, env, productId);
    line_jstring(&l, env, productTitle);
    line_jstring(&l, env, productPrice);
    line_jstring(&l, env, productCurrencyCode);
    line_int(&l, priceAmount);
    line_jstring(&l, env, purchaseData);
    line_boolean(&l, isTestPurchase);
    line_write(&l);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_AutomatedEventLoger_logPurchaseFailed(JNIEnv *env, jobject self, jstring productId,
                                                                     jstring reason, jboolean isTestPurchase)
{
    struct line l;
    line_start(&l, "logPurchaseFailed");
    line_jstring(&l, env, productId);
    line_jstring(&l, env, reason);
    line_boolean(&l, isTestPurchase);
    line_write(&l);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_playscapeapp_AutomatedEventLoger_logPurchaseCancelled(JNIEnv *env, jobject self,
                                                                        jstring productId, jboolean isTestPurchase)
{
    struct line l;
    line_start(&l, "logPurchaseCancelled");
    line_jstring(&l, env, productId);
    line_boolean(&l, isTestPurchase);
    line_write(&l);
}

/* ---- Report ---- */

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportEvent(JNIEnv *env, jclass cls, jstring eventName)
{
    report_string(env, "reportEvent", eventName);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportLevelStarted(JNIEnv *env, jclass cls, jstring levelName, jint paramCount,
                                                       jobjectArray paramKeys, jdoubleArray paramVals)
{
    report_level(env, "reportLevelStarted", levelName, paramCount, paramKeys, paramVals);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportLevelFailed(JNIEnv *env, jclass cls, jstring levelName, jint paramCount,
                                                      jobjectArray paramKeys, jdoubleArray paramVals)
{
    report_level(env, "reportLevelFailed", levelName, paramCount, paramKeys, paramVals);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportLevelCompleted(JNIEnv *env, jclass cls, jstring levelName, jint paramCount,
                                                         jobjectArray paramKeys, jdoubleArray paramVals)
{
    report_level(env, "reportLevelCompleted", levelName, paramCount, paramKeys, paramVals);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportRatingDialogShow(JNIEnv *env, jclass cls)
{
    report_plain("reportRatingDialogShow");
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportRatingDialogYes(JNIEnv *env, jclass cls)
{
    report_plain("reportRatingDialogYes");
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportRatingDialogNo(JNIEnv *env, jclass cls)
{
    report_plain("reportRatingDialogNo");
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportWalletOperation(JNIEnv *env, jclass cls, jint operation, jstring itemId,
                                                          jstring itemType, jdouble amount, jstring currencyCode,
                                                          jstring itemName, jstring reason, jstring list,
                                                          jstring transactionId, jint result, jstring receipt)
{
    struct line l;
    line_start(&l, "reportWalletOperation");
    line_int(&l, operation);
    line_jstring(&l, env, itemId);
    line_jstring(&l, env, itemType);
    line_double(&l, amount);
    line_jstring(&l, env, currencyCode);
    line_jstring(&l, env, itemName);
    line_jstring(&l, env, reason);
    line_jstring(&l, env, list);
    line_jstring(&l, env, transactionId);
    line_int(&l, result);
    line_jstring(&l, env, receipt);
    line_write(&l);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_reportFlowStep(JNIEnv *env, jclass cls, jstring instanceId, jstring type,
                                                   jstring checkpointId, jint paramCount, jobjectArray paramKeys,
                                                   jdoubleArray paramVals)
{
    struct line l;
    line_start(&l, "reportFlowStep");
    line_jstring(&l, env, instanceId);
    line_jstring(&l, env, type);
    line_jstring(&l, env, checkpointId);
    line_double_pairs(&l, env, paramCount, paramKeys, paramVals);
    line_write(&l);
}

/* Each new flow gets its own id: the time of the call and a count of the flows started so far. */
JNIEXPORT jstring JNICALL
Java_com_dalrodex_api_report_Report_startNewFlowNative(JNIEnv *env, jclass cls, jstring flowType)
{
    char id[64];
    unsigned long number;
    pthread_mutex_lock(&g_lock);
    number = ++g_flow_counter;
    pthread_mutex_unlock(&g_lock);
    snprintf(id, sizeof id, "%lld-%lu", (long long) time(NULL), number);
    return (*env)->NewStringUTF(env, id);
}

/* ---- custom variables, one table for Report and AdManager ---- */

static void set_variable(JNIEnv *env, jstring key, jstring value)
{
    char *k = dup_jstring(env, key);
    char *v = dup_jstring(env, value);
    int i;
    if (k == NULL) {
        free(v);
        return;
    }
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_variable_count; i++) {
        if (strcmp(g_variables[i].key, k) == 0)
            break;
    }
    if (i < g_variable_count) {
        replace_str(&g_variables[i].value, v);
        free(k);
    } else {
        struct variable *table = realloc(g_variables, (g_variable_count + 1) * sizeof *table);
        if (table != NULL) {
            g_variables = table;
            g_variables[g_variable_count].key = k;
            g_variables[g_variable_count].value = v;
            g_variable_count++;
        } else {
            free(k);
            free(v);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_setCustomVariable(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    set_variable(env, key, value);
}

JNIEXPORT void JNICALL
Java_com_dalrodex_ads_AdManager_setCustomVariableForAnalytics(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    set_variable(env, name, value);
}

/* The value last set for the key, or null. */
JNIEXPORT jstring JNICALL
Java_com_dalrodex_api_report_Report_getCustomVariable(JNIEnv *env, jclass cls, jstring key)
{
    char *k = dup_jstring(env, key);
    char *v = NULL;
    jstring result = NULL;
    int i;
    if (k == NULL)
        return NULL;
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_variable_count; i++) {
        if (strcmp(g_variables[i].key, k) == 0) {
            v = dup_str(g_variables[i].value);
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (v != NULL)
        result = (*env)->NewStringUTF(env, v);
    free(k);
    free(v);
    return result;
}

/* ---- flow types ---- */

static void free_flow_params(struct flow_type *flow)
{
    int i;
    for (i = 0; i < flow->param_count; i++)
        free(flow->param_keys[i]);
    free(flow->param_keys);
    free(flow->param_values);
    flow->param_keys = NULL;
    flow->param_values = NULL;
    flow->param_count = 0;
}

/* Records the flow type with its parameter names and values; registering a type again replaces them. */
JNIEXPORT void JNICALL
Java_com_dalrodex_api_report_Report_registerFlow(JNIEnv *env, jclass cls, jstring flowType, jint paramCount,
                                                 jobjectArray paramKeys, jintArray paramVals)
{
    char *type = dup_jstring(env, flowType);
    char **keys = NULL;
    int *values = NULL;
    jint n = 0, i;
    struct flow_type *flow = NULL;

    if (type == NULL)
        return;
    if (paramKeys != NULL && paramVals != NULL && paramCount > 0) {
        jint *numbers;
        n = paramCount;
        if (n > (*env)->GetArrayLength(env, paramKeys))
            n = (*env)->GetArrayLength(env, paramKeys);
        if (n > (*env)->GetArrayLength(env, paramVals))
            n = (*env)->GetArrayLength(env, paramVals);
        keys = calloc(n > 0 ? n : 1, sizeof *keys);
        values = calloc(n > 0 ? n : 1, sizeof *values);
        numbers = (*env)->GetIntArrayElements(env, paramVals, NULL);
        if (keys == NULL || values == NULL || numbers == NULL) {
            if (numbers != NULL)
                (*env)->ReleaseIntArrayElements(env, paramVals, numbers, JNI_ABORT);
            free(keys);
            free(values);
            free(type);
            return;
        }
        for (i = 0; i < n; i++) {
            jstring key = (jstring) (*env)->GetObjectArrayElement(env, paramKeys, i);
            keys[i] = dup_jstring(env, key);
            values[i] = numbers[i];
            (*env)->DeleteLocalRef(env, key);
        }
        (*env)->ReleaseIntArrayElements(env, paramVals, numbers, JNI_ABORT);
    }

    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_flow_type_count; i++) {
        if (strcmp(g_flow_types[i].type, type) == 0) {
            flow = &g_flow_types[i];
            free_flow_params(flow);
            free(type);
            break;
        }
    }
    if (flow == NULL) {
        struct flow_type *table = realloc(g_flow_types, (g_flow_type_count + 1) * sizeof *table);
        if (table != NULL) {
            g_flow_types = table;
            flow = &g_flow_types[g_flow_type_count++];
            flow->type = type;
        } else {
            free(type);
        }
    }
    if (flow != NULL) {
        flow->param_count = n;
        flow->param_keys = keys;
        flow->param_values = values;
    } else {
        for (i = 0; i < n; i++)
            free(keys[i]);
        free(keys);
        free(values);
    }
    pthread_mutex_unlock(&g_lock);
}
