/*
 * Tests SessionProcess end to end and in part against the local Hive catalog that JobTestSupport
 * sets up. The first test seeds the lookup tables and one day's partition of app events, runs main
 * for that day, then checks both the rows in HIVE_TABLE1 and the newest schedule_job_record row.
 * The failure test hides the doctor table so main throws, and checks that the run is still
 * recorded as failed. The last test calls processColumns directly on rows built from an inline
 * VALUES list.
 */
package com.aliyun.odps.spark.sparksql

import com.aliyun.odps.spark.sparksql.JobTestSupport._
import config.MyConfigSession
import org.apache.spark.sql.AnalysisException
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test

class SessionProcessTest {

  @Test
  def writesTheDaysSessionsAndRecordsTheRun(): Unit = {
    // A fixed day, passed to main as its only argument.
    val day = "2026-12-10"
    lookups()
    // Expected session ids are the log's session plus a counter from 0. The counter rises at the
    // gap from 09:01 to 09:50, so a1 gives a10 and then a11.
    run(
      s"""INSERT OVERWRITE TABLE pica.dwd_study_zipper_picams_equipment_info VALUES (103,'tok3','2020-01-01 00:00:00','$day');
         |INSERT OVERWRITE TABLE pica.picalog_trace_app_part PARTITION (created_day='$day') VALUES
         |${event("a1", "", "", "tok1", "Home", "/pages/home?x=1", "ACTION_PAGE_VIEW", "", created(day, 9, 0), "trace2")},
         |${event("a1", "", "", "", "Home", "/pages/y", "ACTION_BTN_CLICK", "005#btn1#3", created(day, 9, 1), "trace2")},
         |${event("a1", "101", "", "", "Home", "/pages/y", "ACTION_PAGE_VIEW", "002#", created(day, 9, 50), "trace2")},
         |${event("c2", "", "", "tok2", "Home", "/pages/y", "ACTION_PAGE_VIEW", "007#", created(day, 10, 0), "trace2")},
         |${event("c2", "", "13800000002", "tok2", "Home", "/pages/y", "ACTION_BTN_CLICK", "007#b2", created(day, 10, 5), "trace2")},
         |${event("03", "", "", "tok3", "Home", "/pages/z", "ACTION_PAGE_VIEW", "009#", created(day, 11, 0), "trace2")},
         |${event("03", "", "", "tok3", "Home", "/pages/z", "ACTION_OFF", "009#", created(day, 11, 1), "trace2")},
         |${event("03", "", "", "tok3", "SplashActivity", "/pages/z", "ACTION_APP_START", "", created(day, 11, 2), "trace2")},
         |${event("03", "", "", "tok3", "Home", "/pages/z", "ACTION_PAGE_VIEW", "009#", created(day, 11, 3), "trace3")}
         |""".stripMargin)

    SessionProcess.main(Array(day))

    // date_time is created formatted in the JVM's zone, the same zone created() used to build the
    // milliseconds, so 09:00 comes back as 09:00.
    val written = rows(s"select session_id,user_id,user_id_int,menu_code,action_code,position,date_time " +
      s"from ${MyConfigSession.HIVE_TABLE1} where created_day='$day' order by created_time")
      .map(_.toSeq.mkString(","))
    assertEquals(Seq(
      "a10,101,101,001,,,2026-12-10 09:00:00", // menu code from view_path, doctor id from the newer row
      "a10,101,101,005,btn1,3,2026-12-10 09:01:00",
      "a11,101,101,002,,,2026-12-10 09:50:00", // 49 minutes after the last event: a new session
      "c20,102,102,007,,,2026-12-10 10:00:00", // matched by mobile
      "c20,102,102,007,b2,,2026-12-10 10:05:00",
      "030,103,103,009,,,2026-12-10 11:00:00" // matched by device token; invalid action and class name dropped
    ), written)
    // ids go on from one slice to the next
    assertEquals(Seq(6L), rows(s"select count(distinct id) from ${MyConfigSession.HIVE_TABLE1} where created_day='$day'")
      .map(_.getLong(0)))
    // record reads the newest record for the table's job name, so its data_count of 6 must match
    // the six rows above.
    assertEquals(("success", Integer.valueOf(6), null), record(MyConfigSession.HIVE_TABLE1))
  }

  @Test
  def failsAndRecordsTheFailureOfARun(): Unit = {
    lookups()
    // With this table gone, the job's lookup query fails analysis. The finally restores it because
    // the metastore is shared with later tests.
    run("ALTER TABLE pica.ods_pica_p_doctor RENAME TO pica.ods_pica_p_doctor_away")
    try {
      assertThrows(classOf[AnalysisException], () => SessionProcess.main(Array("2026-12-10")))
    } finally {
      run("ALTER TABLE pica.ods_pica_p_doctor_away RENAME TO pica.ods_pica_p_doctor")
    }

    val (status, dataCount, exception) = record(MyConfigSession.HIVE_TABLE1)
    // A failed run leaves data_count null rather than 0.
    assertEquals(("failed", null), (status, dataCount))
    assertTrue(exception, exception.contains("ods_pica_p_doctor"))
  }

  @Test
  def splitsComponentTagsIntoMenuAndActionColumns(): Unit = {
    lookups()
    val sessionProcess = SessionProcess()
    // One row per tag shape. created is the constant '0', since only the split columns are
    // checked.
    val events = sessionProcess.sparkSession.sql(
      s"""select *, 'p' pseudo_session, '' doctor_id, '' mobile, '' device_token, '' user_token_tourist, '' class_name,
         |'3.2.0' app_version, '' device_type, '' device_brand, '' device_model, 'wifi' network_type, '0' created
         |from values ('ACTION_BTN_CLICK', 'm#a#p#${"x" * 300}#c#m1#m2#extra', '/a'), ('ACTION_PAGE_VIEW', '12345', '/nowhere'),
         |('ACTION_BTN_CLICK', '##', '/a')
         |as t(action, component_tag, view_path)""".stripMargin).collect()

    // processColumns takes the rows as an iterator and yields one log object per row, in order.
    val columns = sessionProcess.processColumns(events.iterator).toList
      .map(log => Seq(log.menu_code, log.action_code, log.position, log.label_value, log.label_class, log.module_class1, log.module_class2))
    assertEquals(List(
      Seq("m", "a", "p", "x" * 250, "c", "m1", "m2"), // label_value cut to 250, pieces past the seventh ignored
      Seq("0", "", "", "", "", "", ""), // a view whose tag has no '#' and whose path has no menu code
      Seq("", "", "", "", "", "", "") // a tag of separators only
    ), columns)
  }
}
