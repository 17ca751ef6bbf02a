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
import io.ktor.server.request.receiveNullable
import io.ktor.server.resources.patch
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

/**
 * Builds a route for PATCH requests to the resource [TResource] that receives the request body as
 * [TRequest], in the `Raise<Response>` context: a raised [Response] is sent as described in
 * [respondSafely], the returned [TResponse] with the given [statusCode]. A body that converts to
 * nothing answers 415 Unsupported Media Type.
 */
public inline fun <reified TResource : Any, reified TRequest : Any, reified TResponse : Any> Route.patchOrRaise(
    statusCode: HttpStatusCode,
    noinline body: suspend Raise<Response>.(RoutingContext, TResource, TRequest) -> TResponse,
): Route = patch<TResource> { resource ->
    // The decoded resource travels as patchOrRaiseBody's untyped parameters and is typed again here.
    patchOrRaiseBody<TRequest, TResponse>(statusCode, resource) { context, parameters, request ->
        body(context, parameters as TResource, request)
    }
}

/**
 * Receives the body as TRequest, runs block, then responds with statusCode; a raised Response is
 * sent instead.
 */
@PublishedApi internal suspend inline fun <reified TRequest : Any, reified TResponse : Any> RoutingContext.patchOrRaiseBody(statusCode: HttpStatusCode, parameters: Any?, crossinline block: suspend Raise<Response>.(RoutingContext, parameters: Any?, body: TRequest) -> TResponse) {

    val raise = DefaultRaise(false)
    try {
        val request = call.receiveNullable<TRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<TRequest>().kotlinType!!)
        val response = raise.block(this, parameters, request)
        // Every path completes the raise before responding or rethrowing, so it cannot be used
        // afterwards.
        raise.complete()
        call.respondSafely(statusCode, response, typeInfo<TResponse>())
    } catch (e: RaiseCancellationException) {
        raise.complete()
        // The raised error is itself the response to send
        val response: Response = e.raisedOrRethrow(raise)
        call.respondSafely(response)
    } catch (e: Throwable) {
        raise.complete()
        throw e.nonFatalOrThrow()
    }
}
