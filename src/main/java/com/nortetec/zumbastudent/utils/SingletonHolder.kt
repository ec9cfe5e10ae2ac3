package com.nortetec.zumbastudent.utils

import java.lang.reflect.ParameterizedType

/**
 * Singleton pattern implementation via holder class.
 *
 * Safe to use in multithreaded environments.
 *
 * Supports one argument constructor. To create singleton instance with constructor with more or
 * without arguments use [SingletonHolder0].
 *
 * @see [SingletonHolder0]
 */
open class SingletonHolder<out T : Any, in A : Any>(creator: (A) -> T) {
    /**
     * Returns singleton instance or fails if it wasn't created.
     *
     * @throws RuntimeException If singleton instance is not initialized *(was not created)*
     */
    val instanceOrFail: T
        get() {
            // Reads the volatile field once, so the null check and the return see the same value.
            val instance = instance
            if (instance != null) return instance
            // The cast only works in a subclass that fixes T to a concrete class; a direct
            // instance throws ClassCastException.
            val instanceClassName by lazy {
                (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
                    .first()
                    .let { it as Class<*> }
                    .simpleName
            }
            throw RuntimeException("`$instanceClassName` singleton instance was not initialized")
        }
    /**
     * Returns singleton instance or creates a new one if it does not exist.
     *
     * @returns singleton instance
     */
    fun getInstance(arg: A): T = instance ?: init(arg)

    /**
     * Initializes singleton instance and returns it.
     *
     * @returns singleton instance.
     */
    fun init(arg: A): T = synchronized(this) {
        // Checked again under the lock because another thread may have created it after the
        // unlocked read. Once created, any later arg is ignored.
        instance ?: run {
            val instance = this@SingletonHolder.creator!!(arg)
            this.instance = instance
            // creator is dropped only after instance is set, so creator!! never runs on null. If
            // creator throws, both stay unchanged and a later call retries.
            this@SingletonHolder.creator = null
            instance
        }
    }

    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance.
     */
    @Volatile var instance: @UnsafeVariance T? = null
        private set
    private var creator: ((A) -> T)? = creator
}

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
