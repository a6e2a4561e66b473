/*
 * Holds one composable lambda per fixed piece of French interface content (labels, headings,
 * section titles, empty states, a header block) so callers can pass the same instance each time.
 * The receiver type of each field shows where it fits. LazyItemScope bodies are lazy-list items,
 * RowScope bodies are row content, and ColumnScope bodies are handed to Panel. Plain no-receiver
 * lambdas fill generic slots. Nothing captures state: every field only calls other composables
 * with literal text and shared style values such as ink, muted, forest, lavender, amber and night.
 * Several items simply wrap a ColumnScope field declared just above them.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Singleton lambdas for non-capturing composable content, reused as the same instances.
 */
object Texts {
    /**
     * No-receiver slot content in ExtraBold at the default size; compare the "+" lambda below,
     * which sets its own 22sp size.
     */
    internal val giveWorkLabel: @Composable () -> Unit = {
        Text(
            text = "Donner du travail",
            fontWeight = FontWeight.ExtraBold,
        )
    }

    /**
     * A "+" glyph at 22sp Bold. scheduleHomeworkIcon renders identical content but is a distinct
     * instance, so each caller keeps its own reference.
     */
    internal val giveWorkIcon: @Composable () -> Unit = {
        Text(
            text = "+",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same style as giveWorkLabel but with different wording. The two differ only in their text.
     */
    internal val scheduleHomeworkLabel: @Composable () -> Unit = {
        Text(
            text = "Programmer un devoir",
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val scheduleHomeworkIcon: @Composable () -> Unit = {
        Text(
            text = "+",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * A lazy-list item that shows only the loading bar. Identical items exist as separate fields,
     * gradeBookLoadingItem and rollCallLoadingItem.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBar()
    }

    internal val demoBannerItem: @Composable LazyItemScope.() -> Unit = {
        DemoBanner()
    }

    /**
     * A two-level heading item: the eyebrow string sits above the title string, as passed to
     * Heading.
     */
    internal val accountHeading: @Composable LazyItemScope.() -> Unit = {
        Heading(
            eyebrow = "Votre espace",
            title = "Mon compte",
        )
    }

    /**
     * Two stacked texts for Panel's column body. The first is a 16sp ExtraBold ink title and the
     * second a 13sp muted paragraph with 19sp line height, telling parents a forgotten PIN is
     * reset by the school, not in the app.
     */
    internal val forgottenPinContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Code PIN oublié ?",
            color = ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = "Pour la sécurité de votre enfant, le code PIN ne se modifie pas depuis l’application. En cas d’oubli, adressez-vous à l’établissement : il réinitialise votre accès et vous remet un nouveau code d’activation.",
            color = muted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }

    /**
     * Reads the content field when this lambda runs, not when the object is built, so the relative
     * order of the two declarations does not affect what is shown.
     */
    internal val forgottenPinItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = forgottenPinContent)
    }

    /**
     * Row content with a single Bold label; the surrounding container and its click handling come
     * from the caller.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Se déconnecter",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * An EmptyState with title and message, wrapped by noSubjectsItem. The same field-then-Panel-item
     * pairing recurs for no homework, no notices, no classes, a first homework and no pupils.
     */
    internal val noSubjectsContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            title = "Les matières arrivent bientôt",
            message = "L’établissement prépare le bulletin de cette classe.",
        )
    }

    internal val noSubjectsItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noSubjectsContent)
    }

    /**
     * Static explanatory text only: it states which grades are left out of averages, but no
     * averaging happens here.
     */
    internal val averagesNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Les absences, dispenses et notes en attente sont exclues des moyennes. Un zéro publié est pris en compte.",
            color = muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

    internal val recentTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Ces derniers jours")
    }

    internal val noHomeworkContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            title = "Un peu de calme",
            message = "Aucun devoir programmé pour ce trimestre.",
        )
    }

    internal val noHomeworkItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noHomeworkContent)
    }

    internal val upcomingTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "À venir")
    }

    internal val pastTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Déjà passés")
    }

    /**
     * The only SectionTitle call here that passes a badge string beside the title.
     */
    internal val noticesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            title = "Alertes et nouvelles",
            badge = "Seuil : ±1 point",
        )
    }

    internal val noNoticesContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            title = "Vous êtes à jour",
            message = "Les nouvelles notes et variations de moyenne seront affichées ici.",
        )
    }

    internal val noNoticesItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noNoticesContent)
    }

    /**
     * The label keeps two spaces before the arrow exactly as written, so its width includes them.
     */
    internal val enterMarksLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Saisir les notes  →",
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val classesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Mes classes")
    }

    internal val noClassesContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            title = "Aucune classe affectée",
            message = "Votre école doit vous affecter une classe et une matière.",
        )
    }

    internal val noClassesItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noClassesContent)
    }

    /**
     * Smaller 13sp Bold label tinted with forest instead of inheriting the caller's content color.
     */
    internal val rollCallLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Faire l’appel",
            color = forest,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val termHomeworkTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(title = "Devoirs du trimestre")
    }

    internal val firstHomeworkContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            title = "Votre premier devoir",
            message = "Choisissez une classe, une matière et une date pour commencer.",
        )
    }

    internal val firstHomeworkItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = firstHomeworkContent)
    }

    /**
     * Header item. The outer padding is 26dp on each side, 36dp at the top and 30dp at the bottom,
     * and 22dp separates the brand from the text column below it.
     */
    internal val loginHeader: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(start = 26.dp, top = 36.dp, end = 26.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Brand is passed onDark = true; the texts beside it use white and lavender colors.
            Brand(onDark = true)
            // Inner column with a tighter 10dp gap than the outer 22dp, so the two texts read as
            // one group.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The "\n" forces a two-line headline. A 37sp line height over a 31sp font adds
                // 6sp of leading, and -0.6sp letter spacing tightens the large glyphs.
                Text(
                    text = "Suivez sa réussite,\nnote après note.",
                    color = Color.White,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.6).sp,
                    lineHeight = 37.sp,
                )
                // Secondary line at 14sp over 21sp line height, in lavender rather than white to
                // rank below the headline.
                Text(
                    text = "Notes, moyennes et alertes en temps réel, directement de l’école.",
                    color = lavender,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
        }
    }

    /**
     * No-receiver 13sp text, suited to a slot that expects plain content rather than row or column
     * scope.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text(
            text = "Mot de passe",
            fontSize = 13.sp,
        )
    }

    /**
     * 15sp ExtraBold label in forest, heavier than the other row labels that set a color.
     */
    internal val demoLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Découvrir la démo",
            color = forest,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    /**
     * The smallest text here at 11sp, with no color or weight override.
     */
    internal val testSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Configuration de test",
            fontSize = 11.sp,
        )
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Enregistrer")
    }

    /**
     * Bold label tinted night, while the neighbouring publishLabel keeps the caller's color.
     */
    internal val draftLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Brouillon",
            color = night,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val publishLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Publier aux parents",
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val gradeBookLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBar()
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Recharger les données")
    }

    /**
     * Success message item rendered by InfoPanel; the wording is fixed and carries no count or
     * name.
     */
    internal val marksSavedItem: @Composable LazyItemScope.() -> Unit = {
        InfoPanel(message = "Les notes ont été enregistrées.")
    }

    /**
     * Error item with fixed text; the closed-term condition is decided by whichever caller adds
     * this item.
     */
    internal val termClosedItem: @Composable LazyItemScope.() -> Unit = {
        ErrorPanel(message = "Ce trimestre est clôturé. Les notes ne peuvent plus être modifiées.")
    }

    /**
     * Plain slot text containing only the search prompt wording.
     */
    internal val searchPupilLabel: @Composable () -> Unit = {
        Text(text = "Rechercher un élève")
    }

    internal val noPupilsContent: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            title = "La liste est vide",
            message = "L’administration doit inscrire les élèves de cette classe.",
        )
    }

    internal val noPupilsItem: @Composable LazyItemScope.() -> Unit = {
        Panel(content = noPupilsContent)
    }

    /**
     * Two one-word row labels. quitLabel and continueLabel pair naturally with the dialog title
     * and body, leaveTitle and leaveText.
     */
    internal val quitLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Quitter")
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continuer")
    }

    /**
     * Title and body of a leave-without-saving prompt, as plain slots; the dismiss and confirm
     * logic lives with the caller.
     */
    internal val leaveTitle: @Composable () -> Unit = {
        Text(text = "Quitter la saisie ?")
    }

    internal val leaveText: @Composable () -> Unit = {
        Text(text = "Les modifications non enregistrées seront perdues.")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }

    internal val newHomeworkTitle: @Composable () -> Unit = {
        Text(
            text = "Nouveau devoir",
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val changePasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Modifier et me reconnecter",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Label tinted muted so it looks less prominent than the Bold and ExtraBold labels near it.
     */
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retirer",
            color = muted,
        )
    }

    /**
     * Retry label in amber Bold, the only use of amber in this object.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Réessayer",
            color = amber,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val saveRollCallLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enregistrer l’appel",
            fontWeight = FontWeight.ExtraBold,
        )
    }

    /**
     * Third loading-bar item, identical in content to loadingItem and gradeBookLoadingItem.
     */
    internal val rollCallLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBar()
    }

    /**
     * 13sp Bold slot text, matching the size used by passwordLabel but with added
     * weight.
     */
    internal val generalLabel: @Composable () -> Unit = {
        Text(
            text = "Générale",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
