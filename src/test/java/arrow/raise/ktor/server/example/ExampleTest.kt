/*
 * Tests each route of the example application through Ktor's test host. Every test starts a fresh
 * application, so item 1 is "apple" and the next new id is 2. expect sends one request and checks
 * the status and the body text together.
 */
package arrow.raise.ktor.server.example

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

/** One test per route of the example application; item 1 is "apple" at the start of each. */
class ExampleTest {
  private fun example(block: suspend HttpClient.() -> Unit) = testApplication {
    // A new application means a new map and counter, so no state carries over from one test to the
    // next.
    application { example() }
    client.block()
  }

  private suspend fun HttpClient.expect(method: HttpMethod, path: String, json: String?, status: HttpStatusCode, body: String) {
    val response = request(path) {
      this.method = method
      // A JSON content type and body are sent only when json is given; otherwise the request has
      // no body.
      if (json != null) { contentType(ContentType.Application.Json); setBody(json) }
    }
    // Comparing one pair means a failure shows both the status and the body.
    assertEquals(status to body, response.status to response.bodyAsText())
  }

  @Test fun `postOrRaise creates an item or raises a Response with content`() = example {
    expect(HttpMethod.Post, "/items/new/pear", null, HttpStatusCode.Created, """{"id":2,"name":"pear"}""")
    expect(HttpMethod.Post, "/items/new/apple", null, HttpStatusCode.Conflict, "apple exists")
  }

  @Test fun `deleteOrRaise answers a Unit result and a Response without content with no body`() = example {
    expect(HttpMethod.Delete, "/items/1", null, HttpStatusCode.NoContent, "")
    // The first delete removed item 1, so the second one fails in find.
    expect(HttpMethod.Delete, "/items/1", null, HttpStatusCode.NotFound, "")
  }

  @Test fun `PatchOrRaiseLambda answers its result or the raised Response`() = example {
    expect(HttpMethod.Patch, "/items/1", null, HttpStatusCode.OK, """{"id":1,"name":"APPLE"}""")
    expect(HttpMethod.Patch, "/items/9", null, HttpStatusCode.NotFound, "")
  }

  @Test fun `the put closure receives the body`() = example {
    expect(HttpMethod.Put, "/items/1", """{"name":"kiwi"}""", HttpStatusCode.OK, """{"id":1,"name":"kiwi"}""")
    expect(HttpMethod.Put, "/items/1", """{"name":""}""", HttpStatusCode.BadRequest, "name is empty")
  }

  @Test fun `the post closure receives the body`() = example {
    expect(HttpMethod.Post, "/items", """{"name":"plum"}""", HttpStatusCode.Created, """{"id":2,"name":"plum"}""")
    // "{}" reads into a Map with no "name" key, so nameOf raises 422.
    expect(HttpMethod.Post, "/items", "{}", HttpStatusCode.UnprocessableEntity, "name is empty")
  }

  @Test fun `patchOrRaise receives a typed body and refuses a null one`() = example {
    expect(HttpMethod.Patch, "/items/1/name", """{"name":"fig"}""", HttpStatusCode.OK, """{"id":1,"name":"fig"}""")
    expect(HttpMethod.Patch, "/items/7/name", """{"name":"fig"}""", HttpStatusCode.NotFound, "")
    // A null body can't become the non-null Rename, so the request is refused with 415 before the
    // handler runs.
    expect(
      HttpMethod.Patch, "/items/1/name", "null", HttpStatusCode.UnsupportedMediaType,
      "Cannot transform this request's content to arrow.raise.ktor.server.example.Rename",
    )
  }
}
