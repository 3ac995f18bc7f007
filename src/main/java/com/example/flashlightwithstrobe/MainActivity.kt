/*
 * Runs a one-screen flashlight that switches the device torch through the camera2 CameraManager,
 * with an optional strobe that blinks it. FlashlightScreen holds all state (torch, strobe,
 * permission, a deferred tap) and passes it down to FlashlightContent, which only draws it and
 * reports taps back through callbacks. Taps go through toggleTorch, which updates Compose state
 * only after setTorchSafely reports a successful write. Effects keyed on that state replay a tap
 * made before permission was granted and run the blink loop. A dispose hook turns the torch off
 * and releases the sound player.
 */
package com.example.flashlightwithstrobe

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.flashlightwithstrobe.ui.theme.FlashlightWithStrobeTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge, which is why the status text and strobe row pad
        // themselves past the system bars.
        enableEdgeToEdge()
        setContent {
            FlashlightWithStrobeTheme {
                FlashlightScreen()
            }
        }
    }
}

@Composable
fun FlashlightScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val cameraManager = remember {
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    val soundPlayer = remember { ButtonSoundPlayer(context) }
    // Looked up once per CameraManager; null means no usable flash, which disables the switch and
    // strobe row below.
    val cameraId = remember(cameraManager) { findBackCameraWithFlash(cameraManager) }
    var isTorchOn by remember { mutableStateOf(false) }
    var isStrobeEnabled by remember { mutableStateOf(false) }
    // Set when the switch is tapped without camera permission, so that the tap takes effect once
    // permission is granted.
    var pendingTorchToggle by remember { mutableStateOf(false) }
    // Checked only on first composition; after that, only the launcher result updates it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
    }

    // Performs the toggle that was requested before the permission was granted
    LaunchedEffect(hasCameraPermission, pendingTorchToggle) {
        // A denied request leaves the flag set, so the toggle still happens if permission is
        // granted later.
        if (hasCameraPermission && pendingTorchToggle) {
            // Cleared before toggling because this key change relaunches the effect; the new run
            // then sees false and does not toggle a second time.
            pendingTorchToggle = false
            toggleTorch(cameraId, cameraManager, isTorchOn) { isTorchOn = it }
        }
    }

    // Any key change cancels the running coroutine at its next delay and starts a new one, which
    // is how the blink loop stops or restarts.
    LaunchedEffect(isTorchOn, isStrobeEnabled, cameraId, hasCameraPermission) {
        if (cameraId == null || !hasCameraPermission) {
            return@LaunchedEffect
        }

        // Holds the torch steady at isTorchOn. Turning strobe off mid-blink with the torch still
        // on lands here with true, so a lamp left dark by the off half is lit again.
        if (!isTorchOn || !isStrobeEnabled) {
            setTorchSafely(cameraManager, cameraId, isTorchOn)
            return@LaunchedEffect
        }

        // Blink the torch while both the torch and strobe are enabled
        while (isTorchOn && isStrobeEnabled) {
            setTorchSafely(cameraManager, cameraId, true)
            // 120 ms lit plus 120 ms dark gives a 240 ms cycle, roughly four flashes per second.
            delay(120)
            // Rechecked between the halves so a state change during the lit half skips the off
            // write.
            if (!isTorchOn || !isStrobeEnabled) break
            setTorchSafely(cameraManager, cameraId, false)
            delay(120)
        }
    }

    // Keyed on Unit, so it runs only when the screen leaves composition. onDispose reads the
    // current isTorchOn through the state delegate, not the value from first composition.
    DisposableEffect(Unit) {
        onDispose {
            // During strobe isTorchOn stays true even in a dark half, so the torch is written off
            // either way.
            if (cameraId != null && isTorchOn) {
                setTorchSafely(cameraManager, cameraId, enabled = false)
            }
            soundPlayer.release()
        }
    }

    FlashlightContent(
        isTorchOn = isTorchOn,
        hasFlash = cameraId != null,
        hasCameraPermission = hasCameraPermission,
        isStrobeEnabled = isStrobeEnabled,
        modifier = modifier,
        onStrobeChanged = {
            isStrobeEnabled = it
            if (it && !isTorchOn && cameraId != null && hasCameraPermission) {
                // Turning strobe on while the torch is off also turns the torch on, since the
                // blink loop runs only when both are true; a failed write leaves it off.
                toggleTorch(cameraId, cameraManager, isTorchOn) { isTorchOn = it }
            }
        },
        onToggle = {
            soundPlayer.play()
            if (cameraId != null) {
                // Without permission the tap is deferred, not dropped: the flag plus the launcher
                // result drive the first LaunchedEffect.
                if (hasCameraPermission) {
                    toggleTorch(cameraId, cameraManager, isTorchOn) { isTorchOn = it }
                } else {
                    pendingTorchToggle = true
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        }
    )
}

@Preview(showBackground = true)
@Composable
private fun FlashlightPreview() {
    FlashlightWithStrobeTheme {
        FlashlightContent(
            isTorchOn = false,
            hasFlash = true,
            hasCameraPermission = true,
            isStrobeEnabled = false,
            onStrobeChanged = {},
            onToggle = {}
        )
    }
}

@Composable
fun FlashlightContent(
    isTorchOn: Boolean,
    hasFlash: Boolean,
    hasCameraPermission: Boolean,
    isStrobeEnabled: Boolean,
    modifier: Modifier = Modifier,
    onStrobeChanged: (Boolean) -> Unit,
    onToggle: () -> Unit
) {
    // The missing-flash message takes priority, because with no flash a permission grant could not
    // enable anything.
    val statusText = when {
        !hasFlash -> "No camera flash found on this device."
        !hasCameraPermission -> "Tap switch to grant camera permission."
        else -> null
    }
    val imageRes = if (isTorchOn) R.drawable.switch_on else R.drawable.switch_off

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The full-screen switch image is the tap target. It stays clickable without permission so
        // that a tap can start the permission request.
        Image(
            painter = painterResource(id = imageRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    enabled = hasFlash,
                    onClick = onToggle
                ),
            contentScale = ContentScale.FillBounds
        )

        Column(
            modifier = Modifier.statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            if (statusText != null) {
                Text(
                    text = statusText,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        // The whole row is toggleable and the Checkbox has a null onCheckedChange, so a click
        // anywhere on the row reaches onStrobeChanged exactly once. The row is disabled until
        // there is both a flash and permission.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp)
                .background(
                    color = Color(0x66000000),
                    shape = RoundedCornerShape(14.dp)
                )
                .toggleable(
                    value = isStrobeEnabled,
                    enabled = hasFlash && hasCameraPermission,
                    onValueChange = onStrobeChanged
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Checkbox(
                checked = isStrobeEnabled,
                onCheckedChange = null,
                enabled = hasFlash && hasCameraPermission,
                colors = CheckboxDefaults.colors(
                    checkedColor = Color(0xFF57D2FF),
                    uncheckedColor = Color(0xFF57D2FF),
                    checkmarkColor = Color.Black
                )
            )
            Text(
                text = "Strobe",
                color = Color(0xFF57D2FF),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Flips the torch relative to the isTorchOn passed in, and calls setTorchState only when the write
 * succeeds. If the write fails, the state keeps its old value and the UI keeps showing it.
 */
private fun toggleTorch(
    cameraId: String?,
    cameraManager: CameraManager,
    isTorchOn: Boolean,
    setTorchState: (Boolean) -> Unit
) {
    if (cameraId == null) return
    val nextValue = !isTorchOn
    if (setTorchSafely(cameraManager, cameraId, nextValue)) {
        setTorchState(nextValue)
    }
}

/**
 * Makes two passes over the camera list: the first returns a back-facing camera with a flash, and
 * the second accepts any camera with a flash. Example: front camera "1" with a flash and back
 * camera "0" without one gives "1" from the second pass. With no flash anywhere, it returns null.
 */
private fun findBackCameraWithFlash(cameraManager: CameraManager): String? {
    for (cameraId in cameraManager.cameraIdList) {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        // The characteristic may be null, so only an explicit true counts as having a flash.
        val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
        if (hasFlash && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return cameraId
        }
    }

    // Fall back to any camera that has a flash
    for (cameraId in cameraManager.cameraIdList) {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
            return cameraId
        }
    }

    return null
}

/**
 * Returns whether setTorchMode completed without throwing. Every exception becomes false, so
 * callers decide what a failed write means.
 */
private fun setTorchSafely(
    cameraManager: CameraManager,
    cameraId: String,
    enabled: Boolean
): Boolean {
    return try {
        cameraManager.setTorchMode(cameraId, enabled)
        true
    } catch (_: Exception) {
        false
    }
}
