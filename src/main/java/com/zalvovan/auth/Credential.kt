/*
 * Carries a user's channel code, channel key, ID and authentication parameters.
 */
package com.zalvovan.auth

data class Credential(
  val channelCode: Int,
  val channelKey: String,
  val userID: String,
  val authParams: Map<String, Any?>,
)
