/*
 * Declares FileType, an enum with no constants.
 */
package com.cytelix.jaguza_agents.chats

enum class FileType
