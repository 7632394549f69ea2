package com.mimetro.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

@Composable
fun StudyNotificationSetup(
    account: Account?,
    restoring: Boolean,
) {
    val context = LocalContext.current
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            StudyNotifications.bind(context, account)
        }

    // Rebinds only once restoring ends.
    LaunchedEffect(account?.id, restoring) {
        if (!restoring) {
            StudyNotifications.bind(context, account)
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts whenever the account id changes, cancelling the previous loop; a null account polls
    // nothing.
    LaunchedEffect(account?.id) {
        account ?: return@LaunchedEffect
        while (true) {
            // Skips polling while backgrounded but still waits 15 s between checks.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                StudyNotifications.poll(context, account)
            }
            delay(15_000)
        }
    }
}
