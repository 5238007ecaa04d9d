package com.aliyun.odps.spark.sparksql

import java.time.{LocalDate, ZoneId}

import org.apache.spark.sql.{Row, SparkSession}
import stubs.SparkSql
import utils.JDBCUtil

import scala.io.Source

/**
 * Tables from the shipped DDL on the local Hive catalog that Surefire's system properties set,
 * and the run record the jobs leave in MariaDB.
 */
object JobTestSupport {

  // The metastore outlives the sessions, so the tables are created once.
  private lazy val tables: Unit = SparkSql.run(SparkSession.builder().getOrCreate(), Source.fromResource("tables.sql").mkString)

  // Each call may follow a job's main, which stops its session.
  def sparkSession(): SparkSession = {
    tables
    SparkSession.builder().getOrCreate()
  }

  def run(statements: String): Unit = SparkSql.run(sparkSession(), statements)

  def rows(query: String): Seq[Row] = sparkSession().sql(query).collect().toSeq

  // epoch milliseconds of a time of the day in the JVM's zone, as the jobs read created
  def created(day: String, hour: Int, minute: Int): String =
    LocalDate.parse(day).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant.toEpochMilli.toString

  // the log table's columns after pseudo_session, in order, for an app event
  def event(session: String, doctorId: String, mobile: String, deviceToken: String, className: String, viewPath: String,
            action: String, componentTag: String, created: String, serviceName: String): String =
    s"('$session','p','$doctorId','$mobile','$deviceToken','','$className','$viewPath','$action','$componentTag'," +
      s"'3.2.0','android','brand','model','wifi','$created','doctor','$serviceName','','')"

  def lookups(): Unit = run(
    """INSERT OVERWRITE TABLE pica.dwd_log_action_type VALUES ('ACTION_PAGE_VIEW','ACTION_VIEW',1),
      |  ('ACTION_BTN_CLICK','ACTION_CLICK',1),('ACTION_APP_START','ACTION_START',1),('ACTION_OFF','ACTION_VIEW',0);
      |INSERT OVERWRITE TABLE pica.dwd_log_class_name VALUES ('SplashActivity',0);
      |INSERT OVERWRITE TABLE pica.dwd_log_menu_class_code VALUES ('/pages/home','001');
      |INSERT OVERWRITE TABLE pica.dwd_log_action_urllabel VALUES ('url','label');
      |INSERT OVERWRITE TABLE pica.ods_pica_p_doctor VALUES (101,'13800000001',1,'2020-01-01 00:00:00'),
      |  (102,'13800000002',1,'2020-01-01 00:00:00'),(103,'',1,'2020-01-01 00:00:00')""".stripMargin)

  // status, data_count and exception of the job's newest run record
  def record(jobName: String): (String, Integer, String) = {
    val connection = JDBCUtil.getConnection()
    try {
      val statement = connection.prepareStatement(
        "select status,data_count,exception from schedule_job_record where job_name=? order by id desc limit 1")
      statement.setString(1, jobName)
      val result = statement.executeQuery()
      result.next()
      (result.getString(1), result.getObject(2).asInstanceOf[Integer], result.getString(3))
    } finally {
      connection.close()
    }
  }
}
