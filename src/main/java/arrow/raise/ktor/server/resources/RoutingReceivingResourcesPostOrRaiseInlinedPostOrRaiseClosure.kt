package arrow.raise.ktor.server.resources

import arrow.core.nonFatalOrThrow
import arrow.core.raise.DefaultRaise
import arrow.core.raise.Raise
import arrow.core.raise.RaiseCancellationException
import arrow.core.raise.raisedOrRethrow
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

/**
 * Receives the request body, runs [body] on it and responds with its result,
 * or with the raised [Response] when [body] raises.
 */
class RoutingReceivingResourcesPostOrRaiseInlinedPostOrRaiseClosure(
  @PublishedApi internal val statusCode: HttpStatusCode,
  @PublishedApi internal val body: suspend Raise<Response>.(RoutingContext, Any, Any) -> Any?,
) : suspend (RoutingContext, Any) -> Unit {
  override suspend fun invoke(routingContext: RoutingContext, resource: Any) {
    val call = routingContext.call
    val responseTypeInfo = typeInfo<Any>()
    val raise = DefaultRaise(false)
    try {
      // body takes its request as Any, so the body is received as Any: the installed converter
      // picks the value (Jackson reads a JSON object into a Map).
      val request = call.receive<Any>()
      val result = body(raise, routingContext, resource, request)
      // Complete the scope before responding, so a Raise captured by body cannot raise into a
      // finished call.
      raise.complete()
      call.respondSafely(statusCode, result, responseTypeInfo)
    } catch (e: RaiseCancellationException) {
      raise.complete()
      // Only a cancellation raised through this scope yields a Response; one from another Raise
      // instance is rethrown.
      val response = e.raisedOrRethrow<Response>(raise)
      call.respondSafely(response)
    } catch (e: Throwable) {
      // The scope is closed on every exit path; fatal throwables are rethrown as they are, others
      // propagate unchanged.
      raise.complete()
      throw e.nonFatalOrThrow()
    }
  }
}
