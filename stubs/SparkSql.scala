// Stand-in for the Spark distribution's spark-sql shell, which the registries here don't serve:
// runs the statements of a file (-f FILE) or one statement (-e SQL), split at ';', and prints the
// result rows. stubs/spark-sql starts it through stubs/spark-submit.
package stubs

import org.apache.spark.sql.SparkSession

import scala.io.Source

object SparkSql {

  def run(sparkSession: SparkSession, statements: String): Unit =
    statements.split(";").map(_.trim).filter(_.nonEmpty).foreach(statement =>
      sparkSession.sql(statement).collect().foreach(row => println(row.mkString("\t"))))

  def main(args: Array[String]): Unit = {
    val statements = if (args(0) == "-f") Source.fromFile(args(1), "UTF-8").mkString else args(1)
    val sparkSession = SparkSession.builder().appName("spark-sql").getOrCreate()
    run(sparkSession, statements)
    sparkSession.stop()
  }
}
