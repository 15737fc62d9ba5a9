/*
 * Builds the main screen: a camera view fills a weighted box, with a toolbar of mode radios, a
 * sensor spinner, a lens spinner and an overflow menu laid over its top, plus a parameter overlay
 * and a scenario panel. Data flows one way: the view model's ui state is collected, then pushed
 * into classic Android views by AndroidView update blocks, while those views' listeners call model
 * methods back. The three scenario inputs live as local remembered strings until OK parses them. A
 * movement sensor starts when the screen enters composition and is paused when it leaves. A
 * non-null user message in state opens an alert dialog drawn after the main layout.
 */
package uk.co.telretro.tiltshiftcalccompose.ui

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.telretro.tiltshiftcalccompose.R
import uk.co.telretro.tiltshiftcalccompose.TiltMainViewModel
import uk.co.telretro.tiltshiftcalccompose.lens.defaultLensList
import uk.co.telretro.tiltshiftcalccompose.movement.MovementSensor
import uk.co.telretro.tiltshiftcalccompose.ui.controls.ScenarioPanel
import uk.co.telretro.tiltshiftcalccompose.ui.controls.TiltParamsOverlay
import uk.co.telretro.tiltshiftcalccompose.view.CameraView

/**
 * Height of the toolbar box that sits over the top of the camera view; the radio group and
 * spinners inside it are 40dp high so they fit.
 */
private val topToolbarHeight = 48.dp

/**
 * Full-screen camera + overlays.
 */
@Composable
fun TiltMainScreen(
    modifier: Modifier = Modifier,
    model: TiltMainViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state recomposes the
    // screen, and because the AndroidView update blocks read ui, they rerun and resync the native
    // views.
    val ui by model.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    // Scenario inputs are held here rather than in the model. They are plain remember, not
    // rememberSaveable, so they reset if the activity is recreated. They are never cleared after
    // OK or Cancel, so reopening the panel shows the last typed values.
    var scenarioCameraHeight by remember { mutableStateOf("") }
    var scenarioObjectDistance by remember { mutableStateOf("") }
    var scenarioObjectHeight by remember { mutableStateOf("") }
    // True whenever the model has a parameter index under edit. It greys the readout text and
    // disables the radios and both spinners, so mode, sensor and lens cannot change mid-edit.
    val editingParam = ui.editingParamIndex != null
    val readoutLightGrey = colorResource(R.color.lightGrey)
    // Color.Unspecified makes Text fall back to its default content color when not editing.
    val readoutColor = if (editingParam) readoutLightGrey else Color.Unspecified

    // Keyed on Unit, so the sensor is created once per entry into composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        val sensor =
            MovementSensor(context, 0.67f) { x, y, z ->
                model.onPhoneOrientation(x, y, z)
            }
        // Availability is reported before onResume, so the model knows whether readings can arrive
        // before any do.
        model.setOrientationSensorAvailable(sensor.isAvailable)
        sensor.onResume()
        // On leaving composition the sensor stops first, then the model is told orientation is
        // paused, so no reading arrives after that notice from this path.
        onDispose {
            sensor.onPause()
            model.onOrientationPaused()
        }
    }

    // systemBarsPadding keeps the camera and toolbar clear of the status and navigation bars; the
    // background color shows in any space the children leave.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .systemBarsPadding()
                .background(colorResource(R.color.background)),
    ) {
        // Camera host + overlays.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
        ) {
            // The factory runs once per view instance and hands it to the model; with no update
            // block, state changes never touch this view from here. Children later in the Box draw
            // over it.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    CameraView(ctx).apply {
                        layoutParams =
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                        // The literal is an ARGB value with full alpha, so this background is
                        // opaque.
                        setBackgroundColor(0xFFA0A0A0.toInt())
                        model.attachCamera(this)
                    }
                },
            )

            // Declared after the camera view, so it draws on top of it at the top edge.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(topToolbarHeight)
                        // Room for the overflow menu button (~48dp).
                        .padding(end = 48.dp),
            ) {
                // Top-right controls
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The RadioGroup is built once; its listener turns the checked button into a
                    // mode number, and the update block mirrors the model's interactionMode back
                    // onto the buttons.
                    AndroidView(
                        modifier =
                            Modifier
                                .height(40.dp)
                                .padding(end = 5.dp),
                        factory = { ctx ->
                            RadioGroup(ctx).apply {
                                layoutParams =
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                    )
                                orientation = LinearLayout.HORIZONTAL
                                val accent =
                                    ColorStateList.valueOf(
                                        ContextCompat.getColor(ctx, R.color.colorAccent),
                                    )

                                // Each button gets a generated id, since RadioGroup.check and the
                                // listener both work by id and the ids must be distinct.
                                fun radio(label: String) =
                                    RadioButton(ctx).apply {
                                        id = View.generateViewId()
                                        text = label
                                        textSize = 15f
                                        buttonTintList = accent
                                    }

                                val pnzBtn = radio("PnZ")
                                val fp1 = radio("FP1")
                                val fp2 = radio("FP2")
                                addView(pnzBtn)
                                addView(fp1)
                                addView(fp2)
                                // PnZ is checked before the listener is attached, so this initial
                                // check does not call onModeChanged.
                                check(pnzBtn.id)
                                setOnCheckedChangeListener { _, checkedId ->
                                    model.onModeChanged(
                                        when (checkedId) {
                                            // For example, tapping FP2 sends onModeChanged(2); any
                                            // id not matching FP1 or FP2, including -1 when the
                                            // group is cleared, sends 0.
                                            fp1.id -> 1
                                            fp2.id -> 2
                                            else -> 0
                                        },
                                    )
                                }
                            }
                        },
                        update = { rg ->
                            val target =
                                when (ui.interactionMode) {
                                    // Children are picked by position, which depends on the
                                    // addView order PnZ, FP1, FP2. Mode 1 picks FP1, mode 2 picks
                                    // FP2, and any other value picks PnZ.
                                    1 -> rg.getChildAt(1)
                                    2 -> rg.getChildAt(2)
                                    else -> rg.getChildAt(0)
                                }
                            if (target is RadioButton && rg.checkedRadioButtonId != target.id) {
                                // Checking only on a mismatch avoids firing the listener on every
                                // recomposition; when it does fire, it reports back the mode the
                                // model already holds.
                                rg.check(target.id)
                            }
                            val tint =
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        rg.context,
                                        if (editingParam) R.color.lightGrey else R.color.colorAccent,
                                    ),
                                )
                            for (i in 0 until rg.childCount) {
                                (rg.getChildAt(i) as? RadioButton)?.apply {
                                    // While editing, all three buttons are disabled and tinted
                                    // light grey; otherwise they are enabled with the accent tint.
                                    isEnabled = !editingParam
                                    buttonTintList = tint
                                }
                            }
                        },
                    )

                    Text(
                        modifier = Modifier.padding(start = 4.dp),
                        text = stringResource(R.string.sensor_prompt),
                        color = readoutColor,
                        fontSize = 16.sp,
                    )

                    // Sensor spinner: the factory fills it from sensorOptions at creation time,
                    // and the update block rebuilds the adapter when the option count changes,
                    // then syncs the selection and enabled state.
                    AndroidView(
                        modifier =
                            Modifier
                                .height(40.dp)
                                .padding(start = 4.dp),
                        factory = { ctx ->
                            Spinner(ctx).apply {
                                layoutParams =
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                    )
                                adapter =
                                    ArrayAdapter(
                                        ctx,
                                        android.R.layout.simple_spinner_item,
                                        ui.sensorOptions,
                                    ).apply {
                                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                    }
                                onItemSelectedListener =
                                    object : AdapterView.OnItemSelectedListener {
                                        override fun onItemSelected(
                                            parent: AdapterView<*>?,
                                            view: View?,
                                            position: Int,
                                            id: Long,
                                        ) {
                                            // A Spinner also calls onItemSelected for its initial
                                            // selection and after setSelection, so the model can
                                            // get position 0 at first layout and echoes of
                                            // positions it set itself.
                                            model.onSensorSelected(position)
                                        }

                                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                                    }
                            }
                        },
                        update = { spin ->
                            val a = spin.adapter as ArrayAdapter<*>?
                            if (a == null || a.count != ui.sensorOptions.size) {
                                // Only the count is compared, so a new list of the same size keeps
                                // the existing adapter and its labels.
                                spin.adapter =
                                    ArrayAdapter(
                                        spin.context,
                                        android.R.layout.simple_spinner_item,
                                        ui.sensorOptions,
                                    ).apply {
                                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                    }
                            }
                            if (spin.selectedItemPosition != ui.sensorIndex) {
                                // setSelection runs only on a mismatch; the listener then reports
                                // the same index back to onSensorSelected.
                                spin.setSelection(ui.sensorIndex)
                            }
                            spin.isEnabled = !editingParam
                        },
                    )

                    AndroidView(
                        modifier =
                            Modifier
                                .height(40.dp)
                                .padding(start = 4.dp),
                        factory = { ctx ->
                            Spinner(ctx).apply {
                                layoutParams =
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                    )
                                // The factory fills the lens spinner from defaultLensList, not
                                // from ui.lenses; the update block replaces the adapter with
                                // ui.lenses names whenever the two counts differ.
                                val lensNames = defaultLensList().map { it.name }
                                adapter =
                                    ArrayAdapter(
                                        ctx,
                                        android.R.layout.simple_spinner_item,
                                        lensNames,
                                    ).apply {
                                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                    }
                                onItemSelectedListener =
                                    object : AdapterView.OnItemSelectedListener {
                                        override fun onItemSelected(
                                            parent: AdapterView<*>?,
                                            view: View?,
                                            position: Int,
                                            id: Long,
                                        ) {
                                            model.onLensSelected(position)
                                        }

                                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                                    }
                            }
                        },
                        update = { spin ->
                            val names = ui.lenses.map { it.name }
                            val a = spin.adapter as ArrayAdapter<*>?
                            if (a == null || a.count != names.size) {
                                spin.adapter =
                                    ArrayAdapter(
                                        spin.context,
                                        android.R.layout.simple_spinner_item,
                                        names,
                                    ).apply {
                                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                    }
                            }
                            if (spin.selectedItemPosition != ui.lensIndex) {
                                // For example, if lensIndex is 2 and the spinner shows 0, this
                                // selects position 2 and the listener then calls
                                // onLensSelected(2).
                                spin.setSelection(ui.lensIndex)
                            }
                            spin.isEnabled = !editingParam && ui.lensSpinnerEnabled
                        },
                    )

                    Box(modifier = Modifier.padding(start = 8.dp)) {
                        // menuExpanded is local state; the button opens the menu, and each item
                        // below closes it before calling the model.
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(
                                imageVector = Icons.Filled.MoreVert,
                                contentDescription = stringResource(R.string.overflow_menu),
                            )
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.action_set_camera_angle)) },
                                onClick = {
                                    menuExpanded = false
                                    model.onSetCameraAngleFromPhone()
                                },
                                enabled = ui.setCameraAngleEnabled,
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.action_zero_lens_angle)) },
                                onClick = {
                                    menuExpanded = false
                                    model.zeroLensAngle()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.action_zero_camera_angle)) },
                                onClick = {
                                    menuExpanded = false
                                    model.zeroCameraAngle()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.action_reset_touch)) },
                                onClick = {
                                    menuExpanded = false
                                    model.resetTouchPoints()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.action_reset_all)) },
                                onClick = {
                                    menuExpanded = false
                                    model.resetAll()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.action_scenario)) },
                                onClick = {
                                    menuExpanded = false
                                    model.showScenario()
                                },
                            )
                        }
                    }
                }
            }

            // Drawn after the toolbar, so within this Box it sits above both the camera view and
            // the toolbar.
            TiltParamsOverlay(model)

            // getOrNull keeps an out-of-range lensIndex, such as any index when lenses is empty,
            // from throwing; the panel then shows the generic lens string.
            val lensTitle = ui.lenses.getOrNull(ui.lensIndex)?.name ?: stringResource(R.string.lens)
            // Visibility comes from the model, while the three field values are hoisted into the
            // local strings above; each change callback simply stores the new text.
            ScenarioPanel(
                visible = ui.scenarioVisible,
                lensName = lensTitle,
                cameraHeight = scenarioCameraHeight,
                onCameraHeightChange = { scenarioCameraHeight = it },
                objectDistance = scenarioObjectDistance,
                onObjectDistanceChange = { scenarioObjectDistance = it },
                objectHeight = scenarioObjectHeight,
                onObjectHeightChange = { scenarioObjectHeight = it },
                onOk = {
                    val cameraHeight = scenarioCameraHeight.toIntOrNull()
                    val objectDistance = scenarioObjectDistance.toFloatOrNull()
                    val objectHeight = scenarioObjectHeight.toFloatOrNull()
                    if (cameraHeight != null && objectDistance != null && objectHeight != null) {
                        // All three fields must parse before anything runs. The camera height is an
                        // Int, so "12.5" is rejected, while the distance and object height accept
                        // decimals. For example, "15", "24" and "3.5" give runScenario(15, 24f, 3.5f).
                        // If any field fails to parse, the panel stays open with no message.
                        model.runScenario(cameraHeight, objectDistance, objectHeight)
                        // Dismissal happens only after a successful parse and run, so bad input
                        // leaves the panel open.
                        model.dismissScenario()
                    }
                },
                onCancel = { model.dismissScenario() },
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth(),
            )
        }
    }

    // The dialog sits outside the Column, so it shows whenever userMessage is non-null, whatever
    // the layout below is doing.
    val message = ui.userMessage
    if (message != null) {
        // Both tapping outside and the OK text call dismissUserMessage, which is expected to clear
        // the message and so remove the dialog. The title is always the scenario string, whatever
        // produced the message.
        AlertDialog(
            onDismissRequest = { model.dismissUserMessage() },
            title = { Text(stringResource(R.string.scenario)) },
            text = { Text(message) },
            confirmButton = {
                Text(
                    modifier =
                        Modifier
                            .clickable { model.dismissUserMessage() }
                            .padding(16.dp),
                    text = stringResource(R.string.ok),
                )
            },
        )
    }
}
