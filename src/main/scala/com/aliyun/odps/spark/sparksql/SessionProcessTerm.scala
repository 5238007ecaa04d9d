/*
 * Builds one day's session and page-flow records from raw app trace logs and writes them into a
 * partitioned table, tracking the job's status in a schedule table over JDBC. main picks the day
 * and an optional extra SQL filter. It gathers trace2 rows plus trace1 rows from devices or
 * doctors seen only under trace1, then works in eight slices keyed on the second character of
 * pseudo_session. Each slice passes through offsetValues (fill identities, parse component_tag),
 * getReferColumns (split sessions, drop repeated page views, number steps), SQL that adds menu and
 * session end times, matchUserId and loadData. Steps hand data to each other through named temp
 * views, so call order matters, and the first slice overwrites the day's partition while later
 * ones append.
 */
package com.aliyun.odps.spark.sparksql

import config.MyConfigSession
import utils.{DateUtils, JDBCUtil, StringUtils, UseUtil}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks.{break, breakable}

object SessionProcessTerm {
  def main(args: Array[String]): Unit = {
    // Defaults to yesterday; args(0) replaces the day, and a non-empty args(1) replaces the " 1=1"
    // filter, which is spliced verbatim into every source query's WHERE clause.
    var scnData = DateUtils.getYesterdayDate //处理的数据日期
    var elseFilter = " 1=1"
    if (args.length >= 1) {
      scnData = args(0)
      if (args.length > 1 && args(1) != "") {
        elseFilter = args(1)
      }
    }
    println(s"scnData=$scnData")
    val startTime: String = DateUtils.getTodayTime //任务开始时间
    // Inserts a "running" record for this table and startTime; the success and failure updates
    // below find this same row by job_name and start_time, so startTime must not change during the
    // run.
    JDBCUtil.execute(MyConfigSession.JDBC_INSERT_SQL, MyConfigSession.HIVE_TABLE4, scnData, startTime, "running") //存储本次任务信息
    val sessionProcessTerm = SessionProcessTerm()
    try {
      val sparkSession: SparkSession = sessionProcessTerm.getSparkSession("SessionProcessTerm")
      //解析menu_code的pageView
      val menuCodeBroad = UseUtil.getBroadcast(sparkSession, MyConfigSession.MENU_CODE_SQL, "view_path", "menu_code") //用户端菜单对应
      val actionCategory = UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_CATEGORY_SQL, "action_type", "action_category") //用户端事件分类
      //获取百科版位信息
      val positionUrlLabelBroad = UseUtil.getBroadcast(sparkSession, MyConfigSession.ACTION_URLLABEL_SQL, "url_content", "label_value") //百科专区版位
      println(s"positionUrlLabelBroad=${positionUrlLabelBroad.value}")
      //sourceSql 读分区表
      val SOURCE_SQL_COMMON =
        // The shared filter: non-empty pseudo_session and pseudo_id, one extra_info value and two
        // actions excluded, and a created timestamp whose first ten digits, read as epoch seconds,
        // fall on scnData within the scnData partition.
        s"""
           |select  pseudo_session,doctor_id,mobile,device_token,class_name,view_path,action,
           |component_tag,app_version,device_type, cast(created as bigint) created,user_token_tourist,
           |network_type ,device_brand,device_model,alternate_info,remark2 first_app_version,serviceName service_name
           |from pica.picalog_trace_app_part
           | where  pseudo_session is not null and pseudo_session !='' and pseudo_id !='' and extra_info !='com.picahealth.patient'
           | and action!='ACTION_EQUIP_INFO'
           | and action!='ACTION_WEB_AFTER'
           |  and created is not null and created!='' and FROM_UNIXTIME(cast(substring(created,1,10) as bigint),'yyyy-MM-dd')='$scnData'
           |   and created_day='$scnData' and ${elseFilter}
           |""".stripMargin

      // The main body of the day: rows reported under service name trace2.
      val SOURCE_SQL_TERM = SOURCE_SQL_COMMON + " and  serviceName='trace2' "
      println(s"SOURCE_SQL_TERM==${SOURCE_SQL_TERM}")

      val sourceDF = sparkSession.sql(SOURCE_SQL_TERM)

      val SOURCE_SQL_TERM_ADD =
        // Adds the trace1 rows of devices whose distinct service names over the day are exactly
        // trace1; collect_set removes duplicates, so a device with many trace1 rows still yields
        // the string 'trace1'.
        s"""
           |select  b.*  from (
           | select device_token,   concat_ws( '_',collect_set(service_name) )  cws
           | from  (${SOURCE_SQL_COMMON}) s group by device_token  having concat_ws( '_',collect_set(service_name)) ='trace1'
           |  ) a
           | join ( ${SOURCE_SQL_COMMON +" and  serviceName='trace1' " }) b on a.device_token=b.device_token
           |""".stripMargin

      println(s"SOURCE_SQL_TERM_ADD==${SOURCE_SQL_TERM_ADD}")

      val sourceAddDF = sparkSession.sql(SOURCE_SQL_TERM_ADD)

      //根据doctor_id 过滤
      sourceAddDF.createOrReplaceTempView("source_add_table")

      val SOURCE_SQL_TERM_ADD2 =
        // Second addition: trace1 rows whose doctor_id appears only under trace1 among rows with a
        // real doctor_id, minus pseudo_sessions already in the device-based set, so the two
        // additions share no session.
        s"""
           |select  b.* from ( ${SOURCE_SQL_COMMON +" and  serviceName='trace1' " }) b where b.doctor_id in (
           | select doctor_id
           | from  (${SOURCE_SQL_COMMON + " and doctor_id not in ('','0') and doctor_id is not null"}) s group by doctor_id  having concat_ws( '_',collect_set(service_name)) ='trace1'
           |  )
           | and   b.pseudo_session not in (select  pseudo_session from source_add_table group by pseudo_session )
           |""".stripMargin

      println(s"SOURCE_SQL_TERM_ADD2==${SOURCE_SQL_TERM_ADD2}")
      val sourceAdd2DF = sparkSession.sql(SOURCE_SQL_TERM_ADD2)

      // union matches columns by position; all three queries select the column list of
      // SOURCE_SQL_COMMON, so the columns line up.
      val sourceResDF = sourceDF.union(sourceAddDF).union(sourceAdd2DF)

      println("sourceResDF.show==================")
      sourceResDF.printSchema()

      println("selectDF.count=========", sourceResDF.count())

      // Slices are compared as strings against the second character of pseudo_session: '<='1''
      // takes '0' and '1', each between pair is inclusive, and '>='e'' takes 'e' and above.
      val conditionGroup = List(
        "<='1'", "between '2' and '3'", "between '4' and '5'", "between '6' and '7'", "between '8' and '9'",
        "between 'a' and 'b'", "between 'c' and 'd'", ">='e'"
      )
      // dataCount totals the rows written by earlier slices and is loadData's offset for generated
      // ids; index counts slices from 1 so loadData can recognise the first one.
      var dataCount = 0
      var index = 0
      // Persisted because each of the eight slices filters and counts it again; it is released
      // only after the loop.
      sourceResDF.persist(StorageLevel.MEMORY_AND_DISK_SER)
      for (condition <- conditionGroup) {
        index = index + 1

        // SUBSTRING is 1-based, so position 2 is the second character; e.g. a pseudo_session
        // starting "x7" falls in the 'between '6' and '7'' slice.
        val sliceDF = sourceResDF.where(s" SUBSTRING(pseudo_session,2,1) ${condition}").repartition(100)
        println(s"-----------------------------------compute refer columns,condition=${condition}-----------------------------------------")
        println(s"-----------------------------------compute refer columns,condition_count=${sliceDF.count()}-----------------------------------------")

        //数据预处理
        val baseDF = sessionProcessTerm.offsetValues(menuCodeBroad, actionCategory, positionUrlLabelBroad, sliceDF)
        baseDF.repartition(120).persist(StorageLevel.MEMORY_AND_DISK_SER)

        //完成refer字段的抽取
        val referResultRdd = sessionProcessTerm.getReferColumns(baseDF)

        // Field order and count (33) must match the Row built in getReferColumns, since
        // createDataFrame binds values by position; menu_code here holds the current page from
        // that method.
        val referResultDF = sparkSession.createDataFrame(referResultRdd, StructType(List(
          StructField("pseudo_session", StringType, false),
          StructField("session_id", StringType, false),
          StructField("device_token", StringType, false),
          StructField("user_id", IntegerType, false),
          StructField("user_token", StringType, false),
          StructField("mobile", StringType, false),
          StructField("menu_code", StringType, false),
          StructField("menu_begin_time", StringType, false),
          StructField("action_code", StringType, false),
          StructField("position", StringType, false),
          StructField("label_value", StringType, false),
          StructField("action", StringType, false),
          StructField("action_type", StringType, false),
          StructField("action_step", StringType, false),
          StructField("device_type", StringType, false),
          StructField("app_version", StringType, false),
          StructField("created_time", LongType, false),
          StructField("date_time", StringType, false),
          StructField("pre_session_id", StringType, false),
          StructField("label_class", StringType, true),
          StructField("net_type", StringType, true),
          StructField("module_class1", StringType, true),
          StructField("module_class2", StringType, true),
          StructField("device_brand", StringType, true),
          StructField("device_model", StringType, true),
          StructField("view_class", StringType, true),
          StructField("view_path", StringType, true),
          StructField("alternate_info", StringType, true),
          StructField("first_app_version", StringType, true),
          StructField("service_name", StringType, true),
          StructField("tag8", StringType, true),
          StructField("tag9", StringType, true),
          StructField("component_tag", StringType, true)
        )))
        println("referResultDF.show()============'")
        referResultDF.show()
        referResultDF.printSchema()
        // refer_result_table is read by the menu SQL below and by getSessionTail, so it must be
        // registered before both run.
        referResultDF.persist(StorageLevel.MEMORY_AND_DISK_SER).createOrReplaceTempView("refer_result_table")

        //将menu_code向前填充
        println("-----------------------------------compute menu_code term-----------------------------------------")
        // Within each session, lag over created_time descending returns the created_time of the
        // next later qualifying row, which becomes the menu's end; rows at 100, 200 and 300 get
        // 200, 300 and null. The WHERE filters run before the window, so only qualifying rows
        // count as neighbours.
        val getMenuTermSql =
          """
            |select  a.session_id,a.device_token,a.user_id,a.menu_code,
            |lag(a.created_time) over(partition by a.session_id order by a.created_time desc ) menu_end_time,a.created_time
            | from  refer_result_table a
            | left  join(select session_id,min(app_version) min_version from refer_result_table group by session_id) b on a.session_id=b.session_id
            |"""
            .stripMargin
        // Sessions whose lowest app_version is at least '3.4.5' (string comparison) mark pages by
        // action.
        val newVersionMenuDF = sparkSession.sql(s"${getMenuTermSql} where b.min_version>='3.4.5' " +
          "and a.action in('ACTION_ACTIVITY_RESUME','ACTION_HEART_BEAT','ACTION_WEB_ENTER') ")
        println("newVersionMenuDF,show()======")

        // Older sessions mark pages by action_type instead.
        val oldVersionMenuDF = sparkSession.sql(s"${getMenuTermSql} where b.min_version<'3.4.5' and a.action_type in ('ACTION_VIEW','ACTION_HEART')")
        println("oldVersionMenuDF,show()======")

        val referMenuDF = newVersionMenuDF.union(oldVersionMenuDF)
        println("referMenuDF.show()=========")
        referMenuDF.printSchema()
        referMenuDF.createOrReplaceTempView("refer_menu_table")

        println("-----------------------------------compute session_id end_time-----------------------------------------")
        // session维度的end_time
        val sessionEndDF = sessionProcessTerm.getSessionTail(sliceDF, sparkSession)
        println("------sessionEndDF.show()-------------")
        sessionEndDF.printSchema()
        sessionEndDF.createOrReplaceTempView("session_end_table")

        // 得到menu_code结束时间和sessionEnd
        val getReferSql =
          // For view or heart rows with no later row, menu_end_time falls back to the session end.
          // Times are in milliseconds, so dividing by 1000 gives seconds: begin 1000 and end 61000
          // give 60.0. user_identity_id uses device_token when user_id is 0.
          s"""
             |select
             |a.session_id,
             |a.device_token,
             |a.user_id,
             |a.user_token,
             |a.mobile,
             |a.menu_code,
             |a.action_code,
             |a.position,
             |a.label_value,
             |a.label_class,
             |a.module_class1,
             |a.module_class2,
             |a.action_type,
             |a.menu_begin_time,
             | case when  a.action_type in('ACTION_VIEW','ACTION_HEART') and  b.menu_end_time is null  then c.session_end_time else b.menu_end_time end menu_end_time,
             |(cast((case when  a.action_type in('ACTION_VIEW','ACTION_HEART') and  b.menu_end_time is null  then c.session_end_time else b.menu_end_time end) as bigint)-cast(a.menu_begin_time as bigint))/1000 menu_time_diff,
             |a.action_step,
             |a.device_type,
             |a.device_brand,
             |a.device_model,
             |a.app_version,
             |a.net_type,
             |a.created_time,
             |a.date_time,
             |c.session_begin_time,
             |c.session_end_time,
             |(cast(c.session_end_time as bigint)-cast(c.session_begin_time as bigint))/1000 session_time_diff,
             |a.pre_session_id,
             |case when a.user_id=0 then a.device_token else a.user_id end user_identity_id,
             |a.view_class,a.view_path, a.alternate_info, a.first_app_version,a.service_name,a.tag8,a.tag9,a.component_tag
             |from refer_result_table a
             |left join refer_menu_table b on a.session_id=b.session_id and a.device_token=b.device_token and a.user_id=b.user_id and a.menu_code=b.menu_code  and a.created_time=b.created_time and a.action_type in('ACTION_VIEW','ACTION_HEART')
             |left join session_end_table c on a.session_id = c.session_id
             | distribute by rand()
             |""".stripMargin

        // Persisted because matchUserId reads it through a temp view in more than one branch.
        val menuCodeAddDF = sparkSession.sql(getReferSql).repartition(100)
        println("menuCodeAddDF.show=======")
        menuCodeAddDF.printSchema()
        menuCodeAddDF.persist(StorageLevel.MEMORY_AND_DISK_SER)

        println("-------------------------------match user_id 逻辑-------------------------------------------------")
        val resultDF = sessionProcessTerm.matchUserId(menuCodeAddDF, sparkSession, scnData).repartition(5)
        println("dwFactLogSession.show=======>")
        resultDF.printSchema()
        println("-----------------------------------load data to pica_dw.dw_fact_log_session_term-----------------")
        // Slice 1 overwrites the day's partition and later slices append; dataCount still holds
        // only the earlier slices' total, so this slice's ids follow theirs.
        sessionProcessTerm.loadData(resultDF, sparkSession, scnData, index, dataCount)

        // The count is added after the load so the next slice's ids start past this one's; e.g.
        // 1000 rows here make the next slice's offset 1000 larger.
        val resCount = resultDF.count().toInt
        println(s"${condition}的结果==${resCount}")
        dataCount += resCount
        // Per-slice caches are dropped before the next slice; sourceResDF stays cached across all
        // slices.
        referResultDF.unpersist()
        menuCodeAddDF.unpersist()
      }
      sourceResDF.unpersist()

      println("----------------------------------update task record table---------------------------------------")
      val updateTaskSuccess=
			s"""
				 |update schedule_job_record set status=?,end_time=?,data_count=? where job_name='${MyConfigSession.HIVE_TABLE4}' and start_time='${startTime}'
				""".stripMargin
      // Marks the record a success, with the total row count written across all slices.
      JDBCUtil.execute(updateTaskSuccess, "success", DateUtils.getTodayTime, dataCount)
      sparkSession.stop()
    } catch {
      // Any failure sets the record to failed with the exception text, stops whichever session is
      // active, and rethrows so the job itself fails.
      case e: Exception => println("-----------------------------------任务异常---------------------------------------------------")
        e.printStackTrace()
        val updateTaskFail =
			s"""
				 |update schedule_job_record set status=?,exception=?,end_time=? where job_name='${MyConfigSession.HIVE_TABLE4}' and start_time='${startTime}'
					""".stripMargin
        JDBCUtil.execute(updateTaskFail, "failed", e.toString, DateUtils.getTodayTime)
        SparkSession.getActiveSession.foreach(_.stop())
        throw e
    }
  }

  def apply(): SessionProcessTerm = new SessionProcessTerm()
}

/**
 * Serializable because its methods run inside RDD closures; offsetValues calls strToInt on the
 * executors.
 */
class SessionProcessTerm extends Serializable {

  def getSparkSession(appName: String): SparkSession = {
    SparkSession.builder()
      .config("spark.hadoop.odps.project.name", "pica")
      .appName(appName)
      .getOrCreate()
  }

  /**
   * Turns each raw trace row into one SessionTerm, working per pseudo_session so that missing
   * identity fields can be filled from the session's other rows.
   */
  def offsetValues(menuCodeBroad: Broadcast[Map[String, String]], actionCategory: Broadcast[Map[String, String]],
                   positionUrlLabelBroad: Broadcast[Map[String, String]], dataFrame: DataFrame) = {
    val path_menu: Map[String, String] = menuCodeBroad.value
    val actionCategoryMap: Map[String, String] = actionCategory.value
    val positionLabelMap: Map[String, String] = positionUrlLabelBroad.value
    // groupBy shuffles each pseudo_session's rows into one in-memory Iterable, so a whole session
    // is held on a single executor.
    val groupRdd: RDD[(String, Iterable[Row])] = dataFrame.rdd.groupBy(r => r.getAs[String]("pseudo_session"))
    val baseRdd: RDD[SessionTerm] = groupRdd.flatMap(g => {
      val pseudo_session = g._1
      val resList = new ListBuffer[SessionTerm]()
      // Sorted newest first, so the fill below copies a value from a later row into earlier rows
      // that lack it: tokens at t3 "X", t2 "" and t1 null all become "X". The carried values start
      // as "", "0" and "".
      val rowList = g._2.toList.sortWith((x, y) => {
        x.getAs[Long]("created") > y.getAs[Long]("created")
      })

      var thisDeviceToken: String = ""
      var thisDoctorId: String = "0"
      var thisMobile: String = ""
      for (row <- rowList) {
        var deviceToken = row.getAs[String]("device_token")
        var doctorId = row.getAs[String]("doctor_id")
        var mobile = row.getAs[String]("mobile")

        if (deviceToken != null && !"".equals(deviceToken)) {
          thisDeviceToken = deviceToken
        } else {
          deviceToken = thisDeviceToken
        }
        // A doctor_id of "0" counts as missing, the same as empty or null.
        if (doctorId != null && !"".equals(doctorId) && !"0".equals(doctorId)) {
          thisDoctorId = doctorId
        } else {
          doctorId = thisDoctorId
        }
        if (mobile != null && !"".equals(mobile)) {
          thisMobile = mobile
        } else {
          mobile = thisMobile
        }

        val net_type = UseUtil.netTypeMatch(StringUtils.getNotNullString(row.getAs[String]("network_type")))

        val action = row.getAs[String]("action")
        // A null action keeps action_type ""; an action absent from the map gives
        // "ACTION_UNKNOWN"; heart beat overrides the map with ACTION_HEART.
        var action_type = ""
        if (action != null) {
          action_type = actionCategoryMap.getOrElse(action, "ACTION_UNKNOWN")
          if ("ACTION_HEART_BEAT".equals(action)) {
            action_type = "ACTION_HEART"
          }
        }

        val component_tag = StringUtils.getNotNullString(row.getAs[String]("component_tag"))
        val view_path = StringUtils.getNotNullString(row.getAs[String]("view_path"))

        // The order maps the '#'-separated parts of component_tag. "a#b#c" sets menu_code=a,
        // action_code=b, position=c. Parts beyond the ninth are ignored.
        val tagArr = Array("menu_code", "action_code", "position", "label_value", "label_class", "module_class1", "module_class2", "tag8", "tag9")
        // All nine keys start as "", so every tagMap(...) lookup below succeeds even when no tag
        // is parsed.
        val tagMap = scala.collection.mutable.Map[String, String]()
        tagArr.foreach(r => {
          tagMap.put(r, "")
        })

        if (List("ACTION_VIEW", "ACTION_CLICK", "ACTION_EXPOSE").contains(action_type)) {
          if (component_tag.contains("#")) {
            // split drops trailing empty parts, so "a#b##" fills only menu_code and action_code.
            val strs = component_tag.split("#")

            var index = 0
            for (value <- strs.take(tagArr.length)) {
              val fieldName = tagArr(index)
              if ("label_value".equals(fieldName)) {
                // label_value is the fourth part, so strs(3) is this same value; it is cut to at
                // most 250 characters.
                tagMap.put(fieldName, value.substring(0, math.min(250, strs(3).length)))
              } else {
                tagMap.put(fieldName, value)
              }
              index = index + 1
            }
          } else if (component_tag.length < 5 && StringUtils.isNumeric(component_tag) && component_tag.toInt > 0) {
            tagMap.put("menu_code", component_tag)
          }
        }

        var menu_code_new = tagMap("menu_code")
        if ("MenuCode_081".equals(menu_code_new)) {
          menu_code_new = "081"
        }
        // For view rows whose code is empty, "null", "0", or a bare tag longer than three
        // characters, the code becomes "0" and is then replaced by the value of the first
        // path_menu key found inside view_path, in the map's iteration order; it stays "0" if no
        // key matches.
        if ((menu_code_new.equals("") || "null".equals(menu_code_new) || "0".equals(menu_code_new) || (menu_code_new.length > 3 && !component_tag.contains("#")))
          && "ACTION_VIEW".equals(action_type)) {
          menu_code_new = "0"
          breakable {
            for (tuple <- path_menu) {
              if (view_path.contains(tuple._1)) {
                menu_code_new = tuple._2
                println("--------------------menu_code match successfully-----------------------")
                break()
              }
            }
          }
        }
        //425、015针对特殊版位进行处理：从view_path的参数中取版位
        if ("ACTION_VIEW".equals(action_type) && List("425", "015").contains(menu_code_new) && view_path.contains("?")) {
          // Takes the query string between the first and second '?' and splits it into key=value
          // pairs; for 425 the id value, and for 015 the eduComId value, becomes position, or ""
          // when the pair has no '='. "p?id=77&x=1" gives "77".
          val kvs = view_path.split("\\?", -1)(1).split("&")
          for (kv <- kvs) {
            val k = kv.split("=")(0)
            if ("425".equals(menu_code_new) && "id".equals(k)) tagMap("position") = kv.split("=").lift(1).getOrElse("")
            if ("015".equals(menu_code_new) && "eduComId".equals(k)) tagMap("position") = kv.split("=").lift(1).getOrElse("")
          }
        }
        //百科专区单独拎出来计算label_value
        if (List("930000", "930001", "930002").contains(tagMap("action_code")) && "ACTION_CLICK".equals(action_type) && "930".equals(menu_code_new)) {
          println("------------------------------------单独计算label_value----------------------------------------------")
          breakable {
            for (tuple <- positionLabelMap) {
              if (StringUtils.getNotNullString(tagMap("position")).contains(tuple._1)) {
                if (!"".equals(tuple._2) && tuple._2 != null) {
                  tagMap("label_value") = tuple._2
                  println("--------------------menu_code match successfully-----------------------")
                  break()
                }
              }
            }
          }
        }

        // menu_code_offset is the page key getReferColumns groups by: menu_code_new, or "back" for
        // a back tag, or the class name whenever no menu code was found, which also overrides
        // "back".
        var menu_code_offset = menu_code_new
        if ("back".equals(component_tag)) {
          menu_code_offset = "back"
        }

        val view_class = StringUtils.getNotNullString(row.getAs[String]("class_name"))
        if (List("0", "null", "").contains(menu_code_new) && !List("0", "null", "").contains(view_class)) {
          menu_code_offset = view_class
        }
        var user_id = 0
        if (doctorId != null && !"".equals(doctorId) && !"0".equals(doctorId)) {
          // A doctor_id that is not a number in Int range gives 0.
          user_id = strToInt(doctorId)
        }

        val app_version = StringUtils.getNotNullString(row.getAs[String]("app_version"))
        var is_need = true
        // Versions compare as strings, character by character, e.g. "3.5.0" >= "3.4.5"; for such
        // versions an activity-create row is kept only on menu 017, and getReferColumns drops rows
        // with is_need false.
        if (app_version.length < 8 && app_version >= "3.4.5") {
          if ("ACTION_ACTIVITY_CREATE".equals(action)) {
            if (!"017".equals(menu_code_new)) {
              is_need = false
            }
          }
        }

        // Argument order must follow SessionTerm's fields, since toDF below renames columns by
        // position.
        resList += SessionTerm(pseudo_session, user_id, mobile, deviceToken, StringUtils.getNotNullString(row.getAs[String]("user_token_tourist")),
          view_class, StringUtils.getNotNullString(row.getAs[String]("view_path")),
          action, action_type, component_tag,
          tagMap("menu_code"), menu_code_new, menu_code_offset, tagMap("action_code"), tagMap("position"), tagMap("label_value"), tagMap("label_class"), tagMap("module_class1"), tagMap("module_class2"),
          app_version, StringUtils.getNotNullString(row.getAs[String]("device_type")),
          StringUtils.getNotNullString(row.getAs[String]("device_brand")), StringUtils.getNotNullString(row.getAs[String]("device_model")),
          net_type, row.getAs[Long]("created"), DateUtils.milliSecondsFormatTime(row.getAs[Long]("created").toString),
          StringUtils.getNotNullString(row.getAs[String]("alternate_info")), StringUtils.getNotNullString(row.getAs[String]("first_app_version")),
          StringUtils.getNotNullString(row.getAs[String]("service_name")), tagMap("tag8"), tagMap("tag9"), is_need
        )
      }
      resList.iterator
    })
    import dataFrame.sparkSession.implicits._
    // The names repeat SessionTerm's field names by position; getReferColumns reads columns by
    // these names.
    val baseDF = baseRdd.toDF("pseudo_session", "user_id", "mobile", "device_token", "user_token", "view_class", "view_path",
      "action", "action_type", "component_tag", "menu_code", "menu_code_new", "menu_code_offset", "action_code", "position", "label_value", "label_class", "module_class1", "module_class2",
      "app_version", "device_type", "device_brand", "device_model", "net_type", "created_time", "date_time",
      "alternate_info", "first_app_version", "service_name", "tag8", "tag9", "is_need"
    )
    println("baseDF.show=======>")
    baseDF.where("menu_code_new ='017'").show()
    baseDF.printSchema()
    baseDF
  }

  /**
   * Resolves user_id in three stages and unions them. It first uses the row's own doctor id if
   * that doctor existed by created_day, then a doctor whose mobile_phone equals the row's mobile,
   * then the user_id of equipment rows with the same device_token; rows that match none end with
   * '0'.
   */
  def matchUserId(dataFrame: DataFrame, sparkSQLSession: SparkSession, created_day: String): DataFrame = {
    println("matchUserId开始执行-----------------------------------")
    dataFrame.withColumnRenamed("user_id", "user_id_ods").createOrReplaceTempView(MyConfigSession.VIEW_SESSION_ODS)

    val INIT_USER_ID_SQL_PREF =
      s"""
         |SELECT t.*,t.user_id_ods user_id_old, COALESCE(cast(b.id as string),'0') AS user_id  from ${MyConfigSession.VIEW_SESSION_ODS} as t
         |left join  (select  id,cast(id as string) id_str  from pica.ods_pica_p_doctor a where  to_date(a.creat_time) <= '${created_day}') AS b on t.user_id_ods = cast(b.id as string)
            """.stripMargin

    val initUserIdDF = sparkSQLSession.sql(INIT_USER_ID_SQL_PREF).drop("user_id_ods")
    //user_id不在医生表，进行 mobile_phone = mobile进行关联，获取u2
    val noMatchUserIdDF = initUserIdDF.where("user_id ='' OR user_id = '0' OR LENGTH(user_id) = 24")
    // The previous id moves to user_id_old so every stage has the same columns in the same order
    // for the positional union below. A mobile shared by several doctor ids yields one row per
    // id.
    noMatchUserIdDF.drop("user_id_old").withColumnRenamed("user_id", "user_id_old").createOrReplaceTempView(MyConfigSession.VIEW_SESSION_NO_MATCH)
    // Matches only doctors with delete_flag=1 and a non-empty mobile_phone; unmatched rows get
    // '0'.
    val MOBILE_PHONE_SQL_PREF =
      s"""
         |SELECT ss.*,COALESCE(cast(b.id as string),'0') AS user_id  from ${MyConfigSession.VIEW_SESSION_NO_MATCH}  AS ss
         |left join (select distinct id,mobile_phone from pica.ods_pica_p_doctor where  delete_flag=1 and mobile_phone!='' and mobile_phone!='XK0HdMN6dAfOlYPOFHHL0A==') AS b on ss.mobile = b.mobile_phone
         """.stripMargin
    val mobilePhoneDF = sparkSQLSession.sql(MOBILE_PHONE_SQL_PREF)

    //通过设备信息，进行device_token=device_token，获取u3
    var equipmentInfoSql = MyConfigSession.EQUIPMENT_INFO_SQL
    // For any day other than yesterday, the argument form of the equipment query is used with the
    // quoted day appended; only rows with row_d = 1 are kept.
    if(!created_day.equals(DateUtils.getYesterdayDate())){
      equipmentInfoSql = MyConfigSession.EQUIPMENT_INFO_SQL_ARGS + s"'$created_day'"
    }
    println(s"equipmentInfoSql=$equipmentInfoSql")
    val equipmentDF = sparkSQLSession.sql(equipmentInfoSql).where("row_d =1")
    equipmentDF.createOrReplaceTempView(MyConfigSession.VIEW_EQUIPMENT_INFO)
    mobilePhoneDF.drop("user_id_old").withColumnRenamed("user_id", "user_id_old").createOrReplaceTempView(MyConfigSession.VIEW_MOBILE_PHONE)
    val DEVICE_TOKEN_SQL_PREF =
      s""" SELECT t.*,COALESCE(cast(b.user_id as string),'0') AS user_id
         | from (select * from  ${MyConfigSession.VIEW_MOBILE_PHONE}  a where a.user_id_old= '0' ) as t
         |left join ${MyConfigSession.VIEW_EQUIPMENT_INFO} as b on t.device_token = b.device_token
            """.stripMargin
    println(s"DEVICE_TOKEN_SQL_PREF=${DEVICE_TOKEN_SQL_PREF}")
    val deviceTokenDF = sparkSQLSession.sql(DEVICE_TOKEN_SQL_PREF)

    // Stage-one rows with a real id: the exact complement of the unmatched filter, since COALESCE
    // leaves user_id non-null.
    val rightUserIdDF = initUserIdDF.where("user_id !='' and user_id != '0' and LENGTH(user_id) !=24")
    val mobilePhoneResDF = mobilePhoneDF.where("user_id !='0'")

    println("rightUserIdDF/mobilePhoneResDF/deviceTokenDF.schema===========")
    rightUserIdDF.printSchema()
    mobilePhoneResDF.printSchema()
    deviceTokenDF.printSchema()
    // Each input row reaches exactly one of the three branches, though a join with several matches
    // can multiply it; the renaming above keeps the positional union aligned.
    val dwFactLogSession = rightUserIdDF.union(mobilePhoneResDF).union(deviceTokenDF)

    // Also registered as a temp view under VIEW_DEVICE_TOKEN, besides being returned.
    dwFactLogSession.createOrReplaceTempView(MyConfigSession.VIEW_DEVICE_TOKEN)

    dwFactLogSession
  }

  /**
   * Rebuilds each pseudo_session in time order into rows of the refer schema. Old-version sessions
   * are split on long gaps, view and heart events keep one row per page visit, and each kept row
   * gets an action step "page_action".
   */
  def getReferColumns(sourceDF: DataFrame): RDD[Row] = {
    val actions = List("'ACTION_VIEW'", "'ACTION_CLICK'", "'ACTION_EXPOSE'", "'ACTION_START'")
    // Heart rows enter only when their offset is "back"; rows with is_need false are dropped.
    val actionCommonDF = sourceDF.where(s" ( action_type in (${actions.mkString(",")}) or (action_type='ACTION_HEART' and menu_code_offset='back' )) ")
      .filter("is_need")//过滤
    println("actionCommonDF.show()===========")
    actionCommonDF.filter("menu_code='017'").show()
    actionCommonDF.printSchema()

    val groupRdd: RDD[(String, Iterable[Row])] = actionCommonDF.rdd.groupBy(r => r.getAs[String]("pseudo_session"))

    println("开始执行groupRdd.flatMap=========")

    groupRdd.flatMap { g => //pseudo_session级别
      val pseudo_session = g._1
      val resList = new ListBuffer[Row]()
      // Oldest first, unlike the newest-first order in offsetValues.
      val rowList = g._2.toList.sortWith((x, y) => {
        x.getAs[Long]("created_time") < y.getAs[Long]("created_time")
      })

      // actionStep "a_b": a counts page changes within the pseudo_session and b counts actions on
      // the current page; a is not reset when a session is split.
      var actionStep = "0_0"
      var thisMenuCode = ""
      var menuBeginTime = ""
      var prefCreatedTime = ""
      var prefActionType = ""
      var count = 0
      for (row <- rowList) {
        var isSessionNew = false

        val appVersion = row.getAs[String]("app_version")
        val createdTime = row.getAs[Long]("created_time")
        // Only versions below "3.3.2" (string comparison) are split: a gap above SESSION_GAP from
        // the previous row raises count, so pseudo_session "abc" continues as "abc1" with
        // pre_session_id "abc0".
        if (appVersion < "3.3.2") {
          if (!"".equals(prefCreatedTime) && (createdTime - prefCreatedTime.toLong > MyConfigSession.SESSION_GAP)) {
            count = count + 1 //当版本更低，且两次创建时间差大于阈值时，人为制造pseudo_session分割
            isSessionNew = true
          }
        }

        val menuCode = row.getAs[String]("menu_code_offset")
        val action = row.getAs[String]("action")
        val actionType = row.getAs[String]("action_type")
        val sessionId = pseudo_session + count

        var preSessionId = ""
        if (count > 0) {
          preSessionId = pseudo_session + (count - 1)
        }
        var needPut = true //是否保存这条数据
        // On 3.4.5 or later, view and heart rows are kept only for activity resume, heart or web
        // enter, or any 017 row, and a repeat of the current page right after a view or heart is
        // dropped; older versions drop only such repeats within one session.
        if (actionType == "ACTION_VIEW" || actionType == "ACTION_HEART") {
          if (appVersion >= "3.4.5") {
            if (action != "ACTION_ACTIVITY_RESUME" && actionType != "ACTION_HEART" && action != "ACTION_WEB_ENTER" && menuCode !="017") {
              needPut = false
            } else {
              needPut = true
            }
            if (thisMenuCode == menuCode && (prefActionType == "ACTION_HEART" || prefActionType == "ACTION_VIEW")) {
              needPut = false
            }
          } else {
            if (thisMenuCode == menuCode && (prefActionType == "ACTION_HEART" || prefActionType == "ACTION_VIEW") && !isSessionNew) {
              needPut = false
            }
          }
          if (needPut) {
            menuBeginTime = createdTime.toString
          }
        }

        //actionLevel
        if (thisMenuCode == menuCode && !isSessionNew) {
          if (prefActionType == actionType && actionType == "ACTION_VIEW") {

          } else {
            actionStep = actionStep.split("_")(0) + "_" + (actionStep.split("_")(1).toInt + 1).toString
          }
        } else {
          if (needPut) {
            menuBeginTime = createdTime.toString
            thisMenuCode = menuCode
            actionStep = (actionStep.split("_")(0).toInt + 1).toString + "_0"
          }
        }

        // Updated for every row, kept or not, so the gap and repeat checks always compare with the
        // immediately previous row.
        prefCreatedTime = createdTime.toString
        prefActionType = actionType

        // The value order must match the StructType built in main, which binds by position.
        if (needPut) {
          resList += Row(
            pseudo_session, sessionId, row.getAs[String]("device_token"), row.getAs[Integer]("user_id"), row.getAs[String]("user_token"),
            row.getAs[String]("mobile"), thisMenuCode, menuBeginTime, row.getAs[String]("action_code"),
            row.getAs[String]("position"), row.getAs[String]("label_value"), action, actionType, actionStep,
            row.getAs[String]("device_type"), row.getAs[String]("app_version"), createdTime,
            row.getAs[String]("date_time"), preSessionId, row.getAs[String]("label_class"), row.getAs[String]("net_type"),
            row.getAs[String]("module_class1"), row.getAs[String]("module_class2"), row.getAs[String]("device_brand"), row.getAs[String]("device_model"),
            row.getAs[String]("view_class"), row.getAs[String]("view_path"), row.getAs[String]("alternate_info"),
            row.getAs[String]("first_app_version"), row.getAs[String]("service_name"), row.getAs[String]("tag8"), row.getAs[String]("tag9"),
            row.getAs[String]("component_tag"))
        }
      }
      resList.iterator
    }
  }

  /**
   * Session begin and end are the min and max created_time of rows in refer_result_table, so this
   * must run after that view is registered for the current slice.
   */
  def getSessionTail(sourceDF: DataFrame, sparkSession: SparkSession) = {
    sourceDF.createOrReplaceTempView("select_res_table")

    val sourceSql =
      """
        |select session_id,min(created_time) session_begin_time,max(created_time) session_end_time from refer_result_table
        | group by  session_id
        |""".stripMargin

    val firstSessionEndDF = sparkSession.sql(sourceSql)
    println("firstSessionEndDF.show()=========")

    firstSessionEndDF
  }

  /**
   * Slice 1 overwrites the partition and other slices append. The id is the day without dashes
   * followed by row_number over created_time plus count, so with count 1000 the first row's suffix
   * is 1001; partition by 1 numbers every row of the slice in one window.
   */
  def loadData(dataFrame: DataFrame, sparkSession: SparkSession, partitionDay: String, index:Integer, count: Integer): Unit = {
    dataFrame.createOrReplaceTempView("result_view")

    var insertSql = "insert overwrite"
    if(index!=1){
      insertSql = "insert into"
    }
	/**
	 * The select list must follow the target table's column order, since the insert binds by
	 * position.
	 */
	val loadDataSql =
			s"""
         |$insertSql table ${MyConfigSession.HIVE_TABLE4} partition(created_day='${partitionDay}')
         | select concat(regexp_replace( '${partitionDay}','-','') ,cast( (row_number() over(partition by 1 order by created_time)  )+${count}  as string)) id,
         | t1.session_id,device_token,user_id,user_token,mobile,menu_code,action_code,position,label_value,label_class,module_class1,module_class2,action_type,
         | cast(menu_begin_time as string),   cast(menu_end_time as string),  menu_time_diff,
         | action_step,device_type,device_brand,device_model, app_version, net_type ,created_time,date_time,
         | cast(session_begin_time as string) ,  cast(session_end_time as string), session_time_diff,
         | pre_session_id, user_identity_id,view_class,view_path,alternate_info,first_app_version,service_name,tag8,tag9,component_tag
         | from result_view t1
         |""".stripMargin
    sparkSession.sql(loadDataSql)

  }

  // The regex must match the whole string, so "123" gives 123 and "12a" gives 0. Digit strings
  // beyond Int range give 0 too.
  def strToInt(str: String): Int = {
    val regex = """([0-9]+)""".r
    val res = str match {
      case regex(num) => num
      case _ => "0"
    }
    scala.util.Try(res.toInt).getOrElse(0)
  }
}

/**
 * One preprocessed trace row from offsetValues; is_need marks the rows getReferColumns keeps, and
 * the field order fixes the column order that toDF renames.
 */
case class SessionTerm(pseudo_session: String, user_id: Integer, mobile: String, device_token: String, user_token: String,
                       view_class: String, view_path: String,
                       action: String, action_type: String, component_tag: String, menu_code: String, menu_code_new: String, menu_code_offset: String, action_code: String, position: String, label_value: String,
                       label_class: String, module_class1: String, module_class2: String, app_version: String, device_type: String,
                       device_brand: String, device_model: String, net_type: String, created_time: Long, date_time: String,
                       alternate_info: String, first_app_version: String, service_name: String,
                       tag8: String, tag9: String, is_need: Boolean
                      )
