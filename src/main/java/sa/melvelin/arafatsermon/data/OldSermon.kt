/*
 * Immutable record of one past sermon entry, with every field kept as a string.
 */
package sa.melvelin.arafatsermon.data

data class OldSermon(
    val id: String,
    val lang: String,
    val year: String,
    val stream_url: String,
    val created_at: String,
    val updated_at: String
)
