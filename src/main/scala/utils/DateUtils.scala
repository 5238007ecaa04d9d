package utils

import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}

/**
 * Dates and times in the JVM's time zone, the one FROM_UNIXTIME uses in the jobs' SQL.
 */
object DateUtils {

  private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

  // yyyy-MM-dd, the form of created_day
  def getYesterdayDate(): String = LocalDate.now().minusDays(1).toString

  def getTodayTime(): String = LocalDateTime.now().format(TIME_FORMAT)

  // epoch milliseconds as text to yyyy-MM-dd HH:mm:ss
  def milliSecondsFormatTime(milliSeconds: String): String =
    Instant.ofEpochMilli(milliSeconds.toLong).atZone(ZoneId.systemDefault()).format(TIME_FORMAT)
}
