/*
 * Six filter values: All, New, Fix, Large, Medium and Small.
 */
package ru.privelor.app.ui.chat

internal enum class RoadFilter { All, New, Fix, Large, Medium, Small }
