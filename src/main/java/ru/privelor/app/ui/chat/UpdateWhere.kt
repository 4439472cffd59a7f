/*
 * Values for UpdateIdea.where: Phone, Pc, or Both together.
 */
package ru.privelor.app.ui.chat

enum class UpdateWhere { Phone, Pc, Both }
