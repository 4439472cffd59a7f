package ru.privelor.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Композиция [CallChevronDownIcon] (иконка 22 dp). */
internal val telegramMinimizeIcon: @Composable () -> Unit = {
        CallChevronDownIcon(color = Color.White, modifier = Modifier.size(22.dp))
    }

/** Композиция [CallCollapseIcon] (иконка 18 dp). */
internal val discordMinimizeIcon: @Composable () -> Unit = {
        CallCollapseIcon(color = Color.White, modifier = Modifier.size(18.dp))
    }

/** Композиция [CallPhoneIcon] (иконка 24 dp). */
internal val discordAcceptIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = false)
    }

/** Композиция [CallSwitchCameraIcon] (иконка 24 dp). */
internal val discordSwitchCameraIcon: @Composable () -> Unit = {
        CallSwitchCameraIcon(color = Color.White, modifier = Modifier.size(24.dp))
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 25 dp). */
internal val discordRejectIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(25.dp), hangUp = true)
    }

/** Композиция [CallMoreIcon] (иконка 18 dp). */
internal val discordMoreIcon: @Composable () -> Unit = {
        CallMoreIcon(color = Color(0xFFAAAAAA), modifier = Modifier.size(18.dp))
    }

/** Композиция [CallCloseIcon] (иконка 18 dp). */
internal val discordCloseIcon: @Composable () -> Unit = {
        CallCloseIcon(color = Color(0xFFAAAAAA), modifier = Modifier.size(18.dp))
    }

/** Композиция [CallPhoneIcon] (иконка 24 dp). */
internal val telegramAcceptIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = false)
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 24 dp). */
internal val telegramRejectIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = true)
    }

/** Композиция [CallMoreIcon] (иконка 20 dp). */
internal val telegramMoreIcon: @Composable () -> Unit = {
        CallMoreIcon(color = Color.White.copy(alpha = 0.95f), modifier = Modifier.size(20.dp))
    }

/** Композиция [CallCloseIcon] (иконка 18 dp). */
internal val telegramCloseIcon: @Composable () -> Unit = {
        CallCloseIcon(color = Color.White.copy(alpha = 0.95f), modifier = Modifier.size(18.dp))
    }

/** Композиция [CallPhoneIcon] (иконка 24 dp). */
internal val placeCallIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = false)
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 24 dp). */
internal val telegramHangupIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = true)
    }

/** Композиция [CallSwitchCameraIcon] (иконка 24 dp). */
internal val telegramSwitchCameraIcon: @Composable () -> Unit = {
        CallSwitchCameraIcon(color = Color.White, modifier = Modifier.size(24.dp))
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 24 dp). */
internal val discordHangupIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = true)
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 21 dp). */
internal val minimizedHangupIcon: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(21.dp), hangUp = true)
    }
