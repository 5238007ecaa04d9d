package utils

object StringUtils {

  def getNotNullString(str: String): String = if (str == null) "" else str

  // digits only, so toInt may follow; "" is not numeric
  def isNumeric(str: String): Boolean = str.nonEmpty && str.forall(c => c >= '0' && c <= '9')
}
