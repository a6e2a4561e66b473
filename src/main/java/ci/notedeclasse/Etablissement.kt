/*
 * Builds fixed, French-language composable content lambdas for labels, section titles and list
 * items, each returned by a private @Composable function. The receiver type of each lambda decides
 * which slot it fits. RowScope lambdas match row-shaped content such as Material 3 button bodies.
 * LazyItemScope lambdas match items of a lazy list, and plain lambdas fit untyped slots such as
 * dialog titles or text-field labels. None reads parameters or state, so each call yields content
 * that draws the same thing every time.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Capture-free content lambdas used by the establishment screens (labels, titles, list items).

@Composable
private fun emptyContent(): @Composable () -> Unit = {}

/**
 * The RowScope receiver lets this label go directly into a Material 3 Button's content slot.
 */
@Composable
private fun fermerButtonLabel(): @Composable RowScope.() -> Unit = { Text("Fermer") }

@Composable
private fun decouvrirNoteoText(): @Composable () -> Unit = {
    Text("Découvrir NOTÉO", fontWeight = FontWeight.ExtraBold)
}

/**
 * Wrapping LoadingBar in a LazyItemScope lambda lets a lazy list place it as a single item.
 */
@Composable
private fun loadingBarItem(): @Composable LazyItemScope.() -> Unit = {
    LoadingBar()
}

@Composable
private fun echeancierTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Échéancier")
}

@Composable
private fun paiementsRecusTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Paiements reçus")
}

@Composable
private fun recuButtonLabel(): @Composable RowScope.() -> Unit = {
    Text("Reçu", color = forest, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * A lineHeight of 18.sp over a fontSize of 12.sp gives 1.5× spacing for this multi-line note.
 */
@Composable
private fun rappelInfoText(): @Composable LazyItemScope.() -> Unit = {
    Text(
        "Vous recevez un rappel 7 jours avant chaque échéance. Les paiements sont enregistrés par l’économat de l’école.",
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun retirerButtonLabel(): @Composable RowScope.() -> Unit = {
    Text("Retirer", color = red, fontSize = 12.sp)
}

@Composable
private fun annulerButtonLabel(): @Composable RowScope.() -> Unit = { Text("Annuler") }

@Composable
private fun travailAFaireText(): @Composable () -> Unit = { Text("Travail à faire", fontWeight = FontWeight.ExtraBold) }

@Composable
private fun precisionsText(): @Composable () -> Unit = { Text("Précisions (facultatif)", fontSize = 13.sp) }

@Composable
private fun moyennesParClasseTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Moyennes par classe")
}

@Composable
private fun professeursRetardTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Professeurs en retard de saisie")
}

@Composable
private fun toutEcoleText(): @Composable () -> Unit = { Text("Toute l’école", fontWeight = FontWeight.Bold) }

@Composable
private fun messageText(): @Composable () -> Unit = { Text("Message", fontSize = 13.sp) }

@Composable
private fun envoyerButtonLabel(): @Composable RowScope.() -> Unit = { Text("Envoyer") }

/**
 * Draws the same Annuler label as annulerButtonLabel, in the same RowScope slot type.
 */
@Composable
private fun annulerDialogButtonLabel(): @Composable RowScope.() -> Unit = { Text("Annuler") }

/**
 * A plain, unscoped lambda, so it fits title slots such as an AlertDialog title.
 */
@Composable
private fun envoyerConfirmText(): @Composable () -> Unit = {
    Text("Envoyer ce message ?", fontWeight = FontWeight.ExtraBold)
}
