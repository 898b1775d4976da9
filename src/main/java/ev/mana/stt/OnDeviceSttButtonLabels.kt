/*
 * Holds three fixed German captions as composable lambdas with a RowScope receiver, each built
 * once and shared, so any RowScope content slot can take the same instance on every recomposition.
 */
package ev.mana.stt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object OnDeviceSttButtonLabels {
    /**
     * Each label ignores its RowScope receiver and only emits its Text; the cast gives the lambda
     * the Function3 shape with Composer and Int parameters.
     */
    internal val downloadLabel = composableLambdaInstance(
        key = 1900285227,
        tracked = false,
        ) @Composable { _: RowScope ->
        Text("Herunterladen")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val removeLabel = composableLambdaInstance(
        key = -293546629,
        tracked = false,
        ) @Composable { _: RowScope ->
        Text("Entfernen")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val retryLabel = composableLambdaInstance(
        key = -45485084,
        tracked = false,
        ) @Composable { _: RowScope ->
        Text("Erneut versuchen")
    } as Function3<RowScope, Composer, Int, Unit>
}
