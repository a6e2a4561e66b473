/*
 * The start of the app. MainActivity creates the session vault, the API client and the offline
 * cache, restores the school's colours and shows the login screen, or the signed-in role's home
 * (parent, teacher or director) with its data loaded by refreshAll.
 */
package ci.notedeclasse

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Builds the app's long-lived objects once per onCreate and hands them to Compose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so it runs before the first composition.
        SchoolBrand.load(this)
        val vault = SessionVault(this)
        // The Api and AppState share one vault, so a token or endpoint saved by sign-in or the
        // settings panel is used by the next request.
        val state = AppState(this, vault, Api(vault), OfflineCache(this))
        setContent { MaterialTheme { SchoolApp(state) } }
    }
}

/** The screen state of the signed-in user, with the calls that fill and clear it. */
class AppState(val context: Context, val vault: SessionVault, val api: Api, val cache: OfflineCache) {
    /**
     * Starts from whatever the vault holds, so a saved session opens straight on the home screen
     * instead of the login.
     */
    val session = mutableStateOf(vault.read())
    val busy = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    /**
     * Falls back to term 1 when there is no session or the reply carried no "term".
     */
    val term = mutableIntStateOf(session.value?.optInt("term", 1) ?: 1)
    /**
     * Null until a parent's first dashboard answer fills it, or until a child is picked. While it
     * is null, no enrollment_id is sent.
     */
    val enrollment = mutableStateOf<String?>(null)
    val dashboard = mutableStateOf<JSONObject?>(null)
    val notices = mutableStateOf<List<JSONObject>>(emptyList())
    val parentAttendance = mutableStateOf<JSONObject?>(null)
    val fees = mutableStateOf<JSONObject?>(null)
    val homework = mutableStateOf<List<JSONObject>>(emptyList())
    val timetable = mutableStateOf<List<JSONObject>>(emptyList())
    val profile = mutableStateOf<JSONObject?>(null)
    /**
     * Fed to Date() in SchoolApp, so it counts milliseconds. Null means the shown data came from
     * the server.
     */
    val offlineSince = mutableStateOf<Long?>(null)
    /**
     * While true, SchoolApp shows FeesScreen in place of the tabs. A refresh with no fees answer
     * sets it back to false.
     */
    val feesOpen = mutableStateOf(false)
    /**
     * Empty when signed out or when the reply has no user, which gives the teacher layout.
     */
    val role: String get() = session.value?.optJSONObject("user")?.optString("role").orEmpty()
    val parent: Boolean get() = role == "parent"
    /**
     * Any role other than "parent" and "school_admin" is treated as a teacher by SchoolApp.
     */
    val director: Boolean get() = role == "school_admin"

    /**
     * The role flags are read at each call, so a reload after a new sign-in uses the new role.
     */
    suspend fun reload() = refreshAll(role, parent, api, director, context, cache, session, busy, error, term, enrollment,
        dashboard, notices, parentAttendance, fees, homework, timetable, profile, offlineSince, vault, feesOpen)

    suspend fun deleteHomework(item: JSONObject) = deleteHomeworkAndRefresh(api, item, role, parent, director, context, cache,
        session, busy, error, term, enrollment, dashboard, notices, parentAttendance, fees, homework, timetable, profile,
        offlineSince, vault, feesOpen)

    suspend fun logout() = logoutSession(context, api, busy, vault, cache, session, dashboard, notices, enrollment, profile,
        parentAttendance, fees, homework, timetable, feesOpen, error)

    /** Keeps the server's session reply, then registers the push token when Firebase is set up. */
    fun signIn(reply: JSONObject, scope: CoroutineScope) {
        // Saved first, because Api reads the bearer token from the vault. The device registration
        // and the reload started by the session change must find the new token there.
        vault.save(reply)
        term.intValue = reply.optInt("term", 1)
        SchoolBrand.apply(context, reply.optJSONObject("school"))
        // Clears the previous account's child so its id is not sent in the new session's queries.
        enrollment.value = null
        // Set last. This switches SchoolApp away from LoginScreen and starts its LaunchedEffect
        // reload.
        session.value = reply
        // Push registration is skipped when no Firebase app is set up. A failed token request only
        // means that the success listener never runs.
        if (FirebaseApp.getApps(context).isNotEmpty())
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> scope.launch { productRegisterDevice(api, token) } }
    }
}

@Composable
fun SchoolApp(state: AppState) {
    val session = state.session.value
    if (session == null) { LoginScreen(state); return }
    // Keyed on token, term and enrollment. A change to any of them cancels a running reload and
    // starts a new one. Picking a term or a child therefore refetches everything.
    LaunchedEffect(session.optString("token"), state.term.intValue, state.enrollment.value) { state.reload() }
    // Null shows the tabs. Otherwise it holds a screen kind and the assignment or assessment it
    // was opened for.
    var screen by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // "appel" opens the roll call and "notes" opens the assessments list. Any other kind,
    // including the "saisie" pair sent back by AssessmentsScreen, opens the grade book. Each back
    // action resets screen to null.
    screen?.let { (kind, item) ->
        when (kind) {
            "appel" -> RollCallScreen(state, item) { screen = null }
            "notes" -> AssessmentsScreen(state, item, { screen = "saisie" to it }) { screen = null }
            else -> GradeBookScreen(state, item) { screen = null }
        }
        return
    }
    // The fees screen replaces the whole tab layout until it is closed or a refresh finds no fees.
    if (state.feesOpen.value) { FeesScreen(state.api, state.vault) { state.feesOpen.value = false }; return }
    // Every role has four tabs, so the remembered tab index stays in range when the role changes.
    val tabs = when {
        state.parent -> listOf("Accueil", "Devoirs", "Emploi du temps", "Compte")
        state.director -> listOf("Accueil", "Élèves", "Messages", "Compte")
        else -> listOf("Classes", "Devoirs", "Emploi du temps", "Compte")
    }
    var tab by remember { mutableIntStateOf(0) }
    var homeworkDialog by remember { mutableStateOf(false) }
    var toDelete by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val data = state.dashboard.value
    Column(Modifier.fillMaxSize().background(paper)) {
        // The loading bar lies over the top of the list, so that a reload moves none of its items.
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The demo flag is read from the session reply itself, not from the dashboard.
                if (session.optBoolean("demo")) item(content = Texts.demoBannerItem)
                state.offlineSince.value?.let { since ->
                    item { InfoBanner("Hors ligne · données du " + SimpleDateFormat("dd/MM à HH:mm", Locale.FRANCE).format(Date(since))) }
                }
                // The error stays on screen, above the tabs, until a reload clears it at its
                // start.
                state.error.value?.let { message ->
                    item {
                        ErrorPanel(message)
                        TextButton(onClick = { scope.launch { state.reload() } }, content = Texts.retryLabel)
                    }
                }
                item { Segmented(tabs, tab) { tab = it } }
                when {
                    // Branch order matters. "Compte" and the timetable are chosen by label for
                    // every role. Next, a director's tabs all go to directorItems. Then a parent's
                    // first tab, tab 1 for parents and teachers, and last a teacher's class list.
                    tabs[tab] == "Compte" -> accountItems(state, scope)
                    // Keyed, as the bulletin button below: a notice shown above shifts the items, not their state.
                    tabs[tab] == "Emploi du temps" -> item(key = "timetable") { TimetablePanel(state.timetable.value, !state.parent) }
                    // Nothing is shown for a director until the dashboard answer contains
                    // "school".
                    state.director -> if (data?.has("school") == true) directorItems(data, tabs[tab], state.term.intValue, { state.term.intValue = it }, state.api)
                    state.parent && tab == 0 -> parentItems(state, data, scope)
                    tab == 1 -> homeworkItems(state) { toDelete = it }
                    else -> teacherItems(data) { screen = it }
                }
                item { TextButton(onClick = { scope.launch { state.reload() } }, content = Texts.reloadLabel) }
            }
            if (state.busy.value) LoadingBar()
        }
        // Only teachers get the button, and only on the first two tabs. The icon and label tell
        // tab 0 apart from tab 1.
        if (!state.parent && !state.director && tab < 2) {
            ExtendedFloatingActionButton(
                onClick = { homeworkDialog = true }, modifier = Modifier.align(Alignment.End).padding(16.dp),
                icon = if (tab == 0) Texts.giveWorkIcon else Texts.scheduleHomeworkIcon,
                text = if (tab == 0) Texts.giveWorkLabel else Texts.scheduleHomeworkLabel,
            )
        }
    }
    if (homeworkDialog) {
        // The dialog offers the same assignments that the class list shows, taken from the current
        // dashboard.
        val assignments = data?.optJSONArray("assignments")?.objects().orEmpty()
        // The first lambda only closes the dialog. The second runs after a successful save and
        // also reloads, so the new homework shows up.
        HomeworkDialog(state.api, assignments, { homeworkDialog = false }) { homeworkDialog = false; scope.launch { state.reload() } }
    }
    // Deletion always asks first. toDelete is cleared before the launch, so the dialog closes even
    // while the request is still running.
    toDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Retirer « ${item.optString("title")} » ?") },
            confirmButton = { TextButton(onClick = { toDelete = null; scope.launch { state.deleteHomework(item) } }, content = Texts.removeLabel) },
            dismissButton = { TextButton(onClick = { toDelete = null }, content = Texts.cancelLabel) },
        )
    }
}

/**
 * Adds nothing until the dashboard has loaded. Missing sections below fall back to empty lists or
 * blank text.
 */
private fun LazyListScope.parentItems(state: AppState, data: JSONObject?, scope: CoroutineScope) {
    if (data == null) return
    val children = data.optJSONArray("children")?.objects().orEmpty()
    val student = data.optJSONObject("student") ?: JSONObject()
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(student.optString("name"), 0, 46.dp)
            Heading(student.optString("classroom"), student.optString("name"))
        }
    }
    // The child picker only appears for more than one child, labelled by the first word of each
    // name. The selected index is -1 when enrollment matches no child. Picking a child sets
    // enrollment, which reloads.
    if (children.size > 1) item {
        Segmented(children.map { it.optString("name").substringBefore(' ') }, children.indexOfFirst { it.optString("enrollment_id") == state.enrollment.value }) {
            state.enrollment.value = children[it].optString("enrollment_id")
        }
    }
    // Changing the term here changes a LaunchedEffect key, so all data is fetched again for that
    // term.
    item { TermSelector(state.term.intValue) { state.term.intValue = it } }
    item {
        NightCard {
            Text("MOYENNE GÉNÉRALE · T${state.term.intValue}", color = gold, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            Text("${note(data.numberOrNull("average"))} / 20", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            // The rank line is left out when the rank is null or absent.
            if (!data.isNull("rank")) Text("Rang ${data.optInt("rank")} sur ${data.optInt("class_size")}", color = lavender, fontSize = 13.sp)
        }
    }
    // Keyed "bulletin", so the button keeps its own busy and error state when a fees card or other
    // item appears above it.
    item(key = "bulletin") { BulletinButton(state) }
    // Fees are only fetched for parents, so this card never shows for other roles.
    state.fees.value?.let { item { FeesCard(it) { state.feesOpen.value = true } } }
    item { SectionTitle("Moyennes par matière") }
    val subjects = data.optJSONArray("subjects")?.objects().orEmpty()
    if (subjects.isEmpty()) item(content = Texts.noSubjectsItem)
    else item {
        Panel {
            subjects.forEach { s ->
                val avg = s.numberOrNull("average")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.optString("name"), Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
                    Text("coef. ${pretty(s.optDouble("coefficient", 1.0))}   ", color = muted, fontSize = 11.sp)
                    // A subject average below 10 is drawn in red. A missing average counts as not
                    // below 10.
                    Text(note(avg), color = if (avg != null && avg < 10) red else ink, fontWeight = FontWeight.ExtraBold)
                }
                // The bar fills average/20, so 15 gives 0.75. A missing average shows an empty
                // bar.
                ProgressBar(((avg ?: 0.0) / 20).toFloat(), if (avg != null && avg < 10) red else forest, soft, 6.dp)
            }
        }
    }
    item(content = Texts.averagesNote)
    val recent = data.optJSONArray("recent")?.objects().orEmpty()
    if (recent.isNotEmpty()) {
        item(content = Texts.recentTitle)
        item {
            Panel {
                recent.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(r.optString("title"), color = ink, fontWeight = FontWeight.Bold)
                            Text("${r.optString("subject")} · ${dateLabel(r.optString("date"))}", color = muted, fontSize = 12.sp)
                        }
                        Text(note(r.numberOrNull("score")), color = ink, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
    item(content = Texts.noticesTitle)
    if (state.notices.value.isEmpty()) item(content = Texts.noNoticesItem)
    state.notices.value.forEach { n ->
        item {
            val (bg, fg) = noticeColors(n)
            Column(Modifier.fillMaxWidth().background(bg, MaterialTheme.shapes.large).padding(14.dp)) {
                Text(n.optString("title"), color = fg, fontWeight = FontWeight.ExtraBold)
                Text(n.optString("body"), color = ink2, fontSize = 13.sp)
            }
        }
    }
    state.parentAttendance.value?.let { a ->
        item { SectionTitle("Assiduité", "${a.optInt("absences")} absence(s) · ${a.optInt("late")} retard(s)") }
        // The attendance detail panel is left out when there are no rows. The counts line still
        // shows.
        a.optJSONArray("items")?.objects()?.takeIf { it.isNotEmpty() }?.let { rows ->
            item {
                Panel {
                    rows.forEach { r ->
                        Text("${dateLabel(r.optString("date"))} · ${r.optString("subject")} · " +
                            if (r.optString("status") == "late") "retard de ${r.optInt("minutes")} min" else "absence", color = ink2, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun BulletinButton(state: AppState) {
    // Busy and error belong to this button alone; they are separate from AppState's busy and
    // error.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PrimaryButton("Bulletin du trimestre ${state.term.intValue} (PDF)", busy = busy.value) {
            // The term and enrollment state holders are passed themselves, so the opener sees the
            // values that are current when it runs.
            scope.launch { BulletinOpener({ openBulletinPdf(context, state.vault, state.term, state.enrollment) }, busy, error).run() }
        }
        error.value?.let { ErrorPanel(it) }
    }
}

private fun LazyListScope.homeworkItems(state: AppState, onDelete: (JSONObject) -> Unit) {
    val all = state.homework.value
    if (state.parent) {
        // ISO dates compare correctly as text. For example, "2026-03-11" >= "2026-03-10". Work due
        // today counts as upcoming, and a blank due date sorts as past.
        val today = LocalDate.now().toString()
        // With no homework at all, parents see one message and neither section heading.
        if (all.isEmpty()) { item(content = Texts.noHomeworkItem); return }
        item(content = Texts.upcomingTitle)
        item { HomeworkPanel(all.filter { it.optString("due") >= today }) }
        item(content = Texts.pastTitle)
        item { HomeworkPanel(all.filter { it.optString("due") < today }) }
    } else {
        item(content = Texts.termHomeworkTitle)
        // Teachers see every item with delete enabled. onDelete only marks the item for the
        // confirmation dialog.
        if (all.isEmpty()) item(content = Texts.firstHomeworkItem)
        else item { HomeworkPanel(all, true, onDelete) }
    }
}

private fun LazyListScope.teacherItems(data: JSONObject?, open: (Pair<String, JSONObject>) -> Unit) {
    val assignments = data?.optJSONArray("assignments")?.objects().orEmpty()
    item(content = Texts.classesTitle)
    // The "no classes" message waits until the dashboard has loaded. Before that, only the title
    // shows.
    if (data != null && assignments.isEmpty()) item(content = Texts.noClassesItem)
    assignments.forEach { a ->
        item {
            Panel {
                Text(a.optString("cours"), color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text("${a.optInt("students")} élève(s)", color = muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { open("appel" to a) }, content = Texts.rollCallLabel)
                    Button(onClick = { open("notes" to a) }, content = Texts.enterMarksLabel)
                }
            }
        }
    }
}

private fun LazyListScope.accountItems(state: AppState, scope: CoroutineScope) {
    item(content = Texts.accountHeading)
    item { ProfilePanel(state) }
    // Parents have no password to change here, so they get the forgotten-PIN text instead.
    if (state.parent) item(content = Texts.forgottenPinItem) else item { PasswordPanel(state) }
    item {
        OutlinedButton(onClick = { scope.launch { state.logout() } }, modifier = Modifier.fillMaxWidth(), content = Texts.logoutLabel)
    }
}

@Composable
private fun ProfilePanel(state: AppState) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent gives a null uri when the user backs out of the picker. In that case nothing is
    // uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickProfileImage(busy, error, context, uri, scope, state.api) { state.profile.value = it } }
    }
    // Prefers the profile fetched by the last refresh, then the user from the session reply, then
    // an empty object.
    val profile = state.profile.value ?: state.session.value?.optJSONObject("user") ?: JSONObject()
    Panel {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A JSON null photo is passed as null, so the avatar does not get the text that
            // optString returns for null.
            Avatar(profile.optString("name"), 0, 64.dp, profile.optString("photo").takeIf { !profile.isNull("photo") })
            Column(Modifier.weight(1f)) {
                Text(profile.optString("name"), color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(state.session.value?.optJSONObject("school")?.optString("name").orEmpty(), color = muted, fontSize = 12.sp)
            }
        }
        PrimaryButton("Changer la photo", busy = busy.value) { picker.launch("image/*") }
        error.value?.let { ErrorPanel(it) }
    }
}

@Composable
private fun PasswordPanel(state: AppState) {
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Panel("Mot de passe") {
        SecretField(current, "Mot de passe actuel")
        SecretField(next, "Nouveau mot de passe")
        SecretField(confirmation, "Confirmer le nouveau mot de passe")
        error.value?.let { ErrorPanel(it) }
        // The button only needs the current and new fields filled. Checking the confirmation is
        // left to changePassword. Its success callback launches logout.
        Button(
            onClick = { scope.launch { changePassword(state.api, { scope.launch { state.logout() } }, busy, next, confirmation, current, error) } },
            enabled = !busy.value && current.value.isNotEmpty() && next.value.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
            content = Texts.changePasswordLabel,
        )
    }
}

@Composable
private fun SecretField(value: MutableState<String>, label: String, digits: Boolean = false) {
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), colors = fieldColors(),
        keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.NumberPassword else KeyboardType.Password),
    )
}

@Composable
private fun LoginScreen(state: AppState) {
    val parent = remember { mutableStateOf(true) }
    val lookup = remember { mutableStateOf<JSONObject?>(null) }
    val identifier = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var demo by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf(false) }
    // Starts from the stored endpoint. Edits only take effect when Save is pressed.
    var address by remember { mutableStateOf(state.vault.endpoint) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val found = lookup.value
    // Activation is needed only when the parent lookup says "activated" is false. A missing flag
    // counts as already activated.
    val activation = parent.value && found != null && !found.optBoolean("activated", true)
    val submit = {
        scope.launch {
            // The same submit covers the lookup, the activation and the login. On success it hands
            // the reply to signIn, which switches the screen.
            loginWithCredentials(state.api, context, activation, { state.signIn(it, scope) }, busy, error, parent, lookup, identifier, secret, confirmation, code)
        }
    }
    LazyColumn(Modifier.fillMaxSize().background(night), contentPadding = PaddingValues(bottom = 24.dp)) {
        item(content = Texts.loginHeader)
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Panel {
                    // Switching between parent and staff drops the lookup, the error and the typed
                    // secret. The identifier is kept.
                    Segmented(listOf("Parent", "Personnel"), if (parent.value) 0 else 1) {
                        parent.value = it == 0; lookup.value = null; error.value = null; secret.value = ""
                    }
                    if (parent.value && found != null) {
                        val school = found.optJSONObject("school") ?: JSONObject()
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            SchoolLogo(school.optString("logo"), school.optString("name"), 40.dp)
                            Column(Modifier.weight(1f)) {
                                Text(school.optString("name"), color = ink, fontWeight = FontWeight.ExtraBold)
                                Text(found.optString("student"), color = muted, fontSize = 12.sp)
                            }
                            // Forgets the looked-up school and student, which brings back the
                            // matricule field.
                            TextButton(onClick = { lookup.value = null; error.value = null }) { Text("Changer", color = forest) }
                        }
                        if (activation) Field(code.value, "Code d’activation") { code.value = it }
                        SecretField(secret, if (activation) "Choisissez un code PIN (4 chiffres)" else "Code PIN", true)
                        if (activation) SecretField(confirmation, "Confirmez le code PIN", true)
                    } else if (parent.value) {
                        Field(identifier.value, "Matricule de l’élève") { identifier.value = it }
                    } else {
                        Field(identifier.value, "Identifiant") { identifier.value = it }
                        OutlinedTextField(
                            secret.value, { secret.value = it }, Modifier.fillMaxWidth(), label = Texts.passwordLabel, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(), colors = fieldColors(),
                        )
                    }
                    error.value?.let { ErrorPanel(it) }
                    PrimaryButton(
                        if (parent.value && found == null) "Continuer" else if (activation) "Activer mon compte" else "Se connecter",
                        busy = busy.value, enabled = identifier.value.isNotBlank(),
                    ) { submit() }
                }
                OutlinedButton(onClick = { demo = true }, modifier = Modifier.fillMaxWidth(), content = Texts.demoLabel)
                TextButton(onClick = { settings = !settings }, content = Texts.testSettingsLabel)
                if (settings) Panel {
                    Field(address, "Adresse du serveur", "http://127.0.0.1:8787") { address = it }
                    // Api rebuilds the URL from vault.endpoint on every call, so the next request
                    // goes to the saved address.
                    Button(onClick = { state.vault.endpoint = address; settings = false }, content = Texts.saveLabel)
                }
            }
        }
    }
    // A chosen demo reply goes through the same signIn as a real login.
    if (demo) DemoChooser(state.api, { demo = false }) { demo = false; state.signIn(it, scope) }
}
