/*
 * Builds one day of session logs in Hive. It reads the raw events for scnData, fills in missing
 * user fields within each pseudo session, drops unwanted actions, splits component tags into
 * columns, cuts sessions on time gaps, attaches user ids and writes the result into one Hive
 * partition. main runs the work in five slices, chosen by the first character of pseudo_session,
 * and passes each slice through filterRows, processColumns, getSessionId (which applies
 * computeSessionId to each pseudo session) and matchUserId before writing it. The SessionProcess
 * instance owns the SparkSession and four broadcast lookup maps, and its function fields read
 * those maps on executors. A JDBC task record is inserted as running at the start, then updated to
 * success with the row count or to failed with the exception text.
 */
package com.aliyun.odps.spark.sparksql

import config.MyConfigSession
import utils.{DateUtils, JDBCUtil, StringUtils, UseUtil}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks.{break, breakable}

/**
 * Driver entry point; apply only constructs the class, whose field initializers open the
 * SparkSession and build the broadcasts.
 */
object SessionProcess extends Serializable {

  def apply(): SessionProcess = new SessionProcess()

  def main(args: Array[String]): Unit = {

    // The target day defaults to yesterday, and an optional first argument replaces it as a
    // literal string.
    var scnData = DateUtils.getYesterdayDate()
    if (args.length >= 1) {
      scnData = args(0)
    }

    println(s"scnData=${scnData}")
    val startTime = DateUtils.getTodayTime()
    // Inserts the running record; both later updates find it again by HIVE_TABLE1 as job name plus
    // this startTime, so startTime must stay unchanged.
    JDBCUtil.execute(MyConfigSession.JDBC_INSERT_SQL, MyConfigSession.HIVE_TABLE1, scnData, startTime, "running")

    try {

      // Building the instance here opens the session and runs the four broadcast queries before
      // any data is read.
      val sessionProcess = SessionProcess()

      // The date filter is appended with a leading "and", so SOURCE_SQL must already end inside a
      // WHERE clause; distinct then drops exact duplicate rows.
      val sourceDF: DataFrame = sessionProcess.sparkSession.sql(MyConfigSession.SOURCE_SQL + s" and created_day='${scnData}'")
        .repartition(200)
        .distinct()

      //debug
      sourceDF.show()

      // Each range is compared against one first character as a string, and the ranges leave no
      // character between them. Every row with a non-null pseudo_session therefore lands in
      // exactly one slice; "" falls in the first and 'A' in the fourth.
      val conditionGroup = List("<='2'", "between '3' and '5'", "between '6' and '8'", "between '9' and 'b'", ">='c'")
      var dataCount = 0
      var index = 0

      // sourceDF is filtered five times, so it is cached once and released only after the loop.
      sourceDF.persist(StorageLevel.MEMORY_AND_DISK_SER)

      for (condition <- conditionGroup) {

        import sessionProcess.sparkSession.implicits._

        index = index + 1
        // Splits the day by first character of pseudo_session, so each pass groups and sorts a
        // smaller set.
        val sliceDF = sourceDF.where(s""" SUBSTRING(pseudo_session,1,1)  ${condition}""").repartition(100)

        // Brings every row of one pseudo session into one task, where its rows are held as a
        // single list.
        val groupRdd = sliceDF.rdd.groupBy(_.getAs[String]("pseudo_session"))
        val resRdd = groupRdd.flatMap(g => {
          val resList = new ListBuffer[Row]
          // Rows are sorted newest first by created, compared as strings, so each blank value
          // below inherits from the nearest newer row.
          val rowList: List[Row] = g._2.toList.sortWith(_.getAs[String]("created") > _.getAs[String]("created"))
          // Carry-over values: until a non-blank value is seen, blanks become "" for token and
          // mobile and "0" for doctor_id. With created 300 token A, 200 blank, 100 token B, the
          // row at 200 gets A.
          var thisDeviceToken = ""
          var thisDoctorId = "0"
          var thisMobile = ""
          rowList.foreach(row => {
            var deviceToken = row.getAs[String]("device_token")
            var doctorId = row.getAs[String]("doctor_id")
            var mobile = row.getAs[String]("mobile")
            if (deviceToken != null && deviceToken != "") {
              thisDeviceToken = deviceToken
            } else {
              deviceToken = thisDeviceToken
            }
            // For doctor_id, "0" counts as blank, the same as null and "".
            if (doctorId != null && doctorId != "" && doctorId != "0") {
              thisDoctorId = doctorId
            } else {
              doctorId = thisDoctorId
            }
            if (mobile != null && mobile != "") {
              thisMobile = mobile
            } else {
              mobile = thisMobile
            }
            // Fields are placed by position and paired with sourceDF.schema, so the source query
            // must yield these 15 string columns in this exact order.
            resList += Row(row.getAs[String]("pseudo_session"), doctorId, mobile, deviceToken, row.getAs[String]("user_token_tourist"),
              row.getAs[String]("class_name"), row.getAs[String]("view_path"), row.getAs[String]("action"),
              row.getAs[String]("component_tag"), row.getAs[String]("app_version"), row.getAs[String]("device_type"),
              row.getAs[String]("device_brand"), row.getAs[String]("device_model"), row.getAs[String]("network_type"),
              row.getAs[String]("created"))
          })
          resList.iterator
        })

        // Rebuilds a DataFrame from the filled rows using the original schema, so the later steps
        // can read columns by their source names.
        val resDF: DataFrame = sessionProcess.sparkSession.createDataFrame(resRdd, sourceDF.schema)
        resDF.persist(StorageLevel.MEMORY_AND_DISK_SER)

        println("resDF.show=======>")

        // Keeps only the wanted actions, then turns each surviving row into a SessionLog with the
        // tag columns split out.
        val data = resDF.rdd.mapPartitions(sessionProcess.filterRows)
        println("---------------------------------------process columns-------------------------------------------")
        val rdd: RDD[SessionLog] = data.mapPartitions(sessionProcess.processColumns)

        // toDF names the SessionLog fields by position; the first keeps the name pseudo_session
        // until getSessionId replaces it.
        val baseDF: DataFrame = rdd.toDF("pseudo_session", "user_id", "mobile",
          "device_token", "user_token", "view_class", "view_path", "action_type", "component_tag", "menu_code",
          "action_code", "position", "label_value", "label_class", "module_class1", "module_class2",
          "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type",
          "created_time", "date_time")

        println("----------------------------------compute session id---------------------------------------------")
        val sessionIdDF: DataFrame = sessionProcess.getSessionId(baseDF, sessionProcess)
        sessionIdDF.persist(StorageLevel.MEMORY_AND_DISK_SER)

        println("sessionIdDF.show=======>")

        println("-------------------------------match user_id 逻辑-------------------------------------------------")
        // dataCount is the number of rows written by earlier slices and becomes the starting
        // offset of the generated ids.
        val dwFactLogSession = sessionProcess.matchUserId(sessionIdDF, sessionProcess.sparkSession, scnData, dataCount)

        println("dwFactLogSession.show=======>")

        println("-----------------create view fact_log_session and load to dw_fact_log_session--------------------")
        // The INSERT below selects from this view by name.
        dwFactLogSession.createOrReplaceTempView("fact_log_session")

        //spark sql on hive
        var insertMode = "insert overwrite"
        // Only the first slice overwrites the partition; later slices append, so a rerun for the
        // same day replaces the partition once and then adds to it.
        if (index != 1) {
          insertMode = "insert into"
        }
        val loadDataSql =
          // distribute by rand() scatters rows across reducers before the write.
          s"${insertMode} table ${MyConfigSession.HIVE_TABLE1} partition(created_day='${scnData}') select * from fact_log_session distribute by rand()"
        sessionProcess.sparkSession.sql(loadDataSql)

        // Accumulates rows written so far; it offsets the next slice's ids and becomes data_count
        // in the task record.
        dataCount += dwFactLogSession.count().toInt
        // Frees this slice's caches before the next slice is read.
        resDF.unpersist()
        sessionIdDF.unpersist()
      }
      sourceDF.unpersist()

      println("----------------------------------update task record table---------------------------------------")
      // Marks the record successful with the end time and the total rows over all five slices.
      JDBCUtil.execute(s"update ${MyConfigSession.JDBC_TABLE} set status=?,end_time=?,data_count=? where job_name=? and start_time=?",
        "success", DateUtils.getTodayTime(), dataCount, MyConfigSession.HIVE_TABLE1, startTime)
      sessionProcess.sparkSession.stop()

    } catch {
      // The failure is recorded, the session stopped and the exception rethrown, so the run fails.
      case e: Exception =>
        println(s"-----------------------------------任务异常---------------------------------------------------")
        e.printStackTrace()
        JDBCUtil.execute(s"update ${MyConfigSession.JDBC_TABLE} set status=?,exception=?,end_time=? where job_name=? and start_time=?",
          "failed", e.toString, DateUtils.getTodayTime(), MyConfigSession.HIVE_TABLE1, startTime)
        SparkSession.getActiveSession.foreach(_.stop())
        throw e

    }
  }

}

/**
 * Holds the session, the lookup broadcasts and the per-partition functions; it is Serializable
 * because those functions are shipped to executors along with the instance.
 */
class SessionProcess extends Serializable {

  /**
   * getOrCreate returns any session already active in the JVM; the ODPS project name is set on the
   * builder.
   */
  def getSparkSession(appName: String): SparkSession = {
    SparkSession
      .builder()
      .config("spark.hadoop.odps.project.name", "pica")
      .appName(appName)
      .getOrCreate()
  }

  val sparkSession: SparkSession = getSparkSession("SessionProcess")

  /**
   * Each map comes from UseUtil.getBroadcast over a configured query and two column names.
   * filterRows tests actionTypeBroad for "1" and classNameBroad for "0", processColumns matches
   * menuCodeBroad keys inside view_path, and both read actionCategory for category names.
   */
  val actionTypeBroad: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession,
    MyConfigSession.ACTION_TYPE_SQL, "action_type", "is_valid")
  val classNameBroad: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession,
    MyConfigSession.CLASS_NAME_SQL, "class_name", "is_valid")
  val menuCodeBroad: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession,
    MyConfigSession.MENU_CODE_SQL, "view_path", "menu_code")
  val actionCategory: Broadcast[Map[String, String]] = UseUtil.getBroadcast(sparkSession,
    MyConfigSession.ACTION_CATEGORY_SQL, "action_type", "action_category")

  /**
   * Numbers sessions inside each pseudo session by time gaps and returns rows whose first column
   * is session_id instead of pseudo_session.
   */
  def getSessionId(dataFrame: DataFrame, sessionProcess: SessionProcess): DataFrame = {

    val pSessionWinSpec = Window.partitionBy("pseudo_session").orderBy("created_time")
    // lag gives each row the created_time of the previous row in its pseudo session, ordered by
    // created_time; the first row has none.
    val referCreatedDF = dataFrame.withColumn("refer_created", lag(dataFrame("created_time"), 1) over pSessionWinSpec)
    // The first row's missing refer_created becomes its own created_time, so its gap is 0 and it
    // never opens a new session by itself.
    val coalesceDF: DataFrame = referCreatedDF.selectExpr("pseudo_session", "user_id", "mobile", "device_token", "user_token",
      "view_class", "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class",
      "module_class1", "module_class2", "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type", "created_time",
      "date_time", "COALESCE(refer_created,created_time) as refer_created")

    val groupRDD: RDD[(String, Iterable[Row])] = coalesceDF.rdd.groupBy(_.getAs[String]("pseudo_session"))

    import sessionProcess.sparkSession.implicits._

    // computeSessionId returns one list per pseudo session; flatMap merges those lists back into
    // single rows.
    val rdd = groupRDD.map(sessionProcess.computeSessionId).flatMap(list => list)

    rdd.toDF("session_id", "user_id", "mobile", "device_token", "user_token",
      "view_class", "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class",
      "module_class1", "module_class2", "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type",
      "created_time", "date_time")
  }

  /**
   * Attaches user ids and generates row ids. It registers a series of temp views for the
   * configured SQL, unions the rows that already have a user id with those resolved by mobile and
   * by device token, and numbers the result.
   */
  def matchUserId(dataFrame: DataFrame, sparkSQLSession: SparkSession, created_day: String, count: Int): DataFrame = {

    println("matchUserId开始执行-----------------------------------")

    // The configured SQL reads the input through this view name, so it must be registered before
    // INIT_USER_ID_SQL runs.
    dataFrame.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_ODS)

    val initUserIdDF = sparkSQLSession.sql(MyConfigSession.INIT_USER_ID_SQL)

    // 非正常user_id
    val noMatchUserIdDF = initUserIdDF.where("user_id ='' OR user_id = '0' OR LENGTH(user_id) = 24")
      .selectExpr("session_id", "'0' as user_id", "mobile", "device_token", "user_token", "view_class",
        "view_path", "action_type", "component_tag", "menu_code", "action_code", "position", "label_value", "label_class",
        "module_class1", "module_class2", "app_version", "device_type", "device_brand", "device_model", "device_system", "net_type",
        "created_time", "date_time")

    // Rows whose user_id is blank, "0" or 24 characters long get user_id "0" and are registered
    // under this name so SQL in the session can refer to them.
    noMatchUserIdDF.createOrReplaceTempView(MyConfigSession.VIEW_SESSION_NO_MATCH)

    //手机号与user_id关联
    val mobilePhoneDF = sparkSQLSession.sql(MyConfigSession.MOBILE_PHONE_SQL)
    mobilePhoneDF.createOrReplaceTempView(MyConfigSession.VIEW_MOBILE_PHONE)

    //device_token与user_id关联
    var equipmentInfoSql: String = MyConfigSession.EQUIPMENT_INFO_SQL
    // Yesterday uses the fixed EQUIPMENT_INFO_SQL; any other day appends the quoted date to
    // EQUIPMENT_INFO_SQL_ARGS, which must therefore end where a date literal fits.
    if (!created_day.equals(DateUtils.getYesterdayDate())) {
      equipmentInfoSql = MyConfigSession.EQUIPMENT_INFO_SQL_ARGS + s"'${created_day}'"
    }
    //debug
    println("equipmentInfoSql=" + equipmentInfoSql)

    // Keeps only rows whose row_d is 1 before they are exposed to DEVICE_TOKEN_SQL.
    val equipmentDF = sparkSQLSession.sql(equipmentInfoSql).where("row_d =1")
    equipmentDF.createOrReplaceTempView(MyConfigSession.VIEW_EQUIPMENT_INFO)

    val deviceTokenDF = sparkSQLSession.sql(MyConfigSession.DEVICE_TOKEN_SQL)

    // This is the exact complement of the "no match" filter, applied to the same initial rows.
    val rightUserId: Dataset[Row] = initUserIdDF.where("user_id !='' and user_id != '0' and LENGTH(user_id) !=24")

    val mobilePhoneResDF: Dataset[Row] = mobilePhoneDF.where("user_id !='0'")
    // union matches columns by position, so all three queries must produce the same columns in the
    // same order.
    val dwFactLogSession = rightUserId.union(mobilePhoneResDF).union(deviceTokenDF)

    dwFactLogSession.createOrReplaceTempView(MyConfigSession.VIEW_DEVICE_TOKEN)

    //生成 user_id_int
    val USER_ID_INT_SQL =
      // The id is the date without dashes plus a row number over all rows ordered by created_time,
      // plus count, the rows of the earlier slices. For example, '2020-03-05', row 12 and count 0
      // give "2020030512". "partition by 1" puts every row in one window. user_id_int is 0 when no
      // doctor row matches.
      s"""
         |SELECT   concat(regexp_replace( '${created_day}',"-","") ,cast(row_number() over(partition by 1 order by created_time) + ? as string)) as id,
         |ss.session_id, ss.user_id,COALESCE(b.id,0) user_id_int, ss.mobile, ss.device_token, ss.user_token,
         |ss.view_class,ss.view_path,ss.action_type,ss.component_tag, ss.menu_code,
         |ss.action_code, ss.position,ss.label_value,ss.label_class,ss.module_class1,ss.module_class2,ss.app_version, ss.device_type,
         |ss.device_brand, ss.device_model,ss.device_system,ss.net_type,ss.created_time,
         |ss.date_time from ${MyConfigSession.VIEW_DEVICE_TOKEN}  AS ss
         |left join (select  id,cast(id as string) id_str  from pica.ods_pica_p_doctor a where a.delete_flag = 1 and to_date(a.creat_time) <= '${created_day}') AS b on ss.user_id = b.id_str
         |""".stripMargin

    // count is bound to the single ? marker in the query.
    sparkSQLSession.sql(USER_ID_INT_SQL, Array(count))
  }

  /**
   * Per-partition filter. A row survives only if actionTypeBroad maps its action to "1". Views
   * always pass. Clicks and exposures pass only when component_tag contains '#'. Other categories,
   * including "ACTION" for actions with no category, pass when class_name is non-null and not
   * mapped to "0", so unknown class names (default "-1") are kept.
   */
  val filterRows = (rows: Iterator[Row]) => {

    val rowList = new ListBuffer[Row]

    // Broadcast values are read once per partition, not once per row.
    val actionTypeMap = actionTypeBroad.value
    val classNameMap = classNameBroad.value
    val actionCategoryMap = actionCategory.value

    for (row <- rows.toList) {
      val action = StringUtils.getNotNullString(row.getAs[String]("action"))
      if (actionTypeMap.getOrElse(action, "-1") == "1") {
        val action_type = actionCategoryMap.getOrElse(action, "ACTION")
        if (action_type != "ACTION_CLICK" && action_type != "ACTION_EXPOSE") {
          if (action_type == "ACTION_VIEW") {
            rowList += row
          } else if (row.getAs[String]("class_name") != null
            && classNameMap.getOrElse(row.getAs[String]("class_name"), "-1") != "0") {
            rowList += row
          }
        } else if (row.getAs[String]("component_tag") != null
          && row.getAs[String]("component_tag").contains("#")) {
          rowList += row
        }
      }
    }

    rowList.iterator
  }

  /**
   * Turns each filtered row into a SessionLog: it maps the network type, resolves the action
   * category, splits component_tag on '#', and falls back to the view_path lookup for a view's
   * menu_code.
   */
  val processColumns = (rows: Iterator[Row]) => {

    val baseList = new ListBuffer[SessionLog]

    val path_menu = menuCodeBroad.value
    val actionCategoryMap = actionCategory.value

    for (row <- rows.toList) {

      val net_type: String = UseUtil.netTypeMatch(StringUtils.getNotNullString(row.getAs[String]("network_type")))

      // Stays "" when action is null; an action missing from the category map becomes "ACTION".
      var action_type: String = ""
      if (row.getAs[String]("action") != null) {
        action_type = actionCategoryMap.getOrElse(row.getAs[String]("action"), "ACTION")
      }

      val component_tag = StringUtils.getNotNullString(row.getAs[String]("component_tag"))
      var menu_code = ""
      var action_code = ""
      var position = ""
      var label_value = ""
      var label_class = ""
      var module_class1 = ""
      var module_class2 = ""

      // String.split drops trailing empty pieces, so "a#b##" yields 2 pieces and "##" none. Leading
      // ones are kept, so "#b" yields "" and "b". Pieces beyond the seventh are ignored.
      if (component_tag.contains("#")) {
        val strs: Array[String] = component_tag.split("#")
        strs.length match {
          case 0 =>
          case 1 => {
            menu_code = strs(0)
          }
          case 2 => {
            menu_code = strs(0)
            action_code = strs(1)
          }
          case 3 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
          }
          case 4 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            // label_value is cut to its first 250 characters; shorter values are kept whole.
            label_value = strs(3).substring(0, Math.min(250, strs(3).length))
          }
          case 5 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, Math.min(250, strs(3).length))
            label_class = strs(4)
          }
          case 6 => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, Math.min(250, strs(3).length))
            label_class = strs(4)
            module_class1 = strs(5)
          }
          case _ => {
            menu_code = strs(0)
            action_code = strs(1)
            position = strs(2)
            label_value = strs(3).substring(0, Math.min(250, strs(3).length))
            label_class = strs(4)
            module_class1 = strs(5)
            module_class2 = strs(6)
          }
        }
      }

      // Only view actions get the fallback, and only when the tag gave no usable menu_code ("",
      // the text "null" or "0").
      if ((menu_code == "" || menu_code == "null" || menu_code == "0" || (menu_code.length > 3 && !component_tag.contains("#")))
        && action_type == "ACTION_VIEW") {
        // The result stays "0" unless some key of the broadcast map occurs inside view_path. The
        // first match in the map's iteration order wins, and break ends the scan; a view_path of
        // "/home/list" matches a key of "/home".
        menu_code = "0"
        breakable({
          for (tuple <- path_menu) {
            if (StringUtils.getNotNullString(row.getAs[String]("view_path")).contains(tuple._1)) {
              menu_code = tuple._2
              println("--------------------menu_code match successfully-----------------------")
              break()
            }
          }
          if ("" == menu_code) {
            menu_code = component_tag
          }
        })
      }

      // device_system is always "" here. created_time keeps the raw created string, and date_time
      // is derived from it by DateUtils.milliSecondsFormatTime.
      baseList += SessionLog(
        StringUtils.getNotNullString(row.getAs[String]("pseudo_session")),
        StringUtils.getNotNullString(row.getAs[String]("doctor_id")),
        StringUtils.getNotNullString(row.getAs[String]("mobile")),
        StringUtils.getNotNullString(row.getAs[String]("device_token")),
        StringUtils.getNotNullString(row.getAs[String]("user_token_tourist")),
        StringUtils.getNotNullString(row.getAs[String]("class_name")),
        StringUtils.getNotNullString(row.getAs[String]("view_path")),
        action_type,
        component_tag,
        menu_code,
        action_code,
        position,
        label_value,
        label_class,
        module_class1,
        module_class2,
        StringUtils.getNotNullString(row.getAs[String]("app_version")),
        StringUtils.getNotNullString(row.getAs[String]("device_type")),
        StringUtils.getNotNullString(row.getAs[String]("device_brand")),
        StringUtils.getNotNullString(row.getAs[String]("device_model")),
        "",
        net_type,
        StringUtils.getNotNullString(row.getAs[String]("created")),
        DateUtils.milliSecondsFormatTime(StringUtils.getNotNullString(row.getAs[String]("created")))
      )
    }

    baseList.iterator
  }

  /**
   * For one pseudo session, the counter starts at 0 and rises each time a row's gap to its
   * predecessor exceeds SESSION_GAP. The session id is the pseudo session followed by the counter:
   * for "abc" with one large gap, rows get "abc0" and then "abc1". Both times must parse as Long,
   * or toLong throws and the job fails.
   */
  val computeSessionId: ((String, Iterable[Row])) => ListBuffer[SessionLog] =
    (tuple2: (String, Iterable[Row])) => {

      var count = 0
      val sessionID = tuple2._1

      val list = new ListBuffer[SessionLog]

      val rowList: List[Row] = tuple2._2.toList
      for (row <- rowList) {
        val created = StringUtils.getNotNullString(row.getAs[String]("created_time"))
        val refer_created = StringUtils.getNotNullString(row.getAs[String]("refer_created"))
        // 与上一条记录的时间差超过SESSION_GAP时开启新的session
        val time_diff: Long = created.toLong - refer_created.toLong
        if (time_diff > MyConfigSession.SESSION_GAP) {
          count = count + 1
        }
        list += SessionLog(
          sessionID + count.toString,
          StringUtils.getNotNullString(row.getAs[String]("user_id")),
          StringUtils.getNotNullString(row.getAs[String]("mobile")),
          StringUtils.getNotNullString(row.getAs[String]("device_token")),
          StringUtils.getNotNullString(row.getAs[String]("user_token")),
          StringUtils.getNotNullString(row.getAs[String]("view_class")),
          StringUtils.getNotNullString(row.getAs[String]("view_path")),
          StringUtils.getNotNullString(row.getAs[String]("action_type")),
          StringUtils.getNotNullString(row.getAs[String]("component_tag")),
          StringUtils.getNotNullString(row.getAs[String]("menu_code")),
          StringUtils.getNotNullString(row.getAs[String]("action_code")),
          StringUtils.getNotNullString(row.getAs[String]("position")),
          StringUtils.getNotNullString(row.getAs[String]("label_value")),
          StringUtils.getNotNullString(row.getAs[String]("label_class")),
          StringUtils.getNotNullString(row.getAs[String]("module_class1")),
          StringUtils.getNotNullString(row.getAs[String]("module_class2")),
          StringUtils.getNotNullString(row.getAs[String]("app_version")),
          StringUtils.getNotNullString(row.getAs[String]("device_type")),
          StringUtils.getNotNullString(row.getAs[String]("device_brand")),
          StringUtils.getNotNullString(row.getAs[String]("device_model")),
          StringUtils.getNotNullString(row.getAs[String]("device_system")),
          StringUtils.getNotNullString(row.getAs[String]("net_type")),
          created,
          StringUtils.getNotNullString(row.getAs[String]("date_time"))
        )

      }
      list
    }

}

/**
 * The field order matters, because both toDF calls name columns by position. computeSessionId
 * stores the session id in pseudo_session.
 */
case class SessionLog(pseudo_session: String,
                      user_id: String,
                      mobile: String,
                      device_token: String,
                      user_token: String,
                      view_class: String,
                      view_path: String,
                      action_type: String,
                      component_tag: String,
                      menu_code: String,
                      action_code: String,
                      position: String,
                      label_value: String,
                      label_class: String,
                      module_class1: String,
                      module_class2: String,
                      app_version: String,
                      device_type: String,
                      device_brand: String,
                      device_model: String,
                      device_system: String,
                      net_type: String,
                      created_time: String,
                      date_time: String)
