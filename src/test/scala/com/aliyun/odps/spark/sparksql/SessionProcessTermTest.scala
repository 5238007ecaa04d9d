package com.aliyun.odps.spark.sparksql

import com.aliyun.odps.spark.sparksql.JobTestSupport._
import config.MyConfigSession
import org.apache.spark.sql.{AnalysisException, DataFrame}
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test
import utils.{DateUtils, UseUtil}

class SessionProcessTermTest {

  @Test
  def writesYesterdaysSessionTermsAndRecordsTheRun(): Unit = {
    val day = DateUtils.getYesterdayDate()
    lookups()
    run(
      s"""INSERT OVERWRITE TABLE pica.ods_picamessage_p_equipment_info VALUES (103,'tok3','$day 08:00:00','$day 08:00:00',1);
         |INSERT OVERWRITE TABLE pica.ods_picamessage_p_equipment_info_shadow VALUES (104,'tok4','$day 08:00:00','$day 08:00:00',1);
         |INSERT OVERWRITE TABLE pica.picalog_trace_app_part PARTITION (created_day='$day') VALUES
         |${event("s1", "", "", "tok1", "Home", "/pages/home?x=1", "ACTION_PAGE_VIEW", "", created(day, 9, 0), "trace2")},
         |${event("s1", "", "", "tok1", "Home", "/pages/y", "ACTION_BTN_CLICK", "005#btn1#3", created(day, 9, 1), "trace2")},
         |${event("s1", "101", "", "tok1", "Home", "/pages/y", "ACTION_PAGE_VIEW", "002#", created(day, 9, 50), "trace2")},
         |${event("s4", "", "", "tok2", "Home", "/pages/y", "ACTION_PAGE_VIEW", "007#", created(day, 10, 0), "trace2")},
         |${event("s4", "", "13800000002", "tok2", "Home", "/pages/y", "ACTION_BTN_CLICK", "007#b2", created(day, 10, 5), "trace2")},
         |${event("s8", "", "", "tok3", "Home", "/pages/z", "ACTION_PAGE_VIEW", "009#", created(day, 11, 0), "trace2")},
         |${event("s8", "", "", "tok3", "Home", "/pages/z", "ACTION_PAGE_VIEW", "010#", created(day, 11, 30), "trace1")},
         |${event("sc", "", "", "tok9", "Home", "/pages/z", "ACTION_PAGE_VIEW", "011#", created(day, 12, 0), "trace1")}
         |""".stripMargin)

    SessionProcessTerm.main(Array())

    val table = s"${MyConfigSession.HIVE_TABLE4} where created_day='$day'"
    val written = rows(s"select session_id,pre_session_id,user_id,menu_code,action_code,menu_time_diff,service_name " +
      s"from $table order by created_time").map(_.toSeq.mkString(","))
    assertEquals(Seq(
      "s10,,101,001,,60.0,trace2", // menu code from view_path; the view lasts until the session ends
      "s10,,101,005,btn1,null,trace2",
      "s11,s10,101,002,,0.0,trace2", // 49 minutes after the last event: a new session
      "s40,,102,007,,300.0,trace2", // matched by mobile
      "s40,,102,007,b2,null,trace2",
      "s80,,103,009,,0.0,trace2", // matched by device token; its trace1 event is left out
      "sc0,,0,011,,0.0,trace1" // a device seen only in trace1
    ), written)
    // ids go on from one slice to the next
    assertEquals(Seq(7L), rows(s"select count(distinct id) from $table").map(_.getLong(0)))
    assertEquals(("success", Integer.valueOf(7), null), record(MyConfigSession.HIVE_TABLE4))
  }

  @Test
  def failsAndRecordsTheFailureOfARun(): Unit = {
    lookups()

    assertThrows(classOf[AnalysisException], () => SessionProcessTerm.main(Array("2026-12-10", "no_such_column=1")))

    val (status, dataCount, exception) = record(MyConfigSession.HIVE_TABLE4)
    assertEquals(("failed", null), (status, dataCount))
    assertTrue(exception, exception.contains("no_such_column"))
  }

  // offsetValues on one session's events of a doctor id that is a token, with the lookups' broadcasts
  private def offsetValues(appVersion: String, events: String): DataFrame = {
    lookups()
    val sparkSession = JobTestSupport.sparkSession()
    SessionProcessTerm().offsetValues(
      UseUtil.getBroadcast(sparkSession, MyConfigSession.MENU_CODE_SQL, "view_path", "menu_code"),
      UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_CATEGORY_SQL, "action_type", "action_category"),
      UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_URLLABEL_SQL, "url_content", "label_value"),
      sparkSession.sql(
        s"""select *, 'p' pseudo_session, '5f1a2b3c4d5e6f7a8b9c0d1e' doctor_id, '' mobile, '' device_token,
           |'' user_token_tourist, '' class_name, '$appVersion' app_version, '' device_type, '' device_brand, '' device_model,
           |'wifi' network_type, '' alternate_info, '' first_app_version, 'trace2' service_name
           |from values $events as t(action, component_tag, view_path, created)""".stripMargin))
  }

  @Test
  def derivesMenuPositionAndLabelColumns(): Unit = {
    val derived = offsetValues("3.2.0",
      s"""('ACTION_PAGE_VIEW', '425#', '/news?id=77&from=x', 1L), ('ACTION_BTN_CLICK', '12', '/a', 2L),
         |('ACTION_BTN_CLICK', 'MenuCode_081#a#1#${"x" * 300}#c#m1#m2#t8#t9#extra', '/a', 3L),
         |('ACTION_PAGE_VIEW', '425#', '/news?', 4L), ('ACTION_PAGE_VIEW', '015#', '/edu?eduComId=&x', 5L)""".stripMargin)
      .orderBy("created_time").select("user_id", "menu_code_new", "action_code", "position", "label_value")
      .collect().map(_.toSeq.mkString(",")).toSeq
    assertEquals(Seq(
      "0,425,,77,", // position from the view_path's id parameter; a doctor id that is no number gives 0
      "0,12,,,", // a numeric tag without '#'
      s"0,081,a,1,${"x" * 250}", // MenuCode_081 read as 081, label_value cut to 250, parts past the ninth ignored
      "0,425,,,", // a view_path with nothing after '?'
      "0,015,,," // an eduComId parameter with no value
    ), derived)
  }

  @Test
  def keepsTheMenuBeginTimeOverDroppedViews(): Unit = {
    // From 3.4.5 on, the view of 005 opens no menu, so the click stays in the menu 017 opened at 1000.
    val base = offsetValues("3.5.0",
      "('ACTION_PAGE_VIEW', '017#', '/a', 1000L), ('ACTION_PAGE_VIEW', '005#', '/b', 2000L), ('ACTION_BTN_CLICK', '017#b', '/a', 3000L)")
    val menus = SessionProcessTerm().getReferColumns(base).collect()
      .map(row => Seq(row.getAs[String](6), row.getAs[String](7), row.getAs[String](13)).mkString(",")).toSeq
    assertEquals(Seq("017,1000,1_0", "017,1000,1_1"), menus)
  }
}
