package app.leaderboard

import app.firestore.FirestoreConfig
import app.firestore.ScoreEntry
import app.game.LeaderboardCallback
import org.json.JSONArray
import org.json.JSONObject
import listener.GameListener
import java.io.OutputStreamWriter
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs one of two jobs chosen by the constructor: mode 0 hands a value to a ResultHolder's
 * receiver, mode 1 fetches the top scores.
 */
class FetchScoresTask : Runnable {
    private val mode: Int
    private val config: Any
    private val limit: Int
    private val callback: Any

    // Constructor for handing a result value to the holder's receiver
    constructor (config: ResultHolder, limit: Int, callback: Serializable) {
        mode = 0
        this.config = config
        this.limit = limit
        this.callback = callback
    }

    // Constructor for fetching top scores
    constructor (config: FirestoreConfig, callback: LeaderboardCallback) {
        mode = 1
        this.limit = 50
        this.config = config
        this.callback = callback
    }

    override fun run() {
        // Any mode other than 0 runs the fetch, so config must be a FirestoreConfig and callback a
        // GameListener, or the casts throw.
        when (mode) {
            0 -> {
                (config as ResultHolder).receiver.deliver(limit, callback as Serializable)
            }
            else -> {
                (callback as GameListener).onResult(fetchScores(limit, this.config as FirestoreConfig))
            }
        }
    }

    /**
     * Returns null on a non-2xx status or any exception, so callers can tell a failed fetch from
     * an empty board.
     */
    private fun fetchScores(limit: Int, config: FirestoreConfig): ArrayList<ScoreEntry>? {
        // Prepare the Firestore runQuery request body
        return try {
            val query = JSONObject()
                .put(
                    "structuredQuery",
                    JSONObject()
                        .put(
                            "from",
                            JSONArray().put(JSONObject().put("collectionId", "scores"))
                        )
                        .put(
                            "orderBy",
                            JSONArray().put(
                                JSONObject()
                                    .put("field", JSONObject().put("fieldPath", "score"))
                                    .put("direction", "DESCENDING")
                            )
                        )
                        .put("limit", limit)
                )

            // Build the Firestore runQuery URL
            val urlStr = config.baseUrl + "/v1/projects/" +
                    config.projectId + "/databases/(default)/documents" +
                    ":runQuery?key=" + config.apiKey

            // Set up the connection with timeout and content headers
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Content-Type", "application/json")

            // Disconnects before parsing, because the body is already fully read into a string,
            // and also when sending or reading throws.
            val responseText = try {
                // Send the query
                OutputStreamWriter(connection.outputStream).use { it.write(query.toString()) }

                // Handle response
                val responseCode = connection.responseCode
                // Only 2xx bodies are read; an error status yields null instead of throwing from
                // inputStream.
                if (responseCode in 200..299) {
                    connection.inputStream.bufferedReader().readText()
                } else null
            } finally {
                connection.disconnect()
            }

            // If no response, return null
            if (responseText == null) return null

            // Parse the returned list of documents
            val result = ArrayList<ScoreEntry>()
            // runQuery answers with a JSON array, one object per result; some objects carry no
            // "document" and are skipped below.
            val entries = JSONArray(responseText)

            // Loop through each document entry
            for (i in 0 until entries.length()) {
                val document =
                    entries.getJSONObject(i).optJSONObject("document") ?: continue

                // Extract the document name and convert it into an id
                val rawName = document.optString("name")
                // The document name is a full resource path, so only the part after the last slash
                // is kept, e.g. ".../documents/scores/abc" gives "abc".
                val docID = rawName.substringAfterLast('/')

                // Extract score fields for the document
                val fields = document.optJSONObject("fields") ?: continue
                // Entries missing a name or an integer score are dropped instead of failing the
                // whole list.
                val name = fields.optJSONObject("name")?.optString("stringValue") ?: continue
                val score =
                    fields.optJSONObject("score")?.optString("integerValue")?.toIntOrNull()
                        ?: continue
                // A missing or unparsable color falls back to 0, and the value is later clamped to
                // 0..7.
                val colorIdx =
                    fields.optJSONObject("color")?.optString("integerValue")?.toIntOrNull() ?: 0

                // Save the entry with a cleaned-up name and valid color
                result.add(
                    ScoreEntry(
                        docID,
                        name.take(4).uppercase(),
                        score,
                        colorIdx.coerceIn(0, 7)
                    )
                )
            }
            result
        } catch (e: Exception) {
            // Malformed JSON or network errors end up here as null, like a non-2xx response.
            null
        }
    }
}
