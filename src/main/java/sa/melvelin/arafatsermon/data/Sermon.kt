/*
 * Holds one language's sermon details as read by Gson. SerializedName binds each field to a
 * snake_case JSON key. When a key is missing, its string field stays null and id stays 0. Because
 * the class implements Serializable, an instance can be passed whole through Java serialization,
 * for example as an Intent extra.
 */
package sa.melvelin.arafatsermon.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Sermon : Serializable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("live_stream")
    var live_stream: String? = null

    @SerializedName("live_stream_error_link")
    var live_stream_error_link: String? = null

    @SerializedName("about")
    var about: String? = null

    /**
     * Kept as raw text, because no date or time parsing happens in this class.
     */
    @SerializedName("stream_start_time")
    var stream_start_time: String? = null

    @SerializedName("youtube_link")
    var youtube_link: String? = null

    @SerializedName("radio_channel")
    var radio_channel: String? = null

    @SerializedName("radio_channel_frequency")
    var radio_channel_frequency: String? = null

    @SerializedName("fm_radio_channel")
    var fm_radio_channel: String? = null

    @SerializedName("to_know_more")
    var to_know_more: String? = null

    @SerializedName("download_transcript")
    var download_transcript: String? = null

    @SerializedName("locale")
    var locale: String? = null

    @SerializedName("stream_url")
    var stream_url: String? = null

    @SerializedName("stream_unavailable")
    var stream_unavailable: String? = null
}
