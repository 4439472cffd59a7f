package ru.privelor.app.ui.onboarding

/** Состояние поля ввода кода после проверки. */
internal enum class CodeFieldVerdict { Idle, Error, Ok }
