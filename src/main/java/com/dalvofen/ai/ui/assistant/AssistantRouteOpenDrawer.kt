/*
 * Suspends while the drawer animates open and returns once it has opened.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
