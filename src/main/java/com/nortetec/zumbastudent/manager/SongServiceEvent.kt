/*
 * Carries one playback state change as a Parcelable: its event type, class type id, track
 * position, progress, first and last flags, and an optional error. The Parcel constructor and
 * writeToParcel must handle the fields in the same order, and CREATOR rebuilds instances from a
 * Parcel. equals and hashCode both cover every field.
 */
package com.nortetec.zumbastudent.manager

import android.os.Parcel
import android.os.Parcelable

data class SongServiceEvent(
        var eventType: EventType? = null,
        var classTypeId: Long? = null,
        var trackPosition: Int = 0,
        var progress: Int = 0,
        var isFirst: Boolean = false,
        var isLast: Boolean = false,
        var error: String? = null
) : Parcelable {
	/**
	 * Mirrors writeToParcel field by field. eventType is stored by enum name and restored with
	 * valueOf, which throws if the name matches no EventType constant.
	 */
	constructor(parcel: Parcel) : this() {
		eventType = parcel.readString()?.let { EventType.valueOf(it) }
		// writeValue keeps null apart from 0, so a missing classTypeId comes back as null.
		classTypeId = parcel.readValue(Long::class.java.classLoader) as? Long
		trackPosition = parcel.readInt()
		progress = parcel.readInt()
		// Booleans travel as bytes, 1 for true and 0 for false, and any nonzero byte reads back as
		// true.
		isFirst = parcel.readByte() != 0.toByte()
		isLast = parcel.readByte() != 0.toByte()
		error = parcel.readString()
	}


	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(eventType?.name)
		parcel.writeValue(classTypeId)
		parcel.writeInt(trackPosition)
		parcel.writeInt(progress)
		parcel.writeByte(if (isFirst) 1 else 0)
		parcel.writeByte(if (isLast) 1 else 0)
		parcel.writeString(error)
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other !is SongServiceEvent) return false

		return eventType == other.eventType &&
		       classTypeId == other.classTypeId &&
		       trackPosition == other.trackPosition &&
		       progress == other.progress &&
		       isFirst == other.isFirst &&
		       isLast == other.isLast &&
		       error == other.error
	}

	override fun hashCode(): Int {
		// Folds the fields in declaration order with the usual multiplier of 31, and a null field
		// adds 0.
		var result = eventType?.hashCode() ?: 0
		result = 31 * result + (classTypeId?.hashCode() ?: 0)
		result = 31 * result + trackPosition
		result = 31 * result + progress
		result = 31 * result + (if (isFirst) 1 else 0)
		result = 31 * result + (if (isLast) 1 else 0)
		result = 31 * result + (error?.hashCode() ?: 0)
		return result
	}

	companion object CREATOR : Parcelable.Creator<SongServiceEvent> {
		override fun createFromParcel(parcel: Parcel): SongServiceEvent {
			return SongServiceEvent(parcel)
		}

		override fun newArray(size: Int): Array<SongServiceEvent?> {
			return arrayOfNulls(size)
		}
	}

	/**
	 * Leaves out classTypeId, both flags and error.
	 */
	override fun toString(): String = "event: ${eventType?.toString() ?: "null"}, pos: $trackPosition, progress: $progress"

	enum class EventType {
		Prepare, Play, Progress, Pause, Complete, Error
	}
}
