package utils

import java.sql.{Connection, DriverManager}

import config.MyConfigSession

/**
 * The connection to the task record database that MyConfigSession names.
 */
object JDBCUtil {

  def getConnection(): Connection = {
    Class.forName(MyConfigSession.JDBC_DRIVER)
    DriverManager.getConnection(MyConfigSession.JDBC_URL, MyConfigSession.JDBC_USERNAME, MyConfigSession.JDBC_PASSWORD)
  }

  // Runs one statement with its ? parameters, in order.
  def execute(sql: String, params: Any*): Int = {
    val connection = getConnection()
    try {
      val statement = connection.prepareStatement(sql)
      params.zipWithIndex.foreach { case (param, i) => statement.setObject(i + 1, param) }
      statement.executeUpdate()
    } finally {
      connection.close()
    }
  }
}
