/*
 * Turns a server JSON error response into a map of field name to messages, then into display text.
 * getErrors output feeds convertErrorsToString, which shows only the first message per field and
 * can rename keys.
 */
package com.nortetec.zumbastudent.logic

import com.nortetec.zumbastudent.manager.NetworkManager

import java.util.HashMap
import java.util.LinkedList

import org.json.JSONObject

object BaseModel {
    fun getErrors(jsonObject: JSONObject?): HashMap<String, List<String>>? {
        try {
            // Only responses whose "code" is "validation_error" are parsed; anything else, or
            // null, returns null.
            if (jsonObject != null && jsonObject.optString("code") == "validation_error") {
                val errors = HashMap<String, List<String>>()
                // Absent, null or empty details fall through to the general "error" message.
                if (jsonObject.has("details") && !jsonObject.isNull("details")) {
                    val errorsJson = jsonObject.getJSONObject("details")
                    val keys = errorsJson.keys()
                    if (keys.hasNext()) {
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // getJSONArray throws if a value is not an array; the catch then makes
                            // the whole result null.
                            val list = NetworkManager.jsonArrayToList(errorsJson.getJSONArray(key))
                            errors[key] = list
                        }
                        return errors
                    }
                }
                // No per-field details: fall back to the general error message.
                val error = LinkedList<String>()
                // Throws when "error" is missing, which also ends in null.
                error.add(jsonObject.getString("error"))
                errors["Error"] = error
                return errors
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun convertErrorsToString(errors: HashMap<String, List<String>>?, namesToReplace: HashMap<String, String>): String {
        // Null errors give an empty string.
        errors?.let {
            val sb = StringBuilder()
            val keys = errors.keys
            for (key in keys) {
                val errorList = errors[key]
                errorList?.let {
                    if (errorList.isNotEmpty()) {
                        var name: String? = key
                        if (namesToReplace.containsKey(key)) {
                            name = namesToReplace[key]
                        }

                        // Each entry starts with a newline, so the text begins with one. Example:
                        // {"email":["taken","bad"]} with {"email":"E-mail"} gives "\nE-mail:
                        // taken". Order follows HashMap iteration, not the server's.
                        sb.append("\n")
                        sb.append(name)
                        sb.append(": ")
                        sb.append(errorList[0])
                    }
                }
            }

            return sb.toString()
        }
        return ""
    }
}
