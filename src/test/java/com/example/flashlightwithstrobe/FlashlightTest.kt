/*
 * Runs MainActivity under Robolectric against a fake camera service and checks the torch, the
 * click tone and the on-screen text. Each test registers fake cameras through addCamera, then
 * launches the activity with start, which stores the scenario so close can shut it after the test.
 * The switch, strobe and text helpers query the Compose tree, while torch and clicks read the
 * camera and tone shadows. Permission tests deliver the request result by hand through
 * answerPermission, and the strobe test steps the Compose clock itself.
 */
package com.example.flashlightwithstrobe

import android.Manifest.permission.CAMERA
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class FlashlightTest {
    /**
     * An empty compose rule launches nothing itself; it attaches to the activity that start
     * launches through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the app's CameraManager, holding the cameras the tests register and the torch
     * modes they read back.
     */
    private val cameras = shadowOf(app.getSystemService(CameraManager::class.java))

    /**
     * Registers one camera with the given lens direction and flash availability; hasFlash defaults
     * to true, so only the no-flash cases pass false.
     */
    private fun addCamera(id: String, facing: Int, hasFlash: Boolean = true) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash)
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        cameras.addCamera(id, characteristics)
    }

    /**
     * Set only by start; close reads it after every test, so a test that never calls start would
     * make the lateinit access throw.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * With granted true, CAMERA is granted before launch, so the activity starts already holding
     * it; with false, the test answers the request later through answerPermission.
     */
    private fun start(granted: Boolean = true): ActivityScenario<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(CAMERA)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return scenario
    }

    @After
    fun close() = scenario.close()

    /**
     * Takes the first clickable node as the switch, so this relies on the switch coming before
     * every other clickable node in the tree.
     */
    private fun switch() = compose.onAllNodes(hasClickAction()).onFirst()
    private fun strobe() = compose.onNodeWithText("Strobe")
    /**
     * True when at least one node shows exactly this text; the tests use it to check both presence
     * and absence.
     */
    private fun text(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The shadow has no torch state for a camera that was never written.
    private fun torch(id: String = "0") = runCatching { cameras.getTorchMode(id) }.getOrDefault(false)
    /**
     * Counts every tone played through the shadow tone generator, which the tests compare with the
     * number of accepted taps.
     */
    private fun clicks() = ShadowToneGenerator.getPlayedTones().size

    /**
     * Native graphics mode lets view.draw put real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsOffSwitchAndStrobeRow() {
        addCamera("0", LENS_FACING_BACK)
        start().onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Writes the screenshot under target, relative to the working directory; the quality
            // value has no effect on PNG output.
            File("target").mkdirs()
            File("target/flashlight.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertTrue(text("Strobe"))
        assertFalse(text("Tap switch to grant camera permission."))
        assertFalse(text("No camera flash found on this device."))
        assertFalse(torch())
    }

    @Test
    fun tapsSwitchTorchAndClick() {
        addCamera("0", LENS_FACING_BACK)
        start()
        // Each tap is expected to toggle the torch and play one tone, so two taps leave the torch
        // off and two tones played.
        switch().performClick()
        assertTrue(torch())
        assertEquals(1, clicks())
        switch().performClick()
        assertFalse(torch())
        assertEquals(2, clicks())
    }

    @Test
    fun picksBackFlashCameraThenAnyFlashCamera() {
        // The front camera 0 is registered before the back camera 1, so the test passes only if
        // the choice follows lens direction rather than list order.
        addCamera("0", LENS_FACING_FRONT)
        addCamera("1", LENS_FACING_BACK)
        start()
        switch().performClick()
        assertTrue(torch("1"))
        assertFalse(torch("0"))
    }

    @Test
    fun fallsBackToFrontFlashCamera() {
        // The back camera lacks a flash, so the front camera with a flash is the expected
        // fallback.
        addCamera("0", LENS_FACING_BACK, hasFlash = false)
        addCamera("1", LENS_FACING_FRONT)
        start()
        switch().performClick()
        assertTrue(torch("1"))
    }

    @Test
    fun withoutFlashSaysSoAndDisablesControls() {
        addCamera("0", LENS_FACING_BACK, hasFlash = false)
        start()
        assertTrue(text("No camera flash found on this device."))
        switch().assertIsNotEnabled()
        strobe().assertIsNotEnabled()
        // A tap on the disabled switch must neither light the torch nor play a tone.
        switch().performClick()
        assertFalse(torch())
        assertEquals(0, clicks())
    }

    /**
     * Answers the pending permission request by hand, because no dialog runs under Robolectric.
     */
    private fun answerPermission(result: Int) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Checks that the request asked for CAMERA and nothing else.
            assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
            // The grant is recorded in the shadow before the callback, so any permission check
            // made during the callback sees it.
            if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        // Lets Compose finish recomposing before the caller's assertions run.
        compose.waitForIdle()
    }

    @Test
    fun grantedPermissionReplaysTheTap() {
        addCamera("0", LENS_FACING_BACK)
        start(granted = false)
        assertTrue(text("Tap switch to grant camera permission."))
        strobe().assertIsNotEnabled()
        // Without permission this tap must leave the torch off; the grant at the next step is
        // expected to replay it and light the torch.
        switch().performClick()
        assertFalse(torch())
        answerPermission(PERMISSION_GRANTED)
        assertTrue(torch())
        assertFalse(text("Tap switch to grant camera permission."))
    }

    @Test
    fun deniedPermissionLeavesTorchOff() {
        addCamera("0", LENS_FACING_BACK)
        start(granted = false)
        switch().performClick()
        answerPermission(PERMISSION_DENIED)
        assertFalse(torch())
        assertTrue(text("Tap switch to grant camera permission."))
    }

    @Test
    fun strobeBlinksUntilUncheckedOrSwitchedOff() {
        addCamera("0", LENS_FACING_BACK)
        start()
        // With auto-advance off, time moves only on the explicit steps, so the samples at 64, 184,
        // 304 and 424 ms must read on, off, on, off.
        compose.mainClock.autoAdvance = false
        strobe().performClick()
        compose.mainClock.advanceTimeBy(64)
        assertTrue(torch())
        compose.mainClock.advanceTimeBy(120)
        assertFalse(torch())
        compose.mainClock.advanceTimeBy(120)
        assertTrue(torch())
        compose.mainClock.advanceTimeBy(120)
        assertFalse(torch())
        // Unchecking strobe is expected to leave a steady light: on at 64 ms and still on 500 ms
        // later.
        strobe().performClick()
        compose.mainClock.advanceTimeBy(64)
        assertTrue(torch())
        compose.mainClock.advanceTimeBy(500)
        assertTrue(torch())
        // Strobe is checked again and the switch is then tapped, so the torch must stay off, with
        // no blinking, 500 ms later.
        strobe().performClick()
        compose.mainClock.advanceTimeBy(64)
        switch().performClick()
        compose.mainClock.advanceTimeBy(500)
        assertFalse(torch())
    }

    @Test
    fun leavingTheScreenTurnsTorchOff() {
        addCamera("0", LENS_FACING_BACK)
        start()
        switch().performClick()
        assertTrue(torch())
        // Destroying the activity is expected to turn the torch off.
        scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(torch())
    }

    @Test
    fun failedTorchWriteKeepsSwitchState() {
        addCamera("0", LENS_FACING_BACK)
        start()
        // With camera 0 removed, the first tap's torch write fails; after re-adding it, a single
        // tap lights the torch, which holds only if the failed tap left the switch off.
        cameras.removeCamera("0")
        switch().performClick()
        addCamera("0", LENS_FACING_BACK)
        switch().performClick()
        assertTrue(torch())
    }
}
