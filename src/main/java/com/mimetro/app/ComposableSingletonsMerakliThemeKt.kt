package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Each composable label is created once and held here, so every call site passes the same instance
 * instead of building a new lambda each time.
 */
internal object `ComposableSingletons$MerakliThemeKt` {
    /**
     * The first argument is the group key. It matches the id given to traceEventStart inside the
     * body, so traces and groups line up. The cast narrows the result to the receiver-and-arity
     * form the caller invokes.
     */
    internal val `lambda$-547673993`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -547673993,
        false,
        Content8
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Typed with LazyItemScope, so it is only usable as an item of a lazy list, not inside a row.
     */
    internal val `lambda$1278105970`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1278105970,
        false,
        VoiceHintLabel
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$-726909263`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -726909263,
        false,
        ClearConversationLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-376944259`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -376944259,
        false,
        Content7
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$702068027`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        702068027,
        false,
        VoiceSettingsLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Takes no receiver scope, unlike the row labels, so callers invoke it with only a composer
     * and change flags.
     */
    internal val `lambda$-2131988475`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2131988475,
        false,
        Content6
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-1996819838`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1996819838,
        false,
        Content4
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$611754828`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        611754828,
        false,
        StopLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1283790350`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1283790350,
        false,
        AskWithMicLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1571185254`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1571185254,
        false,
        Content3
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$800531612`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        800531612,
        false,
        CancelLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1059839327`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1059839327,
        false,
        Content1
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$-2021464542`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2021464542,
        false,
        Content5
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$999621363`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        999621363,
        false,
        AppPermissionLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-136219620`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -136219620,
        false,
        Content2
    ) as Function3<RowScope, Composer, Int, Unit>

    private object AppPermissionLabel : Function3<RowScope, Composer, Int, Unit> {
        override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
            // Records source position for tooling and has no effect on what is drawn.
            sourceInformation(composer, "C152@15597L30:MerakliTheme.kt#66he6e")
            // Skips only when bit 0x1 is clear, bit 0x10 is set and the composer allows skipping.
            // For example, changed = 0x10 gives 16 and may skip, while 0x11 gives 17 and always
            // runs. The label reads no inputs, so a skip leaves the screen unchanged.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            // Tracing starts only after the skip check, so an early return never leaves an
            // unmatched traceEventEnd.
            if (isTraceInProgress()) {
                traceEventStart(999621363, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$999621363.<anonymous> (MerakliTheme.kt:152)")
            }

            Text("Uygulama kullanım izni")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private object CancelLabel : Function3<RowScope, Composer, Int, Unit> {
        override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C137@13579L14:MerakliTheme.kt#66he6e")
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            if (isTraceInProgress()) {
                traceEventStart(800531612, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$800531612.<anonymous> (MerakliTheme.kt:137)")
            }

            Text("Vazgeç")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private object VoiceSettingsLabel : Function3<RowScope, Composer, Int, Unit> {
        override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C121@11433L38:MerakliTheme.kt#66he6e")
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            if (isTraceInProgress()) {
                traceEventStart(702068027, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$702068027.<anonymous> (MerakliTheme.kt:121)")
            }

            Text("Türkçe çevrimdışı ses ayarları")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private object AskWithMicLabel : Function3<RowScope, Composer, Int, Unit> {
        override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C131@12700L66:MerakliTheme.kt#66he6e")
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            if (isTraceInProgress()) {
                traceEventStart(1283790350, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$1283790350.<anonymous> (MerakliTheme.kt:131)")
            }

            // White text at 13.sp on one line keeps the label from wrapping inside its button.
            Text(
                "Mikrofonla sor",
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private object StopLabel : Function3<RowScope, Composer, Int, Unit> {
        override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C130@12431L40:MerakliTheme.kt#66he6e")
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            if (isTraceInProgress()) {
                traceEventStart(611754828, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$611754828.<anonymous> (MerakliTheme.kt:130)")
            }

            // Same size and single-line limit as the microphone label, so both buttons keep
            // matching text.
            Text("Durdur", fontSize = 13.sp, maxLines = 1)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private object VoiceHintLabel : Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C107@9544L81:MerakliTheme.kt#66he6e")
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            if (isTraceInProgress()) {
                traceEventStart(1278105970, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$1278105970.<anonymous> (MerakliTheme.kt:107)")
            }

            // Shown as a list item while voice narration plays. It names the Durdur action that
            // StopLabel draws.
            Text(
                text = "Sesli anlatım sürüyor · Durdur ile kesebilirsin",
                color = Cyan,
                fontSize = 12.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    private object ClearConversationLabel : Function3<RowScope, Composer, Int, Unit> {
        override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C114@10363L25:MerakliTheme.kt#66he6e")
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
                return
            }

            if (isTraceInProgress()) {
                traceEventStart(-726909263, changed, -1, "com.mimetro.app.ComposableSingletons\$MerakliThemeKt.lambda\$-726909263.<anonymous> (MerakliTheme.kt:114)")
            }

            Text("Konuşmayı temizle")
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
