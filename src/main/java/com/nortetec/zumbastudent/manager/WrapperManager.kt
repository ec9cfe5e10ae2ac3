package com.nortetec.zumbastudent.manager

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONArray
import java.util.LinkedList

object WrapperManager {
	/**
	 * KotlinJsonAdapterFactory lets Moshi build Kotlin classes by reflection.
	 */
	val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

	/**
	 * Returns null instead of throwing when parsing fails; T's generic arguments are erased.
	 */
	inline fun <reified T> wrap(json: String): T? {
		try {
			return moshi.adapter(T::class.java)?.fromJson(json)
		} catch (exception: Exception) {
			exception.printStackTrace()
		}

		return null
	}

	/**
	 * Every element must be a JSON object; elements that fail to parse are skipped.
	 */
	inline fun <reified T> wrapList(json: String): List<T> {
		val jsonArray = JSONArray(json)
		val list = LinkedList<T>()
		(0 until jsonArray.length()).forEach {
			list.add(WrapperManager.wrap<T>(jsonArray.getJSONObject(it).toString()) ?: return@forEach)
		}
		return list
	}

	inline fun <reified T> wrap(jsonObject: T): String? {
		try {
			return moshi.adapter(T::class.java)?.toJson(jsonObject)
		} catch (exception: Exception) {
			exception.printStackTrace()
		}
		return null
	}

	inline fun <reified T> wrapList(jsonArray: JSONArray): List<T> {
		val list = LinkedList<T>()
		(0 until jsonArray.length()).forEach {
			val json = jsonArray.getJSONObject(it).toString()
			list.add(WrapperManager.wrap<T>(json) ?: return@forEach)
		}
		return list
	}
}
