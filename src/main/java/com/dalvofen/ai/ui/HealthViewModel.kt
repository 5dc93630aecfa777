/*
 * Publishes a health status for the UI as a StateFlow that starts as "checking". One check is
 * launched in viewModelScope when the view model is built, and its result replaces that first
 * value.
 */
package com.dalvofen.ai.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvofen.ai.data.HealthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HealthViewModel(private val repository: HealthRepository) : ViewModel() {
    private val _status = MutableStateFlow("checking")
    val status: StateFlow<String> = _status.asStateFlow()

    init {
        // The check runs once per view model instance, with no retry.
        viewModelScope.launch {
            // Any exception thrown by the check is caught and shown as "unavailable" instead of
            // escaping the coroutine.
            _status.value = runCatching { repository.check() }.getOrDefault("unavailable")
        }
    }
}
