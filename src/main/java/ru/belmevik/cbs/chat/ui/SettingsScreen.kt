/*
 * Renders a settings screen that keeps no font size of its own. The caller owns fontSize and
 * receives every change through onFontSizeChange. The screen itself holds only the draft text of
 * the size field and whether the server dialog is open. The minus, plus and reset buttons and the
 * text field all go through applyFontSize, which parses the value, clamps it to
 * MIN_FONT_SIZE..MAX_FONT_SIZE and rewrites the draft; the slider clamps on its own. A URL
 * confirmed in ServerUrlDialog is passed to onServerChange, and the dialog then closes.
 */
package ru.belmevik.cbs.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.belmevik.cbs.chat.data.SessionStore.Companion.DEFAULT_FONT_SIZE
import ru.belmevik.cbs.chat.data.SessionStore.Companion.MAX_FONT_SIZE
import ru.belmevik.cbs.chat.data.SessionStore.Companion.MIN_FONT_SIZE

// ---------------------------------------------------------------------------------------------
// Экран настроек: сверху поле «Размер текста» с числовым бегунком/вводом, затем смена сервера.
// ---------------------------------------------------------------------------------------------
@Composable
fun SettingsScreen(
    fontSize: Int,
    onFontSizeChange: (Int) -> Unit,
    serverUrl: String,
    onServerChange: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Held with plain remember, so an open dialog is not restored if the activity is recreated.
    var showServerDialog by remember { mutableStateOf(false) }
    // Keyed on fontSize, so whenever the caller delivers a new size from the slider, buttons or
    // reset, the draft is rebuilt and any unapplied typing is dropped. The lambda below falls back
    // to the current fontSize when the draft is empty: clearing the field and leaving it restores,
    // say, 14 rather than failing. An entry such as 99 is clamped to MAX_FONT_SIZE and written
    // back into the field, so the field shows the applied value even when the key does not change.
    var fontSizeText by remember(fontSize) { mutableStateOf(fontSize.toString()) }

    // Разбирает введённое значение, ограничивает его диапазоном 11..24 и применяет.
    val applyFontSize: (String) -> Unit = { raw ->
        val n = (raw.toIntOrNull() ?: fontSize).coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
        onFontSizeChange(n)
        fontSizeText = n.toString()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(cbsBackground)
            .statusBarsPadding()
    ) {
        // Top bar with the back arrow and the title on the panel background.
        Row(
            Modifier
                .fillMaxWidth()
                .background(cbsPanel)
                .padding(start = 6.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Text("←", color = cbsText, fontSize = 20.sp) }
            Text("Настройки", color = cbsText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Text("Размер текста", color = cbsText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Базовый размер шрифта интерфейса и сообщений. 14 px — обычный вид.",
                color = cbsDim, fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Steps from the applied fontSize, not from the draft text. At either bound, the
                // clamp in applyFontSize turns a press into a report of the same value.
                IconButton(
                    onClick = { applyFontSize((fontSize - 1).toString()) },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(cbsElevated)
                ) { Text("−", color = cbsText, fontSize = 20.sp) }
                Spacer(Modifier.width(10.dp))
                // Each edit keeps only digits, at most two of them, so pasting "1a57" leaves "15".
                // The draft is applied on Done or when the field loses focus, never on each
                // keystroke.
                OutlinedTextField(
                    value = fontSizeText,
                    onValueChange = { fontSizeText = it.filter { c -> c.isDigit() }.take(2) },
                    modifier = Modifier
                        .width(92.dp)
                        .onFocusChanged { if (!it.isFocused) applyFontSize(fontSizeText) },
                    singleLine = true,
                    textStyle = TextStyle(textAlign = TextAlign.Center, fontSize = 18.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { applyFontSize(fontSizeText) }
                    )
                )
                Spacer(Modifier.width(8.dp))
                Text("px", color = cbsMuted, fontSize = 14.sp)
                Spacer(Modifier.width(10.dp))
                IconButton(
                    onClick = { applyFontSize((fontSize + 1).toString()) },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(cbsElevated)
                ) { Text("+", color = cbsText, fontSize = 20.sp) }
            }
            Spacer(Modifier.height(6.dp))
            // Calls onFontSizeChange directly instead of applyFontSize, so the field text follows
            // only through the remember key on fontSize. steps = 12 splits the range into 13
            // intervals (14 stops), which fall on whole numbers only when MAX_FONT_SIZE minus
            // MIN_FONT_SIZE is 13; roundToInt still reports an integer otherwise.
            Slider(
                value = fontSize.toFloat(),
                onValueChange = { onFontSizeChange(it.roundToInt().coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)) },
                valueRange = MIN_FONT_SIZE.toFloat()..MAX_FONT_SIZE.toFloat(),
                steps = 12
            )
            // Reset goes through applyFontSize, so DEFAULT_FONT_SIZE is clamped as well and the
            // field text is rewritten.
            Button(
                onClick = { applyFontSize(DEFAULT_FONT_SIZE.toString()) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = cbsElevated, contentColor = cbsText
                )
            ) { Text("Сбросить") }
            Spacer(Modifier.height(12.dp))
            // Preview box whose Text sets no fontSize, so it shows whatever default text style is
            // in effect.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(cbsElevated)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Text("Пример текста сообщения", color = cbsText)
            }
            Spacer(Modifier.height(22.dp))
            Text("Сервер", color = cbsText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Shows the URL as passed in; it changes only when the caller supplies a new
            // serverUrl.
            Text(serverUrl, color = cbsMuted, fontSize = 12.5.sp)
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { showServerDialog = true },
                colors = ButtonDefaults.buttonColors(
                    containerColor = cbsElevated, contentColor = cbsText
                )
            ) { Text("Изменить сервер") }
        }
    }

    if (showServerDialog) {
        // Arguments are positional: the current URL, then a dismiss callback that only closes the
        // dialog, then a confirm callback that receives the new value.
        ServerUrlDialog(
            serverUrl,
            { showServerDialog = false },
            {
                // The new URL is reported before the flag is cleared. The dialog is composed after
                // the Column, outside the screen's layout.
                onServerChange(it)
                showServerDialog = false
            }
        )
    }
}
