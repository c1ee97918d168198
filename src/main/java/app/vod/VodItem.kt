package app.vod

/** One title of the VOD catalogue (GET /api/vod); type 3 is a movie, 4 a series. */
data class VodItem(
    val name: String,
    val title: String? = null,
    val type: Int = 0,
    val description: String? = null,
    val duration: String? = null,
    val poster: String? = null
)
