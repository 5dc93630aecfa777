/*
 * Closes the drawer, suspending until its close animation ends.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.material3.DrawerState

suspend fun closeDrawerForLogout(drawerState: DrawerState) = drawerState.close()
