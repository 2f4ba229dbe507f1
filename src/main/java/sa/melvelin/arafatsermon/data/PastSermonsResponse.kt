/*
 * Response body whose data list holds the past sermon entries.
 */
package sa.melvelin.arafatsermon.data

data class PastSermonsResponse(
    val data: ArrayList<OldSermon>
)
