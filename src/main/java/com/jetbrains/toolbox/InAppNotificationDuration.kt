/*
 * Three choices of how long an in-app notification stays shown.
 */
package com.jetbrains.toolbox

enum class InAppNotificationDuration { Short, Long, Indefinite }
