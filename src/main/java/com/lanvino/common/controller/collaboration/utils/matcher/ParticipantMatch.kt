package com.lanvino.common.controller.collaboration.utils.matcher

import android.graphics.Bitmap

/** The name and photo found for a participant. */
data class ParticipantMatch(val key: MatcherKey, val displayName: String?, val photo: Bitmap?)
