/*
 * Suspends until the drawer finishes animating closed, then returns.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()
