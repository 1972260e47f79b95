/*
 * Tests the settings screen: the text-size controls and changing the server. TextSizeTest drives
 * the "+", "−", typed value, reset and slider controls, checking the field and the "font_size_px"
 * preference together. It then reads the real font size from the text layout of the sample text,
 * the message input and a sent message. SettingsServerTest edits the server address from settings
 * and waits for the repository to come back online.
 */
package ru.belmevik.cbs.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.belmevik.cbs.chat.data.ChatRepository
import ru.belmevik.cbs.chat.data.ConnectionState

@RunWith(AndroidJUnit4::class)
class TextSizeTest : SignedInTest() {
    /**
     * The field text and the stored value must agree. The getInt default of 0 makes a missing
     * value fail the check.
     */
    private fun assertSize(size: Int) {
        rule.onNode(hasSetTextAction()).assert(hasText(size.toString()))
        assertEquals(size, prefs.getInt("font_size_px", 0))
    }

    private fun fontSizeOf(matcher: SemanticsMatcher): TextUnit {
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout, and the rendered font size is
        // read from it. single fails if no layout was produced.
        rule.onNode(matcher).fetchSemanticsNode().config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layout)
        return layout.single().layoutInput.style.fontSize
    }

    @Test fun textSizeControlsKeepToRangeAndApply() {
        start()
        rule.onNodeWithContentDescription("Настройки").performClick()
        // Starting from the default 14, "+" gives 15 and two presses of "−" give 13, one step
        // each.
        rule.onNodeWithText("+").performClick()
        assertSize(15)
        rule.onNodeWithText("−").performClick()
        rule.onNodeWithText("−").performClick()
        assertSize(13)
        // Out-of-range values are clamped when the IME action is performed: 30 becomes 24, and 5
        // below becomes 11.
        rule.onNode(hasSetTextAction()).performTextReplacement("30")
        rule.onNode(hasSetTextAction()).performImeAction()
        assertSize(24)
        rule.onNode(hasSetTextAction()).performTextReplacement("5")
        rule.onNode(hasSetTextAction()).performImeAction()
        assertSize(11)
        // Reset goes back to the default of 14.
        rule.onNodeWithText("Сбросить").performClick()
        assertSize(14)
        // The slider is found by its SetProgress action and set to 20.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        assertSize(20)
        assertEquals(20.sp, fontSizeOf(hasText("Пример текста сообщения")))
        pressBack()
        rule.onNodeWithText("Общий").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Крупно")
        assertEquals(20.sp, fontSizeOf(hasSetTextAction()))
        rule.onNodeWithContentDescription("Отправить").performClick()
        // The matcher leaves out the input field, so only the sent message is matched.
        rule.waitUntil(TIMEOUT) { rule.onAllNodes(hasText("Крупно") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(20.sp, fontSizeOf(hasText("Крупно") and !hasSetTextAction()))
    }
}

@RunWith(AndroidJUnit4::class)
class SettingsServerTest : SignedInTest() {
    @Test fun settingsDialogChangesServerAndReconnects() {
        start()
        rule.waitUntil(TIMEOUT) { ChatRepository.connection.value == ConnectionState.ONLINE }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Изменить сервер").performClick()
        // Using the same port with the host name localhost makes the address differ as text while
        // it still reaches the test server.
        val other = "http://localhost:${server.port}"
        // The trailing slash must be stripped before the address is stored, as the check below
        // expects the bare address.
        rule.onNode(hasSetTextAction() and hasText(server.url)).performTextReplacement("$other/")
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitForText(other)
        assertEquals(other, prefs.getString("server_url", null))
        // After the change the repository must reconnect to the new address and report ONLINE
        // again.
        rule.waitUntil(TIMEOUT) { ChatRepository.connection.value == ConnectionState.ONLINE }
        pressBack()
        rule.waitForText("Руководство")
    }
}
