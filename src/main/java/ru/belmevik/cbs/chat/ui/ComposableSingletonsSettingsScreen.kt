package ru.belmevik.cbs.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the settings screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Each instance is created once, when this object is first used, and then shared. The integer
     * is the group key the Compose runtime uses for this lambda, so each instance keeps its own.
     * The cast is unchecked because the generic function types are erased at runtime.
     */
    @JvmField
    var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1806496320,
        false,
        `ComposableSingletons$SettingsScreenKt$1`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        543797814,
        false,
        `ComposableSingletons$SettingsScreenKt$2`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1320912301,
        false,
        `ComposableSingletons$SettingsScreenKt$3`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * These take a RowScope receiver, so they only fit slots whose content runs inside a Row.
     */
    @JvmField
    var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2025575269,
        false,
        `ComposableSingletons$SettingsScreenKt$4`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2053806500,
        false,
        `ComposableSingletons$SettingsScreenKt$5`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The getters read the fields on each call, so reassigning a field changes what callers
     * receive.
     */
    fun `getLambda_1$native_release`(): Function2<Composer, Int, Unit> = lambda_1

    fun `getLambda_2$native_release`(): Function2<Composer, Int, Unit> = lambda_2

    fun `getLambda_3$native_release`(): Function2<Composer, Int, Unit> = lambda_3

    fun `getLambda_4$native_release`(): Function3<RowScope, Composer, Int, Unit> = lambda_4

    fun `getLambda_5$native_release`(): Function3<RowScope, Composer, Int, Unit> = lambda_5
}
