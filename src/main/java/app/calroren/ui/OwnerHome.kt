/*
 * Builds and draws the owner's home screen. OwnerHomeRoute reads health, today's payments,
 * pairings, the saved QR, the logo and the subscription state. It turns them into finished strings
 * and a list of Issue entries inside a HomeState, which OwnerHomeContent only lays out. Taps leave
 * through onOpen with an OwnerDest, or through onLock. The route also runs one forced subscription
 * check when it first enters composition.
 */
package app.calroren.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.Edition
import app.calroren.graph
import app.calroren.core.PayMvQrParser
import app.calroren.core.link.SubscriptionLevel
import app.calroren.data.AppSettings
import app.calroren.link.PairingSide
import app.calroren.service.PhoneBrand
import app.calroren.service.SubscriptionState
import kotlinx.coroutines.launch

/** Ce que l'accueil sait, déjà décidé : l'écran n'a plus qu'à le dire. */
data class HomeState(
    val shopName: String,
    val listening: Boolean,
    val todayAmount: String,
    val todayLine: String,
    val countLine: String,
    val qrLine: String,
    val checkLine: String,
    val voiceLine: String,
    val recent: List<PaymentRow>,
    val issues: List<Issue>,
    /** L'abonnement est arrêté : on passe en erreur même si le téléphone écoute. */
    val subscriptionStopped: Boolean = false,
)

/**
 * With no message there is no banner. A Stopped level gives an Error tone and the label "Check
 * again". Any other level that has a message gives a Warning tone and the label "Check". Both the
 * text and the title come from the message.
 */
fun subscriptionIssue(state: SubscriptionState, onCheck: () -> Unit): Issue? {
    val message = state.message ?: return null
    val stopped = state.level is SubscriptionLevel.Stopped
    return Issue(
        label = message.text,
        tone = if (stopped) Tone.Error else Tone.Warning,
        action = if (stopped) "Check again" else "Check",
        title = message.title,
        onFix = onCheck,
    )
}

@Composable
fun OwnerHomeContent(state: HomeState, onLock: () -> Unit = {}, onOpen: (OwnerDest) -> Unit) {
    // Banners are shown in the comparison order of their tone, and sortedBy is stable, so issues
    // with the same tone keep the order the route added them. A banner gets an action button only
    // when its issue has an onFix.
    Page {
        // En-tête : le nom du comptoir, l'état d'écoute, et le verrou.
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(
                    state.shopName,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Not listening wins over everything, so the subscription text shows only on a
                // phone that is listening. The tone is Ok only when the phone is listening and the
                // subscription is not stopped, so both other cases show as Error.
                StatusLabel(
                    when {
                        !state.listening -> "Not reading payments"
                        state.subscriptionStopped -> "Not announcing: subscription ended"
                        else -> "Listening for payments"
                    },
                    if (state.listening && !state.subscriptionStopped) Tone.Ok else Tone.Error,
                    Modifier.padding(top = 4.dp),
                )
            }
            IconButton(onClick = onLock) {
                Icon(Icons.Default.Lock, "Lock")
            }
        }

        // Les anomalies remontent ici, en tête de page.
        state.issues.sortedBy { it.tone }.forEach { issue ->
            Banner(
                message = issue.label,
                tone = issue.tone,
                title = issue.title,
                actionLabel = issue.action.takeIf { issue.onFix != null },
                onAction = issue.onFix,
            )
        }

        // The whole hero card opens the payments list when tapped.
        SectionCard(onClick = { onOpen(OwnerDest.PAYMENTS) }, glow = heroColor(), padding = PaddingValues(20.dp)) {
            Overline("Today")
            Text(
                state.todayAmount,
                style = MaterialTheme.typography.displaySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
            Row(Modifier.padding(top = 8.dp)) {
                StatusLabel(state.countLine, Tone.Neutral)
                // A fixed 20dp gap between the count label and the payment summary.
                Box(Modifier.width(20.dp))
                Text(state.todayLine, style = MaterialTheme.typography.bodyMedium)
            }

            // Joins the QR, check-in and voice lines with middle dots, cut to two lines with an
            // ellipsis.
            Text(
                "${state.qrLine} · ${state.checkLine} · ${state.voiceLine}",
                style = MaterialTheme.typography.labelLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        // Shows the pairing line again, this time as a button that opens check-ins.
        SectionCard {
            TextButton(onClick = { onOpen(OwnerDest.CHECK_INS) }) {
                Text(state.checkLine)
            }
        }

        // The section is left out when there are no payments today, and the route passes at most
        // three rows.
        if (state.recent.isNotEmpty()) {
            SectionTitle("Latest payments")
            PaymentList(state.recent, onOpen = { onOpen(OwnerDest.PAYMENTS) })
        }
    }
}

@Composable
fun OwnerHomeRoute(settings: AppSettings, onOpen: (OwnerDest) -> Unit) {
    val context = LocalContext.current
    val graph = context.graph

    val health = rememberHealth()
    // Remembered without keys, so the range is computed once and kept for as long as this route
    // stays in composition.
    val (start, end) = remember { dayRange(0) }
    // Remembering the flow keeps collection from restarting on each recomposition, and the list
    // stays empty until the first emission.
    val payments by remember { graph.payments.between(start, end) }.collectAsStateWithLifecycle(emptyList())
    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    // Only pairings on the OWNER side count. This number drives both the pairing line and whether
    // this phone speaks.
    val pairedCount = pairings.count { it.side == PairingSide.OWNER }

    // Le nom du compte lu dans le QR sert de nom de comptoir par défaut.
    val qr = remember(settings.ownerQrPayload) {
        // A blank payload gives null without parsing, and a parse exception is caught by
        // runCatching and also gives null. A null shows "Add your QR" and removes the QR name as a
        // fallback shop name.
        settings.ownerQrPayload.takeIf { it.isNotBlank() }
            ?.let { runCatching { PayMvQrParser.parse(it) }.getOrNull() }
    }
    // Keyed on the logo version, so the logo lookup runs again only when that version changes.
    val hasLogo = remember(settings.ownerLogoVersion) { graph.logos.ownerLogo() != null }

    val subscription by graph.subscription.state.collectAsStateWithLifecycle()
    // Banner actions run outside composition, so the retry check needs this scope to launch its
    // suspend call.
    val scope = rememberCoroutineScope()
    // On contrôle l'abonnement à l'ouverture.
    LaunchedEffect(Unit) { graph.subscription.check(force = true) }
    // Guide de réglage en arrière-plan selon la marque du téléphone.
    val brand = remember { PhoneBrand.guide() }

    // Issues with the same tone keep the order in which they are added here.
    val issues = buildList {
        subscriptionIssue(subscription, onCheck = { scope.launch { graph.subscription.check(force = true) } })?.let { add(it) }
        if (settings.supportUnread) add(Issue("CashHub replied to your message", tone = Tone.Ok, action = "Open", onFix = { onOpen(OwnerDest.SUPPORT) }))
        // Asks the owner to connect only when no relay token is saved and the edition has a site
        // URL.
        if (settings.relayToken.isBlank() && Edition.siteUrl.isNotEmpty()) {
            add(Issue("Connect to CashHub so your counters get payments", tone = Tone.Warning, action = "Connect", onFix = { onOpen(OwnerDest.CHECK_INS) }))
        }
        // This check and the next never both apply: without access the owner is sent to grant it,
        // and with access but no running reader the owner is asked to toggle it.
        if (!health.notificationAccess) {
            add(Issue("Notification access is off", onFix = { SystemScreens.notificationAccess(context) }))
        }
        // L'accès peut être accordé alors que le lecteur ne tourne pas.
        if (health.notificationAccess && !health.readerRunning) {
            add(
                Issue(
                    "Not reading bank notifications: turn notification access off and on",
                    onFix = { SystemScreens.notificationAccess(context) },
                ),
            )
        }
        if (!health.batteryUnrestricted) {
            add(Issue("Battery is restricted", onFix = { SystemScreens.batteryUnrestricted(context) }))
        }
        if (brand.strict && !settings.keepRunningConfirmed) {
            add(Issue("Finish the background setup for ${brand.name}", tone = Tone.Warning, action = "Open", onFix = { onOpen(OwnerDest.KEEP_RUNNING) }))
        }
        if (!health.canPostNotifications) {
            add(Issue("Notifications are blocked", onFix = { SystemScreens.appNotifications(context) }))
        }
        // Anything below 30% is flagged, and the percentage is cut, not rounded. For example, 0.25
        // shows "25%" and 0.299 shows "29%".
        if (health.alarmVolume < 0.3f) {
            add(Issue("Alarm volume is low (${(health.alarmVolume * 100).toInt()}%)", tone = Tone.Warning, onFix = { SystemScreens.soundSettings(context) }))
        }
    }

    // Ce téléphone parle s'il est réglé pour ou si aucun comptoir n'est appairé.
    val willSpeak = settings.speakLocally || pairedCount == 0
    // The shop name uses the saved account name, then the QR account name, then "My shop". The
    // summary line reads "1 payment" for one and "0 payments" for none, and adds the time of the
    // first listed payment when there is one.
    val state = HomeState(
        shopName = settings.ownerAccountName.ifBlank { qr?.accountName ?: "My shop" },
        listening = health.notificationAccess && health.readerRunning,
        todayAmount = totalText(payments),
        todayLine = "${payments.size} payment${if (payments.size == 1) "" else "s"}" +
            (payments.firstOrNull()?.let { " · last at ${timeText(it.timestamp)}" } ?: ""),
        countLine = "${payments.size} today",
        qrLine = when {
            // A missing QR wins over the other cases, even if two QRs are flagged and a logo
            // exists.
            qr == null -> "Add your QR"
            settings.hasTwoQrs && hasLogo -> "2 QR codes and logo set"
            settings.hasTwoQrs -> "2 QR codes set"
            hasLogo -> "QR and logo set"
            else -> "QR set"
        },
        checkLine = if (pairedCount == 0) "None paired" else "$pairedCount paired",
        voiceLine = if (willSpeak) "Voice on" else "Voice off here",
        recent = payments.take(3).map { it.toRow() },
        issues = issues,
        // Le téléphone peut écouter alors que l'abonnement est arrêté.
        subscriptionStopped = subscription.stopped,
    )

    // The lock button calls the graph's lock directly, and every other navigation goes out through
    // onOpen.
    OwnerHomeContent(
        state = state,
        onLock = { graph.lock.lock() },
        onOpen = onOpen,
    )
}
