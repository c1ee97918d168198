package br.cdn.tv.br.stbnative.presentation.channel.data

import br.com.cdntv.presentation.item.ProgramSlot

/** Programme guide of a channel; [currentProgram] indexes [programs]. */
data class Epg(val channelId: Int, val programs: List<ProgramSlot>, var currentProgram: Int)
