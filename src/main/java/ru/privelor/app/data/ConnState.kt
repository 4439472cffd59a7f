/*
 * Lists connection states, including waiting for network and an error state.
 */
package ru.privelor.app.data

enum class ConnState { Idle, Connecting, Connected, Updating, WaitingNetwork, Error }
