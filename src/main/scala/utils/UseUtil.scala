package utils

import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SparkSession

object UseUtil {

  /**
   * Runs the SQL and broadcasts its rows as a map from keyColumn's value to valueColumn's.
   */
  def getBroadcast(sparkSession: SparkSession, sql: String, keyColumn: String, valueColumn: String): Broadcast[Map[String, String]] = {
    val map = sparkSession.sql(sql).collect().map(row => row.getAs[String](keyColumn) -> row.getAs[String](valueColumn)).toMap
    sparkSession.sparkContext.broadcast(map)
  }

  // The raw network_type text, e.g. "wifi" or "NETWORK_4G", as a network type name.
  def netTypeMatch(networkType: String): String = {
    val upper = networkType.toUpperCase
    List("WIFI", "5G", "4G", "3G", "2G").find(upper.contains(_)).getOrElse("OTHER")
  }
}
