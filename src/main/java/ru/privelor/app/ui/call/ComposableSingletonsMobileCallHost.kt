package ru.privelor.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Композиция [CallChevronDownIcon] (иконка 22 dp). */
internal val lambda1296246945: @Composable () -> Unit = {
        CallChevronDownIcon(color = Color.White, modifier = Modifier.size(22.dp))
    }

/** Композиция [CallCollapseIcon] (иконка 18 dp). */
internal val lambda1849290984: @Composable () -> Unit = {
        CallCollapseIcon(color = Color.White, modifier = Modifier.size(18.dp))
    }

/** Композиция [CallPhoneIcon] (иконка 24 dp). */
internal val lambda913753395: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = false)
    }

/** Композиция [CallSwitchCameraIcon] (иконка 24 dp). */
internal val lambda1068408443: @Composable () -> Unit = {
        CallSwitchCameraIcon(color = Color.White, modifier = Modifier.size(24.dp))
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 25 dp). */
internal val lambda960852392: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(25.dp), hangUp = true)
    }

/** Композиция [CallMoreIcon] (иконка 18 dp). */
internal val lambda364138589: @Composable () -> Unit = {
        CallMoreIcon(color = Color(0xFFAAAAAA), modifier = Modifier.size(18.dp))
    }

/** Композиция [CallCloseIcon] (иконка 18 dp). */
internal val lambda997930729: @Composable () -> Unit = {
        CallCloseIcon(color = Color(0xFFAAAAAA), modifier = Modifier.size(18.dp))
    }

/** Композиция [CallPhoneIcon] (иконка 24 dp). */
internal val lambda470667328: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = false)
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 24 dp). */
internal val lambda354580407: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = true)
    }

/** Композиция [CallMoreIcon] (иконка 20 dp). */
internal val lambda416833091: @Composable () -> Unit = {
        CallMoreIcon(color = Color.White.copy(alpha = 0.95f), modifier = Modifier.size(20.dp))
    }

/** Композиция [CallCloseIcon] (иконка 18 dp). */
internal val lambda1116155849: @Composable () -> Unit = {
        CallCloseIcon(color = Color.White.copy(alpha = 0.95f), modifier = Modifier.size(18.dp))
    }

/** Композиция [CallPhoneIcon] (иконка 24 dp). */
internal val lambda1432355126: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = false)
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 24 dp). */
internal val lambda972449055: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = true)
    }

/** Композиция [CallSwitchCameraIcon] (иконка 24 dp). */
internal val lambda1520688142: @Composable () -> Unit = {
        CallSwitchCameraIcon(color = Color.White, modifier = Modifier.size(24.dp))
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 24 dp). */
internal val lambda1655167729: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(24.dp), hangUp = true)
    }

/** Композиция [CallPhoneIcon] с `hangUp = true` (иконка 21 dp). */
internal val lambda615266631: @Composable () -> Unit = {
        CallPhoneIcon(color = Color.White, modifier = Modifier.size(21.dp), hangUp = true)
    }
