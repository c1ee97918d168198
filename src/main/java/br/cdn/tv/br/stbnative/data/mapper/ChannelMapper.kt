/*
 * Copies channels field by field between the server model and the player model; the player's guide
 * is never carried across.
 */
package br.cdn.tv.br.stbnative.data.mapper

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData

fun ChannelData.toChannelDTO() = ChannelDTO(id, number, name, logo, rating, categories, aonly, hls, dash, poster)

fun ChannelDTO.toChannelData() = ChannelData(id, number, name, logo, rating, categories, aonly, hls, dash, poster)
