/*
 * Maps five enum types to and from their constant names so that Room can store them as text
 * columns; the database registers this class through @TypeConverters. Each pair passes null
 * through unchanged in both directions.
 */
package app.zonal.data.db

import androidx.room.TypeConverter
import app.zonal.zones.MaxHrMethod

/** Converters for the enum columns, stored by name. */
class ZonalConverters {
    @TypeConverter
    fun fromSessionSource(value: SessionSource?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException when a stored name matches no constant, so renaming
     * an enum constant makes older rows fail to load.
     */
    @TypeConverter
    fun toSessionSource(value: String?): SessionSource? = value?.let { SessionSource.valueOf(it) }

    @TypeConverter
    fun fromExerciseType(value: ExerciseType?): String? = value?.name

    @TypeConverter
    fun toExerciseType(value: String?): ExerciseType? = value?.let { ExerciseType.valueOf(it) }

    @TypeConverter
    fun fromSessionStatus(value: SessionStatus?): String? = value?.name

    @TypeConverter
    fun toSessionStatus(value: String?): SessionStatus? = value?.let { SessionStatus.valueOf(it) }

    @TypeConverter
    fun fromSessionEventType(value: SessionEventType?): String? = value?.name

    @TypeConverter
    fun toSessionEventType(value: String?): SessionEventType? = value?.let { SessionEventType.valueOf(it) }

    @TypeConverter
    fun fromMaxHrMethod(value: MaxHrMethod?): String? = value?.name

    @TypeConverter
    fun toMaxHrMethod(value: String?): MaxHrMethod? = value?.let { MaxHrMethod.valueOf(it) }
}
