package arrow.raise.ktor.server.resources

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondOrRaise
import io.ktor.http.HttpStatusCode
import io.ktor.server.resources.delete
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext

// Responds with the result and statusCode on success, or with the raised Response otherwise.
internal inline fun <reified T : Any, reified TResponse> Route.deleteOrRaise(
  statusCode: HttpStatusCode,
  noinline body: suspend Raise<Response>.(ctx: RoutingContext, T) -> TResponse,
) {
  // Reified T lets Ktor resources match the path and decode each DELETE request into T.
  delete<T> {
    // this@delete passes the routing context, because inside the lambda this refers to the Raise
    // receiver instead.
    call.respondOrRaise(statusCode) { body(this@delete, it) }
  }
}
