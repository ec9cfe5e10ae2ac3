@file:JvmName("SingletonHolderKt")

package com.nortetec.zumbastudent.utils

/**
 * Initializes [SingletonHolder].
 *
 * Safe to use in multithreaded environment.
 *
 * @returns singleton instance.
 */
fun <T: Any, A: Any> A.initSingleton(holder: SingletonHolder<T, A>): T {
    // The receiver is the constructor argument; it is ignored if the instance already exists.
    return holder.init(this)
}

/**
 * Initializes [SingletonHolder0].
 *
 * Safe to use in multithreaded environment.
 *
 * @returns singleton instance.
 */
fun <T: Any> initSingleton(holder: SingletonHolder0<T>): T {
    // Returns the existing instance if there is one, otherwise creates it.
    return holder.init()
}
