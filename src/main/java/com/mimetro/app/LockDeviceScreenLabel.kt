package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * The row-scoped label, held as a single shared object. The id passed to traceEventStart keeps the
 * key and file position it has in the parent control panel.
 */
internal object LockDeviceScreenLabel : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C57@5230L30:MobileParentControlPanel.kt#66he6e")
        // Runs when bit 0x1 is set; for example, changed = 0x11 gives 17, not 16.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-1221759258, changed, -1, "com.mimetro.app.ComposableSingletons\$MobileParentControlPanelKt.lambda\$-1221759258.<anonymous> (MobileParentControlPanel.kt:57)")
        }

        Text("Cihaz ekranını kilitle")
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
