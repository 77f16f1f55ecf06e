#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdlib.h>
#include <string.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_zallatia_sqlite3_SQLite3_##name

/* Argument kinds of a Java method that an SQL function calls. */
enum
{
    K_OBJECT, K_INTEGER, K_INT, K_LONG_OBJECT, K_LONG, K_DOUBLE_OBJECT, K_DOUBLE,
    K_BOOLEAN_OBJECT, K_BOOLEAN, K_STRING, K_BYTES
};

typedef struct
{
    char *className;
    char *methodName;
    int argCount;
    int textResult;
    int realResult;
    int resolved;
    int methodCount;
    jobject *methods;
    int *kinds;
} Function;

static JavaVM *_vm;
static sqlite3 *_db;
static char _openError[256];
static jobject _classLoader;
static sqlite3_stmt **_statements;
static int _statementCapacity;
static pthread_mutex_t _lock = PTHREAD_MUTEX_INITIALIZER;

static jclass _classClass, _methodClass, _integerClass, _longClass, _doubleClass, _booleanClass, _numberClass,
        _stringClass, _objectClass, _invocationTargetClass, _collatorClass;
static jmethodID _forName, _getMethods, _getName, _getModifiers, _getParameterTypes, _classGetName, _invoke,
        _integerValueOf, _longValueOf, _doubleValueOf, _booleanValueOf, _longValue, _doubleValue, _booleanValue, _toString,
        _getCause, _collatorGetInstance, _collatorCompare;

static JNIEnv *currentEnv(void)
{
    JNIEnv *env = NULL;
    (*_vm)->GetEnv(_vm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

static jclass globalClass(JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass(env, name);
    jclass result = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return result;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    _vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
    {
        return JNI_ERR;
    }
    _classClass = globalClass(env, "java/lang/Class");
    _methodClass = globalClass(env, "java/lang/reflect/Method");
    _integerClass = globalClass(env, "java/lang/Integer");
    _longClass = globalClass(env, "java/lang/Long");
    _doubleClass = globalClass(env, "java/lang/Double");
    _booleanClass = globalClass(env, "java/lang/Boolean");
    _numberClass = globalClass(env, "java/lang/Number");
    _stringClass = globalClass(env, "java/lang/String");
    _objectClass = globalClass(env, "java/lang/Object");
    _invocationTargetClass = globalClass(env, "java/lang/reflect/InvocationTargetException");
    _collatorClass = globalClass(env, "java/text/Collator");
    _forName = (*env)->GetStaticMethodID(env, _classClass, "forName",
            "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
    _getMethods = (*env)->GetMethodID(env, _classClass, "getMethods", "()[Ljava/lang/reflect/Method;");
    _classGetName = (*env)->GetMethodID(env, _classClass, "getName", "()Ljava/lang/String;");
    _getName = (*env)->GetMethodID(env, _methodClass, "getName", "()Ljava/lang/String;");
    _getModifiers = (*env)->GetMethodID(env, _methodClass, "getModifiers", "()I");
    _getParameterTypes = (*env)->GetMethodID(env, _methodClass, "getParameterTypes", "()[Ljava/lang/Class;");
    _invoke = (*env)->GetMethodID(env, _methodClass, "invoke",
            "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    _integerValueOf = (*env)->GetStaticMethodID(env, _integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    _longValueOf = (*env)->GetStaticMethodID(env, _longClass, "valueOf", "(J)Ljava/lang/Long;");
    _doubleValueOf = (*env)->GetStaticMethodID(env, _doubleClass, "valueOf", "(D)Ljava/lang/Double;");
    _booleanValueOf = (*env)->GetStaticMethodID(env, _booleanClass, "valueOf", "(Z)Ljava/lang/Boolean;");
    _longValue = (*env)->GetMethodID(env, _numberClass, "longValue", "()J");
    _doubleValue = (*env)->GetMethodID(env, _numberClass, "doubleValue", "()D");
    _booleanValue = (*env)->GetMethodID(env, _booleanClass, "booleanValue", "()Z");
    _toString = (*env)->GetMethodID(env, _objectClass, "toString", "()Ljava/lang/String;");
    _getCause = (*env)->GetMethodID(env, _invocationTargetClass, "getCause", "()Ljava/lang/Throwable;");
    _collatorGetInstance = (*env)->GetStaticMethodID(env, _collatorClass, "getInstance", "()Ljava/text/Collator;");
    _collatorCompare = (*env)->GetMethodID(env, _collatorClass, "compare", "(Ljava/lang/String;Ljava/lang/String;)I");
    return JNI_VERSION_1_6;
}

/* Statements are handed to Java as 1-based slots of this table, as handles are 32-bit ints. */
static jint addStatement(sqlite3_stmt *statement)
{
    int i;
    pthread_mutex_lock(&_lock);
    for (i = 0; i < _statementCapacity && _statements[i] != NULL; i++)
    {
    }
    if (i == _statementCapacity)
    {
        int capacity = _statementCapacity == 0 ? 64 : _statementCapacity * 2;
        sqlite3_stmt **statements = realloc(_statements, capacity * sizeof(sqlite3_stmt *));
        if (statements == NULL)
        {
            pthread_mutex_unlock(&_lock);
            return 0;
        }
        memset(statements + _statementCapacity, 0, (capacity - _statementCapacity) * sizeof(sqlite3_stmt *));
        _statements = statements;
        _statementCapacity = capacity;
    }
    _statements[i] = statement;
    pthread_mutex_unlock(&_lock);
    return i + 1;
}

static sqlite3_stmt *getStatement(jint stm, int remove)
{
    sqlite3_stmt *result = NULL;
    pthread_mutex_lock(&_lock);
    if (stm > 0 && stm <= _statementCapacity)
    {
        result = _statements[stm - 1];
        if (remove)
        {
            _statements[stm - 1] = NULL;
        }
    }
    pthread_mutex_unlock(&_lock);
    return result;
}

static jstring newString16(JNIEnv *env, const void *text, int bytes)
{
    return text == NULL ? NULL : (*env)->NewString(env, text, bytes / 2);
}

static void setNativeHandle(JNIEnv *env, jobject thiz, jint value)
{
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, clazz, "_nativeHandle", "I");
    (*env)->SetIntField(env, thiz, field, value);
}

JNI(jboolean, sqlite3Open)(JNIEnv *env, jobject thiz, jstring databaseName, jboolean cryptoDatabase)
{
    const char *name;
    int rc;
    if (_db != NULL)
    {
        setNativeHandle(env, thiz, 1);
        return JNI_TRUE;
    }
    name = (*env)->GetStringUTFChars(env, databaseName, NULL);
    rc = sqlite3_open_v2(name, &_db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL);
    (*env)->ReleaseStringUTFChars(env, databaseName, name);
    if (rc != SQLITE_OK)
    {
        strncpy(_openError, _db != NULL ? sqlite3_errmsg(_db) : sqlite3_errstr(rc), sizeof(_openError) - 1);
        sqlite3_close(_db);
        _db = NULL;
        return JNI_FALSE;
    }
    setNativeHandle(env, thiz, 1);
    return JNI_TRUE;
}

JNI(jboolean, sqlite3Close)(JNIEnv *env, jobject thiz)
{
    if (_db != NULL && sqlite3_close(_db) != SQLITE_OK)
    {
        return JNI_FALSE;
    }
    _db = NULL;
    setNativeHandle(env, thiz, 0);
    return JNI_TRUE;
}


JNI(jstring, sqlite3Errmsg)(JNIEnv *env, jobject thiz)
{
    const jchar *text;
    jsize length = 0;
    if (_db == NULL)
    {
        return (*env)->NewStringUTF(env, _openError);
    }
    text = sqlite3_errmsg16(_db);
    if (text == NULL)
    {
        return NULL;
    }
    while (text[length] != 0)
    {
        length++;
    }
    return (*env)->NewString(env, text, length);
}

JNI(void, sqlite3Interrupt)(JNIEnv *env, jobject thiz)
{
    if (_db != NULL)
    {
        sqlite3_interrupt(_db);
    }
}

JNI(jint, sqlite3Prepare)(JNIEnv *env, jobject thiz, jstring query)
{
    sqlite3_stmt *statement = NULL;
    const jchar *text;
    jint result = 0;
    if (_db == NULL || query == NULL)
    {
        return 0;
    }
    text = (*env)->GetStringChars(env, query, NULL);
    if (sqlite3_prepare16_v2(_db, text, (*env)->GetStringLength(env, query) * 2, &statement, NULL) == SQLITE_OK
            && statement != NULL)
    {
        result = addStatement(statement);
        if (result == 0)
        {
            sqlite3_finalize(statement);
        }
    }
    (*env)->ReleaseStringChars(env, query, text);
    return result;
}

JNI(jint, sqlite3Step)(JNIEnv *env, jobject thiz, jint stm)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement == NULL ? SQLITE_MISUSE : sqlite3_step(statement);
}

JNI(void, sqlite3Reset)(JNIEnv *env, jobject thiz, jint stm)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    if (statement != NULL)
    {
        sqlite3_reset(statement);
    }
}

JNI(void, sqlite3Finalize)(JNIEnv *env, jobject thiz, jint stm)
{
    sqlite3_stmt *statement = getStatement(stm, 1);
    if (statement != NULL)
    {
        sqlite3_finalize(statement);
    }
}

static jboolean bindBytes(JNIEnv *env, jint stm, jint column, jbyteArray value, jint offset, jint length, int text)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    void *buffer;
    if (statement == NULL || length < 0)
    {
        return JNI_FALSE;
    }
    if (length == 0)
    {
        return (text ? sqlite3_bind_text(statement, column, "", 0, SQLITE_STATIC)
                : sqlite3_bind_zeroblob(statement, column, 0)) == SQLITE_OK;
    }
    buffer = sqlite3_malloc(length);
    if (buffer == NULL)
    {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, value, offset, length, buffer);
    if ((*env)->ExceptionCheck(env))
    {
        sqlite3_free(buffer);
        return JNI_FALSE;
    }
    return (text ? sqlite3_bind_text(statement, column, buffer, length, sqlite3_free)
            : sqlite3_bind_blob(statement, column, buffer, length, sqlite3_free)) == SQLITE_OK;
}

JNI(jboolean, sqlite3BindBlob)(JNIEnv *env, jobject thiz, jint stm, jint column, jbyteArray value, jint offset,
        jint length)
{
    return bindBytes(env, stm, column, value, offset, length, 0);
}

JNI(jboolean, sqlite3BindBlobString)(JNIEnv *env, jobject thiz, jint stm, jint column, jbyteArray value,
        jint offset, jint length)
{
    return bindBytes(env, stm, column, value, offset, length, 1);
}

JNI(jboolean, sqlite3BindDouble)(JNIEnv *env, jobject thiz, jint stm, jint column, jdouble value)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement != NULL && sqlite3_bind_double(statement, column, value) == SQLITE_OK;
}

JNI(jboolean, sqlite3BindInt)(JNIEnv *env, jobject thiz, jint stm, jint column, jint value)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement != NULL && sqlite3_bind_int(statement, column, value) == SQLITE_OK;
}

JNI(jboolean, sqlite3BindNull)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement != NULL && sqlite3_bind_null(statement, column) == SQLITE_OK;
}

JNI(jboolean, sqlite3BindString)(JNIEnv *env, jobject thiz, jint stm, jint column, jstring value)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const jchar *text;
    int rc;
    if (statement == NULL)
    {
        return JNI_FALSE;
    }
    if (value == NULL)
    {
        return sqlite3_bind_null(statement, column) == SQLITE_OK;
    }
    text = (*env)->GetStringChars(env, value, NULL);
    rc = sqlite3_bind_text16(statement, column, text, (*env)->GetStringLength(env, value) * 2, SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, value, text);
    return rc == SQLITE_OK;
}

JNI(jint, sqlite3ParameterCount)(JNIEnv *env, jobject thiz, jint stm)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement == NULL ? 0 : sqlite3_bind_parameter_count(statement);
}

JNI(jint, sqlite3ParameterIndex)(JNIEnv *env, jobject thiz, jint stm, jstring name)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const char *text;
    jint result;
    if (statement == NULL || name == NULL)
    {
        return 0;
    }
    text = (*env)->GetStringUTFChars(env, name, NULL);
    result = sqlite3_bind_parameter_index(statement, text);
    (*env)->ReleaseStringUTFChars(env, name, text);
    (*env)->DeleteLocalRef(env, name);
    return result;
}

JNI(jstring, sqlite3ParameterName)(JNIEnv *env, jobject thiz, jint stm, jint index)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const char *name = statement == NULL ? NULL : sqlite3_bind_parameter_name(statement, index);
    return name == NULL ? NULL : (*env)->NewStringUTF(env, name);
}

JNI(jint, sqlite3ColumnCount)(JNIEnv *env, jobject thiz, jint stm)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement == NULL ? 0 : sqlite3_column_count(statement);
}

static jstring columnName(JNIEnv *env, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const jchar *name;
    jsize length = 0;
    if (statement == NULL || column < 0 || column >= sqlite3_column_count(statement))
    {
        return NULL;
    }
    name = sqlite3_column_name16(statement, column);
    if (name == NULL)
    {
        return NULL;
    }
    while (name[length] != 0)
    {
        length++;
    }
    return (*env)->NewString(env, name, length);
}

JNI(jstring, sqlite3ColumnName)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    return columnName(env, stm, column);
}

JNI(jstring, sqlite3AliasColumnName)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    return columnName(env, stm, column);
}

JNI(jstring, sqlite3TableName)(JNIEnv *env, jobject thiz, jint stm)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const jchar *name;
    jsize length = 0;
    if (statement == NULL || sqlite3_column_count(statement) == 0)
    {
        return NULL;
    }
    name = sqlite3_column_table_name16(statement, 0);
    if (name == NULL)
    {
        return NULL;
    }
    while (name[length] != 0)
    {
        length++;
    }
    return (*env)->NewString(env, name, length);
}

JNI(jint, sqlite3ColumnType)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement == NULL ? SQLITE_NULL : sqlite3_column_type(statement, column);
}

JNI(jint, sqlite3GetInt)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement == NULL ? 0 : sqlite3_column_int(statement, column);
}

JNI(jdouble, sqlite3GetDouble)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    return statement == NULL ? 0.0 : sqlite3_column_double(statement, column);
}

JNI(jstring, sqlite3GetString)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const void *text;
    if (statement == NULL)
    {
        return NULL;
    }
    text = sqlite3_column_text16(statement, column);
    return newString16(env, text, sqlite3_column_bytes16(statement, column));
}

JNI(jbyteArray, sqlite3GetBlob)(JNIEnv *env, jobject thiz, jint stm, jint column)
{
    sqlite3_stmt *statement = getStatement(stm, 0);
    const void *data;
    int length;
    jbyteArray result;
    if (statement == NULL || sqlite3_column_type(statement, column) == SQLITE_NULL)
    {
        return NULL;
    }
    data = sqlite3_column_blob(statement, column);
    length = sqlite3_column_bytes(statement, column);
    result = (*env)->NewByteArray(env, length);
    if (result != NULL && length > 0)
    {
        (*env)->SetByteArrayRegion(env, result, 0, length, data);
    }
    return result;
}

static int kindOf(JNIEnv *env, jclass type)
{
    static const char *names[] = { "java.lang.Object", "java.lang.Integer", "int", "java.lang.Long", "long",
            "java.lang.Double", "double", "java.lang.Boolean", "boolean", "java.lang.String", "[B" };
    int result = K_OBJECT;
    int i;
    jstring name = (*env)->CallObjectMethod(env, type, _classGetName);
    const char *text;
    if ((*env)->ExceptionCheck(env))
    {
        return K_OBJECT;
    }
    text = (*env)->GetStringUTFChars(env, name, NULL);
    for (i = 0; i < (int) (sizeof(names) / sizeof(names[0])); i++)
    {
        if (strcmp(text, names[i]) == 0)
        {
            result = i;
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, text);
    (*env)->DeleteLocalRef(env, name);
    return result;
}

/* How well an SQL value of the given type suits a parameter kind; 0 means it does not. */
static int fitness(int kind, int type)
{
    int primitive = kind == K_INT || kind == K_LONG || kind == K_DOUBLE || kind == K_BOOLEAN;
    switch (type)
    {
    case SQLITE_NULL:
        return primitive ? 1 : 3;
    case SQLITE_INTEGER:
        return kind == K_INTEGER || kind == K_INT || kind == K_LONG_OBJECT || kind == K_LONG ? 3
                : kind == K_BYTES ? 0 : kind == K_OBJECT || kind == K_BOOLEAN_OBJECT || kind == K_BOOLEAN ? 2 : 1;
    case SQLITE_FLOAT:
        return kind == K_DOUBLE_OBJECT || kind == K_DOUBLE ? 3 : kind == K_BYTES ? 0 : kind == K_OBJECT ? 2 : 1;
    case SQLITE_TEXT:
        return kind == K_STRING ? 3 : kind == K_OBJECT ? 2 : 1;
    default:
        return kind == K_BYTES ? 3 : kind == K_OBJECT ? 2 : kind == K_STRING ? 1 : 0;
    }
}

static jobject toJava(JNIEnv *env, sqlite3_value *value, int kind)
{
    int type = sqlite3_value_type(value);
    if (type == SQLITE_NULL && kind != K_INT && kind != K_LONG && kind != K_DOUBLE && kind != K_BOOLEAN)
    {
        return NULL;
    }
    if (kind == K_OBJECT)
    {
        kind = type == SQLITE_INTEGER ? (sqlite3_value_int64(value) == sqlite3_value_int(value) ? K_INTEGER : K_LONG)
                : type == SQLITE_FLOAT ? K_DOUBLE : type == SQLITE_TEXT ? K_STRING : K_BYTES;
    }
    switch (kind)
    {
    case K_INTEGER:
    case K_INT:
        return (*env)->CallStaticObjectMethod(env, _integerClass, _integerValueOf, sqlite3_value_int(value));
    case K_LONG_OBJECT:
    case K_LONG:
        return (*env)->CallStaticObjectMethod(env, _longClass, _longValueOf, (jlong) sqlite3_value_int64(value));
    case K_DOUBLE_OBJECT:
    case K_DOUBLE:
        return (*env)->CallStaticObjectMethod(env, _doubleClass, _doubleValueOf, sqlite3_value_double(value));
    case K_BOOLEAN_OBJECT:
    case K_BOOLEAN:
        return (*env)->CallStaticObjectMethod(env, _booleanClass, _booleanValueOf,
                (jboolean) (sqlite3_value_int64(value) != 0));
    case K_STRING:
    {
        const void *text = sqlite3_value_text16(value);
        return newString16(env, text, sqlite3_value_bytes16(value));
    }
    default:
    {
        const void *data = sqlite3_value_blob(value);
        int length = sqlite3_value_bytes(value);
        jbyteArray result = (*env)->NewByteArray(env, length);
        if (result != NULL && length > 0)
        {
            (*env)->SetByteArrayRegion(env, result, 0, length, data);
        }
        return result;
    }
    }
}

/* Finds the public static methods of the given name and argument count, on the first call. */
static int resolveFunction(JNIEnv *env, Function *function)
{
    jstring className;
    jclass clazz;
    jobjectArray methods;
    jobject *found;
    int *kinds;
    int count = 0;
    jsize length;
    jsize i;
    jsize j;
    if (__atomic_load_n(&function->resolved, __ATOMIC_ACQUIRE))
    {
        return 1;
    }
    className = (*env)->NewStringUTF(env, function->className);
    clazz = (*env)->CallStaticObjectMethod(env, _classClass, _forName, className, JNI_TRUE, _classLoader);
    if ((*env)->ExceptionCheck(env))
    {
        return 0;
    }
    methods = (*env)->CallObjectMethod(env, clazz, _getMethods);
    if ((*env)->ExceptionCheck(env))
    {
        return 0;
    }
    length = (*env)->GetArrayLength(env, methods);
    found = calloc(length + 1, sizeof(jobject));
    kinds = calloc((length + 1) * (function->argCount + 1), sizeof(int));
    for (i = 0; i < length; i++)
    {
        jobject method = (*env)->GetObjectArrayElement(env, methods, i);
        jstring name = (*env)->CallObjectMethod(env, method, _getName);
        const char *text = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
        jobjectArray types = NULL;
        if (text != NULL && strcmp(text, function->methodName) == 0)
        {
            types = (*env)->CallObjectMethod(env, method, _getParameterTypes);
            if (!(*env)->ExceptionCheck(env) && (*env)->GetArrayLength(env, types) == function->argCount
                    && ((*env)->CallIntMethod(env, method, _getModifiers) & 8) != 0 && !(*env)->ExceptionCheck(env))
            {
                for (j = 0; j < function->argCount; j++)
                {
                    jclass type = (*env)->GetObjectArrayElement(env, types, j);
                    kinds[count * function->argCount + j] = kindOf(env, type);
                    (*env)->DeleteLocalRef(env, type);
                }
                found[count++] = (*env)->NewGlobalRef(env, method);
            }
        }
        if (text != NULL)
        {
            (*env)->ReleaseStringUTFChars(env, name, text);
        }
        (*env)->DeleteLocalRef(env, types);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, method);
        if ((*env)->ExceptionCheck(env))
        {
            break;
        }
    }
    if ((*env)->ExceptionCheck(env))
    {
        for (i = 0; i < count; i++)
        {
            (*env)->DeleteGlobalRef(env, found[i]);
        }
        free(found);
        free(kinds);
        return 0;
    }
    pthread_mutex_lock(&_lock);
    if (!function->resolved)
    {
        function->methods = found;
        function->kinds = kinds;
        function->methodCount = count;
        __atomic_store_n(&function->resolved, 1, __ATOMIC_RELEASE);
        found = NULL;
        kinds = NULL;
    }
    pthread_mutex_unlock(&_lock);
    if (found != NULL)
    {
        for (i = 0; i < count; i++)
        {
            (*env)->DeleteGlobalRef(env, found[i]);
        }
    }
    free(found);
    free(kinds);
    return 1;
}

static void reportException(JNIEnv *env, sqlite3_context *context)
{
    jthrowable exception = (*env)->ExceptionOccurred(env);
    jobject cause;
    jstring message;
    const char *text;
    (*env)->ExceptionClear(env);
    if ((*env)->IsInstanceOf(env, exception, _invocationTargetClass))
    {
        cause = (*env)->CallObjectMethod(env, exception, _getCause);
        (*env)->ExceptionClear(env);
        if (cause != NULL)
        {
            exception = cause;
        }
    }
    message = (*env)->CallObjectMethod(env, exception, _toString);
    if ((*env)->ExceptionCheck(env) || message == NULL)
    {
        (*env)->ExceptionClear(env);
        sqlite3_result_error(context, "Java exception", -1);
        return;
    }
    text = (*env)->GetStringUTFChars(env, message, NULL);
    sqlite3_result_error(context, text, -1);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

static void callFunction(sqlite3_context *context, int argc, sqlite3_value **argv)
{
    Function *function = sqlite3_user_data(context);
    JNIEnv *env = currentEnv();
    jobjectArray arguments;
    jobject result;
    int best = -1;
    int bestScore = -1;
    int i;
    int j;
    if (env == NULL || (*env)->PushLocalFrame(env, 32 + argc) != 0)
    {
        sqlite3_result_error(context, "No Java environment", -1);
        return;
    }
    if (!resolveFunction(env, function))
    {
        reportException(env, context);
        (*env)->PopLocalFrame(env, NULL);
        return;
    }
    for (i = 0; i < function->methodCount; i++)
    {
        int score = 0;
        for (j = 0; j < argc && score >= 0; j++)
        {
            int fit = fitness(function->kinds[i * argc + j], sqlite3_value_type(argv[j]));
            score = fit == 0 ? -1 : score + fit;
        }
        if (score > bestScore)
        {
            best = i;
            bestScore = score;
        }
    }
    if (best < 0)
    {
        sqlite3_result_error(context, "No matching Java method", -1);
        (*env)->PopLocalFrame(env, NULL);
        return;
    }
    arguments = (*env)->NewObjectArray(env, argc, _objectClass, NULL);
    for (j = 0; j < argc; j++)
    {
        jobject argument = toJava(env, argv[j], function->kinds[best * argc + j]);
        if ((*env)->ExceptionCheck(env))
        {
            break;
        }
        (*env)->SetObjectArrayElement(env, arguments, j, argument);
    }
    result = (*env)->ExceptionCheck(env) ? NULL
            : (*env)->CallObjectMethod(env, function->methods[best], _invoke, NULL, arguments);
    if ((*env)->ExceptionCheck(env))
    {
        reportException(env, context);
    }
    else if (result == NULL)
    {
        sqlite3_result_null(context);
    }
    else if (function->realResult && (*env)->IsInstanceOf(env, result, _numberClass))
    {
        sqlite3_result_double(context, (*env)->CallDoubleMethod(env, result, _doubleValue));
    }
    else if (!function->textResult && (*env)->IsInstanceOf(env, result, _numberClass))
    {
        sqlite3_result_int64(context, (*env)->CallLongMethod(env, result, _longValue));
    }
    else if (!function->textResult && (*env)->IsInstanceOf(env, result, _booleanClass))
    {
        sqlite3_result_int(context, (*env)->CallBooleanMethod(env, result, _booleanValue) ? 1 : 0);
    }
    else
    {
        jstring text = (*env)->CallObjectMethod(env, result, _toString);
        if ((*env)->ExceptionCheck(env))
        {
            reportException(env, context);
        }
        else
        {
            const jchar *chars = (*env)->GetStringChars(env, text, NULL);
            sqlite3_result_text16(context, chars, (*env)->GetStringLength(env, text) * 2, SQLITE_TRANSIENT);
            (*env)->ReleaseStringChars(env, text, chars);
        }
    }
    (*env)->PopLocalFrame(env, NULL);
}

static void destroyFunction(void *data)
{
    Function *function = data;
    JNIEnv *env = currentEnv();
    int i;
    for (i = 0; env != NULL && i < function->methodCount; i++)
    {
        (*env)->DeleteGlobalRef(env, function->methods[i]);
    }
    free(function->methods);
    free(function->kinds);
    free(function->className);
    free(function->methodName);
    free(function);
}

static char *copyString(JNIEnv *env, jstring value)
{
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    char *result = malloc(strlen(text) + 1);
    strcpy(result, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return result;
}

JNI(void, sqlite3CreateFunction)(JNIEnv *env, jobject thiz, jstring name, jint argCount, jstring className,
        jstring methodName, jstring returnType)
{
    Function *function;
    char *functionName;
    char *type;
    if (_db == NULL)
    {
        return;
    }
    if (_classLoader == NULL)
    {
        jclass clazz = (*env)->GetObjectClass(env, thiz);
        jmethodID getClassLoader = (*env)->GetMethodID(env, _classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
        jobject classLoader = (*env)->CallObjectMethod(env, clazz, getClassLoader);
        if ((*env)->ExceptionCheck(env))
        {
            return;
        }
        _classLoader = (*env)->NewGlobalRef(env, classLoader);
    }
    function = calloc(1, sizeof(Function));
    function->className = copyString(env, className);
    function->methodName = copyString(env, methodName);
    function->argCount = argCount;
    type = copyString(env, returnType);
    function->textResult = strcmp(type, "text") == 0;
    function->realResult = strcmp(type, "real") == 0;
    free(type);
    functionName = copyString(env, name);
    sqlite3_create_function_v2(_db, functionName, argCount, SQLITE_UTF16, function, callFunction, NULL, NULL,
            destroyFunction);
    free(functionName);
}

/* LOCALIZED compares as java.text.Collator does for the default locale at open time. */
static int compareLocalized(void *collator, int length1, const void *text1, int length2, const void *text2)
{
    JNIEnv *env = currentEnv();
    int result;
    if (env == NULL || (*env)->PushLocalFrame(env, 4) != 0)
    {
        return 0;
    }
    result = (*env)->CallIntMethod(env, collator, _collatorCompare, (*env)->NewString(env, text1, length1 / 2),
            (*env)->NewString(env, text2, length2 / 2));
    if ((*env)->ExceptionCheck(env))
    {
        (*env)->ExceptionClear(env);
        result = 0;
    }
    (*env)->PopLocalFrame(env, NULL);
    return result;
}

static void destroyCollator(void *collator)
{
    JNIEnv *env = currentEnv();
    if (env != NULL)
    {
        (*env)->DeleteGlobalRef(env, collator);
    }
}

JNI(void, sqlite3CreateCollation)(JNIEnv *env, jobject thiz)
{
    jobject collator;
    if (_db == NULL)
    {
        return;
    }
    collator = (*env)->CallStaticObjectMethod(env, _collatorClass, _collatorGetInstance);
    if ((*env)->ExceptionCheck(env))
    {
        return;
    }
    collator = (*env)->NewGlobalRef(env, collator);
    sqlite3_create_collation_v2(_db, "LOCALIZED", SQLITE_UTF16, collator, compareLocalized, destroyCollator);
}
