/*
 * Holds one Sermon per language. Each field is mapped by SerializedName to a two-letter ISO 639-1
 * key in the JSON. A language that the response leaves out keeps a null field, so callers must
 * check each field before use.
 */
package sa.melvelin.arafatsermon.data

import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("en")
    var english: Sermon? = null

    @SerializedName("fr")
    var francais: Sermon? = null

    @SerializedName("zh")
    var chinese: Sermon? = null

    @SerializedName("ms")
    var maleyu: Sermon? = null

    @SerializedName("ha")
    var hosa: Sermon? = null

    @SerializedName("fa")
    var farsy: Sermon? = null

    @SerializedName("tr")
    var turkish: Sermon? = null

    @SerializedName("ur")
    var urdu: Sermon? = null

    @SerializedName("bn")
    var benkal: Sermon? = null

    @SerializedName("ru")
    var russian: Sermon? = null
}
