package com.zalvovan.auth

/**
 * How a channel credential relates to the current player (Auth.fetchLinkedStateWithCredential).
 */
enum class LinkedState {
  NONE, LINK_CURRENT_PLAYER, PRESERVE_CURRENT_PLAYER, LOAD_EXIST_PLAYER, LOAD_NEW_PLAYER
}
