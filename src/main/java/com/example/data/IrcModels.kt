package com.example.data

enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}

enum class MessageType {
    CHAT,
    NOTICE,
    ACTION,
    SYSTEM,
    JOIN,
    PART,
    QUIT,
    TOPIC,
    API_BROADCAST
}

/**
 * One line of a channel or query. target is the tab it belongs to: a channel, a nick or *Status.
 */
data class IrcMessage(
    val sender: String,
    val target: String,
    val text: String,
    val type: MessageType,
    val isSelf: Boolean = false,
    val isHighlight: Boolean = false
)

data class IrcUser(
    val nick: String,
    val isOp: Boolean,
    val isVoice: Boolean
)

// One RPL_LIST (322) entry
data class IrcChannelInfo(
    val name: String,
    val userCount: Int,
    val topic: String
)

data class WebNotice(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis(),
    val level: String = "info",
    val url: String
)
