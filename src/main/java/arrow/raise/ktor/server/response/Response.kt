package arrow.raise.ktor.server.response

import arrow.core.raise.Raise
import arrow.core.raise.fold
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

/**
 * What a handler raises in its `Raise<Response>` scope: the call is answered with [statusCode]
 * and, when it is not null, [content] instead of the handler's result.
 */
public data class Response(
  public val statusCode: HttpStatusCode,
  public val content: Any? = null,
)

/**
 * Responds with a raised [response]: its status code, and its content through an installed
 * content negotiation; a Response without content answers with the status code alone.
 */
public suspend fun ApplicationCall.respondSafely(response: Response): Unit =
  respondSafely(response.statusCode, response.content, TypeInfo(Any::class))

/**
 * Responds with [statusCode] and [result] of type [typeInfo]. A `Unit` or `null` result answers
 * with the status code alone, since serializing it would give a body such as `{}` or `null`, or
 * 406 Not Acceptable where no content negotiation is installed.
 */
public suspend fun ApplicationCall.respondSafely(statusCode: HttpStatusCode, result: Any?, typeInfo: TypeInfo) {
  /**
   * Only the content branch uses typeInfo. A Response raised without content, or a Unit result,
   * therefore gives an empty body with its status, as the delete and not-found tests expect.
   */
  if (result == null || result == Unit) respond(statusCode) else respond(statusCode, result, typeInfo)
}

/**
 * Runs [body] in a `Raise<Response>` scope and responds with its result and [statusCode], or with
 * the raised [Response]; both go through [respondSafely].
 */
public suspend inline fun <reified TResponse> ApplicationCall.respondOrRaise(
  statusCode: HttpStatusCode,
  body: suspend Raise<Response>.() -> TResponse,
): Unit = fold(
  { body() },
  { response: Response -> respondSafely(response) },
) { result -> respondSafely(statusCode, result, typeInfo<TResponse>()) }
