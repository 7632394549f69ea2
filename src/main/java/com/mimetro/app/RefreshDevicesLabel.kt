package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row-scoped label with one shared instance; the trace id keeps its control panel key.
 */
internal object RefreshDevicesLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C31@2830L24:MobileParentControlPanel.kt#66he6e")
        // Skips only for 0x10 with no force bit and a skipping composer; it reads no inputs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(813054856, changed, -1, "com.mimetro.app.ComposableSingletons\$MobileParentControlPanelKt.lambda\$813054856.<anonymous> (MobileParentControlPanel.kt:31)")
        }

        Text("Cihazları yenile")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
