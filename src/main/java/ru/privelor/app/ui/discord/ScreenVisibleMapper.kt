/*
 * Maps a float to true only when it is strictly greater than 1; 1f itself gives false.
 */
package ru.privelor.app.ui.discord

internal class ScreenVisibleMapper {

    suspend operator fun invoke(value: Float): Boolean = value > 1f
}
