/*
 * Holds the assistant screen's fixed top-bar pieces and list headers as composable lambdas, each
 * created once when the object is first used and then reused by every caller. The public surface
 * is the set of getters, which hand out those stored lambdas. Lambdas typed with a LazyItemScope
 * receiver can only run as lazy-list item content; the plain ones fit ordinary composable slots.
 * None of them take parameters or hold state, so their output changes only with resources and
 * theme, such as the app name string, MaterialTheme typography and the shared colour values.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvofen.ai.R
import com.dalvofen.ai.ui.theme.DalvofenOrange
import com.dalvofen.ai.ui.theme.secondaryInk

/**
 * Shared composable lambdas used by the assistant screen.
 */
internal object ComposableSingletons {
  /** Top bar title showing the app name. */
  private val appTitle: @Composable () -> Unit   = {
      Text(
          text = stringResource(R.string.app_name),
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
      )
  }

  /** Menu icon of the top bar. */
  private val menuIcon: @Composable () -> Unit   = {
      Icon(imageVector = Icons.Outlined.Menu, contentDescription = "打开菜单")
  }

  /** New-chat icon of the top bar. */
  private val newConversationIcon: @Composable () -> Unit   = {
      Icon(imageVector = Icons.Outlined.EditNote, contentDescription = "新建对话")
  }

  /** Welcome header with mascot, title and subtitle. */
  private val welcomeHeader: @Composable LazyItemScope.() -> Unit   = {
      AssistantMascot()
      Spacer(Modifier.height(16.dp))
      Text(
          text = "松原人的生活好助手",
          style = MaterialTheme.typography.headlineMedium,
      )
      Spacer(Modifier.height(8.dp))
      Text(
          text = "查生活服务、房产租房、二手信息",
          color = secondaryInk,
          style = MaterialTheme.typography.bodyLarge,
      )
      Spacer(Modifier.height(54.dp))
  }

  /** Title above the suggested questions. */
  private val suggestionsTitle: @Composable LazyItemScope.() -> Unit   = {
      Text(
          text = "你可以这样问我",
          modifier = Modifier.fillMaxWidth(),
          color = secondaryInk,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
      )
      Spacer(Modifier.height(14.dp))
  }

  /** Warning shown when the backend is unavailable. */
  private val backendUnavailableWarning: @Composable LazyItemScope.() -> Unit   = {
      Text(
          text = "后端服务当前不可用，下面仅展示本地界面状态。",
          color = DalvofenOrange,
          fontSize = 12.sp,
      )
  }

  /** Centered login icon. */
  private val loginIcon: @Composable () -> Unit   = {
      Box(contentAlignment = Alignment.Center) {
          // The null contentDescription marks this icon as decorative for accessibility; the Box
          // centres it within whatever size the caller's slot gives.
          Icon(
              imageVector = Icons.AutoMirrored.Outlined.Login,
              contentDescription = null,
              tint = secondaryInk,
          )
      }
  }

  /**
   * Each getter returns the same stored lambda instance on every call, so a parameter receiving it
   * stays equal across recompositions and Compose can skip that slot.
   */
  internal fun getAppTitle(): @Composable () -> Unit  = appTitle

  internal fun getMenuIcon(): @Composable () -> Unit  = menuIcon

  internal fun getNewConversationIcon(): @Composable () -> Unit  = newConversationIcon

  /**
   * Its spacers of 16, 8 and 54 dp separate mascot, title and subtitle, and leave a larger gap
   * before the list content that follows.
   */
  internal fun getWelcomeHeader(): @Composable LazyItemScope.() -> Unit  = welcomeHeader

  /**
   * The title fills the row width, so its text sits at the start edge instead of being centred by
   * a parent.
   */
  internal fun getSuggestionsTitle(): @Composable LazyItemScope.() -> Unit  = suggestionsTitle

  /**
   * This only draws the orange 12 sp text; when it shows depends entirely on the caller adding it
   * to the list.
   */
  internal fun getBackendUnavailableWarning(): @Composable LazyItemScope.() -> Unit  = backendUnavailableWarning

  /**
   * Unlike the header lambdas, this one has no LazyItemScope receiver, so it can be placed in any
   * composable slot.
   */
  internal fun getLoginIcon(): @Composable () -> Unit  = loginIcon
}
