package org.bradelio.tarv

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.bradelio.tarv.stubs.TarvHost
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * The main screen's CRT clock asks for every frame, so Compose never idles on its own: the tests
 * stop the clock and step it, letting background work (library loads, streams) run between steps.
 */
fun AndroidComposeTestRule<*, *>.step(ms: Long = 100) {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(ms)
    waitForIdle()
}

fun AndroidComposeTestRule<*, *>.until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out; the screen shows ${screenTexts()}" }
        step()
        Thread.sleep(20)
    }
}

/** Every text on screen, dialogs included, in tree order. */
fun AndroidComposeTestRule<*, *>.screenTexts(): List<String> =
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)

private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

/** Launches through [compose] on a freshly installed host, as a device starts the app in a new process. */
fun onFreshHost(compose: AndroidComposeTestRule<*, *>): RuleChain =
    RuleChain.outerRule(object : ExternalResource() { override fun before() { TarvHost.install() } }).around(compose)
