package ev.mana.core.net

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Builds a multipart/form-data body by hand, producing the same bytes on every platform.
 */
object ManaMultipart {

    /** Boundary: [prefix] followed by the hex digits of a random UUID. */
    fun randomBoundary(prefix: String = "----mana"): String =
        prefix + UUID.randomUUID().toString().replace("-", "")

    /** Content-Type header value; `setBody(bytes)` needs this as `content-type`. */
    fun contentType(boundary: String): String = "multipart/form-data; boundary=$boundary"

    /**
     * Body with a file part + optional text fields. The part headers and fields are
     * encoded as ISO-8859-1; [fileBytes] are written unchanged.
     */
    fun build(
        boundary: String,
        fileFieldName: String = "file",
        fileName: String,
        fileContentType: String,
        fileBytes: ByteArray,
        fields: Map<String, String> = emptyMap(),
    ): ByteArray {
        val crlf = "\r\n"
        val head = buildString {
            append("--").append(boundary).append(crlf)
            append("Content-Disposition: form-data; name=\"").append(fileFieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(crlf)
            append("Content-Type: ").append(fileContentType).append(crlf)
            // The blank line ends the part headers; the file bytes follow directly.
            append(crlf)
        }.toByteArray(Charsets.ISO_8859_1)
        // CRLF after the raw file bytes, so the next delimiter starts on its own line.
        val tail = crlf.toByteArray(Charsets.ISO_8859_1)
        val fieldParts = fields.entries.map { (name, value) ->
            ("--$boundary${crlf}Content-Disposition: form-data; name=\"$name\"" +
                "$crlf$crlf$value$crlf").toByteArray(Charsets.ISO_8859_1)
        }
        // The closing delimiter carries a trailing "--"; nothing after it belongs to the body.
        val end = "--$boundary--$crlf".toByteArray(Charsets.ISO_8859_1)

        val out = ByteArrayOutputStream()
        // File part first, then fields in map iteration order, then the closing delimiter.
        out.write(head)
        out.write(fileBytes)
        out.write(tail)
        fieldParts.forEach { out.write(it) }
        out.write(end)
        return out.toByteArray()
    }
}
