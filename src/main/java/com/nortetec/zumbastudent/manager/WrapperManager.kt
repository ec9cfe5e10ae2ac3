/*
 * Converts between JSON text and Kotlin objects using one shared Moshi instance with Kotlin
 * reflection support. The wrap overloads handle a single value in either direction; they print any
 * exception and return null. wrapList and the JSONArray extensions walk an array, turn each
 * element object back into text and parse it on its own, so one bad element doesn't stop the rest.
 * The plain variants pass a failed element on as null, while the compact variants drop it.
 */
package com.nortetec.zumbastudent.manager

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONArray
import java.util.LinkedList

object WrapperManager {
	/**
	 * Used by every function here, and the reflection factory lets Moshi build adapters for Kotlin
	 * classes.
	 */
	val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

	inline fun <reified T> wrap(json: String): T? {
		try {
			// T resolves to its erased Java class, so any type arguments of T never reach Moshi.
			return moshi.adapter(T::class.java)?.fromJson(json)
		} catch (exception: Exception) {
			exception.printStackTrace()
		}

		return null
	}

	inline fun <reified T> wrapList(json: String): List<T> {
		// Throws JSONException if json is not an array, because only failures in parsing single
		// elements are caught.
		val jsonArray = JSONArray(json)
		val list = LinkedList<T>()
		(0 until jsonArray.length()).forEach {
			// return@forEach ends only this lambda call, so an element that fails to parse is
			// skipped. For an array of three objects with a bad middle one, the list holds two
			// items. getJSONObject throws if an element is not an object.
			list.add(WrapperManager.wrap<T>(jsonArray.getJSONObject(it).toString()) ?: return@forEach)
		}
		return list
	}

	inline fun <reified T> wrap(jsonObject: T): String? {
		try {
			// Gives null if serialization throws.
			return moshi.adapter(T::class.java)?.toJson(jsonObject)
		} catch (exception: Exception) {
			exception.printStackTrace()
		}
		return null
	}

	/**
	 * Works like the String overload, but takes an array that is already parsed.
	 */
	inline fun <reified T> wrapList(jsonArray: JSONArray): List<T> {
		val list = LinkedList<T>()
		(0 until jsonArray.length()).forEach {
			val json = jsonArray.getJSONObject(it).toString()
			list.add(WrapperManager.wrap<T>(json) ?: return@forEach)
		}
		return list
	}
}

// Elements that fail to parse are handed to the callback as null.
inline fun <reified T> JSONArray.forEach(transform: (T?) -> Unit) {
	for (i in 0 until this.length()) {
		// Turning the element back into text lets it go through the same Moshi adapter as a
		// standalone object.
		val json = this.getJSONObject(i).toString()
		val obj: T? = try {
			WrapperManager.moshi.adapter(T::class.java).fromJson(json)
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
		transform(obj)
	}
}

// Elements that fail to parse are skipped.
inline fun <reified T> JSONArray.compactForEach(transform: (T) -> Unit) {
	for (i in 0 until this.length()) {
		val json = this.getJSONObject(i).toString()
		val obj: T? = try {
			WrapperManager.moshi.adapter(T::class.java).fromJson(json)
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
		if (obj != null) { transform(obj) }
	}
}

/**
 * Returns one entry per element, in array order, including what transform returns for null on
 * failed elements.
 */
inline fun <reified T, U> JSONArray.map(transform: (T?) -> U): List<U> {
	return LinkedList<U>().apply {
		for (i in 0 until this@map.length()) {
			val json = this@map.getJSONObject(i).toString()
			val obj: T? = try {
				WrapperManager.moshi.adapter(T::class.java).fromJson(json)
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}

			add(transform(obj))
		}
	}
}

/**
 * Failed elements produce no entry, so the result can be shorter than the array.
 */
inline fun <reified T, U> JSONArray.compactMap(transform: (T) -> U): List<U> {
	return LinkedList<U>().apply {
		for (i in 0 until this@compactMap.length()) {
			val json = this@compactMap.getJSONObject(i).toString()
			val obj: T? = try {
				WrapperManager.moshi.adapter(T::class.java).fromJson(json)
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}

			if (obj != null) { add(transform(obj)) }
		}
	}
}

/**
 * With the default identity transform, returns the parsed elements with null in place of failures.
 */
inline fun <reified T> JSONArray.idMap(transform: (T?) -> T? = { it }): List<T?> {
	return map<T, T?>(transform)
}

inline fun <reified T> JSONArray.compactIdMap(transform: (T) -> T = { it }): List<T> {
	return compactMap<T, T>(transform)
}

/**
 * The callback also gets the element's JSON text, so the raw input is there even when obj is null.
 */
inline fun <reified T> JSONArray.forEachWithJSON(transform: (T?, String) -> Unit) {
	for (i in 0 until this.length()) {
		val json = this.getJSONObject(i).toString()
		val obj: T? = try {
			WrapperManager.moshi.adapter(T::class.java).fromJson(json)
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
		transform(obj, json)
	}
}

/**
 * Only elements that parse reach the callback, each with its JSON text.
 */
inline fun <reified T> JSONArray.compactForEachWithJSON(transform: (T, String) -> Unit) {
	for (i in 0 until this.length()) {
		val json = this.getJSONObject(i).toString()
		val obj: T? = try {
			WrapperManager.moshi.adapter(T::class.java).fromJson(json)
		} catch (e: Exception) {
			e.printStackTrace()
			null
		}
		if (obj != null) { transform(obj, json) }
	}
}
