/*
 * Checks, on MainActivity under Robolectric, the dialog the EPG rail button opens on the free plan
 * and the exit confirmation. The order-0 rule sets the free plan and deletes every saved list
 * before the order-1 Compose rule launches the activity. The Pro test finds the device code on
 * screen, submits an empty code and then a wrong one, checks that the plan stays free and closes
 * the dialog. The exit test opens the confirmation three times, closing it with Cancelar, then
 * with back, and finally accepting with Salir.
 */
package com.lorbevan.tv.ui.pro

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.LorbeVanApplication
import com.lorbevan.tv.MainActivity
import com.lorbevan.tv.data.settings.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** "Hazte Pro" desde la EPG del rail en el plan gratis, y la confirmación de Salir. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class ProAndExitTest {
    /**
     * A getter, so each use fetches the application context at that moment.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LorbeVanApplication>()

    /**
     * Order 0 runs before the Compose rule at order 1, so the stores are reset before the activity
     * launches.
     */
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() = runBlocking {
            app.dataStore.edit { it[booleanPreferencesKey("is_pro")] = false }
            app.settingsRepository.savedLists.first().forEach { app.settingsRepository.delete(it.id) }
        }
    }

    /**
     * Uses the default dispatcher.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun proDialogShowsTheDeviceCodeAndRefusesEmptyAndWrongCodes() {
        // The code comes straight from the repository, so the dialog must show this same value.
        val code = app.settingsRepository.deviceCode()
        // Counts the nodes showing the code before the click, so the later check needs at least
        // one more.
        val before = compose.onAllNodesWithText(code).fetchSemanticsNodes().size
        compose.onNodeWithContentDescription("EPG").performClick()
        assertTrue(compose.onAllNodesWithText(code).fetchSemanticsNodes().size > before)

        // Pressing Activar Pro while the field is still empty must show the invalid-code message.
        compose.onNodeWithText("Activar Pro").performClick()
        compose.onNodeWithText("Código no válido.").assertExists()
        // The dialog's field is found as the editable node that holds focus, with no text or tag
        // needed.
        val field = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and isFocused())
        // The D-pad centre key goes to the field first, as a remote would send it, before the text
        // is typed.
        field.performKeyInput { pressKey(Key.DirectionCenter) }
        field.performTextInput("WRONGCODE")
        compose.onNodeWithText("Activar Pro").performClick()
        // Lets the activation attempt settle before the message and the stored plan are read.
        compose.waitForIdle()
        compose.onNodeWithText("Código no válido.").assertExists()
        // A wrong code must leave isPro false.
        assertFalse(runBlocking { app.settingsRepository.isPro.first() })

        compose.onNodeWithText("Cerrar").performClick()
        // Once Cerrar dismisses the dialog, its Activar Pro button is gone.
        compose.onNodeWithText("Activar Pro").assertDoesNotExist()
    }

    @Test
    fun exitConfirmClosesOnCancelarAndBackAndSalirFinishes() {
        openExit()
        compose.onNodeWithText("Cancelar").performClick()
        compose.onNodeWithText("¿Quieres salir?").assertDoesNotExist()

        openExit()
        // Back is sent through the dispatcher on the UI thread; it must close the dialog without
        // finishing the activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("¿Quieres salir?").assertDoesNotExist()
        assertFalse(compose.activity.isFinishing)

        openExit()
        // Salir is on both the rail and the dialog; onLast takes the match that comes last in the
        // tree, which the test expects to be the dialog's button.
        compose.onAllNodesWithText("Salir").onLast().performClick()
        // isFinishing is true once finish() has been called.
        assertTrue(compose.activity.isFinishing)
    }

    /** Salir on the rail: an icon while the rail is closed, a label once it has focus. */
    private fun openExit() {
        // The dialog is not open yet, so the first match is the rail's entry.
        compose.onAllNodes(hasContentDescription("Salir") or hasText("Salir")).onFirst().performClick()
        compose.onNodeWithText("¿Quieres salir?").assertExists()
    }
}
