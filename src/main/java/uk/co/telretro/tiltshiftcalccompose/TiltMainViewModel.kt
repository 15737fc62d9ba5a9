package uk.co.telretro.tiltshiftcalccompose

// ── Constants ───────────────────────────────────────────────────────────────

private const val GRANULARITY = 100
private const val MIN_CAMERA_ANGLE = -45
private const val MAX_CAMERA_ANGLE = 45
/**
 * Focus distance is bounded in metres, 0.25 to 5000, so the lower bound stays above zero.
 */
private const val MIN_FOCUS_DISTANCE_METERS = 0.25
private const val MAX_FOCUS_DISTANCE_METERS = 5000.0
private const val FOCUS_DISTANCE_SEEK_STEPS = 10000
private const val DEFAULT_FOCUS_DISTANCE = 3000
private const val PREF_NAME = "TiltShiftCalculatorPreferences"
private const val PREFS_LENS = "prefs_lens"
private const val PREFS_COC = "prefs_coc"
