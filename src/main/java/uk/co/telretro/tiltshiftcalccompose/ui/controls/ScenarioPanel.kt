/*
 * Shows a panel that slides in from above, where the user enters camera height, object distance
 * and object height for a named lens, then confirms or cancels. The panel holds no state of its
 * own. The caller owns the three strings and receives each edit through the matching change
 * callback, so a field shows only what the caller passes back. ScenarioPanel measures the width it
 * has and chooses a one-row wide layout or a stacked narrow layout. Both layouts use the same
 * ScenarioField and ScenarioActionText pieces and forward the same callbacks unchanged.
 */
package uk.co.telretro.tiltshiftcalccompose.ui.controls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.telretro.tiltshiftcalccompose.R

/**
 * Inner width at or above which the single-row layout is used. Exactly 600dp counts as wide, while
 * 599dp gets the stacked layout.
 */
private val ScenarioWideMinWidth = 600.dp

/**
 * One text size shared by titles, field text, hints and action labels, so every part of the panel
 * matches.
 */
private val ScenarioFieldTextSize = 18.sp

/**
 * Duration in milliseconds, used by both the slide-in and the slide-out tween.
 */
private const val ScenarioAnimMs = 1000
/**
 * Passes every value and callback straight to whichever layout fits. If the caller does not write
 * the new string back from a change callback, typing appears to do nothing, because each field
 * always shows the value it is given.
 */
@Composable
fun ScenarioPanel(
    visible: Boolean,
    lensName: String,
    cameraHeight: String,
    onCameraHeightChange: (String) -> Unit,
    objectDistance: String,
    onObjectDistanceChange: (String) -> Unit,
    objectHeight: String,
    onObjectHeightChange: (String) -> Unit,
    onOk: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both offset lambdas return the negative of the full height. The panel therefore enters from
    // above its own top edge and leaves the same way, rather than sliding from below.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(animationSpec = tween(ScenarioAnimMs)) { full -> -full },
        exit = slideOutVertically(animationSpec = tween(ScenarioAnimMs)) { full -> -full },
    ) {
        // 3dp dark grey frame around the panel background
        val darkGrey = colorResource(R.color.darkGrey)
        val background = colorResource(R.color.background)
        val black = colorResource(R.color.black)
        // Modifier order matters here. The 10dp padding comes before any background, so it stays a
        // transparent margin. The dark grey fill then covers everything inside that margin, and
        // the 3dp inset lets the later background fill cover all but a 3dp ring.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .background(darkGrey)
                .padding(3.dp)
                .background(background)
        ) {
            // These constraints already have the frame padding removed, so maxWidth is the inner
            // width, not the parent's width. With a 620dp parent, 620 − 2×10 − 2×3 = 594dp, which
            // is below the threshold and picks the narrow layout.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val wide = maxWidth >= ScenarioWideMinWidth
                if (wide) {
                    ScenarioWideContent(
                        lensName = lensName,
                        cameraHeight = cameraHeight,
                        onCameraHeightChange = onCameraHeightChange,
                        objectDistance = objectDistance,
                        onObjectDistanceChange = onObjectDistanceChange,
                        objectHeight = objectHeight,
                        onObjectHeightChange = onObjectHeightChange,
                        textColor = black,
                        onOk = onOk,
                        onCancel = onCancel,
                    )
                } else {
                    ScenarioNarrowContent(
                        lensName = lensName,
                        cameraHeight = cameraHeight,
                        onCameraHeightChange = onCameraHeightChange,
                        objectDistance = objectDistance,
                        onObjectDistanceChange = onObjectDistanceChange,
                        objectHeight = objectHeight,
                        onObjectHeightChange = onObjectHeightChange,
                        textColor = black,
                        onOk = onOk,
                        onCancel = onCancel,
                    )
                }
            }
        }
    }
}

/**
 * Builds two rows. In the title row, the label and the lens name split the width equally and
 * cancel keeps its natural width. In the entry row, the three fields get equal shares of whatever
 * width ok leaves over.
 */
@Composable
private fun ScenarioWideContent(
    lensName: String,
    cameraHeight: String,
    onCameraHeightChange: (String) -> Unit,
    objectDistance: String,
    onObjectDistanceChange: (String) -> Unit,
    objectHeight: String,
    onObjectHeightChange: (String) -> Unit,
    textColor: Color,
    onOk: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp)) {
        // Title row: scenario label, lens name and cancel
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.scenario),
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = ScenarioFieldTextSize,
                textAlign = TextAlign.Center,
            )
            Text(
                text = lensName,
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = ScenarioFieldTextSize,
                textAlign = TextAlign.Center,
            )
            ScenarioActionText(
                text = stringResource(R.string.cancel),
                textColor = textColor,
                onClick = onCancel,
            )
        }
        // Entry row: the three fields and ok
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScenarioField(
                value = cameraHeight,
                onValueChange = onCameraHeightChange,
                hint = stringResource(R.string.camera_height_mm),
                keyboardType = KeyboardType.Decimal,
                textColor = textColor,
                modifier = Modifier.weight(1f),
            )
            ScenarioField(
                value = objectDistance,
                onValueChange = onObjectDistanceChange,
                hint = stringResource(R.string.object_distance_m),
                keyboardType = KeyboardType.Decimal,
                textColor = textColor,
                modifier = Modifier.weight(1f),
            )
            ScenarioField(
                value = objectHeight,
                onValueChange = onObjectHeightChange,
                hint = stringResource(R.string.object_height_m),
                keyboardType = KeyboardType.Decimal,
                textColor = textColor,
                modifier = Modifier.weight(1f),
            )
            // Adds 16dp after ok on top of the 8dp click padding that ScenarioActionText already
            // applies, so this row's last item sits further from the frame than cancel does in the
            // title row.
            ScenarioActionText(
                text = stringResource(R.string.ok),
                textColor = textColor,
                onClick = onOk,
                modifier = Modifier.padding(end = 16.dp),
            )
        }
    }
}

/**
 * Builds a light grey header strip with the label and lens name, then a row with the stacked
 * fields on the left and the actions on the right.
 */
@Composable
private fun ScenarioNarrowContent(
    lensName: String,
    cameraHeight: String,
    onCameraHeightChange: (String) -> Unit,
    objectDistance: String,
    onObjectDistanceChange: (String) -> Unit,
    objectHeight: String,
    onObjectHeightChange: (String) -> Unit,
    textColor: Color,
    onOk: () -> Unit,
    onCancel: () -> Unit,
) {
    val lightGrey = colorResource(R.color.lightGrey)
    // Caps the content at 420dp, so narrow inner widths between 420 and 599dp do not stretch the
    // fields. The extra 3dp padding sits inside the frame's own 3dp border.
    Column(modifier = Modifier.widthIn(max = 420.dp).padding(3.dp)) {
        // The light grey background is applied before the inner padding, so the grey strip also
        // fills the padded area around the two texts.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(lightGrey)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.scenario),
                color = textColor,
                fontSize = ScenarioFieldTextSize,
            )
            Text(
                text = lensName,
                color = textColor,
                fontSize = ScenarioFieldTextSize,
            )
        }
        // Weighted column with the three fields, then a column with cancel/ok.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight 1, the field column takes all the width left after the 16dp spacer and
            // the action column's natural width.
            Column(modifier = Modifier.weight(1f)) {
                ScenarioField(
                    value = cameraHeight,
                    onValueChange = onCameraHeightChange,
                    hint = stringResource(R.string.camera_height_mm),
                    keyboardType = KeyboardType.Decimal,
                    textColor = textColor,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
                ScenarioField(
                    value = objectDistance,
                    onValueChange = onObjectDistanceChange,
                    hint = stringResource(R.string.object_distance_m),
                    keyboardType = KeyboardType.Decimal,
                    textColor = textColor,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
                ScenarioField(
                    value = objectHeight,
                    onValueChange = onObjectHeightChange,
                    hint = stringResource(R.string.object_height_m),
                    keyboardType = KeyboardType.Decimal,
                    textColor = textColor,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
            }
            Spacer(Modifier.width(16.dp))
            // Stacks cancel above ok with 16dp between them, centred on each other. The outer row
            // centres this column vertically against the three fields.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ScenarioActionText(
                    text = stringResource(R.string.cancel),
                    textColor = textColor,
                    onClick = onCancel,
                )
                ScenarioActionText(
                    text = stringResource(R.string.ok),
                    textColor = textColor,
                    onClick = onOk,
                )
            }
        }
    }
}

/**
 * Draws a text label that acts as a button. clickable is applied before padding, so the 8dp
 * padding falls inside the touch area and the tap target is larger than the text itself.
 */
@Composable
private fun ScenarioActionText(
    text: String,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick).padding(8.dp),
        color = textColor,
        fontSize = ScenarioFieldTextSize,
    )
}

/**
 * White 35%-tinted box with a 1dp grey border around a text input, padded 8dp horizontally and 10dp vertically.
 */
@Composable
private fun ScenarioField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    // Each field resolves the grey border colour and builds its own style. The text and cursor
    // follow textColor, so a caller changing that one colour restyles typed text, hint and cursor
    // together.
    val grey = colorResource(R.color.grey)
    val bg = Color.White.copy(alpha = 0.35f)
    val style = TextStyle(color = textColor, fontSize = ScenarioFieldTextSize)
    // singleLine stops Enter from adding a newline. The Decimal keyboard type only asks the input
    // method for a numeric keyboard and does not filter text, so onValueChange can still receive
    // any characters, for example from a paste.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .background(bg)
            .border(1.dp, grey)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        textStyle = style,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(textColor),
        decorationBox = { inner ->
            Box {
                // The hint appears only while the value is exactly empty, drawn at 55% alpha of
                // the text colour. After one character is typed it disappears, and deleting back
                // to empty brings it back.
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        color = textColor.copy(alpha = 0.55f),
                        fontSize = ScenarioFieldTextSize,
                    )
                }
                // The editable text must be emitted here, or nothing typed would be visible.
                // Because it comes after the hint in the same Box, it is drawn over the hint at
                // the same top-start position, so the cursor sits where the hint begins.
                inner()
            }
        },
    )
}
