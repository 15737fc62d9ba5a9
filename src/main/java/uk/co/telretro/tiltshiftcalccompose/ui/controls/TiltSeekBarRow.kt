/*
 * Renders a panel for editing one numeric parameter in two ways: a Material slider that reports
 * whole-number progress, and an embedded Android EditText whose text the caller validates. Slider
 * position and field text live in local Compose state. That state is reseeded from seekProgress
 * and from formatValue(currentValue), but the field only takes outside values while it is not
 * focused, so typing is never overwritten. The sign toggle, the keyboard Done action and the check
 * icon all go through tryApply, which runs the latest onApplyTypedValue and keeps any returned
 * message for the error line under the row. Only the check icon calls onClose on success.
 */
package uk.co.telretro.tiltshiftcalccompose.ui.controls

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import uk.co.telretro.tiltshiftcalccompose.R

/**
 * Slider plus editable value field with confirm and cancel controls.
 *
 * [onApplyTypedValue] parses the field text; return a non-null message to show an error, or null on success (field clears error state).
 */
@Composable
fun TiltSeekBarRow(
    currentValue: Double,
    onClose: () -> Unit,
    onCancel: () -> Unit,
    valueLabel: String,
    rangeLowLabel: String,
    rangeHighLabel: String,
    seekProgress: Int,
    seekMax: Int,
    scrubberMax: Double,
    showSignToggle: Boolean,
    onSeekProgress: (Int) -> Unit,
    onApplyTypedValue: (String) -> String?,
    formatValue: (Double) -> String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = TiltPanelBackground,
) {
    val accent = colorResource(R.color.colorAccent)
    val confirmGreen = colorResource(R.color.confirm_green)
    // A seekMax of zero or less becomes 1, so the slider range is never empty or inverted; for
    // example, seekMax 0 gives the range 0f..1f.
    val stableSeekMax = seekMax.coerceAtLeast(1)

    // Keying remember on seekProgress recreates this state whenever the caller's progress changes,
    // and the effect below then clamps it; for example, seekProgress 150 with seekMax 100 settles
    // at 100.
    var sliderProgress by remember(seekProgress) { mutableStateOf(seekProgress.toFloat()) }
    LaunchedEffect(seekProgress) {
        sliderProgress = seekProgress.toFloat().coerceIn(0f, stableSeekMax.toFloat())
    }

    // Mirrors the field text. It is seeded once here, then kept current by the text watcher, the
    // sign toggle and the effect below.
    var typedText by remember { mutableStateOf(formatValue(currentValue)) }
    var valueError by remember { mutableStateOf<String?>(null) }
    // Holds the EditText built by the AndroidView factory, so Compose-side handlers can read it,
    // rewrite it and check its focus. It stays null until the factory runs.
    var valueEditRef by remember { mutableStateOf<EditText?>(null) }
    // The EditText listeners are installed once in the factory, so they read these holders to
    // reach the newest callbacks rather than the ones captured on first composition.
    val applyLatest = rememberUpdatedState(onApplyTypedValue)
    val formatLatest = rememberUpdatedState(formatValue)
    val formattedCurrent = formatValue(currentValue)
    // Reloads the field text when the formatted value changes, unless the user is typing; a null
    // field reference counts as not focused.
    LaunchedEffect(formattedCurrent) {
        if (valueEditRef?.isFocused != true) typedText = formattedCurrent
    }

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .background(backgroundColor)
                .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = valueLabel,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(text = rangeLowLabel, color = Color.White)
            // Drag positions are rounded to whole steps, clamped and reported at once; for
            // example, 41.6 becomes progress 42.
            Slider(
                value = sliderProgress,
                onValueChange = {
                    val p = it.roundToInt().coerceIn(0, stableSeekMax)
                    sliderProgress = p.toFloat()
                    onSeekProgress(p)
                },
                modifier = Modifier.weight(1f),
                valueRange = 0f..stableSeekMax.toFloat(),
                colors =
                    SliderDefaults.colors(
                        thumbColor = accent,
                        activeTrackColor = accent,
                        inactiveTrackColor = Color.Black,
                    ),
            )
            Text(text = rangeHighLabel, color = Color.White)
            if (showSignToggle) {
                val toggleSign = stringResource(R.string.param_editor_toggle_sign)
                Box(
                    modifier =
                        Modifier
                            .size(40.dp)
                            .border(1.dp, Color.White, CircleShape)
                            .semantics(mergeDescendants = false) {
                                contentDescription = toggleSign
                            }.clickable {
                                // Prefers the live EditText text over typedText, and falls back to
                                // typedText only when no view exists yet.
                                val current = valueEditRef?.text?.toString() ?: typedText
                                // Strips a leading minus or adds one. Both other branches add it,
                                // so "2.5" becomes "-2.5", "" becomes "-" and "." becomes "-.",
                                // and the last two fail to parse below.
                                val next =
                                    when {
                                        current.startsWith("-") -> current.drop(1)
                                        current.isEmpty() || current == "." -> "-$current"
                                        else -> "-$current"
                                    }
                                val parsed = next.toDoubleOrNull()
                                if (parsed != null) {
                                    // Caps the toggled value at scrubberMax before formatting; for
                                    // example, toggling "-12" with scrubberMax 10 gives 10.
                                    val clamped = parsed.coerceAtMost(scrubberMax)
                                    val out = formatLatest.value(clamped)
                                    typedText = out
                                    valueError = null
                                    // setText fires the text watcher, which clears valueError
                                    // again, so tryApply has to run after it for its error to stay
                                    // visible.
                                    valueEditRef?.setText(out)
                                    valueEditRef?.setSelection(out.length)
                                    tryApply(applyLatest, valueError = { valueError = it }, out)
                                } else {
                                    // Text that does not parse, such as a bare "-", is written
                                    // back without applying, so the user can go on typing digits.
                                    typedText = next
                                    valueError = null
                                    valueEditRef?.setText(next)
                                    valueEditRef?.setSelection(next.length)
                                }
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "±", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                }
            }
            // The factory builds the EditText once. The update block runs on later recompositions
            // and keeps the field's hint and unfocused text in line with the current props.
            AndroidView(
                modifier = Modifier.width(96.dp).height(48.dp),
                factory = { ctx ->
                    EditText(ctx).apply {
                        valueEditRef = this
                        // Sets a numeric keyboard that allows a decimal point and a sign.
                        inputType =
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                InputType.TYPE_NUMBER_FLAG_SIGNED
                        imeOptions = EditorInfo.IME_ACTION_DONE
                        setSingleLine()
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        setTextColor(Color.White.toArgb())
                        setHintTextColor(Color.Gray.toArgb())
                        setBackgroundColor(Color.Black.toArgb())
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        typeface = Typeface.DEFAULT
                        setPadding(12, 8, 12, 8)
                        setText(typedText)
                        setSelection(this.text?.length ?: 0)
                        // Every change, including programmatic setText calls, copies the text into
                        // typedText and clears any error shown.
                        addTextChangedListener(
                            object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int,
                                ) = Unit

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int,
                                ) = Unit

                                override fun afterTextChanged(s: Editable?) {
                                    typedText = s?.toString().orEmpty()
                                    valueError = null
                                }
                            },
                        )
                        // Only Done is handled; other actions return false so the system handles
                        // them. On success the keyboard is hidden and focus is cleared, which lets
                        // the update block and the effect above resync the field. The action is
                        // consumed whether or not the value applied, so on failure the error
                        // message shows.
                        setOnEditorActionListener { v, actionId, _ ->
                            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
                            val ok = tryApply(applyLatest, valueError = { valueError = it }, v.text?.toString().orEmpty())
                            if (ok) {
                                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(windowToken, 0)
                                clearFocus()
                            }
                            true
                        }
                    }
                },
                update = { et ->
                    valueEditRef = et
                    et.hint = valueLabel
                    if (!et.isFocused) {
                        // Comparing first avoids a setText on every recomposition, which would
                        // fire the watcher, clear the error and move the cursor.
                        val current = et.text?.toString().orEmpty()
                        if (current != formattedCurrent) {
                            et.setText(formattedCurrent)
                            et.setSelection(formattedCurrent.length)
                        }
                    }
                },
            )
            val confirm = stringResource(R.string.param_editor_confirm)
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = confirm,
                tint = confirmGreen,
                modifier =
                    Modifier
                        .size(40.dp)
                        .border(2.dp, confirmGreen, CircleShape)
                        .clickable {
                            // Applies typedText, which the watcher keeps in line with the field,
                            // and closes only when the callback returns no message.
                            if (tryApply(applyLatest, valueError = { valueError = it }, typedText)) {
                                onClose()
                            }
                        }.padding(6.dp),
            )
            // Cancel goes straight to onCancel without validating or applying the typed text.
            TextButton(onClick = onCancel) {
                Text(text = stringResource(android.R.string.cancel))
            }
        }
        // The error line shows only while a message is held. Any edit to the field clears it.
        valueError?.let { msg ->
            Text(
                text = msg,
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            )
        }
    }
}

/**
 * Runs the newest apply callback on the raw text and always passes its result to the error setter,
 * so a success (null) wipes an earlier message. It returns true exactly when no message came back.
 */
private inline fun tryApply(
    applyLatest: State<(String) -> String?>,
    valueError: (String?) -> Unit,
    raw: String,
): Boolean {
    val err = applyLatest.value(raw)
    valueError(err)
    return err == null
}
