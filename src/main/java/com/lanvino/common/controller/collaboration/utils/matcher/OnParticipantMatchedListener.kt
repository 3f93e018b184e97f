/*
 * Receives each finished participant lookup, with its name and photo.
 */
package com.lanvino.common.controller.collaboration.utils.matcher

interface OnParticipantMatchedListener {
    fun onParticipantMatched(matched: ParticipantMatch)
}
