#include <jni.h>

/* Made by the build together with the client keystore: REPLICATION_STORE_KEY, REPLICATION_ALIAS_KEY. */
#include "replication_keys.h"

JNIEXPORT jstring JNICALL Java_zallatia_replication_NativeReplication_replicationAliasKey(JNIEnv *env, jclass type)
{
    return (*env)->NewStringUTF(env, REPLICATION_ALIAS_KEY);
}

JNIEXPORT jstring JNICALL Java_zallatia_replication_NativeReplication_replicationStoreKey(JNIEnv *env, jclass type)
{
    return (*env)->NewStringUTF(env, REPLICATION_STORE_KEY);
}
