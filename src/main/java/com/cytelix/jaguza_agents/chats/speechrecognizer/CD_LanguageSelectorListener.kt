/*
 * Callback that receives the chosen language code, its display name and the caller's tag.
 */
package com.cytelix.jaguza_agents.chats.speechrecognizer

interface CD_LanguageSelectorListener {
    fun onSelected (selectedKey:String, selectedLanguage:String, tag:String?=null)
}
