/*
 * The phases of the record gesture: idle, held, or locked.
 */
package ru.privelor.app.ui.telegram

enum class TgRecordPhase { Idle, Holding, Locked }
