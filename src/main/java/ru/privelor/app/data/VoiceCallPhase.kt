/*
 * Names the stages of a call; Idle is the default phase of VoiceCallState.
 */
package ru.privelor.app.data

enum class VoiceCallPhase { Idle, Prompt, Outgoing, Incoming, Connecting, Active }
