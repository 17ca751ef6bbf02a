/*
 * Adapts a Raise-based PUT handler into a plain suspend function over a routing context and
 * resource. It receives the request body, runs the handler inside a fresh DefaultRaise, then
 * responds with the configured status and result, or with the raised Response.
 */
package arrow.raise.ktor.server.resources

import arrow.core.nonFatalOrThrow
import arrow.core.raise.DefaultRaise
import arrow.core.raise.Raise
import arrow.core.raise.RaiseCancellationException
import arrow.core.raise.raisedOrRethrow
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

class RoutingReceivingResourcesPutOrRaiseInlinedPutOrRaiseClosure<TRequest : Any>(
  private val statusCode: HttpStatusCode,
  private val body: suspend Raise<Response>.(routingContext: RoutingContext, resource: Any, request: TRequest) -> Any,
) : suspend (RoutingContext, Any) -> Unit {

  override suspend fun invoke(routingContext: RoutingContext, resource: Any) {
    val call = routingContext.call
    // Request and response types are erased in this class, so Any is used for their type infos.
    val responseTypeInfo = TypeInfo(Any::class)
    // This scope is completed on each path before responding or rethrowing.
    val raise = DefaultRaise(false)
    try {
      // A null body becomes CannotTransformContentToTypeException, which the Throwable branch
      // rethrows.
      val request: TRequest = call.receiveNullable<TRequest>(TypeInfo(Any::class))
        ?: throw CannotTransformContentToTypeException(typeOf<Any>())
      val result = body(raise, routingContext, resource, request)
      raise.complete()
      call.respondSafely(statusCode, result, responseTypeInfo)
    } catch (e: RaiseCancellationException) {
      raise.complete()
      // Yields the Response only when this scope raised it; otherwise the exception is rethrown.
      val response: Response = e.raisedOrRethrow(raise)
      call.respondSafely(response)
    } catch (e: Throwable) {
      raise.complete()
      throw e.nonFatalOrThrow()
    }
  }
}
