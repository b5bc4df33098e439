package app.calroren.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Snackbar host shared through the composition; [ActionButton] hands it
 * to the running action.
 */
val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/**
 * Returns a guard that runs an action at most once per [intervalMillis].
 */
@Composable
fun rememberClickGuard(intervalMillis: Long = 600L): (() -> Unit) -> Unit {
    // Starts at 0, so the first click always passes because the gap from 0 exceeds any realistic
    // interval.
    val lastClickAt = remember { mutableLongStateOf(0L) }
    // Only the lambda is keyed on intervalMillis; lastClickAt is remembered apart, so a new
    // interval keeps the last click time.
    return remember(intervalMillis) {
        { action ->
            val now = System.currentTimeMillis()
            // With the default 600: a click at 1000 runs, one at 1500 is dropped, one at 1600
            // runs. Wall-clock time is used, so if the clock moves backwards the difference goes
            // negative and clicks are dropped until it passes the stored time again.
            if (now - lastClickAt.longValue >= intervalMillis) {
                // Only clicks that run update the stamp, so dropped clicks never extend the
                // window.
                lastClickAt.longValue = now
                action()
            }
        }
    }
}

/**
 * In-place button spinner. While [loading], icon and label turn
 * transparent so the button keeps its size, and the spinner is drawn
 * over them.
 */
@Composable
private fun ButtonContent(
    text: String,
    icon: ImageVector?,
    loading: Boolean,
    spinnerColor: Color,
) {
    Box(contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Icon and label stay composed while loading, only tinted transparent, so the button
            // width does not change when the spinner appears.
            if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (loading) Color.Transparent else LocalContentColor.current,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (loading) Color.Transparent else Color.Unspecified,
            )
        }
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = spinnerColor,
            )
        }
    }
}

/**
 * App-standard button. All styling decisions live here: a 48dp minimum
 * height, full width by default for [ButtonStyle.Primary] and
 * [ButtonStyle.Secondary], shape matching [MaterialTheme.shapes.medium],
 * a leading icon at 18dp when supplied, and a guard that runs the action
 * at most once per interval. The button is disabled while [loading].
 *
 * [ButtonStyle.Primary] is a filled button.
 * [ButtonStyle.Secondary] is an outlined button.
 * [ButtonStyle.Quiet] is a text button and stays content width by default.
 * [ButtonStyle.Destructive] wraps a label in the error color and stays
 * content width by default.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Primary,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    fillWidth: Boolean = style == ButtonStyle.Primary || style == ButtonStyle.Secondary,
) {
    val guard = rememberClickGuard()
    val haptic = LocalHapticFeedback.current
    // Rebuilt only when onClick, the guard or the haptic handle changes, so the button does not
    // get a new lambda on every recomposition.
    val handleClick = remember(onClick, guard, haptic) {
        {
            // The haptic fires only for clicks the guard lets through.
            guard {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            }
        }
    }
    // Disabled while loading, whatever enabled says.
    val isEnabled = enabled && !loading
    val content = @Composable {
        ButtonContent(
            text = text,
            icon = icon,
            loading = loading,
            spinnerColor = if (style == ButtonStyle.Primary) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.primary
            },
        )
    }
    val base = modifier.heightIn(min = 48.dp)
    val sized = if (fillWidth) base.fillMaxWidth() else base
    val shape = MaterialTheme.shapes.medium
    when (style) {
        ButtonStyle.Primary -> Button(
            onClick = handleClick,
            enabled = isEnabled,
            shape = shape,
            modifier = sized,
        ) { content() }

        ButtonStyle.Secondary -> OutlinedButton(
            onClick = handleClick,
            enabled = isEnabled,
            shape = shape,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            modifier = sized,
        ) { content() }

        ButtonStyle.Quiet -> TextButton(
            onClick = handleClick,
            enabled = isEnabled,
            shape = shape,
            modifier = sized,
        ) { content() }

        // Destructive builds its own content because the shared content would give the spinner the
        // primary color; here it matches the error-colored label.
        ButtonStyle.Destructive -> TextButton(
            onClick = handleClick,
            enabled = isEnabled,
            shape = shape,
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
            modifier = sized,
        ) {
            // Same layout as the other styles, with the spinner in the error color.
            ButtonContent(
                text = text,
                icon = icon,
                loading = loading,
                spinnerColor = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Button whose action is a suspending operation. The button shows the
 * in-place spinner for the duration of the action, and a second click
 * is ignored while it runs.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: suspend () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Primary,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    fillWidth: Boolean = style == ButtonStyle.Primary || style == ButtonStyle.Secondary,
) {
    val scope = rememberCoroutineScope()
    val snackbar = LocalSnackbar.current
    // Owned per button, so two ActionButtons sharing an onClick can run at the same time.
    var loading by remember { mutableStateOf(false) }
    // loading is read from state when clicked, so it does not need to be a key.
    val handleClick = remember(scope, onClick, snackbar) {
        {
            // A second click while running is ignored even if it comes before the disabled state
            // is drawn.
            if (!loading) {
                // Set before launch so a click in the same frame already sees it.
                loading = true
                scope.launch {
                    // runActionButton gets a setter for loading and the snackbar from
                    // LocalSnackbar.
                    runActionButton(onClick, snackbar) { loading = it }
                }
            }
        }
    }
    // AppButton's own click guard still applies on top of the loading check.
    AppButton(text, handleClick, modifier, style, icon, enabled, loading, fillWidth)
}

/**
 * Confirmation dialog; confirming also dismisses it. The confirm button
 * uses the destructive style unless [destructive] is false.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = true,
    cancelLabel: String = "Cancel",
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val confirmAndDismiss = remember(onConfirm, onDismiss) {
                {
                    // onConfirm runs before the dialog is dismissed.
                    onConfirm()
                    onDismiss()
                }
            }
            AppButton(
                text = confirmLabel,
                onClick = confirmAndDismiss,
                style = if (destructive) ButtonStyle.Destructive else ButtonStyle.Quiet,
                fillWidth = false,
            )
        },
        dismissButton = {
            AppButton(
                text = cancelLabel,
                onClick = onDismiss,
                style = ButtonStyle.Quiet,
                fillWidth = false,
            )
        },
        title = { Text(title) },
        text = { Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant) },
    )
}

/**
 * Single-field text input dialog. Input is cut to [maxLength]; confirm
 * is enabled only for a non-blank value that differs from [initial].
 */
@Composable
fun TextInputDialog(
    title: String,
    label: String,
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    maxLength: Int = 40,
) {
    // Not keyed on initial: a later change to initial does not reset the text being edited.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            val onChange = remember(maxLength) {
                { text: String -> value = text.take(maxLength) }
            }
            Field(value = value, onValueChange = onChange, label = label)
        },
        confirmButton = {
            val commit = remember(onConfirm, onDismiss) {
                {
                    // The value is trimmed before it is handed on, and that matches the trimmed
                    // comparison that enables this button.
                    onConfirm(value.trim())
                    onDismiss()
                }
            }
            AppButton(
                text = confirmLabel,
                onClick = commit,
                style = ButtonStyle.Quiet,
                enabled = value.isNotBlank() && value.trim() != initial,
                fillWidth = false,
            )
        },
        dismissButton = {
            AppButton(
                text = "Cancel",
                onClick = onDismiss,
                style = ButtonStyle.Quiet,
                fillWidth = false,
            )
        },
    )
}

/** Maps a semantic [Tone] to a color for the status dot. */
@Composable
fun toneColor(tone: Tone): Color = when (tone) {
    // Ok and Warning are fixed colors and do not follow the theme; Error and Neutral come from the
    // color scheme.
    Tone.Ok -> Color(0xFF16A34A)
    Tone.Warning -> Color(0xFFD97706)
    Tone.Error -> MaterialTheme.colorScheme.error
    Tone.Neutral -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Status readout: a dot in the tone color followed by a single line of
 * text; [Tone.Error] text uses the error color.
 */
@Composable
fun StatusLabel(
    text: String,
    tone: Tone,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(toneColor(tone)),
        )
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (tone == Tone.Error) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Mutually exclusive choice across the full width. Pressing the
 * selected option does nothing.
 */
@Composable
fun <T> SegmentedChoice(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        options.forEachIndexed { index, (value, label) ->
            val guardedSelect = remember(value, selected, onSelect) {
                {
                    // Pressing the selected option does not call onSelect.
                    if (value != selected) onSelect(value)
                }
            }
            SegmentedButton(
                selected = value == selected,
                onClick = guardedSelect,
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                icon = {},
                label = {
                    Text(
                        label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                },
            )
        }
    }
}
