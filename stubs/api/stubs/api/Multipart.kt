package stubs.api

import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8

/** One part of a multipart/form-data body: a text field ([filename] null) or a file. */
internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, UTF_8)
}

/**
 * Splits a multipart/form-data [body] into its parts, byte for byte (file bodies may hold any
 * bytes, CR and LF included). The boundary comes from [contentType]; each part is
 * "--boundary CRLF headers CRLF CRLF data", the data ending at "CRLF --boundary", and the body
 * ends at "--boundary--".
 */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    fun bad(): Nothing = throw ApiError(400, "The upload is not a valid multipart/form-data body.")
    if (contentType == null || !contentType.trim().startsWith("multipart/form-data", ignoreCase = true)) {
        throw ApiError(400, "The upload must be sent as multipart/form-data.")
    }
    val boundary = param(contentType, "boundary") ?: bad()
    val delimiter = "--$boundary".toByteArray(ISO_8859_1)
    val separator = "\r\n--$boundary".toByteArray(ISO_8859_1)
    val crlf = "\r\n".toByteArray(ISO_8859_1)
    val blankLine = "\r\n\r\n".toByteArray(ISO_8859_1)
    val parts = mutableListOf<Part>()
    var pos = body.find(delimiter, 0).takeIf { it >= 0 }?.plus(delimiter.size) ?: bad()
    while (true) {
        if (body.matches("--".toByteArray(), pos)) return parts // closing delimiter
        pos = body.find(crlf, pos).takeIf { it >= 0 }?.plus(2) ?: bad() // skips any padding
        val headerEnd = if (body.matches(crlf, pos)) pos else body.find(blankLine, pos).takeIf { it >= 0 } ?: bad()
        val headers = String(body, pos, headerEnd - pos, UTF_8).split("\r\n").filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val dataStart = headerEnd + if (headerEnd == pos) 2 else 4
        val dataEnd = body.find(separator, dataStart).takeIf { it >= 0 } ?: bad()
        val disposition = headers["content-disposition"] ?: bad()
        parts += Part(
            name = param(disposition, "name") ?: bad(),
            filename = param(disposition, "filename"),
            contentType = headers["content-type"],
            data = body.copyOfRange(dataStart, dataEnd),
        )
        pos = dataEnd + separator.size
    }
}

/** A `key=value` or `key="value"` parameter of a header value such as Content-Disposition. */
private fun param(header: String, key: String): String? {
    val m = Regex("""(?i)(?:^|;)\s*${Regex.escape(key)}\s*=\s*(?:"([^"]*)"|([^;]*))""").find(header) ?: return null
    return m.groups[1]?.value ?: m.groupValues[2].trim()
}

private fun ByteArray.matches(pattern: ByteArray, at: Int): Boolean {
    if (at < 0 || at + pattern.size > size) return false
    for (i in pattern.indices) if (this[at + i] != pattern[i]) return false
    return true
}

private fun ByteArray.find(pattern: ByteArray, from: Int): Int {
    for (at in from..size - pattern.size) if (matches(pattern, at)) return at
    return -1
}
