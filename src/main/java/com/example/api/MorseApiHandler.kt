/*
 * Polls a notice endpoint over HTTP, turns whatever body comes back into WebNotice values and
 * raises a notification for each notice it has not seen before. fetchNotices builds and runs the
 * request on the IO dispatcher, then hands the body to parseResponseBody. That method picks a
 * shape (bare JSON array, wrapped array, single object or plain text) and maps each JSON object
 * through jsonToWebNotice. Ids seen across calls on one instance are kept in memory, so alerts
 * depend on call order: the first non-empty result only fills the set. Failures come back as a
 * Result instead of being thrown.
 */
package com.example.api

import android.content.Context
import android.util.Log
import com.example.data.WebNotice
import com.example.notification.MorseNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MorseApiHandler(private val context: Context) {
    /**
     * One client serves every fetch of this handler; a connect or read that takes longer than 15
     * seconds throws, which the catch below turns into a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the ids of every notice this instance has returned so far. It is never cleared and
     * lives only in memory, so a new handler stays silent on its first non-empty fetch.
     */
    private val seenNoticeIds = mutableSetOf<String>()

    // Fetch notices from the given endpoint URL, handling JSON arrays or objects
    suspend fun fetchNotices(endpointUrl: String, token: String = ""): Result<List<WebNotice>> = withContext(Dispatchers.IO) {
        try {
            var targetUrl = endpointUrl
            if (token.isNotBlank()) {
                // Pass the token as a query parameter
                targetUrl = if (endpointUrl.contains("?")) "$endpointUrl&token=$token" else "$endpointUrl?token=$token"
            }

            val requestBuilder = Request.Builder()
                .url(targetUrl)
                .header("User-Agent", "RadioExample-IRC-Android/1.0")
                .header("Accept", "application/json, text/plain, */*")

            // When a token is given, it is sent both in the query string above and in this bearer
            // header.
            if (token.isNotBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
            }

            val request = requestBuilder.build()
            // execute blocks the calling thread, which is why the whole body runs under
            // Dispatchers.IO; the body is read in full before the status is checked.
            val response = client.newCall(request).execute()
            val statusCode = response.code
            val responseBody = response.body?.string() ?: ""

            // Non-2xx replies return a failure before parsing, so they never change seenNoticeIds;
            // for example, a 404 gives "HTTP 404: " followed by the reason phrase.
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("HTTP $statusCode: ${response.message}"))
            }

            val notices = parseResponseBody(responseBody, targetUrl)

            // Notices from the initial load are only marked as seen; later unseen ones trigger an alert
            val initialLoad = seenNoticeIds.isEmpty()
            for (notice in notices) {
                // Example: the first call returns a and b, so nothing alerts and the set becomes
                // {a, b}; a later call returning a, b and c alerts only for c.
                if (!initialLoad && !seenNoticeIds.contains(notice.id)) {
                    MorseNotificationManager.showApiNoticeNotification(context, notice.title, notice.message)
                }
                seenNoticeIds.add(notice.id)
            }

            Result.success(notices)
        } catch (e: Exception) {
            Log.e("MorseApiHandler", "Error fetching notices", e)
            Result.failure(e)
        }
    }

    // Parse JSON string payload or raw text into a list of standard WebNotice structs
    private fun parseResponseBody(body: String, url: String): List<WebNotice> {
        val parsedNotices = mutableListOf<WebNotice>()
        val trimmed = body.trim()

        // A blank body yields no notices, so it neither alerts nor fills the seen set.
        if (trimmed.isEmpty()) return parsedNotices

        try {
            // The shape is chosen by the first non-space character: '[' means a bare array, '{' an
            // object, and anything else plain text.
            if (trimmed.startsWith("[")) {
                // Array of notices JSON
                val array = JSONArray(trimmed)
                for (i in 0 until array.length()) {
                    // Array entries that are not objects, such as strings or numbers, are skipped
                    // without error.
                    val obj = array.optJSONObject(i) ?: continue
                    parsedNotices.add(jsonToWebNotice(obj, url))
                }
            } else if (trimmed.startsWith("{")) {
                val obj = JSONObject(trimmed)
                // Check if there is an array property like "data", "notices", "announcements"
                if (obj.has("data") && obj.optJSONArray("data") != null) {
                    val dataArray = obj.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val dObj = dataArray.optJSONObject(i) ?: continue
                        parsedNotices.add(jsonToWebNotice(dObj, url))
                    }
                } else if (obj.has("notices") && obj.optJSONArray("notices") != null) {
                    val nArray = obj.getJSONArray("notices")
                    for (i in 0 until nArray.length()) {
                        val nObj = nArray.optJSONObject(i) ?: continue
                        parsedNotices.add(jsonToWebNotice(nObj, url))
                    }
                } else if (obj.has("announcements") && obj.optJSONArray("announcements") != null) {
                    val aArray = obj.getJSONArray("announcements")
                    for (i in 0 until aArray.length()) {
                        val aObj = aArray.optJSONObject(i) ?: continue
                        parsedNotices.add(jsonToWebNotice(aObj, url))
                    }
                } else {
                    // Treat the entire object as a single notice
                    parsedNotices.add(jsonToWebNotice(obj, url))
                }
            } else {
                // Raw text body
                parsedNotices.add(
                    WebNotice(
                        id = "text-${trimmed.hashCode()}",
                        title = "Pemberitahuan Radio.Example",
                        message = trimmed,
                        url = url
                    )
                )
            }
        } catch (ex: Exception) {
            // Reached when text starting with '[' or '{' is not valid JSON. Unlike the plain-text
            // branch, the message is cut to 200 characters and the id prefix differs. Both ids
            // hash the trimmed text, so an unchanged body keeps its id and does not alert twice.
            Log.w("MorseApiHandler", "Failed to parse as JSON, treating as text: ${ex.message}")
            // Fallback to raw text
            parsedNotices.add(
                WebNotice(
                    id = "raw-${trimmed.hashCode()}",
                    title = "Update Radio.Example",
                    message = trimmed.take(200), // Limit size
                    url = url
                )
            )
        }

        return parsedNotices
    }

    private fun jsonToWebNotice(json: JSONObject, url: String): WebNotice {
        // Map safely with standard REST fields; without an id the notice's content names it
        val id = json.optString("id", json.optString("_id", json.toString().hashCode().toString()))
        val title = json.optString("title", json.optString("subject", "Pengumuman Radio.Example"))
        // The message tries message, content, text and body in that order, and falls back to an
        // empty string.
        val message = json.optString("message", json.optString("content", json.optString("text", json.optString("body", ""))))
        val level = json.optString("level", json.optString("type", "info"))
        // Without timestamp or created_at, the time of parsing is used, so such a notice gets a
        // new timestamp on every fetch.
        val timestamp = json.optLong("timestamp", json.optLong("created_at", System.currentTimeMillis()))

        return WebNotice(
            id = id,
            title = title,
            message = message,
            timestamp = timestamp,
            level = level,
            url = url
        )
    }

    // Default welcome notice
    fun getDefaultWelcomeNotice(): WebNotice {
        // Built locally with no request; its fixed id is never added to seenNoticeIds, so it has
        // no effect on which fetched notices alert.
        return WebNotice(
            id = "welcome-morse-asia",
            title = "Selamat Datang di Radio.Example Network",
            message = "WebAPI Handler terhubung ke https://registration.example/api/handler/. Pengumuman pendaftaran, jadwal scout radio net, dan event Radio.Example akan otomatis disiarkan di sini.",
            level = "broadcast",
            url = "https://registration.example/api/handler/"
        )
    }
}
