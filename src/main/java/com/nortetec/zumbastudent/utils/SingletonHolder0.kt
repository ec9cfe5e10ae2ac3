package com.nortetec.zumbastudent.utils

import java.lang.reflect.ParameterizedType

/**
 * Singleton pattern implementation via holder class.
 *
 * Safe to use in multithreaded environments.
 *
 * Supports any constructor arguments. To create singleton instance with constructor with single
 * argument use [SingletonHolder].
 *
 * @see [SingletonHolder]
 */
open class SingletonHolder0<out T : Any>(creator: () -> T) {
    /**
     * Returns singleton instance, creating it if it wasn't created yet.
     */
    val instanceOrFail: T
        get() {
            // getInstance creates the instance when it is missing, so this getter needs no earlier
            // init.
            return getInstance() ?: run {
                val instanceClassName by lazy {
                    (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
                        .first()
                        .let { it as Class<*> }
                        .simpleName
                }
                throw RuntimeException("`$instanceClassName` singleton instance was not initialized")
            }
        }

    /**
     * Returns singleton instance or creates a new one if it does not exist.
     *
     * @returns singleton instance
     */
    fun getInstance(): T = instance ?: init()

    /**
     * Initializes singleton instance and returns it.
     *
     * @return singleton instance.
     */
    fun init(): T = synchronized(this) {
        // Checked again under the lock because another thread may have created it first; the
        // lambda is invoked at once, like run.
        instance ?: {
            val instance = creator!!()
            this.instance = instance
            // Released after the instance is stored, so creator!! never runs on null. A throwing
            // creator leaves both unchanged, so the next call retries.
            creator = null
            instance
        }.invoke()
    }

    @Volatile private var instance: T? = null
    private var creator: (() -> T)? = creator
}
