/*
 * A closed set of singleton screen destinations, so a when over routes can be checked for
 * exhaustiveness.
 */
package ru.privelor.app.ui

sealed interface AuraRoute {
    data object Intro : AuraRoute
    data object AuthEmail : AuraRoute
    data object AuthCode : AuraRoute
    data object AuthNick : AuraRoute
    data object InterfacePicker : AuraRoute
    data object InviteGate : AuraRoute
    data object Chat : AuraRoute
    data object AuthAvatar : AuraRoute
}
