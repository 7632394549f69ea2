package com.mimetro.app

import kotlinx.coroutines.delay

suspend fun monitorParentDashboard(state: NativeState, model: NativeModel) {
    // Refreshes the home monitor every 15s while the home tab is open.
    while (true) {
        if (state.tab == "home" && state.parentStudentId.isNotBlank()) model.refreshMonitor(state.parentStudentId)
        // The wait runs even when the refresh is skipped, so checks stay 15s apart.
        delay(15_000)
    }
}
