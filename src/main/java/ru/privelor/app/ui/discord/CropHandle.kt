/*
 * Names the handles of a crop frame: the whole frame, four edges and four corners.
 */
package ru.privelor.app.ui.discord

internal enum class CropHandle { Move, Left, Right, Top, Bottom, TopLeft, TopRight, BottomLeft, BottomRight }
