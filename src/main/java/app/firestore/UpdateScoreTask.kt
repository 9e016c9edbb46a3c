/*
 * Sends one player's score to a Firestore document over the REST API and reports whether it was
 * accepted. `run` builds a JSON fields payload with the name cut to four characters and
 * uppercased, and the score and color as integer strings. It sends the payload as a PATCH to the
 * `scores` document. The URL's update mask lists only name, score and color. The outcome is passed
 * to the callback as a boolean.
 */
package app.firestore

import org.json.JSONObject
import listener.GameListener
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class UpdateScoreTask(
    private val name: String,
    private val score: Int,
    private val color: Int,
    private val config: FirestoreConfig,
    private val documentId: String,
    private val callback: GameListener
) : Runnable {
    override fun run() {
        // `status` is true only for a 2xx response. Any exception while building, sending or
        // reading becomes false.
        val status = try {
            // Prepare the Firestore document payload
            val body = JSONObject()
                .put(
                    "fields",
                    JSONObject()
                        .put(
                            "name",
                            JSONObject().put(
                                "stringValue",
                                name.take(4).uppercase()
                            )
                        )
                        .put(
                            "score",
                            JSONObject().put("integerValue", score.toString())
                        )
                        .put(
                            "color",
                            JSONObject().put("integerValue", color.toString())
                        )
                )

            // Build a Firestore REST URL to update a document
            val url = config.baseUrl + "/v1/projects/" +
                    config.projectId + "/databases/(default)/documents" +
                    "/scores/$documentId" + "?key=" +
                    config.apiKey + "&updateMask.fieldPaths=name&updateMask.fieldPaths" +
                    "=score&updateMask.fieldPaths=color"

            // Set up a PATCH request with timeout and content type
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "PATCH"
            connection.doOutput = true
            // Both limits are in milliseconds. A timeout throws, so it ends up as false.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Content-Type", "application/json")

            // Disconnects also when writing or reading the status throws.
            val responseCode = try {
                // Write the update, closing the writer afterwards
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }

                // Reading the code waits for the server's reply. A 404, for example, comes back as
                // a number, not an exception.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            // For example, 204 gives true, and 301 or 400 gives false.
            responseCode in 200..299
        } catch (e: Exception) {
            false
        }

        // Report success or failure through the callback
        callback.onResult(status)
    }
}
