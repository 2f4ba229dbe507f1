/*
 * Wrapper for a response body; data stays null when the body has none.
 */
package sa.melvelin.arafatsermon.data

class ApiResponse {
    var data: Data? = null
}
