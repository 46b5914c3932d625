/*
 * Serializable holder for a token and a wsUrl string.
 */
package com.norvevik.mobile.models

import kotlinx.serialization.Serializable

@Serializable
data class Livekit(
  val token: String,
  val wsUrl: String,
)
