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
private fun emptyContent0(): @Composable () -> Unit = {}

/**
 * The RowScope receiver lets this label go directly into a Material 3 Button's content slot.
 */
@Composable
private fun fermerButtonLabel0(): @Composable RowScope.() -> Unit = { Text("Fermer") }

@Composable
private fun decouvrirNoteoText0(): @Composable () -> Unit = {
    Text("Découvrir NOTÉO", fontWeight = FontWeight.ExtraBold)
}

/**
 * Wrapping LoadingBar in a LazyItemScope lambda lets a lazy list place it as a single item.
 */
@Composable
private fun loadingBarItem0(): @Composable LazyItemScope.() -> Unit = {
    LoadingBar()
}

@Composable
private fun echeancierTitle0(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Échéancier")
}

@Composable
private fun paiementsRecusTitle0(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Paiements reçus")
}

@Composable
private fun recuButtonLabel0(): @Composable RowScope.() -> Unit = {
    Text("Reçu", color = forest, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * A lineHeight of 18.sp over a fontSize of 12.sp gives 1.5× spacing for this multi-line note.
 */
@Composable
private fun rappelInfoText0(): @Composable LazyItemScope.() -> Unit = {
    Text(
        "Vous recevez un rappel 7 jours avant chaque échéance. Les paiements sont enregistrés par l’économat de l’école.",
        color = muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun retirerButtonLabel0(): @Composable RowScope.() -> Unit = {
    Text("Retirer", color = red, fontSize = 12.sp)
}

@Composable
private fun annulerButtonLabel0(): @Composable RowScope.() -> Unit = { Text("Annuler") }

@Composable
private fun travailAFaireText0(): @Composable () -> Unit = { Text("Travail à faire", fontWeight = FontWeight.ExtraBold) }

@Composable
private fun precisionsText0(): @Composable () -> Unit = { Text("Précisions (facultatif)", fontSize = 13.sp) }

@Composable
private fun moyennesParClasseTitle0(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Moyennes par classe")
}

@Composable
private fun professeursRetardTitle0(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Professeurs en retard de saisie")
}

@Composable
private fun toutEcoleText0(): @Composable () -> Unit = { Text("Toute l’école", fontWeight = FontWeight.Bold) }

@Composable
private fun messageText0(): @Composable () -> Unit = { Text("Message", fontSize = 13.sp) }

@Composable
private fun envoyerButtonLabel0(): @Composable RowScope.() -> Unit = { Text("Envoyer") }

/**
 * Draws the same Annuler label as annulerButtonLabel0, in the same RowScope slot type.
 */
@Composable
private fun annulerDialogButtonLabel0(): @Composable RowScope.() -> Unit = { Text("Annuler") }

/**
 * A plain, unscoped lambda, so it fits title slots such as an AlertDialog title.
 */
@Composable
private fun envoyerConfirmText0(): @Composable () -> Unit = {
    Text("Envoyer ce message ?", fontWeight = FontWeight.ExtraBold)
}
