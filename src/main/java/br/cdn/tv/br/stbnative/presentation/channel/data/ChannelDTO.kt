/*
 * The player's copy of a channel. epg is declared in the body, so it is left out of equals,
 * hashCode, toString and copy; addEpg replaces it.
 */
package br.cdn.tv.br.stbnative.presentation.channel.data

/** Channel used by the player: the server's fields plus the loaded programme guide. */
data class ChannelDTO(
    val id: Int,
    val number: Int,
    val name: String,
    val logo: String?,
    val rating: Int,
    val categories: List<Long>,
    val aonly: Boolean,
    val hls: String?,
    val dash: String?,
    val poster: String?,
) {
    var epg: Epg? = null

    fun addEpg(guide: Epg) {
        epg = guide
    }
}
