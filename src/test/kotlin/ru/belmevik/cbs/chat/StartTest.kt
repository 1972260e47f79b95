/*
 * Checks the app's first screens: while the Compose clock is held, the splash title shows and no
 * login button exists; once the clock runs again, the login screen appears.
 */
package ru.belmevik.cbs.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun splashGivesWayToLogin() {
        // With the clock held, time-driven UI cannot move on during the first checks.
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Чат ЦБС").assertExists()
        rule.onNodeWithText("Войти").assertDoesNotExist()
        rule.mainClock.autoAdvance = true
        // Polls for up to TIMEOUT before failing.
        rule.waitForText("Войти")
        rule.onNodeWithText("Логин").assertExists()
    }
}
