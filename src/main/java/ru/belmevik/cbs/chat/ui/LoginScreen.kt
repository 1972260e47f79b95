/*
 * Shows the sign-in form and the dialog for editing the server address. LoginScreen keeps the
 * login, the password and the dialog flag in remembered local state, while the server URL, the
 * busy flag and the error text come from the caller. Results go back through onLogin and
 * onServerChange. ServerUrlDialog edits a local copy of the address and reports it only on
 * confirm. The caller's showServerDialog flag decides whether the dialog is in the composition at
 * all. No URL checking or normalizing happens here.
 */
package ru.belmevik.cbs.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginScreen(
    serverUrl: String,
    isAuthenticating: Boolean,
    errorText: String?,
    onLogin: (login: String, password: String) -> Unit,
    onServerChange: (String) -> Unit,
) {
    // remember keeps these values across recompositions but not across a configuration change such
    // as rotation, so typed text is lost then.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showServerDialog by remember { mutableStateOf(false) }
    // canLogin is false while a request is running, so a second tap cannot start a parallel
    // sign-in. isNotBlank also treats a whitespace-only field such as "   " as empty.
    val canLogin = login.isNotBlank() && password.isNotBlank() && !isAuthenticating

    Column(
        Modifier
            .fillMaxSize()
            .background(cbsBackground)
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Чат ЦБС", color = cbsText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Вход для сотрудников", color = cbsDim, fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Логин") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // The spacer sits inside let, so no gap is left when there is no error.
        errorText?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = cbsDanger, fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        // canLogin is checked again inside onClick as well as through enabled. The login is
        // trimmed, but the password is passed exactly as typed, so its leading and trailing spaces
        // are kept.
        Button(
            onClick = { if (canLogin) onLogin(login.trim(), password) },
            enabled = canLogin,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = cbsAccent, contentColor = cbsText),
        ) { Text(if (isAuthenticating) "Вход…" else "Войти") }
        Spacer(Modifier.height(22.dp))
        Text("Сервер", color = cbsMuted, fontSize = 12.sp)
        Text(serverUrl, color = cbsText, fontSize = 13.sp)
        TextButton(onClick = { showServerDialog = true }) { Text("Изменить сервер", color = cbsAccentAlt) }
    }

    // The dialog is declared after the Column, so it draws over the form. Dismissing only hides
    // it; confirming first reports the URL and then hides it.
    if (showServerDialog) {
        ServerUrlDialog(
            serverUrl,
            { showServerDialog = false },
            { url ->
                onServerChange(url)
                showServerDialog = false
            },
        )
    }
}

@Composable
fun ServerUrlDialog(
    serverUrl: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so the initial text comes from serverUrl only when the dialog enters
    // the composition. Because the dialog leaves the composition when hidden, each opening starts
    // from the current address.
    var url by remember { mutableStateOf(serverUrl) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cbsPanel,
        title = { Text("Адрес сервера", color = cbsText) },
        text = {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                singleLine = true,
                placeholder = { Text("http://сервер:3000", color = cbsDim) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(url) }) { Text("Сохранить", color = cbsAccent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = cbsMuted) } },
    )
}
