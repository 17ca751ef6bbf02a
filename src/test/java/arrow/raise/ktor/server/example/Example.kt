/*
 * Builds a Ktor application that keeps item names in a concurrent map keyed by id, with an atomic
 * counter for new ids. Every route handler runs in a Raise<Response> scope. In that scope find
 * raises 404 for an unknown id, nameOf raises a status chosen by the caller with "name is empty",
 * and add and rename write to the map. Routes are registered either through the library's builders
 * or by passing its lambda and closure types to Ktor's own patch, put and post. The map and
 * counter are created on each call of example(), so every application starts with item 1 "apple"
 * and hands out id 2 next.
 */
package arrow.raise.ktor.server.example

import arrow.core.raise.Raise
import arrow.raise.ktor.server.resources.PatchOrRaiseLambda
import arrow.raise.ktor.server.resources.RoutingReceivingResourcesPostOrRaiseInlinedPostOrRaiseClosure
import arrow.raise.ktor.server.resources.RoutingReceivingResourcesPutOrRaiseInlinedPutOrRaiseClosure
import arrow.raise.ktor.server.resources.deleteOrRaise
import arrow.raise.ktor.server.resources.patchOrRaise
import arrow.raise.ktor.server.resources.postOrRaise
import arrow.raise.ktor.server.response.Response
import io.ktor.http.HttpStatusCode
import io.ktor.resources.Resource
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.resources.Resources
import io.ktor.server.resources.patch
import io.ktor.server.resources.post
import io.ktor.server.resources.put
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Serializable @Resource("/items") class Items
@Serializable @Resource("/items/{id}") class ItemId(val id: Int)
@Serializable @Resource("/items/{id}/name") class ItemName(val id: Int)
@Serializable @Resource("/items/new/{name}") class NewItem(val name: String)

data class Item(val id: Int, val name: String)
data class Rename(val name: String)

/** The example application: a small in-memory list of items, with one route for each builder and handler. */
fun Application.example() {
  install(Resources)
  install(ContentNegotiation) { jackson() }
  /**
   * Shared by every handler of this application.
   */
  val items = ConcurrentHashMap(mapOf(1 to "apple"))
  /**
   * Starts at the highest seeded id, so the first add gets 2.
   */
  val lastId = AtomicInteger(1)

  /**
   * The raised Response has no content, so the answer is 404 with an empty body.
   */
  fun Raise<Response>.find(id: Int): Item = Item(id, items[id] ?: raise(Response(HttpStatusCode.NotFound)))
  /**
   * Ids only grow: deleting id 2 and adding again gives 3.
   */
  fun add(name: String): Item = Item(lastId.incrementAndGet(), name).also { items[it.id] = name }
  /**
   * Writes without checking that the id exists, so callers look it up with find first.
   */
  fun rename(id: Int, name: String): Item = Item(id, name).also { items[id] = name }

  // The put and post closures receive their body as a JSON object read into a Map.
  fun Raise<Response>.nameOf(body: Any, status: HttpStatusCode): String =
    ((body as? Map<*, *>)?.get("name") as? String)?.takeIf { it.isNotBlank() } ?: raise(Response(status, "name is empty"))

  routing {
    postOrRaise<NewItem, Item>(HttpStatusCode.Created) { _, r ->
      if (r.name in items.values) raise(Response(HttpStatusCode.Conflict, "${r.name} exists"))
      add(r.name)
    }
    // With Unit as the result type, the removed name is dropped and the answer is 204 with no
    // body. A second delete of the same id fails in find with 404.
    deleteOrRaise<ItemId, Unit>(HttpStatusCode.NoContent) { _, r -> items.remove(find(r.id).id) }
    patch<ItemId> {
      PatchOrRaiseLambda(HttpStatusCode.OK) { _, input ->
        val item = find((input as ItemId).id)
        rename(item.id, item.name.uppercase())
      }(this, it)
    }
    // The type argument makes the body a JSON object read into a Map.
    put<ItemId>(RoutingReceivingResourcesPutOrRaiseInlinedPutOrRaiseClosure<Map<String, Any?>>(HttpStatusCode.OK) { _, r, body ->
      val item = find((r as ItemId).id)
      rename(item.id, nameOf(body, HttpStatusCode.BadRequest))
    })
    post<Items>(RoutingReceivingResourcesPostOrRaiseInlinedPostOrRaiseClosure(HttpStatusCode.Created) { _, _, body ->
      add(nameOf(body, HttpStatusCode.UnprocessableEntity))
    })
    // The body is read straight into Rename, so no nameOf check is needed here.
    patchOrRaise<ItemName, Rename, Item>(HttpStatusCode.OK) { _, r, body -> rename(find(r.id).id, body.name) }
  }
}

fun main() {
  embeddedServer(CIO, port = 8080) { example() }.start(wait = true)
}
