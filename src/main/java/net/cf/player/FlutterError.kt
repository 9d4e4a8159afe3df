package net.cf.player

/** Error carrying a code, a message and details for Flutter. */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : RuntimeException()
