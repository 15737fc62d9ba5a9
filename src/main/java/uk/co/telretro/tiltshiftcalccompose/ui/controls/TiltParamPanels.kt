/*
 * Builds the bottom overlay for the tilt parameters: a strip of parameter cells that slides in and
 * out, a round toggle button that shows or hides the strip, and, while a parameter is being
 * edited, a tap-blocking layer with a seek-bar editor on top. All three composables collect the
 * same TiltMainViewModel ui state flow and send every tap back to the view model, which owns strip
 * visibility and the index being edited. Tapping a cell calls openParamEditor with its index, and
 * the editor closes through closeParamEditor. Parameter indices 0 to 7 tie together
 * bottomParamRows, paramLabelResIds and the view model's per-index lists.
 */
package uk.co.telretro.tiltshiftcalccompose.ui.controls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import uk.co.telretro.tiltshiftcalccompose.R
import uk.co.telretro.tiltshiftcalccompose.TiltMainViewModel
import uk.co.telretro.tiltshiftcalccompose.TiltUiState

val TiltPanelBackground = Color(0xFF404040)

/**
 * One strip cell. paramIndex is the parameter it opens and shows a value for, or null for an
 * action cell. weight is its share of the row width. isSetCameraAngle makes a tap call
 * onSetCameraAngleFromPhone instead of opening an editor.
 */
private data class BottomParamCell(
    val paramIndex: Int?,
    val labelRes: Int,
    val weight: Float,
    val isSetCameraAngle: Boolean = false
)

/**
 * Stacks three layers in one full-size Box, in draw order: the animated strip, the toggle icon,
 * then the editor layers. The blocking Box and the seek panel therefore sit above the other two
 * and receive taps first.
 */
@Composable
fun TiltParamsOverlay(
    viewModel: TiltMainViewModel,
    modifier: Modifier = Modifier
) {
    val state by viewModel.ui.collectAsStateWithLifecycle()
    val disabledColor = colorResource(R.color.text_disabled)
    val warningColor = colorResource(R.color.infinity)
    // While any parameter is being edited, the toggle is tinted light grey and its click is
    // disabled, so the strip cannot be hidden in the middle of an edit.
    val editingParam = state.editingParamIndex != null
    val toggleTint = if (editingParam) {
        colorResource(R.color.lightGrey)
    } else {
        Color.White
    }
    Box(modifier.fillMaxSize()) {
        // Both slides move by the full content height, so the strip rises from and drops past the
        // bottom edge. The 62dp start padding equals the toggle's 6dp outer padding plus its 56dp
        // size, which keeps the strip clear of the button.
        AnimatedVisibility(
            visible = state.mainParamsPanelVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 62.dp)
                .padding(bottom = paramEditorBottomPadding),
            enter = slideInVertically(
                animationSpec = tween(paramsPanelAnimMs),
                initialOffsetY = { it }
            ),
            exit = slideOutVertically(
                animationSpec = tween(paramsPanelAnimMs),
                targetOffsetY = { it }
            )
        ) {
            TiltBottomParamsStrip(
                model = viewModel,
                enabledColor = Color.White,
                disabledColor = disabledColor,
                activeColor = colorResource(R.color.colorAccent),
                warningColor = warningColor,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Modifier order sets the layout: 6dp outer padding, then a 56dp tap target. clickable
        // comes before the inner paddings, so the whole 56dp square responds to taps. The dark
        // circle and border are inset 6dp from it, and the arrow a further 6dp.
        Icon(
            imageVector = if (state.mainParamsPanelVisible) {
                Icons.Filled.KeyboardArrowDown
            } else {
                Icons.Filled.KeyboardArrowUp
            },
            contentDescription = stringResource(
                if (state.mainParamsPanelVisible) {
                    R.string.close_params_panel
                } else {
                    R.string.open_params_panel
                }
            ),
            modifier = Modifier
                .padding(6.dp)
                .align(Alignment.BottomStart)
                .size(56.dp)
                .clickable(enabled = !editingParam) {
                    // Reads the state at click time and flips visibility through the view model
                    // rather than local state, so the arrow and the strip stay in step.
                    viewModel.setMainParamsPanelVisible(!state.mainParamsPanelVisible)
                }
                .padding(6.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                .border(2.dp, toggleTint, CircleShape)
                .padding(6.dp),
            tint = toggleTint
        )

        val paramIdx = state.editingParamIndex
        // The editor needs the strip to be visible as well. If the strip is hidden while an index
        // is still set, neither the blocker nor the editor is drawn.
        if (state.mainParamsPanelVisible && paramIdx != null) {
            // Full-screen layer that swallows taps while a parameter is being edited
            val interactionSource = remember { MutableInteractionSource() }
            // indication = null stops the swallowed taps from drawing a ripple across the screen.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {}
                    )
            )
            TiltParamSeekPanel(
                model = viewModel,
                paramIndex = paramIdx,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 83.dp)
                    .padding(bottom = paramEditorBottomPadding)
            )
        }
    }
}

/**
 * Draws bottomParamRows as a column of rows at 92% of the available width, centred by the Box.
 * Each cell's Text takes the row width its weight asks for and is cut to one line with an
 * ellipsis.
 */
@Composable
private fun TiltBottomParamsStrip(
    model: TiltMainViewModel,
    enabledColor: Color,
    disabledColor: Color,
    activeColor: Color,
    warningColor: Color,
    modifier: Modifier = Modifier
) {
    val state by model.ui.collectAsStateWithLifecycle()
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(paramsPanelWidthFraction)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(paramRowSpacing)
        ) {
        bottomParamRows.forEach { rowCells ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(paramCellSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                rowCells.forEach { cell ->
                    val (isEnabled, color) = paramCellAppearance(
                        cell = cell,
                        state = state,
                        enabledColor = enabledColor,
                        disabledColor = disabledColor,
                        activeColor = activeColor,
                        warningColor = warningColor
                    )
                    val paramIdx = cell.paramIndex
                    // Action cells show only their label. Parameter cells append a space and
                    // paramValueForDisplay, so cell 1 reads as its label followed by the view
                    // model's current value for index 1.
                    val text = if (cell.isSetCameraAngle || paramIdx == null) {
                        stringResource(cell.labelRes)
                    } else {
                        "${stringResource(cell.labelRes)} ${model.paramValueForDisplay(paramIdx)}"
                    }
                    Text(
                        text = text,
                        modifier = Modifier
                            .weight(cell.weight)
                            .clickable(enabled = isEnabled) {
                                // The when has no else branch, so a cell with neither the flag nor
                                // an index does nothing. paramCellAppearance already reports such
                                // a cell as disabled.
                                when {
                                    cell.isSetCameraAngle -> model.onSetCameraAngleFromPhone()
                                    paramIdx != null -> model.openParamEditor(paramIdx)
                                }
                            }
                            .padding(horizontal = 2.dp, vertical = 2.dp),
                        color = color,
                        fontSize = paramFontSize,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
        }
    }
}

// Returns whether the cell is tappable and the text colour to draw it with
private fun paramCellAppearance(
    cell: BottomParamCell,
    state: TiltUiState,
    enabledColor: Color,
    disabledColor: Color,
    activeColor: Color,
    warningColor: Color
): Pair<Boolean, Color> {
    // The action cell follows setCameraAngleEnabled. Parameter cells default to enabled when
    // paramEnabled has no entry at their index, so a shorter list never throws here.
    val isEnabled = when {
        cell.isSetCameraAngle -> state.setCameraAngleEnabled
        cell.paramIndex != null ->
            state.paramEnabled.getOrElse(cell.paramIndex) { true }

        else -> false
    }
    val isActive = cell.paramIndex != null && state.editingParamIndex == cell.paramIndex
    // The branch order sets priority. A negative focus distance on cell 2 shows warningColor even
    // when that cell is disabled or being edited. Otherwise disabled beats active. For example,
    // focusDistanceMeters = -1.0 while index 2 is being edited gives warningColor, not
    // activeColor.
    val color = when {
        cell.paramIndex == 2 && state.focusDistanceMeters < 0.0 -> warningColor
        !isEnabled -> disabledColor
        isActive -> activeColor
        else -> enabledColor
    }
    return isEnabled to color
}

@Composable
private fun TiltParamSeekPanel(
    model: TiltMainViewModel,
    paramIndex: Int,
    modifier: Modifier = Modifier
) {
    val state by model.ui.collectAsStateWithLifecycle()
    // paramIndex indexes paramLabelResIds directly, so any value outside 0 to 7 throws here.
    val title = stringResource(paramLabelResIds[paramIndex])
    // Only index 2, the focus distance, gets the sign toggle, which matches the negative-distance
    // warning colour in the strip. Close and cancel both call closeParamEditor and differ only in
    // the true or false argument. Typed values go through tryApplySeekValueFromEdit, and the shown
    // text comes from formatSeekValueForEdit.
    TiltSeekBarRow(
        currentValue = model.currentSeekValue(),
        onClose = { model.closeParamEditor(true) },
        onCancel = { model.closeParamEditor(false) },
        valueLabel = title,
        rangeLowLabel = state.lowerLabel,
        rangeHighLabel = state.upperLabel,
        seekProgress = state.seekProgress,
        seekMax = state.seekMax,
        scrubberMax = state.seekRangeUpper,
        showSignToggle = paramIndex == 2,
        onSeekProgress = { model.onSeekProgress(it) },
        onApplyTypedValue = model::tryApplySeekValueFromEdit,
        formatValue = model::formatSeekValueForEdit,
        modifier = modifier
    )
}

/**
 * The order must match the parameter indices used in bottomParamRows, because the editor title is
 * looked up by position.
 */
private val paramLabelResIds = listOf(
    R.string.param_lens_angle,
    R.string.param_focal_length,
    R.string.param_focus_distance,
    R.string.param_aperture,
    R.string.param_coc,
    R.string.param_scheimpflug,
    R.string.param_camera_angle,
    R.string.param_shift
)

private val paramEditorBottomPadding = 8.dp
private val paramCellSpacing = 8.dp
private val paramRowSpacing = 4.dp
private val paramFontSize = 16.sp

/**
 * Used by both the enter and exit slides, so opening and closing take the same time.
 */
private val paramsPanelAnimMs = 300
private val paramsPanelWidthFraction = 0.92f

/**
 * Three rows of three cells. The last cell of each row has weight 1.6, so it gets 1.6 / 3.6, about
 * 44%, of the width left after the two 8dp gaps. The middle cell of the third row is the action
 * cell and has no index.
 */
private val bottomParamRows = listOf(
    listOf(
        BottomParamCell(0, R.string.param_lens_angle, 1f),
        BottomParamCell(1, R.string.param_focal_length, 1f),
        BottomParamCell(2, R.string.param_focus_distance, 1.6f)
    ),
    listOf(
        BottomParamCell(3, R.string.param_aperture, 1f),
        BottomParamCell(4, R.string.param_coc, 1f),
        BottomParamCell(5, R.string.param_scheimpflug, 1.6f)
    ),
    listOf(
        BottomParamCell(6, R.string.param_camera_angle, 1f),
        BottomParamCell(null, R.string.action_set_camera_angle, 1f, isSetCameraAngle = true),
        BottomParamCell(7, R.string.param_shift, 1.6f)
    )
)
