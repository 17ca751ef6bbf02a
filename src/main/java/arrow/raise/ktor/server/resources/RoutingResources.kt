package arrow.raise.ktor.server.resources

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.resources.post
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

/**
 * Builds a route for POST requests to the resource [TResource] in the `Raise<Response>` context.
 * In this kind of context, you may raise a [Response], which gets handled by following the same logic as described in [respondSafely].
 * Additionally, the value it returns [TResponse] will be used to respond to the `call` with the given [statusCode].
 */
public inline fun <reified TResource : Any, reified TResponse> Route.postOrRaise(
    statusCode: HttpStatusCode,
    noinline body: suspend Raise<Response>.(RoutingContext, TResource) -> TResponse,
): Route = post<TResource> {
    // The labelled `this@post` passes the handler's RoutingContext, because inside this lambda the
    // implicit receiver is the Raise<Response> that `body` needs; `it` is the decoded TResource.
    call.respondOrRaise(statusCode) { body(this@post, it) }
}
