/*
 * Binds the view model's programmesForChannel as a suspend function from a String to a list of
 * programmes.
 */
package com.lorbevan.tv.ui.channels

import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.ui.epg.EpgViewModel

fun ProgrammesForChannel(receiver: EpgViewModel): suspend (String) -> List<EpgProgramme> = receiver::programmesForChannel
