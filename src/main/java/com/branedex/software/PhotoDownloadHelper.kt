/*
 * Routes WebView download requests by URL scheme and writes the resulting bytes into shared
 * storage. handleDownload is the entry point: data URIs are split and passed to saveBase64Bytes,
 * blob URLs are read by a script injected into MainActivity that hands the content back as a data
 * URL, and http(s) URLs go to downloadHttpFile. Network fetches and base64 saves run on one shared
 * worker thread, while toasts are posted back to the main looper. Each in-app save ends in
 * saveBytesToGalleryOrDownloads, which uses MediaStore on API 29+ and a plain file on older
 * versions.
 */
package com.branedex.software

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import unnamed.EvaluateScriptRunnable

/**
 * Saves and downloads photos and files.
 *
 * On Android 10+ files are written through MediaStore, so no storage permission is needed there.
 */
object PhotoDownloadHelper {

    /**
     * One worker thread runs tasks one at a time in submission order, so two saves from this
     * helper never write concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Matches the start of the base64 text against known prefixes and returns null when none
     * match, so the caller falls back to image/jpeg.
     */
    private fun detectMimeType(base64: String): String? {
        // minOf keeps the substring in range for payloads shorter than 20 characters; an empty
        // string gives an empty prefix and so null.
        val prefix = base64.substring(0, minOf(20, base64.length))
        return when {
            prefix.startsWith("/9j/") -> "image/jpeg"
            prefix.startsWith("iVBORw0KGgo") -> "image/png"
            prefix.startsWith("R0lGOD") -> "image/gif"
            prefix.startsWith("UklGR") -> "image/webp"
            else -> null
        }
    }

    /**
     * Downloads http/https files with the WebView's cookies and headers, falling back to the
     * activity's script download or DownloadManager when that fails.
     */
    private fun downloadHttpFile(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // The name is derived from Content-Disposition, the URL and the mime type, and is reused
        // for the gallery entry and for both fallbacks.
        val guessedFileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // Priority is the explicit mime type, then the file extension, then image/jpeg; for
        // example "pic.png" with a null mimeType resolves to image/png.
        val mime = mimeType ?: getMimeFromExtension(guessedFileName) ?: "image/jpeg"

        // Because of the image/jpeg default, a URL with no known extension and no mime type is
        // treated as an image and fetched directly.
        val isProbablyImage = mime.startsWith("image/") ||
                guessedFileName.endsWith(".jpg", ignoreCase = true) ||
                guessedFileName.endsWith(".jpeg", ignoreCase = true) ||
                guessedFileName.endsWith(".png", ignoreCase = true) ||
                guessedFileName.endsWith(".webp", ignoreCase = true)

        // Non-image downloads are enqueued on the calling thread and never touch the executor.
        if (!isProbablyImage) {
            // Non-image files go to DownloadManager
            fallbackDownloadManager(context, url, userAgent, contentDisposition, mime, guessedFileName)
            return
        }

        // For images, download on a background thread and save them to the gallery
        executor.execute {
            // Any exception in here, whether from the network or from saving, is swallowed so
            // control reaches the fallback below.
            try {
                postToast(context, "Downloading photo...")

                val cookieManager = CookieManager.getInstance()
                // Cookies come from the WebView's store, so the request carries the same session
                // as the page.
                val cookies = cookieManager.getCookie(url)

                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both timeouts are in milliseconds, 15 seconds each.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.instanceFollowRedirects = true

                if (!userAgent.isNullOrEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent)
                }
                if (!cookies.isNullOrEmpty()) {
                    connection.setRequestProperty("Cookie", cookies)
                }
                connection.setRequestProperty("Referer", "https://portal.example/")
                connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")

                // Only 200 counts as success; any other status disconnects and drops to the
                // fallback.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream: InputStream = connection.inputStream
                    val imageData = inputStream.use {
                        // available() is only an estimate used for the starting capacity; the
                        // buffer grows as chunks are written.
                        val buffer = ByteArrayOutputStream(maxOf(8192, inputStream.available()))
                        val data = ByteArray(8192)
                        var nRead: Int
                        // read returns -1 at end of stream; each pass copies up to 8192 bytes.
                        while (inputStream.read(data).also { nRead = it } >= 0) {
                            buffer.write(data, 0, nRead)
                        }
                        buffer.toByteArray()
                    }
                    connection.disconnect()

                    // Check if data is HTML error stub
                    val isHtml = if (imageData.size < 2048) {
                        // A body under 2048 bytes is decoded as UTF-8 and checked for "<html",
                        // since a server can answer 200 with an error page; larger bodies are
                        // assumed to be binary.
                        val text = String(imageData, Charsets.UTF_8)
                        text.contains("<html", ignoreCase = true)
                    } else false

                    // An empty body or an HTML page skips the save and falls through to the
                    // fallback.
                    if (!isHtml && imageData.isNotEmpty()) {
                        saveBytesToGalleryOrDownloads(context, imageData, guessedFileName, mime)
                        postToast(context, "Photo saved to Gallery!")
                        // Returning from the lambda here is what keeps a successful save from also
                        // triggering the fallback.
                        return@execute
                    }
                } else {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Network or save error, use the fallbacks below
            }

            // FALLBACK: Use MainActivity WebView Blob script interceptor if backend download fails
            if (context is MainActivity) {
                // Reached only when the direct fetch failed; a MainActivity context retries
                // through its script path, and any other context uses DownloadManager.
                context.downloadBlobViaScript(url, guessedFileName)
            } else {
                fallbackDownloadManager(context, url, userAgent, contentDisposition, mime, guessedFileName)
            }
        }
    }

    /**
     * Hands the download to the system DownloadManager with the same cookies, user agent and
     * referer, saving it into public Downloads under the given name. It runs on whichever thread
     * calls it, which may be the worker thread, and any exception produces the failure toast.
     */
    private fun fallbackDownloadManager(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String,
        filename: String
    ) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)

            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrEmpty()) {
                request.addRequestHeader("cookie", cookies)
            }
            if (!userAgent.isNullOrEmpty()) {
                request.addRequestHeader("User-Agent", userAgent)
            }
            request.addRequestHeader("Referer", "https://portal.example/")

            request.setDescription("Downloading $filename...")
            request.setTitle(filename)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

            // as? gives null if the service is unavailable; enqueue is then skipped, and the
            // "Downloading file..." toast still shows.
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            dm?.enqueue(request)
            postToast(context, "Downloading file...")
        } catch (e: Exception) {
            postToast(context, "Download failed.")
        }
    }

    private fun getMimeFromExtension(filename: String): String? {
        // The search starts at the last character; a name with no dot gives an empty extension and
        // null.
        val dotIndex = filename.lastIndexOf(".", filename.length - 1)
        val extension = if (dotIndex == -1) "" else filename.substring(dotIndex + 1, filename.length)
        return if (extension.isNotEmpty()) {
            // Lowercasing lets "photo.JPG" resolve the same as "photo.jpg".
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
        } else null
    }

    /**
     * Toasts must be shown on the main thread, so posting lets worker-thread code call this.
     */
    private fun postToast(context: Context, msg: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Core binary saver to Android Scoped Storage (API 29+) or legacy storage (API 28-).
     */
    private fun saveBytesToGalleryOrDownloads(context: Context, bytes: ByteArray, fileName: String, mimeType: String) {
        val contentResolver = context.contentResolver
        // A name without an underscore gets a millisecond timestamp prefix, so "cat.png" becomes
        // "<millis>_cat.png"; names from sanitizeFilename's generated form already contain one and
        // are kept.
        val safeName = if (fileName.contains("_")) fileName else "${System.currentTimeMillis()}_$fileName"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Use MediaStore API (no WRITE_EXTERNAL_STORAGE permission required)
            val collection = if (mimeType.startsWith("image/")) {
                // Image types go to the Images collection, everything else to Downloads.
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (mimeType.startsWith("image/")) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Kestrel")
                } else {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Kestrel")
                }
                // IS_PENDING 1 hides the entry from other apps until the bytes are written and it
                // is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // insert returns null on failure; throwing makes the caller report the failure or use
            // its fallback.
            val uri = contentResolver.insert(collection, values)
                ?: throw Exception("Cannot create media entry")

            try {
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(bytes)
                    out.flush()
                }
            } catch (e: Exception) {
                // A failed write leaves no empty pending entry behind
                contentResolver.delete(uri, null, null)
                // Rethrown after cleanup so the caller still sees the failure.
                throw e
            }

            // Cleared so the update changes only IS_PENDING and leaves name, type and path as
            // inserted.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)

            try {
                // Scan errors are ignored because the entry is already published.
                MediaScannerConnection.scanFile(context, arrayOf(uri.toString()), arrayOf(mimeType), null)
            } catch (e: Exception) {
                // ignore scan issues
            }
        } else {
            // Android 9 and below
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kestrel")
            // The legacy path always uses the Pictures subfolder, whatever the mime type.
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, safeName)

            // An existing file with the same name is overwritten.
            FileOutputStream(file).use { out ->
                out.write(bytes)
                out.flush()
            }

            try {
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Parsing happens on the calling thread; decoding and saving are deferred to the worker. For
     * "data:image/png;base64,AAAA" the header is "data:image/png;base64" and the mime type becomes
     * image/png.
     */
    private fun saveDataUri(context: Context, dataUri: String) {
        val commaIndex = dataUri.indexOf(",")
        if (commaIndex == -1) {
            Toast.makeText(context, "Invalid image data.", Toast.LENGTH_SHORT).show()
            return
        }
        val header = dataUri.substring(0, commaIndex)
        val base64 = dataUri.substring(commaIndex + 1)
        // A header without a colon keeps the image/jpeg default.
        var mimeType = "image/jpeg"
        if (header.contains(":")) {
            mimeType = header.substringAfter(":")
            val semiColonIndex = mimeType.indexOf(";")
            if (semiColonIndex != -1) {
                mimeType = mimeType.substring(0, semiColonIndex)
            }
        }
        // No filename is passed, so sanitizeFilename generates a timestamped one.
        saveBase64Bytes(context, base64, mimeType)
    }

    /**
     * Main entrypoint for handling download intercepts from WebView.
     */
    fun handleDownload(
        context: Context,
        url: String,
        userAgent: String? = null,
        contentDisposition: String? = null,
        mimeType: String? = null
    ) {
        when {
            url.startsWith("data:") -> {
                saveDataUri(context, url)
            }
            url.startsWith("blob:") -> {
                if (context is MainActivity) {
                    val filename = URLUtil.guessFileName(url, contentDisposition, mimeType) ?: "photo.jpg"
                    // Escape values placed inside single-quoted JS strings
                    val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
                    // Backslashes are escaped before quotes so the added escapes are not doubled.
                    // The script runs in the page, where the blob URL can be fetched, reads the
                    // blob as a data URL and passes it with its type, or image/jpeg, to the
                    // bridge's saveBase64File; script errors are silently dropped.
                    val js = """
            (function() {
                try {
                    fetch('$safeUrl').then(function(r) { return r.blob(); }).then(function(blob) {
                        var reader = new FileReader();
                        reader.onloadend = function() {
                            if (window.BraneDexBridge && window.BraneDexBridge.saveBase64File) {
                                window.BraneDexBridge.saveBase64File(reader.result, blob.type || 'image/jpeg', '${filename.replace("\\", "\\\\").replace("'", "\\'")}');
                            }
                        };
                        reader.readAsDataURL(blob);
                    }).catch(function(e) {});
                } catch(e) {}
            })();
        """.trimIndent()
                    // Queued on the main thread, where the activity's views may be used.
                    context.runOnUiThread(EvaluateScriptRunnable(context, js))
                } else {
                    // Other contexts only show a toast; nothing is downloaded.
                    Toast.makeText(context, "Preparing photo download...", Toast.LENGTH_SHORT).show()
                }
            }
            url.startsWith("http://") || url.startsWith("https://") -> {
                downloadHttpFile(context, url, userAgent, contentDisposition, mimeType)
            }
            else -> {
                // Any other scheme, such as file or content, is rejected with a toast.
                Toast.makeText(context, "Cannot download this file format.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Decodes a base64 payload (optionally a data URI body) and saves it in the background.
     */
    fun saveBase64Bytes(context: Context, base64: String, mimeType: String? = null, filename: String? = null) {
        // Decoding and saving both run on the worker; any failure is reported by a toast carrying
        // the exception message.
        executor.execute {
            try {
                var rawBase64 = base64
                // Everything up to the first comma is dropped, so a full data URI is accepted as
                // well as bare base64.
                if (rawBase64.contains(",")) {
                    rawBase64 = rawBase64.substringAfter(",")
                }
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into the failure toast.
                val bytes = Base64.decode(rawBase64, Base64.DEFAULT)
                val type = if (mimeType.isNullOrEmpty()) detectMimeType(rawBase64) ?: "image/jpeg" else mimeType
                // For example, image/png yields "png"; an unmapped type falls back to "jpg".
                val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "jpg"
                // A null or blank name becomes a timestamped name with this extension; otherwise
                // directory parts are stripped and characters outside letters, digits, ".", "_"
                // and "-" become underscores.
                val finalFileName = SecurityHelper.sanitizeFilename(filename, ext)

                saveBytesToGalleryOrDownloads(context, bytes, finalFileName, type)
                postToast(context, "Photo saved to Gallery!")
            } catch (e: Exception) {
                postToast(context, "Failed to save photo: ${e.message}")
            }
        }
    }
}
