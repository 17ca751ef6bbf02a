/*
 * Runs a route body inside a Raise<Response> scope and turns its outcome into a single HTTP
 * response for the call.
 */
package arrow.raise.ktor.server.resources

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo

class PatchOrRaiseLambda(
  private val statusCode: HttpStatusCode,
  private val body: suspend Raise<Response>.(RoutingContext, Any?) -> Any?
) {
  /**
   * The context and input go to body unchanged, and the body runs once per invocation.
   */
  suspend operator fun invoke(context: RoutingContext, input: Any?) {
    val call: ApplicationCall = context.call
    // Because body returns Any?, every success response uses this same TypeInfo for Any.
    val typeInfo = TypeInfo(Any::class)
    // A raised Response is sent as is; a normal result is sent with the configured status code.
    fold(
      { body(context, input) },
      { err: Response -> call.respondSafely(err) }
    ) { result ->
      call.respondSafely(statusCode, result, typeInfo)
    }
  }
}
